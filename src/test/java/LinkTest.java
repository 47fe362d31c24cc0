/*
 * Opens the link entry, checks that its prompt is the start of text 30, and confirms it with
 * select; the game then holds state 4.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LinkTest {
    @Test
    public void theLinkEntryAsksThenOpensThePortalAndEnds() throws Exception {
        final MainGameScreen game = GameHarness.menu();
        assertEquals("http://localhost/", GameCanvas.portalUrl);
        GameHarness.open(GameHarness.LINK);
        assertTrue(GameCanvas.texts[30].startsWith(GameHarness.label((Widget) game.currentScreen.items.elementAt(0))));
        GameHarness.press(GameHarness.SELECT);
        assertEquals(4, game.state);
    }
}
