/*
 * Tests the Tank rules directly, on a hand-built empty arena with game time driven by hand through
 * GameLoop's static fields. The cases cover cool-downs for charge, stun and shot, the meters that
 * grant items over time, deaths on walls and trails, and a missile cutting a trail. Every test
 * starts from fresh tanks made by arena, which each test then changes.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TankRulesTest {
    private Tank player;
    private Tank opponent;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.menu();
    }

    /** Two tanks on an empty arena of 8 x 8 tiles (128 units), the player at (32, 40) heading +x. */
    @Before
    public void arena() {
        BattleScreen.levelWidth = 8;
        BattleScreen.levelHeight = 8;
        BattleScreen.tileData = new byte[64];
        // Three shorts per tank, x, y and direction: the player at (32, 40) with direction 0, the
        // opponent at (96, 88) with direction 2.
        BattleScreen.spawnPoints = new short[] {32, 40, 0, 96, 88, 2};
        GameLoop.elapsedTicks = 100000;
        // 125 ticks per frame, so 8 move calls cover one second of game time.
        GameLoop.frameDelta = 125;
        GameLoop.deltaSeconds = 0;
        player = new Dispatcher();
        opponent = new Dispatcher();
        // The fourth argument gives the player charge level 5, the rate the meter test counts on.
        player.setup(0, 0, 0, 5, 0, 0, 0);
        opponent.setup(1, 1, 0, 0, 0, 0, 0);
        player.opponent = opponent;
        opponent.opponent = player;
        player.activate();
        opponent.activate();
    }

    /** Lays the opponent's trail across the player's way, from (34, 30) to (34, 50). */
    private void trailAhead() {
        opponent.direction = 1;
        opponent.position.set(34, 30, 0);
        opponent.startTrail();
        opponent.position.set(34, 50, 0);
        opponent.stretchTrail();
    }

    @Test
    public void chargeStunAndShotWaitForTheirCoolDownsAndAnItem() {
        // With no charges left, startCharge does nothing.
        player.startCharge();
        assertFalse(player.charging);
        player.chargesLeft = 1;
        player.startCharge();
        assertTrue(player.charging);
        assertEquals(0, player.chargesLeft);
        GameLoop.elapsedTicks += 10000;
        player.updateCharge();
        assertFalse(player.charging);
        player.chargesLeft = 1;
        // The charge ended at the +10000 update; 1999 ticks later a new charge is still refused,
        // and at 2000 it starts, so chargeCount reaches 2.
        GameLoop.elapsedTicks += 1999;
        player.startCharge();
        assertFalse(player.charging);
        GameLoop.elapsedTicks += 1;
        player.startCharge();
        assertEquals(2, player.chargeCount);

        player.stunsLeft = 1;
        player.startStun();
        assertTrue(player.stunned);
        GameLoop.elapsedTicks += 5000;
        player.updateStun();
        assertFalse(player.stunned);
        player.stunsLeft = 1;
        // After the stun ends, another stun is refused for 999 ticks and starts at 1000.
        GameLoop.elapsedTicks += 999;
        player.startStun();
        assertFalse(player.stunned);
        GameLoop.elapsedTicks += 1;
        player.startStun();
        assertTrue(player.stunned);

        player.ammo = 1;
        assertNotNull(player.shoot());
        player.ammo = 1;
        // Shots need 2000 ticks between them: at 1999 shoot returns null even with ammo.
        GameLoop.elapsedTicks += 1999;
        assertNull(player.shoot());
        GameLoop.elapsedTicks += 1;
        assertNotNull(player.shoot());
        assertEquals(2, player.shotCount);
    }

    @Test
    public void metersGiveOneItemPerPeriodOfTheirLevel() {
        // charge level 5: an item every 5 s, counted in 16777216ths
        for (int i = 0; i < 40; i++) {
            // Forty frames of 125 ticks make exactly 5 s, yet the meter is still short of a whole
            // item; the 41st frame tips it to one charge.
            player.move();
        }
        assertEquals(0, player.chargesLeft);
        player.move();
        assertEquals(1, player.chargesLeft);
        // level 0: every 30 s
        assertEquals(0, player.stunsLeft);
        // a charge holds the charge meter
        player.startCharge();
        // Eighty frames (10 s) of charging add no charge, and an empty arena never kills.
        for (int i = 0; i < 80; i++) {
            player.move();
        }
        assertEquals(0, player.chargesLeft);
        assertFalse(player.dead);
    }

    @Test
    public void wallsAndTrailsAheadKillButAStunPassesTrails() {
        // Nothing lies within 2.6 units ahead until the opponent's trail crosses x = 34.
        assertFalse(player.hasObstacle(2.6f));
        trailAhead();
        assertTrue(player.isBlocked());
        player.stunsLeft = 1;
        player.startStun();
        // While stunned, moving onto the trail is survived; once the stun is over after 5000
        // ticks, the same move kills.
        player.move();
        assertFalse(player.dead);
        player.updateStun();
        GameLoop.elapsedTicks += 5000;
        player.updateStun();
        player.move();
        assertTrue(player.dead);

        player.activate();
        // x = 126 is 2 units from the 128-unit edge, so the wall falls within the 2.6 look-ahead.
        player.position.set(126, 40, 0);
        assertTrue(player.hasObstacle(2.6f));
        player.move();
        assertTrue(player.dead);
    }

    @Test
    public void aMissileCutsTheTrailsInItsWay() {
        trailAhead();
        // The shot is fired with both tanks placed in a battle.
        BattleScreen battle = new BattleScreen();
        battle.playerTank = player;
        battle.opponentTank = opponent;
        player.ammo = 1;
        player.shoot();
        assertFalse(player.isBlocked());
        // Once the missile has cut the trail, the player is no longer blocked and the opponent's
        // actorCount is 2.
        assertEquals(2, opponent.actorCount);
    }
}
