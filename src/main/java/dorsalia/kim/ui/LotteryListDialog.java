/*
 * Shows saved lottery setups in a two-column DynamicGridView backed by items, a list that
 * reloadItems rebuilds from the database after every change. Tapping a cell toggles its selection.
 * The per-cell delete button and the toolbar delete button both go through confirmDelete. The edit
 * button opens EditLotteryDialog, and its dismissal triggers a reload when it saved. The rearrange
 * button toggles the grid's drag mode: drags reorder items in memory, and leaving the mode writes
 * each row's position to f_order. Dismissing while rearranging first leaves that mode instead of
 * closing.
 */
package dorsalia.kim.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dorsalia.kim.LottoDrawMachine.R;
import dorsalia.kim.PrizeLabels;
import dorsalia.kim.database.LottoDatabase;
import dorsalia.kim.database.SavedLottery;
import dorsalia.kim.dynamicgrid.DynamicGridView;
import dorsalia.kim.dynamicgrid.DynamicListAdapter;
import dorsalia.kim.util.AndroidUtils;

/**
 * Lists every saved row in a two-column grid, where rows can be selected, deleted, edited,
 * reordered or added from a template. result becomes BUTTON_POSITIVE once any database change is
 * made, so the caller knows to refresh.
 */
@SuppressLint("DefaultLocale")
public class LotteryListDialog extends Dialog implements View.OnClickListener {


    /**
     * Toggled by toggleRearrange, which relabels rearrangeButton and hides the delete and template
     * buttons while rearranging.
     */
    private TextView rearrangeButton;
    private View deleteButton;
    private View addTemplateButton;

    /**
     * Adds an in-memory selection flag that is never stored. Every reload creates new objects, so
     * selections reset to false.
     */
    static
    class SelectableLotteryInfo extends SavedLottery {
        boolean selected;

        SelectableLotteryInfo() {
            super();
            selected = false;
        }
    }

    /**
     * Read by the caller after dismissal to decide whether to refresh.
     */
    int result = 0;

    /**
     * Shared backing list: it is handed to the adapter, reordered by the drag listener, and
     * cleared and refilled in place by reloadItems.
     */
    private ArrayList<SelectableLotteryInfo> items = new ArrayList<>();
    private LotteryGridAdapter gridAdapter;
    private DynamicGridView gridView;

    /**
     * Set by the drag listener and cleared on entering rearrange mode. f_order is written on
     * leaving the mode only when this is true.
     */
    private boolean rearranged = false;


    static class LotteryGridAdapter extends DynamicListAdapter {
        /**
         * Reassigned on each getView call. The holder that belongs to each cell is kept in that
         * cell's view tag.
         */
        ViewHolder holder;
        boolean editMode = false;
        /**
         * A weak reference, so the adapter does not keep the dialog reachable. Clicks do nothing
         * once the dialog has been collected.
         */
        final WeakReference<LotteryListDialog> dialogRef;
        Context context;

        static class ViewHolder {
            TextView nameText;
            TextView machineTypeText;
            TextView contentText;
            CheckBox checkBox;
            View deleteButton;
            View editButton;
        }

        LotteryGridAdapter(LotteryListDialog dialog, List<?> items, int columnCount) {
            super(items, columnCount);
            dialogRef = new WeakReference<LotteryListDialog>(dialog);
            context = dialog.getContext();
        }

        /**
         * Any exception thrown by confirmDelete is caught and dropped, so a cell click never
         * propagates an error.
         */
        private void onDeleteClicked(final SelectableLotteryInfo info, View v) {
            final LotteryListDialog dialog = dialogRef.get();
            if (dialog == null) return;
            try {
                dialog.confirmDelete(new LotteryListDialog.SelectableLotteryInfo[]{info});
            }
            catch (Exception e) {
                return;
            }
        }

        private void onEditClicked(final SelectableLotteryInfo info, View v) {
            final LotteryListDialog dialog = dialogRef.get();
            if (dialog == null) return;
            try {
                dialog.openEditDialog(info);
            }
            catch (Exception e) {
                return;
            }
        }

        /**
         * Recycles convertView through its tagged ViewHolder and builds the summary text. Example:
         * spinner11=6, spinner12=45, spinner21=1, spinner22=20 and startNum=0 give "6 / 45 & 1 /
         * 20 (from 0)".
         */
        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.dialog_tab1_edit_item, parent, false);
                holder = new ViewHolder();
                holder.nameText = convertView.findViewById(R.id.txt_name);
                holder.machineTypeText = convertView.findViewById(R.id.txt_machine_type);
                holder.contentText = convertView.findViewById(R.id.txt_content);
                holder.checkBox = convertView.findViewById(R.id.chk);
                holder.deleteButton = convertView.findViewById(R.id.btn_delete);
                holder.editButton = convertView.findViewById(R.id.btn_edit);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final SelectableLotteryInfo item = (SelectableLotteryInfo) getItem(i);

            holder.nameText.setText(item.title);
            holder.machineTypeText.setText(item.machineTypeString);
            String content = String.format(
                    "%d / %d",
                    item.spinner11,
                    item.spinner12
            );

            // The second phase is shown only when spinner21 > 0, which excludes the -1 that
            // EditLotteryDialog stores for a single phase.
            if (item.spinner21 > 0) {
                content += String.format(
                        " & %d / %d",
                        item.spinner21,
                        item.spinner22
                );
            }

            if (item.startNum == 0) {
                content += " (from 0)";
            }
            holder.contentText.setText(content);

            // In rearrange mode the checkbox and buttons are hidden, leaving cells only draggable.
            if (editMode) {
                holder.checkBox.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.GONE);
                holder.editButton.setVisibility(View.GONE);
            }
            else {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(item.selected);
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.editButton.setVisibility(View.VISIBLE);
                // Listeners are rebound on every bind because a recycled cell may previously have
                // shown a different item.
                holder.deleteButton.setOnClickListener(v -> onDeleteClicked(item, v));
                holder.editButton.setOnClickListener(v -> onEditClicked(item, v));
            }

            return convertView;
        }

        /**
         * Only stores the flag; it affects cells bound afterwards in getView.
         */
        void setEditMode(boolean editMode) {
            this.editMode = editMode;
        }
    }

    /**
     * Runs one DELETE per row id while the database is opened once. It then marks result and
     * reloads, so the removed rows disappear and selections reset.
     */
    private void deleteItems(LotteryListDialog.SelectableLotteryInfo[] items) {
        LottoDatabase ldb  = new LottoDatabase(getContext());
        ldb.open(true);
        for (SelectableLotteryInfo info : items) {
            String query = String.format(Locale.US,
                    "delete from %s where %s=%d;",
                    "Lottery_info", "_id", info.rowId
            );
            ldb.execSql(query);
        }
        ldb.close();
        result = DialogInterface.BUTTON_POSITIVE;
        reloadItems();
    }

    LotteryListDialog(Context context) {
        super(context);
    }

    /**
     * Reloads only when the edit dialog reports that it wrote the row, leaving the grid untouched
     * on cancel or no change.
     */
    private void onEditDismissed(final EditLotteryDialog dialog, DialogInterface dialogInterface) {
        if (dialog.result != DialogInterface.BUTTON_POSITIVE) return;
        result = DialogInterface.BUTTON_POSITIVE;
        reloadItems();
    }

    /**
     * Invoked from toggleRearrange after a short delay.
     */
    private void enterEditMode() {
        gridView.setEditModeEnabled(true);
        gridView.startEditMode();
    }

    /**
     * Ignored during rearrange mode. Otherwise, position indexes items directly, and the list is
     * resubmitted so the checkbox redraws.
     */
    private void onGridItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (gridView.isEditMode()) {
            return;
        }
        items.get(position).selected = !items.get(position).selected;
        gridAdapter.setItems(items);
    }

    /**
     * The dismiss listener is attached after show, which still works because dismissal only
     * happens later on user action.
     */
    private void openTemplateDialog() {
        TemplateAddDialog dialog = new TemplateAddDialog(getContext());
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // An insertState of BUTTON_POSITIVE means a row was added.
                if (dialog.insertState != DialogInterface.BUTTON_POSITIVE) return;
                result = DialogInterface.BUTTON_POSITIVE;
                reloadItems();
            }
        });
    }

    /**
     * Copies the list into the array form that confirmDelete and deleteItems take.
     */
    private void deleteSelected(ArrayList<SelectableLotteryInfo> selectedItems) {
        SelectableLotteryInfo[] items = new SelectableLotteryInfo[selectedItems.size()];
        for(int i = 0; i < selectedItems.size(); ++i) {
            items[i] = selectedItems.get(i);
        }
        confirmDelete(items);
    }

    /**
     * Builds the singular message, naming the title, when exactly one row is chosen; otherwise the
     * message shows the count. deleteItems runs only if createHtmlDialog invokes callback.
     */
    private void confirmDelete(final SelectableLotteryInfo[] selectedItems) {
        Runnable callback = () -> deleteItems(selectedItems);

        String message = (1 == selectedItems.length) ?
                AndroidUtils.getFormattedString(
                        getContext(),
                        R.string.string_021,
                        selectedItems[0].title
                ) :
                AndroidUtils.getFormattedString(
                        getContext(),
                        R.string.string_022,
                        selectedItems.length
                );

        AndroidUtils.createHtmlDialog(
                getContext(),
                getContext().getString(R.string.string_079),
                message,
                getContext().getString(R.string.string_015),
                getContext().getString(R.string.string_023),
                callback,
                null);
    }

    /**
     * Passes the row id so EditLotteryDialog loads that row. The dismiss listener reports its
     * outcome to onEditDismissed.
     */
    private void openEditDialog(SelectableLotteryInfo info) {
        final EditLotteryDialog dialog = new EditLotteryDialog(getContext(), info.rowId);
        dialog.show();

        dialog.setOnDismissListener(dialogInterface -> onEditDismissed(dialog, dialogInterface));
    }

    private void toggleRearrange() {
        if (gridView.isEditMode()) {
            // Only writes when a drag actually happened. Entering and leaving the mode without a
            // drag changes neither the database nor result.
            if (rearranged) {
                // persist the new order as 1-based positions
                LottoDatabase ldb = new LottoDatabase(getContext());
                ldb.open(true);
                // Example: dragging the third cell to the front gives it f_order 1 and the former
                // first and second cells 2 and 3. reloadItems, which sorts by f_order, reproduces
                // that order.
                for (int i = 0; i < items.size(); ++i) {
                    SavedLottery info = items.get(i);
                    String query = String.format(Locale.US,
                            "update %s set %s=%d where %s=%d",
                            "Lottery_info", "f_order", (i + 1),
                            "_id", info.rowId
                    );
                    ldb.execSql(query);
                }
                ldb.close();
                result = DialogInterface.BUTTON_POSITIVE;
            }

            // Restores normal mode: 10 dp spacing, cell controls, and the toolbar buttons.
            gridAdapter.setEditMode(false);
            gridView.setHorizontalSpacing(AndroidUtils.dpToPx(getContext(), 10.0));
            gridView.setEditModeEnabled(false);
            gridView.stopEditMode();
            rearrangeButton.setText(getContext().getString(R.string.string_014));
            deleteButton.setVisibility(View.VISIBLE);
            addTemplateButton.setVisibility(View.VISIBLE);
        } else {
            // Enters rearrange mode. It resets the drag flag, hides the cell controls, and widens
            // the spacing to 40 dp. The grid's own edit mode starts 100 ms later through a Handler
            // on the current thread's looper.
            rearranged = false;
            gridAdapter.setEditMode(true);
            gridView.setHorizontalSpacing(AndroidUtils.dpToPx(getContext(), 40.0));
            new Handler().postDelayed(() -> enterEditMode(), 100);
            rearrangeButton.setText(getContext().getString(R.string.string_017));
            deleteButton.setVisibility(View.GONE);
            addTemplateButton.setVisibility((View.GONE));
        }
    }

    /**
     * Rebuilds items from every row, sorted by f_order ascending and then f_save_dt descending, so
     * rows with equal order show the most recently saved first.
     */
    private void reloadItems() {
        items.clear();
        LottoDatabase ldb = new LottoDatabase(getContext());
        ldb.open(false);

        String selectQuery = String.format(
                "select %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s from %s order by %s, %s desc; ",
                "_id",
                "f_title",
                "f_machine_type",
                "f_machine_type_string",
                "f_start_num",
                "f_spinner_11",
                "f_spinner_12",
                "f_spinner_21",
                "f_spinner_22",
                "f_order",
                "f_save_dt",
                "Lottery_info",
                "f_order",
                "f_save_dt"

        );

        Cursor cursor = ldb.query(selectQuery);
        while (cursor.moveToNext()) {
            SelectableLotteryInfo info = new SelectableLotteryInfo();
            info.rowId = AndroidUtils.readLongColumn(cursor, "_id");
            info.title = AndroidUtils.readStringColumn(cursor, "f_title");
            info.machineType = AndroidUtils.readIntColumn(cursor, "f_machine_type");
            // The label is recomputed from machineType rather than read from
            // f_machine_type_string.
            info.machineTypeString = PrizeLabels.getLabel(getContext(), info.machineType);
            info.startNum = AndroidUtils.readIntColumn(cursor, "f_start_num");
            info.spinner11 = AndroidUtils.readIntColumn(cursor, "f_spinner_11");
            info.spinner12 = AndroidUtils.readIntColumn(cursor, "f_spinner_12");
            info.spinner21 = AndroidUtils.readIntColumn(cursor, "f_spinner_21");
            info.spinner22 = AndroidUtils.readIntColumn(cursor, "f_spinner_22");
            AndroidUtils.readStringColumn(cursor, "f_save_dt");
            AndroidUtils.readIntColumn(cursor, "f_order");
            items.add(info);
        }
        cursor.close();
        ldb.close();
        // Fresh objects mean every selected flag restarts as false.
        gridAdapter.setItems(items);
    }

    /**
     * While rearranging, closing is turned into a rearrange click, which leaves the mode and
     * persists any new order. A second dismiss then actually closes the dialog.
     */
    @Override
    public void dismiss() {
        if (gridView.isEditMode()) {
            rearrangeButton.performClick();
        } else {
            super.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_go_back:
                dismiss();
                break;
            case R.id.btn_rearrange:
                toggleRearrange();
                break;
            case R.id.btn_delete:
                // Gathers the selected cells. An empty selection only shows a message and deletes
                // nothing.
                ArrayList<SelectableLotteryInfo> selectedItems = new ArrayList<>();
                for(SelectableLotteryInfo info : items) {
                    if (info.selected) {
                        selectedItems.add(info);
                    }
                }
                if (selectedItems.size() == 0) {
                    AndroidUtils.showHtmlDialog(
                            getContext(),
                            getContext().getString(R.string.string_079),
                            getContext().getString(R.string.string_019)
                    );
                } else {
                    deleteSelected(selectedItems);
                }
                break;
            case R.id.btn_add_template:
                openTemplateDialog();
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_tab1_edit);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            // Sizes the dialog to 95% of the screen width.
            lp.width = (int)(AndroidUtils.getScreenWidth(getContext()) * 0.95);
        }

        findViewById(R.id.btn_go_back).setOnClickListener(this);

        rearrangeButton = findViewById(R.id.btn_rearrange);
        deleteButton = findViewById(R.id.btn_delete);
        addTemplateButton = findViewById(R.id.btn_add_template);

        rearrangeButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        addTemplateButton.setOnClickListener(this);

        // The adapter gets the same items list and two columns, and must exist before reloadItems
        // calls setItems on it.
        gridAdapter = new LotteryGridAdapter(this, items, 2);
        gridView = findViewById(R.id.grid);
        gridView.setAdapter(gridAdapter);

        gridView.setOnDragListener(new DynamicGridView.OnDragListener() {
            @Override
            public void onDragPositionsChanged(int oldPosition, int newPosition) {
                // This moves the dragged item from oldPosition to newPosition in the backing list.
                // It marks the order as changed so leaving rearrange mode persists it.
                SelectableLotteryInfo moved = items.get(oldPosition);
                items.remove(moved);
                items.add(newPosition, moved);
                rearranged = true;
            }

            @Override
            public void onDragStarted(int position) {

            }
        });
        gridView.setOnItemClickListener(
                (adapterView, view, position, id) -> onGridItemClick(adapterView, view, position, id));
        // Loads the rows last, after the adapter and listeners are in place.
        reloadItems();
    }
}
