/*
 * Preference that stores a directory path. A click opens FileListDialog in directory mode at the
 * current path, and the chosen folder is placed in this preference's own dialog as its message.
 * Confirming that dialog commits the path under the preference key, and the stored value then
 * shows as the summary when the view is next bound.
 */
package info.lantador.bookviewer.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import java.io.File;

public class FolderSelectPreference extends DialogPreference  implements FileListDialog.onFileListDialogListener {
    /**
     * Current path. It starts as the default and is overwritten by the stored value in onBindView,
     * so the browser opens where the user last chose.
     */
    private String _defaultPath = "";

    public FolderSelectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Without a defaultValue attribute, the default comes from Settings for the keys
        // "DocumentRoot" and "DataPath"; other keys keep an empty path. A preference with no key
        // would fail at compareTo.
        String defaultPath = attrs.getAttributeValue(null, "defaultValue");
        if (defaultPath == null) {
            String key = this.getKey();
            if (key.compareTo("DocumentRoot") == 0) {
                _defaultPath = Settings.getDocumentRoot(context);       // ドキュメントルート
            } else if (key.compareTo("DataPath") == 0) {
                _defaultPath = Settings.getDataPath(context);           // 書籍データ保存先
            }
        } else {
            _defaultPath = defaultPath;
        }
    }

    @Override
    protected void onBindView(View view) {
        SharedPreferences spref = getSharedPreferences();
        if (spref != null) {
            _defaultPath = spref.getString(getKey(), _defaultPath);
        }
        setSummary(_defaultPath);       // プリファレンスの Summary に表示
        super.onBindView(view);
    }

    @Override
    protected void onClick() {
        // ファイル選択ダイアログの表示
        FileListDialog flDialog = new FileListDialog(getContext());
        flDialog.setOnFileListDialogListener(this);
        flDialog.setDirectorySelect(true);
        File initPath = new File(_defaultPath);
        flDialog.show(initPath.getPath(), initPath.getPath());
    }

    /**
     * Callback from FileListDialog. A null file means the selection failed, and only a toast is
     * shown.
     */
    public void onClickFileList(File f) {
        if (f == null) {
            Toast.makeText(getContext(), "error in select file", Toast.LENGTH_SHORT).show();
        } else {
            // The dialog message doubles as the pending value that onDialogClosed writes back.
            setDialogMessage(f.getAbsolutePath());
            showDialog(null);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            SharedPreferences.Editor editor = getEditor();
            editor.putString(getKey(), (String) this.getDialogMessage());
            editor.commit();
            // notifyChanged makes the list rebind the view, so onBindView reloads the summary from
            // the committed value.
            notifyChanged();
        }
    }
}
