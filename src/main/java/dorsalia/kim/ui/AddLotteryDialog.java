/*
 * Shows a dialog without a title bar that summarizes a lottery's pick rules and asks the user to
 * type a title for it. setLotteryInfo must be called before the dialog is shown, because onCreate
 * builds the summary from those fields. OK with an empty title opens an error dialog and leaves
 * this one open. OK with a non-empty title stores it in lotteryTitle and sets resultCode to
 * RESULT_OK before dismissing, so whoever reads the dialog after dismissal sees both.
 */
package dorsalia.kim.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import dorsalia.kim.LottoDrawMachine.R;
import dorsalia.kim.util.AndroidUtils;

@SuppressLint("DefaultLocale")
public class AddLotteryDialog extends Dialog implements View.OnClickListener {
    String lotteryTitle;
    private String lotteryInfo;
    private int firstPick;
    private int firstMax;
    private int secondPick;
    private int secondMax;
    private int indexBase;

    /**
     * Stays 0 on Cancel; only an OK press with a non-empty title sets it to RESULT_OK.
     */
    int resultCode = 0;

    private EditText titleInput;

    AddLotteryDialog(Context context) {
        super(context);
    }

    void setLotteryInfo(String info, int indexBase, int pick1, int max1, int pick2, int max2) {
        this.lotteryInfo = info;
        this.indexBase = indexBase;
        this.firstPick = pick1;
        this.firstMax = max1;
        this.secondPick = pick2;
        this.secondMax = max2;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            lotteryTitle = titleInput.getText().toString();

            // The method returns before dismiss, so the user can correct the title in place.
            if (lotteryTitle.length() < 1) {
                String title = getContext().getString(R.string.string_018);
                String msg = getContext().getString(R.string.string_076);
                AndroidUtils.showHtmlDialog(getContext(), title, msg);
                return;
            }

            resultCode = Activity.RESULT_OK;
        }

        this.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_add_lottery_info);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = (int) (AndroidUtils.getScreenWidth(getContext()) * 0.9);
        }

        titleInput = this.findViewById(R.id.edit_lottery_title);

        TextView lotteryInfoView = this.findViewById(R.id.text_lottery_info);

        // For example, info "Lotto" with 6 from 45 and a second pick of 1 from 10 gives "Lotto\n6
        // from 45 and 1 from 10"; a secondPick of 0 omits the second part.
        String info = String.format("%s\n%d from %d", this.lotteryInfo, this.firstPick, this.firstMax);

        if (this.secondPick > 0) {
            info += String.format(" and %d from %d", this.secondPick, this.secondMax);
        }

        // An indexBase of 0 adds the note on its own line; any other base adds nothing.
        if (this.indexBase == 0) {
            info += "\n (count from 0)";
        }

        lotteryInfoView.setText(info);

        this.findViewById(R.id.btn_ok).setOnClickListener(this);
        this.findViewById(R.id.btn_cancel).setOnClickListener(this);
    }
}
