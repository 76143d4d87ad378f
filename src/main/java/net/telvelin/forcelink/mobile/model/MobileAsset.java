/*
 * Models one asset in a parent/child tree and keeps every loaded asset in one static cache, keyed
 * by the asset id as a string. Lookups check that cache first. On a miss they pull rows from the
 * persistence manager into it, and child lists may also ask the mobile service for descendants.
 * Linked objects (parent, type, status, children, customer, inspection group) load lazily on first
 * access and are cleared by reset or by the matching setters. An asset round-trips through a
 * delimited string record: the string constructor reads fields in exactly the order
 * getAsStringRecord writes them.
 */
package net.telvelin.forcelink.mobile.model;

import android.location.Location;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.util.Labels;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;
import net.telvelin.forcelink.mobile.util.RecordBuilder;
import net.telvelin.forcelink.mobile.util.StringRecordEnumeration;

/**
 * An asset is identified by its id, which getPk turns into the cache key. Its parent is held both
 * as parentAssetId and as a lazily loaded parentAsset, and the setters keep the two consistent.
 */
public class MobileAsset extends AbstractMobileModel implements ListDisplayModel, MobileRefList, MobileLocation, CustomisableList,ModelWithImage {

	private static final String TAG="MobileAsset";
	private static final long serialVersionUID = 2265298394333501427L;
	public static final int docTypeId = 3;
	/**
	 * The no-arg constructor sizes each custom array one slot larger than its count, so 15 custom
	 * strings give an array of length 16.
	 */
	public static final int CUSTOM_FIELD_COUNT = 15;
	public static final int CUSTOM_LOOKUP_FIELD_COUNT = 10;
	public static final int CUSTOM_DATE_FIELD_COUNT = 10;

	private long id = 0;
	private long parentAssetId = 0;
	private String code = null;
	private String description = null;
	private String status = null;
	private String type = null;
	private long assetTypeId = 0;
	private long assetStatusId = 0;
	private String listText = null;
	private long inspectionListGroupId = 0;
	/**
	 * The number of children the server reports. Child lookups compare the locally found count
	 * against it to decide whether to load more from persistence or the server.
	 */
	private int serverChildCount = 0;
	private String serialNo = null;
	private String[] detailsText = new String[] {};
	/**
	 * addImage appends each image's date stamp here, so the entries are date stamps, and
	 * getImageCount is this array's length.
	 */
	private long[] workImageIds = new long[] {};
	private long orgUnitId = 0;
	private long scrapStoreId = 0;
	private long installedByWorkOrderId = 0,removedByWorkOrderId=0;
	private long materialId = 0;
	private String[] attachments = new String[] {};
	/**
	 * Holds coordinates, location description, address fields and raw GPS data. The latitude and
	 * longitude accessors of the asset delegate here, and setAddress replaces the whole object.
	 */
	private MobileAddress address = new MobileAddress();
	
	/**
	 * Filled lazily from customerId by getCustomer and used only by the customer filter in
	 * advancedMatch.
	 */
	MobileCustomer customer;
	private long customerId;


	/**
	 * Set and read only through its accessors; the child lists here are found by matching
	 * parentAssetId instead.
	 */
	private long[] childAssetIds;
	
	
	
	/**
	 * Passes a maxCount of 0, which findAssetsByParent treats as no limit. The full list is kept
	 * until reset clears it, so later calls return the same list without another lookup.
	 */
	public @JsonIgnore List<MobileAsset> getChildAssets() {
		if(childAssets==null) {
			childAssets = MobileAsset.findAssetsByParent(this, 0);
		}
		return childAssets;
		
	}

	public @JsonIgnore List<MobileAsset> getChildAssets(int maxCount) {
		// A limited list is not kept, so later full-list callers still load every child.
		List<MobileAsset> children = childAssets;
		if(children==null) {
			children = MobileAsset.findAssetsByParent(this, maxCount);
		}
		List<MobileAsset> result = new ArrayList<MobileAsset>();
		// With maxCount 0 or less this loop never runs, so the result is empty even when children
		// exist.
		for(int i=0;i<maxCount;i++) {
			if(i<children.size())
				result.add(children.get(i));
		}
		return result;
		
	}

	
	/**
	 * Reads children locally first and returns them if there are at least serverChildCount of
	 * them, or at least maxCount when a limit is given. Otherwise it asks the mobile service for
	 * descendants and reads locally again. For example, serverChildCount 5 with 3 found locally
	 * and no limit triggers the service call. If that call throws, the error is logged and the
	 * first local list is returned.
	 */
	public static  List<MobileAsset> findAssetsByParent(MobileAsset parent, int maxCount) {
		List<MobileAsset> v = findLocalAssetsByParent(parent, maxCount);
		if(v.size()>=parent.getServerChildCount() || (maxCount>0 && v.size()>=maxCount)) {
			
			
			// Trims to the limit, e.g. maxCount 2 with three found keeps the first two.
			if(maxCount>0 && v.size()>=maxCount) {
				List<MobileAsset> newResult = new ArrayList<MobileAsset>();
				for(int i=0;i<maxCount;i++) {
					if(i<v.size())
						newResult.add(v.get(i));
				}
				return newResult;
				
			}
				
			return v;
		}
		
		try {
			// The call's return value is not read; the list is rebuilt by the local lookup on the
			// next line.
			ApplicationManager.getInstance().getMobileService().getDescendantAssets(parent.getId(), maxCount);
			v = findLocalAssetsByParent(parent, maxCount);
			
		} catch (Exception e) {
			Log.e(TAG, "findAssetsByParent: ", e);
		} 
		Log.d(TAG, "v.size()=" + v.size());
		return v;
	}

	/**
	 * Scans the in-memory cache for assets whose parentAssetId equals the parent's id. Only when
	 * too few are found does it query persistence with a parentAssetId criterion.
	 */
	public static  List<MobileAsset> findLocalAssetsByParent(MobileAsset parent, int maxCount) {

		Enumeration<MobileAsset> e = modelData.cache.elements();

		List<MobileAsset> v = new ArrayList<MobileAsset>();
		while (e.hasMoreElements()) {
			MobileAsset m = e.nextElement();
			if (maxCount > 0 && v.size() > maxCount) {
				break;
			}
			
			if (m.getParentAssetId() == parent.getId()) {
				v.add(m);
			}
		}

		// Persistence is queried only when the cached count is below serverChildCount and also
		// below maxCount, or there is no limit. For example, serverChildCount 4 with 4 cached
		// returns the cached list at once.
		if (!(v.size() < parent.getServerChildCount() && (maxCount <= 0 || v.size() < maxCount) )) {
			return v;
		}

		Enumeration<AbstractMobileModel> enumeration = ApplicationManager
				.getInstance().getPersistenceManager()
				.populateCacheFromSearchCriteria(modelData,
						"parentAssetId=" + parent.getId(), maxCount);

		// The list is replaced, not merged, so the result now holds only what the persistence
		// query returned.
		v = new ArrayList<MobileAsset>();
		while (enumeration.hasMoreElements()) {
			MobileAsset a = (MobileAsset) enumeration.nextElement();
			if (a.getParentAssetId() == parent.getId()) {
				v.add(a);
				// Storing each match under its primary key lets later calls to get and cache scans
				// find it without a query.
				modelData.cache.put(a.getPk(), a);
			}

		}

		return v;

	}

	/**
	 * Builds an "assetTypeId in (...)" criterion from the store asset type ids and reads at most
	 * 100 rows. List.toString gives "[7, 9]", which the replacements turn into "(7, 9)". With no
	 * store types, no query is made and the list is empty.
	 */
	public static List<MobileAsset> getAllStores() {
		List<MobileAsset> v = new ArrayList<MobileAsset>();
		List<MobileAssetType> stores = MobileAssetType.getStoreAssetTypes();
		List<Long> ids = new ArrayList<Long>();
		for (MobileAssetType at : stores) {
			ids.add(at.getId());
		}
		if (ids.isEmpty())
			return v;
		Enumeration<AbstractMobileModel> enumeration = ApplicationManager
				.getInstance()
				.getPersistenceManager()
				.populateCacheFromSearchCriteria(
						modelData,
						"assetTypeId in "
								+ ids.toString().replace("[", "(")
										.replace("]", ")"), 100);
		while (enumeration.hasMoreElements()) {
			MobileAsset a = (MobileAsset) enumeration.nextElement();
			// Each returned row is checked again against its own type, so only assets whose type
			// exists and is a store are kept.
			if (a.getAssetType() != null && a.getAssetType().isStore()) {
				v.add(a);
			}
		}
		return v;

	}

	/**
	 * Cached after the first lookup; setAssetTypeId and reset clear it so the next call reloads
	 * from the current assetTypeId.
	 */
	public @JsonIgnore MobileAssetType getAssetType() {
		if (assetType == null) {
			assetType = MobileAssetType.get(assetTypeId);
		}
		return assetType;

	}

	

	/**
	 * Shared by every instance. Its cache maps the string form of an asset id to the asset and
	 * backs every cache scan in this class.
	 */
	private static ModelSingletonData<MobileAsset> modelData = new ModelSingletonData<MobileAsset>(AbstractMobileModel.Asset);
	MobileInspectionListGroup inspectionListGroup;

	/**
	 * Assigns a fresh id from getNextId. The other constructors first run this to allocate the
	 * custom arrays, then overwrite the id.
	 */
	public MobileAsset() {
		customStrings = new String[CUSTOM_FIELD_COUNT+1];
		customLookupIds = new long[CUSTOM_LOOKUP_FIELD_COUNT+1];
		customDates = new long[CUSTOM_DATE_FIELD_COUNT+1];
		this.id = getNextId();
	}

	@Override
	public  @JsonIgnore ModelSingletonData<MobileAsset> getModelData() {
		return modelData;
	}
	
	/**
	 * Starts from the no-arg constructor for the default arrays and id, then replaces them with
	 * the given values. The customStrings array passed in takes the place of the one sized from
	 * CUSTOM_FIELD_COUNT.
	 */
	public MobileAsset(long id, long parentAssetId, String code,
			String description, long updateTimeStamp, int status,
			long assetTypeId, long assetStatusId, double latitude,
			double longitude, String locationDescription, String listText,
			long inspectionListGroupId, int serverChildCount,
			String[] customStrings, String serialNo, String[] addressFields, long[] workImageIds, long orgUnitId, long scrapStoreId,
			String rawAccurateGPSData) {

		this();
		this.id = id;
		this.parentAssetId = parentAssetId;
		this.code = code;
		this.description = description;
		
		this.assetTypeId = assetTypeId;
		this.assetStatusId = assetStatusId;
	
		address.setLatitude(latitude);
		address.setLongitude(longitude);
		address.setDescription(locationDescription);
		this.listText = listText;
		this.inspectionListGroupId = inspectionListGroupId;
		this.serverChildCount = serverChildCount;
		this.customStrings = customStrings;
		this.serialNo = serialNo;
		
		
		address.setAddressFields(addressFields);
		this.workImageIds = workImageIds;
		this.orgUnitId = orgUnitId;
		this.scrapStoreId = scrapStoreId;
		
		address.setRawAccurateGPSData(rawAccurateGPSData);
	}

	/**
	 * Parses a record using "|" and "~" as the two delimiters, reading fields in the order
	 * getAsStringRecord writes them. Adding or moving a field means changing both methods in step.
	 * A malformed number makes this constructor throw.
	 */
	public @JsonIgnore MobileAsset(String record) throws Exception {
		this();

		
		StringRecordEnumeration enumeration = new StringRecordEnumeration(record, "|", "~");
		id = enumeration.nextLong();
		parentAssetId = enumeration.nextLong();
		code = enumeration.nextElement();
		description = enumeration.nextElement();	
		assetTypeId = enumeration.nextLong();
		assetStatusId = enumeration.nextLong();
		address.setLatitude(Double.parseDouble(enumeration.nextElement()));
		address.setLongitude(Double.parseDouble(enumeration.nextElement()));
		address.setDescription(enumeration.nextElement());
		listText = enumeration.nextElement();
		inspectionListGroupId = enumeration.nextLong();
		actionFlag = enumeration.nextInteger();
		updateTimeStamp = enumeration.nextLong();
		serverChildCount = enumeration.nextInteger();
		customStrings = enumeration.nextStringArray();
		serialNo = enumeration.nextElement();
		
		address.setStartLat(enumeration.nextDouble());
		address.setStartLong(enumeration.nextDouble());
		address.setEndLat(enumeration.nextDouble());
		address.setEndLong(enumeration.nextDouble());
		movementNotes = enumeration.nextElement();
		
		// Reads and discards the field that getAsStringRecord always writes as "0", keeping the
		// later fields aligned.
		enumeration.nextInteger();
		address.setAddressFields(enumeration.nextStringArray());
		detailsText = enumeration.nextStringArray();
		workImageIds = enumeration.nextLongArray();
		
		orgUnitId = enumeration.nextLong();
		scrapStoreId = enumeration.nextLong();
		
		address.setRawAccurateGPSData(enumeration.nextElement());

	}

	/**
	 * Writes the fields in the same order the string constructor reads them. Cached links such as
	 * parent, type and status are not written, only their ids.
	 */
	public @JsonIgnore String getAsStringRecord() {
		RecordBuilder recordBuilder = new RecordBuilder("|", "~");
		recordBuilder.append(id);
		recordBuilder.append(parentAssetId);
		recordBuilder.append(code);
		recordBuilder.append(description);
	
		recordBuilder.append(assetTypeId);
		recordBuilder.append(assetStatusId);
		recordBuilder.append(address.getLatitude());
		recordBuilder.append(address.getLongitude());
		recordBuilder.append(address.getDescription());
		recordBuilder.append(listText);
		recordBuilder.append(inspectionListGroupId);
		recordBuilder.append(actionFlag);
		recordBuilder.append(updateTimeStamp);
		recordBuilder.append(serverChildCount);
		recordBuilder.append(customStrings);
		recordBuilder.append(serialNo);
		recordBuilder.append(address.getStartLat());
		recordBuilder.append(address.getStartLong());
		recordBuilder.append(address.getEndLat());
		recordBuilder.append(address.getEndLong());
		recordBuilder.append(movementNotes);
		// Fills the slot that the string constructor reads and discards.
		recordBuilder.append("0");
		recordBuilder.append(address.getAddressFields());
		recordBuilder.append(detailsText);
		
		recordBuilder.append(workImageIds);
		recordBuilder.append(orgUnitId);
		recordBuilder.append(scrapStoreId);
		recordBuilder.append(address.getRawAccurateGPSData());
		return recordBuilder.toString();

	}


		@Indexed public String getCode() {
		return code;
	}

	
	/**
	 * Describes the asset type looked up from assetTypeId, not the value stored by setType. If no
	 * type is found for that id, this call throws a NullPointerException.
	 */
	public @JsonIgnore String getType() {
		return getAssetType().getDescription();
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Takes the description from the lazily loaded status object, so an id with no matching status
	 * makes this throw.
	 */
	public @JsonIgnore String getStatus() {
		return getAssetStatus().getDescription();
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Prefixes the code with each ancestor's code and a "-", following at most 10 parents. With
	 * root "R", parent "P" and code "C", the result is "R-P-C".
	 */
	public @JsonIgnore String getStructureCode() {
		StringBuilder sb = new StringBuilder(code);
		MobileAsset a = getParentAsset();
		int i = 10;
		while (a != null && i-->0) {
			sb.insert(0, a.getCode()+"-");
			a = a.getParentAsset();
		}

		return sb.toString();
	}

	/**
	 * Built like getStructureCode but from list texts joined with " > ". Each piece may carry a
	 * distance suffix when AssetSortMode is 1.
	 */
	public @JsonIgnore String getHierarchy() {
		StringBuilder sb = new StringBuilder(getListText());
		MobileAsset a = getParentAsset();
		int i = 10;
		while (a != null && i-->0) {
			sb.insert(0, a.getListText()+" > ");
			a = a.getParentAsset();
		}

		return sb.toString();
	}

	
	/**
	 * Follows the parentAsset field directly rather than getParentAsset, so only parent links
	 * already loaded are walked. It checks at most 10 levels and compares by id, and the asset
	 * itself is never tested.
	 */
	public boolean isAssetDecendantOf(MobileAsset parent) {
		MobileAsset a = parentAsset;
		int i = 10;
		while (a != null && i-->0) {
			if(a.getId()==parent.getId())
				return true;
			a = a.parentAsset;
		}
		return false;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@Indexed public long getParentAssetId() {
		return parentAssetId;
	}

	/**
	 * Clears the cached parent so the next getParentAsset loads the asset with the new id.
	 */
	public void setParentAssetId(long parentAssetId) {
		this.parentAssetId = parentAssetId;
		parentAsset = null;
	}

	public long getAssetTypeId() {
		return assetTypeId;
	}

	/**
	 * Clears the cached type first so getAssetType reloads it for the new id.
	 */
	public void setAssetTypeId(long assetTypeId) {
		this.assetType = null;
		this.assetTypeId = assetTypeId;
	}

	public double getLatitude() {
		return address.getLatitude();
	}

	public void setLatitude(double latitude) {
		address.setLatitude(latitude);
	}

	public double getLongitude() {
		return address.getLongitude();
	}

	public void setLongitude(double longitude) {
		address.setLongitude(longitude);
	}

	public @JsonIgnore String getAddressDescription() {
		return address.getDescription();
	}

	public MobileAddress getAddress() {
		return address;
	}

	public void setAddress(MobileAddress address) {
		this.address = address;
	}

	public void setAddressDescription(String locationDescription) {
		this.address.setDescription(locationDescription);
	}

	public void setCode(String code) {
		this.code = code;
	}

	private MobileStatus assetStatus = null;
	private MobileAssetType assetType = null;
	private MobileAsset parentAsset = null;

	
	/**
	 * Falls back to code and description joined by a colon when the list text is blank, e.g.
	 * "P1:Pump". When the AssetSortMode setting is 1, it appends the distance text, giving
	 * "P1:Pump (…)".
	 */
	public String getListText() {
		String s = listText;
		if (MobileStringUtils.isBlank(listText)) {
			s = code + ":" + description;
		}
			if(MobileSetting.getIntValue("AssetSortMode")==1)
				s+=" (" + getDistanceFromResourceText(this)+")";
		
			return s;
	}

	public String getDistanceText() {
		return " (" + getDistanceFromResourceText(this)+")";
		
	}

	public void setListText(String listText) {
		this.listText = listText;
	}

	public long getInspectionListGroupId() {
		return inspectionListGroupId;
	}

	public void setInspectionListGroupId(long inspectionListGroupId) {
		this.inspectionListGroupId = inspectionListGroupId;
	}

	public long getAssetStatusId() {
		return assetStatusId;
	}

	public void setAssetStatusId(long assetStatusId) {
		this.assetStatusId = assetStatusId;
	}

	public int getServerChildCount() {
		return serverChildCount;
	}

	public void setServerChildCount(int serverChildCount) {
		this.serverChildCount = serverChildCount;
	}

	/**
	 * Looks the id up in the cache. On a miss, and only when the model data supports lazy loading,
	 * it reads from the persistence manager and caches what it finds. Otherwise it returns null.
	 */
	public static MobileAsset get(long assetId) {

		AbstractMobileModel a = modelData.cache.get(""+assetId);

		if (a != null)
			return (MobileAsset) a;
		
		if(modelData.supportsLazyLoading) {
			MobileAsset m =  (MobileAsset) ApplicationManager.getInstance().getPersistenceManager().getFromCache(MobileAsset.class, assetId+"");
			if(m!=null) {
				modelData.cache.put(""+assetId, m);
				return m;
			}
		}
			
		return null;
	}

	
	
	

	@Override
	public AbstractMobileModel constructFromString(String record)
			throws Exception {
		return new MobileAsset(record);
	}

	/**
	 * The decimal id string; it is the key get and the cache puts use.
	 */
	@Override
	public String getPk() {
		return id + "";
	}

	/**
	 * The status is cached after its first lookup and replaced directly by setStatus.
	 */
	public @JsonIgnore MobileStatus getAssetStatus() {
		Log.d(TAG, "assetStatusId=" + assetStatusId);
		if (assetStatus == null) {
			assetStatus = MobileStatus.get(assetStatusId);
		}
		Log.d(TAG, "assetStatus=" + assetStatus);

		return assetStatus;
	}

	/**
	 * Clears only the lazily loaded links; the ids remain, so each link reloads on its next
	 * access.
	 */
	public void reset() {
		parentAsset = null;
		childAssets = null;
		assetType = null;
		assetStatus = null;
	}

	/**
	 * A parentAssetId of 0 or less means the asset has no parent, and no lookup is attempted.
	 */
	public @JsonIgnore MobileAsset getParentAsset() {
		if (parentAsset == null && getParentAssetId() > 0) {
			parentAsset = get(parentAssetId);
		}
		return parentAsset;
	}

	@Override
	public @JsonIgnore String getLandmarkName() {

		// Uses the list text, including any distance suffix, cut to its first 50 characters.
		String landmark = getListText();
		if (landmark.length() > 50)
			landmark = landmark.substring(0, 50);
		return landmark;

	}

	/**
	 * Queries persistence by code and returns the first returned asset whose code matches ignoring
	 * case, or null.
	 */
	public static MobileAsset getByCode(String assetCode) {

		// quotes are doubled so the code cannot break out of the SQL literal
		Enumeration<AbstractMobileModel> e = ApplicationManager
				.getInstance()
				.getPersistenceManager()
				.populateCacheFromSearchCriteria(modelData,
						"code='" + (assetCode == null ? null : assetCode.replace("'", "''")) + "'");
		while (e.hasMoreElements()) {
			MobileAsset a = (MobileAsset) e.nextElement();
			if (a.getCode().equalsIgnoreCase(assetCode))
				return a;
		}

		return null;

	}

	/**
	 * When an existing parent is removed, that old parent is reset so its cached child list is
	 * reloaded. A null parent stores parentAssetId 0.
	 */
	public void setParentAsset(MobileAsset parentAsset) {
		if(this.parentAsset!=null && parentAsset==null)
			this.parentAsset.reset();
		
		this.parentAssetId = parentAsset == null ? 0 : parentAsset.getId();
		this.parentAsset = parentAsset;

	}

	/**
	 * Reads all children of parentId from persistence and returns the first one whose code matches
	 * ignoring case. Null entries and null codes are skipped.
	 */
	public static MobileAsset getByCodeAndParentId(String code, long parentId) {

		Enumeration<AbstractMobileModel> e = ApplicationManager
				.getInstance()
				.getPersistenceManager()
				.populateCacheFromSearchCriteria(modelData,
						"parentAssetId=" + parentId);
		while (e.hasMoreElements()) {
			MobileAsset a = (MobileAsset) e.nextElement();
			if (a != null && a.getCode() != null && a.getCode().equalsIgnoreCase(code) && a.getParentAssetId()==parentId)
				return a;
		}

		return null;

	}

	private List<MobileAsset> childAssets = null;
	/**
	 * Set from Location.distanceTo, so the value is in metres.
	 */
	private double distanceFromResource=0;
	private String movementNotes;
	
	/**
	 * Builds a depth-first list in which each child is followed by all of its descendants. There
	 * is no depth limit, so a loop in the parent links would recurse without end.
	 */
	public @JsonIgnore List<MobileAsset> getAllDescendantAssets() {
		List<MobileAsset> v = new ArrayList<MobileAsset>();
		List<MobileAsset> children = getChildAssets();
		for (MobileAsset child : children) {
			v.add(child);
			v.addAll(child.getAllDescendantAssets());
		}
		return v;
	}

	/**
	 * Returns this asset itself when it has no parent.
	 */
	public @JsonIgnore MobileAsset getRootAsset() {
		MobileAsset a = this;
		int i = 0;
		// walk up at most 20 levels to the topmost ancestor
		while (a.getParentAsset() != null && ++i <= 20) {
			a = a.getParentAsset();

		}
		return a;

	}

	/**
	 * Returns the chain from the top ancestor down to this asset, inclusive, holding at most 20
	 * entries. With root R, parent P and this asset C, the list is [R, P, C].
	 */
	public @JsonIgnore List<MobileAsset> getAncestors() {
		List<MobileAsset> a = new ArrayList<MobileAsset>();
		MobileAsset c = this;
		int i = 0;
		while (c != null && ++i <= 20) {
			a.add(0, c);
			c = c.getParentAsset();

		}

		return a;
	}

	/**
	 * Rejects an asset whose non-blank code equals, ignoring case, the code of a sibling with a
	 * different id. Assets without a parent are not checked.
	 */
	public static void validate(MobileAsset asset) throws ModelValidationException {
		if(asset.getParentAsset()!=null) {
			for(MobileAsset a:asset.getParentAsset().getChildAssets()) {
				if(a.getId()!=asset.getId() && !MobileStringUtils.isBlank(asset.getCode()) && MobileStringUtils.equalsIgnoreCase(a.getCode(), asset.getCode())) {
					throw new ModelValidationException("Duplicate asset code under this parent");
				}
			}
		}
	}

	/**
	 * Scans only the cache. With exactMatch it compares the whole code; otherwise it looks for the
	 * text inside the code, description or serial number. Stores are left out unless searchStores
	 * is true. Criteria are upper-cased and trimmed, so a null criterion throws.
	 */
	public static List<MobileAsset> search(String strCriteria, boolean searchStores, boolean exactMatch) {
		String criteriaUc = strCriteria.toUpperCase().trim();
		List<MobileAsset> result = new ArrayList<MobileAsset>();
		Enumeration<MobileAsset> e = modelData.cache.elements();
		while(e.hasMoreElements()) {
			MobileAsset asset = e.nextElement();
			if(exactMatch) {
				if(    asset.getCode().toUpperCase().equals(criteriaUc) && (!asset.getAssetType().isStore() || searchStores))  {
					result.add(asset);
				}
		
			}
			else if((    asset.getCode().toUpperCase().contains(criteriaUc) || asset.getDescription().toUpperCase().contains(criteriaUc) || (asset.getSerialNo()!=null && asset.getSerialNo().toUpperCase().contains(criteriaUc)) )  && (!asset.getAssetType().isStore() || searchStores))  {
				result.add(asset);
			}
		}
		return result;
	
	}

	/**
	 * Considers only cached assets whose parent is a store, and only those in the default store
	 * unless the user holds role 35. defaultStoreId stays 0 when the setting is missing or not a
	 * number. Empty criteria return an empty list.
	 */
	public static List<MobileAsset> searchStoreAssets(String strCriteria) {
		String criteriaUc = strCriteria==null?"":strCriteria.toUpperCase().trim();
			
		boolean useAnyStore = MobileUser.getCurrentUser().hasRole(35);
		long defaultStoreId = 0;
		try {
			defaultStoreId = Long.parseLong(MobileSetting.getSettingValue("defaultStoreId"));
		} catch (Exception e) {
			
		}
		criteriaUc = criteriaUc.toUpperCase();
		List<MobileAsset> result = new ArrayList<MobileAsset>();
		if(criteriaUc.length()==0) {
			
			//cririteria too short to match
			return result;
		}
		
		Log.d(TAG, "useAnyStore=" + useAnyStore + ",defaultStoreId=" + defaultStoreId);
		Enumeration<MobileAsset> e = modelData.cache.elements();
		
		while(e.hasMoreElements()) {
			MobileAsset asset = e.nextElement();
			Log.d(TAG, "asset.getId()=" + asset.getId()+",asset.getAssetTypeId()=" +asset.getAssetTypeId());
			if( 
					(asset.getParentAsset()==null || !asset.getParentAsset().getAssetType().isStore())
					
					) continue;
			
			if(!(useAnyStore || asset.getParentAssetId()==defaultStoreId))
				continue;
			Log.d(TAG, "asset.getParentAssetId()=" + asset.getParentAssetId());
			if( asset.getCode().toUpperCase().trim().equals(criteriaUc) 
					|| (asset.getSerialNo()!=null && asset.getSerialNo().toUpperCase().trim().equals(criteriaUc)) 
					 ) {
				// An exact code or serial match drops any partial matches collected so far and
				// ends the scan, so the result holds just that asset.
				result.clear();
				result.add(asset);
				break;
			}
			if( asset.getCode().toUpperCase().contains(criteriaUc) 
					|| (asset.getSerialNo()!=null && asset.getSerialNo().toUpperCase().contains(criteriaUc))
					) {
				result.add(asset);
			}
		}
		return result;
	
	}
	

	/**
	 * Collects cached equipment assets whose direct parent is a store.
	 */
	public static List<MobileAsset> getAllStoreEquipment() {
		
		List<MobileAsset> result = new ArrayList<MobileAsset>();

		
		Enumeration<MobileAsset> e = modelData.cache.elements();
		
		while(e.hasMoreElements()) {
			MobileAsset asset = e.nextElement();
			
			
			if(!(asset.getParentAssetId() > 0 && asset.getParentAsset()!=null && asset.getParentAsset().getAssetType().isStore() && asset.getAssetType().isEquipment())){
				continue;
			}
			result.add(asset);	
			
		}
		return result;
	
	}

	
	/**
	 * Without a default store this returns all store equipment. Otherwise it keeps cached
	 * equipment whose direct parent is the default store.
	 */
	public static List<MobileAsset> getMyStoreEquipment() {
		if(MobileStore.getDefaultStore()==null) {
			return getAllStoreEquipment();
		}
		Log.d(TAG, "MobileStore.getDefaultStore().getId()=" + MobileStore.getDefaultStore().getId());
		List<MobileAsset> result = new ArrayList<MobileAsset>();

		
		Enumeration<MobileAsset> e = modelData.cache.elements();
		
		while(e.hasMoreElements()) {
			MobileAsset asset = e.nextElement();
			
			if(asset==null || !asset.getAssetType().isEquipment()){
				continue;
			}
			
			Log.d(TAG, "equipment=" + asset + ",asset.getParentAssetId()=" + asset.getParentAssetId());
			
			if(asset.getParentAssetId() !=MobileStore.getDefaultStore().getId()) {
				continue;
			}
			
			
			
			
			result.add(asset);	
			
		}
		return result;
	
	}

	/**
	 * Reads the parent's children from persistence, then keeps those whose code or serial number
	 * contains the upper-cased criterion.
	 */
	public static List<MobileAsset> searchByCodeAndParentId(String strCriteria, long parentId) {
		String criteriaUc = strCriteria.toUpperCase();
		List<MobileAsset> result = new ArrayList<MobileAsset>();
		
	   Enumeration<AbstractMobileModel> e = ApplicationManager
				.getInstance()
				.getPersistenceManager()
				
				.populateCacheFromSearchCriteria(modelData,
						"parentAssetId=" + parentId);
		while(e.hasMoreElements()) {
			MobileAsset asset = (MobileAsset) e.nextElement();
			if(	asset.getParentAssetId() !=parentId) {
				continue;
			}
			
			if( asset.getCode().toUpperCase().contains(criteriaUc) 
					|| asset.getCode().toUpperCase().contains(criteriaUc)
					|| (asset.getSerialNo()!=null && asset.getSerialNo().toUpperCase().contains(criteriaUc) ) ) {
				result.add(asset);	
			}
		}
		return result;
	
	}

	public static int countAllCached() {
		return modelData.cache.size();
	}

	
	
	@Override
	public double getDistanceFromResource() {
		return distanceFromResource;
	}

	@Override
	public void setDistanceFromResource(double distanceFromResource) {
		this.distanceFromResource = distanceFromResource;
	}


	/**
	 * Each non-blank filter first pulls candidate rows from persistence into the cache, with
	 * single quotes doubled inside the LIKE literals. The whole cache is then run through
	 * advancedMatch, so assets cached earlier can also appear in the result.
	 */
	public static List<MobileAsset> advancedSearch(String listTextFilter,
			String parentListTextFilter, Long parentId,
			List<Long> assetTypeIds, List<Long> assetStatusIds,
			double distanceFromResourceKm, String customerFilter, Location currentLocation) {
		
		
		if(parentId!=null) {
				ApplicationManager
						.getInstance()
						.getPersistenceManager()
						
						.populateCacheFromSearchCriteria(modelData,
								"parentAssetId="+parentId);
				
		}
					
		if(!MobileStringUtils.isBlank(listTextFilter)) {
			ApplicationManager
			.getInstance()
			.getPersistenceManager()
			
			.populateCacheFromSearchCriteria(modelData,
					"listText like '%"+listTextFilter.replace("'", "''")+"%'");
				
		}
		
		if(!MobileStringUtils.isBlank(parentListTextFilter)) {
			ApplicationManager
			.getInstance()
			.getPersistenceManager()
			
			.populateCacheFromSearchCriteria(modelData,
					"listText like '%"+parentListTextFilter.replace("'", "''")+"%'");
				
		}

		if(!MobileStringUtils.isBlank(customerFilter)) {
			ApplicationManager
			.getInstance()
			.getPersistenceManager()
			.populateCacheFromSearchCriteria(modelData, "customerId is not null");
				
		}
		
		
		
		Enumeration<MobileAsset> e = modelData.cache.elements();
		List<MobileAsset> result = new ArrayList<MobileAsset>();
		while(e.hasMoreElements()) {
			MobileAsset asset = e.nextElement();
			if(advancedMatch(asset, listTextFilter, parentListTextFilter, parentId, assetTypeIds, assetStatusIds, distanceFromResourceKm, customerFilter, currentLocation)) {
				result.add(asset);				
			}
		}
		return result;

	}

	
	

	/**
	 * The org unit, parent, list text, parent text and customer filters must all pass. After them,
	 * only the first set criterion among the type ids, the status ids and a positive distance is
	 * applied. Both lists must be non-null, and currentLocation is needed only when the distance
	 * check runs.
	 */
	private static boolean advancedMatch(MobileAsset asset,
			String listTextFilter, String parentListTextFilter,
			Long parentId, List<Long> assetTypeIds, List<Long> assetStatusIds,
			double distanceFromResourceKm, String customerFilter, Location currentLocation) {

			
			
		
			if(!MobileUser.getCurrentUser().isAuthorisedOrgUnit(asset.getOrgUnitId()))
				return false;
		
			if(parentId!=null){
					// The Long is unboxed, so the ids are compared as numbers rather than as
					// objects.
					if(asset.getParentAssetId() != parentId) {
						return false;
					};
					
			}

			if(!MobileStringUtils.isBlank(listTextFilter)){
						String filter = listTextFilter.toUpperCase();
						if(	!(	asset.getListText().toUpperCase().contains(filter) || 
								asset.getDescription().toUpperCase().contains(filter) ||
								asset.getCode().toUpperCase().contains(filter))) {
							return false;
						}			
			}

			if(!MobileStringUtils.isBlank(parentListTextFilter)){
				if(asset.getParentAsset()==null) {
					return false;
				}			
				String filter = parentListTextFilter.toUpperCase();
				if(	!(	asset.getParentAsset().getListText().toUpperCase().contains(filter) || 
						asset.getParentAsset().getDescription().toUpperCase().contains(filter) ||
						asset.getParentAsset().getCode().toUpperCase().contains(filter))) {
					return false;
				}			

			}

			if(!MobileStringUtils.isBlank(customerFilter)){
						if(asset.getCustomer()==null) {
							return false;
						}
						String filter = customerFilter.toUpperCase();
						if(	!(	asset.getCustomer().getListText().toUpperCase().contains(filter) || 
								asset.getCustomer().getDescription().toUpperCase().contains(filter) ||
								asset.getCustomer().getCode().toUpperCase().contains(filter))) {
							return false;
						}			
			}

			if(!assetTypeIds.isEmpty()){
				return assetTypeIds.contains(asset.getAssetTypeId());
			}
			else if(!assetStatusIds.isEmpty()){
					return assetStatusIds.contains(asset.getAssetStatusId());
			}
			else if(distanceFromResourceKm>0){
				Location targetLocation = new Location("");
				targetLocation.setLatitude(asset.getLatitude());
				targetLocation.setLongitude(asset.getLongitude());
				// The distance is stored on the asset for proximity sorting and list text. The
				// limit is in kilometres, so 2.5 km rejects anything beyond 2500 m.
				asset.setDistanceFromResource(currentLocation.distanceTo(targetLocation));
				if(asset.getDistanceFromResource() > (distanceFromResourceKm*1000)) {
					return false;
				}
					
			}

			Log.d(TAG, "matched!");
			return true;
		
	}

	/**
	 * Loads only when customerId is positive, and keeps the result for later calls.
	 */
	private @JsonIgnore MobileCustomer getCustomer() {
		if(customer==null && customerId>0) {
			customer = MobileCustomer.get(customerId);
		}
		return customer;
	}

	public String getSerialNo() {
		return serialNo;
	}

	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}

	public String getMovementNotes() {
		return movementNotes;
	}

	public void setMovementNotes(String movementNotes) {
		this.movementNotes = movementNotes;
	}


	/**
	 * AssetSortMode 0 sorts by name and 1 sorts by distance from currentLocation. Any other value
	 * leaves the list in its current order.
	 */
	public static void sort(List result, Location currentLocation) {
		switch(MobileSetting.getIntValue("AssetSortMode")) {
		case 0:
			AbstractMobileModel.sortAlphabetically(result);
			break;
		case 1:
			AbstractMobileModel.sortByProximity(result, currentLocation);
		
		}
		
	}
	
	@Override
	public @JsonIgnore int getImageCount() {
		if(workImageIds==null)
			return 0;
		return workImageIds.length;
	}

	/**
	 * Scans only the cache for a matching type and a code equal ignoring case and surrounding
	 * spaces; otherwise it returns null.
	 */
	public static MobileAsset getAssetByCodeAndType(String code, long assetTypeId) {
		Enumeration<MobileAsset> e = modelData.cache.elements();
		while(e.hasMoreElements()) {
			MobileAsset asset = e.nextElement();
			if(asset.getAssetTypeId()==assetTypeId && (asset.getCode().toUpperCase().trim().equals(code.toUpperCase().trim()))) {
				return asset;
			}
		}
		return null;
	}


	public String[] getDetailsText() {
		return detailsText;
	}

	public void setDetailsText(String[] detailsText) {
		this.detailsText = detailsText;
	}

		
	
	
	/**
	 * Each call points the group's loadedForAsset back to this asset, so a group shared by several
	 * assets refers to whichever asset asked last.
	 */
	public @JsonIgnore MobileInspectionListGroup getInspectionListGroup() {
		if(inspectionListGroup==null) {
			inspectionListGroup = MobileInspectionListGroup.get(inspectionListGroupId);
		}
		if(inspectionListGroup!=null)
			inspectionListGroup.loadedForAsset = this;
		return inspectionListGroup;
	}

	/**
	 * Grows the array by one and appends the image's date stamp; a null array counts as empty.
	 */
	@Override
	public void addImage(MobileImage mi) {
		int oldLength = workImageIds==null?0:workImageIds.length;
		long[] newArray = new long[oldLength+1];
		if(oldLength>0)
			System.arraycopy(workImageIds, 0, newArray, 0, oldLength);
		newArray[oldLength] = mi.getDateStamp();
		workImageIds = newArray;
	}

	@Override
	public long[] getWorkImageIds() {
		return workImageIds;
	}

	@Override
	public void setWorkImageIds(long[] workImageIds) {
		
		this.workImageIds = workImageIds;
	}

	public long getOrgUnitId() {
		return orgUnitId;
	}

	public void setOrgUnitId(long orgUnitId) {
		this.orgUnitId = orgUnitId;
	}

	public long getScrapStoreId() {
		return scrapStoreId;
	}

	public void setScrapStoreId(long scrapStoreId) {
		this.scrapStoreId = scrapStoreId;
	}
	
	public long getCustomerId() {
		return customerId;
	}

	public void setCustomerId(long customerId) {
		this.customerId = customerId;
	}

	/**
	 * Matches only assets already in the cache.
	 */
	public static List<MobileAsset> findAssetsByType(long assetTypeId) {
		List<MobileAsset> result = new ArrayList<MobileAsset>();
		
		Enumeration<MobileAsset> e = modelData.cache.elements();
		while(e.hasMoreElements()) {
			MobileAsset asset = e.nextElement();
			if(asset.getAssetTypeId()==assetTypeId) {
				result.add(asset);
			}
		}
		return result;
	}

	public String getModelNumber() {
		return modelNumber;
	}

	public void setModelNumber(String modelNumber) {
		this.modelNumber = modelNumber;
	}

	private String categoryDescription;
	private String modelNumber;

	public long getInstalledByWorkOrderId() {
		return installedByWorkOrderId;
	}

	public void setInstalledByWorkOrderId(long installedByWorkOrderId) {
		this.installedByWorkOrderId = installedByWorkOrderId;
	}
	
	public long getRemovedByWorkOrderId() {
		return removedByWorkOrderId;
	}

	public void setRemovedByWorkOrderId(long removedByWorkOrderId) {
		this.removedByWorkOrderId = removedByWorkOrderId;
	}

	public String getCategoryDescription() {
		return categoryDescription;
	}

	public void setCategoryDescription(String categoryDescription) {
		this.categoryDescription = categoryDescription;
	}

	public long getMaterialId() {
		return materialId;
	}

	public void setMaterialId(long materialId) {
		this.materialId = materialId;
	}

	public String[] getAttachments() {
		return attachments;
	}

	public void setAttachments(String[] attachments) {
		this.attachments = attachments;
	}

	/**
	 * Keeps the status object and its id in step; a null status makes this throw.
	 */
	public void setStatus(MobileStatus newStatus) {
		ApplicationManager.debug("newStatus="+newStatus);
		this.assetStatus =  newStatus;
		
		this.assetStatusId= newStatus.getId();
		
	}

	/**
	 * Checks the status prerequisites first, throwing ModelValidationException when a photo is
	 * required and none exists, or when the inspection group is incomplete. When the status
	 * cascades, children are updated recursively before this asset. A child that fails validation
	 * therefore throws before this asset's status changes.
	 */
	public void updateStatus(MobileStatus status) {
		
		if(status.isRequiresPhoto() && getImageCount()==0) {
			ApplicationManager.debug("requires Photo");
			throw new ModelValidationException(Labels.get("MobileAsset.statusPreRequisite.photo", new String [] {getCode() , status.getDescription()}));
		}
		if(status.isRequiresInspectionComplete() && getInspectionListGroup()!=null && !getInspectionListGroup().isInspectionComplete()) {
			ApplicationManager.debug("requires Inspection Complete");
			throw new ModelValidationException(Labels.get("MobileAsset.statusPreRequisite.inspectionCompleted", new String [] {status.getDescription()}, this));
		}
		
		// the status's rule flags decide whether it is passed on to the child assets
		boolean cascadeToChildren = status.hasRuleFlag(175L);
		if(cascadeToChildren) {
			for(MobileAsset child :this.getChildAssets()) {
				// The check reads only the status, so it either skips every child or lets every
				// child through.
				if(!status.hasRuleFlag(2793L)) {
					child.updateStatus(status);
					
				}
			}
		}
		setStatus(status);
		update(true);
		
	}

	/**
	 * Always an empty string.
	 */
	@Override
	public String getSortCriteria() {
		return "";
	}

	public long[] getChildAssetIds() {
		return childAssetIds;
	}

	public void setChildAssetIds(long[] childAssetIds) {
		this.childAssetIds = childAssetIds;
	}
	

}
