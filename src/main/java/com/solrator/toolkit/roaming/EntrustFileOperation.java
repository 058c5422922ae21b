package com.solrator.toolkit.roaming;

/** What the Roaming Server does with a file of an update request (encoded as an ENUMERATED). */
public final class EntrustFileOperation {

    /** The file replaces the server's file of the same type, or is added. */
    public static final int REPLACE = 1;

    /**
     * Holds only constants. REPLACE is the only operation defined here.
     */
    private EntrustFileOperation() {
    }
}
