/**
 * Steers a tank each tick against a single opponent. steer probes the space ahead and to both
 * sides with computeDistance, then keeps the heading, turns toward the most open side, stuns,
 * charges or shoots. Edge distances measure only to the map border, while clearances also stop at
 * the nearest actor. When the way ahead is open and the opponent is nearer than threshold,
 * tryTurnAlongTable chooses turns from the opponent's sector and relative heading through two
 * lookup tables. activate must run before steer, because it sets the map size, threshold and
 * cooldown start that steer reads.
 */
public final class CameraController extends Tank {
    /**
     * Static scratch vectors shared by every instance; each steer call overwrites them, so two
     * controllers must not steer at the same time.
     */
    private static final Vector3 forwardScratch = new Vector3();
    private static final Vector3 outScratch = new Vector3();
    private static final Vector3 tmpScratch = new Vector3();
    private static final Vector3 sectorScratch = new Vector3();

    /**
     * Turn codes indexed by sector and relative heading; applyTurn reads 1 as turnLeft and 2 as
     * turnRight. Only columns 0 and 2 are ever read. For example, TURN_TABLE_A[5][0] = 1 turns
     * left when the opponent is in sector 5 with the same heading.
     */
    private static final int[][] TURN_TABLE_A = {
        { 2, 2, 2, 1 }, { 2, 2, 2, 1 }, { 2, 2, 2, 1 }, { 2, 2, 2, 1 },
        { 1, 2, 1, 1 }, { 1, 2, 1, 1 }, { 1, 2, 1, 1 }, { 1, 2, 1, 1 },
    };

    /**
     * Tried before TURN_TABLE_A in the two moving-opponent cases of tryTurnAlongTable; every entry
     * is the opposite code (1 and 2 swapped) of the matching TURN_TABLE_A entry.
     */
    private static final int[][] TURN_TABLE_B = {
        { 1, 1, 1, 2 }, { 1, 1, 1, 2 }, { 1, 1, 1, 2 }, { 1, 1, 1, 2 },
        { 2, 1, 2, 2 }, { 2, 1, 2, 2 }, { 2, 1, 2, 2 }, { 2, 1, 2, 2 },
    };

    /** map size */
    private float width, height;

    /**
     * Tick of the last snap-turn attempt, which limits tryTurnSnap to one attempt per 3000 ticks;
     * deactivate also stamps it.
     */
    private int lastTurnTime;

    /**
     * Manhattan distance below which steer hands the choice to tryTurnAlongTable instead of
     * tryTurnSnap.
     */
    private float threshold;

    /**
     * Missile from the last shot; while it is alive and the forward clearance exceeds the
     * Manhattan distance to it, steer keeps the heading.
     */
    private Missile target;

    /**
     * Stamped only in activate; cooldownElapsed compares the ticks since then with timeLimit.
     */
    private int lastMoveTime;

    /**
     * Recomputed at the start of every steer call; gates charging and two of the table turns.
     */
    private boolean cooldownElapsed;

    public final void activate() {
        this.target = null;
        // Tile counts times 16 give the map size in the same units as positions, e.g. levelWidth
        // 20 gives width 320.
        this.width = BattleScreen.levelWidth * 16.0f;
        this.height = BattleScreen.levelHeight * 16.0f;
        // Half of the larger dimension: a 320 by 240 map gives 50 * 320 / 100 = 160.
        this.threshold = 50.0f * Math.max(width, height) / 100.0f;
        this.lastMoveTime = GameLoop.elapsedTicks;

        super.activate();
    }

    public final void deactivate() {
        lastTurnTime = GameLoop.elapsedTicks;
    }

    public final void steer() {
        // Evaluated before any early return, so the flag is current whenever tryTurnAlongTable
        // reads it.
        cooldownElapsed = (GameLoop.elapsedTicks - lastMoveTime) >= timeLimit;

        final Vector3 forward = forwardScratch;

        // forward is handed to canMoveTo and then serves as the probe point for every distance
        // query below; when canMoveTo is false, nothing changes this tick.
        if (!canMoveTo(forward, 2.0f)) {
            return;
        }

        final Vector3 out = outScratch;
        // x10 is the edge distance straight ahead; x11 is the clearance, which also stops at the
        // nearest actor.
        computeDistance(out, forward, this.direction);

        final float x10 = out.x;
        final float x11 = out.y;

        // The & 3 wraps the neighbouring headings into 0 to 3, e.g. heading 0 gives 1 and 3.
        // turnTowards turns left toward the direction1 side and right toward the direction2 side.
        final int direction1 = (this.direction + 1) & 3;
        final int direction2 = (this.direction - 1) & 3;

        // The missile is dropped when it is dead or when the clearance ahead is no more than its
        // distance.
        if (target != null) {
            if (!target.dead) {
                final float dist = manhattanDistance(position, target.position);

                if (x11 > dist) {
                    return;
                }
            }
            target = null;
        }

        // For 2500 ticks after a stun starts, choose among raw edge distances that ignore actors.
        // When the direction1 side has more than 2 units, it also takes credit for the space
        // behind.
        if (stunned && (GameLoop.elapsedTicks - stunStart) < 2500) {
            final float distance3_1 = getAxisDistance(forward, this.direction + 2 & 3);
            float distance2_1 = getAxisDistance(forward, direction1);
            final float distance2_2 = getAxisDistance(forward, direction2);

            if (distance2_1 > 2.0f) {
                distance2_1 = Math.max(distance2_1, distance3_1);
            }
            turnTowards(x10, distance2_1, distance2_2);
            return;
        }

        // Mode 1 when more than 4 units are clear ahead, and mode 2 when the opponent is also
        // closer than threshold, e.g. clearance 10 with the opponent 100 away against a threshold
        // of 160. Mode 0 means the way ahead is nearly blocked.
        int mode = 0;

        if (x11 > 4.0f) {
            mode = 1;
            final float deltaPos = getPositionDelta();
            if (deltaPos < threshold) {
                mode = 2;
            }
        }

        computeDistance(out, forward, direction1);
        final float x20 = out.x;
        final float x21 = out.y;

        computeDistance(out, forward, direction2);
        final float x30 = out.x;
        final float x31 = out.y;

        // Modes 1 and 2 return here even when their helper makes no turn, so they never reach the
        // blocked-path logic.
        switch (mode) {
        case 1:
            tryTurnSnap(x11, x21, x31);
            return;

        case 2:
            tryTurnAlongTable(x11, x21, x31);
            return;

        default:
            break;
        }

        final float maxVal = Math.max(x11, Math.max(x21, x31));

        // Mode 0, but at least one clearance reaches 4: head for the largest clearance.
        if (maxVal >= 4.0f) {
            turnTowards(x11, x21, x31);
            return;
        }

        // Boxed in on all three sides: stun, else shoot, else still turn toward the largest
        // clearance. After startStun, the stun window decides whether edge distances or clearances
        // are compared.
        if (canStun()) {
            startStun();
            if ((GameLoop.elapsedTicks - stunStart) < 2500) {
                turnTowards(x10, x20, x30);
            } else {
                turnTowards(x11, x21, x31);
            }
        } else if (canShoot()) {
            turnTowards(x10, x20, x30);
            // Stored so that later steer calls hold course while the missile lives.
            target = shoot();
        } else {
            turnTowards(x11, x21, x31);
        }
    }

    /**
     * Keeps the heading when a is at least b and at least c. Otherwise it turns right if c is
     * strictly greater than b, else left, so a = 3 with b = c = 5 turns left.
     */
    private void turnTowards(final float a, final float b, final float c) {
        if ((a >= c) && (a >= b)) {
            return;
        }

        if (c > b) {
            turnRight();
         } else {
             turnLeft();
         }
    }

    private void tryTurnSnap(final float x10, final float x20, final float x30) {
        // lastTurnTime is stamped before the sector check, so a refused turn, or an opponent in
        // sector 0 or 7, still starts another 3000-tick wait.
        if ((GameLoop.elapsedTicks - lastTurnTime) < 3000) {
            return;
        }

        lastTurnTime = GameLoop.elapsedTicks;

        int mode = 0;
        final int sector;

        // Sectors 1 to 3 give code 1 (left) and sectors 4 to 6 give code 2 (right); sectors 0 and
        // 7 give no turn.
        switch (sector = getSector()) {
        case 1:
        case 2:
        case 3:
            mode = 1;
            break;
        case 4:
        case 5:
        case 6:
            mode = 2;
            break;
        default:
            return;
        }

        if (isTurnAllowed(mode, x20, x30)) {
            applyTurn(mode);
        }
    }

    private void tryTurnAlongTable(
        final float x10, final float x20, final float x30) {

        final Vector3 tmp = tmpScratch;

        // v0 and v1 come from intersecting this tank's line along dir with the opponent's line
        // along its heading; v1 > 0 counts as moving.
        final int dir = computeDirection(tmp);
        final float v0 = tmp.x;
        final float v1 = tmp.y;

        final boolean moving = v1 > 0;

        final int sector = getSector();

        final boolean nearVertical =
            (sector == 0) || (sector == 7) || (sector == 1) || (sector == 6);

        final boolean nearHorizontal =
            (sector == 3) || (sector == 4) || (sector == 2) || (sector == 5);

        // Opponent heading relative to this tank's: 0 means the same heading and 2 the opposite.
        // Adding 4 keeps the operand non-negative, since Java's % keeps the sign; opponent 1 and
        // self 3 give (4 + 1 - 3) % 4 = 2.
        final int tyDir = (4 + opponent.direction - this.direction) % 4;

        // Already facing dir, with the opponent in sector 0, 1, 6 or 7: choose by clearance when
        // v0 > v1 and v1 < 16, else charge once the cooldown has elapsed.
        if ((this.direction == dir) && moving && nearVertical) {
            if ((v0 > v1) && (v1 < 16.0f)) {
                turnTowards(x10, x20, x30);
            } else if (cooldownElapsed) {
                startCharge();
            }
        } else if ((tyDir == 0) && !moving && (v0 < 16.0f)) {
            final int tableA = TURN_TABLE_A[sector][tyDir];
            if (isTurnAllowed(tableA, x20, x30)) {
                applyTurn(tableA);
            } else if (v0 < 8.0f) {
                startStun();
            }
        } else if (cooldownElapsed && (tyDir == 2) && nearVertical && moving && (v0 < v1) && (v0 < 16.0f)) {
            final int tableB = TURN_TABLE_B[sector][tyDir];

            if (isTurnAllowed(tableB, x20, x30)) {
                applyTurn(tableB);
            } else {
                final int tableA = TURN_TABLE_A[sector][tyDir];
                if (isTurnAllowed(tableA, x20, x30)) {
                    applyTurn(tableA);
                }
            }
        } else if (cooldownElapsed && (tyDir == 0) && nearHorizontal && moving && (v0 < 16.0f)) {
            if (v0 < v1) {
                final int tableB = TURN_TABLE_B[sector][tyDir];

                if (isTurnAllowed(tableB, x20, x30)) {
                    applyTurn(tableB);
                    return;
                }
            }

            if (x10 < 8.0f) {
                final int tableA = TURN_TABLE_A[sector][tyDir];

                if (isTurnAllowed(tableA, x20, x30)) {
                    applyTurn(tableA);
                }
            } else {
                startCharge();
            }
        }
    }

    /**
     * Splits the plane around this tank into eight 45-degree sectors. The angle is atan2 of the
     * offset's component along direction+1 over its component along the heading, so 0 is straight
     * ahead and angles grow toward the direction+1 side.
     */
    private int getSector() {
        final Vector3 offset = sectorScratch;
        offset.subtract(opponent.position, this.position);

        final int i = (this.direction + 1) & 3;
        final int j = this.direction;

        final Vector3 v0 = DIRECTIONS[i];
        final Vector3 v1 = DIRECTIONS[j];

        float angle = MathUtil.atan2(
            v0.dotXY(offset), v1.dotXY(offset));

        // Moving negative atan2 results up by 2 pi puts the angle in 0 to 2 pi, so the ratio below
        // runs from 0 to 8.
        if (angle < 0) {
            angle += 6.2831855f;
        }

        // eight sectors of 45 degrees
        final int sector = MathUtil.sectorOf(angle / 0.7853982f);
        // The cap keeps the result a valid row of the eight-row turn tables.
        return Math.min(sector, 7);
    }

    /**
     * Picks a heading perpendicular to the opponent's. When the intersection gives a negative
     * out.x, the value is mirrored to positive and the opposite heading (dir + 2) & 3 is returned.
     */
    private int computeDirection(final Vector3 out) {
        final int dir = (opponent.direction + 1) & 3;

        Intersections.lineIntersection(
            this.position, DIRECTIONS[dir],
            opponent.position, DIRECTIONS[opponent.direction],
            out);

        if (out.x < 0.0f) {
            out.x = Math.abs(out.x);
            return (dir + 2) & 3;
        }

        return dir;
    }

    /**
     * Code 1 needs at least 4 units of the first side clearance and code 2 at least 4 of the
     * second; any other code passes.
     */
    private boolean isTurnAllowed(final int turnMode, final float x10, final float x20) {
        switch (turnMode) {
        case 1:
            if (x10 < 4.0f) return false;
            break;

        case 2:
            if (x20 < 4.0f) return false;
            break;
        }
        return true;
    }

    /**
     * Codes other than 1 and 2 make no turn.
     */
    private void applyTurn(final int turnMode) {
        switch (turnMode) {
        case 1:
            this.turnLeft();
            return;
        case 2:
            this.turnRight();
            return;
        }
    }

    /**
     * Steps one unit along DIRECTIONS[direction] from forward, then measures to the map edge on
     * that axis. out.x is that edge distance; out.y is the smallest of it and the nearest-actor
     * distances that this tank and the opponent report along the segment to the edge point (x0,
     * y0). Heading 0 from a stepped point at x = 100 on a 320-wide map gives out.x = 220.
     */
    private void computeDistance(final Vector3 out, final Vector3 forward, final int direction) {
        final Vector3 dir = DIRECTIONS[direction];

        final float x = forward.x + dir.x;
        final float y = forward.y + dir.y;

        float x0 = 0.0f;
        float y0 = 0.0f;
        float dist = 0.0f;

        switch (direction) {
        case 0:
            x0 = width;
            y0 = y;
            dist = Math.abs(x0 - x);
            break;

        case 1:
            x0 = x;
            y0 = height;
            dist = Math.abs(y0 - y);
            break;

        case 2:
            x0 = 0.0f;
            y0 = y;
            dist = Math.abs(0 - x);
            break;

        case 3:
            x0 = x;
            y0 = 0.0f;
            dist = Math.abs(0 - y);
            break;
        }

        float minDist = Math.min(
            nearestActorDistance(x, y, x0, y0, true),
            opponent.nearestActorDistance(x, y, x0, y0, false));

        minDist = Math.min(dist, minDist);

        out.x = dist;
        out.y = minDist;
    }

    /**
     * Raw distance from v to the border in the given heading, ignoring actors; headings 2 and 3
     * return the coordinate itself.
     */
    private float getAxisDistance(final Vector3 v, final int direction) {
        switch (direction) {
        case 0: // right edge
            return Math.abs(width - v.x);
        case 1: // top edge
            return Math.abs(height - v.y);
        case 2: // left edge
            return v.x;
        case 3: // bottom edge
            return v.y;
        }
        return 0;
    }

    /**
     * Manhattan distance to the opponent, compared against threshold.
     */
    private float getPositionDelta() {
        return Math.abs(position.x - opponent.position.x) + Math.abs(position.y - opponent.position.y);
    }
}
