/*
 * Builds a small ePub in a temporary folder and reads it through EPubHelper.extractFiles by a file
 * Uri. The checks cover the whole path: container.xml leads to the OPF, the OPF's spine yields the
 * content documents in reading order, and every entry whose path stays inside the output folder is
 * written there. The helper epub takes entry names and texts in pairs, so one call states the
 * whole archive.
 */
package info.lantador.bookviewer.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * An ePub opened through a content resolver is read as a stream (ZipStreamReader).
 */
@RunWith(RobolectricTestRunner.class)
public class EPubHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Arguments alternate entry name and UTF-8 text and must come in pairs; entries are written in
     * the given order.
     */
    private File epub(String... nameAndText) throws Exception {
        File f = tmp.newFile("book.epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < nameAndText.length; i += 2) {
                zip.putNextEntry(new ZipEntry(nameAndText[i]));
                zip.write(nameAndText[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return f;
    }

    @Test
    public void streamedEPubIsExtractedAndItsSpineRead() throws Exception {
        // container.xml points at OEBPS/content.opf, whose spine refers by idref to manifest items
        // with hrefs relative to OEBPS; the last entry names a path above the folder.
        File book = epub(
                "META-INF/container.xml", "<container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                        + "<rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>",
                "OEBPS/content.opf", "<package xmlns=\"http://www.idpf.org/2007/opf\"><manifest>"
                        + "<item id=\"c1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"c2\" href=\"text/ch2.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                        + "<spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>",
                "OEBPS/ch1.xhtml", "<html>one</html>",
                "OEBPS/text/ch2.xhtml", "<html>two</html>",
                "../escape.txt", "outside");
        File out = new File(tmp.getRoot(), "book");

        ArrayList<String> docs = EPubHelper.extractFiles(RuntimeEnvironment.getApplication(), Uri.fromFile(book), out.getPath());

        // The list follows spine order and puts the OPF's folder before each href, so
        // text/ch2.xhtml becomes OEBPS/text/ch2.xhtml.
        assertEquals(Arrays.asList("OEBPS/ch1.xhtml", "OEBPS/text/ch2.xhtml"), docs);
        assertEquals("<html>two</html>", new String(java.nio.file.Files.readAllBytes(new File(out, "OEBPS/text/ch2.xhtml").toPath()), StandardCharsets.UTF_8));
        // An entry whose path leaves the folder is not written.
        assertFalse(new File(tmp.getRoot(), "escape.txt").exists());
        // Entries that are not in the spine, such as container.xml, are extracted as well.
        assertTrue(new File(out, "META-INF/container.xml").exists());
    }
}
