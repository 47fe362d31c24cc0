/*
 * Plays the story from a new game. The first cutscene is skipped and a debug code wins the battle,
 * which raises the stage to 1 and awards 2 coins. The test then spends the coins on the upgrade
 * screen and enters the second battle, which it quits through the pause menu. Finally, starting a
 * new game over saved progress asks for confirmation and resets the stage and slot levels.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StoryTest {
    @Test
    public void cutsceneBattleCoinsUpgradesAndANewGameAfterItsConfirmation() throws Exception {
        MainGameScreen game = GameHarness.menu();
        GameHarness.open(GameHarness.STORY);
        Panel story = game.currentScreen;
        assertEquals("New game", GameHarness.selected());
        GameHarness.open(0);
        // the first stage's cutscene, skipped with the left soft key
        assertTrue((Assets.activeMask & (1 << 22)) != 0);
        assertEquals(2, game.state);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForBattle();
        assertEquals(2, MainGameScreen.gameMode);
        assertEquals(0, BattleScreen.levelIndex);
        GameHarness.waitForPlay();
        GameHarness.endBattle("57");
        assertEquals(1, MainGameScreen.currentStage);
        assertEquals(2, MainGameScreen.coins);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertSame(story, game.currentScreen);
        assertEquals("Continue", GameHarness.selected());
        GameHarness.open(0);
        // the upgrade screen: the second slot costs one coin a level
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(2, MainGameScreen.slotLevels[1]);
        assertEquals(0, MainGameScreen.coins);
        // The first left soft key leaves the upgrade screen for the second cutscene (asset bit
        // 23); the next skips it into battle level 1.
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertTrue((Assets.activeMask & (1 << 23)) != 0);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForBattle();
        assertEquals(1, BattleScreen.levelIndex);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForScreen(game.pauseMenu);
        // Pause item 3 ends the battle, and SELECT confirms it.
        GameHarness.open(3);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitForScreen(game.rootScreen);
        // a new game over saved progress asks first
        GameHarness.open(GameHarness.STORY);
        // With progress saved, item 0 is Continue and item 1 starts a new game, which first shows
        // the text 45 prompt.
        GameHarness.open(1);
        assertTrue(GameCanvas.texts[45].startsWith(GameHarness.label((Widget) game.currentScreen.items.elementAt(0))));
        GameHarness.press(GameHarness.SELECT);
        // Confirming clears the stage and the upgrades and replays the first cutscene.
        assertEquals(0, MainGameScreen.currentStage);
        assertEquals(0, MainGameScreen.slotLevels[1]);
        assertTrue((Assets.activeMask & (1 << 22)) != 0);
    }
}
