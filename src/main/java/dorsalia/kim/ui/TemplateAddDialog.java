/*
 * Shows a grid of lottery templates read from the bundled asset lottery_info.data, and lets the
 * user insert the chosen ones into the Lottery_info table. onCreate sizes the window, wires the
 * buttons and the tri-state select-all box, creates the adapter and only then loads the templates,
 * which the adapter copies for display. The templates list is the shared state: grid taps and the
 * select-all box flip its selected flags and push it back to the adapter. The add button inserts
 * each flagged item as one database row, then closes the dialog.
 */
package dorsalia.kim.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

import dorsalia.kim.IndeterminateCheckBox.IndeterminateCheckBox;
import dorsalia.kim.LottoDrawMachine.R;
import dorsalia.kim.PrizeLabels;
import dorsalia.kim.database.LottoDatabase;
import dorsalia.kim.database.SavedLottery;
import dorsalia.kim.util.AndroidUtils;

@SuppressLint("DefaultLocale")
public class TemplateAddDialog extends Dialog implements View.OnClickListener {
    /**
     * Stays 0 until addSelectedTemplates gets past its empty-selection check, then becomes
     * DialogInterface.BUTTON_POSITIVE; the field is package-visible.
     */
    int insertState = 0;
    private IndeterminateCheckBox allCheckBox;
    private TemplateAdapter adapter;
    /**
     * Source of truth for both the grid and the selection; indexes match grid positions because
     * the adapter always receives this list in the same order.
     */
    private final ArrayList<TemplateItem> templates = new ArrayList<>();

    TemplateAddDialog(Context context) {
        super(context);
    }

    // *** 서브 클래스 ***
    static class TemplateItem extends SavedLottery {
        boolean selected = false;
    }

    // *** 메서드 ***
    @Override
    public void dismiss() {
        super.dismiss();
    }

    // *** 이벤트 리스너 ***
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_go_back) {
            dismiss();
        } else if (id == R.id.btn_add) {
            addSelectedTemplates();
        }
    }

    // *** 이벤트 핸들러 ***
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_tab1_edit_add_template);

        Window window = getWindow();
        if (window != null) {
            // Widens the dialog to 95% of the screen width; for example, 1080 px gives 1026 px
            // after the int cast.
            window.getAttributes().width = (int) (AndroidUtils.getScreenWidth(getContext()) * 0.95);
        }

        findViewById(R.id.btn_go_back).setOnClickListener(this);
        allCheckBox = findViewById(R.id.chk);
        findViewById(R.id.btn_add).setOnClickListener(this);
        allCheckBox.setOnStateChangedListener((view, state) -> applyCheckToAll(view, state));

        // Must exist before loadTemplates runs, because loadTemplates ends by calling
        // adapter.setItems.
        adapter = new TemplateAdapter(getContext());

        GridView grid = findViewById(R.id.grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> toggleItem (parent, view, position, id));
        loadTemplates();
    }

    // *** 내부 메서드 ***
    private void applyCheckToAll(IndeterminateCheckBox checkBox, Boolean checked) {
        // A null state is the indeterminate one that toggleItem sets for a mixed selection;
        // returning here keeps each item's own flag instead of forcing all of them on or off.
        if (checked == null) {
            return;
        }

        for (TemplateItem item : templates) {
            item.selected = checked;
        }
        // Re-sends the whole list so the adapter copies it and redraws every checkbox.
        adapter.setItems(templates);
    }

    private void toggleItem (AdapterView<?> parent, View view, int position, long id) {
        // position maps straight into templates because the adapter's copy keeps the same order.
        templates.get(position).selected = !templates.get(position).selected;
        adapter.setItems(templates);

        // Both flags start true and each item clears one of them; with an empty list both stay
        // true and the box is set checked.
        boolean checkAll = true;
        boolean checkNone = true;
        for (TemplateItem item : templates) {
            if (item.selected) {
                checkNone = false;
            } else {
                checkAll = false;
            }
        }

        // For example, 2 of 5 selected clears both flags, so the box goes indeterminate.
        if (checkAll) {
            allCheckBox.setChecked(true);
        } else if (checkNone) {
            allCheckBox.setChecked(false);
        } else {
            allCheckBox.setState(null);
        }
    }

    private void addSelectedTemplates() {
        // 선택된 것이 없으면
        boolean selected = false;
        for (TemplateItem item : templates) {
            if (item.selected) {
                selected = true;
                break;
            }
        }

        // 경고메시지
        if (!selected) {
            AndroidUtils.showMessage(getContext(), getContext().getString(R.string.string_019));
            return;
        }

        // 선택된 템플릿 생성
        insertState = DialogInterface.BUTTON_POSITIVE;
        LottoDatabase database = new LottoDatabase(getContext());
        database.open(true);
        // Counts each insert call; insert's result is not checked, so the number shown equals the
        // number of selected items.
        int success_count = 0;
        for (int i = 0; i < templates.size(); i++) {
            TemplateItem item = templates.get(i);
            if (item.selected) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("f_title", item.title);
                contentValues.put("f_machine_type", item.machineType);
                contentValues.put("f_machine_type_string", item.machineTypeString);
                contentValues.put("f_start_num", item.startNum);
                contentValues.put("f_spinner_11", item.spinner11);
                contentValues.put("f_spinner_12", item.spinner12);
                contentValues.put("f_spinner_21", item.spinner21);
                contentValues.put("f_spinner_22", item.spinner22);

                // Each selected template becomes one new row in Lottery_info.
                database.insert("Lottery_info", contentValues);
                success_count++;
            }
        }
        database.close();
        // The toast reports success_count through the string_026 format, so 3 selected items give
        // 3.
        AndroidUtils.showToast(getContext(), AndroidUtils.getFormattedString(getContext(), R.string.string_026, success_count));
        dismiss();
    }

    private void loadTemplates() {
        templates.clear();
        AssetManager assetManager = getContext().getAssets();
        try {
            // Reads the whole asset into one string before splitting; an IOException leaves the
            // list empty, but the adapter is still refreshed at the end.
            InputStream inputStream = assetManager.open("lottery_info.data");
            String content = AndroidUtils.readStream(inputStream);
            inputStream.close();

            // 한 줄 형식: 제목|최소~최대[&최소~최대]|개수[:개수]
            String[] lines = content.split("\n");
            for (String line : lines) {
                // Per-line try: a line with too few fields or range parts throws and is skipped,
                // while the remaining lines still load.
                try {
                    String[] fields = line.split("\\|");

                    String title = fields[0];
                    // Random.nextInt() can be negative, so the remainder ranges from -2 to 2;
                    // negatives become 0, leaving a type of 0, 1 or 2.
                    int machineType = new Random().nextInt() % 3;
                    if (machineType < 0) {
                        machineType = 0;
                    }

                    String[] ranges = fields[1].split("&");
                    String[] counts = fields[2].split(":");

                    String[] num_range = ranges[0].split("~");
                    int spinner_11 = AndroidUtils.parseIntOr(counts[0], 1);
                    // Count of numbers in the first range, inclusive: 1~45 gives 45 - 1 + 1 = 45.
                    int spinner_12 = AndroidUtils.parseIntOr(num_range[1], 45) - AndroidUtils.parseIntOr(num_range[0], 45) + 1;
                    // -1 marks a template with no second range; getView shows the second pair only
                    // when spinner21 is above 0.
                    int spinner_21 = -1;
                    int spinner_22 = -1;

                    // The second range is used only when both the range field and the count field
                    // have two parts; for example, 1~70&1~25|5:1 gives spinner21 = 1 and spinner22
                    // = 25.
                    if (ranges.length == 2 && counts.length == 2) {
                        num_range = ranges[1].split("~");
                        spinner_21 = AndroidUtils.parseIntOr(counts[1], 1);
                        spinner_22 = AndroidUtils.parseIntOr(num_range[1], 10) - AndroidUtils.parseIntOr(num_range[0], 10) + 1;
                    }

                    TemplateItem templateItem = new TemplateItem();
                    templateItem.title = title;
                    templateItem.machineType = machineType;
                    // The label is derived from the random type, so it always matches machineType.
                    templateItem.machineTypeString = PrizeLabels.getLabel(getContext(), templateItem.machineType);
                    templateItem.startNum = 1;
                    templateItem.spinner11 = spinner_11;
                    templateItem.spinner12 = spinner_12;
                    templateItem.spinner21 = spinner_21;
                    templateItem.spinner22 = spinner_22;

                    templates.add(templateItem);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        adapter.setItems(templates);
    }

    // *** 템플릿 목록 어댑터 ***

    private static class TemplateAdapter extends BaseAdapter {
        Context context;
        private final ArrayList<TemplateItem> items = new ArrayList<>();

        TemplateAdapter(Context context) {
            this.context = context;
        }

        /**
         * Copies the references, not the items, so flag changes made on the dialog's list appear
         * once this call redraws.
         */
        void setItems(ArrayList<TemplateItem> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Inflates a row only when the grid has none to recycle; recycled rows carry their
            // holder in the tag, which saves repeated findViewById lookups.
            if (convertView == null) {
                View view = LayoutInflater.from(context).inflate(R.layout.dialog_tab1_edit_item, parent, false);
                convertView = view;

                holder = new ViewHolder();
                holder.nameView = view.findViewById(R.id.txt_name);
                holder.machineTypeView = view.findViewById(R.id.txt_machine_type);
                holder.contentView = view.findViewById(R.id.txt_content);
                holder.checkBox = view.findViewById(R.id.chk);
                holder.deleteButton = view.findViewById(R.id.btn_delete);
                holder.editButton = view.findViewById(R.id.btn_edit);

                // This grid only selects templates, so the row's delete and edit buttons are
                // hidden once when the row is created; recycled rows keep that state.
                holder.deleteButton.setVisibility(View.GONE);
                holder.editButton.setVisibility(View.GONE);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            TemplateItem listItem = items.get(position);
            holder.nameView.setText(listItem.title);
            holder.machineTypeView.setText(listItem.machineTypeString);
            // Shows count / range size for each range, e.g. 6 / 45, plus & 1 / 10 when a second
            // range exists.
            String content = String.format("%d / %d", listItem.spinner11, listItem.spinner12);
            if (listItem.spinner21 > 0) {
                content += String.format(" & %d / %d", listItem.spinner21, listItem.spinner22);
            }
            if (listItem.startNum == 0) {
                content += " (from 0)";
            }
            holder.contentView.setText(content);
            // Set on every bind because recycled rows keep the previous item's checkbox state.
            holder.checkBox.setChecked(listItem.selected);
            return convertView;
        }

        static class ViewHolder {
            TextView nameView;
            TextView machineTypeView;
            TextView contentView;
            CheckBox checkBox;
            View deleteButton;
            View editButton;
        }
    }
}
