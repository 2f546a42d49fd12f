/*
 * Animated sprite drawn from a TextRenderer sheet, with 8-bit fixed-point positions summed up its
 * parent chain when painting. advanceFrame moves sub-frame ticks and frames forwards or backwards,
 * wrapping when looping or holding the end, and sets finished at the end. setAnimation and
 * resetAnimation restart at frame 0. paint uses bounds cached from getCollisionBounds, refreshed
 * when dirty, to skip off-screen sprites, then picks a draw call by which of subFrameIndex,
 * animIndex and frameIndex is non-negative.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Animated sprite drawn through its sprite sheet, positioned relative to its parent chain.
 */
final class Sprite
{
    // positions are 8-bit fixed point
    int posX;
    int posY;
    
    /**
     * Added to the position when drawing and bounding, and cleared by resetAnimation.
     */
    int offsetX;
    int offsetY;
    
    /**
     * Passed to every sheet draw call; bit 0x100 hides the sprite, 0x80 stops animation, and 0x40
     * keeps it animating during fast-forward or auto-play.
     */
    int flags;
    int palette;
    TextRenderer spriteSheet;
    int animIndex;
    int frameIndex;
    int subFrameIndex;
    int[] bounds;
    /**
     * Every ancestor's posX and posY is added to this sprite's position in paint.
     */
    Sprite parent;

    Sprite prevSibling;
    Sprite nextSibling;
    
    int sortY;
    int drawDepth;

    int savedDepth = -1;

    boolean looping;
    boolean reverse;    // plays frames backwards
    boolean finished;

    int[] cachedBounds;
    /**
     * Starts true so the first paint fills cachedBounds.
     */
    boolean dirty = true;

    Sprite()
    {
    }

    Sprite(TextRenderer spriteSheet, int x, int y, Sprite parent)
    {
        // Stored shifted left by 8, so x = 10 becomes 2560, and fixedToPixelX turns it back into
        // 10.
        posX = x << 8;
        posY = y << 8;
        palette = 0;
        this.spriteSheet = spriteSheet;
        bounds = new int[4];
        looping = true;
        this.parent = parent;
        cachedBounds = new int[4];
    }

    /**
     * Restarts and returns true only when the animation differs; asking for the current one keeps
     * its frame, ticks and offsets.
     */
    final boolean setAnimation(int animation)
    {
        if (animation != animIndex)
        {
            resetAnimation(animation);
            return true;
        }
        return false;
    }

    final void resetAnimation(int animIndex)
    {
        finished = false;
        this.animIndex = animIndex;
        frameIndex = 0;
        subFrameIndex = 0;
        offsetX = 0;
        offsetY = 0;
    }

    /**
     * Jumps to the last frame and its last tick; for example, 4 frames with a last-frame duration
     * of 3 give frameIndex 3 and subFrameIndex 2.
     */
    final void initFrames()
    {
        frameIndex = spriteSheet.getFrameCount(animIndex) - 1;
        subFrameIndex = spriteSheet.getFrameDuration(animIndex, frameIndex) - 1;
    }

    /**
     * True on the end frame for the play direction (0 backwards, count - 1 forwards) and, unless
     * that frame's duration is 0, on its last tick.
     */
    final boolean isAtLastFrame()
    {
        if (reverse)
        {
            if (frameIndex != 0)
                return false;
        }
        else if (frameIndex != (spriteSheet.getFrameCount(animIndex) - 1))
            return false;

        int frames;
        if ((frames = spriteSheet.getFrameDuration(animIndex, frameIndex)) != 0 && subFrameIndex != frames - 1)
            return false;

        return true;
    }

    final void paint(Graphics graphics)
    {
        if (spriteSheet == null)
            return;

        if ((flags & 0x100) != 0)
            return; 

        int x = posX + offsetX;
        int y = posY + offsetY;
        for (Sprite p = parent; p != null; p = p.parent)
        {
            x += p.posX;
            y += p.posY;
        }
        int x2 = fixedToPixelX(x) + 0;
        int y2 = fixedToPixelY(y) + 0;
        spriteSheet.currentPalette = palette;

        // Keeps the rectangle's left and top in fixed point but its width and height in pixels;
        // recomputed only when dirty, which advanceFrame sets on each frame change.
        if (dirty)
        {
            getCollisionBounds(false);
            cachedBounds[0] = bounds[0];
            cachedBounds[1] = bounds[1];
            cachedBounds[2] = fixedToPixelX(bounds[2] - bounds[0]);
            cachedBounds[3] = fixedToPixelY(bounds[3] - bounds[1]);
            dirty = false;
        }

        // Adding the rectangle's left and top gives the on-screen corner used for the culling
        // test.
        int x3 = x2 + fixedToPixelX(cachedBounds[0]);
        int y3 = y2 + fixedToPixelY(cachedBounds[1]);

        // skip sprites lying entirely outside the 176x208 screen
        if (x3 >= 176 || x3 + cachedBounds[2] <= 0 || y3 >= 208 || y3 + cachedBounds[3] <= 0)
            return;

        // A non-negative subFrameIndex selects an animated frame; otherwise animIndex alone
        // selects a glyph, and failing that frameIndex selects a set of cells.
        if (subFrameIndex >= 0)
        {
            spriteSheet.drawFrame(graphics, animIndex, frameIndex, x2, y2, flags, 0, 0);
            return;
        }
        if (animIndex >= 0)
        {
            spriteSheet.drawGlyphPixels(graphics, animIndex, x2, y2, flags);
            return;
        }
        if (frameIndex >= 0)
            spriteSheet.drawAllCells(graphics, frameIndex, x2, y2, flags, 0, 0);
    }

    final void advanceFrame()
    {
        // A finished single-frame animation is not stepped again.
        if (finished && spriteSheet.getFrameCount(animIndex) == 1)
            return;
        finished = false;

        if (spriteSheet == null)
            return;

        if (subFrameIndex < 0)
            return;

        if ((flags & 0x80) != 0)
            return;

        if (GameCanvas.fastForward || GameCanvas.autoPlay)
        {
            if ((flags & 0x40) == 0)
                return;
        }

        int frames;
        // A zero duration holds the current frame indefinitely.
        if ((frames = spriteSheet.getFrameDuration(animIndex, frameIndex)) == 0)
            return;

        // The frame changes only once the tick count passes the duration, so a duration of 2 shows
        // each frame for three calls (ticks 0, 1 and 2).
        subFrameIndex++;
        if (subFrameIndex <= frames)
            return;

        subFrameIndex = 0;
        dirty = true;

        if (reverse)
        {
            frameIndex--;
            // Running past frame 0 sets finished; looping wraps to the last frame, otherwise the
            // sprite stays at frame 0.
            if (frameIndex < 0)
            {
                finished = true;
                if (looping)
                {
                    frameIndex = spriteSheet.getFrameCount(animIndex) - 1;
                    return;
                }
                frameIndex = 0;
            }
        }
        else
        {
            frameIndex++;
            if (frameIndex >= spriteSheet.getFrameCount(animIndex))
            {
                finished = true;
                if (looping)
                {
                    frameIndex = 0;
                    return;
                }
                // Without looping the sprite stays on the last frame with the sub-frame counter at
                // the last sub-frame, where isAtLastFrame looks for it.
                frameIndex--;
                subFrameIndex = frames - 1;
            }
        }

    }

    final int getFrameOffset(boolean first)
    {
        // Each frame takes five frameData entries from frameStarts[animIndex]; for example, start
        // 10 and frame 2 give base 60, and first reads entry 3, otherwise entry 2.
        int index = (spriteSheet.frameStarts[animIndex] + frameIndex) * 5;
        if (first)
            return spriteSheet.frameData[index + 3];
        else
            return spriteSheet.frameData[index + 2];
    }

    final int getLastFrameOffset(boolean first)
    {
        // Same lookup as getFrameOffset, but for the animation's last frame whatever frame is
        // current.
        int last = spriteSheet.getFrameCount(animIndex) - 1;
        int index = (spriteSheet.frameStarts[animIndex] + last) * 5;
        if (first)
            return spriteSheet.frameData[index + 3];
        else
            return spriteSheet.frameData[index + 2];
    }

    /**
     * Places the rectangle at posX + offsetX, posY + offsetY without parent offsets, and returns
     * the shared bounds array unchanged when the sheet is null or both indices are negative.
     */
    final int[] getBounds(boolean useFrameRects)
    {
        if (bounds == null)
            bounds = new int[4];

        int x = posX + offsetX;
        int y = posY + offsetY;

        if (spriteSheet != null)
        {
            if (animIndex >= 0)
            {
                if (subFrameIndex >= 0)
                    spriteSheet.computeFrameRect(bounds, animIndex, frameIndex, x, y, flags, 0, 0, useFrameRects);
                else
                    spriteSheet.getGlyphRect(bounds, animIndex, x, y);
            }
            else if (frameIndex >= 0)
                spriteSheet.computeGlyphRect(bounds, frameIndex, x, y, flags, 0, 0, useFrameRects);
        }
        return bounds;
    }

    /**
     * Bounds are computed at origin 0,0 so paint can cache them and add the position afterwards;
     * null means frame rectangles were asked for but the sprite sheet has none.
     */
    final int[] getCollisionBounds(boolean useFrameRects)
    {
        if (bounds == null)
            bounds = new int[4];

        if (spriteSheet != null)
        {
            if (useFrameRects && spriteSheet.frameRects == null)
                return null;

            // Tests subFrameIndex before animIndex, the same order paint uses to choose its draw
            // call.
            if (subFrameIndex >= 0)
                spriteSheet.computeFrameRect(bounds, animIndex, frameIndex, 0, 0, flags, 0, 0, useFrameRects);
            else if(animIndex >= 0)
                spriteSheet.getGlyphRect(bounds, animIndex, 0, 0);
            else if(frameIndex >= 0)
                spriteSheet.computeGlyphRect(bounds, frameIndex, 0, 0, flags, 0, 0, useFrameRects);
        }
        return bounds;
    }

    private static int fixedToPixelX(int value)
    {
        // An arithmetic shift floors, so fixed-point -1 maps to pixel -1, not 0.
        return value >> 8;
    }

    private static int fixedToPixelY(int value)
    {
        return value >> 8;
    }
}
