/*
 * Hosts two tabs, My Games and Results, each backed by a fragment cached in the fragments map so
 * the same instance is reused on every switch, plus an adaptive banner ad. Every tab change goes
 * through selectTabDelayed, which posts a what=4 message to MainHandler; about 200 ms later
 * handleTabMessage calls selectTab, which saves the tab, restyles both tab views and replaces the
 * fragment container. The static tabSwitchPending flag is true while such a message waits, and the
 * settings menu item is ignored during that window. Each tab view's tag (0 or 1) records which tab
 * is selected, and onKeyDown reads it to decide how Back behaves.
 */
package dorsalia.kim.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dorsalia.kim.LottoDrawMachine.R;
import dorsalia.kim.PrizeLabels;
import dorsalia.kim.util.AndroidUtils;
import dorsalia.kim.util.PreferenceHelper;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Keyed by "mygames" and "results"; entries are created on first selection and never removed,
     * so a tab keeps its fragment instance for the activity's life.
     */
    Map<String, Fragment> fragments = new HashMap<>();
    MainHandler handler;

    AdView adView = null;
    FrameLayout adContainer;

    /**
     * Largest banner height in pixels seen by the layout listener in onCreate; it is static, so it
     * outlives this instance, and the listener only ever raises it.
     */
    public static int adHeight;

    /**
     * Time of the last Back press that showed the exit toast; a second press within 1500 ms of it
     * finishes the activity.
     */
    long lastBackPressTime = 0;

    /**
     * Converts the display width from pixels to dp, as the adaptive banner size takes dp; e.g.
     * 1080 px at density 2.75 gives 392 dp after truncation.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this,
                adWidth);
    }

    /**
     * Static, so shared by every instance of this activity; true from selectTabDelayed until the
     * delayed switch has run.
     */
    static boolean tabSwitchPending;

    void selectTabDelayed(int tabId) {
        // Removing any queued switch first collapses rapid taps into one switch, to the last tab
        // tapped, 200 ms after that tap.
        handler.removeMessages(4);
        tabSwitchPending = true;
        Message msg = handler.obtainMessage();
        msg.what = 4;
        msg.arg1 = tabId;
        handler.sendMessageDelayed(msg, 200);
    }

    /**
     * Holds the activity weakly so a delayed message still queued does not keep a destroyed
     * activity alive; messages arriving after it is collected are dropped.
     */
    static class MainHandler extends Handler {
        final WeakReference<MainActivity> activityRef;

        MainHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MainActivity act = activityRef.get();
            if (act != null) {
                // Exceptions thrown while switching tabs are caught and discarded here instead of
                // reaching the looper.
                try {
                    act.handleTabMessage(msg);
                } catch (Exception e) {
                }
            }
        }
    }

    void handleTabMessage(Message msg) {
        if (msg.what == 4) { // select tab
            selectTab(msg.arg1);
            tabSwitchPending = false;
        }
    }

    TextView resultsTab;
    TextView myGamesTab;

    void selectTab(int tabId) {
        // Saved on every switch so the "last tab" start option in onCreate can restore it.
        PreferenceHelper.writeInt(MainActivity.this, "pref_last_tab", tabId);

        // Both tabs get the unselected look first and the matching branch marks just the chosen
        // one, so an unknown id leaves both unselected and the container unchanged.
        myGamesTab.setBackgroundResource(R.drawable.bg_tab_unselect);
        myGamesTab.setTypeface(null, Typeface.NORMAL);
        myGamesTab.setTag(0); // selected or not // 0:false, 1:true

        resultsTab.setBackgroundResource(R.drawable.bg_tab_unselect);
        resultsTab.setTypeface(null, Typeface.NORMAL);
        resultsTab.setTag(0);

        FragmentTransaction ft;
        LottoTabFragment f;
        SavedNumbersFragment savedNumFrag;

        if (tabId == R.id.btn_my_games) { // my_games

            if (!fragments.containsKey("mygames")) {
                fragments.put("mygames", new LottoTabFragment());
            }

            ft = getSupportFragmentManager().beginTransaction();

            f = (LottoTabFragment) fragments.get("mygames");
            if (f != null) {
                // replace removes whatever fragment the container holds, so only one tab's
                // fragment is attached at a time.
                ft.replace(R.id.fragment_container, f);
            }

            ft.commit();

            myGamesTab.setBackgroundResource(R.drawable.bg_tab_select);
            myGamesTab.setTypeface(null, Typeface.BOLD);
            myGamesTab.setTag(1);

        } else if (tabId == R.id.btn_results) { // results(save history)

            if (!fragments.containsKey("results")) {
                fragments.put("results", new SavedNumbersFragment());
            }

            ft = getSupportFragmentManager().beginTransaction();

            savedNumFrag = (SavedNumbersFragment) fragments.get("results");
            if (savedNumFrag != null) {
                ft.replace(R.id.fragment_container, savedNumFrag);
            }

            ft.commit();

            resultsTab.setBackgroundResource(R.drawable.bg_tab_select);
            resultsTab.setTypeface(null, Typeface.BOLD);
            resultsTab.setTag(1);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_results || id == R.id.btn_my_games) {
            selectTabDelayed(view.getId());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PrizeLabels.ensureLabels(this);

        // Reset here because onDestroy removes queued messages, so a pending switch from an
        // earlier instance never cleared the static flag.
        tabSwitchPending = false;

        setContentView(R.layout.activity_main);

        handler = new MainHandler(this);

        List<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add("YOUR_TEST_DEVICE_ID");
        boolean isAdmin = false;
        try {
            isAdmin = PreferenceHelper.readBoolean(MainActivity.this, "pref_admin_mode", false);

        } catch (Exception e) {
            isAdmin = false;
        }

        // In admin mode the upper-cased MD5 of this device's ANDROID_ID is registered as a test
        // device, so ad requests from it are served as test ads.
        if (isAdmin) {
            String androidId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            String deviceId = AndroidUtils.md5(androidId).toUpperCase();
            testDeviceIds.add(deviceId);
        }

        RequestConfiguration configuration = new RequestConfiguration.Builder()
                .setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);

        int defaultTab = R.id.btn_my_games;

        myGamesTab = this.findViewById(R.id.btn_my_games);
        myGamesTab.setTag(0);
        resultsTab = this.findViewById(R.id.btn_results);
        myGamesTab.setOnClickListener(this);
        resultsTab.setOnClickListener(this);

        // pref_start_tab is an index: 0 restores pref_last_tab, 2 selects Results, and 1 or any
        // other value selects My Games.
        int startTabId;
        int startTabIndex = PreferenceHelper.readInt(MainActivity.this,
                "pref_start_tab", 1);

        if (startTabIndex == 0) {
            startTabId = PreferenceHelper.readInt(MainActivity.this, "pref_last_tab", 1);

        } else {
            if (startTabIndex == 1) {
                startTabId = defaultTab;

            } else if (startTabIndex == 2) {
                startTabId = R.id.btn_results;

            } else {
                startTabId = defaultTab;
            }
        }

        // Any id other than the two tab ids, including whatever pref_last_tab returned, falls back
        // to My Games.
        if (!(startTabId == R.id.btn_my_games || startTabId == R.id.btn_results)) {
            startTabId = defaultTab;
        }

        // The start tab also goes through the delayed path, so the first fragment is attached
        // about 200 ms after onCreate.
        selectTabDelayed(startTabId);

        adContainer = this.findViewById(R.id.ad_view_container);

        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.ad_banner_main));
        adContainer.addView(adView);

        // Unit id and size are both set before loadAd, since the banner needs them to request an
        // ad.
        adView.setAdSize(getAdSize());
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Records the banner height once layout gives it one, keeping the larger of the laid-out
        // and measured heights; the listener removes itself once a positive height is known, so
        // later layouts do not run it.
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    int height = adView.getHeight();
                    if (height > 0 && adHeight < height) {
                        adHeight = height;
                    }

                    height = adView.getMeasuredHeight();
                    if (height > 0 && adHeight < height) {
                        adHeight = height;
                    }

                    if (adHeight > 0) {
                        adView.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        adView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        this.setTitle(String.format("%s %s", getString(R.string.app_name2),
                AndroidUtils.getVersionName(this)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Releases the banner, then drops queued messages so no delayed tab switch runs against
        // the destroyed activity.
        if (adView != null) {
            adView.destroy();
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        PrizeLabels.clearLabels();

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first leaves edit mode of the My Games grid when that tab is selected and editing
        // is active; otherwise the first press shows a toast and a second within 1500 ms finishes
        // the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if ((Integer) myGamesTab.getTag() == 1) { // tab_one selected ?

                if (fragments.containsKey("mygames")) {
                    Fragment fragment = fragments.get("mygames");

                    if (fragment instanceof LottoTabFragment) {
                        LottoTabFragment f = (LottoTabFragment) fragment;

                        if (f.grid != null && f.grid.isEditMode()) {
                            f.grid.stopEditMode();
                            return true;
                        }
                    }
                }
            }

            // E.g. presses at 0 ms and 1000 ms: the first shows the toast, the second finds 1000 ≤
            // 1500 and finishes; a second press at 2000 ms would show the toast again instead.
            long elapsedTime = System.currentTimeMillis() - lastBackPressTime;
            long expectedTime = 1500;
            if (elapsedTime > expectedTime) {
                lastBackPressTime = System.currentTimeMillis();
                AndroidUtils.showToast(MainActivity.this, getString(R.string.string_002));
                return true;
            }
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_setting) {
            // The settings screen does not open while a delayed tab switch is still queued.
            if (tabSwitchPending) {
                return super.onOptionsItemSelected(item);
            }
            Intent intent = new Intent(this, SettingActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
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
        PrizeLabels.ensureLabels(this);
        if (adView != null) {
            adView.resume();
        }
    }
}
