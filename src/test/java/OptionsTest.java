/*
 * Opens the options menu from the main menu, records the sound, vibration, difficulty and layout
 * settings, then chooses each option entry by its text id and waits for its field to change. Back
 * returns to the main menu. The test then puts the sound and vibration fields back to their old
 * values and calls persistGame with false; the asserts show that this reads back the toggled
 * values that Back saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Options (main-menu entry 6): the sound, vibration, difficulty and layout toggles; Back saves sound and vibration. */
public class OptionsTest {
    /**
     * Unboxes a Boolean static field of the game canvas read by reflection.
     */
    private static boolean flag(String name) {
        return (Boolean) Phone.get(name);
    }

    @Test
    public void togglesChangeTheSettingsAndBackSavesThem() {
        Phone.toMainMenu();
        Phone.choose(6);
        Phone.waitFor("the options menu", () -> Phone.menu() == Phone.get("menuSettings"), 5000);
        boolean sound = flag("soundEnabled");
        boolean vibration = flag("alertEnabled");
        int difficulty = Phone.num("difficulty");
        int layout = Phone.num("layoutOption");

        Phone.choose(26);
        Phone.waitFor("sound toggled", () -> flag("soundEnabled") != sound, 3000);
        Phone.choose(28);
        Phone.waitFor("vibration toggled", () -> flag("alertEnabled") != vibration, 3000);
        Phone.choose(30);
        // Difficulty steps through three values and wraps, so 2 becomes 0; the layout option steps
        // through two values, so 1 becomes 0.
        Phone.waitFor("difficulty changed", () -> Phone.num("difficulty") == (difficulty + 1) % 3, 3000);
        Phone.choose(405);
        Phone.waitFor("layout changed", () -> Phone.num("layoutOption") == (layout + 1) % 2, 3000);

        // Back saves the settings and returns to the main menu; loading the save gives them back.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the main menu", () -> Phone.menu() == Phone.get("mainMenu"), 5000);
        // Undoing the toggles in memory means the asserts below can pass only if the load restores
        // the saved, toggled values.
        Phone.set("soundEnabled", sound);
        Phone.set("alertEnabled", vibration);
        Phone.call("GameLogic", "persistGame", false);
        assertEquals(!sound, flag("soundEnabled"));
        assertEquals(!vibration, flag("alertEnabled"));
        assertSame(Phone.get("mainMenu"), Phone.menu());
        Phone.assertNoException();
    }
}
