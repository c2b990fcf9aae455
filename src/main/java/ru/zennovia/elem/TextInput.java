/*
 * Single-line text field for a phone keypad using multi-tap entry. handleKey turns number keys
 * into Latin or Cyrillic letters and digits, '*' swaps the alphabet and '#' steps the case mode.
 * paint draws the field into its own off-screen image, with the alphabet label on the left, a case
 * arrow on the right and the text between, then copies it to the destination. fieldWidth and
 * fieldHeight are static, so the latest constructed field sets them for all.
 */
package ru.zennovia.elem;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.zennovia.seabattle.Main;
import ru.zennovia.txt.TextRenderer;

public final class TextInput {
    private int cursorPos = 0;
    private byte[] data;
    private int textColor = 0;
    private boolean latinMode = true;
    private int lastKey = -100;
    private byte repeatCount = 0;
    private StringBuffer text;
    private int backgroundColor = 0x2C26A4;
    private int cursorX = 0;
    private boolean showCursor = false;
    private static int fieldHeight;
    private Graphics graphics;
    // 0: lower case, 1: upper case, 2: upper case for the next letter only
    private byte caseMode = 0;
    private int x;
    private int y;
    private TextRenderer font;
    private Image canvas;
    private long lastKeyTime = 0;
    /**
     * Characters per number key, Latin in column 0 and Cyrillic in column 1, in the order repeated
     * presses reach them.
     */
    private static String[][] keyChars = {
            {"0+-", "0+-"}, {"_1", "_1"}, {"abc2", "абвг2"}, {"def3", "дежз3"},
            {"ghi4", "ийкл4"}, {"jkl5", "мно5"}, {"mno6", "прс6"}, {"pqrs7", "туфх7"},
            {"tuv8", "цчшщъ8"}, {"wxyz9", "ыьэюя9"}
    };
    /**
     * Text is kept below this length: new letters stop once nine characters are present.
     */
    private static byte maxLength = 10;
    private static int fieldWidth = 0;

    /**
     * The initial bytes are read as UTF-8, with an empty text if they are null or fail to decode;
     * bgData is copied into data.
     */
    public TextInput(byte[] bgData, byte[] initialText, int width, int x, int y) {
        this.font = Main.instance.textRenderer;
        this.x = x;
        this.y = y;
        if (initialText != null) {
            try {
                text = new StringBuffer(new String(initialText, "UTF-8"));
            } catch (Exception ignored) {}
        }
        if (text == null) {
            text = new StringBuffer("");
        }
        data = new byte[bgData.length];
        System.arraycopy(bgData, 0, data, 0, bgData.length);
        fieldWidth = width;

        fieldHeight = Main.instance.font.height + 4;
        canvas = Image.createImage(fieldWidth, fieldHeight);
        graphics = canvas.getGraphics();
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, fieldWidth, fieldHeight);
    }

    public final void setShowCursor(boolean value) {
        showCursor = value;
    }

    // Multi-tap input: pressing the same key again within a second cycles through its letters
    public final byte handleKey(int keyCode, int action) {
        // Action 300 deletes the last character and returns 0; keys other than 0-9, '*' and '#'
        // return -1; a new letter in a full field returns 1; an accepted key returns 10.
        if (action == 300) {
            if (text.length() > 0) {
                text.deleteCharAt(text.length() - 1);
            }
            // The next press starts a new letter, so it cannot replace an earlier one.
            lastKey = -100;
            return 0;
        } else if ((keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9) && keyCode != '*' && keyCode != '#') {
            return -1;
        } else {
            boolean multi = false;
            // After more than a second since the last key, any key starts a new letter.
            if (System.currentTimeMillis() - lastKeyTime > 1000) {
                if (text.length() >= (maxLength - 1)) {
                    return 1;
                }
                repeatCount = 0;
                lastKey = keyCode;
                // Case mode 2 holds only for the letter at cursorPos: with text "ab" and mode 2
                // set there, the next letter becomes "A", and the one after finds length 3, not 2,
                // and drops back to lower case.
                if (caseMode == 2 && cursorPos != text.length()) {
                    caseMode = 0;
                }
            } else if (keyCode == lastKey) {
                // The same key again within a second replaces the last letter with the key's next
                // one: 2 pressed three times gives a, b, then c, and a fifth press wraps to a
                // since 4 % 4 = 0; no length check applies, as the length does not grow.
                repeatCount++;
                if (text.length() > 0) {
                    text.deleteCharAt(text.length() - 1);
                }
            } else {
                if (text.length() >= (maxLength - 1)) {
                    return 1;
                }
                repeatCount = 0;
                lastKey = keyCode;
                if (caseMode == 2 && cursorPos != text.length()) {
                    caseMode = 0;
                }
            }
            lastKeyTime = System.currentTimeMillis();

            // '*' and '#' append nothing; they only switch modes below.
            if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                char ch = latinMode ?
                        keyChars[keyCode - Canvas.KEY_NUM0][0].charAt(repeatCount % keyChars[keyCode - Canvas.KEY_NUM0][0].length()) :
                        keyChars[keyCode - Canvas.KEY_NUM0][1].charAt(repeatCount % keyChars[keyCode - Canvas.KEY_NUM0][1].length());
                // Digits, '+', '-' and '_' lie below 'a' and stay as they are; the Latin and
                // Cyrillic lower-case letters here sit 0x20 above their capitals.
                if (ch >= 'a' && ((caseMode == 1) | (caseMode == 2))) {
                    ch -= 0x20;
                }
                text.append(ch);
            }

            switch (keyCode) {
                case '*':
                    latinMode = !latinMode;
                    // Resetting lastKey keeps a quick following digit from counting as a repeat.
                    lastKey = -100;
                    break;
                case '#':
                    caseMode = (byte) ((caseMode + 1) % 3);
                    lastKey = -100;
                    if (caseMode == 2) cursorPos = text.length();
                    break;
            }
            return 10;
        }
    }
    public final void drawCursor(Graphics g) {
        g.setColor(0xFEFEFE);
        // Text starts at x + 21, so the cursor line falls one pixel right of the width last
        // measured by drawText or paint.
        g.drawLine(x + 20 + cursorX + 1, y + 3, x + 20 + cursorX + 1, y + fieldHeight - 3);
    }

    public final void drawText(Image dest, boolean showCursor) {
        // Draws straight onto dest: blacks out the text area between label and arrow columns,
        // draws the text with an optional bar and keeps its width for drawCursor.
        graphics = dest.getGraphics();
        graphics.setColor(0x000000);
        graphics.fillRect(x + 21, y + 1, fieldWidth - 31, fieldHeight - 2);
        if (!showCursor) {
            font.drawTextIndented(text.toString(), dest, 0, y + 2, x + 21);
        } else {
            font.drawTextIndented(text.toString() + '|', dest, 0, y + 2, x + 21);
        }
        cursorX = font.lastLineWidth;
    }

    public final void drawFrame(Image dest, Image data) {
        graphics = dest.getGraphics();
        // The source image is drawn at the origin under a clip to the field, so only its part
        // behind the field is copied; the clip then returns to the game screen size.
        graphics.setClip(x, y, fieldWidth, fieldHeight);
        graphics.drawImage(data, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, Main.instance.gameScreen.width, Main.instance.gameScreen.height);
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final void setX(int value) {
        x = value;
    }

    public final void setY(int value) {
        y = value;
    }

    public final void paint(Graphics dest) {
        // A field that reached maxLength loses its last character here.
        if (maxLength == text.length()) text.deleteCharAt(maxLength - 1);
        graphics = canvas.getGraphics();
        graphics.setColor(backgroundColor);
        // Left 20 pixels hold the EN or RU label, right 10 pixels the case arrow: a full-height
        // arrow for mode 1, a shorter one with a base bar for mode 2, none for mode 0.
        graphics.fillRect(0, 0, 20, fieldHeight);
        graphics.fillRect(fieldWidth - 10, 0, 10, fieldHeight);
        graphics.setColor(0x000000);
        if (caseMode == 1) {
            graphics.drawLine(fieldWidth - 5, fieldHeight - 2, fieldWidth - 5, 2);
            graphics.drawLine(fieldWidth - 5, 2, fieldWidth - 7, 4);
            graphics.drawLine(fieldWidth - 5, 2, fieldWidth - 3, 4);
        } else if (caseMode == 2) {
            graphics.drawLine(fieldWidth - 5, fieldHeight - 5, fieldWidth - 5, 2);
            graphics.drawLine(fieldWidth - 5, 2, fieldWidth - 7, 4);
            graphics.drawLine(fieldWidth - 7, fieldHeight - 2, fieldWidth - 3, fieldHeight - 2);
            graphics.drawLine(fieldWidth - 5, 2, fieldWidth - 3, 4);
        }
        if (latinMode) {
            font.drawTextIndented("EN", canvas, 0, 2, 2);
        } else {
            font.drawTextIndented("RU", canvas, 0, 2, 2);
        }
        graphics.setColor(textColor);
        graphics.fillRect(20, 1, fieldWidth - 30, fieldHeight - 2);
        graphics = null;
        // With showCursor off no text is drawn, and clearing lastLineWidth leaves cursorX at 0.
        font.lastLineWidth = 0;
        if (showCursor) font.drawTextIndented(text.toString() + '|', canvas, 0, 2, 21);
        cursorX = font.lastLineWidth;
        dest.drawImage(canvas, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static int getFieldWidth() {
        return fieldWidth;
    }

    public static int getFieldHeight() {
        return fieldHeight;
    }

    public final String getText() {
        return text.toString();
    }
}
