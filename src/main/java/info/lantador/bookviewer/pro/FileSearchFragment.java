/*
 * Searches the folder tree under the last-used folder, or the document root, for files whose names
 * contain the query, and lists them. onCreateView reads the query from the arguments, sets the
 * activity title and starts FileSearchTask. Its worker thread runs the recursive DoSearch into
 * fileList, then onPostExecute attaches the static historyAdapter and adds the hit count to the
 * title. A tap opens listed document and image types in the app's viewer through openFile, which
 * restores the saved reading position, and hands other files to an outside app through
 * openFileViaIntent. A long press offers bookshelf, open and change-folder actions.
 */
package info.lantador.bookviewer.pro;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FileSearchFragment extends Fragment {
	/**
	 * This fragment's results, so a search still running for an earlier instance cannot mix into
	 * them. onCreateView clears it before each new search.
	 */
	private final ArrayList<History> fileList = new ArrayList<History>();

	private ListView fileListView = null;
	/**
	 * Static, so it is reachable without this instance; each onCreateView replaces it with an
	 * adapter over this fragment's fileList.
	 */
	public static FileSearchAdapter historyAdapter = null;
	/**
	 * Root of the search walk, set in onCreateView before the task starts.
	 */
	private String m_strDirPath;
	/**
	 * Storage roots whose "/Android" subtree DoSearch skips; it must be filled before the task
	 * runs.
	 */
	private ArrayList<String> mExternalStorageDirectory;

	/**
	 * Sets no arguments, yet onCreateView reads the query from getArguments, so the caller must
	 * supply a Bundle with SearchManager.QUERY.
	 */
	public static FileSearchFragment newInstance() {
		FileSearchFragment fragment = new FileSearchFragment();
		return fragment;
	}

	/**
	 * The activity, kept for the Settings writes in openFile.
	 */
	private Context mAppContext;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(container == null) {
            // Without a container there is no view hierarchy to create.
            return null;
        }

		View v = inflater.inflate(R.layout.filesearch_list, container, false);

		mAppContext = getActivity();

		// An empty or missing last folder falls back to the document root.
		m_strDirPath = Settings.getLastFolder(getActivity());
		if(m_strDirPath == null || (m_strDirPath != null  && m_strDirPath.length() == 0 ) ) {
			m_strDirPath = Settings.getDocumentRoot(getActivity());
		}
		fileListView = (ListView)v.findViewById(R.id.historyList);
        fileListView.setFastScrollEnabled(true);

		Bundle args = getArguments();
		// The query may be null or empty; the task then searches nothing and the title keeps no
		// count.
		String queryString = args.getString(SearchManager.QUERY);

		Spannable spannable = new SpannableString(getString(R.string.str_search) +" : " + queryString);
		spannable.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spannable.length(),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		getActivity().setTitle(spannable);

		// The adapter is built now but only attached to the ListView in onPostExecute, after the
		// walk has finished.
		fileList.clear();
		
		historyAdapter = new FileSearchAdapter(getActivity(), R.layout.filesearch_row, fileList);

		registerForContextMenu(fileListView);

		// リストタッチ
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> parent, View v, int position, long id)
			{
				History hitm = (History) historyAdapter.getItem(position);

				// Only regular files react to a tap; isFile is false for folders and missing
				// paths, so nothing happens for them.
				File checkE = new File(hitm.filePath);
				if( checkE.isFile() ){
					String ext = "";
					int pos = hitm.filePath.lastIndexOf(".");
					if(pos >=0) {
						// The suffix keeps its dot and case, e.g. "Book.EPUB" gives ".EPUB", which
						// matches ".epub" below because the compare ignores case.
						ext = hitm.filePath.substring(pos);
					}

					if(ext.compareToIgnoreCase(".txt") == 0
							|| ext.compareToIgnoreCase(".text") == 0
							|| ext.compareToIgnoreCase(".html") == 0
							|| ext.compareToIgnoreCase(".htm") == 0
							|| ext.compareToIgnoreCase(".xhtml") == 0
							|| ext.compareToIgnoreCase(".xml") == 0
							|| ext.compareToIgnoreCase(".epub") == 0
							|| ext.compareToIgnoreCase(".epub3") == 0
							|| ext.compareToIgnoreCase(".epub2") == 0
							|| ext.compareToIgnoreCase(".docx") == 0
							|| ext.compareToIgnoreCase(".docm") == 0
							|| ext.compareToIgnoreCase(".odt") == 0
							|| ext.compareToIgnoreCase(".sxw") == 0
							|| ext.compareToIgnoreCase(".doc") == 0
							|| ext.compareToIgnoreCase(".png") == 0
							|| ext.compareToIgnoreCase(".jpg") == 0
							|| ext.compareToIgnoreCase(".jpeg") == 0
							|| ext.compareToIgnoreCase(".gif") == 0
							|| ext.compareToIgnoreCase(".bmp") == 0
							|| ext.compareToIgnoreCase(".zip") == 0
							|| ( BookViewerActivity.isFreeVersion() != true && ext.compareToIgnoreCase(".pdf") == 0 )
							) {
						openFile(checkE.getName(), hitm.filePath);
					}
					else if ( ext.length() > 0 ){
						openFileViaIntent(hitm.filePath);
					}
				}
			}
		});

        // Must run before task.execute, because DoSearch reads this list on the worker thread.
        mExternalStorageDirectory = BookViewerActivity.getExternalStorageDirectories();

		FileSearchTask task = new FileSearchTask(v, queryString);
		task.execute();

		return v;
	}

	/**
	 * Recursive walk from base/location, adding every file whose name contains strName, ignoring
	 * case. With location "" the first paths come out as base + "//" + name, and every result path
	 * keeps that double slash. This runs on the AsyncTask worker thread and appends to the
	 * fragment's fileList, which the adapter also holds. The list is only handed to the ListView in
	 * onPostExecute, after the walk ends.
	 */
	private void DoSearch(String base, String location, String strName) {
		File dir = new File(base + "/" + location);
		File[] files = dir.listFiles();
		if(files != null){
			for(File file : files){

				// Names starting with a dot are skipped, files and folders alike.
				if(file.getName().substring(0,1).compareTo(".") == 0 ) {
					continue;
				}

				if(file.isDirectory()){

					boolean bContinue = false;
					for(String storageDir : mExternalStorageDirectory ) {
						try{
							// The canonical path resolves links, so a folder that leads into a
							// storage root's Android tree is also skipped; an IOException or
							// NullPointerException for one root just moves on to the next root.
							String canonicalPath = file.getCanonicalPath();
							String exDir = storageDir + "/Android";
							if(canonicalPath.startsWith(exDir)){
								bContinue = true;
								break;
							}
						} catch (IOException e) {
						} catch (NullPointerException e) {
						}
					}

					if(bContinue){
						continue;
					}

					DoSearch(base, location + "/" + file.getName(), strName);
				}
				else{
					String filename = file.getName();
					filename = filename.toLowerCase();
					// Both sides are lowercased, so the query "abc" matches "MyABC.txt".
					if (filename.contains(strName.toLowerCase())) {
						String fullpath = base + "/" + location + "/" + file.getName();
						String displayName = file.getName();

						String url = "";
						int dir_type = file.isDirectory() ? 1 : 0;
						History hitm = new History(null, displayName, "", "",
								fullpath, url, 0, 0, 0, 0, 0, 0, 0, dir_type);
						fileList.add(hitm);
					}
				}
			}
		}
	}
	
	protected void openFile( String title, String filepath ) {
		String shortfilepath = BookViewerActivity.getRelativePath(filepath);

		// History entries are keyed by the path relative to the storage root, while the viewer
		// below gets the full path.
		History item = new History(null, title, "","", shortfilepath, "", 0,0,0,0,0,0,0,0);
		
		int offset = 0;
		int docNum = 0;
		int pageDirection = Settings.getPageDirection(getActivity());
		// Looked up before addHistory, so the saved offset, document number and page direction
		// come from the earlier entry. With no match they stay 0, 0 and the global page direction.
		History hitm = BookViewerActivity.getHistoryItem(item);
		if( hitm != null ){ 
			offset = hitm.lastOffset;
			docNum = hitm.docNum;
			pageDirection = hitm.pageDirection;
		}
		
		BookViewerActivity.addHistory(item);
		// cache
		Settings.setLastFilePath(mAppContext, filepath);
		// cache
		Settings.setLastTitle(mAppContext, title);
		// cache
		Settings.setLastOffset(mAppContext, offset);
		Settings.setLastDocNum(mAppContext, docNum);
		// cache
		Settings.setLastPageDirection(mAppContext, pageDirection);
		BookViewerActivity.openViewer(filepath, offset, 0, title, getActivity(), null, pageDirection);
	}
	
	public void openFileViaIntent(String filepath) {

        try {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            Uri filelink;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                filelink = Uri.fromFile(new File(filepath));
            } else {
                filelink = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", new File(filepath));
            }
            // getFileExtensionFromUrl can return an empty string, for instance for names with
            // characters it does not accept. The fallback takes the text after the last dot, e.g.
            // "My Book.mobi" gives "mobi"; with no dot, lastIndexOf gives -1 and the whole path is
            // used.
            String ext = MimeTypeMap.getFileExtensionFromUrl(filepath);
            if (ext.length() == 0) {
                int pos = filepath.lastIndexOf(".");
                ext = filepath.substring(pos + 1);
            }

            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String filetype = mime.getMimeTypeFromExtension(ext);
            if (filetype == null) {
                // The fallback types cover only lowercase extensions; "epub3" and "epub2" also
                // match through startsWith.
                if (ext.startsWith("epub")) {
                    filetype = "application/epub+zip";
                } else if (ext.compareTo("mobi") == 0 || ext.compareTo("kindle") == 0) {
                    filetype = "application/x-mobipocket-ebook";
                } else if (ext.compareTo("pdf") == 0) {
                    filetype = "application/pdf";
                } else if (ext.compareTo("docx") == 0) {
                    filetype = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                } else if (ext.compareTo("docm") == 0) {
                    filetype = "application/vnd.ms-word.document.macroEnabled.12";
                } else if (ext.compareTo("odt") == 0) {
                    filetype = "application/vnd.oasis.opendocument.text";
                } else if (ext.compareTo("doc") == 0) {
                    filetype = "application/msword";
                }

            }

            // With no known type no activity is started, so the tap does nothing.
            if (filetype != null) {
                intent.setDataAndType(filelink, filetype);
                intent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            }
        }
        catch(IllegalArgumentException | ActivityNotFoundException ie) {

        }
    }
    
    /**
     * Copies the identity fields and type into a new entry with all positions zeroed.
     */
    private void addBookshelf(History b) {
	    // ブックシェルフ
       BookViewerActivity.addBookshelf(new History(b.bookid,b.title,b.lastname,b.firstname, b.filePath,b.url,0,0,0, 0,0,0,0,b.type) );
    }
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		History hitm = (History) historyAdapter.getItem(info.position);
		// Folder rows (trailing "/") and the ".." row get no menu.
		if( hitm.filePath.endsWith("/")
				|| hitm.filePath.equals("..")) {
			return;
		}

		String ext = null;
		int posLast = hitm.filePath.lastIndexOf(".");
		if(posLast >= 0) {
			ext = hitm.filePath.substring(posLast);
		}

		// Menu order counter, so items stay in sequence whichever ones are added. For "notes.txt":
		// bookshelf 0, open 1 when a MIME type is known, change folder 2.
		int id = 0;
		if( ext != null && ( ext.compareToIgnoreCase(".zip") == 0
				|| ext.compareToIgnoreCase(".txt") == 0
				|| ext.compareToIgnoreCase(".text") == 0
				|| ext.compareToIgnoreCase(".html") == 0
				|| ext.compareToIgnoreCase(".htm") == 0
				|| ext.compareToIgnoreCase(".xhtml") == 0
				|| ext.compareToIgnoreCase(".xml") == 0
				|| ext.compareToIgnoreCase(".epub") == 0
				|| ext.compareToIgnoreCase(".epub3") == 0
				|| ext.compareToIgnoreCase(".epub2") == 0
				|| ext.compareToIgnoreCase(".docx") == 0
				|| ext.compareToIgnoreCase(".docm") == 0
				|| ext.compareToIgnoreCase(".odt") == 0
				|| ext.compareToIgnoreCase(".sxw") == 0
				|| ext.compareToIgnoreCase(".doc") == 0

				|| ext.compareToIgnoreCase(".pdf") == 0
				|| ext.compareToIgnoreCase(".png") == 0
				|| ext.compareToIgnoreCase(".jpg") == 0
				|| ext.compareToIgnoreCase(".jpeg") == 0
				|| ext.compareToIgnoreCase(".gif") == 0
				|| ext.compareToIgnoreCase(".bmp") == 0
		)
		) {
			// ブックシェルフ
			menu.add(0,FileSearchActivitySAF.CONTEXT_MENUID_BOOKSHELF,id,getString(R.string.str_add_bookshelf));
			id++;
		}

		if( ( ext != null && ext.length() > 1 ) ){
			String extt = ext.substring(1);

			MimeTypeMap mime = MimeTypeMap.getSingleton();
			String filetype = mime.getMimeTypeFromExtension(extt);
			// "Open" appears only when the platform knows a MIME type for the suffix without its
			// dot.
			if (filetype != null) {
				// ファイルを開く
				menu.add(0, FileSearchActivitySAF.CONTEXT_MENUID_OPENFILE, id, getString(R.string.str_open));
				id++;
			}
		}

		// フォルダーを変更
			menu.add(0, FileSearchActivitySAF.CONTEXT_MENUID_CHANGEFOLDER, id, getString(R.string.str_changefolder));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item){
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		int id = item.getItemId();
		Fragment f = null;
		// IDs 2001 to 2098 go to the current BookFragment when one exists. If it is absent, they
		// fall through to the range check below.
		if( id > 2000 && id < 2099 ){
			f = BookViewerActivity.aozoraFragment.getCurrentFragment("BookFragment");
			if( f != null ){
				f.onContextItemSelected(item);
				return true;
			}
		}

		if( id >= FileSearchActivitySAF.CONTEXT_MENUID_BASE && id <= FileSearchActivitySAF.CONTEXT_MENUID_MAX ){
			// info.position indexes the adapter, the same list the menu was built from.
			History hist = (History) historyAdapter.getItem(info.position);

			switch(item.getItemId()){
				case FileSearchActivitySAF.CONTEXT_MENUID_BOOKSHELF:
					// ブックシェルフ
					addBookshelf(hist);
					break;
				case FileSearchActivitySAF.CONTEXT_MENUID_OPENFILE:
					openFileViaIntent(hist.filePath);
					// Opening externally and changing folder both close the search activity; the
					// bookshelf action leaves it open.
					getActivity().finish();
					break;
				case FileSearchActivitySAF.CONTEXT_MENUID_CHANGEFOLDER:
					File f2 = new File(hist.filePath);
					// The folder passed on is the file's parent directory.
					String path = f2.getParent();
					BookViewerActivity.changeDirectory(path);
					getActivity().finish();
					break;
			}
			return true;
		}

		// false lets other handlers receive items outside both ranges.
		return false;
	}
	
	/**
	 * Runs the walk off the UI thread; onPreExecute and onPostExecute run on the UI thread and
	 * toggle the spinner in the fragment's view.
	 */
	private class FileSearchTask extends AsyncTask<Void, Void, Boolean > {

		private View v = null;
		private String queryString="";
		public FileSearchTask(View v, String s) {
			this.v = v;
			this.queryString = s;
		}

		@Override
		protected void onPreExecute() {
		    
		    ProgressBar bar = (ProgressBar) v.findViewById(R.id.progress_spinner);
		    if(bar != null) {
			   bar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			boolean bRet = false;
			// A null or empty query skips the walk and returns false, so onPostExecute leaves the
			// list unattached.
			if (queryString != null && queryString.length() > 0 ) {

				DoSearch(m_strDirPath, "", queryString);

				bRet = true;
			}
			return bRet;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The user may have left the screen while the walk ran.
			if (!isAdded()) return;

		    ProgressBar bar = (ProgressBar) v.findViewById(R.id.progress_spinner);
		    if(bar != null) {
				bar.setVisibility(View.INVISIBLE);
			}
			if(result) {
				fileListView.setAdapter(historyAdapter);
				// Adds the hit count, e.g. query "abc" with three hits gives the search label plus
				// " : abc(3)".
				Spannable spannable = new SpannableString(getString(R.string.str_search) + " : " + queryString + "(" + fileList.size() + ")");
			    spannable.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spannable.length(),
			            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		 		getActivity().setTitle(spannable);
			}
		}
	}
	
}
