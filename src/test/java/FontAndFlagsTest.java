/*
 * Checks glyph widths and line height taken from the shipped font resource, reloads that font with
 * one flag bit changed, and sets and clears bits of GMIDlet's shared flag mask. The game is
 * started once before the tests so that the fonts are loaded.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class FontAndFlagsTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
    }

    @Test
    public void glyphWidthsComeFromTheFontDataWithItsSpacing() {
        // font 2 of the shipped data: capitals 6 px, small letters 5, signs 3, spacing 1
        assertEquals(7, GMIDlet.charWidth(2, 'A'));
        assertEquals(6, GMIDlet.charWidth(2, 'a'));
        assertEquals(4, GMIDlet.charWidth(2, '7'));
        assertEquals(6, GMIDlet.charWidth(2, ' '));
        // mapped letters take the width of the letter they map to
        assertEquals(GMIDlet.charWidth(2, 'u'), GMIDlet.charWidth(2, 'ü'));
        // A string's width is the sum of its glyph widths with spacing: 7 for A, 6 for b, 6 for
        // the space and 4 for 1, giving 23.
        assertEquals(7 + 6 + 6 + 4, GMIDlet.stringWidth(2, "Ab 1"));
        assertEquals(10 + 2, GMIDlet.getLineHeight(2));
        // A font number with no font behind it gives -1 as the width.
        assertEquals(-1, GMIDlet.charWidth(9, 'a'));
    }

    @Test
    public void aFontImageWithFlagFourStillCountsItsFrames() throws Exception {
        InputStream in = GameCanvas.class.getResourceAsStream("/font");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
        }
        byte[] data = out.toByteArray();
        // the flags of the first font image
        data[0] |= 4;
        GMIDlet.loadFonts(new DataInputStream(new ByteArrayInputStream(data)));
        // The reloaded data must give the same widths and line height as the unchanged data, so
        // setting the flag bit does not change how the frames are counted.
        assertEquals(7, GMIDlet.charWidth(2, 'A'));
        assertEquals(10 + 2, GMIDlet.getLineHeight(2));
    }

    @Test
    public void flagsSetAndClearSingleBitsAndTheTwoBitField() {
        // flagMask is static and shared with other tests, so it is saved here and put back at the
        // end.
        byte saved = GMIDlet.flagMask;
        GMIDlet.flagMask = 0;
        GMIDlet.setFlags(16, 1);
        assertEquals(1, GMIDlet.getFlag(16));
        GMIDlet.setFlags(4, 7);
        assertEquals(1, GMIDlet.getFlag(4));
        GMIDlet.setFlags(16, 0);
        assertEquals(0, GMIDlet.getFlag(16));
        assertEquals(1, GMIDlet.getFlag(4));
        // setFlags(4, 7) set bit 4 and setFlags(16, 0) cleared bit 16. This call writes the
        // two-bit field under mask 3, so the mask ends as 4 | 2 = 6.
        GMIDlet.setFlags(3, 2);
        assertEquals(2, GMIDlet.getFlag(3));
        assertEquals(4 | 2, GMIDlet.flagMask);
        GMIDlet.flagMask = saved;
    }
}
