// Stand-in for the missing IAIK class iaik.utils.Base64Exception: malformed Base64 data.
package iaik.utils;

import java.io.IOException;

public class Base64Exception extends IOException {

	public Base64Exception(String message) {
		super(message);
	}
}
