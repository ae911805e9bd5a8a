import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Challenge play (main menu "Free play"): a level starts and plays; after it, "Next level" starts the next. */
public class ChallengeTest {
    /** Makes matches (the game's own hint search picks them) until the level ends. */
    private static void playUntilTheLevelEnds() {
        long end = System.currentTimeMillis() + 120000;
        while (Phone.state() == 4 && (Phone.subState() <= 4 || Phone.subState() == 19 || Phone.subState() == 45)) {
            assertTrue("the level never ended", System.currentTimeMillis() < end);
            if (Phone.subState() == 45) {
                Phone.press(Phone.FIRE);
            } else if (Phone.subState() == 0) {
                int move = (Integer) Phone.call("BoardLogic", "findMove");
                assertTrue("no move on the board", move >= 0);
                Phone.moveCursorTo(move >> 6);
                Phone.press(Phone.FIRE);
                Phone.moveCursorTo(move & 63);
                Phone.press(Phone.FIRE);
            }
            Phone.sleep(100);
        }
    }

    @Test
    public void aChallengeLevelIsPlayedAndTheNextOneFollows() {
        Phone.toMainMenu();
        Phone.choose(395);
        Phone.waitFor("the level", () -> Phone.state() == 4, 20000);
        int level = Phone.num("level");
        assertEquals(0, Phone.num("totalScore"));
        playUntilTheLevelEnds();
        assertTrue("the level was not won", (Boolean) Phone.get("levelComplete"));
        Phone.waitFor("the result menu", () -> {
            if (Phone.state() == 2) {
                return true;
            }
            Phone.press(Phone.FIRE);
            return false;
        }, 30000);
        assertArrayEquals((int[]) Phone.get("menuGameOver"), Phone.menu());
        Phone.choose(413);
        Phone.waitFor("the next level", () -> Phone.state() == 4, 20000);
        assertEquals(level + 1, Phone.num("level"));
        assertEquals(0, Phone.num("totalScore"));
        Phone.assertNoException();
    }
}
