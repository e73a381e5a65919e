package info.lantador.bookviewer.pro;

/**
 * One entry of the reading history or of a bookshelf: a catalogue book, a local file or folder,
 * or an author. Every field is set once in the constructor; only the multi-select flag changes.
 */
public class History {
	public final String bookid;
	public final String title;
	public final String lastname;
	public final String firstname;
	/**
	 * Path relative to the data or document root, a content: URI, or "@" + author name; it is the
	 * entry's identity in the history and the shelves.
	 */
	public final String filePath;
	public final String url;
	public final int lastOffset;
	public final int fileSize;
	public final long lastReading;
	public final int docNum;
	public final int pageDirection;
	public final int cover;
	public final int progress;
	/**
	 * 0 file, 1 folder, 2 author.
	 */
	public final int type;

	private boolean checked = false;

	public History(String bookid, String title, String lastname, String firstname, String filePath, String url,
			int lastOffset, int fileSize, long lastReading, int docNum, int pageDirection, int cover, int progress, int type) {
		this.bookid = bookid;
		this.title = title;
		this.lastname = lastname;
		this.firstname = firstname;
		this.filePath = filePath;
		this.url = url;
		this.lastOffset = lastOffset;
		this.fileSize = fileSize;
		this.lastReading = lastReading;
		this.docNum = docNum;
		this.pageDirection = pageDirection;
		this.cover = cover;
		this.progress = progress;
		this.type = type;
	}

	public boolean getChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
