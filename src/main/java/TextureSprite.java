/*
 * Builds and draws an additive-blended, billboard-style sprite made of up to three crossed
 * axis-aligned quads. `load` reads the parameters from an opcode-tagged byte record. `activate`
 * creates the texture appearance and calls `buildGeometry` to fill the vertex buffer, positions
 * and per-frame texture coordinates. `render` activates lazily on first use, culls against a
 * bounding sphere in the bone's pose, and then draws with the bone's transform.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class TextureSprite extends Assets {

	public int textureIndex;
	public int frameColumns;
	public int frameRows;
	public int firstFrame;
	public int frameCount;
	private int quadMask; // bit0=XY, bit1=XZ, bit2=YZ
	private float halfWidth = 1;
	private float halfHeight = 1;
	private float halfDepth = 1;
	private Vector3 center = new Vector3();
	
	private float boundRadius;
	
	private Texture2D texture;
	private Appearance appearance;
	private VertexBuffer vertexBuffer;
	private TriangleStripArray stripArray;
	
	private BoundingBox axisBox = new BoundingBox();

	private static Vector3 axisX = new Vector3();
	private static Vector3 axisY = new Vector3();
	private static Vector3 axisZ = new Vector3();
	private static Vector3 boundsTemp = new Vector3();

	/**
	 * The incoming `size` is ignored and replaced by the leading short, which counts opcode/value
	 * pairs. Each opcode is followed by a 1-, 2- or 4-byte value. For example, count 2 with
	 * opcodes 0 and 6 ends 2+2+5=9 bytes past `offset`, which is the returned position. Any
	 * unknown opcode throws.
	 */
	public final int load (byte[] data, int offset, int size) {
		int position, length, opcode;

		position = offset;
		size = MathUtil.readShort (data, position);
		position += 2;

		for (length = size; --length >= 0;) {
			opcode = data[position++];

			switch (opcode) {
			case 0: textureIndex = MathUtil.readByte (data, position); position++; continue;
			case 1: frameColumns = MathUtil.readShort (data, position); position += 2; continue;
			case 2: frameRows = MathUtil.readShort (data, position); position += 2; continue;
			case 3: firstFrame = MathUtil.readShort (data, position); position += 2; continue;
			case 4: frameCount = MathUtil.readShort (data, position); position += 2; continue;
			case 5: quadMask = MathUtil.readByte (data, position); position++; continue;
			case 6: halfWidth = MathUtil.readFloat (data, position); position += 4; continue;
			case 7: halfHeight = MathUtil.readFloat (data, position); position += 4; continue;
			case 8: halfDepth = MathUtil.readFloat (data, position); position += 4; continue;
			case 9: center.x = MathUtil.readFloat (data, position); position += 4; continue;
			case 10: center.y = MathUtil.readFloat (data, position); position += 4; continue;
			case 11: center.z = MathUtil.readFloat (data, position); position += 4; continue;
			}

			throw new IllegalArgumentException ();
		}

		return position;
	}
	
	public final void activate () {
		this.texture = getTexture (textureIndex);

		CompositingMode mode = new CompositingMode ();
		// Additive blending with no depth test or depth write lets overlapping quads glow together
		// regardless of draw order.
		mode.setBlending (CompositingMode.ALPHA_ADD);
		mode.setDepthTestEnable (false);
		mode.setDepthWriteEnable (false);

		this.appearance = new Appearance ();
		this.appearance.setTexture (0, this.texture);
		this.appearance.setPolygonMode (Assets.cullFrontMode);
		this.appearance.setCompositingMode (mode);

		buildGeometry ();
	}

	public final void deactivate () {
	}

	private void buildGeometry () {
		this.vertexBuffer = new VertexBuffer ();
		this.vertexBuffer.setDefaultColor (0xffff0000);

		// Counts the set bits in the low three; for example, mask 5 (XY and YZ) gives 2 quads and
		// therefore 8 vertices.
		int bits = (quadMask & 1) + ((quadMask >> 1) & 1) + ((quadMask >> 2) & 1);
		int quads = 4 * bits;

		short[] position = new short [3 * quads];
		short[] texcoord = new short [2 * quads];
		Vector3 realX = axisX, realY = axisY, realZ = axisZ;
		// The axes go into static scratch vectors shared by every instance.
		this.axisBox.toMatrix (realX, realY, realZ);
		Vector3 bounds = boundsTemp;

		// A single scalar range spans every axis, so the same bounds cover all quad corners
		// whichever planes are used.
		float min = Math.min (Math.min (center.x - halfWidth, center.y - halfHeight), center.z - halfDepth);
		float max = Math.max (Math.max (center.x + halfWidth, center.y + halfHeight), center.z + halfDepth);
		MathUtil.setRange (bounds, min, max);

		// The sphere radius is the largest half extent times √2, which reaches a quad's corner;
		// for example, half extents 1, 2 and 1 give about 2.83.
		this.boundRadius = Math.max (Math.max (halfWidth, halfHeight), halfDepth);
		this.boundRadius *= (float) Math.sqrt (2);

		VertexArray vertices = new VertexArray (quads, 3, 2);
		Image2D image = this.texture.getImage ();
		int index = 0;

		// Quads are emitted in the order XY, XZ, YZ, and `index` counts only those present, so
		// they are packed with no gaps.
		if ((quadMask & 1) != 0) {
			Assets.buildQuad (position, index, realX, realY, this.center, this.halfWidth, this.halfHeight, bounds);
			index++;
		}

		if ((quadMask & 2) != 0) {
			Assets.buildQuad (position, index, realX, realZ, this.center, this.halfWidth, this.halfDepth, bounds);
			index++;
		}

		if ((quadMask & 4) != 0) {
			Assets.buildQuad (position, index, realY, realZ, this.center, this.halfHeight, this.halfDepth, bounds);
			index++;
		}

		vertices.set (0, quads, position);
		Assets.applyPositions (this.vertexBuffer, vertices, bounds);

		int width = image.getWidth ();
		int height = image.getHeight ();
		// Texture coordinates come from the frame grid; the returned `maxU` becomes the texcoord
		// scale.
		float maxU = Assets.buildUvGrid (texcoord, 0, bits, width, height, this.frameColumns, this.frameRows, this.firstFrame, this.frameCount);

		vertices = new VertexArray (quads, 2, 2);
		vertices.set (0, quads, texcoord);
		this.vertexBuffer.setTexCoords (0, vertices, maxU, null);
		this.stripArray = Assets.createStrip (bits);
	}

	public final void render (Bone bone) {
		// Geometry is built on first render if `activate` has not run.
		if (this.vertexBuffer == null) activate ();
		// Reuses the static `axisX` as scratch, so the result is only valid until the next sprite
		// uses it.
		Vector3 worldCenter = TextureSprite.axisX;
		worldCenter.transformPoint (bone.pose, this.center);
		// Culling uses the sprite centre in world space and a radius scaled by the bone's scale.
		if (!Renderer.instance.isSphereVisible (worldCenter, bone.scale * this.boundRadius)) return;

		Graphics3D graphics3D = Renderer.graphics3D;
		bone.updateAxes (bone.vector);
		Assets.loadTransform (Assets.transform, bone.pose);
		graphics3D.render (this.vertexBuffer, this.stripArray, this.appearance, Assets.transform);
	}
}
