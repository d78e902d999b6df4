package dorsalia.kim.database;

import android.database.Cursor;

import dorsalia.kim.util.AndroidUtils;

/**
 * The field defaults apply only to objects made with new. fromCursor overwrites all fields except
 * rowId's type default.
 */
public class SavedLottery {
    public String title = "";
    public int machineType = 0;
    public String machineTypeString = "";
    public int startNum = 0;
    public int spinner11 = 6;
    public int spinner12 = 49;
    public int spinner21;
    public int spinner22;
    public long rowId;

    /**
     * Reads the row the cursor currently points at. The caller must move the cursor onto a row
     * first. The cursor must also carry every named column, including f_title, which only
     * Lottery_info has.
     */
    public static SavedLottery fromCursor(Cursor cursor) {
        SavedLottery saved = new SavedLottery();
        saved.rowId = AndroidUtils.readLongColumn(cursor, "_id");
        saved.title = AndroidUtils.readStringColumn(cursor, "f_title");
        saved.machineType = AndroidUtils.readIntColumn(cursor, "f_machine_type");
        saved.machineTypeString = AndroidUtils.readStringColumn(cursor, "f_machine_type_string");
        saved.startNum = AndroidUtils.readIntColumn(cursor, "f_start_num");
        saved.spinner11 = AndroidUtils.readIntColumn(cursor, "f_spinner_11");
        saved.spinner12 = AndroidUtils.readIntColumn(cursor, "f_spinner_12");
        saved.spinner21 = AndroidUtils.readIntColumn(cursor, "f_spinner_21");
        saved.spinner22 = AndroidUtils.readIntColumn(cursor, "f_spinner_22");
        String save_dt = AndroidUtils.readStringColumn(cursor, "f_save_dt");
        int order = AndroidUtils.readIntColumn(cursor, "f_order");
        return saved;
    }
}
