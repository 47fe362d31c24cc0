/*
 * Runs the game's menus and saved progress around battles. createStartScreen builds the panels and
 * buttons once, onAction routes every selection, and paintBackground/paintScreen draw each panel
 * with its own overlay. Progress lives in static fields: stage, coins, slot levels and counters.
 * readProgress/writeProgress serialize them in a fixed order, the slot screen edits them, and
 * endBattle updates them after a story battle. A story stage is reached through the loading panel,
 * which plays a Stage asset for its length and then either starts the game or shows returnPanel.
 * createBattle picks the level from gameMode, which is set just before startGame or
 * openLoadingStage.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainGameScreen extends GameCanvas {

  /**
   * Four label indices for the sound toggle's options; the toggle's index is what setSoundEnabled
   * hands to SoundManager.setSoundOption.
   */
  private int[] iconIds;

  /**
   * 0 is set by the shop's playArenaButton, 1 by the normal/hard buttons and 2 by nextStageButton;
   * createBattle and endBattle both switch on it.
   */
  public static int gameMode;
  public static int difficulty;
  /**
   * Story stage to play next; written as a single byte, and a value above maxStage marks the story
   * as finished.
   */
  public static int currentStage;
  /**
   * Value resetCounters copies into currentStage; onInit sets it to 0.
   */
  public static int savedStage;
  /**
   * Last story stage, 24 from onInit, so stages 0 to 24 are played before the ending.
   */
  public static int maxStage;
  public static int totalWins;
  /**
   * Counts story battles ending with pendingKey 2 or 3, including ones abandoned from the pause
   * menu.
   */
  public static int failCount;
  /**
   * Zero means no story battle has ended yet, which hides continueGameButton. endBattle then sets
   * it to 1 and adds whole seconds, and the stats screen shows it through formatTime.
   */
  public static int playCount;
  /**
   * These three totals are summed from the player tank's counters after each story battle.
   */
  public static int totalCharges;
  public static int totalStuns;
  public static int totalShots;

  /**
   * Draws the swinging highlight frame around the focused widget in drawRotatedFrame.
   */
  private Sprite clipRenderer;
  /**
   * Moves by swingSpeed each frame and reverses at -20 and 20, so it bounces between those bounds.
   */
  private float swingAngle;
  private float swingSpeed = 4.0f;

  /**
   * Tilted, scaled bone that the animated model part is rendered with behind menus.
   */
  private Bone scene;
  private ModelPart spriteSheet;
  /**
   * Animation position fed to spriteSheet.animate; advanced by 100 per frame and wrapped by
   * spriteFrameCount.
   */
  private int spriteOffset;
  private int spriteFrameCount;
  private Vector3 cameraPos = new Vector3(0.0f, -3.0f, 4.0f);
  private Vector3 lookTarget = new Vector3(0.0f, 0.0f, 4.0f);

  private static final float cameraFov = MathUtil.toRadians(90f);

  /**
   * Coin price to raise each of the four slots one level; also the refund when a level is removed.
   */
  private static final short[] upgradeCosts =
    {5, 1, 2, 2};

  /**
   * Sprite frame column in image 9 drawn for each slot row.
   */
  private static final byte[] rowTypes = 
    {4, 1, 2, 3};

  /**
   * drawSlotCell colours a bar with index 1 when filled and index 0 otherwise.
   */
  private static final int[] colorPalette = {0x545F62, 0xF5E4A7, 0xC05804};

  /**
   * Every change in this class keeps it between 0 and 99; it is saved as an unsigned short.
   */
  public static int coins = 0;

  /**
   * Upgrade level per slot, held between 0 and 5 by handleSlotKey and saved one byte each.
   */
  public static int[] slotLevels = new int[4];

  /**
   * Reused by formatTime for its fixed "hh:mm:ss" result, so each call overwrites it.
   */
  private char[] timeBuffer = new char[8];

  /**
   * Item names indexed by selectedShopItem (0 to 24); replaced whenever texts are reloaded.
   */
  public static String[] shopItemNames;

  /**
   * Scratch vector that drawModel3D rebuilds and normalizes every frame.
   */
  private static final Vector3 rotationAxis = new Vector3();
  private static final float rotationStep = MathUtil.toRadians(100.0f);
  /**
   * Table passed to Assets.resetStores; prepareSlots rewrites all ten entries before each call.
   */
  private static final int[] unlockFlags = new int[10];

  /**
   * resetCounters runs before loadProgress, so any value loadProgress restores replaces the
   * defaults instead of being wiped by them.
   */
  private void createClipRenderer() {
    clipRenderer = new Sprite();
    clipRenderer.buildAppearance();
    resetCounters();
    loadProgress();
  }

  // debug cheat codes
  public final boolean handleCheat(int key, int type) {
    // Only type 2 events are cheats. Any other type returns false, while any type 2 key returns
    // true even when no case matches.
    if (type != 2) return false;
    switch (key) {
      case 1285:
        clearRecords(true, true);
        break;
      case 1286:
        // State 3 is the battle state in these cases; outside it the key does nothing.
        if (state == 3) {
          Tank tank = BattleScreen.current.opponentTank;
          if (tank != null) {
            tank.die();
          }
        }
        break;
      case 1289:
        // In state 2 this jumps straight to the last story stage.
        if (state == 2)
          currentStage = maxStage;

        break;
      case 1287:
        if (state == 3) {
          // Lives are forced to one before the kill, unlike the earlier case, which kills without
          // touching lives.
          BattleScreen.current.opponentLives = 1;
          Tank tank = BattleScreen.current.opponentTank;
          if (tank != null) tank.die();

        }
        break;
      case 1288:
        if (state == 3) {
          BattleScreen.current.playerLives = 1;
          Tank tank = BattleScreen.current.playerTank;
          if (tank != null) tank.die();

        }
        break;
      case 1029:
        // Sets coins to the cap used everywhere else in this class.
        coins = 99;
        break;
    }
    return true;
  }

  /**
   * Some branches rewrite widget and fall through, so their order matters. Confirming a new game
   * becomes "continue", "new game" with playCount 0 becomes "continue", and "continue" at stage 0
   * becomes nextStageButton. On a fresh save, "new game" therefore goes straight to gameMode 2 and
   * the loading panel with cutscene 22.
   */
  public final void onAction(Widget widget, Panel panel) {
    if (widget == null) return;
    if (widget == platformLinkButton) {
      if (exitDialog == null)
        exitDialog = buildExitDialog();
      setScreen(exitDialog);
      return;
    }
    // Any exception from platformRequest is ignored, so the application is still destroyed
    // afterwards.
    if (panel == exitDialog && widget == exitDialog.okAction) {
      try {
        GMIDlet.instance.platformRequest(GameCanvas.portalUrl);
      } catch (Exception exception) {
      }
      GMIDlet.instance.destroyApp(true);
      return;
    }
    if (widget == shopButton) {
      setScreen(shopPanel);
      return;
    }
    if (widget == storyButton) {
      setScreen(stagePanel);
      return;
    }
    if (widget == statsButton) {
      fillStatsPanel();
      // endBattle sets this back action to resultDismissAction, so it is put back here whenever
      // stats are opened from the menu.
      statsPanel.backAction = statsReturnAction;
      setScreen(statsPanel);
      return;
    }
    if (widget == confirmNewGameButton) {
      // After the reset, playCount is 0, so the rebuilt stage panel has no continue entry; the
      // reset state is saved before play starts.
      resetCounters();
      rebuildStagePanel();
      saveProgress();
      widget = continueGameButton;
    }
    if (widget == newGameButton && playCount == 0)
      widget = continueGameButton;

    if (widget == continueGameButton) {
      // Past the first stage the slot-upgrade screen comes first; its okAction is nextStageButton.
      if (currentStage > 0) {
        setScreen(stageInfoPanel);
        return;
      }
      widget = nextStageButton;
    }
    if (widget == nextStageButton) {
      gameMode = 2;
      openLoadingStage();
      return;
    }
    if (widget == playArenaButton) {
      gameMode = 0;
      startGame();
      return;
    }
    if (widget == normalModeButton) {
      gameMode = 1;
      difficulty = 0;
      startGame();
      return;
    }
    if (widget == hardModeButton) {
      gameMode = 1;
      difficulty = 1;
      startGame();
      return;
    }
    if (widget == newGameButton) {
      setScreen(buildNewGamePanel(confirmNewGameButton, stagePanel));
      return;
    }
    if (widget == tutorialButton) {
      setScreen(tutorialPanel);
      return;
    }
    if (widget == resumeButton) {
      resumeBattle();
      return;
    }
    if (widget == helpButton) {
      setScreen(createInfoScreen(panel));
      return;
    }
    if (widget == aboutButton) {
      setScreen(createAboutScreen(panel));
      return;
    }
    if (widget == exitButton) {
      stop();
      return;
    }
    if (widget == endBattleButton) {
      setScreen(buildEndBattlePanel());
      return;
    }
    if (widget == confirmEndButton) {
      // Code 3 marks an abandoned battle: endBattle counts it as a failure and returns to the root
      // screen without stats.
      GameLoop.pendingKey = 3;
      endBattle();
      return;
    }
    if (widget == optionsButton) {
      setScreen(buildOptionsPanel());
      return;
    }
    if (widget == soundToggle) {
      setSoundEnabled(soundToggle.index);
      return;
    }
    if (widget == musicToggle) {
      GMIDlet.setFlags(4, musicToggle.index);
      return;
    }
    if (widget == languageSelector) {
      // loadTexts ends in readTexts, which drops exitDialog and refreshes the tutorial labels for
      // the new language.
      super.langIndex = (byte)languageSelector.index;
      loadTexts();
      return;
    }
    if (widget == timeLimitToggle) {
      GMIDlet.setFlags(16, timeLimitToggle.index);
      return;
    }
    if (widget == saveSettingsAction) {
      // Cleared so the old action object no longer matches later; languageSelector's offset is
      // undone because createLanguageScreen shifted it.
      saveSettingsAction = null;
      if (languageSelector != null)
        languageSelector.offsetY = 0;

      saveSettings();
      return;
    }
  }

  /**
   * Music track 0 starts only when sound goes from off to on while no battle engine exists, that
   * is, in the menus.
   */
  private void setSoundEnabled(int enabled) {
    boolean wasEnabled = SoundManager.enabled;
    SoundManager.setSoundOption(enabled);
    if (!wasEnabled && SoundManager.enabled && GameCanvas.engine == null)
      SoundManager.play(0);

  }

  private void openLoadingStage() {
    loadStage = cutsceneFor(currentStage);
    // A null returnPanel makes finishLoading call startGame once the cutscene ends.
    returnPanel = null;
    setScreen(loadingPanel);
  }

  /**
   * Stages 0, 1, 5, 10, 15, 20 and 25 each have their own asset (22 to 28); any other stage, for
   * example 7, gets 21.
   */
  private int cutsceneFor(int stage) {
    switch (stage) {
      case 0:
        return 22;
      case 1:
        return 23;
      case 5:
        return 24;
      case 10:
        return 25;
      case 15:
        return 26;
      case 20:
        return 27;
      case 25:
        return 28;
    }
    return 21;
  }

  private void resetCounters() {
    coins = 0;
    for (int slot = 0; slot < slotLevels.length; slot++)
      slotLevels[slot] = 0;

    // The stage goes back to savedStage, not to a literal zero, and all counters and slots are
    // cleared.
    currentStage = savedStage;
    playCount = 0;
    totalWins = 0;
    failCount = 0;
    totalCharges = 0;
    totalStuns = 0;
    totalShots = 0;
  }

  private void refreshLabels() {
    // The mode buttons exist only after createStartScreen, which also builds tutorialPanel.
    if (tutorialPanel == null) return;
    normalModeButton.data = menuLabels[18];
    hardModeButton.data = menuLabels[19];
  }

  /**
   * Slot row highlighted on the upgrade screen, clamped to 0..3.
   */
  private int selectedSlot = 0;

  private void rebuildStagePanel() {
    stagePanel.items.removeAllElements();
    // Continue is offered only once a story battle has ended and the story is not yet past
    // maxStage.
    if (playCount != 0 && currentStage <= maxStage)
      stagePanel.addItem(continueGameButton);


    stagePanel.addItem(newGameButton);
    stagePanel.addItem(statsButton);
    stagePanel.layout();
  }

  public final Panel getMainPanel() { return super.rootScreen;
  }
  private Widget shopButton;
  private Widget tutorialButton;
  private Widget storyButton;
  private Widget exitButton;
  private Widget aboutButton;
  private Widget helpButton;
  private Panel tutorialPanel;
  private Widget normalModeButton;
  private Widget hardModeButton;
  private Panel stagePanel;
  private Widget newGameButton;
  private Widget nextStageButton;
  private Widget confirmNewGameButton;
  private Widget continueGameButton;
  private Widget statsButton;
  private Widget endBattleButton;
  private Widget resumeButton;
  private Widget confirmEndButton;
  private Widget optionsButton;

  private Widget saveSettingsAction;

  private Widget soundToggle;
  private Widget musicToggle;
  private Widget languageSelector;
  private Widget timeLimitToggle;
  private Panel loadingPanel;
  private Panel statsPanel;
  private Panel stageInfoPanel;
  private Panel shopPanel;
  private Widget playArenaButton;
  private Widget statsReturnAction;
  private Widget resultDismissAction;
  private Widget platformLinkButton;
  private Panel exitDialog;

  public MainGameScreen() {
    iconIds = new int[] { 8, 21, 22, 23 };
  }
  public static String[] menuLabels;

  public final Panel createStartScreen() {
    createClipRenderer();

    // Panels built here are kept for the screen's lifetime; the options, end-battle, new-game and
    // language panels are built on demand, and the exit dialog is cached.
    Panel mainPanel = new Panel(GameCanvas.screenWidth - 0, GameCanvas.screenHeight, -1, -1);
    mainPanel.offsetY = 4;
    mainPanel.styleFlags = 64;

    aboutButton = new Widget(0, 2);
    helpButton = new Widget(0, 3);
    exitButton = new Widget(0, 1);
    optionsButton = new Widget(0, 18);
    shopButton = new Widget(0, 34);
    tutorialButton = new Widget(0, 35);
    storyButton = new Widget(0, 36);
    soundToggle = new Widget(0, iconIds, null);
    soundToggle.textIndex = 24;
    // The language selector exists only with more than one language, and buildOptionsPanel checks
    // the same condition before adding it.
    if (super.langCount > 1) {
      int[] languageLabels = new int[super.langCount];
      for (int i = 0; i < super.langCount; i++)
        languageLabels[i] = 20;

      languageSelector = new Widget(0, languageLabels, null);
      languageSelector.textIndex = 19;
    }
    timeLimitToggle = new Widget(0, new int[] { 27, 28 }, null);
    timeLimitToggle.textIndex = 26;
    resumeButton = new Widget(0, 14);
    endBattleButton = new Widget(0, 4);
    confirmEndButton = new Widget(0, 9, mainPanel);

    normalModeButton = new Widget(0, menuLabels[18]);
    hardModeButton = new Widget(0, menuLabels[19]);

    continueGameButton = new Widget(0, 37);
    statsButton = new Widget(0, 38);
    this.newGameButton = new Widget(0, 33);
    playArenaButton = new Widget(0, 32);
    // Both buttons share a label but are separate objects, so onAction tells the arena start from
    // the story start by identity.
    nextStageButton = new Widget(0, 32);

    mainPanel.addItem(shopButton);
    mainPanel.addItem(storyButton);
    mainPanel.addItem(tutorialButton);
    mainPanel.addItem(optionsButton);
    mainPanel.addItem(aboutButton);
    mainPanel.addItem(helpButton);
    // The link button is added only when a portal URL is configured.
    if (GameCanvas.portalUrl != null) {
      platformLinkButton = new Widget(0, 29);
      mainPanel.addItem(platformLinkButton);
    }
    mainPanel.addItem(exitButton);
    mainPanel.layout();
    mainPanel.listener = this;

    tutorialPanel = new Panel(GameCanvas.screenWidth - 0, GameCanvas.screenHeight, -1, -1);
    tutorialPanel.offsetY = 4;
    tutorialPanel.styleFlags = 64;
    tutorialPanel.addItem(normalModeButton);
    tutorialPanel.addItem(hardModeButton);
    tutorialPanel.backAction = new Widget(3, 6, mainPanel);
    tutorialPanel.layout();
    tutorialPanel.listener = this;

    stagePanel = new Panel(GameCanvas.screenWidth - 0, GameCanvas.screenHeight, -1, -1);
    stagePanel.offsetY = 4;
    stagePanel.styleFlags = 64;
    stagePanel.backAction = new Widget(3, 6, mainPanel);
    stagePanel.listener = this;
    // The stage panel's entries depend on progress already loaded by createClipRenderer above.
    rebuildStagePanel();

    super.pauseMenu = new Panel(GameCanvas.screenWidth - 0, GameCanvas.screenHeight, -1, -1);
    super.pauseMenu.offsetY = 4;
    super.pauseMenu.styleFlags = 64;
    super.pauseMenu.addItem(resumeButton);
    super.pauseMenu.addItem(optionsButton);
    super.pauseMenu.addItem(aboutButton);
    super.pauseMenu.addItem(endBattleButton);
    super.pauseMenu.layout();
    super.pauseMenu.listener = this;

    stageInfoPanel = new Panel(GameCanvas.screenWidth - 0, GameCanvas.screenHeight, -1, -1);
    stageInfoPanel.backAction = new Widget(3, 5, stagePanel);
    // Confirming the slot screen fires nextStageButton, which starts the current story stage.
    stageInfoPanel.okAction = nextStageButton;
    stageInfoPanel.listener = this;

    endingPanel = new Panel(GameCanvas.screenWidth - 0, GameCanvas.screenHeight, -1, -1);
    endingPanel.backAction = new Widget(3, 37, mainPanel);
    endingPanel.okAction = null;
    endingPanel.listener = this;

    shopPanel = new Panel(GameCanvas.screenWidth - 0, GameCanvas.screenHeight, -1, -1);
    shopPanel.backAction = new Widget(3, 5, mainPanel);
    // Confirming the shop fires playArenaButton, which starts mode 0 with the selected item.
    shopPanel.okAction = playArenaButton;
    shopPanel.listener = this;

    // The stats panel swaps between these two back actions: one for the menu and one after a story
    // battle.
    statsReturnAction = new Widget(3, 5, stagePanel);
    resultDismissAction = new Widget(3, 37, stagePanel);
    statsPanel = new Panel(GameCanvas.screenWidth - 20, GameCanvas.screenHeight, -1, -1);
    statsPanel.anchorX = 10;
    statsPanel.offsetY = 4;
    statsPanel.anchor = 20;
    statsPanel.styleFlags = 17;
    statsPanel.backAction = statsReturnAction;
    statsPanel.listener = this;

    confirmNewGameButton = new Widget(0, 9, shopPanel);

    // The loading panel has no ok or back action; handleKey sends its keys to handleLoadingKey.
    loadingPanel = new Panel(GameCanvas.screenWidth, GameCanvas.screenHeight, -1, -1);
    loadingPanel.listener = this;
    loadingPanel.backAction = null;
    loadingPanel.okAction = null;
    return mainPanel;
  }

  /**
   * Backing out fires saveSettingsAction through onAction, which saves settings and clears the
   * vertical offset set here.
   */
  public final Panel createLanguageScreen(Panel parent) {
    Panel panel = new Panel(GameCanvas.screenWidth - 0, GameCanvas.screenHeight, -1, -1);
    languageSelector.index = super.langIndex;
    languageSelector.offsetY = (GameCanvas.screenHeight - GMIDlet.getImageHeight(2)) / 3;
    panel.addItem(languageSelector);
    saveSettingsAction = new Widget(3, 0, parent);
    panel.backAction = saveSettingsAction;
    panel.layout();
    panel.listener = this;
    panel.styleFlags |= 0x80;
    return panel;
  }

  /**
   * Confirmation before leaving a battle; ok fires confirmEndButton and back returns to the pause
   * menu.
   */
  private Panel buildEndBattlePanel() {
    Panel panel = new Panel(GameCanvas.screenWidth - 0, GameCanvas.screenHeight, -1, -1);
    panel.anchorX = GameCanvas.screenWidth / 2;
    panel.offsetY = 4;
    panel.anchor = 17;
    panel.appendItem(2, GameCanvas.texts[11]);
    panel.okAction = confirmEndButton;
    panel.backAction = new Widget(3, 10, super.pauseMenu);
    panel.listener = this;
    panel.layout();
    return panel;
  }

  private Panel buildNewGamePanel(Widget action, Panel parent) {
    Panel panel = new Panel(GameCanvas.screenWidth - 0, GameCanvas.screenHeight, -1, -1);
    panel.anchorX = GameCanvas.screenWidth / 2;
    panel.offsetY = 4;
    panel.anchor = 17;
    panel.appendItem(2, GameCanvas.texts[45]);
    panel.okAction = action;
    panel.backAction = new Widget(3, 10, parent);
    panel.listener = this;
    panel.layout();
    return panel;
  }

  /**
   * Language and time-limit options are added only outside a battle (engine null); the back target
   * is the root screen or the pause menu to match.
   */
  private Panel buildOptionsPanel() {
    int width = GameCanvas.screenWidth - 0;

    Panel panel = new Panel(width, GameCanvas.screenHeight, -1, -1);
    panel.offsetY = 4;
    panel.styleFlags = 64;
    soundToggle.index = SoundManager.getSoundOption();
    panel.addItem(soundToggle);
    if (GameCanvas.engine == null && super.langCount > 1) {
      languageSelector.index = super.langIndex;
      panel.addItem(languageSelector);
      panel.styleFlags |= 0x80;
    }
    if (GameCanvas.engine == null) {
      timeLimitToggle.index = GMIDlet.getFlag(16);
      panel.addItem(timeLimitToggle);
    }
    if (GameCanvas.engine == null) {
      saveSettingsAction = new Widget(3, 5, super.rootScreen);
    } else {
      saveSettingsAction = new Widget(3, 5, super.pauseMenu);
    }
    panel.backAction = saveSettingsAction;
    panel.listener = this;
    panel.layout();
    return panel;
  }

  private Panel buildExitDialog() {
    Panel dialog = new Panel(GameCanvas.screenWidth - 0, GameCanvas.screenHeight, -1, -1);
    dialog.offsetY = 4;
    dialog.anchorX = GameCanvas.screenWidth >> 1;
    dialog.anchor = 17;
    dialog.appendItem(2, GameCanvas.texts[30]);
    dialog.okAction = new Widget(0, 9, super.rootScreen);
    dialog.backAction = new Widget(3, 10, super.rootScreen);
    dialog.layout();
    dialog.listener = this;
    return dialog;
  }

  /**
   * The sound option byte comes after the base settings, in the same order writeSettings writes
   * it.
   */
  public final void readSettings(DataInputStream stream) throws Exception {
    super.readSettings(stream);
    SoundManager.setSoundOption(stream.readByte());
  }

  public final void writeSettings(DataOutputStream stream) throws Exception {
    super.writeSettings(stream);
    stream.writeByte(SoundManager.getSoundOption());
  }

  /**
   * Record layout is: byte stage, short coins, byte preset, six ints, then one byte per slot.
   * writeProgress must write exactly this order, or every later field shifts.
   */
  public final void readProgress(DataInputStream stream) throws Exception {
    currentStage = stream.readUnsignedByte();
    coins = stream.readUnsignedShort();
    BattleScreen.presetIndex = stream.readUnsignedByte();
    totalWins = stream.readInt();
    failCount = stream.readInt();
    playCount = stream.readInt();
    totalCharges = stream.readInt();
    totalStuns = stream.readInt();
    totalShots = stream.readInt();
    for (int slot = 0; slot < slotLevels.length; slot++)
      slotLevels[slot] = stream.readUnsignedByte();

  }

  public final void writeProgress(DataOutputStream stream) throws Exception {
    // writeByte keeps only the low 8 bits, so a stage is read back as 0 to 255.
    stream.writeByte(currentStage);
    stream.writeShort(coins);
    stream.writeByte(BattleScreen.presetIndex);
    stream.writeInt(totalWins);
    stream.writeInt(failCount);
    stream.writeInt(playCount);
    stream.writeInt(totalCharges);
    stream.writeInt(totalStuns);
    stream.writeInt(totalShots);
    for (int slot = 0; slot < slotLevels.length; slot++)
      stream.writeByte(slotLevels[slot]);

  }

  /**
   * The exit dialog is dropped because its text was taken from the old texts when it was built.
   */
  public final void readTexts(DataInputStream stream) throws Exception {
    super.readTexts(stream);
    shopItemNames = null;
    menuLabels = null;
    shopItemNames = GMIDlet.readStrings(stream);
    menuLabels = GMIDlet.readStrings(stream);
    exitDialog = null;
    refreshLabels();
  }

  public final void readLevelData(DataInputStream stream) throws Exception { BattleScreen.loadLevels(stream);
  }
  private int scrollOffset;
  private int topOffset;

  public final void onInit() {
    Renderer.setScreenSize(GameCanvas.screenWidth, GameCanvas.screenHeight);
    Renderer.instance.resetLights();
    Assets.init();
    // Sets the asset store table for mode 0 (no cutscene kept) before initSprites acquires asset
    // 12.
    prepareSlots(0);
    initSprites();
    savedStage = 0;
    maxStage = 24;
  }

  /**
   * The ending image is loaded only while the ending panel is shown and released on leave; the
   * loading panel likewise acquires and drops its Stage.
   */
  public final void onScreenEnter(Panel panel) {
    if (panel == endingPanel)
      endingImage = GameCanvas.loadImage("/vi");

    if (panel == loadingPanel) onLoadingShow();
  }

  public final void onScreenLeave(Panel panel) {
    if (panel == endingPanel)
      endingImage = null;

    if (panel == loadingPanel) onLoadingHide();
  }

  /**
   * Returns the y where panel content starts. Style bit 8 draws a plain tile; otherwise a header
   * backdrop (skipped for the ending panel) and a scrolling tile are drawn. scrollOffset climbs by
   * one per paint and jumps back on reaching 0; with a 32-pixel tile it runs -32, -31, ..., -1,
   * then -32 again.
   */
  public final int paintBackground(Panel panel, boolean force) {
    topOffset = 0;
    if ((panel.styleFlags & 8) != 0) {
      Image image = GMIDlet.images[0];
      GameCanvas.drawTiledImageRegion(0, topOffset, 0, topOffset, GameCanvas.screenWidth, GameCanvas.screenHeight - topOffset, image, 0, 0, image.getWidth(), image.getHeight());
      return topOffset;
    }
    if (panel != endingPanel) {
      topOffset = GMIDlet.getImageHeight(4);
      drawBackdrop();
    }
    // scroll the tiled background upwards by one pixel per frame
    scrollOffset++;
    if (scrollOffset >= 0)
      scrollOffset = -GMIDlet.images[0].getHeight();

    Image image = GMIDlet.images[0];
    GameCanvas.drawTiledImageRegion(0, scrollOffset + topOffset, 0, topOffset, GameCanvas.screenWidth, GameCanvas.screenHeight - topOffset, image, 0, 0, image.getWidth(), image.getHeight());
    if ((panel.styleFlags & 0x40) != 0) {
      drawExtras(panel, 1);
    }
    // Adds a 10-pixel margin below the header to the returned offset.
    topOffset += 10;
    return topOffset;
  }

  /**
   * The header tile is repeated across the width, then image 3 is drawn right-aligned and image 2
   * at the left, on top of it.
   */
  private void drawBackdrop() {
    int x;
    Graphics graphics = GMIDlet.graphics;
    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    Image tile = GMIDlet.images[4];
    int w = tile.getWidth();
    int h = tile.getHeight();
    for (x = 0; x < GameCanvas.screenWidth; x += w)
      graphics.drawImage(tile, x, 0, 0);

    Image image = GMIDlet.images[3];
    graphics.drawImage(image, GameCanvas.screenWidth - image.getWidth(), 0, 0);
    graphics.drawImage(GMIDlet.images[2], 0, 0, 0);
  }

  /**
   * A null panel gets the black loading text. The loading panel is advanced before painting, and
   * updateLoading may switch screens once the cutscene ends.
   */
  public final void paintScreen(Panel panel) {
    if (panel == null) {
      drawLoadingText();
    } else if (panel == loadingPanel) {
      updateLoading();
      if (panel == loadingPanel) paintLoading();
    } else {
      super.paintScreen(panel);
      if (panel == statsPanel) {
      } else if (panel == stageInfoPanel) {
        drawStageInfo();
      } else if (panel == shopPanel) {
        drawShopGrid();
        drawExtras(panel, 0);
      } else if (panel == endingPanel) {
        drawEndingImage();
      } else if ((panel.styleFlags & 0x40) != 0) {
        drawExtras(panel, 2);
      }
    }
  }

  /**
   * Nothing 3D is drawn during the first second after a screen is shown. Render exceptions are
   * swallowed, but endFrame still runs through finally, so every begun frame is closed.
   */
  private void drawExtras(Panel panel, int mode) {
    if (super.visible &&
      GameCanvas.timeMillis() - super.showTime < 1000)
      return;

    Renderer renderer = Renderer.instance;
    renderer.setViewport(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    try {
      renderer.beginFrame();
      switch (mode) {
        case 0:
          drawModel3D();
          break;
        case 1:
          updateSprites();
          break;
        case 2:
          drawRotatedFrame(panel);
          break;
      }
    } catch (Exception exception) {
    } finally {
      renderer.endFrame();
    }
  }

  private void drawLoadingText() {
    Graphics graphics = GMIDlet.graphics;
    graphics.setColor(0);
    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    String message = GameCanvas.texts[16];
    GMIDlet.drawString(3, message, 0, 
      GameCanvas.screenHeight - GMIDlet.getLineHeight(3), 20);
  }

  /**
   * The frame is the focused widget's box grown by 8 pixels on each side and shifted by 1% of its
   * width per degree of swing. For a 100-pixel widget at 20 degrees, it moves 20 pixels right.
   */
  private void drawRotatedFrame(Panel panel) {
    Widget focused;
    if ((focused = panel.selectedItem) == null) return;
    clipRenderer.activate();
    swingAngle += swingSpeed;
    if (swingAngle < -20.0f) {
      swingAngle = -20.0f;
      swingSpeed = -swingSpeed;
    }
    if (swingAngle > 20.0f) {
      swingAngle = 20.0f;
      swingSpeed = -swingSpeed;
    }
    int cx = focused.originX;
    int cy = focused.originY - 1;
    int cw = focused.width;
    int ch = focused.height;
    cx += MathUtil.round(0.01f * swingAngle * cw);
    cx -= 8;
    cw += 16;
    cy -= 8;
    ch += 16;
    TextureSprite frame = (TextureSprite) Assets.acquire(3);
    // -65536 is 0xFFFF0000 as an int.
    clipRenderer.setColor(-65536);
    clipRenderer.setTexture(frame.textureIndex, frame.frameColumns, 
      frame.frameRows, frame.firstFrame, frame.frameCount);
    clipRenderer.draw(cx, cy, cw, ch);
    clipRenderer.deactivate();
  }

  private void initSprites() {
    scene = new Bone();
    scene.setScale(3.0f);
    // The scene is tilted 18 degrees about Z, scaled 3x and offset so the model sits left of
    // centre.
    scene.translate(Vector3.UNIT_Z, MathUtil.toRadians(18f));
    scene.setPosition(-0.9f, 0.0f, -1.2f);
    spriteOffset = 0;
    spriteSheet = (ModelPart) Assets.acquire(12);
    spriteSheet.animate(0, spriteOffset);
    spriteFrameCount = spriteSheet.getFrameLength(0);
  }

  private void updateSprites() {
    spriteSheet.animate(0, spriteOffset);
    // The position steps by 100 and wraps; with a length of 1000 it runs 0, 100, ..., 900, 0.
    spriteOffset = (spriteOffset + 100) % spriteFrameCount;
    Renderer renderer = Renderer.instance;
    renderer.lookAt(cameraPos, lookTarget, Vector3.UNIT_Z);
    renderer.setPerspective(cameraFov, 1.0f, 10.0f);
    spriteSheet.render(scene);
  }

  /**
   * The loading panel takes every key. The slot and shop screens pass a key to the base handler
   * only when their own handler does not use it.
   */
  public final void handleKey(Panel panel, int key) {
    if (panel == loadingPanel) {
      handleLoadingKey(key);
      return;
    }
    if (panel == stageInfoPanel && handleSlotKey(key)) return;

    if (panel == shopPanel && handleShopKey(key)) return;

    super.handleKey(panel, key);
  }

  /**
   * Actions 2 and 3 sell or buy one level of the selected slot; 4 and 5 move the selection,
   * clamped to 0..3. Buying needs level below 5 and enough coins: slot 0 at cost 5 with 7 coins
   * goes to level 1 and leaves 2 coins. Selling refunds the cost, capped at 99.
   */
  private boolean handleSlotKey(int key) {
    switch (GameCanvas.mapKeyAction(key)) {
      case 2:
        if (slotLevels[selectedSlot] > 0) {
          slotLevels[selectedSlot]--;
          coins = Math.min(99, coins + upgradeCosts[selectedSlot]);
        }
        return true;
      case 3:
        if (slotLevels[selectedSlot] < 5 &&
          coins >= upgradeCosts[selectedSlot]) {
          slotLevels[selectedSlot]++;
          coins = Math.max(0, coins - upgradeCosts[selectedSlot]);
        }
        return true;
      case 4:
        selectedSlot = Math.max(0, selectedSlot - 1);
        return true;
      case 5:
        selectedSlot = Math.min(3, selectedSlot + 1);
        return true;
    }
    return false;
  }

  private void fillStatsPanel() {
    int rowWidth = GameCanvas.screenWidth - 30;
    statsPanel.items.removeAllElements();
    Widget title = new Widget(1, null, GameCanvas.texts[38]);
    title.fontIndex = 1;
    // The title is centred within the row width used by the six stat rows below.
    title.offsetX = 0 + (rowWidth - GMIDlet.stringWidth(1, GameCanvas.texts[38])) / 2;
    title.offsetY = 0;
    statsPanel.addItem(title);
    Widget timeRow = new Widget(7, menuLabels[12], formatTime(playCount), rowWidth);
    timeRow.fontIndex = 4;
    timeRow.offsetX = 0;
    timeRow.offsetY = 4;
    statsPanel.addItem(timeRow);
    Widget scoreRow = new Widget(7, menuLabels[13], Integer.toString(totalWins), rowWidth);
    scoreRow.fontIndex = 4;
    scoreRow.offsetX = 0;
    scoreRow.offsetY = 4;
    statsPanel.addItem(scoreRow);
    Widget failRow = new Widget(7, menuLabels[14], Integer.toString(failCount), rowWidth);
    failRow.fontIndex = 4;
    failRow.offsetX = 0;
    failRow.offsetY = 4;
    statsPanel.addItem(failRow);
    Widget hitsRow = new Widget(7, menuLabels[15], Integer.toString(totalCharges), rowWidth);
    hitsRow.fontIndex = 4;
    hitsRow.offsetX = 0;
    hitsRow.offsetY = 4;
    statsPanel.addItem(hitsRow);
    Widget bonusRow = new Widget(7, menuLabels[16], Integer.toString(totalStuns), rowWidth);
    bonusRow.fontIndex = 4;
    bonusRow.offsetX = 0;
    bonusRow.offsetY = 4;
    statsPanel.addItem(bonusRow);
    Widget missRow = new Widget(7, menuLabels[17], Integer.toString(totalShots), rowWidth);
    missRow.fontIndex = 4;
    missRow.offsetX = 0;
    missRow.offsetY = 4;
    statsPanel.addItem(missRow);
    statsPanel.layout();
  }

  /**
   * Hours wrap at 24, so 3725 gives "01:02:05" and 90000 gives "01:00:00"; each field is two
   * digits.
   */
  private String formatTime(int seconds) {
    int h = seconds / 3600 % 24;
    int m = seconds / 60 % 60;
    int s = seconds % 60;
    timeBuffer[0] = (char) (48 + h / 10);
    timeBuffer[1] = (char) (48 + h % 10);
    timeBuffer[2] = ':';
    timeBuffer[3] = (char) (48 + m / 10);
    timeBuffer[4] = (char) (48 + m % 10);
    timeBuffer[5] = ':';
    timeBuffer[6] = (char) (48 + s / 10);
    timeBuffer[7] = (char) (48 + s % 10);
    return new String(timeBuffer);
  }

  private void drawStageInfo() {
    // Despite its name, slotH holds the block width; the block is centred in the space below the
    // header.
    int slotH = measureStagePanelWidth();
    int totalH = measureStagePanelHeight();
    int x = (GameCanvas.screenWidth - slotH) / 2;
    int y = topOffset + (GameCanvas.screenHeight - topOffset - totalH) / 2 - 4;
    GMIDlet.drawString(4, menuLabels[0], GameCanvas.screenWidth / 2, y, 17);
    y += GMIDlet.getLineHeight(4);
    y += 10;
    GMIDlet.drawString(4, menuLabels[3 + selectedSlot], GameCanvas.screenWidth / 2, y, 17);
    y += GMIDlet.getLineHeight(4);
    y += 10;
    // Four slot rows are drawn 22 pixels apart, matching the 4 x 22 that measureStagePanelHeight
    // reserves.
    for (int slot = 0; slot < 4; slot++) {
      drawSlotCell(slot, selectedSlot, x, y);
      y += 22;
    }
    y += 10;
    int pipW = GMIDlet.getImageWidth(7) / 11;
    int pipH = GMIDlet.getImageHeight(7);
    short stepValue = upgradeCosts[selectedSlot];
    int labelX = x;
    GMIDlet.drawString(4, menuLabels[1], labelX, y, 20);
    GMIDlet.drawNumber(7, stepValue, 1,
      labelX + (GMIDlet.stringWidth(4, menuLabels[1]) + 1 * pipW + pipW / 2),
      y - 1, 0, false);
    int rightLabelW = GMIDlet.stringWidth(4, menuLabels[2]);
    // The coin label is right-aligned so that it ends two and a half digit widths before the right
    // edge, where the number is drawn.
    int rightLabelX = x + slotH - 2 * pipW - pipW / 2 - rightLabelW;
    GMIDlet.drawString(4, menuLabels[2], rightLabelX, y, 20);
    GMIDlet.drawNumber(7, coins, 2, x + slotH, y - 1, 0, false);
  }

  /**
   * One cell of image 9 (five columns), an 11-pixel gap, then 110 pixels for five bars on a
   * 22-pixel stride.
   */
  private int measureStagePanelWidth() {
    int slotW = GMIDlet.getImageWidth(9) / 5;
    slotW += 11;
    slotW += 11 * 10;
    return slotW;
  }

  /**
   * Two text lines, 88 pixels for four 22-pixel rows, and 30 pixels of spacing.
   */
  private int measureStagePanelHeight() {
    int h = 0;
    h += GMIDlet.getLineHeight(4);
    h += GMIDlet.getLineHeight(4);
    h += 8 * 11;
    h += 30;
    return h;
  }

  /**
   * Returns the x just past the last bar. The minus and plus buttons are drawn only when
   * handleSlotKey would allow that sale or purchase.
   */
  private int drawSlotCell(int slot, int selected, int x, int y) {
    Graphics graphics = GMIDlet.graphics;
    int level = slotLevels[slot];
    boolean isSelected = (slot == selected);
    GMIDlet.drawSprite(9, x, y, 5, 2, rowTypes[slot], isSelected ? 0 : 1);
    int dotX = x + GMIDlet.getImageWidth(9) / 5;
    dotX += 11;
    if (isSelected) {
      graphics.setColor(0xBDCFE4);
      graphics.drawRect(dotX - 2, y + 1, 10 * 11 + 3, 11 * 2 - 3);
      int btnW = GMIDlet.getImageWidth(6) / 2;
      int btnH = GMIDlet.getImageHeight(6) / 2;
      int btnX = dotX + 10 * 11 + 3 + 2;
      int btnY = y + (11 * 2 - 3 - btnH) / 2;
      if (slotLevels[selectedSlot] > 0)
        GMIDlet.drawSprite(6, btnX, btnY, 2, 1, 0, 0);

      if (slotLevels[selectedSlot] < 5 && coins >= upgradeCosts[selectedSlot])
        GMIDlet.drawSprite(6, btnX + btnW + 2, btnY, 2, 1, 1, 0);

    }
    for (int bar = 0; bar < 5; bar++) {
      int color = 0;
      if (bar < level) color = 1;
      graphics.setColor(colorPalette[color]);
      // Each bar is 11 pixels wide, inset 3 pixels inside a 22-pixel cell.
      graphics.fillRect(dotX + 3, y + 3, 11, 11 * 2 - 6);
      dotX += 11 * 2;
    }
    return dotX;
  }

  private int selectedShopItem;
  private int originX;
  private int originY;
  private int panelWidth;
  private int panelX;
  private int panelY;
  private int panelSize;

  /**
   * Stores the box position and half the screen width in panelX/panelY/panelSize, which
   * drawModel3D uses to place the model. The box shows the image 10 frame for the selected item's
   * row.
   */
  private void drawShopGrid() {
    int tabH = GMIDlet.getLineHeight(4);
    originX = 0;
    originY = tabH;
    panelWidth = GameCanvas.screenWidth;
    Graphics graphics = GMIDlet.graphics;
    int arrowW = GMIDlet.getImageWidth(6) / 2;
    int arrowH = GMIDlet.getImageHeight(6) / 2;
    int gap = 3;
    int size = panelWidth * 50 / 100;
    int boxW = 3 + 3 + GMIDlet.getImageWidth(10);
    int boxH = 3 + 3 + GMIDlet.getImageHeight(10) / 5;
    int x = originX + panelWidth / 2;
    int y = originY + gap;
    GMIDlet.drawString(4, menuLabels[20], x, y, 17);
    y += GMIDlet.getLineHeight(4);
    y += gap + arrowH + gap + 3;
    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    graphics.setColor(0x2020CC);
    int boxX = originX + (panelWidth - boxW) / 2;
    graphics.drawRect(boxX, y, boxW - 1, boxH - 1);
    panelX = boxX;
    panelY = y;
    panelSize = size;
    GMIDlet.drawSprite(10, boxX + 3, y + 3, 1, 5, 0, selectedShopItem / 5);
    int arrowY = y + (boxH - arrowH) / 2;
    int arrowX = boxX + (boxW - arrowW) / 2;
    GMIDlet.drawSprite(6, boxX - arrowW - gap, arrowY, 2, 1, 0, 0);
    GMIDlet.drawSprite(6, boxX + boxW + gap, arrowY, 2, 1, 1, 0);
    GMIDlet.drawSprite(6, arrowX, y - arrowH - gap, 1, 2, 0, 0);
    GMIDlet.drawSprite(6, arrowX, y + boxH + gap, 1, 2, 0, 1);
    x = originX + panelWidth / 2;
    GMIDlet.drawString(4, shopItemNames[selectedShopItem], x, 
      y + (boxH + gap + arrowH + gap + 3), 17);
  }

  private boolean handleShopKey(int key) {
    // Key codes 7 to 10 move the cursor; any other key returns false so the base handler gets it.
    switch (GameCanvas.mapKeyCode(key)) {
      case 7:
        moveShopCursor(0, 1);
        break;
      case 8:
        moveShopCursor(0, -1);
        break;
      case 9:
        moveShopCursor(-1, 0);
        break;
      case 10:
        moveShopCursor(1, 0);
        break;
      default:
        return false;
    }
    return true;
  }

  // moves the cursor on the 5x5 grid, wrapping at the edges
  private void moveShopCursor(int dx, int dy) {
    // dx changes the row and dy the column, each wrapping by adding 5 before the modulo. From item
    // 4 (row 0, column 4), dy +1 gives column 0, so item 0; from row 0, dx -1 gives row 4.
    int row = selectedShopItem / 5;
    int col = selectedShopItem % 5;
    row = (row + 5 + dx) % 5;
    col = (col + 5 + dy) % 5;
    selectedShopItem = row * 5 + col;
  }

  private Model3D model;
  private Bone modelScene;
  private float rotationAngle;

  private void drawModel3D() {
    // The model is the asset at 7 plus the selected item's texture set; an empty Model3D is used
    // when that asset is null.
    model = (Model3D) Assets.acquire(7 + BattleScreen.textureSets[selectedShopItem]);
    if (model == null) model = new Model3D();

    // The bone is built once, so its scale comes from panelSize at the first draw.
    if (modelScene == null) {
      modelScene = new Bone();
      modelScene.color = 0xFF0000;
      modelScene.setKind(1);
      modelScene.host = model;
      modelScene.setScale((float) (panelSize / 2));
    }
    Renderer renderer = Renderer.instance;
    renderer.setOrthoSize(GameCanvas.screenWidth, GameCanvas.screenHeight);
    renderer.lookAt(Vector3.UNIT_Z, Vector3.ZERO, Vector3.UNIT_Y);
    int centerX = GameCanvas.screenWidth / 2;
    int centerY = GameCanvas.screenHeight / 2;
    // Converts the box centre from screen pixels to coordinates centred on the screen, with y
    // flipped so that up is positive.
    int x = panelX + panelSize / 2 - centerX;
    int y = GameCanvas.screenHeight - (panelY + panelSize / 2) - centerY;
    Vector3 axis = rotationAxis;
    axis.add(Vector3.UNIT_X, Vector3.UNIT_Z);
    axis.normalize();
    modelScene.translate(axis, rotationAngle);
    modelScene.setPosition(x, y, 0.0f);
    model.render(modelScene);
    // Each frame adds a tenth of 100 degrees, that is 10 degrees, in radians.
    rotationAngle += rotationStep * 0.1f;
  }

  private Panel endingPanel;
  private Image endingImage;

  private void drawEndingImage() {
    int thickness = GMIDlet.getLineHeight(0);
    GMIDlet.drawString(0, GameCanvas.texts[41], GameCanvas.screenWidth / 2, thickness / 2, 17);
    Graphics graphics = GMIDlet.graphics;
    graphics.drawImage(endingImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.VCENTER|Graphics.HCENTER);
  }

  /**
   * Arena mode maps the shop item to a level through levelMap; mode 1 always uses level 25, and
   * story mode uses the current stage.
   */
  public final BattleScreen createBattle() {
    BattleScreen screen = new BattleScreen();
    switch (gameMode) {
      case 0:
        BattleScreen.levelIndex = findSlotIndex(selectedShopItem);
        break;
      case 1:
        BattleScreen.levelIndex = 25;
        break;
      case 2:
        BattleScreen.levelIndex = currentStage;
        break;
    }
    return screen;
  }

  /**
   * Returns the first index whose levelMap entry equals item, or 0 when none does.
   */
  private int findSlotIndex(int item) {
    int len = BattleScreen.levelMap.length;
    for (int ii = 0; ii < len; ii++) {
      if (BattleScreen.levelMap[ii] == item) {
        return ii;
      }
    } 
    return 0;
  }

  public final void endBattle() {
    if (gameMode == 2) {
      boolean rebuild = false;
      // Code 1 is a win: next stage, plus 2 coins capped at 99, plus one win. Passing maxStage
      // forces a stage panel rebuild so continue disappears.
      if (GameLoop.pendingKey == 1) {
        currentStage++;
        coins = Math.min(coins + 2, 99);
        totalWins++;
        if (currentStage > maxStage)
          rebuild = true;

      }
      if (GameLoop.pendingKey == 2 || GameLoop.pendingKey == 3) {
        failCount++;
      }
      if (playCount == 0) {
        playCount = 1;
        rebuild = true;
      }
      if (rebuild)
        rebuildStagePanel();

      // elapsedTicks divided by 1000 with the remainder dropped is added, so very short battles
      // add nothing.
      playCount += GameLoop.elapsedTicks / 1000;
      Tank tank = BattleScreen.current.playerTank;
      totalCharges += tank.chargeCount;
      totalStuns += tank.stunCount;
      totalShots += tank.shotCount;
      // Stats are rebuilt and saved before switching screens, so the results panel shows the
      // updated totals.
      fillStatsPanel();
      saveProgress();
    }
    super.endBattle();
    switch (gameMode) {
      case 0:
        setScreen(super.rootScreen);
        return;
      case 1:
        setScreen(super.rootScreen);
        return;
      case 2:
        // Finishing the last stage plays cutscene 28 and then shows the ending panel. A normal
        // result shows stats, and an abandoned battle goes straight to the root screen.
        if (currentStage > maxStage) {
          loadStage = 28;
          returnPanel = endingPanel;
          setScreen(loadingPanel);
        } else if (GameLoop.pendingKey != 3) {
          statsPanel.backAction = resultDismissAction;
          setScreen(statsPanel);
        } else {
          setScreen(super.rootScreen);
        }
        return;
    }
  }

  private Stage stageScreen;
  private Panel returnPanel;
  private int loadStage;
  private int elapsedTime;
  private int startTime;
  private int duration;

  /**
   * prepareSlots(1) reads loadStage, so loadStage must be set before this screen is shown; the
   * cutscene length and start time drive updateLoading.
   */
  private void onLoadingShow() {
    requestRepaint(false);
    prepareSlots(1);
    stageScreen = (Stage) Assets.acquire(loadStage);
    stageScreen.enter();
    duration = stageScreen.getTotalLength();
    startTime = GameCanvas.timeMillis();
  }

  /**
   * With no returnPanel the story battle starts; otherwise that panel is shown, for example the
   * ending.
   */
  private void finishLoading() {
    stageScreen.hide();
    if (returnPanel != null) {
      setScreen(returnPanel);
      return;
    }
    startGame();
  }

  private void onLoadingHide() {
    stageScreen = null;
    MathUtil.collectGarbage();
  }

  private void updateLoading() {
    // Clamping at 0 keeps seek from getting a negative time if the clock reads earlier than
    // startTime.
    elapsedTime = Math.max(0, GameCanvas.timeMillis() - startTime);
    if (elapsedTime >= duration) {
      finishLoading();
      return;
    }
    stageScreen.seek(elapsedTime);
  }

  private void paintLoading() {
    if (stageScreen == null)
      return;

    Renderer renderer = Renderer.instance;
    stageScreen.applyAppearance();
    try {
      renderer.beginFrame();
      stageScreen.render(Bone.DEFAULT);
    } catch (Exception exception) {
    } finally {
      renderer.endFrame();
    }
    stageScreen.paint();
  }

  private boolean handleLoadingKey(int key) {
    // Key code 0 skips the cutscene; every key is consumed either way.
    if (GameCanvas.mapKeyCode(key) == 0)
      finishLoading();

    return true;
  }

  // mode 1 keeps only the current stage and its mesh loaded
  private void prepareSlots(int mode) {
    int ii;
    // Entries 0 to 3 hold their own index and 4 to 9 hold 0 before any mode-specific change.
    for (ii = 0; ii < unlockFlags.length; ii++)
      unlockFlags[ii] = ii;

    for (ii = 4; ii <= 9; ii++)
      unlockFlags[ii] = 0;

    if (mode == 1) {
      Stage stage = (Stage) Assets.entries[loadStage];
      ModelPart part = (ModelPart) Assets.entries[stage.stageId];
      int meshId = part.meshId;
      // Cutscene assets 22 to 28 are released except the one being loaded, and the table entry for
      // its mesh id is set to that id.
      for (ii = 22; ii <= 28; ii++) {
        if (ii == loadStage) continue;
        Assets.release(ii);
      }
      unlockFlags[meshId] = meshId;
    }
    Assets.resetStores(unlockFlags, null);
  }
}
