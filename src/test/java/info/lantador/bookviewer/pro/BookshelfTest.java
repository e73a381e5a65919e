/*
 * Covers the current shelf on the main screen's first page under Robolectric: opening entries,
 * grid and list styles, switching among shelves, removing and moving entries in edit mode,
 * dragging and swiping, reading shelf files, and the preferences that clear, save and load
 * shelves. Entries are added through BookViewerActivity.addBookshelf and read back through its
 * static list. The shelf files bookshelf.txt, bookshelf2.txt and bookshelf3.txt in the files
 * folder are either written directly or read to check what was saved. Helpers keep the views
 * reachable: shelfView finds whichever RecyclerView the page holds, laidOut forces a layout so
 * view holders exist, and choose picks popup rows by their title.
 */
package info.lantador.bookviewer.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BookshelfTest {

    /**
     * Builds a file entry with a null bookid and the last path element as its title, so
     * "~/pic.png" becomes "pic.png". Every number is 0.
     */
    static History file(String path) {
        return new History(null, new File(path).getName(), "", "", path, "", 0, 0, 0L, 0, 0, 0, 0, 0);
    }

    /**
     * Writes one shelf line per argument, each ending in "\n". The tests use lines of fourteen
     * tab-separated fields with "null" for no bookid, matching History's fourteen constructor
     * arguments.
     */
    static void writeShelf(File file, String... lines) throws Exception {
        try (FileWriter w = new FileWriter(file)) {
            for (String line : lines) {
                w.write(line + "\n");
            }
        }
    }

    /** Starts the main screen with these entries on the current shelf. */
    static ActivityController<BookViewerActivity> startWith(History... shelf) {
        // Entries are added after setup, and idling lets the shelf adapter's updates reach the
        // views before the test reads them.
        ActivityController<BookViewerActivity> controller = Robolectric.buildActivity(BookViewerActivity.class).setup();
        for (History h : shelf) {
            BookViewerActivity.addBookshelf(h);
        }
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * Takes the view of fragment 0. The page holds gridview in grid style and bookList in list
     * style, and the caller gets whichever one is present.
     */
    static RecyclerView shelfView(BookViewerActivity activity) {
        View page = ((BookViewerActivity.MainAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter())
                .getRegisteredFragment(0).getView();
        RecyclerView grid = page.findViewById(R.id.gridview);
        return grid != null ? grid : page.findViewById(R.id.bookList);
    }

    /**
     * A RecyclerView only creates view holders during layout, so findViewHolderForAdapterPosition
     * would return null without this measure and layout at a fixed 1080 by 1920.
     */
    static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * Lays the list out first so the row at this position has a holder, then idles so whatever the
     * click starts has run.
     */
    static void tap(RecyclerView list, int position) {
        laidOut(list).findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tappingAnEntryOpensItsFileOrItsAuthor() throws Exception {
        // The second entry has bookid "000148" and an "@" path. Tapping it opens that author's
        // works instead of a file.
        BookViewerActivity activity = startWith(file("~/pic.png"),
                new History("000148", "", "Natsume", "Soseki", "@NatsumeSoseki", "", 0, 0, 0L, 0, 0, 0, 0, 2)).get();
        File picture = new File(BookViewerActivity.getDataPath(), "pic.png");
        // The picture is created in the data folder before the tap, so the shelf entry points at
        // an existing file when it is opened.
        picture.createNewFile();

        tap(shelfView(activity), 0);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets the absolute path, while the shelf entry keeps the "~/" form, as
        // getHistoryItem shows.
        assertEquals(picture.getPath(), viewer.getStringExtra("filename"));
        assertEquals("~/pic.png", BookViewerActivity.getHistoryItem(file("~/pic.png")).filePath);

        tap(shelfView(activity), 1);
        Intent works = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), works.getComponent().getClassName());
        assertEquals("000148", works.getStringExtra("personid"));
    }

    @Test
    public void listButtonSwitchesBetweenGridAndListAndRemembers() {
        BookViewerActivity activity = startWith(file("~/a.txt")).get();
        // A fresh start shows the grid. The list button switches to bookList and stores style 1 in
        // Settings.
        assertEquals(R.id.gridview, shelfView(activity).getId());
        View page = shelfView(activity).getRootView();
        page.findViewById(R.id.listButton).performClick();
        assertEquals(R.id.bookList, shelfView(activity).getId());
        assertEquals(1, Settings.getBookShelfStyle(activity));
        assertEquals(1, shelfView(activity).getAdapter().getItemCount());
        // An untitled entry shows its path, even one without a folder.
        BookViewerActivity.addBookshelf(new History(null, null, "", "", "plain.txt", "", 0, 0, 0L, 0, 0, 0, 0, 0));
        ShadowLooper.idleMainLooper();
        // The new row needs another layout before its holder exists.
        TextView title = laidOut(shelfView(activity)).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.list_row_text1);
        assertEquals("plain.txt", title.getText().toString());
    }

    @Test
    public void shelfButtonsSwitchAmongTheFourShelves() throws Exception {
        BookViewerActivity activity = startWith(file("~/on-shelf-1.txt")).get();
        // The second shelf's file is written after start. The entry shown after the switch
        // therefore had to be read from that file when the shelf changed.
        writeShelf(new File(activity.getFilesDir(), "bookshelf2.txt"),
                "null\tSecond\t\t\t~/on-shelf-2.txt\t\t0\t0\t0\t0\t0\t0\t0\t0");
        shelfView(activity).getRootView().findViewById(R.id.bookshelf2).performClick();
        // Shelf numbers in Settings count from 0, so the bookshelf2 button stores 1.
        assertEquals(1, Settings.getCurBookShelf(activity));
        assertEquals("~/on-shelf-2.txt", ((History) BookViewerActivity.getBookshelfList().get(0)).filePath);
        assertEquals(1, shelfView(activity).getAdapter().getItemCount());

        // Switching back shows the first shelf's entry again, so the switch did not lose it.
        shelfView(activity).getRootView().findViewById(R.id.bookshelf1).performClick();
        assertEquals("~/on-shelf-1.txt", ((History) BookViewerActivity.getBookshelfList().get(0)).filePath);
    }

    @Test
    public void editModeRemovesAndMovesSelectedEntries() throws Exception {
        BookViewerActivity activity = startWith(file("~/a.txt"), file("~/b.txt"), file("~/c.txt")).get();
        View root = shelfView(activity).getRootView();
        // In edit mode a tap selects a row instead of opening it. Deleting the selected a.txt
        // leaves b.txt first.
        root.findViewById(R.id.editButton).performClick();
        tap(shelfView(activity), 0);
        root.findViewById(R.id.deleteButton).performClick();
        assertEquals(2, BookViewerActivity.getBookshelfList().size());
        assertEquals("~/b.txt", ((History) BookViewerActivity.getBookshelfList().get(0)).filePath);

        // Edit mode is entered again before the next selection. Position 1 is now c.txt, because
        // a.txt was removed.
        root.findViewById(R.id.editButton).performClick();
        tap(shelfView(activity), 1);
        root.findViewById(R.id.moreButton2).performClick();
        choose("Move to bookshelf 3");
        assertEquals(1, BookViewerActivity.getBookshelfList().size());
        // Moving writes c.txt into bookshelf3.txt and also rewrites bookshelf.txt without it, so
        // both files are checked.
        String shelf3 = new String(Files.readAllBytes(new File(activity.getFilesDir(), "bookshelf3.txt").toPath()));
        assertTrue(shelf3.contains("~/c.txt"));
        assertFalse(new String(Files.readAllBytes(new File(activity.getFilesDir(), "bookshelf.txt").toPath())).contains("~/c.txt"));
    }

    @Test
    public void dragAndSwipeChangesAreSavedOnStop() throws Exception {
        ActivityController<BookViewerActivity> controller = startWith(file("~/a.txt"), file("~/b.txt"), file("~/c.txt"));
        BookViewerActivity activity = controller.get();
        shelfView(activity).getRootView().findViewById(R.id.listButton).performClick();   // swipe works in the list
        RecyclerView list = laidOut(shelfView(activity));
        // The shelf's list is shown in list style before the touch callback is taken.
        ItemTouchHelper.Callback callback = touchCallback(list);
        // The callback is driven directly, without touch events. The assertions expect c.txt ahead
        // of a.txt and b.txt gone after the move and the swipe.
        callback.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(2));
        callback.onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        // The file is read only after pause and stop, because the changes are written to disk at
        // the stop.
        controller.pause().stop();

        String saved = new String(Files.readAllBytes(new File(activity.getFilesDir(), "bookshelf.txt").toPath()));
        assertTrue(saved.indexOf("~/c.txt") < saved.indexOf("~/a.txt"));
        assertFalse(saved.contains("~/b.txt"));
    }

    /** Taps the row of the popup menu on screen that shows this title. */
    static void choose(String title) {
        // Uses the latest popup window shown in the application. Rows are matched by
        // String.valueOf of the item, and the row's position doubles as its id. If no row matches,
        // the AssertionError names the missing title.
        ListView list = listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).equals(title)) {
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no popup row " + title);
    }

    /**
     * Depth-first search that returns the first ListView found, or null when there is none. A view
     * that is not a ViewGroup ends the loop at once.
     */
    static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /**
     * ItemTouchHelper is a RecyclerView item decoration, so it is found among the decorations. Its
     * callback is read from the private mCallback field by reflection, so a renamed field makes
     * getDeclaredField throw NoSuchFieldException.
     */
    static ItemTouchHelper.Callback touchCallback(RecyclerView list) throws Exception {
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
                f.setAccessible(true);
                return (ItemTouchHelper.Callback) f.get(list.getItemDecorationAt(i));
            }
        }
        throw new AssertionError("no ItemTouchHelper");
    }

    @Test
    public void malformedShelfLinesAreSkipped() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        writeShelf(new File(dir, "bookshelf.txt"),
                "null\tGood\t\t\t~/good.txt\t\t1\t2\t3\t4\t0\t0\t0\t0",
                "too\tfew\tfields",
                "null\tBad\t\t\t~/bad.txt\t\tx\t2\t3\t4\t0\t0\t0\t0");
        startWith();
        assertEquals(1, BookViewerActivity.getBookshelfList().size());
        History good = (History) BookViewerActivity.getBookshelfList().get(0);
        assertEquals("Good", good.title);
        // docNum 4 comes from the tenth field, the fourth of the numbers 1, 2, 3, 4 in the good
        // line.
        assertEquals(4, good.docNum);
    }

    @Test
    public void clearBookshelfPreferenceEmptiesTheShelfOnScreen() {
        BookViewerActivity activity = startWith(file("~/a.txt"), file("~/b.txt")).get();
        // The argument is the preference key. After the confirmation, both the static list and the
        // adapter on screen are empty.
        PreferenceClicks.tapAndConfirm("ClearBookshelf");
        assertEquals(0, BookViewerActivity.getBookshelfList().size());
        assertEquals(0, shelfView(activity).getAdapter().getItemCount());
    }

    @Test
    public void savedShelvesComeBackWithLoad() {
        startWith(file("~/kept.txt"));
        PreferenceClicks.tapAndConfirm("SaveBookshelf");
        assertEquals("preference saved", ShadowToast.getTextOfLatestToast());
        // The shelf is changed after the save, so the load below has to replace later.txt with the
        // saved kept.txt.
        BookViewerActivity.removeAllBookshelf();
        BookViewerActivity.addBookshelf(file("~/later.txt"));

        PreferenceClicks.tapAndConfirm("LoadBookshelf");
        assertEquals(1, BookViewerActivity.getBookshelfList().size());
        assertEquals("~/kept.txt", ((History) BookViewerActivity.getBookshelfList().get(0)).filePath);
    }
}
