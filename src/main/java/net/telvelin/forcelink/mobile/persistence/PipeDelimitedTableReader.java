package net.telvelin.forcelink.mobile.persistence;

import android.database.Cursor;
import android.util.Log;

/**
 * Reads every row of a local table as one line, its columns joined by "|" (null as empty). A name that is
 * no table gives no lines.
 */
public class PipeDelimitedTableReader {

    private static final String TAG = "PipeDelimitedTableRdr";

    private Cursor cursor;

    public PipeDelimitedTableReader(String table) {
        SQLLiteHelper helper = SQLLiteHelper.getInstance();
        helper.flush();
        if (helper.tableExists(table)) {
            cursor = helper.getReadableDatabase().rawQuery("SELECT * FROM \"" + table + "\"", null);
        } else {
            Log.w(TAG, "no table " + table);
        }
    }

    public String readLine() {
        if (cursor == null || !cursor.moveToNext()) return null;
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            if (i > 0) line.append('|');
            if (!cursor.isNull(i)) line.append(cursor.getString(i));
        }
        return line.toString();
    }

    public void close() {
        if (cursor != null) cursor.close();
    }
}
