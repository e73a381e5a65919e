/*
 * A preference that opens an about dialog: once its view is bound, three buttons are wired, one
 * showing a font license in a web view dialog and two opening web pages through the system's view
 * action, and a label is filled with the installed version name. The context passed to the
 * constructor is kept in a field and used by both link handlers and by the license dialog.
 */
package info.lantador.bookviewer.pro;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AboutPreference extends DialogPreference {	

	private Button mipaCopyrightButton;
	private Button mhomePageButton;
	private Button maozoraButton;

	public AboutPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Stored before any dialog is bound, because the click handlers and showIPACopyright read
		// this field.
		this.context = context;
		PreferenceManager.getDefaultSharedPreferences(context);
            
		setDialogLayoutResource(R.layout.about);

	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		mipaCopyrightButton = (Button)view.findViewById(R.id.ipaCopyrightButton);
		mipaCopyrightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showIPACopyright();
			}
		});
		mhomePageButton = (Button)view.findViewById(R.id.homePageButton);
		mhomePageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri u = Uri.parse("https://vendor.example/manual/BookViewer");
				Intent i = new Intent();
				i.setAction(Intent.ACTION_VIEW);
				i.setData(u);
				context.startActivity(i);
			}
		});
		maozoraButton = (Button)view.findViewById(R.id.aozoraButton);
		maozoraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri u = Uri.parse("https://www.aozora.gr.jp/");
				Intent i = new Intent();
				i.setAction(Intent.ACTION_VIEW);
				i.setData(u);
				context.startActivity(i);
			}
		});
		
		
		TextView versionTextView = (TextView)view.findViewById(R.id.about_version);
		String packageName = context.getPackageName();
		// If the package lookup fails, only the stack trace is printed and the label keeps
		// whatever text the layout gave it.
		try {
			versionTextView.setText(
					"Version " +
							context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}
	
	protected void showIPACopyright() {
		WebView webView = new WebView(context);
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		// The free build shows the IPA font license and any other build shows the OFL text, both
		// read from the app's assets.
		if(BookViewerActivity.isFreeVersion())
			webView.loadUrl("file:///android_asset/IPA_Font_License_Agreement_v1.0.txt");
		else
			webView.loadUrl("file:///android_asset/LICENSE_OFL.txt");

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The margin is a tenth of the display width; for a 1080 by 1920 display it is 108, so the
        // web view is sized 972 wide and 1704 tall.
        int margin = (int)(display.getWidth()*0.1);
        
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(webView, new LinearLayout.LayoutParams(display.getWidth()-margin,display.getHeight()-margin*2));

        dialog.show();
	}
	 
	Context context;
}
