/*
 * Hosts the open-document and folder dialog: the first time it is created it adds a
 * FilerFragmentSAF holding the intent extras and reads the "filename" extra. A recreated activity
 * skips that step, since the fragment manager restores the fragment.
 */
package info.lantador.bookviewer.pro;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.appcompat.app.AppCompatActivity;

/**
 * This class is used for the Opening document/directory dialog. 
 */
public class FilerActivitySAF extends AppCompatActivity {
	
	public final static String INTENT_FILENAME = "filename";
	private String mFilePath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (null == savedInstanceState) {
			Bundle args = getIntent().getExtras();
			if(args != null) {
				mFilePath = args.getString(INTENT_FILENAME);
			} else {
				mFilePath = "";
			}
			FilerFragmentSAF fragment = new FilerFragmentSAF();
			fragment.setArguments(args);
		    getSupportFragmentManager().beginTransaction().add(android.R.id.content,fragment).commit();
		}

	    // The app name is shown in white on every creation.
	    Spannable title = new SpannableString(getString(R.string.app_name));
	    title.setSpan(new ForegroundColorSpan(-1), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);   	
	    setTitle(title);
	}
	

}
