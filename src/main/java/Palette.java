// The colour object attached to a text font. It holds one 0xRRGGBB colour that the font
// reads each time it draws, so a setColor just before a draw colours that draw.
public class Palette {
    // Current text colour, 0xRRGGBB
    int color = 0xFFFFFF;

    public Palette() {
    }

    /**
     * No palette file exists, so the palette stays as it is. The path may be empty.
     */
    public void load(String path) {
    }

    public void setColor(int rgb) {
        // There is no range check. The colour is used as given on the font's next draw; Sprite
        // sets it and puts it back around its own text.
        color = rgb;
    }
}
