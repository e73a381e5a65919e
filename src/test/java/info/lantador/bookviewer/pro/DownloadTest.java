/*
 * Checks how books are fetched. Tapping a row in a book list, on the shelf or in the history asks
 * before downloading and then opens the file. Menu choices queue system downloads, a zip named
 * aozora.zip in the Downloads folder supplies files without a fetch, and DownloadTask chooses the
 * name of the file it saves. Downloads run in the background against WebStandIn, so tests confirm
 * with Catalogue.yes and poll with Catalogue.waitFor. Saved files go to the app's data path and
 * are recorded in the history as "~/" plus the file name.
 */
package info.lantador.bookviewer.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.WebStandIn;

/** Fetching books: from a book list, the shelf and the history; system downloads; the offline archive. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The download URL of こころ; its last segment, 773_ruby_5968.zip, is the file name the data path
     * and the history use.
     */
    static final String KOKORO = "https://www.aozora.gr.jp/cards/000148/files/773_ruby_5968.zip";

    /**
     * Starts WebStandIn before opening the works list of person 000148, in which row 0 is こころ and
     * row 1 is 坊っちゃん.
     */
    static ListView soseki() throws Exception {
        WebStandIn.start();
        return BookListTest.worksOf("000148", "夏目 漱石").findViewById(R.id.bookList);
    }

    static File data(String name) {
        return new File(BookViewerActivity.getDataPath(), name);
    }

    /**
     * Empty when no dialog has been shown yet, so a startsWith or endsWith check fails with a
     * message instead of throwing on null.
     */
    static String message() {
        return ShadowDialog.getLatestDialog() == null ? "" : String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void bookFromAListIsDownloadedThenOpened() throws Exception {
        ListView list = soseki();
        list.performItemClick(null, 0, 0);   // こころ
        // The prompt names the title and the size in KB with one decimal.
        assertTrue(message(), message().startsWith("Download this file?\nこころ (0.0 KB)"));
        Catalogue.yes();
        // The history gaining its one entry shows that the download finished and the book was
        // opened.
        Catalogue.waitFor(() -> BookViewerActivity.getHistoryList().size() == 1);
        assertTrue(data("773_ruby_5968.zip").exists());
        History opened = (History) BookViewerActivity.getHistoryList().get(0);
        assertEquals("~/773_ruby_5968.zip", opened.filePath);
        // The last-file setting holds the full path, while the history entry keeps the "~/" form.
        assertEquals(data("773_ruby_5968.zip").getPath(), Settings.getLastFilePath(list.getContext()));
    }

    @Test
    public void failedDownloadSaysNotFoundAndOpensNothing() throws Exception {
        ListView list = soseki();
        list.performItemClick(null, 1, 1);   // 坊っちゃん: the stand-in has no file for it
        Catalogue.yes();
        // The failure shows as a toast: no history entry is added and no file is left in the data
        // path.
        Catalogue.waitFor(() -> "File not found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, BookViewerActivity.getHistoryList().size());
        assertFalse(data("752_ruby_2438.zip").exists());
    }

    @Test
    public void shelfEntryWhoseFileIsMissingIsDownloaded() throws Exception {
        WebStandIn.start();
        // A shelf entry whose "~/" file is absent from the data path; its size of 2048 appears in
        // the prompt as 2.0 KB.
        BookViewerActivity activity = BookshelfTest.startWith(new History("000773", "こころ", "夏目", "漱石", "~/773_ruby_5968.zip", KOKORO, 0, 2048, 0L, 0, 0, 0, 0, 0)).get();
        BookshelfTest.tap(BookshelfTest.shelfView(activity), 0);
        assertTrue(message(), message().endsWith("こころ (2.0 KB)"));
        Catalogue.yes();
        Catalogue.waitFor(() -> BookViewerActivity.getHistoryList().size() == 1);
        assertTrue(data("773_ruby_5968.zip").exists());
    }

    @Test
    public void historyEntryWhoseFileIsGoneIsDownloadedAgain() throws Exception {
        WebStandIn.start();
        Robolectric.buildActivity(BookViewerActivity.class).setup();
        // The 120 passed to History is the reading offset, which should become the last offset
        // once the file is fetched again.
        BookViewerActivity.addHistory(new History("000773", "こころ", "夏目", "漱石", "~/773_ruby_5968.zip", KOKORO, 120, 2048, 0L, 0, 0, 0, 0, 0));
        HistoryActivity screen = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView rows = screen.findViewById(R.id.historyList);
        rows.performItemClick(HistoryTest.row(rows, 0), 0, 0);
        Catalogue.yes();
        // Waiting on the offset as well keeps polling until the book has been reopened at its
        // saved place, not only until the file exists.
        Catalogue.waitFor(() -> data("773_ruby_5968.zip").exists() && Settings.getLastOffset(screen) == 120);
    }

    @Test
    public void downloadOnlyAndDownloadAllQueueSystemDownloads() throws Exception {
        ListView list = soseki();
        // Robolectric's DownloadManager records requests instead of fetching, so the test counts
        // and inspects them.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) list.getContext().getSystemService(Context.DOWNLOAD_SERVICE));
        BookListTest.menuOfRow(list, 0);
        BookshelfTest.choose("Download only");
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = request(downloads, 0);
        assertEquals(Uri.parse(KOKORO), shadowOf(request).getUri());
        // The request saves straight into the data path under the file name from the URL.
        assertEquals(Uri.fromFile(data("773_ruby_5968.zip")), shadowOf(request).getDestination());

        // An empty file with the same name is enough for the menu to answer that the book is
        // already downloaded.
        data("773_ruby_5968.zip").createNewFile();
        BookListTest.menuOfRow(list, 0);
        BookshelfTest.choose("Download only");
        assertEquals("Already downloaded", ShadowToast.getTextOfLatestToast());

        ((View) list.getParent()).getRootView().findViewById(R.id.moreButton).performClick();
        // Download all leaves out files already present, so the second request is for 坊っちゃん only.
        BookshelfTest.choose("Download all");
        Catalogue.yes();
        Catalogue.waitFor(() -> downloads.getRequestCount() == 2);   // こころ is there already
        assertEquals(Uri.parse("https://www.aozora.gr.jp/cards/000148/files/752_ruby_2438.zip"), shadowOf(request(downloads, 1)).getUri());
    }

    /** The index-th request queued, whatever ids the download manager gave. */
    static DownloadManager.Request request(ShadowDownloadManager downloads, int index) {
        // Walks ids 0 to 99, counting only those that hold a request, and returns the one at
        // position index; if ids 3 and 7 hold requests, index 1 returns the request of id 7.
        for (long id = 0, found = 0; id < 100; id++) {
            if (downloads.getRequest(id) != null && found++ == index) {
                return downloads.getRequest(id);
            }
        }
        throw new AssertionError("no request " + index);
    }

    @Test
    public void offlineArchiveStandsInForTheDownload() throws Exception {
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloadsDir.mkdirs();
        // aozora.zip holds one 3 KB entry named like こころ's file, so the app can take the book from
        // the archive.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(downloadsDir, "aozora.zip")))) {
            zip.putNextEntry(new ZipEntry("773_ruby_5968.zip"));
            zip.write(new byte[3 * 1024]);
        }
        ListView list = soseki();
        // The archive is read in the background; getZipFileSize reports 3 * 1024 for the entry
        // once that has happened.
        Catalogue.waitFor(() -> BookViewerActivity.getZipFileSize("773_ruby_5968.zip") == 3 * 1024);
        View row = list.getAdapter().getView(0, null, list);
        // With the entry in the archive, the row hides its cloud icon and shows the size as 3.0
        // KB.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.cloud_image).getVisibility());
        assertTrue(((android.widget.TextView) row.findViewById(R.id.list_row_text2)).getText().toString().contains("(3.0 KB)"));

        list.performItemClick(null, 0, 0);
        // No download prompt appears; the entry is copied into the data path at its full size and
        // opened.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(3 * 1024, data("773_ruby_5968.zip").length());
        assertEquals(1, BookViewerActivity.getHistoryList().size());
    }

    /**
     * Records the saved path on success, or "failed " plus the text on failure, so fetch can poll
     * for a non-null value.
     */
    static class Result implements AsyncTaskCallback {
        String path;
        public void onSuccessTask(String text) { path = text; }
        public void onFailedTask(String text) { path = "failed " + text; }
    }

    static String fetch(String url) throws Exception {
        WebStandIn.start();
        Result result = new Result();
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "in");
        dir.mkdirs();
        new DownloadTask(RuntimeEnvironment.getApplication(), result, false).execute(url, dir.getPath());
        Catalogue.waitFor(() -> result.path != null);
        // Gives the saved name relative to the folder (the +1 drops the separator), then the
        // trimmed file text, as in "book.txt: ...".
        return result.path.substring(dir.getPath().length() + 1) + ": " + new String(Files.readAllBytes(new File(result.path).toPath())).trim();
    }

    @Test
    public void downloadsAreNamedByTheirHeaderOrUrlAndStayInTheFolder() throws Exception {
        // Each case pairs the saved name with its content: the URL's last segment without .images,
        // the name from Content-Disposition, an offered name with its folders dropped, and the
        // name reached after a redirect.
        assertEquals("book.txt: Text fetched by its URL, with the .images suffix dropped.", fetch("https://files.example/rules/book.txt.images"));
        assertEquals("named.txt: Text named by Content-Disposition.", fetch("https://files.example/rules/get.cgi"));
        assertEquals("escape.txt: Text whose offered name has folders.", fetch("https://files.example/rules/deep.cgi"));
        assertEquals("old.txt: Text reached through a redirect.", fetch("https://files.example/rules/old.txt"));
    }
}
