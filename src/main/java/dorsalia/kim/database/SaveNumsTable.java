/*
 * Holds the SQL that creates the Save_Nums table, filled by String.format with the table name and
 * eleven column names, in order. f_nums2 is the only column allowed to be null. There is no
 * f_title or f_order column.
 */
package dorsalia.kim.database;

import android.provider.BaseColumns;

public final class SaveNumsTable implements BaseColumns {
    static final String createTableSql = String.format("create table %s ( %s integer primary key autoincrement, %s integer not null default 0, %s text not null, %s integer not null default 1, %s integer not null default 6, %s integer not null default 49, %s integer not null default -1, %s integer not null default -1, %s text not null, %s text, %s text not null default (datetime('now', 'localtime'))); ",
            "Save_Nums", "_id", "f_machine_type", "f_machine_type_string", "f_start_num", "f_spinner_11",
            "f_spinner_12", "f_spinner_21", "f_spinner_22", "f_nums1", "f_nums2", "f_save_dt");
}
