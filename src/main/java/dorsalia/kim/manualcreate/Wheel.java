package dorsalia.kim.manualcreate;

/**
 * Class to represent the Wheel of a Lotto machine, the circle
 * the balls bounce inside of.
 *
 */
public class Wheel {
    /**
     * Center and radius are view pixel coordinates, set once in setupBalls.
     */
    int centerX, centerY;
    int radius;


    public Wheel(int x, int y, int radius, int wheelColor, int wheelPegColour) {
        centerX = x;
        centerY = y;
        this.radius = radius;
    }
}
