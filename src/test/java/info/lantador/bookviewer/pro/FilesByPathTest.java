/*
 * Runs the local-files page as the app does below Android 10. Before each test,
 * Build.VERSION.SDK_INT is set to P and storage permissions are granted; after each test the real
 * value is put back. The tests write files under the first external storage directory, move the
 * ViewPager to the files page and drive it through FilesPage. They check the paths it shows, that
 * bookmarks survive a rename, and how other files are handed to other apps.
 */
package info.lantador.bookviewer.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Build;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** The local-files page by file path, as the app runs it below Android 10 (Q). */
@RunWith(RobolectricTestRunner.class)
public class FilesByPathTest {
    /**
     * The real SDK level, saved by belowQ so that back can restore it; SDK_INT is a static field
     * and would otherwise stay at P for later tests in the same JVM.
     */
    private int sdk;

    @Before
    public void belowQ() {
        sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        // Grants both external storage permissions, which the path-based page needs before it can
        // read or write files.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void back() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    @Test
    public void storageIsBrowsedByPathFromTheHomeButton() throws Exception {
        BookViewerActivity activity = Robolectric.buildActivity(BookViewerActivity.class).setup().get();
        // The first external storage directory is the folder the home button opens.
        File root = new File((String) BookViewerActivity.getExternalStorageDirectories().get(0));
        new File(root, "Books/novels").mkdirs();
        Files.write(new File(root, "Books/novels/neko.txt").toPath(), "吾輩は猫である。".getBytes("UTF-8"));
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        // Page 2 of the pager holds the FilerFragment.
        assertTrue(((BookViewerActivity.MainAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter()).getRegisteredFragment(2) instanceof FilerFragment);
        // The SD card button is invisible in this setup.
        assertEquals(View.INVISIBLE, FilesPage.button(activity, R.id.sdButton).getVisibility());

        FilesPage.button(activity, R.id.homeButton).performClick();
        assertEquals(root.getPath(), FilesPage.path(activity));
        FilesPage.tap(activity, "Books");
        FilesPage.tap(activity, "novels");
        // Each folder tap moves the shown path one level down.
        assertEquals(new File(root, "Books/novels").getPath(), FilesPage.path(activity));
        FilesPage.tap(activity, "neko.txt");
        // Tapping a text file records it as the last file and starts FragmentPagerSupport for a
        // result.
        assertEquals(new File(root, "Books/novels/neko.txt").getPath(), Settings.getLastFilePath(activity));
        assertEquals(FragmentPagerSupport.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void renamedBookKeepsItsBookmarksAndOtherFilesGoToOtherApps() throws Exception {
        BookViewerActivity activity = Robolectric.buildActivity(BookViewerActivity.class).setup().get();
        File root = new File((String) BookViewerActivity.getExternalStorageDirectories().get(0));
        File book = new File(root, "neko.txt");
        Files.write(book.toPath(), "吾輩は猫である。".getBytes("UTF-8"));
        Files.write(new File(root, "song.mp3").toPath(), new byte[] {1});
        // A book's bookmarks are kept in a file named by the bookmark id of its path, beginning
        // with "# " and that path.
        File marks = new File(BookViewerActivity.getDataPath(), "Bookmark/" + BookViewerActivity.getBookmarkID(book.getPath()) + ".txt");
        Files.write(marks.toPath(), ("# " + book.getPath() + "\n").getBytes("UTF-8"));
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        FilesPage.button(activity, R.id.homeButton).performClick();

        FilesPage.longPress(activity, "neko.txt");
        FilesPage.button(activity, R.id.moreButton2).performClick();
        BookshelfTest.choose("Rename");
        FilesTest.typeInDialog(R.id.editText, "wagahai.txt");
        FilesTest.press(android.app.AlertDialog.BUTTON_POSITIVE);
        File renamed = new File(root, "wagahai.txt");
        assertTrue(renamed.exists());
        // After the rename a bookmark file exists under the id of the new path, so the bookmarks
        // follow the book.
        assertTrue(new File(BookViewerActivity.getDataPath(), "Bookmark/" + BookViewerActivity.getBookmarkID(renamed.getPath()) + ".txt").exists());

        FilesPage.tap(activity, "song.mp3");
        android.content.Intent handOn = shadowOf(activity).getNextStartedActivity();
        // A file the app does not read is handed on with its MIME type and a content Uri from the
        // app's provider: "/root" followed by the file's canonical path.
        assertEquals("audio/mpeg", handOn.getType());
        assertEquals("content://info.lantador.bookviewer.pro.provider/root" + new File(root, "song.mp3").getCanonicalPath(), handOn.getData().toString());
        // With no app that plays it, the tap does nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        FilesPage.tap(activity, "song.mp3");
        // With checkActivities(true), startActivity finds no app for the intent, so nothing is
        // recorded as started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
