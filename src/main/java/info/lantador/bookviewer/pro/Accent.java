/*
 * Converts short ASCII key sequences into single accented or ligature Latin characters using two
 * lookup tables. The table of three-character keys (settings3) is searched before the table of
 * two-character keys (settings2), so a ligature key such as "ae&" wins over any two-character
 * prefix it contains. Each Accent pairs a result character with a display name and the key that
 * selects it. toLatin returns '\0' when no key matches.
 */
package info.lantador.bookviewer.pro;

// 欧文アクセント
public class Accent
{
	/**
	 * The character that toLatin returns when this entry's separative matches.
	 */
	public final char unicode;
	/**
	 * A human-readable label for the character. toLatin never reads it.
	 */
	public final String name;
	/**
	 * The key compared against the input. It is three characters in settings3 and two in
	 * settings2, so it must match the table it is placed in.
	 */
	public final String separative;
	
	public Accent(char unicode, String name, String separative) {
		this.unicode = unicode;
		this.name = name;
		this.separative = separative;
	}
	//提携Unicode文字に変換
	public static char toLatin(String accent_key, int accent_value) {
		// Compares the characters from accent_value up to index 3 with each separative; the first
		// match in table order wins. A key too short for a table is not compared with it.
		for (int i = 0; i < settings3.length && accent_key.length() >= 3; i++)
			if (accent_key.subSequence(accent_value, 3).equals(settings3[i].separative))
			return settings3[i].unicode;

		// Reached only when no three-character key matched. For example, toLatin("e'x", 0) finds
		// no match for "e'x" in settings3, then compares "e'" here and returns 'é'. Each
		// separative fills the whole compared span, so a match is possible only when accent_value
		// is 0. With any other value, both loops compare shorter text and find nothing.
		for (int i = 0; i < settings2.length && accent_key.length() >= 2; i++)
			if (accent_key.subSequence(accent_value, 2).equals(settings2[i].separative))
			return settings2[i].unicode;

		// The NUL character signals that no key matched. Callers must test for it rather than for
		// an exception.
		return '\0';
	}
	
	/**
	 * Keys that end in '&' and need three characters, for example "OE&" mapping to 'Œ'.
	 */
	public static final Accent[] settings3 = {
		new Accent(
			'Æ',
			"AE",
			"AE&" ),
		new Accent(
			'æ',
			"AE小文字",
			"ae&" ),
		new Accent(
			'Œ',
			"リガチャOE大文字",
			"OE&" ),
		new Accent(
			'œ',
			"リガチャOE小文字",
			"oe&" )};
			
	/**
	 * Keys of two characters, each a base letter followed by a mark, such as "A`", "n~", "o/" or
	 * "u_".
	 */
	public static final Accent[] settings2 = {
		new Accent(
			'¡',
			"逆感嘆符",
			"!@" ),
		new Accent(
			'¿',
			"逆疑問符",
			"?@" ),
		new Accent(
			'À',
			"グレーブアクセント付きA",
			"A`" ),
		new Accent(
			'Á',
			"アキュートアクセント付きA",
			"A'" ),
		new Accent(
			'Â',
			"サーカムフレックスアクセント付きA",
			"A^" ),
		new Accent(
			'Ã',
			"チルド付きA",
			"A~" ),
		new Accent(
			'Ä',
			"ダイエレシス付きA",
			"A:" ),
		new Accent(
			'Å',
			"上リング付きA",
			"A&" ),
		new Accent(
			'Ç',
			"セディラ付きC",
			"C," ),
		new Accent(
			'È',
			"グレーブアクセント付きE",
			"E`" ),
		new Accent(
			'É',
			"アキュートアクセント付きE",
			"E'" ),
		new Accent(
			'Ê',
			"サーカムフレックスアクセント付きE",
			"E^" ),
		new Accent(
			'Ë',
			"ダイエレシス付きE",
			"E:" ),
		new Accent(
			'Ì',
			"グレーブアクセント付きI",
			"I`" ),
		new Accent(
			'Í',
			"アキュートアクセント付きI",
			"I'" ),
		new Accent(
			'Î',
			"サーカムフレックスアクセント付きI",
			"I^" ),
		new Accent(
			'Ï',
			"ダイエレシス付きI",
			"I:" ),
		new Accent(
			'Ð',
			"アイスランド語ETH",
			"--" ),
		new Accent(
			'Ñ',
			"チルド付きN",
			"N~" ),
		new Accent(
			'Ò',
			"グレーブアクセント付きO",
			"O`" ),
		new Accent(
			'Ó',
			"アキュートアクセント付きO",
			"O'" ),
		new Accent(
			'Ô',
			"サーカムフレックスアクセント付きO",
			"O^" ),
		new Accent(
			'Õ',
			"チルド付きO",
			"O~" ),
		new Accent(
			'Ö',
			"ダイエレシス付きO",
			"O:" ),
		new Accent(
			'Ø',
			"ストローク付きO",
			"O/" ),
		new Accent(
			'Ù',
			"グレーブアクセント付きU",
			"U`" ),
		new Accent(
			'Ú',
			"アキュートアクセント付きU",
			"U'" ),
		new Accent(
			'Û',
			"サーカムフレックスアクセント付きU",
			"U^" ),
		new Accent(
			'Ü',
			"ダイエレシス付きU",
			"U:" ),
		new Accent(
			'Ý',
			"アキュートアクセント付きY",
			"Y'" ),
		new Accent(
			'Þ',
			"アイスランド語THORN",
			"--" ),
		new Accent(
			'ß',
			"ドイツ語エスツェット",
			"s&" ),
		new Accent(
			'à',
			"グレーブアクセント付きA小文字",
			"a`" ),
		new Accent(
			'á',
			"アキュートアクセント付きA小文字",
			"a'" ),
		new Accent(
			'â',
			"サーカムフレックスアクセント付きA小文字",
			"a^" ),
		new Accent(
			'ã',
			"チルド付きA小文字",
			"a~" ),
		new Accent(
			'ä',
			"ダイエレシス付きA小文字",
			"a:" ),
		new Accent(
			'å',
			"上リング付きA小文字",
			"a&" ),
		new Accent(
			'ç',
			"セディラ付きC小文字",
			"c," ),
		new Accent(
			'è',
			"グレーブアクセント付きE小文字",
			"e`" ),
		new Accent(
			'é',
			"アキュートアクセント付きE小文字",
			"e'" ),
		new Accent(
			'ê',
			"サーカムフレックスアクセント付きE小文字",
			"e^" ),
		new Accent(
			'ë',
			"ダイエレシス付きE小文字",
			"e:" ),
		new Accent(
			'ì',
			"グレーブアクセント付きI小文字",
			"i`" ),
		new Accent(
			'í',
			"アキュートアクセント付きI小文字",
			"i'" ),
		new Accent(
			'î',
			"サーカムフレックスアクセント付きI小文字",
			"i^" ),
		new Accent(
			'ï',
			"ダイエレシス付きI小文字",
			"i:" ),
		new Accent(
			'ð',
			"アイスランド語ETH小文字",
			"--" ),
		new Accent(
			'ñ',
			"チルド付きN小文字",
			"n~" ),
		new Accent(
			'ò',
			"グレーブアクセント付きO小文字",
			"o`" ),
		new Accent(
			'ó',
			"アキュートアクセント付きO小文字",
			"o'" ),
		new Accent(
			'ô',
			"サーカムフレックスアクセント付きO小文字",
			"o^" ),
		new Accent(
			'õ',
			"チルド付きO小文字",
			"o~" ),
		new Accent(
			'ö',
			"ダイエレシス付きO小文字",
			"o:" ),
		new Accent(
			'ø',
			"ストローク付きO小文字",
			"o/" ),
		new Accent(
			'ù',
			"グレーブアクセント付きU小文字",
			"u`" ),
		new Accent(
			'ú',
			"アキュートアクセント付きU小文字",
			"u'" ),
		new Accent(
			'û',
			"サーカムフレックスアクセント付きU小文字",
			"u^" ),
		new Accent(
			'ü',
			"ダイエレシス付きU小文字",
			"u:" ),
		new Accent(
			'ý',
			"アキュートアクセント付きY小文字",
			"y'" ),
		new Accent(
			'þ',
			"アイスランド語THORN小文字",
			"--" ),
		new Accent(
			'ÿ',
			"ダイエレシス付きY小文字",
			"y:" ),
		new Accent(
			'Ā',
			"マクロン付きA",
			"A_" ),
		new Accent(
			'ā',
			"マクロン付きA小文字",
			"a_" ),
		new Accent(
			'Ē',
			"マクロン付きE",
			"E_" ),
		new Accent(
			'ē',
			"マクロン付きE小文字",
			"e_" ),
		new Accent(
			'Ī',
			"マクロン付きI",
			"I_" ),
		new Accent(
			'ī',
			"マクロン付きI小文字",
			"i_" ),
		new Accent(
			'Ō',
			"マクロン付きO",
			"O_" ),
		new Accent(
			'ō',
			"マクロン付きO小文字",
			"o_" ),
		new Accent(
			'Ū',
			"マクロン付きU",
			"U_" ),
		new Accent(
			'ū',
			"マクロン付きU小文字",
			"u_" ),
	};
}
