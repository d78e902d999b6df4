/*
 * Drives the app's launch path under Robolectric and checks which fragment sits in the container
 * as tab buttons, the settings menu and back presses act on it. The splash screen's started intent
 * launches MainActivity. Tab switches land after a delay, so each step advances the main looper by
 * a set number of milliseconds before checking. A reset before each test clears the static
 * pending-switch flag and the prize labels so neither carries over. The second test feeds
 * start-tab and last-tab preferences and checks the first tab shown.
 */
package dorsalia.kim.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import dorsalia.kim.App;
import dorsalia.kim.AppOpenManager;
import dorsalia.kim.LottoDrawMachine.R;
import dorsalia.kim.PrizeLabels;
import dorsalia.kim.util.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs the splash to completion and launches MainActivity with the intent the splash started,
     * so the main screen gets whatever that intent carries; the 250 ms idle lets the delayed first
     * tab settle.
     */
    static MainActivity launch() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Also pops any activity the splash started for a result from its shadow's record.
        shadowOf(splash).getNextStartedActivityForResult();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle(250);
        return main;
    }

    /**
     * Advances the main looper's clock by ms and runs every task falling due, which is what fires
     * the delayed tab switches here.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Only a key-down is sent, and the activity must act on that alone.
     */
    static void back(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Before
    public void reset() {
        // The flag is static, so a switch left pending by an earlier test would otherwise carry
        // into this one.
        MainActivity.tabSwitchPending = false;
        PrizeLabels.clearLabels();
    }

    @Test
    public void startTabsBackAndMenu() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Startup stores the install date as fourteen digits, and a second onCreate must keep an
        // existing value rather than overwrite it.
        assertTrue(PreferenceHelper.readString(app, "pref_install_date", "").matches("\\d{14}"));
        List<?> callbacks = ReflectionHelpers.getField(app, "mActivityLifecycleCallbacks");
        assertTrue(callbacks.stream().anyMatch(c -> c instanceof AppOpenManager));
        PreferenceHelper.writeString(app, "pref_install_date", "20200101000000");
        ((App) app).onCreate();
        assertEquals("20200101000000", PreferenceHelper.readString(app, "pref_install_date", ""));

        MainActivity main = launch();
        assertEquals("Lotto Draw Machine 1.0", main.getTitle().toString());
        assertTrue(shown(main) instanceof LottoTabFragment);

        main.findViewById(R.id.btn_results).performClick();
        // At 100 ms after a tab click the old fragment is still shown; by 250 ms it has been
        // replaced.
        idle(100);
        assertTrue(shown(main) instanceof LottoTabFragment);
        idle(150);
        assertTrue(shown(main) instanceof SavedNumbersFragment);
        main.findViewById(R.id.btn_my_games).performClick();
        idle(100);
        // Clicking results while the My Games switch is still pending leaves the results tab shown
        // 250 ms after the first click.
        main.findViewById(R.id.btn_results).performClick();
        idle(150);
        assertTrue(shown(main) instanceof SavedNumbersFragment);
        main.findViewById(R.id.btn_my_games).performClick();
        idle(250);

        // The settings menu item starts SettingActivity.
        shadowOf(main).clickMenuItem(R.id.menu_setting);
        assertEquals(SettingActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        LottoTabFragment tab = (LottoTabFragment) shown(main);
        tab.grid.setEditModeEnabled(true);
        tab.grid.startEditMode();
        // With edit mode on, the first back press only leaves it and shows no exit toast.
        back(main);
        assertFalse(tab.grid.isEditMode());
        assertNull(ShadowToast.getTextOfLatestToast());
        back(main);
        assertEquals("Press back again to exit.", ShadowToast.getTextOfLatestToast());
        // A real 1.6 s sleep lets the exit window lapse, so this press counts as a first press
        // again and shows a second toast.
        Thread.sleep(1600);
        back(main);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        idle(1000);
        // This press follows the last toast closely enough to fall within its window, so it
        // finishes the activity.
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void startTabFollowsPreference() {
        // Each case is {pref_start_tab, pref_last_tab, 1 if results should show}: 2 always opens
        // results; 0 follows a last tab equal to the results button id and falls back to the lotto
        // tab for an unknown id such as 12345; 1 and an out-of-range 7 ignore the last tab.
        int[][] cases = {{2, 0, 1}, {0, R.id.btn_results, 1}, {0, 12345, 0}, {1, R.id.btn_results, 0},
                {7, R.id.btn_results, 0}};
        for (int[] c : cases) {
            PreferenceHelper.writeInt(RuntimeEnvironment.getApplication(), "pref_start_tab", c[0]);
            PreferenceHelper.writeInt(RuntimeEnvironment.getApplication(), "pref_last_tab", c[1]);
            // Built without the splash, so only the stored preferences pick the tab.
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            idle(250);
            assertEquals("start tab " + c[0], c[2] == 1 ? SavedNumbersFragment.class : LottoTabFragment.class,
                    shown(main).getClass());
        }
    }
}
