/*
 * Changes the sound level and the time limit flag on the options screen. It then checks that
 * loadSettings restores both after the live values are overwritten.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void soundLevelsAndTheTimeLimitAreSavedForTheNextStart() throws Exception {
        MainGameScreen game = GameHarness.menu();
        GameHarness.open(GameHarness.OPTIONS);
        Panel options = game.currentScreen;
        assertEquals(3, options.items.size());
        assertEquals(3, SoundManager.getSoundOption());
        assertEquals("High", GameHarness.selected());
        // Right cycles the sound level, wrapping from 3 to 0 and then going on to 1.
        GameHarness.press(GameHarness.RIGHT);
        assertEquals("Off", GameHarness.selected());
        assertEquals(0, SoundManager.getSoundOption());
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(1, SoundManager.getSoundOption());
        GameHarness.select(2);
        assertEquals(0, GMIDlet.getFlag(16));
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(1, GMIDlet.getFlag(16));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertSame(game.rootScreen, game.currentScreen);
        // the next start reads them back
        SoundManager.setSoundOption(3);
        GMIDlet.setFlags(16, 0);
        game.loadSettings();
        assertEquals(1, SoundManager.getSoundOption());
        assertEquals(1, GMIDlet.getFlag(16));
    }
}
