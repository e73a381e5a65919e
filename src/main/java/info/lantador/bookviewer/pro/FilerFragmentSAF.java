/*
 * Lists the children of a Storage Access Framework folder tree in a ListView and lets the user
 * open, select, sort, copy, move, rename, delete, search and add items to a bookshelf. The folder
 * shown is kept in mCurDocument and its ancestors in mDocumentStack, with a parallel mPosStack of
 * scroll positions; the two stacks are pushed and popped together. fillList rebuilds the row list
 * from a content-resolver query joined with DocumentFile.listFiles, and it also ends any
 * selection. Selection lives in each FileItem's checked flag plus the m_selectCount counter, which
 * SetVisibility uses to swap the two header bars. A tapped file is sent by suffix to the built-in
 * viewer through openFile or to another app through openFileViaIntent.
 */
package info.lantador.bookviewer.pro;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.Editable;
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

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

/**
 * Fragment holding the file browser. Its lists, stacks and views are created in onCreateView, so
 * they stay null until then; doBack and changeDirectory test mDocumentStack for null for that
 * reason.
 */
public class FilerFragmentSAF extends Fragment {

	public static final int REQCODE_OPENTREE = 501;
	public static final int REQCODE_COPYTO = 502;
	public static final int REQCODE_MOVETO = 503;

    /**
     * The host activity, assigned at the end of onCreateView. Dialogs, Settings calls and the
     * ZipFileList launch all use it.
     */
    private Context mAppContext;

    private FilerAdapter fileListAdapter;
    /**
     * Rows backing fileListAdapter. fillList clears and refills this same list in place, so the
     * adapter never has to be given a new one.
     */
    private ArrayList<FileItem> items;
    /**
     * Folder whose children are listed. Null means no tree has been chosen, and fillList then
     * shows only a single local-storage placeholder row.
     */
    private DocumentFile mCurDocument;
    /**
     * Ancestors of mCurDocument, from the tree root down to its parent. An empty stack means the
     * root is shown, and no ".." row is added. The names on the stack build the path label and
     * bookshelf paths.
     */
    private Stack<DocumentFile> mDocumentStack;

	private LinearLayout headerBar;
    private LinearLayout headerBar2;
    private ImageButton moreButton;
    private ImageButton moreButton2;
    private ImageButton closeButton;
	private ImageButton sortButton;
    private ImageButton deleteButton;
	private ImageButton homeButton;
    private ImageButton sdButton;

    private ListView fileListView;
    private TextView pathNameView;
    private TextView selCountView;

	/**
	 * Sort field shared by every instance of this fragment because it is static: 0 sorts by name,
	 * 1 by last-modified time, 2 by size. It is loaded from Settings in onCreateView and changed
	 * in showSortDialog.
	 */
	private static int mSortKind;
	/**
	 * Sort direction: 1 for ascending, -1 for descending. MyComparator multiplies its raw
	 * comparison result by this value.
	 */
	private static int mSortOrder = 1;

    /**
     * Holds the sort dialog so that the row click listener inside it can dismiss it.
     */
    private AlertDialog m_Dlg = null;
    /**
     * Number of checked rows. Every toggle adds or subtracts one, so the count stays equal to the
     * checked flags. A value above 0 puts the list in selection mode, where a tap toggles a row
     * instead of opening it.
     */
    private int m_selectCount = 0;

    /**
     * Scroll positions saved on each descent. Its depth must match mDocumentStack, because ".."
     * and doBack pop one entry from each stack without checking the second one.
     */
    private Stack<VisiblePos> mPosStack;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The empty arguments bundle makes getArguments() non-null in onActivityCreated. Because there
     * is no "filename" key, that method lists the last folder.
     */
    public static FilerFragmentSAF newInstance() {

        FilerFragmentSAF fragment = new FilerFragmentSAF();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Builds the list view, reopens the last tree from Settings and wires every button. The
     * selection counter and the sort settings are read last, before any listener can fire.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {

		// With no container there is no view, and none of the fields below get set.
		if(parent == null) return null;

        items = new ArrayList<>();
        mDocumentStack = new Stack<>();
        mPosStack = new Stack<>();
        mCurDocument = null;
        // An empty stored URI means no tree has been picked yet, so mCurDocument stays null and
        // the placeholder row is shown.
        if(Settings.getLastUri(getActivity()).length() > 0)
        {
            mCurDocument = DocumentFile.fromTreeUri(getActivity(), Uri.parse(Settings.getLastUri(getActivity())));
        }

        View v = inflater.inflate(R.layout.filerlist, parent, false);

        headerBar = (LinearLayout)v.findViewById(R.id.headerBar);
        headerBar.setVisibility(View.VISIBLE);
        headerBar2 = (LinearLayout)v.findViewById(R.id.headerBar2);
        // headerBar2 is the selection-mode bar. It stays hidden until a row is checked.
        headerBar2.setVisibility(View.INVISIBLE);
        fileListView = (ListView)v.findViewById(R.id.filerList);
        pathNameView = (TextView)v.findViewById(R.id.pathname);
        selCountView = (TextView)v.findViewById(R.id.select_count);

        fileListAdapter = new FilerAdapter(getActivity(), R.layout.file_item, items);
        fileListView.setAdapter(fileListAdapter);
        fileListView.setFastScrollEnabled(true);
        // A long press toggles a row's check mark and enters or leaves selection mode.
        fileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                FileItem item = (FileItem) fileListAdapter.getItem(position);
                // The placeholder row has no document and cannot be checked. The ".." row does
                // hold a document, the current folder, so it is excluded by its name instead.
                if(item.item == null) return false;
                if(item.filename.equals("..")) return false;
                boolean bChk = item.getChecked();
                bChk = !bChk;
                item.setChecked(bChk);
                // The counter moves by exactly one in step with the flag. SetChecked repaints only
                // this row's view instead of redrawing the whole list.
                m_selectCount += bChk ? 1 : -1;
                fileListAdapter.SetChecked(position, view, bChk);
                SetVisibility();

                return true;
            }
        });
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                final FileItem item = (FileItem) fileListAdapter.getItem(position);

                // While anything is checked, a tap behaves like a long press, and ".." is ignored.
                if(m_selectCount > 0){

                    if(item.filename.equals("..")) return;
                    boolean bChk = item.getChecked();
                    bChk = !bChk;
                    item.setChecked(bChk);
                    m_selectCount += bChk ? 1 : -1;
                    fileListAdapter.SetChecked(position, view, bChk);
                    SetVisibility();

                    return;
                }

                // Goes up one level. fillList runs first because it resets the adapter, which
                // would otherwise undo the restored scroll position.
                if (item.filename.equals("..")) {
                    if (mDocumentStack.isEmpty() == false) {
                        mCurDocument = mDocumentStack.pop();
                        fillList(true);
                        VisiblePos wp = mPosStack.pop();
                        fileListView.setSelectionFromTop(wp.index, wp.top);
                    }
                } else {

                    // The placeholder row clears the stacks and hands a null start path to
                    // openFolderSF.
                    if (item.item == null) {
                        OpenFolder(null);
                    }
                    else if(item.isDirectory){

                        // Descending saves the current folder, the index of the first visible row
                        // and that row's pixel offset from the top, so ".." can return to the same
                        // spot.
                        mDocumentStack.push(mCurDocument);
                        VisiblePos vp = new VisiblePos();
                        vp.index = fileListView.getFirstVisiblePosition();
                        vp.top = fileListView.getChildAt(0).getTop();
                        mPosStack.push(vp);
                        mCurDocument = item.item;
                        fillList(true);

                    }

                    else{

                        // file.
                        String suffix = "";
                        // The suffix keeps its dot and is compared without regard to case. For
                        // example, "Vol1.CBZ" gives ".CBZ", which matches ".cbz"; a name with no
                        // dot gives "".
                        int n = item.filename.lastIndexOf(".");
                        if (n >= 0) suffix = item.filename.substring(n);

                        // Archives are copied to a local file by fetchFromContentProvider, and the
                        // returned path is scanned for readable entries.
                        if (suffix.compareToIgnoreCase(".zip") == 0 || suffix.compareToIgnoreCase(".rar") == 0
                                || suffix.compareToIgnoreCase(".cbz") == 0 || suffix.compareToIgnoreCase(".cbr") == 0
                                || suffix.compareToIgnoreCase(".htmlz") == 0) {

                            String srcFileName = BookViewerActivity.fetchFromContentProvider(Uri.parse(String.valueOf(item.item.getUri())), item.size);
                            ZipHelper hzip = new ZipHelper(srcFileName);

                            ArrayList<String> zipList = hzip.getEntryList(false);
                            ArrayList<String> txtList = new ArrayList<String>();
                            for (int i = 0; i < zipList.size(); i++) {
                                String s = zipList.get(i);
                                suffix = "";
                                n = s.lastIndexOf(".");
                                if (n >= 0) suffix = s.substring(n);
                                // ".txt" and ".xml" ignore case, but the startsWith tests are
                                // case-sensitive. So "a.html" and "b.xhtml" count, while "C.HTML"
                                // does not.
                                if (suffix.compareToIgnoreCase(".txt") == 0 || suffix.startsWith(".htm")
                                        || suffix.startsWith(".xht") || suffix.compareToIgnoreCase(".xml") == 0) {
                                    txtList.add(s);
                                }
                            }
                            // If more than one text entry is found, the user picks one in
                            // ZipFileList. With zero or one, the archive itself is opened with
                            // openFile.
                            if (txtList.size() > 1) {
                                Intent intent = new Intent(mAppContext,ZipFileList.class);
                                intent.putStringArrayListExtra("filelist", txtList);
                                intent.putExtra("FILENAME", srcFileName);
                                intent.putExtra("TITLE", item.filename);
                                mAppContext.startActivity(intent);
                            } else {
                                openFile(item, srcFileName);
                            }
                        }

                        else if((suffix.compareToIgnoreCase(".txt") == 0 || suffix.compareToIgnoreCase(".text") == 0)
                                || (suffix.compareToIgnoreCase(".html") == 0 || suffix.compareToIgnoreCase(".htm") == 0
                                || suffix.compareToIgnoreCase(".xhtml") == 0 || suffix.compareToIgnoreCase(".xhtm") == 0
                                || suffix.compareToIgnoreCase(".xml") == 0)
                                || (suffix.compareToIgnoreCase(".png") == 0 || suffix.compareToIgnoreCase(".jpg") == 0
                                || suffix.compareToIgnoreCase(".jpeg") == 0 || suffix.compareToIgnoreCase(".gif") == 0
                                || suffix.compareToIgnoreCase(".bmp") == 0)
                                || (BookViewerActivity.isFreeVersion() == false && suffix.compareToIgnoreCase(".pdf") == 0)
                                ){

                            // These formats are opened straight from their content URI, with no
                            // local copy. PDF is accepted only when isFreeVersion() is false.
                            openFile(item, item.item.getUri().toString() );
                        }

                        else if(suffix.compareToIgnoreCase(".docx") == 0 || suffix.compareToIgnoreCase(".docm") == 0
                                || suffix.compareToIgnoreCase(".odt") == 0 || suffix.compareToIgnoreCase(".sxw") == 0
                                || suffix.compareToIgnoreCase(".epub") == 0 || suffix.compareToIgnoreCase(".epub3") == 0
                                || suffix.compareToIgnoreCase(".epub2") == 0 || suffix.compareToIgnoreCase(".doc") == 0){

                            // Office and EPUB files are copied locally first, as archives are, and
                            // the viewer gets the copy's path.
                            String srcFileName = BookViewerActivity.fetchFromContentProvider(Uri.parse(String.valueOf(item.item.getUri())), item.size);

                            openFile(item, srcFileName);
                        }
                        else{

                            String srcFileName = item.item.getUri().toString();

                            // Any other file goes to an outside app, but only when the name has an
                            // extension; a name with no dot does nothing.
                            if(suffix.length() > 0) {
                                openFileViaIntent(srcFileName);
                            }
                        }

                    }

                }
            }

        });

        sortButton=(ImageButton)v.findViewById(R.id.sortButton);
        sortButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSortDialog();
            }
        });

        homeButton=(ImageButton)v.findViewById(R.id.homeButton);
        homeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Clears the stacks and starts the picker at the current folder's URI, or with
                // null when no tree is open.
                String dstPath = mCurDocument == null ? null : mCurDocument.getUri().toString();
                OpenFolder(dstPath);
            }
        });

        sdButton=(ImageButton)v.findViewById(R.id.sdButton);
        // This button is hidden in this fragment.
        sdButton.setVisibility(View.INVISIBLE);

        deleteButton=(ImageButton)v.findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                ArrayList<FileItem> itemlist = GetCheckedFileList();
                // With nothing checked the button does nothing. removeFiles repeats this check
                // before showing its confirmation.
                if (itemlist.size() == 0) return;
                removeFiles();
            }
        });

        moreButton=(ImageButton)v.findViewById(R.id.moreButton);
        moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ShowPopup(v);
            }
        });

        moreButton2=(ImageButton)v.findViewById(R.id.moreButton2);
        moreButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ShowPopup2(v);
            }
        });

        closeButton=(ImageButton)v.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DeSelectAll();
            }
        });

        // The sort settings are read here, so the first fillList in onActivityCreated already
        // sorts by the saved choice.
        mAppContext = getActivity();
        mSortKind = Settings.getSortKind(mAppContext);
        mSortOrder = Settings.getSortOrder(mAppContext);
        m_selectCount = 0;
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A "filename" argument is either a slash path or a tree URI, and changeDirectory handles
        // both. Without one, the last folder is listed.
        String filepath = getArguments() != null ? getArguments().getString("filename") : null;

        if(filepath != null) {
            changeDirectory(filepath);
        }
        else{
            fillList(true);
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override public void onResume() {
        super.onResume();
    }

    /**
     * Empties both stacks together, keeping them paired, before BookViewerActivity.openFolderSF is
     * asked for a folder starting at filepath.
     */
    private void OpenFolder(String filepath){

        while(!mDocumentStack.isEmpty())
        {
            mDocumentStack.pop();
        }

        while(!mPosStack.isEmpty())
        {
            mPosStack.pop();
        }

        BookViewerActivity.openFolderSF(getActivity(), filepath);
    }

    /**
     * Swaps between the normal bar and the selection bar. The count text is only written while the
     * selection bar is shown.
     */
    private void SetVisibility() {
        headerBar.setVisibility(m_selectCount > 0 ? View.INVISIBLE : View.VISIBLE);
        headerBar2.setVisibility(m_selectCount > 0 ? View.VISIBLE : View.INVISIBLE);
        if (m_selectCount > 0) {
            String selectCount = String.format("%d", m_selectCount);
            selCountView.setText(selectCount);
        }
    }

    /**
     * Menu for normal mode. Its ids 5009, 5010 and 5003 are handled by the switch below.
     */
    private void ShowPopup(View v) {

        PopupMenu popup = new PopupMenu(getActivity(), v);
        Menu popupMenu = popup.getMenu();
        popupMenu.add(0, 5009, 0, getString(R.string.str_selectall));
        popupMenu.add(0, 5010, 1, getString(R.string.str_search));
        popupMenu.add(0, 5003, 2, getString(R.string.str_newfolder));

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                int id = item.getItemId();
                switch (id) {
                    case 5009:
                        SelectAll();
                        break;

                    case 5003:
                        createFolder();
                        break;

                    case 5010:
                        SearchFile();
                        break;
                }
                return false;
            }
        });
        popup.show();

    }

    /**
     * Menu for selection mode. Rename and Open are added only when exactly one row is checked.
     */
    private void ShowPopup2(View v) {

        PopupMenu popup = new PopupMenu(getActivity(), v);
        Menu popupMenu = popup.getMenu();
        popupMenu.add(0, 5009, 0, getString(R.string.str_selectall));
        popupMenu.add(0, 5001, 1, getString(R.string.str_add_bookshelf));
        popupMenu.add(0, 5007, 2, getString(R.string.str_copyfile));
        popupMenu.add(0, 5004, 3, getString(R.string.str_movefile));
        popupMenu.add(0, 5005, 4, getString(R.string. str_removefile));

        if(m_selectCount == 1) {

            popupMenu.add(0, 5006, 5, getString(R.string.str_renamefile));

            // open file.
            int idx = -1;
            // Finds the first checked row in display order. With m_selectCount at 1, that is the
            // only checked row.
            for (int i =0; i < fileListAdapter.getCount(); i++) {
                FileItem item = (FileItem) fileListAdapter.getItem(i);
                if(item.getChecked() == true){
                    idx = i;
                    break;
                }
            }
            if(idx > -1){
                final FileItem item = (FileItem) fileListAdapter.getItem(idx);
                if(item.filename.equals(".."))
                {
                }
                else if(item.isDirectory){
                    popupMenu.add(0, 5002, 6, getString(R.string.str_open));
                }
                else{// file.
                    int n = item.filename.lastIndexOf(".");
                    // A suffix of just "." (a name ending in a dot) fails the length test and gets
                    // no Open entry.
                    String suffix = n >= 0 ? item.filename.substring(n) : null;
                    if(suffix != null && suffix.length() > 1){
                        MimeTypeMap map = MimeTypeMap.getSingleton();
                        // The extension is looked up without its dot, so ".epub" becomes "epub".
                        // The fallback table in openFileViaIntent is not used here, so an
                        // extension the platform map doesn't know gets no Open entry.
                        String mimeType = map.getMimeTypeFromExtension(suffix.substring(1));
                        if(mimeType != null) {
                            popupMenu.add(0, 5002, 6, getString(R.string.str_open));
                        }
                    }
                }
            }

        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                // The checked rows are collected again when an item is clicked, and each case
                // checks the count it needs.
                ArrayList<FileItem> itemlist = GetCheckedFileList();
                switch (menuItem.getItemId()) {
                    case 5009:
                        SelectAll();
                        break;

                    case 5001:
                        if (itemlist.size() > 0) {
                            addBookshelves();
                            // DeSelectAll ends with fillList, which clears the selection counter
                            // and restores the normal bar.
                            DeSelectAll();
                        }
                        break;

                    case 5005:
                        if (itemlist.size() > 0) {
                            removeFiles();
                        }
                        break;

                    case 5007:
                        if (itemlist.size() > 0) {
                            copyFiles();
                        }
                        break;

                    case 5004:
                        if (itemlist.size() > 0) {
                            moveFiles();
                        }
                        break;

                    case 5006:
                        if (itemlist.size() == 1) {
                            renameFile(itemlist.get(0));
                        }
                        break;

                    case 5002:
                        if (itemlist.size() == 1 && itemlist.get(0).isDirectory) {
                            // A folder is entered, as a tap on it does; fillList ends the selection.
                            mDocumentStack.push(mCurDocument);
                            // A zero position is pushed, so going back from this folder scrolls to
                            // the top rather than to the earlier spot.
                            mPosStack.push(new VisiblePos());
                            mCurDocument = itemlist.get(0).item;
                            fillList(true);
                        } else if (itemlist.size() == 1) {
                            // A file goes to an outside app by its content URI, as the Open entry
                            // was only offered when its extension has a MIME type.
                            String srcFileName = itemlist.get(0).item.getUri().toString();
                            openFileViaIntent(srcFileName);
                        }
                        break;
                }
                return false;
            }
        });
        popup.show();

    }

    /**
     * Collects checked rows in display order. The result is empty when nothing is checked.
     */
    private ArrayList<FileItem> GetCheckedFileList()
    {
        ArrayList<FileItem> itemlist = new ArrayList<FileItem>();
        for (int i =0; i < fileListAdapter.getCount(); i++) {
            final FileItem item = (FileItem) fileListAdapter.getItem(i);
            if(item.getChecked() == true){
                itemlist.add(item);
            }
        }
        return itemlist;
    }

    /**
     * Checks every real row, skipping the placeholder and "..". The counter only rises for rows
     * that were not already checked, so it stays equal to the number of checked rows.
     */
    private void SelectAll()
    {
        for (int i =0; i < fileListAdapter.getCount(); i++) {
            final FileItem item = (FileItem) fileListAdapter.getItem(i);
            if(item.item == null) continue;
            if(item.filename.equals("..")) continue;
            if(item.getChecked() == false){
                item.setChecked(true);
                m_selectCount++;
            }
        }

        // Redraws every row so that the new check marks appear.
        fileListAdapter.notifyDataSetInvalidated();
        SetVisibility();
    }

    /**
     * Clears the flags only. The counter reset and the bar swap are left to fillList, which also
     * rebuilds the rows.
     */
    private void DeSelectAll(){

        for (int i =0; i < fileListAdapter.getCount(); i++) {
            final FileItem item = (FileItem) fileListAdapter.getItem(i);
            if(item.getChecked() == true){
                item.setChecked(false);
            }
        }
        fillList(true);
    }


    /**
     * First visible row index and its top offset in pixels, in the form setSelectionFromTop takes.
     */
    static class VisiblePos {
        int index;
        int top;
    }

    /**
     * Values read from one cursor row in fillList, keyed there by the child's document URI.
     */
    static class DocumentAttr{
        String displayName;
        boolean isDirectory;
        long size;
        long lastModified;
    }

    /**
     * Looks up saved history for the relative form of srcFileName. If an entry is found, its
     * offset, document number and page direction replace the defaults, so a book saved at offset
     * 1200 reopens at 1200. The entry is then recorded, the values are stored as the last opened
     * book, and the viewer starts.
     */
    protected void openFile(FileItem item, String srcFileName){

        String filePath = BookViewerActivity.getRelativePath(srcFileName);

        int lastOffset = 0;
        int docNum = 0;
        int pageDirection = Settings.getPageDirection(getActivity());

        History history = new History(null, item.filename, "", "", filePath, "", 0, 0, 0L, 0, pageDirection, 0, 0, 0);
        History historyItem = BookViewerActivity.getHistoryItem(history);
        if(historyItem != null){
            lastOffset = historyItem.lastOffset;
            docNum = historyItem.docNum;
            pageDirection = historyItem.pageDirection;
        }
        BookViewerActivity.addHistory(history);

        Settings.setLastFilePath(mAppContext, srcFileName);
        Settings.setLastTitle(mAppContext, item.filename);
        Settings.setLastOffset(mAppContext, lastOffset);
        Settings.setLastDocNum(mAppContext, docNum);
        Settings.setLastPageDirection(mAppContext, pageDirection);
        BookViewerActivity.openViewer(srcFileName, lastOffset, docNum, item.filename, getActivity(), null, pageDirection);
    }

    /**
     * content: and file: strings are parsed as they are. A plain path becomes a file URI before
     * Android N and a FileProvider URI from N on, using the authority package name plus
     * ".provider".
     */
    public void openFileViaIntent(String path){

        try {
            //mimeTypeにマッチするアプリがなければ例外となる
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri data;

            if(path.startsWith("content:") || path.startsWith("file:"))
            {
                data = Uri.parse(path);
            }
            else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                data = Uri.fromFile(new File(path));
            }
            else {

                data = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", new File(path));
            }

            // getFileExtensionFromUrl returns "" for names holding characters it rejects. In that
            // case, the text after the last dot is used.
            String ext = MimeTypeMap.getFileExtensionFromUrl(path);
            if (ext.length() == 0)
                ext = path.substring(path.lastIndexOf(".") + 1);

            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            // Fallback types for extensions the platform map lacks. These comparisons are
            // case-sensitive, and the "epub" prefix also covers "epub2" and "epub3".
            if (mimeType == null) {
                if (ext.startsWith("epub")) mimeType = "application/epub+zip";
                else if (ext.compareTo("mobi") == 0 || ext.compareTo("kindle") == 0) mimeType = "application/x-mobipocket-ebook";
                else if (ext.compareTo("pdf") == 0) mimeType = "application/pdf";
                else if (ext.compareTo("docx") == 0) mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                else if (ext.compareTo("docm") == 0) mimeType = "application/vnd.ms-word.document.macroEnabled.12";
                else if (ext.compareTo("doc") == 0) mimeType = "application/msword";
                else if (ext.compareTo("odt") == 0) mimeType = "application/vnd.oasis.opendocument.text";
            }

            // Without a MIME type no intent is sent, and nothing visible happens.
            if(mimeType != null) {

                intent.setDataAndType(data, mimeType);
                // The read-grant flag lets the receiving app open a content URI that this app
                // holds access to.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivity(intent);
            }

        }catch(IllegalArgumentException | ActivityNotFoundException e){
        }

    }

    /**
     * Returns false at the tree root, or before the view exists, so the caller can handle Back
     * itself. Otherwise it goes up one level exactly as the ".." row does.
     */
    public boolean doBack()
    {
        if(mDocumentStack == null) return false;
        if(mDocumentStack.isEmpty() == true) return false;
        mCurDocument = mDocumentStack.pop();
        fillList(true);
        VisiblePos wp = mPosStack.pop();
        fileListView.setSelectionFromTop(wp.index, wp.top);
        return true;
    }

    /**
     * Resets both stacks and then opens either a slash path inside the last stored tree or a tree
     * URI.
     */
    public void changeDirectory(String filepath)
    {
        if(mDocumentStack == null) return;

        while(!mDocumentStack.isEmpty())
        {
            mDocumentStack.pop();
        }

        while(!mPosStack.isEmpty())
        {
            mPosStack.pop();
        }

        if(filepath.startsWith("/") == true) {
            String lastPath = Settings.getLastUri(getActivity());
            mCurDocument = DocumentFile.fromTreeUri(getActivity(), Uri.parse(lastPath));
            if (mCurDocument == null) return;

            // The first segment names the tree root and is removed. For example, with a root named
            // "Books", "/Books/Comics/A" becomes "/Comics/A", which splits into "", "Comics" and
            // "A"; the empty segment is skipped.
            String dstPath = filepath.replaceFirst( "/" + mCurDocument.getName(), "" );
            String[] subDirs = dstPath.split("/");
            for(String name: subDirs){
                if(name.length() == 0) continue;
                // Lists the current level without sorting, since only the names are needed for
                // matching. If no child name matches a segment, mCurDocument stays the same, and
                // the next segment is searched in that same folder.
                fillList(false);
                for (FileItem item : items) {
                    if (item.filename.compareToIgnoreCase(name) == 0) {
                        mDocumentStack.push(mCurDocument);
                        VisiblePos vp = new VisiblePos();
                        // A zero position is saved, so going back along this path scrolls to the
                        // top.
                        mPosStack.push(vp);
                        mCurDocument = item.item;
                        break;
                    }
                }
            }
        }
        else{
            // Any string not starting with "/" is taken as a tree URI.
            mCurDocument = DocumentFile.fromTreeUri(getActivity(), Uri.parse(filepath));
        }
        fillList(true);
    }

    /**
     * Rebuilds the rows from two sources joined by URI string. A single query supplies name, size,
     * date and MIME type for every child, and listFiles supplies the DocumentFile objects.
     * Children missing from the query map are dropped, and names starting with "." are hidden.
     */
    private void fillList(boolean refresh)
    {
        // Returns before the selection reset and the path label are touched, leaving only the
        // placeholder row.
        if(mCurDocument == null) {

            items.clear();
            items.add(new FileItem(null, getString(R.string.str_local_storage), 0, 0, true));
            return;
        }
        else if(m_selectCount > 0){
            m_selectCount = 0;
            headerBar2.setVisibility(View.INVISIBLE);
            headerBar.setVisibility(View.VISIBLE);
        }

        String path = "";
        // For example, a stack holding "Books" and "Comics" with a current folder "A" gives
        // "/Books/Comics/A".
        for(DocumentFile file: mDocumentStack) path += "/" + file.getName();

        pathNameView.setText(path + "/" + mCurDocument.getName());

        items.clear();

        // The ".." row holds the current folder, not the parent. It is recognized everywhere by
        // its name.
        if(mDocumentStack.isEmpty() == false) {
            items.add(new FileItem(mCurDocument, "..", 0, 0, true));
        }

        Map<String, DocumentAttr> documentFiles = new HashMap<String, DocumentAttr>();

        String[] columns = new String[] {
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_SIZE,
                DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_DOCUMENT_ID
        };

        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                mCurDocument.getUri(), DocumentsContract.getDocumentId(mCurDocument.getUri()));
        // A single query returns every child's attributes, so no separate provider call is needed
        // for each child.
        Cursor c = getActivity().getContentResolver().query(childrenUri, columns, null, null, null, null);
        try {
            if (c.moveToFirst()) {

                do{
                    final int DISPLAY_NAME_INDEX = c.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
                    final int SIZE_INDEX = c.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE);
                    final int LAST_MODIFIED_INDEX = c.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
                    final int MIME_TYPE_INDEX = c.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE);
                    final int DOCUMENT_ID_INDEX = c.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID);

                    final String displayName = c.getString(DISPLAY_NAME_INDEX);
                    final long size = c.getLong(SIZE_INDEX);
                    final long lastModified = c.getLong(LAST_MODIFIED_INDEX);
                    // A child counts as a folder only when its MIME type equals the directory MIME
                    // type.
                    boolean isDirectory = c.getString(MIME_TYPE_INDEX).compareTo(DocumentsContract.Document.MIME_TYPE_DIR) == 0;
                    final String documentId = c.getString(DOCUMENT_ID_INDEX);
                    // The key is the child's document URI under the same tree, and the lookup
                    // below matches it against each listFiles URI string.
                    final String uri = DocumentsContract.buildDocumentUriUsingTree(
                            mCurDocument.getUri(), documentId).toString();

                    DocumentAttr attr = new DocumentAttr();
                    attr.displayName = displayName;
                    attr.isDirectory = isDirectory;
                    attr.size = size;
                    attr.lastModified = lastModified;
                    documentFiles.put(uri, attr);

                }while (c.moveToNext());
            }
        } finally {
            c.close();
        }

        DocumentFile[] df = mCurDocument.listFiles();
        for (DocumentFile file : df){
            String uri = file.getUri().toString();
            if(documentFiles.containsKey(uri))
            {
                DocumentAttr attr = documentFiles.get(uri);
                if(attr.displayName.startsWith(".") == false) {
                    items.add(new FileItem(file, attr.displayName, attr.lastModified, attr.size, attr.isDirectory));
                }
            }
        }

        // Sorting is done only on refresh. Setting the adapter again redraws the list from the
        // top, so callers that restore a scroll position do so afterwards.
        if(refresh) {
            Collections.sort(items, new MyComparator());
            fileListView.setAdapter(fileListAdapter);
        }
    }

    /**
     * Unlike the inline suffix code, this returns the extension without its dot. For example,
     * "a.tar.gz" gives "gz", a name with no dot gives "", and null gives null.
     */
    public static String getSuffix(final String filename) {

        if (filename == null)
            return null;
        int index = filename.lastIndexOf(".");
        if (index != -1)
            return filename.substring(index + 1);
        else
            return "";
    }

    /**
     * Folders always come before files, and mSortOrder only flips the order within each group. For
     * example, with size order -1 and sizes 10 and 20, 10 < 20 gives -1 * -1 = 1, so 20 comes
     * first.
     */
    public class MyComparator implements Comparator<FileItem> {

        @Override
        public int compare(FileItem o1, FileItem o2) {

            if (o1.isDirectory != o2.isDirectory) {
                return o1.isDirectory ? -1 : 1;
            }

            if (mSortKind == 1) {
                if (o1.lastModified == o2.lastModified)
                    return 0;
                return (o1.lastModified < o2.lastModified) ? -1 * mSortOrder : 1 * mSortOrder;
            } else if (mSortKind == 2) {
                if (o1.size == o2.size)
                    return 0;
                return (o1.size < o2.size) ? -1 * mSortOrder : 1 * mSortOrder;
            }

            // ".." sorts as a folder named "..". Since '.' comes before letters, it heads the
            // folders in ascending name order and ends them in descending order.
            return o1.filename.compareToIgnoreCase(o2.filename) * mSortOrder;
        }
    }

    /**
     * Adds each checked row: folders with flag 1, and files with flag 0 only when their suffix is
     * one the viewer opens.
     */
    private void addBookshelves()
    {
        for (int i = 0; i < fileListAdapter.getCount(); i++) {
            final FileItem item = (FileItem) fileListAdapter.getItem(i);
            if(item.getChecked() == true){

                if(item.isDirectory){
                    addBookshelf(item, 1);
                }
                else{

                    String suffix = "";
                    int n = item.filename.lastIndexOf(".");
                    if(n >= 0) suffix = item.filename.substring(n);
                    if(suffix == null) continue;

                    final boolean addable = (suffix.compareToIgnoreCase(".txt") == 0 || suffix.compareToIgnoreCase(".text") == 0)
                            || (suffix.compareToIgnoreCase(".html") == 0 || suffix.compareToIgnoreCase(".htm") == 0
                            || suffix.compareToIgnoreCase(".xhtml") == 0 || suffix.compareToIgnoreCase(".xml") == 0)
                            || (BookViewerActivity.isFreeVersion() == false && suffix.compareToIgnoreCase(".pdf") == 0)
                            || (suffix.compareToIgnoreCase(".png") == 0 || suffix.compareToIgnoreCase(".jpg") == 0
                            || suffix.compareToIgnoreCase(".jpeg") == 0 || suffix.compareToIgnoreCase(".gif") == 0
                            || suffix.compareToIgnoreCase(".bmp") == 0)
                            || (suffix.compareToIgnoreCase(".epub") == 0 || suffix.compareToIgnoreCase(".epub3") == 0
                            || suffix.compareToIgnoreCase(".epub2") == 0)
                            || (suffix.compareToIgnoreCase(".docx") == 0 || suffix.compareToIgnoreCase(".docm") == 0
                            || suffix.compareToIgnoreCase(".odt") == 0 || suffix.compareToIgnoreCase(".sxw") == 0
                            || suffix.compareToIgnoreCase(".doc") == 0)
                            || suffix.compareToIgnoreCase(".zip") == 0 || suffix.compareToIgnoreCase(".rar") == 0
                            || suffix.compareToIgnoreCase(".cbz") == 0 || suffix.compareToIgnoreCase(".cbr") == 0
                            || suffix.compareToIgnoreCase(".htmlz") == 0;


                    if (addable) {
                        addBookshelf(item, 0);
                    }
                }
            }
        }
    }

    /**
     * A file is stored by its content URI. A folder is stored by a name path built from the stack,
     * in the same form as the path label: for example, "/Books/Comics" plus "/A".
     */
    private void addBookshelf(FileItem item, int directory)
    {
        if(item.filename.equals("..")) return;

        String mPath = null;

        if(item.isDirectory == false) {
            mPath = item.item.getUri().toString();
        }
        else{
            String path = "";
            for(DocumentFile file: mDocumentStack) path += "/" + file.getName();
            mPath = path + "/" + mCurDocument.getName() + "/" + item.filename;
        }

        History history = new History(null, item.filename, "", "", mPath, "", 0, 0, 0L, 0, 0, 0, 0, directory);
        BookViewerActivity.addBookshelf(new History(history.bookid, history.title, history.lastname,
                history.firstname, history.filePath, history.url, 0, 0, 0L, 0, 0, 0, 0, directory));
    }

    /**
     * Only passes the current folder's URI to moveFilesSF; moveTo carries out the actual move.
     */
    private void moveFiles() {

        Uri uri = mCurDocument.getUri();
        BookViewerActivity.moveFilesSF(getActivity(), uri);
    }

    /**
     * Does nothing if the destination is the current folder. Every checked item is copied first,
     * stopping at the first failure, and sources are deleted only if all copies succeeded. After a
     * failure, items already copied stay at the destination and every source is kept.
     */
    public void moveTo(Uri folderUri){

        if(mCurDocument.getUri().toString().equals(folderUri.toString())) return;

        ArrayList<FileItem> list = GetCheckedFileList();
        DocumentFile dstDocument = DocumentFile.fromTreeUri(getActivity(), folderUri);

        boolean result = false;
        for (FileItem item : list) {
            if(item.item.isDirectory()){
                result = directoryCopy(item.item, dstDocument);
            }
            else {
                result = fileCopy(item.item.getUri(), item.filename, dstDocument);
            }
            if(result == false) break;
        }

        if(result == true)
        {
            for (FileItem item : list) {
                if(item.isDirectory){
                    // A folder's contents are removed first by cleanupFolder, and then the emptied
                    // folder itself is deleted.
                    cleanupFolder(item.item, 0);
                    item.item.delete();
                }
                else{
                    item.item.delete();
                }
            }
        }

        // Rebuilding the list also ends the selection.
        fillList(true);
    }

    private void copyFiles()
    {
        Uri uri = mCurDocument.getUri();
        BookViewerActivity.copyFilesSF(getActivity(), uri);
    }

    /**
     * Same copy loop as moveTo, with no deletion. DeSelectAll then refreshes the list whether or
     * not the copy failed.
     */
    public void copyTo(Uri folderUri){

        if(mCurDocument.getUri().toString().equals(folderUri.toString())) return;

        ArrayList<FileItem> list = GetCheckedFileList();
        DocumentFile dstDocument = DocumentFile.fromTreeUri(getActivity(), folderUri);

        boolean result = false;
        for (FileItem item : list) {
            if(item.isDirectory){
                result = directoryCopy(item.item, dstDocument);
            }
            else {
                result = fileCopy(item.item.getUri(), item.filename, dstDocument);
            }
            if(result == false) break;
        }

        DeSelectAll();
    }

    /**
     * Shows a confirmation dialog. The checked rows are captured when the dialog opens, and only
     * those are deleted on YES.
     */
    private void removeFiles() {

        ArrayList<FileItem> itemlist = GetCheckedFileList();
        if (itemlist.size() == 0) return;

        final ArrayList<FileItem> checkedItems = itemlist;
        new AlertDialog.Builder(mAppContext)
                .setMessage(getString(R.string.str_remove_file_YesNo))
                .setNeutralButton("YES", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // The result of each delete is not checked, and the list is rebuilt
                        // afterwards in any case.
                        for (FileItem item : checkedItems) {
                            if(item.isDirectory){
                                cleanupFolder(item.item, 0);
                                item.item.delete();
                            }
                            else{
                                item.item.delete();
                            }
                        }
                        fillList(true);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Opens an edit dialog prefilled with the current name. An empty entry is ignored, and the
     * list is rebuilt after renameTo whatever it returns.
     */
    private void renameFile(final FileItem item) {

        AlertDialog.Builder alertDlg = new AlertDialog.Builder(mAppContext);
        final View view = LayoutInflater.from(mAppContext).inflate(R.layout.file_edit, null);
        EditText editView = view.findViewById(R.id.editText);
        editView.setText(item.filename);
        alertDlg.setView(view);
        alertDlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                EditText editView = (EditText) view.findViewById(R.id.editText);
                if( editView.getText().length() > 0) {
                    item.item.renameTo(String.valueOf(editView.getText()));
                    fillList(true);
                }
            }
        });
        alertDlg.setNegativeButton("No", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDlg.show();
    }

    /**
     * Needs an open folder. The typed text is passed to createDirectory as it is, and the list is
     * rebuilt afterwards.
     */
    private void createFolder()
    {
        if(mCurDocument == null) return;
        if(mCurDocument.isDirectory() == false) return;

        AlertDialog.Builder alertDlg = new AlertDialog.Builder(mAppContext);
        alertDlg.setTitle(R.string.str_newfolder);
        final View view = LayoutInflater.from(mAppContext).inflate(R.layout.file_edit, null);
        alertDlg.setView(view);
        alertDlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                EditText editView = (EditText) view.findViewById(R.id.editText);
                mCurDocument.createDirectory(String.valueOf(editView.getText()));
                fillList(true);
            }
        });
        alertDlg.setNegativeButton("No", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDlg.show();
    }

    /**
     * Deletes depth-first: a subfolder's own children go before the subfolder itself. Folders are
     * recognized by the MIME type the content resolver reports.
     */
    private void cleanupFolder(DocumentFile folderPath, int level)
    {
        DocumentFile[] files = folderPath.listFiles();
        for (DocumentFile file : files){
            String mime = getActivity().getContentResolver().getType(file.getUri());
            if(mime.compareTo(DocumentsContract.Document.MIME_TYPE_DIR) == 0) {
                cleanupFolder(file, level + 1);
                file.delete();
            }
            else{
                file.delete();
            }
        }
    }

    /**
     * Six rows pair the three sort fields with two directions. The current choice is checked on
     * opening; for example, kind 1 with order -1 preselects row 3.
     */
    private void showSortDialog() {

        final ArrayList<String> list = new ArrayList<String>();
        list.add(getString(R.string.sort_filename_asc));
        list.add(getString(R.string.sort_filename_desc));
        list.add(getString(R.string.sort_lastmodified_asc));
        list.add(getString(R.string.sort_lastmodified_desc));
        list.add(getString(R.string.sort_size_asc));
        list.add(getString(R.string.sort_size_desc));

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.sortlist, null);
        ListView listView = (ListView) view.findViewById(R.id.sortlist);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mAppContext, android.R.layout.simple_list_item_checked, list);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        int sel = 0;
        if (mSortKind == 1) {
            sel = mSortOrder > 0 ? 2 : 3;
        } else if (mSortKind == 2) {
            sel = mSortOrder > 0 ? 4 : 5;
        } else {
            sel = mSortOrder > 0 ? 0 : 1;
        }
        listView.setItemChecked(sel, true);
        listView.setScrollingCacheEnabled(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {

                // Each row gives kind = position / 2, and order 1 for even rows or -1 for odd
                // rows; for example, row 5 gives size, descending.
                switch (position) {
                    case 0:
                        mSortKind = 0;
                        mSortOrder = 1;
                        break;
                    case 1:
                        mSortKind = 0;
                        mSortOrder = -1;
                        break;
                    case 2:
                        mSortKind = 1;
                        mSortOrder = 1;
                        break;
                    case 3:
                        mSortKind = 1;
                        mSortOrder = -1;
                        break;
                    case 4:
                        mSortKind = 2;
                        mSortOrder = 1;
                        break;
                    case 5:
                        mSortKind = 2;
                        mSortOrder = -1;
                        break;
                    default:
                        break;
                }
                // The choice is saved so the next onCreateView reloads it. Then the list is
                // re-sorted and the dialog closed.
                Settings.setSortKind(mAppContext, mSortKind);
                Settings.setSortOrder(mAppContext, mSortOrder);
                fillList(true);
                m_Dlg.dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(mAppContext);
        // m_Dlg is assigned before show, so it is already set when a row can be tapped.
        m_Dlg = builder.setTitle("sort order")
                .setPositiveButton("Cancel", null)
                .setView(view)
                .create();
        m_Dlg.show();
    }

    /**
     * Creates a folder with the source's name inside the destination and copies its children
     * recursively. It returns false at the first failing child, which leaves a partial copy in
     * place.
     */
    public Boolean directoryCopy(DocumentFile srcDocument, DocumentFile dstDocument){

        DocumentFile dstF = dstDocument.createDirectory(String.valueOf(srcDocument.getName()));

        for (DocumentFile file : srcDocument.listFiles()){
            String mime = getActivity().getContentResolver().getType(file.getUri());
            if(mime.compareTo(DocumentsContract.Document.MIME_TYPE_DIR) == 0) {
                if(directoryCopy(file, dstF) == false)
                    return false;
            }
            else if(fileCopy(file.getUri(), file.getName(), dstF) == false){
                return false;
            }
        }
        return true;
    }

    /**
     * Creates a destination file with the source's MIME type and name, then streams the bytes
     * across in 1024-byte chunks. Both streams are closed by try-with-resources, and any exception
     * returns false.
     */
    private Boolean fileCopy(Uri srcUri, String dispName, DocumentFile dstDocument){

        String mime = getActivity().getContentResolver().getType(srcUri);
        try{
            DocumentFile dstF = dstDocument.createFile(mime, dispName);
            try (OutputStream out = getActivity().getContentResolver().openOutputStream(dstF.getUri());
                 InputStream in = getActivity().getContentResolver().openInputStream(srcUri)) {
            final int BUFFER_SIZE = 1024;
            byte[] buffer = new byte[BUFFER_SIZE];
            int size;
            while ((size = in.read(buffer)) != -1) {
                out.write(buffer, 0, size);
            }
            // Flushing before the streams close makes sure the last buffered bytes are written.
            out.flush();
            }
            return true;
        }
        catch(FileNotFoundException e){
            e.getMessage();
        }
        catch(Exception e){
            e.getMessage();
        }
        return false;
    }


    /**
     * Starts a search of the current folder's children URI in FileSearchActivitySAF. With no
     * folder open there is nothing to search, and nothing happens.
     */
    public void SearchFile() {
        if (mCurDocument == null) return;

        AlertDialog.Builder alertDlg = new AlertDialog.Builder(mAppContext);
        alertDlg.setTitle(R.string.str_search);
        final View view = LayoutInflater.from(mAppContext).inflate(R.layout.search, null);
        alertDlg.setView(view);

        alertDlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                EditText textView = (EditText) view.findViewById(R.id.text_search);
                Editable editable = textView.getText();
                String query = "" + editable;

                // The raw query text is sent along with the current folder's children URI as
                // "root". An empty query is still sent.
                Uri childrenUri= DocumentsContract.buildChildDocumentsUriUsingTree(
                        mCurDocument.getUri(), DocumentsContract.getDocumentId(mCurDocument.getUri()));

                Intent intent = new Intent();
                intent.setClass(getActivity(), FileSearchActivitySAF.class);
                intent.putExtra("query", query);
                intent.putExtra("root", childrenUri.toString());
                startActivity(intent);
            }
        });
        alertDlg.setNegativeButton("No", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alertDlg.show();
    }

}
