import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the maker's promotion ("more games") module, which is not part of this program.
 * GameCanvas calls it ObjSplash, ScreenRenderer calls it Store. It shows one plain screen while
 * GameCanvas.state is 10 and hands back to the menu on select or a soft key.
 */
public final class ObjSplash {
    public static Canvas canvas;

    public static void init(Object source, Canvas target, int w, int h) {
        canvas = target;
    }

    public static boolean isAvailable() {
        return true;
    }

    public static void open(String target, int mode) {
    }

    public static void openCatalog() {
    }

    public static void paint(Graphics g) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);
        g.setColor(0xffffff);
        g.drawString("Stand-in screen", w / 2, h / 2, Graphics.HCENTER | Graphics.BASELINE);
    }

    /**
     * 25 is select or the left soft key, 26 the right soft key.
     */
    public static boolean handleResult(int key) {
        return key == 25 || key == 26;
    }
}
