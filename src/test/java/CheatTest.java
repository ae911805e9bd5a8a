/*
 * Opens the bonus collection through three menu choices, turns to page 1 and types the cheat with
 * MIDP key codes. It checks that a broken sequence unlocks nothing and that the full sequence sets
 * only bit 1 of unlockedBonuses.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The cheat key sequence * 1 9 7 then 3/1/7/9: in the collection it unlocks the picture shown. */
public class CheatTest {
    private static void keys(int... codes) {
        for (int code : codes) {
            Phone.press(code);
        }
    }

    private static boolean unlocked(int page) {
        return (Phone.num("unlockedBonuses") & 1 << page) != 0;
    }

    @Test
    public void sequenceUnlocksTheShownPicture() {
        Phone.toMainMenu();
        Phone.choose(6);
        Phone.choose(5);
        Phone.choose(12);
        Phone.waitFor("the collection", () -> Phone.state() == 12 && Phone.num("pageMode") == 2, 10000);
        Phone.settle();
        Phone.press(Phone.RIGHT);
        Phone.waitFor("page 1", () -> Phone.num("pageIndex") == 1, 3000);
        int before = Phone.num("unlockedBonuses");

        // A wrong key restarts the sequence: nothing is unlocked.
        keys(42, 49, 57, 56, 51);
        assertEquals(before, Phone.num("unlockedBonuses"));

        keys(42, 49, 57, 55, 57);
        Phone.waitFor("picture 1 unlocked", () -> unlocked(1), 3000);
        // A finished sequence resets cheatStep to 0 and ORs in the bit of the page shown.
        assertEquals(0, Phone.num("cheatStep"));
        assertEquals(before | 1 << 1, Phone.num("unlockedBonuses"));
        Phone.assertNoException();
    }
}
