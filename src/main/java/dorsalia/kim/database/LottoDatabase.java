/*
 * Wraps one SQLite database file that holds the Lottery_info and Save_Nums tables. The caller
 * calls open first, which sets the shared database field that insert, update, query and the
 * transaction methods all use. When the file is first created, the nested helper builds both
 * tables and seeds Lottery_info from a bundled asset, with one row per text line.
 */
package dorsalia.kim.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import dorsalia.kim.PrizeLabels;
import dorsalia.kim.util.AndroidUtils;
import dorsalia.kim.util.TimeMarker;

public class LottoDatabase {
    Context context;
    private String dbName = "LottoDrawMachine.db";

    private SQLiteDatabase database;

    public LottoDatabase(Context _context) {
        context = _context;
        // The same name is hard-coded in getDbPath, so the path it returns always points at this
        // database.
        dbName = "LottoDrawMachine.db";
    }

    //기본 DB 경로를 반환.
    public static String getDbPath(Context _context) {
        return _context.getDatabasePath("LottoDrawMachine.db").toString();
    }

    public long insert(String tableName, ContentValues values) {
        // Returns the new row id, or -1 if SQLite rejects the row.
        return database.insert(tableName, null, values);
    }

    public boolean update(ContentValues values, String tableName, String whereClause) {
        // No selection arguments are bound, so any values must be written inside whereClause. The
        // method returns true only when at least one row changed.
        int affected = database.update(tableName, values, whereClause, null);
        return affected > 0 ? true : false;
    }

    /**
     * Each wrapper here needs open to have run first, because database stays null until then.
     */
    public void close() { database.close(); }

    public void execSql(String sql) { database.execSQL(sql); }

    public void beginTransaction() { database.beginTransaction(); }

    public void setTransactionSuccessful() { database.setTransactionSuccessful(); }

    public void endTransaction() { database.endTransaction(); }

    /**
     * onCreate passes its own db because this.database is not assigned until open returns. Passing
     * null falls back to the opened database.
     */
    public void insertLotteryInfo(SQLiteDatabase _database) {
        if(_database == null)
            _database = database;

        String rawData = "";
        AssetManager assetMgr = context.getAssets();
        try {
            InputStream stream = assetMgr.open("lottery_info.data");
            rawData = AndroidUtils.readStream(stream);
            stream.close();
            // Each line is expected to look like title|range[&range]|count[:count], where each
            // range is written as low~high.
            String fileLines[] = rawData.split("\n");
            for(String line : fileLines) {
                try {
                    String fields[] = line.split("\\|");
                    String title = fields[0];
                    // nextInt() % 4 ranges from -3 to 3, and negatives are clamped to 0. So 0
                    // comes up about 5 times in 8, and 1, 2 and 3 each about 1 time in 8.
                    int nMachineType = new Random().nextInt() % 4;
                    if(nMachineType < 0) nMachineType = 0;
                    String machineTypeString = PrizeLabels.getLabel(context, nMachineType);
                    String ranges[] = fields[1].split("&");
                    String counts[] = fields[2].split(":");

                    String r1[] = ranges[0].split("~");
                    int firstSpinnerValue = AndroidUtils.parseIntOr(counts[0], 1);
                    // The second spinner holds the size of the range. For "1~45" it is 45 - 1 + 1
                    // = 45.
                    int secondSpinnerValue = AndroidUtils.parseIntOr(r1[1], 45) - AndroidUtils.parseIntOr(r1[0], 45) + 1;
                    int thirdSpinnerValue = -1;
                    int fourthSpinnerValue = -1;
                    // The second spinner pair is filled only when both the ranges and the counts
                    // have exactly two parts. For "1~45&1~10|6:1" this gives 1 and 10. Otherwise
                    // both stay -1.
                    if(ranges.length == 2 && counts.length == 2) {
                        String r2[] = ranges[1].split("~");
                        thirdSpinnerValue = AndroidUtils.parseIntOr(counts[1], 1);
                        fourthSpinnerValue = AndroidUtils.parseIntOr(r2[1], 10) - AndroidUtils.parseIntOr(r2[0], 10) + 1;
                    }
                    ContentValues values = new ContentValues();
                    values.put("f_title", title);
                    values.put("f_machine_type", nMachineType);
                    values.put("f_machine_type_string", machineTypeString);
                    values.put("f_start_num", 1);
                    values.put("f_spinner_11", firstSpinnerValue);
                    values.put("f_spinner_12", secondSpinnerValue);
                    values.put("f_spinner_21", thirdSpinnerValue);
                    values.put("f_spinner_22", fourthSpinnerValue);
                    // f_save_dt and f_order are not put here, so they take their column defaults.
                    _database.insert("Lottery_info", null, values);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call builds a new helper at version 1. On the very first open, onCreate runs and
     * creates and seeds the tables.
     */
    public LottoDatabase open(boolean isWrite) {
        DbOpenHelper helper = new DbOpenHelper(context, dbName, null, 1);
        database = isWrite ? helper.getWritableDatabase() : helper.getReadableDatabase();
        return this;
    }

    @SuppressLint("Recycle")
    public Cursor query(String sql) {
        // A closed database is reopened for writing before the query runs. The caller must close
        // the returned cursor.
        if(!database.isOpen()) open(true);
        return database.rawQuery(sql, null);
    }

    private class DbOpenHelper extends SQLiteOpenHelper {
        DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version){
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            TimeMarker timeMarker = new TimeMarker();
            db.execSQL(LotteryInfoTable.createTableSql);
            db.execSQL(SaveNumsTable.createTableSql);
            // Seeding runs inside the same creation call, so the tables exist before any row is
            // inserted.
            insertLotteryInfo(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only logs the versions. The schema is not changed on upgrade.
            AndroidUtils.debugLog("SQLITE", "DbOpenHelper::onUpgrade(oldVersion:%d, newVersion:%d) called", oldVersion, newVersion);
        }
    }
}
