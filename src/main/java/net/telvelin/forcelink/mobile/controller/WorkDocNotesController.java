/*
 * Shows the saved notes of one work doc or asset beneath a form for adding a new note, and reports
 * the outcome to the screen that started it. initialize reads the intent extras into id, docType
 * and statusId. It then builds the header, the note-type choice, the text field and the submit
 * button, and lists the existing notes. onSubmit later uses those same three fields to store the
 * note and build the result, so it depends on initialize having run first.
 */
package net.telvelin.forcelink.mobile.controller;

import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import net.telvelin.forcelink.mobile.model.MobileAsset;
import net.telvelin.forcelink.mobile.model.MobileReferenceList;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.model.MobileWorkDocNote;
import net.telvelin.forcelink.mobile.util.ChoiceGroup;
import net.telvelin.forcelink.mobile.util.DateUtils;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;
import net.telvelin.forcelink.mobile.util.StringItem;
import net.telvelin.forcelink.mobile.util.TextField;

/**
 * The notes of a work doc (extras id, docTypeId; the doc type defaults to the current one) or of
 * an asset (docTypeId 3), and a field to add one. Adding a note returns RESULT_OK with
 * newNoteAdded and, when started for a status change (extra statusId), NEW_STATUS_ID.
 */
public class WorkDocNotesController extends AbstractFormController {

    private static final String TAG = "WorkDocNotesController";
    public static final int DOCTYPE_ASSET = 3;

    private long id;
    private int docType;
    private long statusId;
    private ChoiceGroup<MobileReferenceList> noteType;
    private TextField noteText;

    @Override
    public void initialize(Bundle bundle) {
        // Without the extras, the screen falls back to the application's current work doc and doc
        // type. The asset branch below therefore needs docTypeId 3 passed explicitly.
        id = getIntent().getLongExtra("id", applicationManager.currentWorkDocId);
        docType = getIntent().getIntExtra("docTypeId", applicationManager.currentDocType);
        statusId = getIntent().getLongExtra("statusId", 0);
        blueBlockTitle.setText(getLabel("title"));
        // The subtitle is left blank when the record is missing from the local store, rather than
        // failing.
        if (docType == DOCTYPE_ASSET) {
            MobileAsset asset = MobileAsset.get(id);
            blueBlockSubtitle.setText(asset == null ? "" : asset.getCode());
        } else {
            MobileWorkDoc doc = MobileWorkDoc.get(docType, id);
            blueBlockSubtitle.setText(doc == null ? "" : MobileWorkDoc.getLongTitle(docType) + " " + doc.getCode());
        }
        // A positive statusId marks a status change that needs a note. The notice is appended
        // above the fields, and the same statusId is passed back on submit.
        if (statusId > 0) append(getLabel("noteRequired"));

        // the field user's note types: feedback from the field
        List<MobileReferenceList> types = MobileReferenceList.getResourceNoteTypes();
        noteType = new ChoiceGroup<>(this, getLabel("noteType"));
        noteType.appendAll(types);
        // The choice is filled even when it is not shown. onSubmit reads its selection whether or
        // not it was appended.
        if (types.size() > 1) append(noteType);
        noteText = new TextField(this, getLabel("note"), "", 1000, 0);
        append(noteText);
        addSubmitButton(false);

        // Each existing note becomes a read-only item labelled "type - creator, date". For
        // example, a note with type "Fault" and no creator gets the label "Fault - " followed by
        // the formatted date.
        for (MobileWorkDocNote note : MobileWorkDocNote.getNotes(id, docType)) {
            MobileReferenceList type = note.getNoteType();
            String label = (type == null ? "" : type.getDescription() + " - ")
                    + (note.getCreatedBy() == null ? "" : note.getCreatedBy() + ", ") + DateUtils.formatDateTime(note.getCreatedDate());
            append(new StringItem(this, label, note.getText()));
        }
    }

    @Override
    public void onSubmit() {
        // Trimming first means a note of only spaces counts as blank, so the screen stays open
        // with an alert.
        String text = noteText.getString().trim();
        if (MobileStringUtils.isBlank(text)) {
            showAlert(getLabel("noteBlank"));
            return;
        }
        // The note is stored before the result is set, so the caller sees it once this screen
        // finishes.
        MobileWorkDocNote.addWorkDocNote(docType, id, text, noteType.getSelectedItem());
        Intent data = new Intent();
        // The flag is put as the string "true", not a boolean, so the receiver must read it as a
        // string.
        data.putExtra("newNoteAdded", "true");
        // When the screen was not opened for a status change, this is 0.
        data.putExtra("NEW_STATUS_ID", statusId);
        setResult(RESULT_OK, data);
        finish();
    }
}
