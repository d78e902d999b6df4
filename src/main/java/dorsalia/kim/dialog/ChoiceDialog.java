/*
 * Single-list choice dialog built in code, which leaves its result in two public fields for the
 * caller to read after it closes. The constructor finds the preselected row from the items.
 * onCreate builds a title row, the list and a row of buttons, then sizes the window. The OK
 * handler copies the list's checked position into selectedIndex.
 */
package dorsalia.kim.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import dorsalia.kim.util.AndroidUtils;

/**
 * A list of items with OK and Cancel. OK sets resultCode to Activity.RESULT_OK and selectedIndex
 * to the checked row; Cancel, back or a touch outside leave it at Activity.RESULT_CANCELED.
 * selectedIndex starts at the first item whose checked flag is set, or -1 when none is.
 */
public class ChoiceDialog extends Dialog {

    public int resultCode = Activity.RESULT_CANCELED;
    public int selectedIndex = -1;

    private final String title;
    private final List<ChoiceItem> items;
    private final int choiceMode;
    private final float widthRatio;

    /**
     * choiceMode is a ListView.CHOICE_MODE_* value, widthRatio the share of the screen width the
     * dialog takes, and themeResId the dialog theme (0 for the default one).
     */
    public ChoiceDialog(Context context, String title, List<ChoiceItem> items, int choiceMode,
                        float widthRatio, int themeResId) {
        super(context, themeResId);
        this.title = title;
        this.items = items;
        this.choiceMode = choiceMode;
        this.widthRatio = widthRatio;

        // Stops at the first checked item, so later flagged items are ignored; with none flagged,
        // selectedIndex stays -1.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).checked) {
                selectedIndex = i;
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(title);

        Context context = getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        // The dialog theme draws no window title, so the title is the first row.
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        int padding = AndroidUtils.dpToPx(context, 16);
        titleView.setPadding(padding, padding, padding, padding);
        root.addView(titleView);

        ArrayList<String> texts = new ArrayList<>();
        for (ChoiceItem item : items) {
            texts.add(item.text);
        }
        final ListView listView = new ListView(context);
        // Rows show only each item's text and always use the single-choice row layout, whatever
        // choiceMode is.
        listView.setAdapter(new ArrayAdapter<>(context,
                android.R.layout.simple_list_item_single_choice, texts));
        listView.setChoiceMode(choiceMode);
        // Restores the preselection found by the constructor; -1 leaves every row unchecked.
        if (selectedIndex >= 0) {
            listView.setItemChecked(selectedIndex, true);
        }
        // Height 0 with weight 1 gives the list the space left after the title and the buttons, so
        // the buttons stay on screen for long lists.
        root.addView(listView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);

        Button cancelButton = new Button(context);
        cancelButton.setText(android.R.string.cancel);
        // Cancel dismisses without touching resultCode or selectedIndex, so both keep their
        // defaults or the constructor's preselection.
        cancelButton.setOnClickListener(v -> dismiss());
        buttons.addView(cancelButton, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        Button okButton = new Button(context);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(v -> onOk(listView));
        buttons.addView(okButton, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        root.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        Window window = getWindow();
        if (window != null) {
            // For example, a screen 1080 pixels wide and a widthRatio of 0.9 give a window 972
            // pixels wide; the height follows the content.
            int width = (int) (AndroidUtils.getScreenWidth(context) * widthRatio);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void onOk(ListView listView) {
        // ListView gives -1 when no row is checked, and also in any mode other than single choice,
        // so selectedIndex can be -1 even after OK.
        selectedIndex = listView.getCheckedItemPosition();
        resultCode = Activity.RESULT_OK;
        dismiss();
    }
}
