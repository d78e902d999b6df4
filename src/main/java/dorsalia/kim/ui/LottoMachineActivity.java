/*
 * Hosts the game view in an activity with an optional adaptive banner ad below it. During onCreate
 * the drawing settings passed in the launching intent are written to UserDefault.xml before the
 * base class onCreate runs. Later the game calls showDialog with a command string. That string
 * either returns a result to the caller, closes the activity, or switches keep-screen-on on or
 * off.
 */
package dorsalia.kim.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import dorsalia.kim.LottoDrawMachine.R;
import dorsalia.kim.util.AndroidUtils;

import org.cocos2dx.lib.Cocos2dxActivity;

public class LottoMachineActivity extends Cocos2dxActivity {

    FrameLayout adContainer;
    AdView adView = null;

    /**
     * Converts the screen width from pixels to density-independent units for the adaptive banner,
     * e.g. 1080 px at density 2.625 gives 411.
     */
    private AdSize createAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Reuses the launching intent as the result, adding the "data" extra, then reports RESULT_OK
     * and finishes.
     */
    private void returnResult(String data) {
        Intent outIntent = getIntent();
        outIntent.putExtra("data", data);
        setResult(Activity.RESULT_OK, outIntent);
        finish();
    }

    /**
     * The window can be null, in which case the flag change is skipped.
     */
    private void keepScreenOn() {
        Window window = getWindow();
        if (window != null){
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void allowScreenOff() {
        Window window = getWindow();
        if (window != null){
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Rewrites the whole file each time, with the locale fixed to en; keys missing from the bundle
     * are written as 0.
     */
    @SuppressLint("DefaultLocale")
    void saveUserDefault(int lottoMachineType, Bundle bundle) {

        int start_num = bundle.getInt("start_num");
        int spinner_11 = bundle.getInt("spinner_11");
        int spinner_12 = bundle.getInt("spinner_12");
        int spinner_21 = bundle.getInt("spinner_21");
        int spinner_22 = bundle.getInt("spinner_22");

        String format_str = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<userDefaultRoot>\n"
                + "<pref_locale>en</pref_locale>\n"
                + "<prefLottoMachineType>%d</prefLottoMachineType>\n"
                + "<start_num>%d</start_num>\n"
                + "<spinner_11>%d</spinner_11>\n"
                + "<spinner_12>%d</spinner_12>\n"
                + "<spinner_21>%d</spinner_21>\n"
                + "<spinner_22>%d</spinner_22>\n"
                + "</userDefaultRoot>\n";

        String str = String.format(format_str, lottoMachineType, start_num, spinner_11, spinner_12, spinner_21, spinner_22);

        // The file goes in the parent of the files directory, not inside it.
        String userDefaultPath  = getFilesDir().getParent() + "/UserDefault.xml";

        AndroidUtils.writeFileBytes(userDefaultPath, str.getBytes());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_lotto_machine);

        // CocosView
        setContainer(R.id.layout_game_view);

        adContainer = findViewById(R.id.ad_view_container);
        // A height of zero or less means no banner: the container is hidden and adView stays null,
        // which is why each lifecycle method checks it.
        int adHeight = MainActivity.adHeight;
        if (adHeight > 0) {
            adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.ad_banner_lotto_machine));
            adContainer.addView(adView);
            adView.setAdSize(createAdSize());
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adContainer.setMinimumHeight(adHeight);
        } else {
            adContainer.setVisibility(View.GONE);
        }

        Intent intent = getIntent();

        // Defaults to type 2 when the extra is absent.
        int lottoMachineType = intent.getIntExtra("strLottoMachineType", 2);

        Bundle bundle = intent.getBundleExtra("drawing_info");
        // Without drawing_info, an existing UserDefault.xml is left unchanged.
        if (bundle != null) {
            saveUserDefault(lottoMachineType, bundle);
        }

        // Called last, so the layout, game container and settings file are all set up before the
        // base class setup runs.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            // Nulled after destroy so that a later pause or resume skips it.
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void showDialog(final String nType, final String nResultData) {
        // Each action is posted to the main looper with a short delay (200 ms for results and
        // quit, 100 ms for screen flags); unrecognised types do nothing.
        switch (nType) {
            case "g_apply":
                new Handler(Looper.getMainLooper()).postDelayed(() -> returnResult(nResultData), 200);
                break;
            case "quit":
                new Handler(Looper.getMainLooper()).postDelayed(this::finish, 200);
                break;
            case "begin":
                new Handler(Looper.getMainLooper()).postDelayed(() -> keepScreenOn(), 100);
                break;
            case "end":
                new Handler(Looper.getMainLooper()).postDelayed(() -> allowScreenOff(), 100);
                break;
        }
    }
}
