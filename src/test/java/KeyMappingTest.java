/*
 * Checks the two steps that turn phone keys into game input. The full-screen canvas remaps the
 * phone's codes before passing them to KEYPRESSED, and GameCanvas maps the remapped codes to slots
 * and actions. GameLoop then keeps one bit per held key.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import com.telrivia.fullscreen.FullCn;

public class KeyMappingTest {
    @Test
    public void phoneKeyCodesBecomeTheCodesTheGameReads() throws Exception {
        GameHarness.start();
        final int[] seen = new int[1];
        FullCn canvas = new FullCn() {
            protected void paint(Graphics g) {
            }

            public void KEYPRESSED(int keyCode) {
                seen[0] = keyCode;
            }
        };
        // Each pair is the code the phone sends and the code KEYPRESSED receives. The soft keys
        // and select become -6, -7 and -5, the directions become -1 to -4, and digits pass
        // unchanged.
        int[][] pairs = {{-21, -6}, {-22, -7}, {-20, -5}, {-1, -1}, {-6, -2}, {-2, -3}, {-5, -4}, {'5', '5'}};
        for (int i = 0; i < pairs.length; i++) {
            canvas.keyPressed(pairs[i][0]);
            assertEquals(pairs[i][1], seen[0]);
        }
        assertEquals(Canvas.FIRE, canvas.getGameAction(-5));
        assertEquals(Canvas.DOWN, canvas.getGameAction('8'));
    }

    @Test
    public void gameCodesMapToSlotsAndActions() {
        assertEquals(0, GameCanvas.mapKeyCode(-6));
        assertEquals(1, GameCanvas.mapKeyCode(-7));
        assertEquals(3, GameCanvas.mapKeyCode(-5));
        assertEquals(14, GameCanvas.mapKeyCode('0'));
        // A digit that has no slot maps to -1.
        assertEquals(-1, GameCanvas.mapKeyCode('9'));
        assertEquals(1, GameCanvas.mapKeyAction('5'));
        assertEquals(1, GameCanvas.mapKeyAction(-5));
        assertEquals(2, GameCanvas.mapKeyAction(-3));
        assertEquals(4, GameCanvas.mapKeyAction('2'));
        assertEquals(0, GameCanvas.mapKeyAction(-7));
    }

    @Test
    public void heldKeysSetTheirBitUntilReleased() {
        GameLoop loop = new GameLoop();
        GameLoop.keyMask = 0;
        loop.pressKey('4');
        assertEquals(2, GameLoop.keyIndex);
        // keyIndex is the slot of the last key pressed, and each held key adds the bit 1 << slot.
        // '4' in slot 2 and -4 in slot 3 give 4 + 8 = 12. A key with no slot sets keyIndex to 0.
        loop.pressKey(-4);
        assertEquals(3, GameLoop.keyIndex);
        assertEquals((1 << 2) | (1 << 3), GameLoop.keyMask);
        loop.releaseKey('4');
        assertEquals(1 << 3, GameLoop.keyMask);
        loop.pressKey('9');
        assertEquals(0, GameLoop.keyIndex);
    }
}
