/*
 * Sets up a Books folder in the cache directory, registers it with FolderDocumentsProvider, and
 * drives the pager's page at index 2 over it. makeStorage must run before write and granted, which
 * read the static storage and tree fields. granted calls makeStorage again, so files added by a
 * test before granted stay in place. The row helpers read filenames from the adapter behind
 * R.id.filerList, so row and tap match by name prefix and fail by listing the rows shown.
 */
package info.lantador.bookviewer.pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.FolderDocumentsProvider;


/** Test helper: the local-files page over a folder that the documents stand-in serves. */
class FilesPage {
    static File storage;
    static String tree;

    /** A folder "Books" holding a few files and a sub-folder, served as the documents root. */
    static void makeStorage() throws Exception {
        storage = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Books");
        new File(storage, "novels").mkdirs();
        write("novels/neko.txt", "吾輩は猫である。\n");
        write("a.txt", "a");
        // 1000 bytes, against a.txt's one byte, so a size sort can tell the two apart.
        write("big.txt", "0123456789".repeat(100));
        // A dot-named file that the tests expect the page to leave out of its rows.
        write(".hidden", "secret");
        tree = FolderDocumentsProvider.install(storage);
    }

    static File write(String name, String text) throws Exception {
        File file = new File(storage, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static BookViewerActivity openPage() {
        BookViewerActivity activity = Robolectric.buildActivity(BookViewerActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        // Idle so that work posted by the page switch has run before the list is read.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Opens the page and grants the storage folder through the system's picker. */
    static BookViewerActivity granted() throws Exception {
        makeStorage();
        BookViewerActivity activity = openPage();
        tap(activity, "Local storage");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A RESULT_OK reply carrying the tree Uri delivers the picked folder to the activity.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(tree)));
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static ListView list(Activity activity) {
        return activity.findViewById(R.id.filerList);
    }

    /**
     * For example, novels and a.txt give "novels|a.txt|", and an empty list gives an empty string.
     */
    static String rows(Activity activity) {
        StringBuilder shown = new StringBuilder();
        ListView list = list(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.append(((FileItem) list.getAdapter().getItem(i)).filename).append('|');
        }
        return shown.toString();
    }

    /**
     * Prefix match: the first row that starts with name wins, so "novels" would also match a
     * longer name that begins with it.
     */
    static int row(Activity activity, String name) {
        ListView list = list(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((FileItem) list.getAdapter().getItem(i)).filename.startsWith(name)) {
                return i;
            }
        }
        throw new AssertionError("no row " + name + " in " + rows(activity));
    }

    static void tap(Activity activity, String name) {
        ListView list = list(activity);
        int i = row(activity, name);
        // measure and layout give the list a 1080 x 1920 size before the click.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        ShadowLooper.idleMainLooper();
    }

    static void longPress(Activity activity, String name) {
        ListView list = list(activity);
        int i = row(activity, name);
        // Calls the listener directly to mark the row, and does not idle the looper as tap does.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, i);
    }

    /** A button of the local-files page (the shelf page has some of the same ids). */
    static View button(BookViewerActivity activity, int id) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // Searched inside the fragment at pager position 2, because an activity-wide lookup may
        // find the shelf page's view with the same id.
        return ((BookViewerActivity.MainAdapter) pager.getAdapter()).getRegisteredFragment(2).getView().findViewById(id);
    }

    static String path(Activity activity) {
        return ((TextView) activity.findViewById(R.id.pathname)).getText().toString();
    }
}
