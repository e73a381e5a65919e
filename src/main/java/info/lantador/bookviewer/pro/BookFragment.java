/*
 * Shows a list of books loaded from the local database, chosen by whichever single argument the
 * fragment was created with, and lets the user search, open, download or look up each book.
 * onCreateView builds the list and keeps two copies: allBookList, the unfiltered query result, and
 * bookList, what the adapter shows after search filtering or after placeholder rows are inserted.
 * Tapping a row goes through selectBook, which opens a stored file, asks to download it, or hands
 * the URL to the system. Downloads report back through onSuccessTask, which opens the file using
 * the histItem that selectBook set. The row popup menu and the long-press context menu dispatch to
 * the same helpers by menu id.
 */
package info.lantador.bookviewer.pro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;

public class BookFragment extends Fragment implements AsyncTaskCallback {
    /**
     * Rows the adapter shows now; may be a search subset of allBookList or hold extra placeholder
     * rows, so positions here do not match allBookList.
     */
    private ArrayList<Book> bookList;
    /**
     * Unfiltered result of the last database query; search always filters from this copy, and
     * otherAuthorsBook replaces it.
     */
    private ArrayList<Book> allBookList;
    private BookAdapter bookAdapter =null;
    private String personid;
    private String title_yomi;
    private String title;
    private String ndc;
    private String last_update;
    private String bookIds;
    private String copytext1;
    private String publisher1;
    private String publish_date;
    private ListView bookListView;
    private ImageView mMoreButton;
    private SearchView mSearchView;
    private View contentView;
    /**
     * Stores exactly one key/value pair as the argument bundle; onCreateView reads every known key
     * and uses the first non-empty one in its fixed order.
     */
    public static BookFragment newInstance(String key,String value){
        BookFragment f = new BookFragment();
        Bundle args = new Bundle();
        args.putString(key, value);
        f.setArguments(args);
        return f;
    }
    public BookFragment(){
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container there is nothing to attach to, so no view is built and none of
        // the fields below are set.
        if (container == null) {
            return null;
        }
        // getArguments() must be non-null here, which newInstance guarantees; keys that were not
        // put return null and are skipped by the length checks.
        personid = getArguments().getString("personid");
        title_yomi = getArguments().getString("title_yomi");
        title = getArguments().getString("title");
        ndc = getArguments().getString("ndc");
        last_update = getArguments().getString("last_update");
        bookIds = getArguments().getString("bookIds");
        publish_date= getArguments().getString("publish_date");
        // The argument keys "copytext" and "publisher" are queried under the column names
        // "copytext1" and "publisher1" below.
        copytext1 = getArguments().getString("copytext");
        publisher1= getArguments().getString("publisher");
        getArguments().getString("titleStr");
        DatabaseHelper sqLiteOpenHelper = BookViewerActivity.getSQLiteOpenHelper();
        // The description level comes from settings and is pushed into the helper before any list
        // is built, so every makeBookList call below uses it.
        sqLiteOpenHelper.setDescriptionLevel(Settings.getDescriptionLevel(getActivity()));
        // Only the first non-empty argument decides the query, in this order: bookIds,
        // last_update, personid, title_yomi, title, ndc, publish_date, copytext, publisher; with
        // none set, makeBookList(null, null) is called.
        if (bookIds!=null && bookIds.length()>0)
            bookList = sqLiteOpenHelper.makeBookListById(bookIds);
        else
        {
            if (last_update!=null && last_update.length()>0 )               //更新順の処理
                bookList =  sqLiteOpenHelper.makeBookList("last_update",last_update);
            else {
                if (personid!=null && personid.length()>0)                  //対象作者
                    bookList = sqLiteOpenHelper.makeBookList("personid", personid);
                else {
                    if (title_yomi!=null && title_yomi.length()>0)
                        bookList = sqLiteOpenHelper.makeBookList("title_sort", title_yomi);
                    else
                    {
                        if (title!=null && title.length()>0)
                            bookList = sqLiteOpenHelper.makeBookList("title", title); //対象作品名の作品
                        else //NDC分類でのリストアップ
                        {
                            if (ndc!=null && ndc.length()>0)
                                bookList = sqLiteOpenHelper.makeBookList("ndc", ndc);
                            else {
                                if (publish_date!=null && publish_date.length()>0)
                                    bookList = sqLiteOpenHelper.makeBookList("publish_date", publish_date);
                                else {
                                    if (copytext1!=null && copytext1.length()>0)
                                        bookList = sqLiteOpenHelper.makeBookList("copytext1", copytext1);
                                    else {
                                        if (publisher1!=null && publisher1.length()>0)
                                            bookList = sqLiteOpenHelper.makeBookList("publisher1", publisher1);
                                        else {
                                            bookList =  sqLiteOpenHelper.makeBookList(null,null);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Snapshot taken before placeholders are inserted, so search results and a cleared search
        // never contain placeholder rows.
        allBookList = (ArrayList<Book>) bookList.clone();
        if(BookViewerActivity.isFreeVersion()){
            // Only the first 100 rows get placeholders. Walking i downward means an insert never
            // shifts an index still to be visited: with 20 books, inserts go at 16 and then at 8,
            // leaving placeholders at positions 8 and 17.
            int nCount = Math.min(bookList.size(), 100);
            for (int i = nCount; i > 0; i--) {
                if ((i % 8) == 0)
                    bookList.add(i,new Book("","ad","","","","","","","","","","","","","","","","","",0,"",0,0));
            }
        }
        View  rootView = inflater.inflate(R.layout.booklist, container, false);
        contentView = rootView.findViewById(R.id.content);
        // Inset handling is wired only on API 35 and later; on older releases the status-bar area
        // view keeps its layout height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            optimizeEdgeToEdge();
        }
        ((AppCompatActivity)getActivity()).setSupportActionBar((Toolbar) rootView.findViewById(R.id.toolbar));
        // Matches the hosting activity's local class name exactly; in that activity the toolbar
        // stays and the status bar is tinted, in any other host the action bar is hidden.
        if (getActivity().getLocalClassName().compareTo("BookActivity")==0) {
            int color = this.getResources().getColor(R.color.colorPrimaryDark);
            ((AppCompatActivity)getActivity()).getWindow().setStatusBarColor(color);
        } else
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        bookListView = (ListView) rootView.findViewById(R.id.bookList);
        bookListView.setFastScrollEnabled(true);
        bookListView.setDivider(null);
        // Anonymous subclass so the adapter's per-row menu button opens this fragment's popup for
        // that row's position.
        bookAdapter =new BookAdapter(getActivity(), R.layout.books_row2, bookList){
            protected void onMenuClicked(View v, int position){
                super.onMenuClicked(v,position);
                showPopupMenu(v,position);
            }
        };
        bookListView.setAdapter(bookAdapter);
        bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                selectBook(position);
            }
        });
        // Long-pressing a row opens the menu built in onCreateContextMenu and handled in
        // onContextItemSelected.
        registerForContextMenu(bookListView); // 長押しを登録

        //検索窓
        mSearchView = (SearchView) rootView.findViewById(R.id.search);
        mSearchView.setQueryHint(getString(R.string.str_search));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String queryText) {
                // Matching is case-sensitive substring search over title, subtitle and both name
                // parts; every keystroke rebuilds bookList from allBookList.
                if (queryText.length()>0){
                    bookList = new ArrayList<Book>();
                    for(Book book:allBookList){
                        if (book.title.contains(queryText) || book.subtitle.contains(queryText) || book.firstname.contains(queryText) || book.lastname.contains(queryText))
                            bookList.add(book);
                    }
                    bookAdapter.clear();
                    bookAdapter.addAll(bookList);
                    bookAdapter.notifyDataSetChanged();
                }
                else
                {
                    // An empty query restores a fresh copy of the full list, so later edits to
                    // bookList do not touch allBookList.
                    bookList = (ArrayList<Book>) allBookList.clone();
                    bookAdapter.clear();
                    bookAdapter.addAll(bookList);
                    bookAdapter.notifyDataSetChanged();
                }
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }
        });
        // The overflow button offers a single action, download all, which goes through the same
        // confirmation as the context menu.
        mMoreButton = (ImageView)rootView.findViewById(R.id.moreButton);
        mMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(getActivity(), view);
                popup.getMenu().add(Menu.NONE, BookActivity.CONTEXT_MENUID_DOWNLOAD_ALL, 1, getString(R.string.str_download_all));
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == BookActivity.CONTEXT_MENUID_DOWNLOAD_ALL) {
                            downloadAll();
                        }
                        return false;
                    }
                });
                popup.show();
            }
        });
        // Title changes apply only in the same host as the toolbar branch above. For ndc lists the
        // title text is kept and only coloured white; otherwise the row count is appended, e.g.
        // "Title(42)", counting bookList including any placeholder rows.
        if (getActivity().getLocalClassName().compareTo("BookActivity")==0) {
            if (ndc != null && ndc.length()>0) {
                Spannable spannablePanelName = new SpannableString(getActivity().getTitle());
                spannablePanelName.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spannablePanelName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                getActivity().setTitle(spannablePanelName);
            } else {
                Spannable spannablePanelName = new SpannableString(getActivity().getTitle() + "(" + bookList.size() + ")");
                spannablePanelName.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spannablePanelName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                getActivity().setTitle(spannablePanelName);
            }
        }

        return rootView;
    }

    private void optimizeEdgeToEdge() {
        // Size the status bar placeholder to the top system bar inset
        ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, windowInsets) -> {
            // Only the top system-bar inset is used, written into the height of the statusbar_area
            // placeholder.
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

            LinearLayout headerStatusBarRect = ((LinearLayout)contentView.findViewById(R.id.statusbar_area));
            ViewGroup.LayoutParams params = headerStatusBarRect.getLayoutParams();
            params.height = insets.top;
            headerStatusBarRect.setLayoutParams(params);

            // Returning CONSUMED stops the insets from being passed further down to child views.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    /**
     * position is captured here and used again in the click listener, so the menu acts on whatever
     * row sits at that adapter position when an item is tapped.
     */
    private void showPopupMenu(View view, int position) {
        Book book = (Book) bookAdapter.getItem(position);
        DatabaseHelper sqLiteOpenHelper = BookViewerActivity.getSQLiteOpenHelper();
        // The person list decides the menu shape: with more than one person each gets its own
        // entry, with zero or one the book's own name is used.
        ArrayList<Person> personList = sqLiteOpenHelper.getPersons(book.bookid);

        PopupMenu popup = new PopupMenu(getActivity(), view);
        Menu menu =popup.getMenu();
        menu.add(Menu.NONE,BookActivity.CONTEXT_MENUID_BOOKSHELF,0,getString(R.string.str_add_bookshelf));
        menu.add(Menu.NONE,BookActivity.CONTEXT_MENUID_APPENDIX,0,getString(R.string.str_appendix));
        menu.add(Menu.NONE,BookActivity.CONTEXT_MENUID_BOOKLOG,0,getString(R.string.str_booklog));
        if (personList.size()>1){
            // Each person gets id MULTI_PERSONS+i, so the click handler maps the id back to list
            // index i.
            for(int i =0; i<personList.size();i++)
                menu.add(Menu.NONE,BookActivity.CONTEXT_MENUID_MULTI_PERSONS+i,0,getString(R.string.str_person) + ":" + personList.get(i).lastname + " " + personList.get(i).firstname);
        }
        else
            menu.add(Menu.NONE,BookActivity.CONTEXT_MENUID_PERSON,0,getString(R.string.str_person)+":" + book.lastname+" "+book.firstname);
        if (personList.size()>1){
            for(int i =0; i<personList.size();i++)
                menu.add(Menu.NONE,BookActivity.CONTEXT_MENUID_MULTI_AUTHORS+i,0,getString(R.string.str_author) + ":" + personList.get(i).lastname + " " + personList.get(i).firstname);
        }
        else
            menu.add(Menu.NONE,BookActivity.CONTEXT_MENUID_AUTHOR,0,getString(R.string.str_author)+":" + book.lastname+" "+book.firstname);
        // Order value 0 is given to every item, so they keep insertion order.
        menu.add(Menu.NONE,BookActivity.CONTEXT_MENUID_DOWNLOAD,0,getString(R.string.str_download_only));
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Book book = (Book) bookAdapter.getItem(position);
                DatabaseHelper sqLiteOpenHelper = BookViewerActivity.getSQLiteOpenHelper();
                // Persons are queried again rather than reused from the menu build, so the index
                // maps onto a freshly read list.
                ArrayList<Person> personList = sqLiteOpenHelper.getPersons(book.bookid);
                // Only ids from the base through base+9 are treated as person entries, mapping to
                // list indices 0 to 9.
                if (item.getItemId() >= BookActivity.CONTEXT_MENUID_MULTI_AUTHORS && item.getItemId() < BookActivity.CONTEXT_MENUID_MULTI_AUTHORS + 10)
                {
                    int idx = item.getItemId() - BookActivity.CONTEXT_MENUID_MULTI_AUTHORS;
                    Person person = personList.get(idx);
                    otherAuthorsBook(person.personid , person.lastname, person.firstname);
                }
                else if (item.getItemId() >= BookActivity.CONTEXT_MENUID_MULTI_PERSONS && item.getItemId() < BookActivity.CONTEXT_MENUID_MULTI_PERSONS + 10)
                {
                    int idx = item.getItemId() - BookActivity.CONTEXT_MENUID_MULTI_PERSONS;
                    Person person = personList.get(idx);
                    showPerson(person.personid);
                }
                else
                {
                    switch (item.getItemId()) {
                        case BookActivity.CONTEXT_MENUID_BOOKSHELF:
                            addBookshelf(book);
                            break;
                        case BookActivity.CONTEXT_MENUID_APPENDIX:
                            showAppendix(book);
                            break;
                        case BookActivity.CONTEXT_MENUID_DOWNLOAD:
                            doDownloadManager(book,true);
                            break;
                        case BookActivity.CONTEXT_MENUID_PERSON:
                            showPerson(book.personid);
                            break;
                        case BookActivity.CONTEXT_MENUID_BOOKLOG:
                            showBooklog(book);
                            break;
                        case BookActivity.CONTEXT_MENUID_AUTHOR:
                            otherAuthorsBook(book.personid,book.lastname,book.firstname);
                            break;
                    }
                }
                // Returning false leaves the click unconsumed for any other handlers.
                return false;
            }
        });
        popup.show();
    }

    /**
     * Set by selectBook before any open or download starts; openDocument and onSuccessTask depend
     * on it.
     */
    private History histItem;
    private void selectBook(int position) {
        Book book = (Book) bookAdapter.getItem(position);
        // The text URL is preferred; the XHTML URL is used only when the text URL is empty.
        String fileurl = book.url_text;
        if (fileurl.length() == 0)
            fileurl = book.url_xhtml;
        // URLs with this host prefix are rewritten from http to https before anything else uses
        // them.
        if (fileurl.startsWith("http://www.aozora.gr.jp"))
            fileurl = fileurl.replace("http://","https://");
        int nPos = fileurl.lastIndexOf("/");
        // A URL with no slash at all is ignored and nothing is opened.
        if (nPos == -1)
            return;
        String fileurl2 = fileurl;
        int fileSize;
        String fileName = fileurl2.substring(nPos + 1);
        // A local file is used only when the URL does not end in "/" and the last segment has a
        // dot. For a URL ending in /files/abc.zip, fileName is "abc.zip" and the suffix "zip";
        // anything else goes to the system viewer below.
        if (!fileurl.endsWith("/") && (getSuffix2(fileName)) != null) {
            String filepath = BookViewerActivity.getDataPath() + "/" + fileName;
            File f = new File(filepath);
            // The recorded size follows the same choice as the URL: text size when a text URL
            // exists, otherwise the XHTML size.
            if (book.url_text.length() > 0)
                fileSize = book.text_size;
            else
                fileSize = book.xhtml_size;
            // histItem must be set before openDocument, because openDocument returns immediately
            // when it is null.
            histItem = new History(book.bookid, book.title + " " + book.subtitle, book.lastname, book.firstname, "~/" + fileName, fileurl2, 0, fileSize, 0, 0, 0, 0, 0, 0);
            if (f.exists()) {
                openDocument(filepath);
            } else {
                // A second lookup for the file before asking to download; when it reports true,
                // the file at filepath is opened directly.
                if (BookViewerActivity.fetchLocalDownload(filepath)==true) {
                    openDocument(filepath);
                } else
                {
                    String title;
                    // The character-style tag is appended to the dialog title only when it is
                    // non-empty and differs from the one literal compared here.
                    if (book.mojitype.length()>0 && book.mojitype.compareTo("新字新仮名") != 0)
                        title = book.title + book.subtitle + "(" + book.mojitype + ")";
                    else
                        title = book.title + book.subtitle;
                    askDownload(fileurl2, title,fileSize);
                }
            }
        }
        else
        {
            // Non-file URLs are handed to whatever app handles ACTION_VIEW for them.
            Uri uri = Uri.parse(fileurl);
            Intent i =    new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        }
    }
    private void askDownload(final String url,String bookTitle,int filesize) {
        // The size is treated as bytes: below 1048576 it is shown in KB, else in MB, e.g. 512000
        // gives "500.0 KB" and 2621440 gives "2.5 MB". Zero or negative sizes add nothing to the
        // title.
        if (filesize>0) {
            float fSize = 0;
            String szUnit = "KB";
            if (filesize < 1048576)
                fSize = ((float) filesize) / 1024;
            else
            {
                fSize = ((float) filesize) / (1024 * 1024);
                szUnit = "MB";
            }
            bookTitle = bookTitle+ " (" + String.format("%.1f ",fSize) +  szUnit+")";
        }
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.str_downloadYesNo) + "\n" + bookTitle)
                .setNeutralButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The URL is trimmed before the download starts.
                        download(url.trim());
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                }).show();
    }
    public void download(String url) {
        // Without connectivity only a short toast is shown and no task is started.
        if (BookViewerActivity.checkConnectivity(getActivity())) {
            // The task gets the URL and the data directory, and reports back to this fragment
            // through onSuccessTask or onFailedTask.
            new DownloadTask(getActivity(), this, true)
                    .execute(new String[]{url, BookViewerActivity.getDataPath()});
        } else {
            Toast.makeText(getActivity(), getString(R.string.str_disactive), Toast.LENGTH_SHORT).show();
            return;
        }
    }
    @Override
    public void onSuccessTask(String result) {
        // result is treated as a local file path; the file is opened only if it really exists on
        // disk.
        if ((new File(result)).exists()) {
            openDocument(result);
        } else {
            Toast.makeText(getActivity(), getString(R.string.str_notfound), Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public void onFailedTask(String result) {
    }
    private void openDocument(String fileName) {
        if (histItem == null)
            return;
        // The stored history entry, if any, supplies the reading position and direction; with
        // none, offset and document number start at 0 and the direction comes from settings.
        History histRet = BookViewerActivity.getHistoryItem(histItem);
        int lastoffset = (histRet == null ? 0 : histRet.lastOffset);
        int docNum = (histRet == null ? 0 : histRet.docNum);
        int pageDirection = (histRet == null ? Settings.getPageDirection(getActivity()) : histRet.pageDirection);
        // The lookup above runs before addHistory, so the stored position is read before histItem
        // is recorded.
        BookViewerActivity.addHistory(histItem);
        // The last opened file, title, position and direction are saved to settings before the
        // viewer opens.
        Settings.setLastFilePath(getActivity(), fileName);
        Settings.setLastTitle(getActivity(), histItem.title);
        Settings.setLastOffset(getActivity(), lastoffset);
        Settings.setLastDocNum(getActivity(), docNum);
        Settings.setLastPageDirection(getActivity(), pageDirection);
        BookViewerActivity.openViewer(fileName, lastoffset, docNum, histItem.title, getActivity(),null,pageDirection);
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // info.position indexes the adapter, so with placeholders or a search active it refers to
        // the shown row, not to allBookList.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Book book = (Book)bookAdapter.getItem(info.position);
        DatabaseHelper sqLiteOpenHelper = BookViewerActivity.getSQLiteOpenHelper();
        ArrayList<Person> personList = sqLiteOpenHelper.getPersons(book.bookid);
        menu.setHeaderTitle("Menu");
        menu.add(Menu.NONE,BookActivity.CONTEXT_MENUID_BOOKSHELF,0,getString(R.string.str_add_bookshelf));
        menu.add(Menu.NONE,BookActivity.CONTEXT_MENUID_APPENDIX,0,getString(R.string.str_appendix));
        menu.add(Menu.NONE,BookActivity.CONTEXT_MENUID_BOOKLOG,0,getString(R.string.str_booklog));
        // Same menu layout and ids as showPopupMenu, so onContextItemSelected can dispatch both
        // menus' ids alike.
        if (personList.size()>1){
            for(int i =0; i<personList.size();i++)
                menu.add(Menu.NONE,BookActivity.CONTEXT_MENUID_MULTI_PERSONS+i,0,getString(R.string.str_person) + ":" + personList.get(i).lastname + " " + personList.get(i).firstname);
        }
        else
            menu.add(Menu.NONE,BookActivity.CONTEXT_MENUID_PERSON,0,getString(R.string.str_person)+":" + book.lastname+" "+book.firstname);
        if (personList.size()>1){
            for(int i =0; i<personList.size();i++)
                menu.add(Menu.NONE,BookActivity.CONTEXT_MENUID_MULTI_AUTHORS+i,0,getString(R.string.str_author) + ":" + personList.get(i).lastname + " " + personList.get(i).firstname);
        }
        else
            menu.add(Menu.NONE,BookActivity.CONTEXT_MENUID_AUTHOR,0,getString(R.string.str_author)+":" + book.lastname+" "+book.firstname);
        menu.add(Menu.NONE,BookActivity.CONTEXT_MENUID_DOWNLOAD,0,getString(R.string.str_download_only));
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Ids strictly between 3000 and 3099 are forwarded to the history fragment when one is
        // found; if none is, they fall through to the checks below.
        if(item.getItemId() >3000 && item.getItemId() < 3099){
            //履歴からの処理
            Fragment historyFragment = BookViewerActivity.aozoraFragment.getCurrentFragment("HistoryFragment");
            if (historyFragment!=null)
            {
                historyFragment.onContextItemSelected(item);
                return true;
            }
        }
        // Any id in the base-to-max range is reported as handled, even when no case below matches
        // it.
        if (item.getItemId()>=BookActivity.CONTEXT_MENUID_BASE && item.getItemId() <= BookActivity.CONTEXT_MENUID_MAX)
        {
            Book book = (Book) bookAdapter.getItem(info.position);
            DatabaseHelper sqLiteOpenHelper = BookViewerActivity.getSQLiteOpenHelper();
            ArrayList<Person> personList = sqLiteOpenHelper.getPersons(book.bookid);
            // Same id-to-index mapping as the popup handler: base+i selects person i, for i from 0
            // to 9.
            if (item.getItemId() >= BookActivity.CONTEXT_MENUID_MULTI_AUTHORS && item.getItemId() < BookActivity.CONTEXT_MENUID_MULTI_AUTHORS + 10)
            {
                int idx = item.getItemId() - BookActivity.CONTEXT_MENUID_MULTI_AUTHORS;
                Person person = personList.get(idx);
                otherAuthorsBook(person.personid , person.lastname, person.firstname);
            }
            else if (item.getItemId() >= BookActivity.CONTEXT_MENUID_MULTI_PERSONS && item.getItemId() < BookActivity.CONTEXT_MENUID_MULTI_PERSONS + 10)
            {
                int idx = item.getItemId() - BookActivity.CONTEXT_MENUID_MULTI_PERSONS;
                Person person = personList.get(idx);
                showPerson(person.personid);
            }
            else
            {
                switch(item.getItemId()){
                    //もし他の選択肢を加えるなら、ここに処理を追加する
                    case BookActivity.CONTEXT_MENUID_BOOKSHELF:
                        addBookshelf(book);
                        break;
                    case BookActivity.CONTEXT_MENUID_APPENDIX:
                        showAppendix(book);
                        break;
                    case BookActivity.CONTEXT_MENUID_DOWNLOAD:
                        doDownloadManager(book,true);
                        break;
                    case BookActivity.CONTEXT_MENUID_DOWNLOAD_ALL:
                        downloadAll();
                        break;
                    case BookActivity.CONTEXT_MENUID_PERSON:
                        showPerson(book.personid);
                        break;
                    case BookActivity.CONTEXT_MENUID_BOOKLOG:
                        showBooklog(book);
                        break;
                    case BookActivity.CONTEXT_MENUID_BOOKINFO:
                        // Book info and author lookups are skipped when the needed id is null.
                        if (book.bookid != null )
                            showBookInfo(book);
                        break;
                    case BookActivity.CONTEXT_MENUID_AUTHOR:
                        if (book.personid != null )
                            otherAuthorsBook(book.personid,book.lastname,book.firstname);
                        break;
                }
            }
            return true;
        }
        // Ids outside both ranges are left for other fragments or the activity to handle.
        return false;
    }
    public void downloadAll(){
        // Sums the sizes of all rows now shown, including placeholder rows, picking text or XHTML
        // size per book the same way selectBook does; the sum is an int.
        int filesize =0;
        for(int i =0; i<bookList.size();i++){
            Book book = (Book) bookAdapter.getItem(i);
            if (book.url_text.length()>0)
                filesize += book.text_size;
            else
                filesize += book.xhtml_size;
        }
        String szMessages = "";
        // Same KB/MB formatting as askDownload; with a total of zero the dialog shows no size.
        if (filesize>0) {
            float fSize = 0;
            String szUnit = "KB";
            if (filesize < 1048576)
                fSize = ((float) filesize) / 1024;
            else{
                fSize = ((float) filesize) / (1024 * 1024);
                szUnit = "MB";
            }
            szMessages = " (" + String.format("%.1f ",fSize) +  szUnit+")";
        }
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.str_downloadYesNo) + "\n" + szMessages)
                .setNeutralButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        doDownloadBackground();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                }).show();
    }
    protected void doDownloadBackground() {
        // The books shown now, copied on the UI thread: a search or another author may clear the
        // list while the thread runs.
        final ArrayList<Book> books = new ArrayList<Book>();
        for(int i =0; i<bookList.size();i++){
            books.add((Book) bookAdapter.getItem(i));
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                for(Book book : books){
                    // toastFlag false keeps doDownloadManager from showing toasts on this worker
                    // thread.
                    doDownloadManager(book,false);
                }
            }
        }).start();
        // Shown as soon as the thread starts, before any download has been queued or finished.
        Toast.makeText(getActivity(), getString(R.string.str_download_started), Toast.LENGTH_SHORT).show();;
    }
    private void doDownloadManager(Book book, boolean toastFlag) {
        String fileurl = book.url_text;
        if (fileurl.length() == 0)
            fileurl = book.url_xhtml;
        if (fileurl.startsWith("http://www.aozora.gr.jp"))
            fileurl = fileurl.replace("http://","https://");
        // Checks with the original text and XHTML URLs, not the rewritten one; -1 means no
        // downloaded file was found, and only then is a download queued.
        long filesize = BookViewerActivity.getDownloadedFileSize(book.url_text,book.url_xhtml);
        if (filesize !=-1) {
            // The already-loaded toast is shown only for single downloads started from a menu.
            if (toastFlag==true)
                Toast.makeText(getActivity(), getString(R.string.str_alreadyloaded), Toast.LENGTH_SHORT).show();
        }
        else {
            // Queues the rewritten URL with the book title under the download manager.
            DownloadManagerSupport.pushDownloadTask(getActivity(), fileurl, book.title, null, false, null);
        }
    }
    /**
     * Builds the same History record selectBook would, but only adds it to the bookshelf and
     * neither downloads nor opens the file.
     */
    private void addBookshelf(Book book) {
        String fileurl = book.url_text;
        if (fileurl.length() == 0)
            fileurl = book.url_xhtml;
        if (fileurl.startsWith("http://www.aozora.gr.jp"))
            fileurl = fileurl.replace("http://","https://");
        int nPos = fileurl.lastIndexOf("/");
        // A URL with no slash adds nothing.
        if (nPos < 0)
            return;
        String fileurl2 = fileurl;
        String fileName = fileurl2.substring(nPos + 1);
        String filepath = BookViewerActivity.getDataPath() + "/" + fileName;
        int fileSize;
        if (book.url_text.length() > 0)
            fileSize = book.text_size;
        else
            fileSize = book.xhtml_size;
        History history = new History(book.bookid, book.title + " " + book.subtitle, book.lastname, book.firstname, "~/" + fileName, fileurl2, 0, fileSize, 0, 0, 0, 0, 0, 0);
        BookViewerActivity.addBookshelf(history);
    }

    private void showAppendix(Book book) {
        // Books with an empty appendix URL do nothing.
        if (book.url_appendix.length()> 0)
        {
            Uri uri = Uri.parse(book.url_appendix);
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setData(uri);
            startActivity(i);
        }
    }

    private void showPerson(String person_id) {
        if (person_id !=null && person_id.length() > 0) {
            // The id is parsed as an integer before formatting, so "0123" becomes 123 and a
            // non-numeric id throws NumberFormatException.
            Uri uri = Uri.parse(String.format("https://www.aozora.gr.jp/index_pages/person%d.html", Integer.valueOf(person_id)));
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setData(uri);
            startActivity(i);
        }
    }

    private void showBooklog(Book book) {
        if (book.bookid !=null ) {
            // bookid is inserted as text into the URL, which is opened in the system viewer.
            String szUrl =  String.format("http://booklog.jp/item/7/%s",book.bookid);
            Uri uri = Uri.parse(szUrl);
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setData(uri);
            startActivity(i);
        }
    }

    private void otherAuthorsBook(String person_id,String lastname,String firstname) {
        if (person_id !=null && person_id.length() > 0) {
            DatabaseHelper sqLiteOpenHelper = BookViewerActivity.getSQLiteOpenHelper();
            // Replaces both lists with this person's books, so later searches filter the new set;
            // no placeholder rows are inserted here.
            bookList = sqLiteOpenHelper.makeBookList("personid", person_id);
            allBookList = (ArrayList<Book>) bookList.clone();
            bookAdapter.clear();
            bookAdapter.addAll(bookList);
            bookAdapter.notifyDataSetChanged();
            // The title becomes the name with the book count, e.g. "Name Given(12)", coloured
            // white like the other titles.
            String title = lastname + " " + firstname + "(" + bookList.size() + ")";
            Spannable spannablePanelName = new SpannableString(title);
            spannablePanelName.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spannablePanelName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            getActivity().setTitle(spannablePanelName);
        }
    }
    private void showBookInfo(Book book) {
        final WebView webView = new WebView(getActivity());
        webView.setWebViewClient(new WebViewClient());
        // Viewport width 320 fixes the layout width inside the dialog.
        StringBuffer html = new StringBuffer()
                .append("<html><head>\n")
                .append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n")
                .append("<meta name=\"viewport\" content=\"width=320\">\n")
                .append("<title>help</title>\n")
                .append("</head><body>\n");
        // Field values are concatenated straight into the HTML; the name is written as last name
        // and first name with no space between.
        html.append("<p>" + book.title + "</p>");
        html.append("<p>" + book.title_yomi + "</p>");
        html.append("<p>" + book.subtitle + "</p>");
        html.append("<p>" + book.subtitle_yomi + "</p>");
        html.append("<p>" + book.lastname + book.firstname + "</p>");
        html.append("</body></html>");
        // With a null base URL the page is loaded as plain data with no origin to resolve links
        // against.
        webView.loadDataWithBaseURL(null, html.toString(), "text/html", "utf-8", null);
        new AlertDialog.Builder(getActivity())
                .setView(webView)
                .setNeutralButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }
    /**
     * Returns the text after the last dot, or null without one: "abc.zip" gives "zip", "abc."
     * gives an empty, non-null string, and "abc" gives null.
     */
    public static String getSuffix2(String fileName) {
        if (fileName == null) return null;
        int point = fileName.lastIndexOf(".");
        if (point != -1)
            return fileName.substring(point + 1);
        return null;
    }
}
