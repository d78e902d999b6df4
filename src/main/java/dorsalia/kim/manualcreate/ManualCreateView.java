/*
 * Runs a lotto-machine animation inside a custom View. setupBalls builds a wheel, a large yellow
 * countdown ball at index 0 and one numbered ball per value in the chosen range. A
 * SimulationThread calls stepSimulation and postInvalidate about every 33 ms, and onDraw paints
 * the labels, the lottery image, the balls and the countdown. When the countdown runs out, onDraw
 * pauses the simulation. While paused, stepSimulation removes the first numbered ball that touches
 * the main ball, sends its number to the handler, restarts the countdown and unpauses. The balls
 * list, deadline and imagePosition are shared between the two threads, and setHandler must be
 * called before the first pause so a drawn ball can be reported.
 */
package dorsalia.kim.manualcreate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import dorsalia.kim.LottoDrawMachine.R;
import dorsalia.kim.util.AndroidUtils;
import dorsalia.kim.util.PreferenceHelper;

@SuppressLint("DefaultLocale")
public class ManualCreateView extends View {

    /**
     * Index 0 is always the main countdown ball; numbered balls start at index 1. The simulation
     * thread and the UI thread use this list only in methods synchronized on this view.
     */
    private ArrayList<Ball> balls = new ArrayList<Ball>();
    /**
     * Inset in pixels: both the wheel radius and the lottery image size are reduced by it, so the
     * balls bounce inside the image edge.
     */
    int margin = 5;

    private Paint p;
    private int viewWidth;

    private Wheel wheel;
    private Bitmap lotteryBitmap;

    /**
     * Set by setNumberRange; setupBalls creates numbered balls from startNumber up to
     * startNumber+numberCount-1.
     */
    private int numberCount;

    private int startNumber;

    Handler handler = null;

    /**
     * Static, so it is shared by every instance. The constructor and the duration buttons set it
     * to (seconds+1)*1000, so a stored 3 seconds gives 4000 ms.
     */
    private static int durationMs = 6000;

    /**
     * Null means the balls and bitmaps must be rebuilt. setupBalls sets it, reset and
     * setNumberRange clear it, and onDraw and startSimulation check it.
     */
    Point imagePosition = null;
    /**
     * Wall-clock time in milliseconds at which the countdown reaches zero and onDraw pauses the
     * simulation.
     */
    long deadline = 0;

    Layout layout = null;

    String speedText = "", timeText = "";
    int speed = 0;
    Context context;

    SimulationThread simulation = new SimulationThread();

    class SimulationThread extends Thread {
        /**
         * Read and written only under this thread object's own monitor through isPaused and
         * setPaused, because the UI thread and the simulation thread both touch it.
         */
        Boolean paused = false;
        boolean stopRequested = false;
        private boolean running = false;
        public void requestStop() { stopRequested = true; }
        public Boolean isPaused() { synchronized (this) { return paused; } }
        boolean isRunning() {return running;}
        public void setPaused(boolean pause) { synchronized (this) { paused = pause; } }
        @Override
        public void run() {
            running = true;
            // The countdown starts when the thread actually begins, not when startSimulation was
            // called.
            deadline = System.currentTimeMillis()+durationMs;
            while(!stopRequested) {
                long timeStart;
                timeStart = System.currentTimeMillis();
                try {
                    // Any exception from a step is swallowed, so the frame loop keeps running and
                    // still repaints.
                    stepSimulation();
                } catch (Exception e) {
                }
                postInvalidate();
                // Frame pacing aims at 33 ms per frame. If a step took 30 ms the sleep would be 3
                // ms and is raised to the 5 ms floor, so the UI thread always gets some time.
                long sleepTime = 33 - (System.currentTimeMillis() - timeStart);
                if(sleepTime < 5) {
                    sleepTime = 5;
                }
                try {
                    Thread.sleep(sleepTime);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Advances one frame of 1.0 time unit in sub-steps. Each pass finds the earliest collision
     * within the remaining time, moves every ball to that moment and subtracts it. For example, a
     * hit at 0.4 leaves 0.6 for the next pass. Passes stop once 0.01 or less remains.
     */
    private synchronized void stepSimulation() {
        Random rand = new Random();
        float time, remain;
        boolean removed = false;
        for(time = 1.0f, remain = 1.0f; remain > 0.01f; time -= remain) {
            time = remain;
            // Starts at 1 because index 0 is the main ball being tested against.
            for (int i = 1; i < balls.size(); i++) {
                // Collide with the main ball
                balls.get(i).collideWithBall(balls.get(0), time);
                if (balls.get(i).nextCollision.time < time) {
                    // The reported point is up and to the left of the main ball's centre, offset
                    // by half the sum of the main radius and the radius of the ball at index 1.
                    float ptX = balls.get(0).posX - (balls.get(0).radius+balls.get(1).radius)/2;
                    float ptY = balls.get(0).posY - (balls.get(0).radius+balls.get(1).radius)/2;
                    // When paused, the first ball touching the main ball is drawn and reported
                    if(simulation.isPaused() && !removed) {
                        Message msg = handler.obtainMessage();
                        msg.what=1;
                        msg.arg1 = balls.get(i).getNumber();
                        Bundle bundle = new Bundle();
                        bundle.putInt("x", (int) ptX);
                        bundle.putInt("y", (int) ptY);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                        balls.remove(i);
                        i--;
                        // Restarts the countdown for the next draw, so onDraw does not pause again
                        // at once.
                        deadline = System.currentTimeMillis()+durationMs;
                        removed = true;
                    } else {
                        time = balls.get(i).nextCollision.time;
                    }
                }
            }

            // Collide the balls with each other
            for(int i = 1; i < balls.size(); i++) {
                for(int j = i+1; j < balls.size(); j++) {
                    // Only balls on the same alphaLevel layer collide. After a hit, ball i is
                    // given a random layer of 0 or 1, so balls keep moving between the two drawing
                    // layers.
                    if(balls.get(i).alphaLevel == balls.get(j).alphaLevel) {
                        balls.get(i).collideWithBall(balls.get(j), time);
                        if (balls.get(i).nextCollision.time < time) {
                            time = balls.get(i).nextCollision.time;
                            balls.get(i).alphaLevel = rand.nextInt(2);
                        }
                    }
                }
            }
            // Starts at 0, so the main ball also bounces off the wheel.
            for(int i = 0; i < balls.size(); i++) {
                balls.get(i).collideWithWheel(wheel, time);
                if (balls.get(i).nextCollision.time < time) {
                    time = balls.get(i).nextCollision.time;
                    balls.get(i).alphaLevel = rand.nextInt(2);
                }

            }
            // Each ball whose nextCollision time falls within this sub-step takes the collision
            // position and velocity; the others move in a straight line. advance also resets
            // nextCollision for the next pass.
            for(int i = 0; i < balls.size(); i++) {
                balls.get(i).advance(time);
            }
            remain -= time;
        }

        // Unpausing only after a removal means a pause with no ball touching the main ball carries
        // on into later steps until one does.
        if(simulation.isPaused()&&removed) {
            simulation.setPaused(false);
        }
    }

    /**
     * Keeps the stored duration at 1 second or more, and stores durationMs one second longer. For
     * example, 3 becomes 2 and durationMs becomes 3000. layout must already exist, which
     * setupBalls ensures. Only the strip of the time label is invalidated.
     */
    public void decreaseDuration() {
        int duration = PreferenceHelper.readInt(context,"pref_lottomachine_java_duration", 3);
        if(duration<=1) return;
        --duration;
        durationMs = (duration+1)*1000;
        PreferenceHelper.writeInt(context,"pref_lottomachine_java_duration", duration);
        timeText = String.format("Time : %d sec", duration);
        invalidate(new Rect(layout.timeX,0,layout.timeX+150,50));
    }
    /**
     * Same as decreaseDuration, but with an upper bound of 30 seconds.
     */
    public void increaseDuration() {
        int duration = PreferenceHelper.readInt(context,"pref_lottomachine_java_duration", 3);
        if(duration>=30) return;
        ++duration;
        durationMs = (duration+1)*1000;
        PreferenceHelper.writeInt(context,"pref_lottomachine_java_duration", duration);
        timeText = String.format("Time : %d sec", duration);
        invalidate(new Rect(layout.timeX,0,layout.timeX+150,50));
    }
    /**
     * Thread.start throws if this thread was already started, and the catch ignores that. reset
     * creates a fresh thread for the next run.
     */
    public void startSimulation() {
        deadline = System.currentTimeMillis()+durationMs;
        if(imagePosition == null) {
            setupBalls();
        }
        try {
            simulation.start();
        }catch(Exception e) {
            // Probably an attempt to start thread multiple times
        }
    }

    public void stopSimulation() {
        simulation.requestStop();
    }

    /**
     * Needs the view's measured size from getWidth and getHeight, so it runs from onDraw or
     * startSimulation and not from the constructor.
     */
    void setupBalls() {
        imagePosition = new Point();
        int x = 0;
        int y = 0;

        int w = getWidth();
        int h = getHeight();

        // The top 10% is kept for the labels, and the wheel is centred in the rest. For example,
        // on a 1080x1920 view: topOffset is 192, the centre is (540, 1056), the diameter is 1080
        // and the wheel radius is 535.
        int topOffset = (int) (h*0.1f);
        h = h-topOffset;

        viewWidth = w;

        y = h/2+topOffset;
        x = w/2;

        int wheelDiameter = Math.min(w, h);
        int wheelRadius = wheelDiameter/2;

        if(layout==null)
            layout = new Layout(context,viewWidth);

        wheel = new Wheel(x, y, wheelRadius-margin, Color.BLACK, Color.WHITE);

        Random rand = new Random();

        // Integer division: 1080/32 gives 33. The main ball is 1080/14, about 77.1.
        int ballRadius = wheelDiameter/32;
        final float mainBallRadius = wheelDiameter/14f;
        Random random = new Random();
        this.balls.add(new Ball(x, y, mainBallRadius, 8, random.nextInt(355), Color.YELLOW, 0, rand.nextInt(2)));

        if(numberCount > 0) {
            // Picks distinct launch angles from 1 to 355, one per numbered ball. The loop only
            // ends if numberCount is at most 355.
            Set<Integer> set = new HashSet<Integer>();
            while (set.size() < numberCount) {
                set.add(random.nextInt(355) + 1);
            }

            int[] launchAngles = new int[set.size()];
            int i = 0;
            for (Integer val : set)
                launchAngles[i++] = val;

            speed = PreferenceHelper.readInt(context,"pref_lottomachine_java_speed",40);

            // Each of the ten images is decoded at full size, scaled to the ball diameter, and the
            // full-size copy is recycled.
            Bitmap rawNum1 = BitmapFactory.decodeResource(getResources(), R.drawable.num_1_10_new);
            Bitmap num1 = AndroidUtils.scaleBitmap(rawNum1, ballRadius * 2, ballRadius * 2);
            rawNum1.recycle();
            Bitmap rawNum2 = BitmapFactory.decodeResource(getResources(), R.drawable.num_11_20_new);
            Bitmap num2 = AndroidUtils.scaleBitmap(rawNum2, ballRadius * 2, ballRadius * 2);
            rawNum2.recycle();
            Bitmap rawNum3 = BitmapFactory.decodeResource(getResources(), R.drawable.num_21_30_new);
            Bitmap num3 = AndroidUtils.scaleBitmap(rawNum3, ballRadius * 2, ballRadius * 2);
            rawNum3.recycle();
            Bitmap rawNum4 = BitmapFactory.decodeResource(getResources(), R.drawable.num_31_40_new);
            Bitmap num4 = AndroidUtils.scaleBitmap(rawNum4, ballRadius * 2, ballRadius * 2);
            rawNum4.recycle();
            Bitmap rawNum5 = BitmapFactory.decodeResource(getResources(), R.drawable.num_41_50_new);
            Bitmap num5 = AndroidUtils.scaleBitmap(rawNum5, ballRadius * 2, ballRadius * 2);
            rawNum5.recycle();
            Bitmap rawNum6 = BitmapFactory.decodeResource(getResources(), R.drawable.num_51_60_new);
            Bitmap num6 = AndroidUtils.scaleBitmap(rawNum6, ballRadius * 2, ballRadius * 2);
            rawNum6.recycle();
            Bitmap rawNum7 = BitmapFactory.decodeResource(getResources(), R.drawable.num_61_70_new);
            Bitmap num7 = AndroidUtils.scaleBitmap(rawNum7, ballRadius * 2, ballRadius * 2);
            rawNum7.recycle();
            Bitmap rawNum8 = BitmapFactory.decodeResource(getResources(), R.drawable.num_71_80_new);
            Bitmap num8 = AndroidUtils.scaleBitmap(rawNum8, ballRadius * 2, ballRadius * 2);
            rawNum8.recycle();
            Bitmap rawNum9 = BitmapFactory.decodeResource(getResources(), R.drawable.num_81_90_new);
            Bitmap num9 = AndroidUtils.scaleBitmap(rawNum9, ballRadius * 2, ballRadius * 2);
            rawNum9.recycle();
            Bitmap rawNum10 = BitmapFactory.decodeResource(getResources(), R.drawable.num_91_100_new);
            Bitmap num10 = AndroidUtils.scaleBitmap(rawNum10, ballRadius * 2, ballRadius * 2);
            rawNum10.recycle();

            for (int num = startNumber; num < numberCount+startNumber; ++num) {
                // The base speed is 10 to 29, scaled by 10% for each speed step away from 50. A
                // speed of 40 gives ten factors of 0.9 (about 0.35 of the base), and 60 gives
                // 1.1^10 (about 2.6 times the base).
                float ballspeed = random.nextInt(20) + 10;
                if (speed < 50) {
                    for (int pos = speed; pos != 50; ++pos) {
                        ballspeed -= ballspeed * 0.1;
                    }
                } else if (speed > 50) {
                    for (int neg = speed; neg != 50; --neg) {
                        ballspeed += ballspeed * 0.1;
                    }
                }
                // The image is chosen by the ball's position in tenths of the range. With a count
                // of 45, indices 0 to 4 are below 4.5 and use the first image, and indices 5 to 8
                // are below 9.0 and use the second.
                if (num - startNumber < numberCount * 0.1f)
                    this.balls.add(new Ball(x, y, ballRadius, ballspeed, launchAngles[num - startNumber], num1, num, rand.nextInt(2)));
                else if (num - startNumber < numberCount * 0.2f)
                    this.balls.add(new Ball(x, y, ballRadius, ballspeed, launchAngles[num - startNumber], num2, num, rand.nextInt(2)));
                else if (num - startNumber < numberCount * 0.3f)
                    this.balls.add(new Ball(x, y, ballRadius, ballspeed, launchAngles[num - startNumber], num3, num, rand.nextInt(2)));
                else if (num - startNumber < numberCount * 0.4f)
                    this.balls.add(new Ball(x, y, ballRadius, ballspeed, launchAngles[num - startNumber], num4, num, rand.nextInt(2)));
                else if (num - startNumber < numberCount * 0.5f)
                    this.balls.add(new Ball(x, y, ballRadius, ballspeed, launchAngles[num - startNumber], num5, num, rand.nextInt(2)));
                else if (num - startNumber < numberCount * 0.6f)
                    this.balls.add(new Ball(x, y, ballRadius, ballspeed, launchAngles[num - startNumber], num6, num, rand.nextInt(2)));
                else if (num - startNumber < numberCount * 0.7f)
                    this.balls.add(new Ball(x, y, ballRadius, ballspeed, launchAngles[num - startNumber], num7, num, rand.nextInt(2)));
                else if (num - startNumber < numberCount * 0.8f)
                    this.balls.add(new Ball(x, y, ballRadius, ballspeed, launchAngles[num - startNumber], num8, num, rand.nextInt(2)));
                else if (num - startNumber < numberCount * 0.9f)
                    this.balls.add(new Ball(x, y, ballRadius, ballspeed, launchAngles[num - startNumber], num9, num, rand.nextInt(2)));
                else
                    this.balls.add(new Ball(x, y, ballRadius, ballspeed, launchAngles[num - startNumber], num10, num, rand.nextInt(2)));
            }
        }

        // Load the lottery image
        Bitmap rawImage = BitmapFactory.decodeResource(getResources(), R.drawable.lottery);
        // Sized to the wheel's inner diameter and placed at its top-left corner, so the image is
        // centred on the wheel.
        lotteryBitmap = AndroidUtils.scaleBitmap(rawImage, wheelDiameter-margin*2, wheelDiameter-margin*2);
        rawImage.recycle();
        imagePosition.x = x - (wheelRadius-margin);
        imagePosition.y = y - (wheelRadius-margin);

        // Setup the paint object for drawing
        p = new Paint();
        // This one Paint draws the speed and time labels and the lottery bitmap in onDraw.
        p.setAntiAlias(true);
        p.setStrokeWidth(2);
        p.setTextSize(layout.textSize);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);
    }


    /**
     * A Java thread cannot be restarted, so reset stops the old thread, waits up to 2 s for it,
     * then builds a new one. Clearing imagePosition makes the next draw or start rebuild the
     * balls.
     */
    public void reset() {
        if(simulation != null) {
            simulation.requestStop();
            try {
                simulation.join(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        this.balls.clear();
        simulation = new SimulationThread();
        deadline = System.currentTimeMillis()+durationMs;
        imagePosition = null;
    }
    /**
     * Only stores the range. The balls are rebuilt on the next onDraw or startSimulation.
     */
    public synchronized void setNumberRange(int min, int max, int count) {
        imagePosition = null; // Force re-create of balls
        balls.clear();
        startNumber = min;
        numberCount = count;
    }

    /**
     * Bounded at 20. Each step also scales every live velocity by 0.9, the same 10% per step that
     * setupBalls applies to launch speeds.
     */
    public synchronized void decreaseSpeed() {
        speed = PreferenceHelper.readInt(context,"pref_lottomachine_java_speed",40);
        if(speed<=20) return;
        --speed;
        PreferenceHelper.writeInt(context,"pref_lottomachine_java_speed",speed);
        speedText = String.format("Speed : %d", speed);
        if( speed==20 ) {
            speedText += " ( MIN )";
        }
        invalidate(new Rect(0,0,200,50));
        for(int i=0; i < balls.size(); i++) {
            balls.get(i).velX -= balls.get(i).velX*0.1;
            balls.get(i).velY -= balls.get(i).velY*0.1;
        }
    }

    /**
     * Bounded at 70. Each step multiplies every live velocity by 1.1.
     */
    public synchronized void increaseSpeed() {
        speed = PreferenceHelper.readInt(context,"pref_lottomachine_java_speed", 40);
        if (speed >= 70) return;
        ++speed;
        PreferenceHelper.writeInt(context,"pref_lottomachine_java_speed", speed);
        speedText = String.format("Speed : %d", speed);
        if (speed == 70) {
            speedText += " ( MAX )";
        }
        invalidate(new Rect(0, 0, 200, 50));
        for (int i = 0; i < balls.size(); i++) {
            balls.get(i).velX += balls.get(i).velX * 0.1;
            balls.get(i).velY += balls.get(i).velY * 0.1;
        }
    }

    /**
     * Once paused, stepSimulation removes and reports the next numbered ball that hits the main
     * ball.
     */
    public void pause() {
        if(simulation.isPaused()) return;
        simulation.setPaused(true);
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Builds the labels and durationMs from the stored preferences. The balls wait for the first
     * onDraw, when the view has a size.
     */
    public ManualCreateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        speed = PreferenceHelper.readInt(context,"pref_lottomachine_java_speed",40);
        speedText = String.format("Speed : %d", speed);
        if( speed==20 ) {
            speedText += " ( MIN )";
        }
        else if( speed==70 ) {
            speedText += " ( MAX ) ";
        }
        int duration = PreferenceHelper.readInt(context,"pref_lottomachine_java_duration", 3);
        timeText = String.format("Time : %d sec", duration);
        durationMs = (duration+1)*1000;
    }



    /**
     * Synchronized on the view, like stepSimulation, so a frame never draws a half-updated balls
     * list.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // make balls
        if(imagePosition == null) {
            setupBalls();
        }
        canvas.drawText(speedText, layout.textX, layout.textY, p);
        Rect bounds = new Rect();
        p.getTextBounds(timeText,0,timeText.length(), bounds);
        // The time label is right-aligned 15 px from the right edge, using its measured width.
        int timeX = viewWidth-bounds.width()-15;
        int timeY = layout.timeY;
        canvas.drawText(timeText, timeX, timeY, p);

        canvas.drawBitmap(lotteryBitmap, imagePosition.x, imagePosition.y, p);

        // Before the thread runs, only the plain yellow main ball is drawn.
        if(simulation.isRunning()) {
            // Layer 0 is drawn first, then layer 1, so layer-1 balls appear on top. Index 0 is
            // skipped here and drawn last as the countdown.
            for (int i = 0; i < 2; i++) {
                for (int j = 1; j < balls.size(); j++) {
                    try {
                        if (balls.get(j).alphaLevel == i) {
                            balls.get(j).draw(canvas);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Pausing when the deadline passes is what triggers the next ball removal in
            // stepSimulation.
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) {
                simulation.setPaused(true);
            }
            final double factor = 1.0;
            int red = 255;
            // Green falls from 255 to 0 through an integer percentage, so the ball fades from
            // yellow to red. For example, 2000 ms left of 4000 gives 50%, and 50*255/100 gives
            // 127.
            int green = (int) (factor * remaining / durationMs * 100) * 255 / 100;
            int blue = 0;
            int color = Color.rgb(red, green, blue);
            // Whole seconds, rounded down: 2999 ms shows "2".
            String text = String.format("%d", remaining / 1000);
            // Within 50 ms of the deadline or while paused, the ball turns black with "0".
            // drawCountdown does not draw the text "0", so only the black circle appears.
            if (remaining <= 50 || simulation.isPaused()) {
                color = Color.BLACK;
                text = "0";
            }
            try {
                balls.get(0).drawCountdown(canvas, color, text, Color.BLUE);
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                balls.get(0).drawCountdown(canvas, Color.YELLOW,null,0);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        super.onDraw(canvas);
    }

    /**
     * The handler receives what=1 messages carrying the drawn number in arg1 and the x and y point
     * in the Bundle.
     */
    public void setHandler(Handler hand) {
        handler = hand;
    }

    /**
     * Positions for the labels, converted from dp to pixels. timeX only bounds the strip that the
     * duration buttons invalidate.
     */
    static class Layout {
        int textX,textY,textSize;
        int timeX,timeY;

        Layout(Context context,int width) {
            textX = AndroidUtils.dpToPx(context, 4.0);
            textY = AndroidUtils.dpToPx(context, 20.0);
            textSize = AndroidUtils.dpToPx(context, 14.0);
            timeX = width-AndroidUtils.dpToPx(context, 75.0);
            timeY = textY;  // Same line as the speed text
        }
    }
}
