/*
 * Shows three tabs (index, search results and bookmarks) and returns the tapped entry to its
 * caller as an activity result. onCreate reads the starting tab, MIME type and search word from
 * the intent extras, builds the tabs, and binds each list view to an adapter over a list taken
 * from EPubHelper or LineManager (index), LineManager (matches) or FragmentPagerSupport
 * (bookmarks). Tapping any row sets RESULT_OK with the entry's offset, document number, id, row
 * position and current tab, then finishes. A floating button opens a popup that clears the current
 * tab's list or shares its titles as plain text, and a context menu removes single bookmarks.
 */
package info.lantador.bookviewer.pro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BookmarkActivity extends AppCompatActivity {

	/**
	 * Item IDs for the floating button's popup menu, handled in ShowPopup.
	 */
	private static final int MENUID_CLEAR = 1;
	private static final int MENUID_SHARE = 2;
	/**
	 * IDs in the inclusive range BASE to MAX count as this screen's context items in
	 * onContextItemSelected; only REMOVE is ever added to the menu.
	 */
	public static final int CONTEXT_MENUID_BASE = 4000;
	public static final int CONTEXT_MENUID_REMOVE = 4001;
	public static final int CONTEXT_MENUID_REMOVE_ALL = 4002;
	public static final int CONTEXT_MENUID_MAX = 4099;

	/**
	 * Match the order in which onCreate adds the tabs, so they can be compared with
	 * getCurrentTab() and setCurrentTab().
	 */
	public static final int TAB_INDEX_MENU = 0;
	public static final int TAB_INDEX_SEARCH = 1;
	public static final int TAB_INDEX_BOOKMARK = 2;
	/**
	 * Extra keys used both for the launching intent and for the result intent built in the row
	 * click listener.
	 */
	static public final String INTENT_POSITION = "position";
	static public final String INTENT_OFFSET = "offset";
	static public final String INTENT_DOCNUM = "docnum";
	static public final String INTENT_ID = "id";
	static public final String INTENT_TABINDEX = "tab_index";
	static public final String INTENT_MIMETYPE = "mimeType";
	static public final String INTENT_SEARCH_WORD = "search_word";

	private EditText mEditText;
	private Button	mSearchButton;

	private ListView mSearchListView;
	private ListView mIndexListView;
	private ListView mBMListView;
	private TabHost mTabs;

	private BookMarkAdapter	mIndexAdapter;
	private BookMarkAdapter mSearchAdapter;
	private BookMarkAdapter mBMAdapter;

	private LineManager lineManager;

	Context mAppContext;
	/**
	 * Tab requested by the launching intent; the row click listener reads it to decide whether to
	 * hide the keyboard.
	 */
	private int tabindex = 0;
	private String mimeType;
	private String searchWord;
	private FloatingActionButton fab;

	/**
	 * Loaded from Settings in onCreate; when true, sharing from the bookmark tab merges index
	 * entries and bookmarks into one list ordered by offset.
	 */
	private boolean mCombineBMIndex = false;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept so the anonymous popup and dialog listeners can reach the activity as a Context,
		// where a bare this would be the listener.
		mAppContext = this;

		setContentView(R.layout.bookmarklist);

		// Defaults apply when the screen is started with no extras, and the type's also when they
		// lack it. The search word can still be null, which the search-word check later allows for.
		mimeType = "text/plain";
		tabindex = 0;
		searchWord = "";

		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			// getInt yields 0 when the key is absent, which opens the index tab.
			tabindex = bundle.getInt(INTENT_TABINDEX);
			mimeType = bundle.getString(INTENT_MIMETYPE, mimeType);
			searchWord = bundle.getString(INTENT_SEARCH_WORD);
		}

		lineManager = LineManager.getInstance();

		String title = lineManager.getTitle();

		// An empty title leaves the default activity title; otherwise the whole text is shown in
		// white.
		if(title.length() > 0){
			Spannable spannable = new SpannableString(title);
			spannable.setSpan(new ForegroundColorSpan(Color.WHITE), 0,
					spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

			setTitle(spannable);
		}

        mTabs = findViewById(R.id.tabhost);
		mTabs.setup();

		fab = findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowPopup(v);
			}
		});

		// Inset handling is applied only on API 35 and later.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			optimizeEdgeToEdge();
		}

		TabHost.TabSpec tabSpec1 = mTabs.newTabSpec("tab1");
		tabSpec1.setIndicator(getString(R.string.str_index),getResources().getDrawable(R.drawable.action_list));
		tabSpec1.setContent(R.id.content1);
		mTabs.addTab(tabSpec1);

		TabHost.TabSpec tabSpec2 = mTabs.newTabSpec("tab2");
		tabSpec2.setIndicator(getString(R.string.str_search),getResources().getDrawable(R.drawable.action_search));
		tabSpec2.setContent(R.id.content2);
		mTabs.addTab(tabSpec2);
		
		mEditText = findViewById(R.id.searchWord);
        mSearchButton = findViewById(R.id.searchButton);
		mSearchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doSearch();
			}
		});
		
		// Enter runs the search on key release, and both press and release are consumed so the
		// field never handles Enter itself.
		mEditText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						doSearch();
					}
					return true;
				}
				return false;
			}
		});

		TabHost.TabSpec tabSpec3 = mTabs.newTabSpec("tab3");
		tabSpec3.setIndicator(getString(R.string.str_bookmark), getResources().getDrawable(R.drawable.action_labels));
		tabSpec3.setContent(R.id.content3);
		mTabs.addTab(tabSpec3);
        // Selected once all three tabs exist. tabindex itself is never updated on tab switches.
        mTabs.setCurrentTab(tabindex);

		ArrayList<BookMark>	indexList;
		// EPUB documents take their index from EPubHelper; every other type uses LineManager's
		// index.
		if(mimeType.equals("application/epub+zip")){
			indexList = EPubHelper.getIndexList();
		} else {
			indexList = lineManager.getIndexList();
		}

		mIndexAdapter = new BookMarkAdapter(getApplicationContext(), R.layout.bookmark_row, indexList);
		mIndexListView = findViewById(R.id.tabindexlist);

		mIndexListView.setAdapter(mIndexAdapter);
		mIndexListView.setFastScrollEnabled(true);
		
		// Bound to LineManager's current match list, so results of an earlier search show when the
		// screen opens.
		ArrayList<BookMark> searchList = lineManager.getMatchList();
		mSearchAdapter = new BookMarkAdapter(getApplicationContext(), R.layout.bookmark_row, searchList);
		mSearchListView = findViewById(R.id.tabsearchlist);

		mSearchListView.setAdapter(mSearchAdapter);
		mSearchListView.setFastScrollEnabled(true);
		
		ArrayList<BookMark>	bookMarkList = FragmentPagerSupport.getBookMark();
		mBMAdapter = new BookMarkAdapter(getApplicationContext(), R.layout.bookmark_row, bookMarkList);
		mBMListView = findViewById(R.id.tabbmlist);

		mBMListView.setAdapter(mBMAdapter);
		mBMListView.setFastScrollEnabled(true);
		// Only the bookmark list gets a context menu, so onCreateContextMenu and
		// onContextItemSelected always act on bookmark rows.
		registerForContextMenu(mBMListView);

		mCombineBMIndex = Settings.getCombineBMIndex(this) == 1;

		// One listener serves all three lists; parent.getAdapter() picks the list that was tapped,
		// and the current tab in the result tells the caller which list the entry came from.
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(tabindex == 1) hideIME();
				BookMark bookMark = (BookMark) ((BookMarkAdapter)parent.getAdapter()).getItem(position);
				Intent intent = new Intent();
				intent.putExtra(INTENT_OFFSET,  bookMark.offset);
				intent.putExtra(INTENT_DOCNUM,  bookMark.docNum);
				intent.putExtra(INTENT_POSITION, position);
				intent.putExtra(INTENT_ID,  bookMark.id);
				intent.putExtra(INTENT_TABINDEX, mTabs.getCurrentTab());

				setResult(RESULT_OK, intent);
				finish();
			}
		};
		mSearchListView.setOnItemClickListener(listener);
		mIndexListView.setOnItemClickListener(listener);
		mBMListView.setOnItemClickListener(listener);

		// Opening on the search tab with a non-blank word searches at once; for example "  cat "
		// is trimmed to "cat" before doSearch.
		if((tabindex == TAB_INDEX_SEARCH) && (searchWord != null) && (searchWord.trim().length() > 0)){
			mEditText.setText(searchWord.trim());
			doSearch();
		}

	}

	/**
	 * The tab host gets margins equal to the system bar insets on all four sides, the floating
	 * button only on left, right and bottom so it clears the navigation bar; returning CONSUMED
	 * stops the insets reaching child views.
	 */
	@RequiresApi(api = Build.VERSION_CODES.VANILLA_ICE_CREAM)
	private void optimizeEdgeToEdge(){
		ViewCompat.setOnApplyWindowInsetsListener(mTabs, (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)  v.getLayoutParams();

			mlp.leftMargin = insets.left;
			mlp.topMargin = insets.top;
			mlp.rightMargin = insets.right;
			mlp.bottomMargin = insets.bottom;
			v.setLayoutParams(mlp);

			return WindowInsetsCompat.CONSUMED;
		});

		// In light mode the window draws behind the system bars and the status bar uses dark icons
		// so they stay visible on a light background.
		int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		if (nightModeFlags != Configuration.UI_MODE_NIGHT_YES) {
			//Light テーマの場合
			Window window = getWindow();
			window.setDecorFitsSystemWindows(false);
			WindowInsetsController windowInsetsController = window.getInsetsController();
			if (windowInsetsController != null) {
				windowInsetsController.setSystemBarsAppearance(
						WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
						WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
			}
		}

		ViewCompat.setOnApplyWindowInsetsListener(fab, (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)  v.getLayoutParams();

			mlp.leftMargin = insets.left;
			mlp.bottomMargin = insets.bottom;
			mlp.rightMargin = insets.right;
			v.setLayoutParams(mlp);

			return WindowInsetsCompat.CONSUMED;
		});
	}

	/**
	 * Built only for the bookmark list, the sole view registered for a context menu.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Menu");
		menu.add(0, CONTEXT_MENUID_REMOVE, 0, getString(R.string.str_remove_item));
	}

	public boolean onContextItemSelected(MenuItem item){
		// info.position is the row index in the bookmark list and is the index passed to
		// removeBookMark.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

		int menuId = item.getItemId();
		// IDs outside this screen's range return false so other handlers may take them; in-range
		// IDs are always consumed, even ones with no action.
		if((CONTEXT_MENUID_BASE <= menuId) && (menuId <= CONTEXT_MENUID_MAX)){
			if(item.getItemId() == CONTEXT_MENUID_REMOVE){
				FragmentPagerSupport.removeBookMark(info.position);
				mBMAdapter.notifyDataSetChanged();
			}
			return true;
		}
		return false;
	}
    
	/**
	 * A line of share text and the offset it is sorted by, used only when building the merged
	 * bookmark share.
	 */
	private class BMPair {
		public final String title;
		public final int offset;
		public BMPair(String title, int offset) {
			this.title = title;
			this.offset = offset;
		}
	}
    
    /**
     * Equal offsets compare as equal, and Collections.sort is stable, so offsets 10 and 10 stay in
     * insertion order, with index entries added before bookmarks.
     */
    private class BookmarkComparator implements Comparator<BMPair>{
		public int compare(BMPair bm1, BMPair bm2) {
			return Integer.compare(bm1.offset, bm2.offset);
		}
    }

	/**
	 * The clear and share actions both act on whichever tab is current when an item is chosen.
	 */
	private void ShowPopup(View v){
		PopupMenu popup = new PopupMenu(this, v);
		Menu menu = popup.getMenu();
		menu.add(0, MENUID_CLEAR, 0, R.string.str_remove_all);
		menu.add(0, MENUID_SHARE, 0, R.string.str_share);

		PopupMenu.OnMenuItemClickListener mOnMenuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
                boolean consume = false;
				final int itemId = item.getItemId();
				switch (itemId) {
					case MENUID_CLEAR:{
						// Clearing the index tab does nothing, yet the item is still consumed
						// below.
						if(mTabs.getCurrentTab() == TAB_INDEX_MENU){
							// 目次タブは消去しない
						} else if(mTabs.getCurrentTab() == TAB_INDEX_SEARCH){
							mSearchAdapter.clear();
						} else if (mTabs.getCurrentTab() == TAB_INDEX_BOOKMARK){
                            // Bookmarks are removed only after the user picks YES, and the adapter
                            // is then told to redraw.
                            new AlertDialog.Builder(mAppContext)
                                    .setMessage(getString(R.string.str_remove_all_YesNo))
                                    .setNeutralButton("YES",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    //Yesが押された時の挙動
                                                    FragmentPagerSupport.removeAllBookmarks(null);
                                                    mBMAdapter.notifyDataSetChanged();
                                                }
                                            })
                                    .setNegativeButton("No",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    //Noが押された時の挙動
                                                    dialog.cancel();
                                                }
                                            })
                                    .show();
                        }
                        consume = true;
                        break;
                    }
					case MENUID_SHARE:{
						// Built by repeated string concatenation, one entry per line.
						String listText = "";
						if(mTabs.getCurrentTab() == TAB_INDEX_MENU){
							for(int n=0;n < mIndexAdapter.getCount(); n++){
								BookMark bookMark = (BookMark) mIndexAdapter.getItem(n);
								if(bookMark.title != null) {
									listText += bookMark.title  + "\n";
								}
							}
						} else if(mTabs.getCurrentTab() == TAB_INDEX_SEARCH){
							for (int n = 0; n < mSearchAdapter.getCount(); n++) {
								BookMark bookMark = (BookMark) mSearchAdapter.getItem(n);
								if (bookMark.title != null) {
									listText += bookMark.title + "\n";
								}
							}
						} else if (mTabs.getCurrentTab() == TAB_INDEX_BOOKMARK){
							// Separate format: bookmarks with color above 0 use the marker text at
							// the same row n, trimmed; the rest use their title; every entry is
							// followed by a "--" line.
							if (mCombineBMIndex == false) {
								for (int n = 0; n < mBMAdapter.getCount(); n++) {
									BookMark bookMark = (BookMark) mBMAdapter.getItem(n);
									if (bookMark.color > 0) {
										String title  = FragmentPagerSupport.getMarkerText(n);
										
										if (title != null) {
											listText += title.trim() + "\n--\n";
										}
									} else {
										listText += bookMark.title + "\n--\n";
									}
								}
							} else {
								// Merged format: index titles are added first, then bookmarks with
								// "\n--" appended, and the whole list is sorted by offset.
								// Example: index "Ch1" at 0, bookmark "note" at 50, index "Ch2" at
								// 100 give "Ch1\nnote\n--\nCh2\n".
								ArrayList<BMPair> mixList = new ArrayList<BMPair>();
								
								for (int n = 0; n < mIndexAdapter.getCount(); n++) {
									BookMark bookMark = (BookMark) mIndexAdapter.getItem(n);
									if(bookMark.title != null) {
										mixList.add(new BMPair(bookMark.title, bookMark.offset) );
									}
								}
								
								for (int n = 0; n < mBMAdapter.getCount(); n++) {
									BookMark bookMark = (BookMark) mBMAdapter.getItem(n);
									if (bookMark.color > 0) {
										String title  = FragmentPagerSupport.getMarkerText(n);

										if (title != null) {
											mixList.add(new BMPair(title.trim() + "\n--", bookMark.offset));
										}
									} else {
										mixList.add(new BMPair(bookMark.title, bookMark.offset));
									}
								}
								
								Collections.sort(mixList, new BookmarkComparator());

								for(int i=0;i < mixList.size(); i++){
									BMPair pair = mixList.get(i);
									listText += pair.title + "\n";
								}
							} 
						}

						// An empty list opens no share chooser, but the item is still consumed.
						if(listText.length() > 0){
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listText);
							startActivity(Intent.createChooser(intent, getString(R.string.str_share)));
						}
						consume = true;
						break;
					}
				}
				return consume;
			}
		};

		popup.setOnMenuItemClickListener(mOnMenuItemClickListener);
		popup.show();
	}

    /**
     * 入力された語で本文を検索
     */
    protected void doSearch() {
		// Guards against a call before the edit text is bound.
		if (mEditText == null) {
			return;
		}
    	String word = mEditText.getText().toString();
    	// Only an empty field is skipped; the word is not trimmed, so a single space is still
    	// searched. The toast shows the number of matches.
    	if(word.length() > 0){
    		lineManager.doSearchWord(word);
    		hideIME();
            mSearchAdapter.notifyDataSetChanged();	
			Toast.makeText(this, String.valueOf(lineManager.getMatchList().size()), Toast.LENGTH_SHORT).show();
    	} 
    }
    
	/**
	 * Uses the edit text's window token, so it needs mEditText set by onCreate.
	 */
	public void hideIME() {
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
	}
}
