/*
 * Loads a packed glyph resource and draws its glyphs, animation frames and marked-up text through
 * DirectGraphics in 4444 ARGB format. parseData fills the tables of glyph sizes, cells, cell
 * lists, frames, palettes and compressed pixels. Drawing resolves frames into cell lists and cell
 * lists into glyphs. decodeGlyph expands a glyph's pixels into the static decodeBuffer with the
 * current palette, and drawGlyphPixels or cacheGlyphs keep per-palette copies in glyphCache. The
 * text methods walk byte strings in which control bytes switch palettes and braces insert values
 * set through setIntArg and setResourceArg. wrapText and findLineBreaks leave line boundaries in
 * the static breakPositions, which drawWrappedText reads straight afterwards.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class TextRenderer {

    /**
     * Scratch output of decodeGlyph, which returns this same array. The width times height of any
     * decoded glyph must fit in its 4200 entries. Each decode overwrites it, so callers copy what
     * they need before decoding again.
     */
    static short[] decodeBuffer = new short[4200];
    /**
     * Number of glyph bitmaps. It sizes glyphWidths, glyphHeights and glyphOffsets and each row of
     * glyphCache.
     */
    int glyphCount;
    /**
     * Per-glyph pixel width. Readers mask it with 255, so each value runs from 0 to 255.
     */
    byte[] glyphWidths;
    byte[] glyphHeights;
    /**
     * For each cell list, its number of cells. cellStarts holds the index of the list's first
     * 4-byte cell in cells.
     */
    byte[] cellCounts;
    short[] cellStarts;
    /**
     * Four bytes per cell list: a signed x, a signed y, an unsigned width and an unsigned height,
     * in whole pixels.
     */
    byte[] frameRects;
    /**
     * Four bytes per cell. Byte 0 is the low byte of the glyph or list index. Bytes 1 and 2 are
     * the signed dx and dy. Byte 3 holds flags: the low 4 bits are a transform, bit 16 makes the
     * index a nested cell list, and the top 2 bits are index bits 8 and 9.
     */
    byte[] cells;
    /**
     * For each animation, its frame count. frameStarts holds the index of its first 5-byte record
     * in frameData.
     */
    byte[] frameCounts;
    short[] frameStarts;
    byte[] frameData;
    /**
     * Always 18 slots whatever paletteCount is. Slot 17 is the scratch palette that applyShade and
     * shadePalette write.
     */
    short[][] palettes;
    /**
     * Number of palettes read from the data. glyphCache rows are sized by it, so only indices
     * below it can be cached.
     */
    int paletteCount;
    /**
     * Palette that decodeGlyph colours with. Text control bytes and applyShade change it, and
     * drawBytes and drawWrappedText restore it afterwards.
     */
    int currentPalette;
    /**
     * Pixel format code read after the palettes. decodeGlyph picks one of four decoders by its
     * value.
     */
    short compression;
    /**
     * Set only for format 25840: the mask keeps the colour index in the low bits of a byte, and
     * the shift moves the run count down.
     */
    int pixelMask;
    int pixelShift;
    /**
     * Compressed pixels of all glyphs back to back, with glyphOffsets giving each glyph's start.
     * drawGlyphPixels cuts a glyph's block out once that glyph is cached for every palette.
     */
    byte[] pixelData;
    short[] glyphOffsets;
    /**
     * Decoded pixels indexed by palette and glyph, each width times height entries. Rows and
     * entries are created lazily and may be null.
     */
    short[][][] glyphCache;
    /**
     * When true, decoded glyphs are stored in glyphCache and decodeGlyph leaves them upright;
     * flips are then left to drawPixels.
     */
    boolean cacheEnabled = true;
    /**
     * Maps a character code to a cell list index. Entries below 0 send glyphForChar to the space
     * entry.
     */
    byte[] charLookup;
    private int lineSpacing;
    
    /**
     * Boundary before each line's first byte, so line k spans breakPositions[k]+1 through
     * breakPositions[k+1]. Twenty entries hold the boundaries of at most 19 lines.
     */
    static int[] breakPositions = new int[20];
    /**
     * Next slot of intArgs for a '}' in text. It is reset to 0 whenever an argument is set.
     */
    static int intArgIndex;
    static int resourceArgIndex;
    /**
     * Zero-terminated decimal digits written by formatInt for the '}' marker.
     */
    static byte[] digitBuffer = new byte[10];
    static int[] intArgs = new int[6];
    static int[] resourceArgs = new int[6];

    
    /**
     * Reads the resource at pos in order: header flags, glyph sizes, cells, cell lists, optional
     * rectangles, frames, animations, then palettes, format and pixels when there are glyphs.
     * Multi-byte numbers are little-endian. Any exception, such as reading past the array, is
     * swallowed and leaves the fields filled only up to that point.
     */
    final void parseData(byte[] data, int pos) {
        try {
            // The first two bytes are skipped and not read.
            pos++;
            pos++;
            // Only bits 4096 and 8192 of this 32-bit value are tested below.
            int headerFlags = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
            this.glyphCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
            if (this.glyphCount > 0) {
                this.glyphWidths = new byte[this.glyphCount];
                this.glyphHeights = new byte[this.glyphCount];
                for (int count = 0; count < this.glyphCount; count++) {
                    this.glyphWidths[count] = data[pos++];
                    this.glyphHeights[count] = data[pos++];
                }
            }
            int cellTotal;
            if ((cellTotal = (data[pos++] & 255) + ((data[pos++] & 255) << 8)) > 0) {
                // Each cell is 4 bytes, so for example 25 cells copy 100 bytes.
                this.cells = new byte[cellTotal << 2];
                System.arraycopy(data, pos, this.cells, 0, this.cells.length);
                pos += this.cells.length;
            }
            int referenceCount;
            if ((referenceCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8)) > 0) {
                this.cellCounts = new byte[referenceCount];
                this.cellStarts = new short[referenceCount];
                // Each list record is 4 bytes: a count byte, one skipped byte, then a 16-bit start
                // index into cells.
                for (int count = 0; count < referenceCount; count++) {
                    this.cellCounts[count] = data[pos++];
                    pos++;
                    this.cellStarts[count] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                }
                // Without bit 4096, four bytes per list follow and are skipped; with it, nothing
                // is skipped here.
                if ((headerFlags & 4096) == 0) {
                    pos += referenceCount << 2;
                }
                // When bit 8192 is set, the rectangles are kept in frameRects. computeGlyphRect
                // needs these when useFrameRects is true. If bit 8192 is not set, frameRects stays
                // null.
                if ((headerFlags & 8192) != 0) {
                    // Four bytes per list, so 10 lists read 40 bytes.
                    int rectBytes = referenceCount << 2;
                    this.frameRects = new byte[rectBytes];
                    for (int count = 0; count < rectBytes; count++) {
                        this.frameRects[count] = data[pos++];
                    }
                }
            }
            int frameDataCount;
            if ((frameDataCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8)) > 0) {
                // Each frame is 5 bytes: a low byte for the list index, the duration in ticks, a
                // signed dx, a signed dy, and a byte whose low 4 bits are transform flags and whose
                // top 2 bits are index bits 8 and 9.
                this.frameData = new byte[frameDataCount * 5];
                System.arraycopy(data, pos, this.frameData, 0, this.frameData.length);
                pos += this.frameData.length;
            }
            int animCount;
            if ((animCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8)) > 0) {
                this.frameCounts = new byte[animCount];
                this.frameStarts = new short[animCount];
                // Animation records share the list record layout: a count byte, one skipped byte,
                // a 16-bit start.
                for (int count = 0; count < animCount; count++) {
                    this.frameCounts[count] = data[pos++];
                    pos++;
                    this.frameStarts[count] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                }
            }
            // A resource with no glyphs ends here, leaving palettes, compression and pixelData
            // unset.
            if (this.glyphCount <= 0) {
                return;
            }
            // Only format 17476 reads colour entries. With any other value the palettes stay
            // zero-filled and pos does not move past them.
            short paletteFormat = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            this.paletteCount = data[pos++] & 255;
            int colorCount = data[pos++] & 255;
            this.palettes = new short[18][];
            for (int paletteIndex = 0; paletteIndex < this.paletteCount; paletteIndex++) {
                this.palettes[paletteIndex] = new short[colorCount];
                if (paletteFormat == 17476) {
                    for (int i = 0; i < colorCount; i++) {
                        short color = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        this.palettes[paletteIndex][i] = color;
                    }
                }
            }
            this.compression = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            if (this.compression == 25840) {
                // Bits needed for a color index: mask and shift for the run length
                int bits = colorCount - 1;
                this.pixelMask = 1;
                this.pixelShift = 0;
                // For example, 16 colours give bits 15, the loop runs 4 times, and the result is
                // mask 15 and shift 4. With 4 colours it gives mask 3 and shift 2.
                while (bits != 0) {
                    bits >>= 1;
                    this.pixelMask <<= 1;
                    this.pixelShift++;
                }
                this.pixelMask--;
            }
            if (this.glyphCount > 0) {
                this.glyphOffsets = new short[this.glyphCount];
                int totalSize = 0;
                // A first pass peeks with sizePos to total the sizes and record each start without
                // moving pos. Sizes 30 and 12 give offsets 0 and 30 and a total of 42. The second
                // pass then copies each block after its 16-bit size.
                int sizePos = pos;
                for (int i = 0; i < this.glyphCount; i++) {
                    short size = (short) ((data[sizePos++] & 255) + ((data[sizePos++] & 255) << 8));
                    this.glyphOffsets[i] = (short) totalSize;
                    sizePos += size;
                    totalSize += size;
                }
                this.pixelData = new byte[totalSize];
                for (int i = 0; i < this.glyphCount; i++) {
                    short compressionSize = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                    // Offsets are stored as short and read with & 0xFFFF, so they can reach 65535.
                    System.arraycopy(data, pos, this.pixelData, this.glyphOffsets[i] & '\uffff', compressionSize);
                    pos += compressionSize;
                }
            }
        } catch (Exception ex) {
        }
    }

    
    /**
     * After this decodeGlyph returns null, so only glyphs already in glyphCache can still be
     * drawn.
     */
    final void releaseData() {
        this.pixelData = null;
        this.glyphOffsets = null;
    }
    
    /**
     * Fills glyphCache[palette] for glyphs start through end inclusive, where end -1 means the
     * last glyph. With prevPalette 0 or above it copies the references of that palette's row,
     * which must exist, without decoding. Otherwise it decodes with currentPalette switched to
     * palette and restores it afterwards. Glyphs of zero width or height, and glyphs that fail to
     * decode, stay null.
     */
    final void cacheGlyphs(int palette, int start, int end, int prevPalette) {
        if (this.glyphCount == 0) {
            return;
        }
        if (end == -1) {
            end = this.glyphCount - 1;
        }
        if (glyphCache == null ) {
            // The row count is paletteCount, so palette must be below it.
            glyphCache = new short[this.paletteCount][][];
        }
        if (glyphCache[palette] == null) {
            glyphCache[palette] = new short[this.glyphCount][];
        }
        if (prevPalette >= 0) {
            for (int i = start; i <= end; i++) {
                glyphCache[palette][i] = glyphCache[prevPalette][i];
            }
        } 
        else {
            int oldPal = currentPalette;
            currentPalette = palette;
            for (int i = start; i <= end; i++) {
                // When caching is on, a glyph already present is not decoded again; when it is
                // off, every glyph in the range is decoded again.
                if (cacheEnabled && glyphCache[palette][i] != null) {
                    // caching for this glyph is already loaded
                    continue;
                }
                int glyphwidth = this.glyphWidths[i] & 255;
                int glyphHeight;
                if (glyphwidth > 0) {
                    glyphHeight = this.glyphHeights[i] & 255;
                    if (glyphHeight > 0) {
                        short[] glyphData;
                        if ((glyphData = this.decodeGlyph(i, 0)) != null) {
                            // glyphHeight now holds the pixel count. The copy is needed because
                            // the next decodeGlyph overwrites decodeBuffer.
                            glyphHeight = glyphwidth * glyphHeight;
                            glyphCache[palette][i] = new short[glyphHeight];
                            System.arraycopy(glyphData, 0, glyphCache[palette][i], 0, glyphHeight);
                        }
                    }
                }
            }
            currentPalette = oldPal;
        }
    }

    
    /**
     * Drops every cached glyph of palette pal. Later draws in that palette decode again, which
     * needs the glyph's block still in pixelData.
     */
    final void clearPaletteCache(int pal) {
        if (this.glyphCount == 0) {
            return;
        }
        if (glyphCache != null && glyphCache[pal] != null) {
            for (int i = 0; i < this.glyphCount; i++) {
                glyphCache[pal][i] = null;
            }
            glyphCache[pal] = null;
            return;
        }
    }

    /**
     * Returns the second byte of a frame record as unsigned: the number of ticks the frame is
     * shown.
     */
    final int getFrameDuration(int anim, int frame) {
        int frameOffset = (this.frameStarts[anim] + frame) * 5;
        return this.frameData[frameOffset + 1] & 0xFF;
    }

    /**
     * Returns the frame count of an animation.
     */
    final int getFrameCount(int anim) {
        return this.frameCounts[anim] & 255;
    }

    /**
     * Bounding rectangle of frame number frame of animation frameStart, in 8.8 fixed point around
     * anchorX and anchorY. The list index takes byte 0 plus the top two bits of byte 4: byte 0 of
     * 0x05 with byte 4 of 0x40 gives 5 | 256 = 261. The frame's dx and dy are added under a flip
     * and subtracted otherwise. Its own transform is XORed with the caller's, so two flips cancel.
     */
    final void computeFrameRect(int[] rect, int frameStart, int frame, int anchorX, int anchorY, int transform, int offsetX, int offsetY, boolean useFrameRects) {
        int frameOffset = (this.frameStarts[frameStart] + frame) * 5;
        int frameGlyphStart = (this.frameData[frameOffset] & 255) |((this.frameData[frameOffset + 4] & 192) << 2);
        int newOriginX;
        if ((transform & 1) != 0) {
            newOriginX = offsetX + this.frameData[frameOffset + 2];
        } else {
            newOriginX = offsetX - this.frameData[frameOffset + 2];
        }
        int newOriginY;
        
        if ((transform & 2) != 0) {
            newOriginY = offsetY + this.frameData[frameOffset + 3];
        } else {
            newOriginY = offsetY - this.frameData[frameOffset + 3];
        }
        computeGlyphRect(rect, frameGlyphStart, anchorX, anchorY, transform ^ this.frameData[frameOffset + 4] & 15, newOriginX, newOriginY, useFrameRects);
    }

    
    /**
     * Writes {left, top, right, bottom} into rect in 8.8 fixed point. When useFrameRects is true it
     * uses the precomputed frameRects, which must have been loaded with bit 8192. Otherwise it
     * merges every cell's rect, recursing into nested lists.
     */
    final void computeGlyphRect(int[] rect, int glyphOffset, int originX, int originY, int transform, int posX, int posY, boolean useFrameRects) {
        if (useFrameRects) {
            // Use the stored rectangle of this frame
            int rectIndex = glyphOffset << 2;
            byte rectX = this.frameRects[rectIndex++];
            byte rectY = this.frameRects[rectIndex++];
            int rectWidth = this.frameRects[rectIndex++] & 255;
            int rectHeight = this.frameRects[rectIndex] & 255;
            int offX;
            // Under a horizontal flip the far edge becomes the near one. With rectX -3, width 10
            // and posX 0 the offset is 7, against 3 when not flipped.
            if ((transform & 1) != 0) {
                offX = posX + (rectX + rectWidth);
            } else {
                offX = posX - rectX;
            }
            int offY;
            if ((transform & 2) != 0) {
                offY = posY + (rectY + rectHeight);
            } else {
                offY = posY - rectY;
            }
            // Only here are the pixel offsets shifted into 8.8. The merged branch below shifts
            // posX and posY first and keeps the cell rectangles as they are.
            rect[0] = originX - (offX << 8);
            rect[1] = originY - (offY << 8);
            rect[2] = rect[0] + (rectWidth << 8);
            rect[3] = rect[1] + (rectHeight << 8);
            return;
        }
        
        // The union starts as an empty box at 0,0, so the result always contains the list origin.
        // Cells spanning -512..1024 and 256..2048 give minX -512 and a width of 2560. rect serves
        // as scratch for each cell before the final values are written.
        int minX = 0;
        int minY = 0;
        int rectWidth = 0;
        int rectHeight = 0;
        int cellCount = this.cellCounts[glyphOffset] & 255;

        for (int cell = 0; cell < cellCount; ++cell) {
            this.computeCellRect(rect, glyphOffset, cell, transform, posX, posY);
            if (rect[0] < minX) {
                rectWidth = minX + rectWidth - rect[0];
                minX = rect[0];
            }
            if (rect[1] < minY) {
                rectHeight = minY + rectHeight - rect[1];
                minY = rect[1];
            }
            if (rect[2] > minX + rectWidth) {
                rectWidth = rect[2] - minX;
            }
            if (rect[3] > minY + rectHeight) {
                rectHeight = rect[3] - minY;
            }
        }
        // posX and posY are whole pixels, shifted here to match the 8.8 cell rectangles.
        int fixedX = posX << 8;
        int fixedY = posY << 8;
        int offX;
        if ((transform & 1) != 0) {
            offX = fixedX + (minX + rectWidth);
        } else {
            offX = fixedX - minX;
        }
        int offY;
        if ((transform & 2) != 0) {
            offY = fixedY + (minY + rectHeight);
        } else {
            offY = fixedY - minY;
        }
        rect[0] = originX - offX;
        rect[1] = originY - offY;
        rect[2] = rect[0] + rectWidth;
        rect[3] = rect[1] + rectHeight;
    }

    
    /**
     * Writes one cell's rectangle in 8.8 relative to its list origin. The dx and dy bytes are
     * shifted left by 8. A nested list (flag 16) is measured recursively at origin 0,0 with the
     * combined transform, then moved by the cell offset. A plain glyph cell spans its glyph's
     * width and height.
     */
    private void computeCellRect(int[] rect, int glyphIdx, int cellIdx, int transform, int posX, int posY) {
        int scaledGlyphIdx = (this.cellStarts[glyphIdx] + cellIdx) << 2;
        int flags = this.cells[scaledGlyphIdx + 3] & 255;
        int dataFlagByte = this.cells[scaledGlyphIdx] & 255;
        int cellGlyph = dataFlagByte | (flags & 192) << 2;
        int posOffsetX = this.cells[scaledGlyphIdx + 1] << 8;
        int posOffsetY = this.cells[scaledGlyphIdx + 2] << 8;
        
        if ((flags & 0x10) != 0) {
            this.computeGlyphRect(rect, cellGlyph, 0, 0, transform ^ flags & 0xF, posX, posY, false);
            rect[0] += posOffsetX;
            rect[1] += posOffsetY;
            rect[2] += posOffsetX;
            rect[3] += posOffsetY;
            return;
        }
        rect[0] = posOffsetX;
        rect[1] = posOffsetY;
        rect[2] = posOffsetX + ((this.glyphWidths[cellGlyph] & 255) << 8);
        rect[3] = posOffsetY + ((this.glyphHeights[cellGlyph] & 255) << 8);
    }

    
    /**
     * posX and posY must already be 8.8. A glyph of 12 by 8 at 0,0 gives {0, 0, 3072, 2048}.
     */
    final void getGlyphRect(int[] rect, int glyphIdx, int posX, int posY) {
        rect[0] = posX;
        rect[1] = posY;
        rect[2] = posX + ((this.glyphWidths[glyphIdx] & 255) << 8);
        rect[3] = posY + ((this.glyphHeights[glyphIdx] & 255) << 8);
    }

    
    /**
     * Draws one animation frame the same way computeFrameRect measures it. The frame offset turns
     * anchorX into newOriginX: with anchorX 0 and an unflipped dx of 4, newOriginX is -4, and the
     * cells start at posX + 4.
     */
    final void drawFrame(Graphics graphics, int frameStart, int frame, int posX, int posY, int transform, int anchorX, int anchorY) {
        int frameOffset = (this.frameStarts[frameStart] + frame) * 5;
        int frameGlyphStart = (this.frameData[frameOffset] & 255) |((this.frameData[frameOffset + 4] & 192) << 2);
        int newOriginX;
        if ((transform & 1) != 0) {
            newOriginX = anchorX + this.frameData[frameOffset + 2];
        } else {
            newOriginX = anchorX - this.frameData[frameOffset + 2];
        }
        int newOriginY;
        if ((transform & 2) != 0) {
            newOriginY = anchorY + this.frameData[frameOffset + 3];
        } else {
            newOriginY = anchorY - this.frameData[frameOffset + 3];
        }
        drawAllCells(graphics, frameGlyphStart, posX - newOriginX, posY - newOriginY, transform ^ this.frameData[frameOffset + 4] & 15, newOriginX, newOriginY);
    }

    
    /**
     * Draws the cells of one list in order, so later cells paint over earlier ones.
     */
    final void drawAllCells(Graphics graphics, int glyphIdx, int posX, int posY, int transform, int centerX, int centerY) {
        int glyphCount = this.cellCounts[glyphIdx] & 255;
        for (int i = 0; i < glyphCount; i++) {
            this.drawCell(graphics, glyphIdx, i, posX, posY, transform, centerX, centerY);
        }
    }

    
    /**
     * Draws one cell. The glyph or list index takes 10 bits, as for frames. Under a flip the cell
     * offset is subtracted instead of added. Nested lists recurse with the combined transform.
     */
    private void drawCell(Graphics graphics, int glyphIdx, int cellIdx, int posX, int posY, int transform, int centerX, int centerY) {
        int scaledGlyphIdx = (this.cellStarts[glyphIdx] + cellIdx) << 2;
        int flags = this.cells[scaledGlyphIdx + 3] & 255;
        glyphIdx = (this.cells[scaledGlyphIdx] & 255) | ((flags & 192) << 2);
        
        if ((transform & 1) != 0) {
            posX -= this.cells[scaledGlyphIdx + 1];
        } else {
            posX += this.cells[scaledGlyphIdx + 1];
        }
        
        if ((transform & 2) != 0) {
            posY -= this.cells[scaledGlyphIdx + 2];
        } else {
            posY += this.cells[scaledGlyphIdx + 2];
        }
        
        if ((flags & 16) != 0) {
            this.drawAllCells(graphics, glyphIdx, posX, posY, transform ^ flags & 15, centerX, centerY);
            return;
        }
        
        // A flipped glyph is moved back by its size. For example posX 50, dx 10 and width 8 give
        // 50 - 10 = 40, then 32, so the glyph covers 32 to 39.
        if ((transform & 1) != 0) {
            posX -= this.glyphWidths[glyphIdx] & 255;
        }
        
        if ((transform & 2) != 0) {
            posY -= this.glyphHeights[glyphIdx] & 255;
        }
        this.drawGlyphPixels(graphics, glyphIdx, posX, posY, transform ^ flags & 15);
    }

    
    /**
     * Draws a glyph only when both width and height exceed 1. It uses the cached pixels for
     * currentPalette, or decodes them and, with caching on, stores a copy. Once a glyph is cached
     * for every palette, its compressed block is removed from pixelData. The low 3 transform bits
     * become DirectGraphics flips and rotation.
     */
    final void drawGlyphPixels(Graphics graphics, int glyphIdx, int posX, int posY, int glyphTransform) {
        int prevPaletteIndex = currentPalette;
        int width = this.glyphWidths[glyphIdx] & 255;
        int height = this.glyphHeights[glyphIdx] & 255;
        if (width > 1 && height > 1) {
            short[] pixelData = null;
            
            if (glyphCache != null && glyphCache[currentPalette] != null) {
                pixelData = glyphCache[currentPalette][glyphIdx];
            }
            
            if (pixelData == null) {
                
                // A null result means pixelData was released or the palette is missing, and
                // nothing is drawn.
                if ((pixelData = this.decodeGlyph(glyphIdx, 0)) == null) {
                    return;
                }
                
                if (cacheEnabled) {
                    
                    if (glyphCache == null) {
                        glyphCache = new short[paletteCount][][];
                    }
                    
                    if (glyphCache[currentPalette] == null) {
                        glyphCache[prevPaletteIndex] = new short[this.glyphCount][];
                    }
                    
                    glyphCache[prevPaletteIndex][glyphIdx] = new short[width * height];
                    System.arraycopy(pixelData, 0, glyphCache[prevPaletteIndex][glyphIdx], 0, width * height);
                    // With a single palette this stays 1, so a one-palette resource drops a
                    // glyph's compressed bytes after its first draw.
                    int isCached = 1;
                    
                    if (paletteCount > 1) {
                        
                        for (int i = 0; i < paletteCount; i++) {
                            
                            if (glyphCache[i] == null || glyphCache[i][glyphIdx] == null) {
                                isCached = 0;
                                break;
                            }
                        }
                    }
                    
                    if (isCached != 0) {
                        
                        // Glyph is cached for every palette: drop its compressed data
                        
                        int start = this.glyphOffsets[glyphIdx] & 65535;
                        int dataLength;
                        
                        // The block runs to the next glyph's offset, or to the end of the array
                        // for the last glyph.
                        if (glyphIdx < this.glyphCount - 1) {
                            dataLength = (glyphOffsets[glyphIdx + 1] & 65535) - start;
                        } 
                        else {
                            dataLength = this.pixelData.length - start;
                        }
                        
                        int oldDataChunkLength;
                        // When this block was all that remained, both arrays are dropped, and
                        // later decodes return null.
                        if ((oldDataChunkLength = this.pixelData.length - dataLength) <= 0) {
                            this.releaseData();
                        } 
                        else {
                            // For example length 100 with offsets 0, 30 and 60, dropping glyph 1:
                            // start 30 and length 30 give a 70-byte array. Bytes 0..29 are kept,
                            // bytes 60..99 move to 30..69, and glyph 2's offset becomes 30.
                            byte[] pixelDataTemp = new byte[this.pixelData.length - dataLength];
                            if (start > 0) {
                                System.arraycopy(this.pixelData, 0, pixelDataTemp, 0, start);
                            }
                            
                            if (start < oldDataChunkLength) {
                                System.arraycopy(this.pixelData, start + dataLength, pixelDataTemp, start, oldDataChunkLength - start);
                            }
                            
                            this.pixelData = pixelDataTemp;
                            for (int i = glyphIdx + 1; i < this.glyphCount; i++) {
                                this.glyphOffsets[i] -= dataLength;
                            }
                            
                        }
                        
                    } // /if (isCached != 0)
                    
                }
                
            }
            
            // Bit 1 maps to FLIP_HORIZONTAL, bit 2 to FLIP_VERTICAL and bit 4 to ROTATE_90.
            int transform = 0;
            if (glyphTransform != 0) {
                if ((glyphTransform & 1) != 0) {
                    transform = DirectGraphics.FLIP_HORIZONTAL;
                }
                if ((glyphTransform & 2) != 0) {
                    transform |= DirectGraphics.FLIP_VERTICAL;
                }
                if ((glyphTransform & 4) != 0) {
                    transform |= DirectGraphics.ROTATE_90;
                }
            }
            // manageTransparency is true and the scan length equals width, matching the row-major
            // layout of the decoded pixels.
            DirectUtils.getDirectGraphics(graphics).drawPixels(pixelData, true, 0, width, posX, posY, width, height, transform, DirectGraphics.TYPE_USHORT_4444_ARGB);
            return;
        }
    }

    
    /**
     * Expands the glyph's compressed block into decodeBuffer with palettes[currentPalette] and
     * returns that shared buffer. It returns null when pixelData, glyphOffsets or the palette is
     * missing. Flips in transform are applied only while caching is off.
     */
    private short[] decodeGlyph(int glyphIndex, int transform) {
        if (this.pixelData != null && this.glyphOffsets != null) {
            int glyphWidth = this.glyphWidths[glyphIndex] & 255;
            int glyphHeight = this.glyphHeights[glyphIndex] & 255;
            short[] outPixels = decodeBuffer;
            short[] glPalette;
            
            if ((glPalette = this.palettes[currentPalette]) == null) {
                return null;
            }
            byte[] glyphPixels = this.pixelData;
            int glyphStart = this.glyphOffsets[glyphIndex] & 65535;
            int currPixel = 0;
            int totalPixels = glyphWidth * glyphHeight;
            int palettePixel;
            
            if (this.compression == 25840) {
                // Each byte: color index in the low bits, run length in the high bits
                while (currPixel < totalPixels) {
                    
                    // With mask 15 and shift 4, the byte 0x23 gives colour index 3 and a count of
                    // 2. The loop then writes count + 1 = 3 pixels.
                    palettePixel = glyphPixels[glyphStart++] & 255;
                    int color = glPalette[palettePixel & this.pixelMask];
                    
                    for (palettePixel >>= this.pixelShift; palettePixel-- >= 0; outPixels[currPixel++] = (short) color) {
                    }
                }
                
            } 
            else if (this.compression == 10225) {
                // Run-length coded: a byte above 127 starts a run of the following color
                if (this.cacheEnabled || (transform & 1) != 1) {
                    
                    // Bytes 0x83 0x05 write 3 pixels of colour 5, and a lone 0x07 writes one pixel
                    // of colour 7. A count byte of exactly 128 writes nothing.
                    while (currPixel < totalPixels) {
                        
                        if ((palettePixel = glyphPixels[glyphStart++] & 255) > 127) {
                            int color = glPalette[glyphPixels[glyphStart++] & 255];
                            
                            for (palettePixel -= 128; palettePixel-- > 0; outPixels[currPixel++] = (short) color) {   
                            }
                            continue;
                        }
                        
                        outPixels[currPixel++] = glPalette[palettePixel];
                    }
                } 
                else {
                    // This branch mirrors while decoding, filling each row right to left. It then
                    // clears bit 1 so the flip pass at the end does not mirror again. With width
                    // 4, writing starts at 3 and goes down to 0, then jumps by 8 and steps back to
                    // 7, the last pixel of row two.
                    transform &= -2;
                    int col = glyphWidth;
                    int rowOffset = glyphWidth - 1;
                    
                    nextRun:
                    while (rowOffset < totalPixels) {
                        if ((palettePixel = glyphPixels[glyphStart++] & 255) > 127) {
                            int color = glPalette[glyphPixels[glyphStart++] & 255];
                            palettePixel -= 128;
                        
                            while (true) {
                                while (true) {
                                    if (palettePixel-- <= 0) {
                                        continue nextRun;
                                    }
                                    outPixels[rowOffset] = (short) color;
                                    --col;
                                    if (col == 0) {
                                        col = glyphWidth;
                                        rowOffset += glyphWidth << 1;
                                    }
                                    --rowOffset;
                                }
                            }
                        }
                        outPixels[rowOffset] = glPalette[palettePixel];
                        --col;
                        if (col == 0) {
                            col = glyphWidth;
                            rowOffset += glyphWidth << 1;
                        }
                        --rowOffset;
                    }
                }
                
            } 
            else if (this.compression == 5632) {
                // Two 4-bit color indices per byte
                if (!this.cacheEnabled && (transform & 1) != 0) {
                    
                    if ((transform & 2) != 0) {
                        // Flipped both ways, the buffer is filled from the last pixel backwards.
                        // Reversing the whole buffer equals a horizontal plus a vertical flip.
                        int rowOffset = totalPixels - 1;
                        
                        while (rowOffset > 0) {
                            outPixels[rowOffset--] = glPalette[glyphPixels[glyphStart] >> 4 & 15];
                            outPixels[rowOffset--] = glPalette[glyphPixels[glyphStart] & 15];
                            ++glyphStart;
                        }
                    } 
                    else {
                        // Horizontal flip only: each row is filled right to left, two pixels per
                        // byte.
                        int row = glyphWidth - 1;
                        int rowOffset = 0;
                        
                        while (currPixel < totalPixels) {
                            
                            outPixels[rowOffset + row] = glPalette[glyphPixels[glyphStart] >> 4 & 15];
                            --row;
                            
                            if (row < 0) {
                                row = glyphWidth - 1;
                                rowOffset += glyphWidth;
                            }
                            
                            outPixels[rowOffset + row] = glPalette[glyphPixels[glyphStart] & 15];
                            --row;
                            
                            if (row < 0) {
                                row = glyphWidth - 1;
                                rowOffset += glyphWidth;
                            }
                            
                            currPixel += 2;
                            ++glyphStart;
                        }
                    }
                } 
                else if (!this.cacheEnabled && (transform & 2) != 0) {
                    
                    // Vertical flip only: rows are filled from the bottom row upward, each left to
                    // right.
                    int col = 0;
                    int rowOffset = totalPixels - glyphWidth;
                    while (currPixel < totalPixels) {
                        
                        outPixels[rowOffset + col] = glPalette[glyphPixels[glyphStart] >> 4 & 15];
                        ++col;
                        if (col >= glyphWidth) {
                            col = 0;
                            rowOffset -= glyphWidth;
                            if (rowOffset < 0) {
                                break;
                            }
                        }
                        outPixels[rowOffset + col] = glPalette[glyphPixels[glyphStart] & 15];
                        ++col;
                        
                        if (col >= glyphWidth) {
                            col = 0;
                            rowOffset -= glyphWidth;
                        }
                        
                        currPixel += 2;
                        ++glyphStart;
                    }
                } 
                else {
                    while (currPixel < totalPixels) {
                        outPixels[currPixel++] = glPalette[glyphPixels[glyphStart] >> 4 & 15];
                        outPixels[currPixel++] = glPalette[glyphPixels[glyphStart] & 15];
                        ++glyphStart;
                    }
                }
                
                // The flips are already done in the writes above, so the pass at the end must not
                // repeat them.
                transform = 0;
                
            } 
            else if (this.compression == 1024) {
                // Four 2-bit color indices per byte
                while (currPixel < totalPixels) {
                    // The first pixel is in the top two bits, so the byte 0b11100100 gives indices
                    // 3, 2, 1, 0.
                    outPixels[currPixel++] = glPalette[glyphPixels[glyphStart] >> 6 & 3];
                    outPixels[currPixel++] = glPalette[glyphPixels[glyphStart] >> 4 & 3];
                    outPixels[currPixel++] = glPalette[glyphPixels[glyphStart] >> 2 & 3];
                    outPixels[currPixel++] = glPalette[glyphPixels[glyphStart] & 3];
                    ++glyphStart;
                }
            }
            
            // Flipping here happens only while caching is off; cached copies stay upright. The
            // horizontal pass swaps columns from both edges inward until they meet. The vertical
            // pass swaps whole rows the same way.
            if (!this.cacheEnabled) {
                if ((transform & 1) != 0) {
                    
                    int mirrorCol = glyphWidth - 1;
                    
                    for (int col = 0; col < mirrorCol; mirrorCol += -1) {
                        for (int rowOffset = 0; rowOffset < totalPixels; rowOffset += glyphWidth) {
                            palettePixel = outPixels[rowOffset + col];
                            outPixels[rowOffset + col] = outPixels[rowOffset + mirrorCol];
                            outPixels[rowOffset + mirrorCol] = (short) palettePixel;
                        }
                        ++col;
                    }
                }
                
                if ((transform & 2) != 0) {
                    
                    int mirrorRow = (glyphHeight - 1) * glyphWidth;
                    
                    for (int rowOffset = 0; rowOffset < mirrorRow; mirrorRow -= glyphWidth) {
                        
                        for (int col = 0; col < glyphWidth; ++col) {
                            
                            palettePixel = outPixels[rowOffset + col];
                            outPixels[rowOffset + col] = outPixels[mirrorRow + col];
                            outPixels[mirrorRow + col] = (short) palettePixel;
                        }
                        
                        rowOffset += glyphWidth;
                    }
                }
            }
            
            // The result is decodeBuffer itself and stays valid only until the next decode.
            return outPixels;
        } 
        else {
            return null;
        }
    }

    
    /**
     * Fades the scratch palette 17 toward the palette basePalette shifted by shade/16. Each visible
     * channel is raised by 4 but capped at the source channel plus that step, so repeated calls
     * ease it toward the target. Fully transparent entries, with alpha 0, are left as they are.
     * Palette 17 must already exist, which applyShade ensures.
     */
    final void shadePalette(int basePalette, int shade) {
        short[] shadedPalette = this.palettes[17];
        short[] originalPalette = this.palettes[basePalette];
        // The arithmetic shift moves a channel by 1 per 16 shade, so a shade of -16 gives a step
        // of -1.
        int shadeStep = shade >> 4;
        
        for (int i = shadedPalette.length - 1; i >= 0; --i) {
            
            int alpha;
            if ((alpha = shadedPalette[i] & '\uf000') != 0) {
                
                // For example current red 5, source red 9 and shade 32: the cap is 11 and red
                // becomes 9. A second call would give 13, capped to 11.
                int red = ((shadedPalette[i] & 3840) >> 8) + 4;
                int green = ((shadedPalette[i] & 240) >> 4) + 4;
                int blue = (shadedPalette[i] & 15) + 4;
                int maxRed = ((originalPalette[i] & 3840) >> 8) + shadeStep;
                int maxGreen = ((originalPalette[i] & 240) >> 4) + shadeStep;
                int maxBlue = (originalPalette[i] & 15) + shadeStep;
                
                // The cap is clamped at 0 so a darkening step cannot push a channel below 0.
                if (maxRed < 0) {
                    maxRed = 0;
                }
                
                if (maxGreen < 0) {
                    maxGreen = 0;
                }
                
                if (maxBlue < 0) {
                    maxBlue = 0;
                }
                
                if (red > maxRed) {
                    red = maxRed;
                }
                
                if (green > maxGreen) {
                    green = maxGreen;
                }
                
                if (blue > maxBlue) {
                    blue = maxBlue;
                }
                
                shadedPalette[i] = (short) (alpha + (red << 8) + (green << 4) + blue);
            }
        }
    }

    
    /**
     * Writes palette basePalette, with every 4-bit channel shifted by shade/16 and clamped to 0..15,
     * into scratch palette 17, and makes it current. A negative basePalette shades palette 17 in place.
     * For example, a shade of 48 adds 3, so the color 0xF8A2 becomes 0xFBD5.
     */
    final void applyShade(int basePalette, int shade) {
        int colorShade = shade >> 4;
        short[] sourcePalette;
        // Palette 17 is created on first use with the size of palette 0, so palette 0 must be
        // loaded.
        if (this.palettes[17] == null) {
            this.palettes[17] = new short[this.palettes[0].length];
        }

        if (basePalette >= 0) {
            sourcePalette = this.palettes[basePalette];
        } else {
            sourcePalette = this.palettes[17];
        }
        
        for (int i = sourcePalette.length - 1; i >= 0; --i) {
            int alpha;
            // Entries with alpha 0 are skipped, so palette 17 keeps whatever it held at those
            // indices.
            if ((alpha = sourcePalette[i] & '\uf000') != 0) {
                
                // We are dealing with 4-bit RGB here
                int red = (sourcePalette[i] & 3840) >> 8;
                int green = (sourcePalette[i] & 240) >> 4;
                int blue = sourcePalette[i] & 15;
                int newRed = red + colorShade;
                int newGreen = green + colorShade;
                int newBlue = blue + colorShade;
                if (newRed < 0) {
                    newRed = 0;
                } else if (newRed > 15) {
                    newRed = 15;
                }
                if (newGreen < 0) {
                    newGreen = 0;
                } else if (newGreen > 15) {
                    newGreen = 15;
                }
                if (newBlue < 0) {
                    newBlue = 0;
                } else if (newBlue > 15) {
                    newBlue = 15;
                }
                this.palettes[17][i] = (short) (alpha + (newRed << 8) + (newGreen << 4) + newBlue);
            }
        }
        
        // Palette 17 stays current. drawBytes and drawWrappedText restore their own palette only
        // around their drawing.
        currentPalette = 17;
    }

    /**
     * Stores the value in slot i and rewinds the read position, so after setIntArg(42, 0) the next
     * '}' shows 42.
     */
    static void setIntArg(int val, int i) {
        intArgs[i] = val;
        intArgIndex = 0;
    }

    static void setResourceArg(int val, int i) {
        resourceArgs[i] = val;
        resourceArgIndex = 0;
    }

    /**
     * Rewinds both read positions without changing stored values, so the same arguments can be
     * read again.
     */
    static void resetArgs() {
        resourceArgIndex = 0;
        intArgIndex = 0;
    }

    
    /**
     * Writes val's decimal digits into digitBuffer, followed by a 0 byte. Digits are produced
     * lowest first and then reversed: 305 gives '5', '0', '3', and swapping index 0 with 2 gives
     * "305". A negative value writes no digits, so the result is empty.
     */
    private static void formatInt(int val) {
        // The last byte is always 0, so byteLength scans for the terminator instead of taking the
        // whole buffer.
        digitBuffer[digitBuffer.length - 1] = 0;
        if (val == 0) {
            digitBuffer[0] = '0';
            digitBuffer[1] = 0;
            return;
        }
        int i;
        for (i = 0; val > 0; val /= 10) {
            digitBuffer[i++] = (byte) ('0' + val % 10);
        }
        digitBuffer[i] = 0;
        int half = i >> 1;

        // Digits were written lowest first: reverse them
        for (int k = 0; k < half; ++k) {
            --i;
            byte temp = digitBuffer[i];
            digitBuffer[i] = digitBuffer[k];
            digitBuffer[k] = temp;
        }
    }

    
    /**
     * Returns the pixel width of text[start..start+length) under the same markup drawText applies.
     * '~' and the palette codes add nothing. '{', '}', '^' and '|' measure the inserted text, and
     * space or byte 20 takes glyph 0's width. Other characters add their advance, their first
     * cell's dx and cells[1]. One cells[1] is subtracted at the end, so there is no trailing gap.
     */
    final int measureText(byte[] text, int start, int length) {
        int size = 0;
        int end = start + length;
        // The argument positions are saved and restored so that measuring does not consume the
        // arguments drawText reads afterwards.
        int prevResourcePos = resourceArgIndex;
        int prevIntArgPos = intArgIndex;
        while (start < end) {
            
            
            int ch;
            // A byte with the top bit set starts a two-byte sequence: 5 bits from the lead byte
            // and 6 from the next. The extra start++ skips the second byte.
            if ((ch = text[start]) < 0) {
                ch = (text[start] & 31) << 6;
                ch |= text[start + 1] & 63;
                start++;
            }
            
            if (ch == '~') {
                start++;
                continue;
            }
            
            if (ch == '{') {
                size += this.measureBytes(GameCanvas.getText(resourceArgs[resourceArgIndex++]));
            } else if (ch == '}') {
                formatInt(intArgs[intArgIndex++]);
                size += this.measureBytes(digitBuffer);
            } else if (ch == '^') {
                String version = ((MIDlet) GloftCATZ.instance).getAppProperty("MIDlet-Version");
                size += this.measureString(version);
                // The version text is measured with 2 more pixels than drawText advances for it.
                size += 2;
            } else if ((ch < 1 || ch > 9) && (ch < 11 || ch > 19)) {
                if (ch == '|') {
                    if (GameCanvas.state == 125 || GameCanvas.mode == 1) {
                        size += this.measureBytes(GameCanvas.labelTexts[1]);
                    } else {
                        size += this.measureBytes(GameCanvas.labelTexts[0]);
                    }
                } else if (ch != 32 && ch != 20) {
                    size += this.charAdvance(ch) + this.cells[(this.cellStarts[this.glyphForChar(ch)] << 2) + 1] + this.cells[1];
                } else {
                    size += this.glyphWidths[0] & 255;
                }
            }
            start++;
        }
        resourceArgIndex = prevResourcePos;
        intArgIndex = prevIntArgPos;
        return size - this.cells[1];
    }

    
    private int measureString(String s) {
        return this.measureBytes(s.getBytes());
    }

    final int measureBytes(byte[] bytes) {
        return this.measureText(bytes, 0, byteLength(bytes));
    }

    
    /**
     * When the last byte is 0, the length runs up to the first 0. Otherwise it is the whole array:
     * {'a', 'b', 0, 0} gives 2, and {'a', 'b'} gives 2. The array must not be empty.
     */
    static int byteLength(byte[] bytes) {
        int length = bytes.length;
        if (bytes[length - 1] == 0) {
            for (length = 0; length < bytes.length && bytes[length] != 0; ++length) {
            }
        }

        return length;
    }

    /**
     * Wraps greedily and fills breakPositions, returning the line count. Each space records a
     * break candidate, and when the running width passes maxWidth the line breaks at the last
     * space. A newline forces a break. A word wider than maxWidth with no space before it stays on
     * one line.
     */
    final int wrapText(byte[] text, int start, int end, int maxWidth) {
        int lineCount = 0;
        int totalWidth = 0;
        int wordWidth = 0;
        int lastSpace = -1;
        int prevResourcePos = resourceArgIndex;
        int prevIntArgPos = intArgIndex;
        breakPositions[0] = start - 1;

        for (int i = start; i < end; ++i) {
            int ch;
            // 126 is '~'. 123 '{', 125 '}', 94 '^' and 124 '|' insert text measured with
            // measureBytes, just as in measureText.
            if ((ch = text[i]) == 126) {
                continue;
            }

            int advance;
            if (ch == 123) {
                advance = this.measureBytes(GameCanvas.getText(resourceArgs[resourceArgIndex++]));
            } else if (ch == 125) {
                formatInt(intArgs[intArgIndex++]);
                advance = this.measureBytes(digitBuffer);
            } else if (ch == 94) {
                String version = ((MIDlet) GloftCATZ.instance).getAppProperty("MIDlet-Version");
                advance = this.measureString(version);
            } else if (ch == 124) {
                if (GameCanvas.state == 125 || GameCanvas.mode == 1) {
                    advance = this.measureBytes(GameCanvas.labelTexts[1]);
                } else {
                    advance = this.measureBytes(GameCanvas.labelTexts[0]);
                }
            } else {
                if (ch == 32 || ch == 20) {
                    advance = this.glyphWidths[0] & 255;
                } // Code format, skip
                else if((ch >= 1 && ch <= 9) || (ch >= 11 &&  ch <= 19)) {
                    continue;
                } 
                else {
                    if (ch == 10) {
                        wordWidth = 0;
                        breakPositions[++lineCount] = i;
                        totalWidth = 0;
                        lastSpace = -1;
                        continue;
                    }

                    if (ch < 0) {
                        ch = decodeUtf8Char(text, i);
                        ++i;
                    }
                    int charWidth = this.charAdvance(ch);
                    int cellOffset = this.glyphForChar(ch);
                    advance = charWidth + this.cells[(this.cellStarts[cellOffset] << 2) + 1];
                }
            }
            
            // Every counted character adds the cells[1] gap, matching measureText and drawText.
            int step = advance + this.cells[1];
            wordWidth += step;
            totalWidth += step;
            // The space's own width stays on the current line, and the next word starts from 0.
            // With step 6 and maxWidth 20, "ab cd" breaks at index 2 when 'c' brings the total to
            // 24. The new line starts at 6.
            if (ch == 32) {
                lastSpace = i;
                wordWidth = 0;
            }
            if (totalWidth > maxWidth && lastSpace != -1) {
                breakPositions[++lineCount] = lastSpace;
                totalWidth = wordWidth;
                lastSpace = -1;
            }
            
        }
        
        resourceArgIndex = prevResourcePos;
        intArgIndex = prevIntArgPos;
        // The closing boundary is end, so there are lineCount lines, indices 0 to lineCount - 1.
        breakPositions[++lineCount] = end;
        return lineCount;
    }

    
    /**
     * Space and byte 20 use glyph 0's width, and newline takes 0. Other characters use the width
     * of the glyph named by their cell list's first cell.
     */
    final int charAdvance(int ch) {
        if (ch != 32 && ch != 20) {
            if (ch == 10) {
                return 0;
            }
            int offset;
            if ((offset = this.glyphForChar(ch)) == -1) {
                return 0;
            }
            return this.glyphWidths[offset];
        }
        return this.glyphWidths[0] & 255;
    }

    
    final int glyphForChar(int letter) {
        
        // Codes outside charLookup, and codes without a glyph, fall back to the entry for space,
        // code 32.
        if (letter < 0 || letter >= this.charLookup.length || this.charLookup[letter] < 0) {
            letter = 32;
        }
        
        int offset = this.charLookup[letter];
        // Glyph of the first cell for this letter
        offset = this.cells[this.cellStarts[offset] << 2];
        return offset;
    }
    
    /**
     * Splits text into lines, with wrapText when maxWidth is positive and otherwise at '\n'. It
     * draws lines firstLine up to firstLine + lines, and a lines value of 0 or less means all.
     * Anchor bit 32 lifts the block by its full height and bit 2 by half. It returns the number of
     * lines drawn.
     */
    final int drawWrappedText(Graphics graphics, byte[] text, int x, int y, int anchor, int maxWidth, int firstLine, int lines) {
        // cells[2], the dy of the first cell, is subtracted as drawBytes and drawChar also do.
        y -= this.cells[2];
        int textLength = byteLength(text);
        int lineCount;
        
        if (maxWidth > 0) {
            lineCount = this.wrapText(text, 0, textLength - 1, maxWidth);
        } else {
            lineCount = findLineBreaks(text, 0, textLength - 1, '\n');
        }
        
        int lastLine;
        if (lines <= 0) {
            lastLine = lineCount;
        } else {
            lastLine = firstLine + lines;
        }
        
        if (lastLine > lineCount) {
            lastLine = lineCount;
        }
        
        // Skip a first line that holds only a line break
        int firstChar = breakPositions[firstLine] + 1;
        if (breakPositions[firstLine + 1] - breakPositions[firstLine] == 1 && firstChar < text.length && text[firstChar] == '\n') {
            ++firstLine;
        }
        
        lines = lastLine - firstLine;
        // Line height is lineSpacing plus glyph 0's height.
        int lineHeight = this.lineSpacing + (this.glyphHeights[0] & 255);
        
        if ((anchor & 32) != 0) {
            y -= lineHeight * lines;
        } else if ((anchor & 2) != 0) {
            y -= lineHeight * lines >> 1;
        }
        
        // -35 clears bits 2 and 32, and 16 is set because y now marks the top. For example anchor
        // 40 (32 | 8) becomes 24.
        anchor = anchor & -35 | 16;
        int oldPal = currentPalette;
        
        for (int line = firstLine; line < lastLine; ++line) {
            // A line starts one byte past its boundary, and its length reaches the next boundary.
            // The closing space or newline is included and drawn as blank width or as nothing.
            int normalLength = breakPositions[line] + 1;
            this.drawText(graphics, text, x, y, anchor, normalLength, breakPositions[line + 1] - breakPositions[line]);
            y += lineHeight;
        }
         
        // Restores the palette that inline control codes may have switched.
        currentPalette = oldPal;
        return lines;
    }

    
    /**
     * Joins a two-byte sequence: 0xC3 0xA9 gives (3 << 6) | 41 = 233.
     */
    private static int decodeUtf8Char(byte[] text, int index) {
        int ch = (text[index] & 31) << 6;
        return ch | text[index + 1] & 63;
    }
    
    
    /**
     * Draws text[start..start+length) from x, y and returns how far x advanced. Anchor bit 8
     * right-aligns and bit 1 centres, using measureText + 1. Bit 32 lifts by glyph 0's height and
     * bit 2 by half. Inserted texts are drawn recursively with anchor 0 at the current dx.
     */
    final int drawText(Graphics graphics, byte[] text, int x, int y, int anchor, int start, int length) {
        int end = start + length;
        int ch;
        int dx = x;
        int dy = y;
        if ((anchor & 9) != 0) {
            // measureText restores the argument positions, so the loop below reads the same
            // arguments.
            int textWidth = this.measureText(text, start, length) + 1;
            if ((anchor & 8) != 0) {
                dx -= textWidth;
            } else {
                dx -= textWidth >> 1;
            }
        }
        if ((anchor & 34) != 0) {
            byte glyphHeight = this.glyphHeights[0];
            if ((anchor & 32) != 0) {
                dy -= glyphHeight;
            } else {
                dy -= glyphHeight >> 1;
            }
        }
        for (; start < end; ++start) {
            if ((ch = text[start]) < 0) {
                ch = decodeUtf8Char(text, start);
                ++start;
            }
            
            if (ch == 126) {
                continue;
            }
            
            if (ch == 123) {
                byte[] bytes = GameCanvas.getText(resourceArgs[resourceArgIndex++]);
                dx += this.drawText(graphics, bytes, dx, dy, 0, 0, byteLength(bytes));
            } 
            else if (ch == 125) {
                formatInt(intArgs[intArgIndex++]);
                dx += this.drawText(graphics, digitBuffer, dx, dy, 0, 0, byteLength(digitBuffer));
            } 
            else if (ch == 94) {
                String version = ((MIDlet) GloftCATZ.instance).getAppProperty("MIDlet-Version");
                byte[] bytes = version.getBytes();
                dx += this.drawText(graphics, bytes, dx, dy, 0, 0, byteLength(bytes));
            } 
            // Code palette
            else if (ch >= 1 && ch <= 9 || ch >= 11 && ch <= 19) {
                // Codes 1 to 9 select palettes 0 to 8 and codes 11 to 19 select 9 to 17; for
                // example code 12 selects palette 10. The palette is not restored here.
                currentPalette = ch - (ch <= 9 ? 1 : 2);
            } 
            else if (ch == 124) {
                byte[] str;
                if (GameCanvas.state == 125 || GameCanvas.mode == 1) {
                    str = GameCanvas.labelTexts[1];
                } else {
                    str = GameCanvas.labelTexts[0];
                }
                int oldPal = currentPalette;
                // The label is drawn in palette 5, and the previous palette is then restored.
                currentPalette = 5;
                int width = this.drawText(graphics, str, dx, dy, 0, 0, byteLength(str));
                currentPalette = oldPal;
                dx += width;
            } 
            else if (ch != 32 && ch != 20) {
                int advance;
                if ((advance = this.charAdvance(ch)) > 0) {
                    // This indexes charLookup directly, without the range check of glyphForChar.
                    // It is only reached when the advance is positive.
                    this.drawAllCells(graphics, this.charLookup[ch] & 255, dx, dy, 0, 0, 0);
                    int cellOffset = this.glyphForChar(ch);
                    // Same advance formula as measureText, so measured and drawn widths agree.
                    dx += advance + this.cells[1] + this.cells[(this.cellStarts[cellOffset] << 2) + 1];
                }
            } 
            else {
                dx += this.glyphWidths[0] & 255;
            }
            
        }
        return dx - x;
    }

    
    /**
     * Draws one character with its top-left at x, after the cells[2] and vertical anchor
     * adjustments. charLookup is indexed directly, without the space fallback. There is no
     * horizontal anchoring, and x is returned unchanged.
     */
    final int drawChar(Graphics graphics, char ch, int x, int y, int anchor) {
        int drawY = y - this.cells[2];
        
        if ((anchor & 34) != 0) {
            byte glyphHeight = glyphHeights[0];
            if ((anchor & 32) != 0) {
                drawY -= glyphHeight;
            } else {
                drawY -= glyphHeight >> 1;
            }
        } 
        
        this.drawAllCells(graphics, this.charLookup[ch] & 255, x, drawY, 0, 0, 0);
        return x;
    }

    
    final int drawString(Graphics graphics, String string, int x, int y, int anchor) {
        // getBytes uses the platform's default encoding; drawText reads two-byte sequences from
        // bytes with the top bit set.
        return this.drawBytes(graphics, string.getBytes(), x, y, anchor);
    }

    
    /**
     * Applies the cells[2] baseline adjustment, draws the whole byte string, restores the palette
     * that inline codes may change and returns the drawn width.
     */
    final int drawBytes(Graphics graphics, byte[] bytes, int x, int y, int anchor) {
        y -= this.cells[2];
        int oldPal = this.currentPalette;
        int len = this.drawText(graphics, bytes, x, y, anchor, 0, byteLength(bytes));
        this.currentPalette = oldPal; // reset pal
        return len;
    }

    
    /**
     * Records the position of every delimiter in breakPositions, in wrapText's layout, with length
     * as the closing boundary. "ab\ncd" with length 5 gives -1, 2 and 5 and returns 2.
     */
    private static int findLineBreaks(byte[] data, int pos, int length, char delimiter) {
        int end = 0;
        breakPositions[0] = pos - 1;

        for (int i = pos; i < length; ++i) {
            if (data[i] == delimiter) {
                ++end;
                breakPositions[end] = i;
            }
        }

        ++end;
        breakPositions[end] = length;
        return end;
    }
    
}
