/*
 * Stores translations as pipe-separated records, with fields read and written in the same fixed
 * order. Lookups go through a static index from a composite key to a description. The index is
 * built lazily in getTranslation and thrown away by addToCache and resetAll. It is also rebuilt
 * whenever the cache size differs from the size it was built at, which catches changes made
 * without those calls.
 */
package net.telvelin.forcelink.mobile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Hashtable;

import net.telvelin.forcelink.mobile.util.MobileStringUtils;
import net.telvelin.forcelink.mobile.util.RecordBuilder;
import net.telvelin.forcelink.mobile.util.StringRecordEnumeration;

// The description of one model instance (modelName + pk) in one language (languageCode).
public class MobileTranslation extends AbstractMobileModel {

    private static final long serialVersionUID = 1L;

    private static ModelSingletonData<MobileTranslation> modelData = new ModelSingletonData<MobileTranslation>(AbstractMobileModel.Translation);

    // "languageCode_modelName_modelPk" -> translated description; rebuilt after the cache changes.
    private static Hashtable<String, String> index;
    /**
     * The cache size when the index was last built; a mismatch forces a rebuild.
     */
    private static int indexedCount;

    private long id;
    private String modelName;
    private String modelPk;
    private String languageCode;
    private String description;

    public MobileTranslation() {
    }

    /**
     * The field order must match getAsStringRecord, with the active flag last.
     */
    public MobileTranslation(String record) {
        StringRecordEnumeration e = new StringRecordEnumeration(record, "|", "~");
        id = e.nextLong();
        modelName = e.nextElement();
        modelPk = e.nextElement();
        languageCode = e.nextElement();
        description = e.nextElement();
        setActive(e.nextBoolean());
    }

    @JsonIgnore
    public String getAsStringRecord() {
        RecordBuilder rb = new RecordBuilder("|", "~");
        rb.append(id);
        rb.append(modelName);
        rb.append(modelPk);
        rb.append(languageCode);
        rb.append(description);
        rb.append(isActive());
        return rb.toString();
    }

    @Override
    public AbstractMobileModel constructFromString(String record) throws Exception {
        return new MobileTranslation(record);
    }

    @Override
    @JsonIgnore
    public ModelSingletonData<MobileTranslation> getModelData() {
        return modelData;
    }

    @Override
    public String getPk() {
        return "" + id;
    }

    @Override
    public void reset() {
    }

    @Override
    public void addToCache() {
        super.addToCache();
        // Dropping the index makes the next lookup rebuild it, including the new translation.
        index = null;
    }

    @Override
    public void resetAll() {
        super.resetAll();
        index = null;
    }

    /**
     * The description of that model instance in the language chosen on this device (local
     * setting "languageCode"), or null when no language is chosen or there is no translation.
     */
    public static String getTranslation(String modelName, String pk) {
        String lang = MobileLocalSetting.getSettingValue("languageCode");
        if (MobileStringUtils.isBlank(lang)) return null;
        // The index is read once into a local, so a concurrent reset cannot clear it midway
        // through a lookup; a new index is published only after it is fully built.
        Hashtable<String, String> ix = index;
        if (ix == null || indexedCount != modelData.cache.size()) {
            ix = new Hashtable<String, String>();
            indexedCount = modelData.cache.size();
            for (MobileTranslation t : modelData.cache.values()) {
                // Inactive translations and null descriptions are skipped. When two translations
                // share a key, the one met later in iteration wins.
                if (t.isActive() && t.description != null) ix.put(key(t.languageCode, t.modelName, t.modelPk), t.description);
            }
            index = ix;
        }
        return ix.get(key(lang, modelName, pk));
    }

    private static String key(String lang, String modelName, String pk) {
        // Only the language is lower-cased, so languages match without regard to case while model
        // names and pks must match exactly, e.g. ("EN", "Asset", "12") gives "en_Asset_12"; a null
        // language becomes "null".
        return String.valueOf(lang).toLowerCase() + "_" + modelName + "_" + pk;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getModelPk() {
        return modelPk;
    }

    public void setModelPk(String modelPk) {
        this.modelPk = modelPk;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
