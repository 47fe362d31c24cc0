/*
 * Runs one tank battle stage: the static loadLevels parses a stream of palette colours, per-layout
 * tile, spawn and item tables, per-stage parameters and tank scripts into static arrays, and
 * start() then copies one stage's layout through loadLevel, builds the two tanks and the item
 * bones, and begins a round. updateScene dispatches on phase: 1 is a 4000-tick intro camera sweep,
 * 0 is live play where tanks update, items respawn and are collected, and a dead tank ends the
 * round, and 3 is the result camera and message before the next round or setPending. beforeUpdate
 * renders the 3D scene, updateState tiles the background into the view, and afterUpdate draws the
 * minimap, lives, the bottom item bar and any message box.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 対戦ステージ画面。
 */
public final class BattleScreen extends GameLoop {

	/** 現在のインスタンス **/
	public static BattleScreen current;
	/** 選択中のステージ番号 **/
	public static int levelIndex;
	/** 読み込み済みのステージ番号 **/
	public static int loadedLevel;
	/** パレット色 **/
	public static int[] paletteColors;
	/** 選択中のカメラ角度プリセット **/
	public static int presetIndex;
	/** 全体マップでのタンクの色 **/
	public static int[] hudColors = { -1440123929, -1428668360 };

	/** グリッド表示用ボーン **/
	private Bone gridBone;
	/**
	 * Hosted by gridBone; a new instance is made on every start() while gridBone itself is reused.
	 */
	private GridRenderer grid;

	/** 背景画像の幅 **/
	private int drawWidth;
	/** 背景画像の高さ **/
	private int drawHeight;
	/** 背景画像 **/
	private static Image backgroundImage;
	/** 読み込み済み背景画像の種類 **/
	private static int cachedBackground = -1;

	/** プレイヤー側 **/
	public Tank playerTank;
	/** 相手側 **/
	public Tank opponentTank;
	/** プレイヤーの残りライフ **/
	public int playerLives;
	/** 相手の残りライフ **/
	public int opponentLives;
	/** ゲームモード1での相手 **/
	public static Tank spawner;

	/** フェーズ **/
	private int phase;
	/** フェーズ開始時刻 **/
	private int phaseStart;
	/** 結果画面開始時刻 **/
	private int resultStart;
	/** 保存されたリザルト **/
	private int roundResult;

	/** カメラの水平角度 **/
	private float cameraYaw = startAngle;
	/** カメラの鉛直角度 **/
	private float cameraPitch = MathUtil.toRadians(25F);
	/** 結果画面開始時の水平角度 **/
	private float savedAngle;
	/** カメラの注目点からの距離 **/
	private float cameraDistance;
	/** カメラが追う対象 **/
	public Tank currentTank;

	/** アイテム用モデル **/
	private Model3D model;
	/** アイテム用スプライト **/
	private TextureSprite sprite;
	/** 各アイテムが最後に取得された時刻 **/
	private int[] hitTimes;
	/** アイテムのボーン **/
	private Bone[] laneBones;
	/**
	 * Billboard bones paired with laneBones by item index; both are created in createLaneSprites
	 * and are moved and animated together.
	 */
	private Bone[] laneSprites;

	// アイテムのアニメーション**************************************************

	/** 回転角 **/
	private float spinAngle;
	/** 上下の揺れ **/
	private float bobOffset;
	/** 上下の揺れの速度 **/
	private float bobSpeed = 0.5F;
	/** 拡大率の揺れ **/
	private float wobbleAngle;
	/** 拡大率の揺れの速度 **/
	private float wobbleSpeed = 0.1F;

	// メッセージングまわり**************************************************

	/** メッセージ **/
	private String[] messageLines;
	/** メッセージ開始時刻 **/
	private int messageStart;
	/** メッセージ表示スパン **/
	private int messageDuration;
	/** 開始時のメッセージ表示フラグ **/
	private boolean messageShown;
	/** リザルトのメッセージ表示フラグ **/
	private boolean resultMessageShown;

	/** 再描画フラグ **/
	private int dirtyFlags;
	/** 前回のアイテム所持フラグ **/
	private int lastFlags;

	/** 作業用ベクトル **/
	private static final Vector3 scratchVector = new Vector3();
	/**
	 * Reused as the look-at target in updateCamera so no vector is allocated per frame.
	 */
	private static final Vector3 scratchDirection = new Vector3();

	/**
	 * Direction handed to each Mover when an item is collected; only its z part is set, and z is
	 * the up axis passed to lookAt.
	 */
	private static final Vector3 burstDirection = new Vector3(0F, 0F, 2F);

	/**
	 * Not final: setCameraPreset overwrites both, the intro lerps toward them, endRound snaps to
	 * them and the follow camera turns toward targetAngle.
	 */
	private static float targetAngle = MathUtil.toRadians(180F);
	private static float targetPitch = MathUtil.toRadians(25F);
	/**
	 * Camera pose at the start of every round, the origin of the intro sweep.
	 */
	private static final float startAngle = MathUtil.toRadians(0F);
	private static final float startPitch = MathUtil.toRadians(20F);

	/**
	 * Pose the result phase eases toward after a round ends.
	 */
	private static final float fallAngle = MathUtil.toRadians(120F);
	private static final float fallPitch = MathUtil.toRadians(60F);

	/**
	 * Passed to setPerspective with near plane 1 and far plane 120.
	 */
	private static final float fieldOfView = MathUtil.toRadians(60F);
	/**
	 * Indexed by item type 0 to 2 from hitScript; gives both the item bone colour and its minimap
	 * dot colour.
	 */
	private static final int[] teamColors = { -937423, -16734729, -1114112 };

	/** カメラ角度のプリセット(水平, 鉛直) **/
	private static final float[] presetAngles = {
		MathUtil.toRadians(180F), MathUtil.toRadians(25F),
		MathUtil.toRadians(140F), MathUtil.toRadians(25F),
		MathUtil.toRadians(140F), MathUtil.toRadians(45F),
		MathUtil.toRadians(220F), MathUtil.toRadians(25F),
		MathUtil.toRadians(220F), MathUtil.toRadians(45F)
	};

	/**
	 * Resetting loadedLevel to -1 makes the first loadLevel call load even stage 0.
	 */
	public BattleScreen() {
		current = this;
		loadedLevel = -1;
	}

	/**
	 * Key '0' cycles the five presets; from preset 4, (4 + 1) % 5 wraps back to 0.
	 */
	public final void pressKey(int key) {
		super.pressKey(key);
		switch (key) {
			case '0':
				setCameraPreset((this.presetIndex + 1) % 5);
				break;
		}
	}


	/**
	 * カメラ角度のプリセットを設定する。
	 */
	public final void setCameraPreset(int index) {
		// Index must be 0 to 4, since presetAngles holds five yaw and pitch pairs; index 2 reads
		// entries 4 and 5, giving 140 and 45 degrees. Only the targets change, so the follow
		// camera turns toward them gradually.
		presetIndex = index;
		float yaw = presetAngles[2 * index + 0];
		float pitch = presetAngles[2 * index + 1];
		targetAngle = yaw;
		targetPitch = pitch;
	}

	/** 現在のステージの情報 **/
	public static int backgroundId, textureSet;
	/**
	 * Copied from the per-layout tables by loadLevel; used by tileAt and to scale the minimap.
	 */
	public static int levelWidth, levelHeight;

	/** 地形データ **/
	public static byte[] tileData;
	/** 開始位置(x, y, 向き) **/
	public static short[] spawnPoints;
	/** アイテム配置(x, y, 種類, 出現間隔) **/
	public static short[] hitScript;

	/** ステージデータ数 **/
	public static int stageCount;

	/**
	 * Per-layout tables, indexed by layout number and filled by loadTile.
	 */
	public static int[] backgroundIds;
	public static int[] textureSets;
	public static int[] widthByLevel;
	public static int[] heightByLevel;

	public static byte[][] levelTileData;
	public static short[][] levelSpawnPoints;
	public static short[][] levelHitScripts;

	/**
	 * Maps a stage index to a layout index, so several stages can share one layout.
	 */
	public static int[] levelMap;

	/**
	 * Per-stage values passed to Tank.setup in startRound.
	 */
	public static int[] speedLevels;
	public static int[] chargeLevels;
	public static int[] stunLevels;
	public static int[] missileLevels;

	/**
	 * Per-stage limits in milliseconds.
	 */
	public static int[] timeLimits;

	/**
	 * Indexed by the value passed to createScriptedTank, which is the difficulty.
	 */
	public static int[][] scriptTokens;
	public static byte[][] scriptData;

	/**
	 * ステージデータとスクリプトを読み込む。
	 */
	public static final void loadLevels(DataInputStream classes) throws Exception {
		// The stream must hold, in this order, the palette, the layouts, the stage parameters and
		// the scripts, each section preceded by a short count.
		paletteColors = new int[classes.readShort()];
		for (int i = 0; i < paletteColors.length; i++) {
			paletteColors[i] = classes.readInt();
		}
		int size;
		// size first holds the layout count and is later reused for the script count.
		backgroundIds = new int[size = classes.readShort()];
		textureSets = new int[size];
		widthByLevel = new int[size];
		heightByLevel = new int[size];
		levelTileData = new byte[size][];
		levelSpawnPoints = new short[size][];
		levelHitScripts = new short[size][];
		for (int i = 0; i < size; i++) {
			loadTile(classes, i);
		}
		int count;
		// Stage count; every per-stage array shares it.
		levelMap = new int[count = classes.readShort()];
		speedLevels = new int[count];
		chargeLevels = new int[count];
		stunLevels = new int[count];
		missileLevels = new int[count];
		timeLimits = new int[count];
		for (int i = 0; i < count; i++) {
			loadTileInfo(classes, i);
		}
		stageCount = count;
		scriptTokens = new int[size = classes.readShort()][];
		scriptData = new byte[size][];
		for (int i = 0; i < size; i++) {
			loadScript(classes, i);
		}
		stageCount = count;
		// Made once per load and reused as the opponent of every gameMode 1 round.
		spawner = new Spawner();
	}

	/**
	 * Reads one layout: background id and texture set as unsigned bytes, width and height as
	 * shorts, then the tile bytes, spawn shorts and item shorts through the MathUtil readers.
	 */
	private static void loadTile(DataInputStream classes, int level) throws Exception {
		int background = classes.readUnsignedByte();
		int textures = classes.readUnsignedByte();
		short width = classes.readShort(), height = classes.readShort();
		byte[] tileData = MathUtil.readBytes(classes);
		short[] spawnPoints = MathUtil.readShorts(classes);
		short[] hitScript = MathUtil.readShorts(classes);
		backgroundIds[level] = background;
		textureSets[level] = textures;
		widthByLevel[level] = width;
		heightByLevel[level] = height;
		levelTileData[level] = tileData;
		levelSpawnPoints[level] = spawnPoints;
		levelHitScripts[level] = hitScript;
	}

	private static void loadTileInfo(DataInputStream classes, int index) throws Exception {
		// Six unsigned bytes, each 0 to 255.
		int tile = classes.readUnsignedByte();
		int x = classes.readUnsignedByte();
		int y = classes.readUnsignedByte();
		int w = classes.readUnsignedByte();
		int h = classes.readUnsignedByte();
		int timeLimitSeconds = classes.readUnsignedByte();
		levelMap[index] = tile;
		speedLevels[index] = x;
		chargeLevels[index] = y;
		stunLevels[index] = w;
		missileLevels[index] = h;
		// Seconds become milliseconds, so a stored 90 gives 90000 and the maximum 255 gives
		// 255000.
		timeLimits[index] = 1000 * timeLimitSeconds;
	}

	private static void loadScript(DataInputStream classes, int level) throws Exception {
		int[] script = MathUtil.readInts(classes);
		byte[] scriptArguments = MathUtil.readBytes(classes);
		scriptTokens[level] = script;
		scriptData[level] = scriptArguments;
	}

	/**
	 * ステージを読み込む。背景画像は種類が変わった時だけ読み込み直す。
	 */
	private void loadLevel(int index) {
		// The same stage index skips the reload; loadedLevel is static and survives between
		// instances until the constructor resets it.
		if (loadedLevel == index) {
			return;
		}
		loadedLevel = index;
		int tile = levelMap[index];
		backgroundId = backgroundIds[tile];
		textureSet = textureSets[tile];
		levelWidth = widthByLevel[tile];
		levelHeight = heightByLevel[tile];
		tileData = levelTileData[tile];
		spawnPoints = levelSpawnPoints[tile];
		hitScript = levelHitScripts[tile];
		try {
			// The image is reloaded only when the background id changes, from the resource "/bg"
			// plus the id, such as "/bg3" for id 3. cachedBackground is set before loading, so if
			// creation fails the image stays null and a later call with the same id does not try
			// again.
			if (cachedBackground != backgroundId) {
				cachedBackground = backgroundId;
				backgroundImage = null;
				backgroundImage = Image.createImage(new StringBuffer().append("/bg").append(backgroundId).toString());
			}
		} catch (Exception e) {
		}
		// A null image throws here; start() catches that.
		drawWidth = backgroundImage.getWidth();
		drawHeight = backgroundImage.getHeight();
	}

	/**
	 * dirtyFlags of -1 sets every bit, so drawHud repaints the whole bar after a resume; sound 1
	 * plays only once ticks have passed.
	 */
	public final void resume() {
		super.resume();
		dirtyFlags = -1;
		lastFlags = 0;
		Renderer renderer = Renderer.instance;
		renderer.setPerspective(fieldOfView, 1F, 120F);
		setBattleViewport();
		if (elapsedTicks > 0) {
			SoundManager.play(1);
		}
	}

	/**
	 * loadLevel must run before createSprites and startRound, because both read hitScript.
	 */
	public final void start() {
		super.start();
		try {
			loadLevel(levelIndex);
		} catch (Exception e) {
		}
		// The camera preset is reapplied, so a preset chosen earlier carries into the new stage.
		setBattleViewport();
		setCameraPreset(presetIndex);
		Renderer renderer = Renderer.instance;
		renderer.setPerspective(fieldOfView, 1F, 120F);
		// gridBone is made only once and gets a fresh GridRenderer host on each start.
		if (gridBone == null) {
			gridBone = new Bone();
			gridBone.setKind(0);
		}
		grid = new GridRenderer();
		gridBone.host = grid;
		grid.activate();
		renderer.addBone(gridBone);
		playerLives = 3;
		opponentLives = 3;
		// In mode 1 the player side is a scripted tank chosen by difficulty and the opponent is
		// the shared spawner; lives of 0 mean drawLives draws none.
		if (MainGameScreen.gameMode == 1) {
			playerTank = createScriptedTank(MainGameScreen.difficulty);
			opponentTank = spawner;
			playerLives = 0;
			opponentLives = 0;
		} else {
			playerTank = new Dispatcher();
			opponentTank = new CameraController();
		}
		// Each tank gets a reference to the other.
		playerTank.opponent = opponentTank;
		opponentTank.opponent = playerTank;
		createSprites();
		currentTank = playerTank;
		playerTank.chargeCount = 0;
		playerTank.stunCount = 0;
		playerTank.shotCount = 0;
		startRound();
	}

	/**
	 * Leaves a strip at the bottom, as tall as image 11, for the item bar that drawHud paints.
	 */
	private void setBattleViewport() {
		Renderer renderer = Renderer.instance;
		int y = 0;
		int height = GameCanvas.screenHeight - GMIDlet.getImageHeight(11);
		renderer.setViewport(0, y, GameCanvas.screenWidth, height);
	}

	private Tank createScriptedTank(int index) {
		CueTimeline track = new CueTimeline();
		track.setScript(scriptTokens[index], scriptData[index]);
		return track;
	}

	/**
	 * Phase 2 and any other value run no stage logic, only the superclass update.
	 */
	public final void updateScene() {
		switch (phase) {
			case 0:
				playRound();
				break;
			case 1:
				animateIntro();
				break;
			case 3:
				animateResult();
				break;
		}
		super.updateScene();
	}

	/**
	 * Modes 0 and 1 take the player's four levels from the stage tables; other modes take them
	 * from MainGameScreen.slotLevels. The opponent always uses the stage values.
	 */
	private void startRound() {
		keyIndex = 0;
		initHitTimes();
		int x = 0, y = 0, w, h;
		if (MainGameScreen.gameMode == 1 || MainGameScreen.gameMode == 0) {
			x = speedLevels[levelIndex];
			y = chargeLevels[levelIndex];
			w = stunLevels[levelIndex];
			h = missileLevels[levelIndex];
		} else {
			x = MainGameScreen.slotLevels[0];
			y = MainGameScreen.slotLevels[1];
			w = MainGameScreen.slotLevels[2];
			h = MainGameScreen.slotLevels[3];
		}
		playerTank.setup(0, 0, x, y, w, h, 0);
		playerTank.activate();
		x = speedLevels[levelIndex];
		y = chargeLevels[levelIndex];
		w = stunLevels[levelIndex];
		h = missileLevels[levelIndex];
		int limit = timeLimits[levelIndex];
		// Without flag bit 16 the opponent's limit is effectively unlimited.
		if ((GMIDlet.flagMask & 16) == 0) {
			limit = Integer.MAX_VALUE;
		}
		opponentTank.setup(1, 1, x, y, w, h, limit);
		opponentTank.activate();
		// In modes 0 and 1 both sides start with one extra charge, stun and shot.
		if (MainGameScreen.gameMode == 1 || MainGameScreen.gameMode == 0) {
			playerTank.chargesLeft++;
			playerTank.stunsLeft++;
			playerTank.ammo++;
			opponentTank.chargesLeft++;
			opponentTank.stunsLeft++;
			opponentTank.ammo++;
		}
		// Enters the intro phase; the camera starts 16 units away and is refreshed at once, so the
		// first frame shows the start pose.
		phase = 1;
		phaseStart = elapsedTicks;
		cameraYaw = startAngle;
		cameraPitch = startPitch;
		cameraDistance = 16F;
		updateCamera();
		messageLines = null;
		messageShown = false;
		resultMessageShown = false;
		SoundManager.play(2);
	}

	/**
	 * Sweeps the camera over 4000 ticks, and when the frame reaches 4000, switches to play via
	 * endRound. At frame 2000 the ratio is 0.5.
	 */
	private void animateIntro() {
		int now = elapsedTicks;
		int frame = now - phaseStart;
		if (frame >= 4000) {
			endRound();
			return;
		}
		float ratio = frame / 4000F;
		cameraYaw = MathUtil.lerp(startAngle, targetAngle, ratio);
		cameraPitch = MathUtil.lerp(startPitch, targetPitch, ratio);
		cameraDistance = MathUtil.lerp(16F, 10F, ratio);
		updateCamera();
		// The title shows once, after the first 1000 ticks.
		if (messageShown || frame <= 1000) {
			return;
		}
		messageShown = true;
		if (MainGameScreen.gameMode == 1) {
			showMessage(GameCanvas.texts[43], 4000);
			return;
		}
		StringBuffer buffer = new StringBuffer();
		if (MainGameScreen.gameMode == 2) {
			// Mode 2 prefixes the title with texts[31], the stage number and ": ".
			buffer.append(GameCanvas.texts[31]).append(' ').append(levelIndex).append(':').append(' ');
		}
		// The title is looked up by layout index, not by stage index.
		buffer.append(MainGameScreen.shopItemNames[levelMap[levelIndex]]);
		showMessage(buffer.toString(), 4000);
	}

	/**
	 * Result 1 means the opponent died and 2 means the player died. savedAngle keeps the current
	 * yaw as the start point for the result sweep.
	 */
	private void finishRound(int result) {
		phase = 3;
		resultStart = elapsedTicks;
		roundResult = result;
		savedAngle = cameraYaw;
		if (roundResult == 1) {
			opponentLives--;
			SoundManager.play(3);
		}
		if (roundResult == 2) {
			playerLives--;
			if (MainGameScreen.gameMode == 1) {
				SoundManager.play(3);
			} else {
				SoundManager.play(4);
			}
		}
		dirtyFlags |= 2;
		// Clearing keyIndex means only a key pressed after the round ends can skip the result.
		keyIndex = 0;
	}

	/**
	 * Mode 1 always leaves after one round; other modes play rounds until one side has no lives.
	 */
	private void resumeAfterResult() {
		if (MainGameScreen.gameMode == 1) {
			setPending(roundResult);
			return;
		}
		if (playerLives == 0 || opponentLives == 0) {
			setPending(roundResult);
			return;
		}
		startRound();
	}

	private void animateResult() {
		int now = elapsedTicks;
		int frame = now - resultStart;
		boolean skipResult = keyIndex == 1;
		// The result ends after 16000 ticks, or after 2000 ticks if keyIndex became 1.
		if (frame >= 16000 || (skipResult && frame >= 2000)) {
			resumeAfterResult();
			return;
		}
		// The ratio reaches 1 at 4000 ticks. Pitch and distance lerp from their current values
		// each frame, so they ease in rather than move linearly.
		float ratio = Math.min(frame / 4000F, 1F);
		cameraYaw = MathUtil.lerp(savedAngle, fallAngle, ratio);
		cameraPitch = MathUtil.lerp(cameraPitch, fallPitch, ratio);
		cameraDistance = MathUtil.lerp(cameraDistance, 11.8F, ratio);
		// Only a dead tank keeps updating here.
		if (playerTank.dead) {
			playerTank.onUpdate();
		}
		if (opponentTank.dead) {
			opponentTank.onUpdate();
		}
		updateCamera();
		if (resultMessageShown) {
			return;
		}
		// In mode 1 resultMessageShown is never set, so this message is issued again every frame
		// and its 8000-tick timer keeps restarting.
		if (MainGameScreen.gameMode == 1) {
			showMessage(GameCanvas.texts[44], 8000);
			return;
		}
		if (frame <= 2000) {
			return;
		}
		resultMessageShown = true;
		String text = null;
		// Label choice: a won round uses 7, a won match uses 9, and a won match at the final stage
		// in mode 2 uses 11; a lost round uses 8 and a lost match uses 10.
		if (roundResult == 1) {
			if (opponentLives == 0) {
				if (MainGameScreen.gameMode == 2 && MainGameScreen.currentStage == MainGameScreen.maxStage) {
					text = MainGameScreen.menuLabels[11];
				} else {
					text = MainGameScreen.menuLabels[9];
				}
			} else {
				text = MainGameScreen.menuLabels[7];
			}
		}
		if (roundResult == 2) {
			if (playerLives == 0) {
				text = MainGameScreen.menuLabels[10];
			} else {
				text = MainGameScreen.menuLabels[8];
			}
		}
		if (text == null) {
			return;
		}
		// texts[46] is appended after the label.
		showMessage(new StringBuffer().append(text).append(" ").append(GameCanvas.texts[46]).toString(), 8000);
	}

	/**
	 * Intro done: the camera snaps to the preset targets at distance 10 and play begins.
	 */
	private void endRound() {
		phase = 0;
		cameraYaw = targetAngle;
		cameraPitch = targetPitch;
		cameraDistance = 10F;
		keyIndex = 0;
		playerTank.deactivate();
		opponentTank.deactivate();
		SoundManager.play(1);
	}

	/**
	 * Tanks update before items, and the opponent's death is checked first, so when both die in
	 * one frame the round counts as a win.
	 */
	private void playRound() {
		refreshPlayers();
		updateHits();
		if (opponentTank.dead) {
			finishRound(1);
			return;
		}
		if (playerTank.dead) {
			finishRound(2);
			return;
		}
		updateFollowCamera();
	}

	private void refreshPlayers() {
		playerTank.onUpdate();
		opponentTank.onUpdate();
	}

	/**
	 * Each time is set one full delay in the past, so every item is visible from the start. A
	 * delay of 5 gives now minus 5000, and elapsed 5000 passes the check.
	 */
	private void initHitTimes() {
		int count = hitScript.length / 4;
		hitTimes = new int[count];
		for (int i = 0; i < count; i++) {
			int delay = 1000 * hitScript[4 * i + 3];
			hitTimes[i] = elapsedTicks - delay;
		}
	}

	/**
	 * Allocates hitTimes as well, but startRound's initHitTimes fills it afterwards.
	 */
	private void createSprites() {
		int count = hitScript.length / 4;
		hitTimes = new int[count];
		laneBones = new Bone[count];
		laneSprites = new Bone[count];
		for (int i = 0; i < count; i++) {
			createLaneSprites(i);
		}
	}

	/**
	 * The Model3D is shared by all items and made once; the sprite field is replaced by each call
	 * to Assets.acquire(2). Bone positions use the raw x and y from hitScript.
	 */
	private void createLaneSprites(int index) {
		short x = hitScript[4 * index + 0];
		short y = hitScript[4 * index + 1];
		short type = hitScript[4 * index + 2];
		int color = teamColors[type];
		if (model == null) {
			model = new Model3D();
			model.activate();
		}
		sprite = (TextureSprite) Assets.acquire(2);
		Bone bone = new Bone();
		bone.color = color;
		bone.setKind(1);
		bone.host = model;
		bone.setScale(1.5F);
		bone.setPosition(x, y, 1.5F);
		laneBones[index] = bone;
		Renderer.instance.addBone(bone);
		Bone sprite = new Bone();
		sprite.setKind(3);
		sprite.host = this.sprite;
		sprite.setPosition(x, y, 1.5F);
		sprite.setPrimaryAxis(5);
		sprite.setSecondaryAxis(7);
		laneSprites[index] = sprite;
		Renderer.instance.addBone(sprite);
	}

	private void updateHits() {
		int count = hitScript.length / 4;
		for (int i = 0; i < count; i++) {
			checkHit(i);
		}
	}

	/**
	 * An item is hidden until delay has passed since its last pickup, and is then added back to
	 * the renderer unless frozen.
	 */
	private void checkHit(int index) {
		float dt = deltaSeconds;
		short x = hitScript[4 * index + 0];
		short y = hitScript[4 * index + 1];
		int delay = 1000 * hitScript[4 * index + 3];
		int start = hitTimes[index];
		int now = elapsedTicks;
		int elapsed = now - start;
		if (elapsed < delay) {
			return;
		}
		Bone label = laneBones[index];
		if (!label.frozen) {
			Renderer.instance.addBone(label);
		}
		label.active = true;
		Bone marker = laneSprites[index];
		if (!marker.frozen) {
			Renderer.instance.addBone(marker);
		}
		marker.active = true;
		// The spin, bob and wobble state is shared, so it advances once for each visible item each
		// frame. Bob bounces within ±0.8 and wobble within ±0.2 by reversing speed at the bounds.
		spinAngle += dt * 1.5F;
		bobOffset += dt * bobSpeed;
		if (bobOffset < -0.8F) {
			bobOffset = -0.8F;
			bobSpeed = -bobSpeed;
		}
		if (bobOffset > 0.8F) {
			bobOffset = 0.8F;
			bobSpeed = -bobSpeed;
		}
		label.setPosition(x, y, 1.5F + bobOffset);
		wobbleAngle += dt * wobbleSpeed;
		if (wobbleAngle < -0.2F) {
			wobbleAngle = -0.2F;
			wobbleSpeed = -wobbleSpeed;
		}
		if (wobbleAngle > 0.2F) {
			wobbleAngle = 0.2F;
			wobbleSpeed = -wobbleSpeed;
		}
		label.setScale(1.5F + wobbleAngle);
		marker.setPosition(x, y, 1.5F + bobOffset);
		// The player is tested first; an item can be taken by only one tank per frame.
		if (tryHit(playerTank, index)) {
			return;
		}
		if (tryHit(opponentTank, index)) {
			return;
		}
	}

	/**
	 * Squared distance 2.25 means a pickup radius of 1.5 in the x-y plane. Type 0 adds a charge, 1
	 * a stun and 2 a shot; a pickup restarts that item's respawn timer.
	 */
	private boolean tryHit(Tank tank, int index) {
		Bone label = laneBones[index];
		float distance = tank.position.distanceSquaredXY(label.vector);
		if (distance > 2.25F) {
			return false;
		}
		short type = hitScript[4 * index + 2];
		switch (type) {
			case 0:
				tank.chargesLeft++;
				break;
			case 1:
				tank.stunsLeft++;
				break;
			case 2:
				tank.ammo++;
				break;
		}
		hitTimes[index] = elapsedTicks;
		spawnHitEffect(index);
		return true;
	}

	/**
	 * Both bones of the item get a Mover with a 500-tick lifetime along burstDirection.
	 */
	private void spawnHitEffect(int index) {
		Bone bone = laneBones[index];
		Mover mover = new Mover();
		mover.target = bone;
		mover.lifetime = 500;
		mover.setDirection(burstDirection);
		Renderer.instance.addBehaviour(mover);
		Bone sprite = laneSprites[index];
		Mover spriteMover = new Mover();
		spriteMover.target = sprite;
		spriteMover.lifetime = 500;
		spriteMover.setDirection(burstDirection);
		Renderer.instance.addBehaviour(spriteMover);
	}

	/**
	 * The yaw turns toward targetAngle at no more than 0.5 radians per second. The distance target
	 * is 10 + 6 × dynamic: at full speed while charging dynamic is 1.5, giving 19; while stunned
	 * it is 0.5, giving 13. Each frame the distance moves 10% toward the target.
	 */
	private void updateFollowCamera() {
		float dt = deltaSeconds;
		float turnAmount = MathUtil.clamp(targetAngle - cameraYaw, -0.5F, 0.5F);
		cameraYaw += turnAmount * dt;
		float speedRatio = playerTank.speed / playerTank.topSpeed;
		float dynamic = Math.min(1F, speedRatio);
		if (playerTank.stunned) {
			dynamic *= 0.5F;
		}
		if (playerTank.charging) {
			dynamic *= 1.5F;
		}
		cameraDistance = MathUtil.lerp(cameraDistance, 10F + 6F * dynamic, 0.1F);
		cameraPitch = targetPitch;
		updateCamera();
	}

	/** 対象の向きごとのカメラ回転量 **/
	private static final float[] rotationSteps = {
		0F, 1.5707964F, 3.1415927F, 4.712389F
	};
	private float smoothedYaw = 0F;

	/**
	 * The tank's direction, 0 to 3, adds a quarter turn per step to the yaw, which is then
	 * smoothed. The camera position comes from the smoothed yaw and pitch, scaled by
	 * cameraDistance and offset from the tank, and the camera looks at the tank with z as up.
	 */
	private void updateCamera() {
		Renderer renderer = Renderer.instance;
		float step = rotationSteps[currentTank.direction];
		float yaw = cameraYaw + step;
		smoothedYaw = MathUtil.smoothAngle(smoothedYaw, yaw, 0.1F);

		Vector3 cameraPos = scratchVector;
		MathUtil.setFromAngles(cameraPos, smoothedYaw, cameraPitch);
		Vector3 tankPos = currentTank.position;
		cameraPos.multiplyAdd(cameraPos, cameraDistance, tankPos);
		Vector3 target = scratchDirection;
		target.copyFrom(tankPos);
		renderer.lookAt(cameraPos, target, Vector3.UNIT_Z);
	}

	/**
	 * Row 0 is the last stored row. With width 10 and 100 bytes, row 0 col 3 reads index 93 and
	 * row 9 col 3 reads index 3.
	 */
	public static final int tileAt(int col, int row) {
		int stride = tileData.length - levelWidth;
		return tileData[stride - row * levelWidth + col];
	}

	/** プレイヤーのアイテム所持状況をビットで返す **/
	private int itemFlags() {
		int flags = 0;
		flags |= playerTank.chargesLeft != 0 ? 1 : 0;
		flags |= playerTank.stunsLeft != 0 ? 2 : 0;
		flags |= playerTank.ammo != 0 ? 4 : 0;
		return flags;
	}

	public final void beforeUpdate() {
		Renderer.instance.render();
	}

	public final void updateState() {
		int x = 0;
		int imageY = Renderer.viewY;
		GameCanvas.drawTiledImageRegion(x, imageY, x, imageY, Renderer.viewWidth, Renderer.viewHeight, backgroundImage, 0, 0, drawWidth, drawHeight);
	}

	public final void afterUpdate() {
		drawScoreBar();
		drawLives();
		drawHud();
		// Clears the three low dirty bits after drawing, so the bar is only redrawn when something
		// sets a bit again.
		dirtyFlags &= ~7;
		if (messageLines == null) {
			return;
		}
		int now = elapsedTicks;
		int elapsed = now - messageStart;
		// A message expires once its duration in ticks has passed.
		if (elapsed > messageDuration) {
			messageLines = null;
			return;
		}
		drawMessage();
	}

	/**
	 * Minimap in the view's top-left corner; its longer side is a quarter of the screen width. At
	 * width 240 with a 20 by 10 level, barW is 60, mapW 60 and mapH 30.
	 */
	private void drawScoreBar() {
		Graphics g = GMIDlet.graphics;
		int screenWidth = GameCanvas.screenWidth;
		int screenHeight = GameCanvas.screenHeight;
		int max = Math.max(levelWidth, levelHeight);
		int barW = screenWidth / 4;
		g.setClip(0, 0, screenWidth, screenHeight);
		int imageY = Renderer.viewY;
		int dx = 0, dy = imageY;
		int mapW = barW * levelWidth / max;
		int mapH = barW * levelHeight / max;
		g.setColor(0x101040);
		g.fillRect(dx, dy, mapW, mapH);
		g.setColor(0xFFFFFF);
		g.drawRect(dx + 1, dy + 1, mapW - 2, mapH - 2);

		g.setColor(hudColors[0]);
		playerTank.draw(g, dx, dy, mapW, mapH);
		g.setColor(hudColors[1]);
		opponentTank.draw(g, 0, imageY, mapW, mapH);

		float baseW = 16F * levelWidth;
		float baseH = 16F * levelHeight;
		int count = hitScript.length / 4;
		for (int i = 0; i < count; i++) {
			Bone label = laneBones[i];
			// Items are marked only when both active and frozen.
			if (!label.active || !label.frozen) {
				continue;
			}
			// World x and y are divided by 16 times the level size; y is flipped so larger y is
			// drawn higher.
			float worldX = hitScript[4 * i + 0];
			float worldY = hitScript[4 * i + 1];
			short type = hitScript[4 * i + 2];
			int color = teamColors[type];
			int scaledX = dx + MathUtil.round(mapW * worldX / baseW);
			int scaledY = imageY + mapH - MathUtil.round(mapH * worldY / baseH);
			g.setColor(color);
			g.fillRect(scaledX - 1, scaledY - 1, 2, 2);
		}
	}

	/**
	 * Image 9 is a grid of 5 by 2 frames: row 0 marks player lives and row 1 opponent lives, drawn
	 * from the right edge leftward. Anchor 20 is TOP|LEFT.
	 */
	private void drawLives() {
		Graphics g = GMIDlet.graphics;
		int screenWidth = GameCanvas.screenWidth;
		g.setClip(0, 0, screenWidth, GameCanvas.screenHeight);
		Image image = GMIDlet.images[9];
		int frameW = GMIDlet.getImageWidth(9) / 5;
		int frameH = GMIDlet.getImageHeight(9) / 2;
		int x = screenWidth - frameW;
		int y = Renderer.viewY + 2;
		for (int i = 0; i < playerLives; i++) {
			g.drawRegion(image, 0, 0, frameW, frameH, 0, x, y, 20);
			x -= frameW + 2;
		}
		x = screenWidth - frameW;
		y += frameH + 2;
		for (int i = 0; i < opponentLives; i++) {
			g.drawRegion(image, 0, frameH, frameW, frameH, 0, x, y, 20);
			x -= frameW + 2;
		}
	}

	/**
	 * The bar background and key frame are repainted only when dirty bit 1 is set; the icons are
	 * also repainted when item possession changes.
	 */
	private void drawHud() {
		Graphics g = GMIDlet.graphics;
		int screenWidth = GameCanvas.screenWidth;
		int screenHeight = GameCanvas.screenHeight;
		g.setClip(0, 0, screenWidth, screenHeight);
		boolean backgroundDirty = (dirtyFlags & 1) != 0;
		int flags = itemFlags();
		boolean iconsDirty = (flags ^ lastFlags) != 0;
		lastFlags = flags;
		int barH = GMIDlet.getImageHeight(11);
		if (backgroundDirty) {
			GameCanvas.drawTiledImage(0, screenHeight - barH, screenWidth, barH, GMIDlet.images[11]);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		if (backgroundDirty) {
			int x = 0;
			// Frame 8 moves to the right edge when key codes 11 and 1 are equal; anchor 36 is
			// BOTTOM|LEFT.
			if (GMIDlet.keyCodes[11] == GMIDlet.keyCodes[1]) {
				x = screenWidth - GMIDlet.getImageWidth(8);
			}
			GMIDlet.drawFrame(8, x, screenHeight, 36);
		}
		if (backgroundDirty || iconsDirty) {
			int iconW = GMIDlet.getImageWidth(8);
			// Three icons are spaced between two frame-8 widths. With width 240 and iconW 30,
			// spacing is 60 and the icons sit at x 60, 120 and 180.
			int spacing = (screenWidth - 2 * iconW) / 3;
			int centerX = iconW + spacing / 2;
			int centerY = screenHeight - barH + (barH - GMIDlet.getImageHeight(9) / 2) / 2;
			drawHudIcon(centerX + 0 * spacing, centerY, 0, playerTank.chargesLeft);
			drawHudIcon(centerX + 1 * spacing, centerY, 1, playerTank.stunsLeft);
			drawHudIcon(centerX + 2 * spacing, centerY, 2, playerTank.ammo);
		}
	}

	/**
	 * Frame column is index + 1; row 1 is used when the count is zero, row 0 otherwise.
	 */
	private void drawHudIcon(int x, int y, int index, int count) {
		int selection = 0;
		if (count == 0) {
			selection = 1;
		}
		GMIDlet.drawSprite(9, x - GMIDlet.getImageWidth(9) / 5 / 2, y, 5, 2, index + 1, selection);
	}

	/**
	 * Wrap width is 80% of the screen minus 8, so 240 gives 184. Calling again replaces the
	 * current message and restarts its timer.
	 */
	public final void showMessage(String message, int duration) {
		int width = GameCanvas.screenWidth;
		width = width * 80 / 100;
		width -= 4 + 4;
		messageStart = elapsedTicks;
		messageDuration = duration;
		messageLines = Panel.wrapText(message, width, 4);
	}

	/**
	 * The box is 90% of the screen wide and 16 plus one line height per line tall, centred on
	 * screen; anchor 17 is TOP|HCENTER.
	 */
	private void drawMessage() {
		Graphics g = GMIDlet.graphics;
		int screenWidth = GameCanvas.screenWidth;
		int screenHeight = GameCanvas.screenHeight;
		int lineCount = messageLines.length;
		int lineHeight = GMIDlet.getLineHeight(4);
		int width = screenWidth * 90 / 100;
		int height = 8 + lineCount * lineHeight + 8;
		int x = (screenWidth - width) / 2;
		int y = (screenHeight - height) / 2;
		g.setColor(0x101040);
		g.fillRect(x, y, width, height);
		g.setColor(0x83BCFF);
		g.drawRect(x + 2, y + 2, width - 4, height - 4);
		g.setColor(0xFFFFFF);
		g.drawRect(x + 1, y + 1, width - 4, height - 4);
		int centerX = x + width / 2;
		int lineY = y + 8;
		for (int i = 0; i < lineCount; i++) {
			GMIDlet.drawString(4, messageLines[i], centerX, lineY, 17);
			lineY += lineHeight;
		}
	}
}
