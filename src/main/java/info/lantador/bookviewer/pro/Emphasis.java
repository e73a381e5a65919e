/*
 * Holds one styled span of text: where it starts, how long it is, which kind of styling applies,
 * and a left value. Kind codes fall into separate numeric ranges: 0–14, 20–22, 51–58, 60–67,
 * 71–73, 81–83 and 91–93. Gaps between ranges are unused. All fields are final, so a span never
 * changes after it is built.
 */
package info.lantador.bookviewer.pro;

public class Emphasis{
	public static final int BOUTEN           = 0;
	public static final int MARU_BOUTEN      = 1;
	public static final int SIROMARU_BOUTEN  = 2;
	public static final int KURO_SANKAKU_BOUTEN = 3;
	public static final int SIRO_SANKAKU_BOUTEN = 4;
	public static final int NIJUMARU_BOUTEN  = 5;
	public static final int BATU_BOUTEN      = 6;
	public static final int SIROGOMA_BOUTEN  = 7;
	public static final int JANOME_BOUTEN    = 8;
	public static final int NAKAGURO         = 9;
	public static final int BOUSEN           = 10;
	public static final int NIJUU_BOUSEN     = 11;
	public static final int SAKUSEN          = 12;
	public static final int HASEN            = 13;
	public static final int NAMISEN          = 14;
	public static final int LEFT_SIDE        = 20;
	public static final int MAMA             = 21;
	public static final int CHUKI            = 22;
	public static final int BOLD             = 51;
	public static final int KOGAKI           = 52;
	public static final int HLINK            = 53;
	public static final int ITALIC           = 54;
	public static final int KEI              = 55;
	public static final int YOKO             = 56;
	public static final int KOMOJI           = 57;
	public static final int TATENAKAYOKO     = 58;

	/**
	 * MARKER_SELECT and MARKER_COL1 to MARKER_COL7 are consecutive, 60 to 67.
	 */
	public static final int MARKER_SELECT  = 60;
	public static final int MARKER_COL1  = 61;
	public static final int MARKER_COL2  = 62;
	public static final int MARKER_COL3  = 63;
	public static final int MARKER_COL4  = 64;
	public static final int MARKER_COL5  = 65;
	public static final int MARKER_COL6  = 66;
	public static final int MARKER_COL7  = 67;
	public static final int LARGE1 = 71;
	public static final int LARGE2 = 72;
	public static final int LARGE3 = 73;
	public static final int SMALL1 = 81;
	public static final int SMALL2 = 82;
	public static final int SMALL3 = 83;
	public static final int TITLE1 = 91;
	public static final int TITLE2 = 92;
	public static final int TITLE3 = 93;

	/**
	 * offset and length are passed through unchecked; no range is enforced here.
	 */
	public final int offset;
	public final int length;
	public final int kind;
	public final int left;

	public Emphasis(int offset, int length, int kind, int left) {
		this.offset = offset;
		this.length = length;
		this.kind = kind;
		this.left = left;
	}
}
