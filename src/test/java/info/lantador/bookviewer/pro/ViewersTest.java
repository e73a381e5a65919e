/*
 * Builds real input files on disk (a PNG from desktop ImageIO and a small ePub zip written entry
 * by entry) in the app's data path, opens them through the shelf or through direct intents, and
 * checks what the image, ePub and thumbnail views load. Each test first sets up the main activity
 * before it uses BookViewerActivity.getDataPath, and it writes its files before any viewer opens
 * them. startFromShelf relies on BookshelfTest's helpers to put a path on the shelf and tap it,
 * and then builds whichever activity the shelf started. ePub results are checked through the URLs
 * the shadow WebView last loaded.
 */
package info.lantador.bookviewer.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** Image and ePub viewers, and thumbnails on the shelf. */
@RunWith(RobolectricTestRunner.class)
public class ViewersTest {

    static byte[] png(int width, int height) throws Exception {
        // The image is a blank RGB picture in which only the width and height matter; ImageIO runs
        // on the test JVM without Android's encoder.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** An ePub whose spine (ch1, ch2) runs against its manifest order, right to left, with a cover. */
    static File epub(String name) throws Exception {
        // The book is written straight into the data path, the folder that shelf paths starting
        // with "~/" refer to in these tests.
        File file = new File(BookViewerActivity.getDataPath(), name);
        // Besides the spine order, the table of contents points its second entry at the fragment
        // #c2 in ch2, and the cover is found through the meta cover id, cover-img, rather than by
        // file name.
        String[][] entries = {
            {"META-INF/container.xml", "<container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\" version=\"1.0\"><rootfiles>"
                + "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"},
            {"OEBPS/content.opf", "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                + "<dc:title>試験の本</dc:title><dc:language>ja</dc:language><meta name=\"cover\" content=\"cover-img\"/></metadata><manifest>"
                + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                + "<item id=\"c2\" href=\"ch2.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"c1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"cover-img\" href=\"cover.png\" media-type=\"image/png\"/></manifest>"
                + "<spine toc=\"ncx\" page-progression-direction=\"rtl\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>"},
            {"OEBPS/toc.ncx", "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><navMap>"
                + "<navPoint id=\"n1\"><navLabel><text>第一章</text></navLabel><content src=\"ch1.xhtml\"/></navPoint>"
                + "<navPoint id=\"n2\"><navLabel><text>第二章</text></navLabel><content src=\"ch2.xhtml#c2\"/></navPoint></navMap></ncx>"},
            {"OEBPS/ch1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>一</p></body></html>"},
            {"OEBPS/ch2.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p id=\"c2\">二</p></body></html>"},
        };
        // try-with-resources closes the zip, which writes its central directory, so the file is
        // complete before it is returned.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String[] e : entries) {
                zip.putNextEntry(new ZipEntry(e[0]));
                zip.write(e[1].getBytes(StandardCharsets.UTF_8));
            }
            // The cover goes in last because it is binary and so is not part of the string table
            // above.
            zip.putNextEntry(new ZipEntry("OEBPS/cover.png"));
            zip.write(png(60, 90));
        }
        return file;
    }

    static <T> T startFromShelf(String path, Class<T> type) {
        BookViewerActivity main = BookshelfTest.startWith(BookshelfTest.file(path)).get();
        // Taps the last shelf entry, the position at which the path just added is expected to be.
        BookshelfTest.tap(BookshelfTest.shelfView(main), BookViewerActivity.getBookshelfList().size() - 1);
        // The shelf starts the viewer for a result, and checking the target class first makes a
        // wrong viewer fail here instead of in a cast.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The raw Class is needed because T is unbounded, while buildActivity wants an Activity
        // subclass.
        return type.cast(Robolectric.buildActivity((Class) type, intent).setup().get());
    }

    @Test
    public void imageFileShowsInTheWebPageAndAContentImageInTheZoomView() throws Exception {
        Robolectric.buildActivity(BookViewerActivity.class).setup();
        File picture = new File(BookViewerActivity.getDataPath(), "pic.png");
        java.nio.file.Files.write(picture.toPath(), png(40, 30));
        ImageViewActivity viewer = startFromShelf("~/pic.png", ImageViewActivity.class);
        ShadowWebView page = shadowOf((android.webkit.WebView) viewer.findViewById(R.id.image));
        // A file on disk is shown as an HTML page whose img tag points at the file's own URL.
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("src=\"file://" + picture.getPath() + "\""));

        Uri uri = Uri.parse("content://com.example.photos/pic.png");
        // registerInputStream hands out this single stream, so it can be read only once, unlike
        // the supplier used in the rules test, which makes a new stream for each open.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new FileInputStream(picture));
        ImageViewActivity zoom = startFromShelf(uri.toString(), ImageViewActivity.class);
        ImageView image = zoom.findViewById(R.id.image);
        // A content URI is shown in the zoom view as a decoded bitmap instead of a web page.
        assertTrue(image instanceof ZoomImageView);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    @Test
    public void ePubOpensItsFirstChapterTurnsToTheNextAndKeepsThePlace() throws Exception {
        Robolectric.buildActivity(BookViewerActivity.class).setup();
        epub("test.epub");
        // The book is put into the history first, so closing the viewer has an entry in which to
        // record its place.
        BookViewerActivity.addHistory(BookshelfTest.file("~/test.epub"));
        ActivityController<EPubViewActivity> controller = Robolectric.buildActivity(EPubViewActivity.class,
                new Intent().putExtra("filename", new File(BookViewerActivity.getDataPath(), "test.epub").getPath()));
        EPubViewActivity viewer = controller.setup().get();
        // The book is unpacked into a folder under the data path named after the file without
        // .epub, in this case test.
        String folder = BookViewerActivity.getDataPath() + "/test/OEBPS/";
        ShadowWebView web = shadowOf((android.webkit.WebView) viewer.findViewById(R.id.webView));
        // The first page loaded is ch1, the first spine item, even though ch2 comes first in the
        // manifest.
        assertEquals("file://" + folder + "ch1.xhtml", web.getLastLoadedUrl());
        // Every chapter is unpacked up front, not only the one shown.
        assertTrue(new File(folder, "ch2.xhtml").exists());

        Object bridge = web.getJavascriptInterface("android");
        // The JavaScript bridge's nextDocument is reached through reflection and setAccessible, in
        // the same way page script would call it, without depending on its Java visibility.
        Method next = bridge.getClass().getDeclaredMethod("nextDocument");
        next.setAccessible(true);
        next.invoke(bridge);
        // The new page load is posted, so the looper is idled before the URL is read.
        ShadowLooper.idleMainLooper();
        assertEquals("file://" + folder + "ch2.xhtml", web.getLastLoadedUrl());
        // Turned sideways, the viewer stays on the chapter it shows.
        viewer = controller.recreate().get();
        web = shadowOf((android.webkit.WebView) viewer.findViewById(R.id.webView));
        assertEquals("file://" + folder + "ch2.xhtml", web.getLastLoadedUrl());
        // A link no app can open does nothing; a tap on search opens one dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(viewer.findViewById(R.id.webView), "nosuch:page"));
        View search = viewer.findViewById(R.id.menu_search);
        // The search item reacts to raw touch events, so both down and up are sent, and a single
        // dialog must result.
        search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        controller.pause().stop();
        // Stopping the viewer saves its place: docNum 1 is the second spine document, ch2,
        // counting from zero.
        assertEquals(1, ((History) BookViewerActivity.getHistoryList().get(0)).docNum);
    }

    @Test
    public void ePubContentsJumpToTheChosenChapter() throws Exception {
        Robolectric.buildActivity(BookViewerActivity.class).setup();
        epub("test.epub");
        EPubViewActivity viewer = startFromShelf("~/test.epub", EPubViewActivity.class);
        // A touch down alone on the menu view starts the contents activity for a result.
        viewer.findViewById(R.id.epub_menu).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        Intent menu = shadowOf(viewer).getNextStartedActivityForResult().intent;
        EPubMenuActivity contents = Robolectric.buildActivity(EPubMenuActivity.class, menu).setup().get();
        ListView rows = contents.findViewById(R.id.bookList);
        // Row 1 is the second navPoint of the table of contents, shown by its label.
        assertEquals("第二章", ((BookMark) rows.getAdapter().getItem(1)).title);
        rows.performItemClick(null, 1, 1);
        // Robolectric does not carry results between activities, so the contents screen's result
        // is handed to the viewer by hand.
        shadowOf(viewer).receiveResult(menu, shadowOf(contents).getResultCode(), shadowOf(contents).getResultIntent());
        // The loaded URL keeps the fragment #c2 from the table of contents.
        assertEquals("file://" + BookViewerActivity.getDataPath() + "/test/OEBPS/ch2.xhtml#c2",
                shadowOf((android.webkit.WebView) viewer.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void ePubRulesSpineDirectionCoverAndContentUri() throws Exception {
        Robolectric.buildActivity(BookViewerActivity.class).setup();
        File book = epub("rules.epub");
        // extractFiles lists only the spine documents, in spine order, leaving out the ncx and the
        // cover.
        assertEquals(Arrays.asList("OEBPS/ch1.xhtml", "OEBPS/ch2.xhtml"), EPubHelper.extractFiles(book.getPath()));
        // These getters take no file argument, so they report on the book that extractFiles read
        // last and must be called after it. For this rtl book, getPageDirection(false) gives 0.
        assertEquals(0, EPubHelper.getPageDirection(false));
        assertEquals("OEBPS/cover.png", EPubHelper.getCover());

        Uri uri = Uri.parse("content://com.example.books/shared.epub");
        // A supplier gives every open of the URI a fresh stream.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(book);
            } catch (java.io.FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        EPubViewActivity viewer = Robolectric.buildActivity(EPubViewActivity.class, new Intent().putExtra("filename", uri.toString())).setup().get();
        // A book opened from a content URI is unpacked under a folder named after the URI's last
        // path segment without its extension, so shared.epub goes to shared.
        assertEquals("file://" + BookViewerActivity.getDataPath() + "/shared/OEBPS/ch1.xhtml",
                shadowOf((android.webkit.WebView) viewer.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void shelfShowsCoversOfEPubsAndFirstPagesOfPdfs() throws Exception {
        Robolectric.buildActivity(BookViewerActivity.class).setup();
        epub("cover.epub");
        // A minimal PDF holding a single 200 by 300 page object.
        ReaderTest.write("one.pdf", "%PDF-1.4\n1 0 obj << /Type /Page /MediaBox [0 0 200 300] >> endobj\n%%EOF\n");
        ReaderTest.write("plain.txt", "text");
        BookViewerActivity main = BookshelfTest.startWith(BookshelfTest.file("~/cover.epub"), BookshelfTest.file("~/one.pdf"), BookshelfTest.file("~/plain.txt")).get();
        RecyclerView grid = BookshelfTest.laidOut(BookshelfTest.shelfView(main));
        // A thumbnail is a bitmap of its own; the type icon is a drawable resource.
        Catalogue.waitFor(() -> icon(grid, 0) == -1 && icon(grid, 1) == -1);
        // A plain text file keeps the type icon, a drawable resource.
        assertEquals(R.drawable.file_txt, icon(grid, 2));
    }

    static int icon(RecyclerView grid, int position) {
        // findViewHolderForAdapterPosition gives null unless the grid has laid out that position,
        // which is why callers lay the grid out first.
        ImageView cell = grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.cell_image);
        return shadowOf(cell.getDrawable()).getCreatedFromResId();
    }
}
