import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: New game from the main menu, moves and swaps on the board, a level won and one lost. */
public class NewGameTest {
    // Gems by (x + 2y) % 6, no line anywhere; three 3s at (4,1), (4,3), (5,2): the gem at (5,2)
    // swapped with its left neighbour makes a line in column 4. Swapping (0,0) and (1,0) makes none.
    // The 1s bottom left leave a move after that line, so the board is not out of moves.
    private static final int[] BOARD = {
        0, 1, 2, 3, 4, 5, 0, 1,
        2, 3, 4, 5, 3, 1, 2, 3,
        4, 5, 0, 1, 2, 3, 4, 5,
        0, 1, 2, 3, 3, 5, 0, 1,
        2, 3, 4, 5, 0, 1, 2, 3,
        4, 5, 0, 1, 2, 3, 4, 5,
        0, 1, 1, 3, 4, 5, 0, 1,
        1, 1, 4, 5, 0, 1, 2, 3,
    };
    /**
     * Cells index as x + 8y, so (5,2) is cell 21; its swap to the left makes the column-4 line.
     */
    private static final int LINE_GEM = 5 + 2 * 8;

    @Test
    public void newGameIsPlayedThroughALevel() {
        Phone.toMainMenu();
        Phone.choose(2);
        Phone.waitFor("the chapter story", () -> Phone.state() == 22, 10000);
        // A call comes in during the story: the pause menu opens, and Resume goes back to the story.
        interrupt();
        Phone.waitFor("the pause menu", () -> Phone.state() == 5, 3000);
        resume();
        assertEquals(22, Phone.state());
        toLevelIntro();
        assertEquals(0, Phone.num("level"));
        // The level intro is sub-state 45; pressUntil repeats select if a frame swallows it.
        Phone.pressUntil(Phone.FIRE, () -> Phone.subState() != 45);
        // The tutorial shows its first gem; a player closes the note and plays that gem on the
        // board of the level pack: swapped left, it makes a line in column 4.
        assertTrue((Boolean) Phone.get("tutorialActive"));
        closeNote();
        // This is the game's own array, not a copy, so later reads see the live board.
        int[] cells = (int[]) Phone.get("cells");
        // Row 1 of column 4 is read before the line clears. The line covers rows 2 to 4, so this
        // gem must fall three rows.
        int fallen = cells[4 + 8];
        playTutorialGem(LINE_GEM);
        for (int i = 0; i < 64; i++) {
            // The assert message names 25 as an empty cell; none may be left once the board has
            // refilled.
            assertTrue("cell " + i + " empty", cells[i] != 25);
        }
        // The gems above the line fell into the gap: the one in row 1 down to row 4.
        assertEquals(fallen, cells[4 + 4 * 8]);

        // The next note points at column 1, row 5; its line ends the tutorial, no skip needed.
        closeNote();
        // Cell 41 is column 1, row 5.
        playTutorialGem(1 + 5 * 8);
        assertFalse((Boolean) Phone.get("tutorialActive"));
        int score = Phone.num("totalScore");
        assertTrue("two lines of 30", score >= 60);

        // A swap that makes no line is undone.
        setBoard(BOARD);
        // Cell 0 is swapped with (1,0), which makes no line on BOARD.
        swap(0, Phone.RIGHT);
        Phone.waitFor("the swap undone", () -> Phone.subState() == 0 && Phone.num("swapFrom") == -1, 5000);
        // The clone snapshots the live board for the comparison.
        assertArrayEquals(BOARD, cells.clone());
        assertEquals(score, Phone.num("totalScore"));

        // A swap that makes two lines at once scores both (3 gems x 10 x 4 each) and wins the level:
        // 5s at (0,4), (1,4), (2,2), (2,3); the 5 at (3,4) swapped left makes row 4 and column 2.
        int[] twoLines = BOARD.clone();
        // The cells are (0,4), (1,4), (2,2) and (2,3), as 32, 33, 18 and 26.
        for (int cell : new int[] {4 * 8, 1 + 4 * 8, 2 + 2 * 8, 2 + 3 * 8}) {
            twoLines[cell] = 5;
        }
        setBoard(twoLines);
        // Zeroing the score lets the wait see only this swap, and the total is exact: 2 x 3 x 10 x
        // 4 = 240.
        Phone.set("totalScore", 0);
        swap(3 + 4 * 8, Phone.LEFT);
        Phone.waitFor("the lines scored", () -> Phone.num("totalScore") > 0, 5000);
        assertEquals(2 * 120, Phone.num("totalScore"));
        Phone.waitFor("the level won", () -> (Boolean) Phone.get("levelComplete"), 5000);
        // Results (and any award), then the next level.
        toLevelIntro();
        assertEquals(1, Phone.num("level"));
        // The first level is marked cleared with 1 once it is won.
        assertEquals(1, ((byte[]) Phone.get("levelCleared"))[0]);

        // Time runs out: the game-over menu, and Quit goes back to the main menu.
        Phone.pressUntil(Phone.FIRE, () -> Phone.subState() != 45);
        loseLevel();
        // Text id 58 is Quit in the game-over menu.
        Phone.choose(58);
        Phone.waitFor("the main menu", () -> Phone.state() == 2 && Phone.menu() == Phone.get("mainMenu"), 5000);
        Phone.assertNoException();
    }

    // A line that reaches the level target wins the level.
    static void winLevel() {
        setBoard(BOARD);
        // The target is read at index level + 1. Starting ten points short lets the one line on
        // BOARD reach it.
        int target = ((int[]) Phone.get("levelTargetScores"))[Phone.num("level") + 1];
        Phone.set("totalScore", target - 10);
        swap(LINE_GEM, Phone.LEFT);
        Phone.waitFor("the level won", () -> (Boolean) Phone.get("levelComplete"), 5000);
    }

    // The time runs out: the game-over menu.
    static void loseLevel() {
        // One unit of time is left, so the clock runs out by itself.
        Phone.set("timeLeft", 1);
        Phone.waitFor("the game-over menu", () -> Phone.state() == 2 && Phone.menu() == Phone.get("menuGameOver"), 10000);
    }

    // Plays the gem the tutorial points at as its note says (select, left, select): a line.
    static void playTutorialGem(int cell) {
        // The tutorial places the cursor on its gem; pressing from anywhere else would move the
        // wrong one.
        assertEquals(cell, Phone.num("cursorX") + 8 * Phone.num("cursorY"));
        int score = Phone.num("totalScore");
        Phone.pressUntil(Phone.FIRE, () -> Phone.subState() == 1);
        assertEquals(cell, Phone.num("swapFrom"));
        Phone.pressUntil(Phone.LEFT, () -> Phone.num("cursorX") == cell % 8 - 1);
        // The swap counts as taken once the sub-state leaves 1 or swapDirection is set; either
        // shows that select landed.
        Phone.pressUntil(Phone.FIRE, () -> Phone.subState() != 1 || Phone.num("swapDirection") >= 0);
        // The sub-state back at 0, no swap pending and a higher score all show that the line was
        // scored and the board refilled.
        Phone.waitFor("the line cleared and the board refilled", () -> Phone.subState() == 0
                && Phone.num("swapDirection") == -1 && Phone.num("totalScore") > score, 5000);
    }

    // Closes the tutorial's note, then skips the tutorial with its soft key.
    static void skipTutorial() {
        closeNote();
        Phone.pressUntil(Phone.SOFT_RIGHT, () -> !(Boolean) Phone.get("tutorialActive"));
    }

    // Waits for the in-game note to be fully open, then closes it with select.
    static void closeNote() {
        // A press before the note is fully open (phase 2) could be lost.
        Phone.waitFor("the note", () -> Phone.num("dialogId") != -1 && Phone.num("dialogPhase") == 2, 5000);
        Phone.pressUntil(Phone.FIRE, () -> Phone.num("dialogPhase") != 2);
        Phone.waitFor("the note closed", () -> Phone.num("dialogId") == -1, 5000);
    }

    // Select through the story, the results and awards, up to the intro of the next level. A slow
    // loading frame looks like a hide/show to the game, which then opens the pause menu: resume.
    static void toLevelIntro() {
        // Forty seconds covers the story, results and award pages.
        long end = System.currentTimeMillis() + 40000;
        while (Phone.state() != 4 || Phone.subState() != 45) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no level intro (state " + Phone.state() + ", sub-state " + Phone.subState() + ")");
            }
            if (Phone.state() == 5) {
                resume();
            } else if (Phone.state() == 22 || Phone.state() == 4 && Phone.subState() != 19) {
                Phone.press(Phone.FIRE);
            } else {
                Phone.sleep(50);
            }
        }
    }

    // Resume, the first entry of the pause menus; the game takes no keys for a few ticks after a show.
    static void resume() {
        // Text id 35 is Resume. Checking the highlight first keeps select from picking another
        // entry.
        assertEquals(35, Phone.selected());
        Phone.pressUntil(Phone.FIRE, () -> Phone.state() != 5);
    }

    // A hide and show of the canvas, as an incoming call does.
    static void interrupt() {
        try {
            Object canvas = Phone.get("instance");
            // hideNotify comes before showNotify, as with a call. Reflection is needed because the
            // canvas class comes from the MIDlet loader.
            canvas.getClass().getMethod("hideNotify").invoke(canvas);
            canvas.getClass().getMethod("showNotify").invoke(canvas);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The board is written into the game's arrays in place. Every cell gets 2 in cellRedraw, and
     * gemCounts is rebuilt from zero to match. Each gem value indexes gemCounts, so it must be
     * below that array's length.
     */
    static int[] setBoard(int[] board) {
        int[] cells = (int[]) Phone.get("cells");
        byte[] states = (byte[]) Phone.get("cellRedraw");
        int[] counts = (int[]) Phone.get("gemCounts");
        java.util.Arrays.fill(counts, 0);
        for (int i = 0; i < 64; i++) {
            cells[i] = board[i];
            states[i] = 2;
            counts[board[i]]++;
        }
        return cells;
    }

    // Moves the cursor to the cell with the arrow keys, picks it and swaps it with a neighbour.
    static void swap(int cell, int direction) {
        Phone.moveCursorTo(cell);
        Phone.pressUntil(Phone.FIRE, () -> Phone.subState() == 1);
        int column = Phone.num("cursorX");
        int row = Phone.num("cursorY");
        // Any change of cursor cell shows that the direction key was taken.
        Phone.pressUntil(direction, () -> Phone.num("cursorX") != column || Phone.num("cursorY") != row);
        Phone.pressUntil(Phone.FIRE, () -> Phone.subState() != 1 || Phone.num("swapDirection") >= 0);
    }
}
