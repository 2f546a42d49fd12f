import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

/**
 * What reaches Graphics.drawRGB when TextRenderer draws a 3x2 glyph through the DirectGraphics
 * stand-in, for each flip and the rotation.
 */
public class GlyphDrawTest
{
    // 4444 ARGB palette entries and the ARGB each becomes (every 4-bit channel times 17)
    static final int[] PALETTE = {0xF800, 0xF080, 0xF008, 0xFF80, 0x8F0F, 0xF0F0};
    static final int A = 0xFF880000, B = 0xFF008800, C = 0xFF000088, D = 0xFFFF8800, E = 0x88FF00FF, F = 0xFF00FF00;

    /** Records the pixels of the one drawRGB call it gets, as a width x height grid. */
    static class CapturingGraphics extends Graphics
    {
        int calls, x, y, width, height;
        boolean alpha;
        int[] pixels;

        public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int width, int height, boolean alpha)
        {
            calls++;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.alpha = alpha;
            pixels = new int[width * height];
            for (int row = 0; row < height; row++)
                for (int col = 0; col < width; col++)
                    pixels[row * width + col] = rgb[offset + row * scan + col];
        }
    }

    TextRenderer sheet;
    static void u16(ByteArrayOutputStream out, int v)
    {
        out.write(v & 255);
        out.write(v >> 8 & 255);
    }

    /** One 3x2 glyph, A B C over D E F, in 4-bit indices (compression 5632), no cells or frames. */
    @Before
    public void buildSheet()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        u16(out, 0);            // unread header
        u16(out, 0);            // flags word, low half
        u16(out, 0);            // flags word, high half
        u16(out, 1);            // glyph count
        out.write(3);           // width
        out.write(2);           // height
        u16(out, 0);            // cells
        u16(out, 0);            // cell lists
        u16(out, 0);            // frames
        u16(out, 0);            // animations
        u16(out, 0x4444);       // palette format
        out.write(1);           // palettes
        out.write(PALETTE.length);
        for (int colour : PALETTE)
            u16(out, colour);
        u16(out, 5632);         // two 4-bit indices a byte, high nibble first
        u16(out, 3);            // glyph 0's byte count
        out.write(0x01);
        out.write(0x23);
        out.write(0x45);
        sheet = new TextRenderer();
        sheet.parseData(out.toByteArray(), 0);
    }

    private CapturingGraphics draw(int flag)
    {
        CapturingGraphics g = new CapturingGraphics();
        sheet.drawGlyphPixels(g, 0, 10, 20, flag);
        assertEquals(1, g.calls);
        assertEquals(10, g.x);
        assertEquals(20, g.y);
        assertTrue(g.alpha);
        return g;
    }

    private static void assertDrawn(CapturingGraphics g, int width, int height, int... expected)
    {
        assertEquals("width", width, g.width);
        assertEquals("height", height, g.height);
        assertArrayEquals(expected, g.pixels);
    }

    @Test
    public void flag0DrawsTheGlyphAsStoredWithEachChannelTimes17()
    {
        assertDrawn(draw(0), 3, 2, A, B, C, D, E, F);
    }

    @Test
    public void flag1MirrorsTheColumns()
    {
        assertDrawn(draw(1), 3, 2, C, B, A, F, E, D);
    }

    @Test
    public void flag2MirrorsTheRows()
    {
        assertDrawn(draw(2), 3, 2, D, E, F, A, B, C);
    }

    @Test
    public void flag4RotatesCounterClockwiseSoTheRightColumnBecomesTheTopRow()
    {
        assertDrawn(draw(4), 2, 3, C, F, B, E, A, D);
    }
}
