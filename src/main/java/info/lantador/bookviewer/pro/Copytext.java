/*
 * Plain holder for one colophon list row: text, publisher, first-edition date and a count, all
 * public and mutable. An empty copytext1 makes the row a header in CopytextAdapter.
 */
package info.lantador.bookviewer.pro;

/**
 * 奥付情報クラス Object wrapper class of book information. <br><br>
 */
public class Copytext {

	public String copytext1;
	public String publisher1;
	public String first_edition_date1;
	public int count;

	public Copytext(String copytext1, String publisher1, String first_edition_date1, int count) {
		this.copytext1 = copytext1;
		this.publisher1 = publisher1;
		this.first_edition_date1 = first_edition_date1;
		this.count = count;
	}

}
