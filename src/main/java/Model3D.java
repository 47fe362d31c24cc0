/*
 * Reads skin settings for a textured unit cube from a tagged byte stream, then builds and draws
 * that cube with M3G once per bone. load stores the skin image id and a UV rectangle. render culls
 * the bone, and on first use calls activate, which builds the Appearance and then the geometry
 * through buildGeometry. It then applies the bone's pose and color and issues the draw. The two
 * static scratch vectors are shared by every instance and rewritten on each geometry build.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class Model3D extends Assets {
    /**
     * Scratch vectors shared by all instances; buildGeometry overwrites both every time it runs,
     * so their values never outlive one call.
     */
    private static Vector3 tempVecB = new Vector3();
    private static Vector3 tempVecC = new Vector3();

    private int skinImageId = -1; // -1 for no skin
    /**
     * Skin rectangle read by load as tags 1 to 4, passed unchanged to buildUvGrid together with
     * the texture image size.
     */
    private int uvOffsetX, uvOffsetY, uvScaleX, uvScaleY;

    private VertexBuffer vertexBuffer;
    private TriangleStripArray stripArray;
    private Appearance appearance;

    /**
     * Reads a two-byte record count, then that many records of a one-byte tag plus a value: one
     * byte for tag 0, two bytes for tags 1 to 4. Returns the position after the last record.
     * Example: count 2, then tag 0 and tag 1, returns pos + 2 + 2 + 3 = pos + 7.
     */
    public final int load(byte[] data, int pos, int end) {
        int count = MathUtil.readShort(data, pos);
        pos += 2;
        while (--count >= 0) {
            byte type;
            switch (type = data[pos++]) {
                case 0: // skin
                    this.skinImageId = MathUtil.readByte(data, pos);
                    pos++;
                    break;
                case 1: // skinX
                    this.uvOffsetX = MathUtil.readShort(data, pos);
                    pos += 2;
                    break;
                case 2: // skinY
                    this.uvOffsetY = MathUtil.readShort(data, pos);
                    pos += 2;
                    break;
                case 3: // skinW
                    this.uvScaleX = MathUtil.readShort(data, pos);
                    pos += 2;
                    break;
                case 4: // skinH
                    this.uvScaleY = MathUtil.readShort(data, pos);
                    pos += 2;
                    break;
                default:
                    // An unknown tag stops parsing, because the length of its value cannot be
                    // known.
                    throw new IllegalArgumentException();
            }
        }
        return pos;
    }

	/**
	 * Must run before drawing; render calls it when vertexBuffer is still null. Opaque replace
	 * blending with depth test and depth write on; texture slot 0 gets null when no skin is set.
	 */
	public final void activate() {
		final CompositingMode compositingMode = new CompositingMode();
		compositingMode.setBlending(CompositingMode.REPLACE);
		compositingMode.setDepthTestEnable(true);
		compositingMode.setDepthWriteEnable(true);

		Texture2D texture = null;
		if (skinImageId != -1) {
			texture = getTexture(skinImageId);
		}

		appearance = new Appearance();
		appearance.setTexture(0, texture);
		appearance.setPolygonMode(cullFrontMode);
		appearance.setCompositingMode(compositingMode);

		buildGeometry(texture);
	}

	/**
	 * Builds six quads, one per cube face, each centered half a unit from the origin along one
	 * axis. The face index passed to putFaceVertices picks that face's slot in the shared array.
	 */
	private void buildGeometry(Texture2D texture) {
		int ci = 0;
		int ti = 0;

		// 4 * 3 * 6 = 72 shorts, read back below as 24 vertices of 3 components.
		final short[] vertices = new short[4 * 3 * 6]; // 6 faces of 4 vertices with 3 coordinates each
		final Vector3 halfExtent = tempVecB;
		final Vector3 center = tempVecC;

		MathUtil.setRange(halfExtent, -0.5f, +0.5f);
		center.set(0, -0.5f, 0);
		Assets.buildRotatedQuad(vertices, 0, Vector3.UNIT_X, Vector3.UNIT_Z, center, 0.5f, 0.5f, halfExtent);
		center.set(0, +0.5f, 0);
		Assets.buildRotatedQuad(vertices, 1, Vector3.NEG_X, Vector3.UNIT_Z, center, 0.5f, 0.5f, halfExtent);
		center.set(-0.5f, 0, 0);
		Assets.buildRotatedQuad(vertices, 2, Vector3.NEG_Y, Vector3.UNIT_Z, center, 0.5f, 0.5f, halfExtent);
		center.set(+0.5f, 0, 0);
		Assets.buildRotatedQuad(vertices, 3, Vector3.UNIT_Y, Vector3.UNIT_Z, center, 0.5f, 0.5f, halfExtent);
		center.set(0, 0, -0.5f);
		Assets.buildRotatedQuad(vertices, 4, Vector3.UNIT_Y, Vector3.UNIT_X, center, 0.5f, 0.5f, halfExtent);
		center.set(0, 0, +0.5f);
		Assets.buildRotatedQuad(vertices, 5, Vector3.UNIT_X, Vector3.UNIT_Y, center, 0.5f, 0.5f, halfExtent);
		// 72 / 3 = 24 vertices, 3 components each, 2 bytes per component to match the short array.
		VertexArray va = new VertexArray(vertices.length / 3, 3, 2);
		va.set(0, vertices.length / 3, vertices);
		vertexBuffer = new VertexBuffer();
		applyPositions(vertexBuffer, va, halfExtent);
		// Six strips, one per face, matching the six quads written above.
		stripArray = createStrip(6);

		// texture was set from getTexture in activate under this same condition, so texCoords are
		// only built when a skin exists.
		if (skinImageId != -1) {
			// 48 shorts, read below as 24 coordinate pairs, one per vertex.
			final short[] texCoords = new short[4 * 2 * 6]; // 6 faces of 4 vertices with 2 coordinates each
			final Image2D image = texture.getImage();
			final int width = image.getWidth();
			final int height = image.getHeight();
			final float uvScale = buildUvGrid(texCoords, 0, 6,
				width, height, uvOffsetX, uvOffsetY, uvScaleX, uvScaleY);

			va = new VertexArray(texCoords.length / 2, 2, 2);
			va.set(0, texCoords.length / 2, texCoords);
			// The scale returned by buildUvGrid maps the short coordinates into texture space; a
			// null bias adds no offset.
			vertexBuffer.setTexCoords(0, va, uvScale, null);
		}
	}
	
	public final void render(Bone bone) {
		// The visibility radius is the bone scale times 0.707, about half the diagonal of a square
		// of side scale. A culled bone returns before activate, so its geometry is not built yet.
		if( !Renderer.instance.isSphereVisible(bone.vector, bone.scale * 0.707f) ) {
			return;
		}
		if (this.vertexBuffer == null) {
			activate();
		}

		// Set matrix
		final Graphics3D graphics3D = Renderer.graphics3D;
		// transform is an inherited field, filled here from the bone pose and passed straight to
		// the draw call.
		loadTransform(transform, bone.pose);
		// No per-vertex colors are set, so this default color tints the whole cube per bone.
		vertexBuffer.setDefaultColor(bone.color);
		graphics3D.render(vertexBuffer, stripArray, appearance, transform);
	}

	public final void deactivate() {
	}

}
