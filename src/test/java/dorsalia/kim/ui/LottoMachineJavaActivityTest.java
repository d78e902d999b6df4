/*
 * Runs LottoMachineJavaActivity, whose balls are simulated in a view, using real sleeps together
 * with looper idling. start builds the intent with counts and maximums for one or two groups and
 * checks that the machine view got a size. drawToDone loops until the draw button shows its done
 * text, either pressing pause once per ball or drawing frames so the countdown drives the draw.
 * result then presses the button once more to finish and returns the numbers. Asserts read the
 * activity's own fields, such as firstNumbers, drawMode and the ball views.
 */
package dorsalia.kim.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import dorsalia.kim.LottoDrawMachine.R;
import dorsalia.kim.util.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class LottoMachineJavaActivityTest {
    /**
     * Ball drawables for each tenth of a range, from the lowest tenth at index 0 to the highest at
     * index 9; getBallImageRes is expected to return one of these.
     */
    static final int[] BANDS = {R.drawable.num_1_10_new, R.drawable.num_11_20_new, R.drawable.num_21_30_new,
            R.drawable.num_31_40_new, R.drawable.num_41_50_new, R.drawable.num_51_60_new, R.drawable.num_61_70_new,
            R.drawable.num_71_80_new, R.drawable.num_81_90_new, R.drawable.num_91_100_new};

    // The intent LottoTabFragment builds for the Java machine
    static LottoMachineJavaActivity start(int startNum, int c1, int m1, int c2, int m2) {
        Bundle b = new Bundle();
        b.putInt("start_num", startNum);
        b.putInt("spinner_11", c1);
        b.putInt("spinner_12", m1);
        b.putInt("spinner_21", c2);
        b.putInt("spinner_22", m2);
        Intent intent = new Intent().putExtra("strLottoMachineType", 3).putExtra("drawing_info", b);
        LottoMachineJavaActivity a = Robolectric.buildActivity(LottoMachineJavaActivity.class, intent).setup().get();
        View machine = a.findViewById(R.id.LottoUniverse);
        // frame draws into a bitmap the size of this view, and Bitmap.createBitmap rejects a zero
        // width or height.
        assertTrue("ManualCreateView has 0 size", machine.getWidth() > 0 && machine.getHeight() > 0);
        return a;
    }

    static TextView button(Activity a) {
        return a.findViewById(R.id.btn_draw_save);
    }

    /**
     * Moves both clocks by ms: the thread sleeps in real time, and the looper runs tasks due
     * within the same span of simulated time.
     */
    static void step(int ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // The display's part: Robolectric never draws the window, so the test draws the machine.
    static void frame(Activity a) {
        View v = a.findViewById(R.id.LottoUniverse);
        // Each call runs one pass of the view's drawing onto a throwaway bitmap.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    // Presses pause once per ball (none while a full first group waits) or only lets the countdown run out.
    static void drawToDone(LottoMachineJavaActivity a, boolean press) throws InterruptedException {
        // The draw counts as running when the button shows this text, and as done when it shows
        // string_013.
        String running = a.getString(R.string.string_089);
        int pressedAt = -1;
        // Wall-clock limit for the whole draw, so a stalled machine fails the test instead of
        // looping forever.
        long end = System.currentTimeMillis() + 20000;
        while (!button(a).getText().toString().equals(a.getString(R.string.string_013))) {
            assertTrue("draw not done in 20 s", System.currentTimeMillis() < end);
            // n counts every ball drawn so far, so pause is pressed at most once for each new
            // count.
            int n = a.firstNumbers.size() + a.secondNumbers.size();
            // In mode 1, once the first group is full, the machine waits before the second group,
            // and a press there is skipped.
            boolean waiting = a.drawMode == 1 && a.firstNumbers.size() == a.firstGroupCount;
            if (press && n != pressedAt && !waiting && button(a).getText().toString().equals(running)) {
                button(a).performClick();
                pressedAt = n;
            }
            // Without presses, frames have to be drawn here for the machine to progress.
            if (!press)
                frame(a);
            step(20);
        }
    }

    /**
     * Returns the text under the single coloured span in the step label, such as "3/10" for a
     * count of 3 and a maximum of 10, or null if there is not exactly one span.
     */
    static String redPart(LottoMachineJavaActivity a) {
        Spanned s = (Spanned) ((TextView) a.findViewById(R.id.txt_step)).getText();
        ForegroundColorSpan[] red = s.getSpans(0, s.length(), ForegroundColorSpan.class);
        return red.length == 1 ? s.subSequence(s.getSpanStart(red[0]), s.getSpanEnd(red[0])).toString() : null;
    }

    /**
     * With the draw done, pressing the button finishes with RESULT_OK and returns the data extra.
     */
    static String result(Activity a) {
        button(a).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent().getStringExtra("data");
    }

    /**
     * Passes when csv holds exactly count numbers in strictly rising order within min..max.
     * Starting last at min - 1 lets the first number equal min. For example, "0,5" with count 2,
     * min 0 and max 5 passes, but "5,0" fails.
     */
    static void assertGroup(String csv, int count, int min, int max) {
        String[] parts = csv.split(",");
        assertEquals(csv, count, parts.length);
        int last = min - 1;
        for (String p : parts) {
            int n = Integer.parseInt(p);
            assertTrue(csv, n > last && n <= max);
            last = n;
        }
    }

    @Test
    public void pausingDrawsOneGroupAndResetRestarts() throws Exception {
        // One group of 3 balls, numbered from 1 with a maximum of 10.
        LottoMachineJavaActivity a = start(1, 3, 10, -1, -1);
        assertEquals("3/10", redPart(a));
        // Start, and then pause 60 ms later, so the draw stops after a single ball.
        button(a).performClick();
        step(60);
        button(a).performClick();
        for (int i = 0; i < 500 && a.firstNumbers.isEmpty(); i++)
            step(20);
        assertEquals(1, a.firstNumbers.size());

        // Reset clears the drawn numbers and puts back the start text; 260 ms later the button
        // shows the running text again.
        a.findViewById(R.id.btn_reset).performClick();
        assertTrue(a.firstNumbers.isEmpty());
        assertEquals(a.getString(R.string.string_012), button(a).getText().toString());
        step(260);
        assertEquals(a.getString(R.string.string_089), button(a).getText().toString());

        drawToDone(a, true);
        // Each ball went to its slot in draw order, coloured by its tenth of 1..10
        for (int i = 0; i < 3; i++) {
            int n = a.firstOrder.get(i);
            assertEquals(String.valueOf(n), a.ballTexts[i].getText().toString());
            // With a range of 1..10 each number has its own tenth, so number n uses BANDS[n - 1].
            assertEquals(BANDS[n - 1], shadowOf(a.ballImages[i].getDrawable()).getCreatedFromResId());
        }
        assertGroup(result(a), 3, 1, 10);
    }

    @Test
    public void countdownDrawsBothGroups() throws Exception {
        // Starts at 0 with 2 of a maximum of 6 and then 1 of a maximum of 4, so the numbers run
        // 0..5 and 0..3, as the group checks below expect.
        LottoMachineJavaActivity a = start(0, 2, 6, 1, 4);
        frame(a);
        a.findViewById(R.id.btnCollectTimeDecrease).performClick();
        a.findViewById(R.id.btnCollectTimeDecrease).performClick();
        // Two presses bring the stored duration to 1, the lowest value the limits test allows.
        assertEquals(1, PreferenceHelper.readInt(a, "pref_lottomachine_java_duration", 0));
        assertEquals("2/6", redPart(a));
        button(a).performClick();
        // Frames are drawn until the first group holds both of its balls.
        for (int i = 0; i < 1000 && a.firstNumbers.size() < 2; i++) {
            frame(a);
            step(20);
        }
        // A reset in the 3 s pause before the second group starts group 1 again
        a.findViewById(R.id.btn_reset).performClick();
        // 3.1 s covers the pause, and the label shows group 1's "2/6" again instead of moving on
        // to the second group.
        step(3100);
        assertEquals("2/6", redPart(a));
        drawToDone(a, false);
        // Once the draw is done, the step label has moved to the second group's count and maximum.
        assertEquals("1/4", redPart(a));
        String[] groups = result(a).split(":");
        assertEquals(2, groups.length);
        assertGroup(groups[0], 2, 0, 5);
        assertGroup(groups[1], 1, 0, 3);
    }

    @Test
    public void backAndHomeAskBeforeCancelling() {
        LottoMachineJavaActivity a = start(1, 3, 10, -1, -1);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Declining the prompt after back keeps the activity running.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
        shadowOf(a).clickMenuItem(android.R.id.home);
        // The home item asks too, and confirming finishes the activity with RESULT_CANCELED.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    /**
     * A long click starts repeated steps, which run for 250 ms of looper time before the up event.
     * The value read at release must not change over the next 500 ms, which shows the repeat
     * stopped.
     */
    static int hold(Activity a, int id, String key) {
        View v = a.findViewById(id);
        v.performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        int held = PreferenceHelper.readInt(a, key, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("stops on release", held, PreferenceHelper.readInt(a, key, 0));
        return held;
    }

    @Test
    public void speedAndTimeStepRepeatAndStayInLimits() {
        LottoMachineJavaActivity a = start(1, 3, 10, -1, -1);
        frame(a);
        String speed = "pref_lottomachine_java_speed", time = "pref_lottomachine_java_duration";
        a.findViewById(R.id.btnSpeedIncrease).performClick();
        // One press raises the speed from its starting value to 41, and holding it adds three more
        // steps, reaching 44.
        assertEquals(41, PreferenceHelper.readInt(a, speed, 0));
        assertEquals(44, hold(a, R.id.btnSpeedIncrease, speed));
        assertEquals(6, hold(a, R.id.btnCollectTimeIncrease, time));
        // At the upper limits, 70 for speed and 30 for time, increases do nothing; at the lower
        // limits, 20 and 1, decreases do nothing.
        PreferenceHelper.writeInt(a, speed, 70);
        a.findViewById(R.id.btnSpeedIncrease).performClick();
        PreferenceHelper.writeInt(a, time, 1);
        a.findViewById(R.id.btnCollectTimeDecrease).performClick();
        assertEquals(70, PreferenceHelper.readInt(a, speed, 0));
        assertEquals(1, PreferenceHelper.readInt(a, time, 0));
        PreferenceHelper.writeInt(a, speed, 20);
        a.findViewById(R.id.btnSpeedDecrease).performClick();
        PreferenceHelper.writeInt(a, time, 30);
        a.findViewById(R.id.btnCollectTimeIncrease).performClick();
        assertEquals(20, PreferenceHelper.readInt(a, speed, 0));
        assertEquals(30, PreferenceHelper.readInt(a, time, 0));
    }

    @Test
    public void ballColourFollowsTenthOfRange() {
        // Made with new and not through Robolectric, so only the fields that getBallImageRes reads
        // are set.
        LottoMachineJavaActivity a = new LottoMachineJavaActivity();
        a.startNum = 1;
        a.firstGroupMax = 45;
        // The pairs fit (n - startNum) * 10 / firstGroupMax: 5 gives 40 / 45 = 0, 6 gives 50 / 45
        // = 1, 41 gives 400 / 45 = 8 and 42 gives 410 / 45 = 9.
        int[][] cases = {{1, 0}, {5, 0}, {6, 1}, {41, 8}, {42, 9}, {45, 9}};
        for (int[] c : cases)
            assertEquals("1..45: " + c[0], BANDS[c[1]], a.getBallImageRes(c[0]));
        a.startNum = 0;
        a.firstGroupMax = 10;
        // Starting at 0 with a maximum of 10, each number is its own band: n * 10 / 10 = n.
        int[][] zero = {{0, 0}, {1, 1}, {8, 8}, {9, 9}};
        for (int[] c : zero)
            assertEquals("0..9: " + c[0], BANDS[c[1]], a.getBallImageRes(c[0]));
        // The second group uses its own maximum
        a.drawMode = 2;
        a.secondGroupMax = 20;
        // In mode 2 the second group's maximum of 20 is used, so 2 gives 2 * 10 / 20 = 1.
        assertEquals(BANDS[1], a.getBallImageRes(2));
    }
}
