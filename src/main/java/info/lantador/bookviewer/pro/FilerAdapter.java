/*
 * Fills each row of a file-browser list from a FileItem: an icon chosen from directory state,
 * platform version and file extension, the name, a second line with date, child count or size, and
 * a check mark. Paths for thumbnails and child listings are built from the last folder stored in
 * Settings, unless the item carries a document whose URI is a content: URI. Image thumbnails are
 * always fetched by a background task. PDF and EPUB thumbnails are first looked up in BitmapCache
 * by the same URL, and only when the thumbnail setting is 1. SetChecked changes an item's checked
 * flag and repaints the check mark on a row that is already bound.
 */
package info.lantador.bookviewer.pro;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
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

/**
 * Keeps its own reference to the list passed to the constructor, so getView and SetChecked read
 * the same items the base adapter holds.
 */
public class FilerAdapter extends ArrayAdapter {

    private LayoutInflater inflater;
    private List<FileItem> items;
    private int resId;

    public FilerAdapter(Context context, int resource, List<FileItem> objects) {
        super(context, resource, objects);
        items = objects;
        resId = resource;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Caches the four child views of a row. It is stored as the row's tag, so recycled rows skip
     * findViewById.
     */
    static class ViewHolder {
        TextView appInfoText1;
        TextView appInfoText2;
        ImageView appInfoImage;
        ImageView checkbox;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Read on every bind, so a change to the last folder or to the count setting shows up the
        // next time rows are redrawn.
        String folder = Settings.getLastFolder(getContext());
        int nInDir = Settings.getNFilesInDir(getContext());

        FileItem item = items.get(position);
        boolean isDirectory = item.isDirectory;
        long lastModified = item.lastModified;
        long fileLength = item.size;

        // ViewHolder を用いた高速化
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(resId, parent, false);
            holder = new ViewHolder();
            holder.appInfoText1 = (TextView) convertView.findViewById(R.id.list_row_text1);
            holder.appInfoText2 = (TextView) convertView.findViewById(R.id.list_row_text2);
            holder.appInfoImage = (ImageView) convertView.findViewById(R.id.cell_image);
            holder.checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
            convertView.setTag(holder);
        } else {
            // A recycled row must have been inflated by this adapter, because its tag is cast to
            // ViewHolder.
            holder = (ViewHolder) convertView.getTag();
        }

        String title = "";

        if (isDirectory) {
            // On Android 10 and later, a directory item without a document object gets the home
            // icon; on earlier versions every directory gets the folder icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (item.item == null) {
                    holder.appInfoImage.setImageResource(R.drawable.home);
                } else {
                    holder.appInfoImage.setImageResource(R.drawable.folder2);
                }
            } else {
                holder.appInfoImage.setImageResource(R.drawable.folder2);
            }
        } else {
            // The extension is taken from the last dot, so "a.tar.gz" yields ".gz" and falls
            // through to the generic icon. A name with no dot gets the generic icon at once.
            int dp = item.filename.lastIndexOf(".");
            if (dp == -1) {
                holder.appInfoImage.setImageResource(R.drawable.file);
            } else {
                String ext = item.filename.substring(item.filename.lastIndexOf("."));
                // This URL is both the thumbnail source and the BitmapCache key. It becomes the
                // document's own URI when that URI starts with "content:".
                String url = folder + "/" + item.filename;
                if (item.item != null) {
                    if (item.item.getUri().toString().startsWith("content:")) {
                        url = item.item.getUri().toString();
                    }
                }
                if (ext.compareToIgnoreCase(".png") == 0
                        || ext.compareToIgnoreCase(".jpg") == 0
                        || ext.compareToIgnoreCase(".jpeg") == 0
                        || ext.compareToIgnoreCase(".gif") == 0
                        || ext.compareToIgnoreCase(".bmp") == 0) {
                    // Image files get no cache lookup here: a task is started with the ImageView
                    // and URL, and the generic file icon is set right away as the visible image.
                    new FetchImageThumbnailTask(getContext(), holder.appInfoImage, url).execute();
                    holder.appInfoImage.setImageResource(R.drawable.file);
                } else if (ext.compareToIgnoreCase(".pdf") == 0) {
                    // Thumbnail setting 1 enables PDF previews. A cached bitmap is shown scaled to
                    // fit; otherwise a fetch task is started and the PDF icon is shown meanwhile.
                    if (Settings.getThumbnails(getContext()) == 1) {
                        Bitmap bitmap = BitmapCache.getInstance().getBitmap(url);
                        if (bitmap == null) {
                            (new FetchPDFThumbnailTask(getContext(), holder.appInfoImage, url, "")).execute();
                            holder.appInfoImage.setImageResource(R.drawable.file_pdf);
                        } else    {
                            holder.appInfoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            holder.appInfoImage.setImageBitmap(bitmap);
                        }
                    } else {
                        holder.appInfoImage.setImageResource(R.drawable.file_pdf);
                    }
                } else if (ext.compareToIgnoreCase(".txt") == 0
                        || ext.compareToIgnoreCase(".text") == 0) {
                    holder.appInfoImage.setImageResource(R.drawable.file_txt);
                } else if (ext.compareToIgnoreCase(".htm") == 0
                        || ext.compareToIgnoreCase(".html") == 0
                        || ext.compareToIgnoreCase(".xhtml") == 0) {
                    holder.appInfoImage.setImageResource(R.drawable.file_html);
                } else if (ext.compareToIgnoreCase(".zip") == 0) {
                    holder.appInfoImage.setImageResource(R.drawable.file_zip);
                } else if (ext.compareToIgnoreCase(".epub") == 0
                        || ext.compareToIgnoreCase(".epub2") == 0
                        || ext.compareToIgnoreCase(".epub3") == 0) {
                    // EPUB rows follow the same cache-then-fetch rule as PDF rows, keyed by the
                    // same URL.
                    if (Settings.getThumbnails(getContext()) == 1) {
                        Bitmap bitmap = BitmapCache.getInstance().getBitmap(url);
                        if (bitmap == null) {
                            (new FetchEPubThumbnailTask(getContext(), holder.appInfoImage, url, "")).execute();
                            holder.appInfoImage.setImageResource(R.drawable.file_epub);
                        } else    {
                            holder.appInfoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            holder.appInfoImage.setImageBitmap(bitmap);
                        }
                    } else {
                        holder.appInfoImage.setImageResource(R.drawable.file_epub);
                    }
                } else if (ext.toLowerCase().startsWith(".doc")
                        || ext.compareToIgnoreCase(".odt") == 0
                        || ext.compareToIgnoreCase(".sxw") == 0) {
                    // Reached for any extension that starts with ".doc", so ".docx" lands here
                    // too. The ".xls" and ".ppt" branches below use the same prefix rule.
                    holder.appInfoImage.setImageResource(R.drawable.file_doc);
                } else if (ext.toLowerCase().startsWith(".xls")
                        || ext.compareToIgnoreCase(".sxc") == 0
                        || ext.compareToIgnoreCase(".ods") == 0) {
                    holder.appInfoImage.setImageResource(R.drawable.file_xls);
                } else if (ext.toLowerCase().startsWith(".ppt")
                        || ext.compareToIgnoreCase(".sxi") == 0
                        || ext.compareToIgnoreCase(".odp") == 0) {
                    holder.appInfoImage.setImageResource(R.drawable.file_ppt);
                } else {
                    holder.appInfoImage.setImageResource(R.drawable.file);
                }
            }
        }
        // Directories that carry a document object get a trailing slash; File-based directories
        // are shown without one.
        title = item.filename;
        if (isDirectory) {
            if (item.item != null) {
                if (item.filename != "..") {
                    title = title + "/";
                }
            }
        }
        holder.appInfoText1.setText(title);
        // The second line is rebuilt from empty: an optional date, then a child count for
        // directories or a size for files.
        title = "";
        // A zero timestamp means no date is shown. Any other value is formatted as yyyy-MM-dd with
        // a leading space.
        if (lastModified != 0) {
            title = " " + new SimpleDateFormat("yyyy-MM-dd").format(lastModified);
        }

        // Children are counted only when the setting is 1, and the directory is queried or listed
        // again each time the row is bound.
        if (isDirectory == true && nInDir == 1) {
            // サブフォルダ内のファイル数も表示する
            if (item.item != null) {
                if (item.filename != "..") {
                    Uri childrenUri = null;
                    // Child documents are listed through the tree URI of the directory's own
                    // document. Names starting with "." are not counted, so a folder holding
                    // ".nomedia" and two books shows " (2)".
                    childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(item.item.getUri(), DocumentsContract.getDocumentId(item.item.getUri()));
                    Cursor c = null;
                    final String[] columns = new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME};
                    int count = 0;
                    c = getContext().getContentResolver().query(childrenUri, columns, null, null, null, null);
                    try {
                        if (c != null && c.moveToFirst()) {
                            do {
                                String filename = c.getString(c.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
                                if (filename.startsWith(".") == false) {
                                    count += 1;
                                }
                            } while (c.moveToNext());
                        }
                    } finally {
                        // The cursor is closed in finally even if reading a row throws.
                        if (c != null) {
                            c.close();
                        }
                    }
                    title = title + " (" + String.format("%d", count) + ")";
                }
            } else {
                // For File-based directories, empty and dot-prefixed names get no count. When
                // list() returns null, for example for an unreadable directory, the count is left
                // out entirely rather than shown as zero.
                if (item.filename.length() > 0) {
                    if (!item.filename.startsWith(".")) {
                        File children = new File(folder + "/" + item.filename);

                        int count = 0;
                        String[] filelist = children.list();
                        if (filelist != null) {
                            for (String child : filelist) {
                                if (!child.startsWith(".")) {
                                    count += 1;
                                }
                            }
                            title = title + " (" + String.format("%d", count) + ")";
                        }
                    }
                }
            }
        }

        // Only files with a nonzero size show it, in KB below 1 MiB and in MB from there up: 1536
        // bytes gives "1.5 KB" and 3145728 gives "3.0 MB".
        if (isDirectory == false) {
            if (fileLength != 0) {
                if (fileLength < 1024*1024) {
                    title += "   " + String.format("%.1f ",  (float) fileLength / 1024) + "KB";
                } else {
                    title += "   " + String.format("%.1f ",  (float) fileLength / 1024 / 1024) + "MB";
                }
            }
        }
        holder.appInfoText2.setText(title);

        // Colors are set on every bind because a recycled row keeps the color of its last use.
        // Night mode uses light gray.
        int textColor = Color.DKGRAY;
        if (BookViewerActivity.isNightMode()) {
            textColor = Color.LTGRAY;
        }
        holder.appInfoText1.setTextColor(textColor);
        holder.appInfoText2.setTextColor(textColor);

        // The ".." row hides its check mark but still resets it to unchecked, so a recycled row
        // cannot carry a stale check into its next use.
        if (item.filename.equals("..")) {
            holder.checkbox.setVisibility(View.INVISIBLE);
            holder.checkbox.setImageResource(R.drawable.ic_action_unchecked);
        } else {
            holder.checkbox.setVisibility(View.VISIBLE);
            if (item.getChecked()) {
                holder.checkbox.setImageResource(R.drawable.ic_action_checked);
            } else {
                holder.checkbox.setImageResource(R.drawable.ic_action_unchecked);
            }
        }
        return convertView;
    }

    /**
     * Updates an item's checked flag and its row's check mark in place, without a full rebind. The
     * view must be a row returned by getView, because its tag is cast to ViewHolder.
     */
    public void SetChecked(final int position, View view, boolean set) {
        FileItem item = items.get(position);

        // With a null view the method returns before setting the flag, so the item keeps its old
        // checked state.
        if (view == null) return;

        ViewHolder holder = (ViewHolder) view.getTag();
        item.setChecked(set);
        if (item.filename.equals("..")) {
            holder.checkbox.setVisibility(View.INVISIBLE);
            holder.checkbox.setImageResource(R.drawable.ic_action_unchecked);
        } else {
            holder.checkbox.setVisibility(View.VISIBLE);
            if (set) {
                holder.checkbox.setImageResource(R.drawable.ic_action_checked);
            } else {
                holder.checkbox.setImageResource(R.drawable.ic_action_unchecked);
            }
        }
    }
}
