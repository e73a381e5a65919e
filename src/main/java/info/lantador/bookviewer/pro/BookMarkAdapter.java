/*
 * Adapts a list of BookMark entries for a ListView, showing each title indented by its level and,
 * for bookmarks in the document LineManager currently holds, the page where the bookmark starts.
 * Range bookmarks with a color code get a tinted title background. Each row's text, colors and
 * page are set in full on every bind because views are recycled.
 */
package info.lantador.bookviewer.pro;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class BookMarkAdapter extends ArrayAdapter {
    private List<BookMark> items;
    private LayoutInflater inflater;
    /**
     * Six ideographic spaces, filled in the constructor, from which an indent prefix of up to six
     * characters is cut.
     */
    final char[] blankStr = new char[6];
    private int resId;
	static class ViewHolder {
		TextView appInfoText1;
		TextView appInfoText2;
	}
    public BookMarkAdapter(Context context, int resId, List<BookMark> items) {
        super(context, resId, items);
        this.items = items;
        this.resId = resId;
        inflater = LayoutInflater.from(context);
        blankStr[0] = '　';
        blankStr[1] = '　';
        blankStr[2] = '　';
        blankStr[3] = '　';
        blankStr[4] = '　';
        blankStr[5] = '　';
    }

    /* (非 Javadoc)
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder v = null;
        // A holder is made only for a newly inflated row and kept in the view tag for reuse.
        if (convertView == null) {
        	view = inflater.inflate(resId, parent, false);
        	v = new ViewHolder();
        	v.appInfoText1 = (TextView) view.findViewById(R.id.list_row_text1);
        	v.appInfoText2 = (TextView) view.findViewById(R.id.list_row_text2);
            view.setTag(v);
        }else{
            view = convertView;
            v = (ViewHolder)convertView.getTag();
        }
        LineManager lineManager = LineManager.getInstance();
        final BookMark item = items.get(position);
        // Levels 1 to 6 take that many ideographic spaces, so level 3 is indented by three; zero,
        // negative or larger levels get none.
        String name = (item.level > 0 && item.level <= 6) ? new String(blankStr, 0, item.level) : "";
        name += item.title.toString();
        v.appInfoText1.setText(name);
        final int cl1;
        if (BookViewerActivity.isNightMode()){
    		cl1 = Color.LTGRAY;
    	}else{
    		cl1 = Color.DKGRAY;
    	}
        v.appInfoText1.setTextColor(cl1);
   	
       	// Colors 1–4 apply only to ranges; any other row is cleared, as rows are reused.
       	v.appInfoText1.setBackgroundColor(Color.TRANSPARENT);
       	if (item.color > 0 && item.endoffset!=-1) {
       	    switch (item.color) {
       	    case 1:
       	        v.appInfoText1.setBackgroundColor(-1594716997);
       	        break;
       	    case 2:
       	        v.appInfoText1.setBackgroundColor(-1600346142);
       	        break;
       	    case 3:
       	        v.appInfoText1.setBackgroundColor(-1595214525);
       	        break;
       	    case 4:
       	        v.appInfoText1.setBackgroundColor(-1605899650);
       	        break;
       	    }
       	}
        
    	if(lineManager.getDocNum()==item.docNum){
    		// The page is computed only for the open document; a negative result shows no page.
    		int pg = lineManager.seekPage(item.offset);
    		if (pg>-1){
    			// The page is shown one-based: a result of 4 shows as "5p".
    			v.appInfoText2.setText(String.valueOf(pg+1)+"p");
    		}else{
    			v.appInfoText2.setText("");
    		}
    	}else{
    		v.appInfoText2.setText("");
    	}
		// The page text stays gray in both day and night mode.
		v.appInfoText2.setTextColor(Color.GRAY);
        return view;
    }
}
