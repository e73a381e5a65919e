/*
 * Shows the reading history held in BookViewerActivity's static historyAdapter, and lets the user
 * open, download, remove or copy entries to the bookshelf. A tap opens an entry when nothing is
 * selected. A long press, or a tap while anything is selected, toggles the entry's check mark, and
 * m_selectCount follows these toggles so SetVisibility can show or hide the selection bar. Check
 * marks are stored on the History objects themselves, so the select-all, deselect, remove and
 * bookshelf actions scan the adapter for them. When the file is missing, the user is asked to
 * download it; this fragment is the DownloadTask callback, and onSuccessTask opens the result.
 */
package info.lantador.bookviewer.pro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;

/**
 * Fragment showing the reading history list, with multi-selection
 * for removing entries or adding them to the bookshelf.
 */
public class HistoryFragment extends Fragment
	implements AsyncTaskCallback
{
	/**
	 * Count of checked entries. Each toggle and bulk action keeps it in step with the check marks,
	 * and it drives SetVisibility and the extra popup items.
	 */
	private int m_selectCount = 0;

	private ListView bookListView;
	private ImageButton deleteButton;
	private ImageButton closeButton;
	private ImageButton moreButton;
	private LinearLayout headerBar2;
	private TextView selCountView;
	/**
	 * Static, so the entry tapped last is shared across instances; openDocument reads its title,
	 * offset, document number and page direction, also after a download completes.
	 */
	private static History histItem;

	private View contentView;

	public static HistoryFragment newInstance() {
		return new HistoryFragment();
	}

	public HistoryFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(
		LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		// Without a parent container no view is built.
		if (container == null) {
			return null;
		}
		View v = inflater.inflate(R.layout.historylist, container, false);

		Toolbar toolbar = (Toolbar)v.findViewById(R.id.toolbar);
		((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
		// Only under HistoryActivity does this toolbar serve as a visible action bar with the
		// primary-dark status bar colour; under any other host the action bar is hidden.
		if(getActivity().getLocalClassName().compareTo("HistoryActivity") == 0 ){
			int color = getResources().getColor(R.color.colorPrimaryDark);
			((AppCompatActivity)getActivity()).getWindow().setStatusBarColor(color);
		}
		else {
			((AppCompatActivity) getActivity()).getSupportActionBar().hide();
		}

		headerBar2 = (LinearLayout)v.findViewById(R.id.headerBar2);
		selCountView = (TextView)v.findViewById(R.id.select_count);

		bookListView = (ListView)v.findViewById(R.id.historyList);
		bookListView.setFastScrollEnabled(true);
		bookListView.setAdapter(BookViewerActivity.historyAdapter);
		contentView = v.findViewById(R.id.content);

		// The status bar inset is applied only on API 35 and above.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM ){
			optimizeEdgeToEdge();
		}

		bookListView.setOnItemLongClickListener(
			new AdapterView.OnItemLongClickListener(){
				@Override
				public boolean onItemLongClick(
					AdapterView<?> parent, View view,
					int position, long id) {
					// A long press toggles even when nothing is selected, so it is how selection
					// mode starts.
					histItem = (History)BookViewerActivity.historyAdapter.getItem(position);
					boolean isChecked = histItem.getChecked();
					histItem.setChecked(!isChecked);
					// For example, with 2 checked and this one already checked, the count drops to
					// 1; at zero the label is left alone because SetVisibility hides it.
					m_selectCount = isChecked ? --m_selectCount : ++m_selectCount;
					BookViewerActivity.historyAdapter.SetChecked(position, view, !isChecked);
					SetVisibility();
					if (m_selectCount > 0) {
						selCountView.setText(
							String.format("%d", m_selectCount));
					}
					// Returning true consumes the press, so no ordinary click follows it.
					return true;
				}
			}
		);

		bookListView.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(
					AdapterView<?> parent, View view,
					int position, long id) {
					histItem = (History)BookViewerActivity.historyAdapter.getItem(position);
					// While any entry is checked, a tap toggles the check mark instead of opening
					// the entry.
					if( m_selectCount > 0 ){
						boolean isChecked = histItem.getChecked();
						histItem.setChecked(!isChecked);
						m_selectCount = isChecked ? --m_selectCount : ++m_selectCount;
						BookViewerActivity.historyAdapter.SetChecked(position, view, !isChecked);
						SetVisibility();
						if (m_selectCount > 0) {
							selCountView.setText(
								String.format("%d", m_selectCount));
						}
					}
					else {
						// Content URIs are passed on as they are, with no local file check.
						if (histItem.filePath.startsWith("content:")) {
							openDocument(histItem.filePath);
							return;
						}
						// Tries the existing local file first, then fetchLocalDownload, and only
						// then offers a download; with no recorded URL the tap does nothing.
						String filePath = BookViewerActivity.getAbsolutePath(histItem.filePath);
						File file = new File(filePath);
						if (file.exists()) {
							openDocument(filePath);
						}
						else if (BookViewerActivity.fetchLocalDownload(filePath)) {
							openDocument(filePath);
						}
						else {
							String title = histItem.title;
							String url = histItem.url;
							if( url != null && url.length() > 0 )
								askDownload(url, title, histItem.fileSize);
						}
					}
				}
			});

		deleteButton = (ImageButton)v.findViewById(R.id.deleteButton);
		deleteButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					removeHistories();
				}
			});

		moreButton = (ImageButton)v.findViewById(R.id.moreButton2);
		moreButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					ShowPopup(v);
				}
			});

		closeButton = (ImageButton)v.findViewById(R.id.closeButton);
		closeButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					DeSelectAll();
				}
			});

		// The check marks outlast a recreated fragment, so the count starts from them.
		m_selectCount = GetCheckedHistoryList().size();
		selCountView.setText(String.format("%d", m_selectCount));
		SetVisibility();
		return v;
	}

	/**
	 * Sizes the statusbar_area placeholder to the top system-bar inset and returns CONSUMED so
	 * child views do not apply the insets again.
	 */
	private void optimizeEdgeToEdge(){
		ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			LinearLayout statusbar_area = (LinearLayout) contentView.findViewById(R.id.statusbar_area);
			// height
			ViewGroup.LayoutParams params = statusbar_area.getLayoutParams();
			params.height = insets.top;  // adjust height to be the same as the status bar
			statusbar_area.setLayoutParams(params);
			// consume the insets
			return WindowInsetsCompat.CONSUMED;
		});
	}

	private void ShowPopup(View anchorView) {
		androidx.appcompat.widget.PopupMenu popup =
			new androidx.appcompat.widget.PopupMenu(getActivity(), anchorView);
		Menu menu = popup.getMenu();
		// Select all is always offered, while remove and add-to-bookshelf appear only with at
		// least one check; the IDs must match the switch below.
		menu.add(0, 3009, 0, getString(R.string.str_selectall));
		if (m_selectCount > 0) {
			menu.add(0, 3001, 1, getString(R.string.str_remove_item));
			menu.add(0, 3002, 2, getString(R.string.str_add_bookshelf));
		}

		popup.setOnMenuItemClickListener(
			new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					switch (item.getItemId()) {
						case 3009:
							SelectAll();
							break;
						case 3001:
							removeHistories();
							break;
						case 3002:
							AddBookMark();
							break;
					}
					return false;
				}
			});
		popup.show();
	}

	private void removeHistories() {
		// Walks backwards so that a removal at i leaves the lower indices, not yet visited, in
		// place.
		for (int i = BookViewerActivity.historyAdapter.getCount() - 1; i >= 0; i--) {
			History item = (History)BookViewerActivity.historyAdapter.getItem(i);
			boolean isChecked = item.getChecked();
			if (isChecked) {
				BookViewerActivity.removeHistory(i);
			}
		}
		BookViewerActivity.historyAdapter.notifyDataSetInvalidated();
		// Every checked entry was removed, so the count resets without a recount.
		m_selectCount = 0;
		SetVisibility();
	}

	private void AddBookMark() {
		for (History item : GetCheckedHistoryList()) {
			// Each copy keeps the id, title, author names, path, URL and size, with the remaining
			// numeric arguments zero; DeSelectAll then clears the checks.
			BookViewerActivity.addBookshelf(
				new History(item.bookid, item.title, item.lastname,
					item.firstname, item.filePath, item.url,
					0, item.fileSize, 0L,
					0, 0, 0, 0, 0));
		}
		DeSelectAll();
	}

	private ArrayList<History> GetCheckedHistoryList() {
		ArrayList<History> checkedItems = new ArrayList<History>();
		for (int i = 0; i < BookViewerActivity.historyAdapter.getCount(); i++) {
			History item = (History)BookViewerActivity.historyAdapter.getItem(i);
			if (item.getChecked()) {
				checkedItems.add(item);
			}
		}
		return checkedItems;
	}

	private void SelectAll() {
		// Only entries that were unchecked add to the count, so with 3 of 10 checked the count
		// rises by 7 to 10.
		for (int i = 0; i < BookViewerActivity.historyAdapter.getCount(); i++) {
			History item = (History)BookViewerActivity.historyAdapter.getItem(i);
			if (!item.getChecked()) {
				item.setChecked(true);
				m_selectCount++;
			}
		}
		// Invalidating makes the list redraw its rows, so the new check marks appear.
		BookViewerActivity.historyAdapter.notifyDataSetInvalidated();
		SetVisibility();
		selCountView.setText(String.format("%d", m_selectCount));
	}

	private void DeSelectAll() {
		for (int i = 0; i < BookViewerActivity.historyAdapter.getCount(); i++) {
			History item = (History)BookViewerActivity.historyAdapter.getItem(i);
			if (item.getChecked()) {
				item.setChecked(false);
			}
		}
		BookViewerActivity.historyAdapter.notifyDataSetInvalidated();
		m_selectCount = 0;
		SetVisibility();
	}

	/**
	 * The close button, delete button and count appear only while the count is positive; INVISIBLE
	 * keeps their layout space.
	 */
	private void SetVisibility() {
		if (m_selectCount > 0) {
			closeButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.VISIBLE);
			selCountView.setVisibility(View.VISIBLE);
		}
		else {
			closeButton.setVisibility(View.INVISIBLE);
			deleteButton.setVisibility(View.INVISIBLE);
			selCountView.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * A size above zero is appended to the title: below 1048576 bytes it is shown in KB, otherwise
	 * in MB, so 524288 gives "512.0 KB" and 3145728 gives "3.0 MB".
	 */
	protected void askDownload(final String url, String title, int size) {
		if( size > 0 ){
			float mbSize;
			String unit;
			if( size < 1048576 ){
				mbSize = (float)size / 1024.0f;
				unit = "KB";
			}
			else {
				mbSize = (float)size / 1048576.0f;
				unit = "MB";
			}
			title += " (" + String.format("%.1f ",mbSize)+unit+")";
		}
		new AlertDialog.Builder(getActivity())
			.setMessage(getString(R.string.str_downloadYesNo) +
				"\n"+title)
			.setNeutralButton( "YES",
				new DialogInterface.OnClickListener() {
					public void onClick(
						DialogInterface dialog, int which) {
						// The URL is trimmed before the download starts.
						download(url.trim());
					}
				})
			.setNegativeButton( "No",
				new DialogInterface.OnClickListener() {
					public void onClick(
						DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
			.show();
	}
	protected void download(String url) {
		// Without connectivity no task starts and only a toast is shown; otherwise the task gets
		// the URL and the data path, with this fragment as its callback.
		boolean isNetworkOn = BookViewerActivity.checkConnectivity(getActivity());
		if( isNetworkOn ){
			new DownloadTask(getActivity(),
				this, true).execute(url,
				BookViewerActivity.getDataPath());
		}
		else {
			Toast.makeText(getActivity(), getString(R.string.str_disactive),
				Toast.LENGTH_SHORT).show();
		}
	}

	protected void openDocument(String filePath) {
		// Nothing can be opened without a remembered entry, since its reading position comes from
		// histItem.
		if( histItem == null )
			return;
		// Stores the path, title, offset, document number and page direction as the last document
		// in Settings, then opens the viewer with the same values.
		Settings.setLastFilePath(getActivity(), filePath);
		Settings.setLastTitle(getActivity(), histItem.title);
		Settings.setLastOffset(getActivity(), histItem.lastOffset);
		Settings.setLastDocNum(getActivity(), histItem.docNum);
		Settings.setLastPageDirection(getActivity(), histItem.pageDirection);
		BookViewerActivity.openViewer(
			filePath, histItem.lastOffset,
			histItem.docNum, histItem.title,
			getActivity(),
			null,
			histItem.pageDirection);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onSuccessTask(String filePath) {
		// The downloaded path is checked on disk before it is opened with the position saved in
		// histItem; if it is absent, a not-found toast is shown.
		File file = new File(filePath);
		if( file.exists() )
			openDocument(filePath);
		else
			Toast.makeText(getActivity(), getString(R.string.str_notfound),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onFailedTask(String title) {
	}
}
