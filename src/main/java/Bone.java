/**
 * Holds a renderable node's pose as a matrix built from a rotation (transform), a uniform scale
 * and a translation (vector), and rebuilds pose whenever a setter changes one of them. Optional
 * primary and secondary axis modes are enabled by nonzero ids and tracked as bits in activeMask.
 * They let updateAxes recompute the rotation from a direction plus the renderer's camera vectors.
 * All axis math runs through static scratch vectors and matrices shared by every Bone, so these
 * calls must not overlap. submit hands the bone to its host for drawing.
 */
public final class Bone {

    public boolean active = true;

    public byte kind;

    public Assets host;

    public Matrix4 pose = new Matrix4();

    public float scale = 1.0f;

    public BoundingBox transform = new BoundingBox();

    public Vector3 vector = new Vector3();

    /**
     * Bit 0 is set while primaryAxis is nonzero and bit 1 while secondaryAxis is nonzero, giving
     * the values 0 to 3 that applyMode switches on.
     */
    private byte activeMask;

    private byte primaryAxis;

    private byte secondaryAxis;

    public int color;

    public float weight;

    public boolean frozen;

    public final void setKind(int kind) {
        // Once frozen is set the kind cannot change; the int is narrowed to a byte, so 200 is
        // stored as -56.
        if (frozen) throw new IllegalStateException();
        this.kind = (byte) kind;
    }

    public final void maxExtent(float[] extents) {
        float max = 0;
        for (int i = 0, size = extents.length / 4; i < size; i++) {
            float x = extents[i * 4 + 0];
            float y = extents[i * 4 + 1];
            float z = extents[i * 4 + 2];
            float dist = (float) Math.sqrt(x * x + y * y + z * z) + extents[i * 4 + 3];
            max = Math.max(max, dist);
        }
    }

    //pose setters

    public final void setScale(float scale) {
        this.scale = scale;
        pose.setRotationQuaternion(transform, scale);
    }

    public final void translate(Vector3 axis, float delta) {
        // Replaces the stored rotation with delta around axis instead of adding to the previous
        // rotation.
        transform.setAxisAngleVec(axis, delta);
        pose.setRotationQuaternion(transform, scale);
    }

    public final void orient(Vector3 v) {
        vector.copyFrom(v);
        pose.setTranslation(v);
    }

    public final void setPosition(float x, float y, float z) {
        vector.set(x, y, z);
        pose.setTranslation(vector);
    }

    //axes

    private static int withBit(int mask, int pos, boolean stat) {
        // Clears bit pos, then sets it only if stat; mask 3, pos 0, stat false gives 2.
        return (mask & ~(1 << pos)) | ((stat ? 1 : 0) << pos);
    }

    public final void setPrimaryAxis(int axis) {
        primaryAxis = (byte) axis;
        activeMask = (byte) withBit(activeMask, 0, axis != 0);
    }

    public final void setSecondaryAxis(int axis) {
        secondaryAxis = (byte) axis;
        activeMask = (byte) withBit(activeMask, 1, axis != 0);
    }

    public final void updateAxes(Vector3 direction) {
        // With no axis mode set, the current rotation is kept.
        if (activeMask == 0) return;
        // tmpPoseC is used because case 3 of applyMode fills tmpPoseA and tmpPoseB, which would
        // otherwise alias out.
        Matrix4 mat = tmpPoseC;
        applyMode(mat, direction);
        transform.setFromMatrix(mat);
        pose.setRotationQuaternion(transform, scale);
    }

    public final void applyMode(Matrix4 out, Vector3 direction) {
        switch (activeMask) {
            case 0:
                out.setIdentity();
                break;
            case 1:
                applyPrimary(out, direction);
                break;
            case 2:
                applySecondary(out, null, direction);
                break;
            case 3:
                Matrix4 prim = tmpPoseA;
                Matrix4 sec = tmpPoseB;
                applyPrimary(prim, direction);
                applySecondary(sec, prim, direction);
                out.multiplyInto(sec, prim);
                break;
        }
    }

    private static final Vector3 scratchA = new Vector3();
    private static final Vector3 scratchB = new Vector3();
    private static final Vector3 scratchC = new Vector3();
    private static final Vector3 scratchD = new Vector3();
    private static final Matrix4 tmpPoseA = new Matrix4();
    private static final Matrix4 tmpPoseB = new Matrix4();
    private static final Matrix4 tmpPoseC = new Matrix4();

    private void applyPrimary(Matrix4 out, Vector3 direction) {
        Vector3 vel = scratchA;
        Vector3 right = scratchB;
        applyAxis(vel, direction, primaryAxis);
        // right is passed first, but crossNormal fills that same object before setRotationAround
        // runs, so the axis is the cross of Z and vel.
        out.setRotationAround(right, right.crossNormal(Vector3.UNIT_Z, vel));
    }

    private void applySecondary(Matrix4 out, Matrix4 primary, Vector3 direction) {
        Vector3 up = scratchC;
        Vector3 vel = scratchD;
        applyAxis(vel, direction, secondaryAxis);
        // With a primary rotation, the axis is carried into that frame and the turn is taken
        // around the primary's third column instead of Z.
        if (primary != null) vel.rotate(vel, primary);
        float angle = MathUtil.atan2(-vel.x, vel.y);
        if (primary == null) {
            out.setRotationZ(angle);
        } else {
            primary.getColumn2(up);
            out.setRotationAround(up, angle);
        }
    }

    private void applyAxis(Vector3 out, Vector3 dir, int axisId) {
        Renderer rend = Renderer.instance;
        // Ids 2 to 4 are fixed world axes and 6 to 8 copy the camera basis. Any other id,
        // including 0, throws; the setters keep 0 out by clearing its mask bit.
        switch (axisId) {
            case 1:
                out.negate(dir);
                out.normalize();
                break;
            case 2:
                out.set(1, 0, 0);
                break;
            case 3:
                out.set(0, 1, 0);
                break;
            case 4:
                out.set(0, 0, 1);
                break;
            case 5:
                out.subtract(rend.cameraEye, dir);
                out.normalize();
                break;
            case 6:
                out.copyFrom(rend.cameraRight);
                break;
            case 7:
                out.copyFrom(rend.cameraUp);
                break;
            case 8:
                out.copyFrom(rend.cameraBack);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    public final void submit() {
        host.render(this);
    }

    public static final Bone DEFAULT = new Bone();
}
