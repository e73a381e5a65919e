/*
 * Searches a Storage Access Framework document tree for files whose display names contain a query,
 * lists the matches, and opens the one the user picks. onCreateView reads the "query" and "root"
 * arguments, clears fileList, builds the static historyAdapter over it and starts FileSearchTask.
 * That task runs DoSearch off the UI thread, which appends matches to fileList, then attaches the
 * adapter and puts the match count in the title. Taps and context-menu choices read rows back from
 * historyAdapter and pass them to openFile, openFileViaIntent, addBookshelf or a folder change.
 */
package info.lantador.bookviewer.pro;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;

public class FileSearchFragmentSAF extends Fragment {

	private ListView fileListView;
	/**
	 * This fragment's results, so a search still running for an earlier instance cannot mix into
	 * them; onCreateView clears the list before each search, and the background task appends to it.
	 */
	private final ArrayList<History> fileList = new ArrayList<>();
	/**
	 * Static, so each onCreateView replaces it; the list view only receives it in onPostExecute,
	 * after the whole search has finished.
	 */
	public static FileSearchAdapter historyAdapter = null;
	private Context mAppContext;
	/**
	 * Root of the search: the "root" argument, or the URI saved in Settings when that argument is
	 * null or empty.
	 */
	private Uri mCurUri;
	private View contentView;
	
	public static FileSearchFragmentSAF newInstance() {
		FileSearchFragmentSAF fragment = new FileSearchFragmentSAF();
	    return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// With no container the fragment shows nothing and no search is started.
		if (container == null) {
			return null;
		}
		View view = inflater.inflate(R.layout.filesearch_list, container, false);
		mAppContext = getActivity();
		String query = getArguments().getString("query");
		String root = getArguments().getString("root");
		mCurUri = Uri.parse(root==null||root.length()==0?Settings.getLastUri(getActivity()):root);
 		
		fileListView = (ListView) view.findViewById(R.id.historyList);
        fileListView.setFastScrollEnabled(true);
        contentView = view.findViewById(R.id.content);

		// Edge-to-edge handling runs only on API 35 and up, as optimizeEdgeToEdge's RequiresApi
		// mark requires.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			optimizeEdgeToEdge();
		}

		Spannable title = new SpannableString(getString(R.string.str_search) + " : "+ query);
		// As a colour int, -1 is 0xFFFFFFFF, opaque white; the span covers the whole title.
		title.setSpan(new ForegroundColorSpan(-1), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);   	
		getActivity().setTitle(title);
	
		fileList.clear();
		historyAdapter = new FileSearchAdapter(getActivity(), R.layout.filesearch_row, fileList);
		registerForContextMenu(fileListView);

		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id){
            	History his = (History)historyAdapter.getItem(position);

            	// The extension is taken from the last dot of the whole stored URI string, e.g.
            	// ".../document/primary%3ABooks%2Fa.epub" gives ".epub"; with no dot it stays
            	// empty.
            	String ext = "";
    	    	int i = his.filePath.lastIndexOf(".");
    	    	if (i >= 0) {
    	   			ext =  his.filePath.substring(i);
    	    	}
    	    	// Text, markup and image files, and PDF outside the free version, are opened in
    	    	// the built-in viewer straight from the stored URI.
    	    	if (ext.compareToIgnoreCase(".txt") == 0
    	    			|| ext.compareToIgnoreCase(".text") == 0
    	    			|| ext.compareToIgnoreCase(".html") == 0
    	    			|| ext.compareToIgnoreCase(".htm") == 0
    	    			|| ext.compareToIgnoreCase(".xhtml") == 0
	    	    		|| ext.compareToIgnoreCase(".xml") == 0
	    	    		|| ext.compareToIgnoreCase(".png") == 0
	    	    		|| ext.compareToIgnoreCase(".jpg") == 0
	    	    		|| ext.compareToIgnoreCase(".jpeg") == 0
	    	    		|| ext.compareToIgnoreCase(".gif") == 0
	    	    		|| ext.compareToIgnoreCase(".bmp") == 0
	    	    		|| (!BookViewerActivity.isFreeVersion() && ext.compareToIgnoreCase(".pdf") == 0)
	    	    		) {
    	    		openFile(his.title, his.filePath);
    	    	} else if (	ext.compareToIgnoreCase(".docx") == 0
    	    			|| ext.compareToIgnoreCase(".docm") == 0
    	    			|| ext.compareToIgnoreCase(".odt") == 0
    	    			|| ext.compareToIgnoreCase(".sxw") == 0
    	    			|| ext.compareToIgnoreCase(".doc") == 0
	    	    		|| ext.compareToIgnoreCase(".zip") == 0
	    	    		|| ext.compareToIgnoreCase(".rar") == 0
	    	    		|| ext.compareToIgnoreCase(".cbz") == 0
	    	    		|| ext.compareToIgnoreCase(".cbr") == 0
	    	    		|| ext.compareToIgnoreCase(".htmlz") == 0
	    	    		|| ext.compareToIgnoreCase(".epub") == 0
	    	    		|| ext.compareToIgnoreCase(".epub3") == 0
	    	    		|| ext.compareToIgnoreCase(".epub2") == 0
	    	    		) {
    	    		// Documents and archives are first fetched through the content provider, and
    	    		// the viewer gets the path that call returns instead of the URI.
    	    		String path = BookViewerActivity.fetchFromContentProvider(Uri.parse(String.valueOf(his.filePath)),his.fileSize);
    	    		openFile(his.title, path);
    	    	} else if (ext.length() > 0) {
    	    		openFileViaIntent(his.filePath);
    	    	}
            }
		});
        // The search runs in the background; its results only appear when it ends.
        FileSearchTask mTask = new FileSearchTask(view, query);
        mTask.execute();

		return view;
	}

	@RequiresApi(android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM)
	private void optimizeEdgeToEdge() {
		// System bar insets become margins on the content view, and the insets are consumed so
		// child views do not apply them again.
		ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			mlp.leftMargin = insets.left;
			mlp.topMargin = insets.top;
			mlp.rightMargin = insets.right;
			mlp.bottomMargin = insets.bottom;
			v.setLayoutParams(mlp);

			return WindowInsetsCompat.CONSUMED;
		});
		// In day or undefined mode the window draws behind the system bars and asks for dark
		// status bar icons; in night mode nothing more is changed.
		int currentNightMode = getResources().getConfiguration().uiMode
				& Configuration.UI_MODE_NIGHT_MASK;
		switch (currentNightMode) {
			case Configuration.UI_MODE_NIGHT_NO:
			case Configuration.UI_MODE_NIGHT_UNDEFINED:
			default: {
				Window window = ((AppCompatActivity)getActivity()).getWindow();
				window.setDecorFitsSystemWindows(false);
				WindowInsetsController insetsController = window.getInsetsController();
				if (insetsController != null) {
					insetsController.setSystemBarsAppearance(
							WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
							WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
					);
				}
				break;
			}
			case Configuration.UI_MODE_NIGHT_YES:
				break;
		}
	}

	// Walks the document tree recursively and collects files whose names contain the query.
	private void DoSearch(Uri uri, String param){
		// A null URI ends this branch of the recursion without touching fileList.
		if (uri == null) {
			return;
		}
		String[] projection = new String[] {DocumentsContract.Document.COLUMN_DISPLAY_NAME,
				DocumentsContract.Document.COLUMN_MIME_TYPE,
				DocumentsContract.Document.COLUMN_DOCUMENT_ID};

		final ContentResolver resolver = getActivity().getContentResolver();
		// Each call queries the children of one folder, so the search costs one query per folder
		// in the tree.
		final Cursor c = resolver.query(uri, projection, null, null, null, null);
		try {
			if (c == null) {
				return;
            }
			if (c.moveToFirst()) {
				do {
					final int nameIndex = c.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
					final int mimeIndex = c.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE);
					final int docIndex = c.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
					String name = c.getString(nameIndex);
					// Folders are recognised only by the DocumentsContract directory MIME type.
					boolean isDir = (c.getString(mimeIndex).compareTo(DocumentsContract.Document.MIME_TYPE_DIR) == 0);
					String id = c.getString(docIndex);
					// Document URIs are built against the tree so that they stay under the granted
					// folder's permission.
					String fullUri =  DocumentsContract.buildDocumentUriUsingTree(uri, id).toString();
					// Depth-first: a folder is fully searched before the rows after it in the same
					// cursor are read.
					if(isDir) {
						Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, id);
						DoSearch(childrenUri, param);
					} else if(name.toLowerCase().contains(param.toLowerCase())) {
						History his = new History(null,name, "",  "",   fullUri.toString(), "", 0, 0, 0, 0, 0, 0, 0, 0);
						fileList.add(his);
					}
				} while (c.moveToNext());
			}
		} finally {
			// The cursor is closed on every exit, including the early return when the query yields
			// no cursor.
			if (c != null) {
				c.close();
			}
		}
	}
	/**
	 * Records the file in history and in Settings, then opens the viewer at the saved offset and
	 * page direction, or at offset 0 with the Settings direction if there is no earlier entry.
	 */
	protected void openFile(String title, String path) {
		String relativePath = BookViewerActivity.getRelativePath(path);

		History history = new History(null, title, "", "", relativePath, "", 0, 0, 0, 0, 0, 0, 0, 0);
		int pageDirection = Settings.getPageDirection(getActivity());
		// The earlier entry is looked up before addHistory, so the restored values come from the
		// stored entry and not from the new one with zero positions.
		History his =  BookViewerActivity.getHistoryItem(history);
		int pos = 0;
		int docNum = 0;
		if(his != null) {
			pos = his.lastOffset;
			docNum = his.docNum;
			pageDirection = his.pageDirection;
		}
		BookViewerActivity.addHistory(history);
		Settings.setLastFilePath(mAppContext, path);
		Settings.setLastTitle(mAppContext, title);
		Settings.setLastOffset(mAppContext, pos);
		Settings.setLastDocNum(mAppContext, docNum);
		Settings.setLastPageDirection(mAppContext, pageDirection);

		BookViewerActivity.openViewer(path, pos, 0, title, getActivity(), null, pageDirection);
	}

	/**
	 * Builds a view intent for the path and launches the app that handles it; if no MIME type is
	 * found, nothing is launched.
	 */
	public void openFileViaIntent(String path) {
	try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			Uri dataURI = null;

			// Content and file URIs are used as they are; plain paths become file URIs before API
			// 24 and FileProvider URIs from API 24 on.
			if(path.startsWith("content:") || path.startsWith("file:")) {
				dataURI = Uri.parse(path);
			} else if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
				dataURI = Uri.fromFile(new File(path));
			} else {
				dataURI = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", new File(path));
			}
			String extension = null;
			// When MimeTypeMap rejects the name, the text after the last dot is used instead; with
			// no dot, lastIndexOf gives -1, so the whole path is used.
			extension = MimeTypeMap.getFileExtensionFromUrl(path);
			if (extension.length() == 0) {
				extension = path.substring(path.lastIndexOf(".") + 1);
			}
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			// These types are filled in by hand only when MimeTypeMap has no entry for the
			// extension; the comparisons are case-sensitive.
			if(mimeType == null) {
				if(extension.startsWith("epub")) {
					mimeType = "application/epub+zip";
				} else if(extension.compareTo("mobi") == 0 || extension.compareTo("kindle") == 0) {
					mimeType = "application/x-mobipocket-ebook";
				} else if(extension.compareTo("pdf") == 0) {
					mimeType = "application/pdf";
				} else if(extension.compareTo("docx") == 0) {
					mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
				} else if(extension.compareTo("docm") == 0) {
					mimeType = "application/vnd.ms-word.document.macroEnabled.12";
				} else if(extension.compareTo("odt") == 0) {
					mimeType = "application/vnd.oasis.opendocument.text";
				} else if(extension.compareTo("doc") == 0) {
					mimeType = "application/msword";
				}
			}

			// The read-permission flag lets the receiving app open content URIs; a FileProvider
			// failure or a missing handler is swallowed.
			if(mimeType != null) {
				i.setDataAndType(dataURI, mimeType);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED|Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(i);
			}
		} catch(IllegalArgumentException | ActivityNotFoundException e) {}
	}
	
	/**
	 * Only text, markup, PDF and image files go on the bookshelf; the copy keeps the book's
	 * details but sets its numeric positions to 0.
	 */
	private void addBookshelf(History his) {
    	String ext = "";
    	int i = his.filePath.lastIndexOf(".");
    	if (i >= 0) {
   			ext =  his.filePath.substring(i);
    	}
    	if (ext != null) {
	    	if (ext.compareToIgnoreCase(".txt") == 0
	    		|| ext.compareToIgnoreCase(".text") == 0
	    		|| ext.compareToIgnoreCase(".html") == 0
	    		|| ext.compareToIgnoreCase(".htm") == 0
	    		|| ext.compareToIgnoreCase(".xhtml") == 0
	    		|| ext.compareToIgnoreCase(".xml") == 0
	    		|| ext.compareToIgnoreCase(".pdf") == 0
	    		|| ext.compareToIgnoreCase(".png") == 0
	    		|| ext.compareToIgnoreCase(".jpg") == 0
	    		|| ext.compareToIgnoreCase(".jpeg") == 0
	    		|| ext.compareToIgnoreCase(".gif") == 0
	    		|| ext.compareToIgnoreCase(".bmp") == 0
	    	) {
	    		BookViewerActivity.addBookshelf(new History(his.bookid, his.title, his.lastname, his.firstname, his.filePath, his.url, 0, his.fileSize, 0, 0, 0, 0, 0, his.type));
	    	}
    	}	
    }
	


	/**
	 * Menu entries are offered by file type: bookshelf for the listed formats, open when
	 * MimeTypeMap knows the extension, and change folder always; seq keeps them in that order.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		History his = (History)  historyAdapter.getItem(info.position);
		// Entries ending in "/" or equal to ".." get no menu.
		if (his.filePath.endsWith("/") || his.filePath.equals("..")) {
			return;
		}
		int seq = 0;
		String ext = null;
		int i = his.filePath.lastIndexOf(".");
		if (i >= 0) {
			ext =  his.filePath.substring(i);
		} 
		if (ext != null
			&&( ext.compareToIgnoreCase(".zip") == 0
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
			|| ext.compareToIgnoreCase(".bmp") == 0)
			) {
			menu.add(0, FileSearchActivitySAF.CONTEXT_MENUID_BOOKSHELF, seq++, getString(R.string.str_add_bookshelf));
		}
		// The length check skips a bare "." with nothing after it.
		if (ext != null && ext.length() > 1) {
			MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
			String extension = ext.substring(1);
			String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
			if(mimeType != null) {
				menu.add(0, FileSearchActivitySAF.CONTEXT_MENUID_OPENFILE, seq++, getString(R.string.str_open));
			}
		}
		menu.add(0, FileSearchActivitySAF.CONTEXT_MENUID_CHANGEFOLDER, seq++, getString(R.string.str_changefolder));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int itemId = item.getItemId();
		// Ids 2001 to 2098 belong to the book view's menu and go to that fragment when one is
		// present; otherwise the checks below still run.
		if (itemId > 2000 && itemId < 2099) {
			Fragment fragment = BookViewerActivity.aozoraFragment.getCurrentFragment("BookFragment");
			if(fragment != null) {
				fragment.onContextItemSelected(item);
				return true;
			}
		}
		// Every id in the activity's context range is handled here; an unknown id in that range is
		// still reported as handled.
		if (itemId >= FileSearchActivitySAF.CONTEXT_MENUID_BASE && itemId <= FileSearchActivitySAF.CONTEXT_MENUID_MAX) {
			History his = (History) historyAdapter.getItem(info.position);
            switch (item.getItemId()) {
			case FileSearchActivitySAF.CONTEXT_MENUID_BOOKSHELF: 	
				addBookshelf(his);
                return true;
			case FileSearchActivitySAF.CONTEXT_MENUID_OPENFILE:
				openFileViaIntent(his.filePath);
                getActivity().finish();
				return true;  
			case FileSearchActivitySAF.CONTEXT_MENUID_CHANGEFOLDER:
				// The document's folder, as the path inside the granted folder that changeDirectory walks.
				Uri tree = Uri.parse(Settings.getLastUri(getActivity()));
				// The tree's document id is cut off the file's id, e.g. "primary:Books" from
				// "primary:Books/sci/a.epub" leaves "/sci/a.epub"; File collapses the doubled
				// slash, getParent gives "/sci", and the path passed on becomes "/Books/sci".
				String inTree = DocumentsContract.getDocumentId(Uri.parse(his.filePath)).substring(DocumentsContract.getTreeDocumentId(tree).length());
				BookViewerActivity.changeDirectory("/" + DocumentFile.fromTreeUri(getActivity(), tree).getName() + new File("/" + inTree).getParent());
                getActivity().finish();
				return true;  
			default:
				break;
            }
            return true;
        } 
		return false;
	}


	/**
	 * Holds the inflated view so it can show and hide the spinner around the search.
	 */
	private class FileSearchTask extends AsyncTask<Void, Void, Boolean> {
		
		private String queryString;
		private View view;

		public FileSearchTask(View v, String query) {
			view = v;
			queryString = query;
		}
		@Override
		protected void onPreExecute() {
			ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress_spinner);
			if (progress != null) {
				progress.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected Boolean doInBackground(Void... unused) {
			// A null or empty query skips the search and returns false, so the adapter is never
			// attached.
			if(queryString != null && queryString.length() >0) {
 				DoSearch(mCurUri, queryString);
				return true;
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// The user may have left the screen while the search ran.
			if (!isAdded()) return;
			ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress_spinner);
			if (progress != null) {
				// INVISIBLE hides the spinner but keeps its space in the layout.
				progress.setVisibility(View.INVISIBLE);
			}
			if(result) {
				fileListView.setAdapter(historyAdapter);

				Spannable title = new SpannableString(getString(R.string.str_search) + " : "+ queryString + "(" + fileList.size() + ")");
				title.setSpan(new ForegroundColorSpan(-1), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);   	
				getActivity().setTitle(title);
			}
		}
	}
}
