/*
 * Hosts a BookFragment for the book list. The fragment receives the launching intent's extras, and
 * the activity takes its title from INTENT_TITLE. The options menu finishes on Home, opens
 * Settings, or asks the fragment to download everything. When the viewer returns with a redraw
 * request, the activity reopens the last viewed book at its saved offset, document number and page
 * direction, all read back from Settings.
 */
package info.lantador.bookviewer.pro;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class BookActivity extends AppCompatActivity
{
	private BookFragment details = null;
	private static final int REQCODE_SETTINGS = 0;
	
	public static final String INTENT_TITLE = "titleStr";
	public static final String INTENT_ARG_BOOKIDS = "bookIds"; // BookIDs
	public static final String INTENT_ARG_TITLE = "title"; // 作品名
	public static final String INTENT_ARG_TITLE_YOMI = "title_yomi";	// 作品名読み
	public static final String INTENT_ARG_PERSONID = "personid"; //作家ID
	public static final String INTENT_ARG_NDC = "ndc"; //NDC分類
	public static final String INTENT_ARG_PUB_DATE = "publish_date";
	public static final String INTENT_ARG_LASTUPDATE = "last_update";	//最終更新日
	public static final String INTENT_ARG_COPYTEXT = "copytext";	//フィルタリング用のテキスト
	public static final String INTENT_ARG_PUBLISHER = "publisher";
	
	/**
	 * Menu IDs lie between CONTEXT_MENUID_BASE (2000) and CONTEXT_MENUID_MAX (2099). Single
	 * actions take 2001 to 2008, MULTI_AUTHORS is 2020 and MULTI_PERSONS is 2040.
	 */
	public static final int CONTEXT_MENUID_BASE = 2000;
	public static final int CONTEXT_MENUID_BOOKSHELF = CONTEXT_MENUID_BASE + 1;
	public static final int CONTEXT_MENUID_APPENDIX = CONTEXT_MENUID_BASE + 2;
	public static final int CONTEXT_MENUID_DOWNLOAD = CONTEXT_MENUID_BASE + 3;
	public static final int CONTEXT_MENUID_DOWNLOAD_ALL = CONTEXT_MENUID_BASE + 4;
	public static final int CONTEXT_MENUID_PERSON = CONTEXT_MENUID_BASE + 5;
	public static final int CONTEXT_MENUID_BOOKLOG = CONTEXT_MENUID_BASE + 6;
	public static final int CONTEXT_MENUID_BOOKINFO = CONTEXT_MENUID_BASE + 7; 
	public static final int CONTEXT_MENUID_AUTHOR = CONTEXT_MENUID_BASE + 8; 
	public static final int CONTEXT_MENUID_MULTI_AUTHORS = CONTEXT_MENUID_BASE + 20;
	public static final int CONTEXT_MENUID_MULTI_PERSONS = CONTEXT_MENUID_BASE + 40;
	public static final int CONTEXT_MENUID_MAX = CONTEXT_MENUID_BASE + 99;	// 2099

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a fresh launch builds the fragment. When the activity is recreated from saved
		// state, it finishes instead, so details stays null.
		if(savedInstanceState == null) {
			details = new BookFragment();
			details.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, details).commit();
			// The launching intent must carry extras, because getExtras() is dereferenced here.
			this.setTitle(getIntent().getExtras().getString(INTENT_TITLE));
		} else {
			this.finish();
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.menu_settings:
				Intent settings = new Intent(getApplicationContext(), Settings.class);
				settings.putExtra("small_set", 0);
				startActivityForResult(settings, REQCODE_SETTINGS);
				return true;
			case CONTEXT_MENUID_DOWNLOAD_ALL:
				// details is null only when onCreate took the finishing branch.
				if(null != details)
					details.downloadAll();
				
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void onActivityResult(int reqcode, int rescode, Intent i) {
		// Only results whose request code equals BookViewerActivity.REQCODE_REDRAW are handled. A
		// result with RESULT_OK must carry a REDRAW extra, and only the value "1" restores the
		// last book.
		if(reqcode == BookViewerActivity.REQCODE_REDRAW) {
			if(rescode == RESULT_OK)
			{
				String redraw = i.getStringExtra("REDRAW");
				if (redraw.equals("1"))
				{
					// ファイルパスおよびページ位置の復旧
					String new_file_path= Settings.getLastFilePath(this); 
					String new_title = Settings.getLastTitle(this);
					// The offset, document number and page direction are read back from Settings
					// and passed unchanged to openViewer, together with the saved path and title.
					int offset= Settings.getLastOffset(this);
					int docno = Settings.getLastDocNum(this);
					int direction = Settings.getLastPageDirection(this);
					// ファイルが存在している場合のみ復旧
					if(new File(new_file_path).exists())
						BookViewerActivity.openViewer(new_file_path,
										offset,	docno, new_title, this, null, direction);
				}							
			}
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
}
