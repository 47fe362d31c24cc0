/**
 * Behaviour that slides a target Bone along a direction, which starts as +Z with speed 1. Each
 * update measures the time since addBehaviour stamped startTime. Once that exceeds lifetime
 * (default 1000) it removes the bone and itself from the renderer. Otherwise it passes
 * target.vector plus direction × 0.001 × elapsed × speed to orient; for example, elapsed 500 at
 * speed 2 gives one unit.
 */
public final class Mover extends Behaviour {
    private static Vector3 tmpVector;
    public Bone target;
    public float speed;
    public int lifetime;
    private Vector3 direction;
    
    public Mover() {
        this.speed = 1.0f;
        this.lifetime = 1000;
        this.direction = new Vector3(0.0f, 0.0f, 1.0f);
    }
    
    public final void setDirection(final Vector3 vector3) {
        this.direction.copyFrom(vector3);
    }
    
    public final void setDirectionComponents(final float n, final float n2, final float n3) {
        this.direction.set(n, n2, n3);
    }
    
    public final void onUpdate() {
        final int currentTime = Renderer.currentTime;
        final int n = currentTime - this.startTime;
        if (n > this.lifetime) {
            final Renderer instance = Renderer.instance;
            instance.removeBone(this.target);
            instance.removeBehaviour(this);
            return;
        }
        final Vector3 vector = this.target.vector;
        final Vector3 tmpVector = Mover.tmpVector;
        tmpVector.multiplyAdd(this.direction, 0.001f * n * this.speed, vector);
        this.target.orient(tmpVector);
    }
    
    static {
        Mover.tmpVector = new Vector3();
    }
}
