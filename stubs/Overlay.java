import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for a module GameCanvas.paint calls last, above every screen; the module is not part of
 * this program, so paint draws nothing.
 */
public final class Overlay {
    public static void paint(Graphics g) {
    }
}
