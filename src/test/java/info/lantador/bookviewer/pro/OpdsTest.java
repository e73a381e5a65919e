/*
 * Drives the catalogue page of BookViewerActivity through feeds served by WebStandIn, checking
 * what its RecyclerView shows after each tap. openPage writes the saved-catalogue file before
 * building the activity and moves the pager to page 3, which holds the LibraryFragment. The
 * helpers list, titles and description read rows back through view holders, and open taps a row
 * and polls with Catalogue.waitFor until the fetched feed is on screen. Adding or editing a
 * catalogue runs EditLibraryDialog for result and hands its answer back by hand.
 */
package info.lantador.bookviewer.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import info.lantador.opdsviewer.EntryModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.WebStandIn;

/** The catalogue (OPDS) page against feeds of the web stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OpdsTest {
    /**
     * Address of the root feed that every saved catalogue in these tests points at.
     */
    static final String ROOT = "https://127.0.0.1/opds/root.xml";

    /**
     * Saved catalogues live here, one per line with title and URL separated by a tab, as the test
     * for adding a catalogue reads back.
     */
    static File library() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "library.txt");
    }

    static BookViewerActivity openPage(String... lines) throws Exception {
        WebStandIn.start();
        // The lines are written before the activity is built, so the page starts from exactly
        // these catalogues. Called with no lines, it leaves an empty file.
        Files.write(library().toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        BookViewerActivity activity = Robolectric.buildActivity(BookViewerActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Every caller reaches rows through findViewHolderForAdapterPosition, which only has holders
     * for rows that are laid out, so the list is laid out on each call.
     */
    static RecyclerView list(BookViewerActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        BookshelfTest.laidOut(list);
        return list;
    }

    /**
     * Each title is followed by '|', so an empty list gives "" and one row gives "Test library|".
     * A row without a holder fails with a NullPointerException.
     */
    static String titles(BookViewerActivity activity) {
        RecyclerView list = list(activity);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            shown.append(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.titleText)).getText()).append('|');
        }
        return shown.toString();
    }

    static String description(BookViewerActivity activity, int position) {
        return ((TextView) list(activity).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.descriptionText)).getText().toString().trim();
    }

    /** Taps row position and waits until the page shows what the tap fetched. */
    static void open(BookViewerActivity activity, int position, String expected) throws Exception {
        list(activity).findViewHolderForAdapterPosition(position).itemView.performClick();
        // The fetch runs off the main thread, so the page is polled until its titles match rather
        // than checked once.
        Catalogue.waitFor(() -> titles(activity).equals(expected));
    }

    @Test
    public void catalogueIsBrowsedIntoItsFeedsAndBackWithEitherParser() throws Exception {
        // The comment line starting with '#' and the line without a tab are not shown, so only one
        // row is listed.
        BookViewerActivity activity = openPage("# my catalogues", "Test library\t" + ROOT, "broken line");
        assertEquals("Test library|", titles(activity));
        open(activity, 0, "Search the library|New books|");
        open(activity, 1, "Next|吾輩は猫である|檸檬|");
        RecyclerView list = list(activity);
        assertEquals("A cat tells of its master's household.", description(activity, 1));
        assertEquals("梶井基次郎", description(activity, 2));
        ImageView cover = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cell_image);
        ImageView inline = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.cell_image);
        // The cover of row 1 is fetched, so the test waits for it; a drawable not made from a
        // resource reports -1.
        Catalogue.waitFor(() -> shadowOf(cover.getDrawable()).getCreatedFromResId() == -1);
        // The picture of row 2 is already a bitmap when its row is drawn, so no wait is needed.
        assertTrue(inline.getDrawable() instanceof BitmapDrawable && shadowOf(inline.getDrawable()).getCreatedFromResId() == -1);
        open(activity, 0, "羅生門|");
        // A picture that is not base64 leaves the plain book picture.
        ImageView broken = list(activity).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cell_image);
        assertEquals(R.drawable.ic_action_book, shadowOf(broken.getDrawable()).getCreatedFromResId());

        // Two back presses climb from "羅生門|" through the "Next" feed to the catalogue's first
        // feed.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Search the library|New books|", titles(activity));

        // A new page fetches afresh, through the SAX parser.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("Parser", "1").commit();
        activity = openPage("Test library\t" + ROOT);
        open(activity, 0, "Search the library|New books|");
        open(activity, 1, "Next|吾輩は猫である|檸檬|");
        assertEquals("A cat tells of its master's household.", description(activity, 1));
    }

    @Test
    public void savedCataloguesAreAddedEditedAndDeleted() throws Exception {
        // No lines, so the page starts with no catalogues and row 0 is the one added next.
        BookViewerActivity activity = openPage();
        activity.findViewById(R.id.addButton).performClick();
        edit(activity, "Test library", ROOT);
        // The saved line carries two more tab-separated fields after the URL: "null" and an empty
        // one.
        assertEquals("Test library\t" + ROOT + "\tnull\t\n", new String(Files.readAllBytes(library().toPath()), StandardCharsets.UTF_8));

        longPress(activity, 0);
        BookshelfTest.choose("Edit");
        edit(activity, "", ROOT);   // an empty title changes nothing
        assertEquals("Test library|", titles(activity));
        longPress(activity, 0);
        BookshelfTest.choose("Edit");
        edit(activity, "Renamed", ROOT);
        assertEquals("Renamed|", titles(activity));

        longPress(activity, 0);
        BookshelfTest.choose("Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("", titles(activity));
        // Trimmed, so a lone line break left in the file still counts as empty.
        assertEquals("", new String(Files.readAllBytes(library().toPath()), StandardCharsets.UTF_8).trim());
    }

    static void longPress(BookViewerActivity activity, int position) {
        list(activity).findViewHolderForAdapterPosition(position).itemView.performLongClick();
    }

    static void edit(BookViewerActivity activity, String title, String url) {
        // Peeked, not taken, so the same request stays queued until the dialog's answer is handed
        // back below.
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        EditLibraryDialog dialog = Robolectric.buildActivity(EditLibraryDialog.class, request).setup().get();
        ((EditText) dialog.findViewById(R.id.text_title)).setText(title);
        ((EditText) dialog.findViewById(R.id.text_url)).setText(url);
        dialog.findViewById(R.id.okButton).performClick();
        // Taking the queued request here pairs the dialog's result code and intent with the
        // request the activity made.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void searchPutsTheTermIntoTheTemplate() throws Exception {
        BookViewerActivity activity = openPage("Test library\t" + ROOT);
        open(activity, 0, "Search the library|New books|");
        // Row 0 of the first feed, "Search the library", leads to a feed whose only row opens the
        // search dialog.
        open(activity, 0, "Search|");
        list(activity).findViewHolderForAdapterPosition(0).itemView.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("neko");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The term "neko" fills the search template, and the feed it fetches holds one book.
        Catalogue.waitFor(() -> titles(activity).equals("吾輩は猫である|"));
    }

    @Test
    public void acquisitionLinksAreDownloadedThenOpenedOrHandedOn() throws Exception {
        BookViewerActivity activity = openPage("Test library\t" + ROOT);
        open(activity, 0, "Search the library|New books|");
        open(activity, 1, "Next|吾輩は猫である|檸檬|");
        list(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
        // The label shows the link's type and its size in KB; choosing it downloads the book.
        BookshelfTest.choose("text/plain(0.1 KB)");
        // The download only counts once neko.txt is in the data path and the reader has been asked
        // to start.
        Catalogue.waitFor(() -> new File(BookViewerActivity.getDataPath(), "neko.txt").exists()
                && shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(FragmentPagerSupport.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Cleared so the next check sees only the activity started by the following tap.
        shadowOf(activity).clearNextStartedActivities();

        list(activity).findViewHolderForAdapterPosition(2).itemView.performClick();
        BookshelfTest.choose("Reading");
        Intent[] handOn = new Intent[1];
        // An array cell lets the lambda keep the intent it took off the queue.
        Catalogue.waitFor(() -> (handOn[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("audio/mpeg", handOn[0].getType());
        // The book is handed to another app through the application's content provider.
        assertTrue(handOn[0].getData().toString().startsWith("content://info.lantador.bookviewer.pro.provider/"));

        list(activity).findViewHolderForAdapterPosition(2).itemView.performClick();
        BookshelfTest.choose("Unknown");
        // A link of a type the app does not know ends in a toast naming the entry and the type.
        Catalogue.waitFor(() -> "qqq : unknown MIME type".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void rejectedFeedKeepsTheListAndOnlyTheNewestRequestRedraws() throws Exception {
        // "Broken" points at a feed that the page rejects.
        BookViewerActivity activity = openPage("Test library\t" + ROOT, "Broken\thttps://127.0.0.1/opds/broken.xml");
        View spinner = activity.findViewById(R.id.progress_spinner);
        list(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
        // The spinner going invisible marks the end of the fetch.
        Catalogue.waitFor(() -> spinner.getVisibility() == View.INVISIBLE);
        assertEquals("Test library|Broken|", titles(activity));

        // The first answer comes in while a newer request is pending: it does not redraw, and the
        // newer one, rejected, leaves the page as it was.
        LibraryFragment page = (LibraryFragment) ((BookViewerActivity.MainAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter()).getRegisteredFragment(3);
        // Two taps in a row: the root feed is requested first, then the broken one overtakes it.
        list(activity).findViewHolderForAdapterPosition(0).itemView.performClick();
        list(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
        Catalogue.waitFor(() -> spinner.getVisibility() == View.INVISIBLE);
        // Time for the older answer to come in after the newer request has already failed.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        // canBack false shows that no feed was pushed onto the page's history.
        assertFalse(page.canBack());
        assertEquals("Test library|Broken|", titles(activity));
    }
}
