/*
 * Holds the SQL that creates the Lottery_info table. It is built once by String.format, which
 * fills the table name and then eleven column names, in order, into the twelve placeholders.
 */
package dorsalia.kim.database;

import android.provider.BaseColumns;

public final class LotteryInfoTable implements BaseColumns {
    /**
     * The argument order must match the placeholder order. f_save_dt is filled with the local time
     * when a row is inserted. f_spinner_21, f_spinner_22 and f_order default to -1 when no value
     * is given.
     */
    static final String createTableSql = String.format("create table %s ( %s integer primary key autoincrement, %s text not null, %s integer not null default 0, %s text not null, %s integer not null default 1, %s integer not null default 6, %s integer not null default 49, %s integer not null default -1, %s integer not null default -1, %s text not null default (datetime('now', 'localtime')), %s integer not null default -1);",
            "Lottery_info", "_id", "f_title", "f_machine_type", "f_machine_type_string", "f_start_num", "f_spinner_11",
            "f_spinner_12", "f_spinner_21", "f_spinner_22", "f_save_dt", "f_order");
}
