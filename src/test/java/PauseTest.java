import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-game pause menu: resume, restart the level and back to the main menu. */
public class PauseTest {
    /** From a new game's start to the player's move (the level card and the story are passed). */
    private static void toPlay() {
        // The condition also presses keys: select leaves the level card (sub-state 45) and the
        // right soft key skips the story (state 22). It holds on sub-state 0.
        Phone.waitFor("the board", () -> {
            if (Phone.state() == 4 && Phone.subState() == 0) {
                return true;
            }
            if (Phone.state() == 4 && Phone.subState() == 45) {
                Phone.press(Phone.FIRE);
            } else if (Phone.state() == 22) {
                Phone.press(Phone.SOFT_RIGHT);
            }
            return false;
        }, 30000);
    }

    private static void openPause() {
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the pause menu", () -> Phone.state() == 5, 5000);
        assertArrayEquals((int[]) Phone.get("menuPause"), Phone.menu());
    }

    @Test
    public void resumeRestartAndQuitToTheMenu() {
        Phone.toMainMenu();
        Phone.choose(2);
        toPlay();
        // The first level opens with a tutorial box; the soft key pauses from it too.
        openPause();
        // Resume (35) must come back to the same board.
        int[] board = ((int[]) Phone.get("cells")).clone();
        Phone.choose(35);
        Phone.waitFor("play again", () -> Phone.state() == 4, 5000);
        assertEquals(0, Phone.subState());
        assertArrayEquals(board, (int[]) Phone.get("cells"));

        // The clock has to have ticked first, so the restart's reset of timeLeft to timeMax shows.
        Phone.waitFor("the clock", () -> Phone.num("timeLeft") < Phone.num("timeMax"), 5000);
        // The score is made nonzero so the restart's reset to 0 shows.
        Phone.set("totalScore", 500);
        openPause();
        // Entries 36 and then 54 restart the level, as the wait below shows.
        Phone.choose(36);
        Phone.choose(54);
        Phone.waitFor("the level again", () -> Phone.state() == 4, 5000);
        assertEquals(0, Phone.num("totalScore"));
        assertEquals(Phone.num("timeMax"), Phone.num("timeLeft"));
        // A restart lands on sub-state 19 or 45, before the board; toPlay passes it.
        assertTrue(Phone.subState() == 19 || Phone.subState() == 45);

        toPlay();
        openPause();
        // Entries 0 and then 45 lead to the main menu.
        Phone.choose(0);
        Phone.choose(45);
        Phone.waitFor("the main menu", () -> Phone.state() == 2, 5000);
        assertArrayEquals((int[]) Phone.get("mainMenu"), Phone.menu());
        // The main menu is left on the menu stack: a screen opened from it goes back to it.
        Phone.choose(33);
        Phone.waitFor("the help screen", () -> Phone.state() == 12, 10000);
        // Loading the help screen locks input briefly, so the soft key waits for it to unlock.
        Phone.settle();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the main menu again", () -> Phone.state() == 2, 5000);
        Phone.assertNoException();
    }
}
