/*
 * Renders the first page of a PDF, from a content: URI or a file path, into a bitmap on a
 * background thread, then shows a scaled copy in an ImageView and caches it in the shared
 * BitmapCache. Resources are closed page first, then renderer, then descriptor. A PDF with no
 * pages gives null, as do open or render failures, which are printed and swallowed; onPostExecute
 * then does nothing. The cache key is the path plus the optional postfix.
 */
package info.lantador.bookviewer.pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;

import info.lantador.opdsviewer.BitmapCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FetchPDFThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
	private Context mContext;
	private ImageView mImageView;
	private String filepath;
	String mPostfix;

	public FetchPDFThumbnailTask(Context context, ImageView imageView, String file, String postfix) {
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
			ParcelFileDescriptor parcelFileDescriptor;
			if(filepath.startsWith("content:")) {
				parcelFileDescriptor = mContext.getContentResolver().openFileDescriptor(Uri.parse(filepath), "r");
			}else{
				parcelFileDescriptor =
					ParcelFileDescriptor.open(new File(filepath), ParcelFileDescriptor.MODE_READ_ONLY);
			}
			
			PdfRenderer renderer;
			try {
				renderer = new PdfRenderer(parcelFileDescriptor);
			} catch (IOException | SecurityException e) {
				// A damaged or locked PDF: the descriptor is the renderer's to close only once it
				// exists.
				parcelFileDescriptor.close();
				// Rethrown so the outer catches print it and the task returns null.
				throw e;
			}
			final int pageCount = renderer.getPageCount();
			Bitmap bmp = null;
			if(pageCount > 0) {
				PdfRenderer.Page page = renderer.openPage(0);
				// The bitmap takes the page's own width and height, so a 612x792 page yields a
				// 612x792 ARGB_8888 bitmap before onPostExecute shrinks it to the view.
				bmp = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
				page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
				page.close();
			}
			renderer.close();
			parcelFileDescriptor.close();
			return bmp;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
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
        if(dAdjustScale == 0){
        	dAdjustScale = 1d;
        }  
		Bitmap bitmap = Bitmap.createScaledBitmap(data, (int)(data.getWidth()*dAdjustScale),(int)(data.getHeight()*dAdjustScale),true);
	
		if (bitmap != null) {
			mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mImageView.setImageBitmap(bitmap);
			
			// With postfix "_s", a path "/b.pdf" is cached as "/b.pdf_s"; filepath is changed in
			// place, and onPostExecute runs once per task.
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
