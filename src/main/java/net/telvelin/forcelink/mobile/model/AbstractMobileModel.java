/*
 * Base class for the app's data records: it serialises them to JSON with a "className" type tag,
 * keeps each record type's shared cache, and queues local edits for upload. insert, update and
 * delete stamp the record, set its action flag, queue it for upload when the type allows it, and
 * append it to the data file; insert and delete then refresh the cache of that type through
 * getModelData. Cache eviction, lazy loading through the persistence manager, and get all work on
 * the ModelSingletonData object that each subclass supplies. Custom fields live in 1-based arrays.
 * Static helpers sort lists, format distances and make unique ids.
 */
package net.telvelin.forcelink.mobile.model;

import android.location.Location;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javadz.beanutils.BeanUtils;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.persistence.DataSynchronisationManager;
import net.telvelin.forcelink.mobile.util.MobileModelEnum;

/**
 * Jackson writes and reads the "className" property with these names, so a subclass that is not
 * listed here cannot be read back from JSON.
 */
@JsonSubTypes({
        @JsonSubTypes.Type(value = MobileAsset.class, name = "MobileAsset"),
        @JsonSubTypes.Type(value = MobileAssetType.class, name = "MobileAssetType"),
        @JsonSubTypes.Type(value = MobileBillOfMaterialsGroup.class, name = "MobileBillOfMaterialsGroup"),
        @JsonSubTypes.Type(value = MobileBillOfMaterialsItem.class, name = "MobileBillOfMaterialsItem"),
        @JsonSubTypes.Type(value = MobileCreateWorkDocInfo.class, name = "MobileCreateWorkDocInfo"),
        @JsonSubTypes.Type(value = MobileCustomer.class, name = "MobileCustomer"),
        @JsonSubTypes.Type(value = MobileCustomField.class, name = "MobileCustomField"),
        @JsonSubTypes.Type(value = MobileCustomReferenceList.class, name = "MobileCustomReferenceList"),
        @JsonSubTypes.Type(value = MobileImage.class, name = "MobileImage"),
        @JsonSubTypes.Type(value = MobileInspectionInstruction.class, name = "MobileInspectionInstruction"),
        @JsonSubTypes.Type(value = MobileInspectionListGroup.class, name = "MobileInspectionListGroup"),
        @JsonSubTypes.Type(value = MobileInspectionListItem.class, name = "MobileInspectionListItem"),
        @JsonSubTypes.Type(value = MobileLocalSetting.class, name = "MobileLocalSetting"),
        @JsonSubTypes.Type(value = MobileMaterial.class, name = "MobileMaterial"),
        @JsonSubTypes.Type(value = MobileMaterialStock.class, name = "MobileMaterialStock"),
        @JsonSubTypes.Type(value = MobileMessage.class, name = "MobileMessage"),
        @JsonSubTypes.Type(value = MobilePositionRecord.class, name = "MobilePositionRecord"),
        @JsonSubTypes.Type(value = MobileQuotation.class, name = "MobileQuotation"),
        @JsonSubTypes.Type(value = MobileReferenceList.class, name = "MobileReferenceList"),
        @JsonSubTypes.Type(value = MobileResource.class, name = "MobileResource"),
        @JsonSubTypes.Type(value = MobileSetting.class, name = "MobileSetting"),
        @JsonSubTypes.Type(value = MobileShiftType.class, name = "MobileShiftType"),
        @JsonSubTypes.Type(value = MobileStatus.class, name = "MobileStatus"),
        @JsonSubTypes.Type(value = MobileSystemReferenceList.class, name = "MobileSystemReferenceList"),
        @JsonSubTypes.Type(value = MobileUser.class, name = "MobileUser"),
        @JsonSubTypes.Type(value = MobileWorkDocNote.class, name = "MobileWorkDocNote"),
        @JsonSubTypes.Type(value = MobileWorkOrder.class, name = "MobileWorkOrder"),
        @JsonSubTypes.Type(value = MobileWorkRequest.class, name = "MobileWorkRequest"),
        @JsonSubTypes.Type(value = MobileTranslation.class, name = "MobileTranslation"),
        @JsonSubTypes.Type(value = MobileOrgStructure.class, name = "MobileOrgStructure"),
        @JsonSubTypes.Type(value = MobileArcGISLayer.class, name = "MobileArcGISLayer"),
        @JsonSubTypes.Type(value = MobileStockTake.class, name = "MobileStockTake"),
        @JsonSubTypes.Type(value = MobileMaterialSupplier.class, name = "MobileMaterialSupplier"),
        @JsonSubTypes.Type(value = MobileStore.class, name = "MobileStore"),
        @JsonSubTypes.Type(value = MobileResourceAttribute.class, name = "MobileResourceAttribute"),
        @JsonSubTypes.Type(value = MobileFieldAccess.class, name = "MobileFieldAccess")
})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.PROPERTY, property="className")
public abstract class AbstractMobileModel implements MobileModel,Serializable{
	// Changing this value stops previously serialised instances from deserialising.
	private static final long serialVersionUID = 3886093990733572661L;
	private static final String TAG = "AbstractMobileModel";

	protected String rowid;
	// Holds one of the ACTION_ constants once insert, update or delete has run; the initial 0
	// matches none of them.
	protected int actionFlag = 0;


	protected boolean active=true;
	//--------------following are place holders for "CUSTOM" data
	protected String[] customStrings=new String[0];
	// The custom arrays start empty, so the indexed setters throw ArrayIndexOutOfBoundsException
	// until a whole array of the right length has been set.
	protected double[] customNumbers=new double[0];
	protected long[] customDates=new long[0];
	protected long[] customLookupIds=new long[0];
	// The getter returns this list itself, so callers that edit it change the model.
	private List<String> mobileFlags = new ArrayList<>();


	// addToCache compares against ACTION_DELETE to decide between removing and storing the record.
	public static int ACTION_DELETE = 1;
	public static int ACTION_INSERT = 2;
	public static int ACTION_UPDATE = 3;


	// A null array gives a new empty array, which is not stored back in the field.
	public String[] getCustom() {
		if (customStrings == null) return new String[0];
		return customStrings;
	}

	public double[] getCustomNumbers() {
		if (customNumbers == null) return new double[0];
		return customNumbers;
	}

	public long[] getCustomDate() {
		if (customDates == null) return new long[0];
		return customDates;
	}


	public void setCustomDate(long[] customDates) {
		this.customDates = customDates;
	}

	// Field numbers start at 1. Field 3 writes customDates[2], and a number past the array length
	// throws.
	public void setCustomDate(int fieldNumber, long customDate) {
		customDates[fieldNumber-1] = customDate;
	}

	// A field number past the end gives 0 rather than throwing, but 0 or a negative number still
	// throws.
	public long getCustomDate(int fieldNumber) {
		if (customDates == null) return 0;
		if (fieldNumber-1 >= customDates.length) return 0;
		return customDates[fieldNumber-1];
	}

	// Unlike the other array getters, this one does not replace null.
	public long[] getCustomLookups() {
		return customLookupIds;
	}

	public void setCustomLookups(long[] customLookups) {
		this.customLookupIds = customLookups;
	}

	public long getCustomLookupId(int fieldNumber) {
		if (customLookupIds == null) return 0;
		if (fieldNumber-1 >= customLookupIds.length) return 0;
		return customLookupIds[fieldNumber-1];
	}

	// A missing or out-of-range field passes id 0 to the reference list lookup.
	public MobileReferenceList getCustomLookup(int fieldNumber) {
		return MobileReferenceList.get(getCustomLookupId(fieldNumber));
	}

	public String getRowid() {
		return rowid;
	}

	public void setRowid(String rowid) {
		this.rowid = rowid;
	}


	// Comes from the enum held in the type's shared data. hashCode and getUniversalPk use it, so
	// each model type needs its own id.
	@JsonIgnore
	public int getModelNameId() {
		return getModelData().modelEnum.getId();
	}

	public String getModelName() {
		return getModelData().modelEnum.getName();
	}

	// Gives the simple class name, which matches the subtype names listed above.
	public String getClassName() {
		return getClass().getSimpleName();
	}
	// The input is discarded on purpose, so a className value in JSON never changes the object.
	public void setClassName(String s) {

	}

	// Queues the writes rather than performing them at once.
	public void update() {
		update(false);
	}

	// Unlike insert and delete, this does not touch the cache. updateNow picks the immediate write
	// calls instead of the queuing ones, both for the upload table and for the data file.
	public void update(boolean updateNow) {
		try {
			setUpdateTimeStamp(System.currentTimeMillis());
			setActionFlag(ACTION_UPDATE);
			// Types that override isSupportsUpload to return false are only written locally and
			// are not counted for sync.
			if (isSupportsUpload()) {
				if (updateNow) {
					ApplicationManager.getInstance().getPersistenceManager().writeOutTableNow(this);
				} else {
					ApplicationManager.getInstance().getPersistenceManager().addModelToOutTable(this);
				}
				DataSynchronisationManager.incrementUpdateCount();
			}
			if (updateNow) {
				ApplicationManager.getInstance().getPersistenceManager().writeTableNow(this);
			} else {
				ApplicationManager.getInstance().getPersistenceManager().addRowToDataFile(this);
			}
		} catch (Exception ex) {
			// Exceptions are reported and swallowed, so callers get no sign that the write failed
			// and the action flag may already be changed.
			ApplicationManager.getInstance().reportCrashToCrashlytics(ex,getModelName() + " update",getClass());
		}
	}

	// The timestamp and flag must be set before queuing, because the queued and written row is
	// this same object.
	public void insert() {
		try {
			setUpdateTimeStamp(System.currentTimeMillis());
			setActionFlag(ACTION_INSERT);
			if (isSupportsUpload()) {
				ApplicationManager.getInstance().getPersistenceManager().addModelToOutTable(this);
				DataSynchronisationManager.incrementInsertCount();
			}
			ApplicationManager.getInstance().getPersistenceManager().addRowToDataFile(this);
			// Runs last, so the record enters the cache only after both persistence calls have
			// returned without throwing.
			addToCache();
		} catch (Exception ex) {
			ApplicationManager.getInstance().reportCrashToCrashlytics(ex,getModelName() + " insert",getClass());
		}
	}

	// No timestamp is set here, so the stored updateTimeStamp stays at the last insert or update.
	public void delete() {
		try {
			setActionFlag(ACTION_DELETE);
			if (isSupportsUpload()) {
				ApplicationManager.getInstance().getPersistenceManager().addModelToOutTable(this);
				// Deletes go into the update counter; there is no separate delete count.
				DataSynchronisationManager.incrementUpdateCount();
			}
			ApplicationManager.getInstance().getPersistenceManager().addRowToDataFile(this);
			// Because the flag is now ACTION_DELETE, addToCache removes the record instead of
			// storing it.
			addToCache();
		} catch (Exception ex) {
			ApplicationManager.getInstance().reportCrashToCrashlytics(ex,getModelName() + " delete",getClass());
		}
	}

	// Hook for subclasses; the default queues every change for upload.
	protected boolean isSupportsUpload() {
		return true;
	}

	// The cache is keyed by getPk, so a second record with the same key replaces the first.
	public void addToCache() {
		ModelSingletonData modelData = getModelData();
		if(getActionFlag()==ACTION_DELETE) {
			modelData.cache.remove(getPk());
			return;
		}
		modelData.cache.put(getPk(), this);
		// Only lazy-loading types record ages and are capped; other types keep every record in
		// memory.
		if (modelData.supportsLazyLoading) {
			modelData.cacheAgeMap.put(getPk(), System.currentTimeMillis());
			retireCache();
		}
	}

	// Evicts from the age map and the cache together, one oldest entry per loop, until 2000
	// entries remain. For example, 2003 entries take three full scans.
	private void retireCache() {
		ModelSingletonData modelData = getModelData();
		// Each eviction scans every key, so the cost grows with the cache size.
		while (modelData.cacheAgeMap.size() > 2000) {
			long earliestTime = System.currentTimeMillis();
			Object oldestKey = null;
			Enumeration keys = modelData.cacheAgeMap.keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				if ((Long) modelData.cacheAgeMap.get(key) < earliestTime) {
					earliestTime = (Long) modelData.cacheAgeMap.get(key);
					oldestKey = key;
				}
			}
			modelData.cacheAgeMap.remove(oldestKey);
			modelData.cache.remove(oldestKey);
		}
	}

	// The methods here rely on this returning the same object on every call for a type, so that
	// cache entries persist between instances.
	@JsonIgnore
	public abstract ModelSingletonData getModelData();

	// Looks in memory first. For lazy-loading types, a miss falls back to the persistence layer
	// and keeps any hit. Other types return null on a miss.
	public MobileModel get(String pk) {
		MobileModel m = (MobileModel) getModelData().cache.get(pk);
		if(m!=null) {
			return m;			
		}
		if (getModelData().supportsLazyLoading) {
			m =ApplicationManager.getInstance().getPersistenceManager().getFromCache(getClass(), pk);
			if(m!=null) {
				// Records loaded here get no age entry, so retireCache never evicts them.
				getModelData().cache.put(pk, m);
			}
		}
		return m;
	}


	// Any instance can be used, because it resets every cached record of its own type through the
	// shared cache.
	public void resetAll() {
		Enumeration e = this.getModelData().cache.elements();
		while (e.hasMoreElements()) {
			MobileModel mm = (MobileModel) e.nextElement();
			mm.reset();
		}
	}

	public int getActionFlag() {
		return actionFlag;
	}

	public void setActionFlag(int actionFlag) {
		this.actionFlag = actionFlag;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	// A 1-based index past the end gives null. An index of 0 or less throws.
	public String getCustom(int index) {
		if (customStrings == null) return null;
		if (index-1 >= customStrings.length) return null;
		return customStrings[index-1];
	}

	// Throws when the index exceeds the array length; see the note on the arrays.
	public void setCustom(int index, String s) {
		customStrings[index-1] = s;
	}

	public void setCustom(String[] custom) {
		this.customStrings = custom;
	}

	public double getCustomNumber(int index) {
		if (customNumbers == null) return 0;
		if (index-1 >= customNumbers.length) return 0;
		return customNumbers[index-1];
	}

	// A null value is ignored and leaves the stored number unchanged.
	public void setCustomNumber(int index, Double d) {
		if(d!=null){
			customNumbers[index-1] = d.doubleValue();
		}
	}

	// Returns 0.0 when the field is missing, so a zero stored value cannot be told apart from no
	// value.
	public Double getCustomNumber1() {
		return new Double(getCustomNumber(1));
	}

	public Double getCustomNumber2() {
		return new Double(getCustomNumber(2));
	}

	public Double getCustomNumber3() {
		return new Double(getCustomNumber(3));
	}

	public Double getCustomNumber4() {
		return new Double(getCustomNumber(4));
	}

	public Double getCustomNumber5() {
		return new Double(getCustomNumber(5));
	}

	public void setCustomNumbers(double[] customNumbers) {
		this.customNumbers = customNumbers;
	}

	// Same 1-based rule and bounds behaviour as setCustomDate.
	public void setCustomLookup(int index, long lookup) {
		customLookupIds[index-1] = lookup;
	}


	// Returns the live shared table of the type, not a copy.
	@JsonIgnore
	public Hashtable getCache() {
		return getModelData().cache;
	}

	public long getUpdateTimeStamp() {
		return updateTimeStamp;
	}

	public void setUpdateTimeStamp(long updateTimeStamp) {
		this.updateTimeStamp = updateTimeStamp;
	}

	public static String getDistanceFromResourceText(MobileLocation location) {
		return getDistanceFromResourceText(location.getDistanceFromResource());
	}

	// Under 1 km the result is whole metres, over 10 km whole kilometres, and in between
	// kilometres to one decimal. Digits are truncated, not rounded.
	public static String getDistanceFromResourceText(double distance) {
		String text = "";
		// For example, 850.7 gives "850m".
		if (distance < 1000) {
			text = ((int) distance) + "m";
		} else if (distance > 10000) {
			// For example, 12345 gives 12 through integer division, so "12km".
			text = ((int) distance) / 1000 + "km";
		} else {
			// For example, 1234 gives 12.34, truncated to 12, then 1.2, so "1.2km"; 1999 gives
			// "1.9km", and exactly 10000 lands here as "10.0km".
			text = (((double) ((int) (distance / 100.0))) / 10.0) + "km";
			// keep one decimal place, which also strips the unit appended above
			if (text.indexOf('.') > -1 && text.indexOf('.') < text.length() - 2) {
				text = text.substring(0, text.indexOf('.') + 2);
			}
			text += "km";
		}
		return text;
	}


	protected long updateTimeStamp = 0;

	// Shared by all subclasses and changed only inside the synchronized getNextId.
	protected static long lastId = 0;



	// Bubble sort by getListText, done in place. Every element must be a CustomisableList,
	// otherwise a ClassCastException is thrown. Equal texts keep their order because only a
	// strictly positive comparison swaps.
	public static void sortAlphabetically(Vector v) {
		Log.d(TAG,"starting sortAlphabetically,v.size()="+v.size());
		boolean needsSorting = true;
		if (v.size() <= 1) {
			needsSorting = false;
		}
		while (needsSorting) {
			needsSorting = false;
			// Repeats full passes until one pass makes no swap, so the worst case takes about n
			// passes over n elements.
			for (int a = 0; a < v.size() - 1; a++) {
				CustomisableList wo1 = (CustomisableList) v.elementAt(a);
				CustomisableList wo2 = (CustomisableList) v.elementAt(a + 1);
				int d = wo1.getListText().compareTo(wo2.getListText());
				// String.compareTo is case-sensitive, so "Zebra" sorts before "apple".
				if (d > 0) {
					v.setElementAt(wo1, a + 1);
					v.setElementAt(wo2, a);
					needsSorting = true;
				}
			}
		}
	}

	// Same bubble sort as the Vector version, but a null or empty list returns at once.
	public static void sortAlphabetically(List v) {
		Log.d(TAG,"starting sortAlphabetically,v.size()="+(v == null ? 0 : v.size()));
		if (v == null || v.isEmpty()) {
			return;
		}
		boolean needsSorting = true;
		if (v.size() <= 1) {
			needsSorting = false;
		}
		while (needsSorting) {
			needsSorting = false;
			for (int a = 0; a < v.size() - 1; a++) {
				CustomisableList wo1 = (CustomisableList) v.get(a);
				CustomisableList wo2 = (CustomisableList) v.get(a + 1);
				int d = wo1.getListText().compareTo(wo2.getListText());
				if (d > 0) {
					v.set(a + 1,wo1);
					v.set(a,wo2);
					needsSorting = true;
				}
			}
		}
	}

	// First stores each element's distance in metres from myLocation, then bubble-sorts the list
	// in place, nearest first. Every element must be a MobileLocation.
	public static void sortByProximity(List v, Location myLocation) {

		for (Iterator iterator = v.iterator(); iterator.hasNext(); ) {
			Location location = new Location("");
			MobileLocation mobileLocation = (MobileLocation) iterator.next();
			location.setLatitude(mobileLocation.getLatitude());
			location.setLongitude(mobileLocation.getLongitude());
			// With no current location, distances are left as they were and the sort uses the old
			// values.
			if(myLocation!=null) {
				mobileLocation.setDistanceFromResource(myLocation.distanceTo(location));
			}
		}

		boolean needsSorting = true;
		if (v.size() <= 1) {
			needsSorting = false;
		}
		// Equal distances are never swapped, so their original order is kept.
		while (needsSorting) {
			needsSorting = false;
			for (int a = 0; a < v.size() - 1; a++) {
				MobileLocation wo1 = (MobileLocation) v.get(a);
				MobileLocation wo2 = (MobileLocation) v.get(a + 1);
				if (wo1.getDistanceFromResource() > wo2.getDistanceFromResource()) {
					v.set(a + 1,wo1);
					v.set(a,wo2);
					needsSorting = true;
				}
			}
		}
	}

    // Separators for the text record format: model name, record, item, details and item details.
    public static final String modelNameDelimiter = "_";
	public static final String recordDelimiter = "|";
	public static final String itemDelimiter = "^";
	public static final String detailsDelimiter = "~";
	public static final String itemDetailsDelimiter="$";
	// Each row pairs a raw string with the token written in its place. The % sign and the record,
	// details and item delimiters are among them, so those can appear inside field text.
	public static final String[][] specialCharReplacements = {{"%", "*percent*"}, {recordDelimiter, "<pipe>"}, {detailsDelimiter, "<tilda>"}, {itemDelimiter, "<exp>"},
            {"\ufffd", "<degrees>"},{"\n","<LF>"},{"\r","<CR>"},{"\ufffd","<leftquote>"},{";","<semicolon>"}};


	// The ids are the model-name ids that hashCode, equals and getUniversalPk use. Changing one
	// changes the universal keys, for example "20_ABC" for a WorkOrder. The ids skip 12.
	public static final MobileModelEnum Asset = new MobileModelEnum(0, "Asset", false);
	public static final MobileModelEnum AssetType = new MobileModelEnum(1, "AssetType", false);
	public static final MobileModelEnum BillOfMaterialsGroup = new MobileModelEnum(2, "BillOfMaterialsGroup", false);
	public static final MobileModelEnum BillOfMaterialsItem = new MobileModelEnum(3, "BillOfMaterialsItem", false);
	public static final MobileModelEnum CreateWorkDocInfo = new MobileModelEnum(4, "CreateWorkDocInfo", false);
	public static final MobileModelEnum Customer = new MobileModelEnum(5, "Customer", false);
	public static final MobileModelEnum CustomField = new MobileModelEnum(6, "CustomField", false);
	public static final MobileModelEnum CustomReferenceList = new MobileModelEnum(7, "CustomReferenceList", false);
	public static final MobileModelEnum Image = new MobileModelEnum(8, "Image", false);
	public static final MobileModelEnum InspectionInstruction = new MobileModelEnum(9, "InspectionInstruction", false);
	public static final MobileModelEnum InspectionListGroup = new MobileModelEnum(10, "InspectionListGroup", true);
	public static final MobileModelEnum InspectionListItem = new MobileModelEnum(11, "InspectionListItem", true);
	public static final MobileModelEnum LocalSetting = new MobileModelEnum(13, "LocalSetting", false);
	public static final MobileModelEnum Material = new MobileModelEnum(14, "Material", false);
	public static final MobileModelEnum PositionRecord = new MobileModelEnum(15, "PositionRecord", false);
	public static final MobileModelEnum ReferenceList = new MobileModelEnum(16, "ReferenceList", false);
	public static final MobileModelEnum Setting = new MobileModelEnum(17, "Setting", false);
	public static final MobileModelEnum Status = new MobileModelEnum(18, "Status", false);
	public static final MobileModelEnum User = new MobileModelEnum(19, "User", false);
	public static final MobileModelEnum WorkOrder = new MobileModelEnum(20, "WorkOrder", false);
	public static final MobileModelEnum WorkRequest = new MobileModelEnum(21, "WorkRequest", false);
	public static final MobileModelEnum Quotation = new MobileModelEnum(22, "Quotation", false);
	public static final MobileModelEnum WorkDocNote = new MobileModelEnum(23, "WorkDocNote", false);
	public static final MobileModelEnum MaterialStock = new MobileModelEnum(24, "MaterialStock", false);
	public static final MobileModelEnum ShiftType = new MobileModelEnum(25, "ShiftType", false);
	public static final MobileModelEnum AssetStatus = new MobileModelEnum(26, "AssetStatus", false);
	public static final MobileModelEnum Message = new MobileModelEnum(27, "Message", false);
    public static final MobileModelEnum Resource = new MobileModelEnum(28, "Resource", false);
	public static final MobileModelEnum Translation = new MobileModelEnum(29, "Translation", false);
	public static final MobileModelEnum SystemReferenceList = new MobileModelEnum(30, "SystemReferenceList", false);
	public static final MobileModelEnum OrgStructure = new MobileModelEnum(31, "OrgStructure", false);
	public static final MobileModelEnum ArcGISLayer = new MobileModelEnum(32, "ArcGISLayer", false);
	public static final MobileModelEnum StockTake = new MobileModelEnum(33, "StockTake", false);
	public static final MobileModelEnum MaterialSupplier = new MobileModelEnum(34, "MaterialSupplier", false);
	public static final MobileModelEnum Store = new MobileModelEnum(35, "Store", false);
	public static final MobileModelEnum ResourceAttribute  = new MobileModelEnum(36, "ResourceAttribute", false);
	public static final MobileModelEnum FieldAccess = new MobileModelEnum(37, "FieldAccess", false);



	// A thread that is started while this holds a set shares that same set object.
	public static InheritableThreadLocal<Set<String>> rootCacheKeysThreadLocal =new InheritableThreadLocal<Set<String>>();
    // Filled once at construction; later changes to the thread-local set do not reach models that
    // already exist.
    Set<String> rootCacheKeys = new HashSet<String>();

    // Copies whatever root cache keys the constructing thread holds, so models built in one scope
    // carry the same keys.
    public AbstractMobileModel(){
        if(rootCacheKeysThreadLocal.get()!=null){
            rootCacheKeys.addAll(rootCacheKeysThreadLocal.get());
        }
    }

	// custom1 to custom20 are excluded from JSON; the values travel in the single "custom" array
	// instead.
	@JsonIgnore
	public  String getCustom1(){
		return getCustom(1);
	}
	@JsonIgnore
	public  String getCustom2(){
		return getCustom(2);
	}
	@JsonIgnore
	public   String getCustom3(){
		return getCustom(3);
	}
	@JsonIgnore
	public   String getCustom4(){
		return getCustom(4);
	}
	@JsonIgnore
	public   String getCustom5(){
		return getCustom(5);
	}
	@JsonIgnore
	public   String getCustom6(){
		return getCustom(6);
	}
	@JsonIgnore
	public   String getCustom7(){
		return getCustom(7);
	}
	@JsonIgnore
	public   String getCustom8(){
		return getCustom(8);
	}
	@JsonIgnore
	public   String getCustom9(){
		return getCustom(9);
	}
	@JsonIgnore
	public   String getCustom10(){
		return getCustom(10);
	}
	@JsonIgnore
	public   String getCustom11(){
		return getCustom(11);
	}
	@JsonIgnore
	public   String getCustom12(){
		return getCustom(12);
	}
	@JsonIgnore
	public   String getCustom13(){
		return getCustom(13);
	}
	@JsonIgnore
	public   String getCustom14(){
		return getCustom(14);
	}
	@JsonIgnore
	public   String getCustom15(){
		return getCustom(15);
	}
	@JsonIgnore
	public   String getCustom16(){
		return getCustom(16);
	}
	@JsonIgnore
	public   String getCustom17(){
		return getCustom(17);
	}
	@JsonIgnore
	public   String getCustom18(){
		return getCustom(18);
	}
	@JsonIgnore
	public   String getCustom19(){
		return getCustom(19);
	}
	@JsonIgnore
	public   String getCustom20(){
		return getCustom(20);
	}
	// Looked up by model name and primary key.
	@JsonIgnore
	public String getTranslation(){
		return MobileTranslation.getTranslation(getModelName(),getPk());
	}

	// Built from getPk, so a null primary key throws a NullPointerException, and records with
	// equal keys of one type share a hash.
	public int hashCode() {
		int hash = 1;
		final int prime = 31;
		hash = prime * hash + getPk().hashCode();
		hash = prime * hash + (getModelNameId()^(getModelNameId()>>>32));
		return hash;
	}

	// Two models are equal when they are the same object, or of the same concrete class with equal
	// primary keys.
	public boolean equals(Object o) {
		if(getModelNameId()!=getModelNameId()){
			return false;
		}else{
			if(this == o){
				return true;
			}else if (o == null){
				return false;
			}else if (getClass() != o.getClass()){
				return false;
			}else{
				AbstractMobileModel other = (AbstractMobileModel)o;
				return getPk().equals(other.getPk());
			}
		}
	}
	int tableHashCode=1;



	@JsonIgnore
	public String getUniversalPk() {
		return getModelNameId()+"_"+getPk();
	}

	// CustomisableList types show their list text. Other types show their "description" bean
	// property, or Object.toString when reading it fails.
	public @Override
	String toString() {
		if(CustomisableList.class.isAssignableFrom(getClass())){
			return ((CustomisableList) this).getListText();
		}else{
			try {
				return BeanUtils.getProperty(this,"description");
			} catch (Exception e) {
				return super.toString();
			}
		}
	}

	// Returns the live set, so changes made by callers affect this model.
	@JsonIgnore
	public Set<String> getRootCacheKeys() {
		return rootCacheKeys;
	}

	// Ids are unique within this process because the method is synchronized and lastId only ever
	// rises. It follows the clock, or goes up by one when two calls land in the same millisecond
	// or the clock steps back. The current user's resource id is scaled by 10,000,000,000,000
	// (above any epoch millisecond lastId) and added: resource 3 with lastId 5 gives
	// 30000000000005. This assumes MobileUser.getCurrentUser()
	// returns a user.
	public synchronized static long getNextId() {
		if (System.currentTimeMillis() > lastId) {
			lastId = System.currentTimeMillis();
		} else {
			lastId++;
		}

		return MobileUser.getCurrentUser().getResourceId() * 10000000000000L + lastId;

    }

	public List<String> getMobileFlags() {
		return mobileFlags;
	}

	public void setMobileFlags(List<String> mobileFlags) {
		this.mobileFlags = mobileFlags;
	}
}
