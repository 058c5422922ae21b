package iaik.security.smime;

import iaik.utils.LineInputStream;

import java.io.IOException;

/**
 * This class implements MIME-boundary utility functions.
 *
 */
class MimeBoundaryUtil 
{

    private static boolean debugEnabled = false;   

    /**
     * Skip to the specified MIME boundary.
     *
     * @param lis the line input stream to read MIME data from.
     * @param boundary the MIME boundary to search for.
     * @exception IOException on read error.
     */
    public static void skipToNextBoundary (LineInputStream lis, String boundary) throws IOException {
        String lastRead;
        // A boundary line is "--" plus the boundary. Trailing spaces and tabs are ignored on both
        // sides, so "--b \t" matches boundary "b".
        boundary = "--" + removeTrailingSpaces(boundary);
        // The matching line is consumed, so the stream stands at the line after it. A closing
        // "--b--" line does not match.
        do {
            lastRead = removeTrailingSpaces(lis.readLine());
        } while (!lastRead.equals(boundary));
    }

    /**
     * Remove all trailing spaces and tabs.
     */
    public static String removeTrailingSpaces (String s) {
        if (s == null) {
            return null;
        }
        int len;
        while (true) {
            len = s.length();
            if (len == 0) {
                // empty string
                return s;
            }
            // Only spaces and tabs are stripped, so "ab \t" becomes "ab". A null input comes back
            // as null.
            char ch = s.charAt(len - 1);
            if (ch != ' ' && ch != '\t') {
                return s;
            }
            // remove last character
            s = s.substring(0,len - 1);
        }
    }
}
