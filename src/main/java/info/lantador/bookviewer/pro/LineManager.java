/*
 * Lays out plain or Aozora Bunko-annotated text as pages of vertical columns that fill right to
 * left, or as the rotated left-to-right form, and answers page, index, emphasis, image and search
 * queries about the result. parseText walks the text once. It moves a simulated pen down each
 * column and leftward from column to column, records a PageInfo snapshot of the running layout
 * state each time a page starts, and fills the index bookmarks and emphasis ranges. Page size,
 * margins, font and feature switches are static and shared by every instance, so setFontSize,
 * setTypeface and setSize must run before parseText for its breaks to match them. getText,
 * getPageInfo and seekPage then read the page list, and getImageSize and getImage load and cache
 * pictures named by image annotations.
 */
package info.lantador.bookviewer.pro;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LineManager {
	
	/**
	 * Turns on Aozora-style markup handling: ruby 《…》 and ｜, ［＃…］ and <img annotations, the
	 * header-block skip, and the annotation and ruby jumps in nextCharPos.
	 */
	public static boolean aozoraRuby = true;
	public static boolean mReplLongVowel = true;
	/**
	 * When set, an '&' that XmlCharRef.Parse accepts is handed to AozoraChuki as an annotation
	 * running up to the next ';'.
	 */
	public static boolean parseCharRef = false;
	public static boolean mOldNewCharConv = false;
	/**
	 * When set, half-width katakana in parseText's working copy are replaced with full-width forms
	 * before they are measured.
	 */
	public static boolean mKanaHalfConv = false;
	/**
	 * Halves the page along its width and stores a PageInfo for only every second layout page, so
	 * one stored page holds two half-size layouts.
	 */
	public static boolean mMultiColumn = false;
	public static boolean mCoverPage = false;
	/**
	 * Set by parseText when it skips the header block with mCoverPage on; it flips which layout
	 * page numbers get stored in multi-column mode.
	 */
	public static boolean hasCover = false;
	public static final int KINSOKU_OKURIDASI = 0;
	public static final int KINSOKU_BURASAGARI = 1;
	public static final int DIRECT_TB_RL = 0;
	public static final int DIRECT_LR_TB = 1;
	public static final float FONT_SMALL_PERCENT = 0.9f;  //font size for small
	public static final float FONT_LARGE_PERCENT = 1.1f;  //font size for large
	
	public static final float LINESPACING_PERCENT = 1.8f;
	public static final float TOP_MARGIN_PERCENT = 0.1f;
	/**
	 * Chooses between the two break-rule branches in parseText; any value other than
	 * KINSOKU_BURASAGARI takes the three-character lookahead branch.
	 */
	public static int kinsokuType = KINSOKU_BURASAGARI;
	private String mTitle;
	private String mText;
	private String mPath;
	/**
	 * Page start snapshots. Entry 0 is at offset 0, and parseText ends the list with a sentinel at
	 * text.length(), so page i spans [entry i, entry i+1) and getPages is the size minus one.
	 */
	private ArrayList<PageInfo> pageList = new ArrayList<PageInfo>();
	/**
	 * Table of contents; parseText seeds it with one bookmark at offset 0 before adding headings.
	 */
	private ArrayList<BookMark> indexList = new ArrayList<BookMark>();
	private ArrayList<BookMark> matchList = new ArrayList<BookMark>();
	/**
	 * Kept sorted by offset by parseText and margeLinkList.
	 */
	private ArrayList<Emphasis> emList = new ArrayList<Emphasis>();
	/**
	 * Decoded bitmaps keyed by file name alone; the book path is not part of the key, and clear()
	 * empties the map.
	 */
	private HashMap<String, Bitmap> imageDataMap = new HashMap<String, Bitmap>();
	private HashMap<String, RectSize> imageSizeMap = new HashMap<String, RectSize>();
	private int mdocNum;
	/**
	 * Page size and margins stay at these defaults until setSize runs; parseText reads whatever
	 * values are current when it is called.
	 */
	private static int mWidth = 320;
	private static int mHeight = 480;
	private static int mMarginSize = 0;
	private static int mRightMargin = 18*2;
	private static int mTopMargin = 18*2;
	private static int mBottomMargin = 18;
	private static int mLeftMargin = 18;
	private static int mPageDirection = DIRECT_TB_RL;

	/**
	 * Counts layout pages during parseText, including pages that multi-column mode does not store.
	 */
	private static int mPageno;
	/**
	 * Multiplies decoded image bounds in getImageSize.
	 */
	private static float mScale = 1.0f;
	/**
	 * Shared by all instances; each constructor call replaces it with a new Paint.
	 */
	private static Paint mPaint;
	/**
	 * Advance width for each char code from 0x20 to 0x24F; the lower entries stay 0.
	 */
	private float[] charWidthT;
	private static float fontSize = 18;
	private static float mLineSpacingPercent = LINESPACING_PERCENT;
	public static boolean accentNotation = false;
	/**
	 * setFontSize refreshes the width table of this instance only.
	 */
	private static final LineManager sInstance = new LineManager();
	
	public static LineManager getInstance() {
		return sInstance;
	}
	
	public LineManager() {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextSize(fontSize);
		charWidthT = new float[0x250];
		setCharWidth();
	}
	
	/**
	 * Measures each code point from 0x20 to 0x24F on its own, so no pair kerning enters the table.
	 * parseText looks widths up here only for characters above space and below 0x250. The table
	 * must be rebuilt after any paint change, as setFontSize and setTypeface do.
	 */
	private void setCharWidth() {
		char[] c = new char[0x250];
		for (int i = 0x20; i < 0x250; i++){
			c[i] = (char)i;
			charWidthT[i] = mPaint.measureText(c, i, 1);
		}
	}
	
	/**
	 * Rebuilds pageList, indexList and emList for text. posY runs along the current column from
	 * marginT toward pHeight - marginB. posX is the column position and moves left by lineSpacing,
	 * plus fontIncWidth after a wide figure, for each new column. When posX falls below marginL a
	 * layout page ends and a PageInfo is recorded with the next offset and the style state in
	 * force. The pageDirection argument only switches the horizontal-pair and image-orientation
	 * rules; the page axes follow the static getPageDirection().
	 */
	public void parseText(final String text, final String path, int pageDirection, int docnum){
		mText = text;
		mPath = path;
		mdocNum = docnum;
		PointF frameBegin = new PointF(0,0);
		PointF frameEnd = new PointF(0,0);
		mPageno = 0;
		pageList.clear();
		// Page 0 starts at offset 0 with neutral state; the cover step below can replace the entry
		// at mPageno.
		pageList.add(new PageInfo(0, 0, false, false, 0, false, 0,0, 0, false,0,0,0,false,false,false));
		hasCover = false;
		indexList.clear();
		String title;
		if (mTitle != null && mTitle.length() > 0)
			title = mTitle;
		else
			title = "Top of page" ;
		// This seed entry is why the fallback at the end runs makeIndex only when the list still
		// has a single element.
		indexList.add(new BookMark(
				title, 0, 0, 0, null, -1,0,0));
		emList.clear();
		// curFontSize follows size annotations, while fontSize stays the base size used for
		// one-shot size changes.
		float curFontSize = fontSize;
		float lineSpacing = mLineSpacingPercent * curFontSize;
		// toCharArray gives a separate array, so tabs, merged kana and swapped quote marks are
		// written here and not into mText, which getText and doSearchWord still read.
		char[] charArray = text.toCharArray();
		Stack<Integer> fontScaleStack = new Stack<Integer>();

		int pWidth = mWidth;
		if(mMultiColumn){
			pWidth /= 2;
		}
		int pHeight = mHeight;
		float marginT = mTopMargin;
		float marginB = mBottomMargin;
		float marginR = mRightMargin;
		float marginL = mLeftMargin;
		// For DIRECT_LR_TB the same column math runs on a rotated page: width and height swap, top
		// and right margins trade places, and so do bottom and left, so posY then runs across the
		// screen.
		if(getPageDirection() == LineManager.DIRECT_LR_TB) {
			pWidth = mHeight;
			pHeight = mWidth;
			if(mMultiColumn){
				pHeight /= 2;
			}
			marginT = mRightMargin;
			marginB = mLeftMargin;
			marginR = mTopMargin;
			marginL = mBottomMargin;
		}
		accentNotation = false;
		// Columns start at the right margin and move left.
		float startPosX = pWidth - marginR;
		int finishOffset = text.length();
		String section = "";
		// Indent in ems for new columns. While an annotation is handled it briefly holds that
		// annotation's val, and most branches restore savedIndent afterwards.
		int indent = 0;
		float posY = marginT + indent * curFontSize;
		float posX = startPosX;
		// When above zero, jitume caps each column at that many characters; jitumeCount counts
		// down what is left on the current column.
		int jitume = 0;
		int offset = 0;
		int newlinecount = 0;
		int lineHead = 0;
		boolean skipNewline = false;
		int fontScale = 0;
		// Offset where a title range began, or -1 when no range is open; section collects that
		// range's characters for its bookmark.
		int sectionHead = -1;
		boolean accent = false;
		boolean yoko = false;
		// Indent in ems for columns that wrap rather than follow a line break; 0 means wrapped
		// columns use indent.
		int orikaesi = 0;
		int jiage = 0;
		boolean jituki = false;
		boolean tentuki = false;
		// 0 outside a split region, 1 while filling its first row and 2 on its second; characters
		// are placed at half width while it is above 0.
		int warichuState = 0;
		int warichu = 0;
		int checkWarichuline = 0;
		boolean bold = false;
		boolean italic = false;
		int jitumeCount = 0;
		float warichuStartY = 0;
		float warichuEndY = 0;
		float fontIncWidth = 0;
		// Characters still to place at half width after a KOGAKI annotation, or -1 when none.
		int inlineCount = -1;
		// Start of an open EM_BEGIN or LINE_BEGIN range, or -1.
		int rangeBegin = -1;

		// Each pass handles the character at offset. Branches that consume more than one character
		// leave offset on the last one, and the shared offset++ at the bottom moves past it.
		while (offset < finishOffset) {
			boolean newline = false;
			int newJitumeCount;
			// break step ends the pass with only offset++ and jitumeCount = newJitumeCount. break
			// advance runs the placement code with charWidth and breakLine as chosen. break
			// plainChar places a character with breakLine false. Falling out of chuki reaches
			// annotation handling.
			step: {
				boolean breakLine;
				float charWidth;
				int savedIndent;
				advance: {
					plainChar: {
						// skip the header block of Aozora Bunko texts
						if (aozoraRuby && newlinecount < 20 && posY == marginT && charArray[offset] == '-'
								&& offset + 1 < finishOffset && charArray[offset + 1] == '-') {
							// Runs of dashes and CRs are skipped, then one line break is counted
							// and stepped over before the marker test.
							int tmp = offset;
							while (true) {
								char ch = charArray[tmp];
								if (ch == '-' || ch == '\r') {
									tmp++;
									continue;
								}
								if (ch == '\n') {
									newlinecount++;
									tmp++;
								}
								// If the fixed 15-character marker string starts at tmp+1, every
								// line up to the next line that starts with '-' is skipped. A
								// skipped line that contains the fixed 7-character marker string
								// turns on accentNotation.
								if (tmp + 17 < finishOffset && text.substring(tmp + 1, tmp + 16).compareTo("テキスト中に現れる記号について") == 0) {
									for (; tmp < finishOffset && charArray[tmp] != '-'; tmp++) {
										for (; charArray[tmp] != '\n'; tmp++) {
											if (tmp + 7 < finishOffset && text.substring(tmp, tmp + 7).compareTo("アクセント分解") == 0) {
												accentNotation = true;
											}
										}
										newlinecount++;
									}
									if (tmp < finishOffset) {
										while (charArray[tmp] == '-' || charArray[tmp] == '\r') {
											tmp++;
										}
									}
									// With mCoverPage on, the current page entry is replaced by
									// one whose fontScale argument is 2, and the next page starts
									// just after the header.
									if (mCoverPage && mPageno < pageList.size()) {
										hasCover = true;
										int coverOffset = pageList.get(mPageno).offset;
										pageList.set(mPageno, new PageInfo(coverOffset, 0, false, false, 2, false, 0, 0, 0, false, 0, 0, 0, false, false, false));
										mPageno++;
										pageList.add(new PageInfo(tmp + 1, 0, false, false, 0, false, 0, 0, 0, false, 0, 0, 0, false, false, false));
										posX = startPosX;
									}
									// tmp is at the first character after the closing dashes and
									// CRs; the loop's offset++ skips it. lineHead keeps this point
									// so makeIndex ignores the header lines.
									offset = tmp;
									lineHead = offset;
									newJitumeCount = jitumeCount;
									break step;
								}
								// Without the marker the header is not skipped, and this dash is
								// laid out as a full-em character.
								charWidth = curFontSize;
								savedIndent = indent;
								break plainChar;
							}
						}
						charWidth = curFontSize;
						// A ruby base marker takes no space.
						if (aozoraRuby && charArray[offset] == '｜') {
							newJitumeCount = jitumeCount;
							break step;
						}
						char c = charArray[offset];
						if (c == '\n') {
							// A line break right after an annotation that asked for it is dropped
							// once.
							if (skipNewline) {
								newJitumeCount = jitumeCount;
								skipNewline = false;
								break step;
							}
							newlinecount++;
							savedIndent = indent;
							breakLine = false;
							newline = true;
							break advance;
						}
						// Control characters take no space. This covers '\r' and the '\0' that
						// kana merging leaves behind.
						if (c < ' ' && c != '\t') {
							newJitumeCount = jitumeCount;
							break step;
						}
						// A tab becomes a space in the copy and takes a full em, bypassing the
						// width and break rules below.
						if (c == '\t') {
							charArray[offset] = ' ';
							savedIndent = indent;
							break plainChar;
						}
						// The reference mark before ［＃ is dropped; the annotation itself is
						// handled on the next pass.
						if (aozoraRuby && offset + 2 < finishOffset && c == '※' && charArray[offset + 1] == '［' && charArray[offset + 2] == '＃') {
							newJitumeCount = jitumeCount;
							break step;
						}
						chuki: {
							if (aozoraRuby) {
								if (offset + 3 < finishOffset && c == '<' && charArray[offset + 1] == 'i'
										&& charArray[offset + 2] == 'm' && charArray[offset + 3] == 'g') {
									break chuki;
								}
								if (offset + 1 < finishOffset && c == '［' && charArray[offset + 1] == '＃') {
									break chuki;
								}
							}
							// Reached for ordinary text, and also for '&' when character
							// references are off or the reference does not parse.
							if (!parseCharRef || c != '&' || XmlCharRef.Parse(charArray, finishOffset, offset) <= 0) {
								savedIndent = indent;
								// In accent mode, a '〔' followed by a character between space and
								// 0xFF opens an accent span and '〕' closes it; the brackets
								// themselves take no space.
								if (aozoraRuby && accentNotation && !accent && c == '〔' && offset + 1 < finishOffset
										&& charArray[offset + 1] > ' ' && charArray[offset + 1] < '\u00ff') {
									newJitumeCount = jitumeCount;
									accent = true;
								} else if (aozoraRuby && accentNotation && accent && c == '〕') {
									newJitumeCount = jitumeCount;
									accent = false;
								} else if (aozoraRuby && c == '《') {
									// skip ruby text
									for (; offset < finishOffset && charArray[offset] != '》'; offset++) {}
									// offset stops on '》', so the ruby reading adds nothing to the
									// column.
									newJitumeCount = jitumeCount;
								} else {
									if (mKanaHalfConv) {
										char half = charArray[offset];
										if (half >= '\uff61' && half <= '\uff9f') {
											// A half-width kana followed by a voiced or
											// semi-voiced mark is merged into one full-width
											// character, and the mark becomes '\0', which the
											// control-character rule then skips.
											if (offset + 1 < finishOffset && (charArray[offset + 1] == '\uff9e' || charArray[offset + 1] == '\uff9f')) {
												char full = KanaHalfConv.KanaHalfToFull(String.valueOf(charArray[offset]) + String.valueOf(charArray[offset + 1]));
												if (full > '\0') {
													charArray[offset] = full;
													charArray[offset + 1] = '\0';
												}
											} else {
												char full = KanaHalfConv.KanaHalfToFull(String.valueOf(half));
												if (full > '\0') {
													charArray[offset] = full;
												}
											}
										}
									}
									// two digits, "??", "!?" or "?!" between full-width characters are set horizontally
									boolean tcy = false;
									if (pageDirection != DIRECT_LR_TB && !yoko) {
										char cur = charArray[offset];
										// In vertical layout, curly double quotes are swapped in
										// the copy for U+301D and U+301F.
										if (cur == '\u201c') {
											charArray[offset] = '\u301d';
										} else if (cur == '\u201d') {
											charArray[offset] = '\u301f';
										} else if (offset > 0 && offset + 2 < finishOffset) {
											char prev = charArray[offset - 1];
											char following = charArray[offset + 1];
											// Example: in 第12回 the previous character and the one
											// after "12" are both in U+2E80 to U+9FFF, so the two
											// digits form one pair.
											if ((prev >= '\u2e80' && prev <= '\u9fff'
													|| prev >= '\u2000' && prev <= '\u206e'
													|| prev >= '\u2100' && prev <= '\u2bff'
													|| prev == '\u3000' || prev == ' '
													|| prev == '-'
													|| prev >= '\uff00' && prev <= '\ufffe'
													|| prev == '\r' || prev == '\n')
													&& (cur >= '0' && cur <= '9' && following >= '0' && following <= '9'
													|| cur == '?' && following == '?'
													|| cur == '!' && following == '?'
													|| cur == '?' && following == '!')) {
												char after = charArray[offset + 2];
												if (after >= '\u2e80' && after <= '\u9fff'
														|| after >= '\u2000' && after <= '\u206e'
														|| after == '\u3000'
														|| after >= '\uff00' && after <= '\ufffe'
														|| after == '\r' || after == '\n') {
													tcy = true;
												}
											}
										}
									}
									// Only for DIRECT_TB_RL is the second character of the pair
									// consumed now, so the pair takes one em in a single pass.
									if (tcy && pageDirection == DIRECT_TB_RL) {
										if (sectionHead >= 0 && section.length() < 1024) {
											section = section.concat(new String(charArray, offset, 1));
										}
										offset++;
									}
									if (tcy) {
										charWidth = curFontSize;
										breakLine = false;
									} else {
										char cur = charArray[offset];
										// Characters from the width table use their measured
										// width. A following character at or above 0x250 adds half
										// an em of gap: with fontSize 18, an 'A' before a kana
										// takes charWidthT['A'] + 9.
										if (cur > ' ' && cur < '\u0250') {
											charWidth = charWidthT[cur];
											if (offset + 1 < finishOffset && charArray[offset + 1] >= '\u0250') {
												charWidth += curFontSize / 2.0F;
											}
											breakLine = false;
										} else if (cur >= '\ufe50' && cur <= '\ufe6b' || cur >= '\u2018' && cur <= '\u201f') {
											charWidth = curFontSize + curFontSize / 2.0F;
											breakLine = false;
										} else {
											// A space takes half an em and other characters take a
											// full em.
											if (cur == ' ') {
												charWidth = curFontSize / 2.0F;
											} else {
												charWidth = curFontSize;
											}
											breakLine = false;
											int next = offset + 1;
											if (next < finishOffset && charArray[next] > ' ' && charArray[next] < '\u0250') {
												// keep a following run of half-width characters on one line
												int count = 0;
												while (next < finishOffset && charArray[next] > ' ' && charArray[next] < '\u0250') {
													next++;
													count++;
												}
												// A run of half-width characters after this one is
												// estimated at half an em each. If it would not fit,
												// the column ends here and the run starts the next
												// column. Example: posY 400, four such characters,
												// font 18 and limit 444: 400 + 36 + 18 = 454, so the
												// column breaks.
												if (posY + count * curFontSize / 2.0F + curFontSize > pHeight - marginB) {
													breakLine = true;
												}
											}
										}
									}
									// kinsoku processing
									float nextPosY = posY + curFontSize;
									float pageEnd = pHeight;
									float lineLimit = pageEnd - marginB;
									// breakLine true makes this character the last in its column.
									// Past the limit, only the burasagari branch can keep the
									// column going.
									if (nextPosY > lineLimit) {
										if (kinsokuType == KINSOKU_BURASAGARI) {
											int nextPos = nextCharPos(charArray, finishOffset, offset);
											// If the next visible character satisfies
											// isKinsokuChar, the column continues as long as
											// nextPosY stays within pHeight, which reaches into
											// the bottom margin.
											if (nextPos < finishOffset && CharSetting.isKinsokuChar(charArray[nextPos]) && nextPosY <= pageEnd) {
												breakLine = false;
											} else if (nextPos < finishOffset && charArray[offset] == '／'
													&& (charArray[offset + 1] == '＼' || charArray[offset + 1] == '″')) {
												breakLine = false;
											} else if (posY < lineLimit && offset + 2 < finishOffset
													&& charArray[offset + 1] == '［' && charArray[offset + 2] == '＃') {
												int tagStart = offset + 3;
												int tagEnd = tagStart;
												for (; charArray[tagEnd] != '］'; tagEnd++) {}
												int nextKind = AozoraChuki.getKind(text.substring(tagStart, tagEnd));
												breakLine = !(nextKind == AozoraChuki.KIND_KAERITEN || nextKind == AozoraChuki.KIND_OKURIGANA);
											} else {
												breakLine = true;
											}
										} else {
											breakLine = true;
										}
									} else {
										// With under two ems left, the column ends early if the
										// next character satisfies isKinsokuChar2, if the next two
										// form ／＼ or ／″, or if the next one carries a KAERITEN or
										// OKURIGANA annotation.
										if (kinsokuType == KINSOKU_BURASAGARI) {
											if (posY + curFontSize * 2.0F > lineLimit) {
												int nextPos = nextCharPos(charArray, finishOffset, offset);
												int nextPos2 = nextCharPos(charArray, finishOffset, nextPos);
												if (nextPos < finishOffset && CharSetting.isKinsokuChar2(charArray[nextPos])) {
													breakLine = true;
												} else if (nextPos2 < finishOffset && charArray[nextPos] == '／'
														&& (charArray[nextPos2] == '＼' || charArray[nextPos2] == '″')) {
													breakLine = true;
												} else if (nextPos + 2 < finishOffset && charArray[nextPos + 1] == '［'
														&& charArray[nextPos + 2] == '＃') {
													int tagStart = nextPos + 3;
													int tagEnd = tagStart;
													for (; charArray[tagEnd] != '］'; tagEnd++) {}
													int nextKind = AozoraChuki.getKind(text.substring(tagStart, tagEnd));
													if (nextKind == AozoraChuki.KIND_KAERITEN || nextKind == AozoraChuki.KIND_OKURIGANA) {
														breakLine = true;
													}
												}
											}
										} else if (posY + 3.0F * curFontSize > lineLimit) {
											int nextPos = nextCharPos(charArray, finishOffset, offset);
											int nextPos2 = nextCharPos(charArray, finishOffset, nextPos);
											int nextPos3 = nextCharPos(charArray, finishOffset, nextPos2);
											if (posY + curFontSize * 2.0F > lineLimit
													? nextPos < finishOffset && CharSetting.isKinsokuChar2(charArray[nextPos])
													|| nextPos2 < finishOffset && CharSetting.isKinsokuChar(charArray[nextPos2])
													: nextPos2 < finishOffset && CharSetting.isKinsokuChar(charArray[nextPos2])
													&& nextPos3 < finishOffset && CharSetting.isKinsokuChar(charArray[nextPos3])) {
												breakLine = true;
											}
										}
										// Example: with jitume 20, jitumeCount falls from 20 to 0
										// over twenty placed characters, and the twentieth ends
										// the column. The line-break code refills the count.
										if (jitume > 0 && --jitumeCount <= 0) {
											breakLine = true;
										}
									}
									// Title text is gathered only up to 1024 characters.
									if (sectionHead >= 0 && section.length() < 1024) {
										section = section.concat(new String(charArray, offset, 1));
									}
									break advance;
								}
								break step;
							}
						}
						// annotation: <img ...>, ［＃...］ or a character reference
						int chukiStart;
						int chukiEnd;
						// For <img …>, the annotation text runs from after '<' up to the '>' where
						// offset now stops.
						if (c == '<') {
							chukiStart = offset + 1;
							for (; offset < finishOffset && charArray[offset] != '>'; offset++) {}
							chukiEnd = offset;
						} else if (c == '［') {
							chukiStart = offset + 2;
							int nest = 1;
							int nextPos;
							// nest counts open ［＃ pairs. The loop stops on a ］ once nest is 0, or
							// at the end of the text, and both offset and chukiEnd end up there.
							for (; nest > 0 || charArray[offset] != '］'; offset = nextPos) {
								nextPos = offset + 1;
								if (nextPos >= finishOffset) {
									offset = nextPos;
									break;
								}
								char nc = charArray[nextPos];
								if (nc == '［' && charArray[offset + 2] == '＃') {
									nest++;
									continue;
								}
								if (nc == '］') {
									nest--;
								}
							}
							chukiEnd = offset;
						} else if (c == '&') {
							for (chukiEnd = offset; charArray[chukiEnd] != ';'; chukiEnd++) {}
							chukiStart = offset;
						} else {
							chukiStart = offset;
							chukiEnd = chukiStart;
						}
						// val, val2, chukiText and chukiText2 are read through static getters
						// right after getKind for this annotation's text.
						int kind = AozoraChuki.getKind(text.substring(chukiStart, chukiEnd));
						int val = AozoraChuki.getVal();
						int val2 = AozoraChuki.getVal2();
						String chukiText = AozoraChuki.getText();
						String chukiText2 = AozoraChuki.getText2();
						// For a \r\n after the annotation, the \r falls to the control-character
						// rule and the \n to skipNewline.
						if (AozoraChuki.getIgnoreNewline()) {
							if (chukiEnd + 1 < finishOffset) {
								char nc = charArray[chukiEnd + 1];
								if (nc == '\n' || nc == '\r') {
									skipNewline = true;
								}
							}
						}
						// Only a CHARCODE annotation with a nonzero val takes one em of space.
						// Inside a title range it adds the code point to the title text. Example:
						// val 0x20B9F gives code 0x10B9F, so the high surrogate is 0xD800 + 0x42 =
						// 0xD842 and the low one is 0xDC00 + 0x39F = 0xDF9F.
						if (kind == AozoraChuki.KIND_CHARCODE) {
							if (sectionHead >= 0) {
								char[] gaiji = new char[3];
								if (val > 0xffff) {
									int code = val - 0x10000;
									gaiji[0] = (char) (code / 0x400 + 0xd800);
									gaiji[1] = (char) (code % 0x400 + 0xdc00);
								} else {
									gaiji[0] = (char) val;
								}
								section = section.concat(new String(gaiji, 0, val > 0xffff ? 2 : val > 0 ? 1 : 0));
							}
							offset = chukiEnd;
							if (val != 0) {
								savedIndent = indent;
								charWidth = curFontSize;
								breakLine = false;
								break advance;
							}
							newJitumeCount = jitumeCount;
							break step;
						}
						if (kind == AozoraChuki.KIND_INLINE) {
							// inline image
							RectSize imageSize = getImageSize(chukiText, path);
							// The height gets an extra 0.2 em, and the sides swap for LR_TB.
							int iWidth = imageSize.width;
							int iHeight = imageSize.height + (int) (charWidth * 0.2);
							if (pageDirection == DIRECT_LR_TB) {
								iWidth = imageSize.height;
								iHeight = imageSize.width;
							}
							float imgH = iHeight;
							float baseFontSize = fontSize;
							// Scaled so the larger side fits one base em. Example: fontSize 18
							// with a 36x33 image gives height 33 + 3 = 36, rate max(36/18, 36/18)
							// = 2, and an 18x18 result.
							if (imgH > baseFontSize || iWidth > baseFontSize) {
								float imgW = iWidth;
								float rate = Math.max(imgH / baseFontSize, imgW / baseFontSize);
								iWidth = (int) (imgW / rate);
								iHeight = (int) (imgH / rate);
							}
							float w = iWidth;
							// If the image is wider than what is left of the page, a new page
							// starts two characters before chukiStart, which is the ［ of a ［＃
							// annotation.
							if (posX - w < 0.0F) {
								int pageNo = ++mPageno;
								// In multi-column mode only every second layout page number gets
								// an entry: even numbers without a cover, odd ones with a cover.
								if (!mMultiColumn || pageNo % 2 == (hasCover ? 1 : 0)) {
									pageList.add(new PageInfo(chukiStart - 2, indent, tentuki, false, fontScale, accent, frameBegin.y,
											frameEnd.y, warichu, yoko, jitume, orikaesi, jiage, jituki, bold, italic));
								}
								posX = startPosX;
							}
							// An inline image only lengthens the column; if that passes the limit,
							// the next column starts and may start a page at the character after
							// the annotation.
							posY += (float) iHeight;
							if (posY > pHeight - marginB) {
								posX -= Math.max(w, lineSpacing);
								posY = marginT + charWidth * (orikaesi > 0 ? orikaesi : indent);
								if (posX < marginL) {
									int pageNo = ++mPageno;
									if (!mMultiColumn || pageNo % 2 == (hasCover ? 1 : 0)) {
										pageList.add(new PageInfo(chukiEnd + 1, indent, tentuki, false, fontScale, accent,
												frameBegin.y, frameEnd.y, warichu, yoko, jitume, orikaesi, jiage, jituki, bold,
												italic));
									}
									posX = startPosX;
								}
								offset = chukiEnd;
								newJitumeCount = jitumeCount;
								fontIncWidth = 0;
								break step;
							}
							offset = chukiEnd;
							newJitumeCount = jitumeCount;
							break step;
						}
						if (kind == AozoraChuki.KIND_FIGURE) {
							// block image
							RectSize imageSize = getImageSize(chukiText, path);
							int iWidth = imageSize.width;
							int iHeight = imageSize.height + (int) (charWidth * 0.2);
							if (pageDirection == DIRECT_LR_TB) {
								iWidth = imageSize.height;
								iHeight = imageSize.width;
							}
							// For LR_TB the image is scaled to fit between startPosX and marginL,
							// less one em, and along the column, less one em.
							if (pageDirection == DIRECT_LR_TB) {
								float imgH = imageSize.height;
								float areaWidth = startPosX - marginL;
								if (imgH > areaWidth || imageSize.width > pHeight - marginB - marginT) {
									float rate = Math.max(imageSize.height / (areaWidth - fontSize),
											imageSize.width / (pHeight - marginB - marginT - fontSize));
									iWidth = (int) (imageSize.height / rate);
									iHeight = (int) (imageSize.width / rate);
								}
							} else {
								float imgH = imageSize.height;
								float areaHeight = pHeight - marginB - marginT;
								// In vertical layout the image must fit the column height and the
								// page width minus two line spacings. Example: area 408 by 196.2
								// and an image 300 wide and 600 high give rate max(1.47, 1.53) =
								// 1.53 and a 196x392 result. When scaling applies, the extra 0.2
								// em added above is dropped.
								if (imgH > areaHeight || imageSize.width > startPosX - marginL - lineSpacing * 2.0F) {
									float rate = Math.max(imageSize.height / areaHeight,
											imageSize.width / (startPosX - marginL - lineSpacing * 2.0F));
									iWidth = (int) (imageSize.width / rate);
									iHeight = (int) (imageSize.height / rate);
								}
							}
							float h = iHeight;
							float lineLimit = pHeight - marginB;
							// A figure that does not fit what is left of the column moves to a
							// fresh column.
							if (posY + h > lineLimit) {
								posX -= lineSpacing + fontIncWidth;
								posY = marginT + charWidth * indent;
								fontIncWidth = 0;
							}
							float w = iWidth;
							if (posX - w - marginL < 0.0F) {
								// chukiStart moves back by one when val is 1 and by two otherwise,
								// so the new page begins at or before the annotation's opening
								// character.
								if (val == 1) {
									chukiStart--;
								} else {
									chukiStart -= 2;
								}
								int pageNo = ++mPageno;
								if (!mMultiColumn || pageNo % 2 == (hasCover ? 1 : 0)) {
									pageList.add(new PageInfo(chukiStart, indent, tentuki, false, fontScale, accent, frameBegin.y,
											frameEnd.y, warichu, yoko, jitume, orikaesi, jiage, jituki, bold, italic));
								}
								posX = startPosX;
							}
							posY += h;
							// A figure wider than one line spacing widens the next column step.
							// Example: lineSpacing 32.4 and w 100 give rest 2.8 and inc 70.4, so
							// the next step is 102.8.
							float rest = w % lineSpacing;
							float inc = w - lineSpacing + rest;
							if (inc > fontIncWidth) {
								fontIncWidth = inc;
							}
							if (posY > lineLimit) {
								posX -= Math.max(w + rest, lineSpacing);
								posY = marginT + curFontSize * indent;
								// After a figure this page test compares posX with curFontSize,
								// not marginL.
								if (posX < curFontSize) {
									int pageNo = ++mPageno;
									if (!mMultiColumn || pageNo % 2 == (hasCover ? 1 : 0)) {
										pageList.add(new PageInfo(chukiEnd + 1, indent, tentuki, false, fontScale, accent,
												frameBegin.y, frameEnd.y, warichu, yoko, jitume, orikaesi, jiage, jituki, bold,
												italic));
									}
									posX = startPosX;
								}
							}
							offset = chukiEnd;
							newJitumeCount = jitumeCount;
							break step;
						}
						savedIndent = indent;
						// From here to the end of the chain, indent carries this annotation's val.
						indent = val;
						if (kind == AozoraChuki.KIND_TITLE) {
							int begin = reverseSearch(charArray, chukiStart - 2, chukiText, true);
							// Without Aozora markup a title only becomes a bookmark, with no
							// emphasis and no added length.
							if (!aozoraRuby) {
								indexList.add(new BookMark(chukiText, begin, indent, 0, null, -1, 0, 0));
								newJitumeCount = jitumeCount;
								indent = savedIndent;
								offset = chukiEnd;
								break step;
							}
							indexList.add(new BookMark(chukiText, begin, indent, 0, null, -1, 0, 0));
							// A one-shot title makes no font change, so its extra size is added to
							// posY per character. Example: fontSize 18 and val 1 add 0.1 * 18 =
							// 1.8 for each character, so a 5-character title adds 9.
							if (indent == 1) {
								emList.add(new Emphasis(begin, chukiStart - begin + 2, Emphasis.TITLE2, 0));
								posY += chukiText.length() * (FONT_LARGE_PERCENT * fontSize - fontSize);
							} else if (indent == 0) {
								emList.add(new Emphasis(begin, chukiStart - begin + 2, Emphasis.TITLE1, 0));
								float incPerChar = (float) (fontSize * Math.pow(FONT_LARGE_PERCENT, 2.0)) - fontSize;
								posY += chukiText.length() * incPerChar;
							} else {
								emList.add(new Emphasis(begin, chukiStart - begin + 2, Emphasis.BOLD, 0));
							}
							offset = chukiEnd;
							newJitumeCount = jitumeCount;
							indent = savedIndent;
							fontScale = 0;
							break step;
						}
						// The branches below reset this to jitumeCount; only JITUME_END keeps the
						// 0, which stops the column countdown.
						newJitumeCount = 0;
						if (kind == AozoraChuki.KIND_TITLE_BEGIN) {
							// A title range sets the size scale to 2 - val. Example: val 0 gives
							// scale 2, so with fontSize 18 the font becomes 18 * 1.21 = 21.78, and
							// the size returns to fontSize at TITLE_END.
							fontScale = 2 - indent;
							curFontSize = (float) (fontSize * Math.pow(FONT_LARGE_PERCENT, fontScale));
							lineSpacing = mLineSpacingPercent * curFontSize;
							sectionHead = chukiEnd + 1;
							section = "";
							offset = chukiEnd;
							newJitumeCount = jitumeCount;
							indent = savedIndent;
						} else if (kind == AozoraChuki.KIND_TITLE_END) {
							// The gathered title text becomes a bookmark at the range start, and
							// sectionHead closes the range.
							if (sectionHead >= 0) {
								indexList.add(new BookMark(section, sectionHead, indent, 0, null, -1, 0, 0));
								sectionHead = -1;
							}
							curFontSize = fontSize;
							lineSpacing = mLineSpacingPercent * curFontSize;
							offset = chukiEnd;
							newJitumeCount = jitumeCount;
							indent = savedIndent;
							fontScale = 0;
						} else if (kind == AozoraChuki.KIND_JISAGE) {
							// A one-shot indent pushes only the current column down by val ems.
							posY += curFontSize * indent;
							offset = chukiEnd;
							newJitumeCount = jitumeCount;
							indent = savedIndent;
						} else if (kind == AozoraChuki.KIND_JISAGE_BEGIN) {
							// A block indent stays in indent, unlike most branches. It is clamped
							// when it would leave under two ems. Example: height 480, margins 48
							// and 24, font 18: 408 / 18 = 22.67 gives 22, minus 3 = 19.
							float pageH = pHeight;
							if (curFontSize * indent > pageH - marginB - curFontSize * 2.0F) {
								indent = (int) ((pageH - marginT - marginB) / curFontSize) - 3;
							}
							posY = marginT + curFontSize * indent;
							offset = chukiEnd;
							newJitumeCount = jitumeCount;
							orikaesi = 0;
							tentuki = false;
						} else if (kind == AozoraChuki.KIND_JISAGE_END) {
							posY = marginT;
							offset = chukiEnd;
							newJitumeCount = jitumeCount;
							indent = 0;
							orikaesi = 0;
							tentuki = false;
						} else if (kind == AozoraChuki.KIND_JITUKI) {
							// Puts the rest of the line against the bottom limit. Example: bottom
							// 456, 10 characters, font 18: posY moves to 456 - 180 = 276 if that
							// is further down. With jitume set, the limit is the column cap
							// instead.
							int next = chukiEnd + 1;
							if (next < finishOffset) {
								int chars = getCharsToEOL(charArray, finishOffset, next);
								int startPosY;
								if (jitume > 0) {
									startPosY = (int) (Math.min(pHeight - marginB,
											marginT + curFontSize * (tentuki ? 0 : savedIndent) + jitume * curFontSize)
											- chars * curFontSize);
									jitumeCount = jitume;
								} else {
									startPosY = (int) (pHeight - marginB - chars * curFontSize);
								}
								if (startPosY > posY) {
									posY = startPosY;
								}
							}
							offset = chukiEnd;
							newJitumeCount = jitumeCount;
							indent = savedIndent;
						} else if (kind == AozoraChuki.KIND_JITUKI_BEGIN) {
							// The block form counts from three characters after the closing
							// bracket and sets jituki, which the line-break code applies again to
							// each later column.
							int next = chukiEnd + 3;
							if (next < finishOffset) {
								int chars = getCharsToEOL(charArray, finishOffset, next);
								int startPosY;
								if (jitume > 0) {
									startPosY = (int) (Math.min(pHeight - marginB,
											marginT + (tentuki ? 0 : savedIndent) * curFontSize + jitume * curFontSize)
											- chars * curFontSize);
									jitumeCount = jitume;
								} else {
									startPosY = (int) (pHeight - marginB - chars * curFontSize);
								}
								if (startPosY > posY) {
									posY = startPosY;
								}
							}
							offset = chukiEnd;
							newJitumeCount = jitumeCount;
							indent = savedIndent;
							jituki = true;
						} else if (kind == AozoraChuki.KIND_JITUKI_END) {
							offset = chukiEnd;
							newJitumeCount = jitumeCount;
							indent = savedIndent;
							jituki = false;
						} else if (kind == AozoraChuki.KIND_JIAGE) {
							// Ends the line val ems above the bottom limit. Example: 10
							// characters, val 2, font 18, limit 456: 456 - 216 = 240.
							int next = chukiEnd + 1;
							if (next < finishOffset) {
								int count = getCharsToEOL(charArray, finishOffset, next) + indent;
								float limit = pHeight - marginB;
								float len = count * curFontSize;
								int startPosY = (int) (limit - len);
								if (jitume > 0) {
									startPosY = (int) (Math.min(limit, marginT + savedIndent * curFontSize + jitume * curFontSize) - len);
								}
								if (startPosY > posY) {
									posY = startPosY;
								}
							}
							indent = savedIndent;
							offset = chukiEnd;
							newJitumeCount = jitumeCount;
						} else if (kind == AozoraChuki.KIND_JIAGE_BEGIN) {
							// The block form counts one character fewer, and under jitume allows
							// half an em past the limit and one extra em of cap. jiage keeps val
							// so each later column is placed the same way.
							int next = chukiEnd + 3;
							if (next < finishOffset) {
								int count = getCharsToEOL(charArray, finishOffset, next) + indent - 1;
								float limit = pHeight - marginB;
								float len = count * curFontSize;
								int startPosY = (int) (limit - len);
								if (jitume > 0) {
									startPosY = (int) (Math.min(limit + 0.5F * curFontSize,
											marginT + savedIndent * curFontSize + (jitume + 1) * curFontSize) - len);
								}
								if (startPosY > posY) {
									posY = startPosY;
								}
							}
							jiage = indent;
							indent = savedIndent;
							offset = chukiEnd;
							newJitumeCount = jitumeCount;
						} else if (kind == AozoraChuki.KIND_JIAGE_END) {
							indent = savedIndent;
							offset = chukiEnd;
							newJitumeCount = jitumeCount;
							jiage = 0;
						} else if (kind == AozoraChuki.KIND_JISAGE_ORIKAESI) {
							// indent stays at val and the current column moves down by it, while
							// columns that wrap use val2 through orikaesi.
							posY += indent * curFontSize;
							orikaesi = val2;
							offset = chukiEnd;
							newJitumeCount = jitumeCount;
						} else if (kind == AozoraChuki.KIND_TENTUKI_ORIKAESI) {
							// Wrapped columns are indented by val; columns after a line break
							// start at marginT while tentuki is set.
							posY = marginT;
							orikaesi = indent;
							offset = chukiEnd;
							newJitumeCount = jitumeCount;
							indent = 0;
							tentuki = true;
						} else if (kind == AozoraChuki.KIND_JITUME_BEGIN) {
							// newJitumeCount starts the countdown on the next pass.
							jitume = indent;
							newJitumeCount = jitume;
							indent = savedIndent;
							offset = chukiEnd;
						} else if (kind == AozoraChuki.KIND_JITUME_END) {
							indent = savedIndent;
							offset = chukiEnd;
							jitume = 0;
						} else if (kind == AozoraChuki.KIND_NEWPAGE) {
							// page break
							if (!(posX == startPosX && posY == marginT + savedIndent * curFontSize)) {
								int pageNo = ++mPageno;
								if (!mMultiColumn || pageNo % 2 == (hasCover ? 1 : 0)) {
									pageList.add(new PageInfo(chukiEnd + 1, savedIndent, tentuki, false, fontScale, accent,
											frameBegin.y, frameEnd.y, warichu, yoko, jitume, orikaesi, jiage, jituki, bold, italic));
								}
								posY = marginT + curFontSize * (tentuki ? 0 : savedIndent);
								posX = startPosX;
							}
							offset = chukiEnd;
							newJitumeCount = jitumeCount;
							indent = savedIndent;
						} else if (kind == AozoraChuki.KIND_CENTER_PAGE) {
							newJitumeCount = jitumeCount;
							indent = savedIndent;
							offset = chukiEnd;
						} else if (kind == AozoraChuki.KIND_EM || kind == AozoraChuki.KIND_LINE) {
							// The annotation's val becomes the emphasis type, and val2 its extra
							// argument.
							int begin = reverseSearch(charArray, chukiStart - 2, chukiText, true);
							emList.add(new Emphasis(begin, chukiStart - begin + 2, indent, val2));
							newJitumeCount = jitumeCount;
							indent = savedIndent;
							offset = chukiEnd;
						} else if (kind == AozoraChuki.KIND_EM_BEGIN || kind == AozoraChuki.KIND_LINE_BEGIN) {
							// Only one range can be open. A second BEGIN overwrites it and an END
							// without a BEGIN adds nothing. Example: a range starting at 100 and
							// an END whose ［ is at 120 (chukiStart 122) give length 122 - 2 - 100
							// = 20.
							rangeBegin = chukiEnd + 1;
							newJitumeCount = jitumeCount;
							indent = savedIndent;
							offset = chukiEnd;
						} else if (kind == AozoraChuki.KIND_EM_END || kind == AozoraChuki.KIND_LINE_END) {
							if (rangeBegin >= 0) {
								emList.add(new Emphasis(rangeBegin, chukiStart - 2 - rangeBegin, indent, val2));
								rangeBegin = -1;
							}
							offset = chukiEnd;
							newJitumeCount = jitumeCount;
							indent = savedIndent;
						} else if (kind == AozoraChuki.KIND_BOLD) {
							int begin = reverseSearch(charArray, chukiStart - 2, chukiText, true);
							emList.add(new Emphasis(begin, chukiStart - begin + 2, Emphasis.BOLD, 0));
							newJitumeCount = jitumeCount;
							indent = savedIndent;
							offset = chukiEnd;
						} else if (kind == AozoraChuki.KIND_BOLD_BEGIN) {
							offset = chukiEnd;
							newJitumeCount = jitumeCount;
							indent = savedIndent;
							bold = true;
						} else if (kind == AozoraChuki.KIND_BOLD_END) {
							offset = chukiEnd;
							newJitumeCount = jitumeCount;
							indent = savedIndent;
							bold = false;
						} else if (kind == AozoraChuki.KIND_ITALIC) {
							int begin = reverseSearch(charArray, chukiStart - 2, chukiText, true);
							emList.add(new Emphasis(begin, chukiStart - begin + 2, Emphasis.ITALIC, 0));
							newJitumeCount = jitumeCount;
							indent = savedIndent;
							offset = chukiEnd;
						} else if (kind == AozoraChuki.KIND_ITALIC_BEGIN) {
							offset = chukiEnd;
							newJitumeCount = jitumeCount;
							indent = savedIndent;
							italic = true;
						} else if (kind == AozoraChuki.KIND_ITALIC_END) {
							offset = chukiEnd;
							newJitumeCount = jitumeCount;
							indent = savedIndent;
							italic = false;
						} else if (kind == AozoraChuki.KIND_KOGAKI) {
							// The marked text is taken as the chukiText.length() characters just
							// before the ［, with no ruby skipping. The next that many placed
							// characters go at half width through inlineCount.
							emList.add(new Emphasis(chukiStart - chukiText.length() - 2, chukiText.length(), Emphasis.KOGAKI,
									indent == 2 ? 1 : 0));
							inlineCount = chukiText.length();
							offset = chukiEnd;
							newJitumeCount = jitumeCount;
							indent = savedIndent;
						} else if (kind == AozoraChuki.KIND_KOGAKI_BEGIN || kind == AozoraChuki.KIND_KOMOJI_BEGIN) {
							// A nonzero val halves every placed character until the matching END.
							warichuState = indent;
							offset = chukiEnd;
							newJitumeCount = jitumeCount;
							indent = savedIndent;
						} else if (kind == AozoraChuki.KIND_KOGAKI_END || kind == AozoraChuki.KIND_KOMOJI_END) {
							offset = chukiEnd;
							newJitumeCount = jitumeCount;
							indent = savedIndent;
							warichuState = 0;
						} else if (kind == AozoraChuki.KIND_KOMOJI) {
							emList.add(new Emphasis(chukiStart - chukiText.length() - 2, chukiText.length(), Emphasis.KOMOJI,
									indent == 2 ? 1 : 0));
							newJitumeCount = jitumeCount;
							indent = savedIndent;
							offset = chukiEnd;
						} else if (kind == AozoraChuki.KIND_MAMA) {
							emList.add(new Emphasis(chukiStart - chukiText.length() - 2, 1, Emphasis.MAMA, 0));
							newJitumeCount = jitumeCount;
							indent = savedIndent;
							offset = chukiEnd;
						} else if (kind == AozoraChuki.KIND_CHUKI) {
							// Ruby readings are jumped over only when val is not 1.
							int begin = reverseSearch(charArray, chukiStart - 2, chukiText2, indent != 1);
							emList.add(new Emphasis(begin, 1, Emphasis.CHUKI, val2));
							newJitumeCount = jitumeCount;
							indent = savedIndent;
							offset = chukiEnd;
						} else if (kind == AozoraChuki.KIND_KEI) {
							emList.add(new Emphasis(chukiStart - chukiText.length() - 2, chukiText.length(), Emphasis.KEI, 0));
							newJitumeCount = jitumeCount;
							indent = savedIndent;
							offset = chukiEnd;
						} else if (kind == AozoraChuki.KIND_YOKO) {
							emList.add(new Emphasis(chukiStart - chukiText.length() - 2, chukiText.length(), Emphasis.YOKO, 0));
							newJitumeCount = jitumeCount;
							indent = savedIndent;
							offset = chukiEnd;
						} else if (kind == AozoraChuki.KIND_LARGE) {
							int begin = reverseSearch(charArray, chukiStart - 2, chukiText, true);
							// One-shot size changes add or remove the size difference per
							// character along the column. Example: fontSize 18, val 1 and a
							// 4-character text add 4 * (19.8 - 18) = 7.2.
							if (indent == 1) {
								emList.add(new Emphasis(begin, chukiStart - begin + 2, Emphasis.LARGE1, 0));
								posY += chukiText.length() * (FONT_LARGE_PERCENT * fontSize - fontSize);
								fontScale = 0;
							} else if (indent == 2) {
								emList.add(new Emphasis(begin, chukiStart - begin + 2, Emphasis.LARGE2, 0));
								float incPerChar = (float) (fontSize * Math.pow(FONT_LARGE_PERCENT, 2.0)) - fontSize;
								posY += chukiText.length() * incPerChar;
								fontScale = 0;
							} else if (indent > 2) {
								emList.add(new Emphasis(begin, chukiStart - begin + 2, Emphasis.LARGE3, 0));
								float incPerChar = (float) (fontSize * Math.pow(FONT_LARGE_PERCENT, 3.0)) - fontSize;
								posY += chukiText.length() * incPerChar;
								fontScale = 0;
							}
							offset = chukiEnd;
							newJitumeCount = jitumeCount;
							indent = savedIndent;
						} else if (kind == AozoraChuki.KIND_SMALL) {
							int begin = reverseSearch(charArray, chukiStart - 2, chukiText, true);
							if (indent == 1) {
								emList.add(new Emphasis(begin, chukiStart - begin + 2, Emphasis.SMALL1, 0));
								float decPerChar = fontSize - FONT_SMALL_PERCENT * fontSize;
								// Smaller text pulls posY back the same way, using 0.9 to the
								// power of val.
								posY -= chukiText.length() * decPerChar;
								fontScale = 0;
							} else if (indent == 2) {
								emList.add(new Emphasis(begin, chukiStart - begin + 2, Emphasis.SMALL2, 0));
								float decPerChar = fontSize - (float) (fontSize * Math.pow(FONT_SMALL_PERCENT, 2.0));
								posY -= chukiText.length() * decPerChar;
								fontScale = 0;
							} else if (indent > 2) {
								emList.add(new Emphasis(begin, chukiStart - begin + 2, Emphasis.SMALL3, 0));
								float decPerChar = fontSize - (float) (fontSize * Math.pow(FONT_SMALL_PERCENT, 3.0));
								posY -= chukiText.length() * decPerChar;
								fontScale = 0;
							}
							offset = chukiEnd;
							newJitumeCount = jitumeCount;
							indent = savedIndent;
						} else if (kind == AozoraChuki.KIND_LARGE_BEGIN) {
							// val2 of 1 sets an absolute scale and clears the stack; otherwise the
							// old scale is pushed and val is added. Example: fontSize 18 nested
							// twice with val 1 gives 19.8, then 21.78, and each END pops one
							// level.
							if (val2 == 1) {
								fontScaleStack = new Stack<Integer>();
							} else {
								fontScaleStack.push(fontScale);
								indent = fontScale + indent;
							}
							curFontSize = (float) (fontSize * Math.pow(FONT_LARGE_PERCENT, indent));
							lineSpacing = mLineSpacingPercent * curFontSize;
							fontScale = indent;
							offset = chukiEnd;
							newJitumeCount = jitumeCount;
							indent = savedIndent;
						} else if (kind == AozoraChuki.KIND_LARGE_END) {
							// Popping an empty stack keeps the current scale.
							if (val2 == 1) {
								curFontSize = fontSize;
								fontScale = 0;
							} else {
								if (!fontScaleStack.isEmpty()) {
									fontScale = fontScaleStack.pop();
								}
								curFontSize = (float) (fontSize * Math.pow(FONT_LARGE_PERCENT, fontScale));
							}
							lineSpacing = mLineSpacingPercent * curFontSize;
							offset = chukiEnd;
							newJitumeCount = jitumeCount;
							indent = savedIndent;
						} else if (kind == AozoraChuki.KIND_SMALL_BEGIN) {
							if (val2 == 1) {
								fontScaleStack = new Stack<Integer>();
								// Smaller scales are stored as negatives and the size uses 0.9 to
								// the power of their magnitude. Example: scale -2 with fontSize 18
								// gives 18 * 0.81 = 14.58.
								fontScale = -indent;
							} else {
								fontScaleStack.push(fontScale);
								fontScale -= indent;
							}
							curFontSize = (float) (fontSize * Math.pow(FONT_SMALL_PERCENT, Math.abs(fontScale)));
							lineSpacing = mLineSpacingPercent * curFontSize;
							offset = chukiEnd;
							newJitumeCount = jitumeCount;
							indent = savedIndent;
						} else if (kind == AozoraChuki.KIND_SMALL_END) {
							if (val2 == 1) {
								curFontSize = fontSize;
								fontScale = 0;
							} else {
								if (!fontScaleStack.isEmpty()) {
									fontScale = fontScaleStack.pop();
								}
								curFontSize = (float) (fontSize * Math.pow(FONT_SMALL_PERCENT, Math.abs(fontScale)));
							}
							lineSpacing = mLineSpacingPercent * curFontSize;
							offset = chukiEnd;
							newJitumeCount = jitumeCount;
							indent = savedIndent;
						} else if (kind == AozoraChuki.KIND_KEI_BLOCK_BEGIN) {
							// The frame is anchored 1.1 em right of the pen and one em above it.
							// frameEnd.y then follows the furthest posY, and both y values go into
							// every PageInfo until the END annotation.
							frameBegin.set(posX + curFontSize * 1.1F, posY - curFontSize);
							frameEnd.set(frameBegin);
							newJitumeCount = jitumeCount;
							indent = savedIndent;
							offset = chukiEnd;
						} else if (kind == AozoraChuki.KIND_KEI_BLOCK_END) {
							frameBegin.set(0, 0);
							frameEnd.set(0, 0);
							newJitumeCount = jitumeCount;
							indent = savedIndent;
							offset = chukiEnd;
						} else if (kind == AozoraChuki.KIND_YOKO_BEGIN) {
							offset = chukiEnd;
							newJitumeCount = jitumeCount;
							indent = savedIndent;
							yoko = true;
						} else if (kind == AozoraChuki.KIND_YOKO_END) {
							offset = chukiEnd;
							newJitumeCount = jitumeCount;
							indent = savedIndent;
							yoko = false;
						} else if (kind == AozoraChuki.KIND_WARICHU_BEGIN) {
							// Counts the characters up to the END annotation or the end of the
							// line. The first row takes (n + 1) / 2 of them, so 5 characters split
							// 3 and 2.
							warichu = countWarichuRegion(charArray, finishOffset, chukiEnd + 1);
							checkWarichuline = (warichu + 1) / 2;
							offset = chukiEnd;
							warichuStartY = posY;
							warichuEndY = warichuStartY;
							newJitumeCount = jitumeCount;
							indent = savedIndent;
							warichuState = 1;
						} else if (kind == AozoraChuki.KIND_WARICHU_END) {
							// If the second row is in progress, posY returns to where the first
							// row ended.
							if (warichu > 0 && warichuState == 2) {
								posY = warichuEndY;
							}
							offset = chukiEnd;
							newJitumeCount = jitumeCount;
							indent = savedIndent;
							warichuState = 0;
							warichu = 0;
							checkWarichuline = 0;
							warichuStartY = 0;
							warichuEndY = 0;
						} else if (kind == AozoraChuki.KIND_NEWLINE) {
							// Takes one character cell. Inside a first row it zeroes
							// checkWarichuline, so the next placed character switches to the
							// second row.
							checkWarichuline = warichu > 0 && warichuState == 1 ? 0 : checkWarichuline;
							offset = chukiEnd;
							charWidth = curFontSize;
							breakLine = false;
							break advance;
						} else if (kind == AozoraChuki.KIND_KAERITEN) {
							// Adds half an em per character of the annotation text. Near the
							// bottom, unless the next character satisfies isKinsokuChar, a new
							// column starts with no page check.
							posY += curFontSize / 2.0F * chukiText.length();
							if (posY + curFontSize * 2.0F > pHeight - marginB && chukiEnd + 1 < finishOffset
									&& !CharSetting.isKinsokuChar(charArray[chukiEnd + 1])) {
								posX -= lineSpacing;
								posY = marginT + curFontSize * (orikaesi > 0 ? orikaesi : savedIndent);
							}
							offset = chukiEnd;
							newJitumeCount = jitumeCount;
							indent = savedIndent;
						} else {
							newJitumeCount = jitumeCount;
							indent = savedIndent;
							offset = chukiEnd;
						}
						break step;
					}
					breakLine = false;
				}
				// KOGAKI text: the next inlineCount passes run at state 2, and the one after
				// returns to 0.
				if (inlineCount != -1) {
					if (--inlineCount >= 0) {
						warichuState = 2;
					} else {
						warichuState = 0;
						inlineCount = -1;
					}
				}
				if (breakLine && warichu > 0 && warichuState == 1) {
					// continue the warichu on its second line instead of breaking
					checkWarichuline = (warichu + 1) / 2;
					warichuEndY = posY;
					breakLine = false;
					// posY is set half a character before warichuStartY, so after this character's
					// half-width advance it sits at warichuStartY.
					posY = warichuStartY - charWidth / 2.0F;
					warichuState = 2;
				}
				if (!newline && !breakLine) {
					if (warichuState > 0) {
						charWidth /= 2.0F;
					}
					posY += charWidth;
					// Example with 5 characters: after the third, posY jumps back to warichuStartY
					// for the second row. After the fifth, rest is 0 and posY returns to
					// warichuEndY, the end of the first row.
					if (warichu > 0) {
						int rest = warichu - 1;
						if (--checkWarichuline <= 0 && warichuState == 1) {
							checkWarichuline = warichu / 2;
							warichuEndY = posY;
							posY = warichuStartY;
							warichuState = 2;
						}
						warichu = rest;
						if (rest == 0 && warichuState == 2) {
							posY = warichuEndY;
						}
					}
					// frameBegin.x above 0 means a frame is open.
					if (frameBegin.x > 0.0F && posY > frameEnd.y) {
						frameEnd.set(0, posY);
					}
				} else {
					// line break
					posX -= lineSpacing + fontIncWidth;
					if (breakLine) {
						// When a forced break lands just before a line break, that break is
						// consumed too, so no empty column follows.
						if (offset + 1 < finishOffset && charArray[offset + 1] == '\n') {
							offset = offset + 1;
							newline = true;
						} else if (offset + 2 < finishOffset && charArray[offset + 1] == '\r' && charArray[offset + 2] == '\n') {
							offset = offset + 2;
							newline = true;
						}
					}
					// After a line break, tentuki sets the top to marginT; after a wrap, orikaesi
					// wins when set.
					float lineTop = marginT
							+ (newline ? (float) (tentuki ? 0 : savedIndent) : orikaesi > 0 ? orikaesi : savedIndent) * curFontSize;
					// A block jiage lowers the start of each new column so the line ends jiage ems
					// above the bottom limit.
					if (jiage > 0) {
						int next = offset + 1;
						if (next < finishOffset) {
							int count = getCharsToEOL(charArray, finishOffset, next) + jiage;
							float limit = pHeight - marginB;
							float len = count * curFontSize;
							int startPosY = (int) (limit - len);
							if (jitume > 0) {
								startPosY = (int) (Math.min(limit, marginT + savedIndent * curFontSize + jitume * curFontSize) - len);
							}
							if (startPosY > lineTop) {
								lineTop = startPosY;
							}
						}
					}
					// A block jituki puts the rest of the line against the bottom limit, or the
					// jitume cap, but never above lineTop.
					if (jituki) {
						int next = offset + 1;
						if (next < finishOffset) {
							int chars = getCharsToEOL(charArray, finishOffset, next);
							posY = (int) ((jitume > 0
									? Math.min(pHeight - marginB, marginT + (tentuki ? 0 : savedIndent) * curFontSize + jitume * curFontSize)
									: pHeight - marginB) - chars * curFontSize);
							if (!(posY > lineTop)) {
								posY = lineTop;
							}
						} else {
							posY = lineTop;
						}
					} else {
						posY = lineTop;
					}
					// A split region running past the column end starts a new first row at the top
					// of the next column.
					if (warichu > 0) {
						checkWarichuline = warichu / 2;
						warichu--;
						warichuStartY = posY;
						warichuEndY = warichuStartY;
						warichuState = 1;
					}
					if (posX < marginL) {
						int pageNo = ++mPageno;
						// The next page starts at the character after the one that ended the
						// column.
						if (!mMultiColumn || pageNo % 2 == (hasCover ? 1 : 0)) {
							pageList.add(new PageInfo(offset + 1, savedIndent, tentuki, newline, fontScale, accent, frameBegin.y,
									frameEnd.y, warichu, yoko, jitume, orikaesi, jiage, jituki, bold, italic));
						}
						posX = startPosX;
					}
					jitumeCount = jitume;
					fontIncWidth = 0;
				}
				newJitumeCount = jitumeCount;
				indent = savedIndent;
			}
			// Every path ends here.
			offset++;
			jitumeCount = newJitumeCount;
		}

		// Sentinel entry: it gives the last page its end offset for getText and is the index
		// seekPage returns for offsets at or past the last page start.
		pageList.add(new PageInfo(text.length(), 0, false, false, 0, false, 0, 0, 0, false,0,0,0,false,false,false));
		// Collections.sort is stable, so entries at the same offset keep their insertion order.
		Collections.sort(emList, new EmphasisComparator());
		// Only the seed bookmark means no title annotations were found, so headings are guessed
		// from blank-line structure.
		if(indexList.size() <= 1){
			makeIndex(charArray, lineHead, charArray.length);
		}
	}
	
	/**
	 * Walks back one character for each character of target from offset, the ［ before an
	 * annotation, and returns where the marked text starts. With originalText it jumps a 《…》
	 * reading, and it jumps ［＃…］ annotations. Example: 漢字《かんじ》 followed by ［ at 7 and target
	 * length 2: the first step lands on 字 at 1 past the ruby, the second on 漢 at 0, so the result
	 * is 0.
	 */
	private int reverseSearch(char[] str, int offset, String target, boolean originalText){
		for(int i = 0;i < target.length();i++){
			int pos = offset - 1;
			if(originalText && pos > 0 && str[pos] == '》'){
				for(; pos > 0 && str[pos] != '《'; pos--){}
				pos--;
			}
			else{
				// A ｜ moves offset back two within the same step.
				if(pos > 0 && str[pos] == '｜'){
					offset -= 2;
					continue;
				}
				if(pos > 0 && str[pos] == '］'){
					for(; pos > 0 && (str[pos] != '［' || str[pos + 1] != '＃'); pos--){}
					pos--;
				}
			}
			offset = pos;
		}
		
		return offset;
	}
	
	/**
	 * Adds a bookmark for each line from offset on that looks like a heading. Such a line is 1 to
	 * 79 characters long, starts the text or follows a blank line (\n\n, \r\r or \r\n\r\n), and
	 * does not end in 。 or 、. Lines that start with a space and end in ? or !, and lines wrapped
	 * in 「」 or 『』, are left out.
	 */
	private void makeIndex(char [] charArray,int offset,int finishOffset){
		int lineStart = 0;
		while(lineStart < finishOffset){
			int lineEnd;
			for(lineEnd = lineStart; lineEnd < finishOffset; lineEnd++){
				char c = charArray[lineEnd];
				if(c == '\n' || c == '\r'){
					break;
				}
			}
			// The final line is only considered when a line break follows it.
			if(lineEnd >= finishOffset){
				return;
			}

			int lineLength = lineEnd - lineStart;
			check: {
				if(lineStart >= offset && lineLength > 0 && lineLength < 80){
					// only lines preceded by a blank line
					if(lineStart != 0){
						// Lines starting at positions 1 to 4 are skipped, which also keeps the
						// look-back reads of up to four characters in range.
						if(lineStart <= 4){
							break check;
						}
						char prev = charArray[lineStart - 1];
						if((prev != '\n' || charArray[lineStart - 2] != '\n')
								&& (prev != '\r' || charArray[lineStart - 2] != '\r')
								&& (prev != '\n' || charArray[lineStart - 2] != '\r'
								|| charArray[lineStart - 3] != '\n' || charArray[lineStart - 4] != '\r')){
							break check;
						}
					}
					char last = charArray[lineEnd-1];
					if(last != '。' && last != '、'){
						char first = charArray[lineStart];
						if((first != ' ' && first != '\u3000' || last != '?' && last != '？')
								&& (first != ' ' && first != '\u3000' || last != '!' && last != '！')
								&& (first != '「' || last != '」') && (first != '『' || last != '』')){
							String str = new String(charArray, lineStart, lineLength);
							Matcher matcher = Pattern.compile("［＃(.+?)］").matcher(str);
							if(matcher.find()){
								str = matcher.replaceAll("");
							}
							// Annotations are removed and leading half- or full-width spaces
							// collapse to one space; an empty result adds nothing.
							String name = str.replaceAll("^[ \u3000]+", " ");
							if(name.length() > 0){
								indexList.add(new BookMark(
										name, lineStart, 0, 0, null, -1,0,0));
							}
						}
					}
				}
			}
			// Skips the whole run of line-break characters, so lineStart - 1 is a break character
			// on the next pass.
			for(lineStart = lineEnd; lineStart < finishOffset; lineStart++){
				char c = charArray[lineStart];
				if(c != '\n' && c != '\r'){
					break;
				}
			}
		}
	}
	
	/**
	 * Empties the parse results and image caches; settings and mText stay.
	 */
	public void clear(){
		pageList.clear();
		indexList.clear();
		matchList.clear();
		emList.clear();
		imageDataMap.clear();
		imageSizeMap.clear();
	}
	/**
	 * Counts visible characters to the line end, using nextCharPos so ruby readings and
	 * annotations are not counted. Example: 漢《かん》字\n from 0: the first step jumps to 字 at 5 and
	 * the second to \n at 6, so it returns 2.
	 */
	public static int getCharsToEOL(char [] charArray, int length, int start) {
		int l = 0;
		int tmp = start;
		while(tmp < length && charArray[tmp] != '\r' && charArray[tmp] != '\n'){
			tmp = nextCharPos(charArray, length, tmp);
			l++;
		}
		return l;
	}
	/**
	 * Counts the characters of a split region from start up to its END annotation, or up to a line
	 * break or the end of the text. Ruby readings and most annotations add nothing; CHARCODE,
	 * KAERITEN and OKURIGANA annotations each count as one.
	 */
	public static int countWarichuRegion(char [] charArray, int length, int start) {
		int counter = 0;
		for(int pos = start; pos < length; pos++){
			char c = charArray[pos];
			if(c == '\r' || c == '\n'){
				break;
			}
			if(pos + 1 < length && c == '［' && charArray[pos + 1] == '＃'){
				int pElement = pos + 2;
				int nest = 1;
				int nextPos;
				for(; nest > 0 || charArray[pos] != '］'; pos = nextPos){
					nextPos = pos + 1;
					if(nextPos >= length){
						pos = nextPos;
						break;
					}
					char tmpCh = charArray[nextPos];
					if(tmpCh == '［' && charArray[pos + 2] == '＃'){
						nest++;
						continue;
					}
					if(tmpCh == '］'){
						nest--;
					}
				}
				// The annotation text runs from after ＃ to the closing ］ where pos stops; continue
				// then steps past it.
				int k = AozoraChuki.getKind(String.valueOf(charArray, pElement, pos - pElement));
				if(k == AozoraChuki.KIND_WARICHU_END){
					return counter;
				}
				if(k != AozoraChuki.KIND_CHARCODE && k != AozoraChuki.KIND_KAERITEN && k != AozoraChuki.KIND_OKURIGANA){
					continue;
				}
			}
			else if(c == '《'){
				for(; pos < length && charArray[pos] != '》'; pos++){}
				continue;
			}
			counter++;
		}
		return counter;
	}
	
	
	/**
	 * Returns the offset of the character laid out after offset. With Aozora markup, an annotation
	 * or ruby reading that starts right after it is jumped over. Without it, the result is offset
	 * + 1.
	 */
	public static int nextCharPos(char[] charArray, int length, int offset) {

		int pos = offset + 1;
		if (aozoraRuby) {
			if (pos < length && charArray[pos] == '［' && charArray[offset + 2] == '＃') {
				for (; pos < length && charArray[pos] != '］'; pos++) {}
			} else {
				if (pos >= length || charArray[pos] != '《') {
					return pos;
				}
				for (; pos < length && charArray[pos] != '》'; pos++) {}
			}
			pos++;
		}
		return pos;
	}
	
	
	
	
	/**
	 * Width and height in pixels; getImageSize has already multiplied them by mScale.
	 */
	public class RectSize{
		public final int width;
		public final int height;

		public RectSize(int width, int height) {
			super();
			this.width = width;
			this.height = height;
		}
 
	}
	/**
	 * The layout state in force at a page's first offset: indent, column caps and the style flags.
	 * A page can be drawn from this snapshot without laying out the pages before it.
	 */
	public class PageInfo {
		public final int offset;
		public final int indent;
		public final boolean tentuki;
		public final boolean newline;
		public final int fontScale;
		public final boolean accent;
		public final float frameBeginY;
		public final float frameEndY;
		public final int warichu;
		public final boolean yoko;
		public final int jitume;
		public final int orikaesi;
		public final int jiage;
		public final boolean jituki;
		public final boolean bold;
		public final boolean italic;

		public PageInfo(int offset, int indent, boolean tentuki, boolean newline, int fontScale,
				boolean accent, float frameBeginY, float frameEndY, int warichu, boolean yoko, int jitume, int orikaesi, 
				int jiage,boolean jituki, boolean bold, boolean italic) {
			super();
			this.offset = offset;
			this.indent = indent;
			this.tentuki = tentuki;
			this.newline = newline;
			this.fontScale = fontScale;
			this.accent = accent;
			this.frameBeginY = frameBeginY;
			this.frameEndY = frameEndY;
			this.warichu = warichu;
			this.yoko =  yoko;
			this.jitume =  jitume;
			this.orikaesi =  orikaesi;
			this.jiage =  jiage;
			this.jituki =  jituki;
			this.bold =  bold;
			this.italic =  italic;
		}
 
	}
	
	/**
	 * Reads only the image bounds, without decoding pixels, and caches them by file name. For .zip
	 * and .htmlz books it looks first in the extracted folder under the data path named after the
	 * archive, then in the archive through ZipHelper. For other books it looks next to the book
	 * file. path must contain a '.', since its extension is taken from the last one.
	 */
	public RectSize getImageSize(String fileName, String path){
		if(imageSizeMap.containsKey(fileName)){
			return imageSizeMap.get(fileName);
		}
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		
		String cExt = path.substring(path.lastIndexOf("."));
		if( cExt.compareToIgnoreCase(".zip") == 0 || cExt.compareToIgnoreCase(".htmlz") == 0)
		{
			String cIName = path.substring(path.lastIndexOf("/"));
			String savePath = BookViewerActivity.getDataPath() + cIName.substring(0, cIName.lastIndexOf("."));
			String fullPath = savePath + "/" + fileName;
			File file = new File(fullPath);

			if(file.exists() && isInsideFolder(new File(savePath), file))
			{
				BitmapFactory.decodeFile(fullPath, opt);
			}
			else
			{
				byte[] ber = ZipHelper.extract(path,fileName);
				if(ber != null)
				{
					BitmapFactory.decodeByteArray(ber, 0, ber.length, opt);
				}
			}
		}
		else
		{
			File f = new File(path);
			String filePath = f.getParent() + "/" + fileName;
			File file = new File(filePath);
			if(file.exists() && isInsideFolder(f.getAbsoluteFile().getParentFile(), file))
			{
				BitmapFactory.decodeFile(filePath, opt);
			}
			else
			{
				// A missing or outside file gives 0x0 and is not cached, so it is looked up again
				// next time.
				return new RectSize(0,0);
			}
		}
		// Example: mScale 1.5 turns bounds of 100x40 into 150x60.
		RectSize r =  new RectSize((int)(opt.outWidth * mScale),(int)(opt.outHeight * mScale));
		imageSizeMap.put(fileName, r);
		return r;
	}
	
	/**
	 * Decodes at 1/inSampleSize with the RGB_565 config, using the same lookup order as
	 * getImageSize, and caches the result by file name. The first cached result is returned even
	 * when a later call asks for a different inSampleSize.
	 */
	public Bitmap getImage(String fileName, String path, int inSampleSize){
		Bitmap b = null;
		if(imageDataMap.containsKey(fileName)){
			return imageDataMap.get(fileName);
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		
		String cExt = path.substring(path.lastIndexOf("."));
		if( cExt.compareToIgnoreCase(".zip") == 0 || cExt.compareToIgnoreCase(".htmlz") == 0)
		{
			String cIName = path.substring(path.lastIndexOf("/"));
			String savePath = BookViewerActivity.getDataPath() + cIName.substring(0, cIName.lastIndexOf("."));
			String fullPath = savePath + "/" + fileName;
			File file = new File(fullPath);

			if(file.exists() && isInsideFolder(new File(savePath), file))
			{
				b =  BitmapFactory.decodeFile(fullPath, options);
			}
			else
			{
				byte[] ber = ZipHelper.extract(path, fileName);
				if(ber != null)
				{
					b =  BitmapFactory.decodeByteArray(ber, 0, ber.length, options);
				}
				else return null;
			}
		}
		else
		{
			File f = new File(path);
			String filePath = f.getParent() + "/" + fileName;
			File file = new File(filePath);
			if(file.exists() && isInsideFolder(f.getAbsoluteFile().getParentFile(), file))
			{
				b =  BitmapFactory.decodeFile(filePath, options);
			}
			else
			{
				return null;
			}
		}
		imageDataMap.put(fileName, b);
		return b;
	}
	
	/**
	 * Compares canonical paths after adding a trailing separator to the base, so /a/bc is not
	 * taken as inside /a/b. Any IOException or a null base gives false.
	 */
	private static boolean isInsideFolder(File base, File file){
		if(base == null){
			return false;
		}
		try{
			String basePath = base.getCanonicalPath();
			if(!basePath.endsWith(File.separator)){
				basePath += File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		}catch(IOException e){
			return false;
		}
	}
	
	/**
	 * Valid pages are 0 to getPages() - 1; others give an empty string.
	 */
	public String getText(int page){
		String text = "";
		if(page >= 0 && page < pageList.size() - 1){
			int startPos = pageList.get(page).offset;
			// Needs page + 1 to exist. The last real page uses the sentinel added by parseText, and
			// the sentinel itself, which seekPage gives for the text end, has no text.
			int endPos = pageList.get(page+1).offset;
			text = mText.substring(startPos, endPos);
		}
		return text;
	}

	/**
	 * Accepts the sentinel index too; null outside the list.
	 */
	public PageInfo getPageInfo(int page){
		PageInfo r = null;
		if(page >= 0 && page < pageList.size()){
			r = pageList.get(page);
		}
		return r;
	}
	
	/**
	 * The sentinel is not a page.
	 */
	public int getPages(){
		return pageList.size() - 1;
	}

	/**
	 * Out-of-range pages give 0.
	 */
	public int getOffset(int page){
		int res = 0;
		if(page >= 0 && page < pageList.size()){
			res = pageList.get(page).offset;
		}
		return res;
	}
	/**
	 * Returns the live list that parseText clears and refills.
	 */
	public ArrayList<BookMark> getIndexList(){
		return indexList;
	}
	public ArrayList<BookMark> getMatchList(){
		return matchList;
	}
	public ArrayList<Emphasis> getEmphasisList(){
		return emList;
	}
	/**
	 * Adds a link emphasis for each link with a positive endoffset, spanning offset to endoffset,
	 * then sorts again to keep emList ordered.
	 */
	public void margeLinkList(ArrayList<BookMark> links) {
		if(links == null)return;
		for(int i = 0;i < links.size();i++){
			BookMark link = links.get(i);
			if(link.endoffset > 0){
				emList.add(new Emphasis(link.offset, link.endoffset - link.offset, Emphasis.HLINK, 0));
			}
		}
		Collections.sort(emList, new EmphasisComparator());
	}
	/**
	 * Returns the page whose start is the last one at or before range. Example: starts 0, 500 and
	 * 1200 with sentinel 2000: range 700 gives 1, and range 2500 gives getPages(). A negative
	 * range gives -1.
	 */
	public int seekPage(int range){
		for(int i=0;i<pageList.size();i++)
		{
			if(pageList.get(i).offset > range)
			{
				return i-1;
			}
		}
		return getPages();
	}
	public int getDocNum(){
		return mdocNum;
	}
	
	/**
	 * Orders emphases by offset only; equal offsets compare as 0.
	 */
	public static class EmphasisComparator implements Comparator<Emphasis>{
        @Override
		public int compare(Emphasis o1, Emphasis o2) {
            // 昇順
        	if(o1.offset>o2.offset){ return 1;}
        	else if(o1.offset==o2.offset){ return 0;}
        	else{ return -1;}
        }
	}
	public static float getFontSize() {
		return fontSize;
	}
	
	/**
	 * Changes the paint shared by all instances, but rebuilds the width table of the singleton
	 * only. Margins are not recomputed; they follow fontSize only when setSize runs again.
	 */
	public static void setFontSize(float size) {
		fontSize = size;
		mPaint.setTextSize(fontSize);
		sInstance.setCharWidth();
	}
	/**
	 * Only takes effect at the next setSize call.
	 */
	public static void setMargin(int marginSize) {
		mMarginSize = marginSize;
	}
	/**
	 * Derives margins from fontSize and the shape of the screen. Portrait example: 320x480 with
	 * font 18 gives top max(54, 48) = 54. For the bottom, (480 - 54) / 18 rounds down to 23 whole
	 * ems, 23 * 18 + 18 = 432, so bottom is min(45, 480 - 432) = 45. Right is (int)(32.4 + 9) = 41
	 * and left is 18.
	 */
	public static void setSize(int w, int h){
		mWidth = w;
		mHeight = h;
		float lineSpacing = fontSize * mLineSpacingPercent;

		if(mHeight > mWidth){
			mTopMargin  = (int) Math.max(fontSize * 3, mHeight * TOP_MARGIN_PERCENT);
			mBottomMargin = (int) Math.min(fontSize * 2.5, mHeight - ((int)((mHeight - mTopMargin) / fontSize) * fontSize + fontSize));
			mRightMargin = (int) (lineSpacing + fontSize / 2);
			mLeftMargin = (int) (fontSize);
		}
		else
		{
			mTopMargin  = (int) Math.max(fontSize * 2.5, mHeight * TOP_MARGIN_PERCENT);
			mBottomMargin = (int) Math.min(fontSize * 2, mHeight - ((int)((mHeight - mTopMargin) / fontSize) * fontSize + fontSize));
			mRightMargin = (int) (lineSpacing + fontSize / 2);
			mLeftMargin = (int) (fontSize);
		}

		// Compound assignment truncates to int: 54 * 0.8 gives 43. The two negative settings leave
		// the right margin unchanged.
		switch(mMarginSize){
			case -2:
				mTopMargin *= 0.65;
				mBottomMargin *= 0.6;
				mLeftMargin *= 0.6;
				break;
			case -1:
				mTopMargin *= 0.8;
				mBottomMargin *= 0.8;
				mLeftMargin *= 0.8;
				break;
			case 1:
				mTopMargin *= 1.2;
				mBottomMargin *= 1.2;
				mRightMargin *= 1.2;
				mLeftMargin *= 1.2;
				break;
			case 2:
				mTopMargin *= 1.4;
				mBottomMargin *= 1.4;
				mRightMargin *= 1.4;
				mLeftMargin *= 1.4;
				break;
		}
	}
	public static int getWidth(){
		return mWidth;
	}
	public static int getHeight(){
		return mHeight;
	}
	public static int getTopMargin() {
		return mTopMargin;
	}
	public static int getBottomMargin() {
		return mBottomMargin;
	}
	public static int getRightMargin() {
		return mRightMargin;
	}
	public static int getLeftMargin() {
		return mLeftMargin;
	}
	/**
	 * Changes the shared paint and rebuilds this instance's width table.
	 */
	public void setTypeface(Typeface tf){
		mPaint.setTypeface(tf);
		setCharWidth();
	}
	/**
	 * Applies only to sizes cached after the call.
	 */
	public static void setScale(float scale) {
		mScale = scale;
	}
	public static float getScale() {
		return mScale;
	}
	/**
	 * Treats keyword as a regular expression. An invalid pattern raises a RuntimeException, which
	 * is logged, and the count of matches collected so far is returned. Each match becomes a
	 * bookmark whose label is the surrounding text between the nearest line break, 。 or 、 on each
	 * side, with annotations removed.
	 */
	public int doSearchWord(final String keyword){
		matchList.clear();
		try{
			Pattern pattern = Pattern.compile(keyword);
			Matcher matcher = pattern.matcher(mText);
			while(matcher.find()){
				String section = "";
				int startPos = matcher.start();
				int endPos = matcher.end();
				while(startPos > 0 && mText.charAt(startPos) != '\n' && mText.charAt(startPos) != '。' && mText.charAt(startPos) != '、'){
					startPos--;
				}
				startPos++;
				while(endPos < mText.length() && mText.charAt(endPos) != '\n' && mText.charAt(endPos) != '。' && mText.charAt(endPos) != '、'){
					endPos++;
				}
				
				section = mText.substring(startPos, endPos);
				Matcher chukiMatcher = Pattern.compile("［＃(.+?)］").matcher(section);
				if (chukiMatcher.find()) {
					section = chukiMatcher.replaceAll("");
				}
				matchList.add(new BookMark(
						section, matcher.start(), 0, mdocNum, null, matcher.end(),0,0));
			}
		}catch(RuntimeException e){
			Log.e("error",e.toString());
		}
			
		return matchList.size();
	}
	

	/**
	 * Static: parseText reads it through getPageDirection to decide whether to rotate the page
	 * axes.
	 */
	public void setPageDirection(int dir){
		mPageDirection = dir;
	}
	public int getPageDirection(){
		return mPageDirection;
	}
	
	public void setLineSpacingPercent(float percent){
		mLineSpacingPercent = percent;
	}
	
	public float getLineSpacingPercent(){
		return mLineSpacingPercent;
	}

	public void setAozoraRuby(boolean enabled) {
		aozoraRuby = enabled;
	}

	public void setParseCharRef(boolean enabled) {
		parseCharRef = enabled;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getTitle() {
		return this.mTitle;
	}

	public void setReplLongVowel(boolean enabled) {
		mReplLongVowel = enabled;
	}

	public void setMultiColumn(boolean enabled) {
		mMultiColumn = enabled;
	}
	
	public void setCoverPage(boolean enabled) {
		mCoverPage = enabled;
	}

	public void setOldNewCharConv(boolean enabled) {
		mOldNewCharConv = enabled;
	}

	public void setKanaHalfConv(boolean enabled) {
		mKanaHalfConv = enabled;
	}
}
