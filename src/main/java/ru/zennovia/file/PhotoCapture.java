package ru.zennovia.file;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import ru.zennovia.seabattle.Main;

public final class PhotoCapture implements CommandListener, Runnable {
    // переменные работы с камерой
    private VideoControl videoControl;
    private Player player;

    // переменные для работы с экраном
    private Display display = null;
    private Displayable previousScreen = null;
    public Form form = null;
    private Item preview;

    // переменные для снимка
    public byte[] snapshot;
    public Image snapshotImage;

    private Command addCommand;
    private Command backCommand;
    private Command snapshotCommand;
    /**
     * Gains one digit per finished setup step and becomes the error alert text: a failure in
     * realize leaves "1", and a missing video control followed by a failing start leaves "123".
     */
    private String progress = "";

    public PhotoCapture(Display display, Displayable previousScreen) {
        this.display        = display;
        this.previousScreen = previousScreen;

        this.form           = new Form("Фото");

        this.addCommand     = new Command("Добавить", Command.OK, 1);
        this.backCommand    = new Command("Назад", Command.BACK, 2);
        this.snapshotCommand        = new Command("Снимок", Command.OK, 1);
        try {
            this.player         = Manager.createPlayer("capture://video");
            this.progress += "1";
            this.player.realize();
            this.progress += "2";
            videoControl        = (VideoControl)player.getControl("VideoControl");
            this.progress += "3";
            // Without a video control nothing is appended, yet the player still starts; a later
            // snapshot then ends in run's catch and leaves the form unchanged.
            if(videoControl != null) {
                this.progress += "4";
                // USE_GUI_PRIMITIVE with a null argument yields an lcdui Item showing the live
                // video.
                preview         = (Item)(videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null));
                this.progress += "5";
                form.append(preview);
            }
            this.player.start();
            this.progress += "6";
            form.addCommand(snapshotCommand);
            form.addCommand(backCommand);
            form.setCommandListener(this);
        } catch (Exception e) {
            // A player made before the failure gives the camera back.
            try { this.player.close(); } catch (Exception ex) {}
            // The alert goes to Main's application display, not the display passed in.
            Main.instance.display.setCurrent(new Alert("" + progress));
        }
    }

    public final void run() {
        try {
            // A null encoding asks for the device's default image format; the call blocks, which
            // is why it runs off the event thread.
            snapshot        = videoControl.getSnapshot(null);
            snapshotImage   = Image.createImage(snapshot, 0, snapshot.length);
            // Item 0 is the preview, the only item the form holds at this point.
            form.delete(0);
            form.append(snapshotImage);
            form.removeCommand(snapshotCommand);
            form.addCommand(addCommand);
        } catch (Exception e) {}
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        if(cmd.equals(snapshotCommand)) {
            Thread thread = new Thread(this);
            thread.start();
        } else
        if(cmd.equals(addCommand)) {
            form = null;
            try {
                this.player.stop();
                videoControl    = null;
                this.player.close();
                this.player     = null;
            } catch (Exception e) {}
            display.setCurrent(previousScreen);
            // snapshot is set here, since add is attached only after run has built the image.
            Main.instance.gameScreen.addImage(snapshot);
        } else
        // убираем снимок вернуть камеру
        if(snapshotImage != null) {
            snapshotImage   = null;
            snapshot        = null;
            form.delete(0);
            form.append(preview);
            form.removeCommand(addCommand);
            form.addCommand(snapshotCommand);
        }
        // закрываем камеру
        else {
            form = null;
            try {
                this.player.stop();
                videoControl    = null;
                this.player.close();
                this.player     = null;
            } catch (Exception e) {}
            // The game screen goes on Main's display first, then this display switches to the
            // previous screen, and both references are dropped.
            Main.instance.display.setCurrent(Main.instance.gameScreen);
            display.setCurrent(previousScreen);
            display         = null;
            previousScreen  = null;
        }
    }
}
