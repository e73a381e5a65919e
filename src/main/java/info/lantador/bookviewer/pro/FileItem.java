/*
 * Holds one listed document's name, timestamp, size and directory flag together with its
 * DocumentFile, plus a selection flag; fields are package-visible, and checked starts false and
 * changes only through its accessors.
 */
package info.lantador.bookviewer.pro;

import androidx.documentfile.provider.DocumentFile;

public class FileItem {
	DocumentFile item;
	String filename;
	long lastModified;
	long size;
	boolean isDirectory;
	
	private boolean checked;

	public FileItem(DocumentFile item, String filename, long lastModified, long size, boolean isDirectory){
		this.item = item;
		this.filename = filename;
		this.lastModified = lastModified;
		this.size = size;
		this.isDirectory = isDirectory;
		this.checked = false;
	}

	public boolean getChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
