/*
 * Starts the game from scratch. It checks that the twelve MIDlet images, the fonts, the "/br"
 * image and asset 12 (the animated backdrop) are loaded. The first screen shown is a language
 * choice offering two languages, with English selected. Confirming it with the right soft key
 * opens the eight-item root menu, with Arena selected.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadsEverythingAndAsksForTheLanguageBeforeTheMainMenu() throws Exception {
        MainGameScreen game = GameHarness.start();
        for (int i = 0; i < 12; i++) {
            assertNotNull(GMIDlet.images[i]);
        }
        assertTrue(GMIDlet.getLineHeight(4) > 0);
        assertNotNull(GameCanvas.loadImage("/br"));
        // the menus' animated backdrop
        assertTrue((Assets.activeMask & (1 << 12)) != 0);
        assertTrue(((ModelPart) Assets.entries[12]).getFrameLength(0) > 0);
        assertEquals(2, game.langCount);
        // The first screen differs from the root screen because the language has to be chosen
        // first.
        assertNotSame(game.rootScreen, GameHarness.firstScreen);
        assertEquals("English", GameHarness.selected());
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertSame(game.rootScreen, game.currentScreen);
        assertEquals(8, game.rootScreen.items.size());
        assertEquals("Arena", GameHarness.selected());
    }
}
