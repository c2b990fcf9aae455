/*
 * Drives the game on an emulated phone with a JSR-75 file system to check how the avatar is
 * chosen: from a built-in picture, from a file picked in a FileExplorer, or from a new photo, and
 * how ImageStore keeps pictures by name. Before each test, toAvatarMenu puts a picture and a text
 * file in the emulator's file system folder under the user's home, starts the game, and presses
 * keys until screenState is 24. Each test then presses keys or fires commands, waits for the
 * expected Displayable to become current, and asserts on GameScreen's fields.
 */
package ru.zennovia.seabattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Commands;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

import ru.zennovia.file.FileExplorer;
import ru.zennovia.image.ImageStore;

/**
 * The avatar, help and the phone's files, on a phone with the JSR-75 file API.
 */
public class AvatarTest
{
    private GameScreen screen;

    @Before
    public void toAvatarMenu() throws Exception
    {
        File photos = new File(System.getProperty("user.home"), ".microemulator/filesystem/root1/photos");
        photos.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(photos, "pic.png"));
        out.write(Phone.resource("/a3.png"));
        out.close();
        // The text file is neither a folder nor a picture, so the listing test can check that it
        // gets no row.
        new File(photos, "notes.txt").createNewFile();

        screen = Phone.start(new String[] {"--rms", "memory", "--impl", "org.microemu.cldc.file.FileSystem"});
        Phone.waitForCurrent(GameScreen.class);
        // Presses "5" at state 24 and "L" otherwise until screenState is 10; the bound of five
        // presses keeps setup from looping forever if that state never comes.
        for (int i = 0; i < 5 && screen.screenState != 10; i++) Phone.press(screen, screen.screenState == 24 ? "5" : "L");
        Phone.press(screen, "8588885");
        // Every test expects to start from state 24.
        assertEquals(24, screen.screenState);
    }

    private static Displayable current()
    {
        // Reads whatever the shared Main instance shows; tests compare it with an explorer or cast
        // it after waitForCurrent.
        return Main.instance.display.getCurrent();
    }

    @Test
    public void builtInPictureBecomesTheAvatar()
    {
        Phone.press(screen, "885");
        assertEquals(22, screen.screenState);
        assertEquals(1, screen.avatarIndex);
        assertNotNull(screen.avatar);
    }

    @Test
    public void pictureFromThePhonesFilesBecomesTheAvatar() throws Exception
    {
        Phone.press(screen, "25");
        Phone.waitForCurrent(FileExplorer.class);
        final FileExplorer explorer = (FileExplorer)current();
        Phone.waitForRow(explorer, 0, "Phone");

        Commands.select(explorer, 0);
        Phone.waitForRow(explorer, 1, "photos/");
        // Row 0 is the row that goes up a level, which the test selects further down.
        assertEquals(". .", explorer.getString(0));

        // only folders and pictures get a row
        Commands.select(explorer, 1);
        Phone.waitForRow(explorer, 1, "pic.png");
        // The folder holds pic.png and notes.txt, yet there are only two rows, ". ." and pic.png.
        assertEquals(2, explorer.size());

        // going up from the folder lists the root again
        Commands.select(explorer, 0);
        Phone.waitForRow(explorer, 1, "photos/");
        Commands.select(explorer, 1);
        Phone.waitForRow(explorer, 1, "pic.png");

        Commands.select(explorer, 1);
        Phone.waitForCurrent(Form.class);
        Commands.press(current(), "Добавить");

        Phone.waitForCurrent(GameScreen.class);
        // A picked file gives avatarIndex 6, and its name is kept in images as UTF-8 bytes.
        assertEquals(6, screen.avatarIndex);
        assertNotNull(screen.avatar);
        assertTrue(screen.images.indexOf(screen.avatarName.getBytes("UTF-8")) >= 0);
    }

    @Test
    public void folderOfManyEntriesIsListed() throws Exception
    {
        File many = new File(System.getProperty("user.home"), ".microemulator/filesystem/root1/many");
        many.mkdirs();
        // With 130 text files and one picture, only the picture should get a row.
        for (int i = 0; i < 130; i++) new File(many, i + ".txt").createNewFile();
        new File(many, "pic.png").createNewFile();
        try
        {
            Phone.press(screen, "25");
            Phone.waitForCurrent(FileExplorer.class);
            final FileExplorer explorer = (FileExplorer)current();
            Phone.waitForRow(explorer, 0, "Phone");
            Commands.select(explorer, 0);
            Phone.waitFor(new Phone.Condition()
            {
                public boolean holds()
                {
                    // The root shows three rows: the row going up plus the photos and many
                    // folders.
                    return current() == explorer && explorer.size() == 3;
                }
            }, 5000);
            // The listing order of the two folders is not fixed, so the row to open is found by
            // its label.
            Commands.select(explorer, explorer.getString(1).equals("many/") ? 1 : 2);
            Phone.waitForRow(explorer, 1, "pic.png");
            Commands.press(explorer, "Выход");
        }
        finally
        {
            File[] files = many.listFiles();
            // Files are deleted first because File.delete does not remove a folder that still
            // holds entries.
            for (int i = 0; i < files.length; i++) files[i].delete();
            many.delete();
        }
    }

    @Test
    public void newPhotoBecomesTheAvatar() throws Exception
    {
        Phone.press(screen, "225");
        Phone.waitForCurrent(Form.class);
        final Form form = (Form)current();
        Commands.press(form, "Снимок");
        // Waits up to 5000 ms for the form to gain the command once the snapshot is taken.
        Phone.waitFor(new Phone.Condition()
        {
            public boolean holds()
            {
                return Commands.find(form, "Добавить") != null;
            }
        }, 5000);
        Commands.press(form, "Добавить");

        Phone.waitForCurrent(GameScreen.class);
        assertEquals(6, screen.avatarIndex);
        assertNotNull(screen.avatar);
    }

    @Test
    public void imageStoreKeepsSeveralPicturesAndRefusesARepeatedName() throws Exception
    {
        ImageStore store = screen.images;
        byte[] picture = new byte[] {1, 2, 3};
        assertTrue(store.putImage(picture, "one".getBytes()));
        assertTrue(store.putImage(new byte[] {4, 5}, "two".getBytes()));
        // putImage returns false for a name already stored.
        assertFalse(store.putImage(new byte[] {6}, "one".getBytes()));

        ImageStore reopened = new ImageStore();
        // A new ImageStore reads back the stored pictures: "two" sits one index after "one", and
        // the lengths 3 and 2 show that the refused {6} did not replace the first picture.
        assertEquals(reopened.indexOf("one".getBytes()) + 1, reopened.indexOf("two".getBytes()));
        assertEquals(3, reopened.getData("one".getBytes()).length);
        assertEquals(2, reopened.getData("two".getBytes()).length);
        Phone.press(screen, "5");
    }
}
