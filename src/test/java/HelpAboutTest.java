/*
 * Walks the three pages of the help screen with the right and left keys, then backs out and opens
 * the about screen to read its first and last labels. On the last page the right arrow must be
 * gone, and one left returns to the middle page.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpAboutTest {
    @Test
    public void helpTurnsItsThreePagesAndAboutShowsTheVersion() throws Exception {
        MainGameScreen game = GameHarness.menu();
        GameHarness.open(GameHarness.HELP);
        Panel help = game.currentScreen;
        assertEquals(3, help.itemLists.length);
        assertSame(help.itemLists[0], help.items);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.RIGHT);
        assertSame(help.itemLists[2], help.items);
        assertFalse(help.hasRightArrow);
        GameHarness.press(GameHarness.LEFT);
        assertSame(help.itemLists[1], help.items);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.open(GameHarness.ABOUT);
        Panel about = game.currentScreen;
        assertEquals("Arena 3D", GameHarness.label((Widget) about.items.elementAt(0)));
        assertEquals("Version: 1.0.0", GameHarness.label((Widget) about.items.lastElement()));
    }
}
