/*
 * Drives the lottery list dialog opened from MainActivity under Robolectric. It selects rows by
 * tapping, deletes after a confirm alert, drags rows in rearrange mode and adds templates. Each
 * check reads both the grid's adapter and the Lottery_info table. The main looper is paused, so
 * the helpers call idle to run posted and delayed work before asserting. query opens its own
 * connection for every read, so it sees what the dialog has already written.
 */
package dorsalia.kim.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dorsalia.kim.IndeterminateCheckBox.IndeterminateCheckBox;
import dorsalia.kim.LottoDrawMachine.R;
import dorsalia.kim.database.LottoDatabase;
import dorsalia.kim.database.SavedLottery;
import dorsalia.kim.dynamicgrid.DynamicGridView;

@RunWith(RobolectricTestRunner.class)
public class LotteryListDialogTest {
    /**
     * Taken when the test object is built, before any test switches to Persian, so restoreLocale
     * can put the default back.
     */
    final Locale locale = Locale.getDefault();
    MainActivity main;

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * Advances the paused main looper by ms of simulated time and runs everything due by then; 0
     * runs only what is already due.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Builds and resumes MainActivity and gives its startup work 300 ms before pressing the edit
     * button; the list dialog is the latest dialog Robolectric recorded.
     */
    LotteryListDialog openList() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(300);
        main.findViewById(R.id.btn_edit_lottery_info).performClick();
        idle(0);
        return (LotteryListDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the first column of every row as text, so numeric columns come back as strings such
     * as "1".
     */
    List<String> query(String sql) {
        LottoDatabase db = new LottoDatabase(main).open(false);
        Cursor c = db.query(sql);
        List<String> out = new ArrayList<>();
        while (c.moveToNext()) out.add(c.getString(0));
        c.close();
        db.close();
        return out;
    }

    /**
     * Reads titles from the adapter rather than from child views, so rows that are scrolled out of
     * view are included.
     */
    static List<String> titles(GridView g) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < g.getAdapter().getCount(); i++) out.add(((SavedLottery) g.getAdapter().getItem(i)).title);
        return out;
    }

    /**
     * Child views exist only for visible rows, so the adapter position is shifted by the first
     * visible position to find the view to click.
     */
    static void tap(GridView g, int i) {
        g.performItemClick(g.getChildAt(i - g.getFirstVisiblePosition()), i, 0);
        idle(0);
    }

    // The rows' delete buttons share the footer button's id.
    static void del(Dialog d) {
        ((View) d.findViewById(R.id.btn_rearrange).getParent()).findViewById(R.id.btn_delete).performClick();
    }

    /**
     * Message text of the most recent AlertDialog, which here is the delete or add confirmation.
     */
    static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Cell bounds are relative to the grid, which is the view that receives the event, so the
     * coordinates land on the cell's centre.
     */
    static void touch(View g, int action, View cell) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f, 0);
        g.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void listDialogSelectsDeletesRearrangesAndAdds() {
        LotteryListDialog d = openList();
        DynamicGridView g = d.findViewById(R.id.grid);
        // The default data opens the list with nine lotteries.
        assertEquals(9, g.getAdapter().getCount());
        tap(g, 1);
        tap(g, 2);
        // The second visible row, position 1, must now show its box as checked.
        assertTrue(((CheckBox) g.getChildAt(1).findViewById(R.id.chk)).isChecked());
        List<String> t = titles(g);
        del(d);
        // With two rows selected, the confirmation counts them instead of naming one.
        assertEquals("Delete the 2 selected lotteries?", message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        // Index 2 is removed before index 1, so the second removal still refers to the original
        // position.
        t.remove(2);
        t.remove(1);
        assertEquals(t, titles(g));
        // The table must have lost the same two rows as the grid.
        assertEquals(t.size(), query("select _id from Lottery_info").size());

        // A row's own edit button opens EditLotteryDialog on top of the list.
        g.getChildAt(0).findViewById(R.id.btn_edit).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        assertTrue(edit instanceof EditLotteryDialog);
        edit.dismiss();

        d.findViewById(R.id.btn_rearrange).performClick();
        // Entering rearrange mode is given 100 ms of looper time before the mode is checked.
        idle(100);
        assertTrue(g.isEditMode());
        idle(0);
        // The cells must have been laid out with a size; otherwise the touches at their centres
        // would all land at the grid's corner.
        assertTrue(g.getChildAt(1).getWidth() > 0);
        touch(g, MotionEvent.ACTION_DOWN, g.getChildAt(0));
        touch(g, MotionEvent.ACTION_MOVE, g.getChildAt(1));
        touch(g, MotionEvent.ACTION_UP, g.getChildAt(1));
        // Dragging the first row onto the second swaps them, so the expected list moves title 0 to
        // index 1.
        t.add(1, t.remove(0));
        assertEquals(t, titles(g));
        d.dismiss(); // leaves rearrange mode first, which writes the order
        // The first dismiss only leaves rearrange mode, so the dialog must still be showing.
        assertTrue(d.isShowing());
        assertFalse(g.isEditMode());
        assertEquals(t, query("select f_title from Lottery_info order by f_order"));
        // After two of nine rows were deleted, the order column is rewritten as the seven values 1
        // to 7.
        assertEquals(List.of("1", "2", "3", "4", "5", "6", "7"), query("select f_order from Lottery_info order by f_order"));
        // A written order marks the dialog's result as BUTTON_POSITIVE.
        assertEquals(DialogInterface.BUTTON_POSITIVE, d.result);

        d.findViewById(R.id.btn_add_template).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof TemplateAddDialog);
    }

    @Test
    public void orderIsRewrittenOnlyAfterAMove() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LottoDatabase db = new LottoDatabase(main).open(true);
        // Gives every row an order of 100 - _id, which reverses the rows and is not a 1..n run, so
        // any rewrite would show.
        db.execSql("update Lottery_info set f_order = 100 - _id");
        db.close();
        // Built directly after the update, so its grid loads the reversed order.
        LotteryListDialog d = new LotteryListDialog(main);
        d.show();
        DynamicGridView g = d.findViewById(R.id.grid);
        assertEquals(query("select f_title from Lottery_info order by _id desc"), titles(g));
        d.findViewById(R.id.btn_rearrange).performClick();
        idle(100);
        d.findViewById(R.id.btn_rearrange).performClick();
        assertFalse(g.isEditMode());
        // Entering and leaving rearrange mode without a move leaves the result at 0.
        assertEquals(0, d.result);
        // The f_order values must still be 100 - _id for every row, which means nothing was
        // rewritten.
        assertEquals(query("select 100 - _id from Lottery_info"), query("select f_order from Lottery_info"));
    }

    @Test
    public void deleteAndRearrangeWithPersianDigits() {
        LotteryListDialog d = openList();
        // The locale is switched after the dialog is open, so everything the dialog formats from
        // here on uses Persian settings; the delete and the new order must still reach the table.
        Locale.setDefault(new Locale("fa"));
        DynamicGridView g = d.findViewById(R.id.grid);
        tap(g, 0);
        del(d);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        // Nine default rows less the one deleted.
        assertEquals(8, query("select _id from Lottery_info").size());
        List<String> t = titles(g);
        d.findViewById(R.id.btn_rearrange).performClick();
        idle(100);
        touch(g, MotionEvent.ACTION_DOWN, g.getChildAt(0));
        touch(g, MotionEvent.ACTION_MOVE, g.getChildAt(1));
        touch(g, MotionEvent.ACTION_UP, g.getChildAt(1));
        // The second press leaves rearrange mode, and leaving is the step that writes the new
        // order.
        d.findViewById(R.id.btn_rearrange).performClick();
        t.add(1, t.remove(0));
        assertEquals(t, query("select f_title from Lottery_info order by f_order"));
    }

    @Test
    public void deleteMessages() {
        LotteryListDialog d = openList();
        GridView g = d.findViewById(R.id.grid);
        // With nothing checked, the delete press shows a notice instead of a confirmation.
        del(d);
        assertEquals("Nothing is selected.", message());
        tap(g, 0);
        del(d);
        // A single selection is named by its title in the question.
        assertEquals("Delete " + titles(g).get(0) + "?", message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        // Choosing the negative button keeps all nine rows.
        assertEquals(9, query("select _id from Lottery_info").size());
    }

    /**
     * Opens the template dialog from the list dialog's add button and returns it as the latest
     * dialog.
     */
    TemplateAddDialog openTemplates(LotteryListDialog d) {
        d.findViewById(R.id.btn_add_template).performClick();
        idle(0);
        return (TemplateAddDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void templatesAreAddedWithTheirGroups() {
        LotteryListDialog d = openList();
        TemplateAddDialog t = openTemplates(d);
        GridView g = t.findViewById(R.id.grid);
        IndeterminateCheckBox all = t.findViewById(R.id.chk);
        // The template dialog lists nine templates.
        assertEquals(9, g.getAdapter().getCount());
        t.findViewById(R.id.btn_add).performClick();
        assertEquals("Nothing is selected.", message());
        tap(g, 0);
        // One of nine rows checked leaves the all box in its mixed state, read as null.
        assertNull(all.getState());
        // Clicking the all box from the mixed state checks every row.
        all.performClick();
        idle(0);
        assertTrue(((CheckBox) g.getChildAt(1).findViewById(R.id.chk)).isChecked());
        t.findViewById(R.id.btn_add).performClick();
        idle(0);
        assertEquals("9 lotteries added.", ShadowToast.getTextOfLatestToast());
        assertFalse(t.isShowing());
        // The nine templates are added to the nine rows already there, giving 18 in the list
        // dialog's grid.
        assertEquals(18, ((GridView) d.findViewById(R.id.grid)).getAdapter().getCount());
        // Each added title now appears twice, and both copies carry the same count and maximum
        // values.
        assertEquals(List.of("5 69 1 26", "5 69 1 26"), query("select f_spinner_11||' '||f_spinner_12||' '||f_spinner_21||' '||f_spinner_22 from Lottery_info where f_title='Powerball'"));
        assertEquals(List.of("6 45 -1 -1", "6 45 -1 -1"), query("select f_spinner_11||' '||f_spinner_12||' '||f_spinner_21||' '||f_spinner_22 from Lottery_info where f_title='Lotto 6/45'"));

        // A row held at the list's bottom edge scrolls it and reaches the last place
        DynamicGridView list = d.findViewById(R.id.grid);
        List<String> order = titles(list);
        d.findViewById(R.id.btn_rearrange).performClick();
        idle(100);
        // The 18 rows no longer all fit, so the grid has to scroll to reach the last place.
        assertTrue(list.getChildCount() < 18);
        touch(list, MotionEvent.ACTION_DOWN, list.getChildAt(0));
        long now = SystemClock.uptimeMillis();
        View right = list.getChildAt(1);
        // The move holds the dragged row in the second cell's column, a third of a row height
        // above the grid's bottom edge.
        MotionEvent hold = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, right.getLeft() + right.getWidth() / 2f,
                list.getHeight() - right.getHeight() / 3f, 0);
        list.dispatchTouchEvent(hold);
        // Three seconds of held looper time let the edge scrolling run down to the end of the
        // list.
        idle(3000);
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, hold.getX(), hold.getY(), 0));
        // The row that was first now ends up last.
        order.add(order.remove(0));
        assertEquals(order, titles(list));
        // The first dismiss leaves rearrange mode and writes the order; the second closes the
        // dialog.
        d.dismiss();
        d.dismiss();
        idle(100);
        assertEquals(order, query("select f_title from Lottery_info order by f_order"));
        // Every one of the 18 rows is renumbered, so the highest order is 18.
        assertEquals("18", query("select max(f_order) from Lottery_info").get(0));
        // The main screen's grid reloads and shows the same order.
        assertEquals(order, titles(main.findViewById(R.id.grid)));
    }

    @Test
    public void allBoxFollowsTheRows() {
        TemplateAddDialog t = openTemplates(openList());
        GridView g = t.findViewById(R.id.grid);
        IndeterminateCheckBox all = t.findViewById(R.id.chk);
        tap(g, 0);
        assertNull(all.getState());
        tap(g, 0);
        assertEquals(false, all.getState());
        // Row 0 was unchecked by the second tap, so tapping all nine checks every row.
        for (int i = 0; i < 9; i++) tap(g, i);
        assertEquals(true, all.getState());
        tap(g, 3);
        assertNull(all.getState());
        // From the mixed state a click checks everything, and the next click clears everything.
        all.performClick();
        assertEquals(true, all.getState());
        all.performClick();
        assertEquals(false, all.getState());
        t.findViewById(R.id.btn_add).performClick();
        // After the all box has cleared every row, adding reports that nothing is selected.
        assertEquals("Nothing is selected.", message());
    }
}
