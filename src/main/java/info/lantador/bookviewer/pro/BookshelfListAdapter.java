/*
 * Binds a list of History entries to recycled ListView rows, filling two text lines, a type icon
 * and a checkbox image for each row. getView inflates a row only when no convertView is given, and
 * caches the row's child views in a ViewHolder stored in the view tag. SetChecked later reads that
 * same tag to flip one row's checkbox without a rebind. Entries with a usable url show as books,
 * type 2 entries show as authors, and the rest show as local files whose icon comes from the
 * extension; PDF, EPUB and image files can start background thumbnail tasks against the row's
 * ImageView.
 */
package info.lantador.bookviewer.pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import info.lantador.opdsviewer.BitmapCache;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

public class BookshelfListAdapter extends ArrayAdapter {
    /**
     * The list is kept by reference and also handed to the ArrayAdapter superclass, so position
     * lookups here and the superclass's count read the same list.
     */
    private List<History> items;
    /**
     * Row layout resource; it must contain the four view ids looked up in getView.
     */
    private int resId;
    private LayoutInflater inflater;
    /**
     * Caches a row's child views so recycled rows skip findViewById; one holder is attached to
     * each inflated row through setTag.
     */
    static class ViewHolder {
        TextView appInfoText1;
        TextView appInfoText2;
        ImageView appInfoImage;
        ImageView checkbox;
    }
    public BookshelfListAdapter(Context context, int resId, List<History> items) {
        super(context, resId, items);
        this.items = items;
        this.resId = resId;
        this.inflater = LayoutInflater.from(context);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        // A recycled row already carries its holder in the tag, so only fresh inflation does the
        // lookups. Because rows are reused, each branch below sets both text lines and the icon so
        // that no stale values from an earlier position remain.
        if (convertView == null) {
            view = inflater.inflate(resId, parent, false);

            holder = new ViewHolder();
            holder.appInfoText1 = (TextView) view.findViewById(R.id.list_row_text1);
            holder.appInfoText2 = (TextView) view.findViewById(R.id.list_row_text2);
            holder.appInfoImage = (ImageView) view.findViewById(R.id.cell_image);
            holder.checkbox = (ImageView) view.findViewById(R.id.checkbox);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        History item = items.get(position);
        // A url that is null, empty or the literal text "null" counts as absent, so such entries
        // fall through to the author or file branches.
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
            // The stored filePath is turned into an absolute path before the existence check; a
            // missing file leaves the second line empty.
            String path = BookViewerActivity.getAbsolutePath(item.filePath);
            File f = new File(path);
            if(f.exists()) {
                s += " " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(f.lastModified());
                long size = f.length();
                String unit = "";
                float sizeInUnit = 0;
                // Sizes below 1 MiB show in KB and larger ones in MB, each with one decimal. For
                // example, 1536 bytes gives "1.5 KB", 3145728 bytes gives "3.0 MB", and an empty
                // file skips the division and gives "0.0 KB". The decimal separator follows the
                // default locale used by String.format.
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
            // Type 1 gets a folder icon; any other entry reaching here is sorted by its extension.
            if (item.type == 1) {
                holder.appInfoImage.setImageResource(R.drawable.folder2);
            } else if (item.type != 2) {
                // The extension is the text from the last dot of the whole path to the end, dot
                // included, so "/a.b/readme" yields ".b/readme" and falls through to the generic
                // icon.
                if (item.filePath.lastIndexOf(".") == -1) {
                    holder.appInfoImage.setImageResource(R.drawable.file);
                } else {
                    String str = item.filePath.substring(item.filePath.lastIndexOf("."));
                    // Image files start a thumbnail task on every bind, with no cache lookup and
                    // no check of the thumbnail setting; the generic file icon is set right after
                    // the task is started.
                    if (str.compareToIgnoreCase(".png") == 0 ||
                            str.compareToIgnoreCase(".jpg") == 0 ||
                            str.compareToIgnoreCase(".jpeg") == 0 ||
                            str.compareToIgnoreCase(".gif") == 0 ||
                            str.compareToIgnoreCase(".bmp") == 0) {
                        FetchImageThumbnailTask task = new FetchImageThumbnailTask(getContext(), holder.appInfoImage, path);
                        task.execute();
                        holder.appInfoImage.setImageResource(R.drawable.file);
                    } else if (str.compareToIgnoreCase(".pdf") == 0) {
                        // PDF and EPUB thumbnails are used only when the thumbnail setting returns
                        // 1. A bitmap already in BitmapCache under the absolute path is shown at
                        // once; otherwise a fetch task is started and the type icon is shown
                        // meanwhile.
                        if (Settings.getThumbnails(getContext()) == 1) {
                            Bitmap bitmap = BitmapCache.getInstance().getBitmap(path);
                            if (bitmap == null) {
                                FetchPDFThumbnailTask task = new FetchPDFThumbnailTask(getContext(), holder.appInfoImage, path, "");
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
                        if (Settings.getThumbnails(getContext()) == 1) {
                            Bitmap bitmap = BitmapCache.getInstance().getBitmap(path);
                            if (bitmap == null) {
                                FetchEPubThumbnailTask task = new FetchEPubThumbnailTask(getContext(), holder.appInfoImage, path, "");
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
        // The colour is read on every bind, so a night-mode change shows up as rows are redrawn.
        if (BookViewerActivity.isNightMode()) {
            textColor = Color.LTGRAY;
        } else {
            textColor = Color.DKGRAY;
        }
        holder.appInfoText1.setTextColor(textColor);
        holder.appInfoText2.setTextColor(textColor);

        // The checkbox image mirrors the item's stored checked flag, which SetChecked updates.
        if(item.getChecked()) {
            holder.checkbox.setImageResource(R.drawable.ic_action_checked);
        } else {
            holder.checkbox.setImageResource(R.drawable.ic_action_unchecked);
        }


        return view;
    }

    /**
     * Updates the item's checked flag and the row's checkbox image directly. The view must be a
     * row built by getView so that its tag holds a ViewHolder. With a null view the method returns
     * before the flag is changed.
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
