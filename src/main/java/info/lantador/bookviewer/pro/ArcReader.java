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
	 * The flag decides whether a progress dialog is shown while the list is built.
	 */
	public abstract ArrayList<String> getEntryList(boolean show_prg_dialog);
}
