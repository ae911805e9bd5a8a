import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: the screens after a level (game over, level complete, results, award) and the high-score table open and lead on. */
public class ResultsTest {
    @Test
    public void theScreensAfterALevelOpenAndLeadOn() {
        Phone.toMainMenu();

        // The high-score table (main menu entry 9) and back to the main menu.
        Phone.choose(9);
        Phone.waitFor("the high-score table", () -> Phone.state() == 4 && Phone.subState() == 23, 5000);
        // The low 16 bits of the first entry must be nonzero, so the table is not empty on a fresh
        // store.
        assertTrue((((int[]) Phone.get("highScores"))[0] & 0xffff) > 0);
        Phone.pressUntil(Phone.SOFT_RIGHT, () -> Phone.state() == 2);
        assertEquals(Phone.get("mainMenu"), Phone.menu());

        // Lost: the game-over menu; Retry plays the level again.
        Phone.choose(2);
        Phone.waitFor("the chapter story", () -> Phone.state() == 22, 10000);
        NewGameTest.toLevelIntro();
        Phone.pressUntil(Phone.FIRE, () -> Phone.subState() != 45);
        NewGameTest.skipTutorial();
        NewGameTest.loseLevel();
        // Text id 57 is Retry.
        Phone.choose(57);
        // Retry lands on the intro of the same level (0) with the score at 0.
        Phone.waitFor("the level again", () -> Phone.state() == 4 && Phone.subState() == 45, 10000);
        assertEquals(0, Phone.num("level"));
        assertEquals(0, Phone.num("totalScore"));

        // Won: "Level complete", the results, the award (a first win earns one), then the next level.
        Phone.pressUntil(Phone.FIRE, () -> Phone.subState() != 45);
        NewGameTest.skipTutorial();
        NewGameTest.winLevel();
        // After a win come sub-states 46, 8 and 21 in that order. Each one waits for its key to be
        // taken before the next.
        Phone.waitFor("the level-complete note", () -> Phone.subState() == 46, 10000);
        Phone.pressUntil(Phone.FIRE, () -> Phone.subState() != 46);
        Phone.waitFor("the results", () -> Phone.subState() == 8, 5000);
        Phone.pressUntil(Phone.FIRE, () -> Phone.subState() != 8);
        // Only three seconds are allowed, because a first win earns an award.
        Phone.waitFor("the award", () -> Phone.subState() == 21, 3000);
        Phone.pressUntil(Phone.FIRE, () -> Phone.subState() != 21);
        NewGameTest.toLevelIntro();
        assertEquals(1, Phone.num("level"));
        Phone.assertNoException();
    }
}
