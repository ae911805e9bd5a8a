import javax.microedition.lcdui.Graphics;

// A sprite sheet and a text font in one class. A sheet holds palettes, modules (rectangles),
// frames (modules placed around an origin) and animations (frames with tick counts); with no
// art, every module is drawn as a plain rectangle filled with its palette's colour. Text is
// drawn with MIDP's small system font in the colour of the attached Palette, read at draw time.
public class Font {
    // MIDP's own font, used for all text
    private static final javax.microedition.lcdui.Font systemFont = javax.microedition.lcdui.Font.getFont(
            javax.microedition.lcdui.Font.FACE_SYSTEM, javax.microedition.lcdui.Font.STYLE_PLAIN,
            javax.microedition.lcdui.Font.SIZE_SMALL);

    // The one shared wrap table: [0] = line count, then per line j [2j+1] = index in the text
    // where the next line starts and [2j+2] = pixel width of line j. 100 entries hold 49 lines.
    public static short[] lineSizes = new short[100];
    // Pixel height of one text line
    public static int lineH = systemFont.getHeight();
    // Width of the widest line of the last measured text
    public static int textWidth;

    // Number of palettes of the sheet
    public int paletteCount;
    // Current palette (sheets) or style index (fonts)
    public int palette;
    // Per frame its modules as (module, dx, dy) triples
    public int[][] frames;
    // Extra pixels between text lines
    public int lineSpacing;
    // Pixel height of one text line of this font
    public int height = lineH;

    // Fill colour of each palette, 0xRRGGBB
    private int[] paletteColors;
    private int[] moduleWidths;
    private int[] moduleHeights;
    // Per animation its (frame, ticks) pairs
    private int[][] anims;
    // True while no sheet data is loaded: the default sheet draws nothing
    private boolean empty;
    // Colour object for text
    Palette attached;

    /**
     * A new Font holds the invisible default sheet until load succeeds.
     */
    public Font() {
        setDefault();
    }

    // The default sheet: 1 palette, 1 module 8x8 centred on the origin in 1 frame, 1 animation of
    // that frame for 1 tick. It is kept invisible.
    private void setDefault() {
        paletteCount = 1;
        paletteColors = new int[]{0xFFFFFF};
        moduleWidths = new int[]{8};
        moduleHeights = new int[]{8};
        frames = new int[][]{{0, -4, -4}};
        anims = new int[][]{{0, 1}};
        empty = true;
    }

    /**
     * Parses a sheet (little-endian):
     * u8 paletteCount P (>= 1), P x u32 0xRRGGBB;
     * u16 moduleCount M, M x (u8 w, u8 h);
     * u16 frameCount F, F x {u8 n, n x (u16 module, s8 dx, s8 dy)};
     * u16 animCount A, A x {u8 n, n x (u16 frame, u8 ticks)}.
     * Null, empty or short data leaves the default sheet.
     */
    public void load(byte[] data, int offset) {
        // Resetting first means an early return leaves the default sheet, not the previous one.
        setDefault();
        if (data == null) {
            return;
        }
        try {
            int p = offset;
            int count = data[p++] & 0xFF;
            // Zero palettes would make the clamp in currentColor index -1.
            if (count < 1) {
                return;
            }
            int[] colors = new int[count];
            for (int i = 0; i < count; i++) {
                // Only the low three bytes are read and the fourth is skipped. Bytes 33 22 11 FF
                // give 0x112233.
                colors[i] = ((data[p] & 0xFF) | (data[p + 1] & 0xFF) << 8 | (data[p + 2] & 0xFF) << 16) & 0xFFFFFF;
                p += 4;
            }
            count = readU16(data, p);
            p += 2;
            int[] widths = new int[count];
            int[] heights = new int[count];
            for (int i = 0; i < count; i++) {
                widths[i] = data[p++] & 0xFF;
                heights[i] = data[p++] & 0xFF;
            }
            count = readU16(data, p);
            p += 2;
            int[][] frameList = new int[count][];
            for (int i = 0; i < count; i++) {
                // A frame holds at most 255 modules, and an animation at most 255 steps.
                int n = data[p++] & 0xFF;
                frameList[i] = new int[n * 3];
                for (int j = 0; j < n; j++) {
                    frameList[i][j * 3] = readU16(data, p);
                    // dx and dy are signed bytes, -128..127, so they are not masked.
                    frameList[i][j * 3 + 1] = data[p + 2];
                    frameList[i][j * 3 + 2] = data[p + 3];
                    p += 4;
                }
            }
            count = readU16(data, p);
            p += 2;
            int[][] animList = new int[count][];
            for (int i = 0; i < count; i++) {
                int n = data[p++] & 0xFF;
                animList[i] = new int[n * 2];
                for (int j = 0; j < n; j++) {
                    animList[i][j * 2] = readU16(data, p);
                    animList[i][j * 2 + 1] = data[p + 2] & 0xFF;
                    p += 3;
                }
            }
            paletteCount = colors.length;
            paletteColors = colors;
            moduleWidths = widths;
            moduleHeights = heights;
            frames = frameList;
            anims = animList;
            empty = false;
        } catch (ArrayIndexOutOfBoundsException e) {
            setDefault();
        }
    }

    private static int readU16(byte[] data, int p) {
        // Little-endian, 0..65535. Bytes 0x34 0x12 give 0x1234.
        return (data[p] & 0xFF) | (data[p + 1] & 0xFF) << 8;
    }

    /**
     * Loads from two entries; the placeholder format needs only the first.
     */
    public void loadCombined(byte[] firstData, int firstOffset, byte[] secondData, int secondOffset, int n) {
        // secondData, secondOffset and n are not read.
        load(firstData, firstOffset);
    }

    // Rectangles need no cached images, so the cache calls do nothing and the data is kept.
    public void buildCache(int palette, int firstModule, int lastModule, int flags) {
    }

    public void releaseCache(int palette) {
    }

    public void releaseData() {
    }

    public void unload() {
        // Unloading returns to the invisible default sheet.
        setDefault();
    }

    public void attachPalette(Palette p) {
        attached = p;
    }

    public void setPalette(int p) {
        palette = p;
    }

    // Fill colour of the current palette, clamped to the palettes the sheet has
    private int currentColor() {
        // Out-of-range indices clamp. Palette 5 on a 3-palette sheet uses palette 2, and -1 uses
        // 0.
        int p = palette < 0 ? 0 : palette >= paletteCount ? paletteCount - 1 : palette;
        return paletteColors[p];
    }

    private void fillModule(Graphics g, int module, int x, int y) {
        // Module indices outside the sheet are skipped without drawing.
        if (module >= 0 && module < moduleWidths.length) {
            g.fillRect(x, y, moduleWidths[module], moduleHeights[module]);
        }
    }

    /**
     * Draws the frame with its origin at (x, y). Unknown frames draw nothing.
     */
    public void paintFrame(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
        if (empty || frame < 0 || frame >= frames.length) {
            return;
        }
        int oldColor = g.getColor();
        g.setColor(currentColor());
        int[] f = frames[frame];
        // The i + 2 bound skips a trailing partial triple, since frames is public and may be set
        // directly.
        for (int i = 0; i + 2 < f.length; i += 3) {
            fillModule(g, f[i], x + f[i + 1], y + f[i + 2]);
        }
        // The caller's colour is restored, so drawing leaves Graphics as it was.
        g.setColor(oldColor);
    }

    /**
     * Draws the module with its top-left corner at (x, y).
     */
    public void paintModule(Graphics g, int module, int x, int y, int flags) {
        if (empty) {
            return;
        }
        int oldColor = g.getColor();
        g.setColor(currentColor());
        fillModule(g, module, x, y);
        g.setColor(oldColor);
    }

    // Frame shown at step frame of the animation, or -1 if there is none
    int frameOf(int anim, int frame) {
        // -1 is an unknown frame to paintFrame, so a bad anim or step draws nothing.
        if (anim < 0 || anim >= anims.length || frame < 0 || frame * 2 >= anims[anim].length) {
            return -1;
        }
        return anims[anim][frame * 2];
    }

    public void paintAnimFrame(Graphics g, int anim, int frame, int x, int y, int flags, int hx, int hy) {
        paintFrame(g, frameOf(anim, frame), x, y, flags, hx, hy);
    }

    // Number of steps in the animation, at least 1
    public int animFrameCount(int anim) {
        // Never 0, so callers can divide or take a remainder by it.
        if (anim < 0 || anim >= anims.length || anims[anim].length < 2) {
            return 1;
        }
        return anims[anim].length / 2;
    }

    // Ticks that step frame of the animation lasts, at least 1
    public int getTicks(int anim, int frame) {
        // A tick count of 0 in the data is reported as 1.
        if (anim < 0 || anim >= anims.length || frame < 0 || frame * 2 + 1 >= anims[anim].length
                || anims[anim][frame * 2 + 1] < 1) {
            return 1;
        }
        return anims[anim][frame * 2 + 1];
    }

    /**
     * Fills rect with left, top, right, bottom of the frame drawn at (x, y), in 1/256 px. A frame
     * that is unknown or has no modules gives an empty rectangle.
     */
    public void getFrameRect(int[] rect, int frame, int x, int y, int flags, int hx, int hy) {
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        // Unlike paintFrame this ignores empty, so the default sheet reports its 8x8 module as
        // -4..4.
        if (frame >= 0 && frame < frames.length) {
            int[] f = frames[frame];
            boolean first = true;
            for (int i = 0; i + 2 < f.length; i += 3) {
                int m = f[i];
                if (m < 0 || m >= moduleWidths.length) {
                    continue;
                }
                int l = f[i + 1];
                int t = f[i + 2];
                int r = l + moduleWidths[m];
                int b = t + moduleHeights[m];
                // The first flag lets the first module set every edge. Without it, a frame lying
                // wholly right of the origin would keep left at 0.
                if (first || l < left) {
                    left = l;
                }
                if (first || t < top) {
                    top = t;
                }
                if (first || r > right) {
                    right = r;
                }
                if (first || b > bottom) {
                    bottom = b;
                }
                first = false;
            }
        }
        // Shifting by 8 gives 1/256 px. For x = 10 and left = -4, rect[0] = 6 << 8 = 1536.
        rect[0] = (x + left) << 8;
        rect[1] = (y + top) << 8;
        rect[2] = (x + right) << 8;
        rect[3] = (y + bottom) << 8;
    }

    /**
     * Counts the lines of s between start and end split at sep (separators + 1) and stores the
     * separator positions into breaks as far as it has room.
     */
    public static int countLines(String s, int start, int end, char sep, int[] breaks) {
        int n = 0;
        for (int i = start; i < end && i < s.length(); i++) {
            if (s.charAt(i) == sep) {
                // Separators past the room in breaks are still counted.
                if (breaks != null && n < breaks.length) {
                    breaks[n] = i;
                }
                n++;
            }
        }
        return n + 1;
    }

    // The characters of text between start and end that are drawn: '\n' is dropped, and the
    // control bytes 1 and 2 are dropped with the character that follows each.
    private static String visible(String text, int start, int end) {
        if (end > text.length()) {
            end = text.length();
        }
        StringBuffer sb = new StringBuffer();
        for (int i = start < 0 ? 0 : start; i < end; i++) {
            char c = text.charAt(i);
            if (c == 1 || c == 2) {
                // If the control byte is the last character, the skip runs past end and the loop
                // stops.
                i++;
            } else if (c != '\n') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Breaks text into lines no wider than maxWidth, at spaces where it can and at '\n' always.
     * Fills and returns the static lineSizes (at most 49 lines).
     */
    public short[] wrapText(String text, int maxWidth) {
        // Null text counts as empty and gives one line ending at 0 with width 0.
        int len = text == null ? 0 : text.length();
        int maxLines = (lineSizes.length - 1) / 2;
        int n = 0;
        int pos = 0;
        boolean more = true;
        // Text needing more than 49 lines is cut off, and the last stored start stays below len.
        while (more && n < maxLines) {
            int width = 0;
            int next = -1;
            int space = -1;
            int spaceWidth = 0;
            int i = pos;
            more = false;
            while (i < len) {
                char c = text.charAt(i);
                if (c == '\n') {
                    // A trailing '\n' leaves more set, so the next pass stores an empty last line
                    // of width 0.
                    next = i + 1;
                    more = true;
                    break;
                }
                if (c == 1 || c == 2) {
                    // A control byte and the character after it take no width, which matches what
                    // visible() drops when drawing. Overshooting len just ends the loop.
                    i += 2;
                    continue;
                }
                int w = systemFont.charWidth(c);
                // The i > pos test puts at least one character on every line, even one wider than
                // maxWidth, so each pass advances pos and the loop ends.
                if (width + w > maxWidth && i > pos) {
                    if (space >= 0) {
                        // Breaking at the last space drops that space from both lines. With "ab
                        // cd" and width 20 px at "c", the line is "ab" with the width before the
                        // space, and the next starts at "c".
                        next = space + 1;
                        width = spaceWidth;
                    } else {
                        next = i;
                    }
                    more = true;
                    break;
                }
                if (c == ' ') {
                    space = i;
                    spaceWidth = width;
                }
                width += w;
                i++;
            }
            if (next < 0) {
                next = len;
            }
            lineSizes[2 * n + 1] = (short) next;
            lineSizes[2 * n + 2] = (short) width;
            n++;
            pos = next;
        }
        lineSizes[0] = (short) n;
        // This is the shared static table, so the next wrapText call on any Font overwrites it.
        return lineSizes;
    }

    // Top of a block of the given height placed at y by the anchor
    private static int blockTop(int y, int blockHeight, int anchor) {
        if ((anchor & Graphics.BOTTOM) != 0) {
            return y - blockHeight;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            // Odd heights round down. A 25 px block at y = 100 starts at 88.
            return y - (blockHeight >> 1);
        }
        return y;
    }

    // Left edge of a line of the given width placed at x by the anchor
    private static int lineLeft(int x, int width, int anchor) {
        if ((anchor & Graphics.RIGHT) != 0) {
            return x - width;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - (width >> 1);
        }
        return x;
    }

    private int textColor() {
        // With no Palette attached, text is white.
        return attached != null ? attached.color : 0xFFFFFF;
    }

    public void drawWrapped(Graphics g, String text, short[] lines, int x, int y, int firstLine, int lineCount,
            int anchor) {
        drawWrapped(g, text, lines, x, y, firstLine, lineCount, anchor, Integer.MAX_VALUE);
    }

    /**
     * Draws lines firstLine.. of a wrap table (lineCount -1 = all) as one block placed by the
     * anchor, each line aligned by its own width. Only characters whose index in text is below
     * charLimit are drawn.
     */
    public void drawWrapped(Graphics g, String text, short[] lines, int x, int y, int firstLine, int lineCount,
            int anchor, int charLimit) {
        if (text == null || lines == null || lines.length == 0) {
            return;
        }
        int n = lines[0];
        // lines[0] is clamped to what the table can hold.
        if (n > (lines.length - 1) / 2) {
            n = (lines.length - 1) / 2;
        }
        if (firstLine < 0) {
            firstLine = 0;
        }
        int last = lineCount < 0 || firstLine + lineCount > n ? n : firstLine + lineCount;
        int count = last - firstLine;
        if (count <= 0) {
            return;
        }
        // Spacing goes between lines only. For 3 lines, lineH 12 and spacing 2, the height is 3*12
        // + 2*2 = 40.
        int top = blockTop(y, count * lineH + (count - 1) * lineSpacing, anchor);
        int oldColor = g.getColor();
        javax.microedition.lcdui.Font oldFont = g.getFont();
        g.setColor(textColor());
        g.setFont(systemFont);
        for (int j = firstLine; j < last; j++) {
            // Line j starts where line j-1 ends, stored at lines[2j-1].
            int start = j == 0 ? 0 : lines[2 * j - 1];
            int end = lines[2 * j + 1];
            // A line past charLimit is cut there. A line starting past it draws empty but still
            // takes its height.
            if (end > charLimit) {
                end = charLimit;
            }
            // Alignment uses the full wrapped width, so a partly drawn line stays where the whole
            // line will be.
            g.drawString(visible(text, start, end), lineLeft(x, lines[2 * j + 2], anchor), top, Graphics.TOP | Graphics.LEFT);
            top += lineH + lineSpacing;
        }
        g.setColor(oldColor);
        g.setFont(oldFont);
    }

    /**
     * Draws s placed by the anchor; each '\n' starts a new line.
     */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (s == null) {
            return;
        }
        // Lines are counted before drawing, so the anchor can place the whole block.
        int count = countLines(s, 0, s.length(), '\n', null);
        int top = blockTop(y, count * lineH + (count - 1) * lineSpacing, anchor);
        int oldColor = g.getColor();
        javax.microedition.lcdui.Font oldFont = g.getFont();
        g.setColor(textColor());
        g.setFont(systemFont);
        int start = 0;
        // Using <= makes a trailing '\n' draw an empty last line, matching countLines.
        while (start <= s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            String line = visible(s, start, end);
            g.drawString(line, lineLeft(x, systemFont.stringWidth(line), anchor), top, Graphics.TOP | Graphics.LEFT);
            top += lineH + lineSpacing;
            // After the last line start exceeds the length, which ends the loop.
            start = end + 1;
        }
        g.setColor(oldColor);
        g.setFont(oldFont);
    }

    /**
     * Draws a '\n'-separated block as a whole, without wrapping.
     */
    public void drawLines(Graphics g, String s, int x, int y, int anchor) {
        drawString(g, s, x, y, anchor);
    }

    /**
     * Sets textWidth to the pixel width of the widest line of s.
     */
    public void measure(String s) {
        textWidth = 0;
        if (s == null) {
            return;
        }
        int start = 0;
        // Same line walk as drawString, so the widths match what it draws.
        while (start <= s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            int w = systemFont.stringWidth(visible(s, start, end));
            if (w > textWidth) {
                textWidth = w;
            }
            start = end + 1;
        }
    }
}
