/*
 * Plain holder for one feed author's name and URI, stored as given.
 */
package info.lantador.opdsviewer;

public class AuthorModel {
    public String name;
    public String uri;

    /**
     * Author Model
     */
    public AuthorModel(String name, String uri) {
        this.name = name;
        this.uri = uri;
    }
}
