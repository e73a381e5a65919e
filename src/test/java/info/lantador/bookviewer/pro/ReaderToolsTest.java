/*
 * Tests the tools reached from the reader: the contents, search and bookmark screen, selecting a
 * word with a long press, choosing or fetching a font, and reading aloud. Each test opens a book
 * with openBook, clicks a reader menu item by its id, then starts the screen the reader asked for
 * with started. returnResult hands that screen's answer back to the reader, and the assertions
 * check the reader's pager, settings and the intents it starts next.
 */
package info.lantador.bookviewer.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;

import stubs.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class ReaderToolsTest {
    /**
     * Two headed chapters of 120 numbered lines each, so "第120行" occurs once in each.
     */
    static final String BOOK = "［＃ここから大見出し］第一章［＃ここで大見出し終わり］\n" + ReaderTest.lines(120)
            + "［＃ここから大見出し］第二章［＃ここで大見出し終わり］\n" + ReaderTest.lines(120);

    static FragmentPagerSupport openBook(String text) throws Exception {
        Robolectric.buildActivity(BookViewerActivity.class).setup();
        ReaderTest.write("neko.txt", text);
        return ReaderTest.openFromShelf("~/neko.txt").get();
    }

    /**
     * The resumed fragment is taken as the page on screen; the tests read and lay out its
     * TextView.
     */
    static TextView page(FragmentPagerSupport reader) {
        for (Fragment f : reader.getSupportFragmentManager().getFragments()) {
            if (f.isResumed()) {
                return (TextView) f.getView();
            }
        }
        throw new AssertionError("no page shown");
    }

    /** Starts the activity that the reader started for result, and returns it with its request. */
    static <T extends Activity> T started(Activity from, Class<T> type) {
        // Peeked, not taken, so returnResult can later take the same request and pair it with the
        // answer.
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void returnResult(Activity from, Activity screen) {
        // Sends the screen's result code and intent back against the request the reader made.
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void contentsSearchAndBookmarksFromTheReader() throws Exception {
        FragmentPagerSupport reader = openBook(BOOK);
        shadowOf(reader).clickMenuItem(8002);   // add a bookmark at the first page
        // Menu item 8001 opens the contents, search and bookmark screen.
        shadowOf(reader).clickMenuItem(8001);
        BookmarkActivity tools = started(reader, BookmarkActivity.class);
        ListView contents = tools.findViewById(R.id.tabindexlist);
        // Row 2 of the contents is the second heading.
        assertEquals("第二章", ((BookMark) contents.getAdapter().getItem(2)).title);
        contents.performItemClick(null, 2, 2);
        returnResult(reader, tools);
        int chapter2 = LineManager.getInstance().getIndexList().get(2).offset;
        // The reader jumps to the page that holds chapter two's offset.
        assertEquals(LineManager.getInstance().seekPage(chapter2), ReaderTest.pager(reader).getCurrentItem());

        shadowOf(reader).clickMenuItem(8001);
        tools = started(reader, BookmarkActivity.class);
        ((TabHost) tools.findViewById(R.id.tabhost)).setCurrentTab(1);
        ((EditText) tools.findViewById(R.id.searchWord)).setText("第120行");
        tools.findViewById(R.id.searchButton).performClick();
        // The toast gives the number of hits: one "第120行" in each chapter.
        assertEquals("2", ShadowToast.getTextOfLatestToast());
        ((EditText) tools.findViewById(R.id.searchWord)).setText("犬である");
        tools.findViewById(R.id.searchButton).performClick();
        assertEquals("0", ShadowToast.getTextOfLatestToast());

        ((TabHost) tools.findViewById(R.id.tabhost)).setCurrentTab(2);
        ListView marks = tools.findViewById(R.id.tabbmlist);
        // Only the bookmark added from the first page is listed.
        assertEquals(1, marks.getAdapter().getCount());
        // Asked for the bookmark tab, without a document type, the screen opens on that tab.
        BookmarkActivity marksFirst = Robolectric.buildActivity(BookmarkActivity.class,
                new Intent().putExtra(BookmarkActivity.INTENT_TABINDEX, BookmarkActivity.TAB_INDEX_BOOKMARK)).setup().get();
        assertEquals(BookmarkActivity.TAB_INDEX_BOOKMARK, ((TabHost) marksFirst.findViewById(R.id.tabhost)).getCurrentTab());
        tools.findViewById(R.id.fab).performClick();
        BookshelfTest.choose("Share");
        Intent share = shadowOf(tools).getNextStartedActivity();
        // The share goes through a chooser, whose wrapped intent carries the bookmarks as text.
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("第一章"));
        tools.findViewById(R.id.fab).performClick();
        BookshelfTest.choose("Remove all");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, FragmentPagerSupport.getBookMark().size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // real text layout, to find the word under the finger
    public void longPressSelectsAWordToCopyAdjustAndLookUp() throws Exception {
        FragmentPagerSupport reader = openBook("吾輩は猫である。名前はまだ無い。\n");
        TextView text = page(reader);
        // Laid out at 1000 by 1000 so getLayout has positions to give for each character.
        text.measure(1000, 1000);
        text.layout(0, 0, 1000, 1000);
        // Character 3 of the text is 猫; one pixel past its left edge lands inside it, and y 5 lies
        // on the first line.
        float x = text.getLayout().getPrimaryHorizontal(3) + 1;   // on 猫
        // The touch position is recorded before the long press, which is how the word under it is
        // found.
        text.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, 5, 0));
        text.performLongClick();
        SelectWordDialog dialog = started(reader, SelectWordDialog.class);
        EditText word = dialog.findViewById(R.id.textField);
        assertEquals("猫", word.getText().toString());
        dialog.findViewById(R.id.endRightButton).performClick();
        // Each tap moves the end one character right: 猫, then 猫で, then 猫であ.
        dialog.findViewById(R.id.endRightButton).performClick();
        assertEquals("猫であ", word.getText().toString());
        dialog.findViewById(R.id.copyButton).performClick();
        assertEquals("猫であ", ((ClipboardManager) dialog.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        dialog.findViewById(R.id.okButton).performClick();
        returnResult(reader, dialog);
        Intent lookUp = shadowOf(reader).getNextStartedActivity();
        // The look-up goes through a chooser, whose wrapped intent carries ACTION_PROCESS_TEXT and
        // the word.
        Intent target = lookUp.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PROCESS_TEXT, target.getAction());
        assertEquals("猫であ", target.getStringExtra(Intent.EXTRA_PROCESS_TEXT));
    }

    @Test
    public void fontPickedHereOrFetchedFirstBecomesTheReadersFont() throws Exception {
        WebStandIn.start();
        FragmentPagerSupport reader = openBook("吾輩は猫である。\n");
        // Menu item 8003 opens the font list.
        shadowOf(reader).clickMenuItem(8003);
        ListView fonts = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Jigmo(30MB)", ((TextView) fonts.getAdapter().getView(2, null, fonts).findViewById(R.id.list_row_text1)).getText().toString());
        // The cloud icon on row 2 fetches the font rather than choosing it.
        fonts.getAdapter().getView(2, null, fonts).findViewById(R.id.cloud_image).performClick();
        File jigmo = new File(BookViewerActivity.getDataPath(), "fonts/Jigmo2.ttf");
        // The test waits until the fetched file has the byte length of that system font file on
        // the machine running the test.
        Catalogue.waitFor(() -> jigmo.length() == new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").length());
        // The file is now in place, so choosing the row sets the reader's font.
        fonts.performItemClick(null, 2, 2);
        assertEquals("Jigmo", Settings.getFontName(reader));

        shadowOf(reader).clickMenuItem(8003);
        fonts = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        fonts.performItemClick(null, 1, 1);   // Noto Serif JP is not fetched: nothing changes
        assertEquals("Jigmo", Settings.getFontName(reader));
    }

    @Test
    public void readAloudSpeaksWithoutRubyOrNotesAndTurnsThePages() throws Exception {
        // Japanese is marked as available so the speech engine accepts it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.JAPANESE);
        TTSService service = Robolectric.buildService(TTSService.class).create().get();
        // The reader's bindService is answered with this service's binder, so the reader talks to
        // this instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), TTSService.class), service.onBind(null));
        FragmentPagerSupport reader = openBook("［＃ここから大見出し］序［＃ここで大見出し終わり］\n私《わたくし》はその人を常に先生と呼んでいた。" + "\n" + ReaderTest.lines(200) + "最後の一文。\n");
        // Menu item 8004 starts reading aloud.
        shadowOf(reader).clickMenuItem(8004);
        ShadowLooper.idleMainLooper();
        ShadowTextToSpeech tts = Shadow.extract(ttsOf(service));
        // The note is left out, the ruby read in place of its base, and the chunk ends before 。
        assertEquals("わたくし はその人を常に先生と呼んでいた", tts.getSpokenTextList().get(1));
        assertNotNull(shadowOf((NotificationManager) reader.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0));
        // Reading goes on by itself to the last sentence, turning the pages as it goes.
        Catalogue.waitFor(() -> tts.getSpokenTextList().contains("最後の一文"));
        // When the last sentence is spoken, the pager stands on its last page.
        assertEquals(ReaderTest.pager(reader).getAdapter().getCount() - 1, ReaderTest.pager(reader).getCurrentItem());
    }

    static TextToSpeech ttsOf(TTSService service) throws Exception {
        // mTts is read by reflection; get(null) only works because the field is static.
        java.lang.reflect.Field f = TTSService.class.getDeclaredField("mTts");
        f.setAccessible(true);
        return (TextToSpeech) f.get(null);
    }
}
