/*
 * RecyclerView version of the book list: an entry with an empty bookid is bound as a header row
 * showing a person name, any other entry as a book row built from the book fields, the linked
 * persons, the saved-copy size and the reading history. Every row is inflated from the one resId
 * layout, so each bind resets what the other kind of row changed. Click, long-click and options
 * listeners are attached once per holder and forward the holder's current adapter position to
 * hooks that a subclass overrides. The list is held by reference and edited in place through
 * clear, add and addAll.
 */
package info.lantador.bookviewer.pro;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class BookAdapter2 extends RecyclerView.Adapter<BookAdapter2.ViewHolder> {
    /**
     * Empty hooks for a row click, an options click and a long click, each given the view and the
     * adapter position.
     */
    protected void onClicked(View v, int index){
	}
    protected void onMenuClicked(View v, int index){
	}
    protected void onLongClicked(View v, int index){
    }
	/**
	 * ViewHolder for persistence and recall
	 * 
	 */
	static class ViewHolder extends RecyclerView.ViewHolder {
		TextView appInfoText1;
		TextView appInfoText2;
		TextView appInfoText3;
		TextView appInfoText4;
		TextView textViewOptions;
		ImageView cloud_image;
        /**
         * Each child view is looked up once here, so binds need no findViewById.
         */
        public ViewHolder(View view) {
            super(view);
        	appInfoText1 = (TextView) view.findViewById(R.id.list_row_text1);
        	appInfoText2 = (TextView) view.findViewById(R.id.list_row_text2);
        	appInfoText3 = (TextView) view.findViewById(R.id.list_row_text3);
        	appInfoText4 = (TextView) view.findViewById(R.id.list_row_text4);
        	textViewOptions = (TextView) view.findViewById(R.id.textViewOptions);
        	cloud_image = (ImageView) view.findViewById(R.id.cloud_image);
        }
    }
    public BookAdapter2(Context context, int resId, List<Book> items) {
        this.items = items;
        this.resId = resId;
    }
    /**
     * Book rows are those with a non-empty bookid; header rows fail this test.
     */
    public boolean isEnabled(int position) {
    	return items.get(position).bookid.length()>0;
    }
    private List<Book> items;
    private int resId;
    @Override
    public BookAdapter2.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses resId whatever the viewType, since no view types are declared.
        View view = LayoutInflater.from(parent.getContext()).inflate(resId, parent, false);
        final BookAdapter2.ViewHolder holder = new BookAdapter2.ViewHolder(view);
        holder.itemView.setOnClickListener(new View.OnClickListener(){
		        @Override
		        public void onClick(View v){
		        	// The position is read at click time rather than captured at creation, because
		        	// the holder is rebound to other positions; it can be RecyclerView.NO_POSITION
		        	// (-1) while the item is being removed.
		        	int pos = holder.getAdapterPosition();
		        	onClicked(v, pos);
				}
			});
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener(){
		        @Override
		        public boolean onLongClick(View v){
					int pos = holder.getAdapterPosition();
					onLongClicked(v, pos);
					// Returning true consumes the long press so it is not also reported as a
					// click.
					return true;
				}
			});
        holder.textViewOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
            	int pos = holder.getAdapterPosition();
            	onMenuClicked(v, pos);
			}
		});
        return holder;
    }
    public void onBindViewHolder(BookAdapter2.ViewHolder holder, int position) {
		final Book book = items.get(position);
		final boolean enabled = isEnabled(position);
		if (enabled) {
			//書誌ID付き
			holder.itemView.setBackgroundResource(0);
	        String title = book.title.toString() + " " + book.subtitle.toString();
			if (book.rank>0){
				title = String.valueOf(book.rank)+"."+title;
			}
	        if (book.mojitype.length()>0 && book.mojitype.compareTo("新字新仮名") != 0){
	        	title = title + "(" + book.mojitype + ")";
	        }
			holder.appInfoText1.setText(title);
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
	        subtitle = book.title_yomi.toString() + " " + book.subtitle_yomi.toString() + " " + subtitle + " " + book.publish_date.toString();
	        long l = BookViewerActivity.getDownloadedFileSize(book.url_text, book.url_xhtml);
			if (l != -1) {
				//SDカードに保存されている場合
				float f;
				String unit = "KB";
				if (l == 0) {
					f = 0f;
				} else {
					// Sizes under 1048576 bytes show in KB, larger ones in MB, with one decimal:
					// 512000 bytes gives "(500.0 KB)".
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
				holder.cloud_image.setVisibility(View.INVISIBLE);
			} else {
				holder.cloud_image.setVisibility(View.VISIBLE);
			}
			if (book.bookid != null) {
				History h2 = BookViewerActivity.getHistoryItem(book.bookid);
				// Progress is appended only when a history entry exists and is above zero, e.g. "
				// (42%)".
				if (h2!=null && h2.progress > 0) {
					subtitle += " (" + String.valueOf(h2.progress) + "%)";
				}
			}
	        String notice = book.copytext1.toString() + " " + book.publisher1.toString() + " " + book.first_edition_date1.toString();
	        // The NDC class goes on the notice line when that line has text, otherwise at the end
	        // of the subtitle.
	        if (notice.trim().length()>0){
	        	notice = notice  + " / " + book.ndc;
	        } else {
	        	subtitle = subtitle  + " / " + book.ndc;
	        }
			s = book.description.trim();
			// The description view collapses to zero height when the trimmed description is empty,
			// since a recycled holder keeps its last height.
			ViewGroup.LayoutParams param4 = holder.appInfoText4.getLayoutParams();
			param4.height = (s.length()>0)?ViewGroup.LayoutParams.WRAP_CONTENT:0;
			holder.appInfoText4.setLayoutParams(param4);
	        holder.appInfoText2.setText(subtitle);
	        holder.appInfoText3.setText(notice);
	        holder.appInfoText4.setText(s);
			final int cl1;
			if (BookViewerActivity.isNightMode()){
	    		cl1 = Color.LTGRAY;
	    	}else{
	    		cl1 = Color.DKGRAY;
	    	}
			holder.appInfoText1.setTextColor(cl1);
			holder.appInfoText2.setTextColor(cl1);
	        holder.appInfoText3.setTextColor(cl1);
			holder.appInfoText4.setTextColor(cl1);
			//テキストのURLが無い場合、文字色をグレーに
			if(book.url_text.length()==0 && book.url_xhtml.length()==0){
				holder.appInfoText1.setTextColor(Color.LTGRAY);
				holder.appInfoText2.setTextColor(Color.LTGRAY);
				holder.appInfoText3.setTextColor(Color.LTGRAY);
				holder.appInfoText4.setTextColor(Color.LTGRAY);
				holder.itemView.setEnabled(false);
			} else {
				holder.itemView.setEnabled(true);
			}
		}else {
			//タイトル行
			holder.appInfoText1.setText(book.lastname + " " + book.firstname);
			holder.appInfoText1.setTextColor(Color.WHITE);
			holder.appInfoText2.setText("");
			// The other texts are blanked because the shared layout may still hold a book's lines.
			holder.appInfoText3.setText("");
			holder.appInfoText4.setText("");
			// The book branch clears this background again.
			holder.itemView.setBackgroundResource(R.drawable.gradient_header);
			holder.cloud_image.setVisibility(View.INVISIBLE);
		}
        
    }

    @Override
    public int getItemCount() {
 		// A null list counts as empty.
 		if(items!=null){
			return items.size();
		}else{
			return 0;
		}
    }
    public Book getItem(int position) {
        return items.get(position);
    }
    public void clear(){
    	items.clear();
    }
    public void add(Book item){
    	items.add(item);
    }
    public void addAll(ArrayList<Book> items){
    	this.items.addAll(items);
    }
}
