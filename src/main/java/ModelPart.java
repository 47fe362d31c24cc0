/*
 * Parses one model part from a byte array and drives its M3G world at render time. load reads a
 * header with an optional cull sphere, per-node entries (child id, cull sphere, flags),
 * per-appearance entries and animation frame ranges. activate then resolves the world and its
 * child nodes by id. render culls the whole part and each child against spheres, pushes the
 * pending visibility and appearance masks once, and draws the world with the bone's pose.
 * Appearances are built lazily and cached per entry until deactivate drops them.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;

public final class ModelPart extends Assets {
    /**
     * Shared empty default, so loops over these arrays run zero times before load fills them.
     */
    private static final int[] EMPTY_INTS = new int[0];

    /**
     * Static scratch point for inFrustum, shared by every instance.
     */
    private static Vector3 p = new Vector3();

    public int meshId;

    /**
     * Per-node data indexed like nodes: the id looked up in the world, an optional cull sphere,
     * and the flags read from the node's optional fields.
     */
    private int[] childIds = EMPTY_INTS;
    private float[][] childSpheres;
    private int[] childFlags;

    /**
     * Per appearance entry, the index of its target in nodes; applyAppearances treats 0xff as the
     * world itself.
     */
    private int[] nodeIndices = EMPTY_INTS;

    /**
     * Sphere for the whole part as x, y, z and radius, transformed by the bone pose; null disables
     * part culling.
     */
    private float[] cullSphere;

    private int[] appearanceSlots = EMPTY_INTS;
    private int[] cullModes = EMPTY_INTS;
    private int[] blendModes = EMPTY_INTS;
    private int[] perspectiveFlags = EMPTY_INTS;
    private int[] vertexColors = EMPTY_INTS;
    private int[] textureIds = EMPTY_INTS;

    /**
     * Start time and loop length per animation clip, in world animation time.
     */
    private int[] frameStarts;
    private int[] frameLengths;

    /**
     * Set by activate, so the first drawn frame pushes both masks to the nodes.
     */
    private boolean pendingAppearance;
    private boolean pendingVisibility;

    /**
     * Bit i enables child node i or appearance entry i, and -1 sets every bit. Because the shift
     * is 1 << i, only indices 0 to 31 get distinct bits.
     */
    private int visibilityMask = -1;
    private int appearanceMask = -1;

    private World world;
    private Node[] nodes;
    private Appearance[] appearances;

    /**
     * Reads the part starting at offset and returns the offset just past it. The first two bytes
     * are skipped, and each count is a 16-bit value followed by its entries.
     */
    public final int load(final byte[] data, int offset, final int len) {
        offset += 2;

        offset = readHeader(data, offset);

        final int numNodes = MathUtil.readShort(data, offset);
        offset += 2;

        // Sized from the count before readNodeEntry fills them by index.
        childIds = new int[numNodes];
        childSpheres = new float[numNodes][];
        childFlags = new int[numNodes];

        for (int i = 0; i < numNodes; ++i) {
            offset = readNodeEntry(i, data, offset);
        }

        final int numAppearances = MathUtil.readShort(data, offset);
        offset += 2;

        // With no appearance entries these stay the shared empty arrays, so activate and
        // applyAppearances loop zero times.
        if (numAppearances > 0) {
            nodeIndices = new int[numAppearances];
            appearanceSlots = new int[numAppearances];

            cullModes = new int[numAppearances];
            blendModes = new int[numAppearances];
            perspectiveFlags = new int[numAppearances];
            vertexColors = new int[numAppearances];
            textureIds = new int[numAppearances];

            for (int i = 0; i < numAppearances; ++i) {
                offset = readAppearanceEntry(i, data, offset);
            }
        }

        final int numAnimations = MathUtil.readShort(data, offset);
        offset += 2;

        // With no clips, frameStarts stays null, so getFrameStart and animate must not be called.
        if (numAnimations > 0) {
            frameStarts = new int[numAnimations];
            frameLengths = new int[numAnimations];

            for (int i = 0; i < numAnimations; ++i) {
                final int startFrame30 = MathUtil.readInt(data, offset);
                offset += 4;

                final int endFrame30 = MathUtil.readInt(data, offset);
                offset += 4;

                // skipped short
                offset += 2;

                // convert frame numbers to animation time
                frameStarts[i] = 40 * startFrame30;
                // Frame numbers are scaled by 40, e.g. frames 30 to 45 give start 1200 and length
                // 600.
                frameLengths[i] = 40 * (endFrame30 - startFrame30);
            }
        }

        return offset;
    }

    /**
     * Reads the mesh id, then a counted list of tagged optional fields; tag 0 is a cull sphere and
     * any other tag throws.
     */
    private int readHeader(byte[] data, int offset) {
        this.meshId = MathUtil.readInt(data, offset);
        offset += 4;

        int numOptional = MathUtil.readShort(data, offset);
        offset += 2;

        while (--numOptional >= 0) {
            final byte type = data[offset++];

            switch (type) {
            case 0: // cull sphere
                cullSphere = MathUtil.readFloatArray(data, offset);
                // The offset moves past a 2-byte count plus 4 bytes per float.
                offset += 2 + 4 * cullSphere.length;
                break;

            default:
                throw new IllegalArgumentException("id=" + type);
            }
        }

        return offset;
    }

    /**
     * Same tagged layout for each node: tag 0 is a cull sphere and tag 1 a 16-bit flags value;
     * unknown tags throw.
     */
    private int readNodeEntry(final int i, byte[] data, int offset) {
        this.childIds[i] = MathUtil.readInt(data, offset);
        offset += 4;

        int numOptional = MathUtil.readShort(data, offset);
        offset += 2;

        while (--numOptional >= 0) {
            final byte type = data[offset++];

            switch (type) {
            case 0: // cull sphere
                childSpheres[i] = MathUtil.readFloatArray(data, offset);
                offset += 2 + 4 * childSpheres[i].length;
                break;

            case 1: // flags
                childFlags[i] = MathUtil.readShort(data, offset);
                offset += 2;
                break;

            default:
                throw new IllegalArgumentException();
            }
        }

        return offset;
    }

    private int readAppearanceEntry(final int i, byte[] data, int offset) {
        // Defaults come first, so absent properties mean back-face culling, replace blending,
        // opaque white colour and no texture.
        cullModes[i] = 1;
        blendModes[i] = 0;
        vertexColors[i] = 0xffffffff;
        textureIds[i] = -1;

        nodeIndices[i] = MathUtil.readByte(data, offset);
        offset += 1;

        int numProperties = MathUtil.readShort(data, offset);
        offset += 2;

        while (--numProperties >= 0) {
            final byte type = data[offset++];

            switch (type) {
            case 0: // slot
                appearanceSlots[i] = MathUtil.readByte(data, offset);
                offset += 1;
                break;

            case 1: // cull
                cullModes[i] = MathUtil.readByte(data, offset);
                offset += 1;
                break;

            case 2: // blend
                blendModes[i] = MathUtil.readByte(data, offset);
                offset += 1;
                break;

            case 3: // perspective
                perspectiveFlags[i] = MathUtil.readByte(data, offset);
                offset += 1;
                break;

            case 4: // color
                vertexColors[i] = MathUtil.readInt(data, offset);
                offset += 4;
                break;

            case 5: // texture
                textureIds[i] = MathUtil.readByte(data, offset);
                offset += 1;
                break;

            default:
                throw new IllegalArgumentException();
            }
        }
        return offset;
    }

    /**
     * Resolves each child id within the world for meshId. A null from findChildById is reported
     * only when assertions are enabled.
     */
    public final void activate() {
        world = Assets.getWorld(meshId);

        final int count = childIds.length;

        nodes = new Node[count];

        for (int i = 0; i < count; ++i) {
            final Node node = Assets.findChildById(world, childIds[i]);
            assert (node != null) : "missing mesh " + i + " id=" + childIds[i];
            nodes[i] = node;
        }

        // Fresh cache each activation; the pending flags make the next render reapply both masks
        // to the newly resolved nodes.
        appearances = new Appearance[nodeIndices.length];
        pendingVisibility = true;
        pendingAppearance = true;
    }

    /**
     * Drops the world, nodes and cached appearances, so render must not run again before activate.
     */
    public final void deactivate() {
        this.appearances = null;
        this.world = null;
        this.nodes = null;
    }

    /**
     * Builds and caches an Appearance for entry i. Cull 0 means none and 1 means back; blend 0
     * means replace, 1 additive alpha, 2 replace with alpha threshold 1, and 3 alpha. Other codes
     * keep the M3G defaults.
     */
    private Appearance getAppearance(final int i) {
        if (appearances[i] != null) {
            return appearances[i];
        }

        final Appearance appearance = new Appearance();

        final PolygonMode polygonMode = new PolygonMode();
        final CompositingMode compositingMode = new CompositingMode();

        switch (cullModes[i]) {
        case 0:
            polygonMode.setCulling(PolygonMode.CULL_NONE);
            break;

        case 1:
            polygonMode.setCulling(PolygonMode.CULL_BACK);
            break;
        }

        switch (blendModes[i]) {
        case 0:
            compositingMode.setBlending(CompositingMode.REPLACE);
            break;

        case 1:
            compositingMode.setBlending(CompositingMode.ALPHA_ADD);
            break;

        case 2:
            compositingMode.setAlphaThreshold(1.0f);
            compositingMode.setBlending(CompositingMode.REPLACE);
            break;

        case 3:
            compositingMode.setBlending(CompositingMode.ALPHA);
            break;
        }

        if (perspectiveFlags[i] != 0) {
            polygonMode.setPerspectiveCorrectionEnable(true);
        }

        Texture2D texture = null;

        // If the texture lookup returns null, the appearance is left untextured.
        if (textureIds[i] != -1) {
            final int textureId = textureIds[i];
            texture = Assets.getTexture(textureId);

            if (texture != null) {
                texture.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
                texture.setBlending(Texture2D.FUNC_MODULATE);
            }
        }

        appearance.setTexture(0, texture);
        appearance.setPolygonMode(polygonMode);
        appearance.setCompositingMode(compositingMode);

        appearances[i] = appearance;
        return appearance;
    }

    /**
     * Moves the sphere centre by the pose and scales its radius by the bone scale before asking
     * the renderer; p is shared scratch.
     */
    private boolean inFrustum(final Matrix4 mat, float scale, final float[] sphere) {
        p.set(sphere[0], sphere[1], sphere[2]);

        p.transformPoint(mat, p);
        final float radius = scale * sphere[3];

        return Renderer.instance.isSphereVisible(p, radius);
    }

    public final void render(final Bone bone) {
        final float scale = bone.scale;
        final Matrix4 mat = bone.pose;

        // part culling
        if ((cullSphere != null) && !inFrustum(mat, scale, cullSphere)) {
            return;
        }

        // Masks are pushed on the first frame that passes part culling, not in activate.
        if (pendingVisibility) {
            pendingVisibility = false;
            applyVisibility();
        }

        if (pendingAppearance) {
            pendingAppearance = false;
            applyAppearances();
        }

        // Only children enabled in visibilityMask that carry their own sphere are re-culled each
        // frame; the rest keep the state applyVisibility gave them.
        final int iNode = childIds.length;

        // child culling
        for (int i = 0; i < iNode; ++i) {
            if ((visibilityMask & (1 << i)) == 0) {
                continue;
            }

            final float[] sphere;
            if ((sphere = childSpheres[i]) != null) {
                final boolean visible = inFrustum(mat, scale, sphere);

                nodes[i].setRenderingEnable(visible);
            }
        }

        final Graphics3D graphics3D = Renderer.graphics3D;

        loadTransform(transform, mat);
        // The whole world is drawn with the bone pose; per-node enables decide which children
        // appear.
        graphics3D.render(world, transform);
    }

    private void applyVisibility() {
        for (int i = 0, iEnd = childIds.length; i < iEnd; ++i) {
            final boolean visible = ((visibilityMask & (1 << i)) != 0);

            nodes[i].setRenderingEnable(visible);
        }
    }

    /**
     * Entries whose bit in appearanceMask is clear are skipped and keep the node's existing
     * appearance.
     */
    private void applyAppearances() {
        for (int i = 0, iEnd = nodeIndices.length; i < iEnd; ++i) {
            final int index = nodeIndices[i];
            Node node = world;

            if (index != 0xff) {
                node = nodes[index];
            }

            if ((appearanceMask & (1 << i)) != 0) {
                final int slot = appearanceSlots[i];
                final int color = vertexColors[i];

                applyAppearance(node, slot, getAppearance(i), color);
            }
        }
    }

    /**
     * Recurses into groups, so an appearance set on a group reaches every descendant mesh along
     * with its default vertex colour; other node types are ignored.
     */
    private void applyAppearance(
        final Node node, final int slot, final Appearance appearance, final int color) {

        if (node instanceof Mesh) {
            final Mesh mesh = (Mesh) node;

            mesh.setAppearance(slot, appearance);
            mesh.getVertexBuffer().setDefaultColor(color);
        } else if (node instanceof Group) {
            final Group group = (Group) node;

            for (int j = 0, lim = group.getChildCount(); j < lim; ++j) {
                applyAppearance(group.getChild(j), slot, appearance, color);
            }
        }
    }

    public final int getFrameStart(int number) {
        return frameStarts[number];
    }

    public final int getFrameLength(int number) {
        return frameLengths[number];
    }

    public final int animate(final int index, final int tick) {
        // Loops the clip by wrapping tick modulo its length, e.g. start 1200, length 600 and tick
        // 700 give frame 1300; a zero length throws ArithmeticException.
        final int frame = frameStarts[index] + tick % frameLengths[index];
        world.animate(frame);
        return frame;
    }
}
