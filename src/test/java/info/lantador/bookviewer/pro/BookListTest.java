/*
 * Checks a catalogue author's work list (BookActivity) and the search from the main screen under
 * Robolectric. worksOf installs the prebuilt catalogue, starts the main screen, then opens
 * BookActivity with the personid and titleStr extras. titles turns the adapter rows into one
 * "title|" string, so a whole list is checked in a single assertion. menuOfRow opens a row's
 * options popup so BookshelfTest.choose can pick a row from it.
 */
package info.lantador.bookviewer.pro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** Book lists (BookActivity) and the catalogue search. */
@RunWith(RobolectricTestRunner.class)
public class BookListTest {

    /**
     * The main screen is set up first, as every test here does before BookActivity or the database
     * is used. Its controller is dropped because only its start is needed.
     */
    static BookActivity worksOf(String personid, String name) throws Exception {
        Catalogue.installPrebuiltDatabase();
        Robolectric.buildActivity(BookViewerActivity.class).setup();
        Intent intent = new Intent().putExtra("personid", personid).putExtra("titleStr", name);
        return Robolectric.buildActivity(BookActivity.class, intent).setup().get();
    }

    /**
     * The rows keep their adapter order and each ends with '|', so an empty list gives "". Every
     * item must be a Book or the cast throws.
     */
    static String titles(ListView list) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.append(((Book) list.getAdapter().getItem(i)).title).append('|');
        }
        return shown.toString();
    }

    /**
     * getView with a null convertView builds a fresh row, so no layout pass of the list is needed.
     * Idling lets the popup opened by the click appear.
     */
    static void menuOfRow(ListView list, int position) {
        list.getAdapter().getView(position, null, list).findViewById(R.id.textViewOptions).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The database file is deleted after the main screen has started, so the new DatabaseHelper
     * has to create the catalogue again. The query must then run without a column error and find
     * none of author 000148's works.
     */
    @Test
    public void aCatalogueMadeAnewHasTheColumnsTheListsRead() {
        Robolectric.buildActivity(BookViewerActivity.class).setup();
        Context context = RuntimeEnvironment.getApplication();
        new File(context.getFilesDir(), DatabaseHelper.DB_NAME).delete();
        assertEquals(0, new DatabaseHelper(context).makeBookList("personid", "000148").size());
    }

    /**
     * setQuery with submit false filters as the text changes. "こ" keeps only the title that
     * contains it, and the empty query brings back both rows.
     */
    @Test
    public void bookListShowsTheWorksAndItsBoxFiltersThem() throws Exception {
        BookActivity screen = worksOf("000148", "夏目 漱石");
        ListView list = screen.findViewById(R.id.bookList);
        assertEquals("こころ|坊っちゃん|", titles(list));
        ((SearchView) screen.findViewById(R.id.search)).setQuery("こ", false);
        assertEquals("こころ|", titles(list));
        ((SearchView) screen.findViewById(R.id.search)).setQuery("", false);
        assertEquals(2, list.getAdapter().getCount());
    }

    /**
     * The popup is reopened before each choice. Shelving keeps the local path in "~/" form beside
     * the download URL. "Works by" reloads the list with the author's works and sets the title to
     * the name followed by the row count in brackets.
     */
    @Test
    public void bookMenuShelvesOpensPagesAndListsOtherWorks() throws Exception {
        BookActivity screen = worksOf("000879", "芥川 竜之介");
        ListView list = screen.findViewById(R.id.bookList);
        menuOfRow(list, 0);
        BookshelfTest.choose("Add to bookshelf");
        History shelved = (History) BookViewerActivity.getBookshelfList().get(0);
        assertEquals("~/127_ruby_150.zip", shelved.filePath);
        assertEquals("https://www.aozora.gr.jp/cards/000879/files/127_ruby_150.zip", shelved.url);

        menuOfRow(list, 0);
        BookshelfTest.choose("Book card page");
        assertEquals(Uri.parse("https://www.aozora.gr.jp/cards/000879/card127.html"), shadowOf(screen).getNextStartedActivity().getData());
        menuOfRow(list, 0);
        BookshelfTest.choose("Booklog");
        assertEquals(Uri.parse("http://booklog.jp/item/7/000127"), shadowOf(screen).getNextStartedActivity().getData());
        menuOfRow(list, 0);
        BookshelfTest.choose("Author page:芥川 竜之介");
        assertEquals(Uri.parse("https://www.aozora.gr.jp/index_pages/person879.html"), shadowOf(screen).getNextStartedActivity().getData());
        menuOfRow(list, 0);
        BookshelfTest.choose("Works by:芥川 竜之介");
        assertEquals("羅生門|", titles(list));
        assertEquals("芥川 竜之介(1)", screen.getTitle().toString());
    }

    /**
     * The search intent reaches the running main screen through newIntent. The main screen starts
     * BookActivity with the query wrapped in '%' on both sides as a match pattern. The suggestions
     * provider is then asked for the prefix "漱".
     */
    @Test
    public void searchListsMatchingWorksAndLeavesASuggestion() throws Exception {
        Catalogue.installPrebuiltDatabase();
        ActivityController<BookViewerActivity> controller = Robolectric.buildActivity(BookViewerActivity.class).setup();
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "漱石"));
        Intent list = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("%漱石%", list.getStringExtra("title"));
        BookActivity screen = Robolectric.buildActivity(BookActivity.class, list).setup().get();
        assertEquals("こころ|坊っちゃん|", titles(screen.findViewById(R.id.bookList)));

        Uri suggestions = Uri.parse("content://" + SuggestionsProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        // Each poll opens a new cursor and try-with-resources closes it. The poll succeeds only
        // when the first row's SUGGEST_COLUMN_TEXT_1 is the full saved query.
        Catalogue.waitFor(() -> {   // the query is saved on a thread of its own
            try (Cursor c = screen.getContentResolver().query(suggestions, null, null, new String[] {"漱"}, null)) {
                return c.moveToFirst() && "漱石".equals(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            }
        });
    }
}
