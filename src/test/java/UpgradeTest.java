/*
 * Sets up a late story state with debug codes, then checks the upgrade screen's prices, level cap,
 * refunds and coin limit. The code then plays the last stage, level 24. Winning it shows the
 * closing cutscene and ending image and leaves currentStage at 25.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class UpgradeTest {
    @Test
    public void upgradesCostCoinsUpToLevelFiveAndTheLastStageEndsWithTheClosingImage() throws Exception {
        MainGameScreen game = GameHarness.menu();
        // Code 59 moves the story to the last stage; after code 45 the coins stand at 99, as the
        // sums below bear out.
        GameHarness.code("59");
        assertEquals(MainGameScreen.maxStage, MainGameScreen.currentStage);
        GameHarness.code("45");
        GameHarness.open(GameHarness.STORY);
        GameHarness.open(0);
        // the upgrade screen: speed costs 5 coins a level, up to 5 levels
        for (int i = 0; i < 6; i++) {
            GameHarness.press(GameHarness.RIGHT);
        }
        assertEquals(5, MainGameScreen.slotLevels[0]);
        assertEquals(99 - 25, MainGameScreen.coins);
        // LEFT sells a level back and refunds its 5 coins.
        GameHarness.press(GameHarness.LEFT);
        assertEquals(4, MainGameScreen.slotLevels[0]);
        assertEquals(99 - 20, MainGameScreen.coins);
        MainGameScreen.coins = 98;
        // 98 + 5 would give 103, but the coins stop at 99.
        GameHarness.press(GameHarness.LEFT);
        assertEquals(99, MainGameScreen.coins);
        GameHarness.press(GameHarness.UP);
        for (int i = 0; i < 4; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        // UP then four DOWNs lands on slot 3, where one level costs 2 coins: 99 becomes 97.
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(1, MainGameScreen.slotLevels[3]);
        assertEquals(97, MainGameScreen.coins);
        // the last stage
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForBattle();
        assertEquals(24, BattleScreen.levelIndex);
        GameHarness.waitForPlay();
        GameHarness.endBattle("57");
        // Bit 28 of activeMask is the closing cutscene; the left soft key passes to the ending
        // image, and the right soft key returns to the root menu.
        assertTrue((Assets.activeMask & (1 << 28)) != 0);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertNotNull(GameHarness.field(MainGameScreen.class, "endingImage").get(game));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertSame(game.rootScreen, game.currentScreen);
        assertEquals(25, MainGameScreen.currentStage);
    }
}
