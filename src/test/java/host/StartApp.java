/*
 * Launches the app from its launcher intent under Robolectric with native graphics, so the screen
 * can be rendered to real pixels. It visits each ViewPager page in turn and runs the main looper
 * until idle so that page's fragment has built its views. It then gathers the visible, non-empty
 * texts with the recursive texts walk. Finally it returns to the first page and draws the whole
 * decor view into a PNG.
 */
package host;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import info.lantador.bookviewer.pro.BookViewerActivity;
import info.lantador.bookviewer.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The app's start, not a test: launches the main screen from the launcher intent under Robolectric,
 * prints what each page shows and draws the screen to target/main-screen.png. The web stand-in
 * serves what the app fetches. README names the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // This is started before the activity is built, so it is already running when setup()
        // takes the activity through create, start and resume.
        stubs.WebStandIn.start();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher intent comes from the application's own package manager, so the activity
        // starts the way a launcher tap would start it.
        BookViewerActivity activity = Robolectric.buildActivity(BookViewerActivity.class, launcher).setup().get();
        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        ViewPager pager = activity.findViewById(R.id.pager);
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            // Switching without a smooth scroll and then idling the looper lets the page's
            // fragment be created and laid out before getRegisteredFragment is read. If the view
            // were still null, texts would print nothing for that page.
            pager.setCurrentItem(page, false);
            ShadowLooper.idleMainLooper();
            StringBuilder shown = new StringBuilder();
            texts(((BookViewerActivity.MainAdapter) pager.getAdapter()).getRegisteredFragment(page).getView(), shown);
            System.out.println("Page " + page + " \"" + pager.getAdapter().getPageTitle(page) + "\":" + shown);
        }
        // The pager goes back to the first page before drawing, so the picture shows the first
        // page.
        pager.setCurrentItem(0, false);
        ShadowLooper.idleMainLooper();
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the view must already have a
        // non-zero width and height here.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to target/main-screen.png");
    }

    /**
     * Walks the views depth first. A view that is not VISIBLE is skipped together with all its
     * children. Each TextView with text, including buttons because they are TextViews, adds an
     * indented line.
     */
    private static void texts(View view, StringBuilder shown) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
