/*
 * Lets the user browse two drives with the Siemens file API, preview an image file and hand its
 * bytes to the game screen. Each select or back command sets state and starts a thread on run().
 * That run builds the root rows, steps up through goUp(), lists a folder into paths and the List,
 * or reads a file into imageData and shows it on a preview form. currentPath, paths and
 * hasParentItem carry over between runs and tie each list row to a name.
 */
package ru.zennovia.file;

import com.siemens.mp.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import ru.zennovia.seabattle.Main;

/**
 * Same picker built on the Siemens file API. It has two fixed roots, "a:/" and "b:/", and plain
 * paths with no URL prefix. Runs take turns, so a second select waits for the listing before it.
 */
public final class SiemensFileExplorer extends List implements CommandListener, Runnable {

	private Command backCommand;
	private Command addItemCommand;
	private Command exitCommand;

	private String[] paths;
	private String[] imageExtensions = new String[]{"png", "jpg", "jpeg", "gif", "bmp", "jpe", "tiff", "tif"};
	private String currentPath = "";

	/**
	 * True once a folder listing has put the ". ." row at index 0; then list row n maps to paths[n
	 * - 1]. At the roots it is false, so row n maps to paths[n].
	 */
	private boolean hasParentItem = false;
	private File file;
	/**
	 * Counts root rows as they are appended: 0 picks the "Phone" label and later values
	 * "StorageCard". goUp resets it to 0 before rebuilding the roots.
	 */
	private byte rootIndex = 0;
	/**
	 * -1 means no handle is held; only non-negative handles are closed.
	 */
	private int fileHandle = -1;
	/**
	 * -1 makes the next run build the root rows, and 0 makes it open the selected row.
	 */
	private byte state = 0;
	/**
	 * Set by goUp(true) once it has fallen back to the roots, so run() then stops without opening
	 * a path.
	 */
	private boolean reloadPending = false;
	private Display display = null;
	private Displayable returnTo = null;
	private Alert errorAlert = null;
	private Alert loadingAlert = null;
	private Form previewForm = null;
	public Image image;
	public byte[] imageData = null;
	private String sizeInfo = "";

	public SiemensFileExplorer(Display display, Displayable returnTo) {
		super("Explorer", List.IMPLICIT);

		this.display = display;
		this.returnTo = returnTo;
		errorAlert = new Alert("ERROR");
		loadingAlert = new Alert("Ждите");
		loadingAlert.setString("Загрузка...");
		errorAlert.setString("I can not do it");
		errorAlert.setTimeout(2000);
		backCommand = new Command("Назад", Command.BACK, 1);
		addItemCommand = new Command("Добавить", Command.OK, 1);
		exitCommand = new Command("Выход", Command.EXIT, 1);
		addCommand(exitCommand);
		file = new File();
		this.state = -1;
		setCommandListener(this);
		new Thread(this).start();
	}

	public final void commandAction(Command c, Displayable d) {
		if (c.equals(SELECT_COMMAND)) {
			this.state = 0;
			new Thread(this).start();
		} else if (c.equals(backCommand)) {
			display.setCurrent(this);
			image = null;
			previewForm = null;
			System.gc();
			// The index is shifted past the ". ." row when present, so with it showing, selected
			// row 3 marks paths[2].
			paths[getSelectedIndex() - (hasParentItem ? 1 : 0)] = "back";
			this.state = 0;
			new Thread(this).start();
		} else if (c.equals(addItemCommand)) {
			display.setCurrent(returnTo);
			Main.instance.gameScreen.addImage(imageData);
			previewForm = null;
		} else if (c.equals(exitCommand)) {
			previewForm = null;
			Main.instance.display.setCurrent(Main.instance.gameScreen);
			display.setCurrent(returnTo);
			display = null;
			returnTo = null;
		}
	}

	public final synchronized void run() {
		try {
			if (state == -1) {
				hasParentItem = false;
				paths = new String[2];
				paths[0] = "a:/";
				paths[1] = "b:/";
				for (int i = 0; i < paths.length; i++) {
					if (rootIndex == 0) {
						append("Phone", null);
					} else {
						append("StorageCard", null);
					}
					rootIndex++;
				}
				this.state = 0;
				return;
			}
			if (this.state != 0) {
				return;
			}
			int i;
			// Row 0 under a listing, or an entry marked "back", goes up; otherwise the name is
			// appended, so "" plus "a:/" gives "a:/".
			if ((hasParentItem && getSelectedIndex() == 0) || paths[getSelectedIndex() - (hasParentItem ? 1 : 0)].equals("back")) {
				goUp(true);
			} else {
				currentPath = currentPath + paths[getSelectedIndex() - (hasParentItem ? 1 : 0)];
			}
			new String(currentPath);
			if (reloadPending) {
				reloadPending = false;
				return;
			}
			fileHandle = file.open(currentPath);
			if (File.exists(currentPath) < 0) { // BAD filename
				goUp(false);
			} else if (File.isDirectory(currentPath)) { // if it is directory
				// paths now holds this folder's entries, and later row lookups index into it; a
				// null result leaves only the ". ." row.
				paths = File.list(currentPath);
				display.setCurrent(loadingAlert);
				for (i = size(); i > 0; i--) {
					delete(i - 1);
				}
				if (paths != null) {
					// Runs paths.length + 1 times: i == 0 adds ". ." and each later i shows
					// paths[i - 1], so two entries give three rows.
					for (i = 0; i <= paths.length; i++) {
						if (i == 0) {
							append(". .", null);
							hasParentItem = true;
						} else {
							append(paths[i - 1], null);
						}
					}
				} else {
					append(". .", null);
					hasParentItem = true;
				}
				display.setCurrent(this);
			} else { // is not a directory, then it is a file, show it
				if (fileHandle >= 0) { // GOOD filename
					if (hasImageExtension(extensionOf(currentPath), imageExtensions)) {
						// The whole file goes into imageData in one read, and the add command
						// later passes that array on.
						imageData = new byte[file.length(fileHandle)];
						sizeInfo = sizeInfo + "  |  " + file.length(fileHandle);
						file.read(fileHandle, imageData, 0, imageData.length);
						image = Image.createImage(imageData, 0, imageData.length);
						previewForm = new Form("Просмотр");
						previewForm.append(image);
						previewForm.addCommand(backCommand);
						previewForm.addCommand(addItemCommand);
						previewForm.setCommandListener(this);
						display.setCurrent(previewForm);
					} else {
						goUp(false);
					}
				} else {
					goUp(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorAlert.setString("Невозможно открыть");
			// The path steps back a level before the alert is shown, so the next select starts
			// from the parent.
			goUp(false);
			display.setCurrent(errorAlert);
		} finally {
			// The handle opened above is given back on every path.
			try { if (fileHandle >= 0) file.close(fileHandle); } catch (Exception e) {}
			fileHandle = -1;
		}
	}

	private static String extensionOf(String fileName) {
		// Without a dot, lastIndexOf gives -1 and the whole name comes back, so "photo" yields
		// "photo".
		return fileName.substring(fileName.lastIndexOf('.') + 1);
	}

	private boolean hasImageExtension(String extension, String[] extensions) {
		boolean result = false;
		for (int i = 0; i < extensions.length; i++) {
			// matches a known extension in any case
			if (extensions[i].equals(extension.toLowerCase())) {
				result = true;
				break;
			}
		}
		return result;
	}

	private void goUp(boolean canReload) {
		try {// calculate parent folder path
			// 47 is '/'. Trailing slashes are stripped, then the path is cut after the last
			// remaining one: "a:/Pics/" becomes "a:/Pics", then "a:/".
			while (currentPath.lastIndexOf(47) == (currentPath.length() - 1)) {
				currentPath = currentPath.substring(0, currentPath.length() - 1);
			}
			currentPath = currentPath.substring(0, currentPath.lastIndexOf(47) + 1);
			// Below three characters means the path has left a drive: "a:/" trims to "a:", has no
			// slash, and becomes "", so the two roots are listed again.
			if (currentPath.length() < 3) {
				try {
					rootIndex = 0;
					currentPath = "";
					display.setCurrent(loadingAlert);
					// delete all items
					for (int i = size(); i > 0; i--) {
						delete(i - 1);
					}
					paths = new String[2];
					paths[0] = "a:/";
					paths[1] = "b:/";
					for (int i = 0; i < paths.length; i++) {
						if (rootIndex == 0) {
							append("Phone", null);
						} else {
							append("StorageCard", null);
						}
						rootIndex++;
					}
					display.setCurrent(this);
					if (canReload) {
						reloadPending = true;
					}
					hasParentItem = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			// Any failure while trimming leaves currentPath at the empty root prefix.
			currentPath = "";
		}
	}
}
