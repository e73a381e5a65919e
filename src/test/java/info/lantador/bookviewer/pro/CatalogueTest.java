/*
 * Drives the catalogue page of BookViewerActivity under Robolectric against the prebuilt database,
 * tapping menu rows through the Catalogue helper and checking either the rows shown or the extras
 * of the activity that a leaf row starts. Every test installs the database before starting the
 * activity, since startOnCatalogue opens the page at once and its rows read counts from that
 * database. Each test ends by pressing back or tapping ".." to walk back up through the menu
 * levels it entered.
 */
package info.lantador.bookviewer.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    /**
     * Joins the row texts with a '|' after each row, so two rows give "A|B|"; BookMenuItem rows
     * give their title and other items their toString, which lets a test assert on a prefix or a
     * substring of the whole menu.
     */
    private static String shown(BookViewerActivity activity) {
        ListView list = Catalogue.list(activity);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            rows.append(item instanceof BookMenuItem ? ((BookMenuItem) item).title : item).append('|');
        }
        return rows.toString();
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void japaneseMenuShowsCountsFromTheDatabase() throws Exception {
        Catalogue.installPrebuiltDatabase();
        BookViewerActivity activity = Catalogue.startOnCatalogue();
        // Under the ja-rJP qualifier the top menu is in Japanese; the prefix check fixes only the
        // first three rows and their order.
        assertTrue(shown(activity).startsWith("作家別|作品別|分類別（NDC）|"));
        Catalogue.tap(activity, "分類別");
        Catalogue.tap(activity, "文学");
        Catalogue.tap(activity, "日本文学");
        // The number in parentheses is a count taken from the database; the message argument
        // prints the whole row string when the check fails.
        assertTrue(shown(activity), shown(activity).contains("小説．物語 (4)"));
        Catalogue.tap(activity, "..");
        Catalogue.tap(activity, "..");
        Catalogue.tap(activity, "..");
    }

    @Test
    public void authorsListLeadsToAnAuthorsWorks() throws Exception {
        Catalogue.installPrebuiltDatabase();
        BookViewerActivity activity = Catalogue.startOnCatalogue();
        Catalogue.tap(activity, "Authors");
        Catalogue.tap(activity, "All authors");
        // Author rows read lastname, a space, then firstname, as Catalogue.row builds them;
        // tapping one starts BookActivity for that person instead of opening another menu level.
        Catalogue.tap(activity, "夏目 漱石");
        Intent works = Catalogue.nextStarted(activity);
        assertEquals(BookActivity.class.getName(), works.getComponent().getClassName());
        // The person id is passed as the six-digit, zero-padded string.
        assertEquals("000148", works.getStringExtra("personid"));
        activity.onBackPressed();
        activity.onBackPressed();
    }

    @Test
    public void authorLongPressOpensTheAuthorPageOrShelvesTheAuthor() throws Exception {
        Catalogue.installPrebuiltDatabase();
        BookViewerActivity activity = Catalogue.startOnCatalogue();
        Catalogue.tap(activity, "Authors");
        Catalogue.tap(activity, "All authors");
        ListView list = Catalogue.list(activity);
        int row = Catalogue.row(list, "芥川 竜之介");
        // The long press goes straight to the listener with a freshly built row view, because
        // ListView offers no long-press counterpart to performItemClick; position and id are both
        // the row index.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
        // Choices are matched by their label; this one opens the author's page, whose URL is built
        // from the person number.
        BookshelfTest.choose("Author page:芥川 竜之介");
        assertEquals(Uri.parse("https://www.aozora.gr.jp/index_pages/person879.html"), Catalogue.nextStarted(activity).getData());

        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
        BookshelfTest.choose("Add to bookshelf");
        // Shelving the author puts it first in the bookshelf as a History whose filePath is "@"
        // plus the name with the space removed, and whose type is 2.
        History author = (History) BookViewerActivity.getBookshelfList().get(0);
        assertEquals("@芥川竜之介", author.filePath);
        assertEquals(2, author.type);
        activity.onBackPressed();
        activity.onBackPressed();
    }

    @Test
    public void titleReadingNdcMonthAndPublisherRowsOpenTheirBookLists() throws Exception {
        Catalogue.installPrebuiltDatabase();
        BookViewerActivity activity = Catalogue.startOnCatalogue();
        Catalogue.tap(activity, "Titles");
        // A reading-initial row starts the book list with the LIKE pattern "こ%", matching titles
        // whose reading begins with that kana.
        Catalogue.tap(activity, "こ");
        assertEquals("こ%", Catalogue.nextStarted(activity).getStringExtra("title_yomi"));
        activity.onBackPressed();

        Catalogue.tap(activity, "By subject");
        Catalogue.tap(activity, "Literature");
        Catalogue.tap(activity, "Japanese literature");
        Catalogue.tap(activity, "Fiction");
        // The Fiction leaf passes "%913%", so the class code may sit anywhere inside the ndc
        // field.
        assertEquals("%913%", Catalogue.nextStarted(activity).getStringExtra("ndc"));
        activity.onBackPressed();
        activity.onBackPressed();
        activity.onBackPressed();

        Catalogue.tap(activity, "By release date");
        // Release-date rows carry counts; the year row opens its months, and a month row passes
        // its "yyyy-MM" as publish_date.
        Catalogue.tap(activity, "1999 (2)");
        Catalogue.tap(activity, "1999-07 (1)");
        assertEquals("1999-07", Catalogue.nextStarted(activity).getStringExtra("publish_date"));
        activity.onBackPressed();
        activity.onBackPressed();

        Catalogue.tap(activity, "By publisher");
        Catalogue.tap(activity, "新潮社");
        // A publisher row lists that publisher's works, and a work row passes its copytext to the
        // book list.
        Catalogue.tap(activity, "こころ");
        assertEquals("こころ", Catalogue.nextStarted(activity).getStringExtra("copytext"));
        activity.onBackPressed();
        activity.onBackPressed();
    }

    @Test
    public void childrensBooksQueryTheKClass() throws Exception {
        Catalogue.installPrebuiltDatabase();
        BookViewerActivity activity = Catalogue.startOnCatalogue();
        Catalogue.tap(activity, "Children's books");
        Catalogue.tap(activity, "Literature");
        Catalogue.tap(activity, "Japanese literature");
        Catalogue.tap(activity, "Fiction (1)");
        // The children's branch puts K before the class code, so the same Fiction leaf queries
        // "%K913%" rather than "%913%".
        assertEquals("%K913%", Catalogue.nextStarted(activity).getStringExtra("ndc"));
        activity.onBackPressed();
        activity.onBackPressed();
        activity.onBackPressed();
    }
}
