/*
 * Converts an HTML document into plain text carrying bracketed ［＃…］ markers for headings, indents,
 * emphasis, images and ruby, and collects anchor ids and links along the way. extractTag(String)
 * opens the file, gets its charset from EncodingDetector and passes the stream to
 * extractTag(InputStream, String). That overload resets the output buffer and both lists, then
 * lets the TagSoup parser drive the inner HtmlHandler through SAX callbacks. The handler appends
 * text to the shared buffer sb and records bookmarks at buffer lengths taken when tags are seen,
 * so every stored position points into the returned string. getIndexList and getLinkList return
 * the lists from the latest extraction, so they only hold data after an extractTag call.
 */
package info.lantador.bookviewer.pro;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Stack;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Xmlリーダー(HTMLのみ対応)
 */
public class HtmlReader extends XmlReader {

	/**
	 * Output text built up by the handler; it is recreated on each stream extraction, and its
	 * length at the moment a tag is seen is the position stored in every bookmark.
	 */
	private StringBuffer sb;
	/**
	 * Index entries, taken from id attributes on block tags and other unlisted elements, id or
	 * name on anchors, and headings that carry an id.
	 */
	private ArrayList<BookMark> midList;
	/**
	 * Links: one entry per a element with a non-empty href, from the buffer length at its start to
	 * the buffer length at its end.
	 */
	private ArrayList<BookMark> mLinkList;
	
	private String mFileName;
	
	//コンストラクタ
	public HtmlReader() {
	}
	
	/**
	 * HTMLファイルからテキストを取り出す。
	 * @param fileName
	 */
	@Override
	public String extractTag(String fileName) {
		String ret;
		mFileName = fileName;	//ファイル名
		// try-with-resources closes the stream once extraction returns or throws.
		try (InputStream is = new FileInputStream(fileName)) {
			//エンコーディングを取得
            String encode = EncodingDetector.getEncoding(fileName);

			ret = extractTag(is, encode);
		}
		catch(IOException e) {
			// Failure to open the file, or an IOException while detecting the encoding, yields
			// null instead of text; parse errors are handled inside the stream overload.
			e.printStackTrace();
			return null;
		}
		return ret;
	}
	
	/**
	 * HTMLファイルからテキストを取り出す。
	 * @param is inputStream
	 * @param encode エンコード
	 */
	@Override
	public String extractTag(InputStream is, String encode) {
		// Fresh buffer and lists on every call, so nothing from a previous document carries over,
		// and list references handed out earlier by the getters stay as they were.
		sb = new StringBuffer();
		midList = new ArrayList<BookMark>();
		mLinkList = new ArrayList<BookMark>();
		
		
		try {
			//TagSoupを使ってHTMLをパース
			Parser parser = new org.ccil.cowan.tagsoup.Parser();
	        
	        InputSource input;
	        // An unknown encoding name makes InputStreamReader throw UnsupportedEncodingException,
	        // which is an IOException and is caught below.
	        input = new InputSource(new InputStreamReader(is, encode));
	        parser.setContentHandler(new HtmlHandler());
	        parser.parse(input);
		}
		catch (IOException e) {
			// Errors are only printed; text appended before the failure is still returned, so a
			// broken document gives partial text rather than null.
			e.printStackTrace();
		}
		catch (SAXException e) {
			//エラー無視
			e.printStackTrace();
		}
		
		return sb.toString();
	}
	
	/**
	 * 目次一覧を取得
	 */
	@Override
	public ArrayList<BookMark> getIndexList() {
		return midList;
	}
	
	/**
	 * リンク一覧を取得
	 */
	@Override
	public ArrayList<BookMark> getLinkList() {
		return mLinkList;
	}
	
	
	/**
	 * SAX handler that writes into the outer reader's sb, midList and mLinkList. Flags track
	 * whether pre, rp, body, script or nav is open, a stack holds the enclosing lists, and lastTag
	 * (the last element started) decides extra line breaks and heading title capture.
	 */
	class HtmlHandler extends DefaultHandler {
		private boolean inPre;
		private boolean inRp;
		private boolean inBody;
		private boolean inScript;
		/**
		 * One entry per open ul or ol; each saves the outer list's counter so numbering resumes
		 * after a nested list closes, and its size is the indent depth of li items.
		 */
		private Stack<ListItem> stack;
		private int seqNo;				//順序付きリストのシーケンス番号
		private int nBlockquote;		//blockquoteの入れ子
		private boolean inNav;			//nav開始
		/**
		 * Lowercased name of the most recently started element, not of the innermost open one; it
		 * keeps its value after that element closes.
		 */
		private String lastTag;			//直前のタグ名
		
		//目次のリンクに利用
		private int a_offs;					//目次開始オフセット
		private String a_title;				//目次タイトル
		private String a_id;
		private String a_href;
		
		/**
		 * Puts every flag, counter and the list stack back to its starting value before parsing
		 * begins.
		 */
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
			inScript = false;
			lastTag = "";
			
			// 目次のリンクに利用
			a_offs = 0;
			a_title = "";
			a_id = "";
			a_href = "";
		}
		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
		}
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			
			int i;
			//テーブルとテーブル行を行として扱う
			if (localName.compareToIgnoreCase("br") == 0 ||
				localName.compareToIgnoreCase("div") == 0 ||
				localName.compareToIgnoreCase("p") == 0 ||
				localName.compareToIgnoreCase("hr") == 0 ||
				localName.compareToIgnoreCase("table") == 0 ||
				localName.compareToIgnoreCase("blockquote") == 0 ||
				localName.compareToIgnoreCase("figure") == 0 ||
				localName.compareToIgnoreCase("figcaption") == 0 ||
				localName.compareToIgnoreCase("tr") == 0){
				
				// Only the first id attribute makes an index entry, at the buffer length before
				// this block's line break is added.
				for(i=0; i<attributes.getLength(); i++){
					if (attributes.getLocalName(i).equals("id")){
						String id = attributes.getValue(i);
						midList.add(new BookMark("", sb.length(), 0, 0, id, -1, 0, 0));
						break;		//idタグはひとつだけ
					}
				}
				
				//bodyタグの直後には改行しない
				if (! lastTag.toLowerCase().startsWith("body")) {
					// A break is added only when text exists and doesn't already end in one, so
					// consecutive block tags don't stack empty lines; skipped when the last
					// started tag name begins with body.
					if(sb.length() > 0 && sb.codePointAt(sb.length() - 1) != '\n') {
						sb.append("\n");		//まず改行する
					}
				}
				
				// 見出しのあとのbrを無視
				if (lastTag.matches("(?i)h[1-6]")) {
					// Right after a heading was started, even if it has already closed (e.g.
					// <h2>T</h2><p>), each block tag except br adds one more line break.
					if (localName.compareToIgnoreCase("br") != 0) {
						sb.append("\n");
					}
				}
				
				//引用タグ
				if (localName.compareToIgnoreCase("blockquote") == 0) {
					// Counts nested blockquotes: depth 1 indents by 2, depth 2 by 4, depth 3 and
					// deeper by 6; endElement decrements it and closes the indent.
					nBlockquote++;
					sb.append("［＃ここから");			//字下げ
					if (nBlockquote == 1) {
						sb.append("２");
					}
					else if (nBlockquote == 2) {
						sb.append("４");
					}
					else {
						sb.append("６");
					}
					sb.append("字下げ］\n");
				}
			}
			else if (localName.compareToIgnoreCase("ul") == 0) {
				// Saves the current counter in the new list context (kind 0 here, 1 for ol) and
				// restarts numbering at zero; endElement pops the entry and restores the counter.
				ListItem li = new ListItem(0, seqNo);
				stack.add(li);
				seqNo = 0;
			}
			else if (localName.compareToIgnoreCase("ol") == 0) {
				ListItem li = new ListItem(1, seqNo);
				stack.add(li);
				seqNo = 0;
			}
			else if (localName.compareToIgnoreCase("li") == 0) {
				//リストアイテム
				if(sb.length() > 0 && sb.codePointAt(sb.length() - 1) != '\n') {
					sb.append("\n");		//まず改行して
				}
				//入れ子分だけインデント
				for(i=0; i<stack.size(); i++) {
					// One space per open list, e.g. an li in an ol nested inside a ul gets two
					// spaces.
					sb.append(" ");
				}
				
				//順序付きリストのときシーケンス番号を出力
				if (stack.size() > 0) {
					// Only the innermost list decides numbering; inside an ol the counter advances
					// even within nav, but the number (e.g. "3." for the third item) is written
					// only outside nav.
					ListItem li = stack.peek();
					if (li.kind == 1) {
						seqNo++;
						if (!inNav) {
							sb.append(Integer.toString(seqNo) + ".");
						}
					}
				}
			}
			else if (localName.compareToIgnoreCase("h1") == 0 ||
					 localName.compareToIgnoreCase("h2") == 0 ||
					 localName.compareToIgnoreCase("h3") == 0 ||
					 localName.compareToIgnoreCase("h4") == 0 ||
					 localName.compareToIgnoreCase("h5") == 0 ||
					 localName.compareToIgnoreCase("h6") == 0) {
				// A heading starts on a fresh line after a blank line: a break is forced if one is
				// missing, then one more is added.
				if (sb.length() > 0 && sb.codePointAt(sb.length() - 1) != '\n') {
					sb.append("\n");		//まず改行して
				}
				sb.append("\n");		//さらにもうひとつ改行
				// Position and cleared title for the heading's index entry; characters() appends
				// to a_title while lastTag is still this heading tag.
				a_offs = sb.length();
				a_title = "";
				a_id = "";
				for(i=0; i<attributes.getLength(); i++){
					if (attributes.getLocalName(i).equals("id")){
						a_id = attributes.getValue(i);
						break;		//idタグはひとつだけ
					}
				}
				
				sb.append("［＃");
				// localName is h1 to h6 here, so the second character is the level: 1 gives the
				// large marker, 2 the medium one, 3 to 6 the small one.
				String num = localName.substring(1, 2);
				if (num.equals("1")){
					sb.append("大見出し");
				}
				else if (num.equals("2")){
					sb.append("中見出し");
				}
				else {
					sb.append("小見出し");
				}
				sb.append("］");
			}
			else if (localName.compareToIgnoreCase("rt") == 0) {
				// Together with ｜ written at ruby start, this wraps the reading so ruby becomes
				// ｜base《reading》; text inside rp is dropped via inRp.
				sb.append("《");
			}
			else if (localName.compareToIgnoreCase("rp") == 0) {
				inRp = true;
			}
			else if (localName.compareToIgnoreCase("ruby") == 0) {
				sb.append("｜");
			}
			else if (localName.compareToIgnoreCase("img") == 0) {
				//画像 [＃（img_31-37.png）入る]
				String s = "";
				String alt = "";
				boolean isGaiji = false;
				// The last src or alt wins if repeated; a class value starting with gaiji switches
				// to the inline character marker, with 外字 as the alt when none is given.
				for(i=0; i<attributes.getLength(); i++){
					if (attributes.getLocalName(i).equals("src")){
						s = attributes.getValue(i);
					}
					else if (attributes.getLocalName(i).equals("alt")){
						alt = attributes.getValue(i);
					}
					else if (attributes.getLocalName(i).equals("class")){
						if (attributes.getValue(i).startsWith("gaiji")){
							isGaiji = true;
						}
					}
				}
				// An img without a src, or with an empty one, writes nothing.
				if (s.length() > 0) {
					if (isGaiji) {
						// 外字の場合
						if (alt.length() == 0) {
							alt = "外字";
						}
						sb.append("［＃" + alt + "（" + s + "）、000-00］");
					}
					else {
						// 画像入れ込み
						sb.append("［＃（" + s + "）入る］");
					}
				}
			}
			else if (localName.compareToIgnoreCase("image") == 0) {
				//画像 [＃（img_31-37.png）入る]
				for(i=0; i<attributes.getLength(); i++){
					// Attributes are compared by local name only, and each one named href emits
					// one image marker.
					if (attributes.getLocalName(i).equals("href")){
						sb.append("［＃（" + attributes.getValue(i) + "）入る］");
					}
				}
			}
			else if (localName.compareToIgnoreCase("b") == 0) {
				sb.append("［＃太字］");
			}
			else if (localName.compareToIgnoreCase("i") == 0) {
				sb.append("［＃斜体］");
			}
			else if (localName.compareToIgnoreCase("sup") == 0) {
				sb.append("［＃行右小書き］");
			}
			else if (localName.compareToIgnoreCase("sub") == 0) {
				sb.append("［＃行左小書き］");
			}
			else if (localName.compareToIgnoreCase("a") == 0) {
				// Each anchor start resets position, title and href; since a_title was just
				// cleared, index entries made here always have an empty title, and an anchor with
				// both id and name adds two entries.
				a_offs = sb.length();
				a_title = "";
				a_href = "";
				for(i=0; i<attributes.getLength(); i++){
					if (attributes.getLocalName(i).equals("id") ||
						attributes.getLocalName(i).equals("name")){
						String id = attributes.getValue(i);
						if (id.length() > 0) {
							midList.add(new BookMark(a_title, a_offs, 0, 0, id, -1, 0, 0));
						}
					}
					else if (attributes.getLocalName(i).equals("href")){
						a_href = attributes.getValue(i);
					}
				}
			}
			else if (localName.compareToIgnoreCase("pre") == 0) {
				if(sb.length() > 0 && sb.codePointAt(sb.length() - 1) != '\n') {
					sb.append("\n");		//まず改行して
				}
				inPre = true;
			}
			else if (localName.compareToIgnoreCase("body") == 0) {
				// characters() drops all text until body has started.
				inBody = true;
			}
			else if (localName.compareToIgnoreCase("nav") == 0) {
				inNav = true;
			}
			else if (localName.compareToIgnoreCase("script") == 0) {
				inScript = true;
			}
			else {
				for(i=0; i<attributes.getLength(); i++){
					if (attributes.getLocalName(i).equals("id")){
						String id = attributes.getValue(i);
						midList.add(new BookMark("", sb.length(), 0, 0, id, -1, 0, 0));
						break;		//idタグはひとつだけ
					}
				}
			}
			
			// Stored for every element, including ones with no branch above.
			lastTag = localName.toLowerCase();
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			
			//Rubyの入力文字はとばす
			if (inRp) return;
			// Text is kept only inside body and outside rp and script.
			if (! inBody) return;
			
			//スクリプトはとばす
			if (inScript) return;
			
			if (! inPre) {
				//非整形文書まず改行を無視。
				for (int i = start; i < start + length; i++) {
					// Outside pre, CR and LF are overwritten with spaces directly in the parser's
					// array, so inner breaks become spaces and the trim below removes them at the
					// edges.
					if ((ch[i] == '\n') || (ch[i] == '\r')){
						ch[i] = ' ';		//改行を空白に変換する
					}
				}
			}
			
			String o = new String(ch,start,length);
			// Literal 《 and 》 in the text become markers so they can't be confused with the ruby
			// delimiters written for rt.
			o = o.replaceAll("《", "※［＃始め二重山括弧、1-1-52］");
			o = o.replaceAll("》", "※［＃終わり二重山括弧、1-1-53］");
			
			if (! inPre) {
				// Each chunk is trimmed separately, so spaces between inline runs are lost, e.g.
				// "foo <b>bar</b>" becomes "foo［＃太字］bar".
				o = o.trim();
			}
			
			if (o.length() > 0) {
				sb.append(o);
			}
			
			// The heading title collects only text seen while the last started tag is a heading;
			// text after a nested element such as span is not added, because lastTag has changed.
			if (lastTag.equals("h1") || lastTag.equals("h2") || lastTag.equals("h3") || lastTag.equals("h4") || lastTag.equals("h5") || lastTag.equals("h6")) {
				a_title += o;
			}
		}
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);
			
			if (localName.compareToIgnoreCase("blockquote") == 0) {
				// Closes the indent opened at the matching start and lowers the depth so the next
				// blockquote picks the right width.
				nBlockquote--;
				sb.append("\n");	//まず改行する
				sb.append("［＃ここで字下げ終わり］\n");
			}
			else if (localName.compareToIgnoreCase("rt") == 0) {
				sb.append("》");
			}
			else if (localName.compareToIgnoreCase("rp") == 0) {
				inRp = false;
			}
			else if (localName.compareToIgnoreCase("pre") == 0) {
				inPre = false;
			}
			else if (localName.compareToIgnoreCase("body") == 0) {
				inBody = false;
			}
			else if (localName.compareToIgnoreCase("nav") == 0) {
				inNav = false;
			}
			else if (localName.compareToIgnoreCase("script") == 0) {
				inScript = false;
			}
			else if (localName.compareToIgnoreCase("ul") == 0) {
				// Restores the outer list's counter, so an outer ol continues 1., 2., (nested
				// list), 3.
				ListItem li = stack.pop();
				seqNo = li.seqNo;
				
			}
			else if (localName.compareToIgnoreCase("ol") == 0) {
				ListItem li = stack.pop();
				seqNo = li.seqNo;
				
			}
			else if (localName.compareToIgnoreCase("b") == 0) {
				sb.append("［＃太字終わり］");
			}
			else if (localName.compareToIgnoreCase("i") == 0) {
				sb.append("［＃斜体終わり］");
			}
			else if (localName.compareToIgnoreCase("sup") == 0) {
				sb.append("［＃行右小書き終わり］");
			}
			else if (localName.compareToIgnoreCase("sub") == 0) {
				sb.append("［＃行左小書き終わり］");
			}
			else if (localName.compareToIgnoreCase("a") == 0) {
				if (a_href.length() > 0) {
					// Title is a_title, which characters() fills only while lastTag is a heading,
					// so anchor text itself is not captured; the end position is the current
					// buffer length.
					mLinkList.add(new BookMark(a_title, a_offs, 0, 0, a_href, sb.length(), 0, 0));
				}
				a_href = "";
			}
			else if (localName.compareToIgnoreCase("h1") == 0 ||
					 localName.compareToIgnoreCase("h2") == 0 ||
					 localName.compareToIgnoreCase("h3") == 0 ||
					 localName.compareToIgnoreCase("h4") == 0 ||
					 localName.compareToIgnoreCase("h5") == 0 ||
					 localName.compareToIgnoreCase("h6") == 0) {
				
				sb.append("［＃");
				// Same level digit as at start, choosing the matching end marker.
				String num = localName.substring(1, 2);
				if (num.equals("1")){
					sb.append("大見出し終わり");
				}
				else if (num.equals("2")){
					sb.append("中見出し終わり");
				}
				else {
					sb.append("小見出し終わり");
				}
				sb.append("］\n");		//改行する

				// Only headings with an id become index entries, carrying level 1 to 6 from the
				// tag name; a_id is cleared so a later heading can't reuse it.
				if(a_id.length() > 0) {
					midList.add(new BookMark(a_title, a_offs, Integer.valueOf(num), 0, a_id, -1, 0, 0));
					a_id = "";
				}
			}
		}
	}
	
	/**
	 * ListItem
	 *
	 */
	public class ListItem {
		/**
		 * 0 for ul, 1 for ol; startElement checks it to decide whether li items are numbered.
		 */
		private int kind;
		/**
		 * Counter of the enclosing list, restored when this list ends.
		 */
		private int seqNo;
		
		public ListItem(int kind, int seqNo) {
			this.kind = kind;
			this.seqNo = seqNo;
		}
	}
}
