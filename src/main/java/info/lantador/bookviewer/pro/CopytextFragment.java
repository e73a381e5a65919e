/*
 * List fragment that shows AozoraFragment's static menuAdapter with fast scroll turned on. The
 * adapter is read once in onActivityCreated, so it must be set before this fragment's activity is
 * created.
 */
package info.lantador.bookviewer.pro;

import android.os.Bundle;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

/**
 * AozoraFragment のメニューを一覧表示するフラグメント. <br><br>
 */
public class CopytextFragment extends ListFragment {
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(AozoraFragment.menuAdapter);
		final ListView lv = getListView();
		lv.setFastScrollEnabled(true);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
	}

}
