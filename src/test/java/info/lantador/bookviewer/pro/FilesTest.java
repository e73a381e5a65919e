package info.lantador.bookviewer.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The local-files page over the system's documents (the documents stand-in). */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    @Test
    public void grantedFolderIsBrowsedAndReopenedNextTime() throws Exception {
        BookViewerActivity activity = FilesPage.granted();
        assertEquals("/Books", FilesPage.path(activity));
        assertTrue(FilesPage.rows(activity), FilesPage.rows(activity).startsWith("novels|"));
        assertFalse(FilesPage.rows(activity).contains(".hidden"));
        FilesPage.tap(activity, "novels");
        assertEquals("/Books/novels", FilesPage.path(activity));
        assertEquals("..|neko.txt|", FilesPage.rows(activity));
        FilesPage.tap(activity, "..");
        assertEquals("/Books", FilesPage.path(activity));

        BookViewerActivity again = FilesPage.openPage();
        assertTrue(FilesPage.rows(again).startsWith("novels|"));
    }
}
