package info.lantador.bookviewer.pro;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.regex.Matcher;

/**
 * After the book list is updated, reads the card page of every book published on or after the
 * given date and stores its description in card_info, as WhatsnewTask does for new arrivals.
 */
public class GetDescriptionTask extends AsyncTask<String, Integer, String> {
	private Context mActivity;
	private AsyncTaskCallback callback;

	public GetDescriptionTask(Context activity, AsyncTaskCallback callback) {
		this.mActivity = activity;
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(String result) {
		callback.onSuccessTask("GetDescriptionTask");
	}

	@Override
	protected String doInBackground(String... params) {
		String lastPublished = params[0];
		// Without a previous list there is no "new" part to fetch.
		if (lastPublished == null || lastPublished.length() == 0) {
			return "";
		}
		DatabaseHelper sqlHelper = BookViewerActivity.getSQLiteOpenHelper();
		for (String url : sqlHelper.getNewCards(lastPublished)) {
			Matcher m = WhatsnewTask.pat_bookid.matcher(url == null ? "" : url);
			if (!m.find()) {
				continue;
			}
			String bookid = String.format("%06d", Integer.valueOf(m.group(2)));
			if (sqlHelper.isexistsDescription(bookid)) {
				continue;
			}
			HashMap<String, String> bookInfoHash = CardHelper.readCardInfo(url);
			String description = bookInfoHash.get("description");
			SQLiteDatabase db = sqlHelper.openDatabase();
			sqlHelper.putDescription(db, bookid, description == null ? "" : description);
			db.close();
		}
		return "";
	}
}
