/*
 * Gives the layout rule for each character in vertical text. getSetting picks a rotation angle and
 * an x/y offset, measured in character sizes, from the static table. toVerticalChar swaps some
 * horizontal brackets and dashes for their vertical forms, using two arrays that are paired by
 * index. The two kinsoku checks test whether a character is in a fixed set: closing brackets and
 * stops, or opening brackets and quotes. All data is static and final, so every method is a pure
 * lookup that scans an array from the start.
 */
package info.lantador.bookviewer.pro;

/**
 * 縦書き表示での文字ごとの回転角度と位置補正.
 */
public class CharSetting {

	/**
	 * Matching in getSetting is by first hit in array order. An entry is reached only if none of
	 * the range checks in getSetting catches its character first, and those checks run before the
	 * table is scanned.
	 */
	public static final CharSetting[] settings = {
			// angle: 90 => 90度時計回りに回転する
			// x: 1が文字サイズ
			// y: 1が文字サイズ
			// 先頭の3つは getSetting() が番号で参照する汎用設定
			new CharSetting('\0', 90f, -1f, -0.1f),
			new CharSetting('\0', 0f, 0.25f, 0f), new CharSetting('\0', 90f, -0.6f, -0.1f), new CharSetting('、', 0f, 0.7f, -0.6f), new CharSetting('。', 0f, 0.7f, -0.6f),
			new CharSetting('．', 0f, 0.7f, -0.6f), new CharSetting('，', 0f, 0.7f, -0.6f), new CharSetting('「', 90f, -1.0f, -0.2f),
			new CharSetting('」', 90f, -0.7f, 0f), new CharSetting('『', 90f, -1.0f, -0.2f), new CharSetting('』', 90f, -0.7f, 0f), new CharSetting('〝', 0f, -0.7f, 0.3f),
			new CharSetting('\u301e', 90f, -0.5f, -0.3f), new CharSetting('〟', 0f, 0.7f, -0.3f), new CharSetting('≪', 90f, -1.0f, -0.1f), new CharSetting('≫', 90f, -0.7f, -0.1f),
			new CharSetting('〈', 90f, -1.0f, -0.1f), new CharSetting('〉', 90f, -0.7f, -0.1f), new CharSetting('《', 90f, -1.0f, -0.1f), new CharSetting('》', 90f, -0.7f, -0.1f),
			new CharSetting('【', 90f, -1.0f, -0.1f), new CharSetting('】', 90f, -0.7f, -0.1f), new CharSetting('〔', 90f, -1.0f, -0.1f), new CharSetting('〕', 90f, -0.7f, -0.1f),
			new CharSetting('〖', 90f, -1.0f, -0.1f), new CharSetting('〗', 90f, -0.7f, -0.1f), new CharSetting('〘', 90f, -1.0f, -0.1f), new CharSetting('〙', 90f, -0.7f, -0.1f),
			new CharSetting('〚', 90f, -1.0f, -0.1f), new CharSetting('〛', 90f, -0.7f, -0.1f), new CharSetting('（', 90f, -1.0f, -0.1f), new CharSetting('）', 90f, -0.7f, -0.1f),
			new CharSetting('＜', 90f, -1.0f, -0.1f), new CharSetting('＞', 90f, -0.7f, -0.1f), new CharSetting('［', 90f, -1.0f, -0.1f), new CharSetting('］', 90f, -0.7f, -0.1f),
			new CharSetting('｛', 90f, -1.0f, -0.1f), new CharSetting('｝', 90f, -0.7f, -0.1f), new CharSetting('｟', 90f, -1.0f, -0.1f), new CharSetting('｠', 90f, -0.7f, -0.1f),
			new CharSetting('\uff62', 90f, -1.0f, -0.1f), new CharSetting('\uff63', 90f, -0.7f, -0.1f), new CharSetting('\u2015', 90f, -0.9f, -0.1f), new CharSetting('\u2500', 90f, -0.9f, -0.1f),
			new CharSetting('…', 90f, -0.9f, -0.1f), new CharSetting('‥', 90f, -0.9f, -0.1f), new CharSetting('＝', 90f, -0.9f, -0.1f), new CharSetting('\uff0d', -90f, -0.1f, 0.9f),
			new CharSetting('\uff5e', 90f, -0.9f, -0.1f), new CharSetting('\u301c', 90f, -0.9f, -0.1f), new CharSetting('\u2010', 90f, -0.9f, -0.1f), new CharSetting('ぁ', 0f, 0.1f, -0.1f),
			new CharSetting('ぃ', 0f, 0.1f, -0.1f), new CharSetting('ぅ', 0f, 0.1f, -0.1f), new CharSetting('ぇ', 0f, 0.1f, -0.1f), new CharSetting('ぉ', 0f, 0.1f, -0.1f),
			new CharSetting('っ', 0f, 0.1f, -0.1f), new CharSetting('ゃ', 0f, 0.1f, -0.1f), new CharSetting('ゅ', 0f, 0.1f, -0.1f), new CharSetting('ょ', 0f, 0.1f, -0.1f),
			new CharSetting('ァ', 0f, 0.1f, -0.1f), new CharSetting('ィ', 0f, 0.1f, -0.1f), new CharSetting('ゥ', 0f, 0.1f, -0.1f), new CharSetting('ェ', 0f, 0.1f, -0.1f),
			new CharSetting('ォ', 0f, 0.1f, -0.1f), new CharSetting('ッ', 0f, 0.1f, -0.1f), new CharSetting('ャ', 0f, 0.1f, -0.1f), new CharSetting('ュ', 0f, 0.1f, -0.1f),
			new CharSetting('ョ', 0f, 0.1f, -0.1f), new CharSetting('\u30fc', -90f, -0.1f, 0.9f), new CharSetting('：', 90f, -0.7f, -0.2f), new CharSetting('；', 90f, -0.7f, -0.2f),
			new CharSetting('(', 90f, -0.5f, -0.1f), new CharSetting(')', 90f, -0.7f, -0.1f), new CharSetting('[', 90f, -0.5f, -0.1f), new CharSetting(']', 90f, -0.7f, -0.1f),
			new CharSetting('-', 90f, -0.5f, -0.1f), new CharSetting(':', 90f, -0.5f, -0.1f),
			// x:横、 y:縦、; angl => 回転角度
			new CharSetting('\u203c', 0f, 0.2f, 0f), new CharSetting('\u2047', 0f, 0.2f, 0f), new CharSetting('\u2048', 0f, 0.2f, 0f), new CharSetting('\u2049', 0f, 0.2f, 0f) };
	// 縦書きに対応した文字
	private static final char[] HORIZ_CHARS = new char[] { '\u2025', '\u2015', '\uff08', '\uff09', '\uff5b', '\uff5d', '\u3014', '\u3015', '\u3010', '\u3011', '\u300a', '\u300b', '\u3008', '\u3009', '\u300c', '\u300d', '\u300e', '\u300f', };

	/**
	 * VERTICAL_CHARS[i] is the vertical form of HORIZ_CHARS[i], and both arrays hold 18 entries.
	 * Keep them the same length and order, or toVerticalChar returns the wrong glyph or reads past
	 * the end.
	 */
	private static final char[] VERTICAL_CHARS = new char[] { '\ufe30', '\ufe31', '\ufe35', '\ufe36', '\ufe37', '\ufe38', '\ufe39', '\ufe3a', '\ufe3b', '\ufe3c', '\ufe3d', '\ufe3e', '\ufe3f', '\ufe40', '\ufe41', '\ufe42', '\ufe43', '\ufe44', };

	// Kinsoku character
	private static final char[] KINSOKU_CHARS = new char[] { '\uff09', '\uff5d', '\uff3d', '\u3015', '\u3011', '\u3009', '\u300d', '\u300f', '\u201d', '\uff0e', '\uff5e', '\u3002', '\u3001', };

	// Kinsoku character2
	private static final char[] KINSOKU2_CHARS = new char[] { '\uff08', '\uff5b', '\u3014', '\u3010', '\u3008', '\u300c', '\u300e', '\u201c', };

	/**
	 * The character this entry matches. The generic entries use '\0' because getSetting reaches
	 * them by index, not by character.
	 */
	public final char character;
	public final float angle;
	public final float x;
	public final float y;

	public CharSetting(char c, float angle, float x, float y) {
		this.character = c;
		this.angle = angle;
		this.x = x;
		this.y = y;
	}

	/**
	 * Because && binds tighter than ||, the first test is three ranges joined by OR: above space
	 * and below U+1100, FE50–FE6B, and the quotes 2018–201F. These always get settings[2] (90°, x
	 * -0.6, y -0.1), whatever the orientation. In LR_TB mode everything else gets settings[0],
	 * except U+3033–3035, which get null. In vertical mode, box-drawing and arrow characters get
	 * settings[0], and anything else is looked up in the table. For example, 'A' returns
	 * settings[2], and '「' in vertical mode returns angle 90, x -1.0, y -0.2.
	 */
	public static CharSetting getSetting(char c, int page_orientation) {
		if (c > ' ' && c < '\u1100' || c >= '\ufe50' && c <= '\ufe6b' || c >= '\u2018' && c <= '\u201f') {
			return CharSetting.settings[2];
		}
		if (page_orientation == LineManager.DIRECT_LR_TB) {
			if (c >= '\u3033' && c <= '\u3035') {
				return null;
			}
			return CharSetting.settings[0];
		}
		if (c >= '\u2500' && c <= '\u257f' || c >= '\u2190' && c <= '\u2193') {
			return CharSetting.settings[0];
		}
		for (int i = 0; i < CharSetting.settings.length; i++) {
			CharSetting setting = CharSetting.settings[i];
			if (setting.character == c) {
				return setting;
			}
		}
		// null means the character has no entry, in this orientation or at all.
		return null;
	}

	/**
	 * Returns (char) 0 when c has no vertical form, so callers must treat 0 as "no mapping".
	 */
	public static char toVerticalChar(char c) {
		for (int i = 0; i < HORIZ_CHARS.length; i++) {
			if (HORIZ_CHARS[i] == c) {
				return VERTICAL_CHARS[i];
			}
		}
		return (char) 0;
	}

	/**
	 * True for the 13 closing marks listed: closing brackets, right double quote, full stop, comma
	 * and wave dash.
	 */
	public static boolean isKinsokuChar(char c) {
		for (int i = 0; i < KINSOKU_CHARS.length; i++) {
			if (KINSOKU_CHARS[i] == c) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True for the 8 opening marks listed: opening brackets and left double quote.
	 */
	public static boolean isKinsokuChar2(char c) {
		for (int i = 0; i < KINSOKU2_CHARS.length; i++) {
			if (KINSOKU2_CHARS[i] == c) {
				return true;
			}
		}
		return false;
	}

}
