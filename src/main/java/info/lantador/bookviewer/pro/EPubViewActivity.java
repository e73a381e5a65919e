/*
 * Shows an EPUB book one content document at a time in a custom WebView. onCreate reads the file
 * name, document index and scroll offset, and EPubHelper extracts the book into a list of document
 * paths. It then loads the chosen document as a file: URL. The position lives in static fields
 * that the link handler, the JavaScript bridge, the menu result and onStop all read and change.
 * onPageFinished restores the saved offset later through the handler. onStop writes the offset and
 * document index back into the book's history entry.
 */
package info.lantador.bookviewer.pro;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class EPubViewActivity extends AppCompatActivity {
	public static final String INTENT_FILENAME = "filename";
	public static final String INTENT_DOCNUM = "DOCNUM";
	public static final String INTENT_LASTOFFSET = "LASTOFFSET";
	private static final int REQCODE_MENU = 0;

	/**
	 * Static so a re-created activity keeps the book and position; entries are paths relative to
	 * the extraction folder and mdocNum indexes them.
	 */
	private static ArrayList<String> ePubDocFiles;
	private static String mFileName;
	private static int mdocNum;
	/**
	 * -1 means the next finished page is not scrolled; Integer.MAX_VALUE asks vertical text to
	 * scroll as far as it can, clamped in onPageFinished.
	 */
	private static int mlastOffset;
	/**
	 * 0 is vertical text, which scrolls on the X axis; every other value scrolls on the Y axis.
	 */
	private static int mPageDirection;

	/**
	 * Created with the activity on the main thread, so posted runnables touch the WebView on that
	 * thread.
	 */
	private final Handler handler = new Handler();

	private ImageView epub_menu_button;
	private ImageView epub_search;
	private TextView  epub_title;
	private CustomWebView mWebView;
	/**
	 * The user's setting, used to turn overscroll back on after a load has turned it off.
	 */
	private boolean mOverScroll;

	/**
	 * Rounds to nearest: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, so 5 px.
	 */
	public static int convertDpToPx( Context context, int dp ){
		// Resolution independent conversion unit.
		return (int) ((dp * context.getResources().getDisplayMetrics().density) + 0.5);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_epub);

		mWebView = findViewById(R.id.webView);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// enable file read access
		WebSettings settings = mWebView.getSettings();
		settings.setAllowFileAccess(true);
		settings.setAllowContentAccess(true); // default:true
		// pages may load their own resources, but scripts may not read other files
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setAllowUniversalAccessFromFileURLs(false);

		epub_menu_button = findViewById(R.id.epub_menu);
		epub_search = findViewById(R.id.menu_search);
		epub_title = findViewById(R.id.epub_title);

		Bundle b = getIntent().getExtras();
		// A re-created screen (after a rotation) keeps the static position instead.
		if( b != null && savedInstanceState == null ){
			mFileName = b.getString(INTENT_FILENAME);
			mdocNum   = b.getInt(INTENT_DOCNUM,0);
			mlastOffset = b.getInt(INTENT_LASTOFFSET,0);
		}

		// A content URI is extracted into the data folder named after the file without its
		// extension, e.g. book.epub goes to <dataPath>/book; the name must contain a dot for the
		// substring.
		if( mFileName.startsWith( "content:" ) ){
			Uri inputUri = Uri.parse(mFileName);
			String fname = new File(inputUri.getPath()).getName();
			String outputPath = BookViewerActivity.getDataPath() + "/" + fname.substring(0,fname.lastIndexOf("."));
			ePubDocFiles = EPubHelper.extractFiles( getApplicationContext(), inputUri, outputPath );
		}
		else {
			ePubDocFiles = EPubHelper.extractFiles( mFileName );
		}

		// Page direction: 0 is vertical text
		mPageDirection = EPubHelper.getPageDirection(false);
		// Empty when the index is outside the extracted list.
		String document = getEPubDocPath( mFileName, mdocNum );

		mOverScroll = Settings.getOverScroll(this);
		if ( mOverScroll ) {
			mWebView.setOverScroll( View.OVER_SCROLL_ALWAYS );
		} else {
			mWebView.setOverScroll( View.OVER_SCROLL_NEVER );
		}

		// Inverts the value: direction 0 passes 1 to the view and any other direction passes 0.
		if( mPageDirection == 0 ) {
			mWebView.setPageDirection(1);
		}
		else{
			mWebView.setPageDirection(0);
		}
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Vertical text gets 4 dp top and bottom margins, other directions 4 dp left and right.
		int margin = convertDpToPx(this, 4);
		if( mPageDirection == 0 ) {
			layoutParams.setMargins(0, margin, 0, margin);
		}
		else{
			layoutParams.setMargins(margin, 0, margin, 0);
		}
		mWebView.setLayoutParams(layoutParams);

		// enable JavaScript
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface( new AndroidBridge(), "android");

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A file link keeps only the part after the last slash, e.g. "/ch2.xhtml#s1"
				// becomes "/ch2.xhtml". With an anchor the offset stays -1 and no scroll is
				// restored. Without one, vertical text starts at the maximum offset with
				// overscroll off.
				if ( url.startsWith("file:") ) {
					mlastOffset = -1;
					String fragment = url.substring( url.lastIndexOf( "/") );
					if ( fragment.indexOf("#" ) > 0 ) {
						// File Name (# < Tag >) 
						fragment = fragment.substring(0, fragment.indexOf("#" ));
					} else {
						// File Name
						if ( mPageDirection == 0 ) {
							// Vertical Text
							mlastOffset = Integer.MAX_VALUE;
							mWebView.setOverScroll(View.OVER_SCROLL_NEVER);
						}
					}
					// Picks the first entry ending with that name; if none matches, mdocNum keeps
					// its old value.
					for ( int i=0; i < ePubDocFiles.size(); ++i ) {
						if ( ePubDocFiles.get(i).endsWith(fragment) ) {
							mdocNum = i;
							break;
						}
					}
					mWebView.loadUrl(url);
				} else {
					// Any other scheme is handed to an external app.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// No app handles this scheme: the link does nothing.
						e.printStackTrace();
					}
				}
				// Returning true stops the WebView's own navigation, so file links load only
				// through the explicit loadUrl above.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The scroll runs 100 ms later through the handler, after this callback has
				// returned.
				if( mlastOffset > -1 ){
					if( mPageDirection == 0 ) {
						// vertical text
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Clamps an oversized offset, e.g. range 5000 and width 1000 give
								// 5000 - 1000 - 10 = 3990.
								if( mlastOffset > mWebView.getHorizontalScrollRange() ){
									// Offset Max Fix
									mlastOffset = mWebView.getHorizontalScrollRange() - mWebView.getMeasuredWidth() - 10;
								}
								mWebView.scrollTo(mlastOffset, 0);
								mWebView.clearOverScrollState();
								// Restores overscroll only when the setting allows it, undoing the
								// OVER_SCROLL_NEVER set before the load.
								if ( mOverScroll ) {
									if ( mWebView.getOverScroll() != View.OVER_SCROLL_ALWAYS ) {
										mWebView.setOverScroll(View.OVER_SCROLL_ALWAYS);
									}
								}
							}
						}, 100);
					} else {
						// lateral writing
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								mWebView.scrollTo(0, mlastOffset);
							}
						}, 100);
					}
				}
			}
		});

		mWebView.loadUrl("file://" + document);

		// Opens the chapter menu on each touch event delivered while the book has documents, and
		// returns false then so the event continues to the view.
		epub_menu_button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent motionevent) {
				if ( ePubDocFiles.size() > 0 ) {
					Intent menuIntent = new Intent();
					menuIntent.setClass(getApplicationContext(), EPubMenuActivity.class);
					menuIntent.putExtra(EPubViewActivity.INTENT_FILENAME, mFileName);
					startActivityForResult(menuIntent, REQCODE_MENU);
					return false;
				}
				return true;
			}
		});
		epub_search.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent motionevent) {
				// One tap, one dialog: it opens when the finger lifts.
				if (motionevent.getAction() == MotionEvent.ACTION_UP) {
					findDialog();
				}
				return true;
			}
		});

		epub_title.setText(EPubHelper.getTitle());
	}

	/**
	 * Searches the whole page asynchronously with the text entered in a single-line field.
	 */
	private void findDialog() {
		//1.define EditText control
		final EditText editText = new EditText(this);
		editText.setMaxLines(1);
		//2.build dialog by AlertDialog Builder
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.str_search))
				.setView(editText)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//3.button listener
						String inputWord = editText.getText().toString();
						mWebView.findAllAsync(inputWord);
					}
				})
				.show();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	//events on end of the screen
	@Override
	protected void onStop(){
		super.onStop();
		if( mFileName == null ) return;
		// Reads the live scroll position on the axis that matches the page direction.
		String filePath = BookViewerActivity.getRelativePath(mFileName);
		if(mPageDirection==0)
			mlastOffset = mWebView.getScrollX();
		else
			mlastOffset = mWebView.getScrollY();
		ArrayList<History> historyList = BookViewerActivity.getHistoryList();
		// Only the first entry whose relative path matches is replaced; it gets the current
		// offset, document index and time, with the other numeric fields set to 0. With no
		// matching entry, nothing is saved.
		for( int i = 0; i < historyList.size(); i++ ){
			History history = historyList.get(i);
			if( history.filePath!=null && history.filePath.compareTo(filePath) == 0 ){
				Date date = new Date();
				History newHistory = new History(
						history.bookid,
						history.title,
						history.lastname,
						history.firstname,
						history.filePath,
						history.url,
						mlastOffset,
						0,
						date.getTime(),
						mdocNum,
						0,
						0,
						0,
						0
				);
				BookViewerActivity.addHistory(newHistory);
				break;
			}
		}
	}

	// Save UI state changes to the savedInstanceState.
	// This bundle will be passed to onCreate if the process is
	// killed and restarted.
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if(mPageDirection==0)
			mlastOffset = mWebView.getScrollX();
		else
			mlastOffset = mWebView.getScrollY();
		// Document index and offset are stored as strings, not ints.
		savedInstanceState.putString(INTENT_FILENAME, mFileName);
		savedInstanceState.putString(INTENT_DOCNUM, String.valueOf(mdocNum) );
		savedInstanceState.putString(INTENT_LASTOFFSET, String.valueOf(mlastOffset) );
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The menu returns a document index and an optional anchor id. An id is appended as "#id"
		// and skips the scroll restore; without one, vertical text opens at its maximum offset.
		if( requestCode == REQCODE_MENU ) {
			if ( resultCode == RESULT_OK ) {
				mlastOffset =  -1;
				mdocNum = data.getIntExtra("docnum", 0);
				String id = data.getStringExtra("id");
				String document = getEPubDocPath( mFileName, mdocNum );
				if ( id != null && id.length() > 0)
					document += "#" + id;
				else {
					if ( mPageDirection == 0 ) {
						mlastOffset = Integer.MAX_VALUE;
						mWebView.setOverScroll(View.OVER_SCROLL_NEVER);
					}
				}
				mWebView.loadUrl("file://" + document);
			}
		}
	}
	/**
	 * Builds <dataPath>/<book name without extension>/<entry>, or "" when the list is missing or
	 * docNum is out of range.
	 */
	private static String getEPubDocPath( String inputFileName, int docNum ){

		if ( ePubDocFiles == null ) return "";

		if( docNum >= 0 && docNum < ePubDocFiles.size() ) {
			String folderName;
			if( inputFileName.startsWith( "content:" ) ){
				Uri inputUri = Uri.parse(inputFileName);
				String fname = new File(inputUri.getPath()).getName();
				folderName = BookViewerActivity.getDataPath() + "/" + fname.substring(0,fname.lastIndexOf("."));
			}
			else{
				// Keeps the leading slash: "/sdcard/novel.epub" gives "/novel.epub", so the folder
				// is dataPath + "/novel".
				String filename = inputFileName.substring(inputFileName.lastIndexOf("/"));
				folderName = BookViewerActivity.getDataPath() + filename.substring(0,filename.lastIndexOf("."));
			}
			String document = folderName + "/" + ePubDocFiles.get( docNum );
			return document;
		}
		else{
			return "";
		}
	}

	// To allow JavaScript to call methods in the app
	private class AndroidBridge {
		/**
		 * Called from page scripts off the UI thread, so the load is posted to the handler.
		 */
		@JavascriptInterface
		public void nextDocument() {
			if( mdocNum < ePubDocFiles.size() - 1 ) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Runs on the UI thread through the handler, where the check is made again:
						// an earlier call may have moved on already.
						if( mdocNum >= ePubDocFiles.size() - 1 ) return;
						++mdocNum;
						String document = getEPubDocPath(mFileName, mdocNum);
						mlastOffset = -1;
						// Vertical text opens the next document at its maximum offset.
						if ( mPageDirection == 0 ) {
							mlastOffset = Integer.MAX_VALUE;
							mWebView.setOverScroll(View.OVER_SCROLL_NEVER);
						}
						mWebView.loadUrl("file://" + document);
					}
				});
			}
		}

		@JavascriptInterface
		public void prevDocument() {
			if( mdocNum > 0 ) {
				handler.post( new Runnable() {
					@Override
					public void run() {
						// Runs on the UI thread through the handler, where the check is made again.
						if( mdocNum <= 0 ) return;
						--mdocNum;
						String document = getEPubDocPath(mFileName, mdocNum);
						// The previous document opens with no scroll restore.
						mlastOffset = -1;
						mWebView.loadUrl("file://" + document);
					}
				});
			}
		}
	}
}
