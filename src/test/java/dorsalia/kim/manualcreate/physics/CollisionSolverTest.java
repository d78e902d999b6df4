/*
 * Works through CollisionSolver with hand-computed cases: a ball inside a wheel reaching the rim,
 * two balls on one line, and the cushion helpers on Collision. Each solver call writes into the
 * Collision objects it is given. A time of Float.MAX_VALUE means no hit within the leastTime limit
 * passed in.
 */
package dorsalia.kim.manualcreate.physics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CollisionSolverTest {
    /**
     * Tolerance for float results that come out of square roots and divisions.
     */
    static final float E = 1e-4f;

    @Test
    public void ballInWheelHitsRimAndBounces() {
        Collision c = new Collision();
        // From the centre of a radius-10 wheel at (5,3), ball radius 1, moving (1,0)
        CollisionSolver.collideWithPoint(5, 3, 1, 0, 1, 5, 3, 10, 100, c);
        // The ball's centre can move 10 - 1 = 9 from the wheel centre before its edge meets the
        // rim, so at speed 1 the hit comes at time 9.
        assertEquals(9, c.time, E);
        assertEquals(-1, c.velocityX, E);
        // Hits the rim at (9,0): the normal (x) part reverses, the tangential part stays
        CollisionSolver.collideWithPoint(6, -4, 3, 4, 1, 0, 0, 10, 100, c);
        // At t = 1 the centre is at (6 + 3, -4 + 4) = (9, 0), exactly 9 from the origin, so the
        // normal lies along x.
        assertEquals(1, c.time, E);
        assertEquals(-3, c.velocityX, E);
        assertEquals(4, c.velocityY, E);
        // Later than leastTime: no hit
        CollisionSolver.collideWithPoint(6, -4, 3, 4, 1, 0, 0, 10, 0.5f, c);
        assertEquals(Float.MAX_VALUE, c.time, 0);
    }

    @Test
    public void ballsHitOnlyWhenApproachingWithinTime() {
        Collision a = new Collision(), b = new Collision();
        CollisionSolver.collideBalls(0, 0, 1, 0, 1, 10, 0, 0, 0, 1, 100, a, b);
        // The gap between the surfaces is 10 - 1 - 1 = 8, and it closes at speed 1, so both sides
        // report time 8.
        assertEquals(8, a.time, E);
        assertEquals(8, b.time, E);
        // Equal masses head on: the velocities swap
        assertEquals(0, a.velocityX, E);
        assertEquals(1, b.velocityX, E);
        assertEquals(0, b.velocityY, E);

        // The same pair with leastTime 5 would meet only at 8, so neither side gets a hit.
        CollisionSolver.collideBalls(0, 0, 1, 0, 1, 10, 0, 0, 0, 1, 5, a, b);
        assertEquals(Float.MAX_VALUE, a.time, 0);
        assertEquals(Float.MAX_VALUE, b.time, 0);
        // Overlapping balls moving apart are not a hit
        CollisionSolver.collideBalls(0, 0, -1, 0, 1, 1, 0, 0, 0, 1, 100, a, b);
        assertEquals(Float.MAX_VALUE, a.time, 0);
        assertEquals(Float.MAX_VALUE, b.time, 0);
    }

    @Test
    public void cushionStopsShortOfTheHit() {
        Collision c = new Collision();
        c.time = 0.105f;
        // The position moves by velocity times (time - 0.005): (0.105 - 0.005) * 10 = 1.0 from 0,
        // and -1.0 with velocity -10.
        assertEquals(1.0f, c.cushionXAfter(0, 10), E);
        assertEquals(-1.0f, c.cushionYAfter(0, -10), E);
        c.time = 0.005f;
        // At time 0.005 the cushioned step is zero, so the start position comes back unchanged and
        // is compared exactly.
        assertEquals(7f, c.cushionXAfter(7, 10), 0);
        assertEquals(7f, c.cushionYAfter(7, 10), 0);
    }
}
