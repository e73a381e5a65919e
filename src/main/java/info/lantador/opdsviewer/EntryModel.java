package info.lantador.opdsviewer;

import java.util.ArrayList;

public class EntryModel {
    public String title;
    public String link;
    public String description;
    public ArrayList<AuthorModel> author;
    public ArrayList<LinkModel> linkT;
    public String content;
    public String thumbnail;

    /**
     * EntryModel
     */
    public EntryModel(String title, String link, String description, ArrayList<AuthorModel> ar,
                      ArrayList<LinkModel> linka, String cont, String image) {
        this.title = title;
        this.link = link;
        this.description = description;
        this.author = ar;
        this.content = cont;
        this.linkT = linka;
        this.thumbnail = image;
    }
}
