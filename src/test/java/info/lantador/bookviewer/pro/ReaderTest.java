/*
 * Builds books of several formats in the app's data path, opens them through the bookshelf, the
 * files page or the last-read setting, and checks the reader's pages, saved place, history and
 * bookmarks. The text books come from lines, which yields numbered lines long enough to fill
 * several pages, while rar and zip write archives by hand. openFromShelf and startReader take the
 * request a caller made for FragmentPagerSupport and start that activity, and pageText reads the
 * page on screen. A reader is closed with pause, stop and destroy before its saved place or
 * bookmarks are read back.
 */
package info.lantador.bookviewer.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * Writes the text as UTF-8 into the app's data path and returns the file.
     */
    static File write(String name, String text) throws Exception {
        File file = new File(BookViewerActivity.getDataPath(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A RAR 4 archive that stores (method 0x30, no compression) each entry's text. */
    static File rar(String name, String... entryAndText) throws Exception {
        // The signature goes first, then one block with six zero bytes, then one block per entry
        // followed by its raw bytes, then a closing block with no body.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00});
        rarBlock(out, 0x73, 0, new byte[6]);
        // The varargs alternate name and text, so they must come in pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < entryAndText.length; i += 2) {
            byte[] entry = entryAndText[i].getBytes(StandardCharsets.UTF_8);
            byte[] data = entryAndText[i + 1].getBytes(StandardCharsets.UTF_8);
            CRC32 crc = new CRC32();
            crc.update(data);
            // The fields written below take 4+4+1+4+4+1+1+2+4 = 25 bytes before the name.
            ByteBuffer header = ByteBuffer.allocate(25 + entry.length).order(ByteOrder.LITTLE_ENDIAN);
            // Packed and unpacked sizes are both the text's length, because stored entries are not
            // compressed.
            header.putInt(data.length).putInt(data.length).put((byte) 2).putInt((int) crc.getValue())
                    .putInt(0x210000).put((byte) 20).put((byte) 0x30).putShort((short) entry.length).putInt(0x20).put(entry);
            rarBlock(out, 0x74, 0x8000, header.array());
            // The entry's bytes follow its header block as they are.
            out.write(data);
        }
        rarBlock(out, 0x7b, 0x4000, new byte[0]);
        File file = new File(BookViewerActivity.getDataPath(), name);
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    /**
     * Each block is a 2-byte CRC, a type byte, a 2-byte flags field and a 2-byte total size,
     * followed by the rest; an empty rest gives a 7-byte block.
     */
    private static void rarBlock(ByteArrayOutputStream out, int type, int flags, byte[] rest) {
        ByteBuffer block = ByteBuffer.allocate(7 + rest.length).order(ByteOrder.LITTLE_ENDIAN);
        block.putShort((short) 0).put((byte) type).putShort((short) flags).putShort((short) (7 + rest.length)).put(rest);
        CRC32 crc = new CRC32();
        // The CRC covers everything after its own two bytes: 5 header bytes plus the rest.
        crc.update(block.array(), 2, 5 + rest.length);
        // Only the low 16 bits of the CRC32 are kept, written back into the placeholder at offset
        // 0.
        block.putShort(0, (short) crc.getValue());
        out.write(block.array(), 0, block.capacity());
    }

    static File zip(String name, String... entryAndText) throws Exception {
        File file = new File(BookViewerActivity.getDataPath(), name);
        // Try-with-resources closes the stream, which writes the zip's central directory, before
        // the file is returned.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entryAndText.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entryAndText[i]));
                zip.write(entryAndText[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    /**
     * Line i reads "第i行、…", so lines(300) makes 300 numbered lines that fill several pages, and
     * tests can tell pages apart by their first line.
     */
    static String lines(int n) {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= n; i++) {
            text.append("第").append(i).append("行、吾輩は猫である。名前はまだ無い。\n");
        }
        return text.toString();
    }

    /** Taps the shelf's only entry and starts the reader that openViewer asks for. */
    static ActivityController<FragmentPagerSupport> openFromShelf(String path) {
        BookViewerActivity main = BookshelfTest.startWith(BookshelfTest.file(path)).get();
        // Taps the last row of the shelf, the newest entry.
        BookshelfTest.tap(BookshelfTest.shelfView(main), BookViewerActivity.getBookshelfList().size() - 1);
        return startReader(main);
    }

    static ActivityController<FragmentPagerSupport> startReader(Activity caller) {
        // Takes the request off the queue, so each request can be started once.
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(FragmentPagerSupport.class.getName(), intent.getComponent().getClassName());
        ActivityController<FragmentPagerSupport> reader = Robolectric.buildActivity(FragmentPagerSupport.class, intent).setup();
        // Lets the pager create and resume its first page before the caller looks at it.
        ShadowLooper.idleMainLooper();
        return reader;
    }

    static ViewPager pager(FragmentPagerSupport reader) {
        return reader.findViewById(R.id.pager);
    }

    /**
     * The resumed fragment is the page on screen; if none is resumed, the test fails.
     */
    static String pageText(FragmentPagerSupport reader) {
        for (Fragment f : reader.getSupportFragmentManager().getFragments()) {
            if (f.isResumed()) {
                return ((TextView) f.getView()).getText().toString();
            }
        }
        throw new AssertionError("no page shown");
    }

    @Test
    public void textBookShowsPagesAndReopensWhereItWasLeft() throws Exception {
        Robolectric.buildActivity(BookViewerActivity.class).setup();
        write("neko.txt", lines(300));
        ActivityController<FragmentPagerSupport> reader = openFromShelf("~/neko.txt");
        ViewPager pager = pager(reader.get());
        int pages = pager.getAdapter().getCount();
        assertTrue(pages > 3);
        assertTrue(pageText(reader.get()).startsWith("第1行、吾輩は猫である。"));

        pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        String third = pageText(reader.get());
        // Closing the reader is what stores the place in history and settings, so the assertions
        // come after it.
        reader.pause().stop().destroy();
        History h = (History) BookViewerActivity.getHistoryList().get(0);
        assertEquals(LineManager.getInstance().getOffset(2), h.lastOffset);
        // Page index 2 is the third page, so progress is 3 * 100 / pages in integer division; with
        // 10 pages it would be 30.
        assertEquals(3 * 100 / pages, h.progress);
        assertEquals(h.lastOffset, Settings.getLastOffset(pager.getContext()));

        ActivityController<FragmentPagerSupport> again = openFromShelf("~/neko.txt");
        // The reader opens again on page index 2 with the same text, so the offset it saved is
        // found again.
        assertEquals(2, pager(again.get()).getCurrentItem());
        assertEquals(third, pageText(again.get()));
    }

    @Test
    public void aozoraArchiveHtmlAndOfficeFilesAreRead() throws Exception {
        Robolectric.buildActivity(BookViewerActivity.class).setup();
        zip("kokoro.zip", "kokoro.txt", "［＃ここから大見出し］先生と私［＃ここで大見出し終わり］\n　私《わたくし》はその人を常に先生と呼んでいた。\n");
        FragmentPagerSupport reader = openFromShelf("~/kokoro.zip").get();
        assertTrue(pageText(reader).contains("私《わたくし》はその人を常に先生と呼んでいた。"));
        // Index entry 1 takes its title from the heading markup, without the markers.
        assertEquals("先生と私", LineManager.getInstance().getIndexList().get(1).title);

        write("page.html", "<html><body><p>吾輩は<b>猫</b>である。</p></body></html>");
        String html = pageText(openFromShelf("~/page.html").get());
        // Bold HTML comes through as the reader's own bold markers around 猫.
        assertTrue(html, html.contains("吾輩は［＃太字］猫［＃太字終わり］である。"));

        // A zip holding word/document.xml is enough for the .docx reader to take the paragraph's
        // text.
        zip("letter.docx", "word/document.xml", "<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">"
                + "<w:body><w:p><w:r><w:t>拝啓、お元気ですか。</w:t></w:r></w:p></w:body></w:document>");
        String docx = pageText(openFromShelf("~/letter.docx").get());
        assertTrue(docx, docx.contains("拝啓、お元気ですか。"));
    }

    @Test
    public void pdfPagesAreShownAsImages() throws Exception {
        Robolectric.buildActivity(BookViewerActivity.class).setup();
        // Two page objects under one /Pages node with /Count 2, each 300 by 400 points.
        write("two.pdf", "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] >> endobj\n"
                + "4 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n");
        FragmentPagerSupport reader = openFromShelf("~/two.pdf").get();
        assertEquals(2, pager(reader).getAdapter().getCount());
        for (Fragment f : reader.getSupportFragmentManager().getFragments()) {
            if (f.isResumed()) {
                // The page's width of 300 comes through to the drawable's intrinsic width.
                assertEquals(300, ((ImageView) f.getView()).getDrawable().getIntrinsicWidth());
            }
        }
    }

    @Test
    public void rarEntriesAreFoundAndExtractedWhateverWasReadBefore() throws Exception {
        Robolectric.buildActivity(BookViewerActivity.class).setup();
        File file = rar("tales.rar", "one.txt", "第一話", "two.txt", "第二話です");
        ZipHelper rar = new ZipHelper(file.getPath());
        // Listing finds both entries written by rar.
        assertEquals(2, rar.getEntryList(false).size());
        assertTrue(rar.isExists("one.txt"));
        // "第二話です" is five characters of three UTF-8 bytes each, so 15 bytes.
        assertEquals(15, rar.getSize("two.txt"));
        // Looked up again after another entry was read, to show an earlier entry is still found.
        assertTrue(rar.isExists("one.txt"));
        rar.extractFiles(BookViewerActivity.getDataPath());
        rar.close();
        // Extraction puts the entries under a folder named after the archive without its
        // extension.
        assertEquals("第二話です", new String(Files.readAllBytes(new File(BookViewerActivity.getDataPath(), "tales/two.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void archiveWithSeveralTextsOpensTheChosenOneWhereItWasLeft() throws Exception {
        FilesPage.makeStorage();
        // Row 0 of the archive is a.txt, row 1 is b.txt with 300 lines.
        Files.move(zip("stories.zip", "a.txt", "一つ目の話。\n", "b.txt", lines(300)).toPath(), new File(FilesPage.storage, "stories.zip").toPath());
        BookViewerActivity main = FilesPage.granted();
        ActivityController<FragmentPagerSupport> reader = chooseInArchive(main, 1);
        // Document number 1 is the second text in the archive.
        assertEquals(1, Settings.getLastDocNum(reader.get()));
        assertTrue(pageText(reader.get()).startsWith("第1行"));
        pager(reader.get()).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        String third = pageText(reader.get());
        reader.pause().stop().destroy();

        // The same text again: its place is found under the copy's "~/" name, and the zip has one entry.
        assertEquals(third, pageText(chooseInArchive(main, 1).get()));
        // Opening the same text a second time leaves a single entry in the history.
        assertEquals(1, BookViewerActivity.getHistoryList().size());
    }

    /** Taps stories.zip on the files page and the text at row in its list of texts. */
    private static ActivityController<FragmentPagerSupport> chooseInArchive(BookViewerActivity main, int row) {
        FilesPage.tap(main, "stories.zip");
        // The files page starts the picker through the application and not for result, so the
        // request is taken from there.
        Intent list = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ZipFileList picker = Robolectric.buildActivity(ZipFileList.class, list).setup().get();
        ListView rows = picker.getListView();
        // The row's view is passed, as a real tap on the list would supply it.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        // The reader is requested by the picker, so the request is taken from the picker.
        return startReader(picker);
    }

    @Test
    public void lastBookReopensAtStartWhenTheSettingIsOn() throws Exception {
        Robolectric.buildActivity(BookViewerActivity.class).setup();
        File book = write("last.txt", lines(5));
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putString("OpenLastReadingFile", "1").putString("LastFilePath", book.getPath()).putString("LastTitle", "last").commit();
        // The field is static and keeps its value from the activity set up above, so it is cleared
        // before the next activity is built.
        BookViewerActivity.mOpenLastReading = false;
        BookViewerActivity main = Robolectric.buildActivity(BookViewerActivity.class).setup().get();
        // Started from the saved path, without any tap on the shelf.
        assertTrue(pageText(startReader(main).get()).startsWith("第1行"));
    }

    @Test
    public void settingsFromTheReaderReopenItThroughItsCaller() throws Exception {
        Robolectric.buildActivity(BookViewerActivity.class).setup();
        write("neko.txt", lines(20));
        BookViewerActivity main = BookshelfTest.startWith(BookshelfTest.file("~/neko.txt")).get();
        BookshelfTest.tap(BookshelfTest.shelfView(main), 0);
        Intent readerIntent = shadowOf(main).peekNextStartedActivityForResult().intent;
        FragmentPagerSupport reader = startReader(main).get();
        shadowOf(reader).clickMenuItem(R.id.menu_settings);
        Intent settings = shadowOf(reader).getNextStartedActivityForResult().intent;
        // The settings opened from the reader are asked for with small_set set to 1.
        assertEquals(1, settings.getIntExtra("small_set", 0));
        shadowOf(reader).receiveResult(settings, Activity.RESULT_OK, null);
        // On RESULT_OK the reader finishes and asks its caller to redraw with REDRAW set to "1".
        assertTrue(reader.isFinishing());
        assertEquals("1", shadowOf(reader).getResultIntent().getStringExtra("REDRAW"));

        shadowOf(main).receiveResult(readerIntent, Activity.RESULT_OK, shadowOf(reader).getResultIntent());
        // Passing that answer to the main activity starts the reader again.
        assertEquals(FragmentPagerSupport.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void bookmarksAreReadBackAfterARestart() throws Exception {
        Robolectric.buildActivity(BookViewerActivity.class).setup();
        write("neko.txt", "吾輩は猫である。名前はまだ無い。\n");
        openFromShelf("~/neko.txt").pause().stop().destroy();
        // Bookmarks are added while no reader is open; offset 8 is where 名 starts in the text.
        FragmentPagerSupport.getBookMark().add(new BookMark("第一章", 0, 0, 0, null, -1, 0, 0));
        FragmentPagerSupport.getBookMark().add(new BookMark("名前", 8, 0, 0, null, 15, 1, 0));
        FragmentPagerSupport.getBookMark().add(new BookMark("末尾", 9, 0, 0, null, -1, 0, 0));
        // Index 2, "末尾", is removed, so two bookmarks should come back.
        FragmentPagerSupport.removeBookMark(2);

        openFromShelf("~/neko.txt");
        assertEquals(2, FragmentPagerSupport.getBookMark().size());
        assertEquals("第一章", FragmentPagerSupport.getBookMark().get(0).title);
        // Bookmark 1's marked text runs from offset 8 up to the 。 at offset 15.
        assertEquals("名前はまだ無い", FragmentPagerSupport.getMarkerText(1));
        assertEquals(null, FragmentPagerSupport.getMarkerText(0));
        // A region end beyond the text stops at the end of the text.
        assertEquals("名前はまだ無い。\n", FragmentPagerSupport.getRegionText(8, 1000));
    }
}
