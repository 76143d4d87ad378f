package net.telvelin.forcelink.mobile.persistence;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import net.telvelin.forcelink.mobile.model.AbstractMobileModel;

/**
 * Writes downloaded models to their tables in one transaction: a model flagged deleted takes its row out,
 * any other replaces it. Nothing is kept unless setTransactionSuccessful is called before close.
 */
public class SQLLiteRecordWriter {

    private static final String TAG = "SQLLiteRecordWriter";

    private final SQLLiteHelper helper = SQLLiteHelper.getInstance();
    private final SQLiteDatabase db;
    private boolean successful;

    public SQLLiteRecordWriter() {
        helper.flush();
        db = helper.getWritableDatabase();
        db.beginTransaction();
    }

    // True when the model's row was written (or removed).
    public boolean writeln(AbstractMobileModel model) {
        try {
            helper.writeRow(db, model.getClass(), model.getPk(), helper.rowValues(model));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "writeln " + model.getClassName() + " " + model.getPk(), e);
            return false;
        }
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
        successful = true;
    }

    public void close() {
        db.endTransaction();
        if (!successful) helper.forgetTables();
    }
}
