/*
 * Presents a form for changing one saved lottery setup and writes the change back to its database
 * row. onCreate binds the views and fills the spinners through populateSpinners, then calls
 * loadLottery, which reads the row into lotteryInfo and maps its stored values onto spinner
 * positions. The OK button runs saveLottery, which turns the positions back into values, compares
 * them with lotteryInfo, and updates the row only when something differs. lotteryInfo is the
 * snapshot shared by loading and saving, and its rowId selects the row that is updated.
 */
package dorsalia.kim.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import dorsalia.kim.LottoDrawMachine.R;
import dorsalia.kim.PrizeLabels;
import dorsalia.kim.database.LottoDatabase;
import dorsalia.kim.database.SavedLottery;
import dorsalia.kim.util.AndroidUtils;
import dorsalia.kim.util.PreferenceHelper;

/**
 * Edits one saved Lottery_info row, chosen by lotteryId. result becomes BUTTON_POSITIVE only after
 * the row has been written. It stays 0 on cancel and when nothing changed.
 */
@SuppressLint("DefaultLocale")
public class EditLotteryDialog extends Dialog implements View.OnClickListener {


    /**
     * Id of the row to edit. A negative value makes loadLottery return before querying, so the
     * form keeps its initial spinner state.
     */
    private long lotteryId;
    /**
     * Read by the caller after dismissal. LotteryListDialog.onEditDismissed reloads its list only
     * when this is BUTTON_POSITIVE.
     */
    int result = 0;

    /**
     * Holds the values as loaded, so saveLottery can detect an unchanged form and knows which
     * rowId to update. It stays a default SavedLottery when no row matched.
     */
    private SavedLottery lotteryInfo = new SavedLottery();

    private EditText titleEdit;
    private Spinner machineTypeSpinner;
    private CheckBox startNumCheck;
    private Spinner spinner11;
    private Spinner spinner12;
    private CheckBox twoPhasesCheck;
    private Spinner spinner21;
    private Spinner spinner22;

    EditLotteryDialog(Context context, long lotteryId) {
        super(context);
        this.lotteryId = lotteryId;
    }

    /**
     * Static, so the labels are built on first use and shared by every later instance. TreeMap
     * iterates keys in ascending order (0, 1, 2, 3, 999), so the label for key 999 ends up at
     * spinner position 4.
     */
    private static Map<Integer, String> machineTypeNames = null;

    private void populateSpinners() {
        if (machineTypeNames == null) {
            machineTypeNames = new TreeMap<Integer, String>();
            machineTypeNames.put(0, getContext().getString(R.string.string_005));
            machineTypeNames.put(1, getContext().getString(R.string.string_006));
            machineTypeNames.put(2, getContext().getString(R.string.string_007));
            machineTypeNames.put(3, getContext().getString(R.string.string_087));
            machineTypeNames.put(999, getContext().getString(R.string.string_008));
        }

        // The array index becomes the spinner position, in key order.
        final String[] machineTypeLabels = new String[machineTypeNames.size()];
        int i = 0;
        for (Map.Entry<Integer, String> entry : machineTypeNames.entrySet()) {
            machineTypeLabels[i++] = entry.getValue();
        }

        ArrayAdapter<String> machineTypeAdapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item, machineTypeLabels);
        machineTypeAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        machineTypeSpinner.setAdapter(machineTypeAdapter);
        // Initial selection comes from a stored preference, defaulting to 0. loadLottery replaces
        // it unless lotteryId is negative.
        machineTypeSpinner.setSelection(PreferenceHelper.readInt(getContext(), "pref_spinner_machine_type", 0));

        // Position-to-value mapping: the first spinner of each phase shows 1..20 (value = position
        // + 1), and the second shows 4..100 (value = position + 4). For example, position 5 in
        // spinner12 shows "9". loadLottery applies the inverse offsets.
        String[] strings11 = new String[20];
        String[] strings12 = new String[97];
        String[] strings21 = new String[20];
        String[] strings22 = new String[97];

        for (i = 0; i < 20; ++i)
            strings11[i] = String.format("%d",  i + 1);

        for (i = 0; i < 97; ++i) {
            strings12[i] = String.format("%d", i + 4);
        }

        for (i = 0; i < 20; ++i)
            strings21[i] = String.format("%d",  i + 1);

        for (i = 0; i < 97; ++i) {
            strings22[i] = String.format("%d", i + 4);
        }

        ArrayAdapter<String> phase1Adapter1 = new ArrayAdapter<String>(getContext(),
                R.layout.simple_spinner_item, strings11);

        phase1Adapter1.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        spinner11.setAdapter(phase1Adapter1);

        ArrayAdapter<String> phase1Adapter2 = new ArrayAdapter<String>(getContext(),
                R.layout.simple_spinner_item, strings12);
        phase1Adapter2.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        spinner12.setAdapter(phase1Adapter2);

        ArrayAdapter<String> phase2Adapter1 = new ArrayAdapter<String>(getContext(),
                R.layout.simple_spinner_item, strings21);
        phase2Adapter1.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        spinner21.setAdapter(phase2Adapter1);

        ArrayAdapter<String> phase2Adapter2 = new ArrayAdapter<String>(getContext(),
                R.layout.simple_spinner_item, strings22);
        phase2Adapter2.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        spinner22.setAdapter(phase2Adapter2);
    }

    /**
     * Empty titles are rejected with a message and the dialog stays open. Unchanged forms are also
     * rejected and the dialog stays open. Otherwise the row is updated and the dialog closes with
     * result set.
     */
    private void saveLottery() {
        String title = titleEdit.getText().toString();
        if (title.length() < 1) {
            AndroidUtils.showHtmlDialog(getContext(),
                    getContext().getString(R.string.string_018),
                    getContext().getString(R.string.string_076));
            return;
        }

        // The stored machine type is the spinner position, not the map key. machineTypeString is
        // the label text at that position.
        int machineType = machineTypeSpinner.getSelectedItemPosition();
        String machineTypeString = machineTypeSpinner.getSelectedItem().toString();
        // A checked box means numbering starts at 0, stored as 0; otherwise 1 is stored.
        int startNum = 1;
        if (startNumCheck.isChecked()) {
            startNum = 0;
        }

        int iVal11 = LottoTabFragment.readSpinnerValue(spinner11);
        int iVal12 = LottoTabFragment.readSpinnerValue(spinner12);

        // -1 marks an unused second phase. loadLottery treats spinner21 > 0 as the two-phase flag,
        // so -1 reloads with the box unchecked.
        int iVal21 = -1, iVal22 = -1;
        if (twoPhasesCheck.isChecked()) {
            iVal21 = LottoTabFragment.readSpinnerValue(spinner21);
            iVal22 = LottoTabFragment.readSpinnerValue(spinner22);
        }

        // Every compared field matches the loaded snapshot, so nothing is written, a notice is
        // shown, and result stays 0 with the dialog still open.
        if (lotteryInfo.machineType == machineType &&
                lotteryInfo.startNum == startNum &&
                lotteryInfo.spinner11 == iVal11 &&
                lotteryInfo.spinner12 == iVal12 &&
                lotteryInfo.spinner21 == iVal21 &&
                lotteryInfo.spinner22 == iVal22 &&
                lotteryInfo.title.equals(title)) {
            AndroidUtils.showToast(getContext(),
                    getContext().getString(R.string.string_073));
            return;
        }

        LottoDatabase ldb = new LottoDatabase(getContext());
        ldb.open(true);
        ContentValues contentValues = new ContentValues();
        contentValues.put("f_title", title);
        contentValues.put("f_machine_type", machineType);
        contentValues.put("f_machine_type_string", machineTypeString);
        contentValues.put("f_start_num", startNum);
        contentValues.put("f_spinner_11", iVal11);
        contentValues.put("f_spinner_12", iVal12);
        contentValues.put("f_spinner_21", iVal21);
        contentValues.put("f_spinner_22", iVal22);

        // The WHERE clause uses lotteryInfo.rowId, the id read back in loadLottery. Locale.US
        // keeps the digits ASCII regardless of the device locale.
        ldb.update(contentValues, "Lottery_info", String.format(Locale.US, "%s=%d", "_id", lotteryInfo.rowId));
        ldb.close();
        // Set before dismiss so that a dismiss listener already sees BUTTON_POSITIVE.
        result = DialogInterface.BUTTON_POSITIVE;

        dismiss();
    }

    /**
     * Must run after populateSpinners, because the selections below index into those adapters.
     */
    private void loadLottery() {
        if (lotteryId < 0)
            return;

        String selectQuery = String.format(Locale.US,
                "select %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s from %s where %s=%d; ",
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
                "_id",
                lotteryId
        );
        LottoDatabase ldb = new LottoDatabase(getContext());
        ldb.open(false);
        Cursor cursor = ldb.query(selectQuery);
        // Only the first row is used. If none matches, lotteryInfo stays the default object and
        // the views below are set from its values.
        if (cursor.moveToNext()) {
            lotteryInfo = SavedLottery.fromCursor(cursor);
            // The label is recomputed from machineType through PrizeLabels rather than taken from
            // the stored string.
            lotteryInfo.machineTypeString = PrizeLabels.getLabel(getContext(), lotteryInfo.machineType);
        }
        cursor.close();
        ldb.close();

        // Clamps an out-of-range type to the last position. With five labels, a stored 7 becomes
        // position 4.
        int machineType = lotteryInfo.machineType;
        if (machineTypeSpinner.getCount() <= machineType)
            machineType = machineTypeSpinner.getCount() - 1;

        machineTypeSpinner.setSelection(machineType);
        startNumCheck.setChecked(lotteryInfo.startNum == 0);
        // Inverts the offsets from populateSpinners: a stored 6 selects position 5 in spinner11,
        // and a stored 9 selects position 5 in spinner12.
        spinner11.setSelection(lotteryInfo.spinner11 - 1);
        spinner12.setSelection(lotteryInfo.spinner12 - 4);

        // Same enabled and alpha rule as the checkbox listener in onCreate. This state is applied
        // directly here because setChecked only notifies the listener when the checked state
        // actually changes.
        twoPhasesCheck.setChecked(lotteryInfo.spinner21 > 0);
        spinner21.setAlpha((lotteryInfo.spinner21 > 0) ? 1.0f : 0.5f);
        spinner22.setAlpha((lotteryInfo.spinner21 > 0) ? 1.0f : 0.5f);
        spinner21.setEnabled(lotteryInfo.spinner21 > 0);
        spinner22.setEnabled(lotteryInfo.spinner21 > 0);

        spinner21.setSelection(lotteryInfo.spinner21 - 1);
        spinner22.setSelection(lotteryInfo.spinner22 - 4);

        titleEdit.setText(lotteryInfo.title);
    }


    /**
     * OK may leave the dialog open if saveLottery rejects the input. Cancel closes it with result
     * still 0.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_ok:
                saveLottery();
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
        }
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must precede setContentView, because Android only accepts window features before content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_edit_lottery_info);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            // Sets the dialog width to 90% of the screen width.
            lp.width = (int)(AndroidUtils.getScreenWidth(getContext()) * 0.9);
        }

        machineTypeSpinner = findViewById(R.id.spinner_machine_type);
        startNumCheck = findViewById(R.id.chk_start_num_0);
        spinner11 = findViewById(R.id.spinner_11);
        spinner12 = findViewById(R.id.spinner_12);

        twoPhasesCheck = findViewById(R.id.chk_two_phases);
        spinner21 = findViewById(R.id.spinner_21);
        spinner22 = findViewById(R.id.spinner_22);

        // Keeps the second-phase spinners enabled and fully opaque only while the two-phase box is
        // checked; otherwise they are disabled at half alpha.
        twoPhasesCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                spinner21.setEnabled(checked);
                spinner22.setEnabled(checked);
                spinner21.setAlpha(checked ? 1.0f : 0.5f);
                spinner22.setAlpha(checked ? 1.0f : 0.5f);
            }
        });

        populateSpinners();

        // Found before loadLottery, which fills it with the stored title.
        titleEdit = findViewById(R.id.edit_lottery_title);

        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);

        // Runs last, once every view and adapter exists, so the loaded values overwrite the
        // defaults set above.
        loadLottery();
    }
}
