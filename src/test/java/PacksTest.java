/*
 * Tests the pack reader through reflective calls into Screens. loadLibrary opens a named resource
 * pack with or without a cache and reports whether it opened. readLibEntry returns an entry's
 * bytes, or null for an empty slot, an index out of range or a closed pack. getString looks up
 * texts in the bank, and its results are checked against the source file that the bank holds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/** Reading the resource packs and the text bank that every screen rests on. */
public class PacksTest {
    @BeforeClass
    public static void boot() {
        Phone.toMainMenu();
    }

    /**
     * With copy set, the caller gets a separate array; the first test shows that its contents
     * match the uncopied read.
     */
    private static byte[] entry(int i, boolean copy) {
        return (byte[]) Phone.call("Screens", "readLibEntry", i, copy);
    }

    /**
     * Opening a pack replaces any pack already open; the missing-pack test shows that a failed
     * open leaves nothing open.
     */
    private static boolean open(String pack, boolean cache) {
        return (Boolean) Phone.call("Screens", "loadLibrary", pack, cache);
    }

    @Test
    public void entriesReadTheSameFromTheCacheAndFromTheFile() {
        // /t0 entry 0 is the text bank: strings ended by a 0 byte, "Main menu" first.
        assertTrue(open("/t0", true));
        byte[] bank = entry(0, false);
        assertNotNull(bank);
        // The first ten bytes decode to the first string and the 0 byte that ends it.
        assertEquals("Main menu\0", new String(bank, 0, 10, StandardCharsets.UTF_8));
        byte[] copy = entry(0, true);
        assertArrayEquals(bank, copy);
        assertNotSame("a copy when asked for one", bank, copy);
        assertNull("empty entry", entry(1, false));

        // /g0: 16 slots, some empty; without the cache each entry is read from the resource again.
        assertTrue(open("/g0", true));
        // The entry count includes the final offset, which only marks where the last entry ends,
        // so entries are read up to count - 2 and index count - 1 reads null.
        int count = Phone.num("libraryEntryCount");
        byte[][] cached = new byte[count][];
        for (int i = 0; i < count - 1; i++) {
            cached[i] = entry(i, false);
        }
        assertNull("the last offset only ends the last entry", entry(count - 1, false));
        assertNull(entry(-1, false));
        // Reopened without the cache, each entry is read from the resource again and must match
        // the cached read byte for byte, with empty slots reading null both ways.
        assertTrue(open("/g0", false));
        for (int i : new int[] {0, 2, 14}) {
            assertArrayEquals("entry " + i, cached[i], entry(i, false));
        }
        assertNull("slot 2 is empty", cached[2]);

        Phone.call("Screens", "closeLibrary");
        assertNull("closed", entry(0, false));
    }

    @Test
    public void aMissingPackFailsQuietly() {
        // The second open fails, so the entry of the /d0 pack reads null and the entry count drops
        // to 0.
        assertTrue(open("/d0", true));
        assertFalse(open("/no-such-pack", true));
        assertNull("the old pack is closed too", entry(6, false));
        assertEquals(0, Phone.num("libraryEntryCount"));
    }

    @Test
    public void textsComeFromTheBankAndUnknownIdsReadAsQuestionMarks() throws Exception {
        String first = null;
        String last = null;
        // Each line is an id, a tab and the text, so the substring skips two characters after
        // "0\t" and four after "612\t".
        for (String line : Files.readAllLines(Paths.get("src/main/packs/strings.txt"), StandardCharsets.UTF_8)) {
            if (line.startsWith("0\t")) {
                first = line.substring(2);
            }
            if (line.startsWith("612\t")) {
                last = line.substring(4);
            }
        }
        assertEquals(first, Phone.call("Screens", "getString", 0));
        assertEquals(last, Phone.call("Screens", "getString", 612));
        // Id 71 is in range but has no text and reads as an empty string; ids past 612 or below 0
        // read as "???".
        assertEquals("id with no text", "", Phone.call("Screens", "getString", 71));
        assertEquals("???", Phone.call("Screens", "getString", 613));
        assertEquals("???", Phone.call("Screens", "getString", -1));
    }
}
