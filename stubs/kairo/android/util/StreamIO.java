// Stands in for the engine library kairo: big-endian values on streams (DataInput/DataOutputStream).
package kairo.android.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/** Reads throw no checked exception (UncheckedIOException); writes may throw IOException. */
public final class StreamIO {
	private static DataInputStream in(InputStream in) {
		return new DataInputStream(in);
	}

	public static byte readByte(InputStream in) {
		try {
			return in(in).readByte();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static short readShort(InputStream in) {
		try {
			return in(in).readShort();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static int readInt(InputStream in) {
		try {
			return in(in).readInt();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static long readLong(InputStream in) {
		try {
			return in(in).readLong();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static float readFloat(InputStream in) {
		try {
			return in(in).readFloat();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static boolean readBoolean(InputStream in) {
		try {
			return in(in).readBoolean();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static String readString(InputStream in) {
		try {
			return in(in).readUTF();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** With lengthPrefixed, an int length and that many bytes; else the rest of the stream. */
	public static byte[] readBytes(InputStream in, boolean lengthPrefixed) {
		if (!lengthPrefixed) {
			return readFully(in);
		}
		try {
			byte[] data = new byte[readInt(in)];
			in(in).readFully(data);
			return data;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The rest of the stream. */
	public static byte[] readFully(InputStream in) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void writeByte(OutputStream out, byte v) throws IOException {
		out.write(v);
	}

	public static void writeShort(OutputStream out, short v) throws IOException {
		new DataOutputStream(out).writeShort(v);
	}

	public static void writeInt(OutputStream out, int v) throws IOException {
		new DataOutputStream(out).writeInt(v);
	}

	public static void writeFloat(OutputStream out, float v) throws IOException {
		new DataOutputStream(out).writeFloat(v);
	}

	public static void writeBoolean(OutputStream out, boolean v) throws IOException {
		new DataOutputStream(out).writeBoolean(v);
	}

	public static void writeString(OutputStream out, String v) throws IOException {
		new DataOutputStream(out).writeUTF(v);
	}

	public static void writeBytes(OutputStream out, byte[] data, boolean lengthPrefixed) throws IOException {
		if (lengthPrefixed) {
			writeInt(out, data.length);
		}
		out.write(data);
	}
}
