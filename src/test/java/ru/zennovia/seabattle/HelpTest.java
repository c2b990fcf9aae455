/*
 * Opens the help screen from the menu and turns its pages with 8. Each turn must raise the page
 * number by one and change the drawn pixels. On the last page, 8 stays put and 2 goes back one,
 * and L returns to the menu.
 */
package ru.zennovia.seabattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * ПОМОЩЬ: the pages that TextFlow lays out from /help.dat, turned with the arrows.
 */
public class HelpTest
{
    /**
     * The screen above the page number, once the game has drawn the current page.
     */
    private static int[] page(GameScreen screen)
    {
        // Waits for needsRepaint to clear so that the buffer holds the new page, then copies it
        // under the screen's lock.
        Phone.waitForDrawn(screen);
        synchronized (screen)
        {
            // Leaves out the bottom font height plus 3 pixels, where the page number sits, so only
            // the page's content is compared.
            int rows = screen.height - Main.instance.font.height - 3;
            int[] pixels = new int[screen.width * rows];
            screen.buffer.getRGB(pixels, 0, screen.width, 0, 0, screen.width, rows);
            return pixels;
        }
    }

    @Test
    public void helpTurnsItsPagesToTheLastAndGoesBack()
    {
        GameScreen screen = Phone.start();
        Phone.press(screen, "8885");
        assertEquals(26, screen.screenState);
        assertEquals(0, screen.helpPage);
        int pages = screen.help.pageCount;
        assertTrue(pages > 1);

        int[] shown = page(screen);
        for (int i = 1; i < pages; i++)
        {
            Phone.press(screen, "8");
            assertEquals(i, screen.helpPage);
            int[] next = page(screen);
            assertFalse(Arrays.equals(shown, next));
            shown = next;
        }
        Phone.press(screen, "8");
        assertEquals(pages - 1, screen.helpPage);
        Phone.press(screen, "2");
        assertEquals(pages - 2, screen.helpPage);

        Phone.press(screen, "L");
        assertEquals(10, screen.screenState);
    }
}
