import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job: progress is kept in the record store; after the game is quit and started again, Play continues it. */
public class ContinueTest {
    @Test
    public void playContinuesTheSavedProgressAfterARestart() throws IOException {
        // The record stores go to files under user.home/.microemulator, here a fresh folder.
        File home = Files.createTempDirectory("home").toFile();
        // This is set before the emulator starts, so the record store is written to this fresh
        // folder.
        System.setProperty("user.home", home.getPath());
        Phone.toMainMenu("file");
        Phone.choose(2);
        NewGameTest.toLevelIntro();
        // FIRE is pressed until substate 45 is left.
        Phone.pressUntil(Phone.FIRE, () -> Phone.subState() != 45);
        NewGameTest.skipTutorial();
        NewGameTest.winLevel();
        NewGameTest.toLevelIntro();
        assertEquals(1, Phone.num("level"));

        ClassLoader first = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // Quit from the pause menu: Exit, Yes.
        Phone.pressUntil(Phone.FIRE, () -> Phone.subState() != 45);
        // SOFT_LEFT opens the pause menu (state 5).
        Phone.pressUntil(Phone.SOFT_LEFT, () -> Phone.state() == 5);
        Phone.choose(8);
        Phone.waitFor("the exit question", () -> Phone.menu() == Phone.get("menuExit"), 3000);
        Phone.choose(39);
        // The game has ended once the current MIDlet is no longer GloftDIT2.
        Phone.waitFor("the game to end", () -> !"GloftDIT2".equals(MIDletBridge.getCurrentMIDlet().getClass().getName()), 5000);

        // Started again (a new class loader: nothing is kept but the record store), Play goes on at level 2.
        Phone.toMainMenu("file");
        assertNotSame(first, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        // Level 0 shows as cleared, and it can only have come from the record store.
        assertEquals(1, ((byte[]) Phone.get("levelCleared"))[0]);
        Phone.choose(1);
        NewGameTest.toLevelIntro();
        // Level 1 is the second level: play goes on after the won first one.
        assertEquals(1, Phone.num("level"));
        Phone.assertNoException();
        try (Stream<Path> files = Files.walk(home.toPath())) {
            // Reverse order deletes files before their folders.
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }
}
