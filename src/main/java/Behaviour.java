/**
 * Base update task with no-op hooks; enabled starts true, and the renderer sets attached,
 * startTime and next.
 */
public class Behaviour {
    public boolean attached;
    public boolean enabled;
    public Behaviour next;
    public int startTime;
    
    public Behaviour() {
        this.enabled = true;
    }
    
    public void activate() {
    }
    
    public void onUpdate() {
    }
}
