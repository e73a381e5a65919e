/*
 * Stores a catalogue of books and the people linked to them in a SQLite file under the app's files
 * directory, and builds Book, Person and Copytext lists from it. openDatabase creates or reopens
 * the file and caches the handle in the db field. The list and lookup methods open that handle,
 * query person_list (one row per book and person pair) and the card_info description table, then
 * close it, so the next openDatabase call reopens the file. loadPersonData refills person_list
 * from a CSV file, and putWhatsNew and putDescription each add one row through a handle the caller
 * passes in. The context and descriptionLevel are static, so every instance shares the values set
 * last.
 */
package info.lantador.bookviewer.pro;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.util.Log;

import au.com.bytecode.opencsv.CSVReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class DatabaseHelper {
	public static final String DB_NAME = "person_db4";
	public static final String TABLE_NAME = "person_list";
	public static final String TABLE_NAME2 = "card_info";
	public static final String TABLE_NAME3 = "author_info";
	private SQLiteDatabase db = null;
	/**
	 * Static, so each new DatabaseHelper overwrites the context used by all instances for locating
	 * the database file.
	 */
	private static Context mAppContext = null;
	/**
	 * Filled in by openDatabase on every call; it stays empty until the first open.
	 */
	private static String DB_DIRECTORY = "";
	/**
	 * Any value above zero makes the book list builders run one extra card_info query per book to
	 * fetch its description; zero or below leaves descriptions empty.
	 */
	private static int descriptionLevel = 1;
	/**
	 * One row per pairing of a book and a person, so a book with an author and a translator has
	 * two rows sharing a bookid. text_size and xhtml_size are the only integer columns besides
	 * _id.
	 */
	private static final String CREATE_TABLE =
		"create table if not exists " + TABLE_NAME + "(" + 
		"_id integer primary key autoincrement,  bookid text not null, title text, title_yomi text, title_sort text, subtitle text, subtitle_yomi text, original_title text, first_appearance text,"+
		" ndc text, mojitype text, publish_date text, last_update text, url_appendix text,"+
		" personid text, lastname text, firstname text, lastname_yomi text, firstname_yomi text,"+
		" lastname_sort text, firstname_sort text, lastname_romaji text, firstname_romaji text, character text,"+
		" birthday text, death_date text,"+
		" copytext1 text, publisher1 text, first_edition_date1 text,"+
		" input_by text, proof_reader text, url_text text, url_xhtml text, text_size integer, xhtml_size integer);";
	/**
	 * bookid is not unique here; readers take only the first matching row's description.
	 */
	private static final String CREATE_TABLE2 =
		"create table if not exists " + TABLE_NAME2 + "(" + 
		"_id integer primary key autoincrement,  bookid text not null, description text, summary text);";
	private static final String CREATE_TABLE3 =
		"create table if not exists " + TABLE_NAME3 + "(" + 
		"_id integer primary key autoincrement,  personid text not null, summary text);";
	/**
	 * Stores the context statically, replacing any context set by an earlier instance.
	 */
	public DatabaseHelper(Context context) {
		mAppContext = context;
	}
	public void setDescriptionLevel(int val) {
		descriptionLevel = val;
	}
	public SQLiteDatabase openDatabase() throws SQLException {
		// The directory is recomputed before the cache check, so it is set even when the cached
		// handle is returned.
		DB_DIRECTORY = mAppContext.getFilesDir().getAbsolutePath() + "/";
		// Returns the cached handle while it is open; the list methods close it after use, which
		// sends the next call down the reopen path.
		if(db != null && db.isOpen()) return db;
		File fd = new File(DB_DIRECTORY + DB_NAME);
		// For an existing file, only card_info and author_info are created if absent; person_list
		// and all indexes are expected to exist from the first creation.
		if(fd.exists()) {
			db = SQLiteDatabase.openDatabase(DB_DIRECTORY + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
			db.execSQL(CREATE_TABLE2);
			db.execSQL(CREATE_TABLE3);
		} else {
			// A fresh file gets all three tables and the five indexes.
			db = SQLiteDatabase.openOrCreateDatabase(DB_DIRECTORY + DB_NAME, null);
			db.execSQL(CREATE_TABLE);
			db.execSQL(CREATE_TABLE2);
			db.execSQL(CREATE_TABLE3);
			// These statements have no "if not exists", which is why they run only in the branch
			// where the file was just created.
			db.execSQL("create index bookididx on "+ TABLE_NAME +"(bookid);");
			db.execSQL("create index personididx on "+ TABLE_NAME +"(personid);");
			db.execSQL("create index publisher1idx on "+ TABLE_NAME +"(publisher1);");
			db.execSQL("create index cardinfoidx on "+ TABLE_NAME2 +"(bookid);");
			db.execSQL("create index authorinfoidx on "+ TABLE_NAME3 +"(personid);");
		}
		return db;
	}
	/**
	 * Replaces person_list with the rows of the CSV file at a fixed path under the data directory
	 * and returns true only if every row was inserted and committed. Returns false if the file is
	 * missing or an IOException occurs.
	 */
	boolean loadPersonData(final SQLiteDatabase db) {
		boolean isSuccess = false;
		try {
			String filename = BookViewerActivity.getDataPath() + "/list_person_all_extended_utf8/list_person_all_extended_utf8.csv";
			File csvfile = new File(filename);
			// A missing file leaves the existing table contents untouched.
			if(!csvfile.exists()) return false;
			// The delete runs before beginTransaction, so it stays in effect even if the import
			// below rolls back, leaving the table empty.
			db.delete(TABLE_NAME, null, null);
			FileInputStream stream = new FileInputStream(csvfile) ;
			CSVReader reader = new CSVReader(new InputStreamReader(stream)); 
			// One transaction for all inserts keeps the bulk load from committing row by row.
			db.beginTransaction();
			try {
				int c = 0;
				int pos_bookid = 0, pos_title = 0, pos_title_yomi = 0, pos_title_sort = 0, pos_subtitle = 0, pos_subtitle_yomi = 0, pos_original_title = 0, pos_first_appearance = 0; 
				int pos_ndc = 0, pos_mojitype = 0, pos_publish_date = 0, pos_last_update = 0, pos_url_appendix =0;
				int pos_personid = 0, pos_lastname = 0, pos_firstname = 0, pos_lastname_yomi =0, pos_firstname_yomi = 0;
				int pos_lastname_sort = 0, pos_firstname_sort = 0, pos_lastname_romaji = 0, pos_firstname_romaji = 0, pos_character = 0;
				int pos_birthday = 0, pos_death_date = 0;
				int pos_copytext1 = 0, pos_publisher1 = 0, pos_first_edition_date1 = 0;
				int pos_input_by = 0, pos_proof_reader = 0, pos_url_text = 0, pos_url_xhtml = 0;
				int pos_text_size = 0, pos_xhtml_size = 0;
				// Column positions are looked up once per load and reused for every CSV line.
				DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, TABLE_NAME);
				pos_bookid = ih.getColumnIndex("bookid");
				pos_title = ih.getColumnIndex("title");
				pos_title_yomi = ih.getColumnIndex("title_yomi");
				pos_title_sort = ih.getColumnIndex("title_sort");
				pos_subtitle = ih.getColumnIndex("subtitle");
				pos_subtitle_yomi = ih.getColumnIndex("subtitle_yomi");
				pos_original_title = ih.getColumnIndex("original_title");
				pos_first_appearance = ih.getColumnIndex("first_appearance");
				pos_ndc = ih.getColumnIndex("ndc");
				pos_mojitype = ih.getColumnIndex("mojitype");
				pos_publish_date = ih.getColumnIndex("publish_date");
				pos_last_update = ih.getColumnIndex("last_update");
				pos_url_appendix = ih.getColumnIndex("url_appendix");
				pos_personid = ih.getColumnIndex("personid");
				pos_lastname = ih.getColumnIndex("lastname");
				pos_firstname = ih.getColumnIndex("firstname");
				pos_lastname_yomi =ih.getColumnIndex("lastname_yomi");
				pos_firstname_yomi = ih.getColumnIndex("firstname_yomi");
				pos_lastname_sort = ih.getColumnIndex("lastname_sort");
				pos_firstname_sort = ih.getColumnIndex("firstname_sort");
				pos_lastname_romaji = ih.getColumnIndex("lastname_romaji");
				pos_firstname_romaji = ih.getColumnIndex("firstname_romaji");
				pos_character = ih.getColumnIndex("character");
				pos_birthday = ih.getColumnIndex("birthday");
				pos_death_date = ih.getColumnIndex("death_date");
				pos_copytext1 = ih.getColumnIndex("copytext1");
				pos_publisher1 = ih.getColumnIndex("publisher1");
				pos_first_edition_date1 = ih.getColumnIndex("first_edition_date1");
				pos_input_by = ih.getColumnIndex("input_by");
				pos_proof_reader = ih.getColumnIndex("proof_reader");
				pos_url_text = ih.getColumnIndex("url_text");
				pos_url_xhtml = ih.getColumnIndex("url_xhtml");
				pos_text_size = ih.getColumnIndex("text_size");
				pos_xhtml_size = ih.getColumnIndex("xhtml_size");
				// The counter c counts every line read, the header included, so c > 0 skips only
				// the first line.
				while(true) {
					String [] nextLine = reader.readNext();
					if(nextLine == null) break;
					// the first line is the header
					if(c > 0) {
						ih.prepareForInsert();
						ih.bind(pos_bookid, nextLine[0]);
						ih.bind(pos_title, nextLine[1]);
						ih.bind(pos_title_yomi, nextLine[2]);
						ih.bind(pos_title_sort, nextLine[3]);
						ih.bind(pos_subtitle, nextLine[4]);
						ih.bind(pos_subtitle_yomi, nextLine[5]);
						ih.bind(pos_original_title, nextLine[6]);
						ih.bind(pos_first_appearance, nextLine[7]);
						ih.bind(pos_ndc, nextLine[8]);
						ih.bind(pos_mojitype, nextLine[9]);
						// column 10 is not stored
						ih.bind(pos_publish_date, nextLine[11]);
						ih.bind(pos_last_update, nextLine[12]);
						ih.bind(pos_url_appendix, nextLine[13]);
						ih.bind(pos_personid, nextLine[14]);
						ih.bind(pos_lastname, nextLine[15]);
						ih.bind(pos_firstname, nextLine[16]);
						ih.bind(pos_lastname_yomi, nextLine[17]);
						ih.bind(pos_firstname_yomi, nextLine[18]);
						ih.bind(pos_lastname_sort, nextLine[19]);
						ih.bind(pos_firstname_sort, nextLine[20]);
						ih.bind(pos_lastname_romaji, nextLine[21]);
						ih.bind(pos_firstname_romaji, nextLine[22]);
						ih.bind(pos_character, nextLine[23]);
						ih.bind(pos_birthday, nextLine[24]);
						ih.bind(pos_death_date, nextLine[25]);
						String tmp1, tmp2;
						tmp1 = nextLine[27].replace("　", " " ); tmp1 = tmp1.trim();
						ih.bind(pos_copytext1, tmp1);
						tmp2 = nextLine[28].replace("　", " " ); tmp2 = tmp2.trim();
						ih.bind(pos_publisher1, tmp2);
						// CSV fields 30 to 42 and 46 to 49 are not stored; fields 43, 44, 45 and
						// 50 fill input_by, proof_reader and the two URL columns.
						ih.bind(pos_first_edition_date1, nextLine[29]);
						ih.bind(pos_input_by, nextLine[43]);
						ih.bind(pos_proof_reader, nextLine[44]);
						// Every line must have at least 51 fields; a shorter one throws
						// ArrayIndexOutOfBoundsException, which is not caught here, so the finally
						// block rolls the import back and the exception reaches the caller.
						String xhtmlpath = nextLine[50].trim();
						String textpath = nextLine[45].trim();
						// without any text link, take an epub link from the card (never on the UI thread)
						boolean isUI = Thread.currentThread().equals(Looper.getMainLooper().getThread());
						// The card lookup happens only when both paths are empty after trimming;
						// its url_text is used only when it ends with ".epub", otherwise textpath
						// stays empty.
						if( textpath.length() == 0 && xhtmlpath.length() == 0 && !isUI) {
							Map<String, String> map = CardHelper.readCardInfo(nextLine[13]);
							String tmp = map.get("url_text");
							if(tmp != null && tmp.endsWith(".epub")) textpath = tmp.trim();
						}
						ih.bind(pos_url_text, textpath);
						ih.bind(pos_url_xhtml, xhtmlpath);
						// Sizes start at zero for every imported row; this method never computes
						// them.
						ih.bind(pos_text_size, 0);
						ih.bind(pos_xhtml_size, 0);
						// insert the row into the table
						ih.execute();
					}
					c++;
				}
				// Reached only after the last line is read, so a partial import is never
				// committed.
				db.setTransactionSuccessful();
				isSuccess = true;
			} finally {
				// Rolls back unless setTransactionSuccessful ran; reader.close() follows, so its
				// IOException would come after the rollback.
				db.endTransaction();
				reader.close();
			}
		} catch (IOException e) {
			isSuccess = false;
			Log.e("error", e.getMessage(), e) ;
		}
		return isSuccess;
	}
	/**
	 * Returns one Book per id in a comma separated list, in list order, built from that book's row
	 * whose character is the 著者 value. Ids with no such row are skipped.
	 */
	public ArrayList<Book> makeBookListById(final String idlist) {
		ArrayList<Book> result_list = new ArrayList<Book>();
		result_list.clear();
		SQLiteDatabase db2 = openDatabase();
		// Pieces are not trimmed, so "12, 34" looks up "12" and " 34", and the second matches
		// nothing.
		String bookiddata[] = idlist.split(",");
		for (int c=0; c<bookiddata.length; c++) {
			String bookid = bookiddata[c];
			// Matching on the 著者 character gives at most the first such row per book, so other
			// people linked to the book are ignored.
			String query_arg[] = {bookid, "著者"};
			Cursor cursor = db2.query(false, TABLE_NAME,
				new String[] {"bookid", "title", "title_yomi", "subtitle", "subtitle_yomi", "ndc", "mojitype",
				"publish_date", "last_update", "url_appendix", "personid", "lastname", "firstname", "character",
				"url_text", "url_xhtml", "copytext1", "publisher1", "first_edition_date1", "text_size", "xhtml_size"},
				"bookid=? and character=?",
				query_arg, null, null, null, null
			);
			if(cursor.moveToFirst()) {
				String description="";
				String bookid2 = cursor.getString(0);
				String title = cursor.getString(1);
				String title_yomi = cursor.getString(2);
				String subtitle = cursor.getString(3);
				String subtitle_yomi = cursor.getString(4);
				String ndc = cursor.getString(5);
				String mojitype = cursor.getString(6);
				String publish_date = cursor.getString(7);
				String last_update = cursor.getString(8);
				String url_appendix = cursor.getString(9);
				String personid = cursor.getString(10);
				String lastname = cursor.getString(11);
				String firstname = cursor.getString(12);
				String character = cursor.getString(13);
				String url_text = cursor.getString(14);
				String url_xhtml = cursor.getString(15);
				String copytext1 = cursor.getString(16);
				String publisher1 = cursor.getString(17);
				String first_edition_date1 = cursor.getString(18);
				int text_size = cursor.getInt(19);
				int xhtml_size = cursor.getInt(20);
				// With the description level above zero, the first card_info row for the id
				// supplies the description; otherwise it stays an empty string.
				if(DatabaseHelper.descriptionLevel > 0) {
					String query_arg2[] = {bookid};
					Cursor cursor2 = db2.query(false, TABLE_NAME2,
						new String[] {"bookid", "description", "summary"},
						"bookid=?",
						query_arg2, null, null, null, null
					);
					if(cursor2.moveToFirst()) description = cursor2.getString(1);
					cursor2.close();
				}
				// c+1 is the id's 1-based position in the input list, so skipped ids leave gaps:
				// for "5,9,7" with 9 missing, the books get 1 and 3.
				result_list.add( new Book(bookid2, title, title_yomi, subtitle, subtitle_yomi, ndc, mojitype,
					publish_date, last_update, url_appendix, 
					personid, lastname, firstname, character,
					url_text, url_xhtml, copytext1, publisher1,
					first_edition_date1, c+1, description, text_size, xhtml_size) );
			}
			cursor.close();
		}
		// db2 is the cached db field, so this close also closes the handle other methods would
		// reuse.
		db2.close();
		return result_list;
	}
	/**
	 * Builds a list of books with one Book per bookid, filtered by column: personid matches
	 * exactly; title matches title or full name in kanji or reading; publish_date matches a year
	 * or year and month; null means no filter; last_update returns the 50 newest rows; any other
	 * column name is matched with LIKE.
	 */
	public ArrayList<Book> makeBookList(String column, String query_string) {
		String previous_book_id = "";
		ArrayList<Book> result_list = new ArrayList<Book>();
		Book item = null;
		result_list.clear();
		SQLiteDatabase db2 = openDatabase();
		String qc = null;
		String[] query_arg = null;
		String sort = "title_sort,subtitle_yomi,bookid";
		String limit = null;
		if(column==null || column.compareTo("last_update") != 0) {
			if(column!=null && column.compareTo("personid") == 0) {
				qc = "personid=?";
				query_arg = new String[] {query_string};
			} else if(column!=null && column.compareTo("title") == 0) {
				// The same string is bound to all four LIKE placeholders, so any % or _ wildcards
				// must already be in query_string.
				String query_arg2[] = {query_string, query_string, query_string, query_string};
				query_arg = query_arg2;
				qc = "title like ? or title_yomi like ? or (lastname||firstname) like ? or (lastname_yomi||firstname_yomi) like ?";
			} else if(column!=null && column.compareTo("publish_date") == 0) {
				// "YYYY-MM" splits into a year and a month, both compared with strftime output; a
				// string with no hyphen matches on the year alone. Both sides compare as text, so
				// the month must be two digits, for example "03".
				String str2[] = query_string.split("-", 0);
				if(str2.length > 1) {
					query_arg = new String[] {str2[0], str2[1]};
					qc = "strftime('%Y',publish_date)=? and strftime('%m',publish_date)=?";
				} else {
					query_arg = new String[] {query_string};
					qc = "strftime('%Y',publish_date)=?";
				}
				sort = "publish_date desc,bookid";
			} else if(column==null) {
				// no filter
			} else {
				// The column name is put into the SQL text as given; only the value is bound.
				qc = column + " like ?";
				query_arg = new String[] {query_string};
			}
		} else {
			// This case applies no filter and caps the result at 50 rows, ordered newest first.
			sort = "publish_date desc,bookid";
			limit = "50";
		}
		Cursor cursor = db2.query(false, TABLE_NAME,
			new String[] {"bookid", "title", "title_yomi", "subtitle", "subtitle_yomi", "ndc", "mojitype",
			"publish_date", "last_update", "url_appendix", "personid", "lastname", "firstname", "character",
			"url_text", "url_xhtml", "copytext1", "publisher1", "first_edition_date1", "text_size", "xhtml_size"},
			 qc, query_arg, null, null, sort, limit
		);
		// The loop folds consecutive rows with the same bookid into one Book; the sort keys end
		// with bookid, which keeps equal bookids adjacent when the earlier keys are equal.
		boolean finished = cursor.moveToFirst();
		while(finished) {
			String description = "";
			String bookid = cursor.getString(0);
			String title = cursor.getString(1);
			String title_yomi = cursor.getString(2);
			String subtitle = cursor.getString(3);
			String subtitle_yomi = cursor.getString(4);
			String ndc = cursor.getString(5);
			String mojitype = cursor.getString(6);
			String publish_date = cursor.getString(7);
			String last_update = cursor.getString(8);
			String url_appendix = cursor.getString(9);
			String personid = cursor.getString(10);
			String lastname = cursor.getString(11);
			String firstname = cursor.getString(12);
			String character = cursor.getString(13);
			String url_text = cursor.getString(14);
			String url_xhtml = cursor.getString(15);
			String copytext1 = cursor.getString(16);
			String publisher1 = cursor.getString(17);
			String first_edition_date1 = cursor.getString(18);
			int text_size = cursor.getInt(19);
			int xhtml_size = cursor.getInt(20);
			// With the description level above zero, this runs one extra query for every row, not
			// once per book.
			if(DatabaseHelper.descriptionLevel > 0) {
				String query_arg2[] = {bookid};
				Cursor cursor2 = db2.query(false, TABLE_NAME2,
					new String[] {"bookid", "description", "summary"},
					"bookid=?",
					query_arg2, null, null, null, null
				);
				if(cursor2.moveToFirst()) description = cursor2.getString(1);
				cursor2.close();
			}
			// A new bookid flushes the previous Book into the list and starts a new one from this
			// row, whatever its character.
			if(bookid.compareTo(previous_book_id) != 0) {
				if(item != null) result_list.add(item);
				item = new Book(bookid, title, title_yomi, subtitle, subtitle_yomi, ndc, mojitype,
					publish_date, last_update, url_appendix,
					personid, lastname, firstname, character,
					url_text, url_xhtml, copytext1, publisher1,
					first_edition_date1, 0, description, text_size, xhtml_size);
			} else if(character.compareTo("著者")==0) {
				// A later row for the same book whose character is the 著者 value replaces the
				// person fields, unless the held Book already has that character. Example: rows
				// for one book come as translator, then 著者; the Book ends up carrying the 著者 row's
				// name and personid, with the book fields kept from the first row.
				if(item != null && item.character.compareTo("著者") != 0)
					item = new Book(item.bookid, item.title, item.title_yomi, item.subtitle, item.subtitle_yomi, item.ndc, item.mojitype,
						item.publish_date, item.last_update, item.url_appendix,
						personid, lastname, firstname, character,
						item.url_text, item.url_xhtml, item.copytext1, item.publisher1,
						item.first_edition_date1, 0, description, item.text_size, item.xhtml_size);
			}
			// previous_book_id starts as "", so the first row always starts a new Book.
			previous_book_id = bookid;
			finished = cursor.moveToNext();
		}
		cursor.close();
		db2.close();
		// The last Book is held back by the loop and has to be added once rows run out.
		if(item != null) result_list.add(item);
		return result_list;
	}
	/**
	 * Lists distinct people from person_list sorted by their sort keys, with a header Person
	 * placed before each new first character of lastname_sort. count is the number of person_list
	 * rows with that lastname and firstname, which is how many book and role rows carry the name.
	 */
	public ArrayList<Person> makePersonList(String column, String query_string) {
		ArrayList<Person> result_list = new ArrayList<Person>();
		String[] query_arg = null;
		String qc = null;
		String initial = "";
		result_list.clear();
		SQLiteDatabase db2 = openDatabase();
		if(column!=null) {
			String query_arg2[] = {query_string};
			query_arg = query_arg2;
			qc = column + " like ?";
		}
		// Grouping is on lastname and firstname only; the other plain columns in each group take
		// their values from one of the group's rows, as SQLite does for non-aggregated columns.
		Cursor cursor = db2.query(false, TABLE_NAME,
			new String[] {"lastname", "firstname", "lastname_yomi", "firstname_yomi", "lastname_romaji", "firstname_romaji",
			"personid", "lastname_sort", "birthday", "death_date", "count(*)"},
			qc, query_arg, "lastname,firstname", null, "lastname_sort,firstname_sort", null
		);
		boolean finished = cursor.moveToFirst();
		while(finished) {
			String lastname = cursor.getString(0);
			String firstname = cursor.getString(1);
			String lastname_yomi = cursor.getString(2);
			String firstname_yomi = cursor.getString(3);
			String lastname_romaji = cursor.getString(4);
			String firstname_romaji = cursor.getString(5);
			String personid = cursor.getString(6);
			String lastname_sort = cursor.getString(7);
			String birthday = cursor.getString(8);
			String death_date = cursor.getString(9);
			int count = cursor.getInt(10);
			// Rows with an empty lastname_sort get no header and do not change the current
			// initial.
			if(lastname_sort.length()>0 && initial.compareTo(lastname_sort.substring(0,1))!=0) {
				initial = lastname_sort.substring(0,1);
				// A header row has the initial in the lastname and lastname_yomi positions, every
				// other field empty, and count 0. Example: sort keys starting with "A", "A", then
				// "B" yield header A, two people, header B, one person.
				result_list.add( new Person( "", initial, "", initial, "", "", "", "", "", "", 0 ) );
			}
			result_list.add( new Person(personid, lastname, firstname, lastname_yomi, firstname_yomi,
				lastname_romaji, firstname_romaji, "", birthday, death_date, count) );
			finished = cursor.moveToNext();
		}
		cursor.close();
		db2.close();
		return result_list;
	}
	/**
	 * Returns one Person per person_list row for the book, so the same person appears twice if
	 * linked in two roles. The character text orders the rows in descending order, and counts are
	 * left at 0.
	 */
	public ArrayList<Person> getPersons(String bookid) {
		ArrayList<Person> result_list = new ArrayList<Person>();
		result_list.clear();
		SQLiteDatabase db2 = openDatabase();
		String query_arg[] = {bookid};
		Cursor cursor = db2.query(false, TABLE_NAME,
			new String[] {"lastname", "firstname", "lastname_yomi", "firstname_yomi", "lastname_romaji", "firstname_romaji",
			"personid", "lastname_sort", "character", "birthday", "death_date"},
			"bookid=?",
			query_arg, null, null, "character desc", null
		);
		boolean finished = cursor.moveToFirst();
		while(finished) {
			String lastname = cursor.getString(0);
			String firstname = cursor.getString(1);
			String lastname_yomi = cursor.getString(2);
			String firstname_yomi = cursor.getString(3);
			String lastname_romaji = cursor.getString(4);
			String firstname_romaji = cursor.getString(5);
			String personid = cursor.getString(6);
			String lastname_sort = cursor.getString(7);
			String character = cursor.getString(8);
			String birthday = cursor.getString(9);
			String death_date = cursor.getString(10);
			result_list.add( new Person( personid, lastname, firstname, lastname_yomi,
				firstname_yomi, lastname_romaji, firstname_romaji, character, birthday, death_date, 0));
			finished = cursor.moveToNext();
		}
		cursor.close();
		db2.close();
		return result_list;
	}
	/**
	 * Lists each distinct pair of copytext1 and publisher1 with the number of person_list rows
	 * carrying it, ordered by publisher and then copy text. Rows can be filtered with LIKE on any
	 * named column, with query_string bound as the pattern.
	 */
	public ArrayList<Copytext> makeCopytextList(String column, String query_string) {
		ArrayList<Copytext> result_list = new ArrayList<Copytext>();
		result_list.clear();
		SQLiteDatabase db2 = openDatabase();
		String qc = null;
		String[] query_arg = null;
		if(column!=null) {
			String query_arg2[] = {query_string};
			query_arg = query_arg2;
			qc = column + " like ?";
		}
		// Since person_list has a row per book and person, count is the number of such rows, so a
		// book with two people adds 2.
		Cursor cursor = db2.query(true, TABLE_NAME,
			new String[] {"copytext1", "publisher1", "count(*)"},
			qc, query_arg, "copytext1,publisher1", null, "publisher1,copytext1", null
		);
		boolean finished = cursor.moveToFirst();
		while(finished) {
			String copytext1 = cursor.getString(0);
			String publisher1 = cursor.getString(1);
			int count = cursor.getInt(2);
			result_list.add( new Copytext(copytext1, publisher1, "", count));
			finished = cursor.moveToNext();
		}
		cursor.close();
		db2.close();
		return result_list;
	}
	/**
	 * Returns each distinct publisher1 value in sorted order.
	 */
	public ArrayList<String> makePublisherList() {
		ArrayList<String> result_list = new ArrayList<String>();
		SQLiteDatabase db2 = openDatabase();
		Cursor cursor = db2.query(true, TABLE_NAME,
			new String[] {"publisher1", "count(*)"},
			"publisher1 is not null", null, "publisher1", null, "publisher1", null
		);
		boolean finished = cursor.moveToFirst();
		while(finished) {
			String publisher1 = cursor.getString(0);
			int count = cursor.getInt(1);
			// The SQL filter drops only NULL, so empty publisher strings are removed here.
			if(publisher1.length()>0) result_list.add( publisher1 );
			finished = cursor.moveToNext();
		}
		cursor.close();
		db2.close();
		return result_list;
	}
	/**
	 * Inserts a single person_list row from the given values in its own transaction and returns
	 * true once it commits. Any insert exception propagates after the rollback in the finally
	 * block.
	 */
	boolean putWhatsNew(final SQLiteDatabase db, final String personid, final String bookid, final String title, final String title_yomi,
	final String mojitype, final String publish_date, final String ndc, final String lastname, final String firstname, final String character,
	final String url_text, final String url_xhtml, final String copytext1, final String publisher1, final String first_edition_date1,
	final String lastname_yomi, final String firstname_yomi, final int text_size, final int xhtml_size) {
		db.beginTransaction();
		try {
			int pos_bookid = 0, pos_title = 0, pos_title_yomi = 0, pos_title_sort = 0, pos_subtitle = 0, pos_subtitle_yomi = 0, pos_original_title = 0, pos_first_appearance = 0; 
			int pos_ndc = 0, pos_mojitype = 0, pos_publish_date = 0, pos_last_update = 0, pos_url_appendix =0;
			int pos_personid = 0, pos_lastname = 0, pos_firstname = 0, pos_lastname_yomi =0, pos_firstname_yomi = 0;
			int pos_lastname_sort = 0, pos_firstname_sort = 0, pos_lastname_romaji = 0, pos_firstname_romaji = 0, pos_character = 0;
			int pos_birthday = 0, pos_death_date = 0;
			int pos_copytext1 = 0, pos_publisher1 = 0, pos_first_edition_date1 = 0;
			int pos_input_by = 0, pos_proof_reader = 0, pos_url_text = 0, pos_url_xhtml = 0;
			int pos_text_size = 0, pos_xhtml_size = 0;
			DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, TABLE_NAME);
			pos_bookid = ih.getColumnIndex("bookid");
			pos_title = ih.getColumnIndex("title");
			pos_title_yomi = ih.getColumnIndex("title_yomi");
			pos_title_sort = ih.getColumnIndex("title_sort");
			pos_subtitle = ih.getColumnIndex("subtitle");
			pos_subtitle_yomi = ih.getColumnIndex("subtitle_yomi");
			pos_original_title = ih.getColumnIndex("original_title");
			pos_first_appearance = ih.getColumnIndex("first_appearance");
			pos_ndc = ih.getColumnIndex("ndc");
			pos_mojitype = ih.getColumnIndex("mojitype");
			pos_publish_date = ih.getColumnIndex("publish_date");
			pos_last_update = ih.getColumnIndex("last_update");
			pos_url_appendix = ih.getColumnIndex("url_appendix");
			pos_personid = ih.getColumnIndex("personid");
			pos_lastname = ih.getColumnIndex("lastname");
			pos_firstname = ih.getColumnIndex("firstname");
			pos_lastname_yomi =ih.getColumnIndex("lastname_yomi");
			pos_firstname_yomi = ih.getColumnIndex("firstname_yomi");
			pos_lastname_sort = ih.getColumnIndex("lastname_sort");
			pos_firstname_sort = ih.getColumnIndex("firstname_sort");
			pos_lastname_romaji = ih.getColumnIndex("lastname_romaji");
			pos_firstname_romaji = ih.getColumnIndex("firstname_romaji");
			pos_character = ih.getColumnIndex("character");
			pos_birthday = ih.getColumnIndex("birthday");
			pos_death_date = ih.getColumnIndex("death_date");
			pos_copytext1 = ih.getColumnIndex("copytext1");
			pos_publisher1 = ih.getColumnIndex("publisher1");
			pos_first_edition_date1 = ih.getColumnIndex("first_edition_date1");
			pos_input_by = ih.getColumnIndex("input_by");
			pos_proof_reader = ih.getColumnIndex("proof_reader");
			pos_url_text = ih.getColumnIndex("url_text");
			pos_url_xhtml = ih.getColumnIndex("url_xhtml");
			pos_text_size = ih.getColumnIndex("text_size");
			pos_xhtml_size = ih.getColumnIndex("xhtml_size");
			ih.prepareForInsert();
			ih.bind(pos_bookid, bookid);
			ih.bind(pos_title, title);
			ih.bind(pos_title_yomi, title_yomi);
			// Fields this method has no value for are stored as empty strings rather than NULL.
			ih.bind(pos_title_sort, "");
			ih.bind(pos_subtitle, "");
			ih.bind(pos_subtitle_yomi, "");
			ih.bind(pos_original_title, "");
			ih.bind(pos_first_appearance, "");
			ih.bind(pos_ndc, ndc);
			ih.bind(pos_mojitype, mojitype);
			// publish_date fills both publish_date and last_update, and the url_xhtml argument is
			// stored in url_appendix while the url_xhtml column gets an empty string.
			ih.bind(pos_publish_date, publish_date);
			ih.bind(pos_last_update, publish_date);
			ih.bind(pos_url_appendix, url_xhtml);
			ih.bind(pos_personid, personid);
			ih.bind(pos_lastname, lastname);
			ih.bind(pos_firstname, firstname);
			ih.bind(pos_lastname_yomi, lastname_yomi);
			ih.bind(pos_firstname_yomi, firstname_yomi);
			// The sort columns take the reading values, so makePersonList orders these people by
			// reading.
			ih.bind(pos_lastname_sort, lastname_yomi);
			ih.bind(pos_firstname_sort, firstname_yomi);
			ih.bind(pos_lastname_romaji, "");
			ih.bind(pos_firstname_romaji, "");
			ih.bind(pos_character, character);
			ih.bind(pos_birthday, "");
			ih.bind(pos_death_date, "");
			ih.bind(pos_copytext1, copytext1);
			ih.bind(pos_publisher1, publisher1);
			ih.bind(pos_first_edition_date1, first_edition_date1);
			ih.bind(pos_input_by, "");
			ih.bind(pos_proof_reader, "");
			ih.bind(pos_url_text, url_text);
			ih.bind(pos_url_xhtml, "");
			ih.bind(pos_text_size, text_size);
			ih.bind(pos_xhtml_size, xhtml_size);
			// insert the row into the table
			ih.execute();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return true;
	}
	/**
	 * Adds one card_info row with the description and an empty summary in its own transaction. It
	 * does not check for an existing row for the bookid; isexistsDescription can be used first.
	 */
	boolean putDescription(final SQLiteDatabase db, final String bookid, final String description) {
		db.beginTransaction();
		try {
			DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, TABLE_NAME2);
			int pos_bookid = ih.getColumnIndex("bookid");
			int pos_description = ih.getColumnIndex("description");
			int pos_summary = ih.getColumnIndex("summary");
			ih.prepareForInsert();
			ih.bind(pos_bookid, bookid);
			ih.bind(pos_description, description);
			ih.bind(pos_summary, "");
			// insert the row into the table
			ih.execute();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return false;
	}
	/**
	 * True when person_list has at least one row for the bookid, for any person or role.
	 */
	public boolean isexists(String bookid) {
		boolean isExists = false;
		SQLiteDatabase db2 = openDatabase();
		String query_arg[] = {bookid};
		Cursor cursor = db2.query(false, TABLE_NAME,
			new String[] {"bookid"},
			"bookid=?",
			query_arg, null, null, null, null
		);
		if(cursor.moveToFirst()) {
			String bookid2 = cursor.getString(0);
			isExists = true;
		}
		cursor.close();
		db2.close();
		return isExists;
	}
	/**
	 * True when card_info already has a description row for the bookid.
	 */
	public boolean isexistsDescription(String bookid) {
		boolean isExists = false;
		SQLiteDatabase db2 = openDatabase();
		String query_arg[] = {bookid};
		Cursor cursor = db2.query(false, TABLE_NAME2,
			new String[] {"bookid"},
			"bookid=?",
			query_arg, null, null, null, null
		);
		if(cursor.moveToFirst()) {
			String bookid2 = cursor.getString(0);
			isExists = true;
		}
		cursor.close();
		db2.close();
		return isExists;
	}
	/**
	 * Returns the greatest publish_date, compared as text. An aggregate query always yields one
	 * row, so on an empty table the result is null rather than "".
	 */
	public String getLastPublished() {
		String lastdate = "";
		SQLiteDatabase db2 = openDatabase();
		Cursor cursor = db2.query(
			false,
			TABLE_NAME,
			new String[] {"max(publish_date)"},
			null, null, null, null, null, null);
		if(cursor.moveToFirst()) {
			String bookid2 = cursor.getString(0);
			lastdate = bookid2;
		}
		cursor.close();
		db2.close();
		return lastdate;
	}
	/**
	 * Returns url_appendix of every person_list row with publish_date at or after updateDate,
	 * compared as text. A book with several people yields its value once per row.
	 */
	public List<String> getNewCards(String updateDate) {
		List<String> allPaths = new ArrayList<String>();
		SQLiteDatabase db2 = openDatabase();
		String fields[] = {"url_appendix"};
		String query_arg[] = {updateDate};
		Cursor cursor = db2.query(false, TABLE_NAME,
			fields,
			"publish_date >= ?",
			query_arg,
			null, null, null, null
		);
		boolean finished = cursor.moveToFirst();
		while(finished) {
			String url = cursor.getString(0);
			allPaths.add(url);
			finished = cursor.moveToNext();
		}
		cursor.close();
		db2.close();
		return allPaths;
	}
}
