/*
 * Drives the avatar picker through the Siemens file explorer. The test puts a text file and a PNG
 * under a/photos in the siemens.root folder, then starts the game with no JSR-75 version property.
 * It opens the explorer from the menu and walks into photos, up to the roots and back. Finally it
 * selects the PNG and confirms the form, which sets avatar 6 and returns to state 22.
 */
package ru.zennovia.seabattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Commands;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import ru.zennovia.file.SiemensFileExplorer;

/**
 * A phone without the JSR-75 file API loads the avatar through the Siemens file API.
 */
public class SiemensTest
{
    @Test
    public void pictureFromTheSiemensFilesBecomesTheAvatar() throws Exception
    {
        File photos = new File(System.getProperty("siemens.root"), "a/photos");
        photos.mkdirs();
        new File(photos, "notes.txt").createNewFile();
        FileOutputStream out = new FileOutputStream(new File(photos, "pic.png"));
        out.write(Phone.resource("/a2.png"));
        out.close();

        final GameScreen screen = Phone.start();
        assertNull(System.getProperty("microedition.io.file.FileConnection.version"));
        Phone.press(screen, "8588885" + "25");
        Phone.waitForCurrent(SiemensFileExplorer.class);
        SiemensFileExplorer explorer = (SiemensFileExplorer)Main.instance.display.getCurrent();
        Phone.waitForRow(explorer, 1, "StorageCard");

        // At the roots, row 0 is Phone, whose folder holds photos, and row 1 is StorageCard.
        Commands.select(explorer, 0);
        Phone.waitForRow(explorer, 1, "photos/");
        assertEquals(". .", explorer.getString(0));

        // every entry gets a row, one below its place in the listing
        Commands.select(explorer, 1);
        Phone.waitForRow(explorer, 2, "pic.png");
        assertEquals("notes.txt", explorer.getString(1));

        // ". ." goes up a folder, and once more to the roots
        Commands.select(explorer, 0);
        Phone.waitForRow(explorer, 1, "photos/");
        Commands.select(explorer, 0);
        // The roots list has no up row, so Phone sits at row 0 again.
        Phone.waitForRow(explorer, 0, "Phone");
        Commands.select(explorer, 0);
        Phone.waitForRow(explorer, 1, "photos/");
        Commands.select(explorer, 1);
        Phone.waitForRow(explorer, 2, "pic.png");

        // Selecting pic.png at row 2 opens a Form, and its Добавить command turns the picture into
        // the avatar.
        Commands.select(explorer, 2);
        Phone.waitForCurrent(Form.class);
        Commands.press(Main.instance.display.getCurrent(), "Добавить");
        assertEquals(6, screen.avatarIndex);
        assertEquals(22, screen.screenState);
    }
}
