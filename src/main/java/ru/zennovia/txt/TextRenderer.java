/*
 * Lays out and draws text with a bitmap font onto MIDP images: characters become glyph indices,
 * which are wrapped greedily into lines no wider than a pixel width and copied one at a time from
 * a single atlas image through a clip window. Each public method runs its own copy of the same
 * word-wrap loop. wrapText, drawWrapped and layoutWrapped handle Strings, and drawBytes and
 * layoutBytes handle byte arrays of glyph indices. Results go into the public fields lineCount,
 * charsRead, pageOffset and lastLineWidth, which the next call overwrites, so callers read them
 * straight after the call they need. The label helpers rely on this: they measure with countLines,
 * fill a background sized from lastLineWidth, then draw the text.
 */
package ru.zennovia.txt;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.zennovia.seabattle.Main;

/**
 * Keeps no static state; each instance draws with the font it was built with, and its public
 * fields hold the results of its own last call.
 */
public final class TextRenderer {

    // === Состояние ===
    public byte lineCount = 0;
    /**
     * Input position where the last draw or layout call stopped. The String methods store the
     * cursor, which can be one past the end because a final word advances it by its length plus
     * one; the byte methods store the cursor minus one.
     */
    public int charsRead;
    /**
     * Input position where the first line after the skipped ones begins, updated after each line
     * whose index is below skipLines. For example, with skipLines 2 and lines ending at positions
     * 12 and 25 it becomes 25. With nothing skipped it stays -1 after the String methods and 0
     * after the byte methods.
     */
    public int pageOffset;
    /**
     * Width of the last line laid out, written by countLines and drawWrapped; layoutWrapped stores
     * the x where that line ends instead, and the byte methods leave it unchanged. The label
     * helpers read it straight after countLines to size their backgrounds.
     */
    public int lastLineWidth;

    /**
     * Per glyph index: [0] and [2] are the glyph's x and y inside glyphImage, since drawing shifts
     * the image left and up by them before clipping, and [1] is its advance width in pixels.
     */
    private int[][] glyphMetrics;
    /**
     * Atlas of all glyphs; a glyph is drawn by clipping to its cell and drawing the whole image
     * offset under that clip.
     */
    public Image glyphImage;
    /**
     * Also supplies height, which sets both the clip height and the row spacing.
     */
    private BitmapFont font;

    /**
     * bindFont reads the font's image and glyph table once here, so this renderer keeps the
     * references the font held at construction.
     */
    public TextRenderer(BitmapFont font) {
        this.font = font;
        bindFont();
    }

    private void bindFont() {
        glyphImage = font.image;
        glyphMetrics = font.glyphs;
    }

    /**
     * Measures only, with no height limit, and leaves the final line's width in lastLineWidth. For
     * example, "AB CD" with 6 px glyphs and width 20 gives 2 lines: "AB " is 16 px, its trailing
     * space counted, and "CD" leaves lastLineWidth 12.
     */
    public final byte countLines(String text, int width) {
        return wrapText(text, width, 0);
    }

    /**
     * p is taken off the width, and countLines passes 0. Glyphs of a word collect in wordBuf until
     * a separator arrives; then the word, and the separator if room is left, move into lineBuf.
     * Null or empty text returns 0 and leaves lastLineWidth as it was.
     */
    private byte wrapText(String text, int width, int p) {
        if (text == null || text.length() < 1) return 0;

        // Each buffer holds 50 glyph indices, which limits a line, and a pending word, to 50
        // glyphs.
        short[] lineBuf = new short[50];
        short[] wordBuf = new short[50];

        int len = text.length();
        // cursor is the first input index not yet placed on a line; the pending word covers the
        // next wordLen chars, so cursor + wordLen is the next char to read.
        int cursor = 0;
        int lineW = 0;
        int wordW = 0;
        int drawW = width - p;
        // Number of glyphs already in lineBuf, which is also its next free slot.
        int cursorStart = 0;

        int wordLen = 0;
        int charW = 0;

        int lines = 0;
        // Set when the line is full or a '\r' ends it; the inner loop then stops and the outer one
        // closes the line.
        boolean newLine = false;

        // One outer iteration per output line.
        while (cursor + wordLen < len) {
            while (cursor + wordLen < len && !newLine) {
                char c = text.charAt(cursor + wordLen);
                // If the pending word fits, it and the '\r' are consumed together. If not, only
                // the line ends, and the next line meets the same '\r' with the word carried over,
                // which then fits on the empty line.
                if (c == '\r') {
                    if (lineW + wordW <= drawW) {
                        for (int i = 0; i < wordLen; i++) lineBuf[cursorStart + i] = wordBuf[i];
                        cursorStart += wordLen;
                        cursor += wordLen;
                        wordLen = 0;
                        lineW += wordW;
                        wordW = 0;
                        cursor++;
                    }
                    newLine = true;
                    continue;
                }

                // Space, '\n' and chars the font lacks give -1 and are laid out as a 4 px gap, so
                // only '\r' ends a line.
                int charCode = glyphCode(c);
                // Code 0 ('!') takes glyph 0's own width, not the 4 px gap.
                charW = (charCode == -1) ? 4 : glyphMetrics[charCode][1];

                // Only codes above 0 extend a word; -1 and 0 act as break points where the line
                // may wrap.
                if (charCode > 0) {
                    // The whole word so far plus this glyph must fit after the current line
                    // content, since a word is placed on a line in one piece.
                    if (lineW + charW + wordW <= drawW) {
                        wordBuf[wordLen++] = (short) charCode;
                        wordW += charW;
                    } else {
                        // A word wider than an empty line is split: the part gathered so far
                        // becomes the line by itself and the rest starts the next one. For
                        // example, width 20 and 6 px glyphs turn "ABCDE" into "ABC" (18 px) and
                        // then "DE".
                        if (lineW == 0) {
                            cursorStart = wordLen;
                            cursor += wordLen;
                            lineW = wordW;
                            for (int i = 0; i < wordLen; i++) lineBuf[i] = wordBuf[i];
                            wordLen = 0;
                            wordW = 0;
                        }
                        // If the line already has content, the word stays in wordBuf with wordLen
                        // and wordW, and after lineW is reset it opens the next line.
                        newLine = true;
                    }
                } else { // пробел, неизвестный символ или '!' (код 0)
                    // A separator first commits the pending word, then itself if room is left. A
                    // separator that does not fit is consumed but not stored, so the next line
                    // does not begin with it.
                    if (lineW + wordW <= drawW) {
                        for (int i = 0; i < wordLen; i++) lineBuf[cursorStart + i] = wordBuf[i];
                        cursorStart += wordLen;
                        cursor += wordLen;
                        wordLen = 0;
                        lineW += wordW;
                        wordW = 0;
                        if (lineW + charW <= drawW) {
                            lineBuf[cursorStart++] = (short) charCode;
                            lineW += charW;
                            cursor++;
                        } else {
                            cursor++;
                            newLine = true;
                        }
                    } else newLine = true;
                }
            }

            // Runs when the input ends inside a word. The word joins the line, and cursor moves
            // one past it, so cursor + wordLen exceeds len and the outer loop stops.
            if (!newLine && wordLen > 0) {
                if (charW + wordW <= drawW) {
                    for (int i = 0; i < wordLen; i++) lineBuf[cursorStart + i] = wordBuf[i];
                    cursor += wordLen + 1;
                    wordLen = 0;
                    lineW += wordW;
                } else {
                    if (lineW == 0) {
                        cursor += wordLen;
                        lineW = wordW;
                        for (int i = 0; i < wordLen; i++) lineBuf[i] = wordBuf[i];
                        wordLen = 0;
                        wordW = 0;
                    }
                }
            }

            // Only per-line state is reset here; wordBuf, wordLen and wordW stay so that a carried
            // word opens the next line.
            newLine = false;
            lines++;
            lastLineWidth = lineW;
            lineW = 0;
            cursorStart = 0;
        }
        // Cast to byte, so more than 127 lines come back negative.
        return (byte) lines;
    }

    // === Рисование текста ===
    public final byte drawText(String text, Image dest, int align, int offsetY) {
        // Uses the whole image width, skips no lines and starts every align-0 line at x 0.
        return drawWrapped(text, dest, align, offsetY, (byte) 0, 0, 0, 0);
    }

    /**
     * Lines wrap within the image width minus x0, and with align 0 every line starts at x0.
     */
    public final byte drawTextIndented(String text, Image dest, int align, int offsetY, int x0) {
        return drawWrapped(text, dest, align, offsetY, (byte) 0, x0, 0, x0);
    }

    /**
     * Wraps as wrapText does, and also draws each line, rows lineHeight + 5 px apart, while the
     * line still fits above the image bottom. skipLines shifts rows up by that many, so the first
     * unskipped line lands at offsetY. areaW above 0 replaces the image width. The returned count
     * includes skipped lines.
     */
    public final byte drawWrapped(String text, Image dest, int align, int offsetY,
                                  byte skipLines, int x0, int areaW, int firstLineOffset) {
        // Empty input still resets the result fields, so stale values from an earlier call are not
        // left behind.
        if (text == null || text.length() < 1) {
            lineCount = 0;
            charsRead = 0;
            pageOffset = 0;
            return 0;
        }
        short[] lineBuf = new short[50];
        short[] wordBuf = new short[50];

        // Every glyph sets a clip on this Graphics, and the loop restores the full-image clip
        // after each one.
        Graphics g = dest.getGraphics();

        int len = text.length();
        int cursor = 0;
        int lineW = 0;
        int wordW = 0;
        // Width is measured from x0: an image 128 px wide with x0 10 allows lines of up to 118 px.
        int drawW = (areaW > 0 ? areaW : dest.getWidth()) - x0;
        int cursorStart = 0;

        int wordLen = 0;
        int charW = 0;

        int lineHeight = font.height;
        int imgH = dest.getHeight();
        int lines = 0;
        boolean newLine = false;

        int x = 0;

        // Stays -1 unless at least one line is skipped.
        pageOffset = -1;

        // A line is started only if its bottom, with the rows lineHeight + 5 apart as they are
        // drawn, stays above the image bottom. For example, offsetY 10, height 12, image height 100
        // and no skipped lines give at most 5 lines, since 10 + 5 * 17 + 12 = 107.
        while (cursor + wordLen < len && offsetY + (lines - skipLines) * (lineHeight + 5) + lineHeight < imgH) {
            while (cursor + wordLen < len && !newLine) {
                char c = text.charAt(cursor + wordLen);
                // A '\r' ends the line even when there is room left on it.
                if (c == '\r') {
                    if (lineW + wordW <= drawW) {
                        for (int i = 0; i < wordLen; i++) lineBuf[cursorStart + i] = wordBuf[i];
                        cursorStart += wordLen;
                        cursor += wordLen;
                        wordLen = 0;
                        lineW += wordW;
                        wordW = 0;
                        cursor++;
                    }
                    newLine = true;
                    continue;
                }

                int charCode = glyphCode(c);
                charW = (charCode == -1) ? 4 : glyphMetrics[charCode][1];

                // Word glyphs are buffered rather than drawn, because a word that overflows must
                // move whole to the next line.
                if (charCode > 0) {
                    if (lineW + charW + wordW <= drawW) {
                        wordBuf[wordLen++] = (short) charCode;
                        wordW += charW;
                    } else {
                        // An empty line that cannot hold the whole word takes the part that fits,
                        // so very long words are broken mid-word instead of looping forever.
                        if (lineW == 0) {
                            cursorStart = wordLen;
                            cursor += wordLen;
                            lineW = wordW;
                            for (int i = 0; i < wordLen; i++) lineBuf[i] = wordBuf[i];
                            wordLen = 0;
                            wordW = 0;
                        }
                        newLine = true;
                    }
                } else { // space, unknown char or '!' (code 0)
                    // The word before this separator is committed only if it fits beside the
                    // line's current content; otherwise it waits in wordBuf for the next line.
                    if (lineW + wordW <= drawW) {
                        for (int i = 0; i < wordLen; i++) lineBuf[cursorStart + i] = wordBuf[i];
                        cursorStart += wordLen;
                        cursor += wordLen;
                        wordLen = 0;
                        lineW += wordW;
                        wordW = 0;
                        if (lineW + charW <= drawW) {
                            lineBuf[cursorStart++] = (short) charCode;
                            lineW += charW;
                            cursor++;
                        } else {
                            cursor++;
                            newLine = true;
                        }
                    } else newLine = true;
                }
            }

            // Places the word that ends the text. Unlike wrapText, this also advances cursorStart,
            // so the drawing loop below includes these glyphs.
            if (!newLine && wordLen > 0) {
                if (charW + wordW <= drawW) {
                    for (int i = 0; i < wordLen; i++) lineBuf[cursorStart + i] = wordBuf[i];
                    cursorStart += wordLen;
                    cursor += wordLen + 1;
                    wordLen = 0;
                    lineW += wordW;
                } else {
                    if (lineW == 0) {
                        cursorStart = wordLen;
                        cursor += wordLen;
                        lineW = wordW;
                        for (int i = 0; i < wordLen; i++) lineBuf[i] = wordBuf[i];
                        wordLen = 0;
                        wordW = 0;
                    }
                }
            }

            // --- Align and draw ---
            switch (align) {
                case 0: x = lines == 0 ? x0 : firstLineOffset; break;
                case 1: x = x0 + ((drawW - lineW) >> 1); break;
                case 2: x = drawW - lineW; break;
            }

            // For each glyph: clip to its cell in this row, draw the atlas shifted so the glyph's
            // origin lands at x, restore the clip, and advance x by the glyph width. Code -1 only
            // advances x by 4 px.
            for (int i = 0; i < cursorStart; i++) {
                int charCode = lineBuf[i];
                int cw = (charCode == -1) ? 4 : glyphMetrics[charCode][1];
                // Row top is offsetY + (lines - skipLines) * (lineHeight + 5); skipped lines have
                // negative offsets and are drawn above offsetY.
                g.setClip(x, offsetY + (lines - skipLines) * (lineHeight + 5), cw, font.height);
                if (charCode >= 0)
                    g.drawImage(glyphImage, x - glyphMetrics[charCode][0],
                            offsetY - glyphMetrics[charCode][2] + (lines - skipLines) * (lineHeight + 5), Graphics.LEFT | Graphics.TOP);
                // Restoring the full-image clip keeps this glyph's cell from limiting any later
                // drawing on the same Graphics.
                g.setClip(0, 0, dest.getWidth(), dest.getHeight());
                x += cw;
            }

            newLine = false;
            // Records where the next line begins only while lines are still being skipped.
            if (lines < skipLines) pageOffset = cursor;
            lines++;
            // Holds the pixel width of the last line drawn.
            lastLineWidth = lineW;
            lineW = 0;
            cursorStart = 0;
        }

        // Covers skipped lines as well, so it is measured from the start of the text.
        charsRead = cursor;
        lineCount = (byte) lines;
        return lineCount;
    }

    /**
     * Wraps, limits and skips exactly as drawWrapped does for the same arguments, setting
     * lineCount, charsRead and pageOffset to the same values. dest is read only for its width and
     * height, and no Graphics is taken.
     */
    public final byte layoutWrapped(String text, Image dest, int align, int offsetY,
                                    byte skipLines, int x0, int areaW, int firstLineOffset) {
        // то же, что drawWrapped, но без рисования; lastLineWidth получает x-координату конца строки
        if (text == null || text.length() < 1) {
            lineCount = 0;
            charsRead = 0;
            pageOffset = 0;
            return 0;
        }
        short[] lineBuf = new short[50];
        short[] wordBuf = new short[50];

        int len = text.length();
        int cursor = 0;
        int lineW = 0;
        int wordW = 0;
        // As in drawWrapped, any areaW above 0 replaces the image width.
        int drawW = (areaW > 0 ? areaW : dest.getWidth()) - x0;
        int cursorStart = 0;

        int wordLen = 0;
        int charW = 0;

        int lineHeight = font.height;
        int imgH = dest.getHeight();
        int lines = 0;
        boolean newLine = false;

        int x = 0;

        // Stays -1 unless a line is skipped.
        pageOffset = -1;

        // Uses the same lineHeight + 5 row spacing as drawWrapped, so both stop after the same
        // line.
        while (cursor + wordLen < len && offsetY + (lines - skipLines) * (lineHeight + 5) + lineHeight < imgH) {
            while (cursor + wordLen < len && !newLine) {
                char c = text.charAt(cursor + wordLen);
                if (c == '\r') {
                    if (lineW + wordW <= drawW) {
                        for (int i = 0; i < wordLen; i++) lineBuf[cursorStart + i] = wordBuf[i];
                        cursorStart += wordLen;
                        cursor += wordLen;
                        wordLen = 0;
                        lineW += wordW;
                        wordW = 0;
                        cursor++;
                    }
                    newLine = true;
                    continue;
                }

                int charCode = glyphCode(c);
                charW = (charCode == -1) ? 4 : glyphMetrics[charCode][1];

                if (charCode > 0) {
                    if (lineW + charW + wordW <= drawW) {
                        wordBuf[wordLen++] = (short) charCode;
                        wordW += charW;
                    } else {
                        if (lineW == 0) {
                            cursorStart = wordLen;
                            cursor += wordLen;
                            lineW = wordW;
                            for (int i = 0; i < wordLen; i++) lineBuf[i] = wordBuf[i];
                            wordLen = 0;
                            wordW = 0;
                        }
                        newLine = true;
                    }
                } else { // space, unknown char or '!' (code 0)
                    if (lineW + wordW <= drawW) {
                        for (int i = 0; i < wordLen; i++) lineBuf[cursorStart + i] = wordBuf[i];
                        cursorStart += wordLen;
                        cursor += wordLen;
                        wordLen = 0;
                        lineW += wordW;
                        wordW = 0;
                        if (lineW + charW <= drawW) {
                            lineBuf[cursorStart++] = (short) charCode;
                            lineW += charW;
                            cursor++;
                        } else {
                            cursor++;
                            newLine = true;
                        }
                    } else newLine = true;
                }
            }

            if (!newLine && wordLen > 0) {
                if (charW + wordW <= drawW) {
                    for (int i = 0; i < wordLen; i++) lineBuf[cursorStart + i] = wordBuf[i];
                    cursorStart += wordLen;
                    cursor += wordLen + 1;
                    wordLen = 0;
                    lineW += wordW;
                } else {
                    if (lineW == 0) {
                        cursorStart = wordLen;
                        cursor += wordLen;
                        lineW = wordW;
                        for (int i = 0; i < wordLen; i++) lineBuf[i] = wordBuf[i];
                        wordLen = 0;
                        wordW = 0;
                    }
                }
            }

            // The start x is chosen as in drawWrapped, because lastLineWidth here records where
            // the line ends, its start included.
            switch (align) {
                case 0: x = lines == 0 ? x0 : firstLineOffset; break;
                case 1: x = x0 + ((drawW - lineW) >> 1); break;
                case 2: x = drawW - lineW; break;
            }

            // Sums glyph widths onto the start x; with align 0, x0 10 and a 30 px line,
            // lastLineWidth becomes 40.
            for (int i = 0; i < cursorStart; i++) {
                int charCode = lineBuf[i];
                x += (charCode == -1) ? 4 : glyphMetrics[charCode][1];
            }

            newLine = false;
            if (lines < skipLines) pageOffset = cursor;
            lines++;
            // End x of the line, not its width as in drawWrapped.
            lastLineWidth = x;
            lineW = 0;
            cursorStart = 0;
        }

        charsRead = cursor;
        lineCount = (byte) lines;
        return lineCount;
    }

    /**
     * Each byte is read unsigned and used directly as a glyph index, with 210 as a line break and
     * 200 as a space. Rows are lineHeight apart with no gap. areaW 0 and rectHeight 0 mean the
     * image's width and height. Returns true when input remains that did not fit.
     */
    public final boolean drawBytes(byte[] bytesText, Image dest, int align, int offsetY,
                                   byte skipLines, int x0, int areaW, int rectHeight) {
        // Null input also returns true, with the fields cleared.
        if (bytesText == null) {
            lineCount = 0;
            charsRead = 0;
            pageOffset = 0;
            return true;
        }
        short[] lineBuf = new short[50];
        short[] wordBuf = new short[50];

        Graphics g = dest.getGraphics();
        int len = bytesText.length;
        int x = 0;
        int cursor = 0;
        int lineHeight = font.height;
        int lineW = 0;
        // Only exactly 0 selects the image width here, where drawWrapped accepts any value above
        // 0.
        int drawW = (areaW == 0 ? dest.getWidth() : areaW) - x0;
        // Lines must end above maxH, which is rectHeight or, for 0, the image height.
        int maxH = rectHeight == 0 ? dest.getHeight() : rectHeight;
        int charW = 0;
        int cursorStart = 0;
        int wordLen = 0;
        int lines = 0;
        int wordW = 0;
        // Starts at 0 rather than -1, so with nothing skipped it points at the text start.
        pageOffset = 0;
        boolean newLine = false;

        // A line starts only while its bottom, offsetY + (lines + 1 - skipLines) * lineHeight, is
        // below maxH. For example, offsetY 0, lineHeight 12 and maxH 50 allow 4 lines, since the
        // fifth would end at 60.
        while (cursor + wordLen < len && offsetY + (lines + 1 - skipLines) * lineHeight < maxH) {
            while (cursor + wordLen < len && !newLine) {
                // Every value other than 200 and 210 indexes glyphMetrics directly, so it has to
                // be below the glyph table's length.
                int charCode = decodeByte(bytesText[cursor + wordLen]);
                // 210 — перевод строки
                if (charCode == 210) {
                    if (lineW + wordW <= drawW) {
                        for (int i = 0; i < wordLen; i++) lineBuf[cursorStart + i] = wordBuf[i];
                        cursorStart += wordLen;
                        cursor += wordLen;
                        wordLen = 0;
                        lineW += wordW;
                        wordW = 0;
                        cursor++;
                    }
                    newLine = true;
                    continue;
                }

                // 200 — пробел
                if (charCode == 200) {
                    // Turned into -1 so it gets the 4 px gap and is never drawn, like a space in
                    // the String methods.
                    charCode = -1;
                }
                charW = (charCode == -1) ? 4 : glyphMetrics[charCode][1];

                // Byte values 1 to 255 extend a word; 0 acts as a break point but is still drawn
                // as glyph 0.
                if (charCode > 0) {
                    if (lineW + charW + wordW <= drawW) {
                        wordBuf[wordLen++] = (short) charCode;
                        wordW += charW;
                    } else {
                        if (lineW == 0) {
                            cursorStart = wordLen;
                            cursor += wordLen;
                            lineW = wordW;
                            for (int i = 0; i < wordLen; i++) lineBuf[i] = wordBuf[i];
                            wordLen = 0;
                            wordW = 0;
                        }
                        newLine = true;
                    }
                } else {
                    if (lineW + wordW <= drawW) {
                        for (int i = 0; i < wordLen; i++) lineBuf[cursorStart + i] = wordBuf[i];
                        cursorStart += wordLen;
                        cursor += wordLen;
                        wordLen = 0;
                        lineW += wordW;
                        wordW = 0;
                        if (lineW + charW <= drawW) {
                            lineBuf[cursorStart++] = (short) charCode;
                            lineW += charW;
                            cursor++;
                        } else {
                            cursor++;
                            newLine = true;
                        }
                    } else newLine = true;
                }
            }

            // Places the word that ends the input, counting it in cursorStart so it is drawn.
            if (!newLine && wordLen > 0) {
                if (charW + wordW <= drawW) {
                    for (int i = 0; i < wordLen; i++) lineBuf[cursorStart + i] = wordBuf[i];
                    cursorStart += wordLen;
                    cursor += wordLen + 1;
                    wordLen = 0;
                    lineW += wordW;
                } else {
                    if (lineW == 0) {
                        cursorStart = wordLen;
                        cursor += wordLen;
                        lineW = wordW;
                        for (int i = 0; i < wordLen; i++) lineBuf[i] = wordBuf[i];
                        wordLen = 0;
                        wordW = 0;
                    }
                }
            }

            // Align 0 starts at x0 and 2 ends at drawW. Align 1 centres in drawW without adding
            // x0. Align 3 centres the line on x0: x0 64 and a 40 px line give x 44.
            switch (align) {
                case 0: x = x0; break;
                case 1: x = (drawW - lineW) / 2; break;
                case 2: x = drawW - lineW; break;
                case 3: x = x0 - (lineW >> 1); break;
            }

            for (int i = 0; i < cursorStart; i++) {
                int charCode = lineBuf[i];
                int cw = (charCode == -1) ? 4 : glyphMetrics[charCode][1];
                // Skipped lines have negative row offsets and are not drawn here, though x still
                // advances through their glyphs.
                if ((lines - skipLines) * lineHeight >= 0) {
                    // The clip is one lineHeight tall, matching the spacing between rows in this
                    // method.
                    g.setClip(x, offsetY + (lines - skipLines) * lineHeight, cw, lineHeight);
                    if (charCode >= 0)
                        g.drawImage(glyphImage, x - glyphMetrics[charCode][0],
                                offsetY - glyphMetrics[charCode][2] + (lines - skipLines) * lineHeight, Graphics.LEFT | Graphics.TOP);
                }
                g.setClip(0, 0, dest.getWidth(), dest.getHeight());
                x += cw;
            }

            newLine = false;
            // Records where the next line begins only while lines are still being skipped.
            if (lines < skipLines) pageOffset = cursor;
            lines++;
            lineW = 0;
            cursorStart = 0;
        }

        // Stores one less than the cursor, unlike the String methods.
        charsRead = cursor - 1;
        lineCount = (byte) lines;
        // True when the height limit stopped the loop with part of the input still unread.
        return cursor + wordLen < len;
    }

    /**
     * Measures the byte format the way drawBytes does, but without an image. y, areaW and
     * rectHeight are used as given, with no image-size defaults, and skipped lines still count
     * toward the limit through the same row formula. Null returns true, as in drawBytes.
     */
    public final boolean layoutBytes(byte[] bytesText, int align, int y, byte skipLines, int x0, int areaW, int rectHeight) {
        if (bytesText == null) {
            lineCount = 0;
            charsRead = 0;
            pageOffset = 0;
            return true;
        }
        short[] lineBuf = new short[50];
        short[] wordBuf = new short[50];

        int len = bytesText.length;
        int cursor = 0;
        int lineHeight = font.height;
        int lineW = 0;
        // The wrap width is areaW minus x0 as passed; 0 is not replaced by any width.
        int drawW = areaW - x0;
        int charW = 0;
        int cursorStart = 0;
        int wordLen = 0;
        int lines = 0;
        int wordW = 0;
        pageOffset = 0;
        boolean newLine = false;

        // align не используется: считается только разбивка на строки
        while (cursor + wordLen < len && y + (lines + 1 - skipLines) * lineHeight < rectHeight) {
            while (cursor + wordLen < len && !newLine) {
                // Decoded as in drawBytes, so 210 breaks the line and 200 becomes the 4 px gap.
                int charCode = decodeByte(bytesText[cursor + wordLen]);
                // 210 — перевод строки
                if (charCode == 210) {
                    if (lineW + wordW <= drawW) {
                        for (int i = 0; i < wordLen; i++) lineBuf[cursorStart + i] = wordBuf[i];
                        cursorStart += wordLen;
                        cursor += wordLen;
                        wordLen = 0;
                        lineW += wordW;
                        wordW = 0;
                        cursor++;
                    }
                    newLine = true;
                    continue;
                }

                // 200 — пробел
                if (charCode == 200) {
                    charCode = -1;
                }
                charW = (charCode == -1) ? 4 : glyphMetrics[charCode][1];

                if (charCode > 0) {
                    if (lineW + charW + wordW <= drawW) {
                        wordBuf[wordLen++] = (short) charCode;
                        wordW += charW;
                    } else {
                        if (lineW == 0) {
                            cursorStart = wordLen;
                            cursor += wordLen;
                            lineW = wordW;
                            for (int i = 0; i < wordLen; i++) lineBuf[i] = wordBuf[i];
                            wordLen = 0;
                            wordW = 0;
                        }
                        newLine = true;
                    }
                } else {
                    if (lineW + wordW <= drawW) {
                        for (int i = 0; i < wordLen; i++) lineBuf[cursorStart + i] = wordBuf[i];
                        cursorStart += wordLen;
                        cursor += wordLen;
                        wordLen = 0;
                        lineW += wordW;
                        wordW = 0;
                        if (lineW + charW <= drawW) {
                            lineBuf[cursorStart++] = (short) charCode;
                            lineW += charW;
                            cursor++;
                        } else {
                            cursor++;
                            newLine = true;
                        }
                    } else newLine = true;
                }
            }

            if (!newLine && wordLen > 0) {
                // Only the cursor is advanced for the final word, because nothing is drawn and no
                // line width is reported.
                if (charW + wordW <= drawW) {
                    for (int i = 0; i < wordLen; i++) lineBuf[cursorStart + i] = wordBuf[i];
                    cursor += wordLen + 1;
                    wordLen = 0;
                } else {
                    if (lineW == 0) {
                        cursor += wordLen;
                        for (int i = 0; i < wordLen; i++) lineBuf[i] = wordBuf[i];
                        wordW = 0;
                        wordLen = 0;
                    }
                }
            }

            newLine = false;
            // As in drawBytes, pageOffset starts at 0 and moves only while lines are skipped.
            if (lines < skipLines) pageOffset = cursor;
            lines++;
            lineW = 0;
            cursorStart = 0;
        }

        // One less than the cursor, matching drawBytes, so a page can be measured here and then
        // drawn there.
        charsRead = cursor - 1;
        lineCount = (byte) lines;
        // True when rectHeight stopped the loop before the input ran out.
        return cursor + wordLen < len;
    }

    // === Вспомогательные методы ===
    /**
     * Printable ASCII '!'..'~' maps to glyphs 0..93, and Cyrillic 'А'..'я' to 94..157. For example,
     * 'A' gives 32 and 'Б' gives 95. Every other char, including space, '\n' and 'ё', gives -1.
     */
    private static int glyphCode(char c) {
        return (c >= '!' && c <= '~') ? c - '!' : (c >= 'А' && c <= 'я' ? c - 'А' + 94 : -1);
    }

    // байт как беззнаковое значение 0..255
    private static int decodeByte(byte b) {
        // Masking the high and low halves of the sign-extended byte keeps its low eight bits, so
        // -56 gives 200 and -46 gives 210.
        return (b & 0xF0) | (b & 0x0F);
    }

    /**
     * Draws one character per row downwards, each row font.height + 7 px tall with the glyph 3 px
     * below its top, over a background w wide. drawTextIndented centres each character between x
     * and the image's right edge rather than within w.
     */
    public final void drawVerticalText(String text, Image i, int x, int y, int w, int bg) {
        Graphics g = i.getGraphics();
        g.setColor(bg);
        // For example, font height 10 and 3 characters give a 51 px tall background.
        g.fillRect(x, y, w, text.length() * (font.height + 7));
        for (int n = 0; n < text.length(); n++)
            drawTextIndented(text.substring(n, n + 1), i, 1, y + n * (font.height + 7) + 3, x);
    }

    /**
     * countLines must run first because the fill reads lastLineWidth. The box is 3 px wider than
     * the text on each side, centred on w / 2, while the text is centred across the whole image.
     * With w 128 and a 40 px line, the box starts at x 41, is 46 px wide, and the text starts at
     * 44.
     */
    public final void drawLabel(String text, Image i, int y, int w, int bg) {
        Graphics g = i.getGraphics();
        countLines(text, w);
        g.setColor(bg);
        g.fillRect(w / 2 - lastLineWidth / 2 - 3, y, lastLineWidth + 6, font.height + 2);
        drawText(text, i, 1, y + 1);
    }

    /**
     * Align 1 centres through drawLabel, 0 puts the box's left edge at x, and 2 puts its right
     * edge at w. The text starts 3 px inside the box, and any other align value draws nothing.
     */
    public final void drawFramedLabel(String text, Image i, int align, int x, int y, int w, int bg) {
        if (align == 1) {
            drawLabel(text, i, y, w, bg);
        } else if (align == 0) {
            Graphics g = i.getGraphics();
            countLines(text, w);
            g.setColor(bg);
            g.fillRect(x, y, lastLineWidth + 6, font.height + 2);
            drawTextIndented(text, i, 0, y + 1, x + 3);
        } else if (align == 2) {
            Graphics g = i.getGraphics();
            countLines(text, w);
            g.setColor(bg);
            // For example, w 128 and a 40 px line give a box at x 82 and text at x 85.
            g.fillRect(w - lastLineWidth - 6, y, lastLineWidth + 6, font.height + 2);
            drawTextIndented(text, i, 0, y + 1, w - lastLineWidth - 3);
        }
    }

    /**
     * The box is as wide as the wider of the two strings' last lines. Its height comes from
     * Main.instance.font, and the rows are drawn by Main.instance.textRenderer rather than by this
     * instance.
     */
    public final void drawTwoLineBox(String first, String second, Image i, int y, int w, int bg) {
        Graphics g = i.getGraphics();
        countLines(first, w);
        // Saved here because the second countLines overwrites lastLineWidth.
        int maxW = lastLineWidth;
        countLines(second, w);
        if (lastLineWidth > maxW) {
            maxW = lastLineWidth;
        }
        g.setColor(bg);
        // With height 10 for both fonts, the box is 32 px tall and the rows start at y + 3 and y +
        // 16.
        g.fillRect(w / 2 - maxW / 2 - 3, y, maxW + 6, 2 * Main.instance.font.height + 12);
        Main.instance.textRenderer.drawText(first, i, 1, y + 3);
        Main.instance.textRenderer.drawText(second, i, 1, y + font.height + 6);
    }

}
