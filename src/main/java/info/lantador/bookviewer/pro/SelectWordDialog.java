/*
 * Activity that shows a selected text range in an editable field and lets the user confirm, copy,
 * share or search it, or widen and narrow the range. The initial text, start and end positions and
 * MIME type arrive as intent extras. The four arrow buttons move starti and endi and refetch the
 * text through FragmentPagerSupport.getRegionText, replacing any manual edits. OK returns the
 * field's text; a search result from BookmarkActivity is forwarded as this activity's result
 * before it closes.
 */
package info.lantador.bookviewer.pro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class SelectWordDialog extends Activity implements View.OnClickListener {
	public static final String INTENT_SELECT_WORD = "select_word";
	public static final String INTENT_START_POS = "start_pos";
	public static final String INTENT_END_POS = "end_pos";
	public static final String INTENT_MIMETYPE = "mimeType";
	/**
	 * Request code matching the search launch to its result in onActivityResult.
	 */
	private static final int REQCODE_BOOKMARK = 3;
	private String sWord = "";
	private EditText mEditText;
	private Button mOKButton;
	private Button mCancelButton;
	private Button mCopyButton;
	private Button mShareButton;
	private Button mSearchButton;
	private Button mStartLeftButton;
	private Button mStartRightButton;
	private Button mEndLeftButton;
	private Button mEndRightButton;
	/**
	 * Region bounds passed to getRegionText; the left buttons keep starti at 0 or above and endi
	 * at starti or above.
	 */
	private int starti = 0;
	private int endi = 0;
	private String mimeType = "";
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_word_dialog);
		
		mEditText = (EditText) findViewById(R.id.textField);
        mOKButton = (Button) findViewById(R.id.okButton);
        mSearchButton = (Button) findViewById(R.id.searchButton);
        mCancelButton = (Button) findViewById(R.id.cancelButton);
        mCopyButton = (Button) findViewById(R.id.copyButton);
        mShareButton = (Button) findViewById(R.id.shareButton);
        mStartLeftButton = (Button) findViewById(R.id.startLeftButton);
        mStartRightButton = (Button) findViewById(R.id.startRightButton);
        mEndLeftButton = (Button) findViewById(R.id.endLeftButton);
        mEndRightButton = (Button) findViewById(R.id.endRightButton);

        mOKButton.setOnClickListener(this);
        mSearchButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        mCopyButton.setOnClickListener(this);
        mShareButton.setOnClickListener(this);
        mStartLeftButton.setOnClickListener(this);
        mStartRightButton.setOnClickListener(this);
        mEndLeftButton.setOnClickListener(this);
        mEndRightButton.setOnClickListener(this);

		// This default survives only when the intent carries no extras at all; otherwise the
		// bundle's value replaces it.
		mimeType = "text/plain";

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            sWord = bundle.getString(INTENT_SELECT_WORD);
            // getInt yields 0 for a missing key, so absent positions start the range at 0.
            starti = bundle.getInt(INTENT_START_POS);
            endi = bundle.getInt(INTENT_END_POS);
            mEditText.setText(sWord);
            mimeType = bundle.getString(INTENT_MIMETYPE);
        }
	}
	
	/* (非 Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.okButton) {
			// OKボタン
			Intent intent = new Intent();
			// Returns the field's current text, including user edits, rather than sWord.
			intent.putExtra(INTENT_SELECT_WORD, mEditText.getText().toString());
			setResult(RESULT_OK, intent);
			finish();
		} else if (v.getId() == R.id.searchButton) {
			// 検索ボタン
			String ks = mEditText.getText().toString();
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), BookmarkActivity.class);
			intent.putExtra(BookmarkActivity.INTENT_TABINDEX, BookmarkActivity.TAB_INDEX_SEARCH); //検索画面を開く
			intent.putExtra(BookmarkActivity.INTENT_MIMETYPE, mimeType);
			intent.putExtra(BookmarkActivity.INTENT_SEARCH_WORD, ks);
			// The search screen opens for a result, so a picked hit comes back through
			// onActivityResult.
			startActivityForResult(intent, REQCODE_BOOKMARK);
		} else if (v.getId() == R.id.cancelButton) {
			// キャンセルボタン
			finish();
		} else if (v.getId() == R.id.copyButton) {
			// コピーボタン
			ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			String str = mEditText.getText().toString();
			// Empty text is not copied; after copying, a short toast shows the copied text.
			if (str.length() > 0) {
				cm.setText(str);
				Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
			}
		} else if (v.getId() == R.id.shareButton) {
			// 共有ボタン
			String str = mEditText.getText().toString();
			Intent intent = new Intent(Intent.ACTION_SEND);
			// The share type is fixed to text/plain whatever mimeType was passed in.
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, str);
			startActivity(Intent.createChooser(intent, getString(R.string.str_share)));
		} else if (v.getId() == R.id.startLeftButton) {
			// startPos調整ボタン
			if (starti > 0) {
				starti--;
				sWord = FragmentPagerSupport.getRegionText(starti, endi);
				mEditText.setText(sWord);
			}
		} else if (v.getId() == R.id.startRightButton) {
			starti++;
			sWord = FragmentPagerSupport.getRegionText(starti, endi);
			mEditText.setText(sWord);
		} else if (v.getId() == R.id.endLeftButton) {
			// endPos調整ボタン
			if (endi > starti) {
				endi--;
				sWord = FragmentPagerSupport.getRegionText(starti, endi);
				mEditText.setText(sWord);
			}
		} else if (v.getId() == R.id.endRightButton) {
			endi++;
			sWord = FragmentPagerSupport.getRegionText(starti, endi);
			mEditText.setText(sWord);
		}
		
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	//タブから返って来た時
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch(requestCode) {
		case REQCODE_BOOKMARK:
			if (resultCode == RESULT_OK) {
				// Copies the four position extras, each defaulting to 0, into a fresh result and
				// closes, passing the jump target back to this dialog's caller; other result codes
				// leave the dialog open.
				int offset = intent.getIntExtra("offset", 0);
				int docnum = intent.getIntExtra("docnum", 0);
				int pos = intent.getIntExtra("position", 0);
				int tab_index = intent.getIntExtra("tab_index", 0);
				Intent intent1 = new Intent();
				intent1.putExtra("offset", offset);
				intent1.putExtra("docnum", docnum);
				intent1.putExtra("position", pos);
				intent1.putExtra("tab_index", tab_index);
				setResult(RESULT_OK, intent1);
				finish();
			}
			break;
		}
	}
	
}
