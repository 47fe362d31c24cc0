/*
 * Builds and draws a tile floor for the current level with M3G. activate() builds three meshes
 * with their appearances: a single tile quad, a mesh of thin line quads and four textured border
 * walls. The level size and texture set are read from BattleScreen at that point, so it needs
 * those set first. render() walks every tile and skips those whose centre sphere is not visible.
 * For tiles within four of the current tank's tile, it draws the tinted, translucent tile quad and
 * the line mesh through one shared transform, then draws the walls.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class GridRenderer extends Assets {

	/**
	 * Static scratch vectors shared by every instance. buildBorderMesh uses tmpOrigin as a corner
	 * before buildGridMesh reuses it, which works only because activate calls them in that order.
	 */
	private static Vector3 tmpCorner = new Vector3();

	private static Vector3 tmpOrigin = new Vector3();
	private VertexBuffer cellVertices;
	private TriangleStripArray cellStrips;
	private VertexBuffer gridVertices;
	private TriangleStripArray gridStrips;
	private VertexBuffer borderVertices;
	private TriangleStripArray borderStrips;
	private Appearance borderAppearance;
	private Appearance tileAppearance;
	private Appearance gridAppearance;
	private Transform tileTransform;
	private Vector3 probe;
	private float viewRadius;

	private int[] tileColors;

	public GridRenderer() {
		// ARGB tile tints with alpha 0x60, indexed by BattleScreen.tileAt(), so that call must
		// return 0, 1 or 2.
		this.tileColors = new int[] { 0x600000CC, 0x6000CC00, 0x60CC0000 };
		this.tileTransform = new Transform();
		this.probe = new Vector3();
		// Radius for the per-tile visibility test: sqrt(256) = 16, which covers a 16×16 tile's
		// half-diagonal of about 11.3 around its centre probe.
		this.viewRadius = (float) Math.sqrt(256.0);
	}

	public final void activate() {
		this.buildBorderMesh();
		this.buildCellMesh();
		this.buildGridMesh();

		CompositingMode blend;
		(blend = new CompositingMode()).setBlending(CompositingMode.ALPHA);
		blend.setDepthTestEnable(false);
		blend.setDepthWriteEnable(true);

		this.tileAppearance = new Appearance();
		this.tileAppearance.setPolygonMode(Assets.cullFrontMode);
		this.tileAppearance.setCompositingMode(blend);

		CompositingMode lines;
		(lines = new CompositingMode()).setDepthTestEnable(false);
		lines.setDepthWriteEnable(false);

		this.gridAppearance = new Appearance();
		this.gridAppearance.setPolygonMode(Assets.cullFrontMode);
		this.gridAppearance.setCompositingMode(lines);
	}

	/**
	 * 1 quad per tile.
	 */
	private void buildCellMesh() {
		Vector3 up = Vector3.UNIT_X;

		short[] v;
		// Twelve shorts hold four vertices of three coordinates each: one 16×16 quad in the XY
		// plane with its corner at the origin.
		Assets.buildQuad(
				v = new short[12],
				0,
				Vector3.UNIT_X,
				Vector3.UNIT_Y,
				Vector3.ZERO,
				16.0F, 16.0F, up);

		VertexArray pos = new VertexArray(4, 3, 2);
		pos.set(0, 4, v);
		this.cellVertices = new VertexBuffer();
		// This red default is replaced in render() by the tint of each tile before each draw.
		this.cellVertices.setDefaultColor(0xFFFF0000);
		Assets.applyPositions(this.cellVertices, pos, up);
		this.cellStrips = Assets.createStrip(1);
	}

	private void buildGridMesh() {
		Vector3 corner = tmpCorner;
		Vector3 up = tmpOrigin;
		MathUtil.setRange(up, -0.2F, 16.0F);

		int quad = 0;
		// 192 shorts are 64 vertices of three coordinates, the size given to the VertexArray
		// below.
		short[] v = new short[192];

		// Each line is 0.2 wide, so it is offset by half that (0.1) to centre it on the cursor.
		float half = 0.5F * 0.2F;

		float xCursor;
		float yCursor;
		int iter;

		// iter goes from 0 to 1, so the body runs once at xCursor 0. It writes one flat strip
		// along Y at x = 0 and one upright strip in the YZ plane.
		for (xCursor = 0.0F, iter = 0; iter < 1; xCursor += 4 * 4.0F) {
			corner.set(xCursor - half, 0.0F, 0.0F);
			Assets.buildQuad(v, quad++, Vector3.UNIT_X, Vector3.UNIT_Y, corner,
					0.2F, 16.0F, up);
			corner.set(xCursor, 0.0F, 0.0F - half);
			Assets.buildQuad(v, quad++, Vector3.UNIT_Y, Vector3.UNIT_Z, corner, 16.0F, 0.2F, up);
			iter++;
		}

		// This loop runs once at yCursor 0, writing the matching pair of strips along X at y = 0.
		for (yCursor = 0.0F, iter = 0; iter < 1; yCursor += 4 * 4.0F) {
			corner.set(0.0F, yCursor - half, 0.0F);
			Assets.buildQuad(v, quad++, Vector3.UNIT_X, Vector3.UNIT_Y, corner, 16.0F, 0.2F, up);
			corner.set(0.0F, yCursor, 0.0F - half);
			Assets.buildQuad(v, quad++, Vector3.UNIT_X, Vector3.UNIT_Z, corner, 16.0F, 0.2F, up);
			iter++;
		}

		VertexArray pos = new VertexArray(64, 3, 2);
		pos.set(0, 64, v);

		this.gridVertices = new VertexBuffer();
		this.gridVertices.setDefaultColor(0xFFFFFFFF);
		Assets.applyPositions(this.gridVertices, pos, up);
		this.gridStrips = Assets.createStrip(16);
	}

	private void buildBorderMesh() {
		short[] v = new short[48];

		// Wall lengths in world units: 16 per tile. For example, a level 10 tiles wide gives walls
		// 160 long.
		float width = BattleScreen.levelWidth * 16.0F;
		float depth = BattleScreen.levelHeight * 16.0F;

		Vector3 up = Vector3.UNIT_X;
		Vector3 corner = tmpOrigin;
		int side = 0;

		// The four 4-high walls go around the rectangle's corners in turn, each running along the
		// next edge: up +Y, along +X, down −Y, back along −X.
		corner.set(0.0F, 0.0F, 0.0F);
		Assets.buildQuad(v, side++, Vector3.UNIT_Y, Vector3.UNIT_Z, corner, depth, 4.0F, up);
		corner.set(0.0F, depth, 0.0F);
		Assets.buildQuad(v, side++, Vector3.UNIT_X, Vector3.UNIT_Z, corner, width, 4.0F, up);
		corner.set(width, depth, 0.0F);
		Assets.buildQuad(v, side++, Vector3.NEG_Y, Vector3.UNIT_Z, corner, depth, 4.0F, up);
		corner.set(width, 0.0F, 0.0F);
		Assets.buildQuad(v, side++, Vector3.NEG_X, Vector3.UNIT_Z, corner, width, 4.0F, up);

		VertexArray pos = new VertexArray(16, 3, 2);
		pos.set(0, 16, v);

		byte[] uv = new byte[32];

		int texRepeat = 1;

		// U runs to levelWidth on every wall. With WRAP_REPEAT, a 10-tile-wide level repeats the
		// texture ten times along each wall.
		int U_max = texRepeat * BattleScreen.levelWidth;

		for (int i = 0; i < 4; i++) {
			// Each side's four vertices get (0,1), (U_max,1), (0,0) and (U_max,0). The coordinates
			// sit in a byte array (component size 1), so U_max must fit a signed byte.
			Assets.putBytePair(uv, 4 * i + 0, 0, 1);
			Assets.putBytePair(uv, 4 * i + 1, U_max, 1);
			Assets.putBytePair(uv, 4 * i + 2, 0, 0);
			Assets.putBytePair(uv, 4 * i + 3, U_max, 0);
		}

		VertexArray tex = new VertexArray(16, 2, 1);
		tex.set(0, 16, uv);

		this.borderVertices = new VertexBuffer();
		this.borderVertices.setDefaultColor(0xFF00FF00);
		Assets.applyPositions(this.borderVertices, pos, up);
		this.borderVertices.setTexCoords(0, tex, 1.0F, null);
		this.borderStrips = Assets.createStrip(4);

		Texture2D texture = Assets.getTexture(5 + BattleScreen.textureSet);
		texture.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);

		PolygonMode poly;
		(poly = new PolygonMode()).setCulling(PolygonMode.CULL_BACK);
		poly.setPerspectiveCorrectionEnable(true);

		this.borderAppearance = new Appearance();
		this.borderAppearance.setPolygonMode(poly);
		// With no compositing mode, the walls draw with M3G's default opaque compositing.
		this.borderAppearance.setCompositingMode(null);
		this.borderAppearance.setTexture(0, texture);
	}

	/** Draws the visible tiles near the tracked position, then the border walls. */
	public final void render(Bone context) {
		Graphics3D g3d = Renderer.graphics3D;
		Renderer r3d = Renderer.instance;

		// Tile column and row holding the current tank. For example, x = 70 gives floor(4.375) =
		// 4.
		int centerX = (int) Math.floor(BattleScreen.current.currentTank.position.x / 16.0F);
		int centerY = (int) Math.floor(BattleScreen.current.currentTank.position.y / 16.0F);

		int cols = BattleScreen.levelWidth;
		int rows = BattleScreen.levelHeight;

		float tileX = 0.0F;
		float tileY = 0.0F;

		for (int y = 0; y < rows; y++, tileY += 16.0F) {
			tileX = 0.0F;
			for (int x = 0; x < cols; x++, tileX += 16.0F) {
				// The probe sits at the tile centre, eight units in from its corner.
				probe.set(tileX + 8.0F, tileY + 8.0F, 0.0F);

				if (!r3d.isSphereVisible(this.probe, this.viewRadius)) {
					continue;
				}

				int radiusX = Math.abs(centerX - x);
				int radiusY = Math.abs(centerY - y);

				// Keeps only a 9×9 block of tiles (Chebyshev distance ≤ 4). With centerX 4 that
				// block covers columns 0 to 8.
				boolean near = radiusX <= 4 && radiusY <= 4;
				if (near) {
					// The shared transform is moved to this tile's origin and moved back at the
					// end of the branch, so it returns to where it started for the next tile.
					this.tileTransform.postTranslate(tileX, tileY, 0.0F);
					int tileType = BattleScreen.tileAt(x, y);
					int color = this.tileColors[tileType];
					// The single cell buffer is shared by all tiles, so its default colour is set
					// just before each tile's draw.
					this.cellVertices.setDefaultColor(color);
					g3d.render(this.cellVertices, this.cellStrips,
							this.tileAppearance, this.tileTransform);

					boolean neighbor = (radiusX <= 4)
							&& (radiusY <= 4);
					if (neighbor) {
						g3d.render(this.gridVertices, this.gridStrips,
								this.gridAppearance, this.tileTransform);
					}
					this.tileTransform.postTranslate(-tileX, -tileY, 0.0F);
				}
			}
		}
		// A null transform renders the walls in world coordinates, with no tile offset.
		g3d.render(this.borderVertices, this.borderStrips, borderAppearance, null);
	}

}
