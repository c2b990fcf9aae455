/*
 * Startup canvas that shows a logo and then a splash image, and finally hands over to the game.
 * The first paint starts a timer thread that counts progress up about every 30 ms and repaints at
 * 50 to switch from the logo to the splash image. A key press after 50 skips ahead to 100. Once
 * progress passes 100, the timer thread calls startGame, which builds the GameScreen, the
 * Bluetooth Session and the main menu.
 */
package ru.zennovia.seabattle;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.zennovia.blueT.Session;
import ru.zennovia.gcanvas.GameCanvas;

public final class SplashCanvas extends GameCanvas implements Runnable
{
    Image logoImage;
    Image splashImage;
    /**
     * 0 until the first paint starts the timer, then 1 to 101 counted every 30 ms, and 150 once
     * startGame has run.
     */
    private int progress = 0;
    Thread animThread;
    boolean done;
    
    public SplashCanvas ()
    {
        // The images load in the constructor when sizeReady is false; a load failure is swallowed
        // and leaves the image null.
        if (sizeReady == false)
        {
            onSizeReady();
        }
    }
    
    public final void onSizeReady ()
    {
        try
        {
            logoImage = Image.createImage("/ir.png");
            splashImage = Image.createImage("/zs.png");
        }
        catch (Exception e) {}
    }
    
    protected final void paint (Graphics g)
    {
        // Once startGame has cleared Main's reference, paint draws nothing.
        if (Main.instance.splash == null)
        {
            return;
        }
        
        super.paint (g);
        
        if (progress == 0)
        {
            g.setColor (255, 255, 255);
            g.fillRect (0, 0, width, height);
            
            g.drawImage (logoImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
            // The first paint starts the timer thread that advances progress; later paints at 0
            // find it started.
            if (animThread == null)
            {
                animThread = new Thread (this);
                animThread.start();
            }
        }
        else
        {
                // From 51 to 99 the splash image fills the screen; from 1 to 50 nothing is drawn
                // beyond super.paint.
                if (progress > 50 && progress < 100)
                {
                    g.setColor (255, 255, 255);
                    g.fillRect (0, 0, width, height);
                    g.drawImage (splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    if (progress > 100)
                    {
                        // Above 100, the splash image is copied into a new mutable image so the
                        // sound prompt can be drawn over it, centred vertically. The Yes and No
                        // labels sit font.height + 3 pixels above the bottom edge.
                        Image splashImageWithText = Image.createImage (width, height);
                        splashImageWithText.getGraphics().drawImage (splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        splashImage = null;
                        
                        Main.instance.textRenderer.drawLabel
                        (
                                Strings.ENABLE_SOUND_PROMPT[Main.language],
                                splashImageWithText,
                                height / 2 - Main.instance.font.height / 2,
                                width, 0x2C26A4
                        );
                        
                        Main.instance.textRenderer.drawFramedLabel
                        (
                                Strings.YES[Main.language],
                                splashImageWithText,
                                0, 0,
                                height - Main.instance.font.height - 3,
                                width, 0x2C26A4
                        );
                        
                        Main.instance.textRenderer.drawFramedLabel
                        (
                                Strings.NO[Main.language],
                                splashImageWithText,
                                2, 0,
                                height - Main.instance.font.height - 3,
                                width, 0x2C26A4
                        );

                        g.drawImage (splashImageWithText, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                }
        }
    } 
    
    public final void run ()
    {
        // Only the first run proceeds, since it moves progress off 0.
        if (progress == 0)
        {
            progress = 1;
            done = false;
            
            do
            {
                // Each tick takes about 30 ms, so progress reaches 51 after about 1.5 s and 101
                // after about 3 s, unless a key cuts it short.
                try {Thread.sleep (30L);} catch (Exception e){}
                
                if (progress < 50)
                {
                    progress++;
                }
                else
                if (progress == 50)
                {
                    // The repaint at 50 switches the screen from the logo to the splash image.
                    progress++;
                    repaint();
                }
                else
                if (progress < 100)
                {
                    progress++;
                }
                else
                if (progress == 100)
                {
                    progress++;
                    done = true;
                }
            }
            while (!done);
            
            // startGame runs on this timer thread once done is set.
            startGame();
        }
    }
    
    protected final void keyPressed (int keyCode)
    {
        if (progress == 0)
        {
            return;
        }
        
        // Keys are ignored until progress reaches 50. From 50 to 99 a key jumps to 100, so the
        // next tick finishes; for example, a key at 70 starts the game about 30 ms later.
        if (progress < 50)
        {
            return;
        }
        
        if (progress < 100)
        {
            progress = 100;
            repaint();
        }
    }
    
    private void startGame()
    {
        // The images are released, and progress 150 with done set keeps paint, run and keyPressed
        // from acting again.
        logoImage = null;
        splashImage = null;
        progress = 150;
        done = true;
        
        Main.instance.splash = null;
        
        Main.instance.gameScreen = new GameScreen();
        Main.instance.display.setCurrent (Main.instance.gameScreen);
        
        try {Thread.sleep (100L);} catch (Exception e){}
        
        // The Session is created after a 100 ms pause with the GameScreen showing, and is kept
        // only when bluetoothAvailable is true.
        Main.instance.bluetooth = new Session();
        
        if (!Main.instance.bluetoothAvailable)
            Main.instance.bluetooth = null;
        
        // menuLoading is true only while showMenu builds the main menu in state 10; the screen's
        // own thread starts afterwards.
        Main.instance.gameScreen.menuLoading = true;
        Main.instance.gameScreen.screenState = 10;
        Main.instance.gameScreen.showMenu(Strings.MAIN_MENU_ITEMS, 0, 0, true);
        Main.instance.gameScreen.menuLoading = false;
        new Thread (Main.instance.gameScreen).start();
    }
}
