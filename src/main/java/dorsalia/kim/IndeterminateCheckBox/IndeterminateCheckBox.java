/*
 * Tracks the third state in a flag kept beside the checked state, and reports each change to one
 * listener. setState(null) and setChecked both work out whether the visible state changed before
 * they modify anything, so the listener hears about each change once.
 */
package dorsalia.kim.IndeterminateCheckBox;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * A CheckBox with a third state. getState() gives true, false, or null for indeterminate. The
 * indeterminate state is shown unchecked and half transparent. Because the box is unchecked
 * underneath, a tap on an indeterminate box makes it checked.
 */
public class IndeterminateCheckBox extends CheckBox {

    public interface OnStateChangedListener {
        void onStateChanged(IndeterminateCheckBox box, Boolean state);
    }

    // No initializers: CompoundButton's constructor already calls setChecked.
    private boolean indeterminate;
    private OnStateChangedListener stateListener;

    public IndeterminateCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        stateListener = listener;
    }

    public Boolean getState() {
        return indeterminate ? null : isChecked();
    }

    /**
     * null makes the box indeterminate; true and false act as setChecked.
     */
    public void setState(Boolean state) {
        if (state != null) {
            setChecked(state);
            return;
        }

        // Worked out before the flag is set, so calling setState(null) twice notifies the listener
        // only the first time.
        boolean changed = !indeterminate;
        indeterminate = true;
        // super.setChecked skips the override below, which would clear the flag, restore full
        // opacity and report false.
        super.setChecked(false);
        setAlpha(0.5f);
        if (changed && stateListener != null) {
            stateListener.onStateChanged(this, null);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        // Leaving the indeterminate state counts as a change even when checked equals isChecked():
        // from indeterminate, setChecked(false) still reports false.
        boolean changed = indeterminate || checked != isChecked();
        indeterminate = false;
        super.setChecked(checked);
        setAlpha(1f);
        if (changed && stateListener != null) {
            stateListener.onStateChanged(this, checked);
        }
    }
}
