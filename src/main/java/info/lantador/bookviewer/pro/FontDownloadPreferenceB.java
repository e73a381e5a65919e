/*
 * Follows the same flow as FontDownloadPreference, with its own dialog layout, font file and
 * already-downloaded message. The positive button runs doDownload. That method skips with a toast
 * when the file already exists in the fonts folder under the data path, and otherwise queues the
 * download with DownloadManagerSupport.
 */
package info.lantador.bookviewer.pro;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;

public class FontDownloadPreferenceB extends DialogPreference  {
    public static final String FONT_URL = "https://files.example/download/bookviewer/fonts/Jigmo2.ttf";

    private Button fullDownloadButton;
    Context context;
    public FontDownloadPreferenceB(Context context, AttributeSet attrs) {
        super(context,attrs);
        this.context = context;

        PreferenceManager.getDefaultSharedPreferences(context);

        setDialogLayoutResource(R.layout.font_download_b);
    }

    @Override
    protected void onBindDialogView(View view){
        super.onBindDialogView(view);
    }



    @Override
     public void onClick(DialogInterface dialog, int which) {
        // Only the positive button triggers doDownload; other buttons do nothing here.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            doDownload();
        }
}
    protected void doDownload() {
        // ダウンロードボタンが押された時の処理
        String targetPath = "file://" + BookViewerActivity.getDataPath()+"/fonts/Jigmo2.ttf";
        String destinationPath = BookViewerActivity.getDataPath()+"/fonts/Jigmo2.ttf";
        File destination = new File(destinationPath);
        if (destination.exists()) {
            Toast.makeText(context, context.getString(R.string.str_alreadyDownloadedB), Toast.LENGTH_SHORT).show();
            return;
        }
        DownloadManagerSupport.pushDownloadTask(
                context,
                FONT_URL,
                "Jigmo2.ttf",
                null,
                false,
                targetPath
        );
        Toast.makeText(context, context.getString(R.string.str_download_started), Toast.LENGTH_SHORT).show();
    }
}
