package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A bitmap font read from a resource, drawn pixel by pixel in the current colour of the Graphics.
 *
 * Resource format (all values unsigned bytes):
 * lineHeight, glyph height, first character code, glyph count, then for each glyph its advance
 * width w followed by height rows of (w + 7) / 8 bytes, the leftmost pixel in the high bit.
 */
public final class BitmapFont {

    /**
     * Height of a text line of the loaded font, in pixels.
     */
    public static int lineHeight;

    private static BitmapFont instance;

    private final String resource;
    private final int height;
    private final int first;
    private final int[] widths;
    private final byte[][] glyphs;

    private BitmapFont(String resource, int height, int first, int[] widths, byte[][] glyphs) {
        this.resource = resource;
        this.height = height;
        this.first = first;
        this.widths = widths;
        this.glyphs = glyphs;
    }

    /**
     * Loads the font resource and makes it the current instance. A resource already loaded is not
     * read again.
     *
     * @throws IOException if the resource is missing or cut short
     */
    public static void load(String name) throws IOException {
        if (instance != null && instance.resource.equals(name)) {
            return;
        }
        InputStream in = BitmapFont.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("Font resource not found: " + name);
        }
        DataInputStream data = new DataInputStream(in);
        try {
            int line = data.readUnsignedByte();
            int height = data.readUnsignedByte();
            int first = data.readUnsignedByte();
            int count = data.readUnsignedByte();
            int[] widths = new int[count];
            byte[][] glyphs = new byte[count][];
            for (int i = 0; i < count; i++) {
                widths[i] = data.readUnsignedByte();
                glyphs[i] = new byte[((widths[i] + 7) / 8) * height];
                data.readFully(glyphs[i]);
            }
            instance = new BitmapFont(name, height, first, widths, glyphs);
            lineHeight = line;
        } finally {
            data.close();
        }
    }

    /**
     * The font loaded last, or null if none has been loaded.
     */
    public static BitmapFont getInstance() {
        return instance;
    }

    /**
     * Draws text with its top left corner at (x, y). Characters the font lacks take the width of a
     * space and draw nothing.
     */
    public void drawText(Graphics g, String text, int x, int y) {
        for (int i = 0; i < text.length(); i++) {
            int c = text.charAt(i) - first;
            if (c < 0 || c >= widths.length) {
                c = ' ' - first;
                if (c >= 0 && c < widths.length) {
                    x += widths[c];
                }
                continue;
            }
            int w = widths[c];
            int rowBytes = (w + 7) / 8;
            byte[] bits = glyphs[c];
            for (int row = 0; row < height; row++) {
                int start = -1;
                for (int col = 0; col <= w; col++) {
                    boolean on = col < w && (bits[row * rowBytes + col / 8] & (0x80 >> (col % 8))) != 0;
                    if (on && start < 0) {
                        start = col;
                    } else if (!on && start >= 0) {
                        // One rectangle per run of set pixels
                        g.fillRect(x + start, y + row, col - start, 1);
                        start = -1;
                    }
                }
            }
            x += w;
        }
    }
}
