package info.lantador.bookviewer.pro;

/**
 * 奥付情報クラス Object wrapper class of book information. <br><br>
 */
public class Copytext {

	/**
	 * An empty copytext1 makes CopytextAdapter show this row as a header.
	 */
	public String copytext1;
	public String publisher1;
	public String first_edition_date1;
	public int count;

	public Copytext(String strd, String strd2, String strd3, int i) {
		this.copytext1 = strd;
		this.publisher1 = strd2;
		this.first_edition_date1 = strd3;
		this.count = i;
	}

}
