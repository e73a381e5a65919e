/*
 * Shows the user's saved catalog list, read from a tab-separated file in app storage, and lets the
 * user browse OPDS feeds from it in a RecyclerView. Tapping an entry swaps in a cached feed list,
 * starts a background FetchFeedTask, opens an HTML link in another app, or offers a popup of links
 * whose acquisition links go to DownloadTask. The shown list mEntryList and the back stack mDeque
 * share state: opening a feed pushes the current list, goBack and goRoot pop it, and edits unwind
 * to the root list before changing and rewriting the file. mProcessId numbers fetches so only the
 * newest one replaces the view, and downloaded files come back through onSuccessTask to open in
 * the app's viewer or in an outside app.
 */
package info.lantador.bookviewer.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import info.lantador.opdsviewer.EntryListAdapter;
import info.lantador.opdsviewer.EntryModel;
import info.lantador.opdsviewer.FeedParserSAX;
import info.lantador.opdsviewer.FeedParser;
import info.lantador.opdsviewer.LinkModel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;

public class LibraryFragment extends Fragment implements AsyncTaskCallback {

    private static final String TAG = "LibraryFragment";

    /**
     * Name of the library file inside the app's files directory; each line holds a title, a URL
     * and an optional thumbnail separated by tabs, and lines starting with # are skipped.
     */
    public static final String LIBRARY_NAME = "library.txt";

    private RecyclerView mRecyclerView;

    /**
     * List currently shown; null until the first view is built, then the root library list or a
     * feed list pushed over it.
     */
    private List<EntryModel> mEntryList = null;

    /**
     * Lists replaced by feed navigation, newest on top; empty means the root library list is
     * showing.
     */
    private Deque<List<EntryModel>> mDeque = new ArrayDeque<List<EntryModel>>();
    /**
     * Parsed feed lists keyed by the URL they were fetched from, so revisiting a URL skips the
     * network.
     */
    private HashMap<String, List<EntryModel>> mHashMap = new HashMap<String, List<EntryModel>>();

    private ImageButton addButton;

    /**
     * Bumped for each fetch started and on back or root navigation; a FetchFeedTask changes the
     * view only if its id still equals this value.
     */
    protected int mProcessId = 0;

    public LibraryFragment() {
        // Required empty public constructor
    }

    public static LibraryFragment newInstance() {
        LibraryFragment fragment = new LibraryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (container == null) {
            // Without a parent container no view is built, and mEntryList stays unset.
            return null;
        }

        View view = inflater.inflate(R.layout.library_list, container, false);

        mRecyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        addButton = (ImageButton) view.findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position -1 with no title or URL asks EditLibraryDialog for a new entry, which
                // updateLibrary then appends.
                editLibrary(-1, null, null);
            }
        });

        // On first creation the file is read; when the view is rebuilt the kept list, possibly a
        // feed page, is shown again without rereading.
        if (mEntryList == null) {
            loadFromLibrary();
        } else {
            doSetAdapter();
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Builds the root list fresh from the library file, skipping comment lines and lines with
     * fewer than two tab fields. A missing file gives an empty list and read errors are only
     * logged, so the adapter is set in every case.
     */
    private void loadFromLibrary() {
        mEntryList = new ArrayList<EntryModel>();
        String path = getAppFilesDir() + "/" + LIBRARY_NAME;
        try {
            File file = new File(path);
            if (file.exists()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("#")) continue;
                    final String FIELD_SEPARATOR = "\t";
                    String array[] = line.split(FIELD_SEPARATOR);
                    if (array.length < 2) {
                        continue;
                    }
                    String text = array[0];
                    String url = array[1];
                    String thumbnail = null;
                    if (array.length > 2) {
                        thumbnail = array[2];
                    }
                    mEntryList.add(new EntryModel(text, url, url, null, null, null, thumbnail));
                }
                reader.close();
            }
        } catch (Exception e) {
            Log.e("error", e.toString());
        }
        doSetAdapter();
    }

    /**
     * Rewrites the whole file from mEntryList, one title, link and thumbnail per line with a
     * trailing tab. Callers unwind the back stack first so the root list, not a feed page, is what
     * gets written.
     */
    private void saveLibrary() {
        String path = getAppFilesDir() + "/" + LIBRARY_NAME;
        try {
            BufferedWriter buf = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(path))));
            for (int i = 0; i < mEntryList.size(); i++) {
                EntryModel entry = mEntryList.get(i);
                String tabdelimited = entry.title + "\t" + entry.link + "\t" + entry.thumbnail + "\t";
                buf.write(tabdelimited + "\n");
            }
            buf.close();
        } catch (Exception e) {
            Log.e("error", e.toString());
        }
    }

    /**
     * A new adapter is made for every list swap, bound to whatever mEntryList holds now; the click
     * callbacks index that same list by position.
     */
    private void doSetAdapter() {
        mRecyclerView.setAdapter(new EntryListAdapter(mEntryList) {
            @Override
            protected void onClicked(View v, int position) {
                super.onClicked(v, position);
                linkClicked(v, position);
            }
            @Override
            protected void onLongClicked(View v, int position) {
                super.onLongClicked(v, position);
                linkLongClicked(v, position);
            }
        });
    }

    /**
     * Picks an action from the entry's links. With one Atom link, a search link asks for terms, a
     * cached href is shown from mHashMap, and any other is fetched. One HTML link opens in an
     * outside activity unless its rel is buy or borrow. One other link shows the popup only for
     * acquisition, open-access or sample rels. Several links show the popup, and an entry with no
     * links but a link URL is opened as a feed.
     */
    private void linkClicked(View v, int position) {
        final EntryModel entry = mEntryList.get(position);
        if (entry == null) return;
        if (entry.links != null && entry.links.size() == 1) {
            final LinkModel link = entry.links.get(0);
            if (link.type.startsWith("application/atom+xml")) {
                if (link.rel != null && link.rel.startsWith("search")) {
                    final EditText editText = new EditText(getActivity());
                    editText.setSingleLine();
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.str_search))
                            .setView(editText)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    String search = editText.getText().toString();
                                    try {
                                        // Search terms are URL-encoded into {searchTerms}, then
                                        // every other brace placeholder made of letters, digits,
                                        // colons or question marks is removed. Example:
                                        // "/s?q={searchTerms}&p={startPage?}" with "war and peace"
                                        // becomes "/s?q=war+and+peace&p=".
                                        String urlLink = link.href.replace("{searchTerms}", URLEncoder.encode(search, "UTF-8"));
                                        urlLink = urlLink.replaceAll("\\{[a-zA-Z0-9:\\?]+\\}", "");
                                        // The pre-increment gives this fetch the newest id, so an
                                        // older fetch still running will no longer switch the
                                        // view.
                                        FetchFeedTask fetchFeedTask = new FetchFeedTask(getActivity(), urlLink, ++mProcessId);
                                        fetchFeedTask.execute();
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }

                                }
                            })
                            .show();
                } else if (mHashMap.get(link.href) != null) {
                    // The current list goes on the back stack before the cached feed replaces it,
                    // so goBack can return to it.
                    mDeque.push(mEntryList);
                    mEntryList = mHashMap.get(link.href);
                    doSetAdapter();
                } else {
                    FetchFeedTask fetchFeedTask = new FetchFeedTask(getActivity(), link.href, ++mProcessId);
                    fetchFeedTask.execute();
                }
            } else if (link.type.compareToIgnoreCase("text/html") == 0) {
                if (link.rel != null &&
                        (link.rel.compareToIgnoreCase("http://opds-spec.org/acquisition/buy") == 0 || link.rel.compareToIgnoreCase("http://opds-spec.org/acquisition/borrow") == 0)) {
                } else {
                    Uri uri = Uri.parse(link.href);
                    Intent viewIntent = new Intent();
                    viewIntent.setAction(Intent.ACTION_VIEW);
                    viewIntent.setData(uri);
                    startActivity(viewIntent);
                }
            } else {
                if (link.rel != null && (link.rel.compareToIgnoreCase("http://opds-spec.org/acquisition") == 0
                        || link.rel.compareToIgnoreCase("http://opds-spec.org/acquisition/open-access") == 0
                        || link.rel.compareToIgnoreCase("http://opds-spec.org/acquisition/sample") == 0)) {
                    showPopupMenu(v, position);
                }
            }
        } else if (entry.links != null && entry.links.size() > 0) {
            showPopupMenu(v, position);
        } else if (entry.link != null) {
            if (mHashMap.get(entry.link) != null) {
                mDeque.push(mEntryList);
                mEntryList = mHashMap.get(entry.link);
                doSetAdapter();
            } else {
                // Same as the single-link case: the fetched list is pushed over the current one
                // only if no newer fetch or navigation has happened meanwhile.
                FetchFeedTask fetchFeedTask = new FetchFeedTask(getActivity(), entry.link, ++mProcessId);
                fetchFeedTask.execute();
            }
        }
    }

    /**
     * Popup item ids are this base plus the link index; the click handler subtracts it and
     * range-checks before indexing links.
     */
    public static final int CONTEXT_MENUID_BASE = 7000;

    /**
     * Lists every link of the entry as a menu item labelled with its title, or its type when
     * untitled, plus a size when the length is numeric. Choosing an item repeats the feed, search
     * and HTML handling of linkClicked, except HTML links open whatever their rel and
     * acquisition-type links are downloaded. The entry is captured when the menu opens, so a later
     * list swap does not change which links the items refer to.
     */
    private void showPopupMenu(View v, int position) {
        final EntryModel feed = mEntryList.get(position);
        if (feed.links == null) return;

        PopupMenu popup = new PopupMenu(getActivity(), v);
        for (int i = 0; i < feed.links.size(); i++) {
            LinkModel link = feed.links.get(i);
            String text;
            if (link.title != null) {
                text = link.title;
            } else {
                text = link.type;
            }
            if (link.length != null && link.length.matches("\\d+(\\.\\d*)?")) {
                // Link length is taken as bytes: 0 shows "0.0 KB", 524288 shows "512.0 KB",
                // 3145728 shows "3.0 MB". A non-numeric length shows no size.
                double length = Double.parseDouble(link.length);
                float value;
                String unit;
                if (length == 0) {
                    value = 0;
                    unit = "KB";
                } else if (length < 1024 * 1024) {
                    unit = "KB";
                    value = (float) length / 1024;
                } else {
                    unit = "MB";
                    value = (float) length / (1024 * 1024);
                }
                // String.format uses the default locale, so the decimal separator may be a comma.
                text += "(" + String.format("%.1f ", value) + unit +")";
            }
            popup.getMenu().add(Menu.NONE, CONTEXT_MENUID_BASE + i, Menu.NONE, text);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId() -  CONTEXT_MENUID_BASE;
                if (id >= 0 && id < feed.links.size()) {
                    LinkModel link = feed.links.get(id);
                    if (link.type.startsWith("application/atom+xml")) {
                        if (link.rel != null && link.rel.startsWith("search")) {
                            final EditText editText = new EditText(getActivity());
                            editText.setSingleLine();
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getString(R.string.str_search))
                                    .setView(editText)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            String search = editText.getText().toString();
                                            try {
                                                String urlLink = link.href.replace("{searchTerms}", URLEncoder.encode(search, "UTF-8"));
                                                urlLink = urlLink.replaceAll("\\{[a-zA-Z0-9:\\?]+\\}", "");
                                                FetchFeedTask fetchFeedTask = new FetchFeedTask(getActivity(), urlLink, ++mProcessId);
                                                fetchFeedTask.execute();
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    })
                                    .show();
                        } else if (mHashMap.get(link.href) != null) {
                            mDeque.push(mEntryList);
                            mEntryList = mHashMap.get(link.href);
                            doSetAdapter();
                        } else {
                            FetchFeedTask fetchFeedTask = new FetchFeedTask(getActivity(), link.href, ++mProcessId);
                            fetchFeedTask.execute();
                        }
                    } else if (link.type.compareToIgnoreCase("text/html") == 0) {
                        Uri uri = Uri.parse(link.href);
                        Intent viewIntent = new Intent();
                        viewIntent.setAction(Intent.ACTION_VIEW);
                        viewIntent.setData(uri);
                        startActivity(viewIntent);
                    } else {
                        if (link.rel != null && (link.rel.compareToIgnoreCase("http://opds-spec.org/acquisition") == 0
                                || link.rel.compareToIgnoreCase("http://opds-spec.org/acquisition/open-access") == 0
                                || link.rel.compareToIgnoreCase("http://opds-spec.org/acquisition/sample") == 0)) {
                            // download
                            download(link.href);
                        }
                    }
                }
                // Returning false reports the click as not handled to the menu.
                return false;
            }
        });
        popup.show();
    }

    /**
     * Edit and delete apply only to the root library list, so no menu is offered while a feed page
     * is shown.
     */
    private void linkLongClicked(View v, int position) {
        if (mDeque.size() > 0) return;
        PopupMenu popup = new PopupMenu(getActivity(), v);
        popup.inflate(R.menu.options_catalog_menu);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The entry is read when an item is chosen, using the position captured at the
                // long press.
                final EntryModel entry = mEntryList.get(position);
                switch (item.getItemId()) {
                    case R.id.menu_edit:
                        editLibrary(position, entry.title, entry.link);
                        break;
                    case R.id.menu_delete:
                        deleteLibrary(position);
                        break;
                }
                return false;
            }
        });
        popup.show();
    }

    /**
     * Request code matched in onActivityResult to send the dialog's result to updateLibrary.
     */
    public static final int REQCODE_EDIT_LIBRARY = 10;
    /**
     * Passes title, URL and position to EditLibraryDialog; onActivityResult reads the same three
     * extra names back from the result.
     */
    public void editLibrary(int position, String title, String link) {
        Intent intent = new Intent();
        intent.setClass(getContext(), EditLibraryDialog.class);
        intent.putExtra("library_title", title);
        intent.putExtra("library_url", link);
        intent.putExtra("library_position", position);
        startActivityForResult(intent, REQCODE_EDIT_LIBRARY);
    }

    /**
     * After confirmation the stack is unwound to the root list, the entry at position is removed,
     * and the file is rewritten.
     */
    private void deleteLibrary(int position) {
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.str_remove_file_YesNo))
                .setNeutralButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Popping until empty leaves mEntryList as the bottom element, which is
                        // the root library list.
                        while (mDeque.size() > 0) {
                            mEntryList = mDeque.pop();
                        }
                        mEntryList.remove(position);
                        doSetAdapter();
                        saveLibrary();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Position -1 appends a new entry; any other position replaces the entry there and keeps its
     * place, so position 2 removes item 2 and inserts the new one at index 2. The new entry has no
     * thumbnail, so an edit drops one read from the file.
     */
    public void updateLibrary(int position, String title, String link) {
        while (mDeque.size() > 0) {
            mEntryList = mDeque.pop();
        }
        if (position == -1) {
            mEntryList.add(new EntryModel(title, link, link, null, null, null, null));
        } else {
            mEntryList.remove(position);
            mEntryList.add(position, new EntryModel(title, link, link, null, null, null, null));
        }
        doSetAdapter();
        saveLibrary();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQCODE_EDIT_LIBRARY:
                if (resultCode == Activity.RESULT_OK) {
                    String title = data.getStringExtra("library_title");
                    String link = data.getStringExtra("library_url");
                    // A missing position defaults to -1, which adds rather than replaces.
                    int position = data.getIntExtra("library_position", -1);
                    // An empty or missing title is ignored, so nothing is changed or saved.
                    if (title != null && title.length() > 0) {
                        updateLibrary(position, title, link);
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With connectivity, DownloadTask gets the URL and the data folder and reports back to this
     * fragment through the AsyncTaskCallback methods; without it only a toast appears.
     */
    public void download(String href) {
        boolean bEnable = BookViewerActivity.checkConnectivity(getActivity());
        if (bEnable) {
            DownloadTask downloadTask = new DownloadTask(getActivity(), this, true);
            downloadTask.execute(new String[]{href, Settings.getDataPath(getActivity())});
        } else {
            Toast.makeText(getActivity(), getString(R.string.str_disactive), Toast.LENGTH_SHORT).show();
        }
    }

    // interface AsyncTaskCallback
    @Override
    public void onSuccessTask(String filePath) {
        // Splits the downloaded path into its extension, from the last dot, and its file name,
        // after the last slash. Listed book and document types open in the app's viewer and others
        // go to an outside app by MIME type. Example: "/data/a.b/novel" yields ".b/novel" as its
        // extension, which matches none and goes to openFileViaIntent.
        File file = new File(filePath);
        if (file.exists()) {
            String ext, name;
            int point = filePath.lastIndexOf(".");
            if (point >= 0) {
                ext = filePath.substring(point);
            } else {
                ext = "";
            }
            point = filePath.lastIndexOf("/");
            if (point >= 0) {
                name = filePath.substring(point + 1);
            } else {
                name = "";
            }
            if (ext.compareToIgnoreCase(".txt") == 0 ||
                    ext.compareToIgnoreCase(".text") == 0 ||
                    ext.compareToIgnoreCase(".zip") == 0 ||
                    ext.compareToIgnoreCase(".html") == 0 ||
                    ext.compareToIgnoreCase(".htm") == 0 ||
                    ext.compareToIgnoreCase(".xhtml") == 0 ||
                    ext.compareToIgnoreCase(".xml") == 0 ||
                    ext.compareToIgnoreCase(".epub") == 0 ||
                    ext.compareToIgnoreCase(".epub3") == 0 ||
                    ext.compareToIgnoreCase(".epub2") == 0 ||
                    ext.compareToIgnoreCase(".docx") == 0 || ext.compareToIgnoreCase(".docm") == 0 ||
                    ext.compareToIgnoreCase(".odt") == 0 || ext.compareToIgnoreCase(".sxw") == 0 ||
                    ext.compareToIgnoreCase(".doc") == 0 ||
                    ext.compareToIgnoreCase(".pdf") == 0) {
                openFile(name, filePath);
            } else {
                openFileViaIntent(filePath);
            }

        } else {
            Toast.makeText(getActivity(), getString(R.string.str_notfound), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFailedTask(String filePath) {

    }
    // interface AsyncTaskCallback

    private String getAppFilesDir() {
        // getActivity() is dereferenced, so this needs the fragment to be attached.
        return getActivity().getFilesDir().getAbsolutePath();
    }

    /**
     * Looks up saved reading history by relative path to resume at its last offset, document
     * number and page direction; with none it starts at offset 0, document 0 and the page
     * direction from settings. It records the book in history, stores the last-opened details in
     * Settings, then opens the viewer.
     */
    protected void openFile(String title, String pathName) {
        String filePath = BookViewerActivity.getRelativePath(pathName);
        int docNum = 0;
        int offset = 0;
        int pageDirection = Settings.getPageDirection(getActivity());;
        History item = new History(null, title, "", "", filePath, "", 0, 0, 0, 0, 0, 0, 0, 0);
        History historyItem = BookViewerActivity.getHistoryItem(item);
        if (historyItem != null) {
            offset = historyItem.lastOffset;
            docNum = historyItem.docNum;
            pageDirection = historyItem.pageDirection;
        }
        BookViewerActivity.addHistory(item);

        Settings.setLastFilePath(getActivity(), pathName);
        Settings.setLastTitle(getActivity(), title);
        Settings.setLastOffset(getActivity(), offset);
        Settings.setLastDocNum(getActivity(), docNum);
        Settings.setLastPageDirection(getActivity(), pageDirection);

        BookViewerActivity.openViewer(pathName, offset, 0, title, getActivity(), null, pageDirection);
    }

    private void openFileViaIntent(String filePath) {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        Uri uri;
        // From Android N on, file URIs cannot be handed to other apps, so a FileProvider content
        // URI is built with the package name plus ".provider" as authority; older versions use a
        // plain file URI.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(new File(filePath));
        } else {
            // Android N or later
            uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", new File(filePath));
        }

        String type;

        String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
        // getFileExtensionFromUrl can return empty for some names; then the text after the last
        // dot is used, or the whole path when there is no dot.
        if (extension.length() == 0) {
            extension = filePath.substring(filePath.lastIndexOf(".") + 1);
        }
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        type = mime.getMimeTypeFromExtension(extension);
        // Extensions the system map doesn't know fall back to a fixed list of ebook and document
        // types; anything still unknown shows a toast instead of starting an activity.
        if (type == null) {
            if (extension.startsWith("epub")) {
                type = "application/epub+zip";
            } else if (extension.compareTo("mobi") == 0 || extension.compareTo("kindle") == 0) {
                type = "application/x-mobipocket-ebook";
            } else if (extension.compareTo("pdf") == 0) {
                type = "application/pdf";
            } else if (extension.compareTo("docx") == 0) {
                type = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            } else if (extension.compareTo("docm") == 0) {
                type = "application/vnd.ms-word.document.macroEnabled.12";
            } else if (extension.compareTo("odt") == 0) {
                type = "application/vnd.oasis.opendocument.text";
            } else if (extension.compareTo("doc") == 0) {
                type = "application/msword";
            }
        }
        if (type != null) {
            intent.setDataAndType(uri, type);
            // The read grant lets the target app open the content URI, and NEW_TASK starts it in
            // its own task.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            Toast.makeText(getActivity(), extension + " : unknown MIME type", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True while a feed page is shown over the root list.
     */
    public boolean canBack() {
        return mDeque.size() > 0;
    }

    public void goBack() {
        if (mDeque.size() > 0) {
            // Popping shows the previous list; bumping mProcessId makes a fetch still running
            // cache its result without switching the view.
            mEntryList = mDeque.pop();
            mProcessId ++;
            doSetAdapter();
        }
    }

    /**
     * Unwinds straight to the root list; nothing happens when it is already showing.
     */
    public void goRoot() {
        if (mDeque.size() > 0) {
            while (mDeque.size() > 0) {
                mEntryList = mDeque.pop();
            }
            mProcessId ++;
            doSetAdapter();
        }
    }

    /**
     * Downloads and parses one feed on a background thread. The cache store, and for the newest
     * request alone the back-stack push and redraw, happen on the UI thread, so a stale fetch
     * leaves mEntryList and the stack as they are.
     */
    private class FetchFeedTask extends AsyncTask<Void, Void, Boolean> {

        private String urlLink;
        /**
         * Parsed result, set on the background thread and read in onPostExecute.
         */
        private List<EntryModel> entryList;

        private Context mActivity;
        /**
         * Id assigned at start and compared with mProcessId on completion.
         */
        private int processId;
        public FetchFeedTask(Context activity, String urlLink, int id) {
            mActivity = activity;
            this.urlLink = urlLink;
            processId = id;
        }

        @Override
        protected void onPreExecute() {
            // The spinner lives in the activity layout and stays visible until onPostExecute.
            ProgressBar progressBar = (ProgressBar) getActivity().findViewById(R.id.progress_spinner);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // An empty URL fails without opening a connection.
            if (TextUtils.isEmpty(urlLink))
                return false;

            try {
                URL url = new URL(urlLink);
                URLConnection connection = url.openConnection();
                InputStream inputStream = connection.getInputStream();

                // Settings value 0 selects FeedParser; any other value selects the SAX parser.
                int method = Settings.getParser(mActivity);
                if (method == 0) {
                    FeedParser feedParser = new FeedParser();
                    entryList = feedParser.parseFeed(inputStream, urlLink);
                } else {
                    Log.v(TAG, "SAXParser");
                    FeedParserSAX saxParser = new FeedParserSAX();
                    entryList = saxParser.parseFeed(inputStream, urlLink);
                }
                inputStream.close();

                // A null parse result counts as failure, so nothing is cached or shown.
                if (entryList != null) {
                    return true;
                }
            } catch (IOException e) {
                Log.e(TAG, "Error", e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            // The page may have gone while the feed was fetched.
            if (getActivity() == null) return;
            ProgressBar progressBar = (ProgressBar) getActivity().findViewById(R.id.progress_spinner);
            progressBar.setVisibility(View.INVISIBLE);

            if (isSuccess) {
                // Results are cached under their URL even when stale, so a later tap on that URL
                // shows them without fetching.
                mHashMap.put(urlLink, entryList);
                // Example: tapping feed A (id 1) then feed B (id 2) before A returns caches both,
                // but only B, whose id still matches, is pushed and shown.
                if (processId == mProcessId) {
                    mDeque.push(mEntryList);
                    mEntryList = entryList;
                    doSetAdapter();
                }
            }
        }
    }

}
