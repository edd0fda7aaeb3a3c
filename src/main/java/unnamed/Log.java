/*
 * Prints one line in the form "tag: msg" to standard output.
 */
package unnamed;

/**
 * Debug output.
 */
public final class Log {
	public static void print(String tag, String msg) {
		System.out.println(new StringBuffer().append(tag).append(": ").append(msg).toString());
	}
}
