/*
 * Wraps Android's Base64 encoder so callers get standard Base64 text on a single line.
 */
package nz.co.jaltetix.tika;

public class Base64 {

	/*
	 * Standard Base64 text of the given bytes, without line breaks
	 */
	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
