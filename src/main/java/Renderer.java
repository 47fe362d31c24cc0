/*
 * Singleton that keeps the scene's bones in four buckets indexed by Bone.kind, runs the list of
 * behaviours and drives M3G drawing for each frame. setScreenSize comes first, because
 * initGraphics fetches Graphics3D and sets the ortho camera, clip and viewport. render then runs
 * beginFrame, renderNodes and endFrame. The perspective camera is held both as an M3G Transform
 * and as eye, right, up and back vectors; lookAt and setViewMatrix update both, so isSphereVisible
 * tests against the same view that M3G renders.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

public final class Renderer {
    private static final Matrix4 tmpMatrix;
    private static final Vector3 tmpVectorA;
    private static final Vector3 tmpVectorB;
    public static final Renderer instance;
    /**
     * Stamped onto behaviours when they are added and read by Mover; this class never advances it.
     */
    public static int currentTime;
    /**
     * Clip rectangle applied to the 2D Graphics at the next beginFrame.
     */
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    /**
     * Viewport used by beginFrame, by setPerspective for the aspect ratio and by Sprite.draw for
     * its pixel mapping.
     */
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * counts[k] is the number of live entries at the front of buckets[k], with one pair per bone
     * kind 0 to 3.
     */
    private int[] counts;
    private Object[][] buckets;
    /**
     * Same count-plus-array pairing, for behaviours.
     */
    private int taskCount;
    private Object[] tasks;
    public Vector3 cameraRight;
    public Vector3 cameraUp;
    public Vector3 cameraBack;
    public Vector3 cameraEye;
    /**
     * True from a successful bindTarget until releaseTarget, so camera changes made during a frame
     * are pushed to Graphics3D at once.
     */
    private boolean rendering;
    /**
     * Half-angle of the culling cone; its sine and cosine are cached for isSphereVisible.
     */
    public float cullAngle;
    public float cosCullAngle;
    public float sinCullAngle;
    public static Graphics3D graphics3D;
    private Background background;
    private Camera camera;
    private Transform cameraTransform;
    private Camera orthoCamera;
    private Transform orthoTransform;
    
    public static final void setScreenSize(final int n, final int n2) {
        Renderer.instance.initGraphics(n, n2);
    }
    
    private Renderer() {
        this.tasks = new Object[8];
        this.cameraRight = new Vector3();
        this.cameraUp = new Vector3();
        this.cameraBack = new Vector3();
        this.cameraEye = new Vector3();
        this.background = new Background();
        this.camera = new Camera();
        this.cameraTransform = new Transform();
        this.orthoCamera = new Camera();
        this.orthoTransform = new Transform();
        this.counts = new int[4];
        this.buckets = new Object[4][];
        for (int i = 0; i < 4; ++i) {
            this.buckets[i] = new Object[8];
        }
    }
    
    /**
     * kind must be 0 to 3. The old count is the insertion index, and the helper's result replaces
     * the bucket, so no caller should keep the previous array.
     */
    public final void addBone(final Bone bone) {
        final byte kind = bone.kind;
        this.buckets[kind] = MathUtil.append(this.buckets[kind], this.counts[kind]++, bone);
        bone.frozen = true;
    }
    
    /**
     * Passes the count before decrementing it, matching addBone, and clears frozen.
     */
    public final void removeBone(final Bone bone) {
        final byte kind = bone.kind;
        this.buckets[kind] = MathUtil.remove(this.buckets[kind], this.counts[kind]--, bone);
        bone.frozen = false;
    }
    
    /**
     * Empties all four buckets and clears frozen on each bone. Each bucket is walked from its last
     * entry down, over the array captured before the first removal.
     */
    public final void updateNodes() {
        for (int i = 0; i < 4; ++i) {
            final int n = this.counts[i];
            final Object[] array = this.buckets[i];
            for (int n2 = n - 1; n2 >= 0; --n2) {
                this.removeBone((Bone)array[n2]);
            }
        }
    }
    
    /**
     * The start time is stamped before activate runs, so elapsed time is measured from this call.
     */
    public final void addBehaviour(final Behaviour behaviour) {
        this.tasks = MathUtil.append(this.tasks, this.taskCount++, behaviour);
        behaviour.attached = true;
        behaviour.startTime = Renderer.currentTime;
        behaviour.activate();
    }
    
    /**
     * Clearing attached is what lets runUpdates skip a behaviour removed earlier in the same pass.
     */
    public final void removeBehaviour(final Behaviour behaviour) {
        this.tasks = MathUtil.remove(this.tasks, this.taskCount--, behaviour);
        behaviour.attached = false;
        behaviour.startTime = 0;
    }
    
    /**
     * Removes tasks from the highest index down.
     */
    public final void removeAllTasks() {
        for (int i = this.taskCount - 1; i >= 0; --i) {
            this.removeBehaviour((Behaviour)this.tasks[i]);
        }
    }
    
    public final void runUpdates() {
        // link enabled behaviours first so updates may add or remove tasks safely
        Behaviour behaviour = null;
        // Linking backwards makes the chain run in task order. Only behaviours enabled at this
        // moment are linked, so ones added during the pass wait for the next call.
        for (int i = this.taskCount - 1; i >= 0; --i) {
            final Behaviour behaviour2 = (Behaviour)this.tasks[i];
            if (behaviour2.enabled) {
                behaviour2.next = behaviour;
                behaviour = behaviour2;
            }
        }
        // An exception from any onUpdate ends the pass, and the behaviours after it are skipped
        // until the next call.
        try {
            while (behaviour != null) {
                // Checked again because an earlier update in this pass may have removed or
                // disabled this one.
                if (behaviour.attached && behaviour.enabled) {
                    behaviour.onUpdate();
                }
                behaviour = behaviour.next;
            }
        }
        catch (Exception ex) {}
    }
    
    public final void setClip(final int n, final int n2, final int n3, final int n4) {
        Renderer.clipX = n;
        Renderer.clipY = n2;
        Renderer.clipWidth = n3;
        Renderer.clipHeight = n4;
    }
    
    public final void setViewport(final int n, final int n2, final int n3, final int n4) {
        Renderer.viewX = n;
        Renderer.viewY = n2;
        Renderer.viewWidth = n3;
        Renderer.viewHeight = n4;
    }
    
    private void initGraphics(final int n, final int n2) {
        Renderer.graphics3D = Graphics3D.getInstance();
        // The ortho camera sees a 1 by 1 area over depths −1 to 1. The inverted translation places
        // it at (0.5, 0.5), so the square from (0, 0) to (1, 1) fills the viewport; Sprite.draw
        // maps pixels into that space.
        this.orthoCamera.setParallel(1.0f, 1.0f, -1.0f, 1.0f);
        this.orthoTransform.setIdentity();
        this.orthoTransform.postTranslate(-0.5f, -0.5f, 0.0f);
        this.orthoTransform.invert();
        // Only depth is cleared each frame, so whatever is already in the 2D Graphics stays behind
        // the 3D scene unless setColorClear turns colour clearing on.
        this.background.setDepthClearEnable(true);
        this.background.setColorClearEnable(false);
        this.setClip(0, 0, n, n2);
        this.setViewport(0, 0, n, n2);
    }
    
    public final void resetLights() {
        Renderer.graphics3D.resetLights();
    }
    
    public final void beginFrame() {
        final Graphics graphics = GMIDlet.graphics;
        try {
            // Removes any translation left on the Graphics so the clip is set in absolute screen
            // coordinates.
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            graphics.setClip(Renderer.clipX, Renderer.clipY, Renderer.clipWidth, Renderer.clipHeight);
            graphics.clipRect(Renderer.clipX, Renderer.clipY, Renderer.clipWidth, Renderer.clipHeight);
            // Binds with depth buffering on and no hint flags, and rendering becomes true only
            // after the bind returns. Exceptions here are swallowed, so a failed setup skips the
            // remaining steps.
            Renderer.graphics3D.bindTarget(graphics, true, 0);
            this.rendering = true;
            Renderer.graphics3D.setViewport(Renderer.viewX, Renderer.viewY, Renderer.viewWidth, Renderer.viewHeight);
            Renderer.graphics3D.setCamera(this.camera, this.cameraTransform);
            Renderer.graphics3D.clear(this.background);
        }
        catch (Exception ex) {}
    }
    
    public final void endFrame() {
        Renderer.graphics3D.releaseTarget();
        this.rendering = false;
    }
    
    public final void renderNodes() {
        // Buckets draw in kind order 0 to 3, and bones draw in insertion order within each bucket;
        // null and inactive bones are skipped.
        for (int i = 0; i < 4; ++i) {
            final int n = this.counts[i];
            final Object[] array = this.buckets[i];
            for (int j = 0; j < n; ++j) {
                final Bone bone = (Bone)array[j];
                if (bone != null && bone.active) {
                    bone.submit();
                }
            }
        }
    }
    
    /**
     * endFrame runs in finally, so the target is released even if a bone's submit throws.
     */
    public final void render() {
        try {
            this.beginFrame();
            this.renderNodes();
        }
        catch (Exception ex) {}
        finally {
            this.endFrame();
        }
    }
    
    public final void setOrthoSize(final int n, final int n2) {
        // n2 becomes the visible height and n / n2 the aspect ratio, so the view spans n by n2
        // units, with depth from −1000 to 1000.
        this.camera.setParallel((float)n2, n / (float)n2, -1000.0f, 1000.0f);
    }
    
    public final void setPerspective(final float fieldOfView, final float near, final float far) {
        // fieldOfView is in radians, as the Math.tan call shows; the aspect comes from the current
        // viewport, so setViewport should run first.
        final float aspect = Renderer.viewWidth / (float)Renderer.viewHeight;
        final float fovDegrees = MathUtil.toDegrees(fieldOfView);
        this.camera.setPerspective(fovDegrees, aspect, near, far);
        // half-angle of the cone enclosing the view frustum, used for sphere culling
        final float halfHeight = near * (float)Math.tan(0.5f * fieldOfView);
        final float halfWidth = aspect * halfHeight;
        // Example: a field of view of π/2 with aspect 4/3 gives halfHeight = near and halfWidth =
        // 1.333 near. The diagonal is then 1.667 near and cullAngle = atan(1.667) ≈ 1.03 rad. Near
        // cancels out, so the angle depends only on field of view and aspect.
        this.cullAngle = MathUtil.atan2((float)Math.sqrt(halfHeight * halfHeight + halfWidth * halfWidth), near);
        this.sinCullAngle = (float)Math.sin(this.cullAngle);
        this.cosCullAngle = (float)Math.cos(this.cullAngle);
    }
    
    /**
     * Tests the sphere against a cone around the view direction with half-angle cullAngle.
     */
    public final boolean isSphereVisible(final Vector3 center, final float radius) {
        final Vector3 cameraEye = this.cameraEye;
        final Vector3 forward = Renderer.tmpVectorA;
        forward.negate(this.cameraBack);
        final Vector3 offset = Renderer.tmpVectorB;
        offset.subtract(center, cameraEye);
        // Adding radius / sin(cullAngle) along forward measures the centre from an apex moved that
        // far behind the eye. The cone from that apex reaches any point whose sphere touches the
        // original cone.
        offset.multiplyAdd(forward, radius / this.sinCullAngle, offset);
        final float dot = forward.dot(offset);
        // The centre is behind the moved apex.
        if (dot < 0.0f) {
            return false;
        }
        // Since dot is known to be non-negative, this means the angle to the axis exceeds
        // cullAngle. With radius 0, the whole test reduces to a point-in-cone check.
        if (dot * dot < this.cosCullAngle * this.cosCullAngle * offset.dot(offset)) {
            return false;
        }
        return true;
    }
    
    public final void lookAt(final Vector3 eye, final Vector3 target, final Vector3 up) {
        this.cameraEye.copyFrom(eye);
        final Vector3 cameraRight = this.cameraRight;
        final Vector3 cameraUp = this.cameraUp;
        final Vector3 cameraBack = this.cameraBack;
        // back points from the target to the eye. Right = up × back and the recomputed up = back ×
        // right form an orthonormal basis, provided up is not parallel to the view direction;
        // otherwise the first cross product is zero.
        cameraBack.subtract(eye, target);
        cameraBack.normalize();
        cameraRight.cross(up, cameraBack);
        cameraRight.normalize();
        cameraUp.cross(cameraBack, cameraRight);
        cameraUp.normalize();
        final Matrix4 tmpMatrix = Renderer.tmpMatrix;
        tmpMatrix.setTranslation(eye);
        tmpMatrix.fromVectors(cameraRight, cameraUp, cameraBack);
        // setCamera takes the camera's placement in the world, here built from eye and the three
        // axes, rather than a view matrix.
        Assets.loadTransform(this.cameraTransform, tmpMatrix);
        if (this.rendering) {
            Renderer.graphics3D.setCamera(this.camera, this.cameraTransform);
        }
    }
    
    public final void setViewMatrix(final Matrix4 matrix4) {
        // Takes a placement matrix directly and reads eye and axes back out of it, so culling
        // matches the new camera.
        Assets.loadTransform(this.cameraTransform, matrix4);
        matrix4.getTranslation(this.cameraEye);
        matrix4.toVectors(this.cameraRight, this.cameraUp, this.cameraBack);
        if (this.rendering) {
            Renderer.graphics3D.setCamera(this.camera, this.cameraTransform);
        }
    }
    
    public final void useOrthoCamera() {
        // Switches cameras in the middle of a frame; Sprite's activate and deactivate use this
        // pair.
        Renderer.graphics3D.setCamera(this.orthoCamera, this.orthoTransform);
    }
    
    public final void useCamera() {
        Renderer.graphics3D.setCamera(this.camera, this.cameraTransform);
    }
    
    public final void setBackgroundColor(final int color) {
        // The colour only shows when colour clearing is enabled; initGraphics starts with it off.
        this.background.setColor(color);
    }
    
    public final void setColorClear(final boolean colorClearEnable) {
        this.background.setColorClearEnable(colorClearEnable);
    }
    
    static {
        tmpMatrix = new Matrix4();
        tmpVectorA = new Vector3();
        tmpVectorB = new Vector3();
        instance = new Renderer();
    }
}
