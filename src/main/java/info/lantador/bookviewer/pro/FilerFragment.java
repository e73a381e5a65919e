/*
 * Shows a browsable list of one folder and runs file operations on it for a book viewer. fillList
 * reads the current folder into items, puts a ".." row first, marks folders with a trailing "/",
 * sorts with MyComparator and binds a new FilerAdapter. A tap goes into or out of a folder, or
 * opens a file in the viewer or in another app. A long press starts a selection, which swaps in
 * the second header bar with copy, move, delete, rename, bookshelf and bookmark-import actions.
 * Bookmark files under the data path's Bookmark folder are renamed or deleted to follow the files
 * they belong to. The sort kind and order are static fields saved to Settings and read by the
 * comparator.
 */
package info.lantador.bookviewer.pro;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Stack;

public class FilerFragment extends Fragment
{
	public final static int REQCODE_SEARCH=20;
	
	/**
	 * Backing list shared with the adapter; fillList clears and refills this same list, so the
	 * adapter must not hold a copy.
	 */
	private ArrayList<FileItem> items;

	/**
	 * Current folder. Paths are built as m_strDirPath+"/"+name, so navigation trims the trailing
	 * slash it adds; the filesystem root is kept as "/".
	 */
	private String m_strDirPath;
	private FilerAdapter fileListAdapter;
	private ListView fileListView;
	private LinearLayout headerBar,headerBar2;
	private TextView pathNameView,selCountView;
	private ImageButton sortButton,homeButton,sdButton,closeButton;
	private ImageButton moreButton,moreButton2,deleteButton;
	/**
	 * Holds the sort dialog so its list click listener can dismiss it after a choice.
	 */
	private AlertDialog m_Dlg=null;
	/**
	 * Number of checked rows. A value above zero means selection mode, where a tap toggles a row
	 * instead of opening it; fillList resets it to zero.
	 */
	private int m_selectCount=0;
	/**
	 * Sort key: 0 file name, 1 last-modified time, 2 size. It is static, so every instance and
	 * MyComparator share it.
	 */
	private static int mSortKind;
	/**
	 * 1 sorts ascending and -1 descending; MyComparator multiplies its result by this value.
	 */
	private static int mSortOrder=1;
	/**
	 * Storage roots; index 0 backs the home button and index 1, when present, the SD button.
	 */
	private ArrayList<String> mExternalStorageDirectory;
	/**
	 * The hosting activity, captured in onCreateView and used for dialogs, Settings and starting
	 * activities.
	 */
	private Context mAppContext;
	
    /**
     * Factory to create a new FilerFragment.
     */
    public static FilerFragment newInstance() {
    	FilerFragment f = new FilerFragment();

        // Supply input as an argument.
        Bundle args = new Bundle();
        f.setArguments(args);
    	return f;
    }
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	/**
	 * Scroll positions pushed on entering a subfolder and popped on returning to the parent, so
	 * the list comes back where it was. Jumps to another root clear it, since old positions no
	 * longer match the path.
	 */
	private Stack<VisiblePos> mPosStack;
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
	{
		// A fragment with no container has nowhere to show its view, so none is built.
		if(container==null){return null;}
		
		items = new ArrayList<FileItem>();

		mPosStack= new Stack<FilerFragment.VisiblePos>();
		
    	String lastFolder=Settings.getLastFolder(getActivity());
    	m_strDirPath=lastFolder;
    	// Falls back to the document root when no last folder was saved or it is empty.
    	if(m_strDirPath==null||(m_strDirPath!=null &&m_strDirPath.length()==0)){
    		m_strDirPath=Settings.getDocumentRoot(getActivity());
    	}

		View view=inflater.inflate(R.layout.filerlist,container, false);
        headerBar=(LinearLayout)view.findViewById(R.id.headerBar);
        headerBar.setVisibility(View.VISIBLE);

        headerBar2=(LinearLayout)view.findViewById(R.id.headerBar2);
        // The selection bar stays hidden until a row is checked.
        headerBar2.setVisibility(View.INVISIBLE);
        
        fileListView = (ListView) view.findViewById(R.id.filerList);
        pathNameView = (TextView) view.findViewById(R.id.pathname);
		selCountView=(TextView) view.findViewById( R.id.select_count );
        
        // カスタムアダプタの生成（アダプタにarrayのArrayListを渡す）
        
        fileListAdapter = new FilerAdapter(getActivity(),R.layout.file_item,items);
        
        // リストビューにアダプタをセット
        fileListView.setAdapter(fileListAdapter);
        fileListView.setFastScrollEnabled(true);
        
        // A long press toggles the check on any row except "..", keeps m_selectCount equal to the
        // checked rows and swaps the header bars. Returning true consumes the press, so no tap
        // fires after it.
        fileListView.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick( AdapterView<?> parent, View itemView,int position, long id ) {
				FileItem one=(FileItem)fileListAdapter.getItem(position);
				if(one.filename.equals("..")){ // 親フォルダーだったら何もしない
					return false;
				}
				boolean chk=one.getChecked();
				one.setChecked(!chk);
				// Unchecking subtracts one and checking adds one; for example, two checked rows
				// and a long press on a third give 3.
				m_selectCount+=((chk)?-1:1);
				fileListAdapter.SetChecked(position,itemView,!chk);
				SetVisibility();
				return true;
			}
        	
        });
        
        fileListView.setOnItemClickListener( new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick( AdapterView<?> parent, View view, int count,long id ) {
				FileItem one=(FileItem)fileListAdapter.getItem(count);
				if(m_selectCount>0){ // 選択モードのとき
					if(one.filename.equals("..")){ // 親フォルダーだったら何もしない
						return ;
					}
					// 選択モードの際は選択/解除設定を追加
					boolean chk=one.getChecked();
					one.setChecked(!chk);
					m_selectCount+=((chk)?-1:1);
					fileListAdapter.SetChecked(count,view,!chk);
					SetVisibility();
				}else{
					if(one.filename.equals("..")){
						// Parent path: when the last slash is at index 0 the slash is kept, so
						// "/sdcard" becomes "/"; otherwise the path is cut at it, so
						// "/sdcard/Books" becomes "/sdcard".
						if(m_strDirPath.lastIndexOf("/")<=0){
							m_strDirPath=m_strDirPath.substring(0,m_strDirPath.lastIndexOf("/")+1);
						}else{
							m_strDirPath=m_strDirPath.substring(0,m_strDirPath.lastIndexOf("/"));
						}
						// The list is rebuilt before the saved position is restored, since
						// setSelectionFromTop needs the parent's rows in place.
						fillList();
						if(!mPosStack.isEmpty()){
							VisiblePos state=mPosStack.pop();
							fileListView.setSelectionFromTop(state.index, state.top);
						}
					}else if(one.filename.substring(one.filename.length()-1).equals("/")){
						if(m_strDirPath.equals("/")){
							m_strDirPath+=one.filename;
						}else{
							m_strDirPath+="/"+one.filename;
						}
						// Drops the slash taken from the folder name: "/sdcard"+"/"+"Books/" gives
						// "/sdcard/Books/" and then "/sdcard/Books"; from the root, "/"+"sdcard/"
						// gives "/sdcard".
						m_strDirPath=m_strDirPath.substring(0,m_strDirPath.length()-1);
						// Saves the first visible row and its pixel offset before the list is
						// replaced, so going back can restore them.
						VisiblePos state= new VisiblePos();
						state.index=fileListView.getFirstVisiblePosition();
						state.top = fileListView.getChildAt(0).getTop();
						mPosStack.push(state);
						fillList();
					}else{
						String filepath;
						if(m_strDirPath.equals("/")){
							filepath="/"+one.filename;
						}else{
							filepath=m_strDirPath+"/"+one.filename;
						}
						// The extension keeps its dot and is taken from the last dot, so
						// "a.tar.gz" gives ".gz"; a name with no dot gives "".
						String fileExt="";
						int nIndex=one.filename.lastIndexOf(".");
						if(nIndex>=0){
							fileExt=one.filename.substring(nIndex);
						}
						if(fileExt.compareToIgnoreCase(".zip")==0||
							fileExt.compareToIgnoreCase(".rar")==0||
							fileExt.compareToIgnoreCase(".cbz")==0||
							fileExt.compareToIgnoreCase(".cbr")==0||
							fileExt.compareToIgnoreCase(".htmlz")==0){
							// ZIPファイル一覧の表示
							ZipHelper zip = new ZipHelper(filepath);
							// Collects the archive's ".txt" entries. With more than one,
							// ZipFileList lets the user pick; with zero or one, the archive path
							// goes to the viewer directly.
							ArrayList<String> filelist=zip.getEntryList(false);
							ArrayList<String> bookfilelist=new ArrayList<String>();
							for(int i=0;i<filelist.size();++i){
								String name=filelist.get(i);
								int dot=name.lastIndexOf(".");
								if(dot<0){continue;}
								String ext=name.substring(dot);
								if(ext.compareToIgnoreCase(".txt")==0){
									bookfilelist.add(name);
								}
							}
							if(bookfilelist.size()>1){
								Intent intent = new Intent(mAppContext,ZipFileList.class);
								intent.putStringArrayListExtra("filelist", bookfilelist);
								intent.putExtra("FILENAME", filepath);
								intent.putExtra("TITLE", one.filename);
								mAppContext.startActivity(intent);
							}else{
								openFile(one.filename, filepath);
							}
						}else if(fileExt.compareToIgnoreCase(".txt")==0||
								fileExt.compareToIgnoreCase(".text")==0||
								fileExt.compareToIgnoreCase(".html")==0||
								fileExt.compareToIgnoreCase(".htm")==0||
								fileExt.compareToIgnoreCase(".xhtml")==0||
								fileExt.compareToIgnoreCase(".xml")==0||
								fileExt.compareToIgnoreCase(".epub")==0||
								fileExt.compareToIgnoreCase(".epub3")==0||
								fileExt.compareToIgnoreCase(".epub2")==0||
								fileExt.compareToIgnoreCase(".docx")==0||
								fileExt.compareToIgnoreCase(".docm")==0||
								fileExt.compareToIgnoreCase(".odt")==0||
								fileExt.compareToIgnoreCase(".sxw")==0||
								fileExt.compareToIgnoreCase(".doc")==0||
								fileExt.compareToIgnoreCase(".png")==0||
								fileExt.compareToIgnoreCase(".jpg")==0||
								fileExt.compareToIgnoreCase(".jpeg")==0||
								fileExt.compareToIgnoreCase(".gif")==0||
								fileExt.compareToIgnoreCase(".bmp")==0||
								fileExt.compareToIgnoreCase(".htmlz")==0||
								(!BookViewerActivity.isFreeVersion()&&fileExt.compareToIgnoreCase(".pdf")==0)
								){
							// 開いて読む
							openFile(one.filename, filepath);
						}
						else if(fileExt.length()>0){
							// Other files with an extension go to an external app; files with no
							// extension do nothing on tap.
							openFileViaIntent(filepath);
						}
					}
				}
			}
        	
        });
        
        // ソートボタンの生成
        sortButton = (ImageButton)view.findViewById(R.id.sortButton);
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	showSortDialog();
            }
        });

        // ホームボタンの生成
        homeButton = (ImageButton)view.findViewById(R.id.homeButton);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 最初のストレージに移動する。
            	m_strDirPath=mExternalStorageDirectory.get(0);
            	// The stack is cleared because its saved positions belong to the folder chain
            	// being left.
            	clearStack();
            	fillList();
        	}
        });
        
        // SDカードボタンの生成
        sdButton = (ImageButton)view.findViewById(R.id.sdButton);
        sdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //外部ストレージ・SDカードに移動する。
            	if(mExternalStorageDirectory.size()>1){
	            	m_strDirPath=mExternalStorageDirectory.get(1);
	            	clearStack();
	            	fillList();
            	}
        	}
        });

        // 選択されたファイルの削除
        deleteButton = (ImageButton) view.findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener()  {

			@Override
			public void onClick(View v)
			{
				// The names come from the current listing, so folders keep their trailing "/";
				// removeFiles confirms before deleting.
				ArrayList<String> filelist=GetCheckedFileList();
				if(filelist.size()>0){
					removeFiles(filelist);
				}
			}
		});

        
        moreButton = (ImageButton)view.findViewById(R.id.moreButton);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                   ShowPopup(v);
            }
        });

        moreButton2 = (ImageButton)view.findViewById(R.id.moreButton2);
        moreButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                   ShowPopup2(v);
            }
        });
        
        closeButton = (ImageButton)view.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                   DeSelectAll();
            }
        });
        
        // Set after the listeners are attached; they only fire once the view is shown, by which
        // time this field holds the activity.
        mAppContext=getActivity();
    	mSortKind=Settings.getSortKind(mAppContext);
    	mSortOrder=Settings.getSortOrder(mAppContext);
        m_selectCount=0;
        
        mExternalStorageDirectory=BookViewerActivity.getExternalStorageDirectories();
        // With fewer than two storage roots there is no second root for the SD button to open.
        if(mExternalStorageDirectory.size()<2){
        	sdButton.setVisibility(View.INVISIBLE);
        }
       	
       	return view;
	}
	
	/**
	 * Unchecks every row, then fillList rebuilds the listing, resets m_selectCount and shows the
	 * normal header bar again.
	 */
	private void DeSelectAll(){
		for(int i=0;i<fileListAdapter.getCount();i++){
			FileItem one=(FileItem)fileListAdapter.getItem(i);
			if(one.getChecked()){
				one.setChecked(false);
			}
		}
		fillList();
	}
	
	/**
	 * Shows the selection bar while any row is checked and the normal bar otherwise; the count
	 * text is only refreshed while it is above zero.
	 */
	private void SetVisibility(){
		headerBar.setVisibility(((m_selectCount>0)?View.INVISIBLE:View.VISIBLE));
		headerBar2.setVisibility(((m_selectCount>0)?View.VISIBLE:View.INVISIBLE));
		if(m_selectCount>0){
			selCountView.setText(String.format("%d",m_selectCount));
		}
	}
	
	/**
	 * A scroll position in the form setSelectionFromTop takes: the first visible row's index and
	 * its top offset in pixels.
	 */
	static class VisiblePos{
		int index;
		int top;
	}
	
	
	/**
	 * Menu for the normal header bar: select all, search and new folder, dispatched by item id.
	 */
	private void ShowPopup(View v) {
	    PopupMenu popup = new PopupMenu(getActivity(), v);
	    
	    Menu menu=popup.getMenu();
	    menu.add(0, 5009, 0,getString(R.string.str_selectall));
	    menu.add(0, 5010, 1,getString(R.string.str_search));
	    menu.add(0, 5003, 2,getString(R.string.str_newfolder));
	    
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
        	GetCheckedFileList();
    	    switch(item.getItemId()) {
			case 5003: // 新規フォルダー
				createFolder();
				break;
			case 5010: // 検索
				SearchFile();
				break;
			case 5009: // 全て選択
	    		SelectAll();
				break;
    	    }
        return false;
      }
    });     
    popup.show();
	}

	/**
	 * Menu for selection mode. Rename and Open are added only when exactly one row is checked, and
	 * Open only when that row is a folder or its extension has a MIME type in the system map.
	 */
	private void ShowPopup2(View v) {
	    PopupMenu popup = new PopupMenu(getActivity(), v);
	    
	    Menu menu=popup.getMenu();
	    menu.add(0, 5009, 0,getString(R.string.str_selectall));
	    menu.add(0, 5001, 1,getString(R.string.str_add_bookshelf));
	    menu.add(0, 5007, 2,getString(R.string.str_copyfile));
	    menu.add(0, 5004, 3,getString(R.string.str_movefile));
	    menu.add(0, 5005, 4,getString(R.string.str_removefile));
	    
	    menu.add(0, 5011, 5,getString(R.string.str_import_bm));
	    
	    if(m_selectCount==1){
	    	menu.add(0, 5006, 6,getString(R.string.str_renamefile));
	    	int n=-1;
	    	for(int i=0;i<fileListAdapter.getCount();i++){
	    		FileItem one=(FileItem)fileListAdapter.getItem(i);
	    		if(one.getChecked()){
	    			n=i;
	    			break;
	    		}
	    	}
	    	if(n>-1){
	    		FileItem one=(FileItem)fileListAdapter.getItem(n);
	    		if(!one.filename.equals("..")){
		    		if(one.isDirectory){
		    		    menu.add(0, 5002, 7,getString(R.string.str_open));
		    		}else{
			    		String ext=null;
			    		int nIndex=one.filename.lastIndexOf(".");
			    		if(nIndex>=0){
			    			ext=one.filename.substring(nIndex);
			    		}
			    	    // The extension still holds its dot, so substring(1) gives "pdf" for
			    	    // ".pdf"; a bare "." has length 1 and gives no MIME type.
			    	    String mimeType = ((ext != null && ext.length()>1) ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.substring(1)) : null);
			    	    if(mimeType!=null){
				    	    menu.add(0, 5002, 7,getString(R.string.str_open));
			    	    }
		    		}
	    		}
	    	}
	    }
	    
	    
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
        	// The checked names are read at click time, so every action works on the selection as
        	// it is when the item is chosen.
        	ArrayList<String> filelist=GetCheckedFileList();
        	ArrayList<String> importlist;
    	    switch(item.getItemId()) {
			case 5009: // 全て選択
	    		SelectAll();
				break;
			case 5002: // 開く
				if(filelist.size()==1){
					openFile(filelist.get(0));
				}
				break;
			case 5001: // 本棚に追加
				if(filelist.size()>0){
					addBookshelves();
					DeSelectAll();
				}
				break;
			case 5007: // コピー
				if(filelist.size()>0){
					copyFiles(filelist);
				}
				break;
			case 5004: // 移動
				if(filelist.size()>0){
					moveFiles(filelist);
				}
				break;
			case 5005: // 削除
				if(filelist.size()>0){
					removeFiles(filelist);
				}
				break;
			case 5006: // 名前の変更
				if(filelist.size()==1){
					renameFile(filelist.get(0));
				}
				break;
			case 5011: // ブックマークの取り込み
	    		// Imports bookmarks for each checked name, recursing into folders, and shows the
	    		// total in a toast; for example, two files each matched to one old bookmark give
	    		// "2 file(s) imported".
	    		if(filelist.size()>0){
	    			int ncount=0;
	    			importlist=filelist;
	    			for(String filename:importlist){
	    				String filepath=m_strDirPath+"/"+filename;
	    				ncount+=importBookmark(filepath);
	    			}
	    			Toast.makeText(mAppContext, String.valueOf(ncount)+" file(s) imported", Toast.LENGTH_SHORT).show();
	    		}
				break;
    	    }
        return false;
      }
    });     
    popup.show();
	}
	
	
	/**
	 * Returns the checked names in list order; folder names keep their trailing "/".
	 */
	private ArrayList<String> GetCheckedFileList(){
		ArrayList<String> filelist=new ArrayList<String>();
		for(int i=0;i<fileListAdapter.getCount();i++){
			FileItem one=(FileItem)fileListAdapter.getItem(i);
			if(one.getChecked()){
				filelist.add(one.filename);
			}
		}
		return filelist;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// The first fill runs here, after onCreateView has set the path label and list view that
		// fillList writes to.
		fillList();
	}

	/**
	 * Checks every row except "..". Only rows that change count toward m_selectCount, so it stays
	 * equal to the checked rows; notifyDataSetInvalidated redraws them.
	 */
	private void SelectAll(){
		for(int i=0;i<fileListAdapter.getCount();i++){
			FileItem one=(FileItem)fileListAdapter.getItem(i);
			if(one.filename.equals("..")){ // 親フォルダーだったら何もしない
				continue;
			}
			if(!one.getChecked()){
				one.setChecked(true);
				m_selectCount++;
			}
		}
		fileListAdapter.notifyDataSetInvalidated();
		SetVisibility();
	}

    
    /**
     * Opens a file in the built-in viewer. A History keyed by the path relative to storage is
     * looked up; when one exists, its offset, document number and page direction resume reading,
     * otherwise reading starts at offset 0 with the page direction from Settings.
     */
    protected void openFile(String filename,String filepath) {
        String relativepath=BookViewerActivity.getRelativePath(filepath);
        
        // 現在の向きを取得する。
        int pageDirection=Settings.getPageDirection(getActivity());
        History h=new History(null, filename, "", "",relativepath, "", 0,0, 0, 0,pageDirection,0,0, 0);

        History h1 = BookViewerActivity.getHistoryItem(h);
        int lastOffset=0;
        int docNum=0;
        if(h1!=null){
        	lastOffset=h1.lastOffset;
        	docNum=h1.docNum;
        	pageDirection=h1.pageDirection;
        }
        BookViewerActivity.addHistory(h);
        // The last file, offset, document number and direction are stored before the viewer opens.
        Settings.setLastFilePath(mAppContext, filepath);
        Settings.setLastTitle(mAppContext, filename);
        Settings.setLastOffset(mAppContext, lastOffset);
        Settings.setLastDocNum(mAppContext, docNum);
        Settings.setLastPageDirection(mAppContext, pageDirection);
        
        BookViewerActivity.openViewer(filepath,lastOffset,docNum, filename,getActivity(), null,pageDirection);

    }


    
    public void openFileViaIntent(String fileLocation)
    {
    	try{
	        Intent i = new Intent(Intent.ACTION_VIEW);
	        Uri uri;
	        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
	        	uri = Uri.fromFile(new File(fileLocation));
	        } else {
	        	uri= FileProvider.getUriForFile(getActivity(),getActivity().getPackageName() + ".provider", new File(fileLocation));
	        }
	
	        String mimeType;
	        String ext=MimeTypeMap.getFileExtensionFromUrl(fileLocation);
	        // When MimeTypeMap finds no extension in the path, the text after the last dot is used
	        // instead.
	        if(ext.length()==0){ext=fileLocation.substring(fileLocation.lastIndexOf(".")+1);}
	        mimeType= MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
	        // Fallback types for ebook and office extensions the system map does not know; these
	        // checks are case-sensitive, so "mobi" matches but "MOBI" does not. For
	        // "/sdcard/a.mobi" the map may return null and "application/x-mobipocket-ebook" is
	        // used.
	        if(mimeType==null){
	        	if(ext.startsWith("epub")){
	        		mimeType="application/epub+zip";
	        	}else if(ext.compareTo("mobi")==0||ext.compareTo("kindle")==0){
	        		mimeType="application/x-mobipocket-ebook";
	        	}else if(ext.compareTo("pdf")==0){
	        		mimeType="application/pdf";
	        	}else if(ext.compareTo("docx")==0){
	        		mimeType="application/vnd.openxmlformats-officedocument.wordprocessingml.document";
	        	}else if(ext.compareTo("docm")==0){
	        		mimeType="application/vnd.ms-word.document.macroEnabled.12";
	        	}else if(ext.compareTo("odt")==0){
	        		mimeType="application/vnd.oasis.opendocument.text";
	        	}else if(ext.compareTo("doc")==0){
	        		mimeType="application/msword";
	        	}
	        }
	        // With no MIME type, nothing is started.
	        if(mimeType!=null){
		        i.setDataAndType(uri, mimeType);
		        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		        startActivity(i);
	        }
    	}catch(IllegalArgumentException | ActivityNotFoundException e){
    		
    	}
    }




    @Override
	public void onSaveInstanceState(Bundle outState){
    	super.onSaveInstanceState(outState);
    }
    
	/**
	 * 親フォルダーに移動する
	 * @return　親フォルダーに移動したときはtrueを返す。
	 */
	public boolean doBack(){
		// Goes up one folder and returns true, or returns false at a storage root, at the document
		// root, at "/" or with no path, so the caller can handle Back itself. The parent is
		// computed as in the ".." tap and the saved scroll position is restored.
		if(m_strDirPath==null){return false;}
		for(String dir:mExternalStorageDirectory){
			if(m_strDirPath.equals(dir)||m_strDirPath.equals(dir+"/")){return false;}
		}
		
		String sRootDir=Settings.getDocumentRoot(mAppContext);
		if(m_strDirPath.equals(sRootDir)||
			m_strDirPath.equals(sRootDir+"/")||
			m_strDirPath.equals("/")
				){
			return false;
		}
		if(m_strDirPath.lastIndexOf("/")<=0){
			m_strDirPath=m_strDirPath.substring(0,m_strDirPath.lastIndexOf("/")+1);
		}else{
			m_strDirPath=m_strDirPath.substring(0,m_strDirPath.lastIndexOf("/"));
		}
		fillList();
		if(!mPosStack.isEmpty()){
			VisiblePos state=mPosStack.pop();
			fileListView.setSelectionFromTop(state.index, state.top);
		}
		return true;
	}
	
	/**
	 * Jumps to a folder chosen elsewhere; one trailing slash is trimmed so paths built from it
	 * don't get a double slash.
	 */
	public void changeDirectory(String dir){
		//末尾に/が入っていたら除去
		m_strDirPath=((dir.endsWith("/"))?dir.substring(0, dir.length()-1):dir);
		clearStack();
		fillList();
	}

	public void clearStack(){
		while(!mPosStack.isEmpty()){
			mPosStack.pop();
		}
	}
	
	/**
	 * Rebuilds the listing of m_strDirPath. listFiles returns null for an unreadable or missing
	 * folder, which leaves only "..". The folder is saved to Settings so the next start opens it.
	 */
	private void fillList(){
		File f = new File(m_strDirPath);

		File[] files=f.listFiles();
		
		// New FileItems start unchecked, so the selection count and header bars are reset to
		// match.
		if(m_selectCount>0){
			m_selectCount=0;
			headerBar2.setVisibility(View.INVISIBLE);
			headerBar.setVisibility(View.VISIBLE);
		}
		Settings.setLastFolder(getActivity(), m_strDirPath);

		// パス名を表示
		pathNameView.setText(m_strDirPath);

		items.clear();
		
		// The root has no parent, so ".." is left out only there.
		if(!m_strDirPath.equals("/")){// ここはルートのディレクトリでない。
			items.add(new FileItem(null,"..",0,0,true));
		} // endif
        if (files != null)
        {
            for(File file : files)
            {
                // Names starting with "." are skipped, so hidden files never show.
                if(file.getName().substring(0,1).compareTo(".")==0){continue;}
                if(file.isDirectory()){
                	items.add(new FileItem(null, file.getName()+"/",file.lastModified(),file.length(),file.isDirectory()));
                }else{
                	items.add(new FileItem(null, file.getName(),file.lastModified(),file.length(),file.isDirectory()));
                }
            } // endfor
        }

		// A new adapter is built over the sorted list and set on the view.
		Collections.sort(items, new MyComparator()); 

	    // カスタムアダプタの生成（アダプタにarrayのArrayListを渡す）
        fileListAdapter = new FilerAdapter(getActivity(),R.layout.file_item,items);
        
        // リストビューにアダプタをセット
        fileListView.setAdapter(fileListAdapter);
	}

	/**
	 * Adds checked rows to the bookshelf: folders with kind 1, and files whose extension the
	 * viewer opens with kind 0; other files are skipped.
	 */
	private void addBookshelves(){
		for(int i=0;i<fileListAdapter.getCount();i++){
			FileItem one=(FileItem)fileListAdapter.getItem(i);
			if(one.getChecked()){
				File file=new File(one.filename);
				if(one.isDirectory){
					addBookshelf(one.filename,1);
				}else{
					String ext="";
		    		int nIndex=one.filename.lastIndexOf(".");
		    		if(nIndex>=0){
		    			ext=one.filename.substring(nIndex);
		    		}
		    		if(ext==null){continue;}
		    		if(ext.compareToIgnoreCase(".zip")==0||
					ext.compareToIgnoreCase(".rar")==0||
					ext.compareToIgnoreCase(".cbz")==0||
					ext.compareToIgnoreCase(".cbr")==0||
					ext.compareToIgnoreCase(".htmlz")==0||
					   (ext.compareToIgnoreCase(".txt")==0||
					ext.compareToIgnoreCase(".text")==0||
					ext.compareToIgnoreCase(".html")==0||
					ext.compareToIgnoreCase(".htm")==0||
					ext.compareToIgnoreCase(".xhtml")==0||
					ext.compareToIgnoreCase(".xml")==0||
					ext.compareToIgnoreCase(".epub")==0||
					ext.compareToIgnoreCase(".epub3")==0||
					ext.compareToIgnoreCase(".epub2")==0||
					ext.compareToIgnoreCase(".docx")==0||
					ext.compareToIgnoreCase(".docm")==0||
					ext.compareToIgnoreCase(".odt")==0||
					ext.compareToIgnoreCase(".sxw")==0||
					ext.compareToIgnoreCase(".doc")==0||
					(!BookViewerActivity.isFreeVersion()&&ext.compareToIgnoreCase(".pdf")==0)||
					ext.compareToIgnoreCase(".png")==0||
					ext.compareToIgnoreCase(".jpg")==0||
					ext.compareToIgnoreCase(".jpeg")==0||
					ext.compareToIgnoreCase(".gif")==0||
					ext.compareToIgnoreCase(".bmp")==0||
					ext.compareToIgnoreCase(".htmlz")==0)
					){
						addBookshelf(one.filename,0);
					}
				}
			}
		}
	}

	/**
	 * Uses the full path from the current folder, where openFile stores a path relative to
	 * storage. The second History copies the first's fields and kind and passes zero for the
	 * reading position.
	 */
	private void addBookshelf(String filename,int kindOfFile){
		if(filename.equals("..")){return;}
		String filepath=m_strDirPath+"/"+filename;
        History h=new History(null, filename, "", "",filepath, "", 0,0, 0, 0,0,0,0, kindOfFile);
        History h1=new History(h.bookid, h.title,h.lastname, h.firstname,h.filePath, h.url, 0,h.fileSize, 0, 0,0,0,0, kindOfFile);
        BookViewerActivity.addBookshelf(h1);
	}
	
	///////////////////////////////////////////////////////////////////////
	private void openFile(String filename) {
		if(filename.endsWith("/")){return;}
		if(filename.equals("..")){return;}
		String filepath=m_strDirPath+"/"+filename;
		openFileViaIntent(filepath);
	}

	/**
	 * A FileListDialog in folder mode, starting at the current folder, picks the target. Each
	 * checked item is renamed into it and its bookmark follows: a folder's files are rescanned by
	 * importBookmark, a file's bookmark is renamed to the new path's ID.
	 */
	private void moveFiles(final ArrayList<String> filelist){
		if(filelist.size()==0){return;}
		FileListDialog fld = new FileListDialog(mAppContext);
	    fld.setOnFileListDialogListener(new FileListDialog.onFileListDialogListener(){
			@Override
			public void onClickFileList(File file){
	            if (file != null){
	            	// 同じフォルダーだったら何もしない
	            	if(m_strDirPath.equals(file.getPath())){return;}
	        		for(String filename:filelist){
						String filepath=m_strDirPath+"/"+filename;
	    			    final File sourceFile=new File(filepath);
	    			    // java.io.File drops a trailing slash, so getName gives a folder's bare
	    			    // name, "Books" for "Books/".
	    			    final File targetFile=new File(file.getPath()+"/"+sourceFile.getName());
	    			    // Read before the rename, since the source path no longer exists once the
	    			    // move succeeds.
	    			    boolean isDirectory=sourceFile.isDirectory();
	    			    if(!sourceFile.renameTo(targetFile)){
	    			    	// Another volume, or a name already taken there: the file stays, and so
	    			    	// does its bookmark.
	    			    	Toast.makeText(mAppContext, sourceFile.getName()+" not moved", Toast.LENGTH_SHORT).show();
	    			    	continue;
	    			    }
	    			    if(isDirectory){
	    			    	// 配下のブックマークを再設定
	    			    	importBookmark(targetFile.getAbsolutePath());
	    			    }else{
	    			    	// ブックマークを移動先に合わせる
	    			    	renameBookmark(sourceFile.getAbsolutePath(), targetFile.getAbsolutePath());
	    			    }
	        		}
	        		fillList();
	            }
	        }
		});
	    fld.setDirectorySelect(true);
	    File file = new File(m_strDirPath);
	    fld.show(file.getPath(), file.getPath());
	}

	/**
	 * Copies each checked item into the folder picked in a FileListDialog: folders recursively by
	 * directoryCopy, files by fileCopy. Bookmarks are left as they are because the originals stay.
	 */
	private void copyFiles(final ArrayList<String> filelist){
		if(filelist.size()==0){return;}
		FileListDialog fld = new FileListDialog(mAppContext);
	    fld.setOnFileListDialogListener(new FileListDialog.onFileListDialogListener(){
			@Override
			public void onClickFileList(File file)
			{
	            if (file != null){
	            	// 同じフォルダーだったら何もしない
	            	if(m_strDirPath.equals(file.getPath())){return;}
	        		for(String filename:filelist){
						String filepath=m_strDirPath+"/"+filename;
	    			    final File sourceFile=new File(filepath);
	    			    final File newLocation=new File(file.getPath());
	    			    if(sourceFile.isDirectory()){
	    			    	directoryCopy(sourceFile, newLocation);
	    			    }else{
	    			    	fileCopy(sourceFile, newLocation);
	    			    }
	        		}
	        		fillList();
	            }
	        }
		});
	    fld.setDirectorySelect(true);
	    File file = new File(m_strDirPath);
	    fld.show(file.getPath(), file.getPath());
	}

	
	/**
	 * ファイルの削除
	 */
	private void removeFiles(final ArrayList<String> filelist){
		// After a YES, each checked item is deleted. File.delete removes only empty folders, so a
		// folder is emptied by cleanupFolder first, which also drops its files' bookmarks; a
		// deleted file's bookmark is removed here.
		if(filelist.size()==0){return;}
		new AlertDialog.Builder(mAppContext)
		.setMessage(getString(R.string.str_remove_file_YesNo))
		.setNeutralButton("YES", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
        		for(String filename:filelist){
					String filepath=m_strDirPath+"/"+filename;
        			File file = new File(filepath);
        			if(file.exists()){
        				if(file.isDirectory()){
        					// フォルダーの場合は配下を全て削除
        					cleanupFolder(file,0);
        					file.delete();
        				}else{
        					file.delete();
        					removeBookmark(filepath);
        				}
        			}
        		}
        		fillList();
		    }
		}).setNegativeButton("No", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        dialog.cancel();
		    }
		}).show();
	}

	/**
	 * Renames one checked item to the name typed in the dialog. An empty name is ignored. The
	 * item's type is read before renaming, and on success the bookmark follows as in moveFiles.
	 */
	private void renameFile(final String filename){
		String filepath=m_strDirPath+"/"+filename;

        
	     final String strFilePath=filepath;
	     // Strips a folder's trailing "/" so the edit box shows the bare name, "Books/" as
	     // "Books".
	     String strDib=((filename.equals("/")||!filename.endsWith("/"))?filename:filename.substring(0, filename.length()-1));

        
	     AlertDialog.Builder builder = new AlertDialog.Builder(mAppContext);
	
	     LayoutInflater inflater = LayoutInflater.from(mAppContext);
	     final View view = inflater.inflate(R.layout.file_edit, null);
	     // EditTextに初期値セット
	     EditText editText = (EditText)view.findViewById(R.id.editText);
	     editText.setText(strDib);
	     builder.setView(view);
	     builder.setPositiveButton("OK",
	           new DialogInterface.OnClickListener(){
	              public void onClick(DialogInterface dialog, int which){
	                 // OK button pressed
	                 EditText editView = (EditText)view.findViewById(R.id.editText);
	                 if(editView.getText().length()>0){
		                 String strNewPath=m_strDirPath+"/"+editView.getText();
		 	        	 final File f=new File(strFilePath);
		 	        	 final File f2=new File(strNewPath);
		 	        	 final boolean isDirectory=f.isDirectory();
		 	        	try {
		 	        		if(f.renameTo(f2)){
		 	        			if(isDirectory){
		 	        				// 配下のブックマークを再設定
		 	        				importBookmark(f2.getAbsolutePath());
		 	        			}else{
		 	        				// ブックマークを新しい名前に合わせる
		 	        				renameBookmark(f.getAbsolutePath(), f2.getAbsolutePath());
		 	        			}
		 		        		fillList();
		 	        		}
		 	        	}catch(SecurityException e){
		 	        		
		 	        	}catch(NullPointerException e){
		 	        		
		 	        	}
	                 }
	              }
	           });
	     builder.setNegativeButton("No",new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        dialog.cancel();
		    }
		});
	     builder.show();
    }

	// 新規フォルダーの作成
	private void createFolder(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mAppContext);
        builder.setTitle(R.string.str_newfolder);
        LayoutInflater inflater = LayoutInflater.from(mAppContext);
        final View view = inflater.inflate(R.layout.file_edit, null);
        builder.setView(view);
        builder.setPositiveButton("OK",
           new DialogInterface.OnClickListener(){
              public void onClick(DialogInterface dialog, int which){
                 EditText editView = (EditText)view.findViewById(R.id.editText);
              	String strFilepath= m_strDirPath+"/"+editView.getText();
            	final File f = new File(strFilepath);
            	if(!f.exists()){
            		f.mkdir();
            		fillList();
            	}
              }
           });
        builder.setNegativeButton("No",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
	}
	/**
	 * Depth-first delete: each subfolder is emptied before its own delete, since File.delete fails
	 * on a non-empty folder. Each deleted file's bookmark is removed too.
	 */
	private void cleanupFolder(File parentFolder,int nDepth){
		// list() returns null if the folder cannot be read; there is nothing to delete then.
		String[] children = parentFolder.list();
		if (children == null) return;
		for (int i=0; i<children.length; ++i){
			final File one=new File(parentFolder,children[i]);
			if(one.isDirectory()){
		        cleanupFolder(one,nDepth+1);
		        one.delete();
			}else{
	            one.delete();
	            removeBookmark(one.getAbsolutePath());
			}
        }
	}
	
	// ソート順の変更ダイアログ
	private void showSortDialog() {
		ArrayList<String> arr=new ArrayList<String>();
		arr.add(getString(R.string.sort_filename_asc));
		arr.add(getString(R.string.sort_filename_desc));
		arr.add(getString(R.string.sort_lastmodified_asc));
		arr.add(getString(R.string.sort_lastmodified_desc));
		arr.add(getString(R.string.sort_size_asc));
		arr.add(getString(R.string.sort_size_desc));
		
		
	    LayoutInflater filerListInflater = LayoutInflater.from(getActivity());
	    View dialog_layout = filerListInflater.inflate(R.layout.sortlist, null);		

		// ListViewを取得
	    ListView listView = (ListView)dialog_layout.findViewById(R.id.sortlist);
		
	    // Create the Adapter
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(mAppContext, android.R.layout.simple_list_item_checked, arr);
	    listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// 現在のソート種別(0:ファイル名,1:更新日時,2:サイズ)から選択位置を決める
		int position=0;
		// Maps the current sort to its entry; for example, kind 1 with order -1 checks entry 3,
		// last-modified descending.
		if(mSortKind==1){
			position=((mSortOrder<=0)?3:2);
		}else if(mSortKind==2){
			position=((mSortOrder>0)?4:5);
		}else{
			position=((mSortOrder>0)?0:1);
		}
		listView.setItemChecked(position, true);
		listView.setScrollingCacheEnabled(false);
		// リストアイテムが選択された時に呼び出されるコールバックを登録
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id)
			{
				switch(position){
				case 0:
					mSortKind=0;
					mSortOrder=1;
					break;
				case 1:
					mSortKind=0;
					mSortOrder=-1;
					break;
				case 2:
					mSortKind=1;
					mSortOrder=1;
					break;
				case 3:
					mSortKind=1;
					mSortOrder=-1;
					break;
				case 4:
					mSortKind=2;
					mSortOrder=1;
					break;
				case 5:
					mSortKind=2;
					mSortOrder=-1;
					break;
				}
				Settings.setSortKind(mAppContext,mSortKind);
				Settings.setSortOrder(mAppContext,mSortOrder);
				
				fillList();
				m_Dlg.dismiss();
			}
		});		
			
		// Assigned before show, so m_Dlg is set by the time any list item can be clicked.
		m_Dlg = new AlertDialog.Builder(mAppContext)
		.setTitle("sort order")
		.setPositiveButton("Cancel", null)
		.setView(dialog_layout)
		.create();
		
		// 最後に↓で表示
		m_Dlg.show();
	}

	/**
	 * Makes newLocation/name and copies the tree into it: files through fileCopy, folders by
	 * recursion. It returns false at the first failure and leaves what was already copied; an
	 * unreadable source gives an empty folder and true.
	 */
	public static Boolean directoryCopy(File original, File newLocation){
	    final File[] filesInDir = original.listFiles();
	    File newDirPath = new File(newLocation.getPath()+"/"+original.getName());
	    newDirPath.mkdir();
	    if (filesInDir!=null){
	        for(final File file:filesInDir){
	            if (file.isFile()){
		            if (!fileCopy(file,newDirPath)){
		                return false;
		            }
	            } else if (!directoryCopy(file,newDirPath)){
	                return false;
	            }
	        }
	    }
	    return true;
	}

	/**
	 * Copies one file to newLocation/name using a channel transfer and gives the copy the
	 * original's timestamp. The finally block runs even after a return; when a close throws there,
	 * its false replaces the try's true.
	 */
	public static Boolean fileCopy(File original, File newLocation){
	    FileChannel inputChannel = null;
	    FileChannel outputChannel = null;
	    final File dest = new File(newLocation.getPath()+"/"+original.getName());
	    try{
	        dest.createNewFile();
	        inputChannel = new FileInputStream(original).getChannel();
	        outputChannel = new FileOutputStream(dest).getChannel();
	        inputChannel.transferTo(0, inputChannel.size(), outputChannel);
	        return true;
	    } catch (final IOException ioe) {
	        return false;
	    } finally {
	        try {
	            if (inputChannel != null) {inputChannel.close();}
	            if (outputChannel != null) {outputChannel.close();}
	            dest.setLastModified(original.lastModified());
	        } catch (IOException e) {
	            return false;
	        }
	    }
	}
    
    //////////////////////////////////////////////////////////////////////
	public void SearchFile() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mAppContext);
        builder.setTitle(R.string.str_search);

        LayoutInflater inflater = LayoutInflater.from(mAppContext);
        final View view = inflater.inflate(R.layout.search, null);
        TextView titleView=(TextView) view.findViewById(R.id.text_title); // タイトル
        titleView.setText(m_strDirPath);
        builder.setView(view);
        builder.setPositiveButton("OK",
           new DialogInterface.OnClickListener(){
              public void onClick(DialogInterface dialog, int which){
                 EditText searchText=(EditText) view.findViewById(R.id.text_search);
                 String strSearchText=""+searchText.getText();
                 
                 Intent intent=new Intent();
                 intent.setClass(getActivity(), FileSearchActivity.class);
                 intent.putExtra("query", strSearchText);
                 startActivity(intent);
              }
           });
        builder.setNegativeButton("No",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
	}
	
	/////////////////////////////////////////////////////////////////////////////////////
	// ブックマークの取り込み
	// フォルダーだったら下層へ移動する。
	private int importBookmark(String folderPath){
		int ncount=0;
		String bmPath=BookViewerActivity.getDataPath()+"/Bookmark";
		File  f = new File(folderPath);
		if(f==null||!f.exists()){return ncount;}
		String baseName=f.getName();
		if(baseName.startsWith(".")){return ncount;}
		
		if(f.isDirectory()){
			File[] list=f.listFiles();
			if(list!=null){
				for(File file:list){
					ncount+=importBookmark(file.getAbsolutePath());
				}
			}
		}else{
			// 対象となる可能性のあるBookmarkファイルの一覧を取得する。
			// 1つだけ見つかった場合に限り取り込む。
			ArrayList<String> filelist=enumerateBookmarkFiles(folderPath);
			if(filelist.size()==1){
				String savedBookmarkID=BookViewerActivity.getBookmarkID(folderPath);
				// 既にBookmarkのファイル名と一致する場合には何もしない。
				if(filelist.get(0).compareTo(savedBookmarkID+".txt")==0){return 0;} // 何もしない
				// ファイルが存在しない場合にも何もしない。
				File bookFile=new File(bmPath+"/"+filelist.get(0));
				if(!bookFile.exists()){return 0;} // 何もしない
				
				// 移動されたフォルダー内のファイルが一致した場合
				File file=new File(bmPath+"/"+filelist.get(0));
				// A bookmark that the file already has is kept, not overwritten.
				if(new File(bmPath+"/"+ savedBookmarkID+".txt").exists()){return 0;}
				file.renameTo(new File(bmPath+"/"+ savedBookmarkID+".txt"));
				ncount=1;
			}
		}
		return ncount;
	}
	
	// 同じファイル名を指すBookmarkファイルの一覧を得る
	private ArrayList<String> enumerateBookmarkFiles(String filepath){
		String bookmarkID=BookViewerActivity.getBookmarkID(filepath);
		ArrayList<String> filelist=new ArrayList<String>();
		String baseName=(new File(filepath)).getName();
		
		String bmPath=BookViewerActivity.getDataPath()+"/Bookmark";
		File[] files=(new File(bmPath)).listFiles();
		if(files!=null){
			for(File file:files){
				if(file.isDirectory()){continue;}
				String name=file.getName();
				if(name.compareTo(bookmarkID+".txt")==0){continue;} // 既に存在する場合
				if(!file.exists()){continue;}
				// 1行目に書かれたファイルパスを確認する。
				try {
					String r;
					BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
					r = br.readLine();
					if(r!=null&&r.startsWith("# ")){
						// substring(1) keeps the leading space, but getName only takes the text
						// after the last slash, so " /a/x.txt" still gives "x.txt".
						if(new File(r.substring(1)).getName().compareTo(baseName)==0){
							filelist.add(file.getName());
						}
					} // endif
					br.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return filelist;
	}
	/**
	 * Renames a bookmark from the old path's ID to the new one's, when it exists.
	 */
	private void renameBookmark(String filepath,String newFilepath){
		String bookmarkID=BookViewerActivity.getBookmarkID(filepath);
		String newBookmarkID=BookViewerActivity.getBookmarkID(newFilepath);

		String bmPath=BookViewerActivity.getDataPath()+"/Bookmark";
		File file=new File(bmPath+"/"+bookmarkID+".txt");
		if(file.exists()){
			file.renameTo(new File(bmPath+"/"+newBookmarkID+".txt"));
		}
	}

	/**
	 * Deletes the bookmark file kept under this path's ID, if there is one.
	 */
	private void removeBookmark(String filepath){
		String bookmarkID=BookViewerActivity.getBookmarkID(filepath);
		String bmPath=BookViewerActivity.getDataPath()+"/Bookmark";
		File file=new File(bmPath+"/"+bookmarkID+".txt");
		if(file.exists()){file.delete();}
	}

	// ------- ここからはファイルの比較
	public class MyComparator implements Comparator<FileItem> {

		@Override
		public int compare(FileItem obj1,FileItem obj2) {
			if(obj1.isDirectory!=obj2.isDirectory){
				if(obj1.isDirectory){return -1;}
				return 1;
			}
			if(mSortKind==1){
				if(obj1.lastModified==obj2.lastModified){return 0;}
				if(obj1.lastModified<obj2.lastModified){return (-1*mSortOrder);}
				return mSortOrder;
			}else if(mSortKind==2){
				if(obj1.size==obj2.size){return 0;}
				if(obj1.size<obj2.size){return (-1*mSortOrder);}
				return mSortOrder;
			}
			return obj1.filename.compareToIgnoreCase(obj2.filename)*mSortOrder;
		}
	}
}
