package info.lantador.bookviewer.pro;

import java.util.ArrayList;

/**
 * The fonts the reader offers: the default font, the two fonts fetched into the data folder's
 * fonts directory (type 1), and the user's own font file (type 2, Settings' CustomFont). The list
 * is shared: FontListDialog replaces its entries in place.
 */
public class FontResource {
	private static FontResource instance = null;
	private final ArrayList<Font> fonts = new ArrayList<Font>();

	private FontResource() {
		fonts.add(new Font(Settings.DEFAULT_FONTNAME, Settings.DEFAULT_FONTNAME, true, 0, null, false, 0));
		// Sizes are approximate; they are only shown next to a font that is not fetched yet.
		fonts.add(new Font("Noto Serif JP", "Noto Serif JP", false, 1, "NotoSerifJP-Medium.otf", false, 8 * 1024 * 1024));
		fonts.add(new Font("Jigmo", "Jigmo", false, 1, "Jigmo2.ttf", false, 30 * 1024 * 1024));
		fonts.add(new Font("Custom font", "Custom font", false, 2, null, false, 0));
	}

	public static synchronized FontResource getInstance() {
		if (instance == null) {
			instance = new FontResource();
		}
		return instance;
	}

	public ArrayList<Font> fontList() {
		return fonts;
	}
}
