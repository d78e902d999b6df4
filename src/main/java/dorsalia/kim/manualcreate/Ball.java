package dorsalia.kim.manualcreate;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Formatter;

import dorsalia.kim.manualcreate.physics.Collision;
import dorsalia.kim.manualcreate.physics.CollisionSolver;

/**
 * A moving ball in the wheel. nextCollision holds the earliest collision found during the current
 * sub-step.
 */
public class Ball {
    float posX, posY;
    float velX, velY;
    float radius;
    int color = Color.WHITE;
    Bitmap image = null;
    /**
     * Drawing and collision layer; the shown code assigns only 0 or 1.
     */
    int alphaLevel = 0;
    private int number;

    Collision nextCollision = new Collision();
    /**
     * Scratch results reused every sub-step instead of being allocated.
     */
    private Collision wallCollision = new Collision();
    private Collision selfCollision = new Collision();
    private Collision otherCollision = new Collision();

    private StringBuilder stringBuilder = new StringBuilder();
    private Formatter formatter = new Formatter(stringBuilder);
    /**
     * Construct a ball using a color to represent it
     * @param x X position
     * @param y Y position
     * @param r Radius
     * @param speed speed
     * @param angle Angle of travel (in degrees)
     * @param color Color of the ball
     * @param number Number shown on the ball
     * @param alphaLevel Drawing layer, also selects the transparency
     */
    public Ball(float x, float y, float r, float speed, float angle, int color, int number, int alphaLevel) {
        posX = x;
        posY = y;
        velX = (float) (speed*Math.cos(Math.toRadians(angle)));
        // Screen y grows downward, so the sign flip makes angles counter-clockwise on screen: 90
        // degrees gives velY = -speed, moving up.
        velY = -speed*(float)Math.sin(Math.toRadians(angle));

        radius = r;
        this.color = color;
        this.number = number;
        this.alphaLevel = alphaLevel;
    }
    /**
     * Construct a ball using an image
     * @param x X position
     * @param y Y position
     * @param r Radius
     * @param speed speed of the ball
     * @param angle Angle of travel (in degrees)
     * @param image Image of the ball
     * @param number Number shown on the ball
     * @param alphaLevel Drawing layer, also selects the transparency
     */
    public Ball(float x, float y, float r, float speed, float angle, Bitmap image, int number, int alphaLevel) {
        posX = x;
        posY = y;
        velX = (float) (speed*Math.cos(Math.toRadians(angle)));
        velY = -speed*(float)Math.sin(Math.toRadians(angle));

        radius = r;
        this.image = image;
        this.number = number;
        this.alphaLevel = alphaLevel;
    }

    private float kineticEnergy() {
        return 0.5f * mass() * (velX*velX + velY*velY);
    }
    private float heading() {
        // Same angle convention as the constructors, in degrees.
        return (float) Math.toDegrees(Math.atan2(-velY, velX));
    }

    public void draw(Canvas canvas) {
        final int STROKE_WIDTH = 0;

        final Paint p = new Paint();

        if(image != null) {
            // Use the image instead of a color
            canvas.drawBitmap(image, posX - radius, posY - radius, p);
        }

        // Image balls keep the default WHITE, so they get no filled circle.
        if(color != Color.WHITE) {

            p.setStyle(Paint.Style.FILL);

            p.setColor(color);
            switch(alphaLevel) {
                case 0:p.setAlpha(255);break;
                case 1:p.setAlpha(150);break;
                case 2:p.setAlpha(175);break;
                case 3:p.setAlpha(135);break;
                case 4:p.setAlpha(175);break;
            }
            canvas.drawCircle(posX, posY, radius-STROKE_WIDTH, p);
        }
        p.setColor(Color.WHITE);

        p.setFakeBoldText(true);
        String text = String.format("%d", number);
        p.setTextSize((float) (radius *1.3));
        p.setTextAlign(Paint.Align.CENTER);
        Rect bounds = new Rect();
        p.getTextBounds(text,0,text.length(), bounds);
        canvas.save();
        // The number rotates with the direction of travel.
        canvas.rotate(heading(), posX, posY);
        canvas.drawText(text, posX, posY + bounds.height()/2.0f, p);
        canvas.restore();

    }

    void drawCountdown(Canvas canvas, int color, String line1, int txtcolor) {
        final Paint p = new Paint();

        p.setStyle(Paint.Style.FILL);

        p.setColor(color);
        canvas.drawCircle(posX, posY, radius, p);
        p.setColor(txtcolor);

        p.setFakeBoldText(true);
        p.setTextSize((float) (radius*1.3));
        p.setTextAlign(Paint.Align.CENTER);

        if(line1!=null) {
            Rect bounds = new Rect();
            p.getTextBounds(line1,0,line1.length(), bounds);
            // "0" is never drawn, leaving a plain circle when the countdown ends.
            if(!line1.equals("0"))
                canvas.drawText(line1, posX, posY + bounds.height()/2.0f, p);
        }
    }

    /**
     * r = 33 gives about 35.9.
     */
    public float mass() {
        // M = Density.V
        // Since radius and density are both regarded a constant we can say that M = R^3
        return radius*radius*radius / 1000;
    }

    public int getNumber() {
        return number;
    }

    public float getSpeed() {
        return (float) Math.sqrt(velX*velX + velY*velY);
    }

    /**
     * Move forwards in time to determine the next collision. This determines
     * if this ball is going to collide with the passed ball and if so, when.
     *
     *
     * @param other Ball to test against
     * @param bestDeltaTime Pass in potential best time so that if a collision is later than this we can exit because it is irrelavant.
     */
    public void collideWithBall(Ball other, float bestDeltaTime) {
        CollisionSolver.collideBalls(posX, posY, velX, velY, radius, other.posX, other.posY, other.velX, other.velY, other.radius, bestDeltaTime, selfCollision, otherCollision);
        if(otherCollision.time < other.nextCollision.time) {
            other.nextCollision.copyFrom(otherCollision);
        }
        if(selfCollision.time < nextCollision.time) {
            nextCollision.copyFrom(selfCollision);
        }
    }

    public void collideWithWheel(Wheel wheel, float bestDeltaTime) {
        CollisionSolver.collideWithPoint(posX, posY, velX, velY, radius, wheel.centerX, wheel.centerY, wheel.radius, bestDeltaTime, wallCollision);
        if(wallCollision.time < nextCollision.time) {
            nextCollision.copyFrom(wallCollision);
        }
    }

    /**
     * Based on the nextCollision property, the time in that collision is assumed
     * to have passed and all positions are estimated.
     * @param time Amount of time to travel in.
     */
    public void advance(float time) {
        // A ball whose collision falls within this step takes the collision's position and
        // velocity; other balls move in a straight line.
        if(nextCollision.time <= time) {
            posX = nextCollision.cushionXAfter(posX, velX);
            posY = nextCollision.cushionYAfter(posY, velY);
            velX = nextCollision.velocityX;
            velY = nextCollision.velocityY;
        } else {
            // Just move up to the time passed
            posX += velX * time;
            posY += velY * time;
        }
        nextCollision.reset();
    }

    /**
     * Reuses one builder, so calls must not overlap across threads.
     */
    @Override
    public String toString() {
        stringBuilder.delete(0, stringBuilder.length());
        formatter.format("@(%3.0f,%3.0f) r=%3.0f V=(%3.0f,%3.0f) S=%4.1f \u0398=%4.0f KE=%3.0f",
                posX, posY, radius, velX, velY, getSpeed(), heading(), kineticEnergy());
        return stringBuilder.toString();
    }
}
