/*
 * Shows one image whose path comes from the filename intent extra, using one of two layouts. A
 * content: URI is opened through the ContentResolver and decoded into a bitmap set on the
 * ZoomImageView of the figure layout. Any other value is treated as a file path: it is decoded
 * once to confirm it is a readable image, then shown by a WebView that loads a small HTML page
 * pointing at the file, with zoom turned on.
 */
package info.lantador.bookviewer.pro;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 埋め込み用画像アクティビティ
 */
public class ImageViewActivity extends AppCompatActivity {
    public static final String INTENT_FILENAME = "filename";
	private String mFilePath;						//ファイル名

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        //インテントから引数を取得
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	mFilePath = extras.getString(INTENT_FILENAME);
        }
        else {
        	// Without extras the path is empty, the file check fails and nothing is shown.
        	mFilePath = "";
        }

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		Bitmap bm = null;        
		
		if (mFilePath.startsWith("content:")) {
			// SAFによる指定の場合
        	setContentView(R.layout.figure); 
        	//ZoomImageViewでズーム可能にする。
        	try {
        		Uri uri = Uri.parse(mFilePath);
        		try (InputStream in = getContentResolver().openInputStream(uri)) {
        		bm = BitmapFactory.decodeStream(new BufferedInputStream(in), null, options);
        		}
        		
				// If decoding returns null the view stays empty.
				if (bm != null) {
					((ZoomImageView)findViewById(R.id.image)).setImageBitmap(bm);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else {
        	setContentView(R.layout.activity_image);
        	File file = new File(mFilePath);

    		if(file.exists()) {
    			// The bitmap is only used to check that the file decodes; the WebView loads the
    			// file again by its path.
    			bm = BitmapFactory.decodeFile(mFilePath, options);
    		}
    		
        	if (bm != null) {
        		WebView wv = (WebView) findViewById(R.id.image);
        	    WebSettings ws = wv.getSettings();
        	    ws.setLoadWithOverviewMode(true);
        	    ws.setUseWideViewPort(true);
        	    ws.setBuiltInZoomControls(true);
        	    ws.setSupportZoom(true);
        	    
        	    // The path is HTML-escaped so quotes or ampersands can't break the src attribute;
        	    // the viewport meta, wide viewport and an initial scale of 1 make the page start
        	    // fully zoomed out.
        	    wv.loadDataWithBaseURL(null, "<head><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" /></head><body><div align=\"center\"><img src=\"file://" + TextUtils.htmlEncode(mFilePath) + "\" /></div></body></html>", "text/html", "UTF-8", null);
        	    wv.setInitialScale(1);
        	}
		}
	}
	
}
