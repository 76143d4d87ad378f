/*
 * Holds one note attached to a doc, identified by workDocId and docType, and keeps every note in
 * the class-wide cache held by modelData. A note is saved as a record whose fields RecordBuilder
 * joins with "|" and "~", and StringRecordEnumeration reads them back in the same order.
 * addWorkDocNote fills in a new note with the current user and time and calls insert. getNotes
 * scans the cache for one doc's active notes. Its second overload then keeps only the notes whose
 * type is found and has the given setting.
 */
package net.telvelin.forcelink.mobile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import net.telvelin.forcelink.mobile.util.RecordBuilder;
import net.telvelin.forcelink.mobile.util.StringRecordEnumeration;

// A note on a work doc (doc types 0-2) or on an asset (doc type 3), typed by reference-list field 163.
public class MobileWorkDocNote extends AbstractMobileModel {

    private static final long serialVersionUID = -3306287735619470517L;

    /**
     * Shared by every note. Its cache maps the pk, which is the id as a decimal string, to the
     * note, and both get and getNotes read from it.
     */
    private static ModelSingletonData<MobileWorkDocNote> modelData = new ModelSingletonData<MobileWorkDocNote>(AbstractMobileModel.WorkDocNote);

    private long id;
    private long workDocId;
    private int docType;
    private long noteTypeId;
    private String text;
    private String createdBy;
    /**
     * Set when the note is built, so a new note carries its creation time; the record constructor
     * overwrites it with the stored value.
     */
    private long createdDate = System.currentTimeMillis();

    public MobileWorkDocNote() {
        super();
        id = getNextId();
    }

    /**
     * Reads the fields in exactly the order getAsStringRecord writes them. Adding or moving a
     * field means changing both, or stored records load into the wrong fields.
     */
    public MobileWorkDocNote(String record) {
        StringRecordEnumeration e = new StringRecordEnumeration(record, "|", "~");
        id = e.nextLong();
        workDocId = e.nextLong();
        docType = e.nextInteger();
        noteTypeId = e.nextLong();
        text = e.nextElement();
        createdBy = e.nextElement();
        createdDate = e.nextLong();
    }

    @JsonIgnore
    public String getAsStringRecord() {
        return new RecordBuilder("|", "~").append(id).append(workDocId).append(docType).append(noteTypeId)
                .append(text).append(createdBy).append(createdDate).toString();
    }

    @Override
    public AbstractMobileModel constructFromString(String record) throws Exception {
        return new MobileWorkDocNote(record);
    }

    @Override
    @JsonIgnore
    public ModelSingletonData<MobileWorkDocNote> getModelData() {
        return modelData;
    }

    @Override
    public String getPk() {
        // The id in decimal, e.g. id 42 gives "42", which is the same key get(long) builds.
        return "" + id;
    }

    @Override
    public void reset() {
    }

    public static MobileWorkDocNote get(long id) {
        // Looks only in the cache, so a note that was never loaded into it gives null.
        return modelData.cache.get("" + id);
    }

    // The notes of one doc, newest first.
    public static List<MobileWorkDocNote> getNotes(long workDocId, int docType) {
        List<MobileWorkDocNote> list = new ArrayList<MobileWorkDocNote>();
        Enumeration<MobileWorkDocNote> e = modelData.cache.elements();
        while (e.hasMoreElements()) {
            MobileWorkDocNote n = e.nextElement();
            // Notes whose isActive is false are left out.
            if (n.workDocId == workDocId && n.docType == docType && n.isActive()) list.add(n);
        }
        // Compares b to a, so larger createdDate values (the newer notes) come first. Notes with
        // equal dates keep the cache's enumeration order, which Hashtable does not fix.
        Collections.sort(list, (a, b) -> Long.compare(b.createdDate, a.createdDate));
        return list;
    }

    // The notes of one doc whose note type has the given setting set to "true".
    public static List<MobileWorkDocNote> getNotes(long workDocId, int docType, MobileReferenceListSetting.Setting noteTypeSetting) {
        List<MobileWorkDocNote> list = new ArrayList<MobileWorkDocNote>();
        for (MobileWorkDocNote n : getNotes(workDocId, docType)) {
            MobileReferenceList type = n.getNoteType();
            // An untyped note (noteTypeId 0), or one whose type is not found, has a null type and
            // is skipped, so this overload never returns untyped notes.
            if (type != null && type.getSettingBooleanValue(noteTypeSetting)) list.add(n);
        }
        return list;
    }

    // Creates the note, stores it and queues it for upload. noteType may be null (untyped note).
    public static MobileWorkDocNote addWorkDocNote(int docType, long workDocId, String text, MobileReferenceList noteType) {
        MobileWorkDocNote note = new MobileWorkDocNote();
        note.docType = docType;
        note.workDocId = workDocId;
        note.text = text;
        // 0 stands for "no type"; getNoteType maps it back to null.
        note.noteTypeId = noteType == null ? 0 : noteType.getId();
        note.createdBy = MobileUser.getCurrentUser().getUsername();
        note.insert();
        return note;
    }

    @JsonIgnore
    public MobileReferenceList getNoteType() {
        // Type 0 returns null without a lookup.
        return noteTypeId == 0 ? null : MobileReferenceList.get(noteTypeId);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getWorkDocId() {
        return workDocId;
    }

    public void setWorkDocId(long workDocId) {
        this.workDocId = workDocId;
    }

    public int getDocType() {
        return docType;
    }

    public void setDocType(int docType) {
        this.docType = docType;
    }

    public long getNoteTypeId() {
        return noteTypeId;
    }

    public void setNoteTypeId(long noteTypeId) {
        this.noteTypeId = noteTypeId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    @Override
    public String toString() {
        return text;
    }
}
