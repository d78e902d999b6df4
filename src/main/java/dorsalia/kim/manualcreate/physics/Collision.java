/*
 * Result of a hit test: the time at which the hit happens and the velocity that goes with it. The
 * positionAfter methods move a point to that time; the cushion methods stop just short of it.
 */
package dorsalia.kim.manualcreate.physics;

/**
 * time == Float.MAX_VALUE means no hit.
 */
public class Collision {
    public float time;
    public float velocityX;
    public float velocityY;

    public Collision() {
        this.reset();
    }

    public void copyFrom(Collision other) {
        time = other.time;
        velocityX = other.velocityX;
        velocityY = other.velocityY;
    }

    public double positionXAfter(float aPositionX, float aVelocityX) {
        // Computed in float, then widened to double on return.
        return aPositionX + aVelocityX * time;
    }

    public double positionYAfter(float aPositionY, float aVelocityY) {
        return aPositionY + aVelocityY * time;
    }

    public float cushionXAfter(float aPositionX, float aVelocityX) {
        // Stops 0.005 time units short of the hit, or stays put if time ≤ 0.005. Example: time
        // 0.105, vx 10 moves by 1.0.
        return (time > 0.005f) ? aPositionX + aVelocityX * (time - 0.005f) : aPositionX;
    }

    /**
     * Applies the same 0.005 margin as cushionXAfter, to y.
     */
    public float cushionYAfter(float aPositionY, float aVelocityY) {
        return (time > 0.005f) ? aPositionY + aVelocityY * (time - 0.005f) : aPositionY;
    }

    public void reset() {
        // Only time is reset; velocityX and velocityY keep their old values.
        time = Float.MAX_VALUE;
    }
}
