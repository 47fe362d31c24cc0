import static org.junit.Assert.*;

import org.junit.Test;

public class SoundTest {
    /** Sound n of the layout data plays sound id n - 1. */
    private static boolean handedOver(int sound) throws Exception {
        Object[] players = (Object[]) GameHarness.field(SoundManager.class, "players").get(null);
        Object[] data = (Object[]) GameHarness.field(SoundManager.class, "soundData").get(null);
        // a player was made, or the media Manager refused the clip and it was dropped
        return players[sound] != null || data[sound] == null;
    }

    @Test
    public void musicAndRoundSoundsGoToTheMediaManagerUnlessSoundIsOff() throws Exception {
        MainGameScreen game = GameHarness.menu();
        assertTrue(handedOver(1));
        GameHarness.open(GameHarness.OPTIONS);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(0, SoundManager.getSoundOption());
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.arenaBattle();
        GameHarness.waitForPlay();
        assertFalse(handedOver(3));
        assertFalse(handedOver(2));
        // sound on again from the pause menu: the battle music starts with the resumed battle
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForScreen(game.pauseMenu);
        GameHarness.open(1);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScreen(game.pauseMenu);
        GameHarness.open(0);
        GameHarness.waitForBattle();
        assertTrue(handedOver(2));
    }
}
