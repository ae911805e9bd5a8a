import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Challenge play (main menu "Free play"): a level starts and plays; after it, "Next level" starts the next. */
public class ChallengeTest {
    /**
     * Makes matches (the game's own hint search picks them) until the level ends, the score set
     * just under the target first, then goes on to the result menu.
     */
    private static void winTheLevel() {
        Phone.waitFor("the level", () -> Phone.state() == 4, 20000);
        assertEquals(0, Phone.num("totalScore"));
        long end = System.currentTimeMillis() + 120000;
        boolean nearTarget = false;
        // The loop runs while the level (state 4) is in one of these substates.
        while (Phone.state() == 4 && (Phone.subState() <= 4 || Phone.subState() == 19 || Phone.subState() == 45)) {
            assertTrue("the level never ended", System.currentTimeMillis() < end);
            // Substate 45 waits for FIRE.
            if (Phone.subState() == 45) {
                Phone.press(Phone.FIRE);
            } else if (Phone.subState() == 0) {
                if (!nearTarget) {
                    // The score is put 10 under the target stored at level + 1, so the next
                    // matches end the level.
                    Phone.set("totalScore", ((int[]) Phone.get("levelTargetScores"))[Phone.num("level") + 1] - 10);
                    nearTarget = true;
                }
                // findMove packs two cells into one number: 1234 gives cell 19 (1234 >> 6) and
                // cell 18 (1234 & 63).
                int move = (Integer) Phone.call("BoardLogic", "findMove");
                assertTrue("no move on the board", move >= 0);
                Phone.moveCursorTo(move >> 6);
                Phone.press(Phone.FIRE);
                Phone.moveCursorTo(move & 63);
                Phone.press(Phone.FIRE);
            }
            Phone.sleep(100);
        }
        assertTrue("the level was not won", (Boolean) Phone.get("levelComplete"));
        // FIRE is pressed through the end screens until the result menu (state 2) shows.
        Phone.waitFor("the result menu", () -> {
            if (Phone.state() == 2) {
                return true;
            }
            Phone.press(Phone.FIRE);
            return false;
        }, 30000);
        assertArrayEquals((int[]) Phone.get("menuResult"), Phone.menu());
    }

    private static Object chapterPack() {
        return ((Object[]) Phone.get("chapterSprites"))[0];
    }

    @Test
    public void nextLevelGoesOnInTheChapterAndIntoTheNext() {
        Phone.toMainMenu();
        // Free play starts the current level: here the last one of chapter 1.
        Phone.set("level", 6);
        Phone.choose(395);
        winTheLevel();
        // Winning keeps the stage. Only Next level moves on and loads another chapter pack.
        assertEquals(0, Phone.num("stage"));
        Object pack = chapterPack();
        Phone.choose(413);
        winTheLevel();
        assertEquals(7, Phone.num("level"));
        assertEquals(1, Phone.num("stage"));
        assertNotSame(pack, chapterPack());

        pack = chapterPack();
        Phone.choose(413);
        Phone.waitFor("the next level", () -> Phone.state() == 4, 20000);
        assertEquals(8, Phone.num("level"));
        // Within a chapter, the pack is kept.
        assertSame(pack, chapterPack());
        assertEquals(0, Phone.num("totalScore"));
        Phone.assertNoException();
    }
}
