package info.lantador.bookviewer.pro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Browses folders in an AlertDialog on the given context. A tap on a folder (or "..") opens it;
 * a tap on a file, or OK in folder-select mode, hands the choice to the listener.
 */
public class FileListDialog implements DialogInterface.OnClickListener {

	public interface onFileListDialogListener {
		void onClickFileList(File file);
	}

	private Context _parent;
	private onFileListDialogListener _listener = null;
	private boolean _directorySelect = false;
	private File _currentDir;
	private ArrayList<File> _entries = new ArrayList<File>();

	public FileListDialog(Context context) {
		_parent = context;
	}

	public void setOnFileListDialogListener(onFileListDialogListener listener) {
		_listener = listener;
	}

	public void setDirectorySelect(boolean directorySelect) {
		_directorySelect = directorySelect;
	}

	/**
	 * Lists the folder dirPath under the given title.
	 */
	public void show(String dirPath, String title) {
		_currentDir = new File(dirPath);
		_entries.clear();
		ArrayList<String> names = new ArrayList<String>();
		File parent = _currentDir.getParentFile();
		if (parent != null) {
			_entries.add(parent);
			names.add("..");
		}
		File[] files = _currentDir.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				if (f.isDirectory() || !_directorySelect) {
					_entries.add(f);
					names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
				}
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(_parent)
			.setTitle(title)
			.setItems(names.toArray(new String[0]), this)
			.setNegativeButton("Cancel", null);
		if (_directorySelect) {
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					_listener.onClickFileList(_currentDir);
				}
			});
		}
		builder.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int position) {
		File f = _entries.get(position);
		if (f.isDirectory()) {
			show(f.getPath(), f.getPath());
		} else {
			_listener.onClickFileList(f);
		}
	}
}
