package com.solrator.toolkit.credentials;

import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The password history of a digital identity: the day the password was set (days since 1970-01-01
 * UTC) and the SHA-1 digests of the UTF-8 encoded passwords, the current one first. Encoded as four
 * bytes of the day (big-endian) followed by the 20-byte digests.
 */
final class PasswordRecord {

    private static final int digestLength = 20;
    private static final long millisPerDay = 86400000L;

    private int day;
    private final List history = new ArrayList();

    PasswordRecord(byte[] encoded) {
        // Null or fewer than 4 bytes give an empty history at day 0.
        if (encoded == null || encoded.length < 4)
            return;
        // Read unsigned and big-endian: bytes 00 00 4E 20 give day 20000.
        day = new BigInteger(1, Arrays.copyOf(encoded, 4)).intValue();
        // Trailing bytes short of a whole 20-byte digest are dropped. For example, 4 + 45 bytes
        // yield 2 digests.
        for (int i = 4; i + digestLength <= encoded.length; i += digestLength)
            history.add(Arrays.copyOfRange(encoded, i, i + digestLength));
    }

    byte[] getBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // write(int) keeps only the low 8 bits, so these shifts write day big-endian, the order
        // the constructor reads.
        out.write(day >>> 24);
        out.write(day >>> 16);
        out.write(day >>> 8);
        out.write(day);
        for (int i = 0; i < history.size(); i++)
            out.write((byte[]) history.get(i), 0, digestLength);
        return out.toByteArray();
    }

    /** The digests of the passwords of the history, the current one first. */
    List getPasswordHistory() {
        return history;
    }

    /** The day the password was set, in days since 1970-01-01 UTC. */
    int getPasswordDay() {
        return day;
    }

    /** Records a new password set today; the history keeps the last keep passwords. */
    void addPassword(SecureStringBuffer password, int keep) {
        // The UTF-8 bytes are wiped whether or not the hashing succeeds.
        byte[] pwd = password.toUTF8ByteArray();
        try {
            history.add(0, MessageDigest.getInstance("SHA-1").digest(pwd));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } finally {
            SecureUtils.wipe(pwd);
        }
        // A keep below 1 empties the history, dropping even the new digest.
        while (history.size() > keep)
            history.remove(history.size() - 1);
        // Integer division floors to whole UTC days. For example, 1728000000000 ms is day 20000.
        day = (int) (System.currentTimeMillis() / millisPerDay);
    }
}
