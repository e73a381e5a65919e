/*
 * Decodes a full image from a content: URI or a file path on a background thread, then shows it in
 * an ImageView scaled to fit and caches it in the shared BitmapCache keyed by the path. A missing
 * file, an undecodable stream or an IOException yields null, and onPostExecute then leaves the
 * view untouched.
 */
package info.lantador.bookviewer.pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import info.lantador.opdsviewer.BitmapCache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FetchImageTask extends AsyncTask<Void, Void, Bitmap> {
	private Context mContext;
	private ImageView mImageView;
	private String filepath;

	public FetchImageTask(Context context, ImageView imageView, String file) {
		mContext = context;
		mImageView = imageView;
		filepath = file;
	}
	
	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Bitmap doInBackground(Void ... params) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;

		// decode bitmap
		if(filepath.startsWith("content:")) {
			try {
				Bitmap data;
				Uri uri = Uri.parse(filepath);
				// try-with-resources closes the provider stream whether or not decoding succeeds.
				try (InputStream inputStream = mContext.getContentResolver().openInputStream(uri)) {
				data = BitmapFactory.decodeStream(new BufferedInputStream(inputStream), null, options);
				}
				
				if(data != null)
					return data;		
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			Bitmap data = null;
			File file = new File(filepath);
			if(file.exists())
				data = BitmapFactory.decodeFile(filepath, options);
			if(data != null)
				return data;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Bitmap data) {
		if (data == null)
			return;
			
		double dAdjustScale;
		// リサイズ
        if (data.getWidth()>=data.getHeight()){
        	dAdjustScale = (double)mImageView.getWidth()/data.getWidth();
        }else{
        	dAdjustScale = (double)mImageView.getHeight()/data.getHeight();
        }
        if(dAdjustScale == 0){
        	dAdjustScale = 1d;
        }  
		Bitmap bitmap = Bitmap.createScaledBitmap(data, (int)(data.getWidth()*dAdjustScale),(int)(data.getHeight()*dAdjustScale),true);

		if (bitmap != null) {
			mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mImageView.setImageBitmap(bitmap);
			
			// Locking the singleton makes the lookup and put one step, so an existing entry for
			// this path is never replaced.
			synchronized (BitmapCache.getInstance()) {
				// キャッシュ登録
				if (BitmapCache.getInstance().getBitmap(filepath) == null) {
					BitmapCache.getInstance().putBitmap(filepath, bitmap);
				}
			}
		}
	}
}
