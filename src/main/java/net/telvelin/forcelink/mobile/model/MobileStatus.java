/*
 * Keeps the statuses held in the static modelData cache and reads each from a "|"/"~" record whose
 * field order is mirrored by getAsStringRecord, with the active flag last. Moves between statuses
 * are resolved from nextStatusIds through the same cache: unknown or inactive targets are dropped
 * and the rest are sorted by sortOrder, then id. getUserNextStatuses narrows that list to the
 * statuses whose roles the current user holds. The static finders filter active statuses by model
 * name and the in-stock or create flag, using the same ordering. isOpen combines the closing
 * system statuses with the closing rule flag.
 */
package net.telvelin.forcelink.mobile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.telvelin.forcelink.mobile.util.RecordBuilder;
import net.telvelin.forcelink.mobile.util.StringRecordEnumeration;

/**
 * A status of a work doc, asset or stock take (modelName "WorkOrder", "WorkRequest", "Quotation",
 * "Asset", "StockTake"), with its system status, its rule flags, the statuses it may move to and
 * the prerequisites of entering it.
 */
public class MobileStatus extends AbstractMobileModel {

    private static final long serialVersionUID = 1L;
    private static final String TAG = "MobileStatus";

    /**
     * One cache shared by get, find and getNextStatuses, so next-status ids only resolve to
     * statuses already loaded into it.
     */
    private static ModelSingletonData<MobileStatus> modelData = new ModelSingletonData<MobileStatus>(AbstractMobileModel.Status);

    // System statuses that close a document (it leaves the open lists).
    private static final long[] CLOSED_SYSTEM_STATUSES = {3, 4, 8, 14, 16};
    /**
     * Checked by isOnSiteOrOnHold along with the onHold flag.
     */
    private static final long SYSTEM_STATUS_ON_SITE = 9;
    // Rule flag: the status closes the document whatever its system status.
    private static final long RULE_CLOSES = 688;

    private long id;
    private String code;
    private String description;
    private String verb;
    private String modelName;
    private long systemStatusId;
    private int sortOrder;
    /**
     * Empty arrays by default; contains and the loops below also accept null, which they treat as
     * empty.
     */
    private long[] ruleFlags = new long[0];
    private long[] nextStatusIds = new long[0];
    // Roles that may choose this status; empty means every user.
    private long[] roleIds = new long[0];
    private long defaultStandardInspectionGroupId;
    /**
     * Defaults to true for objects built with the no-argument constructor; the string constructor
     * overwrites it from the record.
     */
    private boolean visibleToMe = true;
    private boolean onHold;
    private boolean allocatedStatus;
    private boolean createStatus;
    private boolean inStock;
    private boolean etaApplicable;
    private boolean etcApplicable;
    private boolean requiresEta;
    private boolean requiresEtc;
    private boolean requiresPhoto;
    private boolean requiresNotes;
    private boolean requiresReason;
    private boolean requiresInspectionAdded;
    private boolean requiresInspectionComplete;

    public MobileStatus() {
    }

    public MobileStatus(String record) {
        // Fields are read in exactly the order getAsStringRecord writes them; the three id arrays
        // come as long arrays and the trailing active flag goes through setActive.
        StringRecordEnumeration e = new StringRecordEnumeration(record, "|", "~");
        id = e.nextLong();
        code = e.nextElement();
        description = e.nextElement();
        verb = e.nextElement();
        modelName = e.nextElement();
        systemStatusId = e.nextLong();
        sortOrder = e.nextInteger();
        ruleFlags = e.nextLongArray();
        nextStatusIds = e.nextLongArray();
        roleIds = e.nextLongArray();
        defaultStandardInspectionGroupId = e.nextLong();
        visibleToMe = e.nextBoolean();
        onHold = e.nextBoolean();
        allocatedStatus = e.nextBoolean();
        createStatus = e.nextBoolean();
        inStock = e.nextBoolean();
        etaApplicable = e.nextBoolean();
        etcApplicable = e.nextBoolean();
        requiresEta = e.nextBoolean();
        requiresEtc = e.nextBoolean();
        requiresPhoto = e.nextBoolean();
        requiresNotes = e.nextBoolean();
        requiresReason = e.nextBoolean();
        requiresInspectionAdded = e.nextBoolean();
        requiresInspectionComplete = e.nextBoolean();
        setActive(e.nextBoolean());
    }

    @JsonIgnore
    public String getAsStringRecord() {
        // Same order as the string constructor reads; any field added must go at the same position
        // on both sides.
        RecordBuilder rb = new RecordBuilder("|", "~");
        rb.append(id);
        rb.append(code);
        rb.append(description);
        rb.append(verb);
        rb.append(modelName);
        rb.append(systemStatusId);
        rb.append(sortOrder);
        rb.append(ruleFlags);
        rb.append(nextStatusIds);
        rb.append(roleIds);
        rb.append(defaultStandardInspectionGroupId);
        rb.append(visibleToMe);
        rb.append(onHold);
        rb.append(allocatedStatus);
        rb.append(createStatus);
        rb.append(inStock);
        rb.append(etaApplicable);
        rb.append(etcApplicable);
        rb.append(requiresEta);
        rb.append(requiresEtc);
        rb.append(requiresPhoto);
        rb.append(requiresNotes);
        rb.append(requiresReason);
        rb.append(requiresInspectionAdded);
        rb.append(requiresInspectionComplete);
        rb.append(isActive());
        return rb.toString();
    }

    @Override
    public AbstractMobileModel constructFromString(String record) throws Exception {
        return new MobileStatus(record);
    }

    @Override
    @JsonIgnore
    public ModelSingletonData<MobileStatus> getModelData() {
        return modelData;
    }

    @Override
    public String getPk() {
        return "" + id;
    }

    @Override
    public void reset() {
    }

    public static MobileStatus get(long id) {
        return modelData.cache.get("" + id);
    }

    public boolean hasRuleFlag(long flag) {
        // True when the flag id is among ruleFlags, e.g. isOpen checks the closing flag this way.
        return contains(ruleFlags, flag);
    }

    private static boolean contains(long[] a, long v) {
        // Linear scan; a null array holds nothing.
        if (a == null) return false;
        for (long x : a) {
            if (x == v) return true;
        }
        return false;
    }

    // The statuses this one may move to, in sort order (unknown or inactive ids are skipped).
    @JsonIgnore
    public List<MobileStatus> getNextStatuses() {
        List<MobileStatus> l = new ArrayList<MobileStatus>();
        if (nextStatusIds != null) {
            for (long nextId : nextStatusIds) {
                MobileStatus s = get(nextId);
                // Ids with no cached status, or with an inactive one, are skipped without error.
                if (s != null && s.isActive()) l.add(s);
            }
        }
        sort(l);
        return l;
    }

    // The next statuses the current user's roles allow.
    @JsonIgnore
    public List<MobileStatus> getUserNextStatuses() {
        List<MobileStatus> l = new ArrayList<MobileStatus>();
        // The user is only dereferenced for statuses that list roles, so those need a logged-in
        // user.
        MobileUser user = MobileUser.getCurrentUser();
        for (MobileStatus s : getNextStatuses()) {
            if (s.isAllowedFor(user)) l.add(s);
        }
        return l;
    }

    private boolean isAllowedFor(MobileUser user) {
        // No roles listed means every user may choose the status, whoever the user is.
        if (roleIds == null || roleIds.length == 0) return true;
        for (long r : roleIds) {
            if (user.hasRole(r)) return true;
        }
        return false;
    }

    private static void sort(List<MobileStatus> l) {
        // Lower sortOrder first, e.g. 10 before 20; equal sortOrder falls back to the lower id, so
        // the order is stable across calls.
        Collections.sort(l, (a, b) -> a.sortOrder != b.sortOrder ? a.sortOrder - b.sortOrder : Long.compare(a.id, b.id));
    }

    private static List<MobileStatus> find(String modelName, boolean inStockOnly, boolean createOnly) {
        List<MobileStatus> l = new ArrayList<MobileStatus>();
        for (MobileStatus s : modelData.cache.values()) {
            // A null modelName matches every model; names compare without case, so "asset" matches
            // "Asset".
            if (!s.isActive() || (modelName != null && !modelName.equalsIgnoreCase(s.getModelName()))) continue;
            // Each flag only narrows the list when it is true; with both false, every active
            // status of the model passes.
            if ((inStockOnly && !s.isInStock()) || (createOnly && !s.isCreateStatus())) continue;
            l.add(s);
        }
        sort(l);
        return l;
    }

    // Asset statuses of equipment held in a store.
    public static List<MobileStatus> getInStockStatuses() {
        // "Asset" with inStockOnly set: active asset statuses whose inStock flag is true, sorted.
        return find("Asset", true, false);
    }

    // The first in-stock asset status; null when none is configured.
    public static MobileStatus getInStockStatus() {
        List<MobileStatus> l = getInStockStatuses();
        // The first after sorting, which is the lowest sortOrder and then the lowest id.
        return l.isEmpty() ? null : l.get(0);
    }

    // The statuses a new model of this name may be created in.
    public static List<MobileStatus> getAllCreateStatuses(String modelName) {
        // createOnly set: active statuses of that model with the createStatus flag; a null name
        // takes them across all models.
        return find(modelName, false, true);
    }

    @JsonIgnore
    public boolean isOpen() {
        // Example: system status 4 is closed; system status 2 with rule flag 688 is closed; system
        // status 2 without it is open.
        return !contains(CLOSED_SYSTEM_STATUSES, systemStatusId) && !hasRuleFlag(RULE_CLOSES);
    }

    @JsonIgnore
    public boolean isOnSiteOrOnHold() {
        // True for system status 9 even when onHold is false, and for any status with onHold set.
        return systemStatusId == SYSTEM_STATUS_ON_SITE || onHold;
    }

    @JsonIgnore
    public MobileInspectionListGroup getDefaultStandardInspectionGroup() {
        // An id of 0 or less means no default group: null is returned and nothing is loaded.
        return defaultStandardInspectionGroupId > 0 ? MobileInspectionListGroup.loadGroup(defaultStandardInspectionGroupId) : null;
    }

    @Override
    public String toString() {
        // The list text is the description alone, which may be null.
        return description;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    // The menu text for moving to this status; the description when none is set.
    public String getVerb() {
        // Blank or whitespace-only verbs also fall back to the description.
        return verb == null || verb.trim().isEmpty() ? description : verb;
    }

    public void setVerb(String verb) {
        this.verb = verb;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public long getSystemStatusId() {
        return systemStatusId;
    }

    public void setSystemStatusId(long systemStatusId) {
        this.systemStatusId = systemStatusId;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public long[] getRuleFlags() {
        return ruleFlags;
    }

    public void setRuleFlags(long[] ruleFlags) {
        this.ruleFlags = ruleFlags;
    }

    public long[] getNextStatusIds() {
        return nextStatusIds;
    }

    public void setNextStatusIds(long[] nextStatusIds) {
        this.nextStatusIds = nextStatusIds;
    }

    public long[] getRoleIds() {
        return roleIds;
    }

    public void setRoleIds(long[] roleIds) {
        this.roleIds = roleIds;
    }

    public long getDefaultStandardInspectionGroupId() {
        return defaultStandardInspectionGroupId;
    }

    public void setDefaultStandardInspectionGroupId(long defaultStandardInspectionGroupId) {
        this.defaultStandardInspectionGroupId = defaultStandardInspectionGroupId;
    }

    // False when work in this status is no longer shown to the field user.
    public boolean isVisibleToMe() {
        return visibleToMe;
    }

    public void setVisibleToMe(boolean visibleToMe) {
        this.visibleToMe = visibleToMe;
    }

    public boolean isOnHold() {
        return onHold;
    }

    public void setOnHold(boolean onHold) {
        this.onHold = onHold;
    }

    // Work in this status is allocated to resources (left out of searches unless asked for).
    public boolean isAllocatedStatus() {
        return allocatedStatus;
    }

    public void setAllocatedStatus(boolean allocatedStatus) {
        this.allocatedStatus = allocatedStatus;
    }

    public boolean isCreateStatus() {
        return createStatus;
    }

    public void setCreateStatus(boolean createStatus) {
        this.createStatus = createStatus;
    }

    public boolean isInStock() {
        return inStock;
    }

    public void setInStock(boolean inStock) {
        this.inStock = inStock;
    }

    public boolean isEtaApplicable() {
        return etaApplicable;
    }

    public void setEtaApplicable(boolean etaApplicable) {
        this.etaApplicable = etaApplicable;
    }

    public boolean isEtcApplicable() {
        return etcApplicable;
    }

    public void setEtcApplicable(boolean etcApplicable) {
        this.etcApplicable = etcApplicable;
    }

    public boolean isRequiresEta() {
        return requiresEta;
    }

    public void setRequiresEta(boolean requiresEta) {
        this.requiresEta = requiresEta;
    }

    public boolean isRequiresEtc() {
        return requiresEtc;
    }

    public void setRequiresEtc(boolean requiresEtc) {
        this.requiresEtc = requiresEtc;
    }

    public boolean isRequiresPhoto() {
        return requiresPhoto;
    }

    public void setRequiresPhoto(boolean requiresPhoto) {
        this.requiresPhoto = requiresPhoto;
    }

    public boolean isRequiresNotes() {
        return requiresNotes;
    }

    public void setRequiresNotes(boolean requiresNotes) {
        this.requiresNotes = requiresNotes;
    }

    public boolean isRequiresReason() {
        return requiresReason;
    }

    public void setRequiresReason(boolean requiresReason) {
        this.requiresReason = requiresReason;
    }

    public boolean isRequiresInspectionAdded() {
        return requiresInspectionAdded;
    }

    public void setRequiresInspectionAdded(boolean requiresInspectionAdded) {
        this.requiresInspectionAdded = requiresInspectionAdded;
    }

    public boolean isRequiresInspectionComplete() {
        return requiresInspectionComplete;
    }

    public void setRequiresInspectionComplete(boolean requiresInspectionComplete) {
        this.requiresInspectionComplete = requiresInspectionComplete;
    }
}
