/*
 * Entry MIDlet plus a static toolkit: on first start it builds the display and the main canvas,
 * and it keeps one image table that holds plain images, bitmap fonts and extra slots. Calls follow
 * an order: initImages sizes the table, loadFrames or readImage fill slots from a data stream, and
 * loadFonts reads the font images and their metrics, which drawString, stringWidth and charWidth
 * need. Every draw call goes through the shared graphics field, so it must hold a Graphics first.
 * A small flag byte is kept through setFlags and getFlag.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GMIDlet extends MIDlet { 
	public static final byte[] keyCodes = new byte[15];
	public static GMIDlet instance;
	public static Graphics graphics;
	public static Display display;
	private static GameCanvas canvas;
	/**
	 * Set by initImages to one past the last font slot; while it and baseIndex are both
	 * Integer.MAX_VALUE, loadFonts sees zero fonts.
	 */
	public static int imageCount = Integer.MAX_VALUE;
	public static int baseIndex = Integer.MAX_VALUE;
	public static Image[] images;
	/**
	 * Per slot, the low seven bits hold the frame count from loadFrames, and bit 128 is set when
	 * the record's flag byte has bit 4.
	 */
	public static byte[] frameCounts;
	/**
	 * Starts with the low four bits set (15); bits 1 and 2 form a two-bit field read and written
	 * under mask 3.
	 */
	public static byte flagMask = (1 | 2 | 4 | 8);
	/**
	 * charMapFrom and charMapTo are parallel strings: the character at position i of the first is
	 * drawn as the one at i of the second, with the accent style charMapStyles[i].
	 */
	private static String charMapFrom;
	private static String charMapTo;
	private static byte[] charMapStyles;
	private static String[] labels;
	/**
	 * Fixed cell width per font, or -1 when the font has per-glyph widths in glyphWidths.
	 */
	private static byte[] cellWidths;
	private static byte[] cellHeights;
	private static byte[] offsetX;
	private static byte[] offsetY;
	private static byte[][] glyphWidths;
	private static boolean[] upperCase;
	private static boolean[] italic;
	private static byte[] advance;
	private static byte[] letterSpacing;
	public static byte[] extraData;
	public static byte lineGap = 3;

	public final void startApp() throws MIDletStateChangeException {
                instance = this;
		// Only the first start builds the display and canvas; a later startApp keeps the running
		// canvas.
		if (display == null) {
			display = Display.getDisplay(this);
			canvas = new MainGameScreen();
			canvas.setFullScreenMode(true);
			display.setCurrent(canvas);
			canvas.startThread();
		}
	}

	public final void pauseApp() {
		if (canvas!= null) {
			canvas.hideNotify();
		}
	}

	public final void destroyApp(boolean unconditional) {
		canvas.stop();
	}

	public static final String[] readStrings(DataInputStream input) throws IOException {
		// Format: a signed short count, then that many modified-UTF-8 strings.
		short len = input.readShort(); String[] a = new String[len]; for (int i = 0; i < len; i++) { a[i] = input.readUTF(); } return a;
	}

	// BEGIN IMAGE
	public static final void initImages(int base, int fontCount, int extraCount) {
		// Example: base 10, fontCount 3 and extraCount 2 give 15 slots, fonts at 10 to 12 and
		// imageCount 13.
		baseIndex = base;
		imageCount = base + fontCount;
		images = new Image[base + fontCount + extraCount];
		frameCounts = new byte[images.length];
	}

	public static final int getImageWidth(int index) {
		return images[index].getWidth();
	}

	public static final int getImageHeight(int index) {
		return images[index].getHeight();
	}

	// A negative frame loads every frame into consecutive slots; otherwise only that frame is built into the given slot.
	public static final void loadFrames(DataInputStream input, int index, int frame) throws IOException {
		// Record layout: a flag byte, a short length, the base image bytes, then for multi-frame
		// records (flag bit 2) a short frame count and one patch block per later frame.
		byte flags = input.readByte();
		boolean singleFrame = false;
		short byteCount = input.readShort();
		if ((2 & flags) == 0) {
			singleFrame = true;
			frame = 0;
		}
		// An empty record returns here, leaving the slot and its frameCounts entry unchanged.
		if (byteCount == 0) return;
		byte[] bytes = new byte[byteCount];
		input.readFully(bytes);
		int fCount = 1;
		if (!singleFrame) fCount = input.readShort();
		if (frame < 0) {
			int i = index;
			byte[] frameBytes = new byte[byteCount];
			// Each frame starts from a fresh copy of the base bytes, so patches do not build up:
			// frame 2 is the base plus its own patches only.
			for (int framePos = 0; framePos < fCount; framePos++) {
				System.arraycopy(bytes, 0, frameBytes, 0, bytes.length);
				if (framePos > 0) {
					// later frames are stored as byte patches over the first one
					int pc = toUnsigned(input.readByte());
					// Each patch is 3 bytes, a short offset and the replacement byte, after an
					// unsigned count byte.
					for (int patchPos = 0; patchPos < pc; patchPos++) frameBytes[input.readShort()] = input.readByte();
				}
				// A slot that is already filled keeps its image, but its patches are still read so
				// the stream stays aligned.
				if (images[i] == null) {
					images[i] = Image.createImage(frameBytes, 0, frameBytes.length);
					try {
						Thread.sleep(50L);
					} catch(InterruptedException ex) {}
				}
				i++;
			}
		} else {
			int framePos = 0;
			if (frame > 0) {
				// Skips the patch blocks of frames 1 to frame-1, where a zero count byte means the
				// count follows as a short. Example: frame 3 of 5 skips frames 1 and 2 here,
				// applies frame 3's patches, then skips frame 4 below.
				while (++framePos < frame) {
					int tmp2;
					int tmp = toUnsigned(input.readByte());
					if ((tmp2 = tmp) != 0) { } else {
						tmp2 = input.readShort();
					}
					input.skipBytes(tmp2 * 3);
				}
				int patchPos;
				int pc;
				if ((pc = toUnsigned(input.readByte())) != 0) { } else {
					pc = input.readShort();
				}
				for (patchPos = 0; patchPos < pc; patchPos++) {
					bytes[input.readShort()] = input.readByte();
				}
			}
			if (images[index] == null) {
				Image img2 = Image.createImage(bytes, 0, bytes.length);
				try {
					Thread.sleep(50L);
				} catch(InterruptedException ex) {}
				images[index] = img2;
			}
			while (++framePos < fCount) {
				input.skipBytes((toUnsigned(input.readByte())) * 3);
			}
		}
		// Stored at the first slot only, even when several slots were filled.
		frameCounts[index] = ((byte)fCount);
		if (((4 & flags)) != 0) { } else { return; }
		frameCounts[index] |= 128;
	}

	/**
	 * A negative index only decodes and returns the image; a length of zero or less returns null
	 * with the slot already cleared.
	 */
	public static final Image readImage(DataInputStream input, int index) throws IOException {
		Image image = null;
		if (index >= 0) images[index] = null;
		input.readByte();
		short byteCount = input.readShort();
		if (byteCount > 0) {
			byte[] bytes = new byte[byteCount];
			input.readFully(bytes, 0, byteCount);
			image = Image.createImage(bytes, 0, byteCount);
			try {
				Thread.sleep(50L);
			} catch(InterruptedException ignore) {}
			if (index >= 0) images[index] = image;
		}
		return image;
	}

	public static final void drawImage(Image imgSlot, int x, int y, int anchor) {
		graphics.drawImage(imgSlot, x, y, anchor);
	}

	public static final void drawFrame(int index, int x, int y, int anchor) {
		graphics.drawImage(images[index], x, y, anchor);
	}

	/**
	 * The image is a grid of equal cells, and anchor 20 is TOP|LEFT. Example: a 64x32 image with 4
	 * columns and 2 rows has 16x16 cells, so column 2, row 1 copies from (32,16).
	 */
	public static final void drawSprite(int index, int posX, int posY, int columns, int rows, int column, int row) {
		Image img = images[index];
		int frameW = img.getWidth() / columns;
		int frameH = img.getHeight() / rows;
		graphics.drawRegion(img, column * frameW, row * frameH, frameW, frameH, 0, posX, posY, 20);
	}

	// Draws right to left; the digit strip holds 0-9 plus a blank cell.
	public static final int drawNumber(int index, int number, int digits, int offX, int y, int extra, boolean zeroPad) {
		Image img = images[index];
		int charWidth = img.getWidth() / 11;
		int h = img.getHeight();
		int xx = offX - charWidth;
		int step;
		int digitVal = number;
		for (int i = 0; i < digits; i++) {
			step = 10;
			// Cell 10 is blank: positions past the last nonzero digit draw blank unless zeroPad is
			// set, while position 0 still draws 0 for the number zero.
			if (digitVal > 0) step = digitVal % 10; else if (digitVal == 0 && (zeroPad || i == 0)) step = 0;
			graphics.drawRegion(img, step * charWidth, 0, charWidth, h, 0, xx, y, 20);
			// After every third digit the gap is tripled, grouping thousands.
			xx -= charWidth + (i + 1 > 0 && ( (i + 1)) % 3 == 0 ? extra * 3 : extra);
			digitVal /= 10;
		}
		// Returns the left edge of the leftmost cell, blanks included. Example: 42 with 4 digits,
		// 8-pixel cells, offX 100 and extra 0 draws 2 at 92, 4 at 84, blanks at 76 and 68, and
		// returns 68.
		return xx + charWidth;
	}
	// END IMAGE

	// BEGIN FLAGS
	public static final void setFlags(int mask, int value) {
		// Mask 3 stores value as a two-bit field; for other masks any nonzero value sets every
		// masked bit and zero clears them. Example: setFlags(3, 2) sets bit 2 and clears bit 1.
		if (mask == 3 || value == 0) { } else value = -1;
		flagMask = (byte) ((~mask & flagMask) | (mask & value));
	}

	public static final int getFlag(int mask) {
		// Mask 3 returns the field value 0 to 3; other masks return 1 when any masked bit is set.
		if (mask == 3) {
			return mask & flagMask;
		}
		if (( mask & flagMask) > 0) return 1;
		return 0;
	}
	// END FLAGS

	// BEGIN TEXT
	public static final void loadFonts(DataInputStream input) throws IOException {
		// Each font record fills as many consecutive slots as it has frames, so the index jumps by
		// that frame count.
		int total = imageCount - baseIndex;
		int i = 0;
		while (i < total) {
			loadFrames(input, baseIndex + i, -1);
			i += frameCounts[baseIndex + i] & 0x7f;
		}
		charMapFrom = input.readUTF();
		charMapTo = input.readUTF();
		charMapStyles = new byte[input.readShort()];
		input.readFully(charMapStyles, 0, charMapStyles.length);
		input.readShort();
		labels = new String[total];
		cellHeights = new byte[total];
		cellWidths = new byte[total];
		offsetX = new byte[total];
		offsetY = new byte[total];
		upperCase = new boolean[total];
		italic = new boolean[total];
		glyphWidths = new byte[total][];
		letterSpacing = new byte[total];
		advance = new byte[total];
		input.readShort();
		int n = 0;
		while (n < total) {
			int imgIndex = n + baseIndex;
			int frames = frameCounts[imgIndex] & 0x7f;
			labels[n] = input.readUTF();
			int labelLen = labels[n].length();
			cellHeights[n] = ((byte) images[imgIndex].getHeight());
			upperCase[n] = false;
			glyphWidths[n] = null;
			letterSpacing[n] = 0;
			int props = input.readShort();
			// Tagged properties; tags 3 and 4 set globals shared by all fonts, and a tag outside 0
			// to 8 reads no payload.
			while (--props >= 0) {
				switch (input.readByte()) {
					case 0: upperCase[n] = input.readBoolean(); break;
					case 1: glyphWidths[n] = new byte[input.readShort()]; input.readFully(glyphWidths[n]); break;
					case 2: letterSpacing[n] = input.readByte(); break;
					case 3: extraData = new byte[input.readShort()]; input.readFully(extraData); break;
					case 4: lineGap = input.readByte(); break;
					case 5: offsetX[n] = input.readByte(); break;
					case 6: offsetY[n] = input.readByte(); break;
					case 7: italic[n] = input.readByte() != 0; break;
					case 8: advance[n] = input.readByte(); break;
				}
			}
			// Proportional fonts mark cellWidths as -1, and without a positive advance they use
			// the first glyph width for spaces.
			if (glyphWidths[n] != null) {
				cellWidths[n] = -1;
				if (advance[n] > 0) { } else {
					advance[n] = glyphWidths[n][0];
				}
			} else if (upperCase[n]) {
				// Fixed-width strips are split into 25 cells plus one per label character in
				// upper-case fonts, 50 plus the label otherwise. Example: width 420 and a
				// 10-character label give 420 / 60 = 7 pixels per cell.
				cellWidths[n] = ((byte) (images[imgIndex].getWidth() / (26 - 1 + labelLen)));
			} else {
				cellWidths[n] = ((byte) (images[imgIndex].getWidth() / (50 + labelLen)));
			}
			// every further frame of the font image shares the same settings
			while (frames > 1) {
				n++;
				labels[n] = labels[n - 1];
				labelLen = labels[n].length();
				cellHeights[n] = cellHeights[n - 1];
				cellWidths[n] = cellWidths[n - 1];
				upperCase[n] = upperCase[n - 1];
				glyphWidths[n] = glyphWidths[n - 1];
				letterSpacing[n] = letterSpacing[n - 1];
				advance[n] = advance[n - 1];
				offsetX[n] = offsetX[n - 1];
				offsetY[n] = offsetY[n - 1];
				italic[n] = italic[n - 1];
				frames--;
			}
			n++;
		}
	}

	public static final void drawString(int fontIndex, String text, int x, int y, int anchor) {
		if (baseIndex + fontIndex >= images.length) return;
		Image img = images[baseIndex + fontIndex];
		boolean upper = upperCase[fontIndex];
		// The anchor is resolved here into a top-left position, used for every glyph.
		if ((anchor & Graphics.RIGHT) != 0) x -= stringWidth(fontIndex, text); else if ((anchor & Graphics.HCENTER) != 0) x -= stringWidth(fontIndex, text) >> 1;
		if ((anchor & Graphics.BOTTOM) != 0) y -= cellHeights[fontIndex]; else if ((anchor & Graphics.VCENTER) != 0) y -= cellHeights[fontIndex] >> 1;
		int mapIndex = 0;
		int glyphIndex;
		int srcX;
		byte glyphW = cellWidths[fontIndex] != -1 ? cellWidths[fontIndex] : advance[fontIndex];
		byte spaceW = glyphW;
		byte glyphH = cellHeights[fontIndex];
		glyphIndex = 0;
		byte spacing = letterSpacing[fontIndex];
		int index = 0;
		int lastChar;
		int length = text.length();
		int adjustedW;
		srcX = 0;
		// For proportional fonts lastChar is the glyph count, which bounds the width sum and
		// locates the accent cells at the strip's end.
		if (cellWidths[fontIndex] != -1) lastChar = 0; else lastChar = glyphWidths[fontIndex].length;
		// Label symbols start at cell 52, after A to Z and a to z, or at 26 in upper-case fonts,
		// which have no lower-case cells.
		int styleShift = 1 + 51;
		adjustedW = 0;
		if (upper) styleShift = 26;
		byte glyphOffsetX = 0;
		while (index < length){
			char c = text.charAt(index);
			if (upper && (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z')) c = Character.toUpperCase(c);
			mapIndex = 0;
			byte styleIndex = 0;
			// Characters above 'z' are looked up in the character map, which also gives the accent
			// style; one not found keeps its code.
			if (c <= 'z') { } else {
				String conv = charMapFrom;
				int mapLen = conv.length();
				for (adjustedW = 0; adjustedW < mapLen; adjustedW++) {
					if (conv.charAt(adjustedW) == c) {
						c = charMapTo.charAt(adjustedW);
						styleIndex = charMapStyles[adjustedW];
						if (upper) c = Character.toUpperCase(c);
						break;
					}
				}
			}
			if (c >= 'A' && c <= 'Z') {
				glyphIndex = c - 65;
				if (upper) mapIndex = 1;
			} else if (c < 'a' || c > 'z') {
				// Spaces only move the pen by the space width plus letter spacing.
				if (c == ' ') {
					x += spaceW + spacing;
					index++;
					continue;
				}
				String conv = labels[fontIndex];
				int mapLen = conv.length();
				for (int k = 0; k < mapLen; k++) {
					if (conv.charAt(k) == c) {
						glyphIndex = k + styleShift;
						break;
					}
				}
			} else {
				mapIndex = 1;
				glyphIndex = c - 97 + 25 + 1;
			}
			if (cellWidths[fontIndex] != -1) {
				srcX = glyphIndex * glyphW;
			} else {
				adjustedW = 0;
				srcX = 0;
				// A proportional glyph's source x is the sum of the widths before it. Example:
				// widths 5, 6, 4 put glyph 2 at x 11 with width 4.
				while (glyphIndex > adjustedW && glyphIndex < lastChar) {
					srcX += glyphWidths[fontIndex][adjustedW];
					adjustedW++;
				}
				glyphW = glyphWidths[fontIndex][adjustedW];
			}
			graphics.drawRegion(img, srcX, 0, glyphW, glyphH, 0, x, y, 20);
			if (styleIndex > 0) {
				// accent marks are taken from the last cells of the font image
				int accentX = glyphW >> 1;
				// Styles 1 to 3 use the fourth cell from the end, 4 and 5 the third, 6 and 7 the
				// second, and 8 upward the last.
				int spriteIndex = 4;
				if (styleIndex != 4 && styleIndex != 5) {
					if (styleIndex != 6 && styleIndex != 7) {
						if (styleIndex > 7) spriteIndex = 1;
					} else {
						spriteIndex = 2;
					}
				} else {
					spriteIndex = 3;
				}
				int accentWidth;
				// The accent's source x is the image width minus the widths of the last
				// spriteIndex cells. Example: a 420-wide strip of 7-pixel cells with spriteIndex 3
				// starts at 399.
				if (cellWidths[fontIndex] == -1) {
					accentWidth = glyphWidths[fontIndex][lastChar - spriteIndex];
					adjustedW = img.getWidth();
					int spriteW = spriteIndex;
					while (spriteW > 0) {
						adjustedW -= glyphWidths[fontIndex][lastChar - spriteW];
						spriteW--;
					}
				} else {
					accentWidth = glyphW;
					adjustedW = img.getWidth() - accentWidth * spriteIndex;
				}
				// Odd styles 3, 5, 7 and 9 take the lower half of the accent cell, the others the
				// upper half.
				if (styleIndex == 3 || styleIndex == 5 || styleIndex == 7 || styleIndex == 9) glyphOffsetX = (byte)(glyphH >> 1);
				if (styleIndex == 2) accentX += accentWidth >> 1;
				accentX += offsetX[fontIndex];
				int accentY = 0;
				// offsetY applies to lower-case letters and to every glyph of an upper-case font;
				// anchor 33 is HCENTER|BOTTOM, so the accent is centred on x + accentX.
				if (mapIndex != 0 || upper) accentY += offsetY[fontIndex];
				accentY -= 1;
				graphics.drawRegion(img, adjustedW, glyphOffsetX, accentWidth, glyphH >> 1, 0, x + accentX, y + accentY, 33);
				glyphOffsetX = 0;
			}
			x += glyphW + spacing;
			index++;
		}
	}

	public static final int stringWidth(int fontIndex, String text) {
		int w = 0;
		int length = text.length();
		// Each character's width already includes letter spacing.
		for (int i = 0; i < length; i++) w += charWidth(fontIndex, text.charAt(i));
		return w;
	}

	public static final int charWidth(int fontIndex, char c) {
		// Returns -1 before loadFonts has run or for an index past the loaded fonts.
		if (glyphWidths == null || fontIndex >= glyphWidths.length) return -1;
		int glyphIndex = 0;
		boolean upper = upperCase[fontIndex];
		// Fixed-width fonts give every character, space included, the cell width plus letter
		// spacing.
		if (cellWidths[fontIndex] != -1) return cellWidths[fontIndex] + letterSpacing[fontIndex];
		if (c > 'z') {
			String conv = charMapFrom;
			int mapLen = conv.length();
			for (int i = 0; i < mapLen; i++) if (conv.charAt(i) == c) {
				c = charMapTo.charAt(i);
				break;
			}
		}
		if (upperCase[fontIndex] && (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z')) c = Character.toUpperCase(c);
		if (c >= 'A' && c <= 'Z') {
			glyphIndex = c - 65;
		} else if (c < 'a' || c > 'z') {
			// Spaces return the advance without letter spacing.
			if (c == ' ') return advance[fontIndex];
			String a = labels[fontIndex];
			int labelLen = a.length();
			int o = 0;
			while (o < labelLen) {
				if (a.charAt(o) == c) {
					// Label symbols sit after the letters: cell o + 26 in upper-case fonts, o + 52
					// otherwise, matching drawString.
					if (upper) glyphIndex = o + 50 - 25 + 1; else glyphIndex = o + 50 + 2;
					break;
				}
				o++;
			}
		} else {
			glyphIndex = c - 97 + 25 + 1;
			if (upper) glyphIndex -= 26;
		}
		return glyphWidths[fontIndex][glyphIndex] + letterSpacing[fontIndex];
	}

	public static final int getLineHeight(int index) {
		if (cellHeights == null || index >= cellHeights.length) return -1;
		int height = cellHeights[index];
		// A quarter of the cell height is added as spacing. Example: height 12 returns 15.
		return height + (height >> 2);
	}

	public static final int toUnsigned(byte b) {
		// Example: -1 becomes 255, and 0 to 127 pass through.
		if (b < 0) return b + 256;
		return b;
	}
}
