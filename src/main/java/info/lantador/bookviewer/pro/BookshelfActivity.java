/*
 * Hosts the bookshelf fragment in portrait only and supplies an options menu for settings,
 * removing every entry and going back. onCreate finishes at once in landscape; otherwise, on first
 * creation only, it adds BookshelfFragment2 with the launching intent's extras as its arguments.
 * Remove all asks for confirmation before calling BookViewerActivity.removeAllBookshelf.
 */
package info.lantador.bookviewer.pro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

public class BookshelfActivity extends AppCompatActivity {

	private static final int REQCODE_SETTINGS = 0;

	/**
	 * IDs 1000 to 1099; within this class only REMOVE_ALL is used, as an options menu item ID.
	 */
	public static final int CONTEXT_MENUID_BASE 		= 1000;
	public static final int CONTEXT_MENUID_REMOVE 		= 1001;
	public static final int CONTEXT_MENUID_REMOVE_ALL 	= 1002;
	public static final int CONTEXT_MENUID_MOVETO1 = CONTEXT_MENUID_BASE + 3;
	public static final int CONTEXT_MENUID_MOVETO2 = CONTEXT_MENUID_BASE + 4;
	public static final int CONTEXT_MENUID_MOVETO3 = CONTEXT_MENUID_BASE + 5;
	public static final int CONTEXT_MENUID_MOVETO4 = CONTEXT_MENUID_BASE + 6;
	public static final int CONTEXT_MENUID_SELECTALL = CONTEXT_MENUID_BASE + 9;
	public static final int CONTEXT_MENUID_MAX			= 1099;

	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// In landscape the screen closes without adding a fragment.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		    finish();
		    return;
		}

		// On recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a duplicate.
		if (savedInstanceState == null) {
			BookshelfFragment2 firstFragment = new BookshelfFragment2();
			firstFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, firstFragment).commit();
		}
	}
    
	//オプションメニューがクリックされたときに自動的に呼び出されるメソッド
	//クリックされたメニューアイテムのIDを調べて処理を分岐させることでどのメニューが選ばれたのかを識別する
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.menu_settings:// 設定
                Intent intent = new Intent(getApplicationContext(), Settings.class);
				// The settings screen is started with small_set 0 and request code
				// REQCODE_SETTINGS.
				intent.putExtra("small_set", 0);

				startActivityForResult(intent, REQCODE_SETTINGS);
		         return true;
			case CONTEXT_MENUID_REMOVE_ALL:
				removeAll();
				return true;
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// オプションメニュー生成時に呼ばれる
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_mini, menu);
		// Order 1 places the remove all item after the inflated items.
		menu.add(0, CONTEXT_MENUID_REMOVE_ALL, 1, getString(R.string.str_remove_all));

		return super.onCreateOptionsMenu(menu);
	}

	private void removeAll() {
		// Entries are removed only when the user picks YES; No just cancels the dialog.
		new AlertDialog.Builder(this)
			.setMessage(this.getString(R.string.str_remove_all_YesNo))
				.setNeutralButton("YES",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							//Yesが押された時の挙動
							BookViewerActivity.removeAllBookshelf();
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

}
