/*
 * Runs a draw screen for one or two groups of numbers. It reads each group's size and range from
 * the launching intent, builds one flying ball and one result slot per number, and drives a
 * ManualCreateView, which is given this activity's handler. Message 1 is handled as a drawn
 * number: the number is recorded and animated into its slot. When the first group is full, a
 * delayed message 2 switches to the second group's range and message 3 restarts the simulation.
 * The draw button acts on its current label to start, pause or finish, and finishing returns the
 * sorted numbers.
 */
package dorsalia.kim.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.TreeSet;

import dorsalia.kim.LottoDrawMachine.R;
import dorsalia.kim.util.AndroidUtils;
import dorsalia.kim.manualcreate.ManualCreateView;

public class LottoMachineJavaActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Filled from the "drawing_info" bundle in initBalls; startNum is the lowest value, and each
     * group has a count of numbers to draw and a range size passed to the view.
     */
    int startNum;
    int firstGroupCount;
    int firstGroupMax;

    int secondGroupCount;
    int secondGroupMax;

    /**
     * The sets keep each group's numbers unique and sorted for the result string, while the order
     * lists keep them in the sequence they were drawn.
     */
    TreeSet<Integer> firstNumbers = new TreeSet<Integer>();
    ArrayList<Integer> firstOrder = new ArrayList<Integer>();

    TreeSet<Integer> secondNumbers = new TreeSet<Integer>();
    ArrayList<Integer> secondOrder = new ArrayList<Integer>();

    /**
     * universeView is given messageHandler in onCreate, so the handler must exist before that
     * call.
     */
    ManualCreateView universeView;
    TextView stepText;
    FrameLayout adContainer;
    AdView adView=null;

    TextView resetButton;
    TextView drawSaveButton;

    /**
     * Set while a speed or collect-time button is held; the repeaters keep posting themselves
     * until touchListener clears them.
     */
    private boolean speedIncreasing = false;
    private boolean speedDecreasing = false;
    private final Handler speedHandler = new Handler();

    private boolean collectIncreasing = false;
    private boolean collectDecreasing = false;
    private final Handler collectHandler = new Handler();

    /**
     * Sizes chosen in initBalls so that all balls fit in one row; second-group balls are 75% of
     * first-group ones.
     */
    int ballSize, smallBallSize;

    /**
     * Flying balls are added to the root layout and animated. Result slots live in numberLayout
     * and keep the final numbers. Both arrays share the same index per drawn number.
     */
    View[] ballViews;
    ImageView[] ballImages;
    TextView[] ballTexts;

    /**
     * 1 while drawing the first group, 2 after message 2 switches to the second group; chooses the
     * range in getBallImageRes and the highlight in updateStepText.
     */
    int drawMode=1;

    LinearLayout numberLayout;

    View[] resultViews;
    ImageView[] resultImages;
    TextView[] resultTexts;

    /**
     * Holds the activity only weakly, so queued messages do not keep a finished activity alive;
     * exceptions from dispatchMessage are swallowed so one bad message cannot crash the loop.
     */
    private static class ActivityHandler extends Handler {
        final WeakReference<LottoMachineJavaActivity> ref;
        ActivityHandler(LottoMachineJavaActivity activity) {
            ref = new WeakReference<LottoMachineJavaActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            LottoMachineJavaActivity activity = ref.get();
            if(activity!=null) {
                try {
                    activity.dispatchMessage(msg);
                }
                catch(Exception ignored) {}
            }
            super.handleMessage(msg);
        }
    }
    ActivityHandler messageHandler;

    private PowerManager.WakeLock wakeLock;

    /**
     * Releasing or cancelling a touch on any control button clears all four hold flags, so the
     * running repeater stops at its next tick; returning false lets click and long-click handling
     * go on as usual.
     */
    @SuppressLint("ClickableViewAccessibility")
    View.OnTouchListener touchListener = (view, event) -> {
        if((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
            if(speedIncreasing || speedDecreasing || collectIncreasing || collectDecreasing) {
                speedIncreasing = false;
                speedDecreasing = false;
                collectIncreasing = false;
                collectDecreasing = false;
            }
        }
        return false;
    };

    /**
     * A long press sets the matching hold flag and starts a repeater; returning false leaves the
     * long click unconsumed.
     */
    View.OnLongClickListener longClickListener = (view) -> {
        if(view.getId() == R.id.btnCollectTimeDecrease) {
            collectDecreasing = true;
            collectHandler.post(new CollectTimeRepeater());
        }
        else if(view.getId() == R.id.btnCollectTimeIncrease) {
            collectIncreasing = true;
            collectHandler.post(new CollectTimeRepeater());
        }
        else if(view.getId() == R.id.btnSpeedIncrease) {
            speedIncreasing = true;
            speedHandler.post(new SpeedRepeater());
        }
        else if(view.getId() == R.id.btnSpeedDecrease) {
            speedDecreasing = true;
            speedHandler.post(new SpeedRepeater());
        }
        return false;
    };

    // Repeats the speed change every 100 ms while a speed button is held
    class SpeedRepeater implements Runnable {
        @Override
        public void run() {
            if(speedIncreasing)
                universeView.increaseSpeed();
            else if(speedDecreasing)
                universeView.decreaseSpeed();
            else
                return;
            // A fresh repeater is posted each tick, so holding a button for one second applies
            // about ten changes.
            speedHandler.postDelayed(new SpeedRepeater(), 100);
        }
    }

    // Repeats the collect time change every 100 ms while a collect time button is held
    class CollectTimeRepeater implements Runnable {
        @Override
        public void run() {
            if(collectIncreasing)
                universeView.increaseDuration();
            else if(collectDecreasing)
                universeView.decreaseDuration();
            else
                return;
            collectHandler.postDelayed(new CollectTimeRepeater(), 100);
        }
    }

    /**
     * Runs 50 ms after the start click: it gives the view the first group's range and starts it.
     * It then re-enables the button so a click on the running label can pause.
     */
    private void enableDraw() {
        universeView.setNumberRange(startNum, firstGroupCount, firstGroupMax);
        universeView.startSimulation();
        drawSaveButton.setEnabled(true);
    }

    /**
     * Used by reset to enter the start branch of onDrawSaveClicked automatically; any exception
     * from the click is ignored.
     */
    private void clickDrawButton() {
        try {
            drawSaveButton.performClick();
        } catch (Exception ignored) {}
    }

    /**
     * Moves a flying ball from its draw position (x, y) to a result slot over 2000 ms; when the
     * move ends, the ball is hidden and the slot takes its image and number.
     */
    private void animateBall(View view, int xFrom, int yFrom, int xTo, int yTo) {
        RelativeLayout rootLayout = findViewById(R.id.rootLayout);

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);

        int actualHeight = metrics.heightPixels;
        // The gap between the display height and the root layout height is treated as the status
        // bar height; for example, 2340 minus 2277 gives 63 px.
        int statusBarHeight =  actualHeight - rootLayout.getMeasuredHeight();

        // Screen coordinates are shifted into the root layout's coordinate space
        yTo -= statusBarHeight;

        TranslateAnimation transAnim = new TranslateAnimation(xFrom, xTo, yFrom, yTo);
        transAnim.setDuration(2000);
        // Fill-after keeps the ball at its end point until onAnimationEnd hides it and shows the
        // slot instead.
        transAnim.setFillAfter(true);

        view.setVisibility(View.GONE);
        // Raises the ball to the top of its parent's child order so it is drawn over other views
        // while flying.
        view.bringToFront();
        view.invalidate();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setZ(0);
        }
        view.startAnimation(transAnim);
        view.setVisibility(View.VISIBLE);

        transAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) { }
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                transAnim.setFillAfter(false);
                view.setVisibility(View.GONE);

                // Tag holds index*1000 + drawn number
                int tag = (Integer)view.getTag();
                // Decoding example: tag 2017 gives index 2 and value 17; this only works for
                // values below 1000.
                int index = tag/1000;
                int val = tag%1000;

                int resId = getBallImageRes(val);
                resultImages[index].setImageResource(resId);
                resultTexts[index].setText(String.valueOf(val));
                // Stops the slot's spin animation started in onDrawSaveClicked, so a filled slot
                // stands still.
                resultViews[index].clearAnimation();
            }
        });
    }

    /**
     * Asks for an adaptive banner for the screen width in dp; for example, 1080 px at density
     * 2.625 gives 411.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Must run after setContentView, because it looks up rootLayout and layout_number; it sizes
     * and creates all ball and slot views.
     */
    private void initBalls() {
        float scale = 1.0f;
        Bundle bundle = getIntent().getBundleExtra("drawing_info");
        if(bundle!=null) {
            startNum = bundle.getInt("start_num");
            firstGroupCount = bundle.getInt("spinner_11");
            this.firstGroupMax = bundle.getInt("spinner_12");

            this.secondGroupCount = bundle.getInt("spinner_21");
            this.secondGroupMax = bundle.getInt("spinner_22");
        }

        // A negative second count is treated as no second group, so the arrays below are sized by
        // the first group alone.
        if(this.secondGroupCount<0)
            this.secondGroupCount = 0;

        int screenWidth = AndroidUtils.getScreenWidth(this);
        int baseBallSize = screenWidth/10;

        // Shrink the balls until all of them fit in one row
        while(true) {
            ballSize = (int)(baseBallSize*scale);
            smallBallSize = (int) (baseBallSize*scale*0.75f);

            int requiredWidth = ballSize*firstGroupCount + smallBallSize*secondGroupCount;
            if(requiredWidth<screenWidth)
                break;
            scale -= 0.01f;
        }

        numberLayout = findViewById(R.id.layout_number);

        // Keeps the result row tall enough for a full-size ball even after the balls shrink.
        numberLayout.setMinimumHeight((int)(baseBallSize*1.1));

        ballViews = new View[firstGroupCount + secondGroupCount];
        ballImages = new ImageView[firstGroupCount + secondGroupCount];
        ballTexts = new TextView[firstGroupCount + secondGroupCount];

        resultViews = new View[firstGroupCount + secondGroupCount];
        resultImages = new ImageView[firstGroupCount + secondGroupCount];
        resultTexts = new TextView[firstGroupCount + secondGroupCount];

        RelativeLayout rootLayout = findViewById(R.id.rootLayout);

        // Indices below firstGroupCount belong to the first group and get the larger size; the
        // rest get smallBallSize.
        for(int i=0; i<firstGroupCount + secondGroupCount; i++) {

            View view = View.inflate(this, R.layout.activity_lotto_machine_java_ball, null);
            ballViews[i] = view;

            int size = 0;
            if(i<firstGroupCount)
                size = ballSize;
            else
                size = smallBallSize;
            view.setLayoutParams(new ViewGroup.LayoutParams(size, size));
            // Flying balls stay hidden until animateBall shows one.
            view.setVisibility(View.GONE);

            ImageView image = view.findViewById(R.id.img_number);
            ballImages[i] = image;

            TextView text = view.findViewById(R.id.text_number);
            ballTexts[i] = text;

            rootLayout.addView(view);

            View resultView = View.inflate(this, R.layout.activity_lotto_machine_java_ball, null);
            resultView.setLayoutParams(new ViewGroup.LayoutParams(size, size));
            resultViews[i] = resultView;

            ImageView resultImage = resultView.findViewById(R.id.img_number);
            resultImages[i] = resultImage;

            TextView resultText = resultView.findViewById(R.id.text_number);
            resultTexts[i] = resultText;

            // Each slot starts with the plain ball image until a number lands in it.
            resultImage.setImageResource(R.drawable.ball);

            numberLayout.addView(resultView);
        }
    }

    /**
     * Returns the original intent with RESULT_CANCELED, so the caller gets no "data" extra.
     */
    private void finishWithCancel() {
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }

    private void setDrawButtonText(String text) {
        drawSaveButton.setText(text);
    }

    /**
     * Acts on the button's current label. The start label clears the slots, keeps the screen awake
     * and begins the draw. The running label pauses the view. The done label builds the result and
     * finishes.
     */
    void onDrawSaveClicked() {
        resetButton.setVisibility(View.VISIBLE);

        String startText = getString(R.string.string_012);
        String runningText = getString(R.string.string_089);
        String doneText = getString(R.string.string_013);

        String curText = drawSaveButton.getText().toString();

        if(curText.equals(startText)) {
            for(TextView textView : resultTexts) {
                textView.setText("");
            }
            for(ImageView imageView : resultImages) {
                imageView.setImageResource(R.drawable.ball);
            }

            updateStepText();

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if(pm != null) {
                // Reset starts a new draw while the previous lock may still be held.
                if (wakeLock != null && wakeLock.isHeld())
                    wakeLock.release();
                wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, this.getClass().getName());
                // The lock times out after 10 minutes (600000 ms) even if no later code releases
                // it.
                if(wakeLock != null)
                    wakeLock.acquire(10*60*1000L);
            }

            Window w = getWindow();
            if(w!=null)
                w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            drawSaveButton.setText(runningText);
            // Disabled until enableDraw runs, so a second click cannot re-enter the start branch
            // in the meantime.
            drawSaveButton.setEnabled(false);

            for(View v : ballViews) {
                v.clearAnimation();
                v.setVisibility(View.GONE);
            }
            // Even slots spin with rotate and odd slots with rotate_reverse, so neighbouring slots
            // turn in opposite directions while waiting.
            for(int i=0; i<resultViews.length; i++) {
                Animation anim = null;
                if(i%2==0)
                    anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
                else
                    anim = AnimationUtils.loadAnimation(this, R.anim.rotate_reverse);
                resultViews[i].startAnimation(anim);
            }

            // The 50 ms delay lets this click's label and view changes take effect before the
            // simulation starts.
            new Handler().postDelayed(this::enableDraw, 50);
        }
        else if(curText.equals(runningText)) {
            universeView.pause();
        }
        else if(curText.equals(doneText)){
            StringBuilder sb1 = new StringBuilder();
            StringBuilder sb2 = new StringBuilder();
            // TreeSet iteration is ascending, so the result is sorted, not in draw order; for
            // example, first {3,17,42} and second {7} give "3,17,42:7", and with no second group
            // only "3,17,42".
            for(int n1 : firstNumbers) {
                if(sb1.length()>0)
                    sb1.append(",");
                sb1.append(n1);
            }
            for(int n2 : secondNumbers) {
                if(sb2.length()>0)
                    sb2.append(",");
                sb2.append(n2);
            }

            // Result format: first group, then ":" and the second group if any
            String data = sb1.toString();
            if(sb2.length()>0) {
                data += ":";
                data += sb2;
            }

            Intent intent = getIntent();
            intent.putExtra("data", data);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Clears all drawn state and returns to the first group. It then sets the start label and
     * clicks the button after 200 ms, so a reset goes straight into a new draw through
     * onDrawSaveClicked.
     */
    void reset() {
        drawMode = 1;
        for(View v : ballViews) {
            v.clearAnimation();
            v.setVisibility(View.GONE);
        }
        firstNumbers.clear();
        firstOrder.clear();
        secondNumbers.clear();
        secondOrder.clear();
        // Drops a pending switch to the second group, queued when the first group was full.
        messageHandler.removeMessages(2);

        universeView.stopSimulation();
        universeView.reset();

        drawSaveButton.setText(getString(R.string.string_012));
        new Handler().postDelayed(this::clickDrawButton, 200);
    }

    /**
     * Shows count/max for each group, with the active group in red bold. For example, in mode 1
     * with 6/45 and 1/10, 6/45 is red and 1/10 is plain. The second group is omitted in mode 1
     * when its count is 0.
     */
    @SuppressLint("DefaultLocale")
    void updateStepText() {
        String htmlText;
        if(drawMode==1) {
            htmlText = String.format("<font color='red'><b>%d/%d</b></font>", firstGroupCount, firstGroupMax);
            if(secondGroupCount>0) {
                htmlText += String.format(" %d/%d", secondGroupCount, secondGroupMax);
            }
        }
        else {
            htmlText = String.format("%d/%d <font color='red'><b>%d/%d</b><font>", firstGroupCount, firstGroupMax, secondGroupCount, secondGroupMax);
        }

        stepText.setText(Html.fromHtml(htmlText));
    }

    @Override
    public void onClick(View v) {
        // Single clicks change speed or collect time by one step; holding a button repeats the
        // change through longClickListener.
        if(v.getId() == R.id.btn_reset) {
            reset();
        }
        else if(v.getId() == R.id.btn_draw_save) {
            onDrawSaveClicked();
        }
        else if(v.getId() == R.id.btnCollectTimeDecrease) {
            universeView.decreaseDuration();
        }
        else if(v.getId() == R.id.btnCollectTimeIncrease) {
            universeView.increaseDuration();
        }
        else if(v.getId() == R.id.btnSpeedIncrease) {
            universeView.increaseSpeed();
        }
        else if(v.getId() == R.id.btnSpeedDecrease) {
            universeView.decreaseSpeed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lotto_machine_java);

        // Created before initBalls and before universeView.setHandler, which needs it.
        messageHandler = new ActivityHandler(this);

        // Must come before updateStepText, which reads the group counts and ranges set here.
        initBalls();

        adContainer = findViewById(R.id.ad_view_container);
        // A banner is shown only when MainActivity.adHeight is positive; onBallDrawn adds the same
        // height to the slot's y position.
        if(MainActivity.adHeight>0) {
            adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.ad_banner_lotto_machine));
            adContainer.addView(adView);
            adView.setAdSize(getAdSize());
            adView.loadAd(new AdRequest.Builder().build());
            adContainer.setMinimumHeight(MainActivity.adHeight);
        }
        else {
            adContainer.setVisibility(View.GONE);
        }

        stepText = findViewById(R.id.txt_step);

        updateStepText();

        universeView = findViewById(R.id.LottoUniverse);
        universeView.setHandler(messageHandler);

        resetButton = findViewById(R.id.btn_reset);
        drawSaveButton = findViewById(R.id.btn_draw_save);

        resetButton.setOnClickListener(this);
        drawSaveButton.setOnClickListener(this);

        // Hidden until the first click on the draw button makes it visible.
        resetButton.setVisibility(View.GONE);

        View collectTimeLayer = findViewById(R.id.collectTimeLayer);
        ViewGroup.MarginLayoutParams collectTimeLayerParams = (ViewGroup.MarginLayoutParams)collectTimeLayer.getLayoutParams();
        // Margins scale with the shorter screen side; for example, 1080 gives a top margin of 72
        // and side margins of 10.
        int minWidth = Math.min(AndroidUtils.getScreenWidth(this), AndroidUtils.getScreenHeight(this));
        int margin15 = minWidth/15;
        int margin100 = minWidth/100;
        collectTimeLayerParams.setMargins(margin100, margin15, margin100, 0);
        collectTimeLayer.setLayoutParams(collectTimeLayerParams);

        View controlSpeedLayer = findViewById(R.id.controlSpeedLayer);
        ViewGroup.MarginLayoutParams controlSpeedLayerParams = (ViewGroup.MarginLayoutParams)controlSpeedLayer.getLayoutParams();
        controlSpeedLayerParams.setMargins(margin100, margin15, margin100, 0);
        controlSpeedLayer.setLayoutParams(controlSpeedLayerParams);

        findViewById(R.id.btnCollectTimeDecrease).setOnClickListener(this);
        findViewById(R.id.btnCollectTimeIncrease).setOnClickListener(this);

        findViewById(R.id.btnCollectTimeDecrease).setOnLongClickListener(longClickListener);
        findViewById(R.id.btnCollectTimeIncrease).setOnLongClickListener(longClickListener);

        findViewById(R.id.btnCollectTimeDecrease).setOnTouchListener(touchListener);
        findViewById(R.id.btnCollectTimeIncrease).setOnTouchListener(touchListener);

        findViewById(R.id.btnSpeedIncrease).setOnClickListener(this);
        findViewById(R.id.btnSpeedDecrease).setOnClickListener(this);

        findViewById(R.id.btnSpeedIncrease).setOnLongClickListener(longClickListener);
        findViewById(R.id.btnSpeedDecrease).setOnLongClickListener(longClickListener);

        findViewById(R.id.btnSpeedIncrease).setOnTouchListener(touchListener);
        findViewById(R.id.btnSpeedDecrease).setOnTouchListener(touchListener);

        try {
            ActionBar actionBar = getSupportActionBar();
            if(actionBar!=null)
                actionBar.setDisplayHomeAsUpEnabled(true);
        }
        catch(Exception exc) {
            exc.printStackTrace();
        }

        setTitle(getString(R.string.string_087));
    }

    @Override
    protected void onDestroy() {
        // Pending messages are dropped so no draw callback runs on a destroyed activity.
        adContainer.removeAllViews();
        messageHandler.removeCallbacksAndMessages(null);

        if (adView != null) {
            adView.destroy();
            adView = null;
        }

        // Releases the draw's wake lock and screen-on flag if onPause or completion has not
        // already done so.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
            Window w = getWindow();
            if (w != null)
                w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks for confirmation instead of closing at once, and the key event is consumed.
        if(keyCode== KeyEvent.KEYCODE_BACK) {
            confirmExit();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up arrow uses the same confirmation as Back.
        if (id == android.R.id.home) {
            confirmExit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        if(adView!=null) {
            adView.pause();
        }

        // The simulation is stopped when the screen leaves the foreground; onResume resumes only
        // the ad, not the draw.
        universeView.stopSimulation();

        // Releasing here lets the screen sleep once the draw is not visible.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
            Window w = getWindow();
            if (w != null)
                w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(adView!=null) {
            adView.resume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Shows a confirmation dialog; only its confirm action runs finishWithCancel, and the other
     * button gets no action.
     */
    void confirmExit() {
        Runnable yesRunnable = this::finishWithCancel;
        AndroidUtils.createHtmlDialog(
                this,
                getString(R.string.string_090),
                getString(R.string.string_091),
                getString(R.string.string_020),
                getString(R.string.string_023),
                yesRunnable, null);
    }

    // Picks the ball colour by which tenth of the number range the value falls into
    int getBallImageRes(int val) {
        int maxVal = drawMode==1 ? firstGroupMax : secondGroupMax;
        if(val-startNum<0.1f*maxVal)
            return R.drawable.num_1_10_new;
        else if(val-startNum<0.2f*maxVal)
            return R.drawable.num_11_20_new;
        else if(val-startNum<0.3f*maxVal)
            return R.drawable.num_21_30_new;
        else if(val-startNum<0.4f*maxVal)
            return R.drawable.num_31_40_new;
        else if(val-startNum<0.5f*maxVal)
            return R.drawable.num_41_50_new;
        else if(val-startNum<0.6f*maxVal)
            return R.drawable.num_51_60_new;
        else if(val-startNum<0.7f*maxVal)
            return R.drawable.num_61_70_new;
        else if(val-startNum<0.8f*maxVal)
            return R.drawable.num_71_80_new;
        else if(val-startNum<0.9f*maxVal)
            return R.drawable.num_81_90_new;
        else
            return R.drawable.num_91_100_new;
    }

    /**
     * Message 1 is a drawn number. Message 2 switches to the second group's range. Message 3
     * starts the simulation, sent from message 2 so it runs on a later pass of the loop.
     */
    void dispatchMessage(Message msg) {
        switch(msg.what) {
            case 1: {
                onBallDrawn(msg);
            }
            break;
            case 2: {
                drawMode = 2;
                updateStepText();
                universeView.reset();
                universeView.setNumberRange(startNum, secondGroupCount, secondGroupMax);
                messageHandler.sendEmptyMessage(3);
            }
            break;
            case 3: {
                universeView.startSimulation();
            }
            break;
        }
    }

    /**
     * Reads the drawn number from arg1 and the draw position from the "x" and "y" data. It fills
     * the next slot, then records the number and decides whether the group or the whole draw is
     * done.
     */
    void onBallDrawn(Message msg) {
        Bundle bundle = msg.getData();
        int x = bundle.getInt("x");
        int y = bundle.getInt("y");

        // The count of numbers recorded so far picks the next slot; for example, after 6
        // first-group numbers, the first second-group ball uses index 6.
        int index = firstNumbers.size() + secondNumbers.size();
        int[] resultPos = new int[2];
        resultViews[index].getLocationOnScreen(resultPos);

        int resId = getBallImageRes(msg.arg1);

        ballImages[index].setImageResource(resId);
        ballTexts[index].setText(String.valueOf(msg.arg1));
        ballViews[index].setTag(index*1000+msg.arg1);

        // With a banner shown, the slot's screen y is shifted down by the banner height before
        // animating.
        if(MainActivity.adHeight>0) {
            resultPos[1] += MainActivity.adHeight;
        }

        animateBall(ballViews[index], x, y, resultPos[0], resultPos[1]);

        if(drawMode==1) {
            if(firstNumbers.size()<firstGroupCount) {
                firstNumbers.add(msg.arg1);
                firstOrder.add(msg.arg1);
            }
            if(firstNumbers.size()<firstGroupCount)
                return;

            // The first group is full, so the view stops. With a second group, message 2 follows
            // after 3000 ms and can be cancelled by reset; without one, control falls through to
            // completion.
            universeView.stopSimulation();

            if(this.secondGroupCount>0) {
                messageHandler.sendEmptyMessageDelayed(2, 3000);
                return;
            }
        }
        if(drawMode==2) {
            if(secondNumbers.size()<secondGroupCount) {
                secondNumbers.add(msg.arg1);
                secondOrder.add(msg.arg1);
            }
            if(secondNumbers.size()<secondGroupCount)
                return;
        }

        // Reached when the final group is full. After 100 ms the done label appears, so the next
        // click returns the result; then the wake lock and screen-on flag are released.
        universeView.stopSimulation();

        String doneText = getString(R.string.string_013);

        new Handler().postDelayed(() -> setDrawButtonText(doneText), 100);
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }

        Window w = getWindow();
        if (w != null)
            w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
