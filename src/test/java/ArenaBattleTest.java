/*
 * Drives the running game from the main menu into an arena battle against the computer and back to
 * the root screen, and pulls the first Model3D out of the loaded asset entries to check its packed
 * face corners. The battle test needs the key presses in order, since the harness pauses after
 * each so the game loop reads them one at a time.
 */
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
        // BattleScreen.current and the level index are read only after this wait, because they
        // belong to the battle that the left soft key starts.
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

    @Test
    public void everyFaceOfACubeSpansASquare() throws Exception {
        GameHarness.start();
        Model3D cube = null;
        for (int i = 0; cube == null; i++) {
            if (Assets.entries[i] instanceof Model3D) {
                cube = (Model3D) Assets.entries[i];
            }
        }
        // Activation fills the vertex buffer that the reflection below reads, down to the short
        // array of packed corner positions.
        cube.activate();
        Object buffer = GameHarness.field(Model3D.class, "vertexBuffer").get(cube);
        Object positions = GameHarness.field(buffer.getClass(), "positions").get(buffer);
        short[] v = (short[]) GameHarness.field(positions.getClass(), "values").get(positions);
        for (int face = 0; face < 6; face++) {
            // the first three corners of a face are not on one line
            int o = 12 * face;
            Vector3 a = new Vector3(v[o + 3] - v[o], v[o + 4] - v[o + 1], v[o + 5] - v[o + 2]);
            Vector3 b = new Vector3(v[o + 6] - v[o], v[o + 7] - v[o + 1], v[o + 8] - v[o + 2]);
            Vector3 n = new Vector3();
            n.cross(a, b);
            assertTrue("face " + face, n.x != 0 || n.y != 0 || n.z != 0);
        }
    }
}
