/*
 * Keeps named images in record storage: one index record lists each image's creation time and
 * UTF-8 name, and each image's bytes sit in a separate record store opened under that name. The
 * constructor opens the index store and parses it into the parallel names and ids members.
 * putImage appends an entry to the raw index record, saves it and the image bytes, then re-parses
 * the index so the in-memory lists match. Lookups by name go through indexOf, which both data
 * getters share, and every integer in the index is big-endian.
 */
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
	/**
	 * Decoded names in index order; stays null until a non-null index record has been read, which
	 * indexOf treats as an empty store.
	 */
	public Vector names = null;
	/**
	 * Creation times in milliseconds, parallel to names: ids[i] belongs to names.elementAt(i).
	 */
	public long[] ids = null;
	
	public ImageStore() {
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
		
		// With no index record yet, names and ids keep their current values, null right after
		// construction.
		if ((bytes = store.loadRecord()) == null) return;
		
		byte[] countBytes = new byte[4];  // count
		System.arraycopy(bytes, 0, countBytes, 0, countBytes.length);
		pointer += 4;
		int count = bytesToInt(countBytes);
		
		names = new Vector();
		ids = new long[count];
		int nameSize = 0;
		
		for (int i = 0; i < count; i++) {
			// Время создания
			byte[] id = new byte[8];
			System.arraycopy(bytes, pointer, id, 0, id.length);
			ids[i] = bytesToLong(id);
			pointer += 8;
			
			// Имя
			byte[] sizeBytes = new byte[4];
			System.arraycopy(bytes, pointer, sizeBytes, 0, sizeBytes.length);
			pointer += 4;
			// Each entry takes 12 + nameSize bytes, so for a 5-byte name the first entry moves the
			// pointer from 4 to 21.
			byte[] nameBytes = new byte[nameSize = bytesToInt(sizeBytes)];
			System.arraycopy(bytes, pointer, nameBytes, 0, nameBytes.length);
			pointer += nameSize;
			
			try {
				names.addElement(new String(nameBytes, "UTF-8"));
			} catch (Exception e) {}
			
		}
	}
	
	/**
	 * Сохранить изображение
	 */
	public final boolean putImage(byte[] bytes, byte[] nameBytes) {
		int index = indexOf(nameBytes);
		// A name already in the index is refused before anything is written.
		if (index != -1) return false;
		
		byte[] indexRecord = store.loadRecord(),
		newIndex = null;
		
		if (indexRecord != null) {
			byte[] countBytes = new byte[4];  // count
			System.arraycopy(indexRecord, 0, countBytes, 0, 4);
			int count = bytesToInt(countBytes);
			count++;
			countBytes = intToBytes(count);
			// The count is rewritten in place in the loaded record so the copy below carries the
			// new count; the new entry then goes at the end in the same id, size, name order that
			// loadIndex reads.
			System.arraycopy(countBytes, 0, indexRecord, 0, countBytes.length);
			
			newIndex = new byte[indexRecord.length
			                  + 4  // size
			                  + 8  // id
			                  + nameBytes.length // name
			                  ];
			System.arraycopy(indexRecord, 0, newIndex, 0, indexRecord.length);
			
			long id = System.currentTimeMillis();
			byte[] idBytes = longToBytes(id);
			System.arraycopy(idBytes, 0, newIndex, indexRecord.length, idBytes.length);
			
			// Имя файла
			byte[] sizeBytes = intToBytes(nameBytes.length);
			System.arraycopy(sizeBytes, 0, newIndex, indexRecord.length + 8, sizeBytes.length);
			System.arraycopy(nameBytes, 0, newIndex, indexRecord.length + 8 + sizeBytes.length, nameBytes.length);
		} else {
			// First image: the record is built from scratch with a count of 1.
			newIndex = new byte[4 // count
			                  + 8 // id
			                  + 4 // size
			                  + nameBytes.length // name
			                  ];
			byte[] countBytes = intToBytes(1);
			System.arraycopy(countBytes, 0, newIndex, 0, countBytes.length);
			
			long id = System.currentTimeMillis();
			byte[] idBytes = longToBytes(id);
			System.arraycopy(idBytes, 0, newIndex, countBytes.length, idBytes.length);
			
			byte[] sizeBytes = intToBytes(nameBytes.length);
			System.arraycopy(sizeBytes, 0, newIndex, countBytes.length + 8, sizeBytes.length);
			
			System.arraycopy(nameBytes, 0, newIndex, countBytes.length + 8 + sizeBytes.length, nameBytes.length);
		}
		
		// The index is saved before the image data, and loadIndex then re-parses it so names and
		// ids include the new entry.
		store.saveRecord(newIndex);
		String name = null;
		try {
			name = new String(nameBytes, "UTF-8");
		} catch (Exception e) {}
		RecordStorage imageRecord = new RecordStorage(name);
		imageRecord.saveRecord(bytes);
		
		loadIndex();
		return true;
	}
	
	/**
	 * Узнать индекс изображения по его имени.
	 */
	public final int indexOf(byte[] nameBytes) {
		String s = null;
		try {
			s = new String(nameBytes, "UTF-8");
		} catch (Exception e) {}
		
		if (names == null) return -1;
		for (int i = 0; i < names.size(); i++) {
			String name = (String)names.elementAt(i);
			// Exact, case-sensitive match; the position returned is also the entry's position in
			// ids.
			if (name.compareTo(s) == 0) return i;
		}
		return -1;
	}
	
	/**
	 * Получить изображение по его имени.
	 */
	public final Image getImage(byte[] nameBytes) {
		Image image = null;
		byte[] data = getData(nameBytes);
		try {
			// For an unknown name data is null. The exception this raises is caught, as is a
			// failed image decode, and null is returned.
			image = Image.createImage(data, 0, data.length);
		} catch (Exception e) {}
		return image;
	}
	
	public final byte[] getData(byte[] nameBytes) {
		byte[] bytes = null;
		int index = indexOf(nameBytes);
		if (index < 0) return null;
		// Image bytes live in a store named by the decoded image name, as created in putImage.
		RecordStorage s = new RecordStorage((String)names.elementAt(index));
		bytes = s.loadRecord();
		return bytes;
	}
	
	// =========================================================================
	
	private static byte[] intToBytes(int value)  {
		byte[] result = new byte[4];
		// Big-endian, most significant byte first: 300 gives {0, 0, 1, 44}.
		result[3] = (byte) ((value) & 255);
		result[2] = (byte) ((value >> 8) & 255);
		result[1] = (byte) ((value >> 16) & 255);
		result[0] = (byte) ((value >> 24) & 255);
		return result;
	}
	
	private static int bytesToInt(byte[] source)  {
		// Masking each shifted byte drops the sign extension Java applies to bytes; without it
		// (byte)0xFF in source[3] would widen to -1 and set every bit. For example {0, 0, 1,
		// (byte)0xFF} gives 511.
		return (source[0] << 24) & 0xFF000000 |
		(source[1] << 16) & 0x00FF0000 |
		(source[2] << 8) & 0x0000FF00 |
		source[3] & 0x000000FF;
	}
	
	private static long bytesToLong(byte[] source) {
		long result = 0;
		
		ByteArrayInputStream baInputStream = new ByteArrayInputStream(source);
		DataInputStream diStream = new DataInputStream(baInputStream);
		
		try {
			// DataInputStream reads the 8 bytes big-endian, matching longToBytes; if reading
			// fails, 0 is returned.
			result = diStream.readLong();
			diStream.close();
			baInputStream.close();
		}
		catch (Exception e) {
		}
		
		return result;
	}
	
	private static byte[] longToBytes(long value)  {
		// If writing fails, this 8-byte array of zeros is what is returned.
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
