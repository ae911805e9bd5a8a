/*
 * Answers the exit question twice: No must leave the same MIDlet on the main menu, and Yes must
 * replace it with the emulator's launcher and let the game thread stop. The checks poll, since the
 * game thread acts on the keys after press returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit (main-menu entry 8): "no" returns to the main menu, "yes" ends the MIDlet. */
public class ExitTest {
    private static boolean gameThreadRunning() {
        // The game thread is recognised by a GameCanvas.run frame in any thread of the JVM.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void noReturnsAndYesQuits() {
        Phone.toMainMenu();
        Object game = MIDletBridge.getCurrentMIDlet();
        assertTrue(gameThreadRunning());
        Phone.choose(8);
        Phone.waitFor("the exit question", () -> Phone.menu() == Phone.get("menuExit"), 3000);
        // Entry 40 answers No and entry 39 answers Yes.
        Phone.choose(40);
        Phone.waitFor("the main menu", () -> Phone.menu() == Phone.get("mainMenu"), 3000);
        assertEquals(2, Phone.state());
        assertTrue(MIDletBridge.getCurrentMIDlet() == game);

        Phone.choose(8);
        Phone.waitFor("the exit question", () -> Phone.menu() == Phone.get("menuExit"), 3000);
        Phone.choose(39);
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game, 5000);
        // Once the MIDlet is destroyed, the emulator's launcher becomes the current MIDlet.
        assertEquals("org.microemu.app.launcher.Launcher", MIDletBridge.getCurrentMIDlet().getClass().getName());
        Phone.waitFor("the game thread to end", () -> !gameThreadRunning(), 5000);
        Phone.assertNoException();
    }
}
