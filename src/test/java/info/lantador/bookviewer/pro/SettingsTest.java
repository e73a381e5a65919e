/*
 * Drives the settings screen through Robolectric the way a user would, then checks what the app
 * reads back through its static getters, the data path, the download queue, the file system and
 * started intents. openSettings follows the main screen's menu into the intent it started for a
 * result, so Settings gets whatever extras the main screen passes. tapRow, choose and ok act on
 * the preference list and on the most recent dialog. Each of them idles the main looper before
 * returning, so posted click handlers and new dialogs exist before the next step looks for them.
 */
package info.lantador.bookviewer.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The settings screen, opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    static Settings openSettings() {
        // setup() runs the main activity through create, start and resume, so its navigation view
        // and menu exist before the menu item is fired.
        BookViewerActivity main = Robolectric.buildActivity(BookViewerActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_settings, 0);
        // Only an activity started for a result is returned here, so this fails if the menu starts
        // Settings in some other way.
        return Robolectric.buildActivity(Settings.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
    }

    static void tapRow(Settings settings, String key) {
        // findPreference gives null for a key that is not on this screen, and then no row matches
        // and the AssertionError below is thrown.
        Preference preference = settings.findPreference(key);
        ListAdapter rows = settings.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Rows are matched by identity against the adapter's own items, so the click position
            // is the row the list really shows rather than the preference's index among its
            // siblings.
            if (rows.getItem(i) == preference) {
                // A null view is enough because the list hands only the position and id on to its
                // item-click listener.
                settings.getListView().performItemClick(null, i, i);
                // Dialogs and preference changes that the click posts run only once the looper
                // idles, and callers read them right after.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** Taps the list preference's row, then the entry with this label in its dialog. */
    static void choose(Settings settings, String key, String entry) {
        tapRow(settings, key);
        // The dialog of a ListPreference is an AlertDialog whose list items are the entry labels,
        // so they are compared through toString.
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            if (choices.getAdapter().getItem(i).toString().equals(entry)) {
                // Clicking an entry stores that entry's value and closes the dialog, so no OK
                // press is needed here.
                choices.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listChoicesShowAsSummariesAndReadBackWithTheirTypes() {
        Settings settings = openSettings();
        choose(settings, "FontSize", "24");
        // The summary shows the chosen entry's label, for example "24" after choosing 24.
        assertEquals("24", settings.findPreference("FontSize").getSummary().toString());
        // The getter turns the stored choice into an int: "24" reads back as 24.
        assertEquals(24, Settings.getFontSize(settings));
        choose(settings, "LineSpacing", "2.5");
        // A delta of 0 asks for an exact match, which holds because 2.5 is exact in binary
        // floating point.
        assertEquals(2.5f, Settings.getLineSpacingPercent(settings), 0f);
        choose(settings, "Locale", "English");
        // The label English is stored and read back as the code "en", not as the label.
        assertEquals("en", Settings.getLocale(settings));
        choose(settings, "nightMode", "Dark");
        // The entry labelled Dark reads back as the integer 2.
        assertEquals(2, Settings.getNightMode(settings));
    }

    @Test
    public void readingSetHoldsEveryKeySettingsBindsThere() {
        // With the extra small_set set to 1, Settings builds its reduced reading set instead of
        // the full screen.
        Settings small = Robolectric.buildActivity(Settings.class, new Intent().putExtra("small_set", 1)).setup().get();
        for (String key : new String[] {"FontSize", "LRFontSize", "ScreenOrientation", "Background", "PageDirection", "PageAnimation",
                "LineSpacing", "BoldFont", "AozoraRuby", "ReplLongVowel", "VolumeKey", "HideTitle", "CharOutline", "UnknownChar",
                "MarginSize", "clearEPUBCache2", "TitleGothic", "forceVerticalJp", "ExtDictionary", "TTSSeparator", "EPubView",
                "ShowTime", "descriptionLevel", "multiColumn", "coverPage", "OldNewCharConv", "KanaHalfConv", "Thumbnails",
                "NFilesInDir", "TTSLocale"}) {
            // instanceof is false for null as well, so this catches a key that is missing as well
            // as one bound to another preference type.
            assertTrue(key, small.findPreference(key) instanceof ListPreference);
        }
        // Locale is on the full screen, as the first test shows, but not in this set.
        assertEquals(null, small.findPreference("Locale"));
    }

    @Test
    public void dataFolderIsChosenInTheFolderDialogAndUsedFromThen() throws Exception {
        Settings settings = openSettings();
        File books = new File(settings.getFilesDir(), "books");
        new File(books, "store").mkdirs();
        // Writes DataPath straight into the default preferences file, named after the package, and
        // commits synchronously so the new Settings built next reads it at once.
        settings.getSharedPreferences(settings.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit().putString("DataPath", books.getPath()).commit();
        // A fresh Settings is built because the one already open read its values before DataPath
        // was changed.
        Settings again = Robolectric.buildActivity(Settings.class).setup().get();
        tapRow(again, "DataPath");
        ListView folders = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Row 0 is ".." for going up a level, and the only subfolder, store, comes next at row 1.
        assertEquals("..", folders.getAdapter().getItem(0));
        folders.performItemClick(null, 1, 1);   // store/
        ShadowLooper.idleMainLooper();
        // The first OK accepts the folder now shown, and a confirmation dialog follows whose
        // message is that folder's path.
        ok();   // this folder
        assertEquals(new File(books, "store").getPath(), String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
        ok();   // confirm
        // After the confirmation, BookViewerActivity reports the new folder as its data path.
        assertEquals(new File(books, "store").getPath(), BookViewerActivity.getDataPath());
    }

    @Test
    public void fontsAreQueuedForDownloadIntoTheFontsFolderOnce() throws Exception {
        Settings settings = openSettings();
        tapRow(settings, "FontDownload");
        ok();
        // The shadow download manager records each enqueued request in order, and
        // DownloadTest.request reads one back by its index.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) settings.getSystemService(Context.DOWNLOAD_SERVICE));
        DownloadManager.Request request = DownloadTest.request(downloads, 0);
        assertEquals(Uri.parse("https://files.example/download/bookviewer/fonts/NotoSerifJP-Medium.otf"), shadowOf(request).getUri());
        // The destination is a file URI in the fonts folder under the current data path.
        assertEquals(Uri.parse("file://" + BookViewerActivity.getDataPath() + "/fonts/NotoSerifJP-Medium.otf"), shadowOf(request).getDestination());
        tapRow(settings, "FontDownloadB");
        ok();
        assertEquals(Uri.parse("https://files.example/download/bookviewer/fonts/Jigmo2.ttf"), shadowOf(DownloadTest.request(downloads, 1)).getUri());

        // Once the font file exists, tapping the same row shows a toast instead of queuing again,
        // so the request count stays at the two made above.
        new File(BookViewerActivity.getDataPath(), "fonts/Jigmo2.ttf").createNewFile();
        tapRow(settings, "FontDownloadB");
        ok();
        assertEquals("Jigmo font is already downloaded", ShadowToast.getTextOfLatestToast());
        assertEquals(2, downloads.getRequestCount());
    }

    @Test
    public void cleanupRemovesBooksAndKeepsTheFoldersItNames() throws Exception {
        Settings settings = openSettings();
        File data = new File(BookViewerActivity.getDataPath());
        // Each folder gets a file inside it, so a kept folder can be told apart from one that was
        // removed and then made again empty.
        for (String folder : new String[] {"Saved", "Bookmark", "fonts", "access_ranking", "aozora.gr.jp", "kokoro"}) {
            new File(data, folder).mkdirs();
            new File(data, folder + "/inside.txt").createNewFile();
        }
        // kokoro.zip and the kokoro folder are the only entries cleanup must remove, and .keep, a
        // dot file at the top level, must stay.
        new File(data, "kokoro.zip").createNewFile();
        new File(data, ".keep").createNewFile();
        tapRow(settings, "Cleanup");
        ok();
        // Cleanup finishes away from the test's flow, so the test waits for its closing toast
        // before looking at the disk.
        Catalogue.waitFor(() -> "Cleanup finished".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(data, "kokoro.zip").exists());
        assertFalse(new File(data, "kokoro").exists());
        assertTrue(new File(data, ".keep").exists());
        for (String kept : new String[] {"Saved", "Bookmark", "fonts", "access_ranking", "aozora.gr.jp"}) {
            assertTrue(kept, new File(data, kept + "/inside.txt").exists());
        }
    }

    @Test
    public void aboutShowsTheVersionThisBuildsLicenceAndTheLinks() {
        Settings settings = openSettings();
        tapRow(settings, "About");
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        // The version line comes from the build's own version name.
        assertEquals("Version 2.26.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        about.findViewById(R.id.ipaCopyrightButton).performClick();
        // The licence opens in a dialog of its own whose content view holds a WebView as its first
        // child.
        android.view.ViewGroup shown = ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(android.R.id.content);
        assertEquals("file:///android_asset/LICENSE_OFL.txt", shadowOf((WebView) shown.getChildAt(0)).getLastLoadedUrl());
        about.findViewById(R.id.aozoraButton).performClick();
        // getNextStartedActivity removes the intent it returns, so each check below sees only the
        // intent started by the button just pressed.
        assertEquals(Uri.parse("https://www.aozora.gr.jp/"), shadowOf(settings).getNextStartedActivity().getData());
        about.findViewById(R.id.homePageButton).performClick();
        assertEquals(Uri.parse("https://vendor.example/manual/BookViewer"), shadowOf(settings).getNextStartedActivity().getData());
    }

    @Test
    public void extractedBooksAreClearedOnLeavingWhenTheSettingIsOn() {
        org.robolectric.android.controller.ActivityController<BookViewerActivity> main = Robolectric.buildActivity(BookViewerActivity.class).setup();
        File data = new File(BookViewerActivity.getDataPath());
        new File(data, "kokoro/OEBPS").mkdirs();
        // The preference is set after setup and before leaving, so the value is read when the
        // activity winds down, not when it starts.
        android.preference.PreferenceManager.getDefaultSharedPreferences(main.get()).edit().putString("clearEPUBCache2", "1").commit();
        // Taking the activity through pause, stop and destroy runs the cleanup that happens on
        // leaving.
        main.pause().stop().destroy();
        assertFalse(new File(data, "kokoro").exists());
        // fonts is not created in this test, so this checks that a folder the app made itself
        // outlives the clearing.
        assertTrue(new File(data, "fonts").exists());
    }
}
