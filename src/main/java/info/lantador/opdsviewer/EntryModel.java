/*
 * Holds one displayable row of a parsed feed: title, target link, description, authors, candidate
 * links, HTML content and a thumbnail reference. The parser also builds these for Next and Search
 * navigation rows, and the adapter reads the fields directly.
 */
package info.lantador.opdsviewer;

import java.util.ArrayList;

public class EntryModel {
    public String title;
    public String link;
    public String description;
    public ArrayList<AuthorModel> author;
    public ArrayList<LinkModel> links;
    public String content;
    public String thumbnail;

    /**
     * EntryModel
     */
    public EntryModel(String title, String link, String description, ArrayList<AuthorModel> author,
                      ArrayList<LinkModel> links, String content, String image) {
        this.title = title;
        this.link = link;
        this.description = description;
        this.author = author;
        this.content = content;
        this.links = links;
        // The image argument is kept as thumbnail. It is either a data:image URI or a resolved
        // URL.
        this.thumbnail = image;
    }
}
