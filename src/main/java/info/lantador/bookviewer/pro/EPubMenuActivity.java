/*
 * Lists the table of contents that EPubHelper built for the most recently parsed book, and returns
 * the chosen entry to the caller. Tapping a row sets an OK result with the entry's document
 * number, fragment id and row position, then closes the screen.
 */
package info.lantador.bookviewer.pro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class EPubMenuActivity extends AppCompatActivity {
    public static final String INTENT_FILENAME = "filename"; //$NON-NLS-1$
    public static final String INTENT_OFFSET = "offset"; //$NON-NLS-1$
    public static final String INTENT_DOCNUM = "docnum"; //$NON-NLS-1$
    public static final String INTENT_ID = "id"; //$NON-NLS-1$
    public static final String INTENT_POSITION = "position"; //$NON-NLS-1$

    /**
     * Static, so a name from an earlier launch remains when a later intent has no extras.
     */
    private static String mFileName;

    private ListView mIndexListView;
    private BookMarkAdapter mIndexAdapter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booklist);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mFileName = extras.getString(INTENT_FILENAME);
        }
        // Without a file name no adapter is set and the screen shows the bare layout.
        if (mFileName == null) {
            return;
        }

        // Shows EPubHelper's shared list directly, so the book must be parsed before this screen
        // opens.
        final ArrayList<BookMark> aList = EPubHelper.getIndexList();
        mIndexAdapter = new BookMarkAdapter(getApplicationContext(), R.layout.bookmark_row, aList);
        mIndexListView = (ListView) findViewById(R.id.bookList);
        mIndexListView.setAdapter(mIndexAdapter);
        mIndexListView.setFastScrollEnabled(true);
        mIndexListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                                    final long id) {
                final BookMark b = (BookMark) mIndexAdapter.getItem(position);
                final Intent intent = new Intent();
                // docNum indexes EPubHelper's spine list; id is the link fragment, or "" when the
                // link had none.
                intent.putExtra(INTENT_DOCNUM, b.docNum);
                intent.putExtra(INTENT_ID, b.id);
                intent.putExtra(INTENT_POSITION, position);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
