/*
 * Shows the books in BookViewerActivity.bookshelfList as a one-column list or as a grid, chosen by
 * a style kept in Settings, and lets the user drag items to reorder them, tap to open them, or
 * enter an edit mode to check items and then remove them or move them to another of four shelves.
 * Both adapters wrap the same shared list, so each swap, removal or check flag changes that list
 * and is then announced to the adapter on screen. Opening goes through showBook, which handles
 * directories, author entries, content URIs, local files and downloads, and ends in openDocument.
 * A finished download comes back through the AsyncTaskCallback methods, which call openDocument
 * again.
 */
package info.lantador.bookviewer.pro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.Collections;

/**
 * Acts as the callback for the DownloadTask started in download, so a finished download reopens
 * the tapped book here.
 */
public class BookshelfFragment2 extends Fragment implements AsyncTaskCallback {
    /**
     * Layout style, 1 for the list and anything else for the grid; it is static, so every instance
     * shares it, and onCreateView reloads it from Settings each time.
     */
    private static int bookshelfFragmentStyle = 0;
    /**
     * Number of checked items in edit mode; selectBook uses it to decide when to leave edit mode.
     */
    private int m_selectCount = 0;
    /**
     * The item being opened, read by openDocument; being static it outlives the view, so
     * onSuccessTask can still use it when a download completes.
     */
    private static History m_histItem;
    private LinearLayout headerBar;
    private LinearLayout headerBar2;
    private TextView  selCountView;
    /**
     * When true, taps toggle check marks instead of opening books, and headerBar2 replaces
     * headerBar.
     */
    private boolean editMode = false;
    private ImageButton deleteButton;
    private ImageButton moreButton;
    private ImageButton closeButton;
    private TextView editButton;
    private ImageView bookshelf1Button;
    private ImageView bookshelf2Button;
    private ImageView bookshelf3Button;
    private ImageView bookshelf4Button;
    private ImageView listButton;
    private BookshelfListAdapter2 bookshelfListAdapter;
    private BookshelfAdapter2 bookshelfAdapter;
    private GridLayoutManager gridLayoutManager;

    /**
     * Each helper is created only in the matching branch of onCreateView, so at most one of the
     * two is set for a given view.
     */
    ItemTouchHelper listItemTouchHelper;
    ItemTouchHelper gridItemTouchHelper;

    public BookshelfFragment2() {
    }

    public static BookshelfFragment2 newInstance() {
        BookshelfFragment2 fragment = new BookshelfFragment2();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view;

        if (container == null) {
            // We have different layouts, and in one of them this
            // fragment's containing frame doesn't exist.  The fragment
            // may still be created from its saved state, but there is
            // no reason to try to create its view hierarchy because it
            // won't be displayed.  Note this is not needed -- we could
            // just run the code below, where we would create and return
            // the view hierarchy; it would just never be used.
            return null;
        }
        // Both adapters are built on every call whatever the style, and both route a tap through
        // editMode: check or uncheck in edit mode, open otherwise.
        bookshelfListAdapter = new BookshelfListAdapter2(getContext(), R.layout.books_row, BookViewerActivity.bookshelfList){
            @Override
            protected void onClicked(View view, int position) {
                super.onClicked(view, position);
                if(editMode ){
                    selectBook(view, position);
                }else {
                    showBook(view, position);
                }
            }
        };
        bookshelfAdapter = new BookshelfAdapter2(getContext(), R.layout.bookshelf_item, BookViewerActivity.bookshelfList){
            @Override
            protected void onClicked(View view, int position) {
                super.onClicked(view, position);
                if(editMode ){
                    selectBook(view, position);
                }else {
                    showBook(view, position);
                }
            }
        };

        // The stored style picks the layout; value 1 inflates the list, any other value the grid.
        bookshelfFragmentStyle = Settings.getBookShelfStyle(getActivity());
        if(bookshelfFragmentStyle == 1){ // should List view
            view = inflater.inflate(R.layout.bookshelf_list2, container, false);
            RecyclerView books= (RecyclerView) view.findViewById(R.id.bookList);
            books.setLayoutManager(new LinearLayoutManager(getActivity()));
            books.setAdapter(bookshelfListAdapter);
            books.addItemDecoration(
                    new DividerItemDecoration(getActivity())
            );

            // In the list, drags are allowed only up and down, and a swipe to the left deletes the
            // row.
            listItemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                    ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT
            ) {
                @Override
                public boolean onMove(@NonNull RecyclerView recyclerView,
                                      @NonNull RecyclerView.ViewHolder viewHolder,
                                      @NonNull RecyclerView.ViewHolder target
                ) {
                    int fromPos = viewHolder.getAdapterPosition();
                    int toPos = target.getAdapterPosition();

                    // Swapping in the shared list before notifying keeps the list order and the
                    // shown order in step, so a later tap at a position opens the book now shown
                    // there.
                    Collections.swap(BookViewerActivity.bookshelfList, fromPos, toPos);
                    bookshelfListAdapter.notifyItemMoved(fromPos, toPos);

                    return true;
                }

                @Override
                public void onSwiped(
                        RecyclerView.ViewHolder viewHolder,
                        int direction
                ) {
                    int pos = viewHolder.getAdapterPosition();
                    // Removes the item from the list only; it does not go through
                    // BookViewerActivity.removeBookshelf as the edit-mode delete does.
                    BookViewerActivity.bookshelfList.remove(pos);
                    bookshelfListAdapter.notifyItemRemoved(viewHolder.getAdapterPosition());
                }
            });

            listItemTouchHelper.attachToRecyclerView(books);
        }
        else {
            view = inflater.inflate(R.layout.bookshelf2, container, false);
            RecyclerView books= (RecyclerView) view.findViewById(R.id.gridview);
            // Roughly one column per 116 units of width as returned by getScreenWidth; for example
            // 1080 pixels at a scaled density of 3.0 gives 360, and 360 / 116 = 3 columns. A
            // result of 0 on a very narrow screen falls back to 3.
            int spanCount = (getScreenWidth() / 116);
            if(spanCount <= 0) spanCount = 3;

            gridLayoutManager = new GridLayoutManager(getActivity(), spanCount);
            books.setLayoutManager(gridLayoutManager);
            books.setAdapter(bookshelfAdapter);
            // In the grid, drags work in all four directions and swipe flags are 0, so onSwiped is
            // never reached and items can only be reordered.
            gridItemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                    ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0
            ) {
                @Override
                public boolean onMove(
                        @NonNull RecyclerView recyclerView,
                        @NonNull RecyclerView.ViewHolder viewHolder,
                        @NonNull RecyclerView.ViewHolder target
                ) {
                    int pos = viewHolder.getAdapterPosition();
                    int toPos = target.getAdapterPosition();
                    Collections.swap(BookViewerActivity.bookshelfList, pos, toPos);
                    bookshelfAdapter.notifyItemMoved(pos, toPos);
                    return true;
                }

                @Override
                public void onSwiped(
                        @NonNull RecyclerView.ViewHolder viewHolder,
                        int direction
                ) {

                }
            });

            gridItemTouchHelper.attachToRecyclerView(books);
        }

        listButton = (ImageView)view.findViewById(R.id.listButton);
        editButton = (TextView)view.findViewById(R.id.editButton);

        // The button shows the icon of the layout it switches to: a grid icon while the list is
        // shown, a list icon while the grid is shown.
        if(bookshelfFragmentStyle == 1){ // should List view
            listButton.setImageDrawable(getResources().getDrawable(R.drawable.action_grid));

        }else{ /// should Grid View
            listButton.setImageDrawable(getResources().getDrawable(R.drawable.action_list));
        }

        listButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Flips between 0 and 1 and saves it, so the next onCreateView reads the new style
                // back from Settings.
                bookshelfFragmentStyle = bookshelfFragmentStyle == 0 ? 1 : 0;
                Settings.setBookShelfStyle(getActivity(), bookshelfFragmentStyle);


                BookViewerActivity.updateBookshelf();
            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                enterEditMode();
            }
        });
        headerBar = (LinearLayout)view.findViewById(R.id.headerBar);
        headerBar2 = (LinearLayout)view.findViewById(R.id.headerBar2);
        selCountView = (TextView)view.findViewById(R.id.select_count);

        // Needs headerBar and headerBar2 to be found first, since SetVisibility dereferences both.
        SetVisibility();

        bookshelf1Button = (ImageView)view.findViewById(R.id.bookshelf1);
        bookshelf2Button = (ImageView)view.findViewById(R.id.bookshelf2);
        bookshelf3Button = (ImageView)view.findViewById(R.id.bookshelf3);
        bookshelf4Button = (ImageView)view.findViewById(R.id.bookshelf4);

        // Shelf switching is offered only outside the free version; there the four buttons are
        // hidden with INVISIBLE, which keeps their space in the header.
        if(BookViewerActivity.isFreeVersion() == false) {
            selectBookshelfButton();

            bookshelf1Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Each button passes its zero-based shelf index and then redraws the buttons,
                    // so the highlighted one follows the shelf now saved in Settings.
                    BookViewerActivity.changeBookshelf(BookshelfFragment2.this.getActivity(),0);
                    selectBookshelfButton();
                }
            });
            bookshelf2Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    BookViewerActivity.changeBookshelf(BookshelfFragment2.this.getActivity(),1);
                    selectBookshelfButton();
                }
            });
            bookshelf3Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    BookViewerActivity.changeBookshelf(BookshelfFragment2.this.getActivity(),2);
                    selectBookshelfButton();
                }
            });
            bookshelf4Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    BookViewerActivity.changeBookshelf(BookshelfFragment2.this.getActivity(),3);
                    selectBookshelfButton();
                }
            });
        }else {
            bookshelf1Button.setVisibility(View.INVISIBLE);
            bookshelf2Button.setVisibility(View.INVISIBLE);
            bookshelf3Button.setVisibility(View.INVISIBLE);
            bookshelf4Button.setVisibility(View.INVISIBLE);
        }

        deleteButton = (ImageButton)view.findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                removeBookshelfItems();
            }
        });
        moreButton = (ImageButton)view.findViewById(R.id.moreButton2);
        moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ShowPopup(v);
            }
        });
        closeButton = (ImageButton)view.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The close button leaves edit mode by clearing every check mark rather than by
                // deleting or moving anything.
                DeSelectAll();
            }
        });



        return view;
    }

    /**
     * Only the grid depends on width, so after a rotation or resize the span count is recomputed
     * with the same rule as in onCreateView; the list keeps its single column.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(bookshelfFragmentStyle != 1) {
            int spanCount = (getScreenWidth() / 116);
            if(spanCount <= 0) spanCount = 3;

            gridLayoutManager.setSpanCount(spanCount);
        }

    }

    /**
     * Returns the display width in pixels divided by scaledDensity, which scales with both screen
     * density and the user's font size.
     */
    private int getScreenWidth() {
        int width;
        int orientation = getResources().getConfiguration().orientation;

        final WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        width = metrics.widthPixels;
        int height = metrics.heightPixels;
        return (int) (width / metrics.scaledDensity);
    }

    /**
     * Starts edit mode with nothing checked; the count text stays empty until selectBook or
     * SelectAll sets it.
     */
    private void enterEditMode() {
        editMode = true;
        SetVisibility();

        m_selectCount = 0;
        selCountView.setText("");
    }

    /**
     * Counts only items that were unchecked, so items checked beforehand are not counted twice;
     * with 5 items and 2 already checked, m_selectCount goes up by 3.
     */
    private void SelectAll() {
        if (bookshelfFragmentStyle == 1) {
            for(int i=0; i<bookshelfListAdapter.getItemCount(); i++) {
                History hist = bookshelfListAdapter.getItem(i);
                if (hist.getChecked() == false) {
                    hist.setChecked(true);
                    m_selectCount++;
                }
            }
            bookshelfListAdapter.notifyDataSetChanged();
        } else {
            for(int i=0; i<bookshelfAdapter.getItemCount(); i++) {
                History hist = bookshelfAdapter.getItem(i);
                if (hist.getChecked() == false) {
                    hist.setChecked(true);
                    m_selectCount++;
                }
            }
            bookshelfAdapter.notifyDataSetChanged();
        }
        SetVisibility();

        selCountView.setText(String.format("%d", m_selectCount));
    }

    /**
     * Clears the check flag on every item, resets the count and returns to the normal header.
     */
    private void DeSelectAll() {
        if(bookshelfFragmentStyle == 1){
            for(int i=0; i<bookshelfListAdapter.getItemCount(); i++) {
                History hist = bookshelfListAdapter.getItem(i);
                if(hist.getChecked()){
                    hist.setChecked(false);
                }
            }
            bookshelfListAdapter.notifyDataSetChanged();
        }else {
            for(int i=0; i<bookshelfAdapter.getItemCount(); i++) {
                History hist = bookshelfAdapter.getItem(i);
                if(hist.getChecked()){
                    hist.setChecked(false);
                }
            }
            bookshelfAdapter.notifyDataSetChanged();
        }

        m_selectCount = 0;
        editMode = false;
        SetVisibility();
    }

    /**
     * Builds the edit-mode menu each time it opens: select all and remove, then a move entry for
     * each shelf except the current one in the paid version. Orders start at 2 and grow per added
     * entry, so on shelf 1 the entries for shelves 1, 3 and 4 get orders 2, 3 and 4.
     */
    private void ShowPopup(View v) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        Menu menu = popup.getMenu();
        menu.add(0, BookshelfActivity.CONTEXT_MENUID_SELECTALL, 0, getString(R.string.str_selectall));
        menu.add(0, BookshelfActivity.CONTEXT_MENUID_REMOVE, 1, getString(R.string.str_remove_item));
        int id = 2;
        if(BookViewerActivity.isFreeVersion() == false) {
            int curShelf = Settings.getCurBookShelf(getActivity());
            if(curShelf != 0) menu.add(0, BookshelfActivity.CONTEXT_MENUID_MOVETO1, id++, getString(R.string.str_move_item1));
            if(curShelf != 1) menu.add(0, BookshelfActivity.CONTEXT_MENUID_MOVETO2, id++, getString(R.string.str_move_item2));
            if(curShelf != 2) menu.add(0, BookshelfActivity.CONTEXT_MENUID_MOVETO3, id++, getString(R.string.str_move_item3));
            if(curShelf != 3) menu.add(0, BookshelfActivity.CONTEXT_MENUID_MOVETO4, id++, getString(R.string.str_move_item4));
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case BookshelfActivity.CONTEXT_MENUID_SELECTALL:
                        SelectAll();
                        break;
                    case BookshelfActivity.CONTEXT_MENUID_REMOVE:      // delete
                        removeBookshelfItems();
                        break;
                    case BookshelfActivity.CONTEXT_MENUID_MOVETO1:      // move to bookshelf-1
                        moveBookshelfItems(0);
                        break;
                    case BookshelfActivity.CONTEXT_MENUID_MOVETO2:      // move to bookshelf-2
                        moveBookshelfItems(1);
                        break;
                    case BookshelfActivity.CONTEXT_MENUID_MOVETO3:      // move to bookshelf-3
                        moveBookshelfItems(2);
                        break;
                    case BookshelfActivity.CONTEXT_MENUID_MOVETO4:      // move to bookshelf-4
                        moveBookshelfItems(3);
                        break;
                    default:
                        break;
                }
                // Returning false lets the popup handle the click in its default way once the
                // action has run.
                return false;
            }
        });
        popup.show();
    }

    /**
     * Walks from the last position down to 0 so each removal shifts only items already visited;
     * with items 1 and 3 checked, removing 3 first leaves item 1 at index 1.
     */
    private void removeBookshelfItems() {
        if(bookshelfFragmentStyle == 1) {
            for (int i = bookshelfListAdapter.getItemCount() - 1; i >= 0; i--) {
                History hist = bookshelfListAdapter.getItem(i);
                if (hist.getChecked()) {
                    BookViewerActivity.removeBookshelf(i);
                }
            }
            bookshelfListAdapter.notifyDataSetChanged();
        }else{
            for (int i = bookshelfAdapter.getItemCount() - 1; i >= 0; i--) {
                History item = bookshelfAdapter.getItem(i);
                if (item.getChecked()) {
                    BookViewerActivity.removeBookshelf(i);
                }
            }
            bookshelfAdapter.notifyDataSetChanged();
        }

        m_selectCount = 0;
        editMode = false;
        SetVisibility();
    }

    /**
     * Walks backwards for the same reason as removeBookshelfItems, since moving an item to another
     * shelf takes it out of the current list; the check flag is cleared on the held object so it
     * does not stay checked on its new shelf.
     */
    private void moveBookshelfItems(int newShelfId) {
        if(bookshelfFragmentStyle == 1) {
            for (int i = bookshelfListAdapter.getItemCount() - 1; i >= 0; i--) {
                History hist = bookshelfListAdapter.getItem(i);
                if (hist.getChecked()) {
                    BookViewerActivity.moveBookshelf(i, newShelfId);
                    hist.setChecked(false);
                }
            }
            bookshelfListAdapter.notifyDataSetChanged();
        }else {
            for (int i = bookshelfAdapter.getItemCount() - 1; i >= 0; i--) {
                History hist = bookshelfAdapter.getItem(i);
                if (hist.getChecked()) {
                    BookViewerActivity.moveBookshelf(i, newShelfId);
                    hist.setChecked(false);
                }
            }
            bookshelfAdapter.notifyDataSetChanged();
        }

        m_selectCount = 0;
        editMode = false;
        SetVisibility();
    }

    /**
     * Swaps the normal header and the edit header; INVISIBLE keeps both in the layout, so the rows
     * below do not jump.
     */
    private void SetVisibility() {
        if(editMode){
            headerBar.setVisibility(View.INVISIBLE);
            headerBar2.setVisibility(View.VISIBLE);
        }else {
            headerBar.setVisibility(View.VISIBLE);
            headerBar2.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Public and reached from click handlers, so the null check covers calls before onCreateView
     * has found the buttons; exactly one button gets the selected icon, the one matching the saved
     * shelf index 0 to 3.
     */
    public void selectBookshelfButton() {
        if(bookshelf1Button == null || bookshelf2Button == null || bookshelf3Button == null || bookshelf4Button == null )
            return;

        int curShelf = Settings.getCurBookShelf(getActivity());
        bookshelf1Button.setImageDrawable(getResources().getDrawable(curShelf==0 ? R.drawable.ic_looks_1_select:R.drawable.ic_looks_1));
        bookshelf2Button.setImageDrawable(getResources().getDrawable(curShelf==1 ? R.drawable.ic_looks_2_select:R.drawable.ic_looks_2));
        bookshelf3Button.setImageDrawable(getResources().getDrawable(curShelf==2 ? R.drawable.ic_looks_3_select:R.drawable.ic_looks_3));
        bookshelf4Button.setImageDrawable(getResources().getDrawable(curShelf==3 ? R.drawable.ic_looks_4_select:R.drawable.ic_looks_4));
    }

    /**
     * Flips the item's check flag, adjusts the count by one, and redraws just that row through
     * SetChecked instead of refreshing the whole adapter.
     */
    private void selectBook(View view, int position) {
        if(editMode == false) return;

        // A local, so a download started from m_histItem still opens its own book.
        History item;
        if(bookshelfFragmentStyle == 1) {
            item = bookshelfListAdapter.getItem(position);
        }else{
            item = bookshelfAdapter.getItem(position);
        }
        boolean checked = item.getChecked();
        item.setChecked(!checked);
        m_selectCount += (checked ? -1 : 1);


        if(bookshelfFragmentStyle == 1)
            bookshelfListAdapter.SetChecked(position, view, !checked);
        else
            bookshelfAdapter.SetChecked(position, view, !checked);

        // When the count reaches 0, edit mode ends automatically, so unchecking the last item
        // returns to the normal header; for example checking two items and unchecking both does
        // this.
        if(m_selectCount > 0)
            selCountView.setText(String.format("%d", m_selectCount));

        if(m_selectCount == 0) {
            editMode = false;
            SetVisibility();
        }
    }

    /**
     * Chooses what to open by the item's type: 1 is a directory, 2 an author entry, and any other
     * type a document reached through a content URI, a local path, or a download.
     */
    private void showBook(View view, int position) {
        m_histItem = bookshelfAdapter.getItem(position);
        String fullPath = BookViewerActivity.getAbsolutePath( m_histItem.filePath);
        if (m_histItem.type == 1) {
            // Below Android 10 the folder is browsed directly, and only if it exists; from Android
            // 10 on, FilerActivitySAF is started with the stored relative path.
            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                File file = new File(fullPath);
                if (file.exists())
                    BookViewerActivity.changeDirectory(fullPath);
            } else {
                Intent intent = new Intent(getActivity(), FilerActivitySAF.class);
                intent.putExtra("filename", m_histItem.filePath);
                getActivity().startActivity(intent);
            }
        }else if(m_histItem.type ==2) {
            BookViewerActivity.showAuthor(m_histItem);
        }  else if (m_histItem.filePath.startsWith("content:")) {
            // Content URIs are opened directly unless the name ends in one of these extensions;
            // for those the file is first copied out through the content provider and opened from
            // a real path.
            if( !(m_histItem.filePath.endsWith(".docx") ||  m_histItem.filePath.endsWith(".docm") ||
                  m_histItem.filePath.endsWith(".odt") ||  m_histItem.filePath.endsWith(".sxw") ||
                  m_histItem.filePath.endsWith(".doc") ||  m_histItem.filePath.endsWith(".zip") ||
                  m_histItem.filePath.endsWith(".rar") ||  m_histItem.filePath.endsWith(".cbz") ||
                  m_histItem.filePath.endsWith(".cbr") ||  m_histItem.filePath.endsWith(".htmlz") ||
                          m_histItem.filePath.endsWith(".epub")  ||  m_histItem.filePath.endsWith(".epub2") ||
                          m_histItem.filePath.endsWith(".epub3")) )
            {
                openDocument(m_histItem.filePath); // open the content uri directly
                return;
            }
            // change content uri to real path for download or file unexist
            fullPath = BookViewerActivity.fetchFromContentProvider(Uri.parse(m_histItem.filePath), m_histItem.fileSize);
            String filePath = BookViewerActivity.getRelativePath(fullPath);
            History histItem = new History(
                    m_histItem.bookid,
                    m_histItem.title,
                    m_histItem.lastname,
                    m_histItem.firstname,
                    filePath,
                    m_histItem.url,
                    m_histItem.lastOffset,
                    m_histItem.fileSize,
                    m_histItem.lastReading,
                    m_histItem.docNum,
                    m_histItem.pageDirection,
                    m_histItem.cover,
                    m_histItem.progress,
                    m_histItem.type
            );
            m_histItem = histItem;
            openDocument(fullPath);
            // replace content path with real path in bookshelf
            BookViewerActivity.replaceBookshelf(position, histItem);
        }else {
            File file = new File(fullPath);
            if(file.exists()) {
                openDocument(fullPath);
            }else{
                // A missing local file is first looked for in the download directory, and only
                // then offered for download.
                if(BookViewerActivity.fetchLocalDownload(fullPath)){ // try to found in DOWNLOAD directory
                    openDocument(fullPath);
                }else {
                    // From Android 10 on, these extensions are reported as not found instead of
                    // being downloaded again.
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {// it could't be accessed
                        if (m_histItem.filePath.endsWith(".docx") || m_histItem.filePath.endsWith(".docm") ||
                                m_histItem.filePath.endsWith(".odt") || m_histItem.filePath.endsWith(".sxw") ||
                                m_histItem.filePath.endsWith(".rar") || m_histItem.filePath.endsWith(".cbz") ||
                                m_histItem.filePath.endsWith(".cbr") || m_histItem.filePath.endsWith(".htmlz")) {
                            Toast.makeText(getActivity(), getString(R.string.str_notfound), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    String title = m_histItem.title;
                    askDownload( m_histItem.url, title, m_histItem.fileSize);   // It could be downloaded and accessed
                }
            }
        }
    }

    /**
     * Appends the size to the title when it is known; for example 500000 bytes is under 1 MiB and
     * shows as 488.3 KB, while 1536000 bytes shows as 1.5 MB. A size of 0 or less shows the bare
     * title.
     */
    protected void askDownload(String url, String title, int bytes) {
        if (bytes > 0){
            float size; String unit;
            if(bytes < 1024*1024){
                size = bytes / (1024.0f);
                unit = "KB";
            }else{
                size = bytes / (1024.0f*1024.0f);
                unit = "MB";
            }
            title += " (" + String.format("%.1f ", size) + unit + ")";
        }
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.str_downloadYesNo) + "\n" + title)
                .setNeutralButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The URL is trimmed before download, since a stray space or newline would
                        // make it invalid.
                        download(url.trim());
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Stops with a toast when there is no connection; otherwise the task saves into the app's data
     * path and reports back through onSuccessTask or onFailedTask.
     */
    protected void download(String url) {
        if(BookViewerActivity.checkConnectivity(getActivity()) == false){
            Toast.makeText(getActivity(), getString(R.string.str_disactive), Toast.LENGTH_SHORT).show();
            return;
        }

        DownloadTask downloader = new DownloadTask(getActivity(), this, true );

        String filePath = BookViewerActivity.getDataPath();
        downloader.execute(url, filePath);
    }

    /**
     * Reading position, document number and page direction come from the saved history entry for
     * m_histItem; without one, the offsets start at 0 and the direction falls back to the Settings
     * default.
     */
    protected void openDocument(String filePath) {
        String title = "";
        int pageOffset = 0;
        int dirOffset = 0;
        int pageDirection = Settings.getPageDirection(getActivity());
        if(m_histItem != null){
            History curHist = BookViewerActivity.getHistoryItem(m_histItem);
            pageOffset = (curHist == null) ? 0 : curHist.lastOffset;
            dirOffset = (curHist == null) ? 0 : curHist.docNum;
            pageDirection = (curHist == null) ? pageDirection : curHist.pageDirection;
            title = m_histItem.title;
        }

        // add history
        BookViewerActivity.addHistory(m_histItem);

        // The last opened book is stored in Settings before the viewer starts, so it can be
        // restored from there later.
        Settings.setLastFilePath(getActivity(), filePath);
        Settings.setLastTitle(getActivity(), title);
        Settings.setLastOffset(getActivity(), pageOffset);
        Settings.setLastDocNum(getActivity(), dirOffset);
        Settings.setLastPageDirection(getActivity(), pageDirection);

        // open the viewer
        BookViewerActivity.openViewer(filePath, pageOffset,dirOffset, m_histItem.title, getActivity() ,null,pageDirection);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void removeAll(){
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.str_remove_all_YesNo))
                .setNeutralButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        BookViewerActivity.removeAllBookshelf();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Refreshes both adapters because either one may be showing the shared list.
     */
    public void notifyDataSetInvalidated(){
        bookshelfListAdapter.notifyDataSetChanged();
        bookshelfAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the downloaded file only if it now exists on disk; m_histItem still holds the item
     * that started the download, so history and title refer to that book.
     */
    @Override
    public void onSuccessTask(String fileName) {
        // while download is succeeded ,open document
        if (new File(fileName).exists())
            openDocument(fileName);
        else
            Toast.makeText(getActivity(), getString(R.string.str_notfound), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFailedTask(String fileName) {
    }
}
