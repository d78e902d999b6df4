/*
 * Shows one result's text above three action buttons and reports the chosen action through fields
 * the caller reads after dismissal. setContent must be called before the dialog is shown, because
 * onCreate builds the displayed text from both strings.
 */
package dorsalia.kim.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import dorsalia.kim.LottoDrawMachine.R;
import dorsalia.kim.util.AndroidUtils;

/**
 * A menu for one result. The three action buttons set result to BUTTON_POSITIVE and
 * selectedAction to the clicked view's id. Any other click dismisses with result 0.
 */
public class ResultMenuDialog extends Dialog implements View.OnClickListener {

    int result = 0;
    int selectedAction;
    private String primaryText;
    private String secondaryText;

    ResultMenuDialog(Context context) {
        super(context);
    }

    /**
     * secondaryText must not be null, since onCreate calls isEmpty on it. For example, "3 7 12"
     * and "bonus" display as "3 7 12 - bonus", while an empty second string shows only the first.
     */
    void setContent(String primaryText, String secondaryText) {
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_clipboard:
            case R.id.btn_write_msg:
            case R.id.btn_delete:
                selectedAction = view.getId();
                result = DialogInterface.BUTTON_POSITIVE;
                break;
        }
        // Every click dismisses the dialog, including clicks on ids outside the switch.
        dismiss();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_result_menu);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = (int)(AndroidUtils.getScreenWidth(getContext()) * 0.9);
        }

        TextView answerText = findViewById(R.id.txt_nums);
        String text = primaryText;
        if (!secondaryText.isEmpty())
            text += " - " + secondaryText;
        answerText.setText(text);


        findViewById(R.id.btn_clipboard).setOnClickListener(this);
        findViewById(R.id.btn_write_msg).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);
    }
}
