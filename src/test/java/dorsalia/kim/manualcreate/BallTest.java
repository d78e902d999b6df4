/*
 * Checks that Ball.advance uses the wheel collision found by collideWithWheel only when its time
 * falls within the step; otherwise the ball moves straight on.
 */
package dorsalia.kim.manualcreate;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BallTest {

    @Test
    public void advanceTakesBounceOnlyWhenHitFallsInStep() {
        Wheel wheel = new Wheel(0, 0, 10, 0, 0);
        Ball ball = new Ball(0, 0, 1, 1, 0, 0, 1, 0);
        // Rim hit at t=9 is beyond a step of 1: straight on
        ball.collideWithWheel(wheel, 1);
        // With a step of 1 at velocity 1 from x 0, the ball ends at x 1 and its velocity is
        // unchanged.
        ball.advance(1);
        assertEquals(1, ball.posX, 1e-4f);
        assertEquals(1, ball.velX, 1e-4f);
        // Within a step of 10: stops 0.005 short of the hit at t=8 and turns back
        ball.collideWithWheel(wheel, 10);
        ball.advance(10);
        assertEquals(8.995f, ball.posX, 1e-3f);
        assertEquals(-1, ball.velX, 1e-4f);
        // Once applied, the pending collision goes back to Float.MAX_VALUE, the same time the
        // solver reports for no hit.
        assertEquals(Float.MAX_VALUE, ball.nextCollision.time, 0);
    }
}
