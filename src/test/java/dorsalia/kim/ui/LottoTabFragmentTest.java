/*
 * Drives the lottery tab of MainActivity: the machine-type spinner, the count and maximum
 * spinners, the start-at-0 and two-group boxes, the draw and save buttons, and the saved-lottery
 * grid. It checks what reaches preferences, the intent of the started machine activity, and the
 * Save_Nums and Lottery_info tables. MainActivityTest supplies launch and idle. Each test starts
 * by resetting static state that would otherwise carry over within the process, and ends by
 * restoring the default locale.
 */
package dorsalia.kim.ui;

import static dorsalia.kim.ui.MainActivityTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import dorsalia.kim.App;
import dorsalia.kim.LottoDrawMachine.R;
import dorsalia.kim.PrizeLabels;
import dorsalia.kim.database.LottoDatabase;
import dorsalia.kim.database.SavedLottery;
import dorsalia.kim.dynamicgrid.DynamicGridView;
import dorsalia.kim.util.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class LottoTabFragmentTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final Locale locale = Locale.getDefault();
    private MainActivity main;

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Before
    public void reset() {
        // Static fields live for the whole test process, so each is put back before every test: no
        // pending tab switch, no held labels, and cachedDays at -1.
        MainActivity.tabSwitchPending = false;
        PrizeLabels.clearLabels();
        ReflectionHelpers.setStaticField(App.class, "cachedDays", -1);
    }

    private Spinner sp(int id) {
        return main.findViewById(id);
    }

    private String val(int id) {
        // Spinner items compare as text, such as "7".
        return sp(id).getSelectedItem().toString();
    }

    private void pick(int id, int position) {
        // The selection listener runs through the looper, so idle(50) lets it apply and store the
        // choice.
        sp(id).setSelection(position);
        idle(50);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        idle(50);
    }

    /**
     * Presses draw and takes the next started-for-result intent from Robolectric's queue, so each
     * call sees only the latest draw.
     */
    private Intent drawn() {
        click(R.id.btn_draw);
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    private String alertText() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Joins the columns of a row with '|' and ends each row with ';', so two rows "a","b" and
     * "c","d" read "a|b;c|d;". A NULL column appears as "null".
     */
    private String query(String sql) {
        LottoDatabase db = new LottoDatabase(app).open(false);
        Cursor c = db.query(sql);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                sb.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "|" : ";");
            }
        }
        c.close();
        db.close();
        return sb.toString();
    }

    private SavedLottery row(int position) {
        // Rows come from the grid's adapter, so their order is the grid's order.
        return (SavedLottery) ((DynamicGridView) main.findViewById(R.id.grid)).getAdapter().getItem(position);
    }

    @Test
    public void setUpIsStoredAndRestored() {
        main = MainActivityTest.launch();
        Spinner type = sp(R.id.spinner_machine_type);
        String[] labels = PrizeLabels.getAllLabels(app);
        // The type spinner lists the labels in the same order as PrizeLabels, ending with
        // "Random".
        assertEquals(labels.length, type.getCount());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], type.getItemAtPosition(i));
        }
        assertEquals("Random", labels[labels.length - 1]);
        // The second-group spinners start disabled and half transparent until the two-group box is
        // checked.
        assertFalse(sp(R.id.spinner_21).isEnabled());
        assertEquals(0.5f, sp(R.id.spinner_22).getAlpha(), 0);
        click(R.id.chk_two_phases);
        assertTrue(sp(R.id.spinner_21).isEnabled() && sp(R.id.spinner_22).isEnabled());
        assertEquals(1f, sp(R.id.spinner_22).getAlpha(), 0);
        click(R.id.chk_start_num_0);
        pick(R.id.spinner_machine_type, 2);
        pick(R.id.spinner_11, 6);
        pick(R.id.spinner_12, 40);
        pick(R.id.spinner_21, 1);
        pick(R.id.spinner_22, 10);

        // A second launch must restore every choice made on the first.
        main = MainActivityTest.launch();
        assertEquals(2, sp(R.id.spinner_machine_type).getSelectedItemPosition());
        assertTrue(((CheckBox) main.findViewById(R.id.chk_start_num_0)).isChecked());
        assertTrue(((CheckBox) main.findViewById(R.id.chk_two_phases)).isChecked());
        // Values are offset from positions: count lists start at 1 and maximum lists at 4, so
        // positions 6, 40, 1 and 10 show 7, 44, 2 and 14.
        assertEquals("7 44 2 14", val(R.id.spinner_11) + " " + val(R.id.spinner_12) + " "
                + val(R.id.spinner_21) + " " + val(R.id.spinner_22));
        assertTrue(sp(R.id.spinner_21).isEnabled());
        click(R.id.chk_two_phases);
        // Unchecking two groups disables both second-group spinners again and fades them back to
        // 0.5.
        assertFalse(sp(R.id.spinner_21).isEnabled() || sp(R.id.spinner_22).isEnabled());
        assertEquals(0.5f, sp(R.id.spinner_21).getAlpha(), 0);
    }

    @Test
    public void drawSavesReturnedNumbers() {
        main = MainActivityTest.launch();
        Intent intent = drawn();
        assertEquals(LottoMachineActivity.class.getName(), intent.getComponent().getClassName());
        // The default type 0 starts LottoMachineActivity with start 1, count 6, maximum 49 and no
        // second group (-1).
        assertEquals(0, intent.getIntExtra("strLottoMachineType", -1));
        Bundle info = intent.getBundleExtra("drawing_info");
        assertEquals("1 6 49 -1 -1", info.getInt("start_num") + " " + info.getInt("spinner_11") + " "
                + info.getInt("spinner_12") + " " + info.getInt("spinner_21") + " " + info.getInt("spinner_22"));
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("data", "1,2,3,4,5,6"));
        // A RESULT_OK with data is saved, and the grace count reads 0 afterwards.
        assertEquals("Numbers saved.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, PreferenceHelper.readInt(app, "pref_ad_grace_cnt", -1));

        pick(R.id.spinner_machine_type, 3);
        click(R.id.chk_start_num_0);
        click(R.id.chk_two_phases);
        intent = drawn();
        // Type 3 is the one that starts LottoMachineJavaActivity.
        assertEquals(LottoMachineJavaActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra("strLottoMachineType", -1));
        info = intent.getBundleExtra("drawing_info");
        assertEquals("0 1 10", info.getInt("start_num") + " " + info.getInt("spinner_21") + " " + info.getInt("spinner_22"));
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("data", "1,2,3:4"));
        // The single-group draw stores NULL in f_nums2; the two-group data "1,2,3:4" is split at
        // the colon into f_nums1 and f_nums2.
        assertEquals("0|UFO Machine|1|6|49|-1|-1|1,2,3,4,5,6|null;3|Ball Machine|0|6|49|1|10|1,2,3|4;",
                query("select f_machine_type, f_machine_type_string, f_start_num, f_spinner_11, f_spinner_12,"
                        + " f_spinner_21, f_spinner_22, f_nums1, f_nums2 from Save_Nums order by _id"));
    }

    @Test
    public void saveAddsLotteryToGrid() {
        main = MainActivityTest.launch();
        int before = ((DynamicGridView) main.findViewById(R.id.grid)).getAdapter().getCount();
        click(R.id.btn_save);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_ok).performClick();
        // An empty title raises an alert, and the save dialog stays open.
        assertEquals("Please enter a title.", alertText());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.edit_lottery_title)).setText("Mine");
        dialog.findViewById(R.id.btn_ok).performClick();
        idle(50);
        assertFalse(dialog.isShowing());
        // The new row takes the tab's current settings, and the grid grows by one.
        assertEquals("Mine|0|1|6|49|-1|-1;", query("select f_title, f_machine_type, f_start_num, f_spinner_11,"
                + " f_spinner_12, f_spinner_21, f_spinner_22 from Lottery_info where f_title = 'Mine'"));
        assertEquals(before + 1, ((DynamicGridView) main.findViewById(R.id.grid)).getAdapter().getCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gridTapDrawsAndLongPressEditsOrDeletes() {
        // Native graphics mode supplies real text widths for the fit check on the edit dialog's
        // spinners. The inserted row has an order of -5, so it sorts ahead of the defaults.
        LottoDatabase db = new LottoDatabase(app).open(true);
        ContentValues v = new ContentValues();
        v.put("f_title", "Pick");
        v.put("f_machine_type", 1);
        v.put("f_machine_type_string", "x");
        v.put("f_start_num", 0);
        v.put("f_spinner_11", 5);
        v.put("f_spinner_12", 40);
        v.put("f_spinner_21", 2);
        v.put("f_spinner_22", 12);
        v.put("f_order", -5);
        db.insert("Lottery_info", v);
        db.close();
        main = MainActivityTest.launch();
        DynamicGridView grid = main.findViewById(R.id.grid);
        assertEquals("Pick", row(0).title);
        // Tapping a row loads its settings into the tab and starts a draw with them.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        idle(50);
        assertEquals(1, sp(R.id.spinner_machine_type).getSelectedItemPosition());
        assertTrue(((CheckBox) main.findViewById(R.id.chk_start_num_0)).isChecked());
        assertTrue(((CheckBox) main.findViewById(R.id.chk_two_phases)).isChecked());
        assertEquals("5 40 2 12", val(R.id.spinner_11) + " " + val(R.id.spinner_12) + " "
                + val(R.id.spinner_21) + " " + val(R.id.spinner_22));
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(1, intent.getIntExtra("strLottoMachineType", -1));
        assertEquals(12, intent.getBundleExtra("drawing_info").getInt("spinner_22"));

        SavedLottery second = row(1);
        longPress(grid, 1, 0);
        Dialog edit = ShadowDialog.getLatestDialog();
        EditText title = edit.findViewById(R.id.edit_lottery_title);
        assertEquals(second.title, title.getText().toString());
        // The edit dialog opens with the row's own title and maximum.
        assertEquals(second.spinner12 + "", ((Spinner) edit.findViewById(R.id.spinner_12)).getSelectedItem());
        idle(0);
        // Each count and max value has room to show on the default screen
        for (int id : new int[]{R.id.spinner_11, R.id.spinner_12, R.id.spinner_21, R.id.spinner_22}) {
            TextView shown = (TextView) ((Spinner) edit.findViewById(id)).getSelectedView();
            // The width left after the padding on both sides must be at least the measured width
            // of the shown text.
            assertTrue(shown.getText() + " hidden", shown.getWidth() - shown.getTotalPaddingLeft()
                    - shown.getTotalPaddingRight() >= shown.getPaint().measureText(shown.getText().toString()));
        }
        edit.findViewById(R.id.btn_ok).performClick();
        // Pressing OK without a change only shows a toast.
        assertEquals("Nothing has changed.", ShadowToast.getTextOfLatestToast());
        title.setText("");
        edit.findViewById(R.id.btn_ok).performClick();
        assertEquals("Please enter a title.", alertText());
        assertTrue(edit.isShowing());
        title.setText("Renamed");
        edit.findViewById(R.id.btn_ok).performClick();
        idle(50);
        assertFalse(edit.isShowing());
        // The rename reaches both the row's record and the grid.
        assertEquals("Renamed;", query("select f_title from Lottery_info where _id = " + second.rowId));
        assertEquals("Renamed", row(1).title);

        // Menu item 1 is Delete; the removed "Pick" row is gone, and "Renamed" moves up to
        // position 0.
        longPress(grid, 0, 1);
        assertEquals("", query("select f_title from Lottery_info where f_title = 'Pick'"));
        assertEquals("Renamed", row(0).title);
    }

    @Test
    public void editAndDeleteWithPersianDigitsOrNoRow() {
        main = MainActivityTest.launch();
        // The locale is switched after launch, so the edit and delete below run with Persian
        // settings and must still reach the table.
        Locale.setDefault(new Locale("fa"));
        DynamicGridView grid = main.findViewById(R.id.grid);
        long id = row(0).rowId;
        longPress(grid, 0, 0);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.edit_lottery_title)).setText("Renamed");
        edit.findViewById(R.id.btn_ok).performClick();
        assertEquals("Renamed;", query("select f_title from Lottery_info where _id = " + id));
        longPress(grid, 0, 1);
        assertEquals("", query("select f_title from Lottery_info where _id = " + id));

        // A dialog for no row saves without failing
        EditLotteryDialog none = new EditLotteryDialog(main, -1);
        // A dialog given row id -1 must still save and close instead of failing.
        none.show();
        ((EditText) none.findViewById(R.id.edit_lottery_title)).setText("New");
        none.findViewById(R.id.btn_ok).performClick();
        assertFalse(none.isShowing());

        // Equal rows still get ids of their own
        LottoTabFragment.LottoGridAdapter a = new LottoTabFragment.LottoGridAdapter(app,
                List.of(new String("a"), new String("a")), 2);
        // The two rows are distinct String objects that are equal, and they must still get
        // different ids, neither of them -1.
        assertNotEquals(-1, a.getItemId(1));
        assertNotEquals(a.getItemId(0), a.getItemId(1));
        String one = "a";
        // Here both rows are one and the same object, and the second row's id must still not be
        // -1.
        assertNotEquals(-1, new LottoTabFragment.LottoGridAdapter(app, List.of(one, one), 2).getItemId(1));
    }

    /**
     * Calls the grid's long-click listener directly, checks that the popup's item is "Edit" (0) or
     * "Delete" (1), and triggers that item.
     */
    private void longPress(DynamicGridView grid, int position, int item) {
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position,
                grid.getItemIdAtPosition(position));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(item == 0 ? "Edit" : "Delete", popup.getMenu().getItem(item).getTitle());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(item));
        idle(50);
    }

    @Test
    public void countMustBeBelowMaximum() {
        main = MainActivityTest.launch();
        // Positions 9 and 6 give a count of 10 and a maximum of 10, so both draw and save refuse
        // with "10 / 10".
        pick(R.id.spinner_11, 9);
        pick(R.id.spinner_12, 6);
        for (int button : new int[] {R.id.btn_draw, R.id.btn_save}) {
            click(button);
            assertTrue(alertText(), alertText().startsWith("The count must") && alertText().endsWith("10 / 10"));
        }
        pick(R.id.spinner_11, 8);
        click(R.id.chk_two_phases);
        // In the second group, positions 4 and 1 give 5 and 5, which triggers the second-group
        // message.
        pick(R.id.spinner_21, 4);
        pick(R.id.spinner_22, 1);
        for (int button : new int[] {R.id.btn_draw, R.id.btn_save}) {
            click(button);
            assertTrue(alertText(), alertText().startsWith("In the second group") && alertText().endsWith("5 / 5"));
        }
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        // Every refused press showed only an alert and started no activity.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        pick(R.id.spinner_22, 2);
        // Position 2 gives a maximum of 6, above the count of 5, so the draw goes ahead.
        assertEquals(6, drawn().getBundleExtra("drawing_info").getInt("spinner_22"));
    }

    @Test
    public void interstitialGraceCount() {
        main = MainActivityTest.launch();
        PreferenceHelper.writeInt(app, "pref_ad_grace_cnt", 7);
        // Before any install date is written, a draw sets the grace count to 0 whatever it held.
        drawn();
        assertEquals(0, PreferenceHelper.readInt(app, "pref_ad_grace_cnt", -1));
        // The install date is written as yyyyMMddHHmmss for a moment 10 days earlier, 10 * 24 *
        // 3600 * 1000 ms before now.
        PreferenceHelper.writeString(app, "pref_install_date", new SimpleDateFormat("yyyyMMddHHmmss")
                .format(new Date(System.currentTimeMillis() - 10L * 24 * 3600 * 1000)));
        drawn();
        int count = PreferenceHelper.readInt(app, "pref_ad_grace_cnt", -1);
        // With a 10-day-old install, a draw sets the count somewhere from 10 to 14.
        assertTrue("" + count, count >= 10 && count <= 14);
        PreferenceHelper.writeInt(app, "pref_ad_grace_cnt", 12);
        drawn();
        // From a count of 12, a draw lowers it by one.
        assertEquals(11, PreferenceHelper.readInt(app, "pref_ad_grace_cnt", -1));
    }

    @Test
    public void randomBecomesConcreteMachine() {
        main = MainActivityTest.launch();
        // The last type position is "Random".
        int last = PrizeLabels.getLabelCount(app) - 1;
        pick(R.id.spinner_machine_type, last);
        Intent intent = null;
        int type = -1;
        // Over 30 draws, each intent carries a concrete type below the last position, and type 3
        // always goes to the Java machine.
        for (int i = 0; i < 30; i++) {
            intent = drawn();
            type = intent.getIntExtra("strLottoMachineType", -1);
            assertTrue("" + type, type >= 0 && type < last);
            assertEquals((type == 3 ? LottoMachineJavaActivity.class : LottoMachineActivity.class).getName(),
                    intent.getComponent().getClassName());
        }
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("data", "1,2,3"));
        // The saved row records the concrete type that was drawn and its label, not "Random".
        assertEquals(type + "|" + PrizeLabels.getLabel(app, type) + ";",
                query("select f_machine_type, f_machine_type_string from Save_Nums"));
    }
}
