/*
 * Picks a reader by file suffix and forwards every call to it: a suffix starting with "epub", in
 * any case, gets SaxFactory's reader, and every other suffix gets HtmlFactory's.
 */
package info.lantador.bookviewer.pro;

import java.io.InputStream;
import java.util.ArrayList;

public class XmlHelper {
	private String mXmlFileName;
	private XmlFactory factory = null;
	private XmlReader xmlReader = null;

	public XmlHelper(String filename) {
		mXmlFileName = filename;

		String suffix = getSuffix(filename);
		if (suffix.toLowerCase().startsWith("epub")) {
			factory = new SaxFactory();
		} else {
			factory = new HtmlFactory();
		}
		xmlReader = factory.create();
	}

	public String extractTag(String fileName) {
		return xmlReader.extractTag(fileName);
	}

	public String extractTag(InputStream is, String encoding) {
		return xmlReader.extractTag(is, encoding);
	}

	public ArrayList<BookMark> getIndexList() {
		return xmlReader.getIndexList();
	}

	public ArrayList<BookMark> getLinkList() {
		return xmlReader.getLinkList();
	}

	/**
	 * Returns the text after the last dot, the whole name when there is no dot, and null for null;
	 * "Book.EPUB" gives "EPUB".
	 */
	public static String getSuffix(String fileName) {
		if (fileName == null)
			return null;
		int point = fileName.lastIndexOf(".");
		if (point != -1) {
			return fileName.substring(point + 1);
		}
		return fileName;
	}
}
