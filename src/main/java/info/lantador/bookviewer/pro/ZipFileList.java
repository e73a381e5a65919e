/*
 * Lists the archive entry names passed in the intent. When one is tapped, it opens the viewer on
 * that entry's position and resumes from saved history when the history matches. The chosen file,
 * title, offset, entry number and page direction are also written to Settings, and
 * onActivityResult reads them back to reopen the viewer after a redraw request.
 */
package info.lantador.bookviewer.pro;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

public class ZipFileList extends ListActivity {
    public static final String INTENT_FILENAME = "FILENAME";
    public static final String INTENT_TITLE = "TITLE";
    public static final String INTENT_ARG_FILELIST = "filelist";

    public ArrayList<String> mfileList;

    /**
     * Static, so all instances share the archive path and title, and the most recent onCreate
     * overwrites them.
     */
    private static String mFileName;
    private static String mTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zipfilelist);
        // 前画面からデータ受取
        Intent i = getIntent();
        Bundle extras = i.getExtras();
        if (extras != null) {
            // When extras are present but a key is missing, the matching field is null, and a null
            // path or title makes onListItemClick do nothing.
            mfileList = i.getStringArrayListExtra(INTENT_ARG_FILELIST);
            mFileName = extras.getString(INTENT_FILENAME);
            mTitle = extras.getString(INTENT_TITLE);
        } else {
            mfileList = new ArrayList<String>();
            mFileName = "";
            mTitle = "";
        }
        // ArrayAdapterの生成
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this,        // context
                R.layout.file_row,
                mfileList); // リスト本体
        // リスト(ListView)にアダプタを設定
        setListAdapter(adapter);
        // タイトル設定
        setTitle(mTitle);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position,
            long id) {
        super.onListItemClick(l, v, position, id);
        if (mFileName == null) {
            return;
        }
        if (mTitle == null) {
            return;
        }
        // A record that carries just the path and title; it is used both to look up saved history
        // and as the entry pushed onto it.
        History h = new History(null, mTitle,
                "", "", mFileName, "", 0, 0, 0, 0, 0, 0, 0, 0);
        int lastOffset = 0;
        int lastPageDirection = Settings.getPageDirection(this);
        History historyItem = BookViewerActivity.getHistoryItem(h);
        if (historyItem != null) {
            // The saved position is reused only for the same entry: with a stored docNum of 2,
            // tapping row 2 resumes at its offset, while tapping row 3 starts at offset 0 with the
            // default page direction.
            if (position == historyItem.docNum) {
                lastOffset = historyItem.lastOffset;
                lastPageDirection = historyItem.pageDirection;
            }
        }

        // スタックへ積む
        BookViewerActivity.addHistory(h);

        // Saved here so that the redraw path in onActivityResult can reopen exactly this entry.
        Settings.setLastFilePath(this, mFileName);
        Settings.setLastTitle(this, mTitle);
        Settings.setLastOffset(this, lastOffset);
        Settings.setLastDocNum(this, position);
        Settings.setLastPageDirection(this, lastPageDirection);

        BookViewerActivity.openViewer(
                mFileName,    // ファイル名
                lastOffset,   // オフセット
                position,    // ページ
                mTitle,     // タイトル
                this, // コンテキスト
                null,    // ドキュメント
                lastPageDirection);
    }

    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        if (requestCode == BookViewerActivity.REQCODE_REDRAW) {
            if (resultCode == RESULT_OK) {
                String key = data.getStringExtra("REDRAW");
                // Reopens only when the viewer returned REDRAW "1", and only if the last saved
                // file still exists.
                if (key.equals("1")) {
                    String filePath = Settings.getLastFilePath(this);
                    String title = Settings.getLastTitle(this);
                    int offset = Settings.getLastOffset(this);
                    int docNum = Settings.getLastDocNum(this);
                    int pageDirection = Settings.getLastPageDirection(this);

                    File f = new File(filePath);
                    if (f.exists()) {
                        BookViewerActivity.openViewer(
                                filePath,    // ファイル名
                                offset,     // オフセット
                                docNum,       // ページ番号
                                title,     // タイトル
                                this, // コンテキスト
                                null,    // ドキュメント
                                pageDirection);
                    }
                }
            }
        }
    }
}
