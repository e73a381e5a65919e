/*
 * Runs the catalogue jobs that fetch from the web (updating the book list from the zip or from the
 * CSV, new arrivals and the access ranking) against WebStandIn, then checks their effect on the
 * database with raw SQL. A job is started by tapping its row and, where a confirmation appears,
 * answering it with Catalogue.yes. The work runs off the main thread, so each test polls with
 * Catalogue.waitFor until a toast or a query result shows that the job has finished. Setting the
 * DBSource preference to "1" makes an update read the CSV instead of the prebuilt zip.
 */
package info.lantador.bookviewer.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The catalogue's jobs that fetch from the web, against the web stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueWebTest {

    /**
     * Returns the first column of the first row as a string, or null when the query yields no
     * rows; the database is opened for each call and closed in finally even if the query throws.
     */
    static String query(String sql, String... args) {
        SQLiteDatabase db = BookViewerActivity.getSQLiteOpenHelper().openDatabase();
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    /**
     * commit writes synchronously, so the setting is already in place when the next tap reads it.
     */
    static void dbSource(Context context, String source) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("DBSource", source).commit();
    }

    @Test
    public void updateFromThePrebuiltDatabase() throws Exception {
        BookViewerActivity activity = Catalogue.startOnCatalogue();
        // No prebuilt database is installed in this test, so the person list starts empty and the
        // update has to fill it.
        assertEquals("0", query("select count(*) from person_list"));
        Catalogue.tap(activity, "Update book list");
        Catalogue.yes();
        Catalogue.waitFor(() -> "Book list updated".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("4", query("select count(*) from person_list"));
        // The downloaded zip does not remain in the data folder once it has been unpacked.
        assertFalse(new File(BookViewerActivity.getDataPath(), "person_db4.zip").exists());

        // The publishers cached from the empty list at the first start are read again.
        BookViewerActivity restarted = Catalogue.startOnCatalogue();
        // Catalogue.row throws when no row starts with the text, so these taps are themselves the
        // check that the publishers were read again.
        Catalogue.tap(restarted, "By publisher");
        Catalogue.tap(restarted, "新潮社");
    }

    @Test
    public void updateFromTheCsvImportsRowsAndFetchesNewDescriptions() throws Exception {
        Catalogue.installPrebuiltDatabase();
        BookViewerActivity activity = Catalogue.startOnCatalogue();
        dbSource(activity, "1");
        Catalogue.tap(activity, "Update book list");
        Catalogue.yes();
        // Both conditions are awaited: the person count goes from 4 to 5 once the CSV rows are in,
        // and the toast marks the end of the job.
        Catalogue.waitFor(() -> "5".equals(query("select count(*) from person_list")) && "Book list updated".equals(ShadowToast.getTextOfLatestToast()));
        // A quoted comma stays in its field; a row without links takes the ePub link of its card.
        assertEquals("富嶽百景・走れメロス, 他八篇", query("select copytext1 from person_list where bookid='001567'"));
        assertEquals("https://www.aozora.gr.jp/cards/000081/files/456_ginga.epub", query("select url_text from person_list where bookid='000456'"));
        // Works published since the newest work of the old list get their descriptions from their cards.
        Catalogue.waitFor(() -> query("select description from card_info where bookid='000456'") != null);
        // The descriptions arrive after the import, so the poll above waits on the card_info row
        // itself before its text is compared.
        assertEquals("ジョバンニとカムパネルラの銀河の旅。", query("select description from card_info where bookid='000456'"));
        // query returns null both for a missing row and for a null column, so this holds either
        // way for a work that is not newer than the old list.
        assertNull(query("select description from card_info where bookid='001567'"));
        // The downloaded CSV is removed from the data folder after the import.
        assertFalse(new File(BookViewerActivity.getDataPath(), "list_person_all_extended_utf8").exists());
    }

    @Test
    public void failedDownloadLeavesTheDatabaseAsItWas() throws Exception {
        Catalogue.installPrebuiltDatabase();
        BookViewerActivity activity = Catalogue.startOnCatalogue();
        // The zip is renamed so that WebStandIn cannot serve it, and renamed back in finally so
        // that later tests still find it.
        File served = new File(System.getProperty("stubs.web"), "downloads.example/bookviewer/db/person_db4.zip");
        File away = new File(served.getPath() + ".away");
        assertTrue(served.renameTo(away));
        try {
            Catalogue.tap(activity, "Update book list");
            Catalogue.yes();
            // Any toast ends the wait; what matters is that the person count is still 4
            // afterwards.
            Catalogue.waitFor(() -> ShadowToast.shownToastCount() > 0);
        } finally {
            away.renameTo(served);
        }
        assertEquals("4", query("select count(*) from person_list"));
    }

    @Test
    public void whatsNewAddsTheNewWorksAndListsTheNewest() throws Exception {
        Catalogue.installPrebuiltDatabase();
        BookViewerActivity activity = Catalogue.startOnCatalogue();
        Catalogue.tap(activity, "New arrivals");
        Intent list = Catalogue.nextStarted(activity);
        // The new-arrivals list is started with last_update "1".
        assertEquals("1", list.getStringExtra("last_update"));
        // Before the list opens, the new work 000424 is written to person_list and its
        // description, taken from its card, to card_info.
        assertEquals("檸檬", query("select title from person_list where bookid='000424'"));
        assertEquals("丸善の本の上に置かれた一顆の檸檬。", query("select description from card_info where bookid='000424'"));
        // Exactly one card_info row exists for 000773 after the job.
        assertEquals("1", query("select count(*) from card_info where bookid='000773'"));
    }

    @Test
    public void rankingListsTheMonthsCardsAndKeepsThePage() throws Exception {
        Catalogue.installPrebuiltDatabase();
        BookViewerActivity activity = Catalogue.startOnCatalogue();
        Catalogue.tap(activity, "Access ranking");
        Intent list = Catalogue.nextStarted(activity);
        // The ranking passes the month's book ids joined by commas, and a title that names the
        // year and month.
        assertEquals("000127,000773,001567", list.getStringExtra("bookIds"));
        assertEquals("Access ranking 2026/11", list.getStringExtra("titleStr"));
        // The fetched ranking page is kept under access_ranking, named by year and month.
        assertTrue(new File(BookViewerActivity.getDataPath(), "access_ranking/2026_11_txt.html").exists());
    }

    @Test
    public void offlineWhatsNewListsWhatTheDatabaseHas() throws Exception {
        Catalogue.installPrebuiltDatabase();
        BookViewerActivity activity = Catalogue.startOnCatalogue();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the app reads as being offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        Catalogue.tap(activity, "New arrivals");
        // Offline, the list is started at once, so it is read without polling, and 000424 is never
        // added.
        assertEquals("1", shadowOf(activity).getNextStartedActivity().getStringExtra("last_update"));
        assertNull(query("select title from person_list where bookid='000424'"));
    }
}
