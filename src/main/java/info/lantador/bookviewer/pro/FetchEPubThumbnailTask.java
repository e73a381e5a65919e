/*
 * Loads the cover image of an EPUB book off the main thread and shows a scaled copy in an
 * ImageView, then caches it. doInBackground parses the book, asks for its cover entry and pulls
 * that entry's bytes out of the archive, then decodes them. For content: URIs the bytes come
 * through a content resolver stream; otherwise they are read by file path. onPostExecute scales
 * the bitmap to the view and stores it in the shared BitmapCache under the path plus the optional
 * postfix.
 */
package info.lantador.bookviewer.pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import info.lantador.opdsviewer.BitmapCache;

import java.io.File;
import java.io.FileNotFoundException;

public class FetchEPubThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
	private Context mContext;
	private ImageView mImageView;
	private String filepath;
	/**
	 * Appended to filepath to form the cache key; when null, the bare path is the key.
	 */
	String mPostfix;

	public FetchEPubThumbnailTask(Context context, ImageView imageView, String file, String postfix) {
		mContext = context;
		mImageView = imageView;
		filepath = file;
		mPostfix = postfix;
	}
	
	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Bitmap doInBackground(Void ... params) {
		try {
			byte[] data = null;
			if(filepath.startsWith("content:")) {
				Uri uri = Uri.parse(filepath);
				EPubHelper.parseFiles(mContext, uri);
				// getCover takes no argument, so it is read right after parseFiles has run for
				// this same book.
				String coverRef = EPubHelper.getCover();
				if(coverRef != null)
					data = ZipStreamReader.extract(mContext.getContentResolver().openInputStream(uri), coverRef);
				if(data == null)
					return null;
			}else{
				File file = new File(filepath);
				if(file.exists() == false)
					return null;
				EPubHelper.parseFiles(filepath);
				String coverRef = EPubHelper.getCover();
				if(coverRef != null)
					data = ZipHelper.extract(filepath, coverRef);
				if(data == null)
					return null;
			}
		
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			// RGB_565 keeps two bytes per pixel instead of four and stores no alpha channel,
			// halving the decoded cover's memory.
			options.inPreferredConfig = Bitmap.Config.RGB_565;

			// decode cover image
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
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
        // A view not yet laid out reports zero size, which gives a zero scale; the bitmap is then
        // kept at its decoded size.
        if(dAdjustScale == 0){
        	dAdjustScale = 1d;
        }  
		Bitmap bitmap = Bitmap.createScaledBitmap(data, (int)(data.getWidth()*dAdjustScale),(int)(data.getHeight()*dAdjustScale),true);
	
		if (bitmap != null) {
			mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mImageView.setImageBitmap(bitmap);
			
			if(mPostfix != null)
				filepath += mPostfix;
			synchronized (BitmapCache.getInstance()) {
				// キャッシュ登録
				if (BitmapCache.getInstance().getBitmap(filepath) == null) {
					BitmapCache.getInstance().putBitmap(filepath, bitmap);
				}
			}
		}
	}
}
