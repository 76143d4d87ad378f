/*
 * Models one reference-list entry (an id, code and description, a fieldId that groups entries into
 * one lookup, and an optional parent entry), together with static finders for those lookups.
 * Entries are read from and written to pipe/tilde-delimited string records, with the String
 * constructor and getAsStringRecord using the same field order. Some finders query the persistence
 * manager by search criteria, then recheck the match and the active flag and sort by sortOrder.
 * Others scan only the in-memory modelData cache and return entries in cache order. Four lists are
 * memoised in static fields until resetAll clears them, and per-entry settings are id/value pairs
 * looked up by Setting enum id.
 */
package net.telvelin.forcelink.mobile.model;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.model.MobileReferenceListSetting.Setting;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;
import net.telvelin.forcelink.mobile.util.RecordBuilder;
import net.telvelin.forcelink.mobile.util.StringRecordEnumeration;

import org.apache.commons.lang3.StringUtils;

public class MobileReferenceList extends AbstractMobileModel implements ListDisplayModel, MobileRefList, CustomisableList {

	private static final long serialVersionUID = -965753974930517637L;

	private static final String TAG = "MobileReferenceList";

	/**
	 * Field ids name which lookup an entry belongs to, and each finder compares an entry's fieldId
	 * against one of them.
	 */
	public static final int FIELD_NOTE_TYPE = 163;

	public static final int FIELD_MATERIAL_TYPE = 19;

	public static final int FIELD_TAX_TYPES = 159;

	public static final int FIELD_CUSTOMER_TYPE = 5;
	
	public static final int FIELD_RESOLUTION_CODE = 14;
	
	public static final int FIELD_MISC_ITEM = 26;
	
	public static final int FIELD_CUSTOMER_STATUS = 203;
	
	public static final int FIELD_UNAVAILABLE_REASON = 212;
	
	public static long FIELD_INSPECTION_NOTE_TYPE = 3316;
	
	public static final int FIELD_ASSET_STATUS = 190;
	
	public static final int FIELD_TIMESHEETENTRY_ACTIVITY_TYPE = 7065;
	
	public static final int FIELD_TRANSACTION_TYPE = 4330;

	public static final int FIELD_WORK_ORDER_TYPE = 10;
	
	public static final int FIELD_WORK_REQUEST_TYPE = 22;
	
	public static final int FIELD_QUOTATION_TYPE = 2618;
	
	/**
	 * getWorkDocTypes indexes this array: 0 selects FIELD_WORK_ORDER_TYPE, 1 selects
	 * FIELD_WORK_REQUEST_TYPE and 2 selects FIELD_QUOTATION_TYPE.
	 */
	public static long[] WorkTypeLookupFieldIds = {FIELD_WORK_ORDER_TYPE,FIELD_WORK_REQUEST_TYPE,FIELD_QUOTATION_TYPE};
	
	public static long[] AssetCustomLookupFieldIds = {1181,1180,1176,1174,1173};
	
	public static long[] WorkOrderCustomLookupFieldIds = {1277,1276,1274,1272,1271,2361,2362,2363,2364,2365};
	
	public static long[] WorkRequestCustomLookupFieldIds = {1595,1594,1593,1591,1590,2394,2397,2396,2395,2393};

	public static long[] QuotationCustomLookupFieldIds = {2609,2608,2602,2600,2599,2598,2605,2604,2603,2595};
	
	public static long[] CustomerCustomLookupFieldIds = {1437,1439,1440,1443,1444,2267,2268,2269,2270,2271,2366,2367,2368,2369,2370,2371,2372,2373,2374,2375,2376,2377,2378,2379,2380,2381,2382,2383,2384,2385,2480,2481,2482,2483,2484,2485,2486,2487,2488,2489};
	
	public static long[] WorkImageCustomLookupFieldIds = {4443,4445,4440,4441,4439};
	
	/**
	 * The default constructor allocates CUSTOM_FIELD_COUNT + 1 custom strings, so 21 slots.
	 */
	public static final int CUSTOM_FIELD_COUNT = 20;

	/**
	 * Memoised results of the four no-argument getters below; each is filled on its first call and
	 * set back to null by resetAll.
	 */
	private static List<MobileReferenceList> assetStatuses, taxTypes, miscellaneousItems, activityTypes;

	/**
	 * Shared cache of loaded entries, keyed by the id as a string (the same value getPk returns);
	 * get and the cache-scanning finders read it.
	 */
	private static ModelSingletonData<MobileReferenceList> modelData = new ModelSingletonData<MobileReferenceList>(
			AbstractMobileModel.ReferenceList);

	private long id = -1;

	private String code = null;

	private String type = null;

	private String status = null;

	private String description = null;

	private long fieldId = -1;

	/**
	 * 0 means no parent, and getParent then returns null without a lookup.
	 */
	private long parentId = 0;

	/**
	 * Finders that sort use this in ascending order; it is not part of the string record, so
	 * entries built from a record keep 0.
	 */
	private int sortOrder = 0;

	private Set<MobileReferenceListSetting> settings = new HashSet<MobileReferenceListSetting>();
	
	private long systemReferenceListId = 0;

	/**
	 * Lazily filled by getParent and cleared by resetAll.
	 */
	private MobileReferenceList parent = null;

	public MobileReferenceList() {
		super();
		customStrings = new String[CUSTOM_FIELD_COUNT + 1];
	}

	/**
	 * Stores the given customStrings array reference directly; settings, sortOrder, type and
	 * status keep their defaults.
	 */
	public MobileReferenceList(long id, String code, String description, long fieldId, long parentId, boolean active, String[] customStrings) {
		this.id = id;
		this.code = code;
		this.description = description;
		this.fieldId = fieldId;
		this.parentId = parentId;
		setActive(active);
		this.customStrings = customStrings;
	}

	/**
	 * Reads id, code, description, fieldId and parentId in that order, then the active flag only
	 * if one more element is present, so a five-field record leaves the active flag at its
	 * inherited default.
	 */
	public MobileReferenceList(String strObjectRecord) throws Exception {
		StringRecordEnumeration strObjectRecordEnumerator = new StringRecordEnumeration(strObjectRecord, "|", "~");

		id = strObjectRecordEnumerator.nextLong();
		code = strObjectRecordEnumerator.nextElement();
		description = strObjectRecordEnumerator.nextElement();
		fieldId = strObjectRecordEnumerator.nextLong();
		parentId = strObjectRecordEnumerator.nextLong();
		if (strObjectRecordEnumerator.hasMoreElements()) {
			setActive(strObjectRecordEnumerator.nextBoolean());
		}
	}

	@Override
	public ModelSingletonData<MobileReferenceList> getModelData() {
		return modelData;
	}

	@Override
	public void reset() {
	}

	@Override
	public void resetAll() {
		miscellaneousItems = null;
		taxTypes = null;
		assetStatuses = null;
		activityTypes = null;
		parent = null;
	}

	@Override
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	@Indexed
	public String getCode() {
		return code;
	}

	@Override
	public Object getType() {
		return type;
	}

	@Override
	public Object getStatus() {
		return status;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setCode(String code) {
		this.code = code;
	}

	@Indexed
	public long getFieldId() {
		return fieldId;
	}

	public void setFieldId(long fieldId) {
		this.fieldId = fieldId;
	}

	@Indexed
	public long getParentId() {
		return parentId;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	/**
	 * Writes the same six values in the order the String constructor reads them, so a record
	 * survives a round trip; sortOrder, settings, type and status are not included.
	 */
	@JsonIgnore
	public String getAsStringRecord() {
		RecordBuilder recordBuilder = new RecordBuilder("|", "~");
		recordBuilder.append(id);
		recordBuilder.append(code);
		recordBuilder.append(description);
		recordBuilder.append(fieldId);
		recordBuilder.append(parentId);
		recordBuilder.append(isActive());

		return recordBuilder.toString();
	}

	/**
	 * Asks the persistence manager for "fieldId=N", keeps only active entries whose fieldId really
	 * matches, then sorts ascending by sortOrder. For example, sort orders 3, 1, 2 come back as 1,
	 * 2, 3, and ties keep enumeration order because Collections.sort is stable. When nothing
	 * matches, an empty list is returned.
	 */
	public static List<MobileReferenceList> getReferenceListForFieldId(long referenceListFieldId) {
		List<MobileReferenceList> v = new ArrayList<MobileReferenceList>();
		Enumeration<MobileReferenceList> e = ApplicationManager.getInstance().getPersistenceManager().populateCacheFromSearchCriteria(modelData,
				"fieldId=" + referenceListFieldId);
		while (e.hasMoreElements()) {
			MobileReferenceList referenceList = e.nextElement();
			if (referenceList.getFieldId() == referenceListFieldId && referenceList.isActive()) {
				v.add(referenceList);
			}
		}
		Collections.sort(v, new Comparator<MobileReferenceList>() {

			@Override
			public int compare(MobileReferenceList l1, MobileReferenceList l2) {
				return l1.getSortOrder() - l2.getSortOrder();
			}
		});
		return v;
	}

	public static List<MobileReferenceList> getResolutionCodes(long parentId) {
		return getForFieldAndParentId(FIELD_RESOLUTION_CODE, parentId);
	}

	/**
	 * Same as getReferenceListForFieldId, with parentId added to both the query and the recheck;
	 * fieldId 14 and parentId 7 produce the criteria "fieldId=14 and parentId=7".
	 */
	public static List<MobileReferenceList> getForFieldAndParentId(long referenceListFieldId, long parentId) {
		Log.d(TAG,"getForFieldAndParentId("+referenceListFieldId+","+parentId);

		List<MobileReferenceList> v = new ArrayList<MobileReferenceList>();
		Enumeration<MobileReferenceList> e = ApplicationManager.getInstance().getPersistenceManager().populateCacheFromSearchCriteria(modelData,
				"fieldId=" + referenceListFieldId + " and parentId=" + parentId);
		while (e.hasMoreElements()) {
			MobileReferenceList referenceList = e.nextElement();
			if (referenceList.getFieldId() == referenceListFieldId && referenceList.isActive()) {
				if (referenceList.getParentId() == parentId) {
					v.add(referenceList);
				}
			}
		}
		Log.d(TAG,"v.size()="+v.size());
		Collections.sort(v, new Comparator<MobileReferenceList>() {

			@Override
			public int compare(MobileReferenceList l1, MobileReferenceList l2) {
				return l1.getSortOrder() - l2.getSortOrder();
			}
		});
		return v;
	}

	/**
	 * Returns the first active entry for the field whose code matches case-insensitively through
	 * MobileStringUtils, or null if none does.
	 */
	public static MobileReferenceList getForFieldAndCode(long referenceListFieldId, String code) {
		Log.d(TAG,"getForFieldAndCode("+referenceListFieldId+","+code);

		List<MobileReferenceList> v = new ArrayList<MobileReferenceList>();
		Enumeration<MobileReferenceList> e = ApplicationManager.getInstance().getPersistenceManager().populateCacheFromSearchCriteria(modelData,
				"fieldId=" + referenceListFieldId + " and code=" + code);
		while (e.hasMoreElements()) {
			MobileReferenceList referenceList = e.nextElement();
			if (referenceList.getFieldId() == referenceListFieldId && referenceList.isActive()) {
				if (MobileStringUtils.equalsIgnoreCase(referenceList.getCode(), code)) {
					return referenceList;
				}
			}
		}
		return null;
	}

	public static List<MobileReferenceList> getMaterialTypes(long parentId) {
		return getForFieldAndParentId(FIELD_MATERIAL_TYPE, parentId);
	}
	
	@SuppressWarnings("unchecked")
	public static List<MobileReferenceList> getMiscellaneousItems() {
		if (miscellaneousItems == null) {
			miscellaneousItems = getReferenceListForFieldId(FIELD_MISC_ITEM);
		}

		return miscellaneousItems;
	}

	@SuppressWarnings("unchecked")
	public static List<MobileReferenceList> getTaxTypes() {
		if (taxTypes == null) {
			taxTypes = getReferenceListForFieldId(FIELD_TAX_TYPES);
		}

		return taxTypes;
	}

	@SuppressWarnings("unchecked")
	public static List<MobileReferenceList> getAssetStatuses() {
		if (assetStatuses == null) {
			assetStatuses = getReferenceListForFieldId(FIELD_ASSET_STATUS);
		}

		return assetStatuses;
	}

	@SuppressWarnings("unchecked")
	public static List<MobileReferenceList> getTimesheetActivityTypes() {
		if (activityTypes == null) {
			activityTypes = getReferenceListForFieldId(FIELD_TIMESHEETENTRY_ACTIVITY_TYPE);
		}

		return activityTypes;
	}

	public AbstractMobileModel constructFromString(String strObjectRecord) throws Exception {
		return new MobileReferenceList(strObjectRecord);
	}

	@Override
	public String getPk() {
		return "" + id;
	}

	@JsonIgnore
	public MobileReferenceList getParent() {
		if (parentId == 0) {
			return null;
		}
		if (parent == null) {
			parent = MobileReferenceList.get(parentId);
		}
		return parent;
	}

	/**
	 * Checks modelData.cache first. On a miss, and only if lazy loading is supported, it falls
	 * back to the persistence manager's cache and stores any hit in modelData.cache, so the next
	 * call finds it directly. Otherwise it returns null.
	 */
	public static MobileReferenceList get(long referenceListId) {
		MobileReferenceList referenceList = modelData.cache.get("" + referenceListId);
		if (referenceList == null && modelData.supportsLazyLoading) {
			// Fall back to the persistence cache
			MobileReferenceList referenceListWithoutRelations = (MobileReferenceList) ApplicationManager.getInstance().getPersistenceManager()
					.getFromCache(MobileReferenceList.class, "" + referenceListId);

			if (referenceListWithoutRelations != null) {
				modelData.cache.put("" + referenceListId, referenceListWithoutRelations);
				referenceList = referenceListWithoutRelations;
			}
		}
		return referenceList;
	}

	@JsonIgnore
	public String getStructureDesc() {
		MobileReferenceList rl = this;
		StringBuilder sb = new StringBuilder(description);

		int i = 0;
		while (rl.getParent() != null) {
			sb.insert(0, rl.getParent().getDescription() + "> ");
			rl = rl.getParent();
			// Caps the walk at 21 ancestors, which keeps a parent cycle from looping forever.
			if (++i > 20) {
				break;
			}
		}
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	public static List<MobileReferenceList> getWorkDocTypes(int fieldIndex) {
		List<MobileReferenceList> retVal = new ArrayList<MobileReferenceList>();
		Enumeration<MobileReferenceList> e = modelData.cache.elements();
		while (e.hasMoreElements()) {
			MobileReferenceList r = e.nextElement();
			if (r.getFieldId() == WorkTypeLookupFieldIds[fieldIndex] && r.isActive()) {
				retVal.add(r);
			}
		}
		return retVal;
	}

	@SuppressWarnings("unchecked")
	public static List<MobileReferenceList> getCustomerTypes() {
		List<MobileReferenceList> retVal = new ArrayList<MobileReferenceList>();
		Enumeration<MobileReferenceList> e = modelData.cache.elements();
		while (e.hasMoreElements()) {
			MobileReferenceList r = e.nextElement();
			if (r.getFieldId() == FIELD_CUSTOMER_TYPE && r.isActive()) {
				retVal.add(r);
			}
		}
		return retVal;
	}

	/**
	 * Keeps active note types that have at least one of three settings set to "true": instructions
	 * to field, feedback from field, or information to customer.
	 */
	public static List<MobileReferenceList> getManagerNoteTypes() {
		List<MobileReferenceList> notes = new ArrayList<MobileReferenceList>();
		Enumeration<MobileReferenceList> e = modelData.cache.elements();
		while (e.hasMoreElements()) {
			MobileReferenceList rl = e.nextElement();
			if (rl.getFieldId() == FIELD_NOTE_TYPE && rl.isActive()
					&& (rl.getSettingBooleanValue(MobileReferenceListSetting.Setting.NOTE_TYPE_INSTRUCTIONS_TO_FIELD) || rl.getSettingBooleanValue(MobileReferenceListSetting.Setting.NOTE_TYPE_FEEDBACK_FROM_FIELD) || rl
							.getSettingBooleanValue(MobileReferenceListSetting.Setting.NOTE_TYPE_INFORMATION_TO_CUSTOMER))) {
				notes.add(rl);
			}
		}
		return notes;
	}
	
	/**
	 * Narrower than getManagerNoteTypes: only the feedback-from-field setting qualifies a note
	 * type.
	 */
	public static List<MobileReferenceList> getResourceNoteTypes() {
		List<MobileReferenceList> notes = new ArrayList<MobileReferenceList>();
		Enumeration<MobileReferenceList> e = modelData.cache.elements();
		while (e.hasMoreElements()) {
			MobileReferenceList rl = e.nextElement();
			if (rl.getFieldId() == FIELD_NOTE_TYPE && rl.isActive() && rl.getSettingBooleanValue(MobileReferenceListSetting.Setting.NOTE_TYPE_FEEDBACK_FROM_FIELD)) {
				notes.add(rl);
			}
		}
		return notes;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public Set<MobileReferenceListSetting> getSettings() {
		return settings;
	}

	public void setSettings(Set<MobileReferenceListSetting> settings) {
		this.settings = settings;
	}

	@JsonIgnore
	public String getSettingValue(Setting settingId) {
		for (MobileReferenceListSetting setting : getSettings()) {
			if (settingId.getId() == setting.getSettingId()) {
				return setting.getSettingValue();
			}
		}
		return null;
	}

	@JsonIgnore
	public boolean getSettingBooleanValue(Setting settingId) {
		return "true".equals(getSettingValue(settingId));
	}

	@JsonIgnore
	public int getSettingIntValue(Setting settingId) {
		String fieldValue = getSettingValue(settingId);
		return StringUtils.isNotBlank(fieldValue) && StringUtils.isNumeric(fieldValue) ? Integer.parseInt(fieldValue) : 0;
	}

	@Override
	public String getSortCriteria() {
		return "";
	}

	/**
	 * List screens display the description as the entry's text.
	 */
	@Override
	public String getListText() {
		return getDescription();
	}

	/**
	 * Set only through the setter; neither the string record nor the String constructor touches
	 * it.
	 */
	private boolean defaultValue;
	
	public boolean isDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(boolean defaultValue) {
		this.defaultValue = defaultValue;
	}

	public long getSystemReferenceListId() {
		return systemReferenceListId;
	}

	public void setSystemReferenceListId(long systemReferenceListId) {
		this.systemReferenceListId = systemReferenceListId;
	}
}
