/*
 * Follows one arena battle through its round phases by reading BattleScreen's private fields via
 * reflection. A debug code wins a round: the phase goes to 3, and after SELECT it goes to 1 and
 * then back to 0. The test checks that the opponent is revived and the same engine keeps running.
 * A second code costs the player's last life, which ends the battle and returns to the root
 * screen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RoundFlowTest {
    /**
     * phase is private, so it is read through reflection on the current battle; 0 is live play in
     * this test.
     */
    private static int phase() throws Exception {
        return GameHarness.field(BattleScreen.class, "phase").getInt(BattleScreen.current);
    }

    @Test
    public void aRoundWithLivesLeftStartsTheNextOneAndTheLastLifeEndsTheBattle() throws Exception {
        MainGameScreen game = GameHarness.menu();
        GameHarness.arenaBattle();
        final BattleScreen battle = BattleScreen.current;
        GameHarness.waitForPlay();
        assertEquals(0, phase());
        // the opponent crashes: a round won, two lives left
        GameHarness.code("56");
        assertEquals(3, phase());
        assertEquals(2, battle.opponentLives);
        // past its four seconds the result's camera stays where it went
        final int resultStart = GameHarness.field(BattleScreen.class, "resultStart").getInt(battle);
        // Waits until more than 4500 ticks have passed since the result began, which is past the
        // four-second camera move, giving up after 10000 ms.
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return GameLoop.elapsedTicks - resultStart > 4500;
            }
        }, 10000);
        assertEquals(MathUtil.toRadians(120F), GameHarness.field(BattleScreen.class, "cameraYaw").getFloat(battle), 1e-4f);
        GameHarness.press(GameHarness.SELECT);
        // SELECT on the result starts phase 1 of the next round: the opponent is revived, the
        // pending key is consumed, and the engine stays the same battle.
        assertEquals(1, phase());
        assertFalse(battle.opponentTank.dead);
        assertEquals(0, GameLoop.pendingKey);
        assertSame(battle, GameCanvas.engine);
        // The next round returns to phase 0 within six seconds; reflection failures surface as
        // assertion errors from inside the condition.
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                try {
                    return phase() == 0;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }, 6000);
        // the player loses its last life
        GameHarness.endRound("58");
        assertEquals(0, battle.playerLives);
        GameHarness.waitForScreen(game.rootScreen);
        // pendingKey holds 2 once the ended battle has handed back to the root screen.
        assertEquals(2, GameLoop.pendingKey);
    }
}
