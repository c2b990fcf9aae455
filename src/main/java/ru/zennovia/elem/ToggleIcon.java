/*
 * Two-state icon: draw paints the on image while selected and the off image otherwise at the
 * stored position, and toggle flips the state.
 */
package ru.zennovia.elem;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ToggleIcon {
    private Image offImage;
    private Image onImage;
    private int y;

    private int x;

    private boolean selected = false;
    public ToggleIcon(String on, String off, boolean selected, int x, int y) {
        this.x = x;
        this.y = y;

        // A failed image load is swallowed and leaves that image null.
        try {
            onImage = Image.createImage(on);
            offImage = Image.createImage(off);

        } catch (Exception ignored) {}

        this.selected = selected;
    }
    public final void setX(int x) {
        this.x = x;
    }
    public final void setY(int y) {
        this.y = y;
    }
    public final int getX() {
        return x;
    }
    public final int getY() {
        return y;
    }
    /**
     * Width and height come from the on image alone.
     */
    public final int getWidth() {
        return onImage.getWidth();
    }
    public final int getHeight() {
        return onImage.getHeight();
    }
    public final boolean isSelected() {
        return selected;
    }
    /**
     * Only the state changes; draw must be called again to show it.
     */
    public final void toggle() {
        selected = !selected;
    }
    public final void draw(Graphics g) {
        g.drawImage(selected ? onImage : offImage, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
