/*
 * Robolectric tests of the local-files page: browsing and reopening, sort order, opening or
 * handing on files, adding to the shelf, copy, move, rename, delete, new folder, name search in
 * FileSearchActivitySAF, documents shared in from other apps, and thumbnails. Most tests start
 * from FilesPage.granted over the Books folder that FolderDocumentsProvider serves. Started
 * intents are read back from the activity's shadow, and picker results are fed in with
 * receiveResult. After a step, the main looper is idled so that posted work finishes. press,
 * typeInDialog and contextItem drive the latest dialog and the search screen's context menu.
 */
package info.lantador.bookviewer.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;

import stubs.FolderDocumentsProvider;

/** The local-files page over the system's documents (the documents stand-in). */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    @Test
    public void grantedFolderIsBrowsedAndReopenedNextTime() throws Exception {
        // Before any folder is open, a search has nowhere to look and asks nothing.
        BookViewerActivity none = FilesPage.openPage();
        FilesPage.button(none, R.id.moreButton).performClick();
        BookshelfTest.choose("Search");
        assertNull(ShadowDialog.getLatestDialog());

        BookViewerActivity activity = FilesPage.granted();
        // The path shown is the picked folder's name under a leading slash, not the cache
        // directory's real path.
        assertEquals("/Books", FilesPage.path(activity));
        // Folders come before files, so novels is listed first; the rows are passed as the message
        // so a failure shows what was listed.
        assertTrue(FilesPage.rows(activity), FilesPage.rows(activity).startsWith("novels|"));
        assertFalse(FilesPage.rows(activity).contains(".hidden"));
        FilesPage.tap(activity, "novels");
        assertEquals("/Books/novels", FilesPage.path(activity));
        // Inside a sub-folder the first row is "..", which the next tap uses to go back up.
        assertEquals("..|neko.txt|", FilesPage.rows(activity));
        FilesPage.tap(activity, "..");
        assertEquals("/Books", FilesPage.path(activity));
        FilesPage.longPress(activity, "novels");
        FilesPage.button(activity, R.id.moreButton2).performClick();
        BookshelfTest.choose("Open with…");
        // Open with… on a marked folder enters that folder instead of handing it to another app.
        assertEquals("/Books/novels", FilesPage.path(activity));
        FilesPage.tap(activity, "..");

        BookViewerActivity again = FilesPage.openPage();
        // A new activity with no picker step lists Books again, so the granted folder is
        // remembered.
        assertTrue(FilesPage.rows(again).startsWith("novels|"));
    }

    /** Presses a dialog's button (OK is positive, YES neutral) and lets its handler run. */
    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void typeInDialog(int field, String text) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(field)).setText(text);
    }

    @Test
    public void sortOrderAppliesToFilesAfterFoldersAndIsRemembered() throws Exception {
        BookViewerActivity activity = FilesPage.granted();
        FilesPage.button(activity, R.id.sortButton).performClick();
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.sortlist);
        // Whatever the order, folders stay ahead of files, so novels keeps the first row.
        choices.performItemClick(null, 5, 5);   // size, largest first
        ShadowLooper.idleMainLooper();
        // big.txt has 1000 bytes and a.txt one, so largest first puts big.txt ahead.
        assertEquals("novels|big.txt|a.txt|", FilesPage.rows(activity));
        FilesPage.button(activity, R.id.sortButton).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.sortlist)).performItemClick(null, 1, 1);   // name, Z to A
        ShadowLooper.idleMainLooper();
        // Z to A by name gives the same rows, since b sorts after a.
        assertEquals("novels|big.txt|a.txt|", FilesPage.rows(activity));
        // Position 1 is saved as kind 0 and order -1, and a freshly opened page reads it back into
        // the same listing.
        assertEquals(0, Settings.getSortKind(activity));
        assertEquals(-1, Settings.getSortOrder(activity));
        assertEquals("novels|big.txt|a.txt|", FilesPage.rows(FilesPage.openPage()));
    }

    @Test
    public void filesOpenInTheAppOrAreHandedToAnotherApp() throws Exception {
        BookViewerActivity activity = FilesPage.granted();
        FilesPage.tap(activity, "a.txt");
        Intent reader = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A text file is opened in FragmentPagerSupport, started for a result.
        assertEquals(FragmentPagerSupport.class.getName(), reader.getComponent().getClassName());
        // The last path recorded is the document's content Uri under FolderDocumentsProvider's
        // authority.
        assertTrue(Settings.getLastFilePath(activity).startsWith("content://" + FolderDocumentsProvider.AUTHORITY));

        ReaderTest.zip("x.zip", "only.txt", "ひとつ");
        // ReaderTest.zip leaves x.zip in the data path; it is moved into Books as one.zip so the
        // page can list it.
        java.nio.file.Files.move(new File(BookViewerActivity.getDataPath(), "x.zip").toPath(), new File(FilesPage.storage, "one.zip").toPath());
        FilesPage.write("letter.docx", "not really a document");
        FilesPage.write("song.mp3", "la");
        // These files were written after the folder was listed; choosing sort position 0 lists it
        // again so that tap can find them.
        FilesPage.button(activity, R.id.sortButton).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.sortlist)).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();

        FilesPage.tap(activity, "one.zip");
        // Taking the reader start off the queue leaves the next read to see only the following
        // tap's intent.
        shadowOf(activity).getNextStartedActivityForResult();
        // A zip is copied into the data path and opened from there, so the last path is a plain
        // file path, not a content Uri.
        assertEquals(new File(BookViewerActivity.getDataPath(), "one.zip").getPath(), Settings.getLastFilePath(activity));
        FilesPage.tap(activity, "letter.docx");
        // A docx is likewise copied into the data path before the reader is started.
        assertTrue(new File(BookViewerActivity.getDataPath(), "letter.docx").exists());
        shadowOf(activity).getNextStartedActivityForResult();

        FilesPage.tap(activity, "song.mp3");
        // An mp3 is not opened in the app: a plain ACTION_VIEW with type audio/mpeg is started,
        // not for a result.
        Intent handOn = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, handOn.getAction());
        assertEquals("audio/mpeg", handOn.getType());
        assertTrue(handOn.getData().toString().endsWith("song.mp3"));
    }

    @Test
    public void selectedFilesAndFoldersGoOnTheShelf() throws Exception {
        BookViewerActivity activity = FilesPage.granted();
        FilesPage.longPress(activity, "novels");
        FilesPage.longPress(activity, "a.txt");
        FilesPage.button(activity, R.id.moreButton2).performClick();
        BookshelfTest.choose("Add to bookshelf");
        ArrayList<History> shelf = BookViewerActivity.getBookshelfList();
        // Entries follow the order of marking, so the folder is first, with a /Books path and type
        // 1, and the file is second, with its content Uri.
        assertEquals("/Books/novels", shelf.get(0).filePath);
        assertEquals(1, shelf.get(0).type);
        assertTrue(shelf.get(1).filePath.startsWith("content://"));
    }

    @Test
    public void copyMoveDeleteRenameAndNewFolder() throws Exception {
        BookViewerActivity activity = FilesPage.granted();
        String novels = "content://" + FolderDocumentsProvider.AUTHORITY + "/tree/" + Uri.encode("primary:novels");   // as the picker hands it back
        FilesPage.longPress(activity, "a.txt");
        FilesPage.button(activity, R.id.moreButton2).performClick();
        BookshelfTest.choose("Copy to…");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(novels)));
        // The copy puts a.txt into novels and leaves the original where it was.
        assertTrue(new File(FilesPage.storage, "novels/a.txt").exists());
        assertTrue(new File(FilesPage.storage, "a.txt").exists());

        // A move whose copy fails (novels has an a.txt now) leaves the source where it was.
        FilesPage.longPress(activity, "a.txt");
        FilesPage.button(activity, R.id.moreButton2).performClick();
        BookshelfTest.choose("Move to…");
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(novels)));
        assertTrue(new File(FilesPage.storage, "a.txt").exists());

        FilesPage.longPress(activity, "big.txt");
        FilesPage.button(activity, R.id.moreButton2).performClick();
        BookshelfTest.choose("Move to…");
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(novels)));
        // With no name clash, the move leaves big.txt only in novels.
        assertTrue(new File(FilesPage.storage, "novels/big.txt").exists());
        assertFalse(new File(FilesPage.storage, "big.txt").exists());

        FilesPage.longPress(activity, "a.txt");
        FilesPage.button(activity, R.id.moreButton2).performClick();
        BookshelfTest.choose("Rename");
        // The edit field gets the new name, and the positive button applies it.
        typeInDialog(R.id.editText, "b.txt");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(new File(FilesPage.storage, "b.txt").exists());

        FilesPage.button(activity, R.id.moreButton).performClick();
        BookshelfTest.choose("New folder");
        typeInDialog(R.id.editText, "essays");
        press(AlertDialog.BUTTON_POSITIVE);
        // New folder creates essays directly in the folder being shown.
        assertTrue(new File(FilesPage.storage, "essays").isDirectory());

        FilesPage.longPress(activity, "b.txt");
        FilesPage.button(activity, R.id.deleteButton).performClick();
        press(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(new File(FilesPage.storage, "b.txt").exists());
        // Only folders remain, listed by name: a.txt was renamed to b.txt and deleted, and big.txt
        // was moved away.
        assertEquals("essays|novels|", FilesPage.rows(activity));
    }

    @Test
    public void searchFindsFilesByNameAndActsOnThem() throws Exception {
        BookViewerActivity activity = FilesPage.granted();
        FilesPage.button(activity, R.id.moreButton).performClick();
        BookshelfTest.choose("Search");
        typeInDialog(R.id.text_search, "neko");
        press(AlertDialog.BUTTON_POSITIVE);
        // This intent is reused to build the search screen twice, so both screens run the same
        // search.
        Intent search = shadowOf(activity).getNextStartedActivity();
        // A screen left before its search ends takes no results.
        ActivityController<FileSearchActivitySAF> left = Robolectric.buildActivity(FileSearchActivitySAF.class, search).create().start();
        left.resume().pause().stop().destroy();
        // The sleep and idle give the torn-down screen's search time to end before the second
        // screen is built.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        FileSearchActivitySAF results = Robolectric.buildActivity(FileSearchActivitySAF.class, search).setup().get();
        ListView hits = results.findViewById(R.id.historyList);
        // Only novels/neko.txt matches "neko", so the test waits until that one row is in the
        // list.
        Catalogue.waitFor(() -> hits.getAdapter().getCount() == 1);
        assertEquals("neko.txt", ((History) hits.getAdapter().getItem(0)).title);
        hits.performItemClick(hits.getAdapter().getView(0, null, hits), 0, 0);
        assertEquals(FragmentPagerSupport.class.getName(), shadowOf(results).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // contextItem reports row 0 as the menu info, so each menu id acts on the single hit.
        results.onMenuItemSelected(android.view.Window.FEATURE_CONTEXT_MENU, contextItem(6001, hits));   // add to bookshelf
        assertTrue(((History) BookViewerActivity.getBookshelfList().get(0)).filePath.endsWith("neko.txt"));
        results.onMenuItemSelected(android.view.Window.FEATURE_CONTEXT_MENU, contextItem(6003, hits));   // show its folder
        assertTrue(results.isFinishing());
        // The main activity's pager is now at index 2, the local-files page.
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());

        results.onMenuItemSelected(android.view.Window.FEATURE_CONTEXT_MENU, contextItem(6002, hits));   // open with another app
        Uri handedOn = shadowOf(results).getNextStartedActivity().getData();
        try (java.io.InputStream in = results.getContentResolver().openInputStream(handedOn)) {
            // The Uri handed on reads back, through the results screen's content resolver, the
            // exact UTF-8 text that makeStorage wrote.
            assertEquals("吾輩は猫である。\n", new String(in.readAllBytes(), "UTF-8"));
        }
    }

    static MenuItem contextItem(int id, ListView list) {
        // Position 0 with a fresh row view, as a long press on the first row would report.
        AdapterView.AdapterContextMenuInfo row = new AdapterView.AdapterContextMenuInfo(list.getAdapter().getView(0, null, list), 0, 0);
        return new RoboMenuItem(id) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return row;
            }
        };
    }

    @Test
    public void documentFromAnotherAppIsCopiedInAndOpened() throws Exception {
        FilesPage.makeStorage();
        Uri shared = DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, "primary:novels/neko.txt");
        // A document Uri under FolderDocumentsProvider's authority arrives as an ACTION_VIEW
        // intent, as another app would send it.
        BookViewerActivity activity = Robolectric.buildActivity(BookViewerActivity.class, new Intent(Intent.ACTION_VIEW, shared)).setup().get();
        // The copy runs off the main thread, so the test waits until the reader has been started.
        Catalogue.waitFor(() -> shadowOf(activity).getNextStartedActivityForResult() != null);
        assertEquals("吾輩は猫である。\n", new String(java.nio.file.Files.readAllBytes(new File(BookViewerActivity.getDataPath(), "neko.txt").toPath()), "UTF-8"));
        // The history entry names the copy with ~ standing for the data path.
        assertEquals("~/neko.txt", ((History) BookViewerActivity.getHistoryList().get(0)).filePath);

        // The same through the system's document picker, from the drawer.
        ((com.google.android.material.navigation.NavigationView) activity.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_open_document, 0);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The drawer item starts ACTION_OPEN_DOCUMENT; replying with a.txt's document Uri copies
        // it in and opens it the same way.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, "primary:a.txt")));
        Catalogue.waitFor(() -> shadowOf(activity).getNextStartedActivityForResult() != null);
        assertEquals(new File(BookViewerActivity.getDataPath(), "a.txt").getPath(), Settings.getLastFilePath(activity));

        // A name that would leave the data folder is refused: nothing is written there or opened.
        Uri outside = Uri.parse("content://com.example.mail/attachment/..%2Fescape.txt");
        // The resolver is given content for this Uri, so only the name check keeps the file from
        // being written.
        shadowOf(activity.getContentResolver()).registerInputStream(outside, new java.io.ByteArrayInputStream("x".getBytes()));
        BookViewerActivity refused = Robolectric.buildActivity(BookViewerActivity.class, new Intent(Intent.ACTION_VIEW, outside)).setup().get();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        // escape.txt would land in the data folder's parent if the ..%2F name were used as it
        // stands.
        assertFalse(new File(new File(BookViewerActivity.getDataPath()).getParentFile(), "escape.txt").exists());
        assertEquals(null, shadowOf(refused).getNextStartedActivityForResult());

        ActivityController<BookViewerActivity> text = Robolectric.buildActivity(BookViewerActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "共有された文章。")).setup();
        // Shared plain text with no file behind it is saved as shared_text.txt in the data path
        // and opened in the reader.
        assertEquals(FragmentPagerSupport.class.getName(), shadowOf(text.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(new File(BookViewerActivity.getDataPath(), "shared_text.txt").getPath(), Settings.getLastFilePath(activity));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // the thumbnail is decoded by ImageDecoder
    public void imagesInTheListShowTheirThumbnails() throws Exception {
        FilesPage.makeStorage();
        // A 40 x 30 PNG is written before granted, which calls makeStorage again but leaves this
        // file in place.
        java.nio.file.Files.write(new File(FilesPage.storage, "pic.png").toPath(), ViewersTest.png(40, 30));
        BookViewerActivity activity = FilesPage.granted();
        ListView list = FilesPage.list(activity);
        // A fresh row view for pic.png; its cell_image gets the thumbnail later, which the wait
        // below polls for.
        android.widget.ImageView icon = list.getAdapter().getView(FilesPage.row(activity, "pic.png"), null, list).findViewById(R.id.cell_image);
        // The provider's thumbnail is the 40 x 30 picture; the type icon is 48 x 48.
        Catalogue.waitFor(() -> ((android.graphics.drawable.BitmapDrawable) icon.getDrawable()).getBitmap().getHeight() == 30);
    }
}
