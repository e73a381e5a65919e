package info.lantador.bookviewer.pro;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Fills the details pane while the history is still empty.
 */
public class GreetingFragment extends Fragment {
	public static GreetingFragment newInstance() {
		return new GreetingFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView text = new TextView(getActivity());
		text.setGravity(Gravity.CENTER);
		text.setText(getString(R.string.app_name));
		return text;
	}
}
