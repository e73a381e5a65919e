/*
 * Screen that hosts FileSearchFragmentSAF, passing the launching intent's extras straight through
 * as the fragment's arguments, and offers a small options menu with back and settings. When
 * recreated from saved state it finishes instead of restoring.
 */
package info.lantador.bookviewer.pro;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

public class FileSearchActivitySAF extends AppCompatActivity {
	public static final String INTENT_ARG_ROOT_URI = "root";
	public static final String INTENT_ARG_QUERY = "query";
	
    /**
     * Context menu ids start above 6000, here 6001 to 6003, with 6099 as the top of the reserved
     * range.
     */
    public static final int CONTEXT_MENUID_BASE = 6000;
    public static final int CONTEXT_MENUID_BOOKSHELF = CONTEXT_MENUID_BASE + 1;
    public static final int CONTEXT_MENUID_OPENFILE = CONTEXT_MENUID_BASE + 2;
    public static final int CONTEXT_MENUID_CHANGEFOLDER = CONTEXT_MENUID_BASE + 3;
    public static final int CONTEXT_MENUID_MAX = CONTEXT_MENUID_BASE + 99;

    private static final int REQCODE_SETTINGS = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if (savedInstanceState == null){
        	FileSearchFragmentSAF f = new FileSearchFragmentSAF();
        	f.setArguments(getIntent().getExtras());
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(android.R.id.content, f)
                    .commit();
        }else{
        	// On recreation the screen is closed rather than kept with the fragment the system
        	// restores.
        	finish();
        }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()) {
			case android.R.id.home:
		    	// 戻る
		    	finish();
				return true;
            case R.id.menu_settings:
				Intent intent = new Intent(getApplicationContext(), Settings.class);
				// Settings receives small_set as 0; its result comes back under REQCODE_SETTINGS.
				intent.putExtra("small_set", 0);
				startActivityForResult(intent, REQCODE_SETTINGS);
                return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
    	getMenuInflater().inflate(R.menu.main_mini, menu);
    	return super.onCreateOptionsMenu(menu);
	}
}
