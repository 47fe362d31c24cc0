import javax.microedition.lcdui.Canvas;

/**
 * Base game loop: frame timing, held-key state, a pending key slot and
 * per-frame hooks for subclasses.
 */
public class GameLoop
{
    /** elapsed game time in ms; pushed to Renderer.currentTime each frame. */
    public static int elapsedTicks;

    /** number of scene updates since start(). */
    public static int updateCount;

    /**
     * Raw frame delta in ms, clamped to 0..125.
     */
    public static int frameDelta;

    private int savedTicks;

    private int lastTime;

    /**
     * Bitmask of held keys, indexed by keyToIndex().
     */
    public static int keyMask;
    public static boolean paused;

    public static float deltaSeconds;
    public static int keyIndex;
    public static int pendingKey;

    /** sets the key's bit in keyMask and remembers its index. */
    public void pressKey(int keyCode) {
        keyIndex = keyToIndex(keyCode);
        keyMask |= (1 << keyIndex);
    }

    public final void releaseKey(int keyCode) {
        keyMask &= ~(1 << keyToIndex(keyCode));
    }

    /**
     * Maps a digit key code or, failing that, its game action to a bit
     * index in keyMask; 0 when unmapped.
     */
    private int keyToIndex(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM4: return 2;
            case Canvas.KEY_NUM6: return 3;
            case Canvas.KEY_NUM5: return 1;
            case Canvas.KEY_NUM8: return 5;
            case Canvas.KEY_NUM2: return 4;
            default: {
                switch (GameCanvas.mapKeyCode(keyCode)) {
                    case 9: return 2;
                    case 10: return 3;
                    case 3: return 1;
                    case 8: return 5;
                    case 7: return 4;
                    default: return 0;
                }
            }
        }
    }

    private static int now() {
        return (int) System.currentTimeMillis();
    }

    /** enter pause: clear input, freeze clock. */
    public final void pause()
    {
        paused = true;
        keyMask = 0;
        savedTicks = elapsedTicks;
    }

    /** resume: clear input, rebase clock to the saved game time. */
    public void resume()
    {
        keyMask = 0;
        elapsedTicks = savedTicks;
        lastTime = now();
        paused = false;
    }

    /** Repaints, then sleeps off the rest of a 50 ms frame; returns whether a pending key is set. */
    public final boolean throttleFrame() {
        try {
            GameCanvas.instance.repaint();
            GameCanvas.instance.serviceRepaints();
            int remain = 50 - frameDelta;
            if (remain > 0) {
                Thread.sleep(Math.min(50, remain));
            } else {
                Thread.yield();
            }
        } catch (Exception e) {}
        if (pendingKey != 0) {
            return true;
        }
        return false;
    }

    private void updateTiming() {
        int now = now();
        int delta = now - lastTime;
        lastTime = now;
        frameDelta = MathUtil.clamp(delta, 0, 125);
        elapsedTicks += frameDelta;
        deltaSeconds = 0.001F * frameDelta;
        Renderer.currentTime = elapsedTicks;
    }

    /** one frame: timing and scene update, then (if still not paused) the per-frame hooks. */
    public final synchronized void tick()
    {
        if (!paused) {
            updateTiming();
            updateScene();
            if (!paused) {
                updateState();
                beforeUpdate();
                afterUpdate();
            }
        }
    }

    /**
     * Per-frame hook, called after updateState().
     */
    public void beforeUpdate() {}

    /**
     * Per-frame hook, called first after the scene update.
     */
    public void updateState() {}

    /**
     * Per-frame hook, called last.
     */
    public void afterUpdate() {}

    /** arm the next single pending event. */
    public final void setPending(int keyCode) {
        pendingKey = keyCode;
    }

    /**
     * (re)initialize per-run state: the pending slot, the clock and the update
     * counter, then reset the renderer and its clip and viewport.
     */
    public void start()
    {
        pendingKey = 0;
        savedTicks = 0;
        lastTime = now();
        elapsedTicks = 0;
        updateCount = 0;

        Renderer engine = Renderer.instance;
        engine.updateNodes();
        engine.removeAllTasks();
        engine.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        engine.setViewport(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        Renderer.currentTime = elapsedTicks;
    }

    /** resets the renderer's nodes and tasks. */
    public final void refresh()
    {
        Renderer engine = Renderer.instance;
        engine.updateNodes();
        engine.removeAllTasks();
    }

    /** advances the renderer one step and counts the update. */
    public void updateScene()
    {
        Renderer.instance.runUpdates();
        updateCount++;
    }

}
