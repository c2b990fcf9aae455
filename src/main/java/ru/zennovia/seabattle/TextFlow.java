package ru.zennovia.seabattle;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextFlow {

	Vector elements;
	int offsetY;
	int lineGap;
	int pageCount;
	int height;
	int width;
	int spacing;
	int bottomMargin;
	int rightMargin;
	int leftMargin;

	public TextFlow(String txtName, int w, int h, int spacing, int bottomMarg, int leftMarg, int rightMarg) {
		height = h;
		width = w;
		this.spacing = spacing;
		bottomMargin = bottomMarg;
		rightMargin = rightMarg;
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
		int separator;
		int numBytes = i;
		String name = null;
		byte[] tmpBytes;
		boolean nextCRLF = false;
		i = 0;
		Packet element = null;
		offsetY = 0;
		pageCount = 0;
		lineGap = 1;
		boolean newPage = true;
		
	//Parse line by line	
		while (i < numBytes) {
			
			// Byte 0x03 separates entries; after a separator, the next entry keeps its own
			// trailing separator byte.
			separator = indexOf(buf, (byte)(0x03), i); //Look for the index of the next separator byte
			
			if (separator == i) { //Skip
				i++;
				nextCRLF = true;
				continue;
			}
			
			if (separator == -1) { //If there is no separator left in the text
				element = new Packet(copyRange(buf, i, numBytes + 1), i);
				i = numBytes; 
				
				if (newPage) {
					lineGap = spacing;
					offsetY += spacing; 
					newPage = false;
				}
			}
			else { //Get next line to parse
				if (nextCRLF) {
					element = new Packet(copyRange(buf, i, separator + 1), i);
					i = separator + 1;
					nextCRLF = false;
				}
				else {
					tmpBytes = copyRange(buf, i, separator);
					if (tmpBytes == null) { 
						i = separator + 1;
						continue;
					}
					
					element = new Packet(tmpBytes, i); 
					if (newPage) {
						lineGap = spacing;
						offsetY += spacing;
					}
					i = separator + 1;
					nextCRLF = true;
				}
			}
			
		//Do stuff with parsed string
		//If it is text or an image
			
			if (element.isText) { //If it is text				
		//Try imagine how much space your text will take			
				Main.instance.textRenderer.layoutBytes(element.data, 0, offsetY, (byte)0, leftMargin, width - rightMargin, height - bottomMargin);
				int bytesFit = Main.instance.textRenderer.charsRead;
				int dataLength = element.data.length;
				
				if (bytesFit == dataLength) { //All your new text fit on screen
					element.setPage(pageCount);
					element.setOffsetY(offsetY);
					lineGap = 1;
					offsetY += Main.instance.textRenderer.lineCount * Main.instance.font.height;
				}
				else { //Your text doesn't fit on this row and will be cut
					element.setPage(pageCount);
					element.setOffsetY(offsetY);
					nextCRLF = false;
					// pageCount counts pages: drawLines draws only elements whose page equals
					// its argument, and offsetY restarts at the top.
					pageCount++;
					offsetY = 0;
					newPage = true;
					lineGap = 1;
					if (bytesFit > 0) {
						tmpBytes = copyRange(element.data, 0, bytesFit);
						element.data = tmpBytes;
						// Moves i back by the bytes that did not fit, so they are parsed again as
						// the start of the next page.
						i = i - dataLength + bytesFit;
						// The bytes -46 and -56 are 0xd2 and 0xc8, the codes encode uses for
						// carriage return and space; such a byte at the cut is skipped rather than
						// starting the next page.
						if (buf[i + 1] == (byte)-46 || buf[i + 1] == (byte)-56) {
							i++;
							i++;
						}
						elements.addElement(element);
						continue;
					}
					else { 
						// Nothing fit, so i is rewound for the whole packet to be parsed again on
						// the next page, and the packet is left off this one. First on its page,
						// where it would never fit, it stays.
						if (element.offsetY > spacing) {
							i = i - 1 - dataLength;
							continue;
						}
					}
				}
				
			}
			
			else { //If it is an image
				name = decode(element.data);
				if (name.compareTo("") > 0) {
					// Drops the last byte, which is the separator kept when nextCRLF was set; a
					// non-empty result is taken as a resource name.
					name = name.substring(0, element.data.length - 1);
					element.data = encode(name);
					
					//Get height of image
					int iconHeight;
					is = getClass().getResourceAsStream(name);
					byte[] header = new byte[24]; 
					try { is.read(header); } catch (Exception e) { }
					// offsetY is the vertical offset on the current page, since drawLines uses each
					// element's offsetY as the y coordinate.
					iconHeight = ((header[22] & 0xff) << 8) | (header[23] & 0xff); // height in the PNG header, its two low bytes
					try { is.close(); } catch (Exception e) { }
					
					// An image taller than the page is replaced by placeholder text one font line
					// tall.
					if (iconHeight > height - bottomMargin) { //Image is too big to fit on screen
						element.isText = true;
						element.data = encode("Image not loaded");
						element.setPage(pageCount);
						element.setOffsetY(offsetY);
						offsetY += Main.instance.font.height;
						elements.addElement(element);
						continue;
					}
					
					// An image that does not fit below offsetY moves to a new page; i is rewound so
					// its name is parsed again there.
					if (iconHeight + offsetY > height - bottomMargin) { 
						pageCount++;
						offsetY = 0;
						i = i - element.data.length - 1;
						nextCRLF = true;
						newPage = true;
						continue;
					}
					
					if (newPage) {
						newPage = false;
					}
					
					element.setPage(pageCount);
					element.setOffsetY(offsetY);
					offsetY += iconHeight;
					// The image height is counted in text lines, rounded up: 20 px with a font
					// height of 8 counts as 3 lines.
					Main.instance.textRenderer.lineCount += divCeil(iconHeight, Main.instance.font.height);
					lineGap = iconHeight % Main.instance.font.height;
				}
				else { 
					nextCRLF = true;
					continue;
				}
			}
			
			elements.addElement(element);
		}
		
		// pageCount ends as the page count, one past the last page index.
		pageCount++;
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
	
	public final void drawLines(Image img, Graphics g, int page) {
		for (int index = 0; index < elements.size(); index++) {
			Packet element = (Packet) elements.elementAt(index);
			
			if (element.getPage() == page) {
				if (element.isText) {  //Text				
					Main.instance.textRenderer.drawBytes(element.data, img, 0, element.offsetY, (byte)0, leftMargin, width - rightMargin, height - bottomMargin);
				}
				else { //Image				
					Image image = null;
					String name = decode(element.data);
			
					try {
						image = Image.createImage(name);
					}
					catch (Exception e) { }
					
					int x = leftMargin;
					// Centres the image horizontally but never left of leftMargin: screen 176,
					// image 100 gives x = 38.
					if (Main.instance.gameScreen.width / 2 - image.getWidth() / 2 > x) {
						x = Main.instance.gameScreen.width / 2 - image.getWidth() / 2;
					}
					
					g.drawImage(image, x, element.offsetY, Graphics.TOP | Graphics.LEFT);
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
		byte[] encoded = new byte[tmpBytes.length];
		int count;
		count = 0;
		for (int i = 0; i < tmpBytes.length; i++)
		{
			if (tmpBytes[i] == 32)												//Space
				encoded[count] = (byte)(0xc8);
			else if (tmpBytes[i] == 13)											// Carriage return
				encoded[count] = (byte)(0xd2);
			else if (tmpBytes[i] > 32 && tmpBytes[i] <= 126)							// ASCII characters
				encoded[count] = (byte)(tmpBytes[i] - 33);
			else if ((decodeByte(tmpBytes[i]) > 191) && (decodeByte(tmpBytes[i]) <= 255))	// Russian ANSI characters
				encoded[count] = (byte)(decodeByte(tmpBytes[i]) - 98);
			else
				continue;
			
			count++;
		}

		return encoded;
	}
		
	/**
	 * Reverses encode byte for byte; bytes outside every range decode to zero.
	 */
	private static String decode(byte[] buf) {
		byte[] decoded = new byte[buf.length];
		for (int i = 0; i < buf.length; i++)
		{
			if (decodeByte(buf[i]) == 200)
				decoded[i] = (byte)(32);
			else if (decodeByte(buf[i]) == 210)
				decoded[i] = (byte)(13);
			else if ((buf[i]	>= 0) && (buf[i] <= 93))
				decoded[i] = (byte)(33 + buf[i]);
			else if ((decodeByte(buf[i]) >= 94) && (decodeByte(buf[i]) <= 157))
				decoded[i] = (byte)(98 + decodeByte(buf[i]));
		}

		return new String(decoded);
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
