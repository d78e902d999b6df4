/*
 * Data for one dialog row; ChoiceDialog, in the same package, reads the package-private fields
 * directly.
 */
package dorsalia.kim.dialog;

/**
 * One row of a ChoiceDialog. checked marks the row selected when the dialog opens; tag is kept
 * for the caller and is not shown.
 */
public class ChoiceItem {
    boolean checked;
    String text;
    Object tag;

    public ChoiceItem(boolean checked, String text, Object tag) {
        this.checked = checked;
        this.text = text;
        this.tag = tag;
    }
}
