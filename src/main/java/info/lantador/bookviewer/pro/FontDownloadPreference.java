/*
 * Preference dialog that offers one font download. Pressing the positive button calls doDownload.
 * If the file is already in the fonts folder under the data path, doDownload only shows a toast;
 * otherwise it queues the download through DownloadManagerSupport and reports that the download
 * started. The requested file name and the checked path name the same file, so a finished download
 * is found by the next check.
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

public class FontDownloadPreference extends DialogPreference  {
    public static final String FONT_URL = "https://files.example/download/bookviewer/fonts/NotoSerifJP-Medium.otf";

    private Button fullDownloadButton;
    Context context;
    public FontDownloadPreference(Context context, AttributeSet attrs) {
        super(context,attrs);
        this.context = context;

        PreferenceManager.getDefaultSharedPreferences(context);

        setDialogLayoutResource(R.layout.font_download);
    }

    @Override
    protected void onBindDialogView(View view){
        super.onBindDialogView(view);
    }



    /**
     * Only the positive button starts a download; other buttons do nothing here.
     */
    @Override
     public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            doDownload();
        }
}
    protected void doDownload() {
        // ダウンロードボタンが押された時の処理
        String targetPath = "file://" + BookViewerActivity.getDataPath()+"/fonts/NotoSerifJP-Medium.otf";
        String destinationPath = BookViewerActivity.getDataPath()+"/fonts/NotoSerifJP-Medium.otf";
        File destination = new File(destinationPath);
        if (destination.exists()) {
            Toast.makeText(context, context.getString(R.string.str_alreadyDownloaded), Toast.LENGTH_SHORT).show();
            return;
        }
        // The toast after this call reports that the download started, not that the file is
        // finished.
        DownloadManagerSupport.pushDownloadTask(
                context,
                FONT_URL,
                "NotoSerifJP-Medium.otf",
                null,
                false,
                targetPath
        );
        Toast.makeText(context, context.getString(R.string.str_download_started), Toast.LENGTH_SHORT).show();
    }
}
