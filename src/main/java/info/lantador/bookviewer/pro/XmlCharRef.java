package info.lantador.bookviewer.pro;

import org.jsoup.nodes.Entities;

/**
 * XML and HTML character references in text: "&#123;", "&#x1F4A9;" and named ones such as
 * "&hellip;".
 */
public class XmlCharRef {

	/**
	 * The code point of a reference given without its '&' and ';' ("#123", "#x7B", "amp"), or 0
	 * when it names no character.
	 */
	public static int getCode(String ref) {
		try {
			// "#x" is tested before "#" because "#x7B" also starts with "#" and would then fail to
			// parse as decimal.
			if (ref.startsWith("#x")) {
				return Integer.parseInt(ref.substring(2), 16);
			}
			if (ref.startsWith("#")) {
				return Integer.parseInt(ref.substring(1));
			}
		} catch (NumberFormatException e) {
			return 0;
		}
		if (Entities.isNamedEntity(ref)) {
			// A named entity that stands for more than one code point yields only its first.
			return Entities.getByName(ref).codePointAt(0);
		}
		return 0;
	}

	/**
	 * Whether a reference that ends with ';' before end starts at text[start]: its code point when
	 * it does (0 when it names no character, so it stays plain text), otherwise 0.
	 */
	public static int Parse(char[] text, int end, int start) {
		if (start >= end || text[start] != '&') {
			return 0;
		}
		int i = start + 1;
		boolean numeric = i < end && text[i] == '#';
		boolean hex = numeric && i + 1 < end && text[i + 1] == 'x';
		// Skips to the first digit or letter: two characters for "&#x7B;", one for "&#65;", none
		// for "&amp;".
		i += hex ? 2 : numeric ? 1 : 0;
		int first = i;
		for (; i < end && text[i] != ';'; i++) {
			char c = text[i];
			// The c < 0x80 test keeps out full-width digits, which Character.digit also accepts. A
			// name must start with a letter, and digits may only follow it.
			boolean ok = hex ? Character.digit(c, 16) >= 0 && c < 0x80
					: numeric ? c >= '0' && c <= '9'
					: (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (i > first && c >= '0' && c <= '9');
			if (!ok) {
				return 0;
			}
		}
		// A named reference needs at least two characters, a numeric one at least one digit.
		if (i >= end || i - first < (numeric ? 1 : 2)) {
			return 0;
		}
		// Passes the text between '&' and ';', so "&#x7B;" hands "#x7B" to getCode.
		return getCode(new String(text, start + 1, i - start - 1));
	}
}
