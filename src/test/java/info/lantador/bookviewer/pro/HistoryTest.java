/*
 * Robolectric tests of reading history. They cover the History row of the Aozora Bunko page's
 * menu, which starts HistoryActivity or, with BookListInline set to "1", shows a HistoryFragment
 * inside that page. They also cover the large landscape detail pane, reopening, marking, shelving
 * and removing entries in HistoryActivity, and the ClearHistory preference emptying both history
 * and recent search suggestions. tapMenuRow switches the pager to index 1 and clicks a menu row by
 * its exact title. suggestions counts the rows of SuggestionsProvider's query.
 */
package info.lantador.bookviewer.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /** Taps the row of the Aozora Bunko page's menu that shows this title. */
    static void tapMenuRow(BookViewerActivity activity, String title) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // Idle so that the page switch has taken effect before the menu list is looked up.
        ShadowLooper.idleMainLooper();
        ListView menu = activity.findViewById(android.R.id.list);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((BookMenuItem) menu.getAdapter().getItem(i)).title.equals(title)) {
                // Clicked with a null view; position and id are both the index.
                menu.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu row " + title);
    }

    static View row(ListView list, int position) {
        // A fresh row view from the adapter, used as the view argument of clicks and long presses.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void historyRowOfTheCatalogueOpensTheHistory() {
        BookViewerActivity activity = Robolectric.buildActivity(BookViewerActivity.class).setup().get();
        tapMenuRow(activity, "History");
        // With default preferences the History row starts HistoryActivity.
        assertEquals(HistoryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // commit writes synchronously, so the next tap already sees the inline setting.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("BookListInline", "1").commit();
        BookViewerActivity.addHistory(BookshelfTest.file("~/read.txt"));
        tapMenuRow(activity, "History");
        // The inline history is found by its tag among the child fragments of the activity's
        // second fragment.
        Fragment inline = activity.getSupportFragmentManager().getFragments().get(1).getChildFragmentManager().findFragmentByTag("HistoryFragment");
        ListView rows = inline.getView().findViewById(R.id.historyList);
        assertEquals(1, rows.getAdapter().getCount());
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
    }

    @Test
    @Config(qualifiers = "large-land")
    public void largeScreenShowsGreetingBesideTheMenuUntilThereIsHistory() {
        BookViewerActivity activity = Robolectric.buildActivity(BookViewerActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        Fragment aozora = activity.getSupportFragmentManager().getFragments().get(1);
        // On a large landscape screen the details pane holds GreetingFragment while history is
        // empty.
        assertTrue(aozora.getChildFragmentManager().findFragmentById(R.id.details) instanceof GreetingFragment);

        BookViewerActivity.addHistory(BookshelfTest.file("~/read.txt"));
        tapMenuRow(activity, "History");
        // Once an entry exists, the History row puts HistoryFragment into the same pane.
        assertTrue(aozora.getChildFragmentManager().findFragmentById(R.id.details) instanceof HistoryFragment);
    }

    @Test
    public void historyEntriesReopenAreRemovedAndGoOnTheShelf() throws Exception {
        Robolectric.buildActivity(BookViewerActivity.class).setup();
        // pic.png exists as an empty file, while gone.txt is never created.
        new File(BookViewerActivity.getDataPath(), "pic.png").createNewFile();
        BookViewerActivity.addHistory(BookshelfTest.file("~/gone.txt"));
        BookViewerActivity.addHistory(BookshelfTest.file("~/pic.png"));
        HistoryActivity screen = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView rows = screen.findViewById(R.id.historyList);

        // Row 0 is pic.png, the later addition, so the newest entry comes first; an image opens in
        // ImageViewActivity with its full path in the filename extra.
        rows.performItemClick(row(rows, 0), 0, 0);
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(new File(BookViewerActivity.getDataPath(), "pic.png").getPath(), viewer.getStringExtra("filename"));

        // A long press on row 1 marks gone.txt.
        rows.getOnItemLongClickListener().onItemLongClick(rows, row(rows, 1), 1, 1);
        // A screen made again counts the check marks its list still shows.
        HistoryActivity again = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        assertEquals("1", ((TextView) again.findViewById(R.id.select_count)).getText().toString());
        assertEquals(View.VISIBLE, again.findViewById(R.id.select_count).getVisibility());
        // The mark is still held by the first screen, whose more button acts on it.
        screen.findViewById(R.id.moreButton2).performClick();
        BookshelfTest.choose("Add to bookshelf");
        assertEquals("~/gone.txt", ((History) BookViewerActivity.getBookshelfList().get(0)).filePath);

        rows.getOnItemLongClickListener().onItemLongClick(rows, row(rows, 1), 1, 1);
        screen.findViewById(R.id.moreButton2).performClick();
        BookshelfTest.choose("Remove");
        // Remove takes away only the marked row, which leaves pic.png as the one entry.
        assertEquals(1, BookViewerActivity.getHistoryList().size());
        assertEquals("~/pic.png", ((History) BookViewerActivity.getHistoryList().get(0)).filePath);
    }

    @Test
    public void clearHistoryPreferenceEmptiesHistoryAndSearchSuggestions() throws Exception {
        BookViewerActivity activity = Robolectric.buildActivity(BookViewerActivity.class).setup().get();
        BookViewerActivity.addHistory(BookshelfTest.file("~/read.txt"));
        new SearchRecentSuggestions(activity, SuggestionsProvider.AUTHORITY, SuggestionsProvider.MODE).saveRecentQuery("natsume", null);
        // Polls up to 50 times at 100 ms, about five seconds, until the saved query can be read.
        for (int wait = 0; wait < 50 && suggestions(activity) == 0; wait++) {
            Thread.sleep(100);   // the query is saved on a thread of its own
        }
        assertEquals(1, suggestions(activity));

        PreferenceClicks.tapAndConfirm("ClearHistory");
        // After ClearHistory is tapped and confirmed, the history list is empty.
        assertEquals(0, BookViewerActivity.getHistoryList().size());
        assertEquals(0, suggestions(activity));
    }

    static int suggestions(BookViewerActivity activity) {
        // The suggestion query Uri under SuggestionsProvider's authority, asked below with an
        // empty search string.
        Uri uri = Uri.parse("content://" + SuggestionsProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        try (Cursor c = activity.getContentResolver().query(uri, null, null, new String[] {""}, null)) {
            // try-with-resources closes the cursor once the rows are counted.
            return c.getCount();
        }
    }
}
