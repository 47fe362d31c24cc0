import static org.junit.Assert.*;

import org.junit.Test;

public class ArenaBattleTest {
    @Test
    public void theGridPicksAnArenaForABattleAgainstTheComputer() throws Exception {
        MainGameScreen game = GameHarness.menu();
        GameHarness.open(GameHarness.ARENA);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForBattle();
        BattleScreen battle = BattleScreen.current;
        // right moves to the next row of five arenas, down one back in the row, wrapping: 5 + 4
        assertEquals(9, BattleScreen.levelMap[BattleScreen.levelIndex]);
        assertTrue(battle.opponentTank instanceof CameraController);
        assertEquals(3, battle.playerLives);
        GameHarness.waitForPlay();
        // the opponent loses its last life
        GameHarness.endRound("57");
        assertEquals(0, battle.opponentLives);
        GameHarness.waitForScreen(game.rootScreen);
        assertEquals(1, GameLoop.pendingKey);
    }
}
