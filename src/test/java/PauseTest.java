/*
 * Drives a running arena battle into its pause menu in two ways: with the left soft key, and with
 * the MIDlet's pauseApp followed by showNotify. Both set GameLoop.paused, and selecting Resume
 * clears it. Ending the battle from the menu asks for confirmation and then returns to the root
 * screen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {
    @Test
    public void thePauseKeyAndHidingTheMidletBothOpenThePauseMenu() throws Exception {
        MainGameScreen game = GameHarness.menu();
        GameHarness.arenaBattle();
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForScreen(game.pauseMenu);
        assertTrue(GameLoop.paused);
        // The pause menu has four items, and the selection opens on Resume.
        assertEquals(4, game.pauseMenu.items.size());
        assertEquals("Resume", GameHarness.selected());
        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitForBattle();
        assertFalse(GameLoop.paused);
        GMIDlet.instance.pauseApp();
        assertTrue(GameLoop.paused);
        game.showNotify();
        GameHarness.waitForScreen(game.pauseMenu);
        // ending the battle asks first
        GameHarness.open(3);
        assertEquals(GameCanvas.texts[11], GameHarness.label((Widget) game.currentScreen.items.elementAt(0)));
        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitForScreen(game.rootScreen);
        // Confirming the end drops the battle engine, so GameCanvas.engine is null back at the
        // root screen.
        assertNull(GameCanvas.engine);
    }
}
