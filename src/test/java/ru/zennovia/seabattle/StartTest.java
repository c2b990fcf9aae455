/*
 * Checks that the game opens on the main menu and that pressing 8 four times, then 5, exits and
 * clears Main.instance.
 */
package ru.zennovia.seabattle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StartTest
{
    @Test
    public void splashLeadsToMainMenuAndExitEndsTheMidlet()
    {
        GameScreen screen = Phone.start();
        assertArrayEquals(Strings.MAIN_MENU_ITEMS, screen.menuItems);

        Phone.press(screen, "8888");
        Phone.press(screen, "5");
        assertNull(Main.instance);
    }
}
