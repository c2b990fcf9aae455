package ru.zennovia.seabattle;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextFlow {

	Vector elements;
	int xPos;
	int lineGap;
	int lineIndex;
	int width;
	int height;
	int spacing;
	int rightMargin;
	int bottomMargin;
	int leftMargin;

	public TextFlow(String txtName, int h, int w, int spacing, int rightMarg, int leftMarg, int bottomMarg) {
		width = w;
		height = h;
		this.spacing = spacing;
		rightMargin = rightMarg;
		bottomMargin = bottomMarg;
		leftMargin = leftMarg;
		byte[] buf;
		int i;
		int byteCount;
		
		elements = new Vector();
		
		buf = new byte[3000];
		InputStream is = getClass().getResourceAsStream(txtName);

		try {
			byteCount = is.read(buf);
		}
		catch (Exception e) {
			byteCount = 0;
			System.out.println("fuck!!!"); 
		}

		try {
			is.close();
		}
		catch (Exception e) { }
		
		// Trailing zero bytes of the buffer are ignored; numBytes ends as the index of the last
		// nonzero byte, so the final range copies up to numBytes + 1.
		i = byteCount;
		while (buf[i] == 0) {
			i--;
		}
		int tmpOffset;
		int numBytes = i;
		String tmpTxt = null;
		byte[] tmpBytes;
		boolean nextCRLF = false;
		i = 0;
		Packet tmp = null;
		xPos = 0;
		lineIndex = 0;
		lineGap = 1;
		boolean lineFlag = true;
		
	//Parse line by line	
		while (i < numBytes) {
			
			// Byte 0x03 separates entries; after a separator, the next entry keeps its own
			// trailing separator byte.
			tmpOffset = indexOf(buf, (byte)(0x03), i); //Look for the index of the next separator byte
			
			if (tmpOffset == i) { //Skip
				i++;
				nextCRLF = true;
				continue;
			}
			
			if (tmpOffset == -1) { //If there is no separator left in the text
				tmp = new Packet(copyRange(buf, i, numBytes + 1), i);
				i = numBytes; 
				
				if (lineFlag) {
					lineGap = spacing;
					xPos += spacing; 
					lineFlag = false;
				}
			}
			else { //Get next line to parse
				if (nextCRLF) {
					tmp = new Packet(copyRange(buf, i, tmpOffset + 1), i);
					i = tmpOffset + 1;
					nextCRLF = false;
				}
				else {
					tmpBytes = copyRange(buf, i, tmpOffset);
					if (tmpBytes == null) { 
						i = tmpOffset + 1;
						continue;
					}
					
					tmp = new Packet(tmpBytes, i); 
					if (lineFlag) {
						lineGap = spacing;
						xPos += spacing;
					}
					i = tmpOffset + 1;
					nextCRLF = true;
				}
			}
			
		//Do stuff with parsed string
		//If it is text or an image
			
			if (tmp.valid) { //If it is text				
		//Try imagine how much space your text will take			
				Main.instance.textRenderer.layoutBytes(tmp.data, 0, xPos, (byte)0, leftMargin, height - bottomMargin, width - rightMargin);
				int bytesFit = Main.instance.textRenderer.charsRead;
				int byteCount2 = tmp.data.length;
				
				if (bytesFit == byteCount2) { //All your new text fit on screen
					tmp.setPosition(lineIndex);
					tmp.setMark(xPos);
					lineGap = 1;
					xPos += Main.instance.textRenderer.lineCount * Main.instance.textStore.height;
				}
				else { //Your text doesn't fit on this row and will be cut
					tmp.setPosition(lineIndex);
					tmp.setMark(xPos);
					nextCRLF = false;
					// lineIndex counts pages: drawLines draws only elements whose position equals
					// its argument, and xPos restarts at the top.
					lineIndex++;
					xPos = 0;
					lineFlag = true;
					lineGap = 1;
					if (bytesFit > 0) {
						tmpBytes = copyRange(tmp.data, 0, bytesFit);
						tmp.data = tmpBytes;
						// Moves i back by the bytes that did not fit, so they are parsed again as
						// the start of the next page.
						i = i - byteCount2 + bytesFit;
						// The bytes -46 and -56 are 0xd2 and 0xc8, the codes encode uses for
						// carriage return and space; such a byte at the cut is skipped rather than
						// starting the next page.
						if (buf[i + 1] == (byte)-46 || buf[i + 1] == (byte)-56) {
							i++;
							i++;
						}
						elements.addElement(tmp);
						continue;
					}
					else { 
						// Nothing fit, so i is rewound for the whole packet to be parsed again on
						// the next page, and the packet is left off this one. First on its page,
						// where it would never fit, it stays.
						if (tmp.mark > spacing) {
							i = i - 1 - byteCount2;
							continue;
						}
					}
				}
				
			}
			
			else { //If it is an image
				tmpTxt = decode(tmp.data);
				if (tmpTxt.compareTo("") > 0) {
					// Drops the last byte, which is the separator kept when nextCRLF was set; a
					// non-empty result is taken as a resource name.
					tmpTxt = tmpTxt.substring(0, tmp.data.length - 1);
					tmp.data = encode(tmpTxt);
					
					//Get height of image
					int iconWidth;
					is = getClass().getResourceAsStream(tmpTxt);
					byte[] bb = new byte[24]; 
					try { is.read(bb); } catch (Exception e) { }
					// xPos is the vertical offset on the current page, since drawLines uses each
					// mark as the y coordinate.
					iconWidth = ((bb[22] & 0xff) << 8) | (bb[23] & 0xff); // height in the PNG header, its two low bytes
					try { is.close(); } catch (Exception e) { }
					
					// An image taller than the page is replaced by placeholder text one font line
					// tall; width is the page's vertical extent here, as layoutBytes takes it.
					if (iconWidth > width - rightMargin) { //Image is too big to fit on screen
						tmp.valid = true;
						tmp.data = encode("Image not loaded");
						tmp.setPosition(lineIndex);
						tmp.setMark(xPos);
						xPos += Main.instance.textStore.height;
						elements.addElement(tmp);
						continue;
					}
					
					// An image that does not fit below xPos moves to a new page; i is rewound so
					// its name is parsed again there.
					if (iconWidth + xPos > width - rightMargin) { 
						lineIndex++;
						xPos = 0;
						i = i - tmp.data.length - 1;
						nextCRLF = true;
						lineFlag = true;
						continue;
					}
					
					if (lineFlag) {
						lineFlag = false;
					}
					
					tmp.setPosition(lineIndex);
					tmp.setMark(xPos);
					xPos += iconWidth;
					// The image height is counted in text lines, rounded up: 20 px with a font
					// height of 8 counts as 3 lines.
					Main.instance.textRenderer.lineCount += divCeil(iconWidth, Main.instance.textStore.height);
					lineGap = iconWidth % Main.instance.textStore.height;
				}
				else { 
					nextCRLF = true;
					continue;
				}
			}
			
			elements.addElement(tmp);
		}
		
		// lineIndex ends as the page count, one past the last page index.
		lineIndex++;
	}
	
	/**
	 * Integer division rounded up, e.g. divCeil(20, 8) = 3; y must not be zero.
	 */
	private static int divCeil(int x, int y) {
		int d;
		
		if (x % y == 0)
			d = x / y;
		else
			d = (x / y) + 1;

		return d;
	}
	
	/**
	 * Returns the byte as unsigned 0..255, e.g. -46 gives 210.
	 */
	private static int decodeByte(byte b) {
		int upper = (b & 0xf0);
		int lower = (b & 0x0f);

		return upper | lower;
	}
	
	public final void drawLines(Image img, Graphics g, int position) {
		for (int index = 0; index < elements.size(); index++) {
			Packet tmp = (Packet) elements.elementAt(index);
			
			if (tmp.getPosition() == position) {
				if (tmp.valid) {  //Text				
					Main.instance.textRenderer.drawBytes(tmp.data, img, 0, tmp.mark, (byte)0, leftMargin, height - bottomMargin, width - rightMargin);
				}
				else { //Image				
					Image tmpImg = null;
					String tmpTxt = decode(tmp.data);
			
					try {
						tmpImg = Image.createImage(tmpTxt);
					}
					catch (Exception e) { }
					
					int xx = leftMargin;
					// Centres the image horizontally but never left of leftMargin: screen 176,
					// image 100 gives x = 38.
					if (Main.instance.gameScreen.width / 2 - tmpImg.getWidth() / 2 > xx) {
						xx = Main.instance.gameScreen.width / 2 - tmpImg.getWidth() / 2;
					}
					
					g.drawImage(tmpImg, xx, tmp.mark, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}
	
	/**
	 * Space becomes 0xc8, carriage return 0xd2, ASCII 33..126 becomes 0..93 ('A' 65 gives 32),
	 * bytes 192..255 become 94..157. Other bytes are skipped, leaving zero bytes at the end of the
	 * result.
	 */
	private static byte[] encode(String txt) {
		byte[] tmpBytes = txt.getBytes();
		byte[] decodeBytes = new byte[tmpBytes.length];
		int count;
		count = 0;
		for (int i = 0; i < tmpBytes.length; i++)
		{
			if (tmpBytes[i] == 32)												//Space
				decodeBytes[count] = (byte)(0xc8);
			else if (tmpBytes[i] == 13)											// Carriage return
				decodeBytes[count] = (byte)(0xd2);
			else if (tmpBytes[i] > 32 && tmpBytes[i] <= 126)							// ASCII characters
				decodeBytes[count] = (byte)(tmpBytes[i] - 33);
			else if ((decodeByte(tmpBytes[i]) > 191) && (decodeByte(tmpBytes[i]) <= 255))	// Russian ANSI characters
				decodeBytes[count] = (byte)(decodeByte(tmpBytes[i]) - 98);
			else
				continue;
			
			count++;
		}

		return decodeBytes;
	}
		
	/**
	 * Reverses encode byte for byte; bytes outside every range decode to zero.
	 */
	private static String decode(byte[] buf) {
		String newStr;
		byte[] decodeBytes = new byte[buf.length];
		for (int i = 0; i < buf.length; i++)
		{
			if (decodeByte(buf[i]) == 200)
				decodeBytes[i] = (byte)(32);
			else if (decodeByte(buf[i]) == 210)
				decodeBytes[i] = (byte)(13);
			else if ((buf[i]	>= 0) && (buf[i] <= 93))
				decodeBytes[i] = (byte)(33 + buf[i]);
			else if ((decodeByte(buf[i]) >= 94) && (decodeByte(buf[i]) <= 157))
				decodeBytes[i] = (byte)(98 + decodeByte(buf[i]));
		}

		newStr = new String(decodeBytes); 
		return newStr;
	}
	
	/**
	 * Gets the index of a certain byte in a byte[].
	 * 
	 * @param source The array to search.
	 * @param find The byte to search.
	 * @param fromIndex The index to start searching at.
	 * @return index of found byte, -2 on a null or empty source array or a start index past its end, -1 if byte not found
	 */
	public static int indexOf(byte[] source, byte find, int fromIndex) {

		if (source == null) {
			return -2;
		}

		int len = source.length;
		if (len == 0 || fromIndex > len - 1)
			return -2;

		for (int i = fromIndex; i < len; i++)
			if (source[i] == find)
				return i;

		return -1;
	}

	private static byte[] copyRange(byte[] source, int offset, int end) {		
		byte[] returnedValue;
		returnedValue = null;
		
		if (end <= offset || source.length < 1 || offset > source.length - 1 || end > source.length)
			return returnedValue;

		returnedValue = new byte[end - offset];
		for (int i = offset; i < end; i++)
			returnedValue[i - offset] = source[i];

		return returnedValue;
	}
	
}
