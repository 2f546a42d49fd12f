/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only the member
 * TextRenderer calls. It hands out a DirectGraphics that draws through MIDP's Image.createRGBImage
 * and Graphics.drawImage.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(Graphics graphics)
    {
        return new DirectGraphics(graphics);
    }
}
