/*
 * Turns an OPDS or Atom catalog stream into a flat list of EntryModel objects in one XmlPullParser
 * pass. parseFeed keeps one set of per-entry locals: each entry start tag resets them and each
 * entry end tag packs them into an EntryModel, while text events fill them through a few
 * in-element flags and the name of the last start tag. absoluteLink resolves hrefs against the
 * feed URL, and the parser sorts them into acquisition links or thumbnails. Feed-level next and
 * search links, and OpenSearch Url templates, become extra navigation entries in document order,
 * and HTML content is copied back out as markup inside a small-font div.
 */
package info.lantador.opdsviewer;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds no parse state in fields; everything lives in parseFeed's locals, so one instance can be
 * reused for successive feeds.
 */
public class FeedParser {
    private static final String TAG = "FeedParser";

    /**
     * Entries come out in the order they close, with synthetic next and search entries placed
     * where their links appear. Malformed XML or a failing stream gives null, not an empty list.
     * rootUrl is the base for relative hrefs and is dereferenced once any link has an href, so it
     * must be non-null then.
     */
    public List<EntryModel> parseFeed(InputStream input, String rootUrl) {
        // Per-entry accumulators, reset at every entry start and handed to a new EntryModel at
        // every entry end; header values live only until the first entry, and feed-level search
        // links read summary as a fallback title.
        String title = null;
        String author = null;
        ArrayList<AuthorModel> authors = new ArrayList<>();
        String link = null;
        String id = null;
        String content = "";
        ArrayList<LinkModel> links = new ArrayList<>();
        String summary = null;
        String thumbnail = null;
        List<EntryModel> entries = new ArrayList<>();

        try {
            String name;
            // inContent means raw HTML is being copied into content, inTextContent means
            // plain-text content is feeding summary.
            boolean inContent = false;
            boolean inTitle = false;
            boolean inDescription = false;
            boolean inEntry = false;
            boolean inAuthor = false;
            boolean inTextContent = false;

            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            xmlFactoryObject.setValidating(false);
            XmlPullParser xmlParser = xmlFactoryObject.newPullParser();
            // With namespaces on, getName yields local names, so prefixed elements such as an
            // OpenSearch Url are matched by their local part whatever their prefix.
            xmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser detect it from the document itself.
            xmlParser.setInput(input, null);
            // Consumes the root start tag, so the loop below never sees it.
            xmlParser.nextTag();

            String tagName = "";
            while (xmlParser.next() != XmlPullParser.END_DOCUMENT) {
                if (xmlParser.getEventType() == XmlPullParser.START_TAG) {
                    // Starting Tag
                    name = xmlParser.getName();
                    // Nested elements inside HTML content are re-serialised with their attributes;
                    // the content start tag itself is not copied because inContent is only set
                    // further down in this same event.
                    if (inContent) {
                        // Copy tag and attributes
                        content += "<" + name;
                        for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                            content += " " + xmlParser.getAttributeName(i) + "=\"" + xmlParser.getAttributeValue(i) + "\"";
                        }
                        if (!xmlParser.isEmptyElementTag())
                            content += ">";
                        else
                            content += "/>";
                    }
                    // Remembered so the first non-empty text after this tag can be routed by
                    // element name.
                    tagName = name;

                    // Every accumulator is reset so nothing from the feed header or a previous
                    // entry carries into this one.
                    if (name.equalsIgnoreCase("entry")) {
                        inEntry = true;
                        content = "";
                        title = null;
                        author = null;
                        authors = new ArrayList<>();
                        link = null;
                        id = null;
                        links = new ArrayList<>();
                        summary = null;
                        thumbnail = null;
                    } else if (name.equalsIgnoreCase("author")) {
                        inAuthor = true;
                    } else if (name.equalsIgnoreCase("title")) {
                        // Starts empty so later text chunks can be appended to it in the fallback
                        // text branch.
                        title = "";
                        inTitle = true;
                    } else if (name.equalsIgnoreCase("description")) {
                        summary = "";
                        inDescription = true;
                    } else if (name.equalsIgnoreCase("content")) {
                        // Only the type attribute matters: text routes the body into summary,
                        // while text/html, html or xhtml start an HTML copy into content,
                        // replacing any summary HTML already there; other types or no type are
                        // ignored.
                        for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                            if (xmlParser.getAttributeName(i).equalsIgnoreCase("type")) {
                                if (xmlParser.getAttributeValue(i).equalsIgnoreCase("text")) {
                                    summary = "";
                                    inTextContent = true;
                                } else if (xmlParser.getAttributeValue(i).equalsIgnoreCase("text/html")
                                        || xmlParser.getAttributeValue(i).equalsIgnoreCase("xhtml")
                                        || xmlParser.getAttributeValue(i).equalsIgnoreCase("html")) {
                                    inContent = true;
                                    content = "<div style=\"font-size:small;\">";
                                }
                            }
                        }
                    } else if (name.equalsIgnoreCase("link")) {
                        String rel = null;
                        String href = null;
                        String type = null;
                        String absoluteUrl = null;
                        String linkTitle = null;
                        String length = null;

                        // Attributes may come in any order; href is resolved at once against
                        // rootUrl and, when the feed itself is https, an http result is rewritten
                        // to https.
                        for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                            if (xmlParser.getAttributeName(i).equalsIgnoreCase("rel")) {
                                rel = xmlParser.getAttributeValue(i);
                            } else if (xmlParser.getAttributeName(i).equalsIgnoreCase("href")) {
                                href = xmlParser.getAttributeValue(i);
                                if (!href.startsWith("http"))
                                    absoluteUrl = absoluteLink(rootUrl, href);
                                else
                                    absoluteUrl = href;
                                // Se la pagina è https, ma il collegamento è http, converto il collegamento in https
                                if (rootUrl.startsWith("https:") && absoluteUrl.startsWith("http:"))
                                    absoluteUrl = absoluteUrl.replace("http:", "https:");
                            } else if (xmlParser.getAttributeName(i).equalsIgnoreCase("type")) {
                                type = xmlParser.getAttributeValue(i);
                            } else if (xmlParser.getAttributeName(i).equalsIgnoreCase("title")) {
                                linkTitle = xmlParser.getAttributeValue(i);
                            } else if (xmlParser.getAttributeName(i).equalsIgnoreCase("length")) {
                                length = xmlParser.getAttributeValue(i);
                            }
                        }

                        if ((rel != null && rel.startsWith("http://opds-spec.org/acquisition")) || (type != null && (type.startsWith("application") || type.startsWith("text/html")))) {
                            if (rel == null || (!rel.equalsIgnoreCase("self") && !rel.equalsIgnoreCase("contents")))
                                links.add(new LinkModel(rel, absoluteUrl, type, linkTitle, length));
                        } else if (rel != null && (rel.startsWith("http://opds-spec.org/image/thumbnail") || rel.startsWith("http://opds-spec.org/thumbnail") || rel.startsWith("x-stanza-cover-image-thumbnail"))) {
                            // A data:image href is kept as written, because absoluteLink would
                            // have prefixed the feed's directory to it.
                            if (href.startsWith("data:image"))
                                thumbnail = href;
                            else
                                thumbnail = absoluteUrl;
                        }

                        // Outside an entry (feed header or between entries), next and search links
                        // become navigation entries at their position; other feed-level links
                        // added to links above are dropped at the next entry start.
                        if (!inEntry) {
                            if (rel != null && rel.compareToIgnoreCase("next") == 0) {
                                if (linkTitle == null)
                                    linkTitle = "Next";
                                EntryModel entry = new EntryModel(linkTitle, absoluteUrl, null, null, new ArrayList<LinkModel>(), null, null);
                                entries.add(entry);
                            } else if (rel != null && rel.compareToIgnoreCase("search") == 0) {
                                String searchTitle;
                                // Title falls back from the link title to any feed-level summary
                                // read so far, then to the literal Search.
                                if (linkTitle == null)
                                    searchTitle = summary == null ? "Search" : summary;
                                else
                                    searchTitle = linkTitle;

                                // An OpenSearch description link becomes a plain entry pointing at
                                // the description document; an Atom search link becomes an entry
                                // whose single search LinkModel carries the URL, which is also
                                // passed in the summary slot.
                                if (type != null && type.startsWith("application/opensearchdescription+xml")) {
                                    EntryModel entry = new EntryModel(searchTitle, absoluteUrl, null, null, new ArrayList<LinkModel>(), null, null);
                                    entries.add(entry);
                                } else if (type != null && type.startsWith("application/atom+xml")) {
                                    links = new ArrayList<>();
                                    links.add(new LinkModel("search", absoluteUrl, type, searchTitle, null));
                                    EntryModel entry = new EntryModel(searchTitle, absoluteUrl, absoluteUrl, null, links, null, null);
                                    entries.add(entry);
                                }
                            }
                        }
                    } else if (name.equalsIgnoreCase("Url")) {
                        // An OpenSearch Url element carries a template instead of an href; only
                        // Atom-typed templates are kept, unresolved, as a Search entry.
                        String urlSearch = null;
                        String type = null;
                        for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                            if (xmlParser.getAttributeName(i).equalsIgnoreCase("template")) {
                                urlSearch = xmlParser.getAttributeValue(i);
                            } else if (xmlParser.getAttributeName(i).equalsIgnoreCase("type")) {
                                type = xmlParser.getAttributeValue(i);
                            }
                        }
                        if (type != null && type.startsWith("application/atom+xml")) {
                            links = new ArrayList<>();
                            links.add(new LinkModel("search", urlSearch, type, "Search", null));
                            EntryModel entry = new EntryModel("Search", urlSearch, urlSearch, null, links, null, null);
                            entries.add(entry);
                        }
                    }
                } else if (xmlParser.getEventType() == XmlPullParser.END_TAG) {
                    name = xmlParser.getName();
                    if (name.equalsIgnoreCase("entry")) {
                        // link is assigned nowhere else, so an entry gets one only when exactly
                        // one link was collected; otherwise it stays null and only links carries
                        // the targets.
                        if (link == null && links != null && links.size() == 1)
                            link = links.get(0).href;

                        EntryModel entry = new EntryModel(title, link, summary, authors, links, content, thumbnail);
                        entries.add(entry);

                        inEntry = false;
                        inContent = false;
                        inAuthor = false;
                        inTitle = false;
                        inTextContent = false;
                    } else if (name.equalsIgnoreCase("author")) {
                        inAuthor = false;
                        // Each closing author adds one AuthorModel built from the latest name and
                        // uri text read inside an author element.
                        authors.add(new AuthorModel(author, id));
                    } else if (name.equalsIgnoreCase("title")) {
                        inTitle = false;
                    } else if (name.equalsIgnoreCase("description")) {
                        inDescription = false;
                    } else if (name.equalsIgnoreCase("content")) {
                        inContent = false;
                        inTextContent = false;
                        // An empty content stays empty; plain-text content never writes to
                        // content, so in that case this only closes a div opened by a summary
                        // element.
                        if (content.length() > 0)
                            content += "</div>";
                    }
                    // Runs after the branches above, so the content end tag, having just cleared
                    // inContent, is not copied, while nested end tags are.
                    if (inContent)
                        content += "</" + name + ">";
                } else if (xmlParser.getEventType() == XmlPullParser.TEXT) {
                    String strText = xmlParser.getText();
                    if (strText != null && strText.length() > 0) {
                        if (inContent)
                            content += strText;
                        // Only the first non-empty text after a start tag reaches these named
                        // branches; for a title holding A, then an inline element with x, then B,
                        // A is stored here and x and B are appended trimmed below, giving AxB.
                        if (tagName.equalsIgnoreCase("title")) {
                            title = strText.trim();
                        } else if (tagName.equalsIgnoreCase("summary")) {
                            if (!inContent) {
                                // A summary supplies the body only while no HTML content is being
                                // copied.
                                content = "<div style=\"font-size:small;\"><p>" + strText + "</p>";
                            }
                        } else if (tagName.equalsIgnoreCase("id")) {
                            // The feed id is not used
                        } else if (tagName.equalsIgnoreCase("name")) {
                            if (inAuthor)
                                author = strText;
                        } else if (tagName.equalsIgnoreCase("uri")) {
                            if (inAuthor)
                                id = strText;
                        } else {
                            if (inTitle)
                                title += strText.trim();
                            if (inTextContent)
                                summary += strText.trim();
                            if (inDescription)
                                summary += strText.trim();
                        }
                        // Whitespace between tags also uses up this routing, which is why later
                        // chunks rely on the in-element flags instead.
                        tagName = "";
                    }
                }
            }
            return entries;
        } catch (XmlPullParserException e) {
            Log.e(TAG, "Error", e);
        } catch (IOException e) {
            Log.e(TAG, "Error", e);
        }
        return null;
    }


    /**
     * Resolves link by string slicing: http links pass through, protocol-relative ones take the
     * root's scheme, root-relative ones take scheme and host, and others replace the root's last
     * path segment; when no rule applies, link is returned unchanged.
     */
    private String absoluteLink(String rootUrl, String link) {
        if (link.startsWith("http"))
            return link;
        if (link.startsWith("//")) {
            int beginIndex = rootUrl.indexOf("//");
            if (beginIndex != -1)
                return rootUrl.substring(0, beginIndex) + link;
        }
        if (rootUrl != null) {
            if (link.startsWith("/")) {
                int beginIndex = rootUrl.indexOf("//");
                if (beginIndex != -1) {
                    beginIndex += 2;
                    int endIndex = rootUrl.indexOf("/", beginIndex);
                    // A root of scheme and host alone ends at the host.
                    if (endIndex == -1)
                        endIndex = rootUrl.length();
                    if (endIndex != -1) {
                        rootUrl = rootUrl.substring(0, endIndex);
                        if (!link.startsWith("/"))
                            rootUrl += "/";
                        link = rootUrl + link;
                    }
                }
            } else {
                int index = rootUrl.lastIndexOf("/");
                // With scheme and host alone the last slash is the scheme's: the link goes after
                // the host.
                if (index != -1 && index == rootUrl.indexOf("//") + 1) {
                    rootUrl += "/";
                    index = rootUrl.length() - 1;
                }
                if (index != -1) {
                    rootUrl = rootUrl.substring(0, index + 1);
                    link = rootUrl + link;
                }
            }
        }
        return link;
    }
}
