/*
 * Holds messages exchanged with the field user, read from a nine-field string record and cached by
 * id. The chat constructor gives a new message the next id, the current user as sender and the
 * current time. The static queries scan the cache either for unacknowledged messages or for the
 * chat of one work doc. Both then order their results by sentTime through the shared sort helper.
 */
package net.telvelin.forcelink.mobile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.telvelin.forcelink.mobile.util.RecordBuilder;
import net.telvelin.forcelink.mobile.util.StringRecordEnumeration;

/**
 * A message to or from the field user: a broadcast (workDocId 0), shown as an alert until it is
 * acknowledged, or a chat message about a work doc (docType, workDocId).
 */
public class MobileMessage extends AbstractMobileModel {

    private static final long serialVersionUID = 1L;

    private static ModelSingletonData<MobileMessage> modelData = new ModelSingletonData<MobileMessage>(AbstractMobileModel.Message);

    private long id;
    private String sender;
    private String message;
    private int docType;
    private long workDocId;
    /**
     * The only sort key; the chat constructor sets it from System.currentTimeMillis().
     */
    private long sentTime;
    /**
     * Messages with this flag false are the ones getAllUnacknowledgedMessages returns.
     */
    private boolean acknowledged;

    public MobileMessage() {
    }

    // A chat message written by the current user about a work doc.
    public MobileMessage(int docType, long workDocId, String message) {
        this.id = getNextId();
        // MobileUser.getCurrentUser() must return a user here, or the call to getUsername throws a
        // NullPointerException.
        this.sender = MobileUser.getCurrentUser().getUsername();
        this.docType = docType;
        this.workDocId = workDocId;
        this.message = message;
        this.sentTime = System.currentTimeMillis();
        // A message is acknowledged as soon as it is created, so the user's own message does not
        // appear among the unacknowledged ones unless the flag is cleared later.
        this.acknowledged = true;
    }

    public MobileMessage(String record) {
        // Nine fields in the order getAsStringRecord writes them; the last two are the inherited
        // actionFlag and updateTimeStamp.
        StringRecordEnumeration e = new StringRecordEnumeration(record, "|", "~");
        id = e.nextLong();
        sender = e.nextElement();
        message = e.nextElement();
        docType = e.nextInteger();
        workDocId = e.nextLong();
        sentTime = e.nextLong();
        acknowledged = e.nextBoolean();
        actionFlag = e.nextInteger();
        updateTimeStamp = e.nextLong();
    }

    @JsonIgnore
    public String getAsStringRecord() {
        RecordBuilder rb = new RecordBuilder("|", "~");
        rb.append(id);
        rb.append(sender);
        rb.append(message);
        rb.append(docType);
        rb.append(workDocId);
        rb.append(sentTime);
        rb.append(acknowledged);
        rb.append(actionFlag);
        rb.append(updateTimeStamp);
        return rb.toString();
    }

    @Override
    public AbstractMobileModel constructFromString(String record) throws Exception {
        return new MobileMessage(record);
    }

    @Override
    @JsonIgnore
    public ModelSingletonData<MobileMessage> getModelData() {
        return modelData;
    }

    @Override
    public String getPk() {
        return "" + id;
    }

    @Override
    public void reset() {
    }

    public static MobileMessage get(long id) {
        return modelData.cache.get("" + id);
    }

    // Messages not yet acknowledged, oldest first.
    public static List<MobileMessage> getAllUnacknowledgedMessages() {
        List<MobileMessage> l = new ArrayList<MobileMessage>();
        for (MobileMessage m : modelData.cache.values()) {
            if (!m.isAcknowledged()) l.add(m);
        }
        sort(l);
        return l;
    }

    // The chat of a work doc, oldest first.
    public static List<MobileMessage> getMessagesForWorkDoc(int docType, long workDocId) {
        List<MobileMessage> l = new ArrayList<MobileMessage>();
        for (MobileMessage m : modelData.cache.values()) {
            // Both docType and workDocId must match, so one id under two doc types yields two
            // separate chats.
            if (m.getWorkDocId() == workDocId && m.getDocType() == docType) l.add(m);
        }
        sort(l);
        return l;
    }

    public static int countMessagesForWorkDoc(int docType, long workDocId) {
        // Counts by building and sorting the same list that getMessagesForWorkDoc returns.
        return getMessagesForWorkDoc(docType, workDocId).size();
    }

    private static void sort(List<MobileMessage> l) {
        // Long.compare orders the times without the overflow risk of subtracting them, and
        // Collections.sort is stable, so messages with equal sentTime keep their scan order.
        Collections.sort(l, (a, b) -> Long.compare(a.sentTime, b.sentTime));
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getDocType() {
        return docType;
    }

    public void setDocType(int docType) {
        this.docType = docType;
    }

    public long getWorkDocId() {
        return workDocId;
    }

    public void setWorkDocId(long workDocId) {
        this.workDocId = workDocId;
    }

    public long getSentTime() {
        return sentTime;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }
}
