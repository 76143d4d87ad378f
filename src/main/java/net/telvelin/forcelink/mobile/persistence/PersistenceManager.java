package net.telvelin.forcelink.mobile.persistence;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.LoadCacheTask;
import net.telvelin.forcelink.mobile.model.AbstractMobileModel;
import net.telvelin.forcelink.mobile.model.MobileImage;
import net.telvelin.forcelink.mobile.model.MobileLocalSetting;
import net.telvelin.forcelink.mobile.model.ModelSingletonData;

/**
 * The models' local store (SQLite, through SQLLiteHelper): loads the tables into the model caches, looks up
 * lazily loaded rows, keeps each model's row and queues its changes in the out table for upload.
 */
public class PersistenceManager {

    private static final String TAG = "PersistenceManager";
    // Records the device holds for itself, kept when the server's data is cleared.
    private static final List<String> DEVICE_TABLES = Arrays.asList("MobileLocalSetting", "MobileUser", "MobileImage");

    private final ApplicationManager applicationManager;
    private final SQLLiteHelper helper;

    public PersistenceManager(ApplicationManager applicationManager) {
        this.applicationManager = applicationManager;
        this.helper = SQLLiteHelper.init(applicationManager);
    }

    // Loads every row of the class's table into its cache (lazily loaded classes are read on demand instead).
    public void populateModelsFromTable(Class<? extends AbstractMobileModel> cls, LoadCacheTask callingTask, int index, int total) throws Exception {
        ModelSingletonData<?> modelData = helper.prototype(cls).getModelData();
        if (!modelData.supportsLazyLoading) {
            for (AbstractMobileModel model : helper.find(cls, null, null, 0)) {
                model.addToCache();
            }
            Log.d(TAG, cls.getSimpleName() + ": " + modelData.cache.size() + " loaded");
        }
        if (callingTask != null) callingTask.updateProgress(index, total);
    }

    // The stored model with this pk, or null.
    public AbstractMobileModel getFromCache(Class<?> cls, String pk) {
        List<AbstractMobileModel> found = helper.find(cls, "pk=" + "'" + pk.replace("'", "''") + "'", null, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    public Enumeration populateCacheFromSearchCriteria(ModelSingletonData modelData, String criteria) {
        return populateCacheFromSearchCriteria(modelData, criteria, 0);
    }

    // The stored models of modelData's class matching the criteria (at most maxCount when > 0); each is put in the cache.
    @SuppressWarnings("unchecked")
    public Enumeration populateCacheFromSearchCriteria(ModelSingletonData modelData, String criteria, int maxCount) {
        for (AbstractMobileModel model : applicationManager.getModels()) {
            if (model.getModelData() == modelData) {
                List<AbstractMobileModel> found = helper.find(model.getClass(), criteria, modelData.cache, maxCount);
                for (AbstractMobileModel m : found) {
                    if (!modelData.cache.containsKey(m.getPk())) modelData.cache.put(m.getPk(), m);
                }
                return Collections.enumeration(found);
            }
        }
        return Collections.emptyEnumeration();
    }

    public void addRowToDataFile(AbstractMobileModel model) throws Exception {
        helper.queueRow(model);
    }

    public void writeTableNow(AbstractMobileModel model) throws Exception {
        helper.writeRowNow(model);
    }

    public void addModelToOutTable(AbstractMobileModel model) throws Exception {
        helper.queueOut(model);
    }

    public void writeOutTableNow(AbstractMobileModel model) throws Exception {
        helper.queueOut(model);
        helper.flush();
    }

    public void flushOutTable() {
        helper.flush();
    }

    // Changes still waiting for upload.
    public int getUploadCacheSize() {
        return count("SELECT COUNT(*) FROM " + SQLLiteHelper.OUT_TABLE + " WHERE uploadFlag=0");
    }

    // Records held in the model tables.
    public int getDownloadCacheSize() {
        int size = 0;
        for (String table : helper.modelTables()) {
            size += count("SELECT COUNT(*) FROM " + table);
        }
        return size;
    }

    public boolean isTableEmpty(String table) {
        helper.flush();
        return !helper.tableExists(table) || count("SELECT COUNT(*) FROM \"" + table + "\"") == 0;
    }

    private int count(String sql) {
        helper.flush();
        try (Cursor c = helper.getReadableDatabase().rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    // When the oldest change still waiting for upload was made, or null when none waits.
    public Date getOldestUploadRecord() {
        helper.flush();
        try (Cursor c = helper.getReadableDatabase().rawQuery("SELECT MIN(timestamp) FROM " + SQLLiteHelper.OUT_TABLE + " WHERE uploadFlag=0", null)) {
            return c.moveToFirst() && !c.isNull(0) ? new Date(c.getLong(0)) : null;
        }
    }

    // Drops the out-table rows the server has saved.
    public void removeOldOutTableRecords() {
        helper.flush();
        helper.getWritableDatabase().delete(SQLLiteHelper.OUT_TABLE, "uploadFlag=?", new String[]{"1"});
    }

    public void initializeUpdateCount() {
        applicationManager.updateCount = getUploadCacheSize();
    }

    public void initializePhotoCount() {
        applicationManager.photoCount = MobileImage.findImagesToUpload().size();
    }

    // Resets the derived references of every cached model before new data is applied.
    public void resetAllModels() {
        for (AbstractMobileModel model : applicationManager.getModels()) {
            model.resetAll();
        }
    }

    // Clears the server's data (tables and caches); the device's own records and pending uploads stay.
    public void deleteAllModelFiles() {
        clearModels(false);
    }

    /**
     * Clears the local cache. With deleteAllFiles everything goes (the device's own records, pending uploads
     * and the cached files too); otherwise the server's data only, downloaded again from the start.
     */
    public void deleteAllPersistenceFiles(boolean deleteAllFiles) {
        clearModels(deleteAllFiles);
        if (deleteAllFiles) {
            helper.dropQueued();
            helper.getWritableDatabase().delete(SQLLiteHelper.OUT_TABLE, null, null);
            deleteFiles(new File(applicationManager.getFilesDir(), "forcelink"));
        } else {
            MobileLocalSetting.saveSetting("lastRecordTimeStamp", "0");
        }
        initializeUpdateCount();
        initializePhotoCount();
    }

    private void clearModels(boolean all) {
        helper.flush();
        SQLiteDatabase db = helper.getWritableDatabase();
        for (String table : helper.modelTables()) {
            if (all || !DEVICE_TABLES.contains(table)) db.delete(table, null, null);
        }
        for (AbstractMobileModel model : applicationManager.getModels()) {
            if (all || !DEVICE_TABLES.contains(model.getClass().getSimpleName())) {
                model.resetAll();
                model.getModelData().cache.clear();
                model.getModelData().cacheAgeMap.clear();
            }
        }
    }

    private static void deleteFiles(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) deleteFiles(c);
        }
        f.delete();
    }

    // Directory (ending in '/') of the files cached under key, e.g. "sounds" or "images".
    public String getDataDirectory(String key) {
        File dir = new File(applicationManager.getFilesDir(), "forcelink/" + key);
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }

    // Fetches baseUrl + fileName into the key's directory in the background, unless it is already there.
    public void cacheWebFileLocallyInThread(final String fileName, final String baseUrl, final String cacheDirectoryKey) {
        new Thread(() -> applicationManager.getMobileService().cacheWebFileLocally(baseUrl + fileName, baseUrl, cacheDirectoryKey, false)).start();
    }
}
