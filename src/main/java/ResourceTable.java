import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;

/**
 * Resource bundle loader. The file starts with a 2-byte entry count and a table of 4-byte
 * payload sizes; the payloads follow in order (first at offset 2 + 4*count). Decoded entries
 * are cached per index, and a mask of wanted entries decides what gets loaded.
 */
public final class ResourceTable {

	private String path;

	/**
	 * Bundle kind: 1 = M3G worlds, 2 = textures; any other kind decodes to null.
	 */
	private int kind;

	/** wanted[i]: should entry i be loaded */
	private boolean[] wanted;

	/** payload size in bytes for each entry (0 = empty, no resource). */
	private int[] sizes;

	/**
	 * data offset of each entry inside the file: 2 + 4*count plus the sizes of the preceding
	 * entries.
	 */
	private int[] offsets;

	/** per-entry cache of the decoded resource object (null until loaded). */
	private Object[] cache;

	public ResourceTable(String path, int kind) {
		this.path = path;
		this.kind = kind;
		this.readIndex();
	}

	/**
	 * Read the bundle's index: an unsigned 16-bit entry count, then the 4-byte payload sizes,
	 * from which the offsets are computed. No payload bytes are read here.
	 */
	private void readIndex() {
		InputStream raw = this.getClass().getResourceAsStream(this.path);
		try {
			DataInputStream in;
			int n = (in = new DataInputStream(raw)).readUnsignedShort();
			this.wanted = new boolean[n];
			this.sizes = new int[n];
			this.offsets = new int[n];
			this.cache = new Object[n];
			int pos = 2 + 4 * n; // Size table ends, data begins.
			for (int i = 0; i < n; i++) {
				int size = in.readInt();
				this.sizes[i] = size;
				this.offsets[i] = pos;
				pos += size;
			}
		} catch (Exception e) {
		} finally {
			try {
				raw.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * Mark every entry wanted and load those not yet cached.
	 */
	public final void markAll() {
		int n = this.sizes.length;
		for (int i = 0; i < n; i++) {
			this.wanted[i] = true;
		}
		this.loadWanted();
	}

	/**
	 * Mark only the given entries wanted. With dropUnkept, cached entries outside them are
	 * released, and a collection runs when any were. Then the wanted entries not yet cached
	 * are loaded.
	 */
	public final void retain(int[] extendIds, boolean dropUnkept) {
		int n = this.sizes.length;
		for (int i = 0; i < n; i++) {
			this.wanted[i] = false;
		}
		for (int i = 0; i < extendIds.length; i++) {
			int id = extendIds[i];
			this.wanted[id] = true;
		}
		if (dropUnkept) {
			int dropped = 0;
			for (int i = 0; i < n; i++) {
				if (!this.wanted[i]) {
					if (this.cache[i] != null) {
						dropped++;
					}
					this.cache[i] = null;
				}
			}
			if (dropped != 0) {
				MathUtil.collectGarbage();
			}
		}
		this.loadWanted();
	}

	/**
	 * Stream the bundle once, reading every wanted, uncached, non-empty entry into one buffer
	 * sized to the largest of them and skipping the rest. Stops after the last due entry.
	 */
	private void loadWanted() {
		int n = this.sizes.length;
		int due = 0;
		int maxSize = 0;
		for (int i = 0; i < n; i++) {
			if (this.sizes[i] > 0 && this.wanted[i] && this.cache[i] == null) {
				due++;
				maxSize = Math.max(maxSize, this.sizes[i]);
			}
		}
		if (maxSize == 0) {
			return;
		}
		InputStream raw = this.getClass().getResourceAsStream(this.path);
		DataInputStream in = new DataInputStream(raw);
		try {
			in.skipBytes(2 + 4 * n);
		} catch (Exception e) {}
		try {
			byte[] buf = new byte[maxSize];
			for (int i = 0; i < n; i++) {
				int size;
				if ((size = this.sizes[i]) == 0) { // empty entry: nothing in the stream
					continue;
				}
				if (this.wanted[i] && this.cache[i] == null) { // load
					in.readFully(buf, 0, size);
					GameCanvas.pumpLoading();
					this.cache[i] = this.decode(i, buf, 0, size);
					GameCanvas.pumpLoading();
					if (--due == 0) {
						break;
					}
				} else { // unwanted or already cached: skip
					in.skipBytes(size);
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				raw.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * Return the cached object, loading it on a miss. Returns null when loading fails; a null
	 * result leaves the entry uncached, so a later call retries.
	 */
	public final Object get(int idx) {
		Object o;
		if ((o = this.cache[idx]) != null) {
			return o;
		}
		Object obj;
		try {
			obj = this.loadEntry(idx);
		} catch (Exception e) {
			obj = null;
		}
		return this.cache[idx] = obj;
	}

	/**
	 * Load one entry: open the bundle, skip to offsets[idx], read the entry and decode it.
	 * Returns null for empty entries.
	 */
	private Object loadEntry(int idx) throws IOException {
		int n;
		if ((n = this.sizes[idx]) == 0) {
			return null;
		}
		int pos = this.offsets[idx];
		InputStream in;
		skipFully(in = this.getClass().getResourceAsStream(this.path), pos);
		byte[] buf = new byte[n];
		readFully(in, buf, 0, n);
		in.close();
		Object obj = this.decode(idx, buf, 0, n);
		GameCanvas.pumpLoading();
		return obj;
	}

	/**
	 * Skips n bytes; throws EOFException when a skip reports a negative count.
	 */
	private static void skipFully(InputStream in, int n) throws IOException {
		int done;
		while (n > 0) {
			if ((done = (int) in.skip(n)) < 0) {
				throw new EOFException();
			}
			n -= done;
		}
	}

	/**
	 * Reads exactly len bytes, looping over short reads; throws EOFException at end of stream.
	 */
	private static void readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
		if (len < 0) {
			throw new IndexOutOfBoundsException();
		}
		int done;
		for (done = 0; done < len;) {
			int read = in.read(buf, off + done, len - done);
			if (read >= 0) {
				done += read;
				continue;
			}
			throw new EOFException();
		}
	}

	/**
	 * Decode one entry's payload by bundle kind: kind 1 yields the first World of an M3G
	 * payload, kind 2 a Texture2D; other kinds and failures yield null.
	 */
	public final Object decode(int idx, byte[] src, int off, int len) {
		try {
			switch (this.kind) {
				case 1: // World
					return decodeWorld(idx, src, off, len);
				case 2: // 画像 → Texture2D
					return decodeTexture(idx, src, off, len);
				default:
					return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	private Object decodeImage(byte[] src, int off, int len) throws Exception {
		Image dup = Image.createImage(src, off, len);
		int type = Image2D.RGB;
		switch (MathUtil.alphaType(src, off, len)) {
			case 0:
				type = Image2D.RGB;
				break;
			case 1:
				type = Image2D.RGBA;
				break;
		}
		return new Image2D(type, dup);
	}

	private Object decodeWorld(int idx, byte[] src, int off, int len) throws Exception {
		Object3D[] objects = Loader.load(src, off);
		int i = 0;
		int count = objects.length;
		while (i < count) {
			Object3D obj = objects[i];
			if (obj instanceof World) {
				return obj;
			}
			i++;
		}
		return null;
	}

	private Object decodeTexture(int idx, byte[] src, int off, int len) throws Exception {
		Image2D image = (Image2D) this.decodeImage(src, off, len);
		Texture2D tex;
		(tex = new Texture2D(image)).setBlending(Texture2D.FUNC_REPLACE);
		return tex;
	}

}
