/*
 * Exercises the main screen under Robolectric: the four-page pager, the folder and database it
 * creates on start, saving on stop and restoring on the next start, the navigation drawer's
 * actions, the two-press back exit and the static path helpers. start() builds a new activity
 * through setup() each time. bookshelfList is static, so a test that checks a restart empties it
 * itself between the two activities.
 */
package info.lantador.bookviewer.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BookViewerActivityTest {

    /**
     * setup() runs create, start and resume, so the pager and the data folder exist when this
     * returns.
     */
    private static ActivityController<BookViewerActivity> start() {
        return Robolectric.buildActivity(BookViewerActivity.class).setup();
    }

    /**
     * Only ACTION_DOWN is dispatched; each call counts as one back press in the assertions below.
     */
    private static void pressBack(BookViewerActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * The database file must exist right after start, so starting the main screen alone is enough
     * to create it.
     */
    @Test
    public void startShowsTheFourPagesWithDataFolderAndDatabase() {
        BookViewerActivity activity = start().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Catalogs", pager.getAdapter().getPageTitle(3));
        assertTrue(((BookViewerActivity.MainAdapter) pager.getAdapter()).getRegisteredFragment(0) instanceof BookshelfFragment2);
        assertTrue(new File(BookViewerActivity.getDataPath()).isDirectory());
        assertTrue(new File(activity.getFilesDir(), "person_db4").exists());
    }

    @Test
    public void stopSavesShelfHistoryAndPageForTheNextStart() {
        ActivityController<BookViewerActivity> first = start();
        // The tab inside the title checks the saved shelf line. Shelf lines are tab-separated, so
        // "Local\tfile" comes back below as "Local file", which keeps the line's field count.
        BookViewerActivity.bookshelfList.add(new History(null, "Local\tfile", "", "", "~/a.txt", "", 12, 34, 56L, 1, 0, 0, 0, 0));
        ((ViewPager) first.get().findViewById(R.id.pager)).setCurrentItem(2);
        // Stopping and destroying writes the shelf. The static list is then cleared, so the
        // entries seen next must have been read back from storage, not left in memory.
        first.pause().stop().destroy();
        BookViewerActivity.bookshelfList.clear();

        BookViewerActivity activity = start().get();
        History h = BookViewerActivity.bookshelfList.get(0);
        // A null bookid survives the save and the reload as null, not as a string.
        assertNull(h.bookid);
        assertEquals("Local file", h.title);
        assertEquals("~/a.txt", h.filePath);
        assertEquals(56L, h.lastReading);
        // The page chosen before the stop, index 2, is the page shown after the next start.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void drawerOpensSettingsSiteAndManual() {
        BookViewerActivity activity = start().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.menu_settings, 0);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.class.getName(), settings.getComponent().getClassName());
        // When opened from the drawer, Settings gets small_set 0; -1 would mean the extra was
        // missing.
        assertEquals(0, settings.getIntExtra("small_set", -1));

        nav.getMenu().performIdentifierAction(R.id.nav_aozora_site, 0);
        assertEquals(Uri.parse("https://www.aozora.gr.jp/"), shadowOf(activity).getNextStartedActivity().getData());
        nav.getHeaderView(0).findViewById(R.id.app_logo_image).performClick();
        // The logo in the drawer header opens the manual page.
        assertEquals(Uri.parse("https://docs.example/manual/viewer/"), shadowOf(activity).getNextStartedActivity().getData());

        nav.getMenu().performIdentifierAction(R.id.nav_catalog, 0);
        // The catalogue drawer item moves the pager to page 3, titled "Catalogs".
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void backGoesUpInThePageThenLeavesOnTheSecondPress() {
        BookViewerActivity activity = start().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        ListView menu = activity.findViewById(android.R.id.list);
        int topRows = menu.getAdapter().getCount();
        // Row 0 opens a sub-list, so the row count changes.
        menu.performItemClick(null, 0, 0);   // "Authors"
        assertTrue(menu.getAdapter().getCount() != topRows);

        // The first back press returns the menu to its top rows without closing the screen.
        pressBack(activity);
        assertEquals(topRows, menu.getAdapter().getCount());
        assertFalse(activity.isFinishing());

        // With the menu already at its top, back no longer goes up. A single press does not finish
        // the screen, because a second press is needed.
        pressBack(activity);
        assertFalse(activity.isFinishing());
        // Idling three seconds lets the first press expire, so the press below counts as a first
        // press again. The press after it then finishes the screen.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);   // too slow: the first press is forgotten
        pressBack(activity);
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dataFolderPathsReadBothWays() {
        start();
        String data = BookViewerActivity.getDataPath();
        // "~/" expands to the data folder. Only paths under the data folder plus "/" are turned
        // back into "~/" form, so data + "2/a.txt" shares the text prefix but stays absolute.
        assertEquals(data + "/books/a.txt", BookViewerActivity.getAbsolutePath("~/books/a.txt"));
        assertEquals("~/books/a.txt", BookViewerActivity.getRelativePath(data + "/books/a.txt"));
        // Outside the data folder, content URIs and author keys stay as they are.
        assertEquals(data + "2/a.txt", BookViewerActivity.getRelativePath(data + "2/a.txt"));
        assertEquals("content://x/y", BookViewerActivity.getAbsolutePath("content://x/y"));
        assertEquals("@name", BookViewerActivity.getAbsolutePath("@name"));
        // The suffix is the text after the last dot, so "a.tar.gz" gives "gz". A name without a
        // dot comes back whole.
        assertEquals("gz", BookViewerActivity.getSuffix("a.tar.gz"));
        assertEquals("README", BookViewerActivity.getSuffix("README"));
        // The database helper can be reached through the main screen once it has started.
        assertNotNull(BookViewerActivity.getSQLiteOpenHelper());
    }
}
