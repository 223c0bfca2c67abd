/*
 * Static text and resource helper for a MIDP canvas: a tracked clip size, font slots, loaded byte
 * resources and image sets all live in static fields shared by every caller. Text is addressed by
 * packed ids that pick a resource array and a byte offset, and strings there end at a zero byte. A
 * slot must be chosen with selectFont before measuring, wrapping or drawing, since those read the
 * per-font fields it fills. Bitmap fonts draw glyphs from an image set that must already be
 * loaded. Image sets are loaded one per call by tryLoadEntry, which follows chains kept in the
 * canvas scratch buffer.
 */
package fensaro.mengine;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import fensaro.TopTrumpsCanvas;

public final class TextRenderer {
    private static MIDlet midlet;
    /**
     * Scratch rectangle that drawStringInternal fills with saveClip and restores after each bitmap
     * glyph and at the end of the string.
     */
    private static int[] clipRect = new int[4];
    /**
     * Width and height of the current clip as last set by setClipRect or refreshScreenSize; the
     * clip methods read these instead of asking Graphics for them.
     */
    private static int graphWidth;
    private static int graphHeight;
    /**
     * Reused character buffer for the system font path; drawStringInternal enlarges it when a
     * string is longer, and dstIdx is the fill count, reset to 0 after every flush.
     */
    private static char[] dstBuffer = new char[64];
    private static int dstIdx;
    private static int textColor = 16777215;
    public static int maxFonts = 13;
    private static int loadedFontIdx = -1;
    private static boolean isBitmapFont;
    private static Font curFont;
    private static int charSpace = 1;
    private static int spacePixels = 3;
    /**
     * Each slot holds either an Integer image-set id for a bitmap font or a Font object, and
     * selectFont tells them apart with instanceof.
     */
    private static Object[] fonts = new Object[maxFonts];
    private static int[] fontColors = new int[maxFonts];
    /**
     * Shared by all bitmap slots: each slot reads from the array given in the latest
     * loadBitmapFont call, at its own offset in bitmapFontOffsets.
     */
    private static byte[] bitmapFontData;
    private static int[] bitmapFontOffsets = new int[maxFonts];
    private static int selectedFontOffset;
    private static boolean fontHasLower;
    private static boolean fontHasUpper;
    private static boolean fontUpperAsLower;
    private static boolean fontHasDigits;
    private static boolean fontHasExtended;
    /**
     * Per-font offsets that selectFont derives so that base + 2 * character code lands on the
     * right 2-byte glyph entry.
     */
    private static int upperEntryBase;
    private static int digitEntryBase;
    private static int extendedEntryBase;
    // Addresses pack the resource index in bits 16..23 and the byte offset in bits 0..15.
    public static byte[][] resources;
    private static Image[][] images;

    public static void setMidlet(MIDlet midletInstance) {
        // Only the first non-null MIDlet is kept; later calls are ignored.
        if (midlet == null) {
            midlet = midletInstance;
        }
    }

    public static MIDlet getMidlet() {
        return midlet;
    }

    public static void refreshScreenSize() {
        graphWidth = GameCanvas.getScreenWidth();
        graphHeight = GameCanvas.getScreenHeight();
    }

    /**
     * Stores the clip origin from Graphics but the tracked width and height, so the pair must be
     * kept current through setClipRect.
     */
    public static void saveClip(Graphics graphics, int[] rectOut) {
        rectOut[0] = graphics.getClipX();
        rectOut[1] = graphics.getClipY();
        rectOut[2] = graphWidth;
        rectOut[3] = graphHeight;
    }

    public static int getClipX(Graphics graphics) {
        return graphics.getClipX();
    }

    public static int getClipY(Graphics graphics) {
        return graphics.getClipY();
    }

    public static int getClipWidth() {
        return graphWidth;
    }

    public static int getClipHeight() {
        return graphHeight;
    }

    public static void restoreClip(Graphics graphics, int[] rectIn) {
        setClipRect(graphics, rectIn[0], rectIn[1], rectIn[2], rectIn[3]);
    }

    public static void setClipRect(Graphics graphics, int x, int y, int w, int h) {
        // Graphics translation moves the origin, so the visible screen in translated coordinates
        // starts at minus the translation.
        int translateX = -graphics.getTranslateX();
        int translateY = -graphics.getTranslateY();
        int screenW = translateX + GameCanvas.getScreenWidth();
        int screenH = translateY + GameCanvas.getScreenHeight();
        // Clamps the rectangle to the screen. With no translation and a 240 pixel screen, x = -10
        // and w = 50 give clippedX 0 and clippedW 40.
        int clippedX = Math.max(x, translateX);
        int clippedY = Math.max(y, translateY);
        int clippedW = Math.min(x + w, screenW) - clippedX;
        int clippedH = Math.min(y + h, screenH) - clippedY;
        // An empty or inverted result becomes a zero-size clip at the screen origin, so no drawing
        // happens and the tracked size stays non-negative.
        if (clippedW <= 0 || clippedH <= 0) {
            clippedW = clippedH = 0;
            clippedX = translateX;
            clippedY = translateY;
        }
        graphWidth = clippedW;
        graphHeight = clippedH;
        graphics.setClip(clippedX, clippedY, clippedW, clippedH);
    }

    /**
     * Intersects the request with the current clip, using the tracked width and height for its
     * extent; setClipRect then clamps to the screen and zeroes any empty result.
     */
    public static void intersectClip(Graphics graphics, int x, int y, int w, int h) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int newX = Math.max(x, clipX);
        int newY = Math.max(y, clipY);
        int newW = Math.min(x + w, clipX + graphWidth) - newX;
        int newH = Math.min(y + h, clipY + graphHeight) - newY;
        setClipRect(graphics, newX, newY, newW, newH);
    }

    public static void loadBitmapFont(int imageResId, byte[] fontData, int dataOffset, int fontIdx) {
        // Any previous content of the slot is dropped before the slot is reused.
        if (fonts[fontIdx] != null) {
            fonts[fontIdx] = null;
            System.gc();
        }
        // The image-set id is boxed so that the slot's type marks it as a bitmap font.
        fonts[fontIdx] = new Integer(imageResId);
        bitmapFontData = fontData;
        bitmapFontOffsets[fontIdx] = dataOffset;
    }

    public static void createSystemFont(int face, int style, int size, int color, int fontIdx) {
        // Also makes the new font current for later width calls, but loadedFontIdx and the text
        // colour change only through selectFont.
        fonts[fontIdx] = Font.getFont(face, style, size);
        fontColors[fontIdx] = color;
        curFont = (Font) fonts[fontIdx];
    }

    public static int getCurrentSlot() {
        return loadedFontIdx;
    }

    public static void selectFont(int fontIdx) {
        loadedFontIdx = fontIdx;
        // fontIdx -1 keeps isBitmapFont and the system font from the previous selection and clears
        // the bitmap state.
        if (loadedFontIdx != -1) {
            isBitmapFont = fonts[fontIdx] instanceof Integer;
        }
        if (isBitmapFont && loadedFontIdx != -1) {
            selectedFontOffset = bitmapFontOffsets[fontIdx];
            // Header byte 2 holds flags: bit 0 lowercase, bit 1 uppercase, bit 2 digits, bit 3
            // extended glyphs, bit 5 uppercase drawn with the lowercase glyphs.
            byte flags = bitmapFontData[selectedFontOffset + 2];
            fontHasLower = (flags & 1) != 0;
            fontHasUpper = (flags & 2) != 0;
            fontUpperAsLower = (flags & 32) != 0;
            fontHasDigits = (flags & 4) != 0;
            fontHasExtended = (flags & 8) != 0;
            // Each present range of 26 letters takes 52 bytes of 2-byte entries and the 10 digits
            // take 20. With all three ranges, upperEntryBase ends as 52 - 130 = -78, so 'A' gives
            // -78 + 130 = 52; digitEntryBase ends as 104 - 96 = 8, so '0' gives 104;
            // extendedEntryBase is 124.
            upperEntryBase = fontHasLower ? 52 : 0;
            digitEntryBase = (fontHasUpper ? 52 : 0) + upperEntryBase;
            extendedEntryBase = (fontHasDigits ? 20 : 0) + digitEntryBase;
            upperEntryBase -= 130;
            digitEntryBase -= 96;
            
        } else {
            if (!isBitmapFont && loadedFontIdx != -1) {
                curFont = (Font) fonts[fontIdx];
                setColor(fontColors[fontIdx]);
            }
            // Clears every bitmap field so a system font or index -1 leaves no stale glyph layout.
            selectedFontOffset = 0;
            fontHasLower = false;
            fontHasUpper = false;
            fontUpperAsLower = false;
            fontHasDigits = false;
            fontHasExtended = false;
            upperEntryBase = 0;
            digitEntryBase = 0;
            extendedEntryBase = 0;
        }
    }

    public static int getFontHeight(int fontIdx) {
        if (fonts[fontIdx] instanceof Integer) {
            // For a bitmap slot, header byte 0 is the line height in pixels.
            return bitmapFontData[bitmapFontOffsets[fontIdx] + 0];
        }
        return ((Font) fonts[fontIdx]).getHeight();
    }

    public static void setCharSpacing(int spacing) {
        charSpace = spacing;
    }

    /**
     * Returns the advance width of one byte: bitmap fonts look it up in their glyph table, system
     * fonts ask the Font, and a zero byte gives 0.
     */
    private static int getCharWidth(byte ch) {
        int width = 0;
        if (isBitmapFont) {
            // The glyph table begins after the 4 header bytes and one count byte per image row,
            // header byte 3 giving the number of rows.
            int offset = 4 + bitmapFontData[selectedFontOffset + 3];
            if (ch != 0) {
                int index = -1;
                if (fontHasLower && ch >= 97 && ch < 123) {
                    // 'a' (97) maps to 0 and 'z' to 50. With fontUpperAsLower set, uppercase reuses these
                    // same slots, since 2 * 65 - 130 is also 0.
                    index = 2 * ch - 194;
                } else if (ch >= 65 && ch < 91) {
                    if (fontUpperAsLower) {
                        index = 2 * ch - 130;
                    } else if (fontHasUpper) {
                        index = upperEntryBase + 2 * ch;
                    }
                } else if (fontHasDigits && ch >= 48 && ch < 58) {
                    index = digitEntryBase + 2 * ch;
                } else {
                    // Extended glyphs are 3-byte entries (code, x, width) after the fixed ranges;
                    // the search returns a multiple of 3, and the + 1 puts index on the x byte so
                    // the width is read one byte further.
                    int glyphOffset = findGlyphOffset(ch, offset + extendedEntryBase);
                    boolean extendedExists = fontHasExtended && glyphOffset != -1;
                    if (extendedExists) {
                        index = extendedEntryBase + glyphOffset + 1;
                    }
                }
                // A byte with no glyph entry has width 0 unless it is a space, which uses
                // spacePixels.
                if (index != -1) {
                    width = bitmapFontData[selectedFontOffset + offset + index + 1];
                } else if (ch == 32) {
                    width = spacePixels;
                } else if (ch == 10 || ch == 13) {
                    width = 0;
                }
            }
        } else {
            width = curFont.charWidth((char) (ch & 255));
        }
        return width;
    }

    private static void setColor(int color) {
        textColor = color;
    }

    private static int getStringLength(byte[] str, int strOffset) {
        int length = 0;
        // Counts bytes up to, not including, the zero terminator.
        for (byte ch = str[strOffset]; ch != 0; ch = str[strOffset]) {
            ++length;
            ++strOffset;
        }
        return length;
    }

    private static int getStringWidth(byte[] str, int strOffset) {
        if (isBitmapFont) {
            int width = 0;
            for (byte ch = str[strOffset]; ch != 0; ch = str[strOffset]) {
                width += getCharWidth(ch) + charSpace;
                ++strOffset;
            }
            // Spacing is added after every character, so one trailing gap is removed: widths 5 and
            // 6 with spacing 1 give 6 + 7 - 1 = 12.
            return width - (width > 0 ? charSpace : 0);
        }
        int length = getStringLength(str, strOffset);
        int width = 0;
        try {
            width = 0;
            for (int i = 0; i < length; ++i) {
                width += curFont.charWidth((char) (255 & str[strOffset + i]));
            }
        } catch (NullPointerException e) {
        }
        return width;
    }

    public static int getStringWidthById(int id) {
        int resourceId = (id & 16711680) >> 16;
        int offset = id & '\uffff';
        return getStringWidth(resources[resourceId], offset);
    }

    /**
     * Fills result[0] with the widest line and result[1] with the total height in the selected
     * font's line height.
     */
    private static void measureString(byte[] str, int strOffset, int[] result) {
        result[0] = 0;
        result[1] = 0;
        int currentLineWidth = 0;
        int addSpacing = isBitmapFont ? charSpace : 0;
        for (byte ch = str[strOffset]; ch != 0; ch = str[strOffset]) {
            // Every CR or LF adds a line height, even on an empty line, while the last line counts
            // only if it has width: "ab\ncd" gives two heights, "ab\n" gives one.
            if (ch == 10 || ch == 13) {
                if (currentLineWidth > 0) {
                    result[0] = Math.max(result[0], currentLineWidth - addSpacing);
                    currentLineWidth = 0;
                }
                result[1] += getFontHeight(loadedFontIdx);
            } else {
                currentLineWidth += getCharWidth(ch) + addSpacing;
            }
            ++strOffset;
        }
        if (currentLineWidth > 0) {
            result[0] = Math.max(result[0], currentLineWidth - addSpacing);
            result[1] += getFontHeight(loadedFontIdx);
        }
    }

    public static void measureStringById(int id, int[] result) {
        int resourceId = (id & 16711680) >> 16;
        int offset = id & '\uffff';
        measureString(getResource(resourceId), offset, result);
    }

    private static int drawStringInternal(Graphics graphics, byte[] str, int strOffset, int x, int y, int anchor) {
        int clipY = getClipY(graphics);
        int clipH = getClipHeight();
        int lineCount = 1;
        int initialX = x;
        if (isBitmapFont) {
            saveClip(graphics, clipRect);
            // Bitmap header: byte 0 glyph height, byte 1 vertical gap, byte 3 number of image
            // rows, then one byte per row with how many glyphs it holds.
            int pieceStringPos = bitmapFontOffsets[loadedFontIdx];
            Image fontImage = getImage((Integer) fonts[loadedFontIdx]);
            byte fontHeight = bitmapFontData[pieceStringPos + 0];
            byte gap = bitmapFontData[pieceStringPos + 1];
            int innerGap = bitmapFontData[pieceStringPos + 3];
            int indexOffset = 4 + innerGap;
            byte lowerCount = (byte) (fontHasLower ? 26 : 0);
            byte upperCount = (byte) (fontHasUpper ? 26 : 0);
            byte digitCount = (byte) (fontHasDigits ? 10 : 0);
            byte currentCharCode = str[strOffset];
            // Uppercase is drawn when the font has its own uppercase glyphs or reuses the
            // lowercase ones.
            boolean hasUppercase = fontHasUpper || fontUpperAsLower;
            while (currentCharCode != 0) {
                boolean isLowercase = fontHasLower && currentCharCode >= 97 && currentCharCode < 123;
                boolean isUppercase = hasUppercase && currentCharCode >= 65 && currentCharCode < 91;
                boolean isDigit = fontHasDigits && currentCharCode >= 48 && currentCharCode < 58;
                int charInfoOffset = -1;
                int charIndex = -1;
                if (isLowercase) {
                    charIndex = currentCharCode - 97;
                    charInfoOffset = 2 * charIndex;
                } else if (isUppercase) {
                    if (fontUpperAsLower) {
                        charIndex = currentCharCode - 65;
                        charInfoOffset = 2 * charIndex;
                    } else {
                        charIndex = lowerCount + currentCharCode - 65;
                        charInfoOffset = 2 * charIndex;
                    }
                } else if (isDigit) {
                    charIndex = lowerCount + upperCount + currentCharCode - 48;
                    charInfoOffset = 2 * charIndex;
                } else {
                    int glyphOffset = findGlyphOffset(currentCharCode, indexOffset + 2 * (lowerCount + upperCount + digitCount));
                    boolean extFound = fontHasExtended && glyphOffset != -1;
                    if (extFound) {
                        // charIndex counts glyphs for picking the image row, and charInfoOffset is
                        // the byte offset of the x value in the table; for extended entries each 3
                        // bytes is one glyph.
                        charIndex = (lowerCount + upperCount + digitCount) + glyphOffset / 3;
                        charInfoOffset = 2 * (lowerCount + upperCount + digitCount) + glyphOffset + 1;
                    }
                }
                int imgIdx = 0;
                // Walks the row counts to turn charIndex into a row number; with rows of 26 and 36
                // glyphs, glyph 30 falls in row 1.
                for (int i = 0; i < innerGap; ++i) {
                    byte charsInImage = bitmapFontData[pieceStringPos + 4 + i];
                    if (charIndex < charsInImage) {
                        break;
                    }
                    ++imgIdx;
                    charIndex -= charsInImage;
                }
                // Drawing ends once the pen is below the clip bottom, since later lines would also
                // be hidden.
                if (y > clipY + clipH) {
                    break;
                }
                if (charInfoOffset != -1) {
                    byte charW = bitmapFontData[pieceStringPos + indexOffset + charInfoOffset + 1];
                    // Glyphs above the clip top are not drawn, but the pen still advances so later
                    // glyphs keep their positions.
                    if (y - gap + fontHeight >= clipY) {
                        int imageX = 255 & bitmapFontData[pieceStringPos + indexOffset + charInfoOffset];
                        // Each image row is fontHeight + 2 * gap pixels tall in the font image.
                        int imageY = imgIdx * (fontHeight + 2 * gap);
                        // The clip is reset from the saved one for every glyph so the cells don't
                        // shrink cumulatively. The cell shows only this glyph, because the font
                        // image is shifted left by imageX and up by the row start (anchored at its
                        // TOP | LEFT).
                        restoreClip(graphics, clipRect);
                        intersectClip(graphics, x, y - gap, charW, fontHeight + 2 * gap);
                        graphics.drawImage(fontImage, x - imageX, y - gap - imageY, Graphics.TOP | Graphics.LEFT);
                    }
                    x += charW + charSpace;
                } else if (currentCharCode == 32) {
                    x += spacePixels + charSpace;
                } else if (currentCharCode == 10 || currentCharCode == 13) {
                    y += fontHeight;
                    x = initialX;
                    ++lineCount;
                }
                ++strOffset;
                currentCharCode = str[strOffset];
            }
            restoreClip(graphics, clipRect);
        } else {
            int LineHeight = getFontHeight(loadedFontIdx);
            int length = getStringLength(str, strOffset);
            if (dstBuffer.length < length) {
                dstBuffer = new char[length];
            }
            graphics.setFont(curFont);
            // In the system font path anchor is passed on to drawChars, and the bitmap path
            // ignores it. Returns the line count, adding one for each CR or LF.
            graphics.setColor(textColor);
            // Characters are collected per line and flushed with one drawChars at each CR or LF;
            // lines above the clip top are skipped and lines below the clip bottom end the loop.
            for (int i = 0; i < length && y <= clipY + clipH; ++i) {
                byte ch = str[strOffset + i];
                if (ch == 10 || ch == 13) {
                    graphics.drawChars(dstBuffer, 0, dstIdx, x, y, anchor);
                    dstIdx = 0;
                    y += LineHeight;
                    x = initialX;
                    ++lineCount;
                } else if (y + LineHeight >= clipY) {
                    // The byte is widened as unsigned, so codes 128 to 255 map to the same char
                    // values.
                    dstBuffer[dstIdx++] = (char) (255 & ch);
                }
            }
            if (dstIdx > 0) {
                graphics.drawChars(dstBuffer, 0, dstIdx, x, y, anchor);
                dstIdx = 0;
            }
        }
        return lineCount;
    }

    /**
     * Decodes the resource index and offset from id and draws the text found there.
     */
    public static int drawStringById(Graphics graphics, int id, int x, int y, int anchor) {
        // Bits 16 to 23 select the resource array and the low 16 bits the start of the
        // zero-terminated string in it.
        int idx = (id & 16711680) >> 16, offset = id & '\uffff';
        return drawStringInternal(graphics, resources[idx], offset, x, y, anchor);
    }

    /**
     * find the offset from font resource, by giving character
     * @param ch char to encode
     * @param offset offset to where encoding data is stored
     * @return -1 if not found, offset if found
     */
    private static int findGlyphOffset(int ch, int offset) {
        int pieceStringPos = bitmapFontOffsets[loadedFontIdx];
        byte currentCharCode;
        int i = offset;
        // Scans 3-byte entries until a code byte of -1; the comparison uses the signed byte, so
        // the caller's signed byte code matches directly.
        for (; (currentCharCode = bitmapFontData[pieceStringPos + i]) != -1; i += 3) {
            if (ch == currentCharCode) {
                return i - offset;
            }
        }
        return -1;
    }

    /**
     * Rewrites str in place so that each line fits maxWidth: a CR replaces the last space before
     * the overflowing character, and the number of lines is returned.
     */
    private static int wrapText(byte[] str, int strOffset, int maxWidth) {
        int lines = 1;
        int currentLineWidth = 0;
        int lastSpace = -1;
        for (byte ch = str[strOffset]; ch != 0; ch = str[strOffset]) {
            if (ch == 32) {
                lastSpace = strOffset;
            } else if (ch == 13) {
                lastSpace = strOffset;
                str[strOffset] = 32;
                ch = 32;
            } else if (ch == 10) {
                lastSpace = strOffset;
            }
            int charWidth = getCharWidth(ch);
            // An LF always takes the break branch, so it ends the line even when there is room.
            if (currentLineWidth + charWidth <= maxWidth && ch != 10) {
                if (isBitmapFont) {
                    currentLineWidth += charWidth + charSpace;
                } else {
                    currentLineWidth += charWidth;
                }
                ++strOffset;
            } else {
                // A line with no space before the overflow cannot be broken, so wrapping stops
                // there and the count so far is returned.
                if (lastSpace == -1) {
                    break;
                }
                // Resumes just after the break point. With system font widths 6 for letters and 3
                // for space and maxWidth 20, "aa bb" reaches 15 after the space, 'b' would make
                // 21, so the space becomes CR and lines becomes 2.
                strOffset = lastSpace;
                if (ch != 10) {
                    str[strOffset] = 13;
                }
                ++strOffset;
                ++lines;
                currentLineWidth = 0;
                lastSpace = -1;
            }
        }
        return lines;
    }

    public static int wrapTextById(int id, int maxWidth) {
        int strID = (id & 16711680) >> 16, offset = id & '\uffff';
        return wrapText(resources[strID], offset, maxWidth);
    }

    public static void allocateResources(int resourcesLimit) {
        if (resources == null) {
            resources = new byte[resourcesLimit][];
        }
    }

    private static byte[] loadResourceBytes(String fileName, int bytesToRead) {
        byte[] bytes = null;
        // The resource is opened through the String class.
        InputStream inStream = fileName.getClass().getResourceAsStream(fileName);
        DataInputStream dis = new DataInputStream(inStream);
        try {
            int bytesRead = 0;
            // A length of -1 means the file starts with a 4-byte big-endian length that sizes the
            // array.
            if (bytesToRead == -1) {
                bytesToRead = dis.readInt();
            }
            bytes = new byte[bytesToRead];
            int s;
            // Reads the rest byte by byte from the underlying stream; an IOException leaves the
            // array only partly filled.
            while ((s = inStream.read()) != -1) {
                bytes[bytesRead++] = (byte) s;
            }
        } catch (IOException e) {
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
            }
        }
        return bytes;
    }

    public static void loadResource(int index, String fileName) {
        // Grows the table to index + 1 entries, keeping loaded entries, so any index can be loaded
        // first.
        if (resources == null || resources.length <= index) {
            byte[][] newTextures = new byte[index + 1][];
            if (resources != null) {
                System.arraycopy(resources, 0, newTextures, 0, resources.length);
            }
            resources = newTextures;
        }
        // A slot that is already filled is not read again.
        if (resources[index] == null) {
            resources[index] = loadResourceBytes(fileName, -1);
        }
    }

    public static boolean hasResource(int index) {
        if (index < resources.length && resources[index] != null) {
            return true;
        }
        return false;
    }

    public static final byte[] getResource(int id) {
        return resources[id];
    }

    /**
     * 
     * @param address is address (or offset), decoded from id
     * @param value is value
     */
    public static void setByte(int address, byte value) {
        int index = (address & 16711680) >> 16, offset = address & '\uffff';
        resources[index][offset] = value;
    }

    /**
     * 
     * @param address is address (or offset), decoded from id
     * @return byte at specified location
     */
    public static final byte getByte(int address) {
        int index = (address & 16711680) >> 16, offset = address & '\uffff';
        return resources[index][offset];
    }

    /**
     * Reads the byte at the given address as an unsigned value.
     */
    public static final int getUnsignedByte(int address) {
        int index = (address & 16711680) >> 16, offset = address & '\uffff';
        return (resources[index][offset] & 255);
    }

    /**
     * 
     * @param address is address (or offset), decoded from id
     * @return an unsigned integer
     */
    public static final int getUnsignedShort(int address) {
        int index = (address & 16711680) >> 16, offset = address & '\uffff';
        // Big-endian: the byte at offset is the high byte.
        return (resources[index][offset] & 255) << 8 | (resources[index][offset + 1] & 255);
    }

    /**
     * Reads the big-endian 16 bit entry of a table of shorts.
     * @param data is raw byte data array
     * @param offset is specific location on where the table starts within raw data array
     * @param element is the index of the entry in the table
     * @return 16 bit short, calculated from raw data array
     */
    private static short readShortAt(byte[] data, int offset, int element) {
        offset += element * 2;
        // The entry sits at offset + 2 * element, read big-endian and cast to a signed short.
        return (short) (((0xff & data[offset++]) << 8) + (0xff & data[offset]));
    }

    public static final short getShort(int address) {
        int index = (address & 0xff0000) >> 16;
        int offset = address & 0x00ffff;
        byte byteArray[] = resources[index];
        return (short) ((byteArray[offset++] & 0xff) << 8 | (byteArray[offset++] & 0xff));
    }

    public static final int parseIntOrDefault(int address, int defaultVal) {
        int index = (address & 16711680) >> 16, offset = address & '\uffff';
        byte[] bytes = resources[index];
        int n, sign = 1, nDigits = 0, ch, start;
        n = 0;
        // Accepts one leading minus, then only ASCII digits up to the zero terminator; any other
        // byte returns defaultVal. "-42" gives -42, and an empty digit run gives 0.
        if (bytes[offset] == '-') {
            sign = -1;
            ++offset;
        }
        for (start = offset; bytes[offset] != 0; ++offset) {
            ch = bytes[offset];
            if (ch < 48 || ch > 57) {
                return defaultVal;
            }
            nDigits++;
        }
        offset = start;
        // Digits are checked first and converted in a second pass, so defaultVal is returned
        // before any partial value is built.
        while (nDigits > 0) {
            ch = bytes[offset];
            n = 10 * n + (ch - 48);
            nDigits--;
            offset++;
        }
        return sign * n;
    }

    /**
     * Gets string by address
     * @param address memory address
     * @return returns string
     */
    private static String getString(int address) {
        int strID = (address & 16711680) >> 16, offset = address & '\uffff';
        byte[] bytes = resources[strID];
        // Converts the bytes with the platform's default character encoding.
        return new String(bytes, offset, getStringLength(bytes, offset));
    }

    public static final byte[] getByteArray(int address) {
        int strID = (address & 16711680) >> 16, start = address & '\uffff';
        byte[] bytes = resources[strID];
        byte[] data = new byte[getStringLength(bytes, start)];
        copyBytes(bytes, start, data.length, data, 0);
        return data;
    }

    /**
     * Reads the big-endian 16-bit offset at entry elements of the table and keeps the table's
     * resource index: table 0x010000, element 3, reads bytes 6 and 7 of resource 1, and a stored
     * 0x0120 gives 0x010120.
     */
    public static final int getIndexedAddress(int table, int elements) {
        int index = (table & 0xff0000) >> 16;
        int offset = table & 0x00ffff;
        byte byteArray[] = resources[index];
        offset += elements * 2;
        return (table & 0xff0000) + ((byteArray[offset++] & 0xff) << 8 | (byteArray[offset++] & 0xff));
    }

    /**
     * @return 16bit short number, from big endian stream
     */
    public static short readShortBigEndian(byte[] data, int start) {
        return (short) ((0xff & data[start++]) << 8 | (0xff & data[start++]));
    }

    public static void writeShort(byte[] data, int start, short value) {
        data[start] = (byte) (value >> 8);
        data[start + 1] = (byte) (value & 0x00FF);
    }

    /**
     * slow, but effective copy
     */
    public static void copyBytes(byte[] source, int sourceOffset, int size, byte[] destination, int destOffset) {
        for (int i = 0; i < size; i++) {
            destination[destOffset + i] = source[sourceOffset + i];
        }
    }

    /**
     * Writes n in ASCII decimal at start and returns the digit count: 305 writes '3', '0', '5' and
     * returns 3, 0 writes "0", and a negative n writes nothing and returns 0.
     */
    public static int writeDecimal(int n, byte[] data, int start) {
        int length = (n == 0 ? 1 : 0);
        int p = n;

        while (p > 0) {
            ++length;
            p /= 10;
        }
        p = n;
        // Digits are filled from the last position back, since the count was worked out first.
        for (int i = length - 1; i >= 0; --i) {
            data[start + i] = (byte) ('0' + (p % 10));
            p /= 10;
        }
        return length;
    }

    public static void allocateImageTable() {
        if (images == null) {
            images = new Image[100][];
        }
    }

    private static void loadImageSet(int id) {

        // The table at address 0 gives, for each set id, a short holding the first image number
        // and a byte holding the number of images.
        int addr = getIndexedAddress(0, id);
        int baseImageID = getShort(addr + 0);
        int nImages = getUnsignedByte(addr + 2);

        // A set is built only once; later calls keep the existing array.
        if (images[id] == null) {
            images[id] = new Image[nImages];
            for (int i = 0; i < nImages; i++) {
                loadImage(id, baseImageID, i);
            }
        }
    }

    private static void loadImage(int id, int baseImageResID, int imageNumber) {
        int imageResID = baseImageResID + imageNumber;

        if (images[id][imageNumber] == null) {
            String filename;
            // The file name of each image comes from the zero-terminated string listed for its
            // image number in the table at address 216.
            filename = getString(getIndexedAddress(216, imageResID));
            try {
                // A failed load leaves the slot null and is not retried within this set build.
                images[id][imageNumber] = Image.createImage(filename);
            } catch (IOException ex) {
            }
        }
    }

    /**
     * The set must already be loaded; only its first image is returned.
     */
    public static Image getImage(int imageID) {
        return getImageSet(imageID)[0];
    }

    /**
     * Gets the image set at the given reference table index
     * @param id reference table index
     * @return array of images
     */
    public static Image[] getImageSet(int id) {
        return images[id];
    }

    public static void removeLookup(int lookupTable, int index) {
        clearEntry(lookupTable, index);
    }

    /**
     * Loads at most one image set per call from the chain at index and returns true only once the
     * chain is used up; the first call only starts the chain, and then each call loads the set
     * named by the next entry.
     */
    public static boolean tryLoadEntry(int lookupTable, int index) {
        int imageId = acquireEntry(lookupTable, index);
        // A positive result is an offset in the scratch buffer whose byte is the id of the set to
        // load.
        if (imageId > 0) {
            loadImageSet(TopTrumpsCanvas.scratchBuffer[imageId]);
        }

        if (imageId == -1) {
            return true;
        }
        return false;
    }

    /**
     * Zeroing the slot makes the next tryLoadEntry start this chain again.
     */
    private static void clearEntry(int lookupTable, int index) {
        short lookupEntryOffset = readShortAt(TopTrumpsCanvas.scratchBuffer, lookupTable, index);
        TopTrumpsCanvas.scratchBuffer[lookupEntryOffset] = 0;
    }

    /**
     * The lookup table holds 2-byte offsets of slots. An empty slot is set to index + 1 and 0 is
     * returned; otherwise the stored value names the next table entry, whose referenced byte must
     * be non-negative for the slot to advance by one and that entry's offset to be returned, and a
     * negative byte returns -1.
     */
    private static int acquireEntry(int lookupTable, int index) {
        short lookupEntryOffset = readShortAt(TopTrumpsCanvas.scratchBuffer, lookupTable, index);
        byte imageId = TopTrumpsCanvas.scratchBuffer[lookupEntryOffset];
        if (imageId == 0) {
            TopTrumpsCanvas.scratchBuffer[lookupEntryOffset] = (byte) (index + 1);
            return 0;
        }
        short imageOffset = readShortAt(TopTrumpsCanvas.scratchBuffer, lookupTable, imageId);
        byte imageUsage = TopTrumpsCanvas.scratchBuffer[imageOffset];
        if (imageUsage >= 0) {
            TopTrumpsCanvas.scratchBuffer[lookupEntryOffset]++;
            return imageOffset;
        }
        return -1;
    }

    /**
     * Counts the same kind of chain in resource 0 without changing it: from the entry stored in
     * the slot, or index + 1 if the slot is 0, it counts entries until one whose referenced byte
     * is negative.
     */
    public static int countChain(int lookupTable, int index) {
        byte[] resData = resources[0];
        short lookupEntryOffset = readShortAt(resData, lookupTable, index);
        int endImageIndex;
        if ((endImageIndex = resData[lookupEntryOffset]) == 0) {
            endImageIndex = index + 1;
        }
        int chains = 0;
        while (resData[readShortAt(resData, lookupTable, endImageIndex)] >= 0) {
            ++endImageIndex;
            ++chains;
        }

        return chains;
    }
}
