/*
 * Base type for asset entries read from a packed binary resource, plus static M3G helpers used by
 * its subclasses and the renderer. init builds shared polygon and compositing modes and the model
 * and texture tables, then loadShaders fills the entries and sequences slot arrays. acquire and
 * release run an entry's activate or deactivate only when its bit in activeMask changes. The
 * geometry helpers write quads into flat short arrays, four vertices per quad, three shorts per
 * position and two per texture coordinate, to be drawn with createStrip's strips of four. Several
 * helpers reuse static scratch objects between calls.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

public abstract class Assets {
    /**
     * Scratch corner reused by buildQuad and buildRotatedQuad.
     */
    private static Vector3 tmpVector;
    /**
     * Shared model transform; Sprite.draw resets and rebuilds it before every render call.
     */
    public static Transform transform;
    /**
     * Bias triple that applyPositions refills on each call.
     */
    private static final float[] tmpScale;
    /**
     * Staging array for loadTransform, sized for a 4×4 matrix.
     */
    private static final float[] matrixBuffer;
    public static PolygonMode cullFrontMode;
    public static PolygonMode cullBackMode;
    public static CompositingMode alphaBlendMode;
    public static CompositingMode addBlendMode;
    public static CompositingMode thresholdMode;
    public static ResourceTable modelStore;
    public static ResourceTable textureStore;
    /**
     * Slot-indexed entries filled by loadShaders, which allocates 29 slots; slots the data never
     * names stay null.
     */
    public static Assets[] entries;
    /**
     * Slot-indexed curves filled by loadShaders in 14 slots; unnamed slots stay null.
     */
    public static NurbsCurve[] sequences;
    /**
     * Bit n is set while slot n is acquired, so activate and deactivate run once per transition
     * rather than once per call.
     */
    public static int activeMask;
    
    /**
     * Subclasses parse their record from data starting at offset, using at most length bytes, and
     * return the offset just past it. loadShaders starts the next record at that value, so a wrong
     * return misaligns every later record. The base consumes nothing.
     */
    public int load(byte[] data, int offset, int length) {
        return offset;
    }
    
    /**
     * Hook called by acquire when the slot's bit turns on; deactivate is its counterpart, called
     * from release.
     */
    public void activate() {
    }
    
    public void deactivate() {
    }
    
    public void render(final Bone bone) {
    }
    
    /**
     * Stores pair n at indices 2n and 2n+1, keeping only the low 8 bits of each value; for n = 3
     * it writes indices 6 and 7.
     */
    public static final void putBytePair(final byte[] array, final int n, final int n2, final int n3) {
        array[2 * n + 0] = (byte)n2;
        array[2 * n + 1] = (byte)n3;
    }
    
    /**
     * Same layout as putBytePair with 16-bit truncation; buildUvGrid stores its texture coordinate
     * pairs this way.
     */
    public static final void putShortPair(final short[] array, final int n, final int n2, final int n3) {
        array[2 * n + 0] = (short)n2;
        array[2 * n + 1] = (short)n3;
    }
    
    /**
     * With a null vector, positions are used with scale 1 and no bias. Otherwise M3G decodes each
     * stored component as value times scale plus bias.
     */
    public static final void applyPositions(final VertexBuffer vertexBuffer, final VertexArray vertexArray, final Vector3 vector3) {
        if (vector3 == null) {
            vertexBuffer.setPositions(vertexArray, 1.0f, null);
            return;
        }
        // x is the position scale, y the bias applied to all three axes
        final float x = vector3.x;
        final float y = vector3.y;
        Assets.tmpScale[0] = y;
        Assets.tmpScale[1] = y;
        Assets.tmpScale[2] = y;
        // Example: scale 0.5 and bias 2 turn a stored 10 into 0.5 × 10 + 2 = 7 on every axis.
        vertexBuffer.setPositions(vertexArray, x, Assets.tmpScale);
    }
    
    /**
     * Writes quad n as vertices 4n to 4n+3, so array needs at least 12(n+1) shorts. The corners
     * are the origin vector5, the origin plus n2 along vector3, the origin plus n3 along vector4,
     * and the far corner; a four-vertex triangle strip turns that order into the whole
     * parallelogram. Each coordinate is quantized against vector6.
     */
    public static final void buildQuad(final short[] array, final int n, final Vector3 vector3, final Vector3 vector4, final Vector3 vector5, final float n2, final float n3, final Vector3 vector6) {
        final Vector3 tmpVector = Assets.tmpVector;
        putVertex(array, 4 * n + 0, vector5.x, vector5.y, vector5.z, vector6);
        tmpVector.multiplyAdd(vector3, n2, vector5);
        putVertex(array, 4 * n + 1, tmpVector.x, tmpVector.y, tmpVector.z, vector6);
        tmpVector.multiplyAdd(vector4, n3, vector5);
        putVertex(array, 4 * n + 2, tmpVector.x, tmpVector.y, tmpVector.z, vector6);
        // tmpVector still holds the third corner here, so adding the vector3 edge gives the fourth
        // corner without starting again from the origin.
        tmpVector.multiplyAdd(vector3, n2, tmpVector);
        putVertex(array, 4 * n + 3, tmpVector.x, tmpVector.y, tmpVector.z, vector6);
    }
    
    /**
     * Like buildQuad, but vector5 is the centre and n2 and n3 are half-extents. The corners are
     * the centre minus or plus n2 along vector3 and n3 along vector4, in the order (−,−), (+,−),
     * (−,+), (+,+), so the strip covers a 2n2 by 2n3 rectangle.
     */
    public static final void buildRotatedQuad(final short[] array, final int n, final Vector3 vector3, final Vector3 vector4, final Vector3 vector5, final float n2, final float n3, final Vector3 vector6) {
        final Vector3 tmpVector = Assets.tmpVector;
        tmpVector.multiplyAdd(vector3, -n2, vector5);
        tmpVector.multiplyAdd(vector4, -n3, tmpVector);
        putVertex(array, 4 * n + 0, tmpVector.x, tmpVector.y, tmpVector.z, vector6);
        tmpVector.multiplyAdd(vector3, n2, vector5);
        tmpVector.multiplyAdd(vector4, -n3, tmpVector);
        putVertex(array, 4 * n + 1, tmpVector.x, tmpVector.y, tmpVector.z, vector6);
        tmpVector.multiplyAdd(vector3, -n2, vector5);
        tmpVector.multiplyAdd(vector4, n3, tmpVector);
        putVertex(array, 4 * n + 2, tmpVector.x, tmpVector.y, tmpVector.z, vector6);
        tmpVector.multiplyAdd(vector3, n2, vector5);
        tmpVector.multiplyAdd(vector4, n3, tmpVector);
        putVertex(array, 4 * n + 3, tmpVector.x, tmpVector.y, tmpVector.z, vector6);
    }
    
    /**
     * Writes one texture rectangle into quads n to n+n2−1 as integers in 1/4096 units. The image
     * is n3 wide and n4 tall, and the source rectangle sits at (n5, n6) with size n7 by n8. Each
     * edge moves one pixel inward. The first two vertices take the row at n6+n8−1 and the last two
     * the row at n6+1.
     */
    public static final float buildUvGrid(final short[] array, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        // Example: for a 64-pixel-wide image and a rectangle at x 0 with width 16, left = 4096 × 1
        // / 64 = 64 and right = 4096 × 15 / 64 = 960; integer division truncates.
        final int n9 = 4096 * (n5 + 1) / n3;
        final int n10 = 4096 * (n6 + n8 - 1) / n4;
        final int n11 = 4096 * (n5 + n7 - 1) / n3;
        final int n12 = 4096 * (n6 + 1) / n4;
        for (int n13 = n + n2, i = n; i < n13; ++i) {
            putShortPair(array, 4 * i + 0, n9, n10);
            putShortPair(array, 4 * i + 1, n11, n10);
            putShortPair(array, 4 * i + 2, n9, n12);
            putShortPair(array, 4 * i + 3, n11, n12);
        }
        // This factor turns the stored integers back into the 0..1 range, so 4096 becomes 1.
        return 1.0f / 4096;
    }
    
    /**
     * Vertex n occupies shorts 3n to 3n+2. MathUtil.quantize maps each coordinate with vector3,
     * and the cast keeps only 16 bits.
     */
    public static final void putVertex(final short[] array, final int n, final float n2, final float n3, final float n4, final Vector3 vector3) {
        array[3 * n + 0] = (short)MathUtil.quantize(n2, vector3);
        array[3 * n + 1] = (short)MathUtil.quantize(n3, vector3);
        array[3 * n + 2] = (short)MathUtil.quantize(n4, vector3);
    }
    
    /**
     * Every strip has four vertices and the strips follow one another from vertex 0, so quad k
     * uses vertices 4k to 4k+3 and quads share no triangles.
     */
    public static final TriangleStripArray createStrip(final int n) {
        return new TriangleStripArray(0, stripLengths(n));
    }
    
    public static final int[] stripLengths(final int n) {
        final int[] array = new int[n];
        for (int i = 0; i < n; ++i) {
            array[i] = 4;
        }
        return array;
    }
    
    /**
     * Copies the sixteen fields in the order m00, m01 through m33 into the shared buffer and hands
     * it to Transform.set, which reads its array in row-major order.
     */
    public static final void loadTransform(final Transform transform, final Matrix4 matrix4) {
        Assets.matrixBuffer[0] = matrix4.m00;
        Assets.matrixBuffer[1] = matrix4.m01;
        Assets.matrixBuffer[2] = matrix4.m02;
        Assets.matrixBuffer[3] = matrix4.m03;
        Assets.matrixBuffer[4] = matrix4.m10;
        Assets.matrixBuffer[5] = matrix4.m11;
        Assets.matrixBuffer[6] = matrix4.m12;
        Assets.matrixBuffer[7] = matrix4.m13;
        Assets.matrixBuffer[8] = matrix4.m20;
        Assets.matrixBuffer[9] = matrix4.m21;
        Assets.matrixBuffer[10] = matrix4.m22;
        Assets.matrixBuffer[11] = matrix4.m23;
        Assets.matrixBuffer[12] = matrix4.m30;
        Assets.matrixBuffer[13] = matrix4.m31;
        Assets.matrixBuffer[14] = matrix4.m32;
        Assets.matrixBuffer[15] = matrix4.m33;
        transform.set(Assets.matrixBuffer);
    }
    
    /**
     * getTexture, getWorld and resetStores use the tables created here, so this has to run before
     * them; loadShaders runs last, after the shared modes and tables exist.
     */
    public static final void init() {
        (Assets.cullBackMode = new PolygonMode()).setCulling(PolygonMode.CULL_BACK);
        (Assets.cullFrontMode = new PolygonMode()).setCulling(PolygonMode.CULL_NONE);
        (Assets.alphaBlendMode = new CompositingMode()).setBlending(CompositingMode.ALPHA);
        // Blended surfaces leave the depth buffer unchanged so they do not hide geometry drawn
        // after them.
        Assets.alphaBlendMode.setDepthWriteEnable(false);
        (Assets.addBlendMode = new CompositingMode()).setBlending(CompositingMode.ALPHA_ADD);
        Assets.addBlendMode.setDepthWriteEnable(false);
        (Assets.thresholdMode = new CompositingMode()).setAlphaThreshold(1.0f);
        Assets.modelStore = new ResourceTable("/models", 1);
        Assets.textureStore = new ResourceTable("/textures", 2);
        loadShaders();
    }
    
    private static void loadShaders() {
        // All parsing works on the in-memory copy of the block. The length handed to each parser
        // is the block size minus the current offset.
        InputStream resourceAsStream = Assets.class.getResourceAsStream("/shaders");
        try {
            // length-prefixed block: entry table followed by sequence table, each entry tagged with kind and slot
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            final int unsignedShort = dataInputStream.readUnsignedShort();
            final byte[] array = new byte[unsignedShort];
            dataInputStream.readFully(array);
            int n = 0;
            // The entry count sits at offset 2 of the block, so records start at offset 4.
            n += 2;
            final int entryCount = MathUtil.readShort(array, 2);
            n += 2;
            // The slot count is fixed at 29; a slot byte of 29 or more throws, and the catch below
            // then ends loading.
            Assets.entries = new Assets[29];
            for (int i = 0; i < entryCount; ++i) {
                final int kind = MathUtil.readByte(array, n++);
                final int slot = MathUtil.readByte(array, n++);
                Assets assets;
                switch (kind) {
                    case 0: {
                        assets = new ModelPart();
                        break;
                    }
                    case 1: {
                        assets = new TextureSprite();
                        break;
                    }
                    case 2: {
                        assets = new Model3D();
                        break;
                    }
                    case 3: {
                        assets = new Stage();
                        break;
                    }
                    // An unknown kind byte also throws, ending loading at that record.
                    default: {
                        throw new IllegalStateException();
                    }
                }
                // The returned offset becomes the start of the next record.
                n = assets.load(array, n, unsignedShort - n);
                Assets.entries[slot] = assets;
            }
            final int sequenceCount = MathUtil.readShort(array, n);
            n += 2;
            // The sequence table starts exactly where the last entry parser stopped; its 14 slots
            // follow the same out-of-range rule as the entries.
            Assets.sequences = new NurbsCurve[14];
            for (int j = 0; j < sequenceCount; ++j) {
                final int sequenceKind = MathUtil.readByte(array, n++);
                final int sequenceSlot = MathUtil.readByte(array, n++);
                final NurbsCurve nurbsCurve = new NurbsCurve();
                nurbsCurve.kind = sequenceKind;
                n = nurbsCurve.readCurve(array, n, unsignedShort - n);
                Assets.sequences[sequenceSlot] = nurbsCurve;
            }
        }
        catch (Exception ex) {}
        finally {
            // The stream is closed whether or not parsing succeeded, and a failure to close is
            // ignored.
            try {
                resourceAsStream.close();
            }
            catch (Exception ex2) {}
        }
    }
    
    /**
     * Returns the slot's entry whether or not it was already active, and sets the bit even for an
     * empty slot so a later release clears it. Example: acquire(3) tests and sets 1 << 3 = 8; a
     * second acquire(3) finds the bit set and skips activate.
     */
    public static final Assets acquire(final int n) {
        final Assets assets = Assets.entries[n];
        if ((Assets.activeMask & 1 << n) == 0x0) {
            Assets.activeMask |= 1 << n;
            if (assets != null) {
                assets.activate();
            }
        }
        return assets;
    }
    
    /**
     * Runs deactivate only if the bit was set, so a repeated release, or a release of a slot never
     * acquired, does nothing.
     */
    public static final void release(final int n) {
        final Assets assets = Assets.entries[n];
        if ((Assets.activeMask & 1 << n) != 0x0) {
            Assets.activeMask &= ~(1 << n);
            if (assets != null) {
                assets.deactivate();
            }
        }
    }
    
    public static final NurbsCurve getSequence(final int n) {
        return Assets.sequences[n];
    }
    
    public static final Texture2D getTexture(final int n) {
        return (Texture2D)Assets.textureStore.get(n);
    }
    
    /**
     * Checks every direct child before recursing, so a direct child with the id wins over a deeper
     * match. It then descends into child groups in index order and returns the first hit, or null
     * when nothing matches.
     */
    public static final Node findChildById(final Group group, final int n) {
        final int childCount = group.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            final Node child = group.getChild(i);
            if (child.getUserID() == n) {
                return child;
            }
        }
        for (int j = 0; j < childCount; ++j) {
            final Node child2 = group.getChild(j);
            if (child2 instanceof Group) {
                final Node findChildById = findChildById((Group)child2, n);
                if (findChildById != null) {
                    return findChildById;
                }
            }
        }
        return null;
    }
    
    public static final World getWorld(final int n) {
        return (World)Assets.modelStore.get(n);
    }
    
    /**
     * A null array selects markAll on that table, and a non-null array is passed to retain with
     * true; models and textures are handled independently.
     */
    public static final void resetStores(final int[] array, final int[] array2) {
        if (array == null) {
            Assets.modelStore.markAll();
        }
        else {
            Assets.modelStore.retain(array, true);
        }
        if (array2 == null) {
            Assets.textureStore.markAll();
            return;
        }
        Assets.textureStore.retain(array2, true);
    }
    
    static {
        // The scratch objects are created once at class load and shared by every call.
        Assets.tmpVector = new Vector3();
        Assets.transform = new Transform();
        tmpScale = new float[3];
        matrixBuffer = new float[16];
    }
}
