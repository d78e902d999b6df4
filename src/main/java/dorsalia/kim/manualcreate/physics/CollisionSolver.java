package dorsalia.kim.manualcreate.physics;

public class CollisionSolver {
    /**
     * Shared result buffer for rotate: each call overwrites the previous result, so callers copy
     * out both values before the next call.
     */
    private static final double[] scratch = new double[2];

    // Ball moving inside a circle of radius pRadius: finds the earliest t > 0 at which
    // the distance from the circle's centre reaches pRadius - aRadius, and reflects the velocity.
    public static void collideWithPoint(
            float aX, float aY, float aVelocityX,float aVelocityY,
            float aRadius, float pX, float pY, float pRadius,
            float leastTime, Collision result) {
        // result stays reset (time == Float.MAX_VALUE) unless a hit within leastTime is found.
        result.reset();

        float hitTime = timeToPointCollision(
                aX, aY, aVelocityX, aVelocityY, aRadius,
                pX, pY, pRadius);
        // The negated test also rejects NaN.
        if (!(hitTime > 0f)) {
            return;
        }
        // Only hits no later than leastTime are kept.
        if (!(hitTime <= leastTime))
            return;

        float aPositionX = aX + aVelocityX * hitTime;
        float aPositionY = aY + aVelocityY * hitTime;
        applyPointBounce(
                aX, aY, aVelocityX, aVelocityY,
                pX, pY,
                aPositionX, aPositionY,
                result, hitTime);
    }

    /** @return Float.MAX_VALUE, if no collision occurs. */
    private static float timeToPointCollision(
            float aX, float aY, float aVelocityX,float aVelocityY, float aRadius,
            float pX, float pY, float pRadius) {
        // Solves |d + v·t| = pRadius - aRadius, with d the offset from the circle's centre.
        // Example: ball at the centre, v = (1,0), pRadius 10, aRadius 1 gives A=1, B=0, C=-81,
        // S=324, t = ±9, returns 9.
        double dx = aX - pX;
        double dy = aY - pY;
        double adr = pRadius - aRadius;
        double A = (double) (aVelocityX * aVelocityX) + aVelocityY * aVelocityY;
        double B = 2 * (aVelocityX * dx + aVelocityY * dy);
        double C = dx * dx + dy * dy - adr * adr;
        double S = B * B - 4 * A * C;
        if (S < 0) {
            return Float.MAX_VALUE;
        } else {
            double sqrtS = Math.sqrt(S);
            double t1 = (-B + sqrtS) / (2 * A);
            double t2 = (-B - sqrtS) / (2 * A);
            // Inside the circle C < 0, so the roots have opposite signs and the positive one is
            // the exit time.
            if (t1 > 0f && t2 > 0f) {
                return (float)Math.min(t1, t2);
            } else if (t1 > 0f) {
                return (float)t1;
            } else if (t2 > 0f) {
                return (float)t2;
            } else {
                return Float.MAX_VALUE;
            }
        }
    }

    // ball.time 갱신
    private static void applyPointBounce(
            float aX, float aY, float aVelocityX,float aVelocityY,
            float pX, float pY,
            float aPositionX, float aPositionY,
            Collision result, float hitTime) {
        // suppose we have a hit
        result.time = hitTime;

        // Angle of the radius through the hit point; rotating by it puts the normal component in
        // vel[0].
        double th = Math.atan2(aPositionY - pY, aPositionX - pX);

        double[] vel = rotate(aVelocityX, aVelocityY, th); // to normal frame
        // vel[0]: vx', vel[1]: vy'

        vel = rotate(-vel[0], vel[1], -th); // back to original frame

        result.velocityX = (float) vel[0];
        result.velocityY = (float) vel[1];
    }


    public static void collideBalls(
            float aX, float aY, float aVelocityX, float aVelocityY,
            float aRadius,
            float bX, float bY, float bVelocityX, float bVelocityY,
            float bRadius,
            float leastTime,
            Collision first, Collision second) {
        // Both balls stay reset unless a hit within leastTime is found.
        first.reset();
        second.reset();

        float hitTime = timeToBallCollision(aX, aY, aVelocityX, aVelocityY,aRadius,bX, bY, bVelocityX, bVelocityY, bRadius);
        if (!(hitTime > 0f)) {
            return;
        }

        if (!(hitTime <= leastTime))
            return;


        applyBallBounce(
                aX, aY, aVelocityX, aVelocityY, aRadius,
                bX, bY, bVelocityX, bVelocityY, bRadius,
                first, second, hitTime);
    }

    /** @return Float.MAX_VALUE, if no collision occurs. */
    private static float timeToBallCollision(
            float aX, float aY, float aVelocityX,float aVelocityY, float aRadius,
            float bX, float bY, float bVelocityX,float bVelocityY, float bRadius) {

        // Solves |p + q·t| = Rab with relative position p and relative velocity q. B is the cross
        // product p×q, C is -(p·q). Example: a at (0,0) moving (1,0), b at (10,0) at rest, radii
        // 1: A=1, B=0, disc=4, C=10, D=2, t = 12 or 8, returns 8.
        double px = aX - bX;
        double py = aY - bY;
        double qx = aVelocityX - bVelocityX;
        double qy = aVelocityY - bVelocityY;
        double Rab = aRadius + bRadius;

        double A = (qx * qx + qy * qy);
        double B = (px * qy - py * qx);

        double discriminant = (Rab * Rab) * (qx * qx + qy * qy) - B * B;
        if (discriminant < 0) {
            return Float.MAX_VALUE;
        }

        double C = -qx * px - qy * py;
        double D = Math.sqrt(discriminant);

        double t1 = (C + D) / A;
        double t2 = (C - D) / A;
        // With one positive root the balls already overlap and that root is when they separate.
        // The approach check in applyBallBounce then discards it.
        if (t1 > 0f && t2 > 0f) {
            return (float)Math.min(t1, t2);
        } else if (t1 > 0f) {
            return (float)t1;
        } else if (t2 > 0f) {
            return (float)t2;
        } else {
            return Float.MAX_VALUE;
        }
    }

    private static void applyBallBounce(
            float aX, float aY, float aVelocityX, float aVelocityY,
            float aRadius,
            float bX, float bY, float bVelocityX, float bVelocityY,
            float bRadius,
            Collision a, Collision b, float hitTime) {
        // suppose we have a hit, calculate new positions
        a.time = hitTime;
        // time must be set before positionXAfter/positionYAfter, which read it.
        b.time = hitTime;

        double aPositionX = a.positionXAfter(aX, aVelocityX);
        double aPositionY = a.positionYAfter(aY, aVelocityY);
        double bPositionX = b.positionXAfter(bX, bVelocityX);
        double bPositionY = b.positionYAfter(bY, bVelocityY);

        // calculate collision angle (absolute)
        double th = Math.atan2(bPositionY - aPositionY, bPositionX - aPositionX);

        // change to collision space,
        // calculate velocities along collision space, i.e. rotate to zero degrees
        double[] aVel = rotate(aVelocityX, aVelocityY, th);
        // now aVel[0] is velocity along collision vector, aVel[1] is perpendicular
        double eu = aVel[0];
        double ev = aVel[1];

        // aVel and bVel are the same array, so eu and ev are copied out before this call.
        double[] bVel = rotate(bVelocityX, bVelocityY, th);
        double fu = bVel[0];
        double fv = bVel[1];

        // eu - fu is the closing speed along the a→b line; not positive means the balls are not
        // approaching.
        if (eu - fu <= 0) {
            // incorrect: the balls don't move towards each other
            // this *can* happen due to rounding errors, so we discard the hit
            a.reset();
            b.reset();
            return;
        }

        // Mass is taken as the cube of the radius.
        double m1 = aRadius * aRadius * aRadius;
        double m2 = bRadius * bRadius * bRadius;

        // 1D elastic collision along the contact line. With equal radii the two normal speeds
        // swap.
        double eu2 = ((m1 - m2) * eu + 2 * m2 * fu) / (m1 + m2);
        double fu2 = ((m2 - m1) * fu + 2 * m1 * eu) / (m1 + m2);

        // no changes in the perpendicular components
        aVel = rotate(eu2, ev, -th);
        a.velocityX = (float) aVel[0];
        a.velocityY = (float) aVel[1];

        bVel = rotate(fu2, fv, -th);
        b.velocityX = (float) bVel[0];
        b.velocityY = (float) bVel[1];
    }

    private static double[] rotate(double x, double y, double th) {
        double sin = Math.sin(th);
        double cos = Math.cos(th);
        double xx = x * cos + y * sin;
        double yy = -x * sin + y * cos;

        // Returns the shared buffer, not a new array.
        double[] result = scratch;
        result[0] = xx;
        result[1] = yy;
        return result;
    }
}
