/*
 * Keeps the device's single user. It is read from and written to a pipe-separated record whose
 * field order is the same in both directions. A static currentUser, guarded by the class lock, is
 * resolved by getCurrentUser. It is replaced by setCurrentUser at login and by addToCache when the
 * server's copy arrives. addToCache carries credentials over from the current user, evicts every
 * other stored user, and writes those changes to the data file after the lock is released. The
 * rest covers authorisation checks, shift state and password hashing.
 */
package net.telvelin.forcelink.mobile.model;

import android.util.Log;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;
import net.telvelin.forcelink.mobile.util.RecordBuilder;
import net.telvelin.forcelink.mobile.util.StringRecordEnumeration;

/**
 * The field user of this device: login credentials (subscriber@host), the resource and its roles,
 * authorised org units, and the shift/vehicle state uploaded with update(). One user is kept: the
 * current one. The password stays on the device (not in JSON); the server gets hashPassword.
 */
public class MobileUser extends AbstractMobileModel {

    private static final long serialVersionUID = 1L;
    private static final String TAG = "MobileUser";

    private static ModelSingletonData<MobileUser> modelData = new ModelSingletonData<MobileUser>(AbstractMobileModel.User);

    /**
     * Guarded by the MobileUser.class monitor, which both the synchronized static methods and the
     * synchronized blocks in addToCache use.
     */
    private static MobileUser currentUser;

    private long id;
    private long resourceId;
    private String description;
    private String username = "";
    private String password = "";
    private String hashPassword;
    private String subscriber = "";
    private String host;
    private String serverVersion;
    /**
     * Not part of the record, so it is not kept across a restart.
     */
    private boolean killExistingSession;
    private long[] roleIds = new long[0];
    private long[] authorisedOrgUnitIds = new long[0];
    /**
     * Has no initial value and may be null; its getter reports an empty array as null too.
     */
    private long[] storeIdsCanTransferIn;
    private long vehicleId;
    private long shiftTypeId;
    private long shiftOrgUnitId;
    private long currentPlannedShiftTypeId;
    private long availableUntil;
    private long unavailableReasonId;
    private double explicitEndingMileage;
    private double depotLatitude;
    private double depotLongitude;
    private long profileImageId;

    public MobileUser() {
    }

    /**
     * Parsing must follow the order of getAsStringRecord; the inherited actionFlag and
     * updateTimeStamp come last.
     */
    public MobileUser(String record) {
        StringRecordEnumeration e = new StringRecordEnumeration(record, "|", "~");
        id = e.nextLong();
        resourceId = e.nextLong();
        description = e.nextElement();
        username = e.nextElement();
        password = e.nextElement();
        hashPassword = e.nextElement();
        subscriber = e.nextElement();
        host = e.nextElement();
        serverVersion = e.nextElement();
        roleIds = e.nextLongArray();
        authorisedOrgUnitIds = e.nextLongArray();
        storeIdsCanTransferIn = e.nextLongArray();
        vehicleId = e.nextLong();
        shiftTypeId = e.nextLong();
        shiftOrgUnitId = e.nextLong();
        currentPlannedShiftTypeId = e.nextLong();
        availableUntil = e.nextLong();
        unavailableReasonId = e.nextLong();
        explicitEndingMileage = e.nextDouble();
        depotLatitude = e.nextDouble();
        depotLongitude = e.nextDouble();
        profileImageId = e.nextLong();
        actionFlag = e.nextInteger();
        updateTimeStamp = e.nextLong();
    }

    @JsonIgnore
    public String getAsStringRecord() {
        RecordBuilder rb = new RecordBuilder("|", "~");
        rb.append(id);
        rb.append(resourceId);
        rb.append(description);
        rb.append(username);
        rb.append(password);
        rb.append(hashPassword);
        rb.append(subscriber);
        rb.append(host);
        rb.append(serverVersion);
        rb.append(roleIds);
        rb.append(authorisedOrgUnitIds);
        rb.append(storeIdsCanTransferIn);
        rb.append(vehicleId);
        rb.append(shiftTypeId);
        rb.append(shiftOrgUnitId);
        rb.append(currentPlannedShiftTypeId);
        rb.append(availableUntil);
        rb.append(unavailableReasonId);
        rb.append(explicitEndingMileage);
        rb.append(depotLatitude);
        rb.append(depotLongitude);
        rb.append(profileImageId);
        rb.append(actionFlag);
        rb.append(updateTimeStamp);
        return rb.toString();
    }

    @Override
    public AbstractMobileModel constructFromString(String record) throws Exception {
        return new MobileUser(record);
    }

    @Override
    @JsonIgnore
    public ModelSingletonData<MobileUser> getModelData() {
        return modelData;
    }

    @Override
    public String getPk() {
        return "" + id;
    }

    @Override
    public void reset() {
    }

    /**
     * The user logging in or logged in; else the stored user (the latest updated); else a blank
     * user, not stored. Never null, so ids can be made and the login form filled before a login.
     */
    public static synchronized MobileUser getCurrentUser() {
        MobileUser cur = currentUser;
        // The held user is kept when it is stored, when it carries a username (a login in
        // progress), or when nothing is stored to fall back on.
        if (cur != null && (cur.isCachedUser() || !MobileStringUtils.isBlank(cur.username) || modelData.cache.isEmpty())) {
            return cur;
        }
        MobileUser latest = null;
        for (MobileUser u : modelData.cache.values()) {
            // The strict comparison keeps the first of users with equal timestamps, in iteration
            // order.
            if (latest == null || u.getUpdateTimeStamp() > latest.getUpdateTimeStamp()) {
                latest = u;
            }
        }
        // The newest stored user is preferred; otherwise the held user stays; otherwise a new
        // blank user is made, which is not added to the cache.
        currentUser = latest != null ? latest : (cur != null ? cur : new MobileUser());
        return currentUser;
    }

    // Makes the user that is logging in current; the server's copy of it then takes its place.
    public static synchronized void setCurrentUser(MobileUser user) {
        currentUser = user;
    }

    /**
     * A user coming from the server (or the store) becomes the current user. From the current
     * user of the same name it keeps the credentials the server does not send (and is stored
     * again when it took any). Other stored users are dropped: the store holds only one user.
     */
    @Override
    public void addToCache() {
        // For a deletion, the user is passed to super.addToCache, and the current user is cleared
        // if it is this instance so the next getCurrentUser falls back to another.
        if (getActionFlag() == ACTION_DELETE) {
            super.addToCache();
            synchronized (MobileUser.class) {
                if (currentUser == this) currentUser = null;
            }
            return;
        }
        boolean credentialsTaken = false;
        List<MobileUser> dropped = new ArrayList<MobileUser>();
        synchronized (MobileUser.class) {
            MobileUser cur = currentUser;
            // The credentials are only merged from a different instance that is the same user by
            // isSameUser.
            if (cur != null && cur != this && isSameUser(cur)) {
                credentialsTaken = takeCredentials(cur);
            }
            // This user is added before the loop, so the loop finds it and skips it by identity.
            super.addToCache();
            currentUser = this;
            // The loop iterates over a copy because it removes entries from the cache it is
            // reading.
            for (MobileUser other : new ArrayList<MobileUser>(modelData.cache.values())) {
                if (other != this) {
                    modelData.cache.remove(other.getPk());
                    // The removed users are flagged for deletion so that the rows written below
                    // record them as deleted.
                    other.setActionFlag(ACTION_DELETE);
                    dropped.add(other);
                }
            }
        }
        // File writes happen after the lock is released, so getCurrentUser does not wait on them.
        // A failure is only logged, and the cache changes made above remain.
        try {
            for (MobileUser other : dropped) {
                ApplicationManager.getInstance().getPersistenceManager().addRowToDataFile(other);
            }
            if (credentialsTaken) {
                ApplicationManager.getInstance().getPersistenceManager().addRowToDataFile(this);
            }
        } catch (Exception e) {
            Log.e(TAG, "addToCache: store", e);
        }
    }

    private boolean isSameUser(MobileUser u) {
        // A blank username on either side counts as the same user; otherwise the names are
        // compared without regard to case.
        return MobileStringUtils.isBlank(u.username) || MobileStringUtils.isBlank(username) || u.username.equalsIgnoreCase(username);
    }

    private boolean takeCredentials(MobileUser from) {
        boolean taken = false;
        // Username, subscriber and host are filled only when blank here. Password and hash are
        // overwritten whenever the source has a different non-blank value. The method returns true
        // when any field changed.
        if (MobileStringUtils.isBlank(username) && !MobileStringUtils.isBlank(from.username)) {
            username = from.username;
            taken = true;
        }
        if (!MobileStringUtils.isBlank(from.password) && !from.password.equals(password)) {
            password = from.password;
            taken = true;
        }
        if (!MobileStringUtils.isBlank(from.hashPassword) && !from.hashPassword.equals(hashPassword)) {
            hashPassword = from.hashPassword;
            taken = true;
        }
        if (MobileStringUtils.isBlank(subscriber) && !MobileStringUtils.isBlank(from.subscriber)) {
            subscriber = from.subscriber;
            taken = true;
        }
        if (MobileStringUtils.isBlank(host) && !MobileStringUtils.isBlank(from.host)) {
            host = from.host;
            taken = true;
        }
        return taken;
    }

    // True once the user is stored on this device (it logged in here before).
    @JsonIgnore
    public boolean isCachedUser() {
        // This is an identity check: a different instance with the same pk does not count.
        return modelData.cache.get(getPk()) == this;
    }

    // Lower-case hex MD5 of the UTF-8 password.
    public static String hash(String text) {
        try {
            // The 16-byte digest is printed as two hex digits per byte, giving 32 characters; b &
            // 0xff maps negative bytes to 0 to 255. A null text fails inside the try and comes out
            // as IllegalStateException.
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean hasRole(long roleId) {
        // A null role array grants no role.
        if (roleIds == null) return false;
        for (long r : roleIds) {
            if (r == roleId) return true;
        }
        return false;
    }

    /**
     * Org unit 0 (none) is always authorised, and so is every unit when the user has no
     * authorisations. Otherwise the unit, or one of its parents, must be one of the user's.
     */
    public boolean isAuthorisedOrgUnit(long orgUnitId) {
        if (orgUnitId == 0 || authorisedOrgUnitIds == null || authorisedOrgUnitIds.length == 0) return true;
        long unitId = orgUnitId;
        // Walks up the parents, checking each unit against the list. The walk stops at unit 0, at
        // a unit not in the cache, or after 20 levels, so it always ends. For example, unit 30
        // with parent 20, whose parent is 10, and authorised [10]: 30 fails, 20 fails, 10 passes.
        for (int depth = 0; unitId > 0 && depth < 20; depth++) {
            if (hasAuthorisedOrgUnitId(unitId)) return true;
            MobileOrgStructure unit = MobileOrgStructure.get(unitId);
            unitId = unit == null ? 0 : unit.getParentId();
        }
        return false;
    }

    /**
     * Matches only the exact id, without the parent walk.
     */
    boolean hasAuthorisedOrgUnitId(long orgUnitId) {
        if (authorisedOrgUnitIds == null) return false;
        for (long id : authorisedOrgUnitIds) {
            if (id == orgUnitId) return true;
        }
        return false;
    }

    // On shift until availableUntil.
    @JsonIgnore
    public boolean isAvailable() {
        // An availableUntil of 0, as set by setNotAvailable, always gives false.
        return availableUntil > System.currentTimeMillis();
    }

    // The shift type while on shift, else 0.
    @JsonIgnore
    public long getCurrentShiftTypeId() {
        return isAvailable() ? shiftTypeId : 0;
    }

    // Ends the shift now; the next shift asks for its org unit again.
    public void setNotAvailable() {
        availableUntil = 0;
        shiftOrgUnitId = 0;
    }

    public void setUnavailableReason(MobileReferenceList reason) {
        // A null reason stores 0.
        unavailableReasonId = reason == null ? 0 : reason.getId();
    }

    @JsonIgnore
    public String getSubscriberAndHost() {
        // A blank subscriber gives "" without consulting the host; otherwise the result joins
        // subscriber, "@" and getHost().
        if (MobileStringUtils.isBlank(subscriber)) return "";
        return subscriber + "@" + getHost();
    }

    // The host typed at login, or the default host before any login.
    public String getHost() {
        if (MobileStringUtils.isBlank(host)) {
            // The default is built from the DEFAULT_HOST app property when no host is set.
            return ApplicationManager.getAppProperty("DEFAULT_HOST") + ".arbitrator.example";
        }
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getResourceId() {
        return resourceId;
    }

    public void setResourceId(long resourceId) {
        this.resourceId = resourceId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUsername() {
        // These getters never return null, so callers can test the username with isEmpty.
        return username == null ? "" : username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    // Kept on the device only.
    @JsonIgnore
    public String getPassword() {
        return password == null ? "" : password;
    }

    public void setPassword(String password) {
        this.password = password;
        // A blank password keeps the old hash, so clearing the password does not erase it;
        // otherwise the hash is recomputed from the new password.
        this.hashPassword = MobileStringUtils.isBlank(password) ? hashPassword : hash(password);
    }

    public String getHashPassword() {
        // The hash is derived on demand when only the password is held, e.g. after loading a
        // record whose hash was empty.
        if (MobileStringUtils.isBlank(hashPassword) && !MobileStringUtils.isBlank(password)) {
            hashPassword = hash(password);
        }
        return hashPassword;
    }

    public void setHashPassword(String hashPassword) {
        this.hashPassword = hashPassword;
    }

    public String getSubscriber() {
        return subscriber == null ? "" : subscriber;
    }

    public void setSubscriber(String subscriber) {
        this.subscriber = subscriber;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    // Sent with the login request: end the user's session on another device.
    public boolean isKillExistingSession() {
        return killExistingSession;
    }

    public void setKillExistingSession(boolean killExistingSession) {
        this.killExistingSession = killExistingSession;
    }

    public long[] getRoleIds() {
        return roleIds;
    }

    public void setRoleIds(long[] roleIds) {
        this.roleIds = roleIds;
    }

    public long[] getAuthorisedOrgUnitIds() {
        return authorisedOrgUnitIds;
    }

    public void setAuthorisedOrgUnitIds(long[] authorisedOrgUnitIds) {
        this.authorisedOrgUnitIds = authorisedOrgUnitIds;
    }

    // Stores (asset ids) this user may move stock into; null when not restricted.
    public long[] getStoreIdsCanTransferIn() {
        // Callers need only test for null to know there is no restriction.
        return storeIdsCanTransferIn == null || storeIdsCanTransferIn.length == 0 ? null : storeIdsCanTransferIn;
    }

    public void setStoreIdsCanTransferIn(long[] storeIdsCanTransferIn) {
        this.storeIdsCanTransferIn = storeIdsCanTransferIn;
    }

    public long getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(long vehicleId) {
        this.vehicleId = vehicleId;
    }

    public long getShiftTypeId() {
        return shiftTypeId;
    }

    public void setShiftTypeId(long shiftTypeId) {
        this.shiftTypeId = shiftTypeId;
    }

    public long getShiftOrgUnitId() {
        return shiftOrgUnitId;
    }

    public void setShiftOrgUnitId(long shiftOrgUnitId) {
        this.shiftOrgUnitId = shiftOrgUnitId;
    }

    // The shift type planned for now (server side), 0 when none.
    public long getCurrentPlannedShiftTypeId() {
        return currentPlannedShiftTypeId;
    }

    public void setCurrentPlannedShiftTypeId(long currentPlannedShiftTypeId) {
        this.currentPlannedShiftTypeId = currentPlannedShiftTypeId;
    }

    public long getAvailableUntil() {
        return availableUntil;
    }

    public void setAvailableUntil(long availableUntil) {
        this.availableUntil = availableUntil;
    }

    public long getUnavailableReasonId() {
        return unavailableReasonId;
    }

    public void setUnavailableReasonId(long unavailableReasonId) {
        this.unavailableReasonId = unavailableReasonId;
    }

    public double getExplicitEndingMileage() {
        return explicitEndingMileage;
    }

    public void setExplicitEndingMileage(double explicitEndingMileage) {
        this.explicitEndingMileage = explicitEndingMileage;
    }

    public double getDepotLatitude() {
        return depotLatitude;
    }

    public void setDepotLatitude(double depotLatitude) {
        this.depotLatitude = depotLatitude;
    }

    public double getDepotLongitude() {
        return depotLongitude;
    }

    public void setDepotLongitude(double depotLongitude) {
        this.depotLongitude = depotLongitude;
    }

    public long getProfileImageId() {
        return profileImageId;
    }

    public void setProfileImageId(long profileImageId) {
        this.profileImageId = profileImageId;
    }
}
