/*
 * Changes the language on the first-start screen and checks that the texts switch at once. It then
 * checks that loadSettings restores the choice and that the options screen can switch back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LanguageTest {
    @Test
    public void theChosenLanguageShowsAtOnceAndIsKeptForTheNextStart() throws Exception {
        MainGameScreen game = GameHarness.start();
        GameHarness.press(GameHarness.RIGHT);
        assertEquals("Deutsch", GameHarness.selected());
        assertEquals("Sprache", GameCanvas.texts[19]);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertSame(game.rootScreen, game.currentScreen);
        assertEquals("Arena", GameHarness.label((Widget) game.rootScreen.items.elementAt(0)));
        assertEquals("Geschichte", GameHarness.label((Widget) game.rootScreen.items.elementAt(1)));
        // the next start reads the options store before it resolves the languages
        game.langIndex = 0;
        // langIndex is cleared first, so only the stored setting can bring it back to 1.
        game.loadSettings();
        assertEquals(1, game.langIndex);
        // the options offer the choice again
        GameHarness.open(GameHarness.OPTIONS);
        GameHarness.select(1);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals("English", GameHarness.selected());
        assertEquals("Language", GameCanvas.texts[19]);
    }
}
