import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The MIDlet boots through the logo, the loading screen and the sound question to the main menu. */
public class StartTest {
    @Test
    public void bootsToTheMainMenu() {
        Phone.toMainMenu();
        // State 2 is the main menu once boot finishes.
        assertEquals(2, Phone.state());
        // The menu on show must list exactly the mainMenu items.
        assertArrayEquals((int[]) Phone.get("mainMenu"), Phone.menu());
        Phone.assertNoException();
    }
}
