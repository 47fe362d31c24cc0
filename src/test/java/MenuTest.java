/*
 * Moves around the main menu. Up from the first entry wraps to the last, the story screen shows a
 * back label that the root lacks, and the right soft key returns. The code # 4 5 sets the coins to
 * 99 without leaving the root screen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
    @Test
    public void selectionWrapsEntriesOpenAndBackReturnsAndCodesRun() throws Exception {
        MainGameScreen game = GameHarness.menu();
        GameHarness.press(GameHarness.UP);
        assertEquals("Exit", GameHarness.selected());
        GameHarness.press(GameHarness.DOWN);
        assertEquals("Arena", GameHarness.selected());
        assertArrayEquals(new String[] {"Select", null}, GameHarness.softLabels(game.rootScreen));
        GameHarness.open(GameHarness.STORY);
        Panel story = game.currentScreen;
        assertNotSame(game.rootScreen, story);
        assertArrayEquals(new String[] {"Select", "Back"}, GameHarness.softLabels(story));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertSame(game.rootScreen, game.currentScreen);
        // '#' 4 5 gives coins
        GameHarness.code("45");
        assertEquals(99, MainGameScreen.coins);
        assertSame(game.rootScreen, game.currentScreen);
    }
}
