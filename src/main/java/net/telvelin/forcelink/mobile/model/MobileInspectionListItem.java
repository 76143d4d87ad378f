/*
 * MobileInspectionListItem models one entry of an inspection checklist: a captured value and
 * checked state tied to a custom field, sitting inside a MobileInspectionListGroup. It is stored
 * as a delimited string record; the string constructor reads the fields back in the same order
 * that getAsStringRecord writes them. The custom field carries rule strings (show-if, required-if,
 * default value, validation, photo, notes, add-group, link-child-asset). substituteFieldValues
 * fills their ${...} placeholders with values from related items, and ForcelinkPropertyUtils then
 * evaluates the result. Instances are shared through the static modelData cache, and the group and
 * custom field are loaded lazily from their ids until reset clears them. Saving through update()
 * also applies the add-group and link-child-asset rules, which can create or attach further
 * groups.
 */
package net.telvelin.forcelink.mobile.model;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javadz.beanutils.BeanUtils;
import javadz.beanutils.PropertyUtils;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.util.ForcelinkPropertyUtils;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;
import net.telvelin.forcelink.mobile.util.RecordBuilder;
import net.telvelin.forcelink.mobile.util.StringRecordEnumeration;

import org.apache.commons.lang3.StringUtils;

public class MobileInspectionListItem extends AbstractMobileModel implements MobileRefList, ModelWithImage, Comparable<MobileInspectionListItem> {
	
	private static final String TAG = "MobileInspectionListIte";
	private static final long serialVersionUID = 3978256847774757812L;

	/**
	 * One shared cache and metadata object for all items; get, getItemsForGroup, removeFromCache
	 * and getCacheStatic all work on its cache table.
	 */
	private static ModelSingletonData<MobileInspectionListItem> modelData = new ModelSingletonData<MobileInspectionListItem>(AbstractMobileModel.InspectionListItem);
	
	private long id = 0;
	private String descriptionField = null;
	private long groupId = 0;
	/**
	 * Loaded lazily from groupId by getGroup and cleared by reset, so groupId is the persisted
	 * link and this is only a cached reference.
	 */
	private MobileInspectionListGroup group = null;

	private long customFieldId = 0;

	private long dateCapturedLong=0;
	private boolean required = true;
	private boolean checked = false;
	/**
	 * setDefaultValue stores the matched reference list entry id here for type 4 fields and 1 or 0
	 * for type 2 fields, with the text form going to valueString.
	 */
	private long valueId= 0; 
	private String valueString= null;

	

	private String notes = null;
	private double cost= 0.0;
	private int sortOrder;
	
	private long instructionId = 0;

	private long templateId = 0;
	/**
	 * Loaded lazily from customFieldId by getCustomField and cleared by reset.
	 */
	private MobileCustomField customField;
	/**
	 * Holds the date stamps of the added images, which addImage appends; starts empty so
	 * getImageCount returns 0 before any image is added.
	 */
	private long[] workImageIds = new long[]{};
	private long[] workSignatureIds = new long[]{};
	private long noteTypeId = 0l;
	private boolean readOnly=false;
	

	/**
	 * Set to true by insert so that new items can be told apart from ones loaded from storage.
	 */
	boolean isNew = false;

	public MobileInspectionListItem() {
		super();
		// A fresh item takes its id from the inherited getNextId.
		this.id = getNextId();
	}

	/**
	 * The arrays are stored as passed in, so the caller and this item share them; updateTimeStamp
	 * is an inherited field.
	 */
	public MobileInspectionListItem(long id, String descriptionField,
			long groupId, long customFieldId, long dateCapturedLong,
			boolean required, boolean checked, long valueId, String valueString,
			String notes, double cost, int sortOrder, long instructionId,long updateTimeStamp,
			long[] workImageIds, long[] workSignatureIds, long templateId, long noteTypeId)
	{  
		super();
		this.id = id;
		this.descriptionField=descriptionField;
		this.groupId = groupId;
		this.setCustomFieldId(customFieldId);
		this.dateCapturedLong = dateCapturedLong;
		this.required = required;
		this.checked = checked;
		this.valueId = valueId;
		
		this.valueString = valueString;
		this.notes = notes;
		this.cost = cost;
		this.sortOrder = sortOrder;
		this.setInstructionId(instructionId);
		this.updateTimeStamp = updateTimeStamp;
		this.workImageIds = workImageIds;
		this.workSignatureIds = workSignatureIds;
		this.templateId = templateId;
		this.noteTypeId = noteTypeId;
	}
    
	/**
	 * The fields are read in exactly the order getAsStringRecord appends them, using "|" and "~"
	 * as delimiters; workSignatureIds and noteTypeId are not in the record and keep their initial
	 * values.
	 */
	public MobileInspectionListItem(String record) throws Exception {
		 
		StringRecordEnumeration st = new StringRecordEnumeration(record, "|", "~");
  		    		
    	id = st.nextLong();
    	descriptionField = st.nextElement();
    	 groupId = st.nextLong();
     	 customFieldId=st.nextLong();
	 	 dateCapturedLong=st.nextLong();
		 required=st.nextBoolean();
		 checked=st.nextBoolean();
		 valueId=st.nextLong();
	 		// A placeholder slot, written as "0" by getAsStringRecord, is consumed here so that
	 		// the later fields stay aligned.
	 		st.nextLong();//unused field
		 valueString=st.nextElement();
		 notes = st.nextElement();
		 cost = st.nextDouble();
		 sortOrder=st.nextInteger();
	 	 instructionId=st.nextLong();
		 this.actionFlag = st.nextInteger();
		 this.updateTimeStamp = st.nextLong();
	
		 this.workImageIds = st.nextLongArray();
		 templateId = st.nextLong();
   
		
	}    
	@JsonIgnore 
	public ModelSingletonData<MobileInspectionListItem> getModelData(){
		return modelData;
	}
	
	/**
	 * Dropping the cached references makes the next getGroup or getCustomField reload them from
	 * groupId and customFieldId; removeFromCache calls this.
	 */
	public void reset() {
		group = null;
		customField = null;
	}

	@JsonIgnore
	public String getAsStringRecord() {
		RecordBuilder sb = new RecordBuilder("|", "~");
		sb.append(this.id);
		sb.append(descriptionField);
		sb.append(groupId);
		sb.append(customFieldId);
		sb.append(dateCapturedLong);
		sb.append(required);
		sb.append(checked);
		sb.append(valueId);
		sb.append("0"); //unused field
		sb.append(valueString);
		sb.append(notes );
		sb.append(cost);
		sb.append(sortOrder);
		sb.append(instructionId);
		sb.append(actionFlag);
		sb.append(this.updateTimeStamp);
		sb.append(workImageIds);
		sb.append(templateId);
		
		
		 
		return sb.toString();
	}
	
	@Indexed
	public long getGroupId() {
		return groupId;
	}

	
	@JsonIgnore
	public MobileInspectionListGroup getGroup() {
		if(group==null) {
			group = MobileInspectionListGroup.get(groupId);
		}
		return group;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}
	
	public long getCustomFieldId() {
		return customFieldId;
	}

	public void setCustomFieldId(long customFieldId) {
		this.customFieldId = customFieldId;
	}

	@JsonIgnore
	public String getDescription() {
		String tran = getCustomField()==null ? null: getCustomField().getTranslation();
		if(!MobileStringUtils.isBlank(tran)) {
			return tran;
		} else if(getTemplate()!=null && this.descriptionField==null ) {
			return  getTemplate().getDescription();
		} else {
			return this.descriptionField;
		}
	}

	@JsonIgnore
	private MobileInspectionListItem getTemplate() {
		if(getTemplateId()==0) {
			return null;
		} else {
			return MobileInspectionListItem.get(this.templateId);
		}
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getDescriptionField() {
		return descriptionField;
	}

	public long getDateCapturedLong() {
		return dateCapturedLong;
	}

	public void setDateCapturedLong(long dateCapturedLong) {
		this.dateCapturedLong = dateCapturedLong;
	}

	public long getValueId() {
		return valueId;
	}

	public void setValueId(long valueId) {
		this.valueId = valueId;
	}

	
	public int getImageCount(){
		if (workImageIds==null) {
			return 0;
		} else { 
			return workImageIds.length;
		} 
	}

	public int getSignatureCount() {
		if (workSignatureIds==null) {
			return 0;
		} else { 
			return workSignatureIds.length;
		} 
	}
	
	public String getValueString() {
		return valueString;
	}

	public void setValueString(String valueString) {
		this.valueString = valueString;
	}

	@JsonIgnore
	public boolean isRequired() {
		try {
			if(this.getCustomField()!=null) {
				return checkFieldRule(this, getCustomField().getRequiredIfRule());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public double getCost() {
		return cost;
	}

	public void setCost(double cost) {
		this.cost = cost;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public long getInstructionId() {
		return instructionId;
	}

	public void setInstructionId(long instructionId) {
		this.instructionId = instructionId;
	}

	@JsonIgnore
	public boolean isOutstanding() {
		if(!isShown()) {
			return false;
		} else if(required && ("null".equals(this.valueString)||"".equals(this.valueString))) {
			return true;
		} else if(required && this.valueString==null) {
			return true;
		} else {
			return !this.checked;
		}
	}

	/**
	 * getGroup() must return a group here, because its parent chain is walked upward looking for
	 * groupId.
	 */
	public boolean isDescendantOf(long groupId) {
		if(this.groupId==groupId) {
			return true;
		}
		MobileInspectionListGroup parent = getGroup().getParentGroup();
		// The counter limits the walk to 10 ancestor levels, which also ends the loop if a parent
		// chain loops back on itself.
		int counter = 10;
		while(parent!=null && counter-- > 0) {
			if(parent.getId()==groupId) {
				return true;
			}
			parent = parent.getParentGroup();
		}
		return false;
	}

	public void setDescriptionField(String descriptionField) {
		this.descriptionField = descriptionField;
	}

	/**
	 * The new item gets a fresh id and is appended to the given group's item list through
	 * setGroup. Its required flag is copied from the current rule evaluation, not from the stored
	 * flag. The source item must have a custom field, because its dynamic description rule is read
	 * here.
	 */
	public MobileInspectionListItem clone(MobileInspectionListGroup group, boolean retainValues) {
		MobileInspectionListItem newItem = new MobileInspectionListItem();

		newItem.setCustomField(getCustomField());
		newItem.setGroup(group);
		newItem.setRequired(isRequired());
		newItem.setSortOrder(getSortOrder());
		newItem.setInstructionId(this.getInstructionId());
		Log.d(TAG, "newItem.getInstructionId()="+newItem.getInstructionId());
		
		String desc = this.descriptionField;
		// A dynamic description rule is evaluated against the source item's related values, so the
		// clone's description is fixed text at clone time.
		if(!MobileStringUtils.isBlank(getCustomField().getDynamicDescriptionRule())) {
			desc = evaluateDynamicDescription(this, getCustomField().getDynamicDescriptionRule());
		}
		newItem.setDescriptionField(desc);
		// The template link always points to the first template in the chain. For example, cloning
		// item 5 (templateId 0) gives templateId 5, and cloning that clone keeps templateId 5.
		long originalId = this.templateId==0 ? this.id : this.templateId;
		newItem.setTemplateId(originalId);
		
		// Without retainValues the clone starts with valueId 0 and a null valueString.
		if(retainValues) {
			newItem.setValueId(this.valueId);
			newItem.setValueString(this.valueString);
		}
		return newItem;
	}

	@JsonIgnore
	private void setCustomField(MobileCustomField customField) {
		this.customField = customField;
		this.customFieldId = customField.getId();
		
	}

	@JsonIgnore
	private void setGroup(MobileInspectionListGroup group) {
		this.group = group;
		this.group.getInspectionItems().add(this);
		this.groupId = group.getId();
	}
	
	@Override
	public AbstractMobileModel constructFromString(String inputStr) throws Exception {
		return new MobileInspectionListItem(inputStr);
	}

	@Override
	public String getPk() {
		return id+"";
	}

	/**
	 * The persistence search loads the candidates, and groupId is checked again on each result.
	 * Because the TreeSet orders by compareTo, two items with the same sortOrder and the same
	 * description count as one, and only one of them is kept.
	 */
	public static List<MobileInspectionListItem> getItemsForGroup(long groupId) {
		SortedSet<MobileInspectionListItem> results = new TreeSet<MobileInspectionListItem>();
		Enumeration<?> en = ApplicationManager.getInstance().getPersistenceManager().populateCacheFromSearchCriteria(modelData, "groupId="+groupId);
		while (en.hasMoreElements()) {
			MobileInspectionListItem testObj = (MobileInspectionListItem) en
					.nextElement();
			if(testObj.getGroupId()==groupId) {
				results.add(testObj);
			}
		}
		
		ArrayList<MobileInspectionListItem> resultsSorted = new ArrayList<MobileInspectionListItem>(results);
		// The set is re-sorted by sortOrder alone; Collections.sort is stable, so items with equal
		// sort orders keep the description order from the set.
		Collections.sort(resultsSorted, new Comparator<MobileInspectionListItem>() {
			@Override
			public int compare(MobileInspectionListItem obj1, MobileInspectionListItem obj2) {
				return obj1.getSortOrder()-obj2.getSortOrder();
			}
		});
		return resultsSorted;
	
	}
	@Override
	public void insert() {
		isNew = true;
		super.insert();
		Log.d(TAG, "inserting MobileInspectionListItem id="+getId()+",description="+descriptionField+",groupId="+groupId );
		if (!getGroup().getInspectionItems().contains(this)) getGroup().getInspectionItems().add(this);
	}
	@JsonIgnore
	public MobileCustomField getCustomField() {
		if(customField==null) {
			customField = MobileCustomField.get(this.customFieldId);
		}
		return customField;
	}
	
	@JsonIgnore
	public boolean isShown() {
		try {
			return checkFieldRule(this, getCustomField().getShowIfRule());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	
	@JsonIgnore
	public void setDefaultValue() {
		String rule =getCustomField().getDefaultValueRule();
		if(MobileStringUtils.isBlank(rule)) {
			return;
		}
		try {
			rule = substituteFieldValues(this, rule);
			Log.d(TAG, "rule="+rule);
			
			String result = ForcelinkPropertyUtils.evaluateExpr(rule);
			Log.d(TAG, "defaultValue="+result);
			
			if(StringUtils.isBlank(result)) {
				return;
			} else if(getCustomField().getCustomFieldTypeId()==4) {
				// The first reference entry whose description or code equals the result is taken;
				// if none matches, the current value is left unchanged.
				List<MobileCustomReferenceList> refList = MobileCustomReferenceList.getReferenceListForFieldId(getCustomFieldId());
				for (MobileCustomReferenceList ref : refList) {
					if(StringUtils.equals(result, ref.getDescription()) || StringUtils.equals(result, ref.getCode())) {
						setValueId(ref.getId());
						setValueString(ref.getDescription());
						break;
					}
				}
			} else if(getCustomField().getCustomFieldTypeId()==1) {
				setValueString(result);
			} else if(getCustomField().getCustomFieldTypeId()==3) {
				setValueString(result);
			} else if(getCustomField().getCustomFieldTypeId()==2) {
				if("true".equals(result)) {
					setValueId(1l);
					setValueString("true");
				} else {
					setValueId(0l);
					setValueString("false");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * A blank rule passes. Otherwise the placeholders are filled from the item and its related
	 * items, and the rule is evaluated as a boolean; a referenced field that cannot be found
	 * throws to the caller.
	 */
	private static boolean checkFieldRule(MobileInspectionListItem item, String rule) throws Exception {
		if(MobileStringUtils.isBlank(rule)) {
			return true;
		}
		
		rule = substituteFieldValues(item, rule);
		
		Log.d(TAG, "rule="+rule);
		return ForcelinkPropertyUtils.evaluateBoolean(rule);
	}

	/**
	 * Only the value placeholders are filled, both with the single-quoted value.
	 * applyAddGroupIfRule uses this to test each part of a multi-value field separately.
	 */
	private static boolean checkFieldRule(String expr, String value) throws Exception {
		if(MobileStringUtils.isBlank(expr)) {
			return true;
		}
		
		expr = expr.replace("${VALUE}", "'"+value+"'");
		expr = expr.replace("${VALUESTRING}", "'"+value+"'");
		
		Log.d(TAG, "rule="+expr);
		return ForcelinkPropertyUtils.evaluateBoolean(expr);
	}

	// Replaces the value placeholders and each ${fieldId} or ${fieldId.property} reference with the referenced item's value
	private static String substituteFieldValues(MobileInspectionListItem item,
			String rule) throws Exception {
		// ${VALUE} is inserted unquoted, ${VALUESTRING} quoted and ${VALUEID} as a number. They
		// must be replaced before the loop, because the loop would try to parse their names as
		// field ids and fail.
		rule = MobileStringUtils.replace(rule, "${VALUE}", item.getValueString());
		rule = MobileStringUtils.replace(rule, "${VALUESTRING}", "'"+item.getValueString()+"'");
		rule = MobileStringUtils.replace(rule, "${VALUEID}", item.getValueId()+"");
		
		// Each pass replaces the text from the first "${" to the first "}". For example,
		// "${12.valueId}>0", where the item for field 12 has valueId 7, becomes "7>0". A bare
		// "${12}" takes that item's valueString instead.
		while(rule.contains("${") && rule.contains("}")) {
			
			String fieldMarkup = rule.substring(rule.indexOf("${"),rule.indexOf('}')+1);
			
			String fieldMarkupShort = fieldMarkup.substring(2, fieldMarkup.length()-1);
			
			Log.d(TAG, "fieldId="+fieldMarkupShort);
			String valueProperty = "";
			long fieldId = 0;
			if(fieldMarkupShort.indexOf('.') >-1) {
				valueProperty = fieldMarkupShort.substring(fieldMarkupShort.indexOf('.')+1);
				String[] fieldMarkupSplit = StringUtils.split(fieldMarkupShort , '.');
				fieldId = Long.parseLong(fieldMarkupSplit[0]);
			} else {
				fieldId = Long.parseLong(fieldMarkupShort);
			}
			
			Log.d(TAG, "id="+fieldId+",property="+valueProperty);
			
			
			MobileInspectionListItem lookupItem = getReferencedItem(item, fieldId);
			String realValue;
			if(lookupItem!=null) {
				realValue = lookupItem.getValueString();
				// A nested property is read from the referenced item by bean path; if reading
				// fails or gives null, the item's valueString is used instead.
				if(!StringUtils.isBlank(valueProperty)) {
					Object o = null;
					try {
						o = PropertyUtils.getNestedProperty(lookupItem, valueProperty);
					} catch(Exception e) {
						Log.d(TAG, "Unable to get value for property="+valueProperty, e);
					}
					if(o!=null) {
						realValue = o+"";
					}
				}
				Log.d(TAG, "value="+realValue);
				// Values that MobileStringUtils.isNumeric rejects are wrapped in single quotes so
				// the evaluator treats them as strings, for example abc becomes 'abc'.
				if(!MobileStringUtils.isNumeric(realValue)) {
					realValue = "'"+realValue+"'";
				}
				
				rule = MobileStringUtils.replace(rule, fieldMarkup, realValue);
				Log.d(TAG, "rule="+rule);
				
			} else {
				Log.d(TAG, "item.getGroup().getInspectionItems()="+item.getGroup().getInspectionItems());
				if(lookupItem==null && item.getGroup().getParentGroup()!=null) {
					Log.d(TAG, "item.getGroup().getParentGroup().getInspectionItems()="+item.getGroup().getParentGroup().getInspectionItems());
				}
				// A missing reference ends the substitution with an exception; isShown,
				// isRequired, isRequiresPhoto and isRequiresNotes catch it and fall back to their
				// defaults.
				throw new Exception("while evaluating fieldId="+item.getCustomFieldId()+" ,referenced fieldId "+fieldMarkup+" not found");
			}
		}
		return rule;
	}
	
	/**
	 * The first match by custom field id wins. The item's own group is searched first, then all
	 * the descendant items of the first group returned by getAncestors, so a sibling value takes
	 * priority over one further up or across the tree.
	 */
	public static MobileInspectionListItem getReferencedItem(MobileInspectionListItem item, long customFieldId) {
		for (MobileInspectionListItem obj : item.getGroup().getInspectionItems()) {
			if(obj.getCustomFieldId()==customFieldId){
				return obj;
			}
		}
		List<MobileInspectionListGroup> ancestors = item.getGroup().getAncestors();
		if(!ancestors.isEmpty()) {
			for (MobileInspectionListItem obj : ancestors.get(0).getDescendantItems()) {
				if(obj.getCustomFieldId()==customFieldId){
					return obj;
				}
			}
			
		}
		return null;
	}

	@Override
	public void update() {
		update(false);
	}

	@Override
	public void update(boolean forceMyUpdate) {
		// The item is persisted first, so the rules below see the saved state. They run on every
		// save, and an item without a custom field skips them.
		super.update(forceMyUpdate); 
		if(this.getCustomField() == null) return; // an item with no custom field has no rules
		if(!MobileStringUtils.isBlank(this.getCustomField().getIfAddGroupRule())) {
			applyAddGroupIfRule(this, this.getCustomField().getIfAddGroupRule());
		}
		Log.d(TAG, "this.getCustomField().getLinkChildAssetInspectionRule()="+this.getCustomField().getLinkChildAssetInspectionRule());
		if(!MobileStringUtils.isBlank(this.getCustomField().getLinkChildAssetInspectionRule())) {
			applyLinkChildAssetInspectionRule(this, this.getCustomField().getLinkChildAssetInspectionRule());
		}
	}
	
	/**
	 * The rule is a comma-separated list, with single quotes protecting commas, of
	 * "expression:groupId" pairs. A pair that does not split into exactly two parts is only
	 * logged. Exceptions are caught, so a bad pair stops the pairs after it without failing the
	 * save.
	 */
	private static void applyAddGroupIfRule(MobileInspectionListItem item, String rule) {
		Log.d(TAG, "applyAddGroupIfRule:"+rule);
		
		try {
			String[] rules = MobileStringUtils.tokenize(rule, ",", "'");
			for (int i = 0; i < rules.length; i++) {
				String thisRule = rules[i];
				
				List<String> exprRule = MobileStringUtils.tokenize(thisRule, ":");
				String exprStr = exprRule.get(0);
				
				if(exprRule.size()==2) {
					long groupId = Long.parseLong(exprRule.get(1));
					
					// A group id of 0 returns from the whole method, so any pairs after it are not
					// applied.
					if(groupId==0l) {
						return;
					} 
					
					if(item.getCustomField().getCustomFieldTypeId()==7) { 
						// For type 7 fields the value is split on commas, and each trimmed part is
						// tested on its own, so each matching part triggers an add.
						List<String> values = MobileStringUtils.tokenize(item.valueString, ",");
						for (String val : values) {
							val = val.trim();
							Log.d(TAG, "valueStringPart="+val);
							if(checkFieldRule(exprStr, val)) {
								addStandardGroupIfRule(item.getGroup(), groupId, 0);
							}
						}
					} else if(item.getCustomField().getCustomFieldTypeId()==3 && "N".equals(exprRule.get(0).toUpperCase())) { 
						int n = Integer.parseInt(item.getValueString());
						Log.d(TAG, "n="+n);
						if(n<=20) {
							for (int j = 1; j <= n; j++) {
								Log.d(TAG, "j="+n);
								addStandardGroupIfRule(item.getGroup(), groupId, j);
							}
						}
					} else {
						if(checkFieldRule(item, exprStr)) {
							addStandardGroupIfRule(item.getGroup(), groupId, 0);
						}
					}
				} else {
					Log.d(TAG, "Error applying applyAddGroupIfRule:'"+thisRule+"' mut be in format <value to match>:<standard group id to add>");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This does nothing unless the item's group has an asset. When the rule holds, each child
	 * asset whose inspection group has at least one item is attached as a child group, and all
	 * items of the item's group are marked outstanding again.
	 */
	public static void applyLinkChildAssetInspectionRule(MobileInspectionListItem item, String rule) {
		Log.d(TAG, "applyLinkChildAssetInspectionRule:"+rule);
		if(item.getGroup().getAsset()==null) {
			Log.d(TAG, "no linked asset - exiting");
			return;
		}
		try {
			if(checkFieldRule(item, rule)) {
				MobileAsset asset = item.getGroup().getAsset();
				List<MobileAsset> childAssets = asset.getChildAssets();
				
				for (MobileAsset thisAsset : childAssets) {
					MobileInspectionListGroup linkedTemplateGroup = MobileInspectionListGroup.loadGroup(thisAsset.getInspectionListGroupId());
					if(linkedTemplateGroup.countDescendantItems()>0) {
						Log.d(TAG, "linking sub-asset inspection");
						linkedTemplateGroup.setAsset(thisAsset);
						item.getGroup().addChildGroup(linkedTemplateGroup);
						item.getGroup().markAllItemsOutstanding();
					}
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A new copy of the standard group is added under the given group, with a name that is
	 * numbered when needed and only if no child group already has that name. When count is 0 and
	 * the given group was itself made from this standard group, the copy goes under its parent
	 * instead, so that it becomes a sibling rather than a nested child.
	 */
	private static void addStandardGroupIfRule (MobileInspectionListGroup group, long standardGroupId, int currentChildGroupCount) throws MobileInspectionListGroup.GroupNameNotUniqueException {
		Log.d(TAG, "addStandardGroupIfRule:group="+group.getDescription()+",standardGroupId="+standardGroupId);

		MobileInspectionListGroup standardGroup = MobileInspectionListGroup.get(standardGroupId);
		Log.d(TAG, "standardGroup.getDescription()="+standardGroup.getDescription());
		String newGroupDesc;
		
		if(currentChildGroupCount==0 && group.getParentGroup()!=null && group.getTemplateId()==standardGroupId) {
			group = group.getParentGroup();
			Log.d(TAG, "group.getDescription()="+group.getDescription());
			
			//bump currentGroupNo
			for (MobileInspectionListGroup subGroup : group.getChildGroups()) {
				Log.d(TAG, "childGroup="+subGroup.getDescription());
				String s = "";
				if(subGroup.getDescription()!=null && subGroup.getDescription().startsWith(standardGroup.getDescription())&&subGroup.getDescription().length()>standardGroup.getDescription().length()) {
					s = subGroup.getDescription().substring(standardGroup.getDescription().length()).trim();
				}
				Log.d(TAG, "s="+s);
				try {
					int descNum = Integer.parseInt(s);
					if(descNum>currentChildGroupCount) {
						currentChildGroupCount = descNum;
					}
				} catch (NumberFormatException ex) {
					//do nothing
				}
			}	
			currentChildGroupCount++;
		} 
		
		newGroupDesc=standardGroup.getDescription()+(currentChildGroupCount>0 ? " "+currentChildGroupCount : "");
		Log.d(TAG, "newGroupDesc="+newGroupDesc);
		
		boolean subGroupExists = false;
		
		// The new sort order is one more than the larger of the child count and the highest child
		// sort order, so the new group sorts after all the existing ones.
		int maxSortOrder = group.getChildGroups().size();
		for (MobileInspectionListGroup subGroup : group.getChildGroups()) {
			if(subGroup.getDescription().equals(newGroupDesc) ) {
				subGroupExists = true;
			}
			if(subGroup.getSortOrder()>maxSortOrder) {
				maxSortOrder = subGroup.getSortOrder();
			}
		}

		if(!subGroupExists) {	
			MobileInspectionListGroup newGroup = group.addStandardGroup(standardGroup, newGroupDesc, true, true);
			newGroup.setSortOrder(maxSortOrder+1);
			newGroup.update();
		} else {
			Log.d(TAG, "sub-group "+newGroupDesc+" already exists"); 
		}
	}
	
	@JsonIgnore
	public boolean isRequiresPhoto() {
		try {
			String rule =getCustomField().getRequiresPhotoIfRule();
			return MobileStringUtils.isBlank(rule) ? false : checkFieldRule(this, rule);
		} catch (Exception e) {
			Log.e(TAG, "isRequiresPhoto: ", e);
		}
		return false;
	}
	
	@JsonIgnore
	public boolean isRequiresNotes() {
		try {
			String rule =getCustomField().getRequiresNotesIfRule();
			return MobileStringUtils.isBlank(rule) ? false : checkFieldRule(this, rule);
		} catch (Exception e) {
			Log.e(TAG, "isRequiresNotes: ", e);
		}
		return false;
	}

	
	/**
	 * A blank rule always passes. A blank value fails only when the item is required. A rule
	 * containing "${" is filled in and evaluated as a boolean, with errors counting as invalid.
	 * Any other rule is a regular expression that must match the whole value, so "\\d+" rejects
	 * "12a".
	 */
	public static boolean isValid(MobileInspectionListItem item) {
		String validationRule = item.getCustomField().getValidationRule();
		if(MobileStringUtils.isBlank(validationRule)) {
			return true;
		} 
		Log.d(TAG, "testing isValid("+item.getValueString()+") for rule " +validationRule);
		
		if(MobileStringUtils.isBlank(item.getValueString()) && item.isRequired()) {
			return false;
		} else if(MobileStringUtils.isBlank(item.getValueString()) && !item.isRequired()) {
			return true;
		} else if(validationRule.indexOf("${")>=0) {
			try {
				return ForcelinkPropertyUtils.evaluateBoolean(substituteFieldValues(item, validationRule));
			} catch (Exception e) {
				Log.e(TAG, "isValid: ", e);
			}
			return false;
		} else {
			return item.getValueString().matches(validationRule);
		}
	}

	
	/**
	 * workImageIds must not be null here. The image's date stamp is appended to a new array, which
	 * is stored through setWorkImageIds.
	 */
	public void addImage(MobileImage image) {
		List<Long> tempVect = new ArrayList<Long>();
		for (long s : workImageIds) {
			tempVect.add(s);
		}
		
		tempVect.add(image.getDateStamp());
		long[] newImageIds = new long[tempVect.size()];
		for (int i = 0; i < tempVect.size(); i++) {
			newImageIds[i] = tempVect.get(i);
		}
		setWorkImageIds(newImageIds);
		
		
	}
	
	/**
	 * This works like addImage, but it assigns workSignatureIds directly instead of going through
	 * a setter.
	 */
	public void addSignature(MobileImage image) {
		
		List<Long> tempVect = new ArrayList<Long>();
		for (long s : workSignatureIds) {
			tempVect.add(s);
		}
		
		tempVect.add(image.getDateStamp());
		workSignatureIds = new long[tempVect.size()];
		for (int i = 0; i < tempVect.size(); i++) {
			workSignatureIds[i] = tempVect.get(i);
		}
		
		
	}

	public long[] getWorkImageIds() {
		return workImageIds;
	}
	public long[] getWorkSignatureIds() {
		return workSignatureIds;
	}
	public void setWorkImageIds(long[] imageIds) {
		Log.d(TAG, "setting workImageIds="+Arrays.toString(imageIds));
		this.workImageIds = imageIds;
	}
	public void setWorkSignatureIds(long[] signatureIds) {
		this.workSignatureIds = signatureIds;
	}
	/**
	 * Ids are cache keys in string form. On a cache miss, and only if the model supports lazy
	 * loading, the item is fetched from the persistence cache and stored in the shared cache;
	 * otherwise the result is null.
	 */
	public static MobileInspectionListItem get(long id) {
		Hashtable<String, MobileInspectionListItem> cache = modelData.cache;
		MobileInspectionListItem item = cache.get(id+"");
		if(item!=null) {
			return item;
		} else if(modelData.supportsLazyLoading) {
			item = (MobileInspectionListItem) ApplicationManager.getInstance().getPersistenceManager().getFromCache(MobileInspectionListItem.class,  id+"");
			if(item!=null) {
				cache.put(id+"", item);
				return item;
			}
		}
		return null;
	}
	public long getTemplateId() {
		return templateId;
	}
	public void setTemplateId(long templateId) {
		this.templateId = templateId;
	}
	public static void removeFromCache(MobileInspectionListItem item) {
		// Removing an item from the cache also clears its lazy references, so a copy that is still
		// held elsewhere reloads its group and custom field when next used.
		modelData.cache.remove(item.getPk());
		item.reset();
	}
	public static Hashtable<String, MobileInspectionListItem> getCacheStatic() {
		return modelData.cache;
	}

	@Override
	public int compareTo(MobileInspectionListItem o) {
		if(this.getSortOrder() == o.getSortOrder()) {
			return (this.getDescription()==null ? "" : this.getDescription()).compareTo(o.getDescription()==null ? "" : o.getDescription());
		} else {
			return this.getSortOrder()-o.getSortOrder();
		}
	}
	/**
	 * Each ${...} is replaced in turn. A numeric id takes the referenced item's valueString, and
	 * the text stays empty if that item is not found. A "Class.property" expression reads the
	 * property from the current work document for MobileWorkDoc or from the current asset for
	 * Asset. For example, "Room ${12}" where field 12 holds "Kitchen" gives "Room Kitchen", and a
	 * null valueString is inserted as the text null.
	 */
	public static String evaluateDynamicDescription(MobileInspectionListItem item, String rule) {
		
		try {
			while(rule.contains("${") && rule.contains("}")) {
				Log.d(TAG, "rule="+rule);
				String expr = rule.substring(rule.indexOf("${")+2, rule.indexOf('}'));
				Log.d(TAG, "expr="+expr);
				String prefix = rule.substring(0, rule.indexOf("${")); 
				// The suffix is empty when "}" is the last character, so the next pass sees only
				// the remaining text.
				String suffix = rule.indexOf('}')<( rule.length() -1) ? rule.substring(rule.indexOf('}')+1) : "";
				String valStr = "";
				if(MobileStringUtils.isNumeric(expr)) {
					MobileInspectionListItem resultItem = getReferencedItem(item, Long.parseLong(expr));
					if(resultItem!=null) {
						valStr = resultItem.getValueString();
					}
				} else {
					String className = expr.substring(0, expr.indexOf('.'));
					String property = expr.substring(expr.indexOf('.')+1);
					Log.d(TAG, "className="+className+",property="+property);
					
					
					AbstractMobileModel entity = null;
					if("MobileWorkDoc".equals(className)) {
						entity = MobileWorkDoc.get(ApplicationManager.getInstance().currentDocType, ApplicationManager.getInstance().currentWorkDocId);
					} else if("Asset".equals(className)) {
						entity = MobileAsset.get(ApplicationManager.getInstance().currentAssetId);
					}
					Log.d(TAG, "entity="+entity);
						
					try {
					
						// A property that cannot be read, or a class name other than the two
						// above, leaves the placeholder replaced by an empty string.
						String rawStringValue = BeanUtils.getProperty(entity, property);
						if(rawStringValue!=null) {
							valStr = rawStringValue.toString();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} 
				Log.d(TAG, "valStr="+valStr);
				rule = prefix+valStr+suffix;
				
			}
			
			Log.d(TAG, "result="+rule);
		} catch (Exception e) {
			e.printStackTrace();
		}
		 
		return rule;
	}

	/**
	 * The field values are filled into the custom field's rule and the result is evaluated as a
	 * number; a missing referenced field throws to the caller.
	 */
	public static double evaluateCalculation(MobileInspectionListItem item) throws Exception {
		return ForcelinkPropertyUtils.evaluateDouble(substituteFieldValues(item, item.getCustomField().getLinkChildAssetInspectionRule()));
	}
	public long getNoteTypeId() {
		return noteTypeId;
	}
	public void setNoteTypeId(long noteTypeId) {
		this.noteTypeId = noteTypeId;
	}

	@JsonIgnore
	public MobileCustomReferenceList getCustomReferenceList() {
		if(getCustomField().getCustomFieldTypeId()!=4) {
			return null;
		}
		return MobileCustomReferenceList.get(valueId);
	}
	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}
	@Override
	public String getCode() {
		return "";
	}
}
