/*
 * Turns an Atom/OPDS feed or an OpenSearch description, read from a stream, into a list of
 * EntryModel rows using a SAX handler. parseFeed stores the feed URL as the base for resolving
 * relative hrefs, starts a fresh list, and runs the parse. The inner handler appends rows to that
 * list as elements arrive: one per entry, plus synthetic rows for feed-level next and search links
 * and OpenSearch Url templates, all in document order. Parse and I/O errors are printed, and
 * whatever rows were collected before the error are still returned. The handler reads items and
 * mRoot from the enclosing instance, so one instance runs one parse at a time.
 */
package info.lantador.opdsviewer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class FeedParserSAX {
    private static final String TAG = "FeedParserSAX";

    /**
     * Replaced on every parseFeed call. The list returned is the same object the handler appended
     * to.
     */
    private List<EntryModel> items = null;
    /**
     * Base for absoluteLink and for the https upgrade of link hrefs. It is dereferenced for every
     * link href, so it must not be null for feeds that contain links.
     */
    private String mRoot;

    public List<EntryModel> parseFeed(InputStream inputStream, String url) {

        mRoot = url;
        items = new ArrayList<EntryModel>();

        // XMLのハンドリング
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();

            SAXParser parser = factory.newSAXParser();

            XMLReader reader = parser.getXMLReader();

            // 外部エンティティを読み込まない (未対応のパーサではそのまま続行)
            try {
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                e.printStackTrace();
            }

            // A character stream is given, so the bytes are decoded as UTF-8 whatever encoding the
            // XML declaration names.
            InputSource inputSource =
                    new InputSource(new InputStreamReader(inputStream, "UTF-8"));

            // XMLのパース
            reader.setContentHandler(new SaxHandler());
            reader.parse(inputSource);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }

        // Example: if the stream breaks after three complete entries, the SAXException is printed
        // and those three rows are returned.
        return items;
    }

    private String absoluteLink(String base, String link) {
        if (link.startsWith("http")) {
            // すでに絶対パス
            return link;
        }

        if (link.startsWith("//")) {
            // //で始まる場合、http:/https:をparent URLからコピー
            final int begin = base.indexOf("//");
            if (begin != -1) {
                // indexOf("//") points just past the scheme's colon, so substring keeps "https:"
                // or "http:" and the link supplies host and path.
                return base.substring(0, begin) + link;
            }
        }

        if (base == null) {
            return link;
        }

        if (!link.startsWith("/")) {
            // apppend link
            final int last = base.lastIndexOf("/");
            // With scheme and host alone the last slash is the scheme's: the link goes after the
            // host.
            if (last != -1 && last == base.indexOf("//") + 1) {
                return base + "/" + link;
            }
            if (last != -1) {
                // Keeps the base up to and including its last slash, dropping the final path
                // segment before appending.
                return base.substring(0, last + 1) + link;
            }
        } else {
            // 絶対パスの場合
            final int begin = base.indexOf("//");
            if (begin != -1) {
                // The first slash after the host ends the origin part. Everything from it on is
                // replaced by the absolute path.
                int end = base.indexOf("/", begin + 2);
                // A base of scheme and host alone ends at the host.
                if (end == -1) {
                    end = base.length();
                }
                if (end != -1) {
                    String ret = base.substring(0, end);
                    if (!link.startsWith("/")) {
                        ret = ret + "/";
                    }
                    ret = ret + link;
                    return ret;
                }
            }
        }
        // A base without "//" for a rooted link, or a base with no slash at all for a relative
        // link, leaves the link unchanged.
        return link;
    }

    /**
     * SAX callbacks that build one entry at a time. Start tags set flags and reset fields,
     * character chunks are routed by the last opened tag and by those flags, and the closing entry
     * tag turns the fields into an EntryModel.
     */
    private class SaxHandler extends DefaultHandler {
        private String id;
        private String title;
        private String link;
        private String description;
        private ArrayList<AuthorModel> author;
        private ArrayList<LinkModel> links;
        private String content;
        private String thumbnail;

        private boolean isEntry;
        private boolean isAuthor;
        private boolean isContent;
        private boolean isContentHTML;
        private boolean isTitle;
        private boolean isDescription;

        /**
         * Filled from name and uri text inside author. These fields are not reset between authors,
         * only when an entry starts.
         */
        private String author_name;
        private String author_uri;

        /**
         * Local name of the most recently opened element. It is cleared after the first non-empty
         * text chunk, so only that chunk goes to the title, summary, id, name and uri branches,
         * and later chunks fall through to the flag branch.
         */
        private String prev_name;

        public SaxHandler() {
            super();
        }

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();

            id = null;
            title = null;
            link = null;
            description = null;
            // Lists start non-null so an author or link met before the first entry can still be
            // added. Each entry start replaces them.
            author = new ArrayList<AuthorModel>();
            links = new ArrayList<LinkModel>();
            content = "";
            thumbnail = null;
            author_name = null;
            author_uri = null;

            prev_name = "";

            isEntry = false;
            isAuthor = false;
            isContent = false;
            isContentHTML = false;
            isTitle = false;
            isDescription = false;
        }

        @Override
        public void endDocument() throws SAXException {
            super.endDocument();
        }

        @Override
        public void startElement(String namespaceURI, String localName, String qName,
                                 Attributes attr) throws SAXException {
            super.startElement(namespaceURI, localName, qName, attr);

            prev_name = localName;

            // While inside HTML content, nested start tags are rebuilt as text with their
            // attributes quoted. The content element itself is not copied, because isContentHTML
            // is only set further down.
            if (isContentHTML) {
                content = content + "<" + localName;
                for (int i = 0; i < attr.getLength(); i++) {
                    content = content + " " + attr.getLocalName(i) + "=\"" + attr.getValue(i) + "\"";
                }
                content = content + ">";
            }

            if (localName.equalsIgnoreCase("entry")) {
                // entry タグの場合
                isEntry = true;

                // created empty FeedModel
                id = null;
                title = null;
                link = null;
                description = null;
                author = new ArrayList<AuthorModel>();
                links = new ArrayList<LinkModel>();
                content = "";
                thumbnail = null;
                author_name = null;
                author_uri = null;
            } else if (localName.equalsIgnoreCase("author")) {
                isAuthor = true;
            } else if (localName.equalsIgnoreCase("title")) {
                isTitle = true;
                title = "";
            } else if (localName.equalsIgnoreCase("description")) {
                isDescription = true;
                description = "";
            } else if (localName.equalsIgnoreCase("content")) {
                // type text routes the text into description. type html, xhtml or text/html routes
                // it into content inside a small-font div. Any other or missing type sets neither
                // flag, so the text is dropped.
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getLocalName(i).equalsIgnoreCase("type")) {
                        if (attr.getValue(i).equalsIgnoreCase("text")) {
                            isContent = true;
                            description = "";
                        } else if (attr.getValue(i).equalsIgnoreCase("text/html") ||
                                attr.getValue(i).equalsIgnoreCase("xhtml") ||
                                attr.getValue(i).equalsIgnoreCase("html")) {
                            isContentHTML = true;
                            content = "<div style=\"font-size:small;\">";
                        }
                    }
                }
            } else if (localName.equalsIgnoreCase("link")) {
                String rel = null;
                String href = null;
                String mType = null;
                // This local title shadows the entry's title field, so a link's title attribute
                // never changes the entry title.
                String title = null;
                String href0 = null;
                String length = null;
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getLocalName(i).equalsIgnoreCase("rel")) {
                        rel = attr.getValue(i);
                    } else if (attr.getLocalName(i).equalsIgnoreCase("href")) {
                        href0 = attr.getValue(i);
                        if (!href0.startsWith("http")) {
                            href = absoluteLink(mRoot, href0);
                        } else {
                            href = href0;
                        }
                        // Under an https feed, resolved http: hrefs are rewritten to https:.
                        if (mRoot.startsWith("https:")) {
                            if (href.startsWith("http:")) {
                                href = href.replace("http:", "https:");
                            }
                        }
                    } else if (attr.getLocalName(i).equalsIgnoreCase("type")) {
                        mType = attr.getValue(i);
                    } else if (attr.getLocalName(i).equalsIgnoreCase("title")) {
                        title = attr.getValue(i);
                    } else if (attr.getLocalName(i).equalsIgnoreCase("length")) {
                        length = attr.getValue(i);
                    }
                }
                // Acquisition rels and application or text/html types become selectable links,
                // except rel self and contents. Example: a subsection link of type
                // application/atom+xml is kept.
                if (((rel != null) && rel.startsWith("http://opds-spec.org/acquisition")) ||
                        ((mType != null) && (mType.startsWith("application") ||
                                mType.startsWith("text/html")))) {
                    if ((rel == null) || (!rel.equalsIgnoreCase("self") &&
                            !rel.equalsIgnoreCase("contents"))) {
                        links.add(new LinkModel(rel, href, mType, title, length));
                    }
                } else if ((rel != null) &&
                        (rel.startsWith("http://opds-spec.org/image/thumbnail") ||
                                rel.startsWith("http://opds-spec.org/thumbnail") ||
                                rel.startsWith("x-stanza-cover-image-thumbnail"))) {
                    // Inline data URIs are taken from the raw href, because absoluteLink would
                    // prefix them with the base.
                    if (href0.startsWith("data:image")) {
                        thumbnail = href0;
                    } else {
                        thumbnail = href;
                    }
                }
                // Outside an entry, a next link becomes a row titled by the link title or "Next"
                // and pointing at the following page.
                if (!isEntry) {
                    // feed
                    // with next link?
                    if ((rel != null) && (rel.compareToIgnoreCase("next") == 0)) {
                        String name = title;
                        if (name == null) {
                            name = "Next";
                        }
                        EntryModel model = new EntryModel(name, href, null,
                                null, new ArrayList<LinkModel>(), null, null);
                        items.add(model);
                    } else if ((rel != null) && (rel.compareToIgnoreCase("search") == 0)) {
                        String name = title;
                        if (name == null) {
                            // With no title attribute, the feed's description text, if any was
                            // read, names the search row.
                            name = description;
                            if (name == null) {
                                name = "Search";
                            }
                        }
                        if ((mType != null) && (mType
                                .startsWith("application/opensearchdescription+xml"))) {
                            // An OpenSearch description link becomes a row whose link is the
                            // description document itself.
                            EntryModel model = new EntryModel(name, href, null,
                                    null, new ArrayList<LinkModel>(), null, null);
                            items.add(model);
                        } else if ((mType != null) &&
                                (mType.startsWith("application/atom+xml"))) {
                            // 参照先を使用
                            links = new ArrayList<LinkModel>();
                            links.add(new LinkModel("search", href, mType, name, null));
                            EntryModel model =
                                    new EntryModel(name, href, href, null, links, null, null);
                            items.add(model);
                        }
                    }
                }
            } else if (localName.equalsIgnoreCase("Url")) {
                // この場合は <link/>と同じ
                links = new ArrayList<LinkModel>();
                String mType = null;
                String href = null;
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getLocalName(i).equalsIgnoreCase("template")) {
                        href = attr.getValue(i);
                    } else if (attr.getLocalName(i).equalsIgnoreCase("type")) {
                        mType = attr.getValue(i);
                    }
                }
                if ((mType != null) && (mType.compareToIgnoreCase("application/atom+xml") == 0)) {
                    links.add(new LinkModel("search", href, mType, "Search", null));
                    EntryModel model =
                            new EntryModel("Search", href, href, null, links, null, null);
                    items.add(model);
                }
            }
        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName)
                throws SAXException {
            super.endElement(namespaceURI, localName, qName);

            if (localName.equalsIgnoreCase("entry")) {
                // Example: an entry with exactly one kept link and no link field takes that link's
                // href. With two or more links, link stays null.
                if ((link == null) && (links != null) && (links.size() == 1)) {
                    link = links.get(0).href;
                }
                EntryModel model =
                        new EntryModel(title, link, description, author, links, content, thumbnail);
                items.add(model);
                isEntry = false;
                isAuthor = false;
                isContent = false;
                isContentHTML = false;
                isTitle = false;
            } else if (localName.equalsIgnoreCase("author")) {
                // Adds an author from the latest name and uri values seen. This happens at every
                // closing author tag, including one outside an entry.
                author.add(new AuthorModel(author_name, author_uri));
                isAuthor = false;
            } else if (localName.equalsIgnoreCase("title")) {
                isTitle = false;
            } else if (localName.equalsIgnoreCase("description")) {
                isDescription = false;
            } else if (localName.equalsIgnoreCase("content")) {
                // The closing div is added only when content holds something. Content starts empty
                // for each entry.
                if (content.length() > 0) {
                    content = content + "</div>";
                }
                isContent = false;
                isContentHTML = false;
            }

            // Runs after the content check, so the content element's own closing tag has already
            // turned HTML collection off and is not copied.
            if (isContentHTML) {
                content = content + "</" + localName + ">";
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);

            final String s = String.valueOf(ch, start, length);
            if ((s != null) && (s.length() > 0)) {

                if (isContentHTML) {
                    // Text inside HTML content is appended as received, untrimmed and unescaped.
                    content = content + s;
                }

                if (prev_name.equalsIgnoreCase("title")) {
                    // The first chunk replaces the title. Later chunks of the same title are
                    // trimmed and appended through isTitle below.
                    title = s.trim(); // 上書き
                } else if (prev_name.equalsIgnoreCase("summary")) {
                    if (!isContentHTML) {
                        // Summary text replaces content with a div-wrapped paragraph unless HTML
                        // content is being collected.
                        content = "<div style=\"font-size:small;\"><p>" + s + "</p>";
                    }
                } else if (prev_name.equalsIgnoreCase("id")) {
                    if (s.length() > 0) {
                        id = s;
                    }
                } else if (prev_name.equalsIgnoreCase("name")) {
                    if (isAuthor) {
                        author_name = s;
                    }
                } else if (prev_name.equalsIgnoreCase("uri")) {
                    if (isAuthor) {
                        author_uri = s;
                    }
                } else {
                    // ここにもう一回きてる
                    if (isTitle) {
                        title = title + s.trim(); // 追加
                    }
                    if (isContent) {
                        description = description + s.trim(); // とりあえず、上書きではない
                    }
                    if (isDescription) {
                        description = description + s.trim(); // とりあえず、上書きではない
                    }
                }
                // Cleared after any non-empty chunk, including whitespace between tags, so text
                // after a child element never reuses the parent's branch.
                prev_name = "";
            }
        }
    }
}
