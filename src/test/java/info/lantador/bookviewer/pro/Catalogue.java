package info.lantador.bookviewer.pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.util.function.BooleanSupplier;

import stubs.WebStandIn;

/** Test helper: the catalogue page, its database and the web stand-in. */
class Catalogue {

    /** The prebuilt database that the web stand-in serves, put in place before the app starts. */
    static void installPrebuiltDatabase() throws Exception {
        // The zip lies under the folder named by the system property stubs.web and is unpacked
        // into the app's files folder, so the database is there at start.
        File zip = new File(System.getProperty("stubs.web"), "downloads.example/bookviewer/db/person_db4.zip");
        ZipStreamReader.extractFiles(new FileInputStream(zip), RuntimeEnvironment.getApplication().getFilesDir().getPath());
    }

    static BookViewerActivity startOnCatalogue() throws Exception {
        WebStandIn.start();
        BookViewerActivity activity = Robolectric.buildActivity(BookViewerActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static ListView list(BookViewerActivity activity) {
        return activity.findViewById(android.R.id.list);
    }

    /** Taps the first row of the catalogue page whose text starts with text. */
    static void tap(BookViewerActivity activity, String text) {
        ListView list = list(activity);
        // No row view is passed; the listener gets only the position.
        list.performItemClick(null, row(list, text), 0);
        ShadowLooper.idleMainLooper();
    }

    static int row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Rows hold several item types; authors are shown as last name, a space, then first
            // name.
            String shown = item instanceof BookMenuItem ? ((BookMenuItem) item).title
                    : item instanceof Person ? ((Person) item).lastname + " " + ((Person) item).firstname
                    : item instanceof Copytext ? ((Copytext) item).copytext1 : String.valueOf(item);
            if (shown.startsWith(text)) {
                return i;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Runs the main looper until done, while background tasks and the stand-in work. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms give the background work about 10 seconds, plus looper time, before
        // the test fails.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** The next activity that activity started, waiting for background work. */
    static Intent nextStarted(BookViewerActivity activity) throws InterruptedException {
        // The array lets the lambda keep the intent, because getNextStartedActivity takes the
        // intent off the queue when it returns it.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Answers the confirmation dialog on screen with its YES button. */
    static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    }
}
