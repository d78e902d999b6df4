/*
 * ProgressDialog subclass whose static show builds the dialog, applies the title, message and
 * indeterminate flag, shows it and returns it so the caller can dismiss it later.
 */
package dorsalia.kim.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A progress dialog whose static show returns the LoadingDialog type.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
    }

    public static LoadingDialog show(Context context, CharSequence title, CharSequence message,
                                     boolean indeterminate) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        // show runs before the return, so the dialog is already on screen when the caller receives
        // it.
        dialog.show();
        return dialog;
    }
}
