/*
 * Binds parsed feed entries to RecyclerView rows showing a title, a subtitle, optional HTML
 * content in a WebView and a thumbnail. The subtitle is the entry's description, or else its
 * author names joined by commas. Thumbnails come from an inline data: URI, from the shared
 * BitmapCache, or from a FetchImageTask download that fills that cache. The thumbnail URL is
 * stored as the image view's tag, so a finished download can tell whether the row was rebound in
 * the meantime. Clicks and long clicks go to onClicked and onLongClicked, which are empty hooks
 * for a subclass to override.
 */
package info.lantador.opdsviewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import info.lantador.bookviewer.pro.BookViewerActivity;
import info.lantador.bookviewer.pro.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class EntryListAdapter
        extends RecyclerView.Adapter<EntryListAdapter.EntryModelViewHolder> {
    private static final String TAG = "opdsviewer";

    /**
     * Held by reference, so changes to the caller's list appear here once the adapter is notified.
     */
    private List<EntryModel> mRssFeedModels;

    public static class EntryModelViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView descriptionText;
        WebView content;
        ImageView cell_image;

        public EntryModelViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.titleText);
            descriptionText = (TextView) itemView.findViewById(R.id.descriptionText);
            content = (WebView) itemView.findViewById(com.google.android.material.R.id.content);
            cell_image = (ImageView) itemView.findViewById(R.id.cell_image);
        }
    }

    /**
     * Receives the row's title view rather than the whole row, plus the adapter position at click
     * time.
     */
    protected void onClicked(View v, int position) {
    }

    protected void onLongClicked(View v, int position) {
    }

    public EntryListAdapter(List<EntryModel> rssFeedModels) {
        this.mRssFeedModels = rssFeedModels;
    }

    @Override
    public EntryModelViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_rss_feed, viewGroup, false);
        final EntryModelViewHolder holder = new EntryModelViewHolder(view);

        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The position is read when the click happens, not captured at creation, because
                // the holder is reused for other positions. It can be RecyclerView.NO_POSITION
                // (-1) while a layout update is pending.
                int position = holder.getAdapterPosition();
                onClicked(holder.titleText, position);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                int position = holder.getAdapterPosition();
                onLongClicked(holder.titleText, position);
                // Returning true consumes the long press, so a normal click is not also delivered.
                return true;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(EntryModelViewHolder entryModelViewHolder, int position) {
        EntryModel rssFeedModel = mRssFeedModels.get(position);

        entryModelViewHolder.titleText.setText(rssFeedModel.title);
        // A present description wins, even an empty one. Example: with a null description and
        // authors "A" and "B", the subtitle becomes "A,B".
        if (rssFeedModel.description != null) {
            entryModelViewHolder.descriptionText.setText(rssFeedModel.description);
        } else {
            if ((rssFeedModel.author != null) && (rssFeedModel.author.size() > 0)) {
                String name = rssFeedModel.author.get(0).name;
                for (int aid = 1; aid < rssFeedModel.author.size(); aid++) {
                    name = name + "," + rssFeedModel.author.get(aid).name;
                }
                entryModelViewHolder.descriptionText.setText(name);
            } else {
                // Cleared explicitly because a recycled row would otherwise keep the previous
                // entry's text.
                entryModelViewHolder.descriptionText.setText("");
            }
        }

        // Empty or null content blanks the WebView and hides it with INVISIBLE, which keeps the
        // row's height steady.
        if ((rssFeedModel.content != null) && (rssFeedModel.content.length() > 0)) {
            entryModelViewHolder.content.loadDataWithBaseURL(null, rssFeedModel.content, "text/html",
                    "utf-8", null);
            entryModelViewHolder.content.setVisibility(View.VISIBLE);
        } else {
            entryModelViewHolder.content.loadData("", "text/html;charset=utf-8", "utf-8");
            entryModelViewHolder.content.setVisibility(View.INVISIBLE);
        }

        // The tag is set before any image work, so a download started for an earlier binding of
        // this view sees a different tag and leaves the image alone.
        entryModelViewHolder.cell_image.setTag(rssFeedModel.thumbnail);
        if ((rssFeedModel.thumbnail != null) && (rssFeedModel.thumbnail.length() > 0)) {
            if (rssFeedModel.thumbnail.startsWith("data:image")) {
                // For a value of the form data:image/png;base64,<payload>, only the text after the
                // first comma is decoded. With no comma, indexOf gives -1 and the whole string is
                // passed to Base64.
                int startContent = rssFeedModel.thumbnail.indexOf(",");
                try {
                byte[] decodedString =
                        Base64.decode(rssFeedModel.thumbnail.substring(startContent + 1).getBytes(),
                                Base64.DEFAULT);
                Bitmap bm = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                entryModelViewHolder.cell_image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                entryModelViewHolder.cell_image.setImageBitmap(bm);
                } catch (IllegalArgumentException e) {
                    // Not base64: the row shows the plain book picture.
                    entryModelViewHolder.cell_image.setImageResource(R.drawable.ic_action_book);
                }
            } else {
                // On a cache miss, each bind starts its own download and shows the book icon until
                // it finishes. A later download of the same URL does not replace the bitmap
                // already cached.
                Bitmap cachedBitmap = BitmapCache.getInstance().getBitmap(rssFeedModel.thumbnail);
                if (cachedBitmap == null) {
                    new FetchImageTask(entryModelViewHolder.cell_image,
                            rssFeedModel.thumbnail).execute();
                    entryModelViewHolder.cell_image.setImageResource(R.drawable.ic_action_book);
                } else {
                    entryModelViewHolder.cell_image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    entryModelViewHolder.cell_image.setImageBitmap(cachedBitmap);
                }
            }
        } else {
            entryModelViewHolder.cell_image.setImageResource(R.drawable.ic_action_book);
        }
        // Text colours are set on every bind because recycled views keep the colour from their
        // last use.
        if (BookViewerActivity.isNightMode()) {
            entryModelViewHolder.titleText.setTextColor(Color.LTGRAY);
            entryModelViewHolder.descriptionText.setTextColor(Color.LTGRAY);
        } else {
            entryModelViewHolder.titleText.setTextColor(Color.DKGRAY);
            entryModelViewHolder.descriptionText.setTextColor(Color.DKGRAY);
        }
    }

    @Override
    public int getItemCount() {
        return mRssFeedModels.size();
    }

    /**
     * イメージをフェッチするAsyncTask
     *
     */
    private class FetchImageTask extends AsyncTask<Void, Void, byte[]> {

        /**
         * Target view, whose tag is compared with urlLink when the download ends to decide whether
         * the bitmap is still wanted.
         */
        private ImageView mImageView;
        private String urlLink;

        public FetchImageTask(final ImageView imageView, String link) {
            this.mImageView = imageView;
            this.urlLink = link;
        }

        @Override
        protected void onPreExecute() {		// タスク開始前の処理
            super.onPreExecute();
        }

        @Override
        protected byte[] doInBackground(final Void... param) {	// １つ目のスレッドで継続かかる処理

            // The literal string "null" is treated like an empty link, so no connection is
            // attempted.
            if (TextUtils.isEmpty(urlLink)) {
                return null;
            }
            if (urlLink.equals("null")) {
                return null;
            }
            try {
                final URL imageUrl = new URL(urlLink);
                final URLConnection connection = imageUrl.openConnection();

                final InputStream imageInputStream = connection.getInputStream();
                final ByteArrayOutputStream bufferOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // Copies the stream in 1024-byte chunks until read returns -1, collecting the
                // whole image in memory.
                for (int read = -1; (read = imageInputStream.read(buffer)) >= 0; bufferOutputStream
                        .write(buffer, 0, read)) {
                }
                return bufferOutputStream.toByteArray();
            } catch (IOException e) {
                // A network failure returns null, which makes onPostExecute do nothing, so the
                // placeholder stays.
                Log.e(TAG, "Error", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final byte[] imgBytes) {	// メイン(UI)スレッドで実行される処理
            if (imgBytes == null) {
                return;
            }
            // BitmapFactory returns null for bytes it cannot decode. putBitmap ignores a null
            // value, so nothing is cached in that case.
            Bitmap bm = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);

            // ImageView에 연결된 Tag가 미리 저장된 URL과 동일한 경우만 화면에 설정한다.
            String tag = (String) mImageView.getTag();
            // A null or different tag means the view now shows another entry, so only the cache is
            // updated.
            if (tag != null) {
                if (tag.equals(urlLink)) {
                    mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    mImageView.setImageBitmap(bm);
                }
            }
            if (urlLink != null) {
                // Checking before putting keeps the first bitmap stored for a URL. Otherwise
                // putBitmap would recycle a bitmap that a row may already be drawing.
                synchronized (BitmapCache.getInstance()) {
                    if (BitmapCache.getInstance().getBitmap(urlLink) == null) {
                        BitmapCache.getInstance().putBitmap(urlLink, bm);
                    }
                }
            }
        }
    }
}
