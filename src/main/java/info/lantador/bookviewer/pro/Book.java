/*
 * Immutable holder for one book's catalogue fields: ids, titles and their readings,
 * classification, dates, author names, download URLs, rank, filtering text, publisher, description
 * and the two sizes. The constructor copies each of its twenty-three arguments into a final field,
 * and nothing else changes them afterwards.
 */
package info.lantador.bookviewer.pro;

public class Book {
	public final String bookid;
	public final String title;
	public final String title_yomi;
	public final String subtitle;
	public final String subtitle_yomi;
	public final String ndc;
	public final String mojitype;
	public final String publish_date;
	public final String last_update;
	public final String url_appendix;
	public final String personid;
	public final String lastname;
	public final String firstname;
	public final String character;
	public final String url_text;
	public final String url_xhtml;
	public final int rank;
	public final String copytext1; //フィルタリング用のテキスト
	public final String publisher1;
	public final String first_edition_date1;
	public final String description;
	public final int text_size;
	public final int xhtml_size;
	
	/**
	 * The arguments are positional and follow a different order from the field declarations.
	 * tmp_rank comes after tmp_first_edition_date1 rather than after tmp_url_xhtml. Callers must
	 * match this exact parameter order, since most neighbouring parameters are Strings and a swap
	 * would still compile.
	 */
	public Book(
		String tmp_bookid,
		String tmp_title,
		String tmp_title_yomi,
		String tmp_subtitle,
		String tmp_subtitle_yomi,
		String tmp_ndc,
		String tmp_mojitype,
		String tmp_publish_date,
		String tmp_last_update,
		String tmp_url_appendix,
		String tmp_personid,
		String tmp_lastname,
		String tmp_firstname,
		String tmp_character,
		String tmp_url_text, 
		String tmp_url_xhtml, 
		String tmp_copytext1,
		String tmp_publisher1,
		String tmp_first_edition_date1,
		int tmp_rank,
		String tmp_description,
		int tmp_text_size,
		int tmp_xhtml_size ) {
		bookid = tmp_bookid;
		title = tmp_title;
		title_yomi = tmp_title_yomi;
		subtitle = tmp_subtitle;
		subtitle_yomi = tmp_subtitle_yomi;
		ndc = tmp_ndc;
		mojitype= tmp_mojitype;
		publish_date = tmp_publish_date;
		last_update = tmp_last_update;
		url_appendix = tmp_url_appendix;
		personid = tmp_personid;
		lastname = tmp_lastname;
		firstname = tmp_firstname;
		character = tmp_character;
		url_text = tmp_url_text;
		url_xhtml= tmp_url_xhtml;
		rank = tmp_rank;
		copytext1 = tmp_copytext1;
		publisher1 = tmp_publisher1;
		first_edition_date1 = tmp_first_edition_date1;
		description = tmp_description;
		text_size = tmp_text_size;
		xhtml_size = tmp_xhtml_size;
	}
}
