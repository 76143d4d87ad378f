/*
 * One server reply to the sync, with each field mirrored by a plain getter. Only getMessages does
 * more: it replaces a null list with an empty one and keeps it, so callers can loop over the
 * models and add to them without a null check.
 */
package net.telvelin.forcelink.service.rest.model;

import java.util.ArrayList;
import java.util.List;

import net.telvelin.forcelink.mobile.model.AbstractMobileModel;

// The sync envelope: error and auth flags, the token, a chunk of models with paging state, and the out-table row ids the server saved.
public class MobileResponseMessage {

    public boolean serverErrorFlag;
    public boolean authFailure;
    public String authFailureMessage;
    public int errorCode;
    public String authToken;
    public int totalRecords;
    /**
     * Starts empty, but a null in the reply can overwrite this default, which is why getMessages
     * checks again.
     */
    public List<AbstractMobileModel> messages = new ArrayList<>();
    public boolean clearClient;
    public int moreCount;
    public int checksum;
    public long lastRecordTimestamp;
    public List<String> rowIdsSaved = new ArrayList<>();

    public boolean isServerErrorFlag() {
        return serverErrorFlag;
    }

    public boolean isAuthFailure() {
        return authFailure;
    }

    public String getAuthFailureMessage() {
        return authFailureMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getAuthToken() {
        return authToken;
    }

    public int getTotalRecords() {
        return totalRecords;
    }

    public List<AbstractMobileModel> getMessages() {
        // The new list is stored in the field, so later calls and every caller share that same
        // list.
        if (messages == null) messages = new ArrayList<>();
        return messages;
    }

    public boolean isClearClient() {
        return clearClient;
    }

    public int getMoreCount() {
        return moreCount;
    }

    public int getChecksum() {
        return checksum;
    }

    public long getLastRecordTimestamp() {
        return lastRecordTimestamp;
    }

    public List<String> getRowIdsSaved() {
        return rowIdsSaved;
    }
}
