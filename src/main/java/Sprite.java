import javax.microedition.lcdui.Graphics;

// An effect object: an animation of a sheet played at a position (type 1 and the sheet-only
// form), a sparkle that loops for a number of ticks, or a number or text drawn with a font
// (type 2 stays in place, type 4 travels to a target). Positions are in 1/256 px.
public class Sprite {
    // Sort key in the effect list
    public int priority;
    // 0 = finished, 1 = waiting for delay, 2 = running
    public int state;
    // Set while GameLogic counts this effect as tracked
    public boolean tracked;
    // Ticks before the effect starts and shows
    public int delay;
    public int x;
    public int y;

    private int type;
    private Font sheet;
    private int anim;
    // Step in the animation and ticks spent on it
    private int frame;
    private int tick;
    // Sheet palette for the animation, -1 = the sheet's own
    private int sheetPalette = -1;
    // Ticks to live, 0 = until the animation has played once
    private int lifetime;
    private int age;
    // Text of type 2 and 4, with the font palette and colour taken at construction
    private String text;
    private int fontPalette;
    private int textColor;
    // Type 4: pixels still to travel, 1/256 px
    private int moveX;
    private int moveY;

    /**
     * Main form; x, y in pixels, owner unused. Type 1 plays animation params[0] once, in sheet
     * palette params[1] if given. Type 2 shows the number params[0], or text id params[0] when
     * params[2] is 1, for 20 ticks. Type 4 shows the number params[0] travelling to
     * (params[3], params[4]) in params[2] ticks.
     */
    public Sprite(int type, int[] params, Font sheet, int x, int y, Object owner) {
        this.type = type;
        this.sheet = sheet;
        // Pixels become 1/256 px: x = 10 is stored as 2560.
        this.x = x << 8;
        this.y = y << 8;
        state = 1;
        if (type == 2 || type == 4) {
            if (type == 2 && params.length > 2 && params[2] == 1) {
                text = Screens.getString(params[0]);
            } else {
                text = Integer.toString(params[0]);
            }
            if (sheet != null) {
                fontPalette = sheet.palette;
                // The colour and palette are taken now, so later changes to the shared font do not
                // change this text.
                textColor = sheet.attached != null ? sheet.attached.color : 0xFFFFFF;
            }
            lifetime = 20;
            if (type == 4 && params.length > 4) {
                // At least 1, so update sees lifetime > 0 and the text ends. Text never ends by
                // itself, since advance returns true for it.
                lifetime = params[2] < 1 ? 1 : params[2];
                // This is the distance to the target in 1/256 px. From x 10 to 20 it is 2560.
                moveX = (params[3] << 8) - this.x;
                moveY = (params[4] << 8) - this.y;
            }
        } else {
            anim = params.length > 0 ? params[0] : 0;
            if (params.length > 1) {
                sheetPalette = params[1];
            }
        }
    }

    /**
     * Lightning segment; order is the segment rank, the caller sets delay.
     */
    public Sprite(int type, int[] params, int order, Font sheet, int x, int y) {
        this(type, params, sheet, x, y, null);
    }

    /**
     * Burst; a and b are unused.
     */
    public Sprite(int type, Font sheet, int[] params, int x, int y, int a, int b) {
        this(type, params, sheet, x, y, null);
    }

    /**
     * Plays animation 0 of the sheet (see setAnim) at x, y in pixels.
     */
    public Sprite(Font sheet, int x, int y, Object owner) {
        this(1, new int[]{0}, sheet, x, y, null);
    }

    /**
     * Loops animation anim of the sheet at x, y in pixels for lifetime ticks; extra is unused.
     */
    public Sprite(int type, int lifetime, Font sheet, int anim, int x, int y, int extra) {
        this(type, new int[]{anim}, sheet, x, y, null);
        // lifetime > 0 makes update loop the animation and end only when the age reaches the
        // lifetime.
        this.lifetime = lifetime < 1 ? 1 : lifetime;
    }

    public static int toPixels(int v) {
        // An arithmetic shift rounds down: 2560 gives 10, -1 gives -1.
        return v >> 8;
    }

    public boolean isFinished() {
        return state == 0;
    }

    public void setAnim(int anim) {
        this.anim = anim;
        // A restart also revives a finished effect (state 1), but it keeps any delay left.
        frame = 0;
        tick = 0;
        age = 0;
        state = 1;
    }

    private boolean isText() {
        return type == 2 || type == 4;
    }

    /**
     * Left, top, right, bottom of the current frame in 1/256 px, relative to the position.
     */
    public int[] getBounds() {
        int[] rect = new int[4];
        if (sheet != null && !isText()) {
            sheet.getFrameRect(rect, sheet.frameOf(anim, frame), 0, 0, 0, 0, 0);
        }
        return rect;
    }

    public void paint(Graphics g) {
        // While the delay runs, the effect is not drawn.
        if (state == 0 || delay > 0 || sheet == null) {
            return;
        }
        // The sheet is shared, so its palette is put back after every draw.
        int oldPalette = sheet.palette;
        if (isText()) {
            int oldColor = 0;
            if (sheet.attached != null) {
                oldColor = sheet.attached.color;
                sheet.attached.setColor(textColor);
            }
            sheet.setPalette(fontPalette);
            sheet.drawString(g, text, x >> 8, y >> 8, Graphics.HCENTER | Graphics.VCENTER);
            if (sheet.attached != null) {
                sheet.attached.setColor(oldColor);
            }
        } else {
            if (sheetPalette >= 0) {
                sheet.setPalette(sheetPalette);
            }
            sheet.paintAnimFrame(g, anim, frame, x >> 8, y >> 8, 0, 0, 0);
        }
        sheet.setPalette(oldPalette);
    }

    // Advances one tick. Returns false when a non-looping animation has passed its last frame.
    private boolean advance(boolean loop) {
        if (delay > 0) {
            delay--;
            return true;
        }
        state = 2;
        age++;
        if (isText()) {
            int left = lifetime - age + 1;
            if (type == 4 && left > 0) {
                // Each tick moves the distance left divided by the ticks left, so rounding is
                // caught up and the last tick lands on the target. For 2560 over 3 ticks the steps
                // are 853, 853, 854.
                int dx = moveX / left;
                int dy = moveY / left;
                x += dx;
                y += dy;
                moveX -= dx;
                moveY -= dy;
            }
            return true;
        }
        if (sheet == null) {
            // With no sheet, a looping effect goes on and a one-shot ends at once.
            return loop;
        }
        tick++;
        if (tick >= sheet.getTicks(anim, frame)) {
            tick = 0;
            frame++;
            if (frame >= sheet.animFrameCount(anim)) {
                if (!loop) {
                    // The frame steps back, so paint and getBounds still use the last valid frame.
                    frame--;
                    return false;
                }
                frame = 0;
            }
        }
        return true;
    }

    /**
     * Advances one tick and plays once: the effect ends (state 0) after its last frame or when
     * its lifetime is over.
     */
    public void update() {
        if (state == 0) {
            return;
        }
        // A lifetime of 0 plays the animation once; any other lifetime loops it until the age runs
        // out.
        boolean going = advance(lifetime > 0);
        if (!going || lifetime > 0 && age >= lifetime) {
            state = 0;
        }
    }

    /**
     * Advances one tick, looping the animation; the effect does not end.
     */
    public void step() {
        // This ignores the lifetime and never sets state 0.
        advance(true);
    }
}
