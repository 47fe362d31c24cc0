/*
 * Runs a full-screen MIDP canvas on its own thread as a state machine. It shows a logo, then a
 * splash with a progress bar, while it loads layout, font, saved options, languages and texts, and
 * after that it switches between menu panels and a game engine until stopped. Key events arrive on
 * the UI thread and either go into a single pending slot for the loop or pass straight to the
 * engine, depending on whether the engine is showing. paint chooses what to draw from screenState,
 * which the loading steps and setScreen move along, while options and scores persist as
 * single-record RMS stores that subclasses extend through overridable hooks.
 */
import com.telrivia.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Subclasses supply the start and language screens; the constructor stores the live canvas in
 * instance so that static helpers such as pumpLoading can reach it.
 */
public abstract class GameCanvas extends FullCn implements Runnable {

    public static GameCanvas instance = null;
    /**
     * Main loop state: 0 starts, 1 loads, 2 runs menu panels, 3 runs the engine, and 4 ends the
     * loop so that run destroys the MIDlet.
     */
    public int state = 0;
    /**
     * Selects what paint draws: 0 before the logo is loaded, 2 the logo, 3 the splash with
     * progress, 1 progress only, 4 the current panel, 5 the engine overlay.
     */
    public int screenState = 0;
    private static Thread thread;
    public static BattleScreen engine;
    public static int screenWidth;
    public static int screenHeight;
    private boolean hasLanguages;
    /**
     * langCount counts the languages whose text resource exists, which are compacted to the front
     * of languages; langIndex may already be set from saved options before loadLanguages runs.
     */
    public int langCount = -1;
    public int langIndex = -1;
    public static String[] languages;
    public static String[] texts;
    public static String portalUrl;
    /**
     * Holds the digits typed after '#', eight bits per digit, while codeLength counts them.
     */
    private int codeBuffer;
    private int codeLength;
    private boolean enteringCode;
    public Panel currentScreen;
    public Panel rootScreen;
    public Panel pauseMenu;
    /**
     * Lets text reloading in loadTexts and the painting of panels with style flag 0x80 run one at
     * a time.
     */
    private final Object lock = new Object();
    /**
     * Single-slot key queue that KEYPRESSED writes and the loop drains; a newer key overwrites one
     * that has not been read yet.
     */
    private int pendingKey;
    public int showTime;
    public boolean visible;
    public boolean hidden;
    /**
     * Set when the canvas comes back from being hidden outside the engine, so that the next queued
     * key first plays sound 0.
     */
    private static boolean transitionPending;
    /**
     * Start time of the current logo or splash phase, which advanceLoading measures against its
     * 2000 ms limits.
     */
    private static int stateStartTime;
    /**
     * Counts advanceLoading calls and drives how far the progress bar is filled.
     */
    private static int frameCounter;
    private Image logoImage;
    private Image tileImage;
    private Image splashImage;
    /**
     * Colour stops for the progress frame and fill, which lerpColor blends as progress goes from 0
     * to 1.
     */
    private static final int[] lowColors = {0x7f0000, 0x7f7f00, 0x007f00};
    private static final int[] highColors = {0xff0000, 0xffff00, 0x00ff00};

    public GameCanvas() {
        instance = this;
    }

    /**
     * Truncates to int; differences between two readings stay correct across wrap-around as long
     * as the interval is shorter than about 24 days.
     */
    public static final int timeMillis() {
        return (int) System.currentTimeMillis();
    }

    public final void startThread() {
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Setting state 4 lets the loop exit after its current pass, after which run destroys the
     * MIDlet.
     */
    public final void stop() {
        this.state = 4;
        SoundManager.stopAll();
    }

    /**
     * Releases waitResume, which polls this flag.
     */
    public final void showNotify() {
        this.visible = true;
        this.showTime = timeMillis();
    }

    /**
     * The loop's next waitResume call picks up hidden; the engine is paused here so that it does
     * not keep running while off screen.
     */
    public final void hideNotify() {
        this.hidden = true;
        this.visible = false;
        SoundManager.stopAll();
        if (engine != null) {
            engine.pause();
        }
    }

    /**
     * Returns true only after a hide. It clears hidden, marks transitionPending unless the engine
     * or the pause menu is showing, then polls every 100 ms until showNotify sets visible.
     */
    private boolean waitResume() {
        if (this.hidden) {
            this.hidden = false;
            if (this.screenState != 5 && this.currentScreen != this.pauseMenu) {
                transitionPending = true;
            }
            try {
                while (!this.visible) {
                    Thread.sleep(100L);
                }
            } catch (Exception unused) {
            }
            return true;
        }
        return false;
    }

    public final void KEYPRESSED(int keyCode) {
        // '#' starts entry of a digit code of up to four keys
        if (this.enteringCode) {
            // Each digit is shifted in eight bits at a time, so typing 1 then 2 leaves codeBuffer
            // at 0x0102 with codeLength 2. Entry ends once handleCheat accepts the code or after
            // the fourth digit, and a digit is never passed on as a normal key.
            if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                this.codeBuffer = (this.codeBuffer << 8) | (keyCode - KEY_NUM0);
                this.codeLength++;
                if (handleCheat(this.codeBuffer, this.codeLength) || this.codeLength == 4) {
                    this.enteringCode = false;
                }
                return;
            } else {
                // A non-digit cancels code entry and is then handled below as an ordinary key.
                this.enteringCode = false;
            }
        }
        if (keyCode == KEY_POUND) {
            this.codeLength = 0;
            this.codeBuffer = 0;
            this.enteringCode = true;
            return;
        }
        // Outside the engine every key goes to the loop's pending slot; inside it only the key
        // code stored at GMIDlet.keyCodes[11] does, which the engine state of the loop treats
        // as going back to the pause menu. All other keys go straight to the engine.
        if (this.screenState != 5 || keyCode == GMIDlet.keyCodes[11]) {
            this.pendingKey = keyCode;
        } else {
            engine.pressKey(keyCode);
        }
    }

    public final void KEYRELEASED(int keyCode) {
        // Only the engine reacts to key releases.
        if (this.screenState == 5) {
            engine.releaseKey(keyCode);
        }
    }

    /**
     * Any exception escaping the state machine ends the application, the same as a normal exit
     * through state 4.
     */
    public final void run() {
        try {
            runStateMachine();
        } catch (Exception unused) {
        }
        GMIDlet.instance.notifyDestroyed();
    }

    /**
     * Screen size and Panel.canvas are set before any loading so that the loading steps and panels
     * can use them.
     */
    private void runStateMachine() {
        if (GMIDlet.display.getCurrent() != this) {
            GMIDlet.display.setCurrent(this);
        }
        screenWidth = getWidth();
        screenHeight = getHeight();
        Panel.canvas = this;
        while (this.state != 4) {
            switch (this.state) {
                case 0:
                    this.state = 1;
                    break;
                // Each loading step is followed by advanceLoading, so the logo and splash timers
                // advance and repaint while resources load. loadSettings runs before loadLanguages, so
                // a saved language index is already in langIndex when languages are resolved.
                case 1:
                    advanceLoading();
                    loadLayout();
                    advanceLoading();
                    loadFont();
                    advanceLoading();
                    loadSettings();
                    advanceLoading();
                    this.hasLanguages = loadLanguages();
                    advanceLoading();
                    loadTexts();
                    advanceLoading();
                    onInit();
                    // Waits, repainting every 200 ms, until the splash has shown for its full time
                    // and advanceLoading reports that the intro is over.
                    while (!advanceLoading()) {
                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException unused) {
                        }
                        requestRepaint(false);
                    }
                    this.rootScreen = createStartScreen();
                    Panel screen = getRootScreen();
                    // The language screen is shown only when loadLanguages picked the language
                    // from the locale rather than from saved options, and more than one language
                    // has a text resource.
                    if (this.hasLanguages && this.langCount > 1) {
                        screen = createLanguageScreen(screen);
                    }
                    setScreen(screen);
                    this.state = 2;
                    // screenState 4 makes paint draw panels from now on.
                    this.screenState = 4;
                    this.pendingKey = 0;
                    // A hide and show that came while loading are over: waitResume must not wait
                    // for a show that already happened.
                    this.visible = false;
                    this.hidden = false;
                    break;
                case 2:
                    // Each pass takes the pending key, handles it on the current panel and
                    // repaints, and refreshFrame paces the loop at about ten passes per second.
                    while (this.state == 2) {
                        if (waitResume() && this.currentScreen != this.pauseMenu && !transitionPending) {
                            SoundManager.play(0);
                        }
                        int key = this.pendingKey;
                        this.pendingKey = 0;
                        if (key != 0) {
                            // The first key after a return from hiding plays sound 0 before it is
                            // handled, unless the pause menu is showing.
                            if (transitionPending) {
                                transitionPending = false;
                                if (this.currentScreen != this.pauseMenu) {
                                    SoundManager.play(0);
                                }
                            }
                            handleKey(this.currentScreen, key);
                        }
                        refreshFrame();
                    }
                    break;
                case 3:
                    // While the engine runs, the loop watches only for the back key, a resume
                    // after hiding, or the engine finishing. The first two return to the pause menu
                    // in state 2, and the last goes to the root screen through endBattle.
                    while (true) {
                        if (this.state != 3) {
                            break;
                        } else {
                            int key = this.pendingKey;
                            this.pendingKey = 0;
                            boolean waited = waitResume();
                            boolean back = key == GMIDlet.keyCodes[11];
                            if (!waited && !back) {
                                if (engine.throttleFrame()) {
                                    endBattle();
                                }
                            } else {
                                // Only the back key pauses the engine and stops sound here; after
                                // a hide, hideNotify has already paused the engine.
                                if (back) {
                                    engine.pause();
                                }
                                this.state = 2;
                                this.pauseMenu.layout();
                                setScreen(this.pauseMenu);
                                if (back) {
                                    SoundManager.stopAll();
                                }
                                break;
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Repaints synchronously, then sleeps 100 ms.
     */
    public final void refreshFrame() {
        requestRepaint(true);
        try {
            Thread.sleep(100L);
        } catch (Exception unused) {
        }
    }

    /**
     * Steps the intro: 0 loads the logo and moves to 2, 2 swaps to the splash after 2000 ms, and 3
     * ends the intro after another 2000 ms and returns true. State 1 or any other state just
     * repaints and returns true, so later calls do no harm.
     */
    public final boolean advanceLoading() {
        frameCounter++;
        int elapsed = timeMillis() - stateStartTime;
        switch (this.screenState) {
            case 0:
                loadLogo();
                this.screenState = 2;
                requestRepaint(true);
                stateStartTime = timeMillis();
                return false;
            case 1:
            default:
                requestRepaint(true);
                return true;
            case 2:
                if (elapsed > 2000) {
                    releaseLogo();
                    loadSplash();
                    this.screenState = 3;
                    requestRepaint(true);
                    stateStartTime = timeMillis();
                }
                return false;
            case 3:
                requestRepaint(true);
                if (elapsed > 2000) {
                    this.screenState = 1;
                    releaseSplash();
                    return true;
                }
                return false;
        }
    }

    /**
     * Lets code outside this class advance the intro during long loading work, but only while the
     * loop is in the loading state.
     */
    public static final void pumpLoading() {
        if (instance != null && instance.state == 1) {
            instance.advanceLoading();
        }
    }

    /**
     * Any failure while reading the font resource is swallowed and loading carries on.
     */
    private void loadFont() {
        InputStream in = getClass().getResourceAsStream("/font");
        try {
            GMIDlet.loadFonts(new DataInputStream(in));
        } catch (Exception e) {
            try {
                in.close();
            } catch (Exception e2) {
            }
            return;
        } catch (Throwable th) {
            try {
                in.close();
            } catch (Exception e3) {
            }
            throw th;
        }
        try {
            in.close();
        } catch (Exception e4) {
        }
    }

    /**
     * Keeps only the listed languages whose text resource exists, then reads key/value string
     * pairs until the stream ends, so the normal result is reached through the end-of-stream
     * exception in the catch block. Returns false when there is no list or when langIndex already
     * names a kept language, and true after choosing one from the locale.
     */
    private boolean loadLanguages() {
        InputStream in = getClass().getResourceAsStream("/lang");
        if (in == null) {
            this.langCount = 0;
            languages = null;
            return false;
        }
        try {
            DataInputStream dis = new DataInputStream(in);
            languages = GMIDlet.readStrings(dis);
            this.langCount = 0;
            for (int i = 0;i < languages.length;i = i + 1) {
                InputStream textStream = getClass().getResourceAsStream("/text__" + languages[i] + ".txt");
                if (textStream == null) {
                    languages[i] = null;
                } else {
                    textStream.close();
                    // Compacts the surviving codes to the front; entries at or beyond langCount
                    // are not used.
                    languages[this.langCount++] = languages[i];
                }
            }
            // key/value pairs are read until the end of the stream
            while (true) {
                String key = dis.readUTF();
                String value = dis.readUTF();
                if ("portalURL".equals(key)) {
                    portalUrl = value;
                }
            }
        } catch (Exception e) {
            try {
                in.close();
            } catch (Exception e2) {
            }
            if (this.langIndex >= 0 && this.langIndex < this.langCount) {
                return false;
            }
            String systemLocale;
            if ((systemLocale = System.getProperty("microedition.locale")) == null) {
                this.langIndex = 0;
            } else {
                this.langIndex = 0;
                // Picks the first kept language that the locale starts with, so a locale of
                // "de-DE" matches a code "de"; when nothing matches it falls back to index 0.
                while (this.langIndex < this.langCount && !systemLocale.startsWith(languages[this.langIndex])) {
                    this.langIndex++;
                }
                if (this.langIndex >= this.langCount) {
                    this.langIndex = 0;
                }
            }
            return true;
        } catch (Throwable th) {
            try {
                in.close();
            } catch (Exception e3) {
            }
            throw th;
        }
    }

    /**
     * Reads a short, fills GMIDlet.keyCodes to its full length and skips a byte. It then
     * reads two counts for GMIDlet.initImages, as many images as the first count, the sound data
     * and the subclass's readLevelData, in that fixed order; any failure stops reading without an
     * error.
     */
    private void loadLayout() {
        InputStream in = getClass().getResourceAsStream("/l");
        try {
            DataInputStream dis = new DataInputStream(in);
            dis.readShort();
            dis.readFully(GMIDlet.keyCodes);
            advanceLoading();
            dis.readByte();
            byte imageCount = dis.readByte();
            byte fontCount = dis.readByte();
            GMIDlet.initImages(imageCount, fontCount, 0);
            advanceLoading();
            for (int i = 0;i < imageCount;i = i + 1) {
                GMIDlet.readImage(dis, i);
                advanceLoading();
            }
            SoundManager.load(dis);
            readLevelData(dis);
        } catch (Exception e) {
            try {
                in.close();
            } catch (Exception e2) {
            }
            return;
        } catch (Throwable th) {
            try {
                in.close();
            } catch (Exception e3) {
            }
            throw th;
        }
        try {
            in.close();
        } catch (Exception e4) {
        }
    }

    /**
     * Hook for subclasses to read extra data that follows the sound data in the layout resource.
     */
    public void readLevelData(DataInputStream dis) throws Exception {
    }

    /**
     * Called once after all resources are loaded and before the intro wait ends.
     */
    public void onInit() {
    }

    /**
     * Creates and starts a fresh engine; setScreen(null) then switches paint to the engine overlay
     * and resumes the engine.
     */
    public final void startGame() {
        SoundManager.stopAll();
        engine = createBattle();
        engine.start();
        this.state = 3;
        setScreen(null);
    }

    public BattleScreen createBattle() {
        return new BattleScreen();
    }

    /**
     * The loop also calls this on its own when the engine reports it has finished; engine must be
     * non-null here.
     */
    public void endBattle() {
        SoundManager.stopAll();
        this.state = 2;
        setScreen(this.rootScreen);
        // Paint and the key handlers reach the engine until setScreen leaves engine mode, so it
        // is released only then.
        engine.refresh();
        engine = null;
    }

    /**
     * Hands control back to the existing engine without creating a new one; setScreen(null)
     * resumes it, so engine must already be set.
     */
    public final void resumeBattle() {
        setScreen(null);
        this.state = 3;
    }

    /**
     * Resets any translation left by earlier drawing so that every frame starts at the canvas
     * origin.
     */
    public final void paint(Graphics g) {
        GMIDlet.graphics = g;
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        switch (this.screenState) {
            case 1:
                drawProgress();
                break;
            case 2:
                // During the intro the size is re-read every frame so the centred images follow
                // any change in canvas size.
                screenWidth = getWidth();
            screenHeight = getHeight();
            drawLogo();
            break;
            case 3:
                screenWidth = getWidth();
            screenHeight = getHeight();
            drawSplash();
            drawProgress();
            break;
            case 4:
                paintScreen(this.currentScreen);
                break;
            case 5:
                engine.tick();
                break;
        }
    }

    /**
     * Reads two images one after the other from one resource: the centred logo and the strip tiled
     * along the top and bottom edges.
     */
    private void loadLogo() {
        InputStream in = getClass().getResourceAsStream("/lm");
        try {
            DataInputStream dis = new DataInputStream(in);
            this.logoImage = GMIDlet.readImage(dis, -1);
            this.tileImage = GMIDlet.readImage(dis, -1);
        } catch (Exception e) {
            try {
                in.close();
            } catch (Exception e2) {
            }
            return;
        } catch (Throwable th) {
            try {
                in.close();
            } catch (Exception e3) {
            }
            throw th;
        }
        try {
            in.close();
        } catch (Exception e4) {
        }
    }

    private void releaseLogo() {
        this.logoImage = null;
        this.tileImage = null;
    }

    /**
     * Draws on white with the logo centred (anchor 3 is HCENTER|VCENTER) and repeats the tile
     * image from x 0 across the top and bottom edges until the width is covered.
     */
    private void drawLogo() {
        if (this.logoImage == null) {
            return;
        }
        Graphics g;
        (g = GMIDlet.graphics).setColor(0xffffff);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        GMIDlet.drawImage(this.logoImage, screenWidth / 2, screenHeight / 2, 3);
        int tw = this.tileImage.getWidth();
        int th = this.tileImage.getHeight();
        int x = 0;
        while (x < screenWidth) {
            g.drawImage(this.tileImage, x, 0, 0);
            x += tw;
        }
        int by = screenHeight - th;
        x = 0;
        while (x < screenWidth) {
            g.drawImage(this.tileImage, x, by, 0);
            x += tw;
        }
    }

    private void drawSplash() {
        if (this.splashImage == null) {
            return;
        }
        Graphics g = GMIDlet.graphics;
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(this.splashImage, screenWidth / 2, screenHeight / 2, 3);
    }

    private void loadSplash() {
        this.splashImage = loadImage("/br");
    }

    private void releaseSplash() {
        this.splashImage = null;
    }

    /**
     * Progress comes from frameCounter: below 10 calls the bar is empty and from 60 on it is full,
     * so 35 calls give (35 - 10) / 50 = 0.5. The fill then covers half of the bar, which is 60% of
     * the screen width and sits 10 px above the bottom.
     */
    private void drawProgress() {
        Graphics g;
        (g = GMIDlet.graphics).setClip(0, 0, screenWidth, screenHeight);
        int cx = screenWidth / 2;
        int cy = screenHeight - 10;
        int barWidth = screenWidth * 60 / 100;
        int frames = Math.max(10, Math.min(60, frameCounter)) - 10;
        float progress = frames / 50.0F;
        int left = cx - barWidth / 2;
        g.setColor(lerpColor(lowColors, progress));
        g.drawRect(left - 1, cy - 1, barWidth + 2, 2);
        g.setColor(lerpColor(highColors, progress));
        g.drawLine(left, cy, left + (int)(barWidth * progress) - 1, cy);
    }

    // interpolates per channel between neighbouring colour stops
    private static int lerpColor(int[] stops, float t) {
        // t is spread over the gaps between stops: with three stops and t 0.75, pos is 1.5, so
        // stops 1 and 2 are mixed half and half, while t 1.0 gives pos 2 and both indices clamp to
        // the last stop. Each 8-bit channel is blended on its own and put back in the same bit
        // position.
        int last = stops.length - 1;
        float pos = t * last;
        int i0 = Math.min(last, (int) pos);
        int i1 = Math.min(last, i0 + 1);
        int c0 = stops[i0];
        int c1 = stops[i1];
        float frac = pos - i0;
        int r = (int) MathUtil.lerp(c0 & 0xff, c1 & 0xff, frac);
        int gg = (int) MathUtil.lerp((c0 >> 8) & 0xff, (c1 >> 8) & 0xff, frac);
        int bb = (int) MathUtil.lerp((c0 >> 16) & 0xff, (c1 >> 16) & 0xff, frac);
        return r | (gg << 8) | (bb << 16);
    }

    /**
     * Returns null when the resource cannot be decoded.
     */
    public static final Image loadImage(String name) {
        InputStream in = GameCanvas.class.getResourceAsStream(name);
        return readImage(in);
    }

    /**
     * Closes the stream on every path; the 50 ms sleep after decoding gives other threads time to
     * run.
     */
    public static final Image readImage(InputStream in) {
        Image result;
        try {
            result = Image.createImage(in);
            try {
                Thread.sleep(50L);
            } catch (InterruptedException unused) {
            }
        } catch (Exception e) {
            try {
                in.close();
            } catch (Exception e2) {
            }
            return null;
        } catch (Throwable th) {
            try {
                in.close();
            } catch (Exception e3) {
            }
            throw th;
        }
        try {
            in.close();
        } catch (Exception e) {
        }
        return result;
    }

    public static final void drawTiledImage(int x, int y, int w, int h, Image img) {
        drawTiledImageRegion(x, y, x, y, w, h, img, 0, 0, img.getWidth(), img.getHeight());
    }

    /**
     * Tiles the source region (sx, sy, sw, sh) from (dx, dy) in steps of its own size until the
     * right and bottom edges of the clip rectangle are passed. The clip cuts off partial tiles and
     * anchor 20 is TOP|LEFT; sw and sh must be positive or the loops never advance.
     */
    public static final void drawTiledImageRegion(int dx, int dy, int cx, int cy, int cw, int ch, Image img, int sx, int sy, int sw, int sh) {
        Graphics g;
        (g = GMIDlet.graphics).setClip(cx, cy, cw, ch);
        int ex = cx + cw;
        int ey = cy + ch;
        for (int y = dy; y < ey; y += sh) {
            for (int x = dx; x < ex; x += sw) {
                g.drawRegion(img, sx, sy, sw, sh, 0, x, y, 20);
            }
        }
    }

    /**
     * Setting the same panel again does nothing. Otherwise this asks the panel render thread to
     * stop by clearing Panel.renderThread, then waits in 10 ms steps until Panel.threadRunning
     * drops, before the leave and enter hooks run.
     */
    public final void setScreen(Panel panel) {
        if (this.currentScreen == panel) {
            return;
        }
        Panel.renderThread = null;
        try {
            while (Panel.threadRunning) {
                Thread.sleep(10L);
            }
        } catch (Exception e) {
        }
        Panel prev = this.currentScreen;
        this.currentScreen = null;
        if (prev != null) {
            onScreenLeave(prev);
        }
        // A non-null panel leaves engine mode for panel painting and has its labels refreshed, and
        // the root screen also plays sound 0.
        if (panel != null) {
            onScreenEnter(panel);
            this.currentScreen = panel;
            if (this.screenState == 5) {
                this.screenState = 4;
            }
            this.currentScreen.updateLabels();
            if (panel == this.rootScreen) {
                SoundManager.play(0);
                return;
            }
        } else {
            // A null panel means the engine takes over: paint shows its overlay and any pending
            // resume sound is dropped.
            this.currentScreen = null;
            this.screenState = 5;
            transitionPending = false;
            engine.resume();
        }
    }

    public void onScreenLeave(Panel panel) {
    }

    public void onScreenEnter(Panel panel) {
    }

    /**
     * Builds a three-page text screen from the fourth to the sixth text groups.
     */
    public final Panel createInfoScreen(Panel parent) {
        return loadTextScreen(3, 3, parent);
    }

    /**
     * Shows the seventh text group followed by a line made of texts[15], ": " and the
     * MIDlet-Version property.
     */
    public final Panel createAboutScreen(Panel parent) {
        Panel panel = loadTextScreen(6, 1, parent);
        panel.appendItem(2, new StringBuffer().append(texts[15]).append(": ").append(GMIDlet.instance.getAppProperty("MIDlet-Version")).toString());
        return panel;
    }

    /**
     * The text resource is a series of groups, each a short count followed by that many UTF
     * strings; the first skipGroups groups are read past, and the next groupCount groups become
     * items. The panel is 20 px narrower than the screen with anchorX 10, and on a read failure it
     * keeps whatever items were already added.
     */
    public final Panel loadTextScreen(int skipGroups, int groupCount, Panel parent) {
        String textFile = "/text.txt";
        if (languages != null) {
            textFile = "/text__" + languages[this.langIndex] + ".txt";
        }
        InputStream in = getClass().getResourceAsStream(textFile);
        Panel panel = new Panel(screenWidth - 20, screenHeight, -1, -1);
        panel.backAction = new Widget(3, 5, parent);
        panel.styleFlags = 0x218;
        panel.anchor = 20;
        panel.anchorX = 10;
        try {
            DataInputStream dis = new DataInputStream(in);
            for (int g = 0;g < skipGroups;g = g + 1) {
                short nn = dis.readShort();
                for (short i = 0;i < nn;i = (short)(i + 1)) {
                    dis.readUTF();
                }
            }
            if (groupCount == 1) {
                for (short n = dis.readShort(); n-- > 0;) {
                    addTextItem(panel, dis.readUTF());
                }
            } else {
                // each group becomes a page that can be flipped left/right
                Vector[] pages = new Vector[groupCount];
                // Each page collects its items in the panel's current vector, which is then stored
                // and replaced with a fresh one for the next page; the panel starts on page 0 with
                // only the right arrow shown.
                for (int g = 0;g < groupCount;g = g + 1) {
                    short n = dis.readShort();
                    while (n-- > 0) {
                        addTextItem(panel, dis.readUTF());
                    }
                    pages[g] = panel.items;
                    if (g + 1 < groupCount) {
                        panel.items = new Vector();
                    }
                }
                panel.itemLists = pages;
                panel.columnCount = 0;
                panel.hasLeftArrow = false;
                panel.hasRightArrow = true;
                panel.items = pages[0];
            }
        } catch (Exception e) {
        } finally {
            try {
                if(in!=null)in.close();
            } catch (Exception e) {
            }
        }
        panel.layout();
        return panel;
    }

    // lines starting with "@I" followed by one or two digits show an icon, optionally with text
    public final void addTextItem(Panel panel, String text) {
        Widget item;
        // Plain lines become text items. For "@I" lines one digit is read, then a space is skipped
        // or a second digit extends the index: "@I3 Go" gives icon 3 with the text Go, "@I12Go"
        // gives icon 12 with Go, and "@I3" gives the icon alone. A non-digit after "@I" adds
        // nothing.
        if (!text.startsWith("@I")) {
            panel.appendItem(2, text);
            return;
        }
        int charIndex = 2;
        int length = text.length();
        if (2 >= length) {
            return;
        }
        int imageIndex;
        if ((imageIndex = text.charAt(charIndex) - '0') < 0 || imageIndex > 9) {
            return;
        }
        charIndex++;
        if (charIndex < length) {
            char ch;
            if ((ch = text.charAt(charIndex)) == ' ') {
                charIndex++;
            } else if (ch >= '0' && ch <= '9') {
                imageIndex = imageIndex * 10 + (ch - '0');
                charIndex++;
            }
        }
        if (charIndex < length) {
            String rest = text.substring(charIndex);
            item = panel.appendItem(9, new Widget[]{(createIcon(panel, imageIndex)), (new Widget(1, -1, rest))});
        } else {
            item = createIcon(panel, imageIndex);
            panel.addItem(item);
        }
        // Icon lines are never focusable, with or without text.
        item.focusable = false;
    }

    public final Widget createIcon(Panel panel, int imageIndex) {
        // The image index is stored as the fourth byte of the widget's byte array, so two-digit
        // indexes up to 99 fit.
        return  new Widget(4, -1, (new byte[] {9, 5, 2, (byte) imageIndex, 0}));
    }

    /**
     * Lays a panel out once, on the first paint while its fixedHeight is negative. The top offset
     * grows by the header height from paintBackground, or is set to 10 for panels with flag 0x10
     * but not flag 1, and the height fills the rest of the screen.
     */
    public void paintScreen(Panel panel) {
        if (panel == null) {
            return;
        }
        Graphics g = GMIDlet.graphics;
        int headerY = paintBackground(panel, false);
        if ((panel.styleFlags & 0x10) != 0) {
            if (panel.fixedHeight < 0) {
                if ((panel.styleFlags & 1) != 0) {
                    panel.offsetY += headerY;
                } else {
                    panel.offsetY = 10;
                }
                panel.fixedHeight = screenHeight - panel.offsetY;
                panel.layout();
            }
            // Panels with flag 0x80 paint under the same lock that loadTexts holds, so their texts
            // are not replaced in the middle of painting.
            if ((panel.styleFlags & 0x80) != 0) {
                synchronized (this.lock) {
                    panel.paint(g);
                }
            } else {
                panel.paint(g);
            }
        } else {
            if (panel.fixedHeight < 0) {
                panel.offsetY = panel.offsetY + headerY;
                panel.fixedHeight = screenHeight - panel.offsetY;
                panel.layout();
            }
            if ((panel.styleFlags & 0x80) != 0) {
                synchronized (this.lock) {
                    panel.paint(g);
                }
            } else {
                panel.paint(g);
            }
        }
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    /**
     * The default background is a solid fill with no header, so it returns 0 as the header height;
     * subclasses may return the height of the header they draw.
     */
    public int paintBackground(Panel panel, boolean calc) {
        GMIDlet.graphics.setColor(32197);
        GMIDlet.graphics.fillRect(0, 0, screenWidth, screenHeight);
        return 0;
    }

    /**
     * Deletes the settings store, the progress store, or both.
     */
    public final void clearRecords(boolean settings, boolean progress) {
        if (settings) {
            deleteRecord("Tron3D_op");
        }
        if (progress) {
            deleteRecord("Tron3D_le");
        }
    }

    private void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Reads record 1 without creating the store. Any failure, including a missing store, deletes
     * the store and returns null, so a damaged store is not read again.
     */
    private byte[] readRecord(String name) {
        byte[] data = null;
        RecordStore rs = null;
        int corrupt = 0;
        try {
            data = (rs = RecordStore.openRecordStore(name, false)).getRecord(1);
        } catch (Exception e) {
            data = null;
            corrupt = 1;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
            if (corrupt != 0) {
                try {
                    RecordStore.deleteRecordStore(name);
                    data = null;
                } catch (RecordStoreException e) {
                }
            }
        }
        return data;
    }

    /**
     * The first write adds record 1 to an empty store and later writes overwrite it. If anything
     * fails, including the size read that follows, the store is deleted rather than left half
     * written.
     */
    private void writeRecord(String name, byte[] data) {
        RecordStore rs = null;
        int error = 0;
        try {
            if ((rs = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.getRecordSize(1);
        } catch (Exception e) {
            error = 1;
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
                if (error != 0) {
                    RecordStore.deleteRecordStore(name);
                }
            } catch (RecordStoreException e) {
            }
        }
    }

    /**
     * Runs during loading before languages are resolved; a record that cannot be parsed is
     * deleted.
     */
    public final void loadSettings() {
        byte[] data;
        if ((data = readRecord("Tron3D_op")) != null) {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            try {
                readSettings(dis);
            } catch (Exception e2) {
                deleteRecord("Tron3D_op");
            }
        }
    }

    /**
     * Write errors are swallowed; the buffer grows past its starting 150 bytes when needed.
     */
    public final void saveSettings() {
        ByteArrayOutputStream buf = new ByteArrayOutputStream(150);
        DataOutputStream dos = new DataOutputStream(buf);
        try {
            writeSettings(dos);
            writeRecord("Tron3D_op", buf.toByteArray());
        } catch (Exception e) {
        }
    }

    /**
     * The base format is two bytes, flagMask then langIndex; overrides must read in the same order
     * that writeSettings writes.
     */
    public void readSettings(DataInputStream dis) throws Exception {
        GMIDlet.flagMask = dis.readByte();
        this.langIndex = dis.readByte();
    }

    public void writeSettings(DataOutputStream dos) throws Exception {
        dos.writeByte(GMIDlet.flagMask);
        dos.writeByte(this.langIndex);
    }

    /**
     * Unlike settings, unreadable progress is ignored and the record is kept.
     */
    public final void loadProgress() {
        byte[] data;
        if ((data = readRecord("Tron3D_le")) != null) {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            try {
                readProgress(dis);
            } catch (Exception e2) {
            }
        }
    }

    public final void saveProgress() {
        ByteArrayOutputStream buf = new ByteArrayOutputStream(150);
        DataOutputStream dos = new DataOutputStream(buf);
        try {
            writeProgress(dos);
            writeRecord("Tron3D_le", buf.toByteArray());
        } catch (Exception e) {
        }
    }

    public void readProgress(DataInputStream dis) throws Exception {
    }

    public void writeProgress(DataOutputStream dos) throws Exception {
    }

    /**
     * Reads the chosen language's texts under the panel paint lock, then refreshes the current
     * panel's labels so that a language change shows at once; a failed read is ignored.
     */
    public final void loadTexts() {
        String textFile = "/text.txt";
        if (languages != null) {
            textFile = "/text__" + languages[this.langIndex] + ".txt";
        }
        InputStream in = getClass().getResourceAsStream(textFile);
        try {
            synchronized (this.lock) {
                readTexts(new DataInputStream(in));
            }
        } catch (Exception e) {
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
        Panel panel;
        if ((panel = this.currentScreen) != null) {
            panel.updateLabels();
        }
    }

    public void readTexts(DataInputStream dis) throws Exception {
        // texts is cleared first, so a failed read leaves it null instead of holding the previous
        // texts.
        texts = null;
        texts = GMIDlet.readStrings(dis);
    }

    /**
     * With synchronous true this blocks until the pending paint has run.
     */
    public final void requestRepaint(boolean synchronous) {
        repaint();
        if (synchronous) {
            serviceRepaints();
        }
    }

    /**
     * Paged panels turn forward on the key code at GMIDlet.keyCodes[10] or on 6, and back on
     * keyCodes[9] or on 4. With three pages, two forward turns go from page 0 to page 2 and
     * clear the right arrow, after which further forward keys only lay the panel out again; other
     * keys go to the panel.
     */
    public void handleKey(Panel panel, int key) {
        if (panel == null) {
            return;
        }
        if (panel.itemLists == null) {
            panel.handleKey(key);
            return;
        }
        if (key == GMIDlet.keyCodes[10] || key == GMIDlet.keyCodes[9] ||
            key == KEY_NUM4 || key == KEY_NUM6) {
            if (key == GMIDlet.keyCodes[10] || key == KEY_NUM6) {
                if (panel.hasRightArrow) {
                    panel.hasLeftArrow = true;
                    if (++panel.columnCount == panel.itemLists.length - 1) {
                        panel.hasRightArrow = false;
                    } else {
                        panel.hasRightArrow = true;
                    }
                }
            } else if (panel.hasLeftArrow) {
                panel.hasRightArrow = true;
                if (--panel.columnCount == 0) {
                    panel.hasLeftArrow = false;
                } else {
                    panel.hasLeftArrow = true;
                }
            }
            panel.items = panel.itemLists[panel.columnCount];
            panel.layout();
            return;
        }
        panel.handleKey(key);
    }

    /**
     * Maps the negative key codes -1 to -7 and the 0 key to small indexes; any other key gives -1.
     */
    public static final int mapKeyCode(int key) {
        switch (key) {
            case -7:
                return 1;
            case -6:
                return 0;
            case -5:
                return 3;
            case -4:
                return 10;
            case -3:
                return 9;
            case -2:
                return 8;
            case -1:
                return 7;
            case KEY_NUM0:
                return 14;
        }
        return -1;
    }

    /**
     * Number keys 5, 2, 4, 6 and 8 give actions 1, 4, 2, 3 and 5. Otherwise mapKeyCode indexes 3,
     * 7, 8, 9 and 10 give those same actions, so -5 acts like 5, and anything else gives 0.
     */
    public static final int mapKeyAction(int key) {
        switch (key) {
            case KEY_NUM5:
                return 1;
            case KEY_NUM2:
                return 4;
            case KEY_NUM4:
                return 2;
            case KEY_NUM6:
                return 3;
            case KEY_NUM8:
                return 5;
        }
        switch (mapKeyCode(key)) {
            case 3:
                return 1;
            case 7:
                return 4;
            case 8:
                return 5;
            case 9:
                return 2;
            case 10:
                return 3;
        }
        return 0;
    }

    /**
     * The default accepts every code, so code entry ends after the first digit unless a subclass
     * overrides this.
     */
    public boolean handleCheat(int code, int length) {
        return true;
    }

    public Panel getRootScreen() {
        return this.rootScreen;
    }

    /**
     * Called once at the end of loading to build the root screen.
     */
    public abstract Panel createStartScreen();

    /**
     * Wraps the given root screen; shown first only when a language has to be chosen.
     */
    public abstract Panel createLanguageScreen(Panel panel);

    public abstract void onAction(Widget widget, Panel panel);
}
