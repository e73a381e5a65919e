/*
 * Shows an activity for entering or editing a library's title and URL, prefilled from the
 * launching intent's extras. onCreate binds the two text fields and both buttons, then copies in
 * any title, URL and list position it was given. onClick sends the fields back with RESULT_OK
 * under the same three extra keys. A caller can therefore start it for a result and use the
 * returned position to update the matching library entry.
 */
package info.lantador.opdsviewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import info.lantador.bookviewer.pro.R;

public class EditLibraryDialog extends Activity implements View.OnClickListener {

	public static final String INTENT_LIBRARY_TITLE = "library_title";
	public static final String INTENT_LIBRARY_URL = "library_url";
	public static final String INTENT_LIBRARY_POSITION = "library_position";
	
	private EditText mTitle;
	private EditText mUrl;

	private Button mOKButton;
	private Button mCancelButton;
	
	/**
	 * List position is echoed back unchanged. It is -1 when the intent has extras but no position,
	 * and stays 0 when there are no extras at all.
	 */
	private int mPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Layoutを設定する
		setContentView(R.layout.edit_library);
		
		mTitle = (EditText)findViewById(R.id.text_title);
		mUrl = (EditText)findViewById(R.id.text_url);

		mOKButton = (Button) findViewById(R.id.okButton);
		mCancelButton = (Button) findViewById(R.id.cancelButton);
		
		mOKButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
		
		// Get intent
		final Bundle extras = getIntent().getExtras();
		// Missing title or URL extras leave the fields empty, so the same dialog serves for adding
		// a new library.
		if (extras != null) {
			
            final String title = extras.getString(INTENT_LIBRARY_TITLE);
            if (title != null) {
            	mTitle.setText(title);
            }
            
            final String url = extras.getString(INTENT_LIBRARY_URL);
            if (url != null) {
            	mUrl.setText(url);
            }
            
            mPosition = extras.getInt(INTENT_LIBRARY_POSITION, -1);
            
		}

	}

	/**
	 * Cancel sets no result, so the caller gets the activity's default canceled result. Every
	 * click, including one on any other view, ends the dialog.
	 */
	public void onClick(View v) {
		
		// OKなら通知
		if (v.getId() == R.id.okButton) {

			Intent intent = new Intent();
			intent.putExtra(INTENT_LIBRARY_TITLE, mTitle.getText().toString());
			intent.putExtra(INTENT_LIBRARY_URL, mUrl.getText().toString());
			intent.putExtra(INTENT_LIBRARY_POSITION, mPosition);
			
			setResult(RESULT_OK, intent);
		}

		// キャンセルなら何もしない
		else if (v.getId() == R.id.cancelButton) {
		}

		// 自分を終了
		finish();
	}

}
