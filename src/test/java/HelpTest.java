/*
 * Opens the help pages and the credits and turns them with arrow and numeric keys. It checks that
 * paging wraps at both ends and that the right soft key goes back to the menu each screen was
 * opened from.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Help pages (main-menu entry 33) and the credits (Options > Credits): they open and page. */
public class HelpTest {
    private static int page() {
        return Phone.num("pageIndex");
    }

    private static void turn(int key, int expected) {
        Phone.press(key);
        Phone.waitFor("page " + expected, () -> page() == expected, 3000);
    }

    @Test
    public void helpAndCreditsOpenAndPage() {
        Phone.toMainMenu();
        Phone.choose(33);
        Phone.waitFor("the help screen", () -> Phone.state() == 12 && Phone.num("pageMode") == 0, 10000);
        Phone.settle();
        int pages = Phone.num("pageCount");
        // Each help page takes two text ids, so the page count is half the id array.
        assertEquals(((int[]) Phone.get("textIds")).length / 2, pages);
        for (int i = 1; i <= pages; i++) {
            // Right and key 6 (code 54) both go forward; the last turn wraps from pages - 1 to 0,
            // because i % pages is then 0.
            turn(i % 2 == 0 ? Phone.RIGHT : 54, i % pages);
        }
        turn(Phone.LEFT, pages - 1);
        // Key 4 (code 52) goes back, like Left.
        turn(52, pages - 2);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the main menu", () -> Phone.state() == 2 && Phone.menu() == Phone.get("mainMenu"), 5000);

        // The credits: text 438 on, an empty text between two pages.
        Phone.choose(6);
        Phone.choose(7);
        Phone.waitFor("the credits", () -> Phone.state() == 12 && Phone.num("pageMode") == 3, 5000);
        Phone.settle();
        assertEquals(2, Phone.num("pageCount"));
        assertEquals(0, page());
        turn(Phone.RIGHT, 1);
        // With two credit pages, a second Right wraps back to page 0.
        turn(Phone.RIGHT, 0);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the options menu", () -> Phone.state() == 2 && Phone.menu() == Phone.get("menuSettings"), 5000);
        Phone.assertNoException();
    }
}
