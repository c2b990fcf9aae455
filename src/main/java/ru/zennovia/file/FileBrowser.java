/*
 * Explorer list screen that starts its background run on a new thread when built, and again on
 * each item select. Commands go through commandAction: back marks the selected entry as "back" and
 * reruns the thread. Add returns to the previous screen and passes data to the game screen's
 * addImage. Exit shows the game screen, then the previous screen, and drops both screen
 * references.
 */
package ru.zennovia.file;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import ru.zennovia.seabattle.Main;

public final class FileBrowser extends List implements CommandListener, Runnable {
    private Display display;
    private Displayable previousScreen;

    private Command addCommand;
    private Command backCommand;
    private Command exitCommand;

    private Alert errorAlert;
    private Alert loadingAlert;

    /**
     * Fixed 200 slots; back writes into the slot of the current selection, so that index must lie
     * in 0 to 199.
     */
    private String entries[];
    public byte[] data;

    public FileBrowser(Display display, Displayable previousScreen) {
        super("Explorer", List.IMPLICIT);
        String[] extensions     = new String[]{
                "png", "jpg", "jpeg", "gif", "bmp", "jpe", "tiff", "tif"};
        this.display            = null;
        this.previousScreen     = null;
        this.errorAlert         = null;
        this.loadingAlert       = null;
        this.data               = null;

        this.display            = display;
        this.previousScreen     = previousScreen;

        this.errorAlert         = new Alert("ERROR");
        this.errorAlert.setString("I can not do it");
        // Timeout is in milliseconds, so the error alert closes itself after two seconds.
        this.errorAlert.setTimeout(2000);
        this.loadingAlert       = new Alert("Ждите");
        this.loadingAlert.setString("Загрузка...");

        this.backCommand        = new Command("Назад", Command.BACK, 1);
        this.addCommand         = new Command("Добавить", Command.OK, 1);
        this.exitCommand        = new Command("Выход", Command.EXIT, 1);
        // SELECT_COMMAND comes from the implicit list itself; of the three commands built here,
        // only exit is attached.
        this.addCommand(exitCommand);

        this.entries            = new String[200];
        this.setCommandListener(this);

        new Thread(this).start();
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        if(cmd.equals(SELECT_COMMAND)) {
            new Thread(this).start();
        } else
        // возвращемся назад
        if(cmd.equals(backCommand)) {
            display.setCurrent(this);
            System.gc();
            entries[this.getSelectedIndex()] = "back";
            new Thread(this).start();
        } else
        if(cmd.equals(addCommand)) {
            display.setCurrent(previousScreen);
            Main.instance.gameScreen.addImage(data);
        } else
        // закрываем проводник
        if(cmd.equals(exitCommand)) {
            Main.instance.display.setCurrent(Main.instance.gameScreen);
            display.setCurrent(previousScreen);
            // Add and back both call display, so they need this instance before exit clears it.
            display         = null;
            previousScreen  = null;
        }
    }

    public final void run() {
    }
}
