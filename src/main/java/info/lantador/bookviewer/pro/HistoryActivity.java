package info.lantador.bookviewer.pro;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts the history list on a screen of its own; HistoryFragment shows its toolbar only here.
 */
public class HistoryActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HistoryFragment()).commit();
		}
	}
}
