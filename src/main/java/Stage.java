/*
 * Reads a stage description from a byte blob and plays it as a camera path with timed captions.
 * Calls run in this order: load, activate, which fetches the model and two curves and sets the
 * caption-area geometry, and enter, which sets the viewport between the two frame bars and the
 * start camera. Each frame then calls seek, which takes the model's animated position as the
 * cursor, applyAppearance, which rebuilds the view matrix from both curves at that cursor, render
 * and paint. paint draws the framing bars, a blinking label and the caption whose segment covers
 * the cursor. hide and deactivate undo enter and activate.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Stage extends Assets {

	public int stageId;
	private int baseOffset;

	private int trackIndex;
	private short[] segments;

	// 舞台パラメータ表
	private float[] params;

	private int curveAId;

	private int curveBId;

	private short[] marginPercents;
	private ModelPart track;
	private NurbsCurve curveA;

	private NurbsCurve curveB;
	private int cursor;

	private int segmentCount;

	private int frameCounter;
	private int trackLength;

	private int segmentIndex;

	// 字幕領域ジオメトリ（activate で設定）

	private int textTop;
	private int textWidth;
	private int textAreaHeight;
	private int topMargin;
	private int bottomMargin;
	private int backgroundColor;
	private float fieldOfView;
	private static Matrix4 scratchMatrix = new Matrix4();

	private String[] pageLines;

	/**
	 * Reads, in order: stageId byte, track byte, float params, two curve-id bytes, short margin
	 * percents, int background colour, short segment triples, then a short count of tagged
	 * attributes. Arrays carry a 2-byte length prefix. The return value is the offset just past
	 * the record.
	 */
	public final int load(byte[] data, int offset, int count) {

		this.stageId = MathUtil.readByte(data, offset);
		offset++;

		this.trackIndex = MathUtil.readByte(data, offset);
		offset++;

		this.params = MathUtil.readFloatArray(data, offset);
		offset += (2 + 4 * this.params.length);

		this.curveAId = MathUtil.readByte(data, offset);
		offset++;
		this.curveBId = MathUtil.readByte(data, offset);
		offset++;

		// 枠マージン 百分率
		this.marginPercents = MathUtil.readShortArray(data, offset);
		offset += (2 + 2 * this.marginPercents.length);

		// 背景色
		this.backgroundColor = MathUtil.readInt(data, offset);
		offset += 4;
		this.segments = MathUtil.readShortArray(data, offset);
		offset += (2 + 2 * this.segments.length);

		// 追加属性
		int ng = MathUtil.readShort(data, offset);
		offset += 2;
		// The only attribute tag is 0, which sets baseOffset; any other tag throws.
		while (--ng >= 0) {
			byte b = data[offset++];
			switch (b) {
			case 0:
				baseOffset = MathUtil.readInt(data, offset);
				offset += 4;
				break;
			default:
				throw new IllegalArgumentException();
			}
		}
		return offset;
	}

	public final void activate() {
		int fontHeight = GMIDlet.getLineHeight(4) + 2;
		// Margins are percentages of a line height. For example, a line height of 16 with 150
		// gives 24 pixels. marginPercents needs at least two entries.
		this.topMargin = fontHeight * this.marginPercents[0] / 100;
		this.bottomMargin = fontHeight * this.marginPercents[1] / 100;
		this.track = (ModelPart) Assets.acquire(this.stageId);
		this.curveA = Assets.getSequence(this.curveAId);
		this.curveB = Assets.getSequence(this.curveBId);
		this.fieldOfView = MathUtil.toRadians(this.params[0]);
		// Captions are wrapped to the screen width minus 16 pixels of padding and placed 4 pixels
		// below the top of the bottom bar.
		this.textWidth = GameCanvas.screenWidth - 4 - 12;
		this.textAreaHeight = this.bottomMargin - 4;
		this.textTop = GameCanvas.screenHeight - this.bottomMargin + 2 + 2;
		// getFrameStart gives the frame that enter() uses as the starting cursor.
		this.segmentCount = this.track.getFrameStart(this.trackIndex);
		this.trackLength = this.track.getFrameLength(this.trackIndex);
	}

	public final void deactivate() {
		Assets.release(this.stageId);
	}

	public final void enter() {
		this.cursor = this.segmentCount; // アニメ位置を開始フレームへ
		this.segmentIndex = 0;
		this.pageLines = null;

		float near = this.params[1];
		float far = this.params[2];
		Renderer engine = Renderer.instance;
		engine.setViewport(0, this.topMargin, GameCanvas.screenWidth, GameCanvas.screenHeight - (this.topMargin + this.bottomMargin));
		engine.setPerspective(this.fieldOfView, near, far);

		// Both curves write into the same matrix before it becomes the view matrix.
		this.curveA.evaluate(scratchMatrix, this.cursor);
		this.curveB.evaluate(scratchMatrix, this.cursor);
		engine.setViewMatrix(scratchMatrix);
		engine.setBackgroundColor(this.backgroundColor);
		engine.setColorClear(true);
	}

	public final void hide() {
		Renderer engine = Renderer.instance;
		engine.setColorClear(false);
	}

	/** 現在のカーソル位置でカメラ変換を更新する。 */
	public final void applyAppearance() {
		Renderer engine = Renderer.instance;
		this.curveA.evaluate(scratchMatrix, this.cursor);
		this.curveB.evaluate(scratchMatrix, this.cursor);
		engine.setViewMatrix(scratchMatrix);
	}

	public final void paint() {

		// --- 枠 ---
		Graphics g = GMIDlet.graphics;
		Image frame = GMIDlet.images[0];
		{
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			GameCanvas.drawTiledImageRegion(0, 0, 0, 0, GameCanvas.screenWidth, this.topMargin, frame, 0, 0, frame.getWidth(), frame.getHeight());
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			GameCanvas.drawTiledImageRegion(0, 0, 0, GameCanvas.screenHeight - this.bottomMargin, GameCanvas.screenWidth, this.bottomMargin, frame, 0, 0, frame.getWidth(), frame.getHeight());
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setColor(0x59adfe);
			g.drawLine(0, this.topMargin, GameCanvas.screenWidth, this.topMargin);
			g.drawLine(0, GameCanvas.screenHeight - this.bottomMargin, GameCanvas.screenWidth, GameCanvas.screenHeight - this.bottomMargin);

			// 点滅表示
			boolean blink = ((++this.frameCounter / 7) & 1) != 0;
			if (blink) {
				int fontHeight = GMIDlet.getLineHeight(3);
				int topY = Math.max(topMargin, fontHeight + 8);
				// Centres the label in the top bar, treated as at least fontHeight+8 tall, and
				// never closer than 2 pixels to the top.
				int centerY = Math.max(2, (topY - fontHeight) / 2);
				GMIDlet.drawString(3, GameCanvas.texts[42], 2, centerY, 0);
			}
		}

		// カーソル位置に当たる段を探す
		{
			// Segments are triples of text id, start frame and length. For example, (5, 100, 40)
			// covers cursors 100 to 139. Segments the cursor has passed advance segmentIndex and
			// clear the cached lines, so the search resumes there next frame.
			for (int i = this.segmentIndex, n = this.segments.length / 3; i < n; i++) {
				int start = this.segments[3 * i + 1];
				int end = start + this.segments[3 * i + 2];
				if (this.cursor < start) {
					break;
				} else if (this.cursor < end) {
					this.drawText();
					break;
				} else { // 超えた
					++this.segmentIndex;
					this.pageLines = null;
				}
			}
		}

	}

	private void drawText() {

		// 字幕を行ごとに中央揃えで描く

		Panel lines = null;
		int rowHeight = GMIDlet.getLineHeight(4) + 2;

		// The wrapped lines are cached until the segment changes.
		if (this.pageLines == null) {
			int textId = this.segments[3 * this.segmentIndex + 0];
			this.pageLines = Panel.wrapText(MainGameScreen.menuLabels[textId], this.textWidth, 4);
		}
		int blockHeight = rowHeight * this.pageLines.length;
		// Centres the line block vertically in the caption area. Anchor 20 is Graphics.TOP |
		// Graphics.LEFT.
		int lineY = this.textTop + (this.textAreaHeight - blockHeight) / 2;
		for (int i = 0; i < this.pageLines.length; i++) {
			String line = this.pageLines[i];
			int width = GMIDlet.stringWidth(4, line);
			GMIDlet.drawString(4, line, (GameCanvas.screenWidth - width) / 2, lineY, 20);
			lineY += rowHeight;
		}

	}

	public final void render(Bone b) {
		this.track.render(b);
	}

	public final void seek(int cursor) {
		// The cursor is clamped to the last frame, and then takes whatever frame track.animate
		// returns.
		cursor = Math.min(cursor, this.trackLength - 1);
		this.cursor = this.track.animate(this.trackIndex, cursor);
	}

	public final int getTotalLength() {
		// baseOffset is 0 unless the record carried attribute tag 0.
		return this.track.getFrameLength(this.trackIndex) + this.baseOffset;
	}

}
