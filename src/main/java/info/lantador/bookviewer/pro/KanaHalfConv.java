package info.lantador.bookviewer.pro;

import java.text.Normalizer;

/**
 * Half-width katakana (U+FF61 to U+FF9F) to their full-width forms, as OldNewCharConv maps old
 * kanji: char 0 means no mapping.
 */
public class KanaHalfConv {

	/**
	 * s is one half-width character, or one followed by a voiced or semi-voiced sound mark; the
	 * result is the single full-width character they make, or '\0' when they make none (such as a
	 * mark after a kana that takes no mark).
	 */
	public static char KanaHalfToFull(String s) {
		// NFKC both widens and composes: "ｶ" followed by "ﾞ" gives the single character "ガ", while
		// a mark after a kana that takes none stays apart, making two characters.
		String full = Normalizer.normalize(s, Normalizer.Form.NFKC);
		if (full.length() != 1) {
			return '\0';
		}
		char c = full.charAt(0);
		// A mark on its own becomes the spacing form, not the combining one.
		if (c == '\u3099') {
			return '\u309b';
		}
		if (c == '\u309a') {
			return '\u309c';
		}
		return c;
	}
}
