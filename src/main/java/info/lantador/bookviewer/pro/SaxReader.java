/*
 * Turns an XHTML stream into plain text with full-width bracketed ［＃…］ markers for headings,
 * indented blocks, ruby, bold, italics, sub/superscripts and images. A SAX parse drives the inner
 * handler, which appends to the shared StringBuffer. extractTag(String) opens the file, detects
 * its encoding and delegates to extractTag(InputStream, String). That method resets the buffer and
 * both bookmark lists, so each call replaces the previous results. During the parse, id anchors
 * and headings go into the index list and href links into the link list, each with character
 * offsets into the produced text; both getters return null until the first extractTag call.
 */
package info.lantador.bookviewer.pro;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SaxReader extends XmlReader {
	/* (非 Javadoc)
	 * @see info.lantador.bookviewer.pro.XmlReader#extractTag(java.io.InputStream, java.lang.String)
	 */
	@Override
	public String extractTag(InputStream is, String encoding) {
		// A fresh buffer and fresh lists per call; the handler reads these fields directly, so
		// they must exist before parse starts.
		sb = new StringBuffer();
		midList = new ArrayList<BookMark>();
		mLinkList = new ArrayList<BookMark>();
		XMLReader reader;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance(); // ファクトリインスタンスの取得
			SAXParser parser = factory.newSAXParser(); // SAXParserインスタンスの取得
			reader = parser.getXMLReader(); // ＸＭＬリーダーの取得
			// 外部エンティティを読み込まない
			try {
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// 未対応のパーサではそのまま解析する
			}
			// Bytes are decoded with the caller's encoding; an unknown encoding name raises
			// UnsupportedEncodingException, an IOException, which the catch below handles.
			InputSource source = new InputSource(new InputStreamReader(is, encoding));
			XhtmlHandler handler = new XhtmlHandler(); // ハンドラインスタンスの生成
			reader.setContentHandler(handler); // ハンドルを登録する
			reader.parse(source); // 解析する
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		// When parsing fails midway, the text appended up to the error is still returned, not
		// null.
		return sb.toString();
	}

	/* (非 Javadoc)
	 * @see info.lantador.bookviewer.pro.XmlReader#getIndexList()
	 */
	@Override
	public ArrayList<BookMark> getIndexList() {
		// Returns the live list that the last parse filled, not a copy.
		return midList;
	}

	/* (非 Javadoc)
	 * @see info.lantador.bookviewer.pro.XmlReader#getLinkList()
	 */
	@Override
	public ArrayList<BookMark> getLinkList() {
		return mLinkList;
	}

	//----------------------------
	// ここからはプライベートなデータメンバ
	//----------------------------

	// 内部的な変数
	private ArrayList<BookMark> midList;
	private ArrayList<BookMark> mLinkList;
	private String mFileName;
	
	/**
	 * Output text shared between extractTag and the handler; every bookmark offset is an index
	 * into it.
	 */
	private StringBuffer sb=null;
	
	/* (非 Javadoc)
	 * @see info.lantador.bookviewer.pro.XmlReader#extractTag(java.lang.String)
	 */
	@Override
	public String extractTag(String fname) {
		mFileName = fname;
		// try-with-resources closes the stream once parsing returns; null is returned only when
		// opening or reading the file fails here.
		try (FileInputStream is = new FileInputStream(fname)) {
			return extractTag(is, EncodingDetector.getEncoding(fname));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	

	
	// ＸＭＬ解析用ハンドラクラス
	class XhtmlHandler extends DefaultHandler {
		/**
		 * Text is kept only between <body> and </body>; characters() drops everything else.
		 */
		private boolean inBody;
		private boolean inRp;
		private boolean inPre;
		private boolean inNav;
		/**
		 * One entry per open ul/ol, holding the enclosing list's counter so it can be restored
		 * when the inner list ends.
		 */
		private Stack<ListItem> stack;
		private int seqNo;
		/**
		 * Lower-cased name of the most recently opened element (not the innermost open one); used
		 * to detect heading text.
		 */
		private String lastTag;
		/**
		 * Current blockquote nesting depth, which picks the indent width.
		 */
		private int nBlockquote;
		/**
		 * Start offset, title text, id and link target of the heading or anchor now being read,
		 * finished in endElement.
		 */
		private int a_offs;
		private String a_title;
		private String a_id;
		private String a_href;
		
		// 解析開始時の処理
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			inPre = false;
			inRp = false;
			inBody = false;
			stack = new Stack<ListItem>();
			seqNo = 0;
			nBlockquote = 0;
			inNav = false;
			lastTag = "";
			a_offs = 0;
			a_title = "";
			a_id = "";
			a_href = "";
		}

		// タグ開始時の処理
		@Override
		public void startElement(String namespaceURI, String localName, String qName, 
				Attributes attrs) throws SAXException {
			super.startElement(namespaceURI, localName, qName, attrs);
			String att, att2, att3;
			// Block-level elements register their id as a bookmark and make sure the next text
			// starts on a new line.
			if (localName.compareToIgnoreCase("br") == 0 
					|| localName.compareToIgnoreCase("div") == 0 
					|| localName.compareToIgnoreCase("p") == 0 
					|| localName.compareToIgnoreCase("hr") == 0 
					|| localName.compareToIgnoreCase("table") == 0 
					|| localName.compareToIgnoreCase("blockquote") == 0 
					|| localName.compareToIgnoreCase("figure") == 0 
					|| localName.compareToIgnoreCase("figcaption") == 0 
					|| localName.compareToIgnoreCase("tr") == 0) {
				int i;
				for (i = 0; i < attrs.getLength(); i++) {
					if (attrs.getLocalName(i).equals("id")) {
						att2 = attrs.getValue(i);
						// Only the first id attribute is used; the bookmark has an empty title and
						// points at the current text length.
						midList.add(new BookMark("", sb.length(), 0, 0, att2, -1, 0, 0));
						break;
					}
				}
				// A newline is added only when the text doesn't already end with one, so
				// consecutive blocks don't pile up blank lines; the first block right after <body>
				// adds none.
				if (!lastTag.toLowerCase().startsWith("body") && sb.length() > 0) {
					if (sb.codePointAt(sb.length() - 1) != 0x000A) {
						sb.append("\n");
					}
				}
				// After a heading, whose end tag already ends the line, this extra newline leaves
				// a blank line: <h2>T</h2><p> yields "［＃中見出し］T［＃中見出し終わり］\n\n".
				if (lastTag.toLowerCase().startsWith("h") && localName.compareToIgnoreCase("br") != 0) {
					sb.append("\n");
				}
				if (localName.compareToIgnoreCase("blockquote") == 0) {
					this.nBlockquote++;
					sb.append("［＃ここから");
					// Depth 1 gives ２, depth 2 gives ４, depth 3 or more stays at ６.
					if (this.nBlockquote == 1) {
						sb.append("２");
					} else if (this.nBlockquote == 2) {
						sb.append("４");
					} else {
						sb.append("６");
					}
					sb.append("字下げ］\n");
				}
			} else if (localName.compareToIgnoreCase("ul") == 0) {
				// Pushes the outer counter and restarts numbering at 0 for the new list; the end
				// tag pops it back.
				stack.add(new ListItem(0, seqNo));
				seqNo = 0;
			} else if (localName.compareToIgnoreCase("ol") == 0) {
				stack.add(new ListItem(1, seqNo));
				seqNo = 0;
			} else if (localName.compareToIgnoreCase("li") == 0) {
				if (sb.length() > 0 && sb.codePointAt(sb.length()-1) != 0x000A) sb.append("\n");
				int i;
				// One leading space per open list level, so an item two lists deep gets two
				// spaces.
				for (i = 0; i < stack.size(); i++) {
					sb.append(" ");
				}
				// Only items of an ordered list are numbered; inside nav the counter still
				// advances but no number is written.
				if (stack.size() > 0 && stack.peek().kind == 1) {
					seqNo++;
					if (!inNav) sb.append(String.valueOf(seqNo)+".");
				}
			} else if (localName.compareToIgnoreCase("h1") == 0
					|| localName.compareToIgnoreCase("h2") == 0
					|| localName.compareToIgnoreCase("h3") == 0
					|| localName.compareToIgnoreCase("h4") == 0
					|| localName.compareToIgnoreCase("h5") == 0
					|| localName.compareToIgnoreCase("h6") == 0) {
				// Ensures a line break and then a blank line before the heading; a_offs marks
				// where the heading marker begins.
				if (sb.length() > 0 && sb.codePointAt(sb.length()-1) != 0x000A) sb.append("\n");
				sb.append("\n");
				a_offs = sb.length();
				a_title = "";
				a_id = "";
				int i;
				for (i = 0; i < attrs.getLength(); i++) {
					if (attrs.getLocalName(i).equals("id")) {
						att2 = attrs.getValue(i);
						a_id = att2;
						break;
					}
				}
				// The second character is the level digit: 1 maps to the large, 2 to the medium
				// and 3–6 to the small heading marker.
				att3 = localName.substring(1, 2);
				if (att3.equals("1")) {
					sb.append("［＃大見出し］");
				} else if (att3.equals("2")) {
					sb.append("［＃中見出し］");
				} else {
					sb.append("［＃小見出し］");
				}
			} else if (localName.compareToIgnoreCase("rt") == 0) {
				// Ruby is written as ｜base《reading》; rp fallback text is suppressed through inRp.
				sb.append("《");
			} else if (localName.compareToIgnoreCase("rp") == 0) {
				inRp = true;
			} else if (localName.compareToIgnoreCase("ruby") == 0) {
				sb.append("｜");
			} else if (localName.compareToIgnoreCase("img") == 0) {
				int i;
				att2 = "";
				att3 = "";
				boolean isGaiji = false;
				// The last src, alt and class attributes win; a class starting with "gaiji" marks
				// the image as a single-character glyph.
				for (i = 0; i < attrs.getLength(); i++) {
					if (attrs.getLocalName(i).equals("src")) {
						att = attrs.getValue(i);
						att2 = att;
					} else if (attrs.getLocalName(i).equals("alt")) {
						att = attrs.getValue(i);
						att3 = att;
					} else if (attrs.getLocalName(i).equals("class")) {
						att = attrs.getValue(i);
						if (att.startsWith("gaiji")) isGaiji = true;
					}
				}
				if (att2.length() > 0) {
					if (isGaiji) {
						// "［＃「木＋吶のつくり」、第3水準1-85-54］"
						if (att3.length() == 0) att3 = "外字";
						// With src "a.png" and no alt this appends ［＃外字（a.png）、000-00］, with a
						// fixed trailing code field.
						sb.append("［＃" + att3 + "（" + att2 + "）、000-00］");
					} else {
						// Any other image becomes an insertion marker naming its src path.
						sb.append("［＃（" + att2 + "）入る］");
					}
				}
			} else if (localName.compareToIgnoreCase("image") == 0) {
				int i;
				for (i = 0; i < attrs.getLength(); i++) {
					// Each href attribute of an image element appends its own insertion marker.
					if (attrs.getLocalName(i).equals("href")) {
						att = attrs.getValue(i);
						sb.append("［＃（" + att + "）入る］");
					}
				}
			} else if (localName.compareToIgnoreCase("b") == 0) {
				sb.append("［＃太字］");
			} else if (localName.compareToIgnoreCase("i") == 0) {
				sb.append("［＃斜体］");
			} else if (localName.compareToIgnoreCase("sup") == 0) {
				sb.append("［＃行右小書き］");
			} else if (localName.compareToIgnoreCase("sub") == 0) {
				sb.append("［＃行左小書き］");
			} else if (localName.compareToIgnoreCase("a") == 0) {
				// An anchor resets the shared offset and title, so an anchor inside a heading
				// moves a_offs to the anchor's position.
				a_offs = sb.length();
				a_title = "";
				a_href = "";
				int i;
				for (i = 0; i < attrs.getLength(); i++) {
					// Every non-empty id or name attribute adds a bookmark; a_title is always
					// empty at this point.
					if (attrs.getLocalName(i).equals("id")
							|| attrs.getLocalName(i).equals("name")) {
						att2 = attrs.getValue(i);
						if (att2.length() > 0) {
							midList.add(new BookMark(a_title, a_offs, 0, 0, att2, -1, 0, 0));
						}
					} else if (attrs.getLocalName(i).equals("href")) {
						// The target is held until </a>, where a link spanning from a_offs to the
						// text length at that moment is recorded.
						a_href = attrs.getValue(i);
					}
				}
			} else if (localName.compareToIgnoreCase("pre") == 0) {
				if (sb.length() > 0 && sb.codePointAt(sb.length()-1) != 0x000A) sb.append("\n");
				inPre = true;
			} else if (localName.compareToIgnoreCase("body") == 0) {
				inBody = true;
			} else if (localName.compareToIgnoreCase("nav") == 0) {
				inNav = true;
			} else {
				// Elements not handled above still register their first id attribute as a
				// bookmark.
				int i;
				for (i = 0; i < attrs.getLength(); i++) {
					if (attrs.getLocalName(i).equals("id")) {
						att2 = attrs.getValue(i);
						midList.add(new BookMark("", sb.length(), 0, 0, att2, -1, 0, 0));
						break;
					}
				}
			}
			// Updated after every start tag, so text after a nested start tag inside a heading no
			// longer counts toward a_title.
			lastTag = localName.toLowerCase();
		}

		// <タグ>ここの部分</タグ>に挟まれた文字列部分
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			String b, c;
			super.characters(ch, start, length);
			// The order of checks makes rp text and text outside body produce nothing, not even
			// title text.
			if (inRp) return;
			if (!inBody) return;
			if (!inPre) {
				int i;
				// Outside pre, line breaks become spaces in the parser's own array and the chunk
				// is trimmed, so "a\nb" gives "a b" while the chunks "x " and " y" join as "xy".
				for (i = start; i < start+length; i++) {
					if (ch[i] == '\n' || ch[i] == '\r') ch[i] = ' ';
				}
			}
			b = new String(ch, start, length);
			// Literal double angle brackets in the text are escaped so they can't be mistaken for
			// ruby delimiters.
			c = b.replaceAll("《", "※［＃始め二重山括弧、1-1-52］");
			c = c.replaceAll("》", "※［＃終わり二重山括弧、1-1-53］");
			if (!inPre) {
				c = c.trim();
			}
			if (c.length() > 0) {
				sb.append(c);
			}
			// Text counts toward the heading title only while the last opened element is h1–h6.
			if (lastTag.equals("h1")
					|| lastTag.equals("h2")
					|| lastTag.equals("h3")
					|| lastTag.equals("h4")
					|| lastTag.equals("h5")
					|| lastTag.equals("h6")) {
				a_title += c;
			}
		}

		// タグ終了時の処理
		@Override
		public void endElement(String namespaceURI, String localName,
				String qName) throws SAXException {
			String level;
			super.endElement(namespaceURI, localName, qName);
			if (localName.compareToIgnoreCase("blockquote") == 0) {
				// The closing marker always gets its own line, even when the text already ends
				// with a newline.
				nBlockquote--;
				sb.append("\n");
				sb.append("［＃ここで字下げ終わり］\n");
			} else if (localName.compareToIgnoreCase("rt") == 0) {
				sb.append("》");
			} else if (localName.compareToIgnoreCase("rp") == 0) {
				inRp = false;
			} else if (localName.compareToIgnoreCase("pre") == 0) {
				inPre = false;
			} else if (localName.compareToIgnoreCase("body") == 0) {
				inBody = false;
			} else if (localName.compareToIgnoreCase("nav") == 0) {
				inNav = false;
			} else if (localName.compareToIgnoreCase("ul") == 0) {
				// Restores the enclosing list's counter, so numbering resumes after a nested list
				// ends.
				seqNo = stack.pop().seqNo;
			} else if (localName.compareToIgnoreCase("ol") == 0) {
				seqNo = stack.pop().seqNo;
			} else if (localName.compareToIgnoreCase("b") == 0) {
				sb.append("［＃太字終わり］");
			} else if (localName.compareToIgnoreCase("i") == 0) {
				sb.append("［＃斜体終わり］");
			} else if (localName.compareToIgnoreCase("sup") == 0) {
				sb.append("［＃行右小書き終わり］");
			} else if (localName.compareToIgnoreCase("sub") == 0) {
				sb.append("［＃行左小書き終わり］");
			} else if (localName.compareToIgnoreCase("a") == 0) {
				if (a_href.length() > 0) {
					// Links without href are not recorded; a_href is cleared either way.
					mLinkList.add(new BookMark(a_title, a_offs, 0, 0, a_href, sb.length(), 0, 0));
				}
				a_href = "";
			} else if (localName.compareToIgnoreCase("h1") == 0
					|| localName.compareToIgnoreCase("h2") == 0
					|| localName.compareToIgnoreCase("h3") == 0
					|| localName.compareToIgnoreCase("h4") == 0
					|| localName.compareToIgnoreCase("h5") == 0
					|| localName.compareToIgnoreCase("h6") == 0) {
				level = localName.substring(1, 2);
				if (level.equals("1")) {
					sb.append("［＃大見出し終わり］");
				} else if (level.equals("2")) {
					sb.append("［＃中見出し終わり］");
				} else {
					sb.append("［＃小見出し終わり］");
				}
				sb.append("\n");
				if (a_id.length() > 0) {
					// A heading becomes an index entry only if it had an id; its level digit is
					// stored as the heading level.
					midList.add(new BookMark(a_title, a_offs, Integer.valueOf(level), 0, a_id, -1, 0, 0));
					a_id = "";
				}
			}
		}

		// 解析終了時の処理
		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
		}

	}
	
	/**
	 * kind is 0 for ul and 1 for ol; seqNo is the enclosing list's counter saved at push time.
	 */
	public class ListItem {
		private int kind;
		private int seqNo;
		public ListItem(int kind, int seqNo) {
			this.kind = kind;
			this.seqNo = seqNo;
		}
	}
}
