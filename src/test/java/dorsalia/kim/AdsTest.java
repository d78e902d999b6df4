/*
 * Robolectric tests of the app's ad logic. They cover banners on three screens, an app-open ad
 * when the app returns to the foreground, interstitials after draws, the native-ad reload chain on
 * the results list, and the install age that gates ads. The counter stored under pref_ad_grace_cnt
 * links them: tests set it, trigger screens or clicks, and read it back. App.cachedDays is static
 * and keeps the computed install age, so every test starts with it cleared.
 */
package dorsalia.kim;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import dorsalia.kim.LottoDrawMachine.R;
import dorsalia.kim.database.LottoDatabase;
import dorsalia.kim.ui.LottoMachineActivity;
import dorsalia.kim.ui.MainActivity;
import dorsalia.kim.ui.SettingActivity;
import dorsalia.kim.util.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    App app = (App) RuntimeEnvironment.getApplication();

    /**
     * Clears the static cache before each test, so an install age computed earlier in the run does
     * not carry over.
     */
    @Before
    public void reset() {
        App.cachedDays = -1;
    }

    /**
     * Stores an install date hoursAgo hours back in yyyyMMddHHmmss form and clears the cache; 24 *
     * 6 means six days ago.
     */
    void installed(long hoursAgo) {
        String d = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() - hoursAgo * 3600000));
        PreferenceHelper.writeString(app, "pref_install_date", d);
        App.cachedDays = -1;
    }

    /**
     * Returns -99 when the counter has never been written.
     */
    int grace() {
        return PreferenceHelper.readInt(app, "pref_ad_grace_cnt", -99);
    }

    /**
     * Advances the paused main looper by ms and runs the tasks that fall due, so delayed ad work
     * gets to run.
     */
    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void bannersOnScreens() {
        MainActivity.adHeight = 0;
        for (Class<? extends Activity> c : java.util.List.of(MainActivity.class, SettingActivity.class, LottoMachineActivity.class)) {
            Activity a = Robolectric.buildActivity(c).setup().get();
            idle(300);
            ViewGroup box = a.findViewById(R.id.ad_view_container);
            assertTrue(box.getChildAt(0) instanceof AdView);
        }
    }

    @Test
    public void appOpenOnForeground() throws Exception {
        // Earlier tests of this run may have left the shared process owner counting started screens.
        Object owner = ProcessLifecycleOwner.get();
        // Zero counters and true sent flags put the owner back in its stopped state, so the next
        // started screen counts as a return to the foreground.
        for (String f : new String[]{"mStartedCounter", "mResumedCounter", "mPauseSent", "mStopSent"}) {
            Field field = ProcessLifecycleOwner.class.getDeclaredField(f);
            field.setAccessible(true);
            field.set(owner, f.endsWith("Sent") ? (Object) true : (Object) 0);
        }
        installed(24 * 6);
        // Cached now: managers left by earlier tests compute it from their own apps first.
        App.getDaysSinceInstall(app);
        PreferenceHelper.writeInt(app, "pref_ad_grace_cnt", 0);
        // Installs the provider the manifest declares, so ProcessLifecycleOwner hooks into this
        // Application.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class,
                "dorsalia.kim.LottoDrawMachine.lifecycle-process");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle(300);
        int cnt = grace();
        // After the first start the counter holds a value from 10 to 14, not one fixed number.
        assertTrue(cnt >= 10 && cnt <= 14);
        main.pause().stop();
        // ProcessLifecycleOwner sends its stop only after a short delay, so this wait must outlast
        // that delay before the screen comes back.
        idle(1000);
        main.start().resume();
        idle(300);
        // The return to the foreground takes one off the counter.
        assertEquals(cnt - 1, grace());
    }

    @Test
    public void interstitialAfterDraws() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(300);
        PreferenceHelper.writeInt(app, "pref_ad_grace_cnt", 5);
        main.findViewById(R.id.btn_draw).performClick();
        // Before an older install date is written, a draw sets the counter straight to 0 instead
        // of counting down.
        assertEquals(0, grace());
        installed(24 * 6);
        main.findViewById(R.id.btn_draw).performClick();
        idle(0);
        int cnt = grace();
        // With a six-day-old install the draw resets the counter to 10 to 14, and the next draw
        // takes one off.
        assertTrue(cnt >= 10 && cnt <= 14);
        main.findViewById(R.id.btn_draw).performClick();
        assertEquals(cnt - 1, grace());
    }

    @Test
    public void nativeAdChainReloadsResultsOnce() throws Exception {
        installed(24 * 6);
        LottoDatabase db = new LottoDatabase(app).open(true);
        ContentValues v = new ContentValues();
        v.put("f_machine_type_string", "x");
        v.put("f_nums1", "1 2 3");
        // Nine saved rows give the results list nine items.
        for (int i = 0; i < 9; i++) db.insert("Save_Nums", v);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_results).performClick();
        // One task at a time: the failed load ends the chain with one more reload.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        RecyclerView rv = null;
        // Runs one main-looper task at a time, at most 500, until the list exists and shows all
        // nine rows.
        for (int i = 0; i < 500 && (rv == null || rv.getAdapter().getItemCount() < 9); i++) {
            looper.runOneTask();
            rv = main.findViewById(R.id.recycler_view);
        }
        // A tenth row is added while the chain is still running, and the reload after the failed
        // ad load must pick it up.
        db.insert("Save_Nums", v);
        for (int i = 0; i < 500 && rv.getAdapter().getItemCount() < 10; i++) {
            Thread.sleep(20);
            looper.runOneTask();
        }
        assertEquals(10, rv.getAdapter().getItemCount());
        // No ad came, and no new chain starts
        db.insert("Save_Nums", v);
        db.close();
        // Fifty more tasks find the count still at 10, so the eleventh row is never loaded.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            looper.runOneTask();
        }
        assertEquals(10, rv.getAdapter().getItemCount());
    }

    @Test
    public void daysSinceInstallAndAppOpenGrace() {
        // An unreadable date gives 0 days and is not cached, so the cache stays at -1.
        PreferenceHelper.writeString(app, "pref_install_date", "not a date");
        assertEquals(0, App.getDaysSinceInstall(app));
        assertEquals(-1, App.cachedDays);
        installed(47);
        // 47 hours rounds down to 1 day.
        assertEquals(1, App.getDaysSinceInstall(app));
        PreferenceHelper.writeString(app, "pref_install_date", "20200101000000");
        // The cached value wins, so a much older stored date still gives 1.
        assertEquals(1, App.getDaysSinceInstall(app));

        // One hour short of five days, loadAd sets the counter to 0; at five days it sets it to at
        // least 10.
        installed(24 * 4 + 23);
        PreferenceHelper.writeInt(app, "pref_ad_grace_cnt", 7);
        new AppOpenManager(app).loadAd();
        assertEquals(0, grace());
        installed(24 * 5);
        new AppOpenManager(app).loadAd();
        assertTrue(grace() >= 10);
    }
}
