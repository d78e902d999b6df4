/*
 * Opens SettingActivity and exercises SettingFragment's preferences by clicking them and running
 * the main looper. Each test then checks what the click left behind: stored start-tab values and
 * summaries, intents for rating, sharing and Drive backup, alert dialogs, and the database after a
 * data reset. The start-tab dialog is read by position in its view tree, so a change to that
 * layout breaks chooseStartTab first. Start-tab values 0, 1 and 2 read as Last Used Tab, My Games
 * and Results in the summaries.
 */
package dorsalia.kim.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import dorsalia.kim.GoogleDrive.GoogleDriveActivity;
import dorsalia.kim.LottoDrawMachine.R;
import dorsalia.kim.database.LottoDatabase;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
    SettingActivity act;
    SettingFragment frag;

    void open() {
        act = Robolectric.buildActivity(SettingActivity.class).setup().get();
        frag = (SettingFragment) act.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    void click(String key) {
        frag.findPreference(key).performClick();
        // The idle runs whatever the click handler posted, such as showing a dialog, before
        // callers look for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Picks row (or none when -1) in the start tab dialog, then OK or Cancel.
    void chooseStartTab(int row, boolean ok) {
        click("pref_start_tab");
        Dialog d = ShadowDialog.getLatestDialog();
        // The content view holds one group whose children are, in order, the title, the choice
        // list and the button bar with Cancel first and OK second.
        ViewGroup root = (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Start Tab", ((TextView) root.getChildAt(0)).getText().toString());
        ListView list = (ListView) root.getChildAt(1);
        // -1 leaves the dialog's current choice untouched.
        if (row >= 0) list.performItemClick(null, row, 0);
        ((ViewGroup) root.getChildAt(2)).getChildAt(ok ? 1 : 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String alertTitle() {
        // Reads whichever alert was shown last, so callers must check it before another alert
        // appears.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    int count(LottoDatabase db, String table) {
        // count(*) always yields exactly one row, which moveToNext steps onto.
        Cursor c = db.query("select count(*) from " + table);
        c.moveToNext();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void settingsActions() {
        open();
        ShadowActivity sa = shadowOf(act);
        chooseStartTab(2, true);
        // getInt's default of 1 would be returned if row 2's choice had not been stored.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(act).getInt("pref_start_tab", 1));
        assertEquals("Tab shown at start: Results", frag.findPreference("pref_start_tab").getSummary().toString());

        click("pref_rate_this_app");
        Intent rate = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + act.getPackageName(), rate.getDataString());
        click("pref_share_this_app");
        Intent share = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(act.getPackageName()));

        click("pref_googledrive_backup_restore");
        // Drive backup is started for a result; the result fed back below asks the fragment to
        // show an alert with the given title and message.
        Intent drive = sa.getNextStartedActivityForResult().intent;
        assertEquals(GoogleDriveActivity.class.getName(), drive.getComponent().getClassName());
        sa.receiveResult(drive, Activity.RESULT_OK, new Intent()
                .putExtra("action", "alert").putExtra("alert_title", "Backup").putExtra("alert_msg", "Done"));
        // The alert appears only after a delay, so the previous latest alert is recorded first and
        // must be replaced once 200 ms have run.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Backup", alertTitle());
        assertEquals("Done", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        LottoDatabase db = new LottoDatabase(act).open(true);
        // One lottery row is removed and a saved row added so the reset has something to undo in
        // both tables.
        db.execSql("delete from Lottery_info where f_title = 'Powerball'");
        db.execSql("insert into Save_Nums (f_machine_type_string, f_nums1) values ('x', '1,2,3')");
        click("pref_data_initialize");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count(db, "Save_Nums"));
        // After the reset, saved numbers are empty and Lottery_info is back to nine rows despite
        // the deleted one.
        assertEquals(9, count(db, "Lottery_info"));
        assertEquals("All data has been reset.", ShadowToast.getTextOfLatestToast());
        db.close();
    }

    @Test
    public void startTabIsStoredOnlyOnOkWhenChanged() {
        open();
        // Cancel stores nothing even after a row is picked.
        chooseStartTab(0, false);
        // OK on row 1, the value already shown when nothing is stored, leaves the key absent, so
        // only a changed choice is written.
        chooseStartTab(1, true);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(act).contains("pref_start_tab"));
        assertEquals("Tab shown at start: My Games", frag.findPreference("pref_start_tab").getSummary().toString());
        // 0 differs from the shown value, so OK stores it and the summary follows.
        chooseStartTab(0, true);
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(act).getInt("pref_start_tab", 1));
        assertEquals("Tab shown at start: Last Used Tab", frag.findPreference("pref_start_tab").getSummary().toString());
    }

    @Test
    public void driveBackupOfflineShowsANotice() {
        open();
        ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the Drive entry shows a No Network alert instead of starting the
        // Drive activity.
        shadowOf(cm).setActiveNetworkInfo(null);
        click("pref_googledrive_backup_restore");
        assertEquals("No Network", alertTitle());
        assertNull(shadowOf(act).getNextStartedActivityForResult());
    }
}
