/**
 * Acts as a projectile: activate creates a Bone with a sprite host at the missile's position and
 * registers it with the renderer. Each onUpdate first strips from both tanks any actor within
 * reach. It then either removes itself on hitting an obstacle or advances by speed times frame
 * time.
 */
public final class Missile extends Tank {

    private Bone projectile;

    public final void activate() {
        TextureSprite verts = (TextureSprite) Assets.acquire(6);
        projectile = new Bone();
        projectile.setKind(1);
        projectile.host = verts;
        Renderer.instance.addBone(projectile);
        projectile.orient(position);
        applyDirection(projectile.pose, direction);
        body = projectile;
        dead = false;
    }

    public final void boostRange() {
        float range = 4;
        emitSparks(BattleScreen.current.playerTank, range);
        emitSparks(BattleScreen.current.opponentTank, range);
    }

    public final void onUpdate() {
        float delta = GameLoop.deltaSeconds;
        float step = speed * delta;
        float fudge = 2;
        // Reach is this frame's step plus 2; for example, speed 10 at 0.05 s gives a step of 0.5
        // and a reach of 2.5.
        float extent = step + fudge;
        emitSparks(BattleScreen.current.playerTank, extent); //range
        emitSparks(BattleScreen.current.opponentTank, extent); //range
        if (hasObstacle(extent)) {
            Renderer.instance.removeBone(projectile);
            Renderer.instance.removeBehaviour(this);
            dead = true;
        } else {
            Vector3 velocity = Tank.DIRECTIONS[direction];
            position.multiplyAdd(velocity, step, position);
            projectile.orient(position);
        }
    }

    private void emitSparks(Tank tank, float range) {
        if (tank.dead) return;
        Bone bone;
        // Loops until no actor remains in reach, so several can be knocked off per call, each
        // becoming a grey drifting spark.
        while ((bone = tank.findActorHitAt(position, direction, 0, range)) != null) {
            if (bone == tank.trail) tank.startTrail();
            tank.removeActor(bone);
            Mover spark = new Mover();
            spark.speed = 1f;
            spark.lifetime = 1000;
            spark.setDirectionComponents(0, 0, -1);
            spark.target = bone;
            bone.color = 0xAA808080;
            Renderer.instance.addBehaviour(spark);
        }
    }
}
