package info.lantador.bookviewer.pro;

import java.util.ArrayList;

// アーカイブアクセス(デコード)部及びアーカイブ展開部の抽象クラス
public abstract class ArcReader {
	/**
	 * Entries are addressed by name in every method below.
	 */
	public abstract byte[] extract(String entry_name);
	public abstract void extractFiles(String entry_name);
	public abstract void close();
	public abstract long getSize(String entry_name);
	public abstract boolean isExists(String entry_name);
	/**
	 * With viewableOnly set, only text, image, HTML, XHTML and XML entries are listed.
	 */
	public abstract ArrayList<String> getEntryList(boolean viewableOnly);
}
