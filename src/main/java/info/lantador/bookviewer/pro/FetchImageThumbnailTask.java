/*
 * Fetches a small system thumbnail for an image and sets it on an ImageView, with no scaling or
 * caching. Before Android Q, filepath is treated as a filesystem path: the MediaStore row whose
 * DATA column equals it gives the image id, and that id's micro thumbnail is returned. From Q on,
 * filepath is parsed as a URI and the content resolver loads a 96x96 thumbnail.
 */
package info.lantador.bookviewer.pro;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;
import android.widget.ImageView;

import java.io.IOException;

public class FetchImageThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
	private Context mContext;
	private ImageView mImageView;
	private String filepath;

	public FetchImageThumbnailTask(Context context, ImageView imageView, String file) {
		mContext = context;
		mImageView = imageView;
		filepath = file;
	}
	
	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Bitmap doInBackground(Void ... params) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			ContentResolver resolver = mContext.getContentResolver();
			Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media.DATA + " = ?", new String[]{ filepath }, null);
			try {
			if (cursor.moveToFirst()) {
				long imageId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
				// Returning from inside try still runs the finally block, so the cursor is closed.
				return MediaStore.Images.Thumbnails.getThumbnail(resolver, 
						imageId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
			}
			} finally {
				cursor.close();
			}
		}else{
			try {
				Size size = new Size(96, 96);
				return mContext.getContentResolver().loadThumbnail(Uri.parse(filepath), size, null);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Bitmap data) {
		if (data != null) {
			mImageView.setImageBitmap(data);
		}
	}
}
