/*
 * Runs one tank in a grid arena. setup fills its speed limits and refill rates from tables,
 * activate places it at a spawn point and builds its body, trail and effect bones, and onUpdate
 * drives each frame. Moving advances the tank along one of four axis directions, refills the
 * charge, stun and ammo meters and stretches the live trail bone. Each turn closes that bone at a
 * snapped corner and starts a new one, so actors holds the trail as axis-aligned segments. Probes
 * ahead test the arena edges, its own segments and the opponent's, and any hit kills the tank;
 * setup must run before activate, and opponent must be set before move.
 */
import javax.microedition.lcdui.Graphics;

/*
 * Base logic for a tank: driving, turning, charging, stunning and shooting.
 */
public abstract class Tank extends Behaviour {

	/**
	 * Shared by every tank: turnLeft and turnRight snap their corner into it, and animateDeath
	 * reuses it for the effect position.
	 */
	private static Vector3 scratchVector = new Vector3();
	
    private static final String[] NAMES = { "PLAYER", "OPPONENT" };

	/**
	 * Minimum Manhattan distance from the last corner a turn needs; nearer turn requests are
	 * ignored.
	 */
	public int range = 2;
	/**
	 * Indexed by direction 0 to 3 as +x, +y, -x, -y; turnLeft steps forward through this order and
	 * turnRight backward, both wrapped with & 3.
	 */
	public static Vector3[] DIRECTIONS = { new Vector3(1, 0, 0), new Vector3(0, 1, 0), new Vector3(-1, 0, 0), new Vector3(0, -1, 0) };

	/**
	 * Offset in the body's local frame where the death effect sits.
	 */
	private static final Vector3 deathEffectOffset = new Vector3(1.3f, 0, 0.5f);
	/**
	 * Offset in the body's local frame where a missile spawns.
	 */
	private static final Vector3 shootOffset = new Vector3(0.8f, 0, 0.5f);

	private static final float[] boundingSphere = { 1.3f, 0.0f, 0.5f, 1.3f };

	public int startIndex;
	
	public int typeIndex;
	public int timeLimit;
	public Tank opponent;

	public Bone body;
	public Bone trail;
	
	private IndicatorRenderer trailRenderer;

	public int actorCount = 0;
	public Object[] actors = new Object[16];

	public int direction;
	public Vector3 position = new Vector3(10, 10, 0);
	/**
	 * Last corner or spawn point; canMoveTo measures turn distance from here.
	 */
	private Vector3 lastPosition = new Vector3();
	/**
	 * Units per second; move scales it by GameLoop.deltaSeconds.
	 */
	public float speed = 0;

	public boolean charging;
	public boolean stunned;
	public boolean dead;

	/**
	 * Normal cap, caps on tile types 2 and 1, and the cap while charging; topSpeed also scales the
	 * easing in move.
	 */
	public float maxSpeed;
	public float slowSpeed;
	public float fastSpeed;
	public float topSpeed;
	public float acceleration = 10;

	public int score;

	private TextureSprite deathAnim;
	private TextureSprite chargeAnim;
	private TextureSprite stunAnim;
	private Bone deathEffect;
	private Bone chargeEffect;
	private Bone stunEffect;

	private int deathStart;

	/**
	 * Stored uses; start and shoot methods spend all of them at once and the meters add them back.
	 */
	public int chargesLeft;
	public int stunsLeft;
	public int ammo;

	public int chargeCount;
	public int stunCount;
	public int shotCount;

	/**
	 * Fractions of the next stored use, in units where 16777216 makes one whole use.
	 */
	public int chargeMeter;
	public int stunMeter;
	public int ammoMeter;

	/**
	 * Meter gain per unit of GameLoop.frameDelta; refillSeconds 30 gives 16777216 / 30000 = 559,
	 * so one use needs about 30013 units.
	 */
	private int chargeRate;
	private int stunRate;
	private int ammoRate;

	public int chargeStart;
	public int stunStart;
	public int shootStart;

	/**
	 * Every level starts with zero stored charges, stuns and missiles.
	 */
	private static final int[] startCounts = { 0, 0, 0, 0, 0, 0 };

	/**
	 * Indexed by level 0 to 5; a higher level refills faster.
	 */
	private static final int[] refillSeconds = { 30, 25, 20, 15, 10, 5 };

	/**
	 * Each level indexes four speedTable entries and one entry in each count table, so every level
	 * must be 0 to 5 or the lookups throw.
	 */
	public final void setup(int startIndex, int typeIndex, int speedLevel, int chargeLevel, int stunLevel, int missileLevel, int timeLimit)
	{
		this.startIndex = startIndex;
		this.typeIndex = typeIndex;
		this.timeLimit = timeLimit;

		// Level 2 reads entries 8 to 11: max 14, slow 6, fast 20, top 24.
		maxSpeed = speedTable[speedLevel * 4 + 0];
		slowSpeed = speedTable[speedLevel * 4 + 1];
		fastSpeed = speedTable[speedLevel * 4 + 2];
		topSpeed = speedTable[speedLevel * 4 + 3];

		chargesLeft = startCounts[chargeLevel];
		stunsLeft = startCounts[stunLevel];
		ammo = startCounts[missileLevel];
		
		chargeRate = (16777216) / (1000 * refillSeconds[chargeLevel]);
		stunRate = (16777216) / (1000 * refillSeconds[stunLevel]);
		ammoRate = (16777216) / (1000 * refillSeconds[missileLevel]);
	}

	public void deactivate() {
	}

	/**
	 * Sets up a round: places the tank, creates the body and trail renderer once and reuses them
	 * later, and resets score, state and meters.
	 */
	public void activate() {
		this.placeAtStart(this.startIndex);
		if (this.body == null)
		{
			Assets tankAssets = Assets.acquire(0 + this.typeIndex);
			this.body = new Bone();
			this.body.setKind(1);
			this.body.maxExtent(boundingSphere);
			this.body.host = tankAssets;
		}
		
		this.body.active = true;
		this.body.orient(this.position);
		this.applyDirection(this.body.pose, this.direction);
		if (!this.body.frozen) {
			Renderer.instance.addBone(this.body);
		}

		if (this.trailRenderer == null)
		{
			this.trailRenderer = new IndicatorRenderer();
			this.trailRenderer.activate();
		}
		// Clearing first drops the previous round's segments before the first new one is started
		// at the spawn point.
		this.clearActors();
		this.startTrail();

		this.score=0;
		this.dead = false;
		this.speed = 0;
		this.charging = false;
		this.stunned = false;
		this.createEffects();
		this.hideEffects();
		// Back-dating by each cooldown lets charge, stun and shoot pass their time gates at once;
		// stored uses still gate them.
		this.chargeStart = GameLoop.elapsedTicks - 12000;
		this.stunStart = GameLoop.elapsedTicks - 6000;
		this.shootStart = GameLoop.elapsedTicks - 2000;
		this.chargeMeter = 0;
		this.stunMeter = 0;
		this.ammoMeter = 0;
	}

	/**
	 * Removes only bones whose frozen flag is set, matching the add calls elsewhere, which run
	 * only when it is clear.
	 */
	public final void hideEffects()
	{
		if ((this.chargeEffect != null) && this.chargeEffect.frozen)
		{
			Renderer.instance.removeBone(this.chargeEffect);
		}
		if ((this.stunEffect != null) && this.stunEffect.frozen)
		{
			Renderer.instance.removeBone(this.stunEffect);
		}
		if ((this.deathEffect != null) && this.deathEffect.frozen)
		{
			Renderer.instance.removeBone(this.deathEffect);
		}
	}
	
	private static final int[] speedTable = {
	    10, 6, 20, 20,
	    12, 6, 20, 22,
	    14, 6, 20, 24,
	    16, 6, 20, 26,
	    18, 6, 20, 28,
	    20, 6, 20, 30
	};

	// Places the tank at its start point: x, y and direction per entry.
	private void placeAtStart(int index)
	{
		short[] positionData = BattleScreen.spawnPoints;
		short x = positionData[index * 3 + 0];
		short y = positionData[index * 3 + 1];
		short direction = positionData[index * 3 + 2];
		this.position.x = x;
		this.position.y = y;
		this.direction = direction;
		// Copying the spawn point makes the first turn measure range from the spawn.
		this.lastPosition.copyFrom(this.position);
	}

	/**
	 * The charge and stun bones are built once; the death bone is created lazily in die.
	 */
	private void createEffects()
	{
		if (this.chargeAnim != null) {
			return;
		}
		this.chargeAnim = (TextureSprite) Assets.acquire(3);
		this.stunAnim = (TextureSprite) Assets.acquire(4);
		this.chargeEffect = new Bone();
		this.chargeEffect.setKind(3);
		this.chargeEffect.host = this.chargeAnim;
		this.stunEffect = new Bone();
		this.stunEffect.setKind(3);
		this.stunEffect.host = this.stunAnim;
	}

	/**
	 * move can kill the tank, so dead is checked again and the death animation starts in that same
	 * frame instead of steering.
	 */
	public void onUpdate()
	{
		if (this.dead)
		{
			this.animateDeath();
		}
		else
		{
			this.move();
			if (this.dead)
			{
				this.animateDeath();
				
			}
			else
			{
				this.steer();
				if (this.charging)
				{
					this.updateCharge();
				}
				if (this.stunned) {
					this.updateStun();
				}
			}
		}
	}

	/**
	 * Empty here; as a non-final method of an abstract class it is where a subclass can decide
	 * turns or actions each frame.
	 */
	public void steer()
	{
		
	}

	public final void move()
	{
		int frames = GameLoop.frameDelta;
		float elapsed = GameLoop.deltaSeconds;
		float distance = (this.speed * elapsed) + 2.6f;
		if (this.hasObstacle(distance))
		{
			this.die();
			return;
		}
		// A stunned tank passes through trails but still dies at the arena edges.
		if (this.isBlocked() && !this.stunned)
		{
			this.die();
			return;
		}
		// Meters are fixed point: 16777216 units make one whole step.
		if (!this.charging)
		{
			// The charge meter is frozen while charging and the stun meter while stunned; ammo
			// always refills.
			this.chargeMeter += (frames * this.chargeRate);
			this.chargesLeft += this.chargeMeter / 16777216;
			this.chargeMeter = this.chargeMeter % 16777216;
		}
		if (!this.stunned)
		{
			this.stunMeter += (frames * this.stunRate);
			this.stunsLeft += this.stunMeter / 16777216;
			this.stunMeter = this.stunMeter % 16777216;
		}
		this.ammoMeter += (frames * this.ammoRate);
		this.ammo += this.ammoMeter / 16777216;
		this.ammoMeter = this.ammoMeter % 16777216;
		float limit = this.maxSpeed;
		float acc = this.acceleration;
		if (this.charging)
		{
			limit = this.topSpeed;
		}
		else
		{
			// Tiles are 16 units wide; tile type 1 raises the cap to fastSpeed, type 2 lowers it
			// to slowSpeed, others keep maxSpeed.
			int tileX = (int) Math.floor(this.position.x / 16);
			int tileY = (int) Math.floor(this.position.y / 16);
			int type = BattleScreen.tileAt(tileX, tileY);
			if (type == 1)
			{
				limit = this.fastSpeed;
			}
			else if (type == 2)
			{
				limit = this.slowSpeed;
			}
		}
		// Easing weakens as speed nears topSpeed: at speed 10, topSpeed 20, acceleration 10,
		// elapsed 0.1 and cap 14, lerpT is 0.5, max is 11 and speed becomes 10.5.
		float lerpT = (1 - (this.speed / this.topSpeed));
		float max = Math.min(limit, this.speed + (acc * elapsed));
		this.speed = MathUtil.lerp(this.speed, max, lerpT);
		Vector3 dir = DIRECTIONS[this.direction];
		this.position.multiplyAdd(dir, this.speed * elapsed, this.position);
		this.body.orient(this.position);
		this.stretchTrail();
	}

	/**
	 * Marks the tank dead, starts the death timer, shows the death bone and hides the opponent's
	 * effects.
	 */
	public final void die()
	{
		this.dead = true;
		this.deathStart = GameLoop.elapsedTicks;
		this.hideEffects();
		this.deathAnim = (TextureSprite) Assets.acquire(5);
		if (this.deathEffect == null)
		{
			this.deathEffect = new Bone();
			this.deathEffect.setKind(3);
			this.deathEffect.host = this.deathAnim;
		}
		this.deathEffect.active = true;
		if (!this.deathEffect.frozen) {
			Renderer.instance.addBone(this.deathEffect);
		}
		if (this.opponent != null) {
			this.opponent.cleanup();
		}
	}

	private void cleanup()
	{
		this.hideEffects();
	}

	/**
	 * Always writes the snapped point into dst, even when the turn is refused for being within
	 * minDistance of the last corner.
	 */
	public final boolean canMoveTo(Vector3 dst, float minDistance)
	{
	    this.snapToGrid(dst);
		if (manhattanDistance(this.lastPosition, dst) < minDistance) {
			return false;
		}
	    return true;
	}

	/**
	 * Order matters: the old segment is stretched to the corner before the direction changes and a
	 * new segment starts there. A left turn adds one to score.
	 */
	public final void turnLeft()
	{
		if (!this.canMoveTo(scratchVector, range))
		{
		    return;
		}
		this.lastPosition.copyFrom(scratchVector);
		this.score += 1;
		this.position.copyFrom(scratchVector);
		this.stretchTrail();
		this.direction = (this.direction + 1) & 3;
		this.applyDirection(this.body.pose, this.direction);
		this.startTrail();
	}

	/**
	 * Mirrors turnLeft but subtracts one from score; from direction 0, (0 - 1) & 3 gives 3.
	 */
	public final void turnRight()
	{
		if (!this.canMoveTo(scratchVector, range))
		{
		    return;
		}
		this.lastPosition.copyFrom(scratchVector);
		this.score -= 1;
		this.position.copyFrom(scratchVector);
		this.stretchTrail();
		this.direction = (this.direction - 1) & 3;
		this.applyDirection(this.body.pose, this.direction);
		this.startTrail();
	}
	
	/**
	 * Rounds the travel-axis coordinate back toward where the tank came from, so the corner never
	 * lies ahead of it: heading +x at x 12.7 gives 12.
	 */
	public final void snapToGrid(Vector3 dst)
	{
		dst.z = 0;
		switch(this.direction)
		{
			case 0:
				dst.x = (float) Math.floor(this.position.x);
				dst.y = this.position.y;
				break;
			case 1:
				dst.x = this.position.x;
				dst.y = (float) Math.floor(this.position.y);
				break;
			case 2:
				dst.x = (float) Math.ceil(this.position.x);
				dst.y = this.position.y;
				break;
			case 3:
				dst.x = this.position.x;
				dst.y = (float) Math.ceil(this.position.y);
				break;
		}
	}

	/**
	 * Writes the heading of the tank's current direction as a 2D rotation, so column (m00, m10) is
	 * the unit direction that segment tests read.
	 */
	public final void applyDirection(Matrix4 dst, int direction)
	{
		Vector3 dir = DIRECTIONS[this.direction];
		float x = dir.x;
		float y = dir.y;
		dst.m00 = x;
		dst.m01 = -y;
		dst.m10 = y;
		dst.m11 = x;
	}

	/**
	 * A new segment starts at the tank's position with length 0 in weight, coloured by typeIndex,
	 * and is registered with the renderer and in actors.
	 */
	public final void startTrail()
	{
		this.trail = new Bone();
		this.trail.color = BattleScreen.paletteColors[typeIndex];
		this.trail.weight = 0;
		this.trail.setKind(1);
		this.trail.host = this.trailRenderer;
		this.trail.orient(this.position);
		this.applyDirection(this.trail.pose, this.direction);
		Renderer.instance.addBone(this.trail);
		this.addActor(this.trail);
	}
	
	/**
	 * Segment length is the straight distance from the segment's start to the tank, which is exact
	 * because travel stays on one axis.
	 */
	public final void stretchTrail()
	{
		if (this.trail == null)	{
			return;
		}
		float dist = this.position.distance(this.trail.vector);
		this.trail.weight = dist;
	}

	private void addActor(Bone shader)
	{
		// append receives the count before it is incremented and returns the array to keep.
		this.actors = MathUtil.append(this.actors, this.actorCount++, shader);
	}

	public final void removeActor(Bone shader)
	{
		this.actors = MathUtil.remove(this.actors, this.actorCount--, shader);
	}

	/**
	 * Removes flagged bones from the renderer and empties every slot so old segments can be
	 * collected.
	 */
	public final void clearActors()
	{
		for (int i = 0; i < this.actorCount; i++)
		{
			Bone shader = (Bone) this.actors[i];
			if (shader.frozen) {
				Renderer.instance.removeBone(shader);
			}
			this.actors[i] = null;
		}
		this.actorCount = 0;
	}

	/**
	 * Two phases: the effect grows from scale 1 to 5 over 3000 ticks and is then hidden; from 2000
	 * ticks the body and segments sink to depth 2 over 3000 ticks, then deactivate. At 3500 ticks
	 * the effect is hidden and depth is 1.
	 */
	public final void animateDeath()
	{
		Vector3 forward = scratchVector;
		forward.transformPoint(this.body.pose, deathEffectOffset);
		this.deathEffect.orient(forward);
		int delay = 2000;
		int span = 3000;
		int elapsed = GameLoop.elapsedTicks - this.deathStart;
		int lerpT = Math.max(0, elapsed - 0);
		if (lerpT < span)
		{
			float scale = MathUtil.lerp(1.0F, 5.0F, lerpT / (float)span);
			this.deathEffect.setScale(scale);
		}
		else
		{
			this.deathEffect.active = false;
		}
		lerpT = Math.max(0, elapsed - delay);
		if (lerpT < span)
		{
			float lerp = lerpT / (float)span;
			float depth = MathUtil.lerp(0, 2, lerp);
			Vector3 pos = this.body.vector;
			this.body.setPosition(pos.x, pos.y, -depth);
			for (int i = 0; i < this.actorCount; i++)
			{
				Bone task = (Bone) this.actors[i];
				pos = task.vector;
				task.setPosition(pos.x, pos.y, -depth);
			}
		}
		else
		{
			this.body.active = false;
			for (int i = 0; i < this.actorCount; i++)
			{
				Bone s;
				(s = (Bone) this.actors[i]).active = false;
			}
		}
	}

	/**
	 * Needs no charge running, 12000 ticks since the last start and at least one stored charge; it
	 * spends every stored charge.
	 */
	public final void startCharge()
	{
		if (this.charging) {
			return;
		}
		if ((GameLoop.elapsedTicks - this.chargeStart) < 12000) {
			return;
		}
		if (this.chargesLeft == 0) {
			return;
		}
		this.chargeCount += 1;
		this.chargesLeft = 0;
		this.chargeMeter = 0;
		this.chargeStart = GameLoop.elapsedTicks;
		this.charging = true;
		if (!this.stunEffect.frozen) {
			Renderer.instance.addBone(this.chargeEffect);
		}
	}

	/**
	 * Keeps the effect on the body each frame and ends the charge 10000 ticks after it began.
	 */
	public final void updateCharge()
	{
		this.chargeEffect.pose.set(this.body.pose);
		int shotTime = 10000;
		if ((GameLoop.elapsedTicks - this.chargeStart) < shotTime)
		{
			return;
		}
		this.charging = false;
		if (this.chargeEffect.frozen) {
			Renderer.instance.removeBone(this.chargeEffect);
		}
	}

	/**
	 * Applies the same time and count gates as startStun.
	 */
	public final boolean canStun()
	{
		if (this.stunned) {
			return true;
		}
		if ((GameLoop.elapsedTicks - this.stunStart) < 6000) {
			return false;
		}
		if (this.stunsLeft == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Spends every stored stun. While stunned the tank ignores trail hits and its stun meter
	 * stops; the charge effect is hidden until updateStun restores it.
	 */
	public final void startStun()
	{
		if (this.stunned) {
			return;
		}
		if ((GameLoop.elapsedTicks - this.stunStart) < 6000) {
			return;
		}
		if (this.stunsLeft == 0) {
			return;
		}
		this.stunCount += 1;
		this.stunsLeft = 0;
		this.stunMeter = 0;
		this.stunStart = GameLoop.elapsedTicks;
		this.stunned = true;
		Renderer.instance.addBone(this.stunEffect);
		if (this.charging && this.chargeEffect.frozen) {
			Renderer.instance.removeBone(this.chargeEffect);
		}
	}

	/**
	 * Ends the stun 5000 ticks after it began.
	 */
	public final void updateStun()
	{
		this.stunEffect.pose.set(this.body.pose);
		int stunTime = 5000;
		if ((GameLoop.elapsedTicks - this.stunStart) < stunTime)
		{
			return;
		}
		this.stunned = false;
		if (this.stunEffect.frozen) {
			Renderer.instance.removeBone(this.stunEffect);
		}
		if (this.charging && !this.chargeEffect.frozen) {
			Renderer.instance.addBone(this.chargeEffect);
		}
	}

	/**
	 * Applies the same time and ammo gates as shoot.
	 */
	public final boolean canShoot()
	{
		if ((GameLoop.elapsedTicks - this.shootStart) < 2000) {
			return false;
		}
		if (this.ammo == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Spends all stored ammo; the missile gets 1.5 times topSpeed, for example 30 at speed level
	 * 0, and leaves from shootOffset along the tank's direction.
	 */
	public final Missile shoot()
	{
		if (this.ammo == 0) {
			return null;
		}
		if ((GameLoop.elapsedTicks - this.shootStart) < 2000) {
			return null;
		}
		this.shotCount += 1;
		this.ammo = 0;
		this.ammoMeter = 0;
		this.shootStart = GameLoop.elapsedTicks;
		Missile missile;
		(missile = new Missile()).speed = this.topSpeed * 1.5f;
		missile.position.transformPoint(this.body.pose, shootOffset);
		missile.direction = this.direction;
		Renderer.instance.addBehaviour(missile);
		missile.boostRange();
		return missile;
	}

	/**
	 * The probe runs from 0.1 to 2.6 units ahead; the 0.1 gap keeps it clear of the tank's live
	 * segment, which ends exactly at position, and of the corner it just turned.
	 */
	public final boolean isBlocked()
	{
		if (this.findActorHitAt(this.position, this.direction, 0.1f, 2.6f) != null) {
			return true;
		}
		if (this.opponent.findActorHitAt(this.position, this.direction, 0.1f, 2.6f) != null) {
			return true;
		}
		return false;
	}

	// Tests a fixed probe ahead of the tank against the four arena edges.
	public final boolean hasObstacle(float distance)
	{
		Vector3 dir = DIRECTIONS[this.direction];
		float px = this.position.x;
		float py = this.position.y;
		float startX = px + 0.1f * dir.x;
		float startY = py + 0.1f * dir.y;
		float endX = px + 2.6f * dir.x;
		float endY = py + 2.6f * dir.y;
		float minX = Math.min(startX, endX);
		float maxX = Math.max(startX, endX);
		float minY = Math.min(startY, endY);
		float maxY = Math.max(startY, endY);
		float arenaRight = BattleScreen.levelWidth * 16.0f;
		float arenaBottom = BattleScreen.levelHeight * 16.0f;
		// The four edges are passed as zero-thickness rectangles: top at y 0, left at x 0, then
		// right and bottom at the arena size in units.
		if (Intersections.rectOverlap(minX, minY, maxX, maxY, 0, 0, arenaRight, 0)) {
			return true;
		}
		if (Intersections.rectOverlap(minX, minY, maxX, maxY, 0, 0, 0, arenaBottom)) {
			return true;
		}
		if (Intersections.rectOverlap(minX, minY, maxX, maxY, arenaRight, 0, arenaRight, arenaBottom)) {
			return true;
		}
		if (Intersections.rectOverlap(minX, minY, maxX, maxY, 0, arenaBottom, arenaRight, arenaBottom)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the first segment whose bounding box meets the probe's box; segments shorter than
	 * 0.1, such as a fresh trail, are skipped.
	 */
	public final Bone findActorHitAt(Vector3 pos, int direction, float startT, float endT)
	{
		Vector3 dir = DIRECTIONS[direction];
		float px = pos.x;
		float py = pos.y;
		float startX = px + 0.1f * dir.x;
		float startY = py + 0.1f * dir.y;
		float endX = px + endT * dir.x;
		float endY = py + endT * dir.y;
		float minX = Math.min(startX, endX);
		float maxX = Math.max(startX, endX);
		float minY = Math.min(startY, endY);
		float maxY = Math.max(startY, endY);
		for (int i = 0; i < this.actorCount; i++)
		{
			Bone actor = (Bone) this.actors[i];
			if (actor.weight < 0.1f) {
				continue;
			}
			Matrix4 pose = actor.pose;
			px = pose.m03;
			py = pose.m13;
			float rayEndX = px + actor.weight * pose.m00;
			float rayEndY = py + actor.weight * pose.m10;
			float rayMinX = Math.min(px, rayEndX);
			float rayMaxX = Math.max(px, rayEndX);
			float rayMinY = Math.min(py, rayEndY);
			float rayMaxY = Math.max(py, rayEndY);
			if (Intersections.rectOverlap(minX, minY, maxX, maxY, rayMinX, rayMinY, rayMaxX, rayMaxY)) {
				return actor;
			}
		}
		return null;
	}

	/**
	 * ignoreLast drops the newest, live segment. Returns Float.MAX_VALUE when no segment's box
	 * meets the query box, including when there are no segments.
	 */
	public final float nearestActorDistance(float ax, float ay, float bx, float by, boolean ignoreLast)
	{
		int count = this.actorCount;
		if (ignoreLast) {
			count -= 1;
		}
		float bestDist = Float.MAX_VALUE;
		float minX = Math.min(ax, bx);
		float maxX = Math.max(ax, bx);
		float minY = Math.min(ay, by);
		float maxY = Math.max(ay, by);
		for (int i = 0; i < count; i++)
		{
			Bone actor = (Bone) this.actors[i];
			float rayLength = actor.weight;
			Matrix4 pose = actor.pose;
			float rayStartX = pose.m03;
			float rayStartY = pose.m13;
			float rayEndX = rayStartX + rayLength * pose.m00;
			float rayEndY = rayStartY + rayLength * pose.m10;
			float rayMinX = Math.min(rayStartX, rayEndX);
			float rayMaxX = Math.max(rayStartX, rayEndX);
			float rayMinY = Math.min(rayStartY, rayEndY);
			float rayMaxY = Math.max(rayStartY, rayEndY);
			float distance = Float.MAX_VALUE;
			if (Intersections.rectOverlap(minX, minY, maxX, maxY, rayMinX, rayMinY, rayMaxX, rayMaxY)) {
				distance = this.segmentDistance(ax, ay, bx, by, rayMinX, rayMinY, rayMaxX, rayMaxY);
			}
			if (distance < bestDist) {
				bestDist = distance;
			}
		}
		return bestDist;
	}

	/**
	 * Parallel segments give the gap across their shared axis; perpendicular ones give the offset
	 * along a from its start to b's minimum: a vertical from (5,0) and b at y 4 gives 4.
	 */
	private float segmentDistance(float aStartX, float aStartY, float aEndX, float aEndY, float bMinX, float bMinY, float bMaxX, float bMaxY)
	{
		if ((aStartX == aEndX) && (bMinX == bMaxX)) {
			return Math.min(Math.abs(aStartX - bMinX), Math.abs(aStartX - bMaxX));
		}
		if ((aStartY == aEndY) && (bMinY == bMaxY)) {
			return Math.min(Math.abs(aStartY - bMinY), Math.abs(aStartY - bMaxY));
		}
		if (aStartX == aEndX) {
			return Math.abs(aStartY - bMinY);
		}
		else {
			return Math.abs(aStartX - bMinX);
		}
	}

	/**
	 * Draws each segment as a minimap line, scaling arena units to the target size and flipping y:
	 * with an arena 320 wide and width 80, x 160 maps to dx + 40.
	 */
	public final void draw(Graphics g, int dx, int dy, int width, int height)
	{
		float arenaRight = BattleScreen.levelWidth * 16.0f;
		float arenaBottom = BattleScreen.levelHeight * 16.0f;
		for (int i = 0; i < this.actorCount; i++)
		{
			Bone actor = (Bone) this.actors[i];
			float rayLength = actor.weight;
			Matrix4 pose = actor.pose;
			float rayStartX = pose.m03;
			float rayStartY = pose.m13;
			float rayEndX = rayStartX + rayLength * pose.m00;
			float rayEndY = rayStartY + rayLength * pose.m10;
			g.drawLine(
				dx + MathUtil.round(width * rayStartX / arenaRight),
				dy + height - MathUtil.round(height * rayStartY / arenaBottom),
				dx + MathUtil.round(width * rayEndX / arenaRight),
				dy + height - MathUtil.round(height * rayEndY / arenaBottom));
		}
	}

	public static final float manhattanDistance(Vector3 a, Vector3 b)
	{
		return Math.abs(a.x - b.x) + Math.abs(a.y - b.y);
	}

}
