/*
 * Shows a full-screen app-open ad each time the whole process comes to the foreground, and limits
 * loading by days since install and by a countdown stored in preferences. The constructor
 * registers for activity callbacks, which keep currentActivity pointing at the last started or
 * resumed activity. It also registers for process lifecycle events, whose ON_START calls showAd.
 * When no fresh ad is held, showAd calls loadAd instead, so a newly loaded ad is shown only on a
 * later foreground entry.
 */
package dorsalia.kim;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

import dorsalia.kim.LottoDrawMachine.R;
import dorsalia.kim.util.AndroidUtils;
import dorsalia.kim.util.PreferenceHelper;

public class AppOpenManager
        implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

    private AppOpenAd appOpenAd = null;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private final App app;
    private Activity currentActivity;
    /**
     * Static, so it is shared by every instance. It is set when the ad appears and cleared when
     * the ad is dismissed, which blocks a second show in between.
     */
    private static boolean isShowingAd = false;
    /**
     * Wall-clock time of the last successful load, in ms; 0 before any load.
     */
    private long loadTime = 0;


    public AppOpenManager(App app) {
        this.app = app;
        this.app.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    private boolean isLoadedWithinHours(long hours) {
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        // For 4 hours the limit is 4 × 3,600,000 = 14,400,000 ms.
        return (dateDifference < (numMilliSecondsPerHour * hours));
    }

    public void loadAd() {

        // A fresh ad is already held, so neither a new load nor a countdown step happens.
        if (isAdAvailable())
            return;

        loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                super.onAdLoaded(ad);
                // Runs asynchronously after AppOpenAd.load; until then appOpenAd stays null and
                // isAdAvailable is false.
                appOpenAd = ad;
                loadTime = (new Date()).getTime();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
            }
        };

        int day = App.getDaysSinceInstall(app);
        int currentCnt = PreferenceHelper.readInt(app, "pref_ad_grace_cnt", 0);
        // The forced 1 always takes the countdown branch and is written back as 0, so the first
        // call once five days have passed finds 0 and loads.
        if (day < 5) {
            currentCnt = 1;
        }
        //5일 이내라면 강제로 카운트를 1로 넣어준다


        if (currentCnt <=0) {

            double rnd = Math.random() * 100 + 1;
            // rnd lies in [1, 101), so the cast gives 1 to 100. Then % 5 + 10 gives 10 to 14. That
            // many later calls only count down before the next load.
            int randomCnt = (int) rnd % 5 + 10;
            //10 이상의 랜덤 값을 설정

            PreferenceHelper.writeInt(app, "pref_ad_grace_cnt", randomCnt);


            String adUnitId = app.getString(R.string.ad_app_open);

            AdRequest request = getAdRequest();
            AppOpenAd.load(app, adUnitId, request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
        } else {
            currentCnt--;
            PreferenceHelper.writeInt(app, "pref_ad_grace_cnt", currentCnt);
            //그 외에는 카운트다운 만
        }
    }

    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    public boolean isAdAvailable() {
        return appOpenAd != null && isLoadedWithinHours(4);
    }

    public void showAd() {

        if (!isShowingAd && isAdAvailable()) {

            AndroidUtils.debugLog("AppOpenManager", "Will show ad.");

            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Dropping the shown ad makes isAdAvailable false, so the next
                            // foreground entry loads a new one.
                            appOpenAd = null;
                            isShowingAd = false;
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) { }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            isShowingAd = true;
                        }
                    };
            // currentActivity comes from the lifecycle callbacks below and is set to null by
            // onActivityDestroyed.
            appOpenAd.show(currentActivity, fullScreenContentCallback);

        } else {
            AndroidUtils.debugLog("AppOpenManager", "Can not show ad.");
            loadAd();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) { }

    @Override
    public void onActivityDestroyed(Activity activity) {
        currentActivity = null;
    }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivitySaveInstanceState(
            Activity activity, Bundle bundle) { }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) { }

    /**
     * ON_START from ProcessLifecycleOwner fires when the app's process moves to the foreground,
     * not on each activity start.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {

        showAd();
        AndroidUtils.debugLog("AppOpenManager", "onStart");
    }
}
