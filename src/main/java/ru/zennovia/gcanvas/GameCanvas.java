/*
 * Full-screen canvas base that tracks its size and turns key codes into decimal-coded numbers,
 * which matchKey compares one digit group at a time. The ten-thousands digit marks fire, the
 * thousands digit the soft keys, the hundreds digit the directions, and the last two digits name a
 * keypad key. One number can therefore carry two meanings.
 */
package ru.zennovia.gcanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {

    public static int leftSoftKey = -7;
    public static int rightSoftKey= -6;

    public int height;
    public int width;
    public boolean sizeReady;

    public GameCanvas() {
        sizeReady   = false;
        setFullScreenMode(true);
        height  = getHeight();
        width  = getWidth();
    }

    protected void paint(Graphics g) {
    }

    protected void sizeChanged(int wt, int ht) {
        width = wt;
        height = ht;
        // onSizeReady is called only once sizeReady is true, which this class never sets.
        if(sizeReady) {
            onSizeReady();
        }
    }

    public void onSizeReady() {

    }

    public final int translateKey(int keyCode) {
        int result              = 0;
        // Soft keys compare by absolute value, so both -6 and 6 match.
        if(Math.abs(keyCode) == Math.abs(rightSoftKey)) result = 11000;
        else
        if(Math.abs(keyCode) == Math.abs(leftSoftKey)) result = 12000;
        else
        if(keyCode == KEY_NUM0) result = 10;
        else
        if(keyCode == KEY_NUM1) result = 1011;
        else
        if(keyCode == KEY_NUM2) result = 112;
        else
        if(keyCode == KEY_NUM3) result = 2013;
        else
        if(keyCode == KEY_NUM4) result = 314;
        else
        if(keyCode == KEY_NUM5) result = 10015;
        else
        if(keyCode == KEY_NUM6) result = 416;
        else
        if(keyCode == KEY_NUM7) result = 17;
        else
        if(keyCode == KEY_NUM8) result = 218;
        else
        if(keyCode == KEY_NUM9) result = 19;
        else
        if(keyCode == KEY_STAR) result = 20;
        else
        if(keyCode == KEY_POUND) result = 21;
        else {
            // Unmapped game actions come back unchanged, and the result is 0 when the key has
            // none.
            result          = getGameAction(keyCode);
            if(result == GameCanvas.LEFT) result = 300;
            else
            if(result == GameCanvas.RIGHT) result = 400;
            else
            if(result == GameCanvas.UP) result = 100;
            else
            if(result == GameCanvas.DOWN) result = 200;
            else
            if(result == GameCanvas.FIRE) result = 10000;
        }
        return result;
    }

    public static boolean matchKey(int keyCode, int matchKey) {
        // Example: matchKey(11000, 10000) is true, so the right soft key also counts as fire.
        if(matchKey >= 10000) return (keyCode/10000 == matchKey/10000);
        else
        if(matchKey >= 1000) return ((keyCode/1000)%10 == matchKey/1000);
        else
        if(matchKey >= 100) return ((keyCode/100)%10 == matchKey/100);
        else
        if(matchKey >= 10) return (keyCode%100 == matchKey);
        // Targets below 10 never match.
        return false;
    }
}
