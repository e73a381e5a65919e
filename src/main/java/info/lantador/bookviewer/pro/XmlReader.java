/*
 * Declares the operations that XmlHelper forwards: tag extraction from a path or from an encoded
 * stream, and the index and link BookMark lists.
 */
package info.lantador.bookviewer.pro;

import java.io.InputStream;
import java.util.ArrayList;

public abstract class XmlReader {
	public abstract String extractTag(String fileName);

	public abstract String extractTag(InputStream is, String encoding);

	public abstract ArrayList<BookMark> getIndexList();

	public abstract ArrayList<BookMark> getLinkList();

}
