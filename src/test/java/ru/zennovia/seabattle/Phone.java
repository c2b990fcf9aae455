package ru.zennovia.seabattle;

import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

/**
 * Test helper: starts Main in MicroEmulator headless, as the phone does, and presses its keys.
 */
public final class Phone
{
    public interface Condition
    {
        boolean holds();
    }

    /**
     * Starts the MIDlet and waits until the splash has handed over to the main menu.
     */
    public static GameScreen start()
    {
        return start(new String[] {"--rms", "memory"});
    }

    /**
     * Starts it with the given emulator arguments, such as --rms or --impl, ahead of the MIDlet class.
     */
    public static GameScreen start(String[] extra)
    {
        if (Main.instance != null) return Main.instance.gameScreen;
        String[] args = new String[extra.length + 3];
        args[0] = "--appclassloader";
        args[1] = "system";
        System.arraycopy(extra, 0, args, 2, extra.length);
        args[args.length - 1] = "ru.zennovia.seabattle.Main";
        Headless.main(args);
        waitFor(new Condition()
        {
            public boolean holds()
            {
                return Main.instance != null && Main.instance.gameScreen != null && Main.instance.gameScreen.menuItems != null && !Main.instance.gameScreen.menuLoading;
            }
        }, 20000);
        return Main.instance.gameScreen;
    }

    /**
     * The bytes of one of the game's resources.
     */
    public static byte[] resource(String name) throws java.io.IOException
    {
        java.io.InputStream in = Phone.class.getResourceAsStream(name);
        byte[] data = new byte[in.available()];
        in.read(data);
        in.close();
        return data;
    }

    public static void waitFor(Condition condition, long millis)
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {Thread.sleep(20L);} catch (InterruptedException e) {}
        }
    }

    /**
     * Moves the cursor with the arrow digits to the cell (row, col) and presses 5, then lets the
     * result screen pass.
     */
    public static void fireAt(final GameScreen screen, int row, int col)
    {
        StringBuffer keys = new StringBuffer();
        for (int i = screen.cursorY; i < row; i++) keys.append('8');
        for (int i = screen.cursorY; i > row; i--) keys.append('2');
        for (int i = screen.cursorX; i < col; i++) keys.append('6');
        for (int i = screen.cursorX; i > col; i--) keys.append('4');
        press(screen, keys.append('5').toString());
    }

    /**
     * Waits until the List is on the display with text in the given row.
     */
    public static void waitForRow(final List list, final int row, final String text)
    {
        waitFor(new Condition()
        {
            public boolean holds()
            {
                return Main.instance.display.getCurrent() == list && list.size() > row && list.getString(row).equals(text);
            }
        }, 5000);
    }

    /**
     * The first cell {row, column} of the board that holds a ship, or else open water.
     */
    public static int[] firstCell(Board board, boolean ship)
    {
        for (int row = 0; row < 10; row++)
        {
            for (int col = 0; col < 10; col++)
            {
                if ((board.cells[row][col] < 20) == ship && (ship || board.cells[row][col] == 20)) return new int[] {row, col};
            }
        }
        return null;
    }

    /**
     * Waits until a Displayable of the given type is on the display.
     */
    public static void waitForCurrent(final Class type)
    {
        waitFor(new Condition()
        {
            public boolean holds()
            {
                return type.isInstance(Main.instance.display.getCurrent());
            }
        }, 5000);
    }

    /**
     * Waits until the game's thread has drawn what the last key asked for.
     */
    public static void waitForDrawn(final GameScreen screen)
    {
        waitFor(new Condition()
        {
            public boolean holds()
            {
                return !screen.needsRepaint;
            }
        }, 5000);
    }

    /**
     * Waits for the given screen state.
     */
    public static void waitForState(final GameScreen screen, final int state)
    {
        waitFor(new Condition()
        {
            public boolean holds()
            {
                return screen.screenState == state;
            }
        }, 10000);
    }

    /**
     * Presses the phone keys in order: digits, '*', '#', and 'L'/'R' for the left and right soft keys.
     */
    public static void press(GameScreen screen, String keys)
    {
        for (int i = 0; i < keys.length(); i++)
        {
            char c = keys.charAt(i);
            screen.keyPressed(c == 'L' ? -6 : c == 'R' ? -7 : c);
        }
    }
}
