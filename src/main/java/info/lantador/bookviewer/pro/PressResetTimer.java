package info.lantador.bookviewer.pro;

import android.os.CountDownTimer;

/**
 * Clears the activity's pressed flag when the countdown ends; ticks do nothing.
 */
class PressResetTimer extends CountDownTimer {
	final BookViewerActivity activity;

	PressResetTimer(final BookViewerActivity activity, long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.activity = activity;
	}

	@Override
	public void onTick(long l) {

	}

	@Override
	public void onFinish() {
		// Only the end of the countdown matters, so a second press within the window can still see
		// pressed set to true.
		activity.pressed = false;
	}
}
