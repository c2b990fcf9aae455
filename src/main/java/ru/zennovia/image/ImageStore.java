package ru.zennovia.image;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import ru.zennovia.seabattle.RecordStorage;

/**
 * Хранилище изображений.
 * Позволяет создавать и получать изображение по имени, хранить
 * список имён сохранённых изображений.
 */
public final class ImageStore {
	
	public RecordStorage store = null;
	public Vector names = null;
	public long[] ids = null;
	
	public ImageStore() {
		// All names and their creation times live in this one index record; each image's bytes go
		// in a separate record named after the image.
		store = new RecordStorage("ImageBase");
		loadIndex();
	}
	
	/**
	 * Загрузить индекс
	 * Формат хранения: (count int) и далее для каждого: (time long)(key size int)(key byte[])
	 */
	private void loadIndex() {
		byte[] bytes = null;
		int pointer = 0;
		
		// With no index record yet, names and ids keep their previous values, which are null on a
		// fresh store.
		if ((bytes = store.loadRecord()) == null) return;
		
		byte[] countb = new byte[4];  // count
		System.arraycopy(bytes, 0, countb, 0, countb.length);
		pointer += 4;
		int count = bytesToInt(countb);
		
		// Both are rebuilt from scratch on every load, so ids[i] and names.elementAt(i) stay
		// paired by position.
		names = new Vector();
		ids = new long[count];
		int size2 = 0;
		
		for (int i = 0; i < count; i++) {
			// Время создания
			byte[] id = new byte[8];
			System.arraycopy(bytes, pointer, id, 0, id.length);
			ids[i] = bytesToLong(id);
			pointer += 8;
			
			// Имя
			byte[] size2b = new byte[4];
			System.arraycopy(bytes, pointer, size2b, 0, size2b.length);
			pointer += 4;
			byte[] bytes2 = new byte[size2 = bytesToInt(size2b)];
			System.arraycopy(bytes, pointer, bytes2, 0, bytes2.length);
			pointer += size2;
			
			try {
				names.addElement(new String(bytes2, "UTF-8"));
			} catch (Exception e) {}
			
		}
	}
	
	/**
	 * Сохранить изображение
	 */
	public final boolean putImage(byte[] bytes, byte[] nb) {
		int index = indexOf(nb);
		// Names are unique: a name already in the index is rejected and nothing is written.
		if (index != -1) return false;
		
		byte[] bytes2 = store.loadRecord(),
		bytes3 = null;
		
		if (bytes2 != null) {
			byte[] countb = new byte[4];  // count
			System.arraycopy(bytes2, 0, countb, 0, 4);
			int count = bytesToInt(countb);
			// The count is raised in place in the loaded header, and the new entry is then
			// appended after the existing bytes.
			count++;
			countb = intToBytes(count);
			System.arraycopy(countb, 0, bytes2, 0, countb.length);
			
			bytes3 = new byte[bytes2.length
			                  + 4  // size
			                  + 8  // id
			                  + nb.length // name
			                  ];
			System.arraycopy(bytes2, 0, bytes3, 0, bytes2.length);
			
			// The entry is written as id, then name length, then name bytes, the same order
			// loadIndex reads them.
			long id = System.currentTimeMillis();
			byte[] idb = longToBytes(id);
			System.arraycopy(idb, 0, bytes3, bytes2.length, idb.length);
			
			// Имя файла
			byte[] size2b = intToBytes(nb.length);
			System.arraycopy(size2b, 0, bytes3, bytes2.length + 8, size2b.length);
			System.arraycopy(nb, 0, bytes3, bytes2.length + 8 + size2b.length, nb.length);
		} else {
			// For the first entry the header count is 1, followed by the same layout. A 5-byte
			// name gives 4 + 8 + 4 + 5 = 21 bytes.
			bytes3 = new byte[4 // count
			                  + 8 // id
			                  + 4 // size
			                  + nb.length // name
			                  ];
			byte[] countb = intToBytes(1);
			System.arraycopy(countb, 0, bytes3, 0, countb.length);
			
			long id = System.currentTimeMillis();
			byte[] idb = longToBytes(id);
			System.arraycopy(idb, 0, bytes3, countb.length, idb.length);
			
			byte[] size2b = intToBytes(nb.length);
			System.arraycopy(size2b, 0, bytes3, countb.length + 8, size2b.length);
			
			System.arraycopy(nb, 0, bytes3, countb.length + 8 + size2b.length, nb.length);
		}
		
		store.saveRecord(bytes3);
		String name = null;
		try {
			name = new String(nb, "UTF-8");
		} catch (Exception e) {}
		RecordStorage store2 = new RecordStorage(name);
		store2.saveRecord(bytes);
		
		// Reload so that names and ids include the new entry for later indexOf calls.
		loadIndex();
		return true;
	}
	
	/**
	 * Узнать индекс изображения по его имени.
	 */
	public final int indexOf(byte[] nb) {
		String s = null;
		try {
			s = new String(nb, "UTF-8");
		} catch (Exception e) {}
		
		// If nothing has been loaded yet, no name can match.
		if (names == null) return -1;
		for (int i = 0; i < names.size(); i++) {
			String tst = (String)names.elementAt(i);
			if (tst.compareTo(s) == 0) return i;
		}
		return -1;
	}
	
	/**
	 * Получить изображение по его имени.
	 */
	public final Image getImage(byte[] nb) {
		Image image = null;
		byte[] pngb = null;
		pngb = getData(nb);
		try {
			// For an unknown name pngb is null. The exception this raises is caught, as is a
			// failed image decode, and null is returned.
			image = Image.createImage(pngb, 0, pngb.length);
		} catch (Exception e) {}
		return image;
	}
	
	public final byte[] getData(byte[] nb) {
		byte[] bytes = null;
		int index = indexOf(nb);
		if (index < 0) return null;
		RecordStorage s = new RecordStorage((String)names.elementAt(index));
		bytes = s.loadRecord();
		return bytes;
	}
	
	// =========================================================================
	
	private static byte[] intToBytes(int value)  {
		// Big-endian order: 258 becomes {0, 0, 1, 2}.
		byte[] result = new byte[4];
		result[3] = (byte) ((value) & 255);
		result[2] = (byte) ((value >> 8) & 255);
		result[1] = (byte) ((value >> 16) & 255);
		result[0] = (byte) ((value >> 24) & 255);
		return result;
	}
	
	private static int bytesToInt(byte[] source)  {
		// The masks undo sign extension of each byte, so {0, 0, 0, (byte) 0xFF} gives 255 rather
		// than -1.
		return (source[0] << 24) & 0xFF000000 |
		(source[1] << 16) & 0x00FF0000 |
		(source[2] << 8) & 0x0000FF00 |
		source[3] & 0x000000FF;
	}
	
	/**
	 * Uses the same big-endian order as longToBytes, through DataInputStream.
	 */
	private static long bytesToLong(byte[] source) {
		long result = 0;
		
		ByteArrayInputStream baInputStream = new ByteArrayInputStream(source);
		DataInputStream diStream = new DataInputStream(baInputStream);
		
		try {
			result = diStream.readLong();
			diStream.close();
			baInputStream.close();
		}
		catch (Exception e) {
		}
		
		return result;
	}
	
	private static byte[] longToBytes(long value)  {
		// If writing fails, eight zero bytes are returned.
		byte[] result = new byte[8];
		
		ByteArrayOutputStream baOutputStream = new ByteArrayOutputStream();
		DataOutputStream doStream = new DataOutputStream(baOutputStream);
		
		try {
			doStream.writeLong(value);
			result = baOutputStream.toByteArray();
			doStream.close();
			baOutputStream.close();
		}
		catch (Exception e) {
		}
		
		return result;
	}
	
	// =========================================================================
	
	
}
