/*
 * Tests Panel's selection, paging, text wrapping and widget building on panels made outside any
 * screen. The harness starts the game first so that fonts and key codes are loaded. Keys reach a
 * panel through its handleKey with GMIDlet.keyCodes looked up by slot, or through the game's
 * handleKey for paged panels.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class PanelTest {
    private static MainGameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        game = GameHarness.menu();
    }

    /** Ten entries of 16 px in a list of 100 px, of which 5 fit above the soft key line. */
    private static Panel list() {
        Panel panel = new Panel(176, 100, -1, -1);
        for (int i = 0; i < 10; i++) {
            panel.addItem(new Widget(0, "Item " + i));
        }
        // layout runs once all entries are in and before any key is handled, since the scroll
        // window tests depend on it.
        panel.layout();
        return panel;
    }

    private static void keys(Panel panel, int slot, int times) {
        for (int i = 0; i < times; i++) {
            // In these tests slot 8 moves the selection down and slot 7 moves it up.
            panel.handleKey(GMIDlet.keyCodes[slot]);
        }
    }

    @Test
    public void selectionScrollsTheWindowAndWrapsAtBothEnds() {
        Panel panel = list();
        assertEquals(0, panel.selectedIndex);
        // Four downs reach entry 4, the last of the five visible, so no earlier page exists yet.
        // The fifth down scrolls the window and entry 0 drops out of it.
        keys(panel, 8, 4);
        assertFalse(panel.hasPrevPage());
        keys(panel, 8, 1);
        assertEquals(5, panel.selectedIndex);
        assertTrue(panel.hasPrevPage());
        keys(panel, 8, 4);
        assertEquals(9, panel.selectedIndex);
        assertFalse(panel.hasNextPage());
        // Down on the last entry wraps to the first and resets the window; up on the first wraps
        // to the last.
        keys(panel, 8, 1);
        assertEquals(0, panel.selectedIndex);
        assertFalse(panel.hasPrevPage());
        keys(panel, 7, 1);
        assertEquals(9, panel.selectedIndex);
    }

    @Test
    public void flag0x200StopsTheWrapAndUnselectableEntriesArePassed() {
        Panel panel = list();
        // With flag 0x200, up from entry 0 stays put. Once entry 1 is made unselectable, down
        // skips it and lands on 2.
        panel.styleFlags |= 0x200;
        keys(panel, 7, 1);
        assertEquals(0, panel.selectedIndex);
        ((Widget) panel.items.elementAt(1)).focusable = false;
        keys(panel, 8, 1);
        assertEquals(2, panel.selectedIndex);
        // going up, a single unselectable entry holds the selection below it
        keys(panel, 7, 1);
        assertEquals(2, panel.selectedIndex);
        ((Widget) panel.items.elementAt(4)).focusable = false;
        ((Widget) panel.items.elementAt(3)).focusable = false;
        // With entries 3 and 4 both unselectable, down from 2 passes them and reaches 5.
        keys(panel, 8, 1);
        assertEquals(5, panel.selectedIndex);
    }

    @Test
    public void pagedPanelsTurnWithinTheirPages() {
        Panel panel = new Panel(176, 100, -1, -1);
        panel.itemLists = new Vector[] {new Vector(), new Vector(), new Vector()};
        panel.items = panel.itemLists[0];
        panel.hasRightArrow = true;
        // Slot 10 turns a page right and slot 9 turns it left. Two rights reach the last of the
        // three pages, where the right arrow goes and a third right changes nothing.
        int right = GMIDlet.keyCodes[10];
        game.handleKey(panel, right);
        game.handleKey(panel, right);
        assertSame(panel.itemLists[2], panel.items);
        assertFalse(panel.hasRightArrow);
        game.handleKey(panel, right);
        assertSame(panel.itemLists[2], panel.items);
        game.handleKey(panel, GMIDlet.keyCodes[9]);
        // The digit 4 also turns a page left, so slot 9 and '4' together bring back page 0 with
        // only the right arrow shown.
        game.handleKey(panel, '4');
        assertSame(panel.itemLists[0], panel.items);
        assertFalse(panel.hasLeftArrow);
        assertTrue(panel.hasRightArrow);
    }

    @Test
    public void textWrapsAtSpacesAndCutsAWordTooLongForALine() {
        // font 2: a small letter is 6 px with its spacing, a space 6 px
        String[] lines = Panel.wrapText("aa bb cc dd ee ff gg", 40, 2);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // Each line must stay under 40 px, and the trimmed lines joined by single spaces must
            // give back every word in order.
            assertTrue(GMIDlet.stringWidth(2, lines[i]) < 40);
            joined.append(lines[i].trim()).append(' ');
        }
        assertEquals("aa bb cc dd ee ff gg ", joined.toString());
        // A word wider than a line is cut. Four small letters make 24 px, which is under 30, while
        // five would make 30.
        assertArrayEquals(new String[] {"aaaa", "aaaa", "aaaa"}, Panel.wrapText("aaaaaaaaaaaa", 30, 2));
        assertArrayEquals(new String[] {"short"}, Panel.wrapText("short", 60, 2));
    }

    @Test
    public void textBecomesOneLineWidgetPerLineAndIconLinesAreNotSelectable() {
        Panel panel = new Panel(60, 100, -1, -1);
        // Each newline starts a new line widget, so two paragraphs give two widgets.
        panel.appendItem(2, "aa\nbb");
        assertEquals(2, panel.items.size());
        assertEquals("bb", ((Widget) panel.items.elementAt(1)).data);
        // an empty paragraph, leading or between two, is an empty line and the text goes on
        panel.appendItem(2, "\ncc\n\ndd");
        // The leading newline and the doubled one each give an empty line, so the four pieces add
        // four widgets and make six in total.
        assertEquals(6, panel.items.size());
        assertEquals("", ((Widget) panel.items.elementAt(2)).data);
        assertEquals("cc", ((Widget) panel.items.elementAt(3)).data);
        assertEquals("", ((Widget) panel.items.elementAt(4)).data);
        assertEquals("dd", ((Widget) panel.items.elementAt(5)).data);
        game.addTextItem(panel, "@I12Go");
        Widget line = (Widget) panel.items.lastElement();
        assertFalse(line.isSelectable());
        Widget[] parts = (Widget[]) line.data;
        assertEquals(12, ((byte[]) parts[0].data)[3]);
        assertEquals("Go", parts[1].data);
    }

    @Test
    public void multilineTextByIndexPaintsAndALabelledImageHasItsImageHeight() {
        Widget lines = new Widget(8, new int[] {12, 13}, null);
        GMIDlet.graphics = Image.createImage(176, 204).getGraphics();
        // A multi-line widget built from text indices 12 and 13 is painted on an off-screen 176 by
        // 204 image, so the test passes as long as painting by index throws nothing.
        lines.paint(GMIDlet.graphics, 0);
        Widget labelled = new Widget(4, -1, new Object[] {"Go", new byte[] {9, 0}});
        // The labelled image widget holds a string and a byte array, and its height must equal
        // getImageHeight of that array's first byte, 9.
        assertEquals(GMIDlet.getImageHeight(9), labelled.getHeight());
    }
}
