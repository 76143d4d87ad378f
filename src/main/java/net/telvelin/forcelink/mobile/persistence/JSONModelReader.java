/*
 * Builds a parameterized WHERE clause from the criteria with SQLLiteHelper's parser. readLine then
 * walks the resulting cursor one row at a time, and close releases it. After sending lines, a
 * caller passes the ids of the rows the server saved to flush, which sets uploadFlag to 1 on them
 * in one transaction.
 */
package net.telvelin.forcelink.mobile.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the out table's rows that match the criteria (e.g. "uploadFlag=0"), oldest first, each as the
 * model's JSON carrying the row id as "rowid"; flush marks the rows the server saved as uploaded.
 */
public class JSONModelReader {

    private static final String TAG = "JSONModelReader";
    /**
     * Only these out-table columns may appear in criteria; any other name leaves the reader with
     * no lines.
     */
    private static final String[] COLUMNS = {"id", "className", "pk", "actionFlag", "uploadFlag", "timestamp"};

    private final SQLLiteHelper helper = SQLLiteHelper.getInstance();
    private final String table;
    private Cursor cursor;

    public JSONModelReader(String table, String criteria) {
        this.table = table;
        // Writes the queued out rows first, so the query sees every change made so far.
        helper.flush();
        List<String[]> terms = SQLLiteHelper.parseCriteria(criteria);
        List<String> args = new ArrayList<>();
        StringBuilder where = new StringBuilder();
        for (String[] t : terms == null ? new ArrayList<String[]>() : terms) {
            // A term on an unknown column drops all the terms, and the check below then leaves the
            // reader empty rather than running part of the criteria.
            if (!Arrays.asList(COLUMNS).contains(t[0])) {
                terms = null;
                break;
            }
            where.append(where.length() == 0 ? " WHERE " : " AND ").append(SQLLiteHelper.termSql(t, args));
        }
        // Reading any table but the out table, or unreadable criteria, leaves cursor null, so
        // readLine returns null at once.
        if (terms == null || !SQLLiteHelper.OUT_TABLE.equals(table)) {
            Log.w(TAG, "cannot read " + table + " where " + criteria);
            return;
        }
        // Ordering by the autoincrement id gives the oldest rows first. Values go in as bind
        // arguments, not into the SQL text.
        cursor = helper.getReadableDatabase().rawQuery("SELECT id, record FROM " + table + where + " ORDER BY id", args.toArray(new String[0]));
    }

    public String readLine() throws Exception {
        if (cursor == null || !cursor.moveToNext()) return null;
        ObjectNode node = (ObjectNode) SQLLiteHelper.mapper.readTree(cursor.getString(1));
        // The id is added as a string, e.g. row 17 gives "rowid":"17", and flush expects the same
        // form back.
        node.put("rowid", String.valueOf(cursor.getLong(0)));
        return SQLLiteHelper.mapper.writeValueAsString(node);
    }

    public void flush(List<String> rowIdsSaved) {
        if (rowIdsSaved == null || rowIdsSaved.isEmpty()) return;
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues uploaded = new ContentValues();
        uploaded.put("uploadFlag", 1);
        db.beginTransaction();
        try {
            for (String id : rowIdsSaved) {
                // Ids not in the table change nothing. If an update throws, endTransaction without
                // success rolls back every mark made in this call.
                db.update(table, uploaded, "id=?", new String[]{id});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void close() {
        if (cursor != null) cursor.close();
    }
}
