/*
 * Checks that changed settings persist in a file record store. The test wipes the stores and
 * starts the game. It turns vibration off and picks the second language, then exits. It starts the
 * game again and reads both values back.
 */
package ru.zennovia.seabattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class SettingsTest
{
    @Test
    public void changedSettingsSurviveARestart() throws Exception
    {
        // file record stores, kept across the restart
        File[] stores = new File(System.getProperty("user.home"), ".microemulator/suite-null").listFiles();
        // Deleting the stored records first gives a known start, so vibration begins switched on.
        for (int i = 0; stores != null && i < stores.length; i++) stores[i].delete();
        String[] rms = {"--rms", "file"};
        GameScreen screen = Phone.start(rms);
        Phone.press(screen, "85");
        assertEquals(22, screen.screenState);
        assertTrue(Main.instance.vibrateEnabled);

        Phone.press(screen, "5");
        assertFalse(Main.instance.vibrateEnabled);
        // the open list of two languages keeps to its five rows, clear of the settings below them
        Phone.press(screen, "8");
        Phone.waitForDrawn(screen);
        Phone.press(screen, "5");
        int[] pixel = new int[1];
        int rows = 5 * javax.microedition.lcdui.Image.createImage("/down.png").getHeight();
        screen.buffer.getRGB(pixel, 0, 1, screen.languageBox.getX() + 10, screen.languageBox.getY() + rows + 4, 1, 1);
        assertTrue((pixel[0] & 0xFFFFFF) != 0x2C26A4);
        Phone.press(screen, "85");
        assertEquals(1, Main.language);
        Phone.press(screen, "L");
        assertEquals(10, screen.screenState);

        Phone.press(screen, "25");
        assertNull(Main.instance);
        // Reset by hand because the static field would otherwise outlive the restart in this JVM,
        // and the final check could pass without reading the store.
        Main.language = 0;

        screen = Phone.start(rms);
        assertFalse(Main.instance.vibrateEnabled);
        assertEquals(1, Main.language);
    }
}
