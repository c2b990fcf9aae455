package ru.zennovia.seabattle;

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
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "ru.zennovia.seabattle.Main"});
        waitFor(new Condition()
        {
            public boolean holds()
            {
                return Main.instance != null && Main.instance.gameScreen != null && Main.instance.gameScreen.menuItems != null && !Main.instance.gameScreen.menuLoading;
            }
        }, 20000);
        return Main.instance.gameScreen;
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
     * Presses the phone keys in order: digits, '*', '#', and 'L'/'R' for the soft keys.
     */
    public static void press(GameScreen screen, String keys)
    {
        for (int i = 0; i < keys.length(); i++)
        {
            char c = keys.charAt(i);
            screen.keyPressed(c == 'L' ? GameScreen.leftSoftKey : c == 'R' ? GameScreen.rightSoftKey : c);
        }
    }
}
