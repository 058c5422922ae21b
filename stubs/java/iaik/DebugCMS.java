// Stand-in for the missing IAIK class iaik.DebugCMS: the library's debug switch, off unless set.
package iaik;

public final class DebugCMS {

	private static boolean debugMode;

	private DebugCMS() {
	}

	public static boolean getDebugMode() {
		return debugMode;
	}
}
