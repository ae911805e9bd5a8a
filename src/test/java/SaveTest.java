/*
 * Checks that saving and loading the game restores every listed static field. fill writes a
 * distinct value into each field and keeps a snapshot, in the order INTS, SMALL, FLAGS, ARRAYS.
 * Two saves with the challenge flag off and then on store two pairs of values in shared ints. The
 * store must then hold one record of saveSize bytes. fill(true) overwrites the fields, two loads
 * read back each pair, and every field is compared with its snapshot.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Array;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The save record: every saved field comes back after a save and a load, in a record of saveSize bytes. */
public class SaveTest {
    /** Saved ints written whole. */
    private static final String[] INTS = {"playTime", "totalTilesCleared", "mostLinesAtOnce", "mapCursor",
            "achievementCount", "highestScore", "collectibleCount", "mapSelection", "bestMemorySkill", "tipsSeen",
            "levelTipsSeen", "lineBombsFired", "areaBombsFired", "rewardX", "rewardY", "mostTilesInMove",
            "linesOfThree", "linesOfFour", "linesOfFive", "careerScore", "lifetimeScore", "experience",
            "lightningFired", "waveBombsFired", "bonusesFromFour", "bonusesFromFive", "levelScore"};
    /** Saved in one byte each (ints, bytes and the 2-bit tip mode). */
    private static final String[] SMALL = {"collectibleTimer", "boardPhase", "comboCount", "earnedAwards",
            "highScoreIndex", "menuCursor", "themeIndex", "tipMode"};
    /**
     * Boolean fields, set to true or false by the parity of their position k.
     */
    private static final String[] FLAGS = {"soundEnabled", "alertEnabled", "musicEnabled", "effectsEnabled",
            "hintEnabled", "soundPrompt"};
    /**
     * Every element of these arrays is filled, whether byte[] or int[].
     */
    private static final String[] ARRAYS = {"mode6Completed", "tilesClearedByColor", "levelCleared", "levelTimes",
            "columnHeights", "rowBuffer", "mode0Completed", "mode1Completed", "mode2Completed", "mode3Completed",
            "mode4Completed", "mode5Completed", "keyLevels", "highScores", "levelBestScores", "levelBestLinesAtOnce",
            "levelMoveCounts", "achievementFlags"};

    /** The value field k (or element i of array k) is saved with; small enough for its slot. */
    private static int value(String name, int k, int i) {
        // Fields with narrow slots get values that fit them: levelCleared takes 0 to 15,
        // levelTimes 0 to 7 and the 2-bit tipMode 0 to 3.
        if (name.equals("levelCleared")) {
            return (i + k) % 16;
        }
        if (name.equals("levelTimes") || name.equals("tipMode")) {
            return (i + k) % (name.equals("tipMode") ? 4 : 8);
        }
        Object field = Phone.get(name);
        // Wide ints get large values that use the whole int range, with overflow wrapping; byte
        // slots get values below 120 so they stay positive in a signed byte. For example, k = 30
        // and i = 2 give (150 + 6 + 1) % 120 = 37.
        boolean wide = field instanceof Integer || field instanceof int[];
        boolean inByte = Arrays.asList(SMALL).contains(name);
        return wide && !inByte ? (k + 1) * 16777619 + i * 40503 : (k * 5 + i * 3 + 1) % 120;
    }

    /**
     * With clear set, the ints get -3, the small fields and arrays get 0 and each flag is flipped,
     * so the values must come from the load and not from memory.
     */
    private static Object[] fill(boolean clear) {
        Object[] saved = new Object[INTS.length + SMALL.length + FLAGS.length + ARRAYS.length];
        int k = 0;
        for (String name : INTS) {
            Phone.set(name, clear ? -3 : value(name, k, 0));
            saved[k++] = Phone.get(name);
        }
        for (String name : SMALL) {
            Object old = Phone.get(name);
            int v = clear ? 0 : value(name, k, 0);
            // Field.set does not narrow an Integer into a byte field, so Byte fields are given a
            // boxed byte.
            Phone.set(name, old instanceof Byte ? (Object) (byte) v : (Object) v);
            saved[k++] = Phone.get(name);
        }
        for (String name : FLAGS) {
            Phone.set(name, clear ? !(Boolean) Phone.get(name) : k % 2 == 0);
            saved[k++] = Phone.get(name);
        }
        for (String name : ARRAYS) {
            Object array = Phone.get(name);
            for (int i = 0; i < Array.getLength(array); i++) {
                int v = clear ? 0 : value(name, k, i);
                if (array instanceof byte[]) {
                    Array.setByte(array, i, (byte) v);
                } else {
                    Array.setInt(array, i, v);
                }
            }
            // The arrays are live game objects that fill(true) zeroes later, so the snapshot is a
            // copy.
            saved[k++] = copy(array);
        }
        return saved;
    }

    private static Object copy(Object array) {
        Object out = Array.newInstance(array.getClass().getComponentType(), Array.getLength(array));
        System.arraycopy(array, 0, out, 0, Array.getLength(array));
        return out;
    }

    private static String text(Object v) {
        if (v instanceof byte[]) {
            return java.util.Arrays.toString((byte[]) v);
        }
        return v instanceof int[] ? java.util.Arrays.toString((int[]) v) : String.valueOf(v);
    }

    @Test
    public void everySavedFieldComesBack() throws Exception {
        Phone.toMainMenu();
        Object[] saved = fill(false);
        // Career and challenge progress share two ints: one in the low half, one in the high half.
        Phone.set("challengeLevel", false);
        Phone.set("progressPoints", 5);
        Phone.set("unlockedChapter", 2);
        Phone.call("GameLogic", "persistGame", true);
        Phone.set("challengeLevel", true);
        Phone.set("progressPoints", 9);
        Phone.set("unlockedChapter", 1);
        Phone.call("GameLogic", "persistGame", true);

        RecordStore store = RecordStore.openRecordStore((String) Phone.get("recordStoreName"), false);
        // The second save writes over the first, leaving a single record.
        assertEquals("one record, written over", 1, store.getNumRecords());
        assertEquals("record length", Phone.num("saveSize"), store.getRecordSize(store.enumerateRecords(null, null, false).nextRecordId()));
        store.closeRecordStore();

        fill(true);
        // Cleared here as well, so the load must supply it.
        Phone.set("progressPoints", 0);
        Phone.call("GameLogic", "persistGame", false);
        assertEquals(9, Phone.num("progressPoints"));
        assertEquals(1, Phone.num("unlockedChapter"));
        Phone.set("challengeLevel", false);
        Phone.call("GameLogic", "persistGame", false);
        assertEquals(5, Phone.num("progressPoints"));
        assertEquals(2, Phone.num("unlockedChapter"));

        String[] names = new String[saved.length];
        int k = 0;
        // The names are collected in the same group order that fill used, so names[k] matches
        // saved[k].
        for (String[] group : new String[][] {INTS, SMALL, FLAGS, ARRAYS}) {
            for (String name : group) {
                names[k++] = name;
            }
        }
        for (k = 0; k < saved.length; k++) {
            // Comparing as text compares array contents and keeps Byte and Integer values from
            // clashing in assertEquals.
            assertEquals(names[k], text(saved[k]), text(Phone.get(names[k])));
        }
    }
}
