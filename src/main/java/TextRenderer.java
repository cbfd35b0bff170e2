/*
 * Draws text and zero-padded numbers by copying cells from a single-row font strip, with one glyph
 * for each code from ASCII 32 upward. The constructor must run before any static draw call,
 * because it loads the strip and sets the glyph size that the draw methods use.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TextRenderer {
    private static Image fontImage;
    protected static int glyphHeight;
    protected static int glyphWidth;

    protected TextRenderer() {
        // the font strip holds 101 glyphs starting at ASCII 32
        fontImage = GameUtils.loadImage("/fonts.png");
        glyphWidth = fontImage.getWidth() / 101;
        glyphHeight = fontImage.getHeight();
    }

    protected static void drawGlyph(final Graphics graphics, final int ch, final int x, final int y) {
        // For example 'A' (65) is glyph column 33.
        graphics.drawRegion(fontImage, (ch - 32) * TextRenderer.glyphWidth, 0, TextRenderer.glyphWidth, TextRenderer.glyphHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    protected static void drawGlyphs(final Graphics graphics, final byte[] chars, final int x, final int y) {
        int penX = x;
        for (byte i = 0; i < chars.length; ++i) {
            TextRenderer.drawGlyph(graphics, chars[i], penX, y);
            // The advance is fixed, so each glyph moves the pen right by glyphWidth.
            penX += TextRenderer.glyphWidth;
        }
    }

    /**
     * Always draws exactly digits glyphs, padding with leading zeros. For example, value 42 with 4
     * digits starts at divisor 1000 and draws 0, 0, 4, 2.
     */
    protected static void drawNumber(final Graphics graphics, int value, final int digits, final int x, final int y) {
        int divisor = 1;
        for (int i = 1; i < digits; ++i) {
            divisor *= 10;
        }
        int penX = x;
        for (byte digit = 0; digit < digits; ++digit) {
            drawGlyph(graphics, 48 + value / divisor, penX, y);
            penX += TextRenderer.glyphWidth;
            value -= divisor * (value / divisor);
            divisor /= 10;
        }
    }
}
