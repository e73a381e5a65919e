package info.lantador.bookviewer.pro;

import java.util.Comparator;

/**
 * Plain natural ordering of strings; the activity reference is unused in comparison.
 */
class StringComparator implements Comparator<String> {
	final BookViewerActivity activity;

	StringComparator(final BookViewerActivity activity) {
		this.activity = activity;
	}

	@Override
	public int compare(String s, String s2) {
		// Case-sensitive and throws on null arguments.
		return s.compareTo(s2);
	}
}
