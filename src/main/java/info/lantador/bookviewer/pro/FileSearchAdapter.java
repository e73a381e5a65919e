/*
 * Binds History entries to two-line list rows showing a title or file name and the containing
 * folder. Views are recycled through a ViewHolder stored as the row's tag, and every bind
 * re-applies the text color for night or day theme.
 */
package info.lantador.bookviewer.pro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.net.URLDecoder;
import java.util.List;

public class FileSearchAdapter extends ArrayAdapter {
	private LayoutInflater inflater;
	private List<History> items;
	private int resId;
	
	public FileSearchAdapter(Context context, int resId,
			List<History> items) {
		super(context, resId, items);
		this.items = items;
		this.resId = resId;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		
	    if(convertView == null){		
	        convertView = inflater.inflate(resId, parent, false);

	        viewHolder = new ViewHolder();
	        viewHolder.appInfoText1 = (TextView)convertView.findViewById(R.id.list_row_text1);
	        viewHolder.appInfoText2 = (TextView)convertView.findViewById(R.id.list_row_text2);
	        
	        convertView.setTag(viewHolder);
	    }else{
	        viewHolder = (ViewHolder)convertView.getTag();
	    }
	    
	    History item = items.get(position);
		if(item.filePath.startsWith("content:")) {
			viewHolder.appInfoText1.setText(item.title);
			String path = URLDecoder.decode(item.filePath); 
			// A "home:" prefix takes priority over the last colon; if no slash follows, the whole
			// remainder is shown.
			int p = path.lastIndexOf("home:");
			if(p > -1) {
				path = path.substring(p + 5);
			}else{
				p = path.lastIndexOf(":");
				if(p> -1) {
					path = path.substring(p + 1);
				}
			}
			p = path.lastIndexOf("/");
			if(p > -1) {
				path = path.substring(0, p + 1);
			}
			viewHolder.appInfoText2.setText(path);
		}else{
			File file = new File(item.filePath);
			
			viewHolder.appInfoText1.setText(file.getName());
			viewHolder.appInfoText2.setText(file.getParent());
		}
		
		// テーマカラー適用
		int textColor;
		if(BookViewerActivity.isNightMode())
			textColor = 0xFFCCCCCC;
		else
			textColor = 0xFF444444;
		// Set on every bind because a recycled row may carry the other theme's color.
		viewHolder.appInfoText1.setTextColor(textColor);
		viewHolder.appInfoText2.setTextColor(textColor);
		
	    // Return the completed view to render on screen
	    return convertView;
	}
	
	static class ViewHolder {
		TextView appInfoText1;
		TextView appInfoText2;
	}
}
