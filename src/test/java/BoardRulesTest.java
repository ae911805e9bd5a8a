/*
 * Drives the game's board code through the Phone helpers in a live main-menu session: it writes
 * the shared cells array directly, then calls the match search, move rating, board generator and
 * refill, and reads their fields back. Cells are indexed x + 8y on an 8x8 board. All tests share
 * one session, so each test first rebuilds the board it needs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The board rules the play rests on: lines of three, walls, move rating, and the refill after a clear. */
public class BoardRulesTest {
    /**
     * Cell types the tests plant; assertOnlyGems masks cells with 0xff, so only the low byte is
     * compared.
     */
    private static final int WALL = 26, EMPTY = 25, WILDCARD = 24;

    private static int[] cells;

    @BeforeClass
    public static void boot() {
        Phone.toMainMenu();
        // The live array is fetched once; put and plainBoard write into it in place, so the game
        // sees every change at once.
        cells = (int[]) Phone.get("cells");
    }

    /** A board with no two equal neighbours: type (x + 2y) % 6; no walls, nothing locked or frozen. */
    private static void plainBoard() {
        for (int i = 0; i < 64; i++) {
            // Horizontal neighbours differ by 1 and vertical ones by 2 modulo 6, so no two
            // adjacent cells match; for example x=1, y=2 gives 5 and x=2, y=2 gives 0.
            cells[i] = (i % 8 + 2 * (i / 8)) % 6;
            ((byte[]) Phone.get("cellLocked"))[i] = 0;
            ((byte[]) Phone.get("cellFrozen"))[i] = 0;
        }
    }

    private static void put(int type, int... xy) {
        for (int i = 0; i < xy.length; i += 2) {
            // xy holds x, y pairs, so put(5, 1, 2, 2, 2) sets cells 17 and 18.
            cells[xy[i] + xy[i + 1] * 8] = type;
        }
    }

    private static boolean lineAt(int x, int y) {
        return (Boolean) Phone.call("GameCanvas", "findMatches", x, y, false);
    }

    private static int rate(int x, int y) {
        return (Integer) Phone.call("GameCanvas", "evaluateMove", x, y, 0, 0, 0);
    }

    private static void swap(int a, int b) {
        Phone.call("GameCanvas", "swapCells", a, b, false, false);
    }

    @Test
    public void linesOfThreeAreFoundAndWallsBlockThem() {
        plainBoard();
        put(5, 1, 2, 2, 2, 3, 2);
        assertTrue("horizontal line of three", lineAt(2, 2));
        int[] mask = (int[]) Phone.get("matchMask");
        for (int i = 0; i < 64; i++) {
            // Cells 17 to 19 are (1,2) to (3,2); a horizontal line marks its cells 2 in matchMask,
            // and the vertical one below marks 1.
            assertEquals("cell " + i + " in the horizontal line", i >= 17 && i <= 19 ? 2 : 0, mask[i]);
        }
        assertEquals(3, Phone.num("matchedCells"));

        put(3, 6, 4, 6, 5, 6, 6);
        assertTrue("vertical line of three", lineAt(6, 4));
        assertEquals(1, mask[6 + 6 * 8]);
        assertEquals(0, mask[6 + 3 * 8]);

        put(5, 0, 5, 1, 5);
        assertFalse("two in a row", lineAt(0, 5));

        put(4, 0, 0, 1, 0, 3, 0);
        put(WALL, 2, 0);
        // Row 0 holds type 4 at x 0, 1 and 3, but the wall at x 2 leaves only a run of two and a
        // run of one.
        assertFalse("a wall splits the line", lineAt(1, 0));
        assertFalse(lineAt(3, 0));
        assertFalse("a wall is never in a line", lineAt(2, 0));

        // The test the generator and refill use records no line for the scorer.
        Phone.set("matchIndex", 5);
        // Cells (1,2) to (3,2) still form a line, yet matchIndex must come back unchanged at 5.
        assertTrue((Boolean) Phone.call("BoardLogic", "hasMatchAt", 2, 2));
        assertEquals(5, Phone.num("matchIndex"));
        Phone.set("matchIndex", -1);
    }

    @Test
    public void aMoveThatMakesALineIsRatedAboveOneThatDoesNot() {
        plainBoard();
        // Row 5: 5 5 0 5 -> swapping the 0 with the 5 on its right makes 5 5 5.
        put(5, 0, 5, 1, 5, 3, 5);
        int a = 2 + 5 * 8;
        // Each rating is taken at (2,5) with the swap in place, and the swap is undone right
        // after, so every case starts from the same row.
        swap(a, a + 1);
        int making = rate(2, 5);
        swap(a, a + 1);
        swap(a, a + 8);
        int idle = rate(2, 5);
        swap(a, a + 8);
        assertTrue("line-making swap rated " + making, (making & 0xff) >= 3);
        assertTrue("plain swap rated " + idle, (idle & 0xff) < 3);
        assertTrue(making > idle);

        cells[a] = WILDCARD;
        // With 5 5 on its left and 5 on its right, the wildcard at (2,5) sits inside a run of 5s.
        assertTrue("a wildcard takes the colour of its best neighbour", (rate(2, 5) & 0xff) >= 3);
        cells[a] = 0;

        // A new level board is counted for moves (countPossibleMoves); the rating must not change.
        Phone.call("GameLogic", "countPossibleMoves");
        assertTrue("moves counted", Phone.num("possibleMoves") > 0);
        swap(a, a + 1);
        int after = rate(2, 5);
        swap(a, a + 1);
        assertEquals("rating after the move count", making, after);
    }

    @Test
    public void theRefillLeavesNoEmptyCellAndOnlyTheLevelsGems() {
        int[] colours = (int[]) Phone.get("gemColors");
        int[] chosen = {3, 1, 5, 0, 2, 4};
        // With gemTypes 4, only the first four entries may appear: 3, 1, 5 and 0, which is what
        // assertOnlyGems accepts.
        System.arraycopy(chosen, 0, colours, 0, 6);
        Phone.set("gemTypes", 4);
        Phone.set("gameType", 8);
        Phone.set("spareTileChance", 0);
        java.util.Arrays.fill((int[]) Phone.get("cellBackup"), -1);
        plainBoard();

        Phone.call("GameLogic", "generateBoard");
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                assertTrue("new board: no line at " + x + "," + y, !(Boolean) Phone.call("BoardLogic", "hasMatchAt", x, y));
            }
        }
        assertOnlyGems(-1);

        // Clear three cells under a wall, one above it, and the bottom row's left end.
        int wall = 3 + 4 * 8;
        // The wall is at (3,4); (3,2) above it is cleared, as are (3,5) to (3,7) below it and
        // (0,7) to (2,7) on the bottom row.
        cells[wall] = WALL;
        int above = cells[3 + 1 * 8];
        int left = cells[0 + 6 * 8];
        put(EMPTY, 3, 5, 3, 6, 3, 7, 3, 2, 0, 7, 1, 7, 2, 7);
        Phone.call("BoardLogic", "startRefill");
        int ticks = 0;
        while ((Boolean) Phone.call("BoardLogic", "updateTileTweens", 2)) {
            // updateTileTweens returns true while any tile still moves; the 200-tick bound turns a
            // stuck fall into a failure instead of a hang.
            assertTrue("the fall ends", ++ticks < 200);
        }
        assertEquals(WALL, cells[wall]);
        // (3,1) drops one row into the cleared (3,2), and (0,6) drops into (0,7).
        assertEquals("gems fall onto the cleared cell", above, cells[3 + 2 * 8]);
        assertEquals(left, cells[0 + 7 * 8]);
        assertOnlyGems(wall);
        int[] offsetY = (int[]) Phone.get("cellOffsetY");
        int[] targetY = (int[]) Phone.get("cellTargetY");
        for (int i = 0; i < 64; i++) {
            // A tile at rest has its offset equal to its target.
            assertEquals("cell " + i + " came to rest", targetY[i], offsetY[i]);
        }
    }

    private static void assertOnlyGems(int except) {
        for (int i = 0; i < 64; i++) {
            int type = cells[i] & 0xff;
            if (i != except) {
                assertTrue("cell " + i + " holds " + cells[i], type == 3 || type == 1 || type == 5 || type == 0);
            }
        }
    }
}
