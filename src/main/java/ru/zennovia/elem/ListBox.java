/*
 * Draws a drop-down list onto a caller's Image and tracks its selection. Collapsed, it shows the
 * selected item in a one-row box with a down arrow; expanded, it adds up to four item rows below
 * that header and a scroll bar on the right. expand, collapse and moveSelection change state and
 * then call paint with the old and new selection. drawnFlags marks the items of the window last
 * drawn, so paint redraws only the changed rows while the selection stays inside it.
 */
package ru.zennovia.elem;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.zennovia.seabattle.Main;

public final class ListBox {
    private int lineHeight;
    private int x;
    private String[] items = null;
    private int lastVisible = 4;
    private int firstVisible;
    private boolean expanded = false;
    private Image thumb;
    private Image trackSegment;
    private int width;
    private int y;
    private Image background = null;
    private int selectedIndex = 0;
    private Image upArrow;
    private int height;

    private Image downArrow;
    private int padding = 2;

    private int fontType;
    /**
     * One flag per item, true for items in the window last drawn in the expanded list.
     */
    private boolean[] drawnFlags = null;

    public ListBox(Image bg, String up, String down, String thumb, String track, String[] items, int initialIndex, int x, int y, int fontType, boolean expanded) {
        this.background = bg;
        this.expanded = expanded;
        this.items = items;
        this.selectedIndex = initialIndex;
        this.x = x;
        this.y = y;
        this.fontType = fontType;

        // Arrow, thumb and track images load from resource paths; a failed load is swallowed and
        // leaves its field null.
        try {
            downArrow = Image.createImage(down);
            upArrow = Image.createImage(up);
            this.thumb = Image.createImage(thumb);
            trackSegment = Image.createImage(track);
        } catch (Exception ignored) {}

        drawnFlags = new boolean[items.length];
        for (int i = 0; i < drawnFlags.length; i++) {
            drawnFlags[i] = false;
        }

        // Row height and button column width both come from the down-arrow image. With a widest
        // item of 40 pixels, a 10-pixel arrow and padding 2, width is 40 + 3 + 10 + 2 = 55.
        lineHeight = downArrow.getHeight();
        int maxWidth = measureMaxWidth(this.items);
        width = maxWidth + 3 + downArrow.getWidth() + padding;
        // Five rows, e.g. lineHeight = 12 gives 60.
        height = 5 * lineHeight;
    }

    public final void paint(Image dest, int oldSelected, int newSelected) {
        Graphics g = dest.getGraphics();
        int visibleItems = 4;
        int i = 0;

        if (!expanded) {
            // Repaint the background over the box, one pixel wider on each side, so rows left from
            // the expanded list are erased before the header is drawn.
            g.setClip(x - 1, y, width + 2, height + 1);
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, background.getWidth(), background.getHeight());

            g.setColor(0x2C26A4);
            g.fillRect(x, y, width, lineHeight);

            g.setColor(0x000000);
            g.drawRect(x, y, width, lineHeight);

            g.drawImage(downArrow, x + width - downArrow.getWidth(), y, Graphics.TOP | Graphics.LEFT);

            if (selectedIndex == -1) {
                Main.instance.textRenderer.drawTextIndented(items[0], dest, 0, y + 1, x + padding);
            } else {
                Main.instance.textRenderer.drawTextIndented(items[selectedIndex], dest, 0, y + 1, x + padding);
            }
        } else {
            // A selection of -1 is treated as the first item so it can index drawnFlags and items.
            if (newSelected == -1) newSelected++;
            if (oldSelected == -1) oldSelected++;

            // A selection outside the drawn window forces a full redraw of header and visible
            // rows; inside it, the other branch repaints only the header and two rows.
            if (!drawnFlags[newSelected]) {
                g.setColor(0x2C26A4);
                g.fillRect(x, y, width, height);

                g.setColor(0x000000);
                g.drawRect(x - 1, y - 1, width, height);

                Main.instance.textRenderer.drawTextIndented(items[selectedIndex == -1 ? 0 : selectedIndex], dest, 0, y + 1, x + padding);
                g.drawImage(downArrow, x + width - downArrow.getWidth(), y, Graphics.TOP | Graphics.LEFT);

                g.setColor(0x000000);

                firstVisible = 0;
                lastVisible = 0;

                // Scroll the visible window so the new selection stays in view
                if (newSelected > oldSelected) {
                    // Moving down puts the selection at the bottom of a four-row window, so 4 to 5
                    // gives rows 2..5; moving up, or staying put, puts it at the top, so 5 to 1
                    // gives 1..4.
                    lastVisible = newSelected;
                    firstVisible = lastVisible - visibleItems + 1;
                } else {
                    firstVisible = newSelected;
                    lastVisible = firstVisible + visibleItems - 1;
                }

                // Past the end the window shifts back: with 6 items, selection 3 moving up gives
                // 3..6, shifted to 2..5. A list shorter than four rows starts at its first item.
                if (lastVisible >= drawnFlags.length) {
                    firstVisible -= lastVisible - drawnFlags.length + 1;
                    lastVisible = drawnFlags.length - 1;
                    if (firstVisible < 0) firstVisible = 0;
                };

                // Flags are rebuilt for the new window so later moves inside it take the cheaper
                // path.
                for (int j = 0; j < drawnFlags.length; j++) {
                    drawnFlags[j] = false;
                }

                g.setColor(0xAAAAAA);

                // Row i sits lineHeight * (i - firstVisible + 1) below y, the header being row
                // zero: firstVisible 2, i 3 and lineHeight 12 give y + 24.
                for (i = firstVisible; i <= lastVisible; i++) {
                    if (i == newSelected) {
                        g.setColor(0xAAAAAA);
                        g.fillRect(x + 1, y + lineHeight * (i - firstVisible + 1) + 1, width - downArrow.getWidth(), downArrow.getHeight() - 2);
                    }
                    Main.instance.textRenderer.drawTextIndented(items[i], dest, 0, y + lineHeight * (i - firstVisible + 1) + 1, x + padding);
                    g.setColor(0x000000);
                    g.drawLine(x - 1, y + lineHeight * (i - firstVisible + 1), x + width - 1, y + lineHeight * (i - firstVisible + 1));

                    drawnFlags[i] = true;
                }
            } else {
                // Cheaper path: the header text is updated to the new selection.
                g.setColor(0x2C26A4);
                g.fillRect(x + 1, y + 1, width - downArrow.getWidth(), downArrow.getHeight() - 2);

                Main.instance.textRenderer.drawTextIndented(items[newSelected], dest, 0, y + 1, x + padding);

                // The old row is unhighlighted with the 0x2C26A4 fill still set above, then its
                // text is redrawn.
                g.fillRect(x + 1, y + lineHeight * (oldSelected - firstVisible + 1) + 1, width - downArrow.getWidth(), downArrow.getHeight() - 2);
                Main.instance.textRenderer.drawTextIndented(items[oldSelected == -1 ? 0 : oldSelected], dest, 0, y + lineHeight * (oldSelected - firstVisible + 1) + 1, x + padding);

                g.setColor(0xAAAAAA);
                // The highlight goes to selectedIndex, which moveSelection has already set to the
                // new selection.
                g.fillRect(x + 1, y + lineHeight * (selectedIndex - firstVisible + 1) + 1, width - downArrow.getWidth(), downArrow.getHeight() - 2);
                Main.instance.textRenderer.drawTextIndented(items[selectedIndex], dest, 0, y + lineHeight * (selectedIndex - firstVisible + 1) + 1, x + padding);
            }

            // Clear the scroll bar column from the first item row down over four rows before
            // drawing track, arrows and thumb.
            g.setColor(0x2C26A4);
            g.fillRect(x + width - downArrow.getWidth(), y + lineHeight, downArrow.getWidth(), lineHeight * 4);

            int yi = y + lineHeight;

            // Track segments are tiled downward from one pixel below the header while the next one
            // still ends a pixel above the box bottom: with y 0, lineHeight 12, height 60 and
            // 4-pixel segments they land at 13, 17, ..., 53.
            int segmentHeight = 1;
            while (yi + segmentHeight + trackSegment.getHeight() +1 <= y + height) {
                yi += segmentHeight;
                g.drawImage(trackSegment, x + width - downArrow.getWidth(), yi, Graphics.TOP | Graphics.LEFT);
                segmentHeight = trackSegment.getHeight();
            }

            g.drawImage(upArrow, x + width - downArrow.getWidth(), y + lineHeight + 1, Graphics.TOP | Graphics.LEFT);

            g.drawImage(downArrow, x + width - downArrow.getWidth(), y + height - 1 - downArrow.getHeight(), Graphics.TOP | Graphics.LEFT);

            // Free thumb travel between the arrows, split per item by integer division: height 60,
            // 12-pixel arrows and rows and a 6-pixel thumb leave 60 - 1 - 24 - 12 - 1 - 6 = 16, so
            // eight items step 2 pixels.
            int maxThumbSpaceY = height - 1 - 2 * downArrow.getHeight() - lineHeight - 1 - thumb.getHeight();
            int increment = maxThumbSpaceY / drawnFlags.length;

            // The last item pins the thumb just above the down arrow, where the rounded-down step
            // would fall short.
            if (newSelected != drawnFlags.length - 1) {
                g.drawImage(thumb, x + width - downArrow.getWidth(), y + lineHeight + upArrow.getHeight() + increment * newSelected, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(thumb, x + width - downArrow.getWidth(), y + height - downArrow.getHeight() - thumb.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public final void expand(Image dest) {
        expanded = true;
        paint(dest, selectedIndex, selectedIndex);
    }

    /**
     * Flags are cleared after the collapsed repaint so the next expand draws the whole list.
     */
    public final void collapse(Image dest) {
        expanded = false;
        paint(dest, selectedIndex, selectedIndex);
        for (int i = 0; i < drawnFlags.length; i++) {
            drawnFlags[i] = false;
        }
    }

    public final int getDisplayIndex() {
        return selectedIndex + 1;
    }

    public final int getItemCount() {
        return items.length;
    }

    /**
     * Direction 1 moves down, any other value up; at either end nothing changes and nothing is
     * repainted.
     */
    public final void moveSelection(Image dest, int direction) {
        int oldIndex = selectedIndex;
        if (direction == 1) {
            if (selectedIndex < items.length - 1) {
                selectedIndex++;
            } else {
                return;
            }
        } else {
            if (selectedIndex > 0) {
                selectedIndex--;
            } else {
                return;
            }
        }
        paint(dest, oldIndex, selectedIndex);
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return (expanded ? height : lineHeight) + 2;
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

    private int measureMaxWidth(String[] items) {
        int maxWidth = 0;

        if (items == null) {
            return 0;
        }

        for (int i = 0; i < items.length; i++) {
            Main.instance.textRenderer.countLines(items[i], fontType);
            if (Main.instance.textRenderer.lastLineWidth > maxWidth) {
                maxWidth = Main.instance.textRenderer.lastLineWidth;
            }
        }

        return maxWidth;
    }
}
