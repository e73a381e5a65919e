package info.lantador.bookviewer.pro;

import android.app.AlertDialog;
import android.preference.Preference;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: opens the settings screen and answers a preference's dialog as a user does. */
class PreferenceClicks {

    /** Taps the row of the preference with this key on the full settings screen, then OK. */
    static Settings tapAndConfirm(String key) {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        Preference preference = settings.findPreference(key);
        ListAdapter rows = settings.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Rows are compared by identity with the Preference found by its key.
            if (rows.getItem(i) == preference) {
                // Clicking the preference's row opens its dialog.
                settings.getListView().performItemClick(null, i, i);
                break;
            }
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // This runs the work OK posted, so callers see its result.
        ShadowLooper.idleMainLooper();
        return settings;
    }
}
