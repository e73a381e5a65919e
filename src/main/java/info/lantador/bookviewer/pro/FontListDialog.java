/*
 * Shows an AlertDialog listing the fonts from FontResource. Before showing, show() refreshes each
 * entry's downloaded flag from disk and checks the entry whose name matches the current font.
 * Tapping a row clears every check, records the position, and passes the font name to the listener
 * unless the font is type 1 and not downloaded. A tap on a cloud icon starts DownloadTask through
 * the adapter subclass, and onSuccessTask marks the downloaded entry and redraws the list.
 */
package info.lantador.bookviewer.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class FontListDialog extends Activity implements DialogInterface.OnClickListener, AsyncTaskCallback {

    /**
     * Entries are replaced, never mutated, whenever a checked or downloaded flag changes, because
     * Font is immutable.
     */
    ArrayList<Font> mFontList = null;
    private onFontListDialogListener _listener = null;
    private Context _parent = null;
    private FontAdapter fontAdapter = null;

    /**
     * Position and name of the last tapped or downloading entry. onSuccessTask falls back to
     * curPosition when no entry matches the downloaded file name.
     */
    int curPosition;
    String curFontName;

    public FontListDialog(Context context) {
        _parent = context;
        mFontList = FontResource.getInstance().fontList();
    }

    // 項目をタップしたときの処理
    @Override
    public void onClick(DialogInterface dialog, int position) {
        // 現在選択されているデータの選択解除
        for (int i = 0; i < mFontList.size(); i++) {
            // Every checked entry is unchecked. The tapped entry is not checked here, so its mark
            // appears only after show is called again with its name.
            Font item = mFontList.get(i);
            if (item.checked == true) {
                mFontList.set(i, new Font(item.displayName,item.fontName,item.downloaded,item.type,item.fileName,false, item.size));
            }
        }
        curPosition = position;
        Font item = mFontList.get(curPosition);
        String fontName = item.fontName;
        curFontName = fontName;
        // Only a missing type 1 font is refused with a toast; a missing custom font still reaches
        // the listener, although the adapter disables such rows. The listener must be set
        // beforehand, or this call fails.
        if (item.type ==1 && !item.downloaded) {
            Toast.makeText(_parent, item.displayName + " does not downloaded", Toast.LENGTH_SHORT).show();
            return;
        }
        _listener.onClickFontList(fontName);
    }

    /**
     * Type 1 entries count as downloaded when their file exists in the fonts folder, type 2
     * entries when the custom font setting points at a usable font file, and any other type counts
     * as not downloaded. If no entry matches fontName, curPosition stays 0 and nothing is checked.
     */
    public void show(String fontName) {
        curFontName = fontName;
        curPosition = 0;
        for (int i = 0; i < mFontList.size(); i++) {
            Font item = mFontList.get(i);
            boolean downloaded = false;
            if (item.type == 1) {
                String filePath = BookViewerActivity.getDataPath() + "/fonts/" + item.fileName;
                File file = new File(filePath);
                if (file.exists()) {
                    downloaded = true;
                } else {
                    downloaded = false;
                }
            }
            if (item.type == 2) {
                downloaded = customFontExists();
            }

            if (item.fontName.equals(fontName)) {
                curPosition = i;
                // 指定されたフォントを選択状態（チェック）にする
                mFontList.set(i,new Font(item.displayName,item.fontName,downloaded,item.type,item.fileName,true, item.size));
            } else {
                // フォントが現在選択状態の場合は、選択解除する
                if (item.checked == true || item.downloaded != downloaded) {
                    mFontList.set(i,new Font(item.displayName,item.fontName,downloaded,item.type,item.fileName,false, item.size));
                }
            }
        }
        // The anonymous subclass routes cloud icon taps to downloadFont.
        fontAdapter = new FontAdapter(_parent, R.layout.font_row, mFontList) {
            @Override
            protected void onDownloadClicked(View v, int position) {
                downloadFont(position);
            }
        };
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(_parent);
        builder.setTitle(R.string.pref_FontName);
        builder.setAdapter(fontAdapter, this);
        builder.setNegativeButton( "No",
                new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which ) {
                        dialog.cancel();// キャンセル
                    }
                });
        builder.show();
    }

    private void downloadFont(int position) {
        curPosition = position;
        Font item = mFontList.get(curPosition);
        String fontName = item.fontName;
        curFontName = fontName;
        // A download needs connectivity. The file is fetched from the font server folder plus the
        // entry's file name into the fonts folder, and this object is passed to DownloadTask as
        // its callback.
        if (BookViewerActivity.checkConnectivity(_parent)) {
            (new DownloadTask(_parent, this, true))
                    .execute(new String[] {"https://files.example/download/bookviewer/fonts/" + item.fileName, BookViewerActivity.getDataPath()+"/fonts/"});
        } else {
            Toast.makeText(_parent, _parent.getString(R.string.str_disactive), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks only that a file with that name exists in the fonts folder, not what it contains.
     */
    public boolean isDownloaded(String fileName) {
        String path = BookViewerActivity.getDataPath() + "/fonts/" + fileName;
        File file = new File(path);
        return file.exists();
    }


    /**
     * A usable custom font needs a non-empty path setting, an existing regular file, and a name
     * ending in .otf, .ttf or .ttc in any letter case: "Book.TTF" passes, while a directory named
     * "x.ttf" fails.
     */
    public boolean customFontExists() {
        String filePath = Settings.getCustomFont(_parent);
        if (filePath == null || filePath.length() == 0) {
            return false;
        }
        File file = new File(filePath);
        if (file.exists() == false || file.isFile() == false) {
            return false;
        }
        String filename = file.getName().toLowerCase();
        if (filename.endsWith(".otf") || filename.endsWith(".ttf") || filename.endsWith(".ttc")) {
            return true;
        } else {
            return false;
        }

    }

    // リスナの登録
    public void setOnFontListDialogListener(onFontListDialogListener l) {
        _listener = l;
    }

    /*
    イベントリスナの定義
     */
    public interface onFontListDialogListener {
         void onClickFontList(String fontName);
    }

    @Override
    public void onSuccessTask(String filePath) {
        if (new File(filePath).exists() == true) {
            // The font whose file arrived: a later tap may have moved curPosition meanwhile.
            for (int i = 0; i < mFontList.size(); i++) {
                if (new File(filePath).getName().equals(mFontList.get(i).fileName)) curPosition = i;
            }
            // If no entry matches the file name, the entry at the last recorded position is marked
            // instead.
            Font item = mFontList.get(curPosition);
            // Only the downloaded flag changes and the checked state is carried over. The
            // invalidation below makes the list redraw, so the row loses its dimming and cloud
            // icon and becomes enabled.
            mFontList.set(
                    curPosition,
                    new Font(
                            item.displayName,
                            item.fontName,
                            true,
                            item.type,
                            item.fileName,
                            item.checked,
                            item.size
                    )
            );
            // 情報更新
            fontAdapter.notifyDataSetInvalidated();
        } else {
            // A reported success whose file is missing is shown as not found.
            Toast.makeText(_parent, _parent.getString(R.string.str_notfound), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A failed download leaves the list unchanged and shows nothing.
     */
    @Override
    public void onFailedTask(String filePath) {
    }
}
