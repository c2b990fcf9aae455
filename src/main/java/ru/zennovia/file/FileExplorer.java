package ru.zennovia.file;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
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
 * List screen for picking an image over the JSR-75 file API. Each action starts a new thread
 * running run(): state -1 lists the roots, and state 0 opens the selected row. paths[row] holds
 * the name for that list row. Runs take turns, so a second select waits for the listing before it.
 */
public final class FileExplorer extends List implements CommandListener, Runnable {

	private Command backCommand;
	private Command addItemCommand;
	private Command exitCommand;

	private String[] paths;
	private String[] imageExtensions = new String[]{"png", "jpg", "jpeg", "gif", "bmp", "jpe", "tiff", "tif"};
	private String currentPath = "file:///";

	private FileConnection fileConnection;
	private Enumeration entries;
	private int visibleCount = 0;
	private int rootCount = 0;
	private byte state = 0;
	private boolean reloadPending = false;
	private Display display = null;
	private Displayable returnTo = null;
	private Alert errorAlert = null;
	private Alert loadingAlert = null;
	private Form previewForm = null;
	public Image image;
	public byte[] imageData = null;
	private String entryName = "";
	private InputStream inputStream = null;

	public FileExplorer(Display display, Displayable returnTo) {
		super("Explorer", List.IMPLICIT);
		this.display = display;
		this.returnTo = returnTo;
		errorAlert = new Alert("ERROR");
		errorAlert.setString("I can not do it");
		errorAlert.setTimeout(2000);
		loadingAlert = new Alert("Ждите");
		loadingAlert.setString("Загрузка...");
		backCommand = new Command("Назад", Command.BACK, 1);
		addItemCommand = new Command("Добавить", Command.OK, 1);
		exitCommand = new Command("Выход", Command.EXIT, 1);
		addCommand(exitCommand);
		// Row index and paths index must stay equal, so listings are limited to 200 slots.
		paths = new String[200];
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
			// Preview is open for a file. Marking its row "back" makes run() go up, which removes
			// the file name from currentPath and lists its folder again.
			paths[getSelectedIndex()] = "back";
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
			if (this.state == -1) {
				entries = null;
				entries = FileSystemRegistry.listRoots();
				while (entries.hasMoreElements()) {
					// The first root is labelled Phone and every later root StorageCard, whatever
					// the real root names are.
					paths[rootCount] = (String) entries.nextElement();
					if (rootCount == 0) {
						append("Phone", null);
					} else {
						append("StorageCard", null);
					}
					rootCount++;
				}
				this.state = 0;
				return;
			}
			if (this.state != 0) {
				return;
			}
			int i;
			if (paths[getSelectedIndex()].equals("back")) {
				goUp(true);
			} else {
				currentPath = currentPath + paths[getSelectedIndex()];
			}
			new String(currentPath);
			if (reloadPending) {
				reloadPending = false;
				return;
			}
			fileConnection = (FileConnection) Connector.open(currentPath);
			if (!fileConnection.exists()) { // BAD filename
				goUp(false);
			} else if (fileConnection.isDirectory()) { // if it is directory
				display.setCurrent(loadingAlert);
				// Row 0 is the ". ." item, so visible entries start at 1. rootCount is reused as
				// the number of rows to walk: entries + 1.
				visibleCount = 1;
				paths[0] = "back";
				rootCount = 1;
				// count entries
				entries = fileConnection.list();
				while (entries.hasMoreElements()) {
					rootCount++;
					entries.nextElement();
				}
				// list elements
				entries = fileConnection.list();
				// delete list items, if any
				for (i = size(); i > 0; i--) {
					delete(i - 1);
				}
				for (i = 0; i < rootCount; i++) {
					if (i == 0 && paths[0].equals("back")) {
						append(". .", null);
					} else {
						entryName = (String) entries.nextElement();
						// 47 is '/'. Only folders (trailing slash) and image files get a row.
						// Others are skipped, so visibleCount can end below rootCount.
						if (entryName.lastIndexOf(47) == entryName.length() - 1 || (hasImageExtension(extensionOf(entryName), imageExtensions))) {
							paths[visibleCount] = entryName;
							append(paths[visibleCount], null);
							visibleCount++;
						}
					}
				}
				// close directory
				fileConnection.close();
				fileConnection = null;
				// show updated list
				display.setCurrent(this);
			} else { // is not a directory, then it is a file, show it
				if (hasImageExtension(extensionOf(currentPath), imageExtensions)) {
					inputStream = fileConnection.openInputStream();
					// The whole file is read into memory and also kept in imageData for the add
					// command.
					imageData = new byte[(int) fileConnection.fileSize()];
					new DataInputStream(inputStream).readFully(imageData);
					image = Image.createImage(imageData, 0, imageData.length);
					inputStream.close();
					fileConnection.close();
					inputStream = null;
					fileConnection = null;
					previewForm = new Form("Просмотр");
					previewForm.append(image);
					previewForm.addCommand(backCommand);
					previewForm.addCommand(addItemCommand);
					previewForm.setCommandListener(this);
					display.setCurrent(previewForm);
				} else { // bad file extension
					goUp(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorAlert.setString("Невозможно открыть");
			goUp(false);
			display.setCurrent(errorAlert);
		} finally {
			// The stream and the connection opened above are given back on every path.
			try { inputStream.close(); } catch (Exception e) {}
			try { fileConnection.close(); } catch (Exception e) {}
			inputStream = null;
			fileConnection = null;
		}
	}

	/**
	 * With no dot, lastIndexOf gives -1 and the whole name is returned. "a.JPG" gives "JPG".
	 */
	private static String extensionOf(String fileName) {
		return fileName.substring(fileName.lastIndexOf('.') + 1);
	}

	/**
	 * Matches a known extension in any case: "JPG" and "Jpg" fit "jpg", and "jp" fits none.
	 */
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
		try {
			while (currentPath.lastIndexOf(47) == currentPath.length() - 1) {
				currentPath = currentPath.substring(0, currentPath.length() - 1);
			}
			currentPath = currentPath.substring(0, currentPath.lastIndexOf(47) + 1);

			if (currentPath.length() <= 9) { // "file:///".length() == 8
				try {
					currentPath = "file:///";
					rootCount = 0;
					display.setCurrent(loadingAlert);
					// delete all items
					for (int i = size(); i > 0; i--) {
						delete(i - 1);
					}
					// list media files
					entries = FileSystemRegistry.listRoots();
					while (entries.hasMoreElements()) {
						paths[rootCount] = (String) entries.nextElement();
						if (rootCount == 0) {
							append("Phone", null);
						} else {
							append("StorageCard", null);
						}
						rootCount++;
					}
					display.setCurrent(this);
					if (canReload) {
						// Tells the calling run() to stop instead of opening the root URL.
						reloadPending = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			// Any path error falls back to the root URL.
			currentPath = "file:///";
		}
	}
}
