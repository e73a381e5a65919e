/*
 * Reads an EPUB archive into static state: the spine-ordered list of content documents, a table of
 * contents, title, author, language, page direction and cover path. Parsing is three SAX passes
 * that must run in order: container.xml yields the package document path and its folder prefix,
 * the package document fills the manifest, spine list, metadata and navigation file name, and the
 * navigation document becomes BookMark entries whose document numbers index the spine list. All
 * results are static, so each parse overwrites the previous book and the getters report the last
 * one parsed.
 */
package info.lantador.bookviewer.pro;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class EPubHelper {
    /**
     * Only manifest items with the XHTML media type and a non-empty href are kept here; spine
     * itemrefs look up ids in this list, so the manifest must be read before the spine.
     */
    private static ArrayList<ManifestItem> mManifest;
    /**
     * Table of contents entries, appended by NAVHandler in document order; mergeIndex replaces
     * entries in place.
     */
    private static ArrayList<BookMark> mTOCList;
    /**
     * Navigation document href, relative to the package folder; set by an NCX item or by an item
     * whose properties is "nav", and a later assignment overwrites an earlier one.
     */
    private static String mNavFile;
    /**
     * Cover image href, relative to the package folder; getCover adds the folder prefix.
     */
    private static String mCoverFile;
    private static ArrayList<String> mDocFiles;
    /**
     * Manifest id named by a cover meta element; only manifest items parsed after that meta can
     * match it.
     */
    private static String mCoverContent;
    /**
     * Path of the package document inside the archive, e.g. "OEBPS/content.opf"; mopfRoot is then
     * "OEBPS/", and a path without a slash gives "".
     */
    private static String mopfPath;
    private static String mopfRoot;
    // 1 = left to right, 0 = right to left
    private static int mPageDirection = 1;
    private static String mTitle;
    private static String mAuthor;
    private static String mLanguage;
    /**
     * Names of all archive entries, scanned for the container file.
     */
    private static ArrayList<String> mEntryList;

    /**
     * Unpacks every entry into the app's data folder first, then parses the same archive and
     * returns the spine list built by parseFiles.
     */
    public static ArrayList<String> extractFiles(final String path) {
        ZipHelper.extractFiles(path, BookViewerActivity.getDataPath());
        return parseFiles(path);
    }

    /**
     * Resets all state, then runs the three passes. Returns archive paths of the content documents
     * in spine order, e.g. idref "c1" with manifest href "text/c1.xhtml" under root "OEBPS/" gives
     * "OEBPS/text/c1.xhtml". Each pass prints and swallows its parse errors, so the result may be
     * partial or empty.
     */
    public static ArrayList<String> parseFiles(final String path) {
        mEntryList = ZipHelper.getEntryList(path);

        // Reset before parsing so nothing from a previously parsed book carries over; the defaults
        // are left-to-right pages and language "en".
        mopfPath = null;
        mopfRoot = null;
        mDocFiles = new ArrayList<>();
        mManifest = new ArrayList<>();
        mNavFile = null;
        mCoverFile = null;
        mCoverContent = null;
        mTOCList = new ArrayList<>();
        mPageDirection = 1;
        mLanguage = "en"; //$NON-NLS-1$
        mTitle = ""; //$NON-NLS-1$
        mAuthor = ""; //$NON-NLS-1$

        // parse meta-inf
        for (int n = 0; n < mEntryList.size(); n++) {
            final String filename = mEntryList.get(n);
            // Matched ignoring case; if several entries match, each is parsed and the last
            // rootfile path read wins.
            if (filename.compareToIgnoreCase("META-INF/container.xml") == 0) { //$NON-NLS-1$
                try {
                    final XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                    final byte[] bxml = ZipHelper.extract(path, filename);
                    final ByteArrayInputStream berr = new ByteArrayInputStream(bxml);
                    final InputSource volin = new InputSource(new InputStreamReader(berr));
                    xr.setContentHandler(new METAINFHandler());
                    xr.parse(volin);
                } catch (final IOException ex) {
                    ex.printStackTrace();
                } catch (final SAXException ex) {
                    ex.printStackTrace();
                } catch (final ParserConfigurationException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // parse package document
        try {
            // Depends on mopfPath having been set by the container pass above.
            final XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            final byte[] bxml = ZipHelper.extract(path, mopfPath);
            final ByteArrayInputStream berr = new ByteArrayInputStream(bxml);
            final InputSource volin = new InputSource(new InputStreamReader(berr));
            xr.setContentHandler(new OEBPSHandler());
            xr.parse(volin);
        } catch (final IOException ex) {
            ex.printStackTrace();
        } catch (final SAXException ex) {
            ex.printStackTrace();
        } catch (final ParserConfigurationException ex) {
            ex.printStackTrace();
        }

        // parse navigation document
        if (mNavFile != null) {
            try {
                final XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                final byte[] bxml = ZipHelper.extract(path, mopfRoot + mNavFile);
                final ByteArrayInputStream berr = new ByteArrayInputStream(bxml);
                final InputSource volin = new InputSource(new InputStreamReader(berr));
                xr.setContentHandler(new NAVHandler());
                xr.parse(volin);
            } catch (final IOException ex) {
                ex.printStackTrace();
            } catch (final SAXException ex) {
                ex.printStackTrace();
            } catch (final ParserConfigurationException ex) {
                ex.printStackTrace();
            }
        }

        return mDocFiles;
    }

    /**
     * Uri variant: unpacks the archive stream into path, then parses from freshly opened streams
     * of the same Uri.
     */
    public static ArrayList<String> extractFiles(final Context context, final Uri uri, final String path) {
        InputStream instream = null;
        try {
            instream = context.getContentResolver().openInputStream(uri);
        } catch (final FileNotFoundException ex) {
            ex.printStackTrace();
        }
        ZipStreamReader.extractFiles(instream, path);
        return parseFiles(context, uri);
    }

    /**
     * Same three passes as the path version, but each extraction gets its own newly opened stream
     * from the Uri instead of reusing the one given to getEntryList. A null extraction result
     * stops parsing at once and returns the spine list as built so far, which may be empty.
     */
    public static ArrayList<String> parseFiles(final Context context, final Uri uri) {
        InputStream instream = null;
        try {
            instream = context.getContentResolver().openInputStream(uri);
        } catch (final FileNotFoundException ex) {
            ex.printStackTrace();
        }

        mEntryList = ZipStreamReader.getEntryList(instream);

        mopfPath = null;
        mopfRoot = null;
        mDocFiles = new ArrayList<>();
        mManifest = new ArrayList<>();
        mNavFile = null;
        mCoverFile = null;
        mCoverContent = null;
        mTOCList = new ArrayList<>();
        mPageDirection = 1;
        mLanguage = "en"; //$NON-NLS-1$
        mTitle = ""; //$NON-NLS-1$
        mAuthor = ""; //$NON-NLS-1$

        // parse meta-inf
        for (int n = 0; n < mEntryList.size(); n++) {
            final String filename = mEntryList.get(n);
            if (filename.compareToIgnoreCase("META-INF/container.xml") == 0) { //$NON-NLS-1$
                try {
                    final XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                    try {
                        // Opened again for each extract call, one stream per read.
                        instream = context.getContentResolver().openInputStream(uri);
                    } catch (final FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    final byte[] bxml = ZipStreamReader.extract(instream, filename);
                    if (bxml == null) {
                        return mDocFiles;
                    }
                    final ByteArrayInputStream berr = new ByteArrayInputStream(bxml);
                    final InputSource volin = new InputSource(new InputStreamReader(berr));
                    xr.setContentHandler(new METAINFHandler());
                    xr.parse(volin);
                } catch (final IOException ex) {
                    ex.printStackTrace();
                } catch (final SAXException ex) {
                    ex.printStackTrace();
                } catch (final ParserConfigurationException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // parse package document
        try {
            final XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            try {
                instream = context.getContentResolver().openInputStream(uri);
            } catch (final FileNotFoundException e) {
                e.printStackTrace();
            }
            // A null result here leaves the spine list empty and skips the navigation pass.
            final byte[] bxml = ZipStreamReader.extract(instream, mopfPath);
            if (bxml == null) {
                return mDocFiles;
            }
            final ByteArrayInputStream berr = new ByteArrayInputStream(bxml);
            final InputSource volin = new InputSource(new InputStreamReader(berr));
            xr.setContentHandler(new OEBPSHandler());
            xr.parse(volin);
        } catch (final IOException ex) {
            ex.printStackTrace();
        } catch (final SAXException ex) {
            ex.printStackTrace();
        } catch (final ParserConfigurationException ex) {
            ex.printStackTrace();
        }

        // parse navigation document
        if (mNavFile != null) {
            try {
                final XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                try {
                    instream = context.getContentResolver().openInputStream(uri);
                } catch (final FileNotFoundException e) {
                    e.printStackTrace();
                }
                // A null result returns the finished spine list with an empty table of contents.
                final byte[] bxml = ZipStreamReader.extract(instream, mopfRoot + mNavFile);
                if (bxml == null) {
                    return mDocFiles;
                }
                final ByteArrayInputStream berr = new ByteArrayInputStream(bxml);
                final InputSource volin = new InputSource(new InputStreamReader(berr));
                xr.setContentHandler(new NAVHandler());
                xr.parse(volin);
            } catch (final IOException ex) {
                ex.printStackTrace();
            } catch (final SAXException ex) {
                ex.printStackTrace();
            } catch (final ParserConfigurationException ex) {
                ex.printStackTrace();
            }
        }

        return mDocFiles;
    }

    /**
     * Returns the shared list itself: mergeIndex edits it in place, while the next parse assigns a
     * new list and leaves earlier callers holding the old one.
     */
    public static ArrayList<BookMark> getIndexList() {
        return mTOCList;
    }

    /**
     * For each TOC entry, finds the first aList entry with an equal id and replaces the TOC entry
     * with a copy that takes that match's offset as its second constructor argument, keeping every
     * other field. Unmatched entries stay as they are; filepath is not read.
     */
    public static void mergeIndex(final String filepath, final ArrayList<BookMark> aList) {
        for (int i = 0; i < mTOCList.size(); i++) {
            final BookMark b1 = mTOCList.get(i);
            for (int j = 0; j < aList.size(); j++) {
                // Exact comparison; entries built from links without a fragment have id "", so
                // they match any aList entry whose id is also "".
                if (b1.id.equals(aList.get(j).id)) {
                    final int end = aList.get(j).offset;
                    mTOCList.set(i, new BookMark(b1.title, end, b1.level, b1.docNum, b1.id, b1.endoffset, b1.color, b1.memo));
                    break;
                }
            }
        }
    }

    /**
     * When applyLanguage is set and the language starts with "ja", direction 0 is stored, not just
     * returned, so later calls give 0 even with applyLanguage false until the next parse resets
     * it.
     */
    public static int getPageDirection(boolean applyLanguage) {
        if (applyLanguage && mLanguage.startsWith("ja")) { //$NON-NLS-1$
            mPageDirection = 0;
        }

        return mPageDirection;
    }

    public static String getTitle() {
        return mTitle;
    }

    public static String getAuthor() {
        return mAuthor;
    }

    /**
     * Returns the cover path inside the archive, or null when neither a cover-image item nor a
     * cover meta id matched.
     */
    public static String getCover() {
        if (mCoverFile != null) {
            return mopfRoot + mCoverFile;
        }
        return null;
    }

    /**
     * Of these fields only id and href are read, by the spine lookup.
     */
    public static class ManifestItem {
        @SuppressWarnings("unused")
        private String id, href, media_type, properties;

        public ManifestItem(final String i, final String h, final String m, final String p) {
            id = i;
            href = h;
            media_type = m;
            properties = p;
        }
    }

    /**
     * Saved href and title of an enclosing navigation entry, pushed while a nested list or
     * navPoint is read.
     */
    public static class TocItem {
        private String href;
        private String title;

        public TocItem(final String h, final String t) {
            href = h;
            title = t;
        }
    }

    // META-INF
    private static class METAINFHandler extends DefaultHandler {
        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
        }

        @Override
        public void endDocument() throws SAXException {
            super.endDocument();
        }

        /**
         * Handles rootfile elements; every full-path attribute overwrites mopfPath and recomputes
         * mopfRoot, so the last one seen wins.
         */
        @Override
        public void startElement(String namespaceURI, String localName,
                                 String qName, Attributes atts) throws SAXException {

            super.startElement(namespaceURI, localName, qName, atts);
            if (localName.compareToIgnoreCase("rootfile") == 0) { //$NON-NLS-1$
                for (int i = 0; i < atts.getLength(); i++) {
                    if (atts.getLocalName(i).compareToIgnoreCase("full-path") == 0) { //$NON-NLS-1$
                        mopfPath = atts.getValue(i);
                        mopfRoot = ""; //$NON-NLS-1$
                        // The root is every segment but the last, each followed by "/":
                        // "a/b/c.opf" splits into a, b, c.opf and gives "a/b/".
                        final String[] items = mopfPath.split("/"); //$NON-NLS-1$
                        for (int j = 0; j < items.length - 1; j++) {
                            mopfRoot += items[j] + "/"; //$NON-NLS-1$
                        }
                    }
                }
            }
        }

        @Override
        public void endElement(final String uri, final String localName, final String qName)
                throws SAXException {
            super.endElement(uri, localName, qName);
        }

        @Override
        public void characters(final char[] ch, final int start, final int length)
                throws SAXException {
            super.characters(ch, start, length);
        }
    }

    // OEBPS
    private static class OEBPSHandler extends DefaultHandler {
        /**
         * Local name of the most recently started element; characters() uses it to route text. It
         * is not reset at end tags, so text up to the next start tag is credited to the same
         * element.
         */
        private String lasttag;

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
            lasttag = ""; //$NON-NLS-1$
        }

        @Override
        public void endDocument() throws SAXException {
            super.endDocument();
        }

        @Override
        public void startElement(String namespaceURI, String localName,
                                 String qName, Attributes atts) throws SAXException {

            super.startElement(namespaceURI, localName, qName, atts);
            // The manifest element itself needs no action; its item children are handled in the
            // next branch.
            if (localName.compareToIgnoreCase("manifest") == 0) { //$NON-NLS-1$
            } else if (localName.compareToIgnoreCase("item") == 0) { //$NON-NLS-1$
                // Attributes missing from the item stay "". The item is then classified: XHTML
                // goes into the manifest, an NCX item names the navigation file, a cover-image
                // property or the cover meta id names the cover, and a "nav" property sets the
                // navigation file last.
                String href = ""; //$NON-NLS-1$
                String media_type = ""; //$NON-NLS-1$
                String id = ""; //$NON-NLS-1$
                String properties = ""; //$NON-NLS-1$
                int isnav = 0;
                for (int i = 0; i < atts.getLength(); i++) {
                    if (atts.getLocalName(i).compareToIgnoreCase("href") == 0) { //$NON-NLS-1$
                        href = atts.getValue(i);
                    } else if (atts.getLocalName(i).compareToIgnoreCase("media-type") == 0) { //$NON-NLS-1$
                        media_type = atts.getValue(i);
                    } else if (atts.getLocalName(i).compareToIgnoreCase("id") == 0) { //$NON-NLS-1$
                        id = atts.getValue(i);
                    } else if (atts.getLocalName(i).compareToIgnoreCase("properties") == 0) { //$NON-NLS-1$
                        properties = atts.getValue(i);
                        // Exact match, so a properties value listing "nav" together with other
                        // words is not treated as the navigation document.
                        if (properties.equals("nav")) { //$NON-NLS-1$
                            isnav = 1;
                        }
                    }
                }
                if (media_type.compareToIgnoreCase("application/xhtml+xml") == 0) { //$NON-NLS-1$
                    if (href.length() > 0) {
                        mManifest.add(new ManifestItem(id, href, media_type, properties));
                    }
                } else if (media_type.compareToIgnoreCase("application/x-dtbncx+xml") == 0) { //$NON-NLS-1$
                    if (href.length() > 0) {
                        mNavFile = href;
                    }
                }
                if (properties.compareToIgnoreCase("cover-image") == 0) { //$NON-NLS-1$
                    if (href.length() > 0) {
                        mCoverFile = href;
                    }
                }
                // The meta content is compared with the item id ignoring case.
                if (mCoverContent != null && id.compareToIgnoreCase(mCoverContent) == 0) {
                    if (href.length() > 0) {
                        mCoverFile = href;
                    }
                }
                // Runs after the media-type checks, so within one item the "nav" property
                // overrides the NCX assignment; across items the later item wins.
                if (isnav == 1) {
                    mNavFile = href;
                }
            } else if (localName.compareToIgnoreCase("meta") == 0) { //$NON-NLS-1$
                // Only name="cover" is used; its content is a manifest id, resolved when a
                // matching item is parsed.
                String name = ""; //$NON-NLS-1$
                String content = ""; //$NON-NLS-1$
                for (int i = 0; i < atts.getLength(); i++) {
                    if (atts.getLocalName(i).compareToIgnoreCase("name") == 0) { //$NON-NLS-1$
                        name = atts.getValue(i);
                    } else if (atts.getLocalName(i).compareToIgnoreCase("content") == 0) { //$NON-NLS-1$
                        content = atts.getValue(i);
                    }
                }
                if (name.compareToIgnoreCase("cover") == 0) { //$NON-NLS-1$
                    if (content.length() > 0) {
                        mCoverContent = content;
                    }
                }
            } else if (localName.compareToIgnoreCase("spine") == 0) { //$NON-NLS-1$
                // Values other than "ltr" and "rtl" leave the direction as it was.
                for (int i = 0; i < atts.getLength(); i++) {
                    if (atts.getLocalName(i).compareToIgnoreCase("page-progression-direction") == 0) { //$NON-NLS-1$
                        if (atts.getValue(i).equals("ltr")) {
                            mPageDirection = 1;
                        } else if (atts.getValue(i).equals("rtl")) {
                            mPageDirection = 0;
                        }
                    }
                }
            } else if (localName.compareToIgnoreCase("itemref") == 0) { //$NON-NLS-1$
                // Appends the matching manifest href, prefixed with the package folder, to the
                // spine list. An idref with no XHTML manifest item is dropped, so spine list
                // indexes can differ from itemref positions.
                String idref = ""; //$NON-NLS-1$
                for (int i = 0; i < atts.getLength(); i++) {
                    if (atts.getLocalName(i).compareToIgnoreCase("idref") == 0) { //$NON-NLS-1$
                        idref = atts.getValue(i);
                    }
                }
                for (int i = 0; i < mManifest.size(); i++) {
                    final ManifestItem item = mManifest.get(i);
                    if (item.id.equals(idref)) {
                        mDocFiles.add(mopfRoot + item.href);
                        break;
                    }
                }
            }
            lasttag = localName;
        }

        @Override
        public void endElement(final String uri, final String localName, final String qName)
                throws SAXException {
            super.endElement(uri, localName, qName);
        }

        @Override
        public void characters(final char[] ch, final int start, final int length)
                throws SAXException {
            super.characters(ch, start, length);
            // SAX may deliver one element's text in several chunks, so title and author are
            // appended. Language is assigned per chunk and kept only if it starts with "ja" or
            // "en"; "ja-JP" is kept whole, which getPageDirection tests by prefix.
            final String str = new String(ch, start, length);
            if (lasttag.compareToIgnoreCase("title") == 0) { //$NON-NLS-1$
                mTitle += str;
            } else if (lasttag.compareToIgnoreCase("creator") == 0) { //$NON-NLS-1$
                mAuthor += str;
            } else if (lasttag.compareToIgnoreCase("language") == 0) { //$NON-NLS-1$
                if (str.startsWith("ja") || str.startsWith("en")) { //$NON-NLS-1$ //$NON-NLS-2$
                    mLanguage = str;
                }
            }
        }
    }

    // NAV
    private static class NAVHandler extends DefaultHandler {
        /**
         * title and href hold the entry being read; the stack keeps the enclosing entry's values
         * for each open nested list or navPoint.
         */
        private String title, href;
        private String lasttag;
        private Stack<TocItem> stack;

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
            lasttag = ""; //$NON-NLS-1$
            href = ""; //$NON-NLS-1$
            title = ""; //$NON-NLS-1$
            stack = new Stack<>();
        }

        @Override
        public void endDocument() throws SAXException {
            super.endDocument();
        }

        @Override
        public void startElement(String namespaceURI, String localName,
                                 String qName, Attributes atts) throws SAXException {
            super.startElement(namespaceURI, localName, qName, atts);
            // Starting a link takes its href and clears title so the link text is collected fresh.
            if (localName.compareToIgnoreCase("a") == 0) { //$NON-NLS-1$
                for (int i = 0; i < atts.getLength(); i++) {
                    if (atts.getLocalName(i).compareToIgnoreCase("href") == 0) { //$NON-NLS-1$
                        href = atts.getValue(i);
                    }
                }
                title = ""; //$NON-NLS-1$
            }

            // for epub3
            else if (localName.compareToIgnoreCase("ol") == 0) { //$NON-NLS-1$
                // Entering a nested ol saves the current values and clears them; stack depth
                // counts open lists, so links under the outermost list get level 0 (size 1 minus
                // 1).
                stack.add(new TocItem(href, title));
                href = ""; //$NON-NLS-1$
                title = ""; //$NON-NLS-1$
            }

            // for epub2
            else if (localName.compareToIgnoreCase("navPoint") == 0) { //$NON-NLS-1$
                // Each navPoint pushes, so a top-level navPoint's content is added at level 0 and
                // each nesting adds one.
                stack.add(new TocItem(href, title));
                href = ""; //$NON-NLS-1$
                title = ""; //$NON-NLS-1$
            } else if (localName.compareToIgnoreCase("content") == 0) { //$NON-NLS-1$
                // The src attribute gives the href for the current navPoint.
                for (int i = 0; i < atts.getLength(); i++) {
                    if (atts.getLocalName(i).compareToIgnoreCase("src") == 0) { //$NON-NLS-1$
                        href = atts.getValue(i);
                    }
                }
            }
            lasttag = localName;
        }

        @Override
        public void endElement(final String uri, final String localName, final String qName)
                throws SAXException {
            super.endElement(uri, localName, qName);
            if (localName.compareToIgnoreCase("a") == 0) { //$NON-NLS-1$
                // A link outside any ol gives level -1, which addTOC clamps to 0.
                addTOC(title, href, stack.size() - 1);
            }

            // for epub3
            else if (localName.compareToIgnoreCase("ol") == 0) { //$NON-NLS-1$
                // Leaving a nested list restores the values saved when it opened.
                final TocItem item = stack.pop();
                title = item.title;
                href = item.href;
            }

            // for epub2
            else if (localName.compareToIgnoreCase("content") == 0) { //$NON-NLS-1$
                // In an NCX navPoint the label text comes before the content element, so title is
                // already filled when content ends.
                addTOC(title, href, stack.size() - 1);
            } else if (localName.compareToIgnoreCase("navPoint") == 0) { //$NON-NLS-1$
                // Restores the enclosing navPoint's values; that navPoint's content has already
                // ended, so they are not added again.
                final TocItem item = stack.pop();
                title = item.title;
                href = item.href;
            }
        }

        @Override
        public void characters(final char[] ch, final int start, final int length)
                throws SAXException {
            super.characters(ch, start, length);
            final String str = new String(ch, start, length);
            // Text inside a link or span builds an EPUB3 title, text inside an NCX text element an
            // EPUB2 title; since lasttag is the last started element, text after a closing span
            // within a link still counts.
            if (lasttag.equals("a") || lasttag.equals("span")) { //$NON-NLS-1$ //$NON-NLS-2$
                title += str;
            } else if (lasttag.equals("text")) {
                title += str;
            }
        }

        /**
         * Skips blank titles and empty hrefs. The part after "#" becomes the id; the path is cut
         * to its last segment and the first spine path ending with it gives docNum, or 0 if none
         * does. E.g. "text/ch2.xhtml#sec1" against ["OEBPS/text/ch1.xhtml",
         * "OEBPS/text/ch2.xhtml"] gives docNum 1 and id "sec1".
         */
        private void addTOC(final String atitle, final String ahref, final int level) {
            if (atitle.trim().length() == 0) {
                return;
            }
            if (ahref.length() == 0) {
                return;
            }
            final String tmp[] = ahref.split("#"); //$NON-NLS-1$
            String href = tmp[0];
            final int n = href.lastIndexOf("/"); //$NON-NLS-1$
            if (n != -1) {
                href = href.substring(n + 1);
            }
            int docNum = 0;
            for (int i = 0; i < mDocFiles.size(); i++) {
                if (mDocFiles.get(i).endsWith(href)) {
                    docNum = i;
                    break;
                }
            }
            final String id = tmp.length > 1 ? tmp[1] : ""; //$NON-NLS-1$
            // Title is trimmed and a negative level becomes 0; the second argument starts at 0 and
            // mergeIndex may replace it later.
            mTOCList.add(new BookMark(atitle.trim(), 0, level >= 0 ? level : 0, docNum, id, -1, 0, 0));
        }
    }
}
