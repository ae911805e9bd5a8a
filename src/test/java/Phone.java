import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: starts the game in MicroEmulator's headless host, as the JAD does (MIDlet class
 * loader, resources from target/classes), presses keys and reads the game's static fields. The
 * game's classes are those of the MIDlet class loader, so they are reached by reflection.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static ClassLoader loader;
    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
    private static boolean capturing;

    private Phone() {
    }

    /** Starts the MIDlet (record stores in memory unless rms is "file") and waits for the canvas. */
    static void boot(String rms) {
        // The tee is installed once; a second one on a later boot would record every byte twice.
        if (!capturing) {
            captureOutput();
            capturing = true;
        }
        // The screen is 128 x 160. The JAD and the MIDlet class come from system properties.
        org.microemu.app.Headless.main(new String[] {"--rms", rms, "--appclasspath", "target/classes",
                "--resizableDevice", "128", "160", "--propertiesjad", System.getProperty("midlet.descriptor"),
                System.getProperty("midlet.class")});
        // The game's classes are resolved through the loader that loaded the MIDlet.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitFor("the canvas", () -> get("GameCanvas", "instance") != null, 10000);
    }

    /** Boots and answers the sound question and the title screen, ending on the main menu. */
    static void toMainMenu() {
        toMainMenu("memory");
    }

    static void toMainMenu(String rms) {
        boot(rms);
        waitFor("the sound question", () -> state() == 2, 20000);
        press(FIRE);
        // The title screen is the menu whose first entry is text id 71; more than five entries
        // marks the main menu.
        waitFor("the title screen", () -> menu() != null && menu()[0] == 71, 10000);
        press(FIRE);
        waitFor("the main menu", () -> menu() != null && menu().length > 5, 10000);
    }

    static Class<?> type(String name) {
        try {
            // Initialize true runs the class's static initializer before its fields are read.
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(String cls, String name) throws NoSuchFieldException {
        Field f = type(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) {
        try {
            // A null receiver means only static fields can be read or set.
            return field(cls, name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object get(String name) {
        return get("GameCanvas", name);
    }

    static int num(String name) {
        // Any numeric field is accepted, whether byte, short or int.
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) {
        try {
            field("GameCanvas", name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a static method of the game by name and argument count. */
    static Object call(String cls, String name, Object... args) {
        // Methods are matched only by name and argument count. When arguments do not fit one
        // overload, the next one is tried.
        for (Method m : type(cls).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                // A method handle, not Method.invoke: after some calls reflection generates an
                // accessor class that the MIDlet class loader refuses.
                try {
                    m.setAccessible(true);
                    return java.lang.invoke.MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
                } catch (ClassCastException | WrongMethodTypeException e) {
                    continue;
                } catch (RuntimeException | Error e) {
                    // The game's own runtime exceptions and errors pass through unchanged.
                    throw e;
                } catch (Throwable e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(cls + "." + name);
    }

    static int state() {
        return num("state");
    }

    static int subState() {
        return num("gameSubState");
    }

    static int[] menu() {
        return (int[]) get("currentMenu");
    }

    /** The text id of the highlighted menu entry. */
    static int selected() {
        // menuSelection indexes currentMenu, so the result is a text id, not a position.
        return menu()[num("menuSelection")];
    }

    static void press(int keyCode) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        // The hold and the pause after it let the game's ticks see the press and the release
        // apart.
        sleep(150);
        display.keyReleased(keyCode);
        sleep(250);
    }

    /** Moves the menu cursor down to the entry with the text id and selects it. */
    static void choose(int textId) {
        // Gives up after 20 presses down.
        for (int i = 0; i < 20 && selected() != textId; i++) {
            press(DOWN);
        }
        if (selected() != textId) {
            throw new AssertionError("no menu entry " + textId + " in " + java.util.Arrays.toString(menu()));
        }
        press(FIRE);
    }

    /** Lets the game run some frames with input unlocked (a long loading frame locks it briefly). */
    static void settle() {
        int frame = num("frameCounter");
        // More than 8 frames must pass with inputLock at 0.
        waitFor("input", () -> num("frameCounter") > frame + 8 && num("inputLock") == 0, 5000);
    }

    /**
     * Presses the key again until the game shows it took it (a key can be swallowed, e.g. by the
     * pause overlay after a slow frame); the condition must change on the tick that takes the key.
     */
    static void pressUntil(int key, Condition taken) {
        // At most 5 presses, each given up to a second to show.
        for (int i = 0; i < 5 && !taken.holds(); i++) {
            press(key);
            long end = System.currentTimeMillis() + 1000;
            while (!taken.holds() && System.currentTimeMillis() < end) {
                sleep(20);
            }
        }
        if (!taken.holds()) {
            throw new AssertionError("key " + key + " not taken (state " + state() + ", sub-state " + subState() + ")");
        }
    }

    /** Keeps what the emulator and the game print, to look for exceptions (sound ones aside). */
    private static void captureOutput() {
        System.setOut(tee(System.out));
        System.setErr(tee(System.err));
    }

    private static PrintStream tee(final PrintStream stream) {
        // Every byte goes to both the console and the buffer. Autoflush keeps the console in step.
        return new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                stream.write(b);
                OUTPUT.write(b);
            }
        }, true);
    }

    /** Fails with the first exception printed since the boot, and the start of its stack trace. */
    static void assertNoException() {
        String log = OUTPUT.toString();
        // A line matches when it starts with "Exception in thread", or with a dotted lowercase
        // name ending in Exception or Error. Names under javax.sound are excluded.
        Matcher m = Pattern.compile("(?m)^(Exception in thread|(?!javax\\.sound)([a-z]\\w*\\.)+\\w*(Exception|Error)\\b)")
                .matcher(log);
        if (m.find()) {
            // The message shows up to 800 characters from the match.
            throw new AssertionError(log.substring(m.start(), Math.min(log.length(), m.start() + 800)));
        }
    }

    /** Moves the board cursor to the cell with the arrow keys. */
    static void moveCursorTo(int cell) {
        // The column is moved before the row, one press per step; the cursor is read again after
        // each press.
        while (num("cursorX") < cell % 8) {
            press(RIGHT);
        }
        while (num("cursorX") > cell % 8) {
            press(LEFT);
        }
        while (num("cursorY") < cell / 8) {
            press(DOWN);
        }
        while (num("cursorY") > cell / 8) {
            press(UP);
        }
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Polls every 20 ms. A timeout reports the state and the sub-state.
     */
    static void waitFor(String what, Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + state() + ", sub-state "
                        + subState() + ")");
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
