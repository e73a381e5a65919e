/*
 * Keeps one Matrix that onSizeChanged resets to fit the image's width and that touches then
 * change. Pinches scale it through the ScaleGestureDetector, and one-finger drags shift it by the
 * distance from the last recorded touch point. Every change is pushed to the view with
 * setImageMatrix.
 */
package info.lantador.bookviewer.pro;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that a pinch zooms and a drag pans; the image starts fitted to the view's width.
 */
public class ZoomImageView extends ImageView {
	private final Matrix mMatrix = new Matrix();
	private final ScaleGestureDetector mScaleDetector;
	private float mLastX;
	private float mLastY;

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// ImageView applies the image matrix only in ScaleType.MATRIX, so without this line the
		// pinch and pan changes would have no effect.
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The scale factor is relative to the previous scale event, so factors compound.
				// Scaling about the focus point keeps the spot between the fingers in place.
				mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				setImageMatrix(mMatrix);
				return true;
			}
		});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (getDrawable() != null && getDrawable().getIntrinsicWidth() > 0) {
			// For example, a 540-pixel-wide image in a 1080-pixel view gives a scale of 2.
			// setScale replaces the whole matrix, so any earlier zoom or pan is dropped. The
			// intrinsic-width check rules out a division by zero.
			float scale = (float) w / getDrawable().getIntrinsicWidth();
			mMatrix.setScale(scale, scale);
			setImageMatrix(mMatrix);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first, so isInProgress below already reflects this event.
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
				mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
				setImageMatrix(mMatrix);
			}
			// The last position is recorded even when no pan happened, so the first drag after a
			// pinch does not jump.
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		}
		// Returning true claims the gesture, so the later MOVE events arrive here.
		return true;
	}
}
