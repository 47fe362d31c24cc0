/*
 * Draws a flat marker at a skeleton bone with M3G. activate builds a two-quad triangle strip and a
 * depth-tested appearance once. render then draws the marker at the bone's pose, scaled by the
 * bone's weight and tinted with its colour. Bones with a weight below 0.1, or outside the camera's
 * view cone, are skipped.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class IndicatorRenderer extends Assets {
    private static Vector3 tmpPosition = new Vector3();
    private static Vector3 tmpDirection = new Vector3();
    private static Vector3 tmpAxis = new Vector3();

    private VertexBuffer dBuffer;
    private TriangleStripArray dStrip;

    private Appearance dAppearance;

    public final void activate() {
        buildGeometry();

        final CompositingMode mode = new CompositingMode();
        mode.setDepthTestEnable(true);
        mode.setDepthWriteEnable(true);

        final Appearance appearance = new Appearance();
        // Uses the shared front-face culling mode from Assets, with depth testing and depth writes
        // both enabled.
        appearance.setPolygonMode(Assets.cullFrontMode);
        appearance.setCompositingMode(mode);

        this.dAppearance = appearance;
    }

    private void buildGeometry() {
        final short[] indices = new short[24];

        final Vector3 rightAxis = Vector3.UNIT_X;
        final Vector3 negateZAxis = Vector3.UNIT_Z;
        final Vector3 upAxis = Vector3.UNIT_Y;

        final Vector3 center = tmpPosition;
        final Vector3 dir = tmpDirection;

        MathUtil.setRange(dir, -1.0f, 1.0f);

        center.set(0, 0, 0);
        // Quad 0 is centred at the origin and spans the X and Z axes; quad 1 is centred at (0,
        // -0.1, 1) and spans the X and Y axes, with sizes 1 and 0.2.
        Assets.buildQuad(indices, 0, rightAxis, negateZAxis, center, 1.0f, 1.0f, dir);

        center.set(0, -0.1f, 1.0f);
        Assets.buildQuad(indices, 1, rightAxis, upAxis, center, 1.0f, 0.2f, dir);

        // Eight vertices, each with three 16-bit components, filled from the array that buildQuad
        // wrote.
        final VertexArray vb = new VertexArray(8, 3, 2);
        vb.set(0, 8, indices);

        dBuffer = new VertexBuffer();
        applyPositions(dBuffer, vb, dir);

        dStrip = createStrip(2);
    }

    public final void render(final Bone bone) {
        final Graphics3D graphics3D = Renderer.graphics3D;
        final float weight = bone.weight;

        // Bones with almost no weight are not drawn at all.
        if (weight < 0.1f) {
            return;
        }

        final Renderer r = Renderer.instance;
        final Matrix4 m = bone.pose;

        final Vector3 pos = tmpPosition;
        final Vector3 dir = tmpDirection;

        m.getTranslation(pos);
        m.getColumn0(dir);

        // The view axis is the negated camera back vector. The bone's position, its X column and
        // its weight are tested against the camera's cull cone.
        tmpAxis.negate(r.cameraBack);
        if (!MathUtil.inView(
                pos, dir, weight,
                r.cameraEye, tmpAxis, r.cosCullAngle)) {
            return;
        }

        loadTransform(Assets.transform, bone.pose);
        // Only the X scale follows the weight; Z is shrunk by a fixed 0.913.
        Assets.transform.postScale(bone.weight, 1.0f, 0.913f);

        dBuffer.setDefaultColor(bone.color);
        graphics3D.render(dBuffer, dStrip, dAppearance, Assets.transform);
    }

}
