/*
 * Adapts a list of Book entries for a ListView, treating an entry with an empty bookid as a header
 * row that shows only a person name and any other entry as a book row. The two kinds use different
 * layouts, and the view types keep a recycled row from being handed to the other kind. Each book
 * row is filled at bind time from the entry and from lookups through BookViewerActivity: the
 * persons linked to the book, the size of a saved copy and the reading history. Taps on a row's
 * options view go to onMenuClicked with the row position.
 */
package info.lantador.bookviewer.pro;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BookAdapter extends ArrayAdapter {
    private List<Book> items;
    private LayoutInflater inflater;
    private int resId;
	protected void onMenuClicked(View v, int index){
	}
	/**
	 * ViewHolder for persistence and recall
	 * 
	 */
	static class ViewHolder {
		TextView appInfoText1;
		TextView appInfoText2;
		TextView appInfoText3;
		TextView appInfoText4;
		TextView textViewOptions;
		ImageView cloud_image;
	}
    public BookAdapter(Context context, int resId, List<Book> items) {
        super(context, resId, items);
        this.items = items;
        this.resId = resId;
        inflater = LayoutInflater.from(context);
    }
    @Override
    public boolean isEnabled(int position) {
    	// A row is enabled only when its book has a non-empty bookid, so header rows cannot be
    	// selected; bookid must not be null here.
    	return items.get(position).bookid.length()>0;
    }
    @Override
    public int getItemViewType(int position) {
    	// Header rows are type 1 and book rows type 0, matching the two layouts inflated in
    	// getView.
    	if(!isEnabled(position)){
    		return 1;
    	}else{
    		return 0;
    	}
    }
    @Override
    public int getViewTypeCount() {
    	return 2;
    }
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        final Book book = items.get(position);
        ViewHolder v = null;
        // A view is inflated and given a holder only when none is recycled; the layout choice uses
        // the same test as getItemViewType, so a reused view matches the row's kind.
        if (convertView == null) {
        	if(book.bookid.length()>0){
        		view = inflater.inflate(resId, parent, false);
        	}else{
        		view = inflater.inflate(R.layout.person_title, parent, false);
        	}
        	v = new ViewHolder();
        	v.appInfoText1 = (TextView) view.findViewById(R.id.list_row_text1);
        	v.appInfoText2 = (TextView) view.findViewById(R.id.list_row_text2);
        	v.appInfoText3 = (TextView) view.findViewById(R.id.list_row_text3);
        	v.appInfoText4 = (TextView) view.findViewById(R.id.list_row_text4);
        	v.textViewOptions = (TextView) view.findViewById(R.id.textViewOptions);
        	v.cloud_image = (ImageView) view.findViewById(R.id.cloud_image);
            view.setTag(v);
        }else{
            view = convertView;
            v = (ViewHolder)convertView.getTag();
        }
		if (book.bookid.length()>0) {
			//書誌ID付き
	        String title = book.title.toString() + " " + book.subtitle.toString();
			// A positive rank is prefixed, so rank 3 turns "Title Sub" into "3.Title Sub".
			if (book.rank>0){
				title = String.valueOf(book.rank)+"."+title;
			}
	        if (book.mojitype.length()>0 && book.mojitype.compareTo("新字新仮名") != 0){
	        	title = title + "(" + book.mojitype + ")";
	        }
			v.appInfoText1.setText(title);
	        String subtitle = book.lastname + " " + book.firstname;
	        //追加情報
	        ArrayList<Person> pers = BookViewerActivity.getSQLiteOpenHelper().getPersons(book.bookid);
			String s = "";
	        // With more than one linked person, the author name is replaced by one " role:last
	        // first" entry per person.
	        if(pers.size()>1){
	        	for (Person p : pers) {
	        		s += " " + p.character + ":" + p.lastname + " " + p.firstname;
	        	}
	        	subtitle = s;
	        }
	        subtitle = book.title_yomi.toString() + " " + book.subtitle_yomi.toString() + " / " +  subtitle + " / " + book.publish_date.toString();
	        // A result of -1 is treated as no saved copy, and then the cloud icon is shown instead
	        // of a size.
	        long l = BookViewerActivity.getDownloadedFileSize(book.url_text, book.url_xhtml);
			if (l != -1) {
				//SDカードに保存されている場合
				float f;
				String unit = "KB";
				if (l == 0) {
					f = 0f;
				} else {
					// Sizes under 1048576 bytes show in KB and larger ones in MB with one decimal,
					// so 1536 bytes gives "(1.5 KB)" and 3145728 gives "(3.0 MB)".
					if (l < 1024 * 1024) {
						//KBで表示
						f = l / (float) 1024;
					} else {
						//MBで表示
						unit = "MB";
						f = l / (float) (1024 * 1024);
					}
				}
				subtitle += " (" + String.format("%.1f ", f) + unit + ")";
				v.cloud_image.setVisibility(View.INVISIBLE);
			} else {
				v.cloud_image.setVisibility(View.VISIBLE);
			}
			if (book.bookid != null) {
				History h2 = BookViewerActivity.getHistoryItem(book.bookid);
				if (h2!=null && h2.progress > 0) {
					subtitle += " (" + String.valueOf(h2.progress) + "%)";
				}
			}
	        String notice = book.copytext1 + " " + book.publisher1 + " " + book.first_edition_date1;
	        // The NDC class goes on the notice line when that line has text, otherwise at the end
	        // of the subtitle.
	        if (notice.trim().length()>0){
	        	notice = notice  + " / " + book.ndc;
	        } else {
	        	subtitle = subtitle  + " / " + book.ndc;
	        }
			s = book.description.trim();
			// The description view collapses to zero height when the trimmed description is empty
			// and goes back to wrap content otherwise, since a recycled row keeps its last height.
			ViewGroup.LayoutParams param4 = v.appInfoText4.getLayoutParams();
			param4.height = (s.length()>0)?ViewGroup.LayoutParams.WRAP_CONTENT:0;
			v.appInfoText4.setLayoutParams(param4);
	        v.appInfoText2.setText(subtitle);
	        v.appInfoText3.setText(notice);
	        v.appInfoText4.setText(s);
			final int cl1;
			if (BookViewerActivity.isNightMode()){
	    		cl1 = Color.LTGRAY;
	    	}else{
	    		cl1 = Color.DKGRAY;
	    	}
			v.appInfoText1.setTextColor(cl1);
			v.appInfoText2.setTextColor(cl1);
	        v.appInfoText3.setTextColor(cl1);
			v.appInfoText4.setTextColor(cl1);
			//テキストのURLが無い場合、文字色をグレーに
			if(book.url_text.length()==0 && book.url_xhtml.length()==0){
				v.appInfoText1.setTextColor(Color.LTGRAY);
				v.appInfoText2.setTextColor(Color.LTGRAY);
				v.appInfoText3.setTextColor(Color.LTGRAY);
				v.appInfoText4.setTextColor(Color.LTGRAY);
				view.setEnabled(false);
			} else {
				view.setEnabled(true);
			}
            // The listener is set again on every bind so a tap reports this binding's position,
            // not the one the recycled view was first built for.
            v.textViewOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                	onMenuClicked(v, position);
    			}
    		});
		} else {
			//タイトル行
			v.appInfoText1.setText(book.lastname + " " + book.firstname);
			v.appInfoText1.setTextColor(Color.WHITE);
			v.appInfoText2.setText("");
			view.setBackgroundResource(R.drawable.gradient_header);
			v.cloud_image.setVisibility(View.INVISIBLE);
		}
        return view;
    }

}
