/*
 * Shows the shared BookViewerActivity.bookshelfList as either a cover grid or a list, depending on
 * the stored bookshelf style, and turns taps into either opening a book or toggling a selection.
 * Both adapters wrap the same list, and every selection, removal and move method branches on
 * bookshelfFragmentStyle to use the adapter that is on screen. m_selectCount is kept in step with
 * each History item's checked flag. It decides through SetVisibility which header bar shows, and
 * while it is above zero a plain tap toggles instead of opening. Opening goes through
 * openDocument, which restores the saved reading position, records history and settings, and then
 * starts the viewer. A missing file may be downloaded by a DownloadTask, whose callback returns to
 * onSuccessTask.
 */
package info.lantador.bookviewer.pro;

import android.app.AlertDialog;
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
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import java.io.File;

/**
 * Implements AsyncTaskCallback so that the DownloadTask started in download can hand the fetched
 * file back through onSuccessTask.
 */
public class BookshelfFragment extends Fragment implements AsyncTaskCallback
{
	/**
	 * Grid adapter, built in onCreateView over BookViewerActivity.bookshelfList, so it and
	 * bookshelfListAdapter hold the same History objects and the same checked flags.
	 */
	private BookshelfAdapter bookshelfAdapter = null;
	private BookshelfListAdapter bookshelfListAdapter = null;
	private LinearLayout headerBar;
	private LinearLayout headerBar2;
	private ImageView bookshelf1Button;
	private ImageView bookshelf2Button;
	private ImageView bookshelf3Button;
	private ImageView bookshelf4Button;
	private ImageButton deleteButton;
	private ImageButton moreButton;
	private ImageView listButton;
	private ImageButton closeButton;
	/**
	 * Static, so the last tapped or long-pressed item outlives this instance; openDocument and
	 * onSuccessTask read it for the title and the stored reading position.
	 */
	private static History m_histItem = null;
	/**
	 * Number of checked items: changed by one per toggle, raised by SelectAll, and set to zero by
	 * DeSelectAll, removal and move.
	 */
	private int m_selectCount = 0;
    private TextView selCountView;
	/**
	 * 0 shows the grid and 1 the list; reloaded from Settings in each onCreateView and flipped by
	 * listButton.
	 */
	private static int bookshelfFragmentStyle = 0;

	public BookshelfFragment() {
	}

	public static BookshelfFragment newInstance() {
		BookshelfFragment fragment = new BookshelfFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no parent container there is nothing to attach to, so no view is built.
		if(container == null){
			return null;
		}
		// Both adapters are built every time, although only the one for the current style is
		// attached to a view.
		bookshelfAdapter = new BookshelfAdapter( getContext(), R.layout.bookshelf_item, BookViewerActivity.bookshelfList );
		bookshelfListAdapter = new BookshelfListAdapter( getContext(), R.layout.books_row, BookViewerActivity.bookshelfList );

		View rootView;
		// The style is read before inflating because it picks the layout here and the adapter that
		// every later method uses.
		bookshelfFragmentStyle = Settings.getBookShelfStyle(getActivity());
		if( bookshelfFragmentStyle == 1 ){
			rootView = inflater.inflate(R.layout.bookshelf_list, container, false);
			final ListView listView = rootView.findViewById(R.id.bookList);
			listView.setFastScrollEnabled(true);
			listView.setAdapter( bookshelfListAdapter );
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					showBook( v, position );
				}
			});
			
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> av, View v, int position, long id) {
					// A long press toggles selection whether or not selection mode is active;
					// returning true consumes the event so no click follows.
					enterEditMode( v, position );
					return true;
				}
			});
		}
		else{
			rootView = inflater.inflate(R.layout.bookshelf, container, false);
			final GridView gridView = rootView.findViewById(R.id.gridview);
			gridView.setAdapter( bookshelfAdapter );
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					showBook( v, position );
				}
			});

			gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> av, View v, int position, long id) {
					enterEditMode( v, position );
					return true;
				}
			});
		}

		listButton = rootView.findViewById(R.id.listButton);
		// The button shows the icon of the style it switches to: the grid icon while in list
		// style, the list icon otherwise.
		if( bookshelfFragmentStyle == 1 ){
			listButton.setImageDrawable(getResources().getDrawable(R.drawable.action_grid));
		}
		else{
			listButton.setImageDrawable(getResources().getDrawable(R.drawable.action_list));
		}
		listButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips 0 to 1 or 1 to 0 and saves the result, so any later onCreateView reads the
				// new style back from Settings.
				bookshelfFragmentStyle = (bookshelfFragmentStyle == 0) ? 1 : 0;
				Settings.setBookShelfStyle(getActivity(), bookshelfFragmentStyle);
				BookViewerActivity.updateBookshelf();
			}
		});
		
		headerBar = rootView.findViewById(R.id.headerBar);
		headerBar2 = rootView.findViewById(R.id.headerBar2);
        selCountView = rootView.findViewById(R.id.select_count);
		// Run as soon as the bars are found, so that the bars match m_selectCount before the first
		// draw.
		SetVisibility();
		
		bookshelf1Button = rootView.findViewById(R.id.bookshelf1);
		bookshelf2Button = rootView.findViewById(R.id.bookshelf2);
		bookshelf3Button = rootView.findViewById(R.id.bookshelf3);
		bookshelf4Button = rootView.findViewById(R.id.bookshelf4);
        // The four shelf switches are wired only when isFreeVersion() returns false; otherwise
        // they are hidden but keep their layout space, since INVISIBLE is used rather than GONE.
        if( !BookViewerActivity.isFreeVersion() ){
			selectBookshelfButton();
		
			bookshelf1Button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Shelf indices run from 0 to 3; after switching, the icons are refreshed so
					// that the chosen shelf shows its selected drawable.
					BookViewerActivity.changeBookshelf(getActivity(), 0);
					selectBookshelfButton();
				}
			});
		
			bookshelf2Button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					BookViewerActivity.changeBookshelf(getActivity(), 1);
					selectBookshelfButton();
				}
			});

			bookshelf3Button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					BookViewerActivity.changeBookshelf(getActivity(), 2);
					selectBookshelfButton();
				}
			});

			bookshelf4Button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					BookViewerActivity.changeBookshelf(getActivity(), 3);
					selectBookshelfButton();
				}
			});
		}
		else{
			bookshelf1Button.setVisibility(View.INVISIBLE);
			bookshelf2Button.setVisibility(View.INVISIBLE);
			bookshelf3Button.setVisibility(View.INVISIBLE);
			bookshelf4Button.setVisibility(View.INVISIBLE);
		}
		
		deleteButton = rootView.findViewById(R.id.deleteButton);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				removeBookshelfItems();
			}
		});

		moreButton = rootView.findViewById(R.id.moreButton2);
		moreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ShowPopup(v);
			}
		});
		
		closeButton = rootView.findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DeSelectAll();
			}
		});
		
		return rootView;
	}

	/**
	 * Toggles the checked flag of the item at position in the adapter for the current style, moves
	 * m_selectCount by one, lets that adapter restyle the row view v, and swaps the header bars.
	 * For example, with two items checked, long-pressing a third makes the count 3 and shows "3";
	 * long-pressing a checked one instead drops the count to 1. The count text is rewritten only
	 * while above zero, because at zero SetVisibility hides the selection bar.
	 */
	private void enterEditMode( View v, int position )
	{
        boolean isChecked;
        isChecked = false;
		if( bookshelfFragmentStyle == 1 ) {
            History hi = (History)bookshelfListAdapter.getItem(position);
            isChecked = hi.getChecked();
			m_histItem = (History)bookshelfListAdapter.getItem(position);
		}
		else {
            History hi = (History)bookshelfAdapter.getItem(position);
            isChecked = hi.getChecked();
			m_histItem = (History)bookshelfAdapter.getItem(position);
		}
		if( !isChecked ){
			m_histItem.setChecked( true );
			m_selectCount++;
		}
		else{
			m_histItem.setChecked( false );
			m_selectCount--;
		}
		if( bookshelfFragmentStyle == 1 ) {
			bookshelfListAdapter.SetChecked(position, v, !isChecked );
		}
		else{
			bookshelfAdapter.SetChecked(position, v, !isChecked );
		}
		SetVisibility();
		if( m_selectCount > 0 ) {
			selCountView.setText(String.format("%d", m_selectCount));
		}
	}
	
	/**
	 * Checks every unchecked item and counts only those, so no item is counted twice: with 5 items
	 * and 2 already checked, the count rises by 3 to 5. notifyDataSetInvalidated makes every row
	 * redraw with its new state.
	 */
	private void SelectAll()
	{
		if( bookshelfFragmentStyle == 1 ) {
			for( int i = 0; i < bookshelfListAdapter.getCount(); i++ ){
				History hi = (History)bookshelfListAdapter.getItem(i);
				if( hi.getChecked() == false ){
					hi.setChecked( true );
					m_selectCount++;
				}
			}
			bookshelfListAdapter.notifyDataSetInvalidated();
		}
		else{
			for( int i = 0; i < bookshelfAdapter.getCount(); i++ ){
				History hi = (History)bookshelfAdapter.getItem(i);
				if( hi.getChecked() == false ){
					hi.setChecked( true );
					m_selectCount++;
				}
			}
			bookshelfAdapter.notifyDataSetInvalidated();
		}
		SetVisibility();
		selCountView.setText( String.format( "%d", m_selectCount ) );
	}
	
	/**
	 * Clears every checked flag in the adapter on screen, then sets the count straight to zero
	 * rather than counting down, and SetVisibility brings back the normal header.
	 */
	private void DeSelectAll()
	{
		if( bookshelfFragmentStyle == 1 ) {
			for( int i = 0; i < bookshelfListAdapter.getCount(); i++ ){
				History hi = (History)bookshelfListAdapter.getItem(i);
				if( hi.getChecked() == true )
					hi.setChecked( false );
			}
			bookshelfListAdapter.notifyDataSetInvalidated();
		}
		else{
			for( int i = 0; i < bookshelfAdapter.getCount(); i++ ){
				History hi = (History)bookshelfAdapter.getItem(i);
				if( hi.getChecked() == true )
					hi.setChecked( false );
			}
			bookshelfAdapter.notifyDataSetInvalidated();
		}
		m_selectCount = 0;
		SetVisibility();
	}
	
	/**
	 * Item id for select-all; the other menu ids are declared further down.
	 */
	private static final int MENU_SELECTALL = 1009;

	/**
	 * Builds the selection menu each time it opens. Move entries are added only when
	 * isFreeVersion() returns false, and the entry for the current shelf is skipped, so menuCount
	 * numbers the remaining entries in order. For example, on shelf index 1, the entries for
	 * shelves 0, 2 and 3 get orders 2, 3 and 4. The click handler maps each id to its action and
	 * returns false.
	 */
	private void ShowPopup(View v) {
		PopupMenu popup = new PopupMenu(getActivity(), v);
		Menu submenu = popup.getMenu();
		submenu.add( 0, MENU_SELECTALL, 0, getString(R.string.str_selectall));
		submenu.add( 0, MENU_REMOVE_ITEM, 1, getString(R.string.str_remove_item));
        if(!BookViewerActivity.isFreeVersion()) {
			final int curBook = Settings.getCurBookShelf(getActivity());
			int menuCount = 2;
			if (curBook != 0) submenu.add(0, MENU_MOVE_ITEM1, menuCount++, getString(R.string.str_move_item1));
			if (curBook != 1) submenu.add(0, MENU_MOVE_ITEM2, menuCount++, getString(R.string.str_move_item2));
			if (curBook != 2) submenu.add(0, MENU_MOVE_ITEM3, menuCount++, getString(R.string.str_move_item3));
			if (curBook != 3) submenu.add(0, MENU_MOVE_ITEM4, menuCount++, getString(R.string.str_move_item4));
		}
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case MENU_SELECTALL:
					SelectAll();
					break;
				case MENU_REMOVE_ITEM:
					removeBookshelfItems();
					break;
                case MENU_MOVE_ITEM1:
                    moveBookshelfItems(0);
                    break;
                case MENU_MOVE_ITEM2:
                    moveBookshelfItems(1);
                    break;
                case MENU_MOVE_ITEM3:
                    moveBookshelfItems(2);
                    break;
                case MENU_MOVE_ITEM4:
                    moveBookshelfItems(3);
                    break;
				default:
					break;
				}
				return false;
			}
		});

		popup.show();
	}
	
	/**
	 * Removes every checked item by its index in BookViewerActivity.bookshelfList. The loop walks
	 * from the last index down, so a removal never shifts indices still to be visited: with items
	 * 1 and 3 checked, 3 goes first and 1 keeps its place. The count is then zeroed and the normal
	 * header restored.
	 */
	private void removeBookshelfItems()
	{
		if( bookshelfFragmentStyle == 1 ) {
			for (int i = bookshelfListAdapter.getCount() - 1; i >= 0; i--) {
				History hi = (History) bookshelfListAdapter.getItem(i);
				boolean isChecked = hi.getChecked();
				if (isChecked ) {
					BookViewerActivity.removeBookshelf(i);
				}
			}
			bookshelfListAdapter.notifyDataSetInvalidated();
		}
		else{
			for( int i = bookshelfAdapter.getCount() - 1; i >= 0; i-- ){
				History hi = (History)bookshelfAdapter.getItem(i);
				boolean isChecked = hi.getChecked();
				if( isChecked ) {
					BookViewerActivity.removeBookshelf(i);
				}
			}
			bookshelfAdapter.notifyDataSetInvalidated();
		}
		m_selectCount = 0;
		SetVisibility();
	}

    /**
     * Moves each checked item to shelf curShelf (0 to 3) through BookViewerActivity.moveBookshelf,
     * walking from the end as removeBookshelfItems does. Each moved item's checked flag is cleared
     * on the History object read here, and the count is zeroed.
     */
    private void moveBookshelfItems( int curShelf )
    {
		if( bookshelfFragmentStyle == 1 ) {
			for (int i = bookshelfListAdapter.getCount() - 1; i >= 0; i--) {
				History hi = (History) bookshelfListAdapter.getItem(i);
				boolean isChecked = hi.getChecked();
				if (isChecked) {
					BookViewerActivity.moveBookshelf(i, curShelf);
					hi.setChecked(false);
				}
			}
			bookshelfListAdapter.notifyDataSetInvalidated();
		}
		else {
			for (int i = bookshelfAdapter.getCount() - 1; i >= 0; i--) {
				History hi = (History) bookshelfAdapter.getItem(i);
				boolean isChecked = hi.getChecked();
				if (isChecked) {
					BookViewerActivity.moveBookshelf(i, curShelf);
					hi.setChecked(false);
				}
			}
			bookshelfAdapter.notifyDataSetInvalidated();
		}
		m_selectCount = 0;
		SetVisibility();
    }

	/**
	 * Shows exactly one of the two header bars: headerBar2 while anything is selected, headerBar
	 * otherwise. The hidden bar stays INVISIBLE, so it still takes its layout space.
	 */
	private void SetVisibility()
	{
		if( m_selectCount > 0 ) {
			headerBar.setVisibility(View.INVISIBLE);
			headerBar2.setVisibility(View.VISIBLE);
		}
		else{
			headerBar.setVisibility(View.VISIBLE);
			headerBar2.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Returns early while any of the four buttons is null, as before onCreateView has run.
	 * Otherwise it reads the current shelf index from Settings, gives that button its _select
	 * drawable, and gives the others their plain one.
	 */
	public void selectBookshelfButton()
	{
		if(bookshelf1Button == null || bookshelf2Button == null || bookshelf3Button == null || bookshelf4Button == null) return;
		int curPosBookshelf = Settings.getCurBookShelf(getActivity());
		bookshelf1Button.setImageDrawable(getResources().getDrawable(((curPosBookshelf == 0) ? R.drawable.ic_looks_1_select:R.drawable.ic_looks_1)));			
		bookshelf2Button.setImageDrawable(getResources().getDrawable(((curPosBookshelf == 1) ? R.drawable.ic_looks_2_select:R.drawable.ic_looks_2)));			
		bookshelf3Button.setImageDrawable(getResources().getDrawable(((curPosBookshelf == 2) ? R.drawable.ic_looks_3_select:R.drawable.ic_looks_3)));			
		bookshelf4Button.setImageDrawable(getResources().getDrawable(((curPosBookshelf == 3) ? R.drawable.ic_looks_4_select:R.drawable.ic_looks_4)));			
	}
	
	/**
	 * Handles a plain tap. While anything is selected, it toggles the item exactly as
	 * enterEditMode does. Otherwise it opens the item by type: type 1 leads to a directory change
	 * or FilerActivitySAF, type 2 to showAuthor, and anything else is treated as a document.
	 * Ordinary paths open if the file exists or if fetchLocalDownload can supply it; failing that,
	 * the user is offered a download from the item's url. On Android Q and later, a missing file
	 * of the listed word-processor, archive or HTMLZ types gets only a not-found toast.
	 */
	private void showBook( View v, int position)
	{
		if( m_selectCount > 0 ) {
            boolean isChecked = false;
			if( bookshelfFragmentStyle == 1 ) {
                History hi = (History)bookshelfListAdapter.getItem(position);
                isChecked = hi.getChecked();
				m_histItem = (History) bookshelfListAdapter.getItem(position);
            }
			else {
                History hi = (History)bookshelfAdapter.getItem(position);
                isChecked = hi.getChecked();
                m_histItem = (History) bookshelfAdapter.getItem(position);
            }
			if( isChecked == false ){
				m_histItem.setChecked(true);
				m_selectCount++;
			}
			else{
				m_histItem.setChecked(false);
				m_selectCount--;
			}
			if( bookshelfFragmentStyle == 1 ) {
				bookshelfListAdapter.SetChecked(position, v, !isChecked );
			}
			else{
				bookshelfAdapter.SetChecked(position, v, !isChecked );
			}

			SetVisibility();
			if( m_selectCount > 0 ) {
				selCountView.setText(String.format("%d", m_selectCount));
			}
		}
		else {
			String fullPath = null;

			m_histItem = (History) bookshelfAdapter.getItem(position);
			fullPath = BookViewerActivity.getAbsolutePath(m_histItem.filePath);
			if (m_histItem.type == 1) {
				// Below Android Q, the resolved path is opened only if it exists on disk; from Q
				// on, FilerActivitySAF receives the stored, unresolved filePath.
				if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q ) {
					if( new File(fullPath).exists() ) {
						BookViewerActivity.changeDirectory(fullPath);
					}
				}
				else{
                    Intent intent = new Intent(getActivity(), FilerActivitySAF.class);
                    intent.putExtra("filename", m_histItem.filePath);
                    getActivity().startActivity(intent);
                }
			} else if (m_histItem.type == 2) {
				BookViewerActivity.showAuthor(m_histItem);
			} else if (m_histItem.filePath.startsWith("content:")) {
				// these formats are copied out of the content provider before opening
				if( m_histItem.filePath.endsWith(".docx") || m_histItem.filePath.endsWith(".docm") || m_histItem.filePath.endsWith(".odt") || m_histItem.filePath.endsWith(".sxw") ||
						m_histItem.filePath.endsWith(".doc") || m_histItem.filePath.endsWith(".zip") || m_histItem.filePath.endsWith(".rar") || m_histItem.filePath.endsWith(".cbz") || m_histItem.filePath.endsWith(".cbr") || m_histItem.filePath.endsWith(".htmlz") ||
						m_histItem.filePath.endsWith(".epub") || m_histItem.filePath.endsWith(".epub2") || m_histItem.filePath.endsWith(".epub3")) {
					// The stored fileSize goes along to fetchFromContentProvider; getRelativePath
					// turns the returned path into the relative form that getAbsolutePath resolves
					// for local entries.
					String fetchedPath = BookViewerActivity.fetchFromContentProvider(Uri.parse(m_histItem.filePath), m_histItem.fileSize);
					String relativePath = BookViewerActivity.getRelativePath(fetchedPath);
					// The new entry copies every field of the old one except filePath.
					History newItem = new History( m_histItem.bookid, m_histItem.title, m_histItem.lastname, m_histItem.firstname, relativePath, m_histItem.url, m_histItem.lastOffset, m_histItem.fileSize, m_histItem.lastReading, m_histItem.docNum, m_histItem.pageDirection, m_histItem.cover, m_histItem.progress, m_histItem.type );
					// m_histItem is switched before openDocument, so the history lookup and the
					// title use the new entry.
					m_histItem = newItem;
					openDocument(fetchedPath);
					// Replacing the shelf entry after opening means its filePath no longer starts
					// with "content:", so the next tap takes the local-file branch.
					BookViewerActivity.replaceBookshelf(position, newItem);
				}
				else{
					openDocument(m_histItem.filePath);
				}
			} else {
				if (new File(fullPath).exists()) {
					openDocument(fullPath);
				} else if (BookViewerActivity.fetchLocalDownload(fullPath)) {
					openDocument(fullPath);
				} else if (( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q ) && (m_histItem.filePath.endsWith(".docx") || m_histItem.filePath.endsWith(".docm") || m_histItem.filePath.endsWith(".odt") || m_histItem.filePath.endsWith(".sxw") ||
						m_histItem.filePath.endsWith(".rar") || m_histItem.filePath.endsWith(".cbz") || m_histItem.filePath.endsWith(".cbr") || m_histItem.filePath.endsWith(".htmlz"))) {
					Toast.makeText(getActivity(), getString(R.string.str_notfound), Toast.LENGTH_SHORT).show();
				} else {
					String title = m_histItem.title;
					askDownload(m_histItem.url, title);
				}
			}
		}
	}
	
	/**
	 * Only the neutral YES button starts download, with surrounding whitespace trimmed from the
	 * url; No just dismisses the dialog.
	 */
	protected void askDownload(final String url, String title) {
		new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.str_downloadYesNo) + "\n" + title).setNeutralButton("YES", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				download(url.trim());
			}
		}).setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).show();
	}

	
	/**
	 * Passes the url and BookViewerActivity.getDataPath() as the task's two arguments, with this
	 * fragment as the callback; without connectivity it only shows a toast.
	 */
	protected void download(String url) {
		if( BookViewerActivity.checkConnectivity(getActivity()) == true ) {
			DownloadTask downloadTask = new DownloadTask(getActivity(), this, true);
			downloadTask.execute(new String[]{url, BookViewerActivity.getDataPath()});
		}
		else{
			Toast.makeText(getActivity(), getString(R.string.str_disactive), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Restores the reading position from the history record that matches m_histItem, if there is
	 * one, and falls back to offset 0, document 0 and the page direction from Settings. For
	 * example, a record holding offset 1200 and docNum 2 reopens there. It records the item in
	 * history, saves the path, title, offset, document number and direction as the last-opened
	 * values, and then starts the viewer. m_histItem must be set before this is called, since the
	 * viewer call reads its title.
	 */
	protected void openDocument(String path) {
		int offset = 0;
		int docNum = 0;
		int pageDirection = Settings.getPageDirection(getActivity());

		String title = "";
		if (m_histItem != null) {
			History oldItem = BookViewerActivity.getHistoryItem(m_histItem);
			offset = (oldItem != null) ? oldItem.lastOffset : 0;
			docNum = (oldItem != null) ? oldItem.docNum : 0;
			pageDirection = (oldItem != null) ? oldItem.pageDirection : pageDirection;
			title = m_histItem.title;
		}
		BookViewerActivity.addHistory(m_histItem);
		Settings.setLastFilePath(getActivity(), path);
		Settings.setLastTitle(getActivity(), title);
		Settings.setLastOffset(getActivity(), offset);
		Settings.setLastDocNum(getActivity(), docNum);
		Settings.setLastPageDirection(getActivity(), pageDirection);
		BookViewerActivity.openViewer(path, offset, docNum, m_histItem.title, getActivity(), null, pageDirection);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
	
	private void removeAll()
	{
	    new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.str_remove_all_YesNo)).setNeutralButton("YES", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	BookViewerActivity.removeAllBookshelf();
	        }
	    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	dialog.cancel();
	        }
	    }).show();
	}

	/**
	 * Invalidates both adapters, since they share the bookshelf list and either one may back the
	 * visible view.
	 */
	public void notifyDataSetInvalidated()
	{
		bookshelfListAdapter.notifyDataSetInvalidated();
		bookshelfAdapter.notifyDataSetInvalidated();
	}
	
	/**
	 * Menu ids used by ShowPopup; MENU_MOVE_ITEM1 to MENU_MOVE_ITEM4 map to shelf indices 0 to 3.
	 */
	private static final int MENU_REMOVE_ITEM = 1001;
	private static final int MENU_MOVE_ITEM1 = 1003;
	private static final int MENU_MOVE_ITEM2 = 1004;
	private static final int MENU_MOVE_ITEM3 = 1005;
	private static final int MENU_MOVE_ITEM4 = 1006;

	/**
	 * Receives the downloaded file's path and opens it only if the file exists; otherwise it shows
	 * the not-found toast. Opening reads m_histItem, which still holds the item chosen in showBook
	 * before the download was offered.
	 */
	@Override
    public void onSuccessTask( String fullPath )
	{
		if (new File(fullPath).exists()) {
			openDocument(fullPath);
        }
		else{
			Toast.makeText(getActivity(), getString(R.string.str_notfound), Toast.LENGTH_SHORT).show();
		}
	}

    @Override
	public void onFailedTask( String url ){
	}
}
