import org.junit.Test;

/** More games (main-menu entry 72): opens the stand-in screen, select or a soft key returns. */
public class MoreGamesTest {
    /**
     * Each round starts on the main menu and must end there, so the three keys can be tried one
     * after another.
     */
    private static void openAndLeave(int key) {
        Phone.choose(72);
        Phone.waitFor("the stand-in screen", () -> Phone.state() == 10, 5000);
        Phone.press(key);
        Phone.waitFor("the main menu", () -> Phone.state() == 2 && Phone.menu() == Phone.get("mainMenu"), 10000);
    }

    @Test
    public void opensTheStandInAndReturns() {
        Phone.toMainMenu();
        // Select, then each soft key, so that every way out of the screen is tried.
        openAndLeave(Phone.FIRE);
        openAndLeave(Phone.SOFT_LEFT);
        openAndLeave(Phone.SOFT_RIGHT);
        Phone.assertNoException();
    }
}
