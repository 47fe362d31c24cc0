/*
 * Opens the menu's last entry and checks that the game then holds state 4.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
    @Test
    public void theExitEntryEndsTheMidlet() throws Exception {
        MainGameScreen game = GameHarness.menu();
        GameHarness.open(GameHarness.EXIT);
        assertEquals(4, game.state);
    }
}
