/*
 * Stand-in for the string runtime an obfuscator left behind in 004's ASC components. Every argument the code
 * hands in is already blank; nothing is decoded here and no text is put back: each call returns its argument.
 */
package unnamed;

public final class StringLookup {

	private StringLookup() {
	}

	public static String lookup(String s) {
		return s;
	}

	public static String get(String s) {
		return s;
	}

	public static String decode(String s) {
		return s;
	}
}
