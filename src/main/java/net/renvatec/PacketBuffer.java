package net.renvatec;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class PacketBuffer {
	private byte[] data;
	private int writePos = 0;
	private int readPos = 0;

	//
	// Устанавливает data. Не копирует, а устанавливает ссылку
	//
	public PacketBuffer(byte data[]) {
		this.data = data;
	}

	//
	// Creates an empty buffer of 32 bytes
	//
	public PacketBuffer() {
		data = new byte[32];
	}


	//
	// Grows buffer so that -size- more bytes fit
	//
	private void ensureCapacity(int size) {
		if (writePos + size > data.length) {
			int newSize = 2 * data.length;
			if (size + writePos > 2 * data.length) {
				newSize = size + writePos;
			}
			byte[] buf = new byte[newSize];
			System.arraycopy(data, 0, buf, 0, data.length);
			data = buf;
		}
	}

	//
	// Writes CP-1251 string with int length
	//
	public void writeCp1251(String s) {
		byte[] buf;
		try {
			buf = s.getBytes("Cp1251");
		} catch (UnsupportedEncodingException ex) {
			buf = s.getBytes();
		}
		writeInt(buf.length);
		ensureCapacity(buf.length);
		System.arraycopy(buf, 0, data, writePos, buf.length);
		writePos += buf.length;
	}


	//
	// Returns copy of data of the packet buffer
	//
	public byte[] toByteArray() {
		byte[] buffer = new byte[writePos];
		System.arraycopy(data, 0, buffer, 0, writePos);
		return buffer;
	}


	//
	// Reads byte array data
	//
	public byte[] readByteArray() {
		int len = readInt();
		byte[] arr = new byte[len];
		System.arraycopy(data, readPos, arr, 0, len);
		readPos += len;
		return  arr;
	}


	//
	// Reads 1 byte as unsigned
	//
	public int readUnsignedByte() {
		int value = (data[readPos++] & 0xFF);
		if (value < 0)
			value += 256;
		return value;
	}


	//
	// Writes value as unsigned
	//
	public void writeUnsignedByte(int value) {
		ensureCapacity(1);

		if (value > 127)
			value -= 256;

		data[writePos++] = (byte) value;
	}


	//
	// Reads next -len- bytes
	//
	public byte[] readBytes(int len) {
		byte[] buf = new byte[len];
		System.arraycopy(data, readPos, buf, 0, len);
		readPos += len;
		return buf;
	}


	//
	// Writes next bytes
	//
	public void writeBytes(byte[] buf) {
		ensureCapacity(buf.length);
		for (byte b : buf)
			data[writePos++] = b;
	}


	//
	// Reads next 8 bytes (double)
	//
	public double readDouble() {
		long d = readLong();
        return Double.longBitsToDouble(d);
    }

	//
	// Writes next 8 bytes (double)
	//
	public void writeDouble(Double d) {
		ensureCapacity(8);
		long l = Double.doubleToLongBits(d);

		data[writePos++] = (byte)l;
		data[writePos++] = (byte)(l >>> 8);
		data[writePos++] = (byte)(l >>> 16);
		data[writePos++] = (byte)(l >>> 24);

		data[writePos++] = (byte)(l >>> 32);
		data[writePos++] = (byte)(l >>> 40);
		data[writePos++] = (byte)(l >>> 48);
		data[writePos++] = (byte)(l >>> 56);
	}


	//
	// Reads next 4 bytes (int)
	//
	public int readInt() {
		int b1 = ((int) data[readPos++] & 0xff);
		int b2 = ((int) data[readPos++] & 0xff) << 8;
		int b3 = ((int) data[readPos++] & 0xff) << 16;
		int b4 = ((int) data[readPos++] & 0xff) << 24;

        return b2 + b3 + b4 + b1;
    }

	//
	// Writes next 4 bytes (int)
	//
	public void writeInt(int value) {
		ensureCapacity(4);

		data[writePos++] = (byte)value;
		data[writePos++] = (byte)(value >>> 8);
		data[writePos++] = (byte)(value >>> 16);
		data[writePos++] = (byte)(value >>> 24);
	}


	//
	// Reads next 4 len x bytes (int array of len elements)
	//
	public int[] readIntArray() {
		int len = readUnsignedShort();
		int[] arr = new int[len];
		for (int i = 0; i < len; ++i) {
			arr[i] = readInt();
		}
		return arr;
	}

	//
	// Writes next 4 len x bytes (int array of len elements)
	//
	public void writeIntArray(int[] value) {
		ensureCapacity(value.length * 4 + 2);
		writeUnsignedShort(value.length);
		for (int v : value) {
			writeInt(v);
		}
	}


	//
	// Reads next 8 bytes (long)
	//
	public long readLong() {
		long b1 = ((long) data[readPos++] & 0xff);
		long b2 = ((long) data[readPos++] & 0xff) << 8;
		long b3 = ((long) data[readPos++] & 0xff) << 16;
		long b4 = ((long) data[readPos++] & 0xff) << 24;
		long b5 = ((long) data[readPos++] & 0xff) << 32;
		long b6 = ((long) data[readPos++] & 0xff) << 40;
		long b7 = ((long) data[readPos++] & 0xff) << 48;
		long b8 = ((long) data[readPos++] & 0xff) << 56;

        return b1 + b2 + b3 + b4 + b5 + b6 + b7 + b8;
    }

	//
	// Writes next 8 bytes (long)
	//
	public void writeLong(long value) {
		ensureCapacity(8);

		data[writePos++] = (byte)value;
		data[writePos++] = (byte)(value >>> 8);
		data[writePos++] = (byte)(value >>> 16);
		data[writePos++] = (byte)(value >>> 24);

		data[writePos++] = (byte)(value >>> 32);
		data[writePos++] = (byte)(value >>> 40);
		data[writePos++] = (byte)(value >>> 48);
		data[writePos++] = (byte)(value >>> 56);
	}

	//
	// Reads next 2 bytes (short)
	//
	public int readUnsignedShort() {
		int b1 = ((int) data[readPos++] & 0xff);
		int b2 = ((int) data[readPos++] & 0xff) << 8;
        return b2 + b1;
    }


	//
	// Writes next 2 bytes (short)
	//
	public void writeUnsignedShort(int value) {
		ensureCapacity(2);
		data[writePos++] = (byte)value;
		data[writePos++] = (byte)(value >>> 8);
	}


	//
	// Converts CP-1251 to unicode
	//
	private String decodeCp1251(byte[] src, int pos, int len) {
		StringBuffer sb = new StringBuffer(len);
		for(int i = 0; i < len; i++) {
			int c = src[pos+i] & 0xFF;
			if (c >= 0xC0 && c <= 0xFF) {
				c += 0x410 - 0xC0;
			}
			else if(c == 0xA8) {
				c = 0x401;
			}
			else if(c == 0xB8) {
				c = 0x451;
			}
			else if(c >= 0x80) {
				c = new String(src, pos + i, 1, Charset.forName("Cp1251")).charAt(0);
			}
			sb.append((char) c);
		}
		return sb.toString();
	}


	//
	// Reads CP-1251 string
	//
	public String readCp1251String() {
		int len = readUnsignedShort();
		String s = decodeCp1251(data, readPos, len);
		readPos += len;
		return s;
	}


	//
	// Writes CP-1251 string
	//
	public void writeShortCp1251(String s) {
		byte[] buf;
		try {
			buf = s.getBytes("Cp1251");
		} catch (UnsupportedEncodingException ex) {
			buf = s.getBytes();
		}
		writeUnsignedShort(buf.length);
		ensureCapacity(buf.length);
		System.arraycopy(buf, 0, data, writePos, buf.length);
		writePos += buf.length;
	}

	//
	// Reads Short CP-1251 string array
	//
	public String[] readCp1251StringArray() {
		int len = readUnsignedShort();
		String[] arr = new String[len];

		for (int i = 0; i < len; ++i) {
			arr[i] = readCp1251String();
		}

		return arr;
	}


	//
	// Reads UTF-8 String with Int length.
	//
	public String readUtf8() throws UnsupportedEncodingException {
		int len = readInt();
		String s = new String(data, readPos, len, "UTF-8");
		readPos += len;
		return s;
	}

	//
	// Writes UTF-8 String
	//
	public void writeUtf8(String s) {
		byte[] buf;
		try {
			buf = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			buf = new byte[0];
		}
		writeInt(buf.length);
		ensureCapacity(buf.length);
		System.arraycopy(buf, 0, data, writePos, buf.length);
		writePos += buf.length;
	}

	//
	// Reads UTF-8 String with Int length
	//
	public String readUtf8String() throws UnsupportedEncodingException {
		int len = readInt();
		String s = new String(data, readPos, len, "UTF-8");
		readPos += len;
		return s;
	}


	//
	// Reads UTF-8 string array
	//
	public String[] readUtf8StringArray() throws UnsupportedEncodingException {
		int len = readUnsignedShort();
		String[] arr = new String[len];

		for (int i = 0; i < len; ++i) {
			arr[i] = readUtf8();
		}

		return arr;
	}


	//
	// Пропускает len байт
	//
	public void skip(int len) {
		readPos += len;
	}

}
