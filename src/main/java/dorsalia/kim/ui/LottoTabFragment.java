/*
 * Runs the first tab of the app: the user picks a machine type and one or two number ranges, then
 * either draws numbers through a separate machine activity or saves the ranges as a named preset
 * in the Lottery_info table. Spinner positions and checkbox states are written to preferences on
 * every change and restored in onCreateView. The preset grid is reread from the database on each
 * onResume and after any dialog or delete that changes it. Draws go through startLottoMachine,
 * which checks the ranges, keeps them in fields, resolves a random machine, counts down an ad
 * grace counter and launches the machine activity with request code 1. onActivityResult then shows
 * any loaded interstitial and writes the returned numbers, together with those kept fields, into
 * Save_Nums.
 */
package dorsalia.kim.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import dorsalia.kim.App;
import dorsalia.kim.LottoDrawMachine.R;
import dorsalia.kim.PrizeLabels;
import dorsalia.kim.database.LottoDatabase;
import dorsalia.kim.database.SavedLottery;
import dorsalia.kim.dynamicgrid.DynamicGridView;
import dorsalia.kim.dynamicgrid.DynamicListAdapter;
import dorsalia.kim.util.AndroidUtils;
import dorsalia.kim.util.PreferenceHelper;

//  TAB1 [ Lotto Machine ]
@SuppressLint("DefaultLocale")
public class LottoTabFragment extends Fragment implements
        View.OnClickListener,
        AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener {

    //  local variables
    DynamicGridView grid;
    /**
     * Context kept from onAttach; getHostContext falls back to it whenever getActivity returns
     * null.
     */
    Context context;
    private LottoGridAdapter gridAdapter;
    private Spinner spinnerMachineType;
    private CheckBox startNumCheck;
    private Spinner spinner11;
    private Spinner spinner12;
    private CheckBox twoPhasesCheck;
    private Spinner spinner21;
    private Spinner spinner22;
    private View drawButton;
    /**
     * Settings of the last draw started by startLottoMachine, kept so onActivityResult can store
     * them with the numbers the machine activity returns; machineType already holds the resolved
     * machine, never 999.
     */
    private int machineType, startNum, spinner11Value, spinner12Value, spinner21Value, spinner22Value;
    /**
     * Filled asynchronously by the load callback in startLottoMachine and cleared after it is
     * shown once in onActivityResult; while it is non-null, no new load is started.
     */
    private InterstitialAd interstitialAd;
    /**
     * The same list instance is handed to the grid adapter in onCreateView, so reloadLottoInfo
     * refills it in place rather than replacing it.
     */
    private final ArrayList<SavedLottery> items = new ArrayList<>();


    /**
     * Turns the selected spinner text back into its number, for example "45" into 45, passing 0 as
     * the fallback to AndroidUtils.parseIntOr.
     */
    static int readSpinnerValue(Spinner spinner)
    {
        return AndroidUtils.parseIntOr(spinner.getSelectedItem().toString(), 0);
    }

    //  populating item spinners.
    private void populateSpinners()
    {
        // Machine labels come from PrizeLabels, and the saved preference is a list position, not a
        // machine id.
        String[] machineTypes = PrizeLabels.getAllLabels(getHostContext());
        FragmentActivity hostActivity = getHostContext();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(hostActivity, android.R.layout.simple_spinner_item,
                machineTypes);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        spinnerMachineType.setAdapter(adapter);
        spinnerMachineType.setOnItemSelectedListener(this);

        int selectedValue = PreferenceHelper.readInt(getHostContext(), "pref_spinner_machine_type", 0);
        spinnerMachineType.setSelection(selectedValue);

        {
            // The first spinner of each group lists 1 to 20 and the second lists 4 to 100, so a
            // value v sits at position v - 1 or v - 4; onGridItemClick relies on these offsets.
            String[] values1to20 = new String[20];
            for (int i = 0; i < 20; i++) {
                values1to20[i] = String.format("%d", i + 1);
            }


            String[] values4to100 = new String[97];
            for (int i = 0; i < 97; i++) {
                values4to100[i] = String.format("%d", i + 4);
            }

            String[] values1to20Group2 = new String[20];
            for (int i = 0; i < 20; i++) {
                values1to20Group2[i] = String.format("%d", i + 1);
            }


            String[] values4to100Group2 = new String[97];
            for (int i = 0; i < 97; i++) {
                values4to100Group2[i] = String.format("%d", i + 4);
            }

            // Preferences keep spinner positions, not values: the default position 5 shows 6, and
            // the default 45 on spinner12 shows 49.
            adapter = new ArrayAdapter<>(hostActivity, android.R.layout.simple_spinner_item, values1to20);
            adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
            spinner11.setAdapter(adapter);
            selectedValue = PreferenceHelper.readInt(getHostContext(), "pref_spinner_11", 5);
            spinner11.setSelection(selectedValue, false);
            spinner11.setOnItemSelectedListener(this);

            adapter = new ArrayAdapter<>(hostActivity, android.R.layout.simple_spinner_item, values4to100);
            adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
            spinner12.setAdapter(adapter);
            selectedValue = PreferenceHelper.readInt(getHostContext(), "pref_spinner_12", 45);
            spinner12.setSelection(selectedValue, false);
            spinner12.setOnItemSelectedListener(this);

            adapter = new ArrayAdapter<>(hostActivity, android.R.layout.simple_spinner_item, values1to20Group2);
            adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
            spinner21.setAdapter(adapter);
            // Default position 0 shows 1 and the spinner22 default position 6 shows 10; both
            // spinners stay disabled unless the two-phase box is checked.
            selectedValue = PreferenceHelper.readInt(getHostContext(), "pref_spinner_21", 0);
            spinner21.setSelection(selectedValue, false);
            spinner21.setOnItemSelectedListener(this);

            adapter = new ArrayAdapter<>(hostActivity, android.R.layout.simple_spinner_item, values4to100Group2);
            adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
            spinner22.setAdapter(adapter);
            selectedValue = PreferenceHelper.readInt(getHostContext(), "pref_spinner_22", 6);
            spinner22.setSelection(selectedValue, false);
            spinner22.setOnItemSelectedListener(this);
        }
    }


    private void onEditNumbersDismissed(EditLotteryDialog dialog, DialogInterface dlgInterface)
    {
        //  exit if 'ok' button not clicked.
        if (dialog.result != DialogInterface.BUTTON_POSITIVE)
            return;

        //  reload lotto info.
        reloadLottoInfo();
    }


    /**
     * Tells the menu items apart by comparing their titles with the two localized strings; if both
     * strings were equal, the edit branch would always win.
     */
    private boolean onRowMenuItemClick(int index, String str_edit, String str_del, MenuItem item)
    {
        SavedLottery savedInfo = items.get(index);
        String title = item.getTitle().toString();
        if (str_edit.equals(title)) {     //  edit.
            // Edits the row by its database id; the grid is refreshed once the dialog closes with
            // the OK button.
            EditLotteryDialog dialog = new EditLotteryDialog(getHostContext(), savedInfo.rowId);
            dialog.show();

            //  on dialog dismiss event.
            dialog.setOnDismissListener(dlgInterface -> onEditNumbersDismissed(dialog, dlgInterface));
        }
        else if (str_del.equals(title)) { //  delete.
            // Locale.US keeps the id in ASCII digits whatever the device locale, so the SQL stays
            // valid.
            String szSql = String.format(Locale.US, "delete from %s where %s=%d;",
                    "Lottery_info",
                    "_id",
                    savedInfo.rowId);
            LottoDatabase db = new LottoDatabase(getHostContext());
            db.open(true);
            db.execSql(szSql);
            db.close();

            //  reload lotto info.
            reloadLottoInfo();
        }

        return true;
    }

    /**
     * Receives the settings captured when Save was pressed, not when the dialog closed, so later
     * spinner changes do not affect the stored preset.
     */
    private void onSaveNumbersDismissed(AddLotteryDialog dialog, int machine_type, String machineTypeStr,
                                        int start_num, int spinner_11, int spinner_12,
                                        int spinner_21, int spinner_22,
                                        DialogInterface dlgInterface)
    {
        //  exit if 'ok' button not clicked.
        if (dialog.resultCode != DialogInterface.BUTTON_POSITIVE)
            return;

        //  save numbers.
        LottoDatabase db = new LottoDatabase(getHostContext());
        db.open(true);
        ContentValues values = new ContentValues();
        // Only the title comes from the dialog; the numeric columns are the validated values from
        // saveNumbers, with -1 in both group 2 columns when two phases were off.
        values.put("f_title", dialog.lotteryTitle);
        values.put("f_machine_type", machine_type);
        values.put("f_machine_type_string", machineTypeStr);
        values.put("f_start_num", start_num);
        values.put("f_spinner_11", spinner_11);
        values.put("f_spinner_12", spinner_12);
        values.put("f_spinner_21", spinner_21);
        values.put("f_spinner_22", spinner_22);
        db.insert("Lottery_info", values);
        db.close();

        //  reload lotto info.
        reloadLottoInfo();
    }

    /**
     * Returning true consumes the long press, so the item click handler does not also start a
     * draw.
     */
    private boolean onGridItemLongClick(AdapterView parent, final View view,
                                        final int position, long id)
    {
        //  ignore on tab-switching.
        if (MainActivity.tabSwitchPending)
            return true;

        String str_edit = getString(R.string.string_092);
        String str_del = getString(R.string.string_015);

        // The popup is built from plain string titles, which is why onRowMenuItemClick matches on
        // titles rather than item ids.
        PopupMenu popup = new PopupMenu(getHostContext(), view);
        Menu menu = popup.getMenu();
        menu.add(str_edit);
        menu.add(str_del);
        popup.show();
        popup.setOnMenuItemClickListener(item ->
                onRowMenuItemClick(position, str_edit, str_del, item));

        return true;
    }

    /**
     * Loads a saved preset back into the controls and then draws with its stored values, not with
     * values read back from the spinners.
     */
    private void onGridItemClick(AdapterView parent, final View view,
                                 final int position, long id)
    {
        //  ignore on tab-switching.
        if (MainActivity.tabSwitchPending)
            return;

        //  read original setting.
        SavedLottery info = items.get(position);
        int machine_type = info.machineType;
        int start_num = info.startNum;
        int spinner_11 = info.spinner11;
        int spinner_12 = info.spinner12;
        int spinner_21 = info.spinner21;
        int spinner_22 = info.spinner22;

        //  new setting.
        if (machine_type == 999 || !PrizeLabels.hasLabel(getHostContext(), machine_type))
            machine_type = PrizeLabels.getLabelCount(getHostContext()) - 1;
        spinnerMachineType.setSelection(machine_type, false);
        // Stored start number 0 means counting from zero; changing the checkbox here also runs
        // onCheckedChanged, which saves the preference and toggles the group 2 spinners.
        this.startNumCheck.setChecked(start_num == 0);
        // Converts stored values back into positions, for example 6 to position 5 on spinner11 and
        // 45 to position 41 on spinner12.
        spinner11.setSelection(spinner_11 - 1, false);
        spinner12.setSelection(spinner_12 - 4, false);
        this.twoPhasesCheck.setChecked(spinner_21 > 0);
        // When the preset has no second group, spinner21 and spinner22 keep their current
        // positions and are only disabled through the checkbox.
        if (spinner_21 > 0) {
            spinner21.setSelection(spinner_21 - 1, false);
            spinner22.setSelection(spinner_22 - 4, false);
        }

        //  draw numbers.
        startLottoMachine(machine_type, start_num, spinner_11, spinner_12, spinner_21, spinner_22);
    }


    /**
     * Reached when the list dialog opened from the edit button closes; only an OK result reloads
     * the grid.
     */
    private void onEditLottoInfoDismissed(LotteryListDialog dialog, DialogInterface dlgInterface)
    {
        //  exit if 'ok' button not clicked.
        if (dialog.result != DialogInterface.BUTTON_POSITIVE)
            return;

        //  reload lotto info.
        reloadLottoInfo();
    }


    private void drawNumbers()
    {
        // The spinner position doubles as the machine type; a position PrizeLabels does not
        // recognize becomes 999, the random-machine marker that startLottoMachine resolves.
        int machine_type = spinnerMachineType.getSelectedItemPosition();
        if (!PrizeLabels.hasLabel(getHostContext(), machine_type)) // 999 for random machine choice..
            machine_type = 999;
        // Checked means numbers start at 0, so 0 is stored; unchecked stores 1.
        int start_num = this.startNumCheck.isChecked() ? 0 : 1;

        //  numbers group 1.
        int spinner_11 = readSpinnerValue(spinner11);
        int spinner_12 = readSpinnerValue(spinner12);

        //  numbers group 2.
        int spinner_21 = -1, spinner_22 = -1;
        if (twoPhasesCheck.isChecked()) {
            spinner_21 = readSpinnerValue(spinner21);
            spinner_22 = readSpinnerValue(spinner22);
        }

        //  draw numbers.
        startLottoMachine(machine_type, start_num, spinner_11, spinner_12, spinner_21, spinner_22);
    }


    /**
     * Checks the ranges and opens the name dialog; the row is only inserted in
     * onSaveNumbersDismissed after OK.
     */
    private void saveNumbers()
    {
        int machine_type = spinnerMachineType.getSelectedItemPosition();
        if (!PrizeLabels.hasLabel(getHostContext(), machine_type)) // 999 for random machine choice..
            machine_type = 999;
        // The displayed label is stored as text next to the numeric type, though reloadLottoInfo
        // replaces it with a fresh label when reading.
        String machineTypeStr = spinnerMachineType.getSelectedItem().toString();
        int start_num = startNumCheck.isChecked() ? 0 : 1;

        //  numbers group 1.
        int spinner_11 = readSpinnerValue(spinner11);
        int spinner_12 = readSpinnerValue(spinner12);

        //  numbers group 2.
        int spinner_21 = -1, spinner_22 = -1;
        if (twoPhasesCheck.isChecked()) {
            spinner_21 = readSpinnerValue(spinner21);
            spinner_22 = readSpinnerValue(spinner22);
        }


        String msg;

        //  wrong number?
        if (spinner_11 >= spinner_12) {
            msg = getString(R.string.string_093);
            msg += String.format("\n<font color='red'>%d</font> / <font color='red'>%d</font>",
                    spinner_11, spinner_12);
            AndroidUtils.showHtmlDialog(getHostContext(),
                    getString(R.string.string_094), msg);
            return;
        }

        //  wrong number?
        if (spinner_21 > 0 && spinner_21 >= spinner_22) {
            msg = getString(R.string.string_069);
            msg += String.format("\n<font color='red'>%d</font> / <font color='red'>%d</font>",
                    spinner_21, spinner_22);
            AndroidUtils.showHtmlDialog(getHostContext(),
                    getString(R.string.string_094), msg);
            return;
        }

        //  show save dialog.
        AddLotteryDialog dialog = new AddLotteryDialog(getHostContext());
        dialog.setLotteryInfo(machineTypeStr, start_num, spinner_11, spinner_12, spinner_21, spinner_22);
        dialog.show();

        //  on dismiss
        int finalMachine_type = machine_type;
        int finalSpinner_21 = spinner_21;
        int finalSpinner_22 = spinner_22;
        dialog.setOnDismissListener(dlgInterface -> onSaveNumbersDismissed(dialog, finalMachine_type,
                                machineTypeStr, start_num,
                                spinner_11, spinner_12, finalSpinner_21, finalSpinner_22,
                                dlgInterface));
    }


    private void openEditLottoInfo()
    {
        LotteryListDialog dialog = new LotteryListDialog(getHostContext());
        dialog.show();

        //  on dismiss.
        dialog.setOnDismissListener(dlgInterface -> onEditLottoInfoDismissed(dialog, dlgInterface));
    }


    /**
     * Clears and refills the shared items list from Lottery_info, then tells the adapter to
     * redraw.
     */
    private void reloadLottoInfo()
    {
        items.clear();

        LottoDatabase db = new LottoDatabase(getHostContext());
        db.open(false);
        // Sorts by f_order ascending, and rows with the same order by save time, newest first,
        // since "desc" applies only to f_save_dt.
        String szSql = String.format("select %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s from %s order by %s, %s desc; ",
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
                "f_order", "f_save_dt");
        Cursor cursor = db.query(szSql);

        while (cursor.moveToNext()) {
            SavedLottery lottery = SavedLottery.fromCursor(cursor);
            // The label is rebuilt from the stored machine type using the current labels,
            // replacing the label text saved with the row.
            lottery.machineTypeString = PrizeLabels.getLabel(getHostContext(), lottery.machineType);
            items.add(lottery);
        }

        cursor.close();
        db.close();

        // Do actual reload.
        gridAdapter.setItems(items);
        gridAdapter.notifyDataSetChanged();
    }


    /**
     * Shared by direct draws and by preset clicks; it repeats the range checks because presets
     * reach it without passing through saveNumbers.
     */
    private void startLottoMachine(int machine_type, int start_num,
                                   int spinner_11, int spinner_12,
                                   int spinner_21, int spinner_22)
    {
        String msg;

        //  wrong number?
        if (spinner_11 >= spinner_12) {
            msg = getString(R.string.string_093);
            msg += String.format("\n<font color='red'>%d</font> / <font color='red'>%d</font>",
                    spinner_11, spinner_12);
            AndroidUtils.showHtmlDialog(getHostContext(),
                    getString(R.string.string_094), msg);
            return;
        }

        //  wrong number?
        if (spinner_21 > 0 && spinner_21 >= spinner_22) {
            msg = getString(R.string.string_069);
            msg += String.format("\n<font color='red'>%d</font> / <font color='red'>%d</font>",
                    spinner_21, spinner_22);
            AndroidUtils.showHtmlDialog(getHostContext(),
                    getString(R.string.string_094), msg);
            return;
        }

        //  store values.
        this.machineType = PrizeLabels.hasLabel(getHostContext(), machine_type) ? machine_type : 999;
        this.startNum = start_num;
        this.spinner11Value = spinner_11;
        this.spinner12Value = spinner_12;
        this.spinner21Value = spinner_21;
        this.spinner22Value = spinner_22;

        //  start lotto machine.
        machine_type = this.machineType;
        // The draw button and grid are disabled while the ad state and the intent are set up, and
        // re-enabled right after the activity is launched.
        drawButton.setEnabled(false);
        grid.setEnabled(false);

        //  add admob.
        int grace_cnt = PreferenceHelper.readInt(getHostContext(), "pref_ad_grace_cnt", 0);
        // During the first 5 days after install the counter is forced to 1, so the else branch
        // stores 0 and no ad loads; once those days pass, the next draw reads that 0 and loads an
        // ad.
        if (App.getDaysSinceInstall(getHostContext()) < 5)
            grace_cnt = 1;  // NO ADS.
        if (grace_cnt <= 0)  {
            //  next grace_cnt.
            grace_cnt = (int) (Math.random() * 100. + 1.);
            grace_cnt %= 5;
            grace_cnt += 10;
            PreferenceHelper.writeInt(getHostContext(), "pref_ad_grace_cnt", grace_cnt);

            //  load interstitial-AD
            if (interstitialAd == null) {
                // Loading is asynchronous, so the ad is normally ready by the time the machine
                // activity returns and onActivityResult shows it.
                InterstitialAd.load(getHostContext(), getHostContext().getString(R.string.ad_interstitial_lotto_machine),
                        new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(InterstitialAd ad) {
                                super.onAdLoaded(ad);
                                interstitialAd = ad;
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError adError) {
                                super.onAdFailedToLoad(adError);
                                interstitialAd = null;
                            }
                        });
            }
        }
        else {
            PreferenceHelper.writeInt(getHostContext(), "pref_ad_grace_cnt", --grace_cnt);
        }

        //  select random machine.
        if (this.machineType == 999)
            this.machineType = (new Random()).nextInt(PrizeLabels.getLabelCount(getHostContext()) - 1);
        machine_type = this.machineType;

        //  show activity of lotto-machine.
        Intent intent;
        // Machine type 3 is opened in LottoMachineJavaActivity and every other type in
        // LottoMachineActivity; both receive the same extras.
        if (machine_type == 3) {
            intent = new Intent(getActivity(), LottoMachineJavaActivity.class);
        } else {
            intent = new Intent(getActivity(), LottoMachineActivity.class);
        }
        // The machine type goes in as a top-level int extra, and the ranges go in a "drawing_info"
        // bundle whose group 2 entries are -1 when unused.
        intent.putExtra("strLottoMachineType", machine_type);
        Bundle bundle = new Bundle();
        bundle.putInt("start_num", start_num);
        bundle.putInt("spinner_11", spinner_11);
        bundle.putInt("spinner_12", spinner_12);
        bundle.putInt("spinner_21", spinner_21);
        bundle.putInt("spinner_22", spinner_22);
        intent.putExtra("drawing_info", bundle);
        // Request code 1 is the case onActivityResult handles for showing the ad and saving the
        // returned numbers.
        startActivityForResult(intent, 1);

        drawButton.setEnabled(true);
        grid.setEnabled(true);
    }


    /**
     * Shows a loaded interstitial for every return from the machine activity, then saves numbers
     * only when the result is RESULT_OK and a "data" string is present.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case 1:     //  lotto machine.
                if (interstitialAd != null)
                {
                    interstitialAd.show(getHostContext());
                    // Cleared after showing so the next qualifying draw loads a new ad instead of
                    // reusing a shown one.
                    interstitialAd = null;
                }
                break;
        }

        // Any result other than RESULT_OK skips saving; the ad above has already been handled.
        if (resultCode != Activity.RESULT_OK)
            return;

        switch (requestCode)
        {
            case 1:     //  lotto machine.
            {
                if (data == null)
                    return;

                String strResult = data.getStringExtra("data");
                if (strResult == null)
                    return;

                //  get returned numbers.
                String[] arrNumbers = strResult.split(":");

                //  get machine type label.
                String machineTypeStr = PrizeLabels.getLabel(getHostContext(), machineType);

                //  save numbers.
                LottoDatabase db = new LottoDatabase(getHostContext());
                db.open(true);
                ContentValues values = new ContentValues();
                values.put("f_machine_type", machineType);
                values.put("f_machine_type_string", machineTypeStr);
                values.put("f_start_num", startNum);
                values.put("f_spinner_11", spinner11Value);
                values.put("f_spinner_12", spinner12Value);
                values.put("f_spinner_21", spinner21Value);
                values.put("f_spinner_22", spinner22Value);

                values.put("f_nums1", arrNumbers[0]);
                if (arrNumbers.length > 1)
                    values.put("f_nums2", arrNumbers[1]);

                db.insert("Save_Nums", values);
                db.close();

                //  show saved message.
                AndroidUtils.showToast(getHostContext(), getString(R.string.string_070));
            }
            break;
        }
    }

    /**
     * Keeps the context so getHostContext still has one when getActivity returns null.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Saves each checkbox state right away; the two-phase box also enables or dims the group 2
     * spinners at half opacity.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        int controlId = buttonView.getId();
        if (controlId == R.id.chk_start_num_0) {
            PreferenceHelper.writeBoolean(getHostContext(), "pref_chk_start_num_0", isChecked);
        }
        else if (controlId == R.id.chk_two_phases) {
            PreferenceHelper.writeBoolean(getHostContext(), "pref_chk_two_phases", isChecked);
            this.spinner21.setEnabled(isChecked);
            this.spinner22.setEnabled(isChecked);
            this.spinner21.setAlpha(isChecked ? 1.0f : 0.5f);
            this.spinner22.setAlpha(isChecked ? 1.0f : 0.5f);
        }
    }

    /**
     * All three buttons share this handler and are told apart by view id; nothing happens while a
     * tab switch is pending.
     */
    @Override
    public void onClick(View v)
    {
        //  ignore on tab-switching.
        if (MainActivity.tabSwitchPending)
            return;

        int controlId = v.getId();
        if (controlId == R.id.btn_draw) {           //  draw.
            drawNumbers();
        }
        else if (controlId == R.id.btn_save) {      //  save.
            saveNumbers();
        }
        else if (controlId == R.id.btn_edit_lottery_info) { //  edit lottery info.
            openEditLottoInfo();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Each checkbox and spinner is restored from its preference before the grid is set up; the
        // presets are loaded later, in onResume.
        View rootView = inflater.inflate(R.layout.activity_main_tab1, container, false);
        spinnerMachineType = rootView.findViewById(R.id.spinner_machine_type);
        startNumCheck = rootView.findViewById(R.id.chk_start_num_0);
        // This listener is attached before the saved state is restored, so restoring can write the
        // same value back to preferences.
        startNumCheck.setOnCheckedChangeListener(this);
        boolean starts_from_zero = PreferenceHelper.readBoolean(getHostContext(), "pref_chk_start_num_0", false);
        startNumCheck.setChecked(starts_from_zero);

        spinner11 = rootView.findViewById(R.id.spinner_11);
        spinner12 = rootView.findViewById(R.id.spinner_12);
        twoPhasesCheck = rootView.findViewById(R.id.chk_two_phases);
        boolean use_2_phases = PreferenceHelper.readBoolean(getHostContext(), "pref_chk_two_phases", false);
        twoPhasesCheck.setChecked(use_2_phases);
        spinner21 = rootView.findViewById(R.id.spinner_21);
        spinner22 = rootView.findViewById(R.id.spinner_22);
        // The group 2 spinners get their enabled state and opacity here because the two-phase
        // listener is attached only after populateSpinners.
        spinner21.setEnabled(use_2_phases);
        spinner21.setAlpha(use_2_phases ? 1.0f : 0.5f);
        spinner22.setEnabled(use_2_phases);
        spinner22.setAlpha(use_2_phases ? 1.0f : 0.5f);

        //  populating spinners to select draw numbers.
        //  - machine type, 11~12, 21~22
        populateSpinners();
        twoPhasesCheck.setOnCheckedChangeListener(this);


        //  'draw' button click event.
        drawButton = rootView.findViewById(R.id.btn_draw);
        drawButton.setOnClickListener(this);

        //  'save' button click event.
        View btnSave = rootView.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(this);

        //  setting up saved list.
        grid = rootView.findViewById(R.id.grid);
        // The grid adapter shows two columns and shares the items list that reloadLottoInfo
        // refills.
        gridAdapter = new LottoGridAdapter(getHostContext(), items, 2);
        grid.setAdapter(gridAdapter);

        View btnEditLotto = rootView.findViewById(R.id.btn_edit_lottery_info);
        btnEditLotto.setOnClickListener(this);

        //  context-menu for delete/edit menu.
        grid.setOnItemLongClickListener((parent, view, position, id) ->
                        onGridItemLongClick(parent, view, position, id));

        //  click event.
        grid.setOnItemClickListener((parent, view, position, id) ->
                onGridItemClick(parent, view, position, id));
        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    /**
     * All five spinners share this listener; the preference key is chosen from the spinner's view
     * id, and the selected position, not the value, is stored.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapter, View view, int position, long id)
    {
        String key = null;
        int control_id = adapter.getId();
        if (control_id == R.id.spinner_machine_type)
            key = "pref_spinner_machine_type";
        else if (control_id == R.id.spinner_11)
            key = "pref_spinner_11";
        else if (control_id == R.id.spinner_12)
            key = "pref_spinner_12";
        else if (control_id == R.id.spinner_21)
            key = "pref_spinner_21";
        else if (control_id == R.id.spinner_22)
            key = "pref_spinner_22";
        if (key == null)
            return;
        PreferenceHelper.writeInt(getHostContext(), key, position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Rereads the saved presets each time the tab resumes, including the first time it is shown.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        //  load saved numbers.
        reloadLottoInfo();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        AndroidUtils.logInfo("AppLog", "Tab1Fragment::onStart()");
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Prefers the live activity and otherwise casts the context kept in onAttach, which assumes
     * that context is a FragmentActivity.
     */
    FragmentActivity getHostContext()
    {
        FragmentActivity activity;
        return ((activity = super.getActivity()) == null ? (FragmentActivity)context : activity);
    }

    /**
     * Renders each SavedLottery in the preset grid with a recycled view holder and relies on
     * DynamicListAdapter for item storage and getItem.
     */
    static class LottoGridAdapter extends DynamicListAdapter
    {
        // ctor
        LottoGridAdapter(Context context, List<?> objects, int numColumns) {
            super(objects, numColumns);
            mContext = context;
        }

        Context mContext;

        static class ViewHolder {
            TextView nameView;
            TextView machineTypeView;
            TextView contentView;
        }

        ViewHolder holder;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New views are inflated and tagged with a holder, and recycled views reuse the holder
            // from their tag, so findViewById runs once per view.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).
                        inflate(R.layout.activity_main_tab1_item, parent, false);

                holder = new ViewHolder();
                holder.nameView = convertView.findViewById(R.id.txt_name);
                holder.machineTypeView = convertView.findViewById(R.id.txt_machine_type);
                holder.contentView = convertView.findViewById(R.id.txt_content);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            //  get object.
            SavedLottery item = (SavedLottery) getItem(position);

            //  update data.
            holder.nameView.setText(item.title);
            holder.machineTypeView.setText(item.machineTypeString);
            // Formats the ranges as text, for example 6 / 45 & 1 / 10 (from 0); the second group
            // is shown only when spinner21 is positive, and the suffix only when numbers start at
            // 0.
            String content = String.format("%d / %d", item.spinner11, item.spinner12);
            if (item.spinner21 > 0)
                content += String.format(" & %d / %d", item.spinner21, item.spinner22);
            if (item.startNum == 0)
                content += " (from 0)";
            holder.contentView.setText(content);
            return convertView;
        }

    }
}
