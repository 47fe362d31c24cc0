/*
 * Plays and loses a story battle, then checks the statistics panel that follows. Row 3 counts one
 * failure, row 2 shows 0, and the stage stays at 0. The same panel is reachable from the last item
 * of the story menu. The counts survive a loadProgress after being zeroed in memory.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StatisticsTest {
    @Test
    public void aStoryBattleCountsAndTheProgressStoreKeepsTheCounts() throws Exception {
        MainGameScreen game = GameHarness.menu();
        GameHarness.open(GameHarness.STORY);
        Panel story = game.currentScreen;
        GameHarness.open(0);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForBattle();
        GameHarness.waitForPlay();
        // the player loses its last life
        GameHarness.endBattle("58");
        Panel stats = game.currentScreen;
        // Each of the seven rows is a label and value pair; row 3 is the failure count.
        assertEquals(7, stats.items.size());
        assertEquals("Failures", row(stats, 3)[0]);
        assertEquals("1", row(stats, 3)[1]);
        assertEquals("0", row(stats, 2)[1]);
        assertEquals(0, MainGameScreen.currentStage);
        // shown from the story menu too
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertSame(story, game.currentScreen);
        // The story menu's last item reopens the very same panel object.
        GameHarness.open(story.items.size() - 1);
        assertSame(stats, game.currentScreen);
        // the next start reads them back
        MainGameScreen.failCount = 0;
        MainGameScreen.playCount = 0;
        game.loadProgress();
        assertEquals(1, MainGameScreen.failCount);
        // playCount is only checked as at least 1, because earlier battles in the same run may
        // have been counted too.
        assertTrue(MainGameScreen.playCount >= 1);
    }

    /**
     * A stats row keeps its label at index 0 and its value at index 1 of the widget's String[]
     * data.
     */
    private static String[] row(Panel panel, int index) {
        return (String[]) ((Widget) panel.items.elementAt(index)).data;
    }
}
