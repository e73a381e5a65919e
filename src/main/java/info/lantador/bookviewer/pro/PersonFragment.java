/*
 * Shows the adapter held in AozoraFragment.menuAdapter as a fast-scrolling list once the activity
 * is created, so that static field must already be set by then.
 */
package info.lantador.bookviewer.pro;

import android.os.Bundle;

import androidx.fragment.app.ListFragment;

public class PersonFragment extends ListFragment {
	@Override
	public void onActivityCreated(Bundle savedInstance) {
		super.onActivityCreated(savedInstance);
		setListAdapter(AozoraFragment.menuAdapter);
		getListView().setFastScrollEnabled(true);
	}
	@Override
    public void onSaveInstanceState (Bundle outState){
    	super.onSaveInstanceState(outState);
    }
}
