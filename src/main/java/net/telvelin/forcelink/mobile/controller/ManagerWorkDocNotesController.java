/*
 * Lists a manager work doc's notes and lets the user add one through an options command. The
 * command opens a dialog with a note type (hidden when there are no types) and the note text.
 * Submitting non-blank text starts AddNote, which sends the note to the server and receives the
 * updated doc. On success the field is replaced, the list is rebuilt from the new notes, and the
 * doc is set as the activity result. Tapping a note shows its full text in an alert.
 */
package net.telvelin.forcelink.mobile.controller;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import net.telvelin.forcelink.mobile.model.MobileReferenceList;
import net.telvelin.forcelink.mobile.util.ChoiceGroup;
import net.telvelin.forcelink.mobile.util.Command;
import net.telvelin.forcelink.mobile.util.CommandListener;
import net.telvelin.forcelink.mobile.util.Container;
import net.telvelin.forcelink.mobile.util.Labels;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;
import net.telvelin.forcelink.mobile.util.TextField;
import net.telvelin.forcelink.service.rest.model.MobileManagerWorkDoc;

/**
 * The notes of the manager work doc passed as "workDoc". A note added through the options menu
 * goes to the server, which answers with the updated doc; that doc is listed and returned as the
 * result's "workDoc".
 */
public class ManagerWorkDocNotesController extends AbstractListController implements CommandListener {

    private static final String TAG = "ManagerWorkDocNotesCont";

    /**
     * Starts as the intent's copy; AddNote replaces it with the doc the server returns.
     */
    private MobileManagerWorkDoc workDoc;
    /**
     * Created only once, so running initialize again does not add a second command.
     */
    private Command addNote;

    @Override
    public void initialize(Bundle savedInstanceState) {
        if (workDoc == null) {
            workDoc = (MobileManagerWorkDoc) getIntent().getSerializableExtra("workDoc");
        }
        blueBlockTitle.setText(getLabel("title"));
        blueBlockSubtitle.setText(getLabel("subtitle", workDoc.getCode()));
        if (addNote == null) {
            addNote = new Command(getLabel("addNote"), "item", 1);
            addCommand(addNote);
        }
        // The list shows the doc's notes as they are, in the server's order.
        setListObjects(workDoc.getNotes());
    }

    /**
     * The note's text is HTML-encoded before display, and a null entry shows as "null".
     */
    @Override
    public void onSubmit(int index) {
        // a note is shown in full
        showAlert(TextUtils.htmlEncode(String.valueOf(listObjects.get(index))), workDoc.getCode());
    }

    @Override
    public void commandAction(Command c) {
        // Only the add-note command opens the form; any other command, or null, is ignored.
        if (c != null && c.equals(addNote)) {
            showAddNoteForm();
        }
    }

    private void showAddNoteForm() {
        final List<MobileReferenceList> noteTypes = MobileReferenceList.getManagerNoteTypes();
        Container form = new Container(this);
        final ChoiceGroup<MobileReferenceList> noteType = new ChoiceGroup<>(this, getLabel("noteType"));
        noteType.appendAll(noteTypes);
        // The type chooser is hidden when there are no note types; the note is then sent with type
        // 0.
        noteType.setVisibility(noteTypes.isEmpty() ? android.view.View.GONE : android.view.View.VISIBLE);
        final TextField text = new TextField(this, getLabel("noteText"), "", 1000, InputType.TYPE_CLASS_TEXT);
        form.append(noteType);
        form.append(text);
        new AlertDialog.Builder(this).setTitle(getLabel("addNote")).setView(form)
                .setPositiveButton(Labels.get("SUBMIT"), (dialog, which) -> {
                    // The dialog has already closed by this point, so blank text only shows an
                    // alert and the user must reopen the form.
                    if (MobileStringUtils.isBlank(text.getString())) {
                        showAlert(getLabel("noteTextRequired"));
                        return;
                    }
                    MobileReferenceList type = noteType.getSelectedItem();
                    // Sends type 0 when no type is selected, along with the text trimmed of
                    // surrounding spaces.
                    new AddNote(type == null ? 0 : type.getId(), text.getString().trim()).execute();
                })
                .setNegativeButton(Labels.get("Cancel"), (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * An inner class, so it reads and replaces the controller's workDoc and calls its loading and
     * ready methods directly.
     */
    class AddNote extends AsyncTask<Void, Void, MobileManagerWorkDoc> {
        private final long noteTypeId;
        private final String text;

        AddNote(long noteTypeId, String text) {
            this.noteTypeId = noteTypeId;
            this.text = text;
        }

        @Override
        protected void onPreExecute() {
            loading();
        }

        @Override
        protected MobileManagerWorkDoc doInBackground(Void... params) {
            try {
                // Uses the doc's current type and id, which for a later note is the copy from the
                // previous response.
                return applicationManager.getMobileService().managerAddNote(workDoc.getDocTypeId(), workDoc.getId(), noteTypeId, text);
            } catch (Exception e) {
                Log.d(TAG, "managerAddNote failed", e);
            }
            // A null return means the call failed, and it is reported in onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(MobileManagerWorkDoc result) {
            ready();
            if (result == null) {
                showAlert("Unable to add the note");
                return;
            }
            // The server's doc already includes the new note, so the list is rebuilt from it
            // instead of adding the note locally.
            workDoc = result;
            clearAll();
            setListObjects(workDoc.getNotes());
            // Sets the updated doc as the result after each successful add, so the caller gets the
            // latest copy.
            setResult(RESULT_OK, new Intent().putExtra("workDoc", workDoc));
        }
    }
}
