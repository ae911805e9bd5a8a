/*
 * Boots the game once to the main menu, then drives it through Phone's get, set and call helpers
 * to check the high-score table, per-language number grouping and minute:second time text. Each
 * table entry packs a day number in its high 16 bits and the score in its low 16 bits. Every test
 * shares that one booted game, so table inserts carry over between tests.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The high-score table and the number and time texts of the score, result and statistics screens. */
public class ScoresTest {
    @BeforeClass
    public static void boot() {
        Phone.toMainMenu();
    }

    /**
     * Keeps only the low 16 bits of each entry, which hold the score.
     */
    private static int[] scores() {
        int[] table = (int[]) Phone.get("highScores");
        int[] out = new int[table.length];
        for (int i = 0; i < table.length; i++) {
            out[i] = table[i] & 0xffff;
        }
        return out;
    }

    @Test
    public void theTableKeepsTheBestScoresInDescendingOrder() {
        int[] table = (int[]) Phone.get("highScores");
        // Whole days since the epoch, since one day is 86,400,000 ms.
        int today = (int) (System.currentTimeMillis() / 86400000L);
        assertEquals("[5000, 4000, 3000, 2000, 1000]", java.util.Arrays.toString(scores()));
        assertEquals("the default best is dated today", today, table[0] >>> 16);

        // 3500 sorts in at index 2 between 4000 and 3000, and the last entry, 1000, falls off.
        Phone.call("GameCanvas", "insertHighScore", today + 1, 3500);
        assertEquals("[5000, 4000, 3500, 3000, 2000]", java.util.Arrays.toString(scores()));
        assertEquals(today + 1, table[2] >>> 16);

        Phone.call("GameCanvas", "insertHighScore", today + 2, 100);
        assertEquals("a score below the table is dropped", "[5000, 4000, 3500, 3000, 2000]",
                java.util.Arrays.toString(scores()));

        // The end of a game records totalScore; on a tie the newer entry ranks first.
        Phone.set("totalScore", 4000);
        Phone.call("Screens", "recordScore", today + 3);
        assertEquals("[5000, 4000, 4000, 3500, 3000]", java.util.Arrays.toString(scores()));
        assertEquals(today + 3, table[1] >>> 16);
        // The old 4000 entry moves down to index 2, so the default second entry is dated
        // yesterday.
        assertEquals(today - 1, table[2] >>> 16);
    }

    @Test
    public void numbersGetTheLanguagesGroupSeparator() {
        assertEquals("999", Phone.call("Screens", "formatNumberWithCommas", 999));
        assertEquals("1,000", Phone.call("Screens", "formatNumberWithCommas", 1000));
        assertEquals("123,456", Phone.call("Screens", "formatNumberWithCommas", 123456));
        assertEquals("1,234,567", Phone.call("Screens", "formatNumberWithCommas", 1234567));
        assertEquals("12,345,678", Phone.call("Screens", "formatNumberWithCommas", 12345678));

        assertEquals("0", Phone.call("Screens", "formatNumberString", 0));
        assertEquals("1,234,567", Phone.call("Screens", "formatNumberString", 1234567));
        Phone.set("languageIndex", 1);
        assertEquals("1.234.567", Phone.call("Screens", "formatNumberString", 1234567));
        Phone.set("languageIndex", 2);
        assertEquals("four digits stay together", "1234", Phone.call("Screens", "formatNumberString", 1234));
        assertEquals("12}345", Phone.call("Screens", "formatNumberString", 12345));
        // Resets to language 0 so later tests see comma grouping.
        Phone.set("languageIndex", 0);
    }

    @Test
    public void timesAreMinutesAndTwoDigitSeconds() {
        assertEquals("0:00", Phone.call("Screens", "formatTime", 0));
        // 125 seconds is 2 minutes and 5 seconds, and the seconds are padded to two digits.
        assertEquals("2:05", Phone.call("Screens", "formatTime", 125));
    }
}
