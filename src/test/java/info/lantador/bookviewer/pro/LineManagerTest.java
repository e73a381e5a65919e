package info.lantador.bookviewer.pro;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A heading's index title is the text LineManager lays out, so it shows what the reader draws.
 */
@RunWith(RobolectricTestRunner.class)
public class LineManagerTest {

    /**
     * The body is wrapped in a large-heading annotation, and a following line gives the heading
     * something to precede.
     */
    private static String heading(String body) {
        LineManager lm = new LineManager();
        lm.parseText("［＃ここから大見出し］" + body + "［＃ここで大見出し終わり］\n本文\n", "", 0, 0);
        // Index entry 0 comes before the heading, so the heading is entry 1.
        return lm.getIndexList().get(1).title;
    }

    @After
    public void reset() {
        // Both switches are static, so each test resets them or they leak into later tests.
        LineManager.parseCharRef = false;
        LineManager.mKanaHalfConv = false;
    }

    @Test
    public void characterReferencesAreDrawnAsTheirCharacters() {
        LineManager.getInstance().setParseCharRef(true);
        // A code point above U+FFFF comes out as a surrogate pair.
        assertEquals("A&B…C\uD83D\uDCA9", heading("A&amp;B&hellip;C&#x1F4A9;"));
        // An unknown name, a missing ';' or a one-letter name stays plain text.
        assertEquals("&nosuch;x&amp y&a;", heading("&nosuch;x&amp y&a;"));
        LineManager.getInstance().setParseCharRef(false);
        assertEquals("&amp;", heading("&amp;"));
    }

    @Test
    public void halfWidthKanaBecomeFullWidth() {
        LineManager.getInstance().setKanaHalfConv(true);
        // ｶﾞ, ﾊﾟ and ｳﾞ compose; ｱﾞ has none, so ｱ stays and the mark turns full-width alone.
        assertEquals("ガパヴｱ゛ー。", heading("ｶﾞﾊﾟｳﾞｱﾞｰ｡"));
    }

    @Test
    public void unclosedRubyAndTheTextEndAreLaidOut() {
        LineManager lm = new LineManager();
        String text = "吾輩《わがはい\n";
        lm.parseText(text, "", 0, 0);
        // An unclosed ruby still yields one laid-out page.
        assertEquals(1, lm.getPages());
        // seekPage gives the end sentinel for the text end; it has no text.
        assertEquals("", lm.getText(lm.seekPage(text.length())));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aNewFontSizeRemeasuresLatinLetters() {
        LineManager.setSize(480, 800);
        LineManager lm = LineManager.getInstance();
        String text = "The quick brown fox jumps over the lazy dog.\n".repeat(60);
        // The letters are measured first at size 18.
        LineManager.setFontSize(18);
        lm.setTypeface(null);
        // Only the size changes before the first parse, with no new typeface.
        LineManager.setFontSize(36);
        lm.parseText(text, "", 0, 0);
        int pages = lm.getPages();
        lm.setTypeface(null);   // measures the letters again
        lm.parseText(text, "", 0, 0);
        // Measuring again must not change the count, so the new size has to be in effect already.
        assertEquals(lm.getPages(), pages);
        // The font size is static; it is put back for other tests.
        LineManager.setFontSize(18);
    }
}
