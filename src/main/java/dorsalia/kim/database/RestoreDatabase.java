/*
 * Opens a separately named SQLite file whose tables share the Lottery_info and Save_Nums schemas
 * of the main database. Unlike the main database, nothing is seeded, so a new file starts with
 * empty tables. The caller calls open before close or query, since both use the db field that open
 * sets.
 */
package dorsalia.kim.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/*
  리스토어용 데이터베이스로 2개의 테이블을 가진다.
   Lottery_info : 로또 기계 사용 설정값 정보.
   Save_Nums : 기계로부터 추출된 번호들.
*/
public class RestoreDatabase {
    Context context;
    private String dbName = "restore.db";

    private SQLiteDatabase db;
    private RestoreOpenHelper helper;

    /**
     * _dbName serves as the name for both the open helper and getDbPath.
     */
    public RestoreDatabase(Context _context, String _dbName) {
        context = _context;
        dbName = _dbName;
    }

    /**
     * db is null until open has run.
     */
    public void close() { db.close(); }

    public String getDbPath() {
        return context.getDatabasePath(dbName).toString();
    }

    public RestoreDatabase open(boolean isWrite) {
        helper = new RestoreOpenHelper(context, dbName, null, 99999);  // DB가 없으면 생성.
        db = isWrite ? helper.getWritableDatabase() : helper.getReadableDatabase();
        return this;
    }

    public Cursor query(String sql) {
        // A closed database is reopened for writing. The caller must close the returned cursor.
        if(!db.isOpen()) open(true);
        return db.rawQuery(sql, null);
    }

    private class RestoreOpenHelper extends SQLiteOpenHelper {
        RestoreOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The same create statements as the main database are used, which keeps the two
            // schemas identical.
            db.execSQL(LotteryInfoTable.createTableSql);
            db.execSQL(SaveNumsTable.createTableSql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
