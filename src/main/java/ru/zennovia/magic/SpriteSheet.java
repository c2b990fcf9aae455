/*
 * Draws single frames out of one sheet image. load reads a PNG and a descriptor resource with the
 * same base name, whose count byte is followed by four bytes per frame giving its x and y position
 * on the sheet and its width and height. Drawing clips to the frame's area at the target point and
 * draws the whole sheet shifted back by the frame position, so only that frame shows, then
 * restores the caller's clip.
 */
package ru.zennovia.magic;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.zennovia.seabattle.Main;

public final class SpriteSheet {
	private Image image = null;
	private byte[][] frames = null;
	/**
	 * True only when both the image and at least one frame descriptor were read; drawFrame does
	 * nothing otherwise.
	 */
	public boolean loaded = false;
	
	
	public SpriteSheet(String name) {
		load(name);
	}
	
	
	public final int getWidth(int frame) {
		// A frame index past the last descriptor gives -1.
		if (frame >= frames.length) {
			return -1;
		}
		return mergeNibbles(frames[frame][2]);
	}
	
	public final int getHeight(int frame)  {
		if (frame >= frames.length) {
			return -1;
		}
		return mergeNibbles(frames[frame][3]);
	}
	
	
	public final void drawFrame(Graphics g, int frame, int x, int y) {
		drawFrame(g, frame, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	public final void drawFrame(Graphics g, int frame, int x, int y,
			int anchor) {
		if (!loaded) {
			return;
		}
		
		// The caller's clip is saved here and put back at the end, since each case replaces it
		// with the frame's rectangle.
		int clipX = g.getClipX(),
		clipY = g.getClipY(),
		clipW = g.getClipWidth(),
		clipH = g.getClipHeight();
		
		switch (anchor) {
		case Graphics.TOP | Graphics.LEFT:
			g.setClip(x, y, getWidth(frame), getHeight(frame));
			g.drawImage(image, x - mergeNibbles(frames[frame][0]),
					y - mergeNibbles(frames[frame][1]),
					Graphics.TOP | Graphics.LEFT);
			break;
		case Graphics.HCENTER | Graphics.TOP:
			g.setClip(x - (getWidth(frame) >> 1),
					y, getWidth(frame), getHeight(frame));
			g.drawImage(image, (x - (getWidth(frame) >> 1)) - mergeNibbles(frames[frame][0]),
					y - mergeNibbles(frames[frame][1]),
					Graphics.TOP | Graphics.LEFT);
			break;
		// E.g. x=100, y=50 with a 20 by 10 frame at sheet position (40, 0): the clip is (90, 45,
		// 20, 10) and the sheet is drawn at (50, 45), putting its pixel (40, 0) at the clip's
		// corner.
		case Graphics.HCENTER | Graphics.VCENTER:
			g.setClip(x - (getWidth(frame) >> 1),
					y - (getHeight(frame) >> 1),
					getWidth(frame), getHeight(frame));
			g.drawImage(image,
					(x - (getWidth(frame) >> 1)) - mergeNibbles(frames[frame][0]),
					(y - (getHeight(frame) >> 1)) - mergeNibbles(frames[frame][1]),
					Graphics.TOP | Graphics.LEFT);
			break;
		// Any other anchor draws nothing.
		default:
		}
		
		g.setClip(clipX, clipY, clipW, clipH);
	}
	
	public final int getFrameCount() {
		if (frames == null) {
			return 0;
		}
		return frames.length;
	}
	
	private void load(String name) {
		try {
			image = Image.createImage("/" + name + ".png");
		} catch (IOException ioex) {
			image = null;
		}
		
		loadFrames(name);
		
		loaded = (image != null) && (getFrameCount() > 0);
	}
	
	private void loadFrames(String name) {
		InputStream is = null;
		try {
			is = Main.instance.getClass().getResourceAsStream("/" + name + ".img");
		} catch (NullPointerException e) {
			return;
		}
		if (is == null) {
			return;
		}
		
		// Формат файлов __.img:
		// первый 1 байт -- количество кадров
		// далее идут дескрипторы кадров по 4 байта:
		// 1 байт -- смещение по X, вправо отсчитывается
		// 2 байт -- смещение по Y, вниз отсчитывается
		// 3 байт -- ширина
		// 4 байт -- высота
		DataInputStream dis = new DataInputStream(is);
		
		try {
			// Количество кадров
			int count = mergeNibbles(dis.readByte());
			frames = new byte[count][4];
			for (int i = 0; i < count; i++) {
				for (int j = 0; j < 4; j++) {
					frames[i][j] = dis.readByte();
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				dis.close();
			} catch (IOException e)  {
				e.printStackTrace();
			}
		}
	}
	
	// собрать старшие и младшие 4 бита байта в беззнаковое число
	private static int mergeNibbles(byte b) {
		// Equivalent to b & 0xFF, so values come back unsigned in 0..255; byte -56 gives 200.
		return (b & 0xF0) | (b & 0x0F);
	}
	
	
}
