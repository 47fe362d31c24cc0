import java.lang.reflect.Field;

/**
 * Runs GMIDlet in the MicroEmulator, headless, with the shipped resources (once per test JVM:
 * each test class gets a JVM of its own), and presses keys as the phone sends them.
 */
public final class GameHarness {
    /** Motorola key codes, as the device stand-in sends them. */
    public static final int LEFT_SOFT = -21, RIGHT_SOFT = -22, SELECT = -20, UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5;

    /** The main menu's entries, in their order. */
    public static final int ARENA = 0, STORY = 1, TUTORIAL = 2, OPTIONS = 3, ABOUT = 4, HELP = 5, LINK = 6, EXIT = 7;

    /** The screen that the end of loading showed. */
    public static Panel firstScreen;

    private static MainGameScreen game;

    public static synchronized MainGameScreen start() throws Exception {
        if (game == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--device", "org/microemu/device/default/motorola.xml",
                "--appclassloader", "system", "GMIDlet", "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF"});
            waitFor(new Condition() {
                public boolean holds() {
                    return GameCanvas.instance != null && GameCanvas.instance.state == 2;
                }
            }, 30000);
            game = (MainGameScreen) GameCanvas.instance;
            firstScreen = game.currentScreen;
        }
        return game;
    }

    /** Starts the game and leaves the first start's language choice for the main menu. */
    public static MainGameScreen menu() throws Exception {
        start();
        if (game.currentScreen == firstScreen && firstScreen != game.rootScreen) {
            press(RIGHT_SOFT);
        }
        return game;
    }

    /** Moves the selection of the current screen to the entry at index and confirms it. */
    public static void open(int index) throws Exception {
        select(index);
        press(SELECT);
    }

    public static void select(int index) throws Exception {
        while (game.currentScreen.selectedIndex < index) {
            press(DOWN);
        }
        while (game.currentScreen.selectedIndex > index) {
            press(UP);
        }
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    public static void waitForScreen(final Panel panel) throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                return game.currentScreen == panel;
            }
        }, 10000);
    }

    public static void waitForBattle() throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                return game.state == 3 && game.screenState == 5;
            }
        }, 15000);
    }

    /** Waits past the 4 s intro of a round, until the tanks drive. */
    public static void waitForPlay() throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                return GameLoop.elapsedTicks > 4500;
            }
        }, 15000);
    }

    /** Ends the round with a code and skips its result with fire, once the result may be skipped. */
    public static void endRound(String digits) throws InterruptedException {
        code(digits);
        Thread.sleep(2200);
        press(SELECT);
    }

    /** Ends the battle's last round with a code and waits until the engine is gone. */
    public static void endBattle(String digits) throws InterruptedException {
        endRound(digits);
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.engine == null;
            }
        }, 5000);
    }

    /** Starts a battle on the arena the grid shows first. */
    public static void arenaBattle() throws Exception {
        open(ARENA);
        press(LEFT_SOFT);
        waitForBattle();
    }

    /** A key as the phone sends it; the loop reads one pending key every 100 ms. */
    public static void press(int key) throws InterruptedException {
        game.keyPressed(key);
        game.keyReleased(key);
        Thread.sleep(250);
    }

    /** '#' and the digits of a code. */
    public static void code(String digits) throws InterruptedException {
        press('#');
        for (int i = 0; i < digits.length(); i++) {
            press(digits.charAt(i));
        }
    }

    /** The text a widget shows, in the current language. */
    public static String label(Widget widget) {
        if (widget.data instanceof String) {
            return (String) widget.data;
        }
        return GameCanvas.texts[widget.indices[widget.indices.length > 1 ? widget.index : 0]];
    }

    public static String selected() {
        return label(game.currentScreen.selectedItem);
    }

    /** The soft key labels a panel shows: left, right. */
    public static String[] softLabels(Panel panel) throws Exception {
        return new String[] {(String) field(Panel.class, "okLabel").get(panel), (String) field(Panel.class, "backLabel").get(panel)};
    }

    public static Field field(Class type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
