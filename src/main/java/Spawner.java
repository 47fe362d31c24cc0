/**
 * Tank variant whose activation only creates a new body Bone, without calling super.activate, and
 * whose update does nothing.
 */
public final class Spawner extends Tank {
    public final void activate() {
        this.body = new Bone();
    }
    
    public final void onUpdate() {
    }
}
