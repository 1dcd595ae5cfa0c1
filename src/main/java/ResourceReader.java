/*
 * Holds one resource file in memory and reads values out of it. loadResource reads dataLength
 * bytes from the named resource into data. Sections are located through the offset table in
 * ValueTable.values, where section i spans values[i] to values[i+1]. offset is a read cursor that
 * seek sets and that readShortArray and readShortMatrix advance.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceReader {

	public byte[] data = null;
    public int dataLength;
    public int offset;
    public String resourcePath;

	/**
	 * Errors are swallowed, leaving data null if the read failed.
	 */
	public final void loadResource(String resourcePath, int dataLength) {
		try {
			this.dataLength = dataLength;
			data = null;
			reset();
			this.resourcePath = resourcePath;
			readResource();
		} catch (Exception exception) {
		}
		return;
	}

	public final void seek(int index) throws Exception {
		offset = ValueTable.values[index];
	}

	// Big-endian unsigned 16-bit value.
	private static int readShort(byte[] bytes, int index) {
		return bytes[index + 1] & 0xff | (bytes[index] & 0xff) << 8;
	}

	/**
	 * Reads a two-byte count, then that many entries of one signed byte or two bytes each,
	 * advancing offset. A count of 0 gives null.
	 */
	public final short[] readShortArray(int byteCount) throws Exception {
		int length = readShort(data, offset);
		offset += 2;
		short[] shorts = length > 0 ? new short[length] : null;
		if (byteCount == 1) {
			for (int i = 0; i < length; i++) {
				shorts[i] = (short) data[offset];
				offset++;
			}
		} else {
			for (int i = 0; i < length; i++) {
				shorts[i] = (short) readShort(data, offset);
				offset += 2;
			}
		}
		return shorts;
	}

	public final short[][] readShortMatrix(int byteCount) throws Exception {
		// The row count is one signed byte; 0 or a negative count gives null.
		byte rows = data[offset];
		offset++;
		short[][] matrix = rows > 0 ? new short[rows][] : null;
		for (int i = 0; i < rows; i++) {
			matrix[i] = readShortArray(byteCount);
		}
		return matrix;
	}

	private void readResource() throws Exception {
		// Reads only when data is null, but always rewinds offset to 0.
		if (data == null) {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(resourcePath));
			data = readFully(dataLength, stream);
			stream.close();
		}
		GameEngine.collectGarbage();
		offset = 0;
	}

	public final void reset() throws Exception {
		data = null;
		GameEngine.collectGarbage();
	}

	private byte[] readFully(int length, InputStream stream) throws Exception {
		byte[] bytes = new byte[length];
		int read = 0;
		// Stops early if the stream ends, leaving the remaining bytes zero.
		for (int pos = 0; pos < length && read >= 0; pos += read) {
			read = stream.read(bytes, pos, length - pos);
		}
		// readResource resets offset to 0 afterwards.
		offset += length;
		return bytes;
	}

	public final byte[] getSection(int index) throws Exception {
		int size = ValueTable.values[index + 1] - ValueTable.values[index];
		int start = ValueTable.values[index];
		byte[] section = new byte[size];
		System.arraycopy(data, start, section, 0, size);
		return section;
	}

	/**
	 * Section layout: a two-byte count, then each string as a two-byte length and that many bytes
	 * widened unsigned to char.
	 */
	public final char[][] getCharMatrix(int index) throws Exception {
		byte[] section = getSection(index);
		int count = readShort(section, 0);
		int pos = 2;
		char[][] chars = new char[count][];
		for (int i = 0; i < count; i++) {
			int len = readShort(section, pos);
			pos += 2;
			chars[i] = new char[len];
			for (int j = 0; j < len; j++) {
				chars[i][j] = (char) (section[pos++] & 0xFF);
			}
		}
		return chars;
	}

	/**
	 * Returns null when the resource cannot be read or decoded.
	 */
	public final Image loadImage(String path) {
		InputStream stream;
		Image image = null;
		try {
			stream = getClass().getResourceAsStream(path);
			image = Image.createImage(stream);
			stream.close();
		} catch (Exception exception) {
		}
		return image;
	}

	public final Image getSectionImage(int index) throws Exception {
		// Loads data if needed, then leaves offset just past the image section.
		readResource();
		int size = ValueTable.values[index + 1] - ValueTable.values[index];
		int start = ValueTable.values[index];
		Image image = Image.createImage(data, start, size);
		offset = start + size;
		return image;
	}
}
