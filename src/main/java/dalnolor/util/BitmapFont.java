/*
 * Draws text from one strip image of glyphs. A font resource holds a case flag, the charset, one
 * advance per glyph and then image data whose glyphs sit side by side, so a glyph's source x is
 * the sum of the advances before it. load parses fonts and caches them by id, and setColor
 * recolours by patching colour bytes and a CRC-32 inside the image data, keeping up to eight
 * coloured images. Text is laid out into per-character widths and source offsets, optionally
 * wrapped into line starts, and kept in a three-slot round-robin cache keyed by string identity.
 * Drawing and scroll state live in fields, so calls on one instance must not overlap.
 */
package dalnolor.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import pelnetor.io.ResourceStore;

public final class BitmapFont
{
    // bitmap font look-up fields:
    private boolean caseSensitive;
    /**
     * Advance in pixels of each glyph, indexed like charset.
     */
    private byte[] advances;
    /**
     * x of each glyph in the strip, the running sum of earlier advances; for example, advances 5,
     * 3, 4 give offsets 0, 5, 8.
     */
    private short[] offsets;
    /**
     * Glyph characters in strip order; a character's index here selects its advance and offset.
     */
    private String charset;
    public Image image;
    /**
     * spaceChar is charset's index of ' ', or -1 when the font has no space glyph.
     */
    private int charHeight,
                spaceChar;

    /**
     * Colour of the current image; 0 means the unmodified image.
     */
    private int color;

    // recoloured images of this font, keyed by colour:
    private LruCache imageCache = new LruCache(8, -1);
    
    // cache for text layout and wrapping:
    private String[] cacheKeys = new String[3];
    /**
     * Six entries per slot for three slots: char indices, line widths, source x, char widths, line
     * starts and a Short line count.
     */
    private Object[] cacheEntries = new Object[18];

    // we share these in the cache. if you want to be able to make any
    // modifications, you gotta deep copy them.
    private byte[] charWidths;
    /**
     * lineStarts holds the first character index of each line plus a closing entry equal to the
     * text length.
     */
    private short[] lineWidths,
                    lineStarts,
                    sourceX;
    /**
     * Last slot written; it is advanced before use, so stores go to slots 1, 2, 0, 1 and so on.
     */
    private byte cacheSlot;

    /**
     * Charset index of each character: -2 for a newline, -100 for '~', and -1 when the charset
     * lacks the character.
     */
    private int[] charIndices;

    /**
     * position is the first visible line, and lineCount is the number of lineStarts entries;
     * wrappedSlot is the cache slot that the scroll position belongs to.
     */
    private short linesPerPage,
                  position,
                  lineCount,
                  wrappedSlot;
    
    // truncated text:
    private int skipped;
    private boolean truncate;
    
    /**
     * Resource path, kept so that copy and setColor can re-read the font bytes.
     */
    private String path;
    
    /**
     * Fonts by id: at most ten, each costing 1, with no expiry.
     */
    private static LruCache CACHE = new LruCache(10, -1);

    private BitmapFont()
    {
        color = 0;
    }

    /**
     * Fonts are cached by font id, not by path, so a second path with the same id returns the
     * first font.
     */
    public static final BitmapFont load(String path, int fontId)
    {
        
        // Rebuilt here after clearCache has set it to null.
        if (CACHE == null) { CACHE = new LruCache(10, -1); }
        Integer key = new Integer(fontId);
        BitmapFont bmf;
        if ((bmf = (BitmapFont) CACHE.get(key)) == null)
        {
            byte[] b = null;
            // Without a path, the resource name comes from the id; for example, id 3 gives
            // "/3.bmf".
            if (path == null) { path = "/" + fontId + ".bmf"; }
            b = ResourceStore.loadBytes(path, true);
            bmf = new BitmapFont();
            bmf.path = path;
            bmf.parse(b, 0);
            CACHE.put(key, bmf);
        }
        return bmf;
    }
    
    /**
     * Leaves CACHE null so that the next load builds a new one; fonts already returned stay
     * usable.
     */
    public static final synchronized void clearCache()
    {
        if (CACHE != null) { CACHE.clear(); }
        CACHE = null;
        System.gc();
    }

    /**
     * Builds a new instance from the same resource, bypassing the id cache, so it has its own
     * colour, layout cache and scroll state; it starts at colour 0.
     */
    public final BitmapFont copy()
    {
        byte[] b = ResourceStore.loadBytes(path, true);
        BitmapFont bmf = new BitmapFont();
        bmf.path = path;
        bmf.parse(b, 0);
        return bmf;
    }

    /**
     * Reads the header and builds advances and offsets, then turns the remaining bytes into the
     * image, recolouring them first unless replaceColor is 0. The image is stored in imageCache
     * under its colour. On an IOException the method returns, keeping whatever fields were already
     * set.
     */
    private void parse(byte[] b, int replaceColor)
    {
        ByteArrayInputStream byteIn = null;
        try
        {
            byteIn = new ByteArrayInputStream(b);
            DataInputStream dataIn = new DataInputStream(byteIn);
            caseSensitive = dataIn.readBoolean();
            charset = dataIn.readUTF();
            spaceChar = charset.indexOf(' ');
            int len = charset.length(); 
            advances = new byte[len];
            offsets = new short[len];
            short offset = 0;
            for (int i = 0; i < len; ++i)
            {
                byte a = dataIn.readByte();
                advances[i] = a;
                offsets[i] = offset;
                offset += a;
            }
            // Everything after the advances is image data.
            byte[] bytes = new byte[byteIn.available()];
            byteIn.read(bytes);
            if (replaceColor != 0)
            {
                // One replacement group: entry 0 receives the RGB bytes of replaceColor; for
                // example, 0xFF8000 gives FF, 80, 00.
                byte[] colors = new byte[]{0, (byte)((replaceColor>>16)&0xFF),
                                              (byte)((replaceColor>>8)&0xFF),
                                              (byte)(replaceColor&0xFF)};
                image = buildImage(bytes, 37, colors, 14);
                releaseCrcTable();
            }
            else
            {
                image = Image.createImage(bytes, 0, bytes.length);
            }
            color = replaceColor;
            charHeight = image.getHeight();
            imageCache.put(new Integer(replaceColor), image);
        }
        catch(IOException e) { return; }
        finally { try { byteIn.close(); } catch(IOException e) {} }
    }

    /**
     * When the colour was built before and is still among the eight cached images, this only
     * switches images. Otherwise it reloads and reparses the resource, which also rebuilds
     * charset, advances and offsets; cached layouts stay valid because they hold copied offset
     * values.
     */
    public final void setColor(int color)
    {
        if (this.color == color) { return; }
        Image im;
        if ((im = (Image) imageCache.get(new Integer(color))) == null)
        {
            byte[] b = ResourceStore.loadBytes(path, true);
            parse(b, color);
        }
        else
        {
            image = im;
            this.color = color;
        }
    }

    /**
     * With an unwrapped layout, lineStarts is {0, length}, so a page of one entry covers the whole
     * string, and newlines still move down a line. This resets the scroll position shared with
     * drawWrapped.
     */
    public final void drawText(int x, int y, String text, Graphics g,
            int anchor)
    {
        selectLayout(text);
        position = 0;
        linesPerPage = 1;
        drawLines(x, y, g, anchor, 0);
    }

    /**
     * Wraps the string to width on first use and draws the page of height / charHeight lines
     * starting at position. Switching to another already-wrapped string resets the scroll
     * position.
     */
    public final void drawWrapped(int x, int y, String text, Graphics g,
            int width, int height, int anchor)
    {
        int slot = findCacheSlot(text);
        selectLayout(text);
        linesPerPage = (short) (height / charHeight);
        // A slot stored unwrapped (by drawText or measure) holds line count 1 and is wrapped now.
        if (slot < 0 || lineCount == 1)
        {
            wrapText(width);
            position = 0;
            // Looked up again because selectLayout stores an uncached string in a new slot.
            slot = findCacheSlot(text);
            wrappedSlot = (short) slot;
            // Writes the wrapped results into the slot; char indices and source x are unchanged by
            // wrapping.
            cacheEntries[slot * 6 + 1] = lineWidths;
            cacheEntries[slot * 6 + 3] = charWidths;
            cacheEntries[slot * 6 + 4] = lineStarts;
            cacheEntries[slot * 6 + 5] = new Short(lineCount);
        }
        else if (wrappedSlot != slot)
        {
            position = 0;
            wrappedSlot = (short) slot;
        }

        // linesPerPage is an index span in lineStarts, and lineCount counts lines plus the closing
        // entry. So a 3-line text has lineCount 4, and when it fits, the span becomes 3 to end at
        // the closing entry.
        if (lineCount <= linesPerPage)
        {
            linesPerPage = (short) (lineCount - 1);
        }
        drawLines(x, y, g, anchor, 1);
    }

    /**
     * After drawWrapped, this is lineCount - 1 when every line fits.
     */
    public final int getVisibleLines()
    {
        return linesPerPage;
    }

    public final int getCharHeight()
    {
        return charHeight;
    }

    /**
     * Returns the width of the first line, which for an unwrapped layout is the width up to the
     * first newline. A cached string answers from its slot; otherwise the new layout replaces the
     * selected arrays and is cached only when wrap is true.
     */
    public final short measure(String text, boolean wrap)
    {
        int slot;
        if ((slot = findCacheSlot(text)) > -1)
        {
            return ((short[]) cacheEntries[slot * 6 + 1])[0];
        }
        layout(text);
        if (wrap) { storeCache(text); }
        return lineWidths[0];
    }
    
    public final boolean scrollBackward(int amount)
    {
        if (position > 0)
        {
            position = (short) Math.max(position - amount, 0);
            skipped = 0;
            return true;
        }
        return false;
    }

    public final boolean scrollForward(int amount)
    {
        if (position < lineCount - linesPerPage - 1)
        {
            position += amount;
            if (amount >= linesPerPage)
            {
                skipped = 0;
            }
            else
            {
                skipped -= lineStarts[position]
                         - lineStarts[position - amount];
            }
            return true;
        }
        return false;
    }

    public final void reset() { this.position = 0;
        this.skipped = 0; }

    public final boolean hasPrevious()
    {
        if (position >= 1) { return true; }
        return false;
    }

    /**
     * lineCount equal to linesPerPage + 1 means the text fits on one page. Example: with lineCount
     * 11 and linesPerPage 4, this returns true while position is below 6.
     */
    public final boolean hasNext()
    {
        if ((lineCount == linesPerPage + 1)) { return false; }
        if (lineCount > position + linesPerPage + 1) { return true; }
        return false;
    }

    // drawing state, kept in fields:
    private int drawX;
    private int startChar,
                endChar,
                charIndex;
    private boolean centered;
    private short lineIndex;
    private byte currentWidth;
    /**
     * Draws from lineStarts[position] to lineStarts[position + linesPerPage], clamped to the
     * closing entry. Each line is aligned by its own width. A negative width marks a hard or soft
     * break and moves down by charHeight plus lineSpacing. A zero width, as left by characters
     * missing from the charset, draws nothing.
     */
    private void drawLines(int x, int y, Graphics g,
            int anchor, int lineSpacing)
    {
        drawX = x;

        boolean right = anchor == Graphics.RIGHT;
        centered = anchor == Graphics.HCENTER;
        if (centered)
        {
            // Example: anchor x 120 with a 50-pixel line starts drawing at 95.
            x = drawX - (lineWidths[position] >> 1);
        }
        else if (right)
        {
            x = drawX - lineWidths[position];
        }

        lineIndex = position;
        startChar = lineStarts[position];
        if (position + linesPerPage >= lineStarts.length)
        {
            endChar = lineStarts[lineStarts.length-1];
        }
        else
        {
            endChar = lineStarts[position + linesPerPage];
        }
        charIndex = startChar;

        while (charIndex < endChar)
        {
            currentWidth = charWidths[charIndex];
            if (currentWidth != 0)
            {
                if (currentWidth < 0)
                {
                    ++lineIndex;
                    if (centered)
                    {
                        x = drawX - (lineWidths[lineIndex] >> 1);
                    }
                    else
                    {
                        x = right ? drawX - lineWidths[lineIndex] : drawX; // wrap to here.
                    }
                    y += charHeight + lineSpacing;
                }
                else
                {
                    if (truncate && charIndex - startChar >= skipped - 3)
                    {
                        skipped += 3;
                        return;
                    }
                    g.drawRegion(image, sourceX[charIndex], 0,
                            currentWidth, charHeight, 0, x, y, 20);
                    x += currentWidth;
                }
            }
            ++charIndex;
        }

    }

    /**
     * Compares strings by reference, so an equal string built separately misses the cache and is
     * laid out again. It uses the charIndex field as its counter.
     */
    private int findCacheSlot(String text)
    {
        for (charIndex = 0; charIndex < cacheKeys.length; ++charIndex)
        {
            if (cacheKeys[charIndex] == text) { return charIndex; }
        }

        return -1;
    }

    /**
     * Makes the string's cached arrays current, or lays the string out and stores it over the
     * oldest of the three slots.
     */
    private void selectLayout(String text)
    {
        int slot;
        if ((slot = findCacheSlot(text)) > -1)
        {
            charIndices = (int[]) cacheEntries[slot * 6];
            lineWidths = (short[]) cacheEntries[slot * 6 + 1];
            sourceX = (short[]) cacheEntries[slot * 6 + 2];
            charWidths = (byte[]) cacheEntries[slot * 6 + 3];
            lineStarts = (short[]) cacheEntries[slot * 6 + 4];
            lineCount = ((Short) cacheEntries[slot * 6 + 5]).shortValue();
        }
        else
        {
            layout(text);
            storeCache(text);
        }

    }

    // utility:
    private void layout(String text)
    {
        if (!caseSensitive) { text = text.toLowerCase(); }
        int[] result = new int[text.length()];
        for (int i = result.length - 1; i >= 0; --i)
        {
            char c;
            if ((c = text.charAt(i)) == '\n')
            {
                result[i] = -2; // HARDRETURN
            }
            else if (c == '~')
            {
                result[i] = -100; // SOFTSPACE
            }
            else
            {
                result[i] = charset.indexOf(c);
            }
        }
        charIndices = result;
        lineWidths = new short[1000];
        sourceX = new short[result.length];
        charWidths = new byte[result.length];
        short currentWidth = 0;
        short lineCount = 0;
        for (int i = 0; i < result.length; ++i)
        {
            int index;
            if ((index = result[i]) != -1) // not an invalid character.
            {
                if (index == -2) // hard return - mark it with -2
                    // and store the line total.
                {
                    lineWidths[lineCount] = currentWidth;
                    currentWidth = 0;
                    charWidths[i] = -2;
                    ++lineCount;
                }
                else if (index == -100) // soft space.
                {
                    // '~' draws as a space but is never a wrap point, because wrapText breaks only
                    // at characters whose index equals spaceChar.
                    sourceX[i] = offsets[spaceChar];
                    byte w = advances[spaceChar];
                    charWidths[i] = w;
                    currentWidth += w;
                }
                else // normal char.
                {
                    sourceX[i] = offsets[index];
                    byte w = advances[index];
                    charWidths[i] = w;
                    currentWidth += w;
                }
            }
        }
        lineWidths[lineCount] = currentWidth;

        this.lineStarts = new short[] { 0, (short)result.length };
    }

    /**
     * Example: with cacheSlot 2, the next store goes to slot 0. A line count of 1 marks the slot
     * as unwrapped.
     */
    private void storeCache(String text)
    {
        cacheSlot = (byte) (++cacheSlot % 3);
        cacheKeys[cacheSlot] = text;
        cacheEntries[cacheSlot * 6] = charIndices;
        cacheEntries[cacheSlot * 6 + 1] = lineWidths;
        cacheEntries[cacheSlot * 6 + 2] = sourceX;
        cacheEntries[cacheSlot * 6 + 3] = charWidths;
        cacheEntries[cacheSlot * 6 + 4] = lineStarts;
        cacheEntries[cacheSlot * 6 + 5] = new Short((short) 1);
    }

    /**
     * Greedy wrap over the current char widths. It remembers the last space, and once the line
     * grows wider than width it breaks after that space, marking the space -3 so drawLines treats
     * it as a break. A soft break from an earlier wrap first gets its advance back, so text can be
     * rewrapped. A line with no space after its start is never broken.
     */
    private void wrapText(int width)
    {
        int lineCount,
            softSpaceIndex,
            previousSoftWidth,
            currentLineOffset,
            currentOffset,
            charIndex;

        lineCount = 0;
        softSpaceIndex = -1;
        previousSoftWidth = 0;
        currentLineOffset = 0;
        currentOffset = 1;

        // one entry per break plus the leading and the closing entry.
        short[] starts;
        starts = new short[charWidths.length + 2];

        short currentWidth = 0;

        byte b;
        for (charIndex = 0; charIndex < charWidths.length; ++charIndex)
        {
            if ( (b = charWidths[charIndex]) < 0)
            {
                if (b == -3) // soft break.
                {
                    charWidths[charIndex] = advances[charIndices[charIndex]];
                }
                else if (b == -2) // hard break.
                {
                    lineWidths[lineCount] = currentWidth;
                    starts[currentOffset++] = (short)(charIndex + 1);
                    currentLineOffset = charIndex + 1;
                    ++lineCount;
                    currentWidth = 0;
                    continue;
                }
            }
            if (charIndices[charIndex] == spaceChar)
            {
                softSpaceIndex = charIndex;
                previousSoftWidth = currentWidth;
            }
            currentWidth += b;
            if (currentWidth > width
                    && softSpaceIndex > currentLineOffset)
            {
                charWidths[softSpaceIndex] = -3;
                starts[currentOffset++] = (short)(softSpaceIndex + 1);
                currentLineOffset = softSpaceIndex + 1;
                lineWidths[lineCount] = (short) previousSoftWidth;
                currentWidth -= previousSoftWidth;
                ++lineCount;
            }
        }


        lineWidths[lineCount] = currentWidth;
        starts[currentOffset++] = (short)charIndex;
        lineStarts = new short[currentOffset];
        System.arraycopy(starts, 0, lineStarts, 0, currentOffset);

        // One more than the number of lines, because lineStarts ends with a closing entry.
        this.lineCount = (short)currentOffset;
    }

    /**
     * CRC-32 lookup table for the reflected polynomial 0xEDB88320, built by crc32 while crcReady
     * is false.
     */
    private static int[] CRC_TABLE;
    private static boolean crcReady;
    private static void initCrcTable()
    {
        CRC_TABLE = new int[256];

        for (int i = 0; i < 256; i++)
        {
            int c = i;
            for (int j = 0; j < 8; j++)
            {
                if ((c & 1) == 1)
                {
                    c = 0xEDB88320 ^ (c >>> 1);
                }
                else
                {
                    c = c >>> 1;
                }
                CRC_TABLE[i] = c;
            }
        }
    }

    /**
     * Standard CRC-32: it starts from all ones, does one table lookup per byte and inverts the
     * result.
     */
    private static int crc32(byte[] data, int offset, int length)
    {
        int c = 0xFFFFFFFF;

        if (!crcReady) { initCrcTable(); }

        for (int i = 0; i < length; i++)
        {
            c = CRC_TABLE[(c ^ data[offset+i]) & 0xFF] ^ (c >>> 8);
        }

        return c ^ 0xFFFFFFFF;
    }
    
    /**
     * Patches colour entries in the given array in place and recomputes the checksum after them,
     * then decodes the patched bytes. Each 4-byte group of replaceIndex holds an entry n and three
     * colour bytes, written at iHDRsize + 4 + n * 3. The CRC covers iSIGsize - 4 bytes from
     * iHDRsize and is stored big-endian in the next four bytes.
     */
    public static final Image buildImage(byte[] b,
            int iHDRsize,
            byte[] replaceIndex, // first byte = replace index, next three bytes = replace color.
            int iSIGsize)
    {
        int x = iHDRsize;
        x += 4;
        for (int i = 0; i < replaceIndex.length >> 2; ++i)
        {
            b[x + replaceIndex[i*4] * 3 ] = replaceIndex[i*4+1];
            b[x + replaceIndex[i*4] * 3 + 1] = replaceIndex[i*4+2];
            b[x + replaceIndex[i*4] * 3 + 2] = replaceIndex[i*4+3];
        }
        int crc = crc32(b, iHDRsize, iSIGsize - 4);
        b[iHDRsize + iSIGsize - 4] = (byte) (crc >> 24);
        b[iHDRsize + iSIGsize - 3] = (byte) ((crc >> 16) & 0xFF);
        b[iHDRsize + iSIGsize - 2] = (byte) ((crc >> 8) & 0xFF);
        b[iHDRsize + iSIGsize - 1] = (byte) (crc & 0xFF);
        return Image.createImage(b, 0, b.length);
    }

    /**
     * Frees the table; crc32 rebuilds it when it is next needed.
     */
    public static final void releaseCrcTable()
    {
        CRC_TABLE = null;
        crcReady = false;
    }
}
