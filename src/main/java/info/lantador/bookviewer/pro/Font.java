/*
 * Immutable record for one entry of the font list. Callers change its downloaded or checked state
 * by replacing the list element with a new Font.
 */
package info.lantador.bookviewer.pro;

public class Font {

    public final String displayName;
    public final String fontName;
    public final boolean downloaded;
    /**
     * Type 1 is treated as a downloadable font and type 2 as the custom font by the adapter and
     * the dialog. Size is in bytes.
     */
    public final int type;
    public final String fileName;
    public final int size;
    public final boolean checked;

    public Font(String displayName, String fontName, boolean downloaded, int type, String fileName, boolean checked, int size) {
        this.displayName = displayName;
        this.fontName = fontName;
        this.downloaded = downloaded;
        this.type = type;
        this.fileName = fileName;
        this.checked = checked;
        this.size = size;
    }

}
