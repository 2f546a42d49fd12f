import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

/**
 * What TextRenderer leaves on an image when it draws a 3x2 glyph through the DirectGraphics
 * stand-in, for each flip and the rotation, and partly off the image.
 */
public class GlyphDrawTest
{
    // 4444 ARGB palette entries and the ARGB each becomes (every 4-bit channel times 17); the fifth
    // has alpha 0, so it leaves the background, BG
    static final int[] PALETTE = {0xF800, 0xF080, 0xF008, 0xFF80, 0x0F00, 0xF0F0};
    static final int A = 0xFF880000, B = 0xFF008800, C = 0xFF000088, D = 0xFFFF8800, F = 0xFF00FF00;
    static final int BG = 0xFF123456;

    /** MicroEmulator's default device, which Image needs, without the MIDlet or its host. */
    @BeforeClass
    public static void setUpDevice()
    {
        J2SEDevice device = new J2SEDevice();
        device.init(new EmulatorContext()
        {
            DeviceDisplay display = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return null; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return null; }
            public boolean platformRequest(String url) { return false; }
        });
        DeviceFactory.setDevice(device);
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

    /** Draws the glyph with flag at x, y on a width x height image filled with BG; its pixels. */
    private int[] draw(int flag, int x, int y, int width, int height)
    {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(BG);
        g.fillRect(0, 0, width, height);
        sheet.drawGlyphPixels(g, 0, x, y, flag);
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }

    @Test
    public void flag0DrawsTheGlyphAsStoredWithEachChannelTimes17AndAlpha0LeavesTheBackground()
    {
        assertArrayEquals(new int[] {A, B, C, D, BG, F}, draw(0, 0, 0, 3, 2));
    }

    @Test
    public void flag1MirrorsTheColumnsAndFlag2TheRows()
    {
        assertArrayEquals(new int[] {C, B, A, F, BG, D}, draw(1, 0, 0, 3, 2));
        assertArrayEquals(new int[] {D, BG, F, A, B, C}, draw(2, 0, 0, 3, 2));
    }

    @Test
    public void flag4RotatesCounterClockwiseSoTheRightColumnBecomesTheTopRow()
    {
        assertArrayEquals(new int[] {C, F, B, BG, A, D}, draw(4, 0, 0, 2, 3));
    }

    @Test
    public void aGlyphPartlyOffTheImageDrawsItsVisiblePart()
    {
        assertArrayEquals(new int[] {BG, BG, BG, B, C, BG, BG, F, BG}, draw(0, -1, 1, 3, 3));
    }
}
