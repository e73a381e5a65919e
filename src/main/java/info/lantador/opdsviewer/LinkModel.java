/*
 * Plain mutable holder for one link's attributes; the constructor takes rel first, then href,
 * type, title and length, an order every caller must match.
 */
package info.lantador.opdsviewer;

public class LinkModel {
    public String href;
    public String title;
    public String type;
    public String rel;
    public String length;

    public LinkModel(String rel, String href, String type, String title, String length) {
        this.rel = rel;
        this.href = href;
        this.type = type;
        this.title = title;
        this.length = length;
    }
}
