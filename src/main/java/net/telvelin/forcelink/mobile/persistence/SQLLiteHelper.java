/*
 * A single instance is set by init and returned by getInstance, and PersistenceManager and both
 * readers use it. Writes go through two queues that share the pendingRows lock: queueRow keeps
 * only the latest row per table and pk, and queueOut appends out rows. scheduleFlush starts one
 * delayed thread, and flush drains both queues in a single transaction under flushLock. find and
 * the checksum call flush before reading. ensureTable creates each table on first use from the
 * class's @Indexed getters, and find runs criteria terms on those columns as SQL and tests the
 * rest on the built models.
 */
package net.telvelin.forcelink.mobile.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.telvelin.forcelink.mobile.model.AbstractMobileModel;
import net.telvelin.forcelink.mobile.model.Indexed;

/**
 * The local store. Each model class has a table named after it, holding its string record by pk plus a
 * column for every @Indexed getter; forcelink_data_out holds the JSON of the changes waiting for upload.
 * Rows handed over for later writing are queued and flushed shortly after, and before any read.
 */
public class SQLLiteHelper extends SQLiteOpenHelper {

    private static final String TAG = "SQLLiteHelper";
    public static final String OUT_TABLE = "forcelink_data_out";
    /**
     * Ignores unknown properties and invalid subtypes, so records with extra fields still load.
     * JSONModelReader uses the same mapper.
     */
    static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, false);
    /**
     * The groups are column, operator and rest, matched case-insensitively. \b keeps "like" and
     * "in" from matching the start of a longer word, and the lazy rest followed by \s* takes the
     * value without trailing spaces.
     */
    private static final Pattern TERM = Pattern.compile(
            "(?is)\\s*(\\w+)\\s*(=|<>|!=|like\\b|in\\b|is\\s+not\\s+null|is\\s+null)\\s*(.*?)\\s*");

    /**
     * Replaced on each init; getInstance returns null until init has run.
     */
    private static SQLLiteHelper instance;

    /**
     * Filled on first use. These are concurrent maps because the delayed flush thread reaches
     * ensureTable and indexedColumns at the same time as callers do.
     */
    private final Map<Class<?>, Map<String, Method>> indexedGetters = new ConcurrentHashMap<>();
    private final Map<Class<?>, AbstractMobileModel> prototypes = new ConcurrentHashMap<>();
    /**
     * Tables ensureTable has already created in this process, so its CREATE statements run once
     * per table.
     */
    private final Set<String> tables = ConcurrentHashMap.newKeySet();
    /**
     * Keyed by "table|pk". Insertion order is the order in which flush writes the rows.
     */
    private final Map<String, Object[]> pendingRows = new LinkedHashMap<>();
    private final List<ContentValues> pendingOut = new ArrayList<>();
    /**
     * Held for a whole flush and by writeRowNow, so two flushes never interleave and a direct
     * write lands after every row queued before it.
     */
    private final Object flushLock = new Object();
    /**
     * True while a delayed flush thread is pending, so a burst of queue calls starts only one
     * thread.
     */
    private final AtomicBoolean flushScheduled = new AtomicBoolean();

    private SQLLiteHelper(Context context) {
        // Database version 1. onUpgrade is empty, so raising the version alters no tables.
        super(context, "forcelink.db", null, 1);
    }

    static SQLLiteHelper init(Context context) {
        instance = new SQLLiteHelper(context);
        return instance;
    }

    public static SQLLiteHelper getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only the out table is created here; ensureTable makes the model tables on demand. The
        // autoincrement id fixes upload order and is the rowid that JSONModelReader hands out.
        db.execSQL("CREATE TABLE " + OUT_TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, className TEXT, pk TEXT, actionFlag INTEGER,"
                + " record TEXT, uploadFlag INTEGER DEFAULT 0, timestamp INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    static String tableName(Class<?> cls) {
        // The simple class name, e.g. MobileWorkDocNote; modelTables, the checksum and
        // PersistenceManager's DEVICE_TABLES depend on this naming.
        return cls.getSimpleName();
    }

    // Column name -> getter of the @Indexed properties of cls.
    Map<String, Method> indexedColumns(Class<?> cls) {
        Map<String, Method> cols = indexedGetters.get(cls);
        if (cols == null) {
            cols = new LinkedHashMap<>();
            for (Method m : cls.getMethods()) {
                if (m.isAnnotationPresent(Indexed.class) && m.getParameterTypes().length == 0) {
                    // Strips a leading get or is and lowercases the first letter, e.g.
                    // getWorkDocId gives workDocId and isActive gives active.
                    String n = m.getName().replaceFirst("^(get|is)", "");
                    cols.put(Character.toLowerCase(n.charAt(0)) + n.substring(1), m);
                }
            }
            indexedGetters.put(cls, cols);
        }
        return cols;
    }

    void ensureTable(SQLiteDatabase db, Class<?> cls) {
        String table = tableName(cls);
        // Checks only the in-memory set, so forgetTables must be called whenever created tables
        // can disappear.
        if (tables.contains(table)) return;
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (pk TEXT PRIMARY KEY, record TEXT");
        for (Map.Entry<String, Method> e : indexedColumns(cls).entrySet()) {
            Class<?> t = e.getValue().getReturnType();
            // Integer and real Java types get numeric columns, so equality terms compare as
            // numbers. Every other type becomes TEXT, e.g. a boolean getter gives TEXT holding
            // "true" or "false".
            boolean integer = t == long.class || t == int.class || t == short.class || t == Long.class || t == Integer.class;
            boolean real = t == double.class || t == float.class || t == Double.class || t == Float.class;
            sql.append(", ").append(e.getKey()).append(integer ? " INTEGER" : real ? " REAL" : " TEXT");
        }
        db.execSQL(sql.append(")").toString());
        for (String col : indexedColumns(cls).keySet()) {
            // One index per indexed column, named table_column.
            db.execSQL("CREATE INDEX IF NOT EXISTS " + table + "_" + col + " ON " + table + " (" + col + ")");
        }
        // Marked only after every CREATE succeeds, so a failing statement is tried again next
        // time.
        tables.add(table);
    }

    // Tables created inside a transaction that was rolled back are gone again.
    void forgetTables() {
        // ensureTable then runs its CREATE IF NOT EXISTS statements again, which leave tables that
        // still exist unchanged.
        tables.clear();
    }

    // The row of a model as it is now: pk, string record and the indexed values; null for a deleted model.
    ContentValues rowValues(AbstractMobileModel model) throws Exception {
        // The null result tells writeRow to delete the row.
        if (model.getActionFlag() == AbstractMobileModel.ACTION_DELETE) return null;
        ContentValues cv = new ContentValues();
        cv.put("pk", model.getPk());
        // Called by reflection, so each model class needs a public no-argument getAsStringRecord;
        // a missing one throws to the caller.
        cv.put("record", (String) model.getClass().getMethod("getAsStringRecord").invoke(model));
        for (Map.Entry<String, Method> e : indexedColumns(model.getClass()).entrySet()) {
            Object v = e.getValue().invoke(model);
            if (v == null) cv.putNull(e.getKey());
            else if (v instanceof Double || v instanceof Float) cv.put(e.getKey(), ((Number) v).doubleValue());
            else if (v instanceof Number) cv.put(e.getKey(), ((Number) v).longValue());
            else cv.put(e.getKey(), String.valueOf(v));
        }
        return cv;
    }

    void writeRow(SQLiteDatabase db, Class<?> cls, String pk, ContentValues cv) {
        ensureTable(db, cls);
        // A null row means the model was deleted, so its row is removed.
        if (cv == null) {
            db.delete(tableName(cls), "pk=?", new String[]{pk});
        } else {
            // Replaces any row with the same pk, so writing a model again updates it.
            db.insertWithOnConflict(tableName(cls), null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    void queueRow(AbstractMobileModel model) throws Exception {
        // Values are taken now; changes to the model before the flush are not written unless it is
        // queued again.
        ContentValues cv = rowValues(model);
        synchronized (pendingRows) {
            // Removing before putting moves the key to the end, so a row queued again keeps only
            // its latest values and is written after the rows queued in between.
            String key = tableName(model.getClass()) + "|" + model.getPk();
            pendingRows.remove(key);
            pendingRows.put(key, new Object[]{model.getClass(), model.getPk(), cv});
        }
        scheduleFlush();
    }

    void writeRowNow(AbstractMobileModel model) throws Exception {
        ContentValues cv = rowValues(model);
        synchronized (flushLock) {
            // Flushes first, so an older queued version of this row cannot overwrite it
            // afterwards.
            flush();
            writeRow(getWritableDatabase(), model.getClass(), model.getPk(), cv);
        }
    }

    void queueOut(AbstractMobileModel model) throws Exception {
        ContentValues cv = new ContentValues();
        cv.put("className", model.getClassName());
        cv.put("pk", model.getPk());
        cv.put("actionFlag", model.getActionFlag());
        // The whole model as JSON, written with the same mapper JSONModelReader reads it back
        // with.
        cv.put("record", mapper.writeValueAsString(model));
        cv.put("uploadFlag", 0);
        cv.put("timestamp", System.currentTimeMillis());
        // Locks pendingRows, not pendingOut, so both queues share one lock and flush can take them
        // together.
        synchronized (pendingRows) {
            pendingOut.add(cv);
        }
        scheduleFlush();
    }

    private void scheduleFlush() {
        if (flushScheduled.compareAndSet(false, true)) {
            new Thread(() -> {
                try {
                    // Waits one second to gather more rows into the same transaction. The flag is
                    // cleared before flushing, so a row queued during the flush schedules another
                    // pass.
                    Thread.sleep(1000);
                    flushScheduled.set(false);
                    flush();
                } catch (Exception e) {
                    Log.e(TAG, "flush", e);
                }
            }).start();
        }
    }

    // Writes every queued row, table rows and out-table rows, in the order they were queued.
    void flush() {
        synchronized (flushLock) {
            List<Object[]> rows;
            List<ContentValues> out;
            synchronized (pendingRows) {
                if (pendingRows.isEmpty() && pendingOut.isEmpty()) return;
                // Copies and clears the queues under their lock, so queue calls are not held up by
                // the database writes that follow.
                rows = new ArrayList<>(pendingRows.values());
                out = new ArrayList<>(pendingOut);
                pendingRows.clear();
                pendingOut.clear();
            }
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                // Table rows are written before out rows, each group in queue order.
                for (Object[] r : rows) {
                    writeRow(db, (Class<?>) r[0], (String) r[1], (ContentValues) r[2]);
                }
                for (ContentValues cv : out) {
                    db.insert(OUT_TABLE, null, cv);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Discards the queued writes without running them.
     */
    void dropQueued() {
        synchronized (pendingRows) {
            pendingRows.clear();
            pendingOut.clear();
        }
    }

    AbstractMobileModel prototype(Class<?> cls) throws Exception {
        AbstractMobileModel p = prototypes.get(cls);
        if (p == null) {
            // Needs an accessible no-argument constructor. The prototype is only used for
            // getModelData and constructFromString, so one per class is enough.
            p = (AbstractMobileModel) cls.newInstance();
            prototypes.put(cls, p);
        }
        return p;
    }

    // Names of the model tables held (not the out table nor SQLite's own).
    List<String> modelTables() {
        List<String> names = new ArrayList<>();
        // The out table is passed as a bind argument; android_metadata and sqlite_sequence are
        // Android's and SQLite's bookkeeping tables.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT IN (?, 'android_metadata', 'sqlite_sequence')",
                new String[]{OUT_TABLE})) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }

    boolean tableExists(String table) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", new String[]{table})) {
            return c.moveToFirst();
        }
    }

    /**
     * The checksum the server sends with the last chunk: the sum of ("className_pk").hashCode() over
     * every record held, except the device-only MobileLocalSetting.
     */
    public int getMobileCacheHashCode() {
        flush();
        int hash = 0;
        for (String table : modelTables()) {
            if (table.equals("MobileLocalSetting")) continue;
            // E.g. table MobileUser with pk "7" adds "MobileUser_7".hashCode(). int addition wraps
            // on overflow, so row order does not change the sum.
            try (Cursor c = getReadableDatabase().rawQuery("SELECT pk FROM " + table, null)) {
                while (c.moveToNext()) hash += (table + "_" + c.getString(0)).hashCode();
            }
        }
        return hash;
    }

    /**
     * Splits search criteria such as "fieldId=5 and code='A''B'" or "assetTypeId in (3, 7)" into terms
     * {column, operator, values...}; operators are =, <>, like, in, is null, is not null. Quotes are taken
     * off the values. Null when the criteria cannot be read.
     */
    static List<String[]> parseCriteria(String criteria) {
        List<String[]> terms = new ArrayList<>();
        // Null or blank criteria give an empty list, meaning no condition; null instead means the
        // criteria were unreadable.
        if (criteria == null || criteria.trim().isEmpty()) return terms;
        // Splits on " and " only outside quotes and in any case, so "a='x and y' AND b=1" gives
        // two parts.
        for (String part : splitOutsideQuotes(criteria, " and ")) {
            Matcher m = TERM.matcher(part);
            if (!m.matches()) return null;
            // Lowercases the operator, collapses the spaces in "is not null" and turns != into <>,
            // so termSql and matches each see one spelling.
            String op = m.group(2).toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").replace("!=", "<>");
            String rest = m.group(3);
            List<String> term = new ArrayList<>();
            term.add(m.group(1));
            term.add(op);
            if (op.equals("in")) {
                // in needs its values inside parentheses, e.g. "(3, 7)".
                if (!rest.startsWith("(") || !rest.endsWith(")")) return null;
                for (String v : splitOutsideQuotes(rest.substring(1, rest.length() - 1), ",")) term.add(unquote(v));
            } else if (op.startsWith("is")) {
                // is null and is not null take no value; anything after them makes the criteria
                // unreadable.
                if (!rest.isEmpty()) return null;
            } else {
                term.add(unquote(rest));
            }
            terms.add(term.toArray(new String[0]));
        }
        return terms;
    }

    /**
     * The quote flag flips on each single quote, so a doubled '' inside a value flips twice and
     * stays quoted.
     */
    private static List<String> splitOutsideQuotes(String s, String separator) {
        List<String> parts = new ArrayList<>();
        String lc = s.toLowerCase(Locale.ROOT);
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\'') {
                quoted = !quoted;
            } else if (!quoted && lc.startsWith(separator, i)) {
                parts.add(s.substring(start, i));
                start = i + separator.length();
                // Set so that the loop's increment resumes right after the separator.
                i = start - 1;
            }
        }
        // The last part is always added, so text without a separator gives one part.
        parts.add(s.substring(start));
        return parts;
    }

    private static String unquote(String v) {
        v = v.trim();
        if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) {
            // Removes the outer quotes and turns '' into ', e.g. 'A''B' gives A'B. Unquoted values
            // come back trimmed.
            return v.substring(1, v.length() - 1).replace("''", "'");
        }
        return v;
    }

    // "col = ?"-style SQL for a term, its values added to args.
    static String termSql(String[] t, List<String> args) {
        switch (t[1]) {
            case "in":
                StringBuilder sb = new StringBuilder(t[0] + " IN (");
                for (int i = 2; i < t.length; i++) {
                    // One ? per value, e.g. {"assetTypeId","in","3","7"} gives "assetTypeId IN
                    // (?,?)" with args 3 and 7.
                    sb.append(i > 2 ? ",?" : "?");
                    args.add(t[i]);
                }
                return sb.append(")").toString();
            case "is null":
                return t[0] + " IS NULL";
            case "is not null":
                return t[0] + " IS NOT NULL";
            default:
                args.add(t[2]);
                // =, <> and like each bind their single value; like becomes LIKE.
                return t[0] + " " + t[1].toUpperCase(Locale.ROOT) + " ?";
        }
    }

    // A term tested on a model's bean property (for criteria on properties that have no column).
    static boolean matches(Object model, String[] t) {
        Object v;
        try {
            // Builds the bean getter name, e.g. "code" gives getCode, falling back to isCode.
            String cap = Character.toUpperCase(t[0].charAt(0)) + t[0].substring(1);
            Method getter;
            try {
                getter = model.getClass().getMethod("get" + cap);
            } catch (NoSuchMethodException e) {
                getter = model.getClass().getMethod("is" + cap);
            }
            v = getter.invoke(model);
        } catch (Exception e) {
            // A missing getter, or one that throws, fails only this term, not the query.
            return false;
        }
        switch (t[1]) {
            case "is null":
                return v == null;
            case "is not null":
                return v != null;
            case "like":
                // Quotes the literal parts and turns % into .* and _ into ., e.g. "ab%" gives
                // \Qab\E.*\Q\E. The regex must match the whole value, ignoring case.
                String regex = ("\\Q" + t[2] + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return v != null && Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(String.valueOf(v)).matches();
            case "<>":
                // A null value never passes <>, as with SQL NULL.
                return v != null && !same(v, t[2]);
            default:
                // = and in pass when any listed value equals v.
                for (int i = 2; i < t.length; i++) {
                    if (v != null && same(v, t[i])) return true;
                }
                return false;
        }
    }

    private static boolean same(Object v, String s) {
        if (v instanceof Number) {
            try {
                // Numbers compare by value, so 5L matches "5" and "5.0"; a non-numeric string
                // never matches a number.
                return ((Number) v).doubleValue() == Double.parseDouble(s);
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return String.valueOf(v).equals(s);
    }

    /**
     * The models of cls's table that match the criteria: the instance in cache where it holds the pk,
     * otherwise one built from the stored record. Terms on indexed columns are run as SQL, the others on
     * the models. At most max models when max > 0.
     */
    List<AbstractMobileModel> find(Class<?> cls, String criteria, Map<String, ?> cache, int max) {
        List<AbstractMobileModel> found = new ArrayList<>();
        List<String[]> terms = parseCriteria(criteria);
        // Unreadable criteria give an empty list, not all rows.
        if (terms == null) {
            Log.w(TAG, "unreadable criteria " + criteria);
            return found;
        }
        flush();
        try {
            SQLiteDatabase db = getWritableDatabase();
            // Uses the writable database because ensureTable may create the table.
            ensureTable(db, cls);
            AbstractMobileModel proto = prototype(cls);
            Map<String, Method> cols = indexedColumns(cls);
            List<String> args = new ArrayList<>();
            List<String[]> modelTerms = new ArrayList<>();
            StringBuilder where = new StringBuilder();
            for (String[] t : terms) {
                // Terms on pk or an indexed column go into the SQL; the others are tested on each
                // model after it is built.
                if (cols.containsKey(t[0]) || t[0].equals("pk")) {
                    where.append(where.length() == 0 ? " WHERE " : " AND ").append(termSql(t, args));
                } else {
                    modelTerms.add(t);
                }
            }
            try (Cursor c = db.rawQuery("SELECT pk, record FROM " + tableName(cls) + where, args.toArray(new String[0]))) {
                // max counts only models that passed the model terms, so rows that fail them do
                // not use up the limit. With no ORDER BY, SQLite decides which rows come first.
                while (c.moveToNext() && (max <= 0 || found.size() < max)) {
                    // A cached instance is used where there is one, so callers get the object the
                    // cache holds, and its current values are what the model terms test.
                    AbstractMobileModel m = cache == null ? null : (AbstractMobileModel) cache.get(c.getString(0));
                    if (m == null) m = proto.constructFromString(c.getString(1));
                    boolean ok = true;
                    for (String[] t : modelTerms) ok &= matches(m, t);
                    if (ok) found.add(m);
                }
            }
        } catch (Exception e) {
            // Errors are logged, and the models found so far are returned.
            Log.e(TAG, "find " + tableName(cls) + " " + criteria, e);
        }
        return found;
    }
}
