/**
 * Tank driven by a single pending key code. steer reads GameLoop.keyIndex and resets it to 0 so
 * each press is handled once. It maps 1 to shoot, 2 and 3 to turning left and right, 4 to charge
 * and 5 to stun; other codes do nothing.
 */
public final class Dispatcher extends Tank {
    public final void activate() {
        super.activate();
    }
    
    public final void steer() {
        final int keyIndex = GameLoop.keyIndex;
        GameLoop.keyIndex = 0;
        switch (keyIndex) {
            case 1: {
                this.shoot();
                break;
            }
            case 2: {
                this.turnLeft();
                break;
            }
            case 3: {
                this.turnRight();
                break;
            }
            case 4: {
                this.startCharge();
                break;
            }
            case 5: {
                this.startStun();
                break;
            }
            default: {
                break;
            }
        }
    }
}
