/*
 * Seeds the Save_Nums table, opens MainActivity on the results tab and drives
 * SavedNumbersFragment's list through a forced RecyclerView layout, row taps and the dialogs those
 * taps open. Each row tap opens a menu whose buttons copy, share or delete the entry. The admin
 * test closes menus on rows 0 and 1 to build up a tap count and moves the device minute through
 * the default time zone. It then taps row 2 and answers the password prompt that may appear. Time
 * zone and locale are process-wide, so they are captured when the test object is made and put back
 * after each test.
 */
package dorsalia.kim.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import dorsalia.kim.LottoDrawMachine.R;
import dorsalia.kim.database.LottoDatabase;
import dorsalia.kim.util.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class SavedNumbersFragmentTest {
    final TimeZone zone = TimeZone.getDefault();
    final Locale locale = Locale.getDefault();
    MainActivity act;

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    // Saved rows (n1, n2, f_start_num, f_spinner_21, f_save_dt), then the results tab opened.
    void open(String[]... rows) {
        // Rows go straight into the table with the spinner columns fixed at 6, 45 and 10, so the
        // info line each row shows is predictable.
        LottoDatabase db = new LottoDatabase(org.robolectric.RuntimeEnvironment.getApplication()).open(true);
        for (String[] r : rows) {
            ContentValues v = new ContentValues();
            v.put("f_machine_type", 1);
            v.put("f_machine_type_string", "x");
            v.put("f_start_num", r[2]);
            v.put("f_spinner_11", 6);
            v.put("f_spinner_12", 45);
            v.put("f_spinner_21", r[3]);
            v.put("f_spinner_22", 10);
            v.put("f_nums1", r[0]);
            v.put("f_nums2", r[1]);
            v.put("f_save_dt", r[4]);
            db.insert("Save_Nums", v);
        }
        db.close();
        // The 300 ms idle outlasts the delayed tab switch, so the results fragment is in place
        // before any row is read.
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        act.findViewById(R.id.btn_results).performClick();
        idle(Duration.ofMillis(300));
    }

    void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    View row(int pos) {
        RecyclerView rv = act.findViewById(R.id.recycler_view);
        // Forcing a measure and layout makes the list bind its rows so they can be found by
        // position; at 4000 px tall every seeded row fits, and findViewByPosition returns null
        // past the last row, which the delete checks rely on.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 4000);
        return rv.getLayoutManager().findViewByPosition(pos);
    }

    String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    // Taps a row and picks an action in its menu (0: just close it).
    void menu(int pos, int action) {
        row(pos).performClick();
        // Action 0 closes the menu without a choice, which still counts as a tap on that row.
        if (action == 0) ShadowDialog.getLatestDialog().dismiss();
        else ShadowDialog.getLatestDialog().findViewById(action).performClick();
        // A zero-length idle runs only tasks already due, such as the list refresh after a delete.
        idle(Duration.ZERO);
    }

    @Test
    public void resultsListAndMenu() {
        // Rows are listed newest first, so the March row is position 0 and the January row
        // position 2.
        open(new String[]{"3 14 15 26 35 41", "9", "0", "1", "2024-03-01 09:00:00"},
                new String[]{"1 2 3", "", "1", "-1", "2024-01-01 10:00:00"},
                new String[]{"5 6 7", "", "1", "-1", "2024-02-01 10:00:00"});
        View r = row(0);
        assertEquals(act.getString(R.string.string_006), text(r, R.id.txt_machine_type));
        // Only a row with f_spinner_21 set gets the second range and its start number; -1 leaves
        // just 6 / 45.
        assertEquals("6 / 45 & 1 / 10 (from 0)", text(r, R.id.txt_lottery_info));
        assertEquals("2024-03-01 09:00:00", text(r, R.id.txt_date));
        Spanned nums = (Spanned) ((TextView) r.findViewById(R.id.txt_nums)).getText();
        assertEquals("3 14 15 26 35 41 9", nums.toString());
        // Offset 17 is the 9: the main numbers take sixteen characters and a space follows, and
        // the last span there must paint it red.
        ForegroundColorSpan[] red = nums.getSpans(17, 18, ForegroundColorSpan.class);
        assertEquals(Color.RED, red[red.length - 1].getForegroundColor());
        assertEquals("6 / 45", text(row(2), R.id.txt_lottery_info));
        assertEquals("2024-01-01 10:00:00", text(row(2), R.id.txt_date));
        assertEquals(View.GONE, act.findViewById(R.id.txt_no_data).getVisibility());

        menu(0, R.id.btn_clipboard);
        ClipboardManager cm = act.getSystemService(ClipboardManager.class);
        // The copy joins the two number groups with " - " rather than the space used in the list.
        assertEquals("3 14 15 26 35 41 - 9", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(act.getString(R.string.string_071), ShadowToast.getTextOfLatestToast());

        menu(0, R.id.btn_write_msg);
        // Sharing wraps an ACTION_SEND carrying the same joined text in a chooser.
        Intent chooser = shadowOf(act).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("3 14 15 26 35 41 - 9"));

        menu(0, 0);
        menu(0, R.id.btn_delete);
        // Deleting position 0 removes the March row, so February moves up and position 2 is empty.
        assertEquals("2024-02-01 10:00:00", text(row(0), R.id.txt_date));
        assertNull(row(2));
        menu(0, R.id.btn_delete);
        menu(0, R.id.btn_delete);
        assertNull(row(0));
        // With no rows left, the empty-list notice shows.
        assertEquals(View.VISIBLE, act.findViewById(R.id.txt_no_data).getVisibility());
    }

    @Test
    public void deleteWithPersianDigits() {
        open(new String[]{"1 2 3", "", "1", "-1", "2024-01-01 10:00:00"});
        // Under a Persian default locale, Java's locale-sensitive number formatting yields Persian
        // digits, yet deleting must still remove the row.
        Locale.setDefault(new Locale("fa"));
        menu(0, R.id.btn_delete);
        assertNull(row(0));
    }

    // The device clock's minute, set through the default time zone, 30 s before it turns.
    void minute(int m) {
        // now is the milliseconds into the current hour, and the offset puts local time at minute
        // m plus 30 s; adding 3600000 before the modulo keeps it non-negative. With now = 600000
        // and m = 30 the offset is (1800000 + 30000 − 600000 + 3600000) % 3600000 = 1230000, so
        // the local clock reads 30:30. The 30 s margin keeps the minute from turning mid-check.
        long now = System.currentTimeMillis() % 3600000;
        TimeZone.setDefault(new SimpleTimeZone((int) ((m * 60000L + 30000 - now + 3600000) % 3600000), "T"));
    }

    void build(int n) {
        // Row 0 is tapped once per ten and row 1 once per unit, so build(32) is three taps on row
        // 0 and two on row 1.
        for (int i = 0; i < n / 10; i++) menu(0, 0);
        for (int i = 0; i < n % 10; i++) menu(1, 0);
    }

    AlertDialog prompt(int m) {
        minute(m);
        row(2).performClick();
        idle(Duration.ZERO);
        AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
        // A tap on row 2 is what may raise the prompt; the latest alert counts only while showing,
        // so a dismissed one reads as no prompt.
        return a != null && a.isShowing() ? a : null;
    }

    void answer(AlertDialog a, String password) {
        ((EditText) shadowOf(a).getView()).setText(password);
        a.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(Duration.ZERO);
    }

    @Test
    public void adminMode() {
        String[] r = {"1", "2", "1", "-1", "2024-01-01 10:00:00"};
        open(r, r, r, r);
        // A count ending in 0 never opens the prompt, even at that minute.
        build(30);
        assertNull(prompt(30));
        menu(1, 0);
        menu(3, 0);
        build(32);
        // Thirty-two taps at minute 32 open the prompt, and a wrong password leaves admin mode
        // off.
        answer(prompt(32), "wrong");
        assertFalse(PreferenceHelper.readBoolean(act, "pref_admin_mode", false));
        // Another minute: no prompt, and the count is kept.
        build(45);
        assertNull(prompt(46));
        build(1);
        // One more tap brings the kept count to 46, matching the minute, and this password turns
        // admin mode on.
        answer(prompt(46), "ADMIN_PASSWORD");
        assertTrue(PreferenceHelper.readBoolean(act, "pref_admin_mode", false));
        // The device's part: its ANDROID_ID, which the admin branch hashes into a test id.
        Settings.Secure.putString(act.getContentResolver(), Settings.Secure.ANDROID_ID, "4f2a9c01d3b7e865");
        // Rebuilding MainActivity with admin mode stored runs the admin branch at startup against
        // that ANDROID_ID.
        Robolectric.buildActivity(MainActivity.class).setup();
    }
}
