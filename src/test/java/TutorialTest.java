/*
 * Runs both tutorials from the tutorial menu. Each loads level 25 with a CueTimeline-driven player
 * tank whose script shows menu label 21 as its first subtitle. The script turns, charges, stuns
 * and shoots once each, then ends with the tank dead. SELECT then returns to the root screen
 * before the loop opens the next tutorial.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TutorialTest {
    @Test
    public void bothTutorialsPlayTheirScriptsWithSubtitlesThenReturnToTheMenu() throws Exception {
        MainGameScreen game = GameHarness.menu();
        for (int tutorial = 0; tutorial < 2; tutorial++) {
            GameHarness.open(GameHarness.TUTORIAL);
            GameHarness.open(tutorial);
            GameHarness.waitForBattle();
            assertEquals(25, BattleScreen.levelIndex);
            final Tank tank = BattleScreen.current.playerTank;
            assertTrue(tank instanceof CueTimeline);
            GameHarness.waitForPlay();
            // The 300 ms pause gives the first subtitle time to appear before messageLines is
            // read.
            Thread.sleep(300);
            String[] subtitle = (String[]) GameHarness.field(BattleScreen.class, "messageLines").get(BattleScreen.current);
            // The subtitle is stored as wrapped lines, so they are joined with single spaces to
            // compare against the label.
            assertEquals(MainGameScreen.menuLabels[21], join(subtitle));
            // Waits up to 20 s for the scripted tank to die.
            GameHarness.waitFor(new GameHarness.Condition() {
                public boolean holds() {
                    return tank.dead;
                }
            }, 20000);
            // the script turned, charged, stunned and shot before its end
            assertEquals(1, tank.chargeCount);
            assertEquals(1, tank.stunCount);
            assertEquals(1, tank.shotCount);
            // Waits 2.2 s after the death before SELECT returns to the root screen.
            Thread.sleep(2200);
            GameHarness.press(GameHarness.SELECT);
            GameHarness.waitForScreen(game.rootScreen);
        }
    }

    /**
     * Expects at least one line, since lines[0] seeds the buffer; an empty array would throw.
     */
    private static String join(String[] lines) {
        StringBuffer text = new StringBuffer(lines[0]);
        for (int i = 1; i < lines.length; i++) {
            text.append(' ').append(lines[i]);
        }
        return text.toString();
    }
}
