/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: drawPixels for 16-bit
 * ARGB 4444 pixels with the flip and rotate manipulations, drawn as an image made with
 * Image.createRGBImage, so that alpha, translate and clip apply and a block may lie partly off.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics
{
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private Graphics graphics;

    DirectGraphics(Graphics graphics)
    {
        this.graphics = graphics;
    }

    /**
     * Draws a width x height block read from pixels at offset, scan shorts a row, at x, y. The
     * flips are applied first, then the rotation of 90 degrees counter-clockwise, which swaps the
     * drawn width and height. Only the 4444 format is known; any other draws nothing.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scan, int x, int y, int width, int height, int manipulation, int format)
    {
        if (format != TYPE_USHORT_4444_ARGB || width <= 0 || height <= 0)
            return;

        boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
        boolean rotate = (manipulation & 0x0FFF) % 360 == ROTATE_90;
        int outWidth = rotate ? height : width;
        int outHeight = rotate ? width : height;
        int[] argb = new int[outWidth * outHeight];

        for (int row = 0; row < height; row++)
        {
            for (int col = 0; col < width; col++)
            {
                int pixel = pixels[offset + row * scan + col] & 0xFFFF;
                int a = (pixel >> 12) & 15;
                if (!transparency)
                    a = 15;
                int color = (a * 17 << 24) | (((pixel >> 8) & 15) * 17 << 16) | (((pixel >> 4) & 15) * 17 << 8) | ((pixel & 15) * 17);

                int sx = flipX ? width - 1 - col : col;
                int sy = flipY ? height - 1 - row : row;
                int dx = sx;
                int dy = sy;
                if (rotate)
                {
                    // 90 degrees counter-clockwise: the right column becomes the top row
                    dx = sy;
                    dy = width - 1 - sx;
                }
                argb[dy * outWidth + dx] = color;
            }
        }
        graphics.drawImage(Image.createRGBImage(argb, outWidth, outHeight, true), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
