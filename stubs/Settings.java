/**
 * Stand-in for a module ScreenRenderer calls before it opens the help menu; the module is not part
 * of this program and nothing it would load is read back, so load does nothing.
 */
public final class Settings {
    public static void load() {
    }
}
