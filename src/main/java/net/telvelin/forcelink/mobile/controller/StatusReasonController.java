/*
 * Asks for a reason for a status change, or for finishing the current work doc late, through a
 * single text field. On submit it returns the trimmed reason together with the status id it was
 * given.
 */
package net.telvelin.forcelink.mobile.controller;

import android.content.Intent;
import android.os.Bundle;

import net.telvelin.forcelink.mobile.model.MobileStatus;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;
import net.telvelin.forcelink.mobile.util.TextField;

/**
 * Asks the reason for a status change (extra statusId) or, with isLateFinishReason, for finishing
 * the current work doc late. Returns RESULT_OK with statusReason and NEW_STATUS_ID.
 */
public class StatusReasonController extends AbstractFormController {

    private static final String TAG = "StatusReasonController";

    private long statusId;
    private TextField reason;

    @Override
    public void initialize(Bundle bundle) {
        // Defaults to 0 when no statusId extra is passed; the value is echoed back unchanged on
        // submit.
        statusId = getIntent().getLongExtra("statusId", 0);
        boolean lateFinish = getIntent().getBooleanExtra("isLateFinishReason", false);
        MobileStatus status = MobileStatus.get(statusId);
        MobileWorkDoc doc = MobileWorkDoc.get(applicationManager.currentDocType, applicationManager.currentWorkDocId);
        // The status description fills the title label's parameter, or an empty string when the
        // status is not found locally.
        blueBlockTitle.setText(getLabel(lateFinish ? "lateFinishTitle" : "title", status == null ? "" : status.getDescription()));
        blueBlockSubtitle.setText(doc == null ? "" : doc.getCode());
        // The reason field is capped at 1000 characters.
        reason = new TextField(this, getLabel(lateFinish ? "lateFinishReason" : "reason"), "", 1000, 0);
        append(reason);
        addSubmitButton(false);
    }

    @Override
    public void onSubmit() {
        // The text is trimmed before the blank check, so input made only of spaces is rejected.
        String text = reason.getString().trim();
        if (MobileStringUtils.isBlank(text)) {
            showAlert(getLabel("reasonBlank"));
            return;
        }
        Intent data = new Intent();
        data.putExtra("statusReason", text);
        // The id is passed back so the caller knows which status change the reason belongs to.
        data.putExtra("NEW_STATUS_ID", statusId);
        setResult(RESULT_OK, data);
        finish();
    }
}
