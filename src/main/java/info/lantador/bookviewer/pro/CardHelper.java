/*
 * Scrapes one card page into a flat map of string fields. readCardInfo fetches and parses the page
 * with Jsoup, then makes two passes over it. The first pass walks the download table rows to pick
 * text, XHTML and EPUB links with their sizes. The second walks meta, table and td elements in
 * document order to pick bibliographic fields by section and header label. On an IOException the
 * stack trace is printed and whatever was gathered so far is returned, so the map may be empty or
 * partial.
 */
package info.lantador.bookviewer.pro;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CardHelper {
	/**
	 * Matched with find, so a link only needs to contain the pattern somewhere.
	 */
	static public final Pattern pat_textfile = Pattern.compile("/files/[0-9a-z_]+.zip");
	static public final Pattern pat_xhtml = Pattern.compile("/files/[0-9a-z_]+.html");
	static public final Pattern pat_epub = Pattern.compile("/[^/]+.epub");

	public CardHelper() {
		
	}

	/**
	 * Blocks on the network fetch, so it must be called off Android's main thread.
	 */
	static HashMap<String, String> readCardInfo(String url) {
		String url_text = "";
		String url_xhtml = "";

		HashMap<String, String> info = new HashMap<>();
		String target_class = "";
		String header = "";
		try {
			Document doc = Jsoup.connect(url).get();

			Elements rows = doc.select("table.download tr");
			Element row;
			Iterator<Element> it = rows.iterator();
			String size = "";
			while(it.hasNext()) {
				row = it.next();
				Iterator<Element> it2 = row.select("td").iterator();
				Element col;
				int index = 0;
				// Reset for each row, so a row with fewer than five cells records an empty size
				// instead of the previous row's.
				size = "";
				while(it2.hasNext()) {
					col = it2.next();
					if(index == 4) {
						size = col.text();
					}
					index++;
				}
				String link = row.select("td>a").attr("href");
				Matcher m;
				m = pat_textfile.matcher(link);
				if(m.find()) {
					// The link is joined to the card URL's directory; for example, a card at
					// "x/cards/7/card12.html" with link "./files/12_ruby.zip" gives
					// "x/cards/7/files/12_ruby.zip". A later matching row overwrites an earlier
					// one under the same keys.
					url_text = url.substring(0, url.lastIndexOf("/")) + link.replace("./", "/");
					info.put("url_text", url_text);
					info.put("text_size", size);
				} else {
					m = pat_xhtml.matcher(link);
					if(m.find()) {
						url_xhtml = url.substring(0, url.lastIndexOf("/")) + link.replace("./", "/");
						info.put("url_xhtml", url_xhtml);
						info.put("xhtml_size", size);
					} else {
						m = pat_epub.matcher(link);
						if(m.find()) {
							// EPUB links are only percent-decoded as UTF-8 and stored as given,
							// not joined to the card URL. They share the url_text and text_size
							// keys with the zip link.
							url_text = URLDecoder.decode(link, "UTF-8");
							info.put("url_text", url_text);
							info.put("text_size", size);
						}
					}
				}
			}

			// Elements arrive in document order, so each table's summary sets the section for the
			// cells that follow it.
			rows = doc.select("meta,table,td");
			Iterator<Element> it3 = rows.iterator();
			while(it3.hasNext()) {
				row = it3.next();
				if(row.tagName().equals("table")) {
					target_class = row.attr("summary");
				} else if(row.tagName().equals("td")) {
					Element col = row;
					String value = col.text();
					String class1 = col.className();
					// A header cell sets the label and the next non-header cell is its value;
					// clearing the label afterwards means only that first value cell is used.
					if(class1.equals("header")) {
						header = value;
					} else {
						if(target_class.equals("タイトルデータ")) {
							if(header.equals("作品名：")) {
								info.put("title", value);
							} else if(header.equals("作品名読み：")) {
								info.put("title_yomi", value);
							} else if(header.equals("副題：")) {
								info.put("subtitle", value);
							} else if(header.equals("副題読み：")) {
								info.put("subtitle_yomi", value);
							} else if(header.equals("著者名：")){
								info.put("author", value);
							}
						} else if(target_class.equals("作品データ")) {
							if(header.equals("分類：")) {
								info.put("ndc", value);
							} else if(header.equals("文字遣い種別：")) {
								info.put("mojitype", value);
							}
						} else if(target_class.equals("作家データ")) {
							if(header.equals("作家名読み：")) {
								// A reading with exactly one space splits into last and first
								// parts; any other count keeps the whole value as the last part
								// and leaves the first part empty.
								String s[] = value.split(" ");
								if(s.length == 2) {
									info.put("lastname_yomi", s[0]);
									info.put("firstname_yomi", s[1]);
								} else {
									info.put("lastname_yomi", value);
									info.put("firstname_yomi", "");
								}
							}
						} else if(target_class.equals("底本データ")) {
							if(header.equals("底本：")) {
								info.put("copytext1", value);
							} else if(header.equals("出版社：")) {
								info.put("publisher1", value);
							} else if(header.equals("初版発行日：")) {
								info.put("first_edition_date1", value);
							}
						}
						header = "";
					}
				} else if(row.tagName().equals("meta")) {
					if(row.attr("property").equals("og:description")) {
						String description = row.attr("content");
						description = description.replaceFirst("^　+","");	// 先頭の全角スペースを削除
						info.put("description", description);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return(info);
	}
}
