/*
 * Models a field work document (work order, work request or quotation) and answers list, count and
 * search queries over an in-memory cache kept per document type. Every static array is indexed by
 * the doc type constants 0 to 2, and the static query methods pass to a prototype instance, so
 * each query enumerates modelData[docType].cache. Related objects such as status, type,
 * resolution, customer, parent and children are stored as ids and resolved lazily on first access,
 * and reset() clears those resolved references. Visibility, open state and action flag together
 * decide which cached documents the list and count methods return.
 */
package net.telvelin.forcelink.mobile.model;

import android.location.Location;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.util.Labels;
import net.telvelin.forcelink.mobile.util.LatLng;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;

/**
 * Base class for {@linkplain MobileWorkOrder}, {@linkplain MobileWorkRequest} and {@linkplain MobileQuotation}
 */
public abstract class MobileWorkDoc extends AbstractMobileModel 
implements ListDisplayModel, MobileRefList, ModelWithImage, MobileLocation, CustomisableList {	

	/**
	 * Each custom value array built in the constructors gets one slot more than its count, so
	 * CUSTOM_FIELD_COUNT 20 gives 21 strings and CUSTOM_NUMBER_FIELD_COUNT 15 gives 16 doubles.
	 */
	public static final int CUSTOM_NUMBER_FIELD_COUNT 	 = 15;
	public static final int CUSTOM_DATE_FIELD_COUNT  	 = 10;
	public static final int CUSTOM_LOOKUP_FIELD_COUNT 	 = 10;
	public static final int CUSTOM_FIELD_COUNT 	 		 = 20;
	
	
	private static final long serialVersionUID = 5524912322398749316L;
	private long id = 0;
	private String description, code = null,
				feedbackFromField = null;
	private String newDescription;
	/**
	 * The detail text arrays start empty rather than null, so callers can read their length
	 * without a null check until a setter stores null.
	 */
	private String[] detailsText = new String[0];
	
	private String[] customerDetailsText = new String[0];
	
	private String listText = null;
	/**
	 * These hold objects resolved from resolutionId, typeId and statusId; the getters fill them on
	 * first use and reset() clears them so the next read looks them up again.
	 */
	private MobileReferenceList resolution, type;
	private MobileStatus status;
	
	private long statusId = 0, 
				typeId = 0;
	private long billOfMaterialsGroupId = 0, inspectionListGroupId = 0;
	private String customerCode = null;
	private long notesCount = 0;
	
	/**
	 * Starts as an empty string so that requiresOtp() returns false until a value is set.
	 */
	private String otp = "";
	private String completionComment = "";
	
	/**
	 * assetIds is the stored list of linked assets; the assets list below is a cache rebuilt from
	 * it, and setAssetIds drops that cache.
	 */
	private long[] assetIds = new long[0];
	
	private List<MobileAsset> assets;
	
	
	
	/**
	 * Creation and planned start default to the moment the object is constructed, so a new
	 * document counts as having a planned start without any setter call.
	 */
	private long createdDate = System.currentTimeMillis(), plannedStartDate = System.currentTimeMillis(), plannedFinishDate = 0, newPlannedStartDate=0, resolutionId = 0;
	private long etaLong = 0, etcLong = 0;
	private long customerId = 0, parentId = 0;
	private String contactName = "", contactNumber = "", signoffWatermarkText = "";
	
	private MobileAddress address = new MobileAddress();
	
	/**
	 * Filled once by getChildren() from the cache and kept until reset() clears it, so children
	 * added to the cache later do not appear before that.
	 */
	private List<MobileWorkDoc> children;

	/**
	 * addImage and addSignature(MobileImage) append the image's date stamp here, so these ids are
	 * date stamps.
	 */
	private long[] workImageIds = new long[0], workSignatureIds = new long[0];
	
	private String[] attachments;
	
	private int durationMinutes = 60;
	
	private boolean allocatedToMe = true;
	
	private long orgUnitId = 0;
	
	protected String faultReportCode;
	
	protected long outageCertaintyId = 0;
	
	private int percentageCompletion = 0;
	
	public MobileInspectionListGroup inspectionListGroup;
	private MobileCustomer customer;

	/**
	 * The doc type value is the index into instances, classes, modelData, docsChanged, modelName
	 * and modelClassName, so it must stay within 0 to 2.
	 */
	public static final int DOCTYPE_WORKORDER = 0, DOCTYPE_WORK_REQUEST = 1, DOCTYPE_QUOTATION = 2;
	public static final int[] ALL_DOCTYPEIDS = new int[]{DOCTYPE_WORKORDER,DOCTYPE_WORK_REQUEST,DOCTYPE_QUOTATION};
	public static final String[] modelName = new String[]{"WorkOrder", "WorkRequest", "Quotation"};
	public static final String[] modelClassName = new String[]{"WorkOrder", "WorkOrderRequest", "WorkOrderRequest"};
	/**
	 * Prototype per doc type; the static methods such as getWorkDocs(int) call the matching
	 * instance method on it, and that method reads the cache of the prototype's own docType.
	 */
	private static MobileWorkDoc[] instances = new MobileWorkDoc[]{new MobileWorkOrder(), new MobileWorkRequest(),new MobileQuotation()};
	
	private static Class<?>[] classes = new Class<?>[]{MobileWorkOrder.class, MobileWorkRequest.class, MobileQuotation.class};
	
	public static Class<? extends MobileWorkDoc> getClass(int docType){
		return (Class<? extends MobileWorkDoc>)classes[docType];
	}
	
	public static MobileWorkDoc getInstance(int docType){
		return instances[docType];
	}
	
	/**
	 * Set to true by addToCache() for the document's type, and cleared only through
	 * setDocsChanged, so callers can tell whether a type's cache gained entries since they last
	 * reset it.
	 */
	private static boolean[] docsChanged = new boolean[]{false,false,false};
	
	private double distanceFromResource = 0;
	
	/**
	 * One ModelSingletonData per doc type; its cache is a Hashtable keyed by the id as a string
	 * (see getPk), and every query in this class enumerates it.
	 */
	private static ModelSingletonData[] modelData = new ModelSingletonData[]{new ModelSingletonData<MobileWorkOrder>(WorkOrder)
																				, new ModelSingletonData<MobileWorkRequest>(WorkRequest)
																				, new ModelSingletonData<MobileQuotation>(Quotation)};
	
	/**
	 * Clears only the lazily resolved references. The ids stay, so the next call to getStatus,
	 * getType, getParent and similar methods looks the object up again. The asset and bill of
	 * materials caches are not cleared here.
	 */
	@Override
	public void reset(){
		inspectionListGroup = null;
		status = null;
		type = null;
		resolution = null;
		customer = null;
		parent = null;
		children = null;
	}
	@Override
	@JsonIgnore
	public ModelSingletonData<MobileWorkDoc> getModelData() {
		return modelData[docType];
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
	 * This constructor leaves docType at 0 unless setDocType is called later, so getModelData()
	 * then reads the work order cache. The id comes from getNextId(), and a loaded id can replace
	 * it through setId.
	 */
	protected MobileWorkDoc(){
		super();
		customStrings = new String[CUSTOM_FIELD_COUNT+1];
		customNumbers = new double[CUSTOM_NUMBER_FIELD_COUNT+1];
		customDates = new long[CUSTOM_DATE_FIELD_COUNT+1];
		customLookupIds = new long[CUSTOM_LOOKUP_FIELD_COUNT+1];
		id = getNextId();
	}
	
	/**
	 * The field initializer for docType runs before this body, so the value passed in is the one
	 * kept.
	 */
	public MobileWorkDoc(int docType){
		this.docType = docType;
		customStrings = new String[CUSTOM_FIELD_COUNT+1];
		customNumbers = new double[CUSTOM_NUMBER_FIELD_COUNT+1];
		customDates = new long[CUSTOM_DATE_FIELD_COUNT+1];
		customLookupIds = new long[CUSTOM_LOOKUP_FIELD_COUNT+1];
		id = getNextId();
	}
	
	/**
	 * Picks the label for the doc type that ApplicationManager holds as current, not the type of
	 * any particular document.
	 */
	public static String getCurrentShortTitle(){
		String[] strs = new String[]{
					Labels.get("docType.shortTitle.workOrder")
					,Labels.get("docType.shortTitle.workRequest")
					,Labels.get("docType.shortTitle.quotation")
		};
		return strs[ApplicationManager.getInstance().currentDocType];
	}

	public static String getCurrentLongTitle(){
		String[] strs = new String[]{
					Labels.get("docType.longTitle.workOrder")
					,Labels.get("docType.longTitle.workRequest")
					,Labels.get("docType.longTitle.quotation")
		};
		return strs[ApplicationManager.getInstance().currentDocType];
	}
	
	@JsonIgnore
	public static String getCurrentLongTitle(int docType){
		String[] strs = new String[]{
					Labels.get("docType.longTitle.workOrder")
					,Labels.get("docType.longTitle.workRequest")
					,Labels.get("docType.longTitle.quotation")
		};
		return strs[docType];
	}
	
	@JsonIgnore
	public String getShortTitle(){
		String[] strs = new String[]{
					Labels.get("docType.shortTitle.workOrder")
					,Labels.get("docType.shortTitle.workRequest")
					,Labels.get("docType.shortTitle.quotation")
		};
		return strs[docType];
	}

	@JsonIgnore
	public String getLongTitle(){
		String[] strs = new String[]{
					Labels.get("docType.longTitle.workOrder")
					,Labels.get("docType.longTitle.workRequest")
					,Labels.get("docType.longTitle.quotation")
		};
		return strs[docType];
	}
	
	public static String getShortTitle(int docType){
		String[] strs = new String[]{
					Labels.get("docType.shortTitle.workOrder")
					,Labels.get("docType.shortTitle.workRequest")
					,Labels.get("docType.shortTitle.quotation")
		};
		return strs[docType];
	}

	public static String getLongTitle(int docType){
		String[] strs = new String[]{
					Labels.get("docType.longTitle.workOrder")
					,Labels.get("docType.longTitle.workRequest")
					,Labels.get("docType.longTitle.quotation")
		};
		return strs[docType];
	}
	
	@Override
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	@Override
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	@Override
	@JsonIgnore
	public MobileReferenceList getType() {
		// Resolved once from typeId and cached. A later setTypeId does not clear the cached type,
		// so callers that change typeId need setType or reset() to see the new value.
		if(type == null ){
			type = MobileReferenceList.get(typeId);
		}
		return type;
	}
	public void setType(MobileReferenceList type) {
		this.type = type;
	}
	public long getStatusId() {
		return statusId;
	}
	/**
	 * Updates the cached status eagerly. If the lookup throws NoClassDefFoundError, the error is
	 * swallowed and the previously cached status stays alongside the new id.
	 */
	public void setStatusId(long statusId) {
		this.statusId = statusId;
		try{
			this.status = MobileStatus.get(statusId);		
		}
		catch(NoClassDefFoundError err){
		}
	}
	@Override
	@JsonIgnore
	public MobileStatus getStatus() {
		// Lazy lookup by statusId. It can still return null, which is why isOpen, isVisibleToMe
		// and the other checks test for null first.
		if(status ==null){
			this.status = MobileStatus.get(statusId);			
		}
		return status;
	}
	public long getBillOfMaterialsGroupId() {
		return billOfMaterialsGroupId;
	}
	public void setBillOfMaterialsGroupId(long billOfMaterialsGroupId) {
		this.billOfMaterialsGroupId = billOfMaterialsGroupId;
	}
	public long getInspectionListGroupId() {
		return inspectionListGroupId;
	}
	public void setInspectionListGroupId(long inspectionListGroupId) {
		this.inspectionListGroupId = inspectionListGroupId;
	}
	public long getEtaLong() {
		return etaLong;
	}
	public void setEtaLong(long etaLong) {
		this.etaLong = etaLong;
	}
	public long getEtcLong() {
		return etcLong;
	}
	public void setEtcLong(long etcLong) {
		this.etcLong = etcLong;
	}
	
	@Override
	public double getLatitude() {
		return address.getLatitude();
	}
	public void setLatitude(double latitude) {
		address.setLatitude(latitude);
	}
	@Override
	public double getLongitude() {
		return address.getLongitude();
	}
	public void setLongitude(double longitude) {
		address.setLongitude(longitude);
	}
	
	public String getFeedbackFromField() {
		return feedbackFromField;
	}
	public void setFeedbackFromField(String feedbackFromField) {
		this.feedbackFromField = feedbackFromField;
	}
	
	public String[] getDetailsText() {
		return detailsText;
	}
	public void setDetailsText(String[] detailsText) {
		this.detailsText = detailsText;
	}
	public String[] getCustomerDetailsText() {
		return customerDetailsText;
	}
	public void setCustomerDetailsText(String[] val) {
		this.customerDetailsText = val;
	}
	
	public long[] getAssetIds(){
		return assetIds;
	}
	
	public void setAssetIds(long[] ids){
		assets = null;
		assetIds = ids;
	}
	
	public long getResolutionId() {
		return resolutionId;
	}
	public void setResolutionId(long resolutionId) {
		this.resolutionId = resolutionId;
	}
	@JsonIgnore
	public boolean isActiveWorkDocStatus(){
		if(getStatus()==null) return false;
		if(!(getStatus().isVisibleToMe())) return false;
		boolean statusCheck = (getStatus().getSystemStatusId() == 1
				|| getStatus().getSystemStatusId() == 6
				|| getStatus().getSystemStatusId() == 7
				|| getStatus().getSystemStatusId() == 9 
				);
		return statusCheck && actionFlag != ACTION_DELETE;
	}
	
	@JsonIgnore
	public boolean isOpen(){
		// A document pending deletion (actionFlag ACTION_DELETE) counts as not open even when its
		// status is an open one.
		return getStatus()!=null && getStatus().isOpen() && actionFlag != ACTION_DELETE;
	}
	
	public boolean isOnSiteOrOnHold(){
		return getStatus()!=null && getStatus().isOnSiteOrOnHold() && actionFlag != ACTION_DELETE;
	}
	@Override
	@JsonIgnore
	public int getImageCount() {
		if(workImageIds==null) return 0;
		return workImageIds.length;
	}
	@JsonIgnore
	public int getSignatureCount() {
		if(workSignatureIds==null) return 0;
		return workSignatureIds.length;
	}
	
	
	public String getOtp() {
		return otp;
	}
	public void setOtp(String otp) {
		this.otp = otp;
	}
	@JsonIgnore
	public boolean requiresOtp(){
		// Any non-blank OTP value means sign-off needs the code; the default empty string means it
		// does not.
		return !MobileStringUtils.isBlank(otp);
	}
	public String getCompletionComment(){
		return completionComment;
	}
	public void setCompletionComment(String s){
		completionComment = s;
	}
	
	@Override
	public String getListText(){
		// Uses the stored listText when it is non-blank, otherwise builds code plus ":" plus
		// status code. In either case, when setting WorkDocSortMode is 1, the distance text is
		// added in brackets. The fallback calls getStatus().getCode() and so needs a status that
		// resolves.
		return listText != null && !MobileStringUtils.isBlank(listText) ? ((MobileSetting.getIntValue("WorkDocSortMode")==1) ?  listText + " (" + getDistanceFromResourceText(this)+")" : listText) : code+":"+this.getStatus().getCode() + (MobileSetting.getIntValue("WorkDocSortMode")==1 ? " ("+getDistanceFromResourceText(this)+")" : "");
	}
	
	@JsonIgnore
	public String getDistanceText(){
		return " ("+getDistanceFromResourceText(this)+")" ;
	}
	
	public void setListText(String value){
		this.listText = value;
	}
	
	@JsonIgnore
	public long getNotesCount() {
		// Counts the notes stored for this id and doc type on each call; the notesCount field is
		// not used.
		return MobileWorkDocNote.getNotes(id, docType).size();
	}
	
	public long getCreatedDate() {
		return createdDate;
	}
	
	public void setCreatedDate(long createdDate) {
		this.createdDate = createdDate;
	}
	
	public long getPlannedStartDate() {
		return plannedStartDate;
	}
	
	/**
	 * Also copies the value into newPlannedStartDate, so both always match after this setter is
	 * called.
	 */
	public void setPlannedStartDate(long plannedStartDate) {
		this.plannedStartDate = plannedStartDate;
		this.newPlannedStartDate = plannedStartDate;
	}
	
	@Override
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		// newDescription changes only when the text differs ignoring case, so changing "Pump" to
		// "PUMP" updates description but leaves newDescription as it was.
		if(!MobileStringUtils.equalsIgnoreCase(description, this.description)){
			this.newDescription = description;
		}
		this.description = description;
	}
	
	public long getTypeId() {
		return typeId;
	}
	
	public void setTypeId(long typeId) {
		this.typeId = typeId;
	}
	
	public String getCustomerCode() {
		return customerCode;
	}
	
	public void setCustomerCode(String customerCode) {
		this.customerCode = customerCode;
	}

	public long getCustomerId() {
		return customerId;
	}

	public void setCustomerId(long customerId) {
		this.customerId = customerId;
	}

	public long getParentId() {
		return parentId;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	
	@JsonIgnore
	public MobileWorkDoc getParent() {
		// Looks the parent up in this instance's doc type cache under the key of parentId. A
		// top-level document has parentId 0, so the lookup uses key "0".
		if(parent == null){
			parent = get(parentId);
		}
		return parent;
	}


	private MobileWorkDoc parent;

	/**
	 * The static methods below pick the prototype for docType and run the instance query on that
	 * type's cache.
	 */
	public static List<MobileWorkDoc> getWorkDocs(int docType){
		return getInstance(docType).getWorkDocs();
	}
	
	public static MobileWorkDoc get(int docType, long id){
		return getInstance(docType).get(id);
	}
	
	public static List<MobileWorkDoc> findWorkDocs(int docType,String val){
		return getInstance(docType).findWorkDocs(val);
	}
	
	public static int countActiveWorkDocs(int docType){
		return getInstance(docType).countActiveWorkDocs();
	}
	
	public static int countOnHoldWorkDocs(int docType){
		return getInstance(docType).countOnHoldWorkDocs();
	}
	
	public static List<MobileWorkDoc> getActiveWorkDocs(int docType){
		return getInstance(docType).getActiveWorkDocs();
	}
	
	public static List<MobileWorkDoc> getOnHoldWorkDocs(int docType){
		return getInstance(docType).getOnHoldWorkDocs();
	}
	
	public static List<MobileWorkDoc> getScheduledWorkDocs(int docType){
		return getInstance(docType).getScheduledWorkDocs();
	}
	
	public static int countAllWorkDocs(int docType){
		return getInstance(docType).countAllWorkDocs();
	}
	
	public static int countScheduledWorkDocs(int docType){
		return getInstance(docType).countScheduledWorkDocs();
	}
	
	
	/**
	 * Scans every note type and keeps the last one whose given setting is true. If none match, the
	 * note is added with a null type.
	 */
	public void addWorkDocNote(String text, MobileReferenceListSetting.Setting setting){
		MobileReferenceList refType = null;
		List<MobileReferenceList> list = MobileReferenceList.getReferenceListForFieldId(MobileReferenceList.FIELD_NOTE_TYPE);
		for(MobileReferenceList l : list){
			if(l.getSettingBooleanValue(setting)) refType = l;
		}
		addWorkDocNote(text, refType);
		
	}
	
	public void addWorkDocNote(String text, MobileReferenceList refType){
		MobileWorkDocNote.addWorkDocNote(docType, this.getId(), text, refType);
	}


	@JsonIgnore
	public List<MobileWorkDoc> getWorkDocs(){
		List<MobileWorkDoc> returnList = new ArrayList<MobileWorkDoc>();
		// Returns documents that are open and visible to this user, in the Hashtable's enumeration
		// order, which is not a defined sort order.
		Enumeration<MobileWorkDoc> elements = getCache().elements();
		while(elements.hasMoreElements()){
			MobileWorkDoc wd = elements.nextElement();
			if(wd.isOpen() && wd.isVisibleToMe()) returnList.add(wd);
		}
		return returnList;
	}
	
	public MobileWorkDoc get(long id){
		// The cache key is the id as a decimal string, matching getPk(), so a missing id returns
		// null.
		return getModelData().cache.get( "" + id); 
	}
	
	public List<MobileWorkDoc> findWorkDocs(String val){

		// A null search value becomes "" and matches every list text. Other values are compared
		// upper-cased, so the match ignores case. Child documents are included only when their
		// type allows children on the list screen.
		if(val==null) val = "";
		else val = val.toUpperCase();
		List<MobileWorkDoc> returnList = new ArrayList<MobileWorkDoc>();
			Enumeration<MobileWorkDoc> elements = getCache().elements();
			while(elements.hasMoreElements()){
				MobileWorkDoc wd = elements.nextElement();
				if(wd.getListText()!=null && wd.getListText().toUpperCase().contains(val) && wd.isOpen() && (wd.getParentId() == 0 || wd.getType().getSettingBooleanValue(MobileReferenceListSetting.Setting.SHOW_CHILDREN_ON_MOBILE_LIST_SCREEN))) {
					returnList.add(wd);
				}
			}
		return returnList;
	}
	
	
	@JsonIgnore
	public int countActiveWorkDocs(){
		Enumeration<MobileWorkDoc> elements = getCache().elements();
		int count = 0;
		while(elements.hasMoreElements()){
			MobileWorkDoc rec = elements.nextElement();
			// Counts the same records that getActiveWorkDocs() returns, without building the list.
			if(rec.isActiveWorkDocStatus() && rec.isVisibleToMe()) count++;
		}
		return count;
	}
	
	@JsonIgnore
	public boolean isVisibleToMe(){
		
		// The status must exist and be visible. The document must be allocated to this user, and
		// must either be top level or have a type whose setting shows children on the mobile list.
		if(getStatus()==null) return false;
		
		if(!(getStatus().isVisibleToMe())) return false;
		
		return isAllocatedToMe() 
				&& (getParentId() == 0
						|| (getType()!=null && getType().getSettingBooleanValue(MobileReferenceListSetting.Setting.SHOW_CHILDREN_ON_MOBILE_LIST_SCREEN))
						)
				;
	}
	
	/**
	 * Adds the active counts of all three doc types; each count enumerates that type's own cache.
	 */
	public static int countActiveWorkDocsAllTypes(){
		int count = 0;
		count += countActiveWorkDocs(DOCTYPE_WORKORDER);
		count += countActiveWorkDocs(DOCTYPE_WORK_REQUEST);
		count += countActiveWorkDocs(DOCTYPE_QUOTATION);
		return count;
	}
	
	@JsonIgnore
	public int countOnHoldWorkDocs(){
		Enumeration<MobileWorkDoc> elements = getCache().elements();
		int count = 0;
		while(elements.hasMoreElements()){
			MobileWorkDoc rec = elements.nextElement();
			// A record whose status cannot be resolved throws a NullPointerException here. It is
			// logged and reported, and the loop goes on, so that record is left out of the count.
			try{
				if(rec.getStatus().isOnHold() && rec.isVisibleToMe()) count++;
			}
			catch(NullPointerException e){
				e.printStackTrace();
				ApplicationManager.getInstance().reportCrashToCrashlytics(e,e.toString(),getClass());
			}
		}
		return count;
	}
	
	@JsonIgnore
	public List<MobileWorkDoc> getActiveWorkDocs(){
		List<MobileWorkDoc> list = new ArrayList<MobileWorkDoc>();
		Enumeration<MobileWorkDoc> elements = getCache().elements();
		while(elements.hasMoreElements()){
			MobileWorkDoc wd = elements.nextElement();
			if(wd.isActiveWorkDocStatus() && wd.isVisibleToMe()) list.add(wd);
		}
		return list;
	}
	
	/**
	 * Builds on the active list. A document is added once for each matching entry in its assetIds,
	 * so an id listed twice adds the document twice.
	 */
	public List<MobileWorkDoc> getActiveWorkDocsForAssetId(long assetId){
		List<MobileWorkDoc> returnList = new ArrayList<MobileWorkDoc>();
		List<MobileWorkDoc> list = getActiveWorkDocs();
		for(MobileWorkDoc doc : list){
			if(doc.getAssetIds()!=null){
				for(long id : doc.getAssetIds()){
					if(id == assetId) returnList.add(doc);
				}
			}
		}
		return returnList;
	}
	
	
	/**
	 * 
	 * @return active, visible work docs whose system status id is 2, 1 or 8
	 */
	@JsonIgnore
	public List<MobileWorkDoc> getReschedulableWorkDocs(){
		List<MobileWorkDoc> list = new ArrayList<MobileWorkDoc>();
		Enumeration<MobileWorkDoc> elements = getCache().elements();
		while(elements.hasMoreElements()){
			MobileWorkDoc wd = elements.nextElement();
			// Needs an active status and a system status id of 2, 1 or 8. Since
			// isActiveWorkDocStatus only accepts 1, 6, 7 or 9, only id 1 can pass both checks.
			if( wd.isActiveWorkDocStatus() && 
					(wd.getStatus().getSystemStatusId()==2
					|| wd.getStatus().getSystemStatusId()==1
					|| wd.getStatus().getSystemStatusId()==8
					 ) && wd.isVisibleToMe()) list.add(wd);
		
		}
		return list;
	}



	
	
	@JsonIgnore
	public List<MobileWorkDoc> getOnHoldWorkDocs(){
		List<MobileWorkDoc> list = new ArrayList<MobileWorkDoc>();
		Enumeration<MobileWorkDoc> elements = getCache().elements();
		while(elements.hasMoreElements()){
			MobileWorkDoc wd = elements.nextElement();
			MobileStatus status = wd.getStatus();
			// Unlike countOnHoldWorkDocs, a null status here is reported and then rethrown, so one
			// unresolved status stops the whole listing.
			try{
				if(status.isOnHold() && wd.isVisibleToMe()) list.add(wd);
			}
			catch(NullPointerException e){
				e.printStackTrace();
				ApplicationManager.getInstance().reportCrashToCrashlytics(e,e.toString(),getClass());
				throw e;
			}
		}
		return list;
	}
	
	@JsonIgnore
	public Vector<MobileWorkDoc> getScheduledWorkDocs(){
		Vector<MobileWorkDoc> vect = new Vector<MobileWorkDoc>();
		Enumeration<MobileWorkDoc> elements = getCache().elements();
		while(elements.hasMoreElements()){
			MobileWorkDoc wd = elements.nextElement();
			// isScheduled already checks the planned start and visibility; the extra checks here
			// do not change which records are added.
			if(wd.getPlannedStartDate()>0 && wd.isVisibleToMe()
					&& wd.isScheduled()
					)
				vect.addElement(wd);
		}
		return vect;
	}

	@JsonIgnore
	public int countAllWorkDocs(){
		Enumeration<MobileWorkDoc> elements = getCache().elements();
		int count = 0;
		while(elements.hasMoreElements()){
			MobileWorkDoc rec = elements.nextElement();
			if(rec.isOpen() && rec.isVisibleToMe())count++;
		}
		return count;
	}
	
	@JsonIgnore
	public int countScheduledWorkDocs(){
		Enumeration<MobileWorkDoc> elements = getCache().elements();
		int count = 0;
		while(elements.hasMoreElements()){
			MobileWorkDoc rec = elements.nextElement();
			// Logs each record's code and planned start, then counts only the ones that pass
			// isScheduled().
			ApplicationManager.debug("workDoc=" + rec.getCode() + ",start=" + rec.getPlannedStartDate());
			if(rec.isScheduled())count++;
		}
		return count;
	}
	
	@JsonIgnore
	public boolean isScheduled(){
		// threshold in hours, defaults to 24
		long threshold = 24;
		// The setting holds a threshold in hours. A missing or non-numeric value leaves 24, which
		// gives 1000*60*60*24 = 86,400,000 ms. A planned start already in the past gives a
		// negative difference and so also passes, as long as the system status id is 2.
		try{
			threshold = Long.parseLong(MobileSetting.getSettingValue("startWorkDocThreshold"));
		}
		catch(Exception e){
		}
		return isVisibleToMe() && getPlannedStartDate() > 0 
				&& (getPlannedStartDate() - System.currentTimeMillis() < 
						( 1000l * 60l * 60l* threshold )
					)
				&& getStatus()!=null && getStatus().getSystemStatusId() == 2;
	}
	
	
	public AbstractMobileModel constructFromString(String desc) throws Exception{
		// Uses reflection to call the String constructor of the class chosen by this document's
		// docType. It throws if that class has no such public constructor.
		return (AbstractMobileModel) classes[docType].getConstructor(String.class).newInstance(new Object[]{desc});
		
	}


	@Override
	public String getPk(){
		return "" + id;
	}
	
	
	
	

	public void setStatus(MobileStatus status){
		ApplicationManager.debug("newStatus="+status);
		this.status = status;
		// Rebuilds listText as code, type code and status code joined by ":". If the type cannot
		// be resolved, the NullPointerException is caught and the old listText stays. A null
		// status argument throws at status.getId().
		this.statusId=(status.getId());	
		ApplicationManager.debug("this.getType()="+this.getType());
		ApplicationManager.debug("this.getStatus()="+this.getStatus());
		try{
			this.listText = code + ":" + this.getType().getCode() + ":" + this.getStatus().getCode();
		}
		catch(NullPointerException e){
			e.printStackTrace();
		}
		ApplicationManager.debug("updated " + code + " status to: " + status.getDescription() + ", system status=" + status.getSystemStatusId());
	}
	
	
	
	
	public static boolean existsListText(int docType, String val){
		Enumeration<MobileWorkDoc> elements = modelData[docType].cache.elements();
		while(elements.hasMoreElements()){
			MobileWorkDoc wd = elements.nextElement();
			// Exact, case-sensitive comparison against each cached document's getListText(), which
			// can include a distance suffix when sort mode 1 is active.
			if(val.equals(wd.getListText())) return true;
		}
		return false;
	}
	

	@JsonIgnore
	public MobileInspectionListGroup getInspectionListGroup() {
		if(inspectionListGroup==null){
			inspectionListGroup = MobileInspectionListGroup.get(inspectionListGroupId);
		}
		// Sets the back-reference on every call, so the group points at the document that last
		// asked for it.
		if(inspectionListGroup!=null) inspectionListGroup.loadedForWorkDoc = this;
		return inspectionListGroup;
	}


	@JsonIgnore
	public MobileReferenceList getResolution() {
		// An id of 0 means no resolution, and then null is returned without a lookup.
		if(resolution==null  && resolutionId != 0){
			resolution = MobileReferenceList.get(resolutionId);
		}
		return resolution;
	}


	public void setResolution(MobileReferenceList resolution) {
		this.resolution = resolution;
		this.resolutionId = resolution.getId();
	}



	@JsonIgnore
	public MobileBillOfMaterialsGroup getBillOfMaterialsGroup() {
		if(billOfMaterialsGroup==null  && billOfMaterialsGroupId != 0){
			billOfMaterialsGroup = MobileBillOfMaterialsGroup.get(billOfMaterialsGroupId);
		}
		return billOfMaterialsGroup;
	}


	private MobileBillOfMaterialsGroup billOfMaterialsGroup;


	@JsonIgnore
	public MobileCustomer getCustomer() {
		// Looks the customer up again whenever the cached customer's id no longer matches
		// customerId, so setCustomerId takes effect without a reset().
		if(customer==null){
			customer = MobileCustomer.get(customerId);
		}
		else{
			if(customer.getId()!=customerId){
				customer = MobileCustomer.get(customerId);
			}
		}
		return customer;
	}
	
	
	public static boolean isDocsChanged(int docType){
		return docsChanged[docType];
	}
	public static void setDocsChanged(int docType, boolean val){
		docsChanged[docType] = val;
	}
	@Override
	public void addToCache(){
		// Marks this doc type's cache as changed after the base class adds the record.
		super.addToCache();
		docsChanged[this.docType] = true;
	}


	@Override
	public long[] getWorkImageIds() {
		return workImageIds;
	}
	@Override
	public void setWorkImageIds(long[] workImageIds) {
		this.workImageIds = workImageIds;
	}

	public long[] getWorkSignatureIds() {
		return workSignatureIds;
	}
	public void setWorkSignatureIds(long[] workSignatureIds) {
		this.workSignatureIds = workSignatureIds;
	}

	
	public static Hashtable getCache(int docType){
		return modelData[docType].cache;
	}
	
	@Override
	@JsonIgnore
	public String getLandmarkName() {
		String val = getListText();
		// Cuts the list text to its first 50 characters; shorter text is returned as it is.
		return val.length() > 50 ? val.substring(0,50) : val;
	}


	public List<MobileWorkDoc> getChildren() {
		// Collects cached documents of the same doc type whose parentId equals this id. The list
		// is built only on the first call.
		if(children==null){
			children = new ArrayList<MobileWorkDoc>();
			Enumeration<MobileWorkDoc> elements = modelData[this.docType].cache.elements();
			while(elements.hasMoreElements()){
				MobileWorkDoc wd = elements.nextElement();
				if(wd.getParentId() == this.id) children.add(wd);
			}
		}
		return children;
	}

	
	
	@JsonIgnore
	public List<MobileWorkDoc> getOpenChildren(){
		List<MobileWorkDoc> returnList = new ArrayList<MobileWorkDoc>();
		for(MobileWorkDoc wd : getChildren()){
			ApplicationManager.debug("child wd=" + wd.getListText());
			ApplicationManager.debug("wd.getStatus()="+wd.getStatus());
			// Calls getStatus() on each child without a null check, so a child whose status cannot
			// be resolved throws here.
			if(wd.getStatus().isOpen()){ 
				ApplicationManager.debug("child wd=" + wd.getListText() + " is open");
				returnList.add(wd);
			}
		}
		return returnList;
	}


	@JsonIgnore
	public List<MobileAsset> getAssets() {
		// Rebuilt when missing or when it holds fewer entries than assetIds. Ids with no matching
		// asset are skipped, so in that case the size stays short and the list is rebuilt on every
		// call.
		if(assets == null || assets.size() < assetIds.length){
			assets = new ArrayList<MobileAsset>();
			for(int i=0;i<assetIds.length;i++){
				MobileAsset asset = MobileAsset.get(assetIds[i]);
				if(asset!=null) assets.add(asset);
			}
		}
		return assets;
	}
	
	
	public static List<MobileAsset> getAllLinkedEquipment(MobileWorkDoc doc, MobileAssetType assetType){
		List<MobileAsset> returnList =new ArrayList<MobileAsset>();
		// Walks each linked asset and all of its descendants, keeping those of the given asset
		// type. Descendants already in the list are not added twice.
		for(int i=0;i<doc.getAssetIds().length;i++){
			MobileAsset asset =  MobileAsset.get(doc.getAssetIds()[i]);
			if(asset.getAssetTypeId() == assetType.getId()) returnList.add(asset);
			for(MobileAsset a : asset.getAllDescendantAssets()){
				if(a.getAssetTypeId() == assetType.getId() && !returnList.contains(a)) returnList.add(a);	
			}
		}
		return returnList;
		
	}
	
	public static List<MobileAsset> getAllLinkedLocationAssets(MobileWorkDoc doc){
		List<MobileAsset> returnList =new ArrayList<MobileAsset>();
		for(int i=0;i<doc.getAssetIds().length;i++){
			MobileAsset asset =  MobileAsset.get(doc.getAssetIds()[i]);
			// Keeps linked assets and their descendants whose asset type is not equipment.
			if(!asset.getAssetType().isEquipment()) returnList.add(asset);
			for(MobileAsset a : asset.getAllDescendantAssets()){
				if(!a.getAssetType().isEquipment()) returnList.add(a);	
			}
		}
		return returnList;
		
	}
	
	public static List<MobileAsset> getCompatibleParentAssets(MobileWorkDoc doc, MobileAsset assetToAdd){
		List<MobileAsset> returnList =new ArrayList<MobileAsset>();
		for(int i=0;i<doc.getAssetIds().length;i++){
			MobileAsset asset =  MobileAsset.get(doc.getAssetIds()[i]);
			// Returns every linked asset or descendant whose type may act as a parent for the type
			// of assetToAdd.
			if(assetToAdd.getAssetType().canBeChildOfParentTypeId(asset.getAssetTypeId())) returnList.add(asset);
			for(MobileAsset a : asset.getAllDescendantAssets()){
				if(assetToAdd.getAssetType().canBeChildOfParentTypeId(a.getAssetTypeId())) returnList.add(a);	
			}
		}
		return returnList;
		
	}
	
	public static List<MobileWorkDoc> advancedSearch(
			  int docType
			, String text
			, List<Long> statusIds
			, double maxDistance
			, boolean showAllocated
			, Location currentLocation){
		List<MobileWorkDoc> returnList = new ArrayList<MobileWorkDoc>();
		// Runs advancedMatch over every cached document of the given type; setting the distance is
		// a side effect for documents that reach the distance check.
		Enumeration<MobileWorkDoc> elements = modelData[docType].cache.elements();
		while(elements.hasMoreElements()){
			MobileWorkDoc rec = elements.nextElement();
			if(advancedMatch(rec, text, statusIds, maxDistance, showAllocated, currentLocation))returnList.add(rec);
		}
		return returnList;
	}
	private static boolean advancedMatch(
			MobileWorkDoc workDoc
			, String text
			, List<Long> filterStatusIds
			, double maxDistance // in km
			, boolean showAllocated
			, Location currentLocation){
		ApplicationManager.debug("workDoc to match=" + workDoc.getCode());
		
		// Checks run in order and stop at the first rejection: the user's org unit, open state,
		// top level (no resolvable parent), allocated status when showAllocated is false, status
		// visibility, then a case-insensitive text match on code or description.
		if(!MobileUser.getCurrentUser().isAuthorisedOrgUnit(workDoc.getOrgUnitId())) return false;
		
		if(!workDoc.isOpen()) return false;
		
		ApplicationManager.debug("workDoc is open");
		
		if(workDoc.getParent()!=null) return false;
		if(!showAllocated && workDoc.getStatus().isAllocatedStatus()){
			return false;
		}
		if(!workDoc.getStatus().isVisibleToMe()) return false;
		if(!MobileStringUtils.isBlank(text)){
			text = text.toUpperCase();
			if(!workDoc.getCode().toUpperCase().contains(text) 
					&&
					!(workDoc.getDescription().toUpperCase().contains(text) )
					
					){
				return false;
			}
			}
		// A non-empty status filter decides the result by itself, so maxDistance is ignored
		// whenever status ids are given.
		if(filterStatusIds != null && !filterStatusIds.isEmpty()) return filterStatusIds.contains(workDoc.getStatusId());
		else if(maxDistance > 0){
			Location l = new Location ("");
			l.setLatitude(workDoc.getLatitude());
			l.setLongitude(workDoc.getLongitude());
			workDoc.setDistanceFromResource(currentLocation.distanceTo(l));
			// Location.distanceTo returns metres, so the kilometre limit is scaled. With
			// maxDistance 5, documents up to 5000 m away match, including one at exactly 5000 m.
			return !(workDoc.getDistanceFromResource() > (maxDistance * 1000));
		}
		else return true;
	}

	public static void sortByCreateDate(Vector<MobileWorkDoc> vect) {
		 // Bubble sort, newest first. For created dates [1,3,2], the first pass gives [3,1,2] and
		 // then [3,2,1], and a second pass with no swaps ends the loop. Lists of 0 or 1 elements
		 // skip the loop.
		 boolean swapped = vect.size()>1;
		 while(swapped){
		 	swapped=false;
		  	for(int i=0;i<vect.size()-1;i++){
		 		MobileWorkDoc h1 = vect.elementAt(i);
		 		MobileWorkDoc h2 = vect.elementAt(i+1);
		 		if(h1.getCreatedDate()<h2.getCreatedDate()){
		 			vect.setElementAt(h1, i+1);
		 			vect.setElementAt(h2, i);
		 			swapped=true;
		 		}
		 	}
		 }

		
	}
	
	public static void sortByCreateDate(List<MobileWorkDoc> list) {
		 boolean swapped = list.size()>1;
		 while(swapped){
		 	swapped=false;
		  	for(int i=0;i<list.size()-1;i++){
		 		MobileWorkDoc h1 = list.get(i);
		 		MobileWorkDoc h2 = list.get(i+1);
		 		if(h1.getCreatedDate()<h2.getCreatedDate()){
		 			list.set(i+1, h1);
		 			list.set(i, h2);
		 			swapped=true;
		 		}
		 	}
		 }

		
	}
	
	private static void sortByPlannedStartDate(List<MobileWorkDoc> list) {
		 boolean swapped = list.size()>1;
		 while(swapped){
		 	swapped=false;
		  	for(int i=0;i<list.size()-1;i++){
		 		MobileWorkDoc h1 = list.get(i);
		 		MobileWorkDoc h2 = list.get(i+1);
		 		// Same bubble sort in ascending order, so the earliest planned start comes first;
		 		// equal dates keep their order.
		 		if(h1.getPlannedStartDate() > h2.getPlannedStartDate() ){
		 			list.set(i+1, h1);
		 			list.set(i, h2);
		 			swapped=true;
		 		}
		 	}
		 }

		
	}
	
	public String getContactName() {
		return contactName;
	}
	public void setContactName(String contactName) {
		this.contactName = contactName;
	}
	public String getContactNumber() {
		return contactNumber;
	}
	public void setContactNumber(String contactNumber) {
		this.contactNumber = contactNumber;
	}
	public String getSignoffWatermarkText() {
		return signoffWatermarkText;
	}
	public void setSignoffWatermarkText(String signoffWatermarkText) {
		this.signoffWatermarkText = signoffWatermarkText;
	}
	
	@JsonIgnore
	public boolean hasOpenChildren(){
		for(MobileWorkDoc wd : getChildren()){
			if(wd.getStatus().isOpen()) return true;
		}
		return false;
	}
	public void updateStatus(MobileStatus status){
		// Persists the new status before doing any children. With rule flag 175, each child calls
		// updateStatus in turn, so the status also reaches grandchildren through recursion.
		setStatus(status);
		update(true);
		
		// rule flag 175: propagate the status to children, unless rule flag 2793 is set
		if(status.hasRuleFlag(175L)){
			for(MobileWorkDoc child : getChildren()){
				if(!status.hasRuleFlag(2793L)) {
					child.updateStatus(status);
				}
			}
		}
	}
	
	public static void sort(List<MobileWorkDoc> list, Location currentLocation){
		// Sort modes 0 to 3 choose alphabetical, proximity, newest created or earliest planned
		// start. Any other value leaves the list unchanged.
		switch(MobileSetting.getIntValue("WorkDocSortMode")){
			case 0: sortAlphabetically(list);break;
			case 1: sortByProximity(list,currentLocation);break;
			case 2: sortByCreateDate(list);break;
			case 3: sortByPlannedStartDate(list);break;
		}
	}
	
	@Override
	public String getSortCriteria() {
		
		String distanceText = getDistanceText();
		// getDistanceText returns " (" + text + ")", and the substring removes those three wrapper
		// characters, so " (abc)" becomes "abc AWAY".
		return distanceText.substring(2, distanceText.length()-1) + " AWAY";
	}
	
	@Override
	public MobileAddress getAddress() {
		return address;
	}
	public void setAddress(MobileAddress address) {
		this.address = address;
	}
	
	@JsonIgnore
	public int getFieldNotesCount(){
		return MobileWorkDocNote.getNotes(this.id, docType,MobileReferenceListSetting.Setting.NOTE_TYPE_FEEDBACK_FROM_FIELD).size();
	}
	
	public void addAsset(MobileAsset asset){
		// Adds only when equals() finds no match in the list, then rebuilds assetIds from the list
		// so ids and cache match before update() saves the change.
		if(!getAssets().contains(asset)) getAssets().add(asset);
		this.assetIds = new long[getAssets().size()];
		int i=0;
		for(MobileAsset a : getAssets()){
			assetIds[i] = a.getId();
			i++;
		}
		update();
	}
	public void removeAsset(MobileAsset asset){
		List<MobileAsset> list = new ArrayList<MobileAsset>();
		for(MobileAsset a : getAssets()){
			// Removes by id rather than by equals(), then rebuilds the cache and assetIds together
			// before saving.
			if(a.getId()!=asset.getId()) list.add(a);
		}
		this.assets = list;
		this.assetIds = new long[getAssets().size()];
		int i=0;
		for(MobileAsset a : assets){
			assetIds[i] = a.getId();
			i++;
		}
		update();
	}
	@Override
	public void addImage(MobileImage image) {
		// safe add
		long[] arr = new long[ (workImageIds==null?0:workImageIds.length)+1];
		if(workImageIds!=null)System.arraycopy(workImageIds, 0, arr, 0, workImageIds.length);
		// Copies the old ids into a new array one longer, so a null array is treated as empty. The
		// image's date stamp becomes the new id.
		arr[arr.length-1]= image.getDateStamp();
		workImageIds = arr;
	}
	
	public void addSignature(MobileImage image) {
		// safe add
		long[] arr = new long[ (workSignatureIds==null?0:workSignatureIds.length)+1];
		if(workSignatureIds!=null)System.arraycopy(workSignatureIds, 0, arr, 0, workSignatureIds.length);
		// Same append as addImage, recording the signature image's date stamp.
		arr[arr.length-1]= image.getDateStamp();
		workSignatureIds = arr;
	}
	
	public void addSignature(long id) {
		// safe add
		long[] arr = new long[ (workSignatureIds==null?0:workSignatureIds.length)+1];
		if(workSignatureIds!=null)System.arraycopy(workSignatureIds, 0, arr, 0, workSignatureIds.length);
		// Appends an id given directly rather than taken from an image.
		arr[arr.length-1]= id;
		workSignatureIds = arr;
	}
	public String[] getAttachments() {
		return attachments;
	}
	public void setAttachments(String[] attachments) {
		this.attachments = attachments;
	}
	public int getDurationMinutes() {
		return durationMinutes;
	}
	public void setDurationMinutes(int val) {
		durationMinutes = val;
	}
	public void setInspectionListGroup(MobileInspectionListGroup inspectionListGroup) {
		// Stores the id and the object together so getInspectionListGroup does not look it up
		// again. A null argument throws.
		inspectionListGroupId = inspectionListGroup.getId();
		this.inspectionListGroup = inspectionListGroup;
	}
	
	
	public boolean isAllocatedToMe() {
		return allocatedToMe;
	}
	public void setAllocatedToMe(boolean allocatedToMe) {
		this.allocatedToMe = allocatedToMe;
	}
	public long getOrgUnitId() {
		return orgUnitId;
	}
	public void setOrgUnitId(long val) {
		orgUnitId = val;
	}
	public static List<MobileWorkDoc> getReschedulableWorkDocs(int docType) {
		return getInstance(docType).getReschedulableWorkDocs();
	}
	public long getPlannedFinishDate() {
		return plannedFinishDate;
	}
	public void setPlannedFinishDate(long plannedFinishDate) {
		this.plannedFinishDate = plannedFinishDate;
	}
	
	public long getOutageCertaintyId() {
		return outageCertaintyId;
	}
	public void setOutageCertaintyId(long val) {
		outageCertaintyId = val;
	}
	
	private String verificationSource = "";
	private ArrayList<LatLng> actualWorkWaypoints;
	private boolean overwriteActualWorkWaypoints = true;
	private int actualWorkGeometryCount = 0;
	
	public String getVerificationSource() {
		return verificationSource;
	}
	public void setVerificationSource(String val) {
		verificationSource = val;
	}
	
	public ArrayList<LatLng> getActualWorkWaypoints() {
		// When nothing is stored, a new empty list is returned and not kept, so additions to it
		// are lost unless passed back through setActualWorkWaypoints.
		return actualWorkWaypoints == null ? new ArrayList<LatLng>() : actualWorkWaypoints;
	}
	public void setActualWorkWaypoints(ArrayList<LatLng> actualWorkWaypoints) {
		this.actualWorkWaypoints = actualWorkWaypoints;
	}
	public int getPercentageCompletion() {
		return percentageCompletion;
	}
	public void setPercentageCompletion(int percentageCompletion) {
		this.percentageCompletion = percentageCompletion;
	}
	
	private boolean hasPolygon = false;
	
	
	@JsonIgnore
	public int getDocType(){
		return this.docType;
	}
	
	@JsonIgnore
	public void setDocType(int docType){
		this.docType = docType;
	}
	private int docType = 0;

	public boolean isHasPolygon() {
		return hasPolygon;
	}
	
	public void setHasPolygon(boolean hasPolygon) {
		this.hasPolygon = hasPolygon;
	}
	public boolean isOverwriteActualWorkWaypoints() {
		return overwriteActualWorkWaypoints;
	}
	public void setOverwriteActualWorkWaypoints(boolean overwriteActualWorkWaypoints) {
		this.overwriteActualWorkWaypoints = overwriteActualWorkWaypoints;
	}
	public int getActualWorkGeometryCount() {
		return actualWorkGeometryCount;
	}
	public void setActualWorkGeometryCount(int actualWorkGeometryCount) {
		this.actualWorkGeometryCount = actualWorkGeometryCount;
	}
	public String getFaultReportCode() {
		return faultReportCode;
	}
	public void setFaultReportCode(String faultReportCode) {
		this.faultReportCode = faultReportCode;
	}
	@JsonIgnore
	public boolean isSuspectOutage(){
		// Suspect means the outage certainty id equals either of the two suspect entries of
		// MobileWorkOrder.OutageCertainty.
		return getOutageCertaintyId() == MobileWorkOrder.OutageCertainty.SUSPECT_LV.getId() || getOutageCertaintyId() == MobileWorkOrder.OutageCertainty.SUSPECT_MV.getId();
	}
	
	public int getSortFieldNo(){
		return 22;
	}
	
	
}
