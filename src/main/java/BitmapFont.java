/*
 * Draws strings with a bitmap font: a character is found by binary search in the sorted chars
 * array, and the index it gets picks both its five descriptor bytes and its pixel run.
 * drawTextLimited first measures how many leading characters fit, then shifts x for the anchor,
 * then draws each glyph. Each glyph is an image that glyph() builds on first use and caches per
 * index. lineHeight is shared state that setCode overwrites, so a caller that reads it after
 * setCode gets the height for that text.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The bitmap font of the resource pack (block 111, parsed by GameClient.readFont). Glyph i has
 * five descriptor bytes at 5 * i (width, height, y offset, padding, advance) and width * height
 * pixel bytes at offsets[i], row by row, non-zero = ink. chars is sorted; a character the font
 * lacks is drawn as '?'.
 */
public final class BitmapFont {
    // Height of the last text given to setCode (at first: of the tallest glyph), also the line step.
    public int lineHeight;

    private final char[] chars;
    private final byte[] descriptors;
    private final int[] offsets;
    private final byte[] pixels;
    private final int color;
    private final int fullHeight;
    private final Image[] glyphs;

    // readFont passes (9, ..., -1, true, 0, colour): only the colour (the last value) is used.
    public BitmapFont(int id, char[] chars, byte[] descriptors, int[] offsets, byte[] pixels,
            int depth, boolean scale, int maxWidth, int rgb) {
        this.chars = chars;
        this.descriptors = descriptors;
        this.offsets = offsets;
        this.pixels = pixels;
        color = 0xFF000000 | rgb;
        glyphs = new Image[chars.length];
        // The tallest glyph's height plus its y offset becomes the starting line height; for
        // example, a glyph with height 9 and offset 2 gives 11.
        for (int i = chars.length; --i >= 0; ) {
            lineHeight = Math.max(lineHeight, descriptors[5 * i + 1] + descriptors[5 * i + 2]);
        }
        // This value is kept so that setCode can fall back to it for text that has no known
        // glyphs.
        fullHeight = lineHeight;
    }

    private int find(char c) {
        int low = 0;
        int high = chars.length - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            if (chars[mid] < c) {
                low = mid + 1;
            } else if (chars[mid] > c) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        // A missing character is retried as '?'. If '?' is missing too, the result is -1, and
        // callers treat that character as zero width and skip drawing it.
        return c == '?' ? -1 : find('?');
    }

    public int charWidth(char c) {
        int i = find(c);
        return i < 0 ? 0 : descriptors[5 * i + 4];
    }

    // Sets lineHeight to the height of text's tallest glyph (the font's for text without glyphs).
    public void setCode(String text) {
        int height = 0;
        for (int k = text.length(); --k >= 0; ) {
            int i = find(text.charAt(k));
            if (i >= 0) {
                height = Math.max(height, descriptors[5 * i + 1] + descriptors[5 * i + 2]);
            }
        }
        lineHeight = height > 0 ? height : fullHeight;
    }

    public void drawText(Graphics g, String text, int x, int y, int anchor) {
        drawTextLimited(g, text, x, y, anchor, Integer.MAX_VALUE);
    }

    // Draws the leading characters that fit in maxWidth. y is the top; anchor 1 (HCENTER) centres
    // on x, 8 (RIGHT) ends at x, anything else starts at x.
    public void drawTextLimited(Graphics g, String text, int x, int y, int anchor, int maxWidth) {
        int count = 0;
        int width = 0;
        // The next width is added before the test, so the first glyph that would pass maxWidth
        // stops the count; with widths 5, 5, 5 and maxWidth 12, two characters are drawn.
        while (count < text.length() && width + charWidth(text.charAt(count)) <= maxWidth) {
            width += charWidth(text.charAt(count++));
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            // Centring shifts x left by half the measured width, rounded down by the shift.
            x -= width >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        for (int k = 0; k < count; k++) {
            int i = find(text.charAt(k));
            if (i < 0) {
                continue;
            }
            Image glyph = glyph(i);
            if (glyph != null) {
                g.drawImage(glyph, x, y + descriptors[5 * i + 2], Graphics.TOP | Graphics.LEFT);
            }
            // x moves by the advance byte rather than the pixel width, so padding and spacing come
            // from the descriptor; a glyph without an image still advances.
            x += descriptors[5 * i + 4];
        }
    }

    // Glyph i as an image in the font's colour, made on first use.
    private Image glyph(int i) {
        int w = descriptors[5 * i];
        int h = descriptors[5 * i + 1];
        // A glyph with zero width or height gets no image and stays null, and drawTextLimited then
        // only advances past it.
        if (glyphs[i] == null && w > 0 && h > 0) {
            int[] argb = new int[w * h];
            // Zero pixels stay 0 in argb, which is fully transparent because createRGBImage is
            // given processAlpha true.
            for (int p = w * h; --p >= 0; ) {
                if (pixels[offsets[i] + p] != 0) {
                    argb[p] = color;
                }
            }
            glyphs[i] = Image.createRGBImage(argb, w, h, true);
        }
        return glyphs[i];
    }
}
