/*
 * Edits a library entry's title and URL in a small activity that returns them to its caller.
 * Fields are prefilled from intent extras. OK returns both texts and the position it was given as
 * RESULT_OK. Cancel finishes without setting a result. On Android 15 and later it also lays its
 * content out edge to edge.
 */
package info.lantador.bookviewer.pro;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class EditLibraryDialog extends Activity implements View.OnClickListener {
    public static final String INTENT_LIBRARY_TITLE = "library_title";
    public static final String INTENT_LIBRARY_URL   = "library_url";
    public static final String INTENT_LIBRARY_POSITION = "library_position";
    private View contentView;
    private EditText mTitle;
    private EditText mUrl;
    private Button mOKButton;
    private Button mCancelButton;
    /**
     * -1 when the extras lack a position; it stays 0 when the intent has no extras at all.
     */
    private int mPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_library);

        contentView = findViewById(R.id.content);
        mTitle = findViewById(R.id.text_title);
        mUrl = findViewById(R.id.text_url);
        mOKButton = findViewById(R.id.okButton);
        mCancelButton = findViewById(R.id.cancelButton);

        mOKButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);

        // Runs only from API 35, where the window draws behind the system bars.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            optimizeEdgeToEdge();
        }

        Bundle b = getIntent().getExtras();
        if( b != null ) {
            String title = b.getString(INTENT_LIBRARY_TITLE);
            if (title != null) {
                mTitle.setText(title);
            }
            String url = b.getString(INTENT_LIBRARY_URL);
            if (url != null) {
                mUrl.setText(url);
            }
            mPosition = b.getInt(INTENT_LIBRARY_POSITION,-1);
        }
    }
    private void optimizeEdgeToEdge(){
        // Turns the system bar insets into margins on the content view, so no field sits under a
        // bar. It consumes the insets so children do not apply them again.
        ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.leftMargin = systemBars.left;
            mlp.topMargin = systemBars.top;
            mlp.rightMargin = systemBars.right;
            mlp.bottomMargin = systemBars.bottom;
            v.setLayoutParams(mlp);
            return WindowInsetsCompat.CONSUMED;
        });

        // Outside night mode the window stops fitting system windows and asks for dark status bar
        // icons on the light background; in night mode neither change is made.
        final int nightMode = getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        if(nightMode != Configuration.UI_MODE_NIGHT_YES) {
            final Window window = getWindow();
            window.setDecorFitsSystemWindows(false);
            final WindowInsetsController windowInsetsController = window.getInsetsController();
            if (windowInsetsController != null) {
                windowInsetsController.setSystemBarsAppearance(
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                );
            }
        }
    }
    @Override
    public void onClick(View button) {
        {
            if (button.getId() == R.id.okButton) {
                Intent intent = new Intent();
                // Both fields are returned as text, empty if the user cleared them.
                intent.putExtra(EditLibraryDialog.INTENT_LIBRARY_TITLE, mTitle.getText().toString());
                intent.putExtra(EditLibraryDialog.INTENT_LIBRARY_URL, mUrl.getText().toString());
                intent.putExtra(EditLibraryDialog.INTENT_LIBRARY_POSITION, mPosition);
                setResult(Activity.RESULT_OK, intent);
            } else if (button.getId() == R.id.cancelButton) {

            }
            // Both buttons close the dialog; cancel leaves the result unset, so the caller gets
            // RESULT_CANCELED.
            finish();
        }
    }


}
