/*
 * Binds History entries to RecyclerView rows with the same display rules as the ListView adapter:
 * book, author or local-file rows, extension-based icons, optional PDF and EPUB thumbnails from
 * BitmapCache or a background task, and a checkbox image. onCreateViewHolder inflates a row, looks
 * up its views once in the ViewHolder, and attaches click and long-click listeners that report the
 * holder's current adapter position to two overridable hooks. onBindViewHolder fills the row and
 * stores the holder in the item view's tag. SetChecked reads that tag to update one row's checkbox
 * without a rebind.
 */
package info.lantador.bookviewer.pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import info.lantador.opdsviewer.BitmapCache;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

public class BookshelfListAdapter2 extends RecyclerView.Adapter<BookshelfListAdapter2.ViewHolder> {
    /**
     * Held by reference; getItemCount, getItem and the bind method all read this list, so changes
     * to it appear only after the usual RecyclerView notify calls.
     */
    private List<History> items;
    private int resId;
    /**
     * Context used for the thumbnail tasks and for the thumbnail setting lookup in
     * onBindViewHolder.
     */
    private Context context;

    private LayoutInflater inflater;

    /**
     * Looks up the row's four child views once, when the holder is created; the layout given as
     * resId must contain these ids.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView appInfoText1;
        TextView appInfoText2;
        ImageView appInfoImage;
        ImageView checkbox;

        public ViewHolder(View view) {
            super(view);

            appInfoText1 = (TextView) view.findViewById(R.id.list_row_text1);
            appInfoText2 = (TextView) view.findViewById(R.id.list_row_text2);
            appInfoImage = (ImageView) view.findViewById(R.id.cell_image);
            checkbox = (ImageView) view.findViewById(R.id.checkbox);
        }
    }

    /**
     * Empty hooks for subclasses; they receive the clicked row view and the position read at click
     * time.
     */
    protected void onClicked(View view, int position) {}
    protected void onLongClicked(View view, int position) {}

    public BookshelfListAdapter2(Context context, int resId, List<History> items) {
        this.context = context;
        this.items = items;
        this.resId = resId;
        this.inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the parent's context rather than the stored one.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(resId, parent, false);
        final ViewHolder holder = new ViewHolder(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens rather than captured at creation, so
                // it follows the holder as it is rebound to other entries. RecyclerView gives
                // NO_POSITION (-1) when the holder has no current position, and that value is
                // passed through unchanged.
                onClicked(v, holder.getAdapterPosition());
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onLongClicked(v, holder.getAdapterPosition());
                // Returning true consumes the long press, so a normal click is not also delivered
                // for it.
                return true;
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // Set on each bind so that SetChecked can recover the holder from the row view passed to
        // it.
        holder.itemView.setTag(holder);

        History item = items.get(position);
        // A url that is null, empty or the literal text "null" is treated as absent, so the entry
        // is shown as an author or a file instead.
        if(item.url != null && item.url.length() > 0 && item.url.compareTo("null") != 0) {
            holder.appInfoText1.setText(item.title);
            holder.appInfoText2.setText(item.lastname + " " + item.firstname);
            holder.appInfoImage.setImageResource(R.drawable.bookicon);
        } else  if(item.type == 2) { // author
            holder.appInfoText1.setText(item.lastname + " " + item.firstname);
            holder.appInfoText2.setText("");
            holder.appInfoImage.setImageResource(R.drawable.personicon);
        } else {
            String title = item.title;
            if(title == null) {
                // The slice keeps the leading slash, so "/a/b.txt" yields "/b.txt"; a path without
                // a slash is taken whole.
                title = item.filePath.substring(Math.max(0, item.filePath.lastIndexOf("/")));
            }
            String s = "";
            // The absolute path feeds the existence check, the BitmapCache key and the thumbnail
            // tasks.
            String path = BookViewerActivity.getAbsolutePath(item.filePath);
            File f = new File(path);
            if(f.exists()) {
                s += " " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(f.lastModified());
                long size = f.length();
                String unit = "";
                float sizeInUnit = 0;
                // Worked example: 512 bytes shows "0.5 KB" and 2097152 bytes shows "2.0 MB"; an
                // empty file skips the division and shows "0.0 KB".
                if (size == 0) {
                    unit = "KB";
                } else if (size < 1024 * 1024) {
                    unit = "KB";
                    sizeInUnit = size / (float) 1024;
                } else {
                    unit = "MB";
                    sizeInUnit = size / (float) (1024 * 1024);
                }
                s += "   " + String.format("%.1f ", sizeInUnit) + unit;
            }
            holder.appInfoText1.setText(title);
            holder.appInfoText2.setText(s);
            // Type 1 gets the folder icon; every other entry reaching here is sorted by the
            // extension taken from the last dot of its path.
            if (item.type == 1) {
                holder.appInfoImage.setImageResource(R.drawable.folder2);
            } else if (item.type != 2) {

                if (item.filePath.lastIndexOf(".") == -1) {
                    holder.appInfoImage.setImageResource(R.drawable.file);
                } else {
                    // The slice includes the dot, so "book.tar.zip" gives ".zip"; only the last
                    // extension counts.
                    String str = item.filePath.substring(item.filePath.lastIndexOf("."));
                    if (str.compareToIgnoreCase(".png") == 0 ||
                            str.compareToIgnoreCase(".jpg") == 0 ||
                            str.compareToIgnoreCase(".jpeg") == 0 ||
                            str.compareToIgnoreCase(".gif") == 0 ||
                            str.compareToIgnoreCase(".bmp") == 0) {
                        // Images always launch a thumbnail task on bind, with no cache lookup or
                        // setting check, and the generic file icon is set right after.
                        FetchImageThumbnailTask task = new FetchImageThumbnailTask(context, holder.appInfoImage, path);
                        task.execute();
                        holder.appInfoImage.setImageResource(R.drawable.file);
                    } else if (str.compareToIgnoreCase(".pdf") == 0) {
                        // With the thumbnail setting at 1, a cached bitmap is shown at once with
                        // FIT_CENTER scaling, and a cache miss starts a task for the absolute path
                        // while the PDF icon is shown meanwhile. With any other setting value only
                        // the icon is shown.
                        if (Settings.getThumbnails(context) == 1) {
                            Bitmap bitmap = BitmapCache.getInstance().getBitmap(path);
                            if (bitmap == null) {
                                FetchPDFThumbnailTask task = new FetchPDFThumbnailTask(context, holder.appInfoImage, path, "");
                                task.execute();
                                holder.appInfoImage.setImageResource(R.drawable.file_pdf);
                            } else {
                                holder.appInfoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                holder.appInfoImage.setImageBitmap(bitmap);
                            }
                        } else {
                            holder.appInfoImage.setImageResource(R.drawable.file_pdf);
                        }
                    } else if (str.compareToIgnoreCase(".txt") == 0 ||
                            str.compareToIgnoreCase(".text") == 0) {
                        holder.appInfoImage.setImageResource(R.drawable.file_txt);
                    } else if (str.compareToIgnoreCase(".htm") == 0 ||
                            str.compareToIgnoreCase(".html") == 0 ||
                            str.compareToIgnoreCase(".xhtml") == 0) {
                        holder.appInfoImage.setImageResource(R.drawable.file_html);
                    } else if (str.compareToIgnoreCase(".zip") == 0) {
                        holder.appInfoImage.setImageResource(R.drawable.file_zip);
                    } else if (str.compareToIgnoreCase(".epub") == 0 ||
                            str.compareToIgnoreCase(".epub2") == 0 ||
                            str.compareToIgnoreCase(".epub3") == 0) {
                        // Same rule as for PDF, using the EPUB task and the EPUB icon.
                        if (Settings.getThumbnails(context) == 1) {
                            Bitmap bitmap = BitmapCache.getInstance().getBitmap(path);
                            if (bitmap == null) {
                                FetchEPubThumbnailTask task = new FetchEPubThumbnailTask(context, holder.appInfoImage, path, "");
                                task.execute();
                                holder.appInfoImage.setImageResource(R.drawable.file_epub);
                            } else {
                                holder.appInfoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                holder.appInfoImage.setImageBitmap(bitmap);
                            }
                        } else {
                            holder.appInfoImage.setImageResource(R.drawable.file_epub);
                        }
                    } else if (str.startsWith(".doc") || str.compareToIgnoreCase(".odt") == 0 || str.compareToIgnoreCase(".sxw") == 0) {
                        holder.appInfoImage.setImageResource(R.drawable.file_doc);
                    } else if (str.startsWith(".xls") || str.compareToIgnoreCase(".sxc") == 0 || str.compareToIgnoreCase(".ods") == 0) {
                        holder.appInfoImage.setImageResource(R.drawable.file_xls);
                    } else if (str.startsWith(".ppt") || str.compareToIgnoreCase(".sxi") == 0 || str.compareToIgnoreCase(".odp") == 0) {
                        holder.appInfoImage.setImageResource(R.drawable.file_ppt);
                    } else {
                        holder.appInfoImage.setImageResource(R.drawable.file);
                    }
                }
            }
        }
        int textColor;
        // Read on each bind, so a night-mode change appears as rows are rebound.
        if (BookViewerActivity.isNightMode()) {
            textColor = Color.LTGRAY;
        } else {
            textColor = Color.DKGRAY;
        }
        holder.appInfoText1.setTextColor(textColor);
        holder.appInfoText2.setTextColor(textColor);

        if(item.getChecked()) {
            holder.checkbox.setImageResource(R.drawable.ic_action_checked);
        } else {
            holder.checkbox.setImageResource(R.drawable.ic_action_unchecked);
        }

    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows instead of throwing.
        return (null != items ? items.size() : 0);
    }
        
    /**
     * Returns the entry at an adapter position; an index outside the list throws from List.get.
     */
    public History getItem(int position) {
        return items.get(position);
    }

    /**
     * Sets the entry's checked flag and redraws only that row's checkbox. The view must be an item
     * view that has already been bound, because its tag holds the ViewHolder. A null view returns
     * with the flag unchanged.
     */
    public void SetChecked(int position, View view, boolean checked) {
        History item = items.get(position);
        if(view == null) {
            return;
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        item.setChecked(checked);
        if(checked) {
            holder.checkbox.setImageResource(R.drawable.ic_action_checked);
        } else {
            holder.checkbox.setImageResource(R.drawable.ic_action_unchecked);
        }
    }
}
