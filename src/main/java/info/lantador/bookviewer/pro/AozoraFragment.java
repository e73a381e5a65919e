/*
 * Drives the book catalogue browser. A tree of menu entries is read from localized asset files and
 * extended with generated classification, publication-month and publisher branches; it is shown
 * one level at a time in the list of a child PersonFragment. Choosing a leaf switches that list to
 * authors or copy texts, or opens a book list. Menu state (all entries, the visible level and its
 * id prefix, the adapter mode, the publisher scroll position) lives in static fields, so it
 * outlives a single instance and the static GetNDCTitle can read it. The counts shown beside
 * entries come from ndcMap, which countNDC rebuilds from the person_list table and a tab-separated
 * file caches. Downloads and background tasks report back through onSuccessTask, which dispatches
 * on a task name or a downloaded file name to continue the database update, ranking and what's-new
 * flows.
 */
package info.lantador.bookviewer.pro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Passes itself as the callback of every download and background task it starts, so their outcomes
 * arrive in onSuccessTask and onFailedTask.
 */
public class AozoraFragment extends Fragment implements AsyncTaskCallback {
    /**
     * Wraps menuList; the same adapter instance is reattached whenever the list leaves author or
     * copy text mode.
     */
    public static MenuAdapter menuAdapter;
    /**
     * Set in onStart from the visibility of the activity's details container; showBookList, the
     * history branch and doBack all branch on it.
     */
    private static boolean mDualPane;
    /**
     * Action codes match the fourth tab-separated field of the menu asset lines and decide what a
     * click does; the click handler has no branch for ACTION_NOP, so such rows do nothing, and
     * ACTION_UP marks the generated ".." row.
     */
    private static final int ACTION_SUBMENU = 0;
    private static final int ACTION_AUTHOR = 1;
    private static final int ACTION_TITLE = 2;
    private static final int ACTION_FILE = 3;
    private static final int ACTION_HISTORY = 4;
    private static final int ACTION_NDC = 5;
    private static final int ACTION_NEWBOOKS = 6;
    private static final int ACTION_RANKING = 7;
    private static final int ACTION_PUBDATE = 10;
    private static final int ACTION_COPYTEXT = 11;
    private static final int ACTION_NOP = -1;
    private static final int ACTION_UP = 999;
    private static final int ACTION_UPDATE = 9;
    /**
     * Every menu entry of every level in asset order, with generated children inserted right after
     * their parent; makeMenuList filters it by level and id prefix.
     */
    private static ArrayList<BookMenuItem> menuItems = new ArrayList<BookMenuItem>();
    /**
     * Rows currently shown; it is cleared and refilled in place because menuAdapter holds this
     * very list.
     */
    private static ArrayList<BookMenuItem> menuList = new ArrayList<BookMenuItem>();
    /**
     * Level being shown; with the ids used here it equals half the length of curMenuId, e.g.
     * "0209" is level 2, and at level 0 the id is null.
     */
    private static int curMenuLevel;
    private static String curMenuId;
    private static ListView aozoraListView;
    /**
     * Counts keyed as "NDC " plus a one to three digit class, "NDC K" plus a class for K-prefixed
     * codes, "PUB yy" for year totals and "PUB yymm" for months.
     */
    private static HashMap<String, Integer> ndcMap = new HashMap<String, Integer>();
    private String ndcCachePath = null;
    /**
     * True while a book or history fragment fills the details pane or covers the list inline;
     * doBack uses it to pop that fragment first.
     */
    private static boolean fragmentLoaded = false;
    private static PersonFragment mPersonFragment;
    private ArrayList<Person> personList = null;
    private PersonAdapter personAdapter = null;
    private ArrayList<Copytext> copytextList = null;
    private CopytextAdapter copytextAdapter = null;
    /**
     * Which adapter is attached to the list (ACTION_SUBMENU, ACTION_AUTHOR or ACTION_COPYTEXT);
     * click, long-click and back handling all branch on it.
     */
    private static int adapterType;
    /**
     * Scroll position inside the publisher submenu, kept across copy text lists and persisted
     * through Settings in onStop.
     */
    private static int firstVisiblePosition = 0;
    private static final String FIELD_SEPARATOR = "\t";
    private static ArrayList<String> publisherList = null;
    private String publisherCachePath = null;
    /**
     * Read from the freshly extracted list before InitializeTask runs, then handed to
     * GetDescriptionTask once that task reports success.
     */
    private static String lastPublished;
    private static final String AOZORA_LIST_URL = "https://www.aozora.gr.jp/index_pages/list_person_all_extended_utf8.zip";
	private static final String AOZORA_DB_URL = "https://downloads.example/bookviewer/db/person_db4.zip";
	/**
	 * Used in place of the clock year when it reads earlier than 1997, which keeps the 1997-based
	 * ranges in countNDC and make_pubdate_list non-empty.
	 */
	private static final int DEFAULT_YEAR = 2016;
    
    public static AozoraFragment newInstance() {
    	AozoraFragment f = new AozoraFragment();
    	return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	// loadNDCCache returns the entry count, so a missing, empty or unreadable cache (zero)
    	// triggers a full recount from the database followed by a rewrite of the file.
    	ndcCachePath = getActivity().getFilesDir().getAbsolutePath() + "/ndc_v3.txt";
    	publisherCachePath = getActivity().getFilesDir().getAbsolutePath() + "/publisher.txt";
    	if (loadNDCCache() == 0) {
    		countNDC();
    		saveNDCCache();
    	}        

    	// Order matters: loadMenuItems reads ndcMap for counts and publisherList for the publisher
    	// branch, so both are loaded above it.
    	firstVisiblePosition = Settings.getPublisherFirstPos(getActivity());
    	loadPublisherList();
    	loadMenuItems();
    	
        curMenuId = Settings.getCurMenuId(getActivity());
    	// The saved id decides the level, e.g. "02" reopens level 1 showing the children of entry
    	// "02".
    	curMenuLevel = curMenuId.length() / 2;
    	if (curMenuLevel < 0) {
    		curMenuLevel = 0;
    	}
    	// Filled before the adapter is built so the adapter starts on the restored level.
    	menuList.clear();
    	menuList.addAll(makeMenuList(curMenuLevel, curMenuId));	
    	menuAdapter = new MenuAdapter(getActivity(), R.layout.menu_row, menuList);
    	adapterType = ACTION_SUBMENU;

    	View view = inflater.inflate(R.layout.main_fragment, container, false);
    	
        // The child fragment's ListView is reused for menus, authors and copy texts by swapping
        // adapters; onStart takes it from there.
        mPersonFragment = new PersonFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.list, mPersonFragment).commit();  
		
        return view;
    }
    
    @Override
    public void onStart() {
    	super.onStart();
        View detailsFrame = getActivity().findViewById(R.id.details);
        // Dual pane means the activity layout has a details container and it is currently visible.
        mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
        
    	showGreeting();
    	// Listeners are attached on every start, replacing the previous ones on the same list.
    	aozoraListView = mPersonFragment.getListView();
    	
	    // Dispatches first on the adapter mode and then, in menu mode, on the clicked entry's
	    // action code.
	    aozoraListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> adapterView,
	                View view, int position, long id) {
	          	
	        	if (adapterType == ACTION_SUBMENU) {
	        		DatabaseHelper mSqliteHelper = BookViewerActivity.getSQLiteOpenHelper();
	            	BookMenuItem it = (BookMenuItem) menuAdapter.getItem(position);
	        		if (it.action == ACTION_UP) {	
	        			doBack();
		        	}
	            	else if (it.action == ACTION_SUBMENU) {
	                    	// Descending makes the clicked entry the parent: its id becomes the
	                    	// prefix and its children one level down are listed.
	                    	curMenuLevel = it.level + 1;
	                    	curMenuId = it.id;
	    	            	menuList.clear();
	    	            	menuList.addAll(makeMenuList(curMenuLevel, curMenuId));	
	    	            	menuAdapter.notifyDataSetChanged();
	    	            	aozoraListView.invalidateViews();
	    	            	// Entering the publisher submenu reattaches the menu adapter and
	    	            	// restores the scroll position saved on leaving it.
	    	            	if (curMenuId.compareTo("08") == 0) {
	    	            		aozoraListView.setAdapter(menuAdapter);	            		
	    	            		aozoraListView.setSelection(firstVisiblePosition);
	    	            	}
	            	}
	            	else if (it.action == ACTION_AUTHOR) {
	            		// Id "0000" lists every author; other entries pass their title with a
	            		// trailing % as a prefix pattern on lastname_sort.
	            		if (it.id.compareTo("0000") == 0) {
	            			personList = mSqliteHelper.makePersonList(null, null);
	            		}
	            		else {
	            			personList = mSqliteHelper.makePersonList("lastname_sort", it.title + "%");
	            		}
	                	personAdapter = new PersonAdapter(getActivity(), R.layout.person_row, personList);
	                	aozoraListView.setAdapter(personAdapter);
	                	adapterType = ACTION_AUTHOR;
	            	}
	            	else if (it.action == ACTION_TITLE) {
	            		showBookList("title_yomi", it.title + "%", "titleStr", it.title);
	            	}
	            	else if (it.action == ACTION_HISTORY) {
	            		// History is shown the same three ways as a book list: in the details
	            		// pane, inline over the list on the back stack, or in its own activity.
	            		if (mDualPane) {
	            			HistoryFragment f = new HistoryFragment();
	            			FragmentManager fm = getChildFragmentManager();
	                        FragmentTransaction transaction = fm.beginTransaction();
	                        transaction.replace(R.id.details, f, "HistoryFragment");
	            			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	        				transaction.commitAllowingStateLoss();
	        				fragmentLoaded = true;
	            		}
	            		else {
                			if (Settings.getBooklistInline(getActivity()) == 1) {
                    			aozoraListView.setVisibility(View.INVISIBLE);
                   				HistoryFragment f = new HistoryFragment();
                    			FragmentManager fm = getChildFragmentManager();
                    			FragmentTransaction transaction = fm.beginTransaction();
                    			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    			transaction.add(R.id.list, f, "HistoryFragment");
                				transaction.addToBackStack("backstack").commit();         				
                				fragmentLoaded = true;
                			}
                			else {
		            			Intent intent=new Intent(); 
		    	            	intent.setClass(getActivity(), HistoryActivity.class);
		    	            	startActivity(intent);
	            			}
	            		}
	            	}
	            	else if (it.action == ACTION_NDC) {
	            		// Only eight-character level 3 classification ids open a book list; the
	            		// digits sit at every other position, so "02090103" gives "913". Antique
	            		// entries match the code anywhere, the others only in K-prefixed form,
	            		// mirroring how countNDC keys its counts.
	            		if (it.id.length() == 8) {
	            			String ndc = it.id.substring(3, 4) + it.id.substring(5, 6) + it.id.substring(7, 8);
	            			if (it.id.startsWith("02")) {
	            				// antique books
	            				showBookList("ndc", "%" + ndc + "%", "titleStr", it.title);
	            			}
	            			else {
	            				showBookList("ndc", "%K" + ndc + "%", "titleStr", it.title);
	            			}
	            		}
	            	}
	            	else if (it.action == ACTION_NEWBOOKS) {
	            		// What's-new is fetched online first; the list opens when the task reports
	            		// back.
	            		whatsnew(adapterView.getContext(), it.title);
	            	}
	            	else if (it.action == ACTION_RANKING) {
	            		showRanking(adapterView.getContext());
	            	}
	            	else if (it.action == ACTION_UPDATE) {	            		
	            		updateDatabase();
	            	}
	            	else if (it.action == ACTION_PUBDATE) {
	            		// Month titles look like "1997-07 (n)" and year totals like "1997 (n)";
	            		// the part before the first space is the publish_date key.
	            		String yearmonth = it.title;
	            		String[] str = it.title.split(" ");
	            		if (str.length > 0) {
	            			yearmonth = str[0];
	            		}
	            		showBookList("publish_date", yearmonth, "titleStr", yearmonth);
	            	}
	            	else if (it.action == ACTION_COPYTEXT) {
	            		// The publisher scroll position is saved before the list switches to the
	            		// copy texts of the chosen publisher, so doBack can restore it.
	            		firstVisiblePosition = aozoraListView.getFirstVisiblePosition();
	        			copytextList = mSqliteHelper.makeCopytextList("publisher1", it.title);
	        			copytextAdapter = new CopytextAdapter(getActivity(), R.layout.books_row, copytextList);
	                	aozoraListView.setAdapter(copytextAdapter);
	                	adapterType = ACTION_COPYTEXT;           		
					}
	        	}
	        	else if (adapterType == ACTION_AUTHOR) {
	   
	        		// In author mode a click lists that person's books, titled with the person's
	        		// full name.
	        		Person p = (Person) personAdapter.getItem(position);
	        		showBookList("personid", p.personid, "titleStr", p.lastname + " " + p.firstname);
	        	}
	        	else if (adapterType == ACTION_COPYTEXT) {
	        		// In copy text mode a click lists the books carrying that copy text.
	        		Copytext c = (Copytext) copytextAdapter.getItem(position);
	        		showBookList("copytext", c.copytext1, "titleStr", c.copytext1);
	        	}
	        }
	    }); 
	    
	    // Long presses act only in author mode; elsewhere returning false leaves the event
	    // unconsumed.
	    aozoraListView.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (adapterType == ACTION_AUTHOR) {
					showPopupMenu(view, position);
					return true;
				}
				return false;
			}
	    	
	    });    
    }
    
    /**
     * Offers two actions for an author row: open the author's page or add the author to the
     * bookshelf.
     */
    private void showPopupMenu(View v, final int position) {
    	
		final Person person = (Person) personAdapter.getItem(position);
    	
    	PopupMenu popup = new PopupMenu(getActivity(), v);
	    Menu menu = popup.getMenu();
	    menu.add(Menu.NONE, BookActivity.CONTEXT_MENUID_PERSON, Menu.NONE, getString(R.string.str_person) + ":" + person.lastname + " " + person.firstname);
	    menu.add(Menu.NONE, BookActivity.CONTEXT_MENUID_BOOKSHELF, Menu.NONE, getString(R.string.str_add_bookshelf));
    	popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {		
				boolean ret = false;
				// The person is read again from the adapter by position when the item is chosen.
				Person person = (Person) personAdapter.getItem(position);
				switch (item.getItemId()) {
				case BookActivity.CONTEXT_MENUID_PERSON:
					showPerson(person.personid);
					break;
				case BookActivity.CONTEXT_MENUID_BOOKSHELF:
					// Adds a bookshelf entry built from the person's id and names, with "@"
					// followed by the joined names as its title.
					BookViewerActivity.addBookshelf(new History(person.personid, "", person.lastname, person.firstname, "@" + person.lastname + person.firstname, "", 0, 0, 0, 0, 0, 0, 0, 2));	
					break;
				default:
					break;
				}
				return ret;
			}
    	});
    	popup.show();
    }
    
    private void showPerson(String personid) {
		if (personid != null && personid.length() > 0) {		
			// The id is parsed as an integer, so leading zeros drop: "000123" yields page number
			// 123 on the Aozora site.
			Uri aozora = Uri.parse(String.format("https://www.aozora.gr.jp/index_pages/person%d.html", Integer.valueOf(personid)));
			Intent it = new Intent();
			it.setAction(Intent.ACTION_VIEW);
			it.setData(aozora);
			startActivity(it);
		}
    }
    
    private void whatsnew(Context context, String title) {
		if (BookViewerActivity.checkConnectivity(context)) {
			// Online, the what's-new page is downloaded into the data path and onSuccessTask shows
			// the list afterwards; offline, the rows flagged last_update "1" in local data are
			// shown at once.
			new WhatsnewTask(context, this).execute(new String[] { "https://www.aozora.gr.jp/index_pages/whatsnew1.html", BookViewerActivity.getDataPath() });	
		}
		else {
			showBookList("last_update", "1", "titleStr", title);
		}
    }
    
    private void showGreeting() {
		// Fills the details pane only in dual pane mode and only when nothing is loaded there:
		// history if any exists, otherwise the greeting.
		if (mDualPane && !fragmentLoaded) {
			int nItems = BookViewerActivity.getHistoryList().size();
			if (nItems > 0) {
    			HistoryFragment f = new HistoryFragment();
    			FragmentManager fm = getChildFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.replace(R.id.details, f, "HistoryFragment");
    			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				transaction.commitAllowingStateLoss(); // commitAllowingStateLoss instead of commit
				fragmentLoaded = true;
			}
			else {
				getChildFragmentManager().beginTransaction().replace(R.id.details, GreetingFragment.newInstance(), "GreetingFragment").commit();
			}
		}    
    }
    
    @Override
    public void onStop() {
    	super.onStop();
        // Persisted so onCreateView can reopen the same menu level and publisher scroll position.
        Settings.setCurMenuId(getActivity(), curMenuId);
        Settings.setPublisherFirstPos(getActivity(), firstVisiblePosition);
    }
    
    private void loadMenuItems() {
    	
    	try {

            InputStream is;
            Locale locale = Locale.getDefault();
            // Japanese locales read the Japanese asset; every other locale reads the -en variant.
            if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
            	is = getActivity().getAssets().open("menuItems.txt");
            }
            else {
            	is = getActivity().getAssets().open("menuItems-en.txt");
            }
         	BufferedReader in = new BufferedReader(new InputStreamReader(is));
        	String line;
        	menuItems.clear();
        	String[] array;
        	
			int level, action;
			String id, title;
			
	    	while (( line = in.readLine()) != null) {
	    		// Blank lines and lines starting with # are skipped, and lines with fewer than
	    		// four fields are ignored. A non-numeric level or action throws, and the catch
	    		// then ends loading with the entries read so far.
	    		if (line.length() == 0 || line.substring(0, 1).compareTo("#") == 0) continue;
	    		array = line.split(FIELD_SEPARATOR);
	    		if (array.length < 4) continue;
	    		level = Integer.parseInt(array[0]);
	    		id = array[1];
	    	        	        	
	    		title = array[2];
	    		action = Integer.parseInt(array[3]);
	    		int resid;
	    		// Only top-level rows get distinct icons chosen by id; deeper rows all share one.
	    		if (level == 0) {
	    			// type0
    				if (id.compareTo("00") == 0) resid = R.drawable.icon_person;
    				else if (id.compareTo("01") == 0) resid = R.drawable.icon_book;
    				else if (id.compareTo("02") == 0) resid = R.drawable.icon_antique;
    				else if (id.compareTo("03") == 0) resid = R.drawable.icon_add;
    				else if (id.compareTo("04") == 0) resid = R.drawable.icon_ranking;
    				else if (id.compareTo("05") == 0) resid = R.drawable.icon_history;
    				else if (id.compareTo("06") == 0) resid = R.drawable.icon_refresh;
    				else if (id.compareTo("07") == 0) resid = R.drawable.icon_calendar;
    				else if (id.compareTo("08") == 0) resid = R.drawable.icon_publisher;
    				else if (id.compareTo("09") == 0) resid = R.drawable.icon_child;
    				else resid = R.drawable.icon_music_player;
	    		}
	    		else {
	    			resid = R.drawable.icon_music_player;
	    		}
	        		    		
	    		menuItems.add(new BookMenuItem(level, id, title, action, resid));
	    		// Generated children are appended right after their parent line, so they follow it
	    		// in menuItems and in every filtered list.
	    		if (id.compareTo("07") == 0) {
	    			make_pubdate_list(level, id);
	    		}
	    		else if (id.compareTo("08") == 0) {
	    			make_publisher_list(level, id);
	    		}
	    		else if (id.compareTo("02") == 0 || id.compareTo("09") == 0) {
	    			make_ndc_list(id);
	    		}
	    	}
	    	in.close();
    	}
    	catch (Exception e) {
    		Log.e("error", e.toString());
    	}
	
    }
    
    /**
     * Appends classification entries under the given parent from a localized asset, with ids
     * formed as parent plus the asset's id field and titles extended with counts from ndcMap.
     */
    private void make_ndc_list(String parent) {
    	
    	try {

            InputStream is;
            Locale locale = Locale.getDefault();
            if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
            	is = getActivity().getAssets().open("ndcItems.txt");
            }
            else {
            	is = getActivity().getAssets().open("ndcItems-en.txt");
            }
         	BufferedReader in = new BufferedReader(new InputStreamReader(is));
        	String line;        	
        	String[] array;
        	
			int level, action;
			String id, title;
			
	    	while (( line = in.readLine()) != null) {
	    		if (line.length() == 0 || line.substring(0, 1).compareTo("#") == 0) continue;
	    		array = line.split(FIELD_SEPARATOR);
	    		
	    		if (array.length < 4) continue;
	    		level = Integer.parseInt(array[0]);
	    		id = parent + array[1];
	    	        	        	
	    		title = array[2];
	    			    			    			    		
	    		action = Integer.parseInt(array[3]);
	    		Integer count = 0;
	    			    		
	    		String ndc_string = "";
	    		// The class digits sit at the odd positions of the id: level 1 "0209" gives "9",
	    		// level 2 "020901" gives "91", level 3 "02090103" gives "913".
	    		if (level == 1) {
	    			ndc_string = id.substring(3, 4);
	    		}
	    		else if (level == 2) {
	    			ndc_string = id.substring(3, 4) + id.substring(5, 6);
	    		}
	    		else if (level == 3) {
	    			ndc_string = id.substring(3, 4) + id.substring(5, 6) + id.substring(7, 8);
	    		}
	    		            
	    		// Antique entries count every code, so they use the "NDC " keys; the others use
	    		// the K-prefixed counts.
	    		if (parent.compareTo("02") == 0) {
		    		// antique books
		    		if (ndcMap.containsKey("NDC " + ndc_string)) {
		    			count = ndcMap.get("NDC " + ndc_string);
		    			title = title.concat(" (" + count + ")");
		    		}
	    		}
	    		else {
		       		if (ndcMap.containsKey("NDC K" + ndc_string)) {
		       			count = ndcMap.get("NDC K" + ndc_string);
		       			title = title.concat(" (" + count + ")");
		       		}      			
	    		}
	    		
	    		// Entries below the top with no count get " (0)" and become inert, except antique
	    		// submenu rows, which stay navigable.
	    		if (level > 0 && count == 0) {
	    			title = title.concat(" (0)");
	    			if (!(parent.compareTo("02") == 0 && action == ACTION_SUBMENU)) action = ACTION_NOP; // antique books
	    		}
	    			
	    		int resid = R.drawable.icon_music_player;
	    		menuItems.add(new BookMenuItem(level, id, title, action, resid));    		
	    	}
	    	in.close();
    	}
    	catch (Exception e) {
    		Log.e("error", e.toString());
    	}
	
    }

    private void make_pubdate_list(int level, String parent) {
    	// level is the level of the parent item; years go one level below it
    	Calendar now = Calendar.getInstance();
    	int maxyear = now.get(Calendar.YEAR);
    	if (maxyear < 1997) {
    		maxyear = DEFAULT_YEAR;
    	}
    	int minyear = 1997;
    	for (int year = maxyear; year >= minyear; year--) {
    		int yearcount = 0;
    		if (ndcMap.containsKey("PUB " + String.format("%02d", year % 100))) {
    			yearcount = ndcMap.get("PUB " + String.format("%02d", year % 100));
    		}
    		menuItems.add(new BookMenuItem(level + 1, parent + String.format("%1$02d", year % 100), String.valueOf(year) + " (" + String.valueOf(yearcount) + ")", ACTION_SUBMENU, R.drawable.icon_music_player));
    		menuItems.add(new BookMenuItem(level + 2, parent + String.format("%1$02d", year % 100), String.valueOf(year) + " (" + String.valueOf(yearcount) + ")", ACTION_PUBDATE, R.drawable.icon_music_player));
    		for (int month = 12; month > 0; month--) {
    			// The list starts at July 1997, and months after the current one are skipped;
    			// Calendar.MONTH is zero-based, hence the +1.
    			if (year == 1997 && month < 7) continue;
    			if (year == now.get(Calendar.YEAR) && month > now.get(Calendar.MONTH) + 1) continue;
        		int monthcount = 0;
        		if (ndcMap.containsKey("PUB " + String.format("%02d%02d", year % 100, month))) {
        			monthcount = ndcMap.get("PUB " + String.format("%02d%02d", year % 100, month));
        		}
        		menuItems.add(new BookMenuItem(level + 2, parent + String.format("%1$02d", year % 100) + String.format("%1$02d", month), String.valueOf(year) + "-" + String.format("%1$02d", month) + " (" + String.valueOf(monthcount) + ")", ACTION_PUBDATE, R.drawable.icon_music_player));
    		}
    	}    	
    }
    
    private void make_publisher_list(int level, String parent) {
    	// Publisher rows sit one level below the parent and share id parent+"00" (for "08",
    	// "0800"), so makeMenuList(1, "08") lists them all in publisher list order.
    	level++;
    	for (int i = 0; i < publisherList.size(); i++) {
    		String ppname = publisherList.get(i);
        	menuItems.add(new BookMenuItem(level, parent + "00", ppname , ACTION_COPYTEXT, R.drawable.icon_music_player));
    	}
    }
    
    /**
     * Rebuilds ndcMap from person_list by tallying class codes per three-digit value, then
     * deriving two-digit and one-digit totals and month and year publication counts.
     */
    public void countNDC() {
    	ndcMap.clear();
    	DatabaseHelper mSqliteHelper = BookViewerActivity.getSQLiteOpenHelper();
    	SQLiteDatabase db = mSqliteHelper.openDatabase();
    	
    	// 1000 slots cover codes 000 to 999; ndcint counts every code, kndcint only K-prefixed
    	// ones.
    	final int len = 1000;
    	Integer[] ndcint = new Integer[len];
    	Integer[] kndcint = new Integer[len];
    	for (int i = 0; i < len; i++){
    		ndcint[i] = 0;
    		kndcint[i] = 0;
    	}
	    
    	Calendar now = Calendar.getInstance();
    	int pubrange = now.get(Calendar.YEAR);
    	if (pubrange < 1997) {
    		pubrange = DEFAULT_YEAR;
    	}
    	// One slot per month from January 1997 through December of the current year, so slot =
    	// (year - 1997) * 12 + (month - 1).
    	pubrange = pubrange - 1997 + 1;
    	pubrange *= 12;		
    	Integer[] pubparam = new Integer[pubrange];
    	for (int i = 0; i < pubrange; i++) {
    		pubparam[i] = 0;
    	}
    	
    	String[] columns = { "bookid", "ndc", "publish_date" };
    	
    	// The first argument requests distinct rows over the three columns.
    	Cursor c = db.query(true, "person_list", columns , null, null, null, null, null, null);
    	int bookid_col= c.getColumnIndex("bookid");
    	int ndc_col = c.getColumnIndex("ndc");
    	int pubdate_col = c.getColumnIndex("publish_date");
    	
    	String bookid, ndc, pub;
        int p1;
        Integer int1, int2;
        String[] str, str2;
    	for (boolean rv = c.moveToFirst(); rv; rv = c.moveToNext()) {
    		bookid = c.getString(bookid_col);
    		ndc = c.getString(ndc_col);
    		pub = c.getString(pubdate_col);
    		
            int1 = 0;
            int2 = -1;
            // Tokens are split on spaces and the literal "NDC" is skipped. "K913" sets both values
            // to 913 and counts in both arrays; plain "913" counts only in ndcint.
            str = ndc.split(" ");
            for (int i = 0; i < str.length; i++) {
        		if (str[i].length() == 0 || str[i].compareTo("NDC") == 0) continue;
            	       			
    			if (str[i].substring(0, 1).compareTo("K") == 0) {
        			int2 = Integer.valueOf(str[i].substring(1));
            		int1 = int2;
        		}
        		else {
            		int1 = Integer.valueOf(str[i]);
            		int2 = -1;
        		}

        		if (int1 >= 0 && int1 < len) {
        			ndcint[int1] = ndcint[int1] + 1;
        		}
        		if (int2 >= 0 && int2 < len) {
        			kndcint[int1] = kndcint[int1] + 1;
        		}        		
    		}
    		
            // The first two "-"-separated parts are year and month, and values with fewer than
            // three parts are skipped; year 1997 with month 07 gives slot 0 * 12 + 6 = 6.
            str2 = pub.split("-");
            if (str2.length > 2) {
            	p1 = (Integer.valueOf(str2[0]) - 1997) * 12 + (Integer.valueOf(str2[1]) - 1);     	        		
            	if (p1 < pubrange)  pubparam[p1] = pubparam[p1] + 1;
            }	
    	}
    	c.close();
    
    	for (int i = 0; i < len; i++) {
    		if (ndcint[i] > 0) {
    			// Adding 1000 then dropping the first digit zero-pads to three: slot 5 becomes
    			// "005", slot 913 stays "913".
    			String key = "NDC " + String.valueOf(i + 1000).substring(1);
    			ndcMap.put(key, ndcint[i]);	
    		}
    		if (kndcint[i] > 0) {
    			String key = "NDC K" + String.valueOf(i + 1000).substring(1);
    			ndcMap.put(key, kndcint[i]);	
    		}
    	}
		
    	// 100s
    	for (int i = 0; i < 100; i++) {
    		// Each two-digit class sums ten slots: i = 91 adds slots 910 to 919 under key "91"
    		// (from 191).
    		int d100 = 0;
    		for (int j = 0; j < 10; j++) {
    			d100 += ndcint[i * 10 + j];
    		}
    		if (d100 > 0) {
    			String key = "NDC " + String.valueOf(i + 100).substring(1);
    			ndcMap.put(key, d100);	
    		}
    		
    		d100 = 0;
    		for (int j = 0; j < 10; j++) {
    			d100 += kndcint[i * 10 + j];
    		}
    		if (d100 > 0) {
    			String key = "NDC K" + String.valueOf(i + 100).substring(1);
    			ndcMap.put(key, d100);	
    		}
    	}
    	
    	// 10s
    	for (int i = 0; i < 10; i++) {
    		// Each one-digit class sums a hundred slots: i = 9 adds slots 900 to 999 under key
    		// "9".
    		int d10 = 0;
    		for (int j = 0; j < 100; j++) {
    			d10 += ndcint[i * 100 + j];
    		}
    		if (d10 > 0) {
    			String key = "NDC " + String.valueOf(i + 10).substring(1);
    			ndcMap.put(key, d10);	
    		}
    		
    		d10 = 0;
    		for (int j = 0; j < 100; j++) {
    			d10 += kndcint[i * 100 + j];
    		}
    		if (d10 > 0) {
    			String key = "NDC K" + String.valueOf(i + 10).substring(1);
    			ndcMap.put(key, d10);	
    		}
    	}    	
    	
    	// pubdate
    	for (int i = 0; i < pubrange; i++) {
    		// Slot 6 maps to "PUB 9707"; month keys are written even for zero counts, unlike the
    		// class keys.
    		String key = "PUB " + String.format("%02d%02d", ((i / 12) + 1997) % 100, (i % 12) + 1);
			ndcMap.put(key, pubparam[i]);	    		
    	}
    	
    	// yearly data    
    	for (int i = 0; i < pubrange / 12; i++) {
    		int year = 0;
    		for (int j = 0; j < 12; j++) {
    			year += pubparam[i * 12 + j];
    		}
    		String key = "PUB " + String.format("%02d", ((i) + 1997) % 100);
			ndcMap.put(key, year);    		
    	}
    	
    	db.close();
    }

    /**
     * Writes one "key<tab>value" line per entry; keys contain spaces but no tabs, so
     * loadNDCCache's tab split recovers them.
     */
    public void saveNDCCache() {
    	
       	try {
            String line;
            BufferedWriter out;        
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(ndcCachePath))));
            
            Set<String> key = ndcMap.keySet();  
            for (Iterator<String> i = key.iterator(); i.hasNext();) {  
                String akey = i.next();  
                Integer value = ndcMap.get(akey);  
                line = akey + "\t" + value + "\n";
            	out.write(line);
            }    
                        
           	out.close();  
           	
        }
        catch (Exception e) {
    		Log.e("error", e.toString());
    	}
    }
    
    /**
     * Clears and refills ndcMap from the cache file. A malformed line throws into the catch,
     * leaving only the lines read before it, and the returned size tells onCreateView whether to
     * recount.
     */
    public int loadNDCCache() {
    	ndcMap.clear();
    	try {  
            File inFile = new File(ndcCachePath);
            if (inFile.exists()) {
            	try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(inFile)))) {
            	String s;
            	while (( s = in.readLine()) != null) {
            		String[] str = s.split("\t");
            		String akey = str[0];
            		Integer value = Integer.parseInt(str[1]);
            		ndcMap.put(akey, value);
            	}
            	}
            }
            
        }
        catch (Exception e) {
    		Log.e("error", e.toString());
    	}      
        return ndcMap.size();
    }
    
    /**
     * Maps a one to three digit class to the title of its antique menu entry by rebuilding the
     * entry id, e.g. "913" becomes "02090103". It searches menuList, so it finds only entries on
     * the level currently shown and otherwise returns "", as it does for other lengths.
     */
    public static String GetNDCTitle(String ntitle) {

    	String ndc_in_key = "";
    	if (ntitle.length() == 1) {
    		ndc_in_key = "020" + ntitle.substring(0, 1);
    	}
    	else if (ntitle.length() == 2) {
    		ndc_in_key = "020" + ntitle.substring(0, 1) + "0" + ntitle.substring(1, 2);
    	}
    	else if (ntitle.length() == 3) {
    		ndc_in_key = "020" + ntitle.substring(0, 1) + "0" + ntitle.substring(1, 2) + "0" + ntitle.substring(2, 3);
    	}
    	
        for (Iterator<BookMenuItem> i = menuList.iterator(); i.hasNext();) {  
        	BookMenuItem item = i.next();
        	if (ndc_in_key.equals(item.id)) {
        		return item.title;
        	}
        }
    	return "";
    }
    
    /**
     * At levels above 0 a ".." row carrying the parent id comes first. Then every entry of exactly
     * that level whose first level*2 id characters equal the parent id is added, in menuItems
     * order; a null id is accepted so level 0 returns all top entries.
     */
    private ArrayList<BookMenuItem> makeMenuList(int level, String id) {
    	ArrayList<BookMenuItem> items = new ArrayList<BookMenuItem>();
    	if (level > 0) {
        	items.add(new BookMenuItem(level, id, "..", ACTION_UP, R.drawable.icon_back));
    	}
    	for (int i = 0; i < menuItems.size(); i++) {	
    		if (menuItems.get(i).level != level) continue;
    		if (id == null || (id != null && menuItems.get(i).id.substring(0, level * 2).compareTo(id) == 0)) {
    			items.add(menuItems.get(i));
    		}
    	}
    	return items;
    }

    /**
     * Returns true when it handled the back step and false at the top menu, leaving the caller to
     * handle it.
     */
    public boolean doBack() {
		if (!getActivity().getTitle().equals(R.string.app_name)) {
			getActivity().setTitle(R.string.app_name);
		}
		
		// check details fragment visibility
		if (!mDualPane && fragmentLoaded) {
			getChildFragmentManager().popBackStack("backstack",FragmentManager.POP_BACK_STACK_INCLUSIVE);
			fragmentLoaded = false;
			aozoraListView.setVisibility(View.VISIBLE);
			return true;
		}
		else if (curMenuLevel == 0) {
			return false;
		}
		
		// From author or copy text mode, back returns to the menu level that was open; copy text
		// mode also restores the publisher scroll position.
		if (adapterType == ACTION_AUTHOR || adapterType == ACTION_COPYTEXT) {
        	menuList.clear();
        	menuList.addAll(makeMenuList(curMenuLevel, curMenuId));	
	        menuAdapter.notifyDataSetChanged();
			aozoraListView.setAdapter(menuAdapter);
			if (adapterType == ACTION_COPYTEXT) {
				aozoraListView.setSelection(firstVisiblePosition);			
			}
			adapterType = ACTION_SUBMENU;
			return true;
		}
		
		// Leaving the publisher submenu saves its scroll position for the next visit.
		if (curMenuId.compareTo("08") == 0) {
			firstVisiblePosition = aozoraListView.getFirstVisiblePosition();
		}
		// Going up trims the id to the new level: "0209" at level 2 becomes "02" at level 1, and
		// reaching level 0 clears the id and lists the top entries.
		curMenuLevel--;
		if (curMenuLevel == 0) {
			curMenuId = null;
        	menuList.clear();
        	menuList.addAll(makeMenuList(0, null));	 
			menuAdapter.notifyDataSetChanged();
			aozoraListView.invalidateViews();
		}
		else {
			curMenuId = curMenuId.substring(0, curMenuLevel * 2);
        	menuList.clear();
        	menuList.addAll(makeMenuList(curMenuLevel, curMenuId));	
        	menuAdapter.notifyDataSetChanged();
			aozoraListView.invalidateViews();
		}
		return true;
    }
    
    /**
     * Writes one publisher name per line, the format loadPublisherList reads back.
     */
    private void savePublisherList() {
       	try {
            BufferedWriter out;        
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(publisherCachePath))));
            
            for (int i = 0; i < publisherList.size(); i++) {
            	String ppname = publisherList.get(i);
            	out.write(ppname + "\n");	
            }    
                        
           	out.close();  
        }
        catch (Exception e) {
    		Log.e("error", e.toString());
    	}    	
    }

	/**
	 * Uses the cached file when it exists; otherwise it builds the list from the database and
	 * writes the cache. onSuccessTask deletes the cache after a database update so the next load
	 * rebuilds it.
	 */
	private void loadPublisherList() {
		try {  
            File inFile = new File(publisherCachePath);
            if (inFile.exists()) {
            	publisherList = new ArrayList<String>();
            	BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(inFile)));
            	String s;
            	while (( s = in.readLine()) != null) {
            		publisherList.add(s);
            	}
            	in.close();        	
            }
            else {
            	publisherList = BookViewerActivity.getSQLiteOpenHelper().makePublisherList();
            	savePublisherList();
            }
        }
        catch (Exception e) {
    		Log.e("error", e.toString());
    	}            
	}
    
	/**
	 * Asks for confirmation; DB source 0 downloads the prebuilt database archive, any other
	 * setting the Aozora list archive, and onSuccessTask continues by file name.
	 */
	public void updateDatabase() {

		new AlertDialog.Builder(getActivity())
					.setMessage(getString(R.string.str_updateDB))  
					.setNeutralButton("YES", new DialogInterface.OnClickListener() {  
						public void onClick(DialogInterface dialog, int which){

							if (Settings.getDBSource(getActivity()) == 0) {
								downloadAozoraList(getActivity(), AozoraFragment.AOZORA_DB_URL);
							}
							else {
								downloadAozoraList(getActivity(), AozoraFragment.AOZORA_LIST_URL);
							}
						}  
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {    
					public void onClick(DialogInterface dialog, int which){    
						dialog.cancel();
					}
				}).show();    		
	}
    
    protected void downloadAozoraList(Context context, String url) {
		if (BookViewerActivity.checkConnectivity(context)) {
			// The downloaded file's path comes back to onSuccessTask, where its name selects the
			// next step.
			new DownloadTask(context, this, true).execute(new String[] { url, BookViewerActivity.getDataPath() });	
		}
		else {
			Toast.makeText(getActivity(), getString(R.string.str_disactive), Toast.LENGTH_SHORT).show();
		}    	
    }
    
    /**
     * Shows books matching field = key in the details pane when dual pane, or inline over the list
     * when the inline setting is 1, or otherwise in BookActivity, where the title extra is also
     * passed.
     */
    public void showBookList(String field, String key, String titleField, String titleString) {

		if (mDualPane) {   			
			BookFragment books = BookFragment.newInstance(field, key);    
			getChildFragmentManager().beginTransaction().replace(R.id.details, books, "BookFragment").commit();
			fragmentLoaded = true;
		}  
		else {
			if (Settings.getBooklistInline(getActivity()) == 1) {
				aozoraListView.setVisibility(View.INVISIBLE);
				BookFragment f = BookFragment.newInstance(field, key);    
    			FragmentManager fm = getChildFragmentManager();
    			FragmentTransaction transaction = fm.beginTransaction();
    			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    			transaction.add(R.id.list, f, "BookFragment");
				transaction.addToBackStack("backstack").commit();
				fragmentLoaded = true;
			}
			else {
				Intent intent = new Intent();
				intent.setClass(getActivity(), BookActivity.class);
				
				intent.putExtra(field, key);
				intent.putExtra(titleField, titleString);
	            startActivity(intent);	    			
			}
		}
    	
    }
    
    protected void showRanking(Context context) {	    	

		String rankingPath = BookViewerActivity.getDataPath() + "/access_ranking";    		
		File dir = new File(rankingPath);
		if (!dir.exists()) {
			dir.mkdir();
		}
		
		// Looks for the previous month's ranking: Calendar.MONTH is zero-based, so its value is
		// already last month's 1-based number; January (0) turns into December of the previous
		// year.
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH);
		
		if (month == 0) {
			year--;
			month = 12;
		}
		
		String htmlPath = rankingPath + "/" + String.format("%04d_%02d_txt.html", year, month);
		File fileExist = new File(htmlPath);
		// A cached ranking file is parsed directly. Otherwise, online, the ranking index is
		// downloaded and handled in onSuccessTask; offline, any index saved earlier is used.
		if (fileExist.exists()) {
			parseRankingHTML(htmlPath);
		}
		else {
			if (BookViewerActivity.checkConnectivity(context)) {
				new DownloadTask(context, this, false).execute(new String[] { "https://www.aozora.gr.jp/access_ranking/index.html", rankingPath });	
			}
			else  {
				parseRankingIndex(context);
			}
		}    	
    }
    
	/**
	 * Takes the first ranking file name in the saved index, then parses that file or downloads it.
	 * A missing index is caught and logged, leaving r null so nothing happens.
	 */
	protected void parseRankingIndex(Context context) {
		String dir = BookViewerActivity.getDataPath() + "/access_ranking";    		
		File folder = new File(dir);
		if (!folder.exists()) {
			folder.mkdir();
		}
		
		String r = null;
    	try {
            File file = new File(dir + "/index.html");
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String s;
            while (true) {
            	s = in.readLine();
            	if (s == null) break;
            	
            	Matcher m = AozoraFragment.pat_ranking_fname.matcher(s);
            	if (m.find()) {
            		// Rebuilds the file name from the two captured numbers, e.g. groups "1997" and
            		// "07" give "1997_07_txt.html".
            		r = m.group(1) + "_" + m.group(2) + "_txt.html";
            		break;
            	}       	
            }
            in.close();              
        }
        catch (Exception e) {
    		Log.e("error", e.toString());
    	}
    	
    	if (r != null && r.length() > 0) {
    		File htmlFile = new File(dir + "/" + r);
    		if (htmlFile.exists()) {
    			parseRankingHTML(htmlFile.getPath());
    		}
    		else {
    			if (BookViewerActivity.checkConnectivity(context)) {
    				new DownloadTask(context, this, false).execute(new String[] { "https://www.aozora.gr.jp/access_ranking/" + r, dir });	
    			}
    			else {
    				Toast.makeText(getActivity(), getString(R.string.str_disactive), Toast.LENGTH_SHORT).show();
    			}    			
    		}
    	}

	}
    
    /**
     * The first pattern finds ranking file names in the index; the second captures the book number
     * from card links in a ranking file.
     */
    public static final Pattern pat_ranking_fname = Pattern.compile("(\\d+)_(\\d+)_txt.html");
    public static final Pattern pat_ranking = Pattern.compile("https://www.aozora.gr.jp/cards/(\\d+)/card(\\d+).html");

    /**
     * Collects up to the configured number of ranked book ids, in page order, and shows them as
     * one comma-separated book list.
     */
    private void parseRankingHTML(String fname) {
		File file;
    	try {
            file = new File(fname);
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String s;
            String bookidstr = "";
            int maxRanking = Settings.getMaxRanking(getActivity());
            int ntop = 0;
            while (true) {
            	s = in.readLine();
            	if (s == null) break;
            	
            	Matcher m = AozoraFragment.pat_ranking.matcher(s);
            	if (m.find()) {
            		// Book numbers are zero-padded to six digits: "123" becomes "000123".
            		String ret = "000000" + m.group(2);
            		ret = ret.substring(ret.length() - 6);
            		if (bookidstr.length() == 0) bookidstr = ret;
            		else bookidstr = bookidstr.concat("," + ret);
            		
            		ntop++;
            	}
            	// Checked after every line, so reading stops once maxRanking ids are collected.
            	if (ntop >= maxRanking) break;
            }
            if (ntop > 0) {
        		// The title adds the file name's first seven characters with "_" turned into "/",
        		// e.g. "1997_07" becomes "1997/07"; nothing is shown when no id was found.
        		showBookList("bookIds", bookidstr, "titleStr", getActivity().getString(R.string.str_ranking) + " " + file.getName().substring(0, 7).replace("_", "/"));            	        	
            }
            in.close();              
        }
        catch (Exception e) {
    		Log.e("error", e.toString());
    	}
    }

	@Override
	public void onSuccessTask(String result) {
		// After InitializeTask, counts are rebuilt and the extracted list folder and its archive
		// are removed. The publisher cache is dropped so it is rebuilt on the next load, and
		// descriptions are fetched for lastPublished.
		if (result.compareTo("InitializeTask") == 0) {

	    	countNDC();
        	saveNDCCache();

        	// cleanup person list
    		File dir =new File(BookViewerActivity.getDataPath() + "/list_person_all_extended_utf8");
    		cleanupFolder(dir, 0);
    		dir.delete();
    		File zipFile = new File(BookViewerActivity.getDataPath() + "/list_person_all_extended_utf8.zip");
    		zipFile.delete();
    		
    		File pp = new File(publisherCachePath);
    		if (pp.exists()) {
    			pp.delete();
    		}  		
        	
    		new GetDescriptionTask(getActivity(), this).execute(new String[] {lastPublished});
        	Toast.makeText(getActivity(), getString(R.string.str_updateDone), Toast.LENGTH_SHORT).show();		
		}
		else if (result.compareTo("GetDescriptionTask") == 0) {
			// nothing to do once descriptions are fetched
		}
		else if (result.compareTo("WhatsnewTask") == 0) {
			showBookList("last_update", "1", "titleStr", getString(R.string.str_whatsnew));  
			countNDC();
        	saveNDCCache();
		}
		else {
			// Any other result is the path of a downloaded file, and its name selects the
			// follow-up step.
			File file = new File(result);
			if (file.getName().compareTo("list_person_all_extended_utf8.zip") == 0) {
				
				// A previous extraction is cleared before unzipping, so no stale files stay mixed
				// in.
				File folder = new File(BookViewerActivity.getDataPath() + "/list_person_all_extended_utf8");
				if (folder.exists()) {
					cleanupFolder(folder, 0);
					folder.delete();
				}

				ZipHelper.extractFiles(result, BookViewerActivity.getDataPath());				
				// lastPublished is read before InitializeTask runs and used only once that task
				// reports success.
				lastPublished = BookViewerActivity.getSQLiteOpenHelper().getLastPublished();
				new InitializeTask(getActivity(), this).execute();  
				
			}
			else if (file.getName().compareTo("index.html") == 0) {
				parseRankingIndex(getActivity());
			}
			else if (file.getName().endsWith("_txt.html")) {
				parseRankingHTML(result);
			}
			else if (file.getName().compareTo("person_db4.zip") == 0) {
				File folder = new File(BookViewerActivity.getDataPath() + "/person_db4");
				if (folder.exists()) {
					cleanupFolder(folder, 0);
					folder.delete();
				}
				ZipHelper.extractFiles(result, BookViewerActivity.getDataPath());
				
				String cachePath = getActivity().getFilesDir().getAbsolutePath();
				// The extracted database is copied into the app files directory before counts are
				// rebuilt from it.
				FilerFragment.fileCopy(new File(BookViewerActivity.getDataPath() + "/person_db4/person_db4"), new File(cachePath));
				countNDC();
				saveNDCCache();
				new File(publisherCachePath).delete();
				File zipFile = new File(result);
				if (zipFile.exists()) {
					zipFile.delete();
				}
		    	Toast.makeText(getActivity(), getString(R.string.str_updateDone), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * A failed what's-new fetch still opens the list from local data; other failures are ignored
	 * here.
	 */
	@Override
	public void onFailedTask(String result) {
		if (result.compareTo("WhatsnewTask") == 0) {
			showBookList("last_update", "1", "titleStr", getString(R.string.str_whatsnew));     
		}
	}	
    
	/**
	 * Deletes files throughout the tree, descending into subdirectories; callers then delete the
	 * top folder itself.
	 */
	private static void cleanupFolder(File dir, int level) {
		String[] children = dir.list();
		for (int i=0; i < children.length; i++) {
			File child = new File(dir, children[i]);
			if (child.isDirectory()) {
				cleanupFolder(child, level + 1);
			}
			else {
				child.delete();
			}
		} 		
	}
	
	/**
	 * Returns the child fragment with the given tag, such as "BookFragment", "HistoryFragment" or
	 * "GreetingFragment", or null when the manager holds none.
	 */
	public Fragment getCurrentFragment(String tag) {
		FragmentManager fm = getChildFragmentManager();
		Fragment f = fm.findFragmentByTag(tag);
		return f;
	}

	/**
	 * Reports the mode detected in the last onStart.
	 */
	public boolean getDualPane() {
		return mDualPane;
	}
	
}
