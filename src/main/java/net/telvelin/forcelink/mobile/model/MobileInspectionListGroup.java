/*
 * Models one node of an inspection-list tree: a group that owns inspection items and child groups,
 * linked to its parent by parentGroupId. All instances share a static cache keyed by the id as a
 * string. Parent, children and items are looked up from that cache or the persistence manager on
 * first use and kept in instance fields until reset() clears them. Records are written to and read
 * from "|"-delimited strings, with "~" for sub-values, in one fixed field order. Cloning copies a
 * group under a new parent, including its items and optionally its child groups, and "(RND n%)"
 * rules can leave parts out at random.
 */
package net.telvelin.forcelink.mobile.model;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.util.Labels;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;
import net.telvelin.forcelink.mobile.util.RecordBuilder;
import net.telvelin.forcelink.mobile.util.StringRecordEnumeration;

import org.apache.commons.lang3.StringUtils;

/**
 * Groups order themselves by sortOrder and then by description, so any sorted collection of
 * groups, such as the TreeSet in getGroupsForParentGroupId, follows that order.
 */
public class MobileInspectionListGroup extends AbstractMobileModel implements MobileRefList, Comparable<MobileInspectionListGroup> {
    private static final String TAG = "MobileInspectionListGrp";
    private static final long serialVersionUID = -4911865496951956211L;

    /**
     * Thrown by clone when the target parent already has a child group whose description exactly
     * equals the requested one. It is a non-static inner class, so it is created with the cloning
     * group as its enclosing instance.
     */
    public class GroupNameNotUniqueException extends Exception {

	private static final long serialVersionUID = -1514890244768646426L;

    }

	/**
	 * Group ids for which loadGroup has already asked the mobile service for a tree. The shown
	 * code only adds ids, so each id is requested at most once while the process runs.
	 */
	private static Set<Long> treeFetchesTried = new HashSet<Long>();

	/**
	 * Shared per-model state. Its cache maps the decimal id string to the group instance, and
	 * supportsLazyLoading decides whether get and getGroupsForParentGroupId consult the
	 * persistence manager.
	 */
	private static ModelSingletonData<MobileInspectionListGroup> modelData = new ModelSingletonData<MobileInspectionListGroup>(AbstractMobileModel.InspectionListGroup);

	/**
	 * Back-references to the work document or asset this tree was loaded for. getChildGroups
	 * copies them down to each child, and reset clears the owner's inspectionListGroup so the
	 * owner reloads the tree.
	 */
	public MobileWorkDoc loadedForWorkDoc;
	public MobileAsset loadedForAsset;

	@Override
	@JsonIgnore
	public ModelSingletonData<MobileInspectionListGroup> getModelData() {
		return modelData;
	}

	@JsonIgnore
	public static Hashtable<String, MobileInspectionListGroup> getCacheStatic() {
		return modelData.cache;
	}

	@JsonIgnore
    public String getAsStringRecord() {
		// The field order here must match the parsing constructor exactly. Non-standard groups
		// write an empty field in place of the work-order-type and asset-type id arrays.
		RecordBuilder rb = new RecordBuilder("|", "~");

		rb.append(id);
		rb.append(descriptionField);
		rb.append(standardGroup);
		rb.append(parentGroupId);
		if (standardGroup) {
			rb.append(workOrderTypeIds);
		} else {
			rb.append("");
		}
		rb.append(actionFlag);
		rb.append(updateTimeStamp);
		rb.append(allowChildGroups);
		rb.append(sortOrder);
		if (standardGroup) {
			rb.append(assetTypeIds);
		} else {
			rb.append("");
		}
		rb.append(serverChildCount);
		rb.append(templateId);

		return rb.toString();
    }

	@JsonIgnore
	public String getAsUploadStringRecord() {
		RecordBuilder rb = new RecordBuilder("|", "~");

		rb.append(id);
		
		// The upload record sends the template's description when this group's own description is
		// null, so the server receives a readable name for clones that never had one set.
		String dField = descriptionField;
		if ((getTemplate() != null) && ((dField == null) || dField.equals(getTemplate().getDescription()))) {
			dField = getTemplate().getDescription();
		}

		rb.append(dField);// put the template description into the upload record
		rb.append(standardGroup);
		rb.append(parentGroupId);
		if (standardGroup) {
			rb.append(workOrderTypeIds);
		} else {
			rb.append("");
		}
		rb.append(actionFlag);
		rb.append(updateTimeStamp);
		rb.append(allowChildGroups);
		rb.append(sortOrder);
		if (standardGroup) {
			rb.append(assetTypeIds);
		} else {
			rb.append("");
		}
		rb.append(serverChildCount);
		rb.append(templateId);

		return rb.toString();
    }

	/**
	 * Takes a fresh id from getNextId so that new groups, such as clones, have a key before
	 * insert() is called.
	 */
	public MobileInspectionListGroup() {
		super();
		id = getNextId();
	}

	/**
	 * Reads fields in the same order getAsStringRecord writes them. Any failure from the
	 * enumeration's typed reads propagates as the declared Exception.
	 */
	public MobileInspectionListGroup(String s) throws Exception {
		StringRecordEnumeration sre = new StringRecordEnumeration(s, "|", "~");
		id = sre.nextLong();
		descriptionField = sre.nextElement();
		standardGroup = sre.nextBoolean();
		parentGroupId = sre.nextLong();
		workOrderTypeIds = sre.nextLongArray();
		actionFlag = sre.nextInteger();
		updateTimeStamp = sre.nextLong();
		allowChildGroups = sre.nextBoolean();
		sortOrder = sre.nextInteger();
		assetTypeIds = sre.nextLongArray();			
		serverChildCount = sre.nextInteger();
		templateId = sre.nextLong();
	}

	/**
	 * actionFlag and updateTimeStamp are not set here and keep whatever the superclass gives them.
	 */
	public MobileInspectionListGroup(long id, String descriptionField, boolean standardGroup, long parentGroupId, long[] workOrderTypeIds,
			boolean allowChildGroups, int sortOrder, long[] assetTypeIds, int serverChildCount, long templateId) {
		super();
		this.id = id;
		this.descriptionField = descriptionField;
		this.standardGroup = standardGroup;
		this.parentGroupId = parentGroupId;
		this.workOrderTypeIds = workOrderTypeIds;
		this.allowChildGroups = allowChildGroups;
		this.sortOrder = sortOrder;
		this.assetTypeIds = assetTypeIds;
		this.serverChildCount = serverChildCount;
		this.templateId = templateId;
	}
	
	/**
	 * Primary key. getPk returns it as a string, which is also the cache key.
	 */
	private long id = 0;
	private String descriptionField = null;
	private boolean standardGroup = false;
	/**
	 * A value of 0 means no parent. getGroupsForParentGroupId only looks up children for ids above
	 * zero.
	 */
	private long parentGroupId = 0;
	/**
	 * Both id arrays start empty rather than null, so hasWorkOrderType and hasAssetType can scan
	 * them without a null check.
	 */
	private long[] workOrderTypeIds = new long[0];
	private boolean allowChildGroups = true;
	private int sortOrder = 0;
	private long[] assetTypeIds = new long[0];
	/**
	 * When set, getDescription puts the asset's list text in front of the description, and
	 * linkGroupsFromChildAssets applies the items' child-asset link rules.
	 */
	private MobileAsset asset;
	/**
	 * Kept equal to the child list size by getGroupsForParentGroupId (when lazy loading) and by
	 * setParentGroup.
	 */
	private int serverChildCount = 0;
	/**
	 * Id of the group this one was cloned from. A value of 0 means none, and getTemplate then
	 * returns null.
	 */
	private long templateId = 0;

	/**
	 * Memoised lookup: null means not yet loaded. reset and clearInspectionList set it back to
	 * null so the next getter reloads it.
	 */
	private List<MobileInspectionListItem> inspectionItems = null;

    /**
     * Memoised and mutable. addChildGroup and setParentGroup append to it directly.
     */
    private List<MobileInspectionListGroup> childGroups= null;

    private MobileInspectionListGroup parentGroup = null;

    public String getDescriptionField() {
		return descriptionField;
	}
	public void setDescriptionField(String descriptionField) {
		this.descriptionField = descriptionField;
	}

	@Override
	@JsonIgnore
	public String getDescription() {
		// Precedence is translation first, then asset prefix, then the template's description when
		// the own field is blank, then the raw field. For example, an asset with list text "Pump
		// 3" and a field of "Seals" gives "Pump 3:Seals".
		String d = getTranslation();
		if (d != null) {
			return d;
		}
		if (asset != null) {
			return asset.getListText() + ":" + descriptionField;
		} else if (getTemplate() != null && MobileStringUtils.isBlank(descriptionField)) {
			return getTemplate().getDescription();
		} else {
			return descriptionField;
		}
	}
	
	/**
	 * Resolves the template through get, so the result can still be null when the template id is
	 * not in the cache or the store.
	 */
	@JsonIgnore
	private MobileInspectionListGroup getTemplate() {
		if (getTemplateId() == 0) {
			return null;
		}
		
		return get(templateId);
	}

	public long[] getWorkOrderTypeIds() {
		return workOrderTypeIds;
	}
	public void setWorkOrderTypeIds(long[] workOrderTypeIds) {
		this.workOrderTypeIds = workOrderTypeIds;
	}
	public long[] getAssetTypeIds() {
		return assetTypeIds;
	}
	public void setAssetTypeIds(long[] assetTypeIds) {
		this.assetTypeIds = assetTypeIds;
	}

	@JsonIgnore
	public String getGroupLabel() {
		// Blank descriptions become null, so the ancestor walks can skip groups that have no
		// label.
		String desc = getDescription();
		if (MobileStringUtils.isBlank(desc)) {
			return null;
		}

		return desc;
	}

	@JsonIgnore
	public List<MobileInspectionListGroup> getAncestors() {
		// Walks at most 10 parent links, which also ends the walk if parent links loop. Because
		// each ancestor is inserted at index 0, the list runs from the topmost ancestor down to
		// the direct parent. Unlabelled ancestors are left out, but the walk continues past them.
		List<MobileInspectionListGroup> ancestors = new ArrayList<MobileInspectionListGroup>();
		int count = 0;
		MobileInspectionListGroup parent = getParentGroup();
		while ((parent != null) && (count++ < 10)) {
			if (parent.getGroupLabel() != null) {
				ancestors.add(0, parent);
			}
			parent = parent.getParentGroup();
		}
		return ancestors;
	}

	@JsonIgnore
	public String getAncestorDescriptions() {
		// Builds the path by prepending each labelled ancestor. For example, root "Site", then
		// "Roof", then this "Gutters" gives "Site>Roof>Gutters".
		String d = getDescription();
		if (d == null) {
			d = "";
		}
		StringBuilder sb = new StringBuilder(d);
		int count = 0;
		MobileInspectionListGroup parent = this.getParentGroup();
		while ((parent != null) && (count++ < 10)) {
			if (parent.getGroupLabel() != null) {
				sb.insert(0, parent.getGroupLabel() + ">");
			}
			parent = parent.getParentGroup();
		}
		return sb.toString();
	}

	@JsonIgnore
	public String getAncestorDescriptionsWithIndent() {
		// Prepends each ancestor's label and adds one leading space per level while the running
		// text is non-blank. With "Site" > "Roof" > this "Gutters", two iterations give "
		// Site>Roof>Gutters".
		String d = getGroupLabel();
		StringBuilder sb = new StringBuilder();
		int count = 0;
		MobileInspectionListGroup parent = this.getParentGroup();
		while ((parent != null) && (count++ < 10)) {
			if (!MobileStringUtils.isBlank(d)) {
				sb.append(" ");
			}
			d = parent.getGroupLabel() + (MobileStringUtils.isBlank(d) ? "" : ">") + d;
			parent = parent.getParentGroup();
		}
		sb.append(d);
		return sb.toString();
	}

	@JsonIgnore
	public String getIndents() {
		// Returns one space per ancestor, capped at 10.
		StringBuilder sb = new StringBuilder();
		int count = 0;
		MobileInspectionListGroup parent = this.getParentGroup();
		while ((parent != null) && (count++ < 10)) {
			sb.append(" ");
			parent = parent.getParentGroup();
		}
		return sb.toString();
	}

	/**
	 * Compares ids rather than object identity and starts from the parent, so a group is not its
	 * own descendant. Only 10 levels are checked.
	 */
	public boolean isGroupDecendantOf(MobileInspectionListGroup group) {
		int count = 0;
		MobileInspectionListGroup parent = this.getParentGroup();
		while ((parent != null) && (count++ < 10)) {
			if (parent.getId() == group.getId()) {
				return true;
			}
			parent = parent.getParentGroup();
		}
		return false;
	}

	/**
	 * A null searchText disables filtering. A child group is kept when its own description matches
	 * or any of its directly visible items match; deeper descendants are not searched.
	 */
	@JsonIgnore
	public List getItemsAndChildGroups(String searchText) {
	    // the result set is a list that contains a mixture of inspection items(listed first) followed by child inspection groups
        List l = new ArrayList();
        for (MobileInspectionListItem item : this.getVisibleInspectionItems()) {
		    if (searchText == null || StringUtils.containsIgnoreCase(item.getDescription(), searchText)) {
                l.add(item);
            }
        }
        for (MobileInspectionListGroup g : this.getChildGroups()) {
            if (searchText == null || g.getVisibleInspectionItems().stream().anyMatch(i -> StringUtils.containsIgnoreCase(i.getDescription(), searchText))
                    || StringUtils.containsIgnoreCase(g.getDescription(), searchText)) {
                l.add(g);
            }
        }
        return l;
    }

	@Override
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	
	@Indexed
	public long getParentGroupId() {
		return parentGroupId;
	}
	public void setParentGroupId(long parentGroupId) {
		this.parentGroupId = parentGroupId;
	}

	@Indexed
	public boolean isStandardGroup() {
		return standardGroup;
	}
	public void setStandardGroup(boolean standardGroup) {
		this.standardGroup = standardGroup;
	}

	public boolean isAllowChildGroups() {
		return allowChildGroups;
	}
	public void setAllowChildGroups(boolean allowChildGroups) {
		this.allowChildGroups = allowChildGroups;
	}

	
	/**
	 * Counts only visible items, while the outstanding and captured counts below include hidden
	 * items.
	 */
	@JsonIgnore
	public int countItems() {
		return getVisibleInspectionItems().size();
	}

	@JsonIgnore
	public int countOutstandingItems() {
		int count = 0;
		for (MobileInspectionListItem item : getInspectionItems()) {
			if (item.isOutstanding()) {
				count++;
			}
		}
		return count;
	}
	
	@JsonIgnore
	public int countCapturedItems() {
		int count = 0;
		for (MobileInspectionListItem item : getInspectionItems()) {
			if (!item.isOutstanding()) {
				count++;
			}
		}
		return count;
	}

	
	@JsonIgnore
	public int countDescendantItems() {
		// Recursive sum of visible item counts over the whole subtree. It loads each child's
		// groups and items on first access.
		int count = countItems();
		Log.d(TAG, "countDescendantItems(" + id + "):" + count);
		for (MobileInspectionListGroup descendantGroup : getChildGroups()) {
			count += descendantGroup.countDescendantItems();
		}
		return count;
	}

	@JsonIgnore
	public int countDescendantNotes() {
		int count = 0;
		for (MobileInspectionListItem item : getInspectionItems()) {
			if (!MobileStringUtils.isBlank(item.getNotes())) {
				count++;
			}
		}
		for (MobileInspectionListGroup descendantGroup : getChildGroups()) {
			count += descendantGroup.countDescendantNotes();
		}
		return count;
	}

	@JsonIgnore
	public int countDescendantOutstandingItems() {
		int count = countOutstandingItems();
		for (MobileInspectionListGroup descendantGroup : getChildGroups()) {
			count += descendantGroup.countDescendantOutstandingItems();
		}
		return count;
	}

	@JsonIgnore
	public int countDescendantCapturedItems() {
		int count = countCapturedItems();
		for (MobileInspectionListGroup descendantGroup : getChildGroups()) {
			count += descendantGroup.countDescendantCapturedItems();
		}
		return count;
	}


	@JsonIgnore
	public List<MobileInspectionListItem> getOutstandingItems() {
		List<MobileInspectionListItem> outList = new ArrayList<MobileInspectionListItem>();
		for (MobileInspectionListItem item : getInspectionItems()) {
			if (item.isOutstanding()) {
				outList.add(item);
			}
		}
		return outList;
	}

	@JsonIgnore
	public List<MobileInspectionListItem> getDescendantOutstandingItems() {
		// getOutstandingItems returns a new list, so adding descendants here does not change the
		// memoised inspectionItems.
		List<MobileInspectionListItem> outstandingItems = getOutstandingItems();
		for (MobileInspectionListGroup descendantGroup : getChildGroups()) {
			outstandingItems.addAll(descendantGroup.getDescendantOutstandingItems());
		}
		// Sorts by the owning group's sortOrder, and by the item's sortOrder only when the group
		// orders are equal. For example, an item of order 5 in a group of order 1 comes before an
		// item of order 1 in a group of order 2.
		Collections.sort(outstandingItems, new Comparator<MobileInspectionListItem>() {
			@Override
			public int compare(MobileInspectionListItem i1, MobileInspectionListItem i2) {
				int i1Value;
				int i2Value;
				if (i1.getGroup().getSortOrder() == i2.getGroup().getSortOrder()) {
					i1Value = i1.getSortOrder();
					i2Value = i2.getSortOrder();
				} else {
					i1Value = i1.getGroup().getSortOrder();
					i2Value = i2.getGroup().getSortOrder();
				}
				return i1Value - i2Value;
			}
		});
		return outstandingItems;
	}

	@JsonIgnore
	public List<MobileInspectionListItem> getDescendantItems() {		
		// Copies the memoised list so that callers and the addAll calls below cannot alter the
		// group's own items.
		List<MobileInspectionListItem> outList = new ArrayList<MobileInspectionListItem>(getInspectionItems());
		for (MobileInspectionListGroup descendantGroup : getChildGroups()) {
			outList.addAll(descendantGroup.getDescendantItems());
		}
		return outList;
	}

	@JsonIgnore
	public boolean hasPhotos() {
		Log.d(TAG, "d1");
		for (MobileInspectionListItem item : getInspectionItems()) {
			if (item.getImageCount() > 0) {
				return true;
			}
		}
		Log.d(TAG, "d2");
		// TODO: find a more efficient way of doing this
		Enumeration<MobileInspectionListGroup> e = modelData.cache.elements();
		while (e.hasMoreElements()) {
			MobileInspectionListGroup group = e.nextElement();
			if (group.isGroupDecendantOf(this)) {
				for (MobileInspectionListItem item : group.getInspectionItems()) {
					if (item.getImageCount() > 0) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@JsonIgnore
	public static List<MobileInspectionListGroup> getStandardGroups() {
		List<MobileInspectionListGroup> list = new ArrayList<MobileInspectionListGroup>();
		
		// Results from the persistence query are filtered again by isStandardGroup, so only groups
		// with the flag set are returned.
		@SuppressWarnings("unchecked")
		Enumeration<MobileInspectionListGroup> e = ApplicationManager.getInstance().getPersistenceManager().populateCacheFromSearchCriteria(modelData, "standardGroup='true'");
		while (e.hasMoreElements()) {
			MobileInspectionListGroup group = e.nextElement();
			if (group.isStandardGroup()) {
				list.add(group);
			}
		}
		return list;
	}
	

	public static MobileInspectionListGroup getStandardGroupByDescription(String desc) {
		@SuppressWarnings("unchecked")
		Enumeration<MobileInspectionListGroup> e = ApplicationManager.getInstance().getPersistenceManager().populateCacheFromSearchCriteria(modelData, "standardGroup='true'");
		while (e.hasMoreElements()) {
			MobileInspectionListGroup group = e.nextElement();
			// Matches on getDescription, which may be a translation, ignoring case and surrounding
			// whitespace. The first match is returned, and a null desc always gives null.
			if (group.isStandardGroup() && (desc != null) && (group.getDescription() != null) && desc.trim().toUpperCase().equals(group.getDescription().trim().toUpperCase())) {
				return group;
			}
		}
		return null;		

	}

	public static List<MobileInspectionListGroup> getStandardGroupsForWorkOrderType(long workOrderTypeId) {
		List<MobileInspectionListGroup> list = new ArrayList<MobileInspectionListGroup>();
		
		@SuppressWarnings("unchecked")
		Enumeration<MobileInspectionListGroup> e = ApplicationManager.getInstance().getPersistenceManager().populateCacheFromSearchCriteria(modelData, "standardGroup='true'");
		while (e.hasMoreElements()) {
			MobileInspectionListGroup group = e.nextElement();
			if (group.isStandardGroup() && group.hasWorkOrderType(workOrderTypeId)) {
				list.add(group);
			}
		}
		return list;
	}
	
	/**
	 * Linear scan for an exact id. An empty array gives false.
	 */
	public boolean hasWorkOrderType(long workOrderTypeId) {
		for (int i=0; i<workOrderTypeIds.length; i++) {
			if (workOrderTypeIds[i] == workOrderTypeId) {
				return true;
			}
		}	
		return false;
	}
	
	@JsonIgnore
	public boolean isInspectionComplete() {
		return (countDescendantOutstandingItems() == 0);
	}
	
	/**
	 * Get a MobileInspectionListGroup from the cache, falling back to the
	 * persistence store if the model supports lazy loading.
	 */
	public static MobileInspectionListGroup get(long id) {

		// The cache key is the id as a decimal string. A hit from the persistence manager is
		// stored in the cache, so the next call is served from memory.
		MobileInspectionListGroup result = modelData.cache.get("" + id);
		if (result != null) {
			return result;
		}
		
		if (modelData.supportsLazyLoading) {
			result = (MobileInspectionListGroup) ApplicationManager.getInstance().getPersistenceManager().getFromCache(MobileInspectionListGroup.class, "" + id);
			if (result != null) {
				modelData.cache.put("" + id, result);
				return result;
			}
		}
		return null;

	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}	
	
	/**
	 * The new name is checked first against the target parent's children, with an exact,
	 * case-sensitive match. The new group is always non-standard and is attached through
	 * setParentGroup, which appends it to the parent's children before the sort order is worked
	 * out.
	 */
	public MobileInspectionListGroup clone(MobileInspectionListGroup parentGroup, String newDescription, boolean copyResponses, boolean copyChildren)
		throws GroupNameNotUniqueException
	{
		Log.d(TAG, "clone0");
		for (MobileInspectionListGroup g : parentGroup.getChildGroups()) {
			if (g.getDescription() != null) {
				if (g.getDescription().equals(newDescription)) {
					throw new GroupNameNotUniqueException();
				}
			}
		}

		MobileInspectionListGroup newGroup = new MobileInspectionListGroup();
		Log.d(TAG, "newGroup.getId()=" + newGroup.getId() + ",newDescription=" + newDescription);
		newGroup.setDescriptionField(newDescription);
		
		newGroup.setParentGroup(parentGroup);
		newGroup.setStandardGroup(false);
		newGroup.setAllowChildGroups(allowChildGroups);
		// Under a top-level parent the clone goes last. For example, 3 existing children plus the
		// clone already appended give a size of 4, so sortOrder is 5. Deeper down, the source's
		// sortOrder is kept.
		if (parentGroup.getParentGroup() == null) {
			newGroup.setSortOrder(parentGroup.getChildGroups().size() + 1);
		} else {
			newGroup.setSortOrder(sortOrder);
		}
		// Always points at the original source. Cloning group 12 (template 0) gives template 12,
		// and cloning that clone again still gives 12.
		newGroup.setTemplateId(templateId == 0 ? id : templateId);
		
		// The group is inserted before its items are cloned and inserted.
		newGroup.insert();
		
		for (MobileInspectionListItem item : getInspectionItems()) {
			try {
				// Each item is copied only if its custom field description passes the random rule.
				// A NullPointerException raised in this block is reported to crash reporting, and
				// that item is skipped.
				if (cloneIfRule(item.getCustomField().getDescription())) {
					MobileInspectionListItem newItem = item.clone(newGroup, copyResponses);
					Log.d(TAG, "cloning item " + newItem.getAsStringRecord());
					newItem.insert();
				}
			} catch (NullPointerException e) {
				ApplicationManager.getInstance().reportCrashToCrashlytics(e, "Mobile Custom Field for Inspection List item, with ID: "+item.getId()+", appears to have a description of null", this.getClass());
			}
		}
		if (copyChildren) {
			// The random rule is evaluated once, against the new group's description. If it
			// passes, every child is cloned recursively under the new group and keeps its own
			// description.
			if (cloneIfRule(newDescription)) {
				for (MobileInspectionListGroup g : getChildGroups()) {
					g.clone(newGroup, g.getDescription(), copyResponses, copyChildren);
				}
			}
		}
		// Drops the parent's memoised links so its child list, items and owner back-references are
		// reloaded on the next access.
		parentGroup.reset();
		return newGroup;
	}

	/**
	 * Evaluates a "(RND n%)" rule in the description: returns true with a
	 * probability of n percent, and true when there is no such rule.
	 * @param desc
	 * @return
	 */
	private static boolean cloneIfRule(String desc) {
		// Parses the text inside the last "(". For example, "Check (RND 30%)" becomes "RND 30%",
		// then "30", and the method returns true when Math.random()*100 is at most 30. A
		// non-numeric value returns true.
		Log.d(TAG, "cloneIfRule:desc=" + desc);
		if ((desc != null) && desc.contains("(RND")) {
			Log.d(TAG, "Sub-group/item should only be added in this random case");
			String s = desc.substring(desc.lastIndexOf('(') + 1);
			desc = s.substring(0, s.indexOf(')'));
			desc = desc.replace("RND", "").replace("%", "").trim();
			Log.d(TAG, "desc=" + desc);
			if (MobileStringUtils.isNumeric(desc)) {
				int hideIfGreaterThan = Integer.parseInt(desc);
				Log.d(TAG, "hideIfGreaterThan=" + hideIfGreaterThan);
				double prob = Math.random() * 100;
				Log.d(TAG, "prob=" + prob);
			
				return (prob <= hideIfGreaterThan);
			} else {
				return true; // wrong format
			}
		}
		return true;
	}
	
	/**
	 * Clones the given group, typically a standard group, as a new child of this group.
	 */
	public MobileInspectionListGroup addStandardGroup(MobileInspectionListGroup g, String newDescription, boolean copyResponses, boolean copyChildren) throws GroupNameNotUniqueException {
		Log.d(TAG, "adding standard group to:" + getAsStringRecord());
		return g.clone(this, newDescription, copyResponses, copyChildren);
	}

	@JsonIgnore
	public List<MobileInspectionListGroup> getChildGroups() {
		// On first call, loads the children, copies the work document and asset back-references
		// down to them, then applies the child-asset link rules. The returned list is the memoised
		// one, so changes to it persist.
		if (childGroups == null) {
		    childGroups = getGroupsForParentGroupId(id);
		    if (loadedForWorkDoc != null) {
		    	for (MobileInspectionListGroup g : childGroups) {
		    		g.loadedForWorkDoc = loadedForWorkDoc;
		    	}
		    }
		    if (loadedForAsset != null) {
		    	Iterator<MobileInspectionListGroup> it = childGroups.iterator();
                while (it.hasNext()) {
                    it.next().loadedForAsset = loadedForAsset;
                }
		    }
		    linkGroupsFromChildAssets();
		}
		return childGroups;

	}

	public void linkGroupsFromChildAssets() {
		// Does nothing unless an asset is attached. For each item whose custom field has a
		// non-blank link rule, it hands the item and rule to
		// MobileInspectionListItem.applyLinkChildAssetInspectionRule.
		if (getAsset() != null) {
			Iterator<MobileInspectionListItem> il = getInspectionItems().iterator();
			while (il.hasNext()) {
				MobileInspectionListItem ii = il.next();
				Log.d(TAG, "linkRule=" + ii.getCustomField().getLinkChildAssetInspectionRule());
				if (!MobileStringUtils.isBlank(ii.getCustomField().getLinkChildAssetInspectionRule())) {
					MobileInspectionListItem.applyLinkChildAssetInspectionRule(ii, ii.getCustomField().getLinkChildAssetInspectionRule());
				}
			}
		}

	}

	public static List<MobileInspectionListGroup> getGroupsForParentGroupId(long parentGroupId) {
	    // The TreeSet orders children with compareTo. Two children with equal sortOrder and
	    // description compare as equal, so only one of them is kept.
	    SortedSet<MobileInspectionListGroup> childGroups = new TreeSet<MobileInspectionListGroup>();
		// Scans the cache only for a positive id whose parent group can be resolved. Otherwise the
		// result is empty unless the lazy-loading branch below runs.
		if (parentGroupId > 0 && (get(parentGroupId) != null)) {
		    Enumeration<MobileInspectionListGroup> e = modelData.cache.elements();
			while (e.hasMoreElements()) {
				MobileInspectionListGroup group = e.nextElement();
				if (group.getParentGroupId() == parentGroupId) {
					childGroups.add(group);
				}
			}
		}

		// With lazy loading, the cache scan result is replaced by the persistence query for this
		// parent, and the parent's serverChildCount is set to the number of children found.
		if (modelData.supportsLazyLoading && (parentGroupId > 0)) {			
			// TODO: use a local cache for this
			childGroups.clear();
			@SuppressWarnings("unchecked")
			Enumeration<MobileInspectionListGroup> e = ApplicationManager.getInstance().getPersistenceManager().populateCacheFromSearchCriteria(modelData, "parentGroupId=" + parentGroupId);
			while (e.hasMoreElements()) {
				MobileInspectionListGroup group = e.nextElement();
				if (group.getParentGroupId() == parentGroupId) {
					childGroups.add(group);
				}
			}

			MobileInspectionListGroup parentGroup = get(parentGroupId);
			parentGroup.setServerChildCount(childGroups.size());
		}
		return new ArrayList<MobileInspectionListGroup>(childGroups);
	}

	@JsonIgnore
	public MobileInspectionListGroup getParentGroup() {
		// Resolved once and kept. setParent and setParentGroup can set it directly without a
		// lookup.
		if (parentGroup == null) {
			parentGroup = MobileInspectionListGroup.get(parentGroupId);
		}		
		return parentGroup;
	}

	@JsonIgnore
	public List<MobileInspectionListItem> getInspectionItems() {		
		// Loaded once through MobileInspectionListItem.getItemsForGroup. clearInspectionList or
		// reset forces a reload.
		if (inspectionItems == null) {
		    inspectionItems = MobileInspectionListItem.getItemsForGroup(id);
			Log.d(TAG, "getInspectionItems(" + id + "):item=" + inspectionItems.size());
		}
		return inspectionItems;
	}

	@JsonIgnore
	public List<MobileInspectionListItem> getVisibleInspectionItems() {
		List<MobileInspectionListItem> vis = new ArrayList<MobileInspectionListItem>();
		for (MobileInspectionListItem i : getInspectionItems()) {
			if (i.isShown()) {
				vis.add(i);
			}
		}
		return vis;
	}

	public AbstractMobileModel constructFromString(String record) throws Exception {
		return new MobileInspectionListGroup(record);
	}

	@Override
	public String getPk() {
		return id + "";
	}

	@Override
	public int getActionFlag() {
		// Standard groups always report 0, whatever the stored flag. The string records still
		// write the stored field directly.
		if (isStandardGroup()) {
			return 0;
		}
		return actionFlag;
	}




	@Override
	public void reset() {
		this.parentGroup = null;
		this.childGroups = null;
		this.inspectionItems = null;
		if (loadedForWorkDoc != null) {
			loadedForWorkDoc.inspectionListGroup = null;
		}
		loadedForWorkDoc = null;
		if (loadedForAsset != null) {
			loadedForAsset.inspectionListGroup = null;
		}
		loadedForAsset = null;
	}

	@JsonIgnore
	public String getAsText() {
		StringBuilder sb = new StringBuilder();
		for (MobileInspectionListItem item : getVisibleInspectionItems()) {
			sb.append(item.getDescription());
			sb.append("\n");
		}

		for (MobileInspectionListGroup group : getChildGroups()) {
			sb.append(group.getAsText());
			sb.append("\n");
		}

		return sb.toString();
	}

	@JsonIgnore
	public String getSuggestedName() {
		return getSuggestedName(getDescription());
	}

	public String getSuggestedName(String attemptName) {
		return getSuggestedName(this, attemptName);
	}

	/**
	 * Strips an existing " - L(n)" suffix, where L is the localised copy label, then counts
	 * siblings whose description contains the name. For example, siblings "Roof" and "Roof - L(2)"
	 * give "Roof - L(3)", and no match returns the name unchanged. A non-numeric n makes
	 * Integer.parseInt throw.
	 */
	private static String getSuggestedName(MobileInspectionListGroup g, String attemptName) {
		String copyLabel = Labels.get("copy");

		int startIndex;
		String currentDescription;
		if (attemptName.contains(" - " + copyLabel + "(")) {
			attemptName = attemptName.substring(0, attemptName.indexOf(" - " + copyLabel + "("));
		}

		int latestNum = 0;
		for (MobileInspectionListGroup cand : g.getChildGroups()) {
			if (cand.getDescription() != null && cand.getDescription().contains(attemptName)) {
				if (latestNum == 0) {
					latestNum = 1;
				}
				if (cand.getDescription().contains(copyLabel + "(")) {
					startIndex = cand.getDescription().indexOf(copyLabel + "(") + (copyLabel + "(").length();
					currentDescription = cand.getDescription().substring(startIndex);
					int num = Integer.parseInt(currentDescription.substring(0, currentDescription.indexOf(")")));

					if (num >= latestNum) {
						latestNum = num + 1;
					}
				}
			}
		}
		if (latestNum > 0) {
			return attemptName + " - " + copyLabel + "(" + latestNum + ")";
		} else {
			return attemptName;
		}

	}

	public static List<MobileInspectionListGroup> getStandardGroupsForAssetType(long assetTypeId) {
		List<MobileInspectionListGroup> list = new ArrayList<MobileInspectionListGroup>();

		@SuppressWarnings("unchecked")
		Enumeration<MobileInspectionListGroup> e = ApplicationManager.getInstance().getPersistenceManager().populateCacheFromSearchCriteria(modelData, "standardGroup='true'");
		while (e.hasMoreElements()) {
			MobileInspectionListGroup group = e.nextElement();
			if (group.isStandardGroup() && group.hasAssetType(assetTypeId)) {
				list.add(group);
			}
		}
		Log.d(TAG, "getStandardGroupsForAssetType.size=" + list.size());
		return list;
	}

	public boolean hasAssetType(long assetTypeId) {
		for (int i=0; i<assetTypeIds.length; i++) {
			if (assetTypeIds[i] == assetTypeId) {
				return true;
			}
		}		
		return false;
	}

	@JsonIgnore
	public List getDescendantGroupsAndItems(String searchText) {
		List l = new ArrayList();
		for (MobileInspectionListItem item : getInspectionItems()) {
			if (item.isShown() && 
					(searchText == null || StringUtils.containsIgnoreCase(item.getDescription(), searchText))) {
				l.add(item);
			}
		}

		for (MobileInspectionListGroup group : getChildGroups()) {
			l.add(group);
			for (Object obj : group.getDescendantGroupsAndItems(searchText)) {
				// Exact class equality is used, so only plain item objects get the isShown
				// re-check. Any other object is added as is.
				if (obj.getClass().equals(MobileInspectionListItem.class)) {
					MobileInspectionListItem item = (MobileInspectionListItem) obj;
					if (item.isShown()) {
						l.add(item);
					}
				} else {
					l.add(obj);
				}
			}
		}
		return l;
	}

	@JsonIgnore
	public List<MobileInspectionListGroup> getDescendantGroups() {
		List<MobileInspectionListGroup> l = new ArrayList<MobileInspectionListGroup>();

		for (MobileInspectionListGroup group : getChildGroups()) {
			l.add(group);
			l.addAll(group.getDescendantGroups());
		}

		return l;
	}

	/**
	 * Tries the cache and store first. Otherwise it asks the mobile service for the tree at most
	 * once per id, recording the id before the call so a failed fetch is not retried, then looks
	 * again. The result can still be null.
	 */
	public static MobileInspectionListGroup loadGroup(long groupId) {
		MobileInspectionListGroup ret = MobileInspectionListGroup.get(groupId);
		if (ret != null) {
			return ret;
		}

		if (!treeFetchesTried.contains(groupId)) {
			try {
				Log.d(TAG, "Fetching inspection tree for " + groupId);
				treeFetchesTried.add(groupId);
				ApplicationManager.getInstance().getMobileService().getInspectionGroupTree(groupId);
			} catch (Exception e) {
				Log.d(TAG, "Unable to fetch inspection tree for " + groupId);
			}
		}

		return MobileInspectionListGroup.get(groupId);
	}

	/**
	 * Returns false without changes when the group is already among the children. Otherwise it
	 * sets only the in-memory parent link, not parentGroupId, then re-runs the child-asset link
	 * rules.
	 */
	public boolean addChildGroup(MobileInspectionListGroup group) {
		Log.d(TAG, "adding child " + group.getId() + ":" + group.getDescription() + " to " + getId() + ":" + getDescription());
		if (!getChildGroups().contains(group)) {
			group.setParent(this);
			getChildGroups().add(group);
			linkGroupsFromChildAssets();
			return true;
		}
		return false;
	}

	public void setAsset(MobileAsset asset) {
		this.asset = asset;
	}

	@JsonIgnore
	public MobileAsset getAsset() {
		return asset;
	}

	/**
	 * Sets only the memoised parent reference, unlike setParentGroup, which also updates the
	 * parent's child list, child count and parentGroupId.
	 */
	public void setParent(MobileInspectionListGroup parentGroup) {
		this.parentGroup = parentGroup;
	}
	
	public void markAllItemsOutstanding() {
		// Uses the current work document from ApplicationManager. Items last updated before that
		// document was created are unchecked, so with a creation time of 1000, an item stamped 900
		// is unchecked and one stamped 1100 keeps its state. With no work document, nothing
		// changes, but the recursion into children still runs.
		MobileWorkDoc workDoc = MobileWorkDoc.get(ApplicationManager.getInstance().currentDocType, ApplicationManager.getInstance().currentWorkDocId);
		
		for (MobileInspectionListItem i : getInspectionItems()) {
			if (workDoc != null && (i.getUpdateTimeStamp() < workDoc.getCreatedDate())) {
				i.setChecked(false);
			}
		}
		for (MobileInspectionListGroup g : getChildGroups()) {
			g.markAllItemsOutstanding();
		}
	}

	public int getServerChildCount() {
		return serverChildCount;
	}

	public void setServerChildCount(int serverChildCount) {
		this.serverChildCount = serverChildCount;
	}

	public void clearInspectionList() {
		this.inspectionItems = null;
	}

	public void setParentGroup(MobileInspectionListGroup parentGroup) {
		this.parentGroup = parentGroup;
		// Loads the parent's children first if needed, then appends this group, so the child count
		// set next already includes it.
		parentGroup.getChildGroups().add(this);
		parentGroup.setServerChildCount(parentGroup.getChildGroups().size());
		this.parentGroupId = parentGroup.getId();			
	}

	public long getTemplateId() {
		return templateId;
	}

	public void setTemplateId(long templateId) {
		this.templateId = templateId;
	}
	
	// TODO: this method assumes that there is a very limited number of items that are NOT standard groups.  Need to review if this is valid assumption
	public static void clearCache() {		
		// Hashtable's element Enumeration is not fail-fast, so removing entries while walking it
		// does not throw. Each non-standard group's memoised items are also removed from the item
		// cache before the group is reset.
		Enumeration<MobileInspectionListGroup> e = modelData.cache.elements();
		while (e.hasMoreElements()) {
			MobileInspectionListGroup g = e.nextElement();
			if (g.isStandardGroup()) {
				continue;
			}
			modelData.cache.remove(g.getPk());
			
			if (g.inspectionItems != null) {
				for (MobileInspectionListItem i : g.inspectionItems) {
					MobileInspectionListItem.removeFromCache(i);
				}
			}
			g.reset();
		}
	}

	@Override
	public int compareTo(MobileInspectionListGroup o) {
		if (getSortOrder() == o.getSortOrder()) {
			String s1 = getDescription() == null ? "" : getDescription();
			String s2 = o.getDescription() == null ? "" : o.getDescription();
			return s1.compareTo(s2);
		} else {
			return getSortOrder() - o.getSortOrder();
		}
	}

	@Override
	public String getCode() {
		return "";
	}

	@JsonIgnore
	public MobileInspectionListGroup getUpperInspectionListGroup() {
		int count = 0;
		MobileInspectionListGroup group = this;
		while ((count++ < 10) && (group.getParentGroup() != null)) {
			group = group.getParentGroup();
		}
		return group;
	}
}
