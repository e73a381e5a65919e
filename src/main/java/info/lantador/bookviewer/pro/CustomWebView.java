/*
 * WebView that turns an overscroll past either end into a move to the previous or next document.
 * overScrollBy caps the vertical overscroll at mOverscrollDistance. onOverScrolled sets a top or
 * bottom flag according to mDirection (0 vertical, 1 horizontal). On finger up, onTouchEvent uses
 * one flag and, 100 ms later, calls the page's window.android.prevDocument or nextDocument. All
 * this works only while the overscroll mode is OVER_SCROLL_ALWAYS.
 */
package info.lantador.bookviewer.pro;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * 本を表示するクラス. WebView for viewing the book. <br><br>
 */
public class CustomWebView extends WebView {
	/**
	 * Pixels of vertical overscroll allowed past each end. It is also the pull needed to trigger a
	 * move to another document.
	 */
	private int mOverscrollDistance = 50;
	private boolean mOverScrolledTop = false;
	private boolean mOverScrolledBottom = false;
	private int nowScrollY = 0;
	private int mDirection = 0;

	public CustomWebView(Context context) {
		super(context);
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
	}

	public void setOverScroll(int mode) {
		setOverScrollMode(mode);
	}

	public int getOverScroll() {
		return this.getOverScrollMode();
	}

	public int getHorizontalScrollRange() {
		return this.computeHorizontalScrollRange();
	}

	public void setPageDirection( int direction ){
		this.mDirection = direction;
	}

	public void clearOverScrollState(){
		mOverScrolledTop = false;
		mOverScrolledBottom = false;
	}

	// スクロールの処理（とくに前後のドキュメントに移動するときの処理）はフレームワークで判断できないので、おかしな方法だが独自に判断する。
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		nowScrollY = scrollY;
		// The horizontal overscroll limit is forced to 0 and the vertical limit to
		// mOverscrollDistance, whatever the caller asked for.
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, 0, mOverscrollDistance, isTouchEvent);
	}

	// テキストの最後にスクロールしたと判断したら前後のドキュメントに移動する
	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		if (getOverScrollMode() == View.OVER_SCROLL_ALWAYS ) {
			// 方向 0: 縦スクロール
			if (clampedY && mDirection == 0 ) {
				// The top counts only when pulled the full distance, for example scrollY ≤ -50.
				if (scrollY <= -mOverscrollDistance) {
					mOverScrolledTop = true;
				} else if (scrollY > 0) {
					// With a range of 2000 and a height of 800, the threshold is 2000 - 800 + 50 -
					// 10 = 1240, so scrollY must pass 40 px beyond the bottom edge at 1200.
					if (scrollY > computeVerticalScrollRange() - getMeasuredHeight() + mOverscrollDistance - 10) {
						mOverScrolledBottom = true;
					}
				}
			}
			// 方向 1: 横スクロール
			if (clampedX && mDirection == 1 ) {
				// Clamped at the left edge means the next document and clamped at the right means
				// the previous one, the reverse of the vertical mapping.
				if (scrollX <= 0) {
					mOverScrolledBottom = true;
				} else if (scrollX > 0) {
					mOverScrolledTop = true;
				}
			}
		}
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// super runs first so normal scrolling still happens; its return value is not used.
		super.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (getOverScrollMode() == View.OVER_SCROLL_ALWAYS ) {
				if (mOverScrolledTop) {
					mOverScrolledTop = false;
					// new Handler() binds to this thread's looper, so the JavaScript call runs 100
					// ms later on the same thread. The flag is cleared first so a single gesture
					// triggers a single move.
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							loadUrl("javascript:window.android.prevDocument()");
						}
					}, 100);

					return false;
				} else if (mOverScrolledBottom) {
					mOverScrolledBottom = false;
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							loadUrl("javascript:window.android.nextDocument()");
						}
					}, 100);
					return false;
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Each new touch clears old flags, so only an overscroll within the current gesture
			// counts.
			mOverScrolledTop = false;
			mOverScrolledBottom = false;
		}
		return true;
	}

}
