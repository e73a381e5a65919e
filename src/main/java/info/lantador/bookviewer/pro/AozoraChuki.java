/*
 * Classifies one annotation string into a KIND_ code and pulls out its parameters. getKind first
 * clears the static result fields, then tries literal comparisons and regular expressions in a
 * fixed order and stops at the first match. It leaves the details in val, val2, text, text2 and
 * ignoreNewline, which callers read through the getters. Every getKind call overwrites those
 * fields, so a caller must read them after one call and before the next. zenToInt turns the
 * full-width digit amounts captured by the patterns into ints.
 */
package info.lantador.bookviewer.pro;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AozoraChuki {
	/**
	 * Codes returned by getKind; 0 means no match. A _BEGIN and _END pair marks a range opened and
	 * closed by separate annotations, while the code without a suffix comes from one annotation
	 * that carries its target text or amount itself. The values are not contiguous.
	 */
	public static final int KIND_CHARCODE = 1;
	public static final int KIND_JISAGE = 2;
	public static final int KIND_JISAGE_BEGIN = 3;
	public static final int KIND_JISAGE_END = 4;
	public static final int KIND_JISAGE_ORIKAESI = 5;
	public static final int KIND_TENTUKI_ORIKAESI = 6;
	public static final int KIND_JITUKI = 7;
	public static final int KIND_JITUKI_BEGIN = 8;
	public static final int KIND_JITUKI_END = 9;
	public static final int KIND_JIAGE = 10;
	public static final int KIND_JIAGE_BEGIN = 11;
	public static final int KIND_JIAGE_END = 12;
	public static final int KIND_JITUME_BEGIN = 13;
	public static final int KIND_JITUME_END = 14;
	public static final int KIND_TITLE = 21;	// val: 0:大見出し 1:中見出し 2:小見出し
	public static final int KIND_TITLE_BEGIN = 22;
	public static final int KIND_TITLE_END = 23;
	public static final int KIND_WARICHU_BEGIN = 26;
	public static final int KIND_WARICHU_END = 27;
	public static final int KIND_YOKO = 28;
	public static final int KIND_YOKO_BEGIN = 29;
	public static final int KIND_YOKO_END = 30;
	public static final int KIND_EM = 31;
	public static final int KIND_EM_BEGIN = 32;
	public static final int KIND_EM_END = 33;
	public static final int KIND_LINE = 34;
	public static final int KIND_LINE_BEGIN = 35;
	public static final int KIND_LINE_END = 36;
	public static final int KIND_BOLD = 37;
	public static final int KIND_BOLD_BEGIN = 38;
	public static final int KIND_BOLD_END = 39;
	public static final int KIND_KOGAKI = 40;
	public static final int KIND_KOGAKI_BEGIN = 41;
	public static final int KIND_KOGAKI_END = 42;
	public static final int KIND_ITALIC = 43;
	public static final int KIND_ITALIC_BEGIN = 44;
	public static final int KIND_ITALIC_END = 45;
	public static final int KIND_KEI = 46;
	public static final int KIND_KEI_BEGIN = 47;
	public static final int KIND_KEI_END = 48;
	public static final int KIND_KEI_BLOCK_BEGIN = 49;
	public static final int KIND_KEI_BLOCK_END = 50;
	public static final int KIND_FIGURE = 51;
	public static final int KIND_KAERITEN = 52;
	public static final int KIND_OKURIGANA = 53;
	public static final int KIND_INLINE = 55;
	public static final int KIND_MAMA = 56;
	public static final int KIND_NEWLINE = 57;
	public static final int KIND_NEWPAGE = 61;
	public static final int KIND_CENTER_PAGE = 62;
	public static final int KIND_KOMOJI = 63;
	public static final int KIND_KOMOJI_BEGIN = 64;
	public static final int KIND_KOMOJI_END = 65;
	public static final int KIND_CHUKI = 66;
	public static final int KIND_CHUKI_BEGIN = 67;
	public static final int KIND_CHUKI_END = 68;
	public static final int KIND_LARGE = 71;
	public static final int KIND_LARGE_BEGIN = 72;
	public static final int KIND_LARGE_END = 73;
	public static final int KIND_SMALL = 74;
	public static final int KIND_SMALL_BEGIN = 75;
	public static final int KIND_SMALL_END = 76;
	public static final int KIND_TATENAKA = 77;
	public static final int KIND_TATENAKA_BEGIN = 78;
	public static final int KIND_TATENAKA_END = 79;

	/**
	 * Patterns are matched with find() unless anchored, so a pattern without ^ can hit anywhere
	 * inside the annotation, and the order in getKind decides which of several matching patterns
	 * wins.
	 */
	public static final Pattern pat_charcode_ucs1 = Pattern.compile("U\\+([0-9A-F]+)");
	public static final Pattern pat_charcode_ucs2 = Pattern.compile("UCS\\-([0-9A-F]+)");
	public static final Pattern pat_charcode_jisX0213_1 = Pattern.compile("(\\d)-(\\d+)-(\\d+)$");	// ex. 1-85-23
	public static final Pattern pat_charcode_jisX0213_2 = Pattern.compile("(\\d)-(\\d+)-(\\d+)、(\\d+)-(\\d+)$");
	public static final Pattern pat_charcode3 = Pattern.compile(".+?、(\\d+)-(\\d+)$");
	/**
	 * Needs a parenthesised file name before the trailing "、n-n" pair, so getKind tries it before
	 * pat_charcode3, which would otherwise also accept the same string.
	 */
	public static final Pattern pat_charcode_fig = Pattern.compile(".+?（([a-zA-Z0-9_\\.\\-/]+)）.*?、(\\d+)-(\\d+)");
	public static final Pattern pat_fig1 = Pattern.compile("（([\\-@a-zA-Z0-9_\\.\\-/]+)）入る");
	public static final Pattern pat_fig2 = Pattern.compile("（([\\-@a-zA-Z0-9_\\.\\-/]+)、(.+)）入る");
	public static final Pattern pat_emp = Pattern.compile("「(.+)」(.*)に(.*)傍点");
	public static final Pattern pat_emp_begin = Pattern.compile("^(.*)傍点$");
	public static final Pattern pat_emp_end = Pattern.compile("^(.*)傍点終わり$");
	public static final Pattern pat_line = Pattern.compile("「(.+)」(.*)に(.*)線");
	public static final Pattern pat_line_begin = Pattern.compile("^(.*)線$");
	public static final Pattern pat_line_end = Pattern.compile("^(.*)線終わり$");
	public static final Pattern pat_bold = Pattern.compile("「(.+)」は太字");
	public static final Pattern pat_italic = Pattern.compile("「(.+)」は斜体");
	public static final Pattern pat_kogaki = Pattern.compile("「(.+)」は行(.*)小書き");
	public static final Pattern pat_komoji = Pattern.compile("「(.+)」は(.*)付き小文字");
	public static final Pattern pat_yoko = Pattern.compile("「(.+)」は横組み");
	/**
	 * Anchored at the start so the "ここから…字下げ" range forms fall through to pat_jisage2 instead of
	 * being read as a one-line indent.
	 */
	public static final Pattern pat_jisage = Pattern.compile("^([１２３４５６７８９０]+)字下げ");
	public static final Pattern pat_jisage2 = Pattern.compile("ここから([１２３４５６７８９０]+)字下げ");
	/**
	 * Any string this matches also matches pat_jisage2, which is why getKind tests this pattern
	 * first and can capture the second amount into val2.
	 */
	public static final Pattern pat_jisage3 = Pattern.compile("ここから([１２３４５６７８９０]+)字下げ、折り返して([１２３４５６７８９０]+)字下げ");
	public static final Pattern pat_jisage4 = Pattern.compile("ここから改行天付き、折り返して([１２３４５６７８９０]+)字下げ");
	public static final Pattern pat_title0 = Pattern.compile("「(.+)」は(.*)大見出し");
	public static final Pattern pat_title1 = Pattern.compile("「(.+)」は(.*)中見出し");
	public static final Pattern pat_title2 = Pattern.compile("「(.+)」は(.*)小見出し");
	public static final Pattern pat_jiage1 = Pattern.compile("^地から([１２３４５６７８９０]+)字上げ");
	public static final Pattern pat_jiage2 = Pattern.compile("ここから地から([１２３４５６７８９０]+)字上げ");
	public static final Pattern pat_jitume = Pattern.compile("ここから([１２３４５６７８９０]+)字詰め");
	/**
	 * The whole annotation must consist of these characters only, so a return mark is never picked
	 * out of a longer annotation.
	 */
	public static final Pattern pat_kaeriten = Pattern.compile("^([一二三四上中下甲乙丙丁天地人レ‐]+)$");
	/**
	 * Uses full-width parentheses around the whole string; getKind reuses this match for image
	 * file names, see the extension check below.
	 */
	public static final Pattern pat_okurigana = Pattern.compile("^（(.+)）$");
	public static final Pattern pat_img = Pattern.compile("img[ +]src=\"(.+)\"");
	public static final Pattern pat_large = Pattern.compile("「(.+)」は([１２３４５]+)段階大きな文字");
	public static final Pattern pat_large1 = Pattern.compile("^([１２３４５]+)段階大きな文字");
	public static final Pattern pat_large2 = Pattern.compile("ここから([１２３４５]+)段階大きな文字");
	public static final Pattern pat_small = Pattern.compile("「(.+)」は([１２３４５]+)段階小さな文字");
	public static final Pattern pat_small1 = Pattern.compile("^([１２３４５]+)段階小さな文字");
	public static final Pattern pat_small2 = Pattern.compile("ここから([１２３４５]+)段階小さな文字");
	public static final Pattern pat_kei = Pattern.compile("「(.+)」は(.*)罫囲み");
	public static final Pattern pat_mama = Pattern.compile("「(.+)」はママ");
	/**
	 * The middle group decides the side: "の左" puts the note on the left (val2 2), anything else on
	 * the right (val2 1).
	 */
	public static final Pattern pat_chuki1 = Pattern.compile("「(.+)」(.*)に「(.+)」の注記");
	public static final Pattern pat_chuki2 = Pattern.compile("^「(.+)」の注記付き終わり");
	public static final Pattern pat_chuki3 = Pattern.compile("左に「(.+)」の注記付き終わり");
	public static final Pattern pat_ruby1 = Pattern.compile("「(.+)」の左に「(.+)」のルビ");
	public static final Pattern pat_ruby2 = Pattern.compile("左に「(.+)」のルビ付き終わり");
	public static final Pattern pat_teihon = Pattern.compile("「(.+)」は底本では「(.+)」");
	/**
	 * Every string this matches also matches pat_teihon, so getKind tests this one first to keep
	 * the ruby variant (val 1) apart.
	 */
	public static final Pattern pat_ruby_chuki= Pattern.compile("ルビの「(.+)」は底本では「(.+)」");
	public static final Pattern pat_tatenaka= Pattern.compile("「(.+)」は縦中横");
	/**
	 * Tried in this order on strings starting with "&": decimal reference, then hex, then named;
	 * "&#x41" fails the decimal test because x is not a digit.
	 */
	public static final Pattern pat_charref_digit = Pattern.compile("&#[0-9]+");
	public static final Pattern pat_charref_hex = Pattern.compile("&#x[0-9a-fA-F]+");
	public static final Pattern pat_charref_name = Pattern.compile("&[a-zA-Z][a-zA-Z0-9]+");
	/**
	 * Main numeric result: amount of indent or size steps, heading level, left/right side code,
	 * emphasis style or character code, depending on the kind.
	 */
	private static int val = 0;
	/**
	 * Secondary result: second indent amount for the wrapped-indent form, 0/1 for single-line
	 * versus "ここから/ここで" size ranges, or the side of emphasis and notes.
	 */
	private static int val2 = 0;
	private static int kind = 0;
	/**
	 * Main text result, usually the quoted target text, a file name or the raw annotation; reset
	 * to "" on each call.
	 */
	private static String text;
	/**
	 * Only set for note kinds, where it holds the annotated base text while text holds the note
	 * itself.
	 */
	private static String text2;
	/**
	 * True when the annotation opens or closes a block ("ここ…") or centres the page, so the caller
	 * can skip the line break after it.
	 */
	private static boolean ignoreNewline = false;
	
	/**
	 * Returns the kind, or 0 when no case matches. Many branches return the constant directly, so
	 * the private kind field can stay 0 even when a kind is returned; only the return value is
	 * reliable. Results other than the kind are left in the static fields for the getters.
	 */
	public static int getKind(String chuki) {
		// All result fields are cleared first so that values from a previous annotation never leak
		// into branches that set only some of them.
		kind = 0;
		val = 0;
		val2 = 0;
		text = "";
		text2 = "";
		ignoreNewline = false;
		// Any annotation ending in "縦中横" returns 0 here before any pattern runs, so no later
		// branch ever sees it.
		if (chuki.endsWith("縦中横")) return kind;
		// Tried before the character-code patterns; e.g. "「ア」は行右小書き" gives text "ア" and group 2
		// "右", hence val 1.
		Matcher m = pat_kogaki.matcher(chuki);
		if (m.find()) {
			kind = KIND_KOGAKI;
			text = m.group(1);
			// Only an exact "左" gives 2; every other side text, including an empty one, gives 1.
			if (m.group(2).equals("左")) val = 2;
			else  val = 1;
			return kind;
		}
		m = pat_charcode_ucs1.matcher(chuki);
		if (m.find()) {
			kind = KIND_CHARCODE;
			// Hex digits become the code point, e.g. "U+00E9" gives 233; a digit run beyond the
			// int range makes parseInt throw NumberFormatException, which is not caught here.
			val = Integer.parseInt(m.group(1),16);
			return kind;
		}
		// Plane, row and cell must end the string, e.g. "1-85-23"; \d is ASCII only here, so
		// full-width digits do not match.
		m = pat_charcode_jisX0213_1.matcher(chuki);
		if (m.find()) {
			int men = Integer.valueOf(m.group(1));
			int ku = Integer.valueOf(m.group(2));
			int ten = Integer.valueOf(m.group(3));
			kind = KIND_CHARCODE;
			val = JISX0213Helper.toUnicode(men, ku, ten);
			return kind;
		}
		// Strings ending in a trailing "、n-n" pair fail the previous $-anchored pattern and land
		// here; only the first three groups are used and the trailing pair is ignored.
		m = pat_charcode_jisX0213_2.matcher(chuki);
		if (m.find()) {
			int men = Integer.valueOf(m.group(1));
			int ku = Integer.valueOf(m.group(2));
			int ten = Integer.valueOf(m.group(3));
			kind = KIND_CHARCODE;
			val = JISX0213Helper.toUnicode(men, ku, ten);
			return kind;
		}
		// A figure file name in parentheses turns the character into an inline image whose file
		// name goes into text.
		m = pat_charcode_fig.matcher(chuki);
		if (m.find()) {
			kind = KIND_INLINE;
			text = m.group(1);
			return kind;
		} else if (pat_charcode3.matcher(chuki).find()) {
			kind = KIND_CHARCODE;
			text = chuki;
			val = 12348; // 〼 (U+303C)
			return kind;
		} else if (chuki.startsWith("&")) {
			if (pat_charref_digit.matcher(chuki).find()) {
				kind = KIND_CHARCODE;
				text = chuki;
				// The text after "&" is handed over, e.g. "&#233" passes "#233", and the decoded
				// code comes back as val.
				val = XmlCharRef.getCode(chuki.substring(1));
				return kind;
			} else if (pat_charref_hex.matcher(chuki).find()) {
				kind = KIND_CHARCODE;
				text = chuki;
				val = XmlCharRef.getCode(chuki.substring(1));
				return kind;
			} else if (pat_charref_name.matcher(chuki).find()) {
				kind = KIND_CHARCODE;
				text = chuki;
				val = XmlCharRef.getCode(chuki.substring(1));
				return kind;
			}
		} else if (chuki.compareTo("改丁") == 0
				|| chuki.compareTo("改ページ") == 0
				|| chuki.compareTo("改見開き") == 0
				|| chuki.compareTo("改段") == 0) {
			kind = KIND_NEWPAGE;
			text = chuki;
			return kind;
		} else if (chuki.compareTo("ページの左右中央") == 0) {
			// The only case before the "ここ" test that sets ignoreNewline; the page-break kinds
			// above leave it false.
			ignoreNewline = true;
			return KIND_CENTER_PAGE;
		} else if (chuki.compareTo("ここから割り注") == 0) {
			return KIND_WARICHU_BEGIN;
		} else if (chuki.compareTo("ここで割り注終わり") == 0) {
			return KIND_WARICHU_END;
		}
		// Applies to every annotation from here on that starts with "ここ", even one that ends up
		// returning 0.
		if (chuki.startsWith("ここ")) ignoreNewline = true;
		// Heading starts set val to the level as in KIND_TITLE: 0, 1 or 2; the "同行" and "窓" forms
		// are treated the same as the plain one.
		if (chuki.compareTo("大見出し") == 0
				|| chuki.compareTo("ここから大見出し") == 0
				|| chuki.compareTo("同行大見出し") == 0
				|| chuki.compareTo("ここから同行大見出し") == 0
				|| chuki.compareTo("窓大見出し") == 0
				|| chuki.compareTo("ここから窓大見出し") == 0) {
			kind = KIND_TITLE_BEGIN;
			text = "";
			val = 0;
			return kind;
		} else if (chuki.endsWith("大見出し終わり")) {
			kind = KIND_TITLE_END;
			text = "";
			val = 0;
			return kind;
		} else if (chuki.compareTo("中見出し") == 0
				|| chuki.compareTo("ここから中見出し") == 0
				|| chuki.compareTo("同行中見出し") == 0
				|| chuki.compareTo("ここから同行中見出し") == 0
				|| chuki.compareTo("窓中見出し") == 0
				|| chuki.compareTo("ここから窓中見出し") == 0) {
			kind = KIND_TITLE_BEGIN;
			text = "";
			val = 1;
			return kind;
		} else if (chuki.endsWith("中見出し終わり")) {
			kind = KIND_TITLE_END;
			text = "";
			val = 1;
			return kind;
		} else if (chuki.compareTo("小見出し") == 0
				|| chuki.compareTo("ここから小見出し") == 0
				|| chuki.compareTo("同行小見出し") == 0
				|| chuki.compareTo("ここから同行小見出し") == 0
				|| chuki.compareTo("窓小見出し") == 0
				|| chuki.compareTo("ここから窓小見出し") == 0) {
			kind = KIND_TITLE_BEGIN;
			text = "";
			val = 2;
			return kind;
		} else if (chuki.endsWith("小見出し終わり")) {
			kind = KIND_TITLE_END;
			text = "";
			val = 2;
			return kind;
		} else if (chuki.equals("太字")
				|| chuki.equals("ここから太字")) {
			return KIND_BOLD_BEGIN;
		} else if (chuki.equals("太字終わり")
				|| chuki.equals("ここで太字終わり")) {
			return KIND_BOLD_END;
		} else if (chuki.equals("斜体")
				|| chuki.equals("ここから斜体")) {
			return KIND_ITALIC_BEGIN;
		} else if (chuki.equals("斜体終わり")
				|| chuki.equals("ここで斜体終わり")) {
			return KIND_ITALIC_END;
		} else if (chuki.compareTo("割り注") == 0) {
			return KIND_WARICHU_BEGIN;
		} else if (chuki.compareTo("割り注終わり") == 0) {
			return KIND_WARICHU_END;
		} else if (chuki.equals("改行")) {
			return KIND_NEWLINE;
		} else if (chuki.equals("行右小書き")
				|| chuki.equals("ここから行右小書き")) {
			val = 1;
			return KIND_KOGAKI_BEGIN;
		} else if (chuki.equals("行右小書き終わり")
				|| chuki.equals("ここで行右小書き終わり")) {
			val = 1;
			return KIND_KOGAKI_END;
		} else if (chuki.equals("行左小書き")
				|| chuki.equals("ここから行左小書き")) {
			val = 2;
			return KIND_KOGAKI_BEGIN;
		} else if (chuki.equals("行左小書き終わり")
				|| chuki.equals("ここで行左小書き終わり")) {
			val = 2;
			return KIND_KOGAKI_END;
		} else if (chuki.equals("罫囲み")) {
			return KIND_KEI_BEGIN;
		} else if (chuki.equals("罫囲み終わり")) {
			return KIND_KEI_END;
		} else if (chuki.equals("ここから罫囲み")) {
			return KIND_KEI_BLOCK_BEGIN;
		} else if (chuki.equals("ここで罫囲み終わり")) {
			return KIND_KEI_BLOCK_END;
		} else if (chuki.compareTo("横組み") == 0
				|| chuki.compareTo("ここから横組み") == 0) {
			return KIND_YOKO_BEGIN;
		} else if (chuki.compareTo("横組み終わり") == 0
				|| chuki.compareTo("ここで横組み終わり") == 0) {
			return KIND_YOKO_END;
		} else if ((m = pat_jisage3.matcher(chuki)).find()) {
			kind = KIND_JISAGE_ORIKAESI;
			text = m.group(1);
			val = zenToInt(text);
			text = m.group(2);
			val2 = zenToInt(text);
			return kind;
		} else if ((m = pat_jisage.matcher(chuki)).find()) {
			kind = KIND_JISAGE;
			text = m.group(1);
			val = zenToInt(text);
			return kind;
		} else if ((m = pat_jisage2.matcher(chuki)).find()) {
			kind = KIND_JISAGE_BEGIN;
			text = m.group(1);
			val = zenToInt(text);
			return kind;
		} else if (chuki.compareTo("ここで字下げ終わり") == 0) {
			kind = KIND_JISAGE_END;
			text = "";
			return kind;
		} else if ((m = pat_jisage4.matcher(chuki)).find()) {
			kind = KIND_TENTUKI_ORIKAESI;
			text = m.group(1);
			val = zenToInt(text);
			return kind;
		} else if (chuki.compareTo("地付き") == 0) {
			kind = KIND_JITUKI;
			text = "";
			return kind;
		} else if (chuki.compareTo("ここから地付き") == 0) {
			kind = KIND_JITUKI_BEGIN;
			text = "";
			return kind;
		} else if (chuki.compareTo("ここで地付き終わり") == 0) {
			kind = KIND_JITUKI_END;
			text = "";
			return kind;
		} else if ((m = pat_jiage1.matcher(chuki)).find()) {
			kind = KIND_JIAGE;
			text = m.group(1);
			val = zenToInt(text);
			return kind;
		} else if ((m = pat_jiage2.matcher(chuki)).find()) {
			kind = KIND_JIAGE_BEGIN;
			text = m.group(1);
			val = zenToInt(text);
			return kind;
		} else if (chuki.compareTo("ここで字上げ終わり") == 0) {
			kind = KIND_JIAGE_END;
			text = "";
			return kind;
		} else if ((m = pat_jitume.matcher(chuki)).find()) {
			kind = KIND_JITUME_BEGIN;
			text = m.group(1);
			val = zenToInt(text);
			return kind;
		} else if (chuki.compareTo("ここで字詰め終わり") == 0) {
			kind = KIND_JITUME_END;
			text = "";
			return kind;
		} else if ((m = pat_title0.matcher(chuki)).find()) {
			kind = KIND_TITLE;
			text = m.group(1);
			val = 0;
			return kind;
		} else if ((m = pat_title1.matcher(chuki)).find()) {
			kind = KIND_TITLE;
			text = m.group(1);
			val = 1;
			return kind;
		} else if ((m = pat_title2.matcher(chuki)).find()) {
			kind = KIND_TITLE;
			text = m.group(1);
			val = 2;
			return kind;
		} else if ((m = pat_large.matcher(chuki)).find()) {
			kind = KIND_LARGE;
			// text briefly holds the step digits so zenToInt can read them, then is replaced with
			// the target text.
			text = m.group(2);
			val = zenToInt(text);
			text = m.group(1);
			return kind;
		} else if ((m = pat_large1.matcher(chuki)).find()) {
			kind = KIND_LARGE_BEGIN;
			text = m.group(1);
			val = zenToInt(text);
			val2 = 0;
			return kind;
		} else if ((m = pat_large2.matcher(chuki)).find()) {
			kind = KIND_LARGE_BEGIN;
			text = m.group(1);
			val = zenToInt(text);
			val2 = 1;
			return kind;
		} else if ((m = pat_small.matcher(chuki)).find()) {
			kind = KIND_SMALL;
			text = m.group(2);
			val = zenToInt(text);
			text = m.group(1);
			return kind;
		} else if ((m = pat_small1.matcher(chuki)).find()) {
			kind = KIND_SMALL_BEGIN;
			text = m.group(1);
			val = zenToInt(text);
			val2 = 0;
			return kind;
		} else if ((m = pat_small2.matcher(chuki)).find()) {
			kind = KIND_SMALL_BEGIN;
			text = m.group(1);
			val = zenToInt(text);
			val2 = 1;
			return kind;
		} else if (chuki.endsWith("大きな文字終わり")) {
			kind = KIND_LARGE_END;
			text = "";
			val = 0;
			// Without the "ここで" prefix val2 keeps the 0 set at the start of the call.
			if (chuki.startsWith("ここで")) val2 = 1;
			return kind;
		} else if (chuki.endsWith("小さな文字終わり")) {
			kind = KIND_SMALL_END;
			text = "";
			val = 0;
			if (chuki.startsWith("ここで")) val2 = 1;
			return kind;
		} else if ((m = pat_kaeriten.matcher(chuki)).find()) {
			kind = KIND_KAERITEN;
			text = m.group(1);
			return kind;
		} else if (chuki.startsWith("（")) {
			m = pat_okurigana.matcher(chuki);
			if (m.find()) {
				kind = KIND_OKURIGANA;
				text = m.group(1);
				// Only these four extension spellings count as images; any other content stays
				// okurigana, e.g. "（る）".
				if (text.endsWith(".jpg") || text.endsWith(".JPG") || text.endsWith(".png") || text.endsWith(".PNG")) kind = KIND_FIGURE;
				return kind;
			}
		}
		// The second form has a caption after "、", which is discarded; only the file name is kept.
		if ((m = pat_fig1.matcher(chuki)).find()) {
			kind = KIND_FIGURE;
			text = m.group(1);
			return kind;
		} else if ((m = pat_fig2.matcher(chuki)).find()) {
			kind = KIND_FIGURE;
			text = m.group(1);
			return kind;
		} else if ((m = pat_bold.matcher(chuki)).find()) {
			kind = KIND_BOLD;
			text = m.group(1);
			val = 0;
			return kind;
		} else if ((m = pat_italic.matcher(chuki)).find()) {
			kind = KIND_ITALIC;
			text = m.group(1);
			val = 0;
			return kind;
		} else if ((m = pat_kei.matcher(chuki)).find()) {
			kind = KIND_KEI;
			text = m.group(1);
			String g2 = m.group(2);
			val = 0;
			// Only an exact "破線の" gives the dashed style 1; any other modifier leaves 0.
			if (g2.compareTo("破線の") == 0) val = 1;
			return kind;
		} else if ((m = pat_komoji.matcher(chuki)).find()) {
			kind = KIND_KOMOJI;
			text = m.group(1);
			if (m.group(2).equals("下")) val = 2;
			else  val = 1;
			return kind;
		} else if ((m = pat_yoko.matcher(chuki)).find()) {
			kind = KIND_YOKO;
			text = m.group(1);
			return kind;
		} else if ((m = pat_emp.matcher(chuki)).find()) {
			kind = KIND_EM;
			text = m.group(1);
			String g2 = m.group(2);
			String g3 = m.group(3);
			val = Emphasis.BOUTEN;
			if (g3.compareTo("丸") == 0) val = Emphasis.MARU_BOUTEN;
			else if (g3.compareTo("白丸") == 0) val = Emphasis.SIROMARU_BOUTEN;
			else if (g3.compareTo("黒三角") == 0) val = Emphasis.KURO_SANKAKU_BOUTEN;
			else if (g3.compareTo("白三角") == 0) val = Emphasis.SIRO_SANKAKU_BOUTEN;
			else if (g3.compareTo("二重丸") == 0) val = Emphasis.NIJUMARU_BOUTEN;
			else if (g3.compareTo("ばつ") == 0) val = Emphasis.BATU_BOUTEN;
			else if (g3.compareTo("白ゴマ") == 0) val = Emphasis.SIROGOMA_BOUTEN;
			else if (g3.compareTo("蛇の目") == 0) val = Emphasis.JANOME_BOUTEN;
			if (g2.compareTo("の左") == 0) val2 = 1;
			return kind;
		} else if ((m = pat_emp_begin.matcher(chuki)).find()) {
			kind = KIND_EM_BEGIN;
			text = "";
			return kind;
		} else if ((m = pat_emp_end.matcher(chuki)).find()) {
			kind = KIND_EM_END;
			text = "";
			String g1 = m.group(1);
			val = Emphasis.BOUTEN;
			if (g1.compareTo("丸") == 0 || g1.compareTo("左に丸") == 0) val = Emphasis.MARU_BOUTEN;
			else if (g1.compareTo("白丸") == 0 || g1.compareTo("左に白丸") == 0) val = Emphasis.SIROMARU_BOUTEN;
			else if (g1.compareTo("黒三角") == 0 || g1.compareTo("左に黒三角") == 0) val = Emphasis.KURO_SANKAKU_BOUTEN;
			else if (g1.compareTo("白三角") == 0 || g1.compareTo("左に白三角") == 0) val = Emphasis.SIRO_SANKAKU_BOUTEN;
			else if (g1.compareTo("二重丸") == 0 || g1.compareTo("左に二重丸") == 0) val = Emphasis.NIJUMARU_BOUTEN;
			else if (g1.compareTo("ばつ") == 0 || g1.compareTo("左にばつ") == 0) val = Emphasis.BATU_BOUTEN;
			else if (g1.compareTo("白ゴマ") == 0 || g1.compareTo("左に白ゴマ") == 0) val = Emphasis.SIROGOMA_BOUTEN;
			else if (g1.compareTo("蛇の目") == 0 || g1.compareTo("左に蛇の目") == 0) val = Emphasis.JANOME_BOUTEN;
			// The length guard keeps substring(0, 2) from throwing on a one-character style name.
			if (g1.length() > 1 && g1.substring(0, 2).compareTo("左に") == 0) val2 = 1;
			return kind;
		} else if ((m = pat_line.matcher(chuki)).find()) {
			kind = KIND_LINE;
			text = m.group(1);
			String g2 = m.group(2);
			String g3 = m.group(3);
			val = Emphasis.BOUSEN;
			// Same shape as the emphasis case: e.g. "「x」に二重傍線" gives group 2 "" and group 3 "二重傍",
			// so val is NIJUU_BOUSEN and val2 stays 0.
			if (g3.compareTo("傍") == 0) val = Emphasis.BOUSEN;
			else if (g3.compareTo("二重傍") == 0) val = Emphasis.NIJUU_BOUSEN;
			else if (g3.compareTo("鎖") == 0) val = Emphasis.SAKUSEN;
			else if (g3.compareTo("破") == 0) val = Emphasis.HASEN;
			else if (g3.compareTo("波") == 0) val = Emphasis.NAMISEN;
			if (g2.compareTo("の左") == 0) val2 = 1;
			return kind;
		} else if ((m = pat_line_begin.matcher(chuki)).find()) {
			kind = KIND_LINE_BEGIN;
			text = "";
			return kind;
		} else if ((m = pat_line_end.matcher(chuki)).find()) {
			kind = KIND_LINE_END;
			text = "";
			String g1 = m.group(1);
			val = Emphasis.BOUSEN;
			if (g1.compareTo("傍") == 0 || g1.compareTo("左に傍") == 0) val = Emphasis.BOUSEN;
			else if (g1.compareTo("二重傍") == 0 || g1.compareTo("左に二重傍") == 0) val = Emphasis.NIJUU_BOUSEN;
			else if (g1.compareTo("鎖") == 0 || g1.compareTo("左に鎖") == 0) val = Emphasis.SAKUSEN;
			else if (g1.compareTo("破") == 0 || g1.compareTo("左に破") == 0) val = Emphasis.HASEN;
			else if (g1.compareTo("波") == 0 || g1.compareTo("左に波") == 0) val = Emphasis.NAMISEN;
			if (g1.length() > 1 && g1.substring(0, 2).compareTo("左に") == 0) val2 = 1;
			return kind;
		} else if ((m = pat_mama.matcher(chuki)).find()) {
			kind = KIND_MAMA;
			text = m.group(1);
			val = 0;
			return kind;
		} else if ((m = pat_chuki1.matcher(chuki)).find()) {
			kind = KIND_CHUKI;
			text = m.group(3);
			text2 = m.group(1);
			if (m.group(2).equals("の左")) val2 = 2;
			else  val2 = 1;
			return kind;
		} else if ((m = pat_ruby_chuki.matcher(chuki)).find()) {
			kind = KIND_CHUKI;
			text = "底本では「" + m.group(2) + "」";
			text2 = m.group(1);
			val = 1;
			val2 = 1;
			return kind;
		} else if ((m = pat_teihon.matcher(chuki)).find()) {
			kind = KIND_CHUKI;
			text = "底本では「" + m.group(2) + "」";
			text2 = m.group(1);
			val2 = 1;
			return kind;
		} else if ((m = pat_ruby1.matcher(chuki)).find()) {
			kind = KIND_CHUKI;
			text = m.group(2);
			text2 = m.group(1);
			val2 = 2;
			return kind;
		} else if (chuki.equals("注記付き")) {
			val2 = 1;
			return KIND_CHUKI_BEGIN;
		} else if (chuki.equals("左に注記付き")) {
			val2 = 2;
			return KIND_CHUKI_BEGIN;
		} else if (chuki.equals("左にルビ付き")) {
			val2 = 2;
			return KIND_CHUKI_BEGIN;
		} else if ((m = pat_chuki2.matcher(chuki)).find()) {
			kind = KIND_CHUKI_END;
			text = m.group(1);
			val2 = 1;
			return kind;
		} else if ((m = pat_chuki3.matcher(chuki)).find()) {
			kind = KIND_CHUKI_END;
			text = m.group(1);
			val2 = 2;
			return kind;
		} else if ((m = pat_ruby2.matcher(chuki)).find()) {
			kind = KIND_CHUKI_END;
			text = m.group(1);
			val2 = 2;
			return kind;
		} else if (chuki.equals("上付き小文字")) {
			val = 1;
			return KIND_KOMOJI_BEGIN;
		} else if (chuki.equals("上付き小文字終わり")) {
			val = 1;
			return KIND_KOMOJI_END;
		} else if (chuki.equals("下付き小文字")) {
			val = 2;
			return KIND_KOMOJI_BEGIN;
		} else if (chuki.equals("下付き小文字終わり")) {
			val = 2;
			return KIND_KOMOJI_END;
		} else if (chuki.startsWith("img")) {
			// <img src=""/>などに対応する
			// <img src=""など、終了の/>が無い場合でもとりあえず大丈夫のはず
			// imgのsrcが「src"="」はまだ未対応
			m = pat_img.matcher(chuki);
			// val 1 marks an image given by an img tag, while the other figure forms leave val 0.
			if (m.find()) {
				kind = KIND_FIGURE;
				text = m.group(1);
				val = 1;
				return kind;
			}
		}
		// Reached when nothing matched; ignoreNewline may still be true if the string started with
		// "ここ".
		return 0;
	}
	/**
	 * The getters only report the last getKind call; they do not parse anything themselves.
	 */
	public static int getVal() { return val; }
	public static int getVal2() { return val2; }
	public static String getText() { return text; }
	public static String getText2() { return text2; }
	public static boolean getIgnoreNewline() { return ignoreNewline; }

	/**
	 * Converts a string of full-width digits, to an int. For example "１２"
	 * gives 12. Characters other than those digits produce meaningless values, and an empty string
	 * gives 0.
	 */
	public static int zenToInt(String s) {
		// Callers only pass strings captured by the full-width digit classes in the patterns, so
		// each character is in range.
		char[] ca = s.toCharArray();
		int v = 0;
		for (int i = 0; i < ca.length; i++) {
			// Each digit's value is its distance from '０'; e.g. "３０" gives 3, then 10*3+0 = 30. A
			// long enough digit run overflows int and wraps without an error.
			v = 10 * v + (ca[i] - '０');
		}
		return v;
	}
}
