package info.lantador.bookviewer.pro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AozoraChukiTest {

    /**
     * getVal takes no argument and reads what the getKind call just before it parsed, so the two
     * must run in this order.
     */
    private static int gaiji(String note) {
        assertEquals(AozoraChuki.KIND_CHARCODE, AozoraChuki.getKind(note));
        return AozoraChuki.getVal();
    }

    @Test
    public void jisX0213CellsBecomeCodePoints() {
        assertEquals(0x4E9C, gaiji("「亜」、第3水準1-16-1"));       // plane 1, odd row
        assertEquals(0x3000, gaiji("「　」、1-1-1"));
        assertEquals(0x20089, gaiji("「丿＋乚」、第4水準2-1-1"));   // plane 2, beyond U+FFFF
        assertEquals(0x2A6B2, gaiji("「口＋亡」、第4水準2-94-86"));  // plane 2, last rows
        // Only the first cell of "plane-row-cell、row-cell" counts.
        assertEquals(0x4E9C, gaiji("「亜」、1-16-1、16-2"));
        // Cells outside the code space, or rows plane 2 does not have, give no character.
        assertEquals(0, gaiji("「？」、2-2-1"));
        assertEquals(0, gaiji("「？」、1-95-1"));
    }

    @Test
    public void accentNotationsOfTwoCharactersBecomeLatinLetters() {
        // A letter followed by its accent mark, read from index 0.
        assertEquals('á', Accent.toLatin("a'", 0));
    }
}
