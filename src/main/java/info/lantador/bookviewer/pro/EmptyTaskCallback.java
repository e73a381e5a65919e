package info.lantador.bookviewer.pro;

/**
 * Callback for tasks whose outcome needs no reaction; both results are ignored.
 */
class EmptyTaskCallback implements AsyncTaskCallback {
	final BookViewerActivity activity;

	EmptyTaskCallback(final BookViewerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSuccessTask(String text) {
	}

	@Override
	public void onFailedTask(String text) {
	}
}
