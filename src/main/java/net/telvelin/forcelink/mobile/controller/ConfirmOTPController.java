/*
 * Builds the form from the current work doc: the PIN field appears only when the doc requires a
 * PIN, and the comment field only when its label is not blank. onSubmit returns a result only when
 * the trimmed entry matches the doc's PIN, and it returns at once when there is no PIN field.
 */
package net.telvelin.forcelink.mobile.controller;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;

import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;
import net.telvelin.forcelink.mobile.util.TextField;

/**
 * Before a status change (extra statusId): checks the one-time PIN the customer gives against the
 * current work doc's and takes an optional completion comment. Returns RESULT_OK with otpGiven,
 * completionComment and NEW_STATUS_ID.
 */
public class ConfirmOTPController extends AbstractFormController {

    private static final String TAG = "ConfirmOTPController";

    private long statusId;
    private MobileWorkDoc doc;
    private TextField otp;
    private TextField comment;

    @Override
    public void initialize(Bundle bundle) {
        // Defaults to 0 when the extra is absent; the value is passed back unchanged as
        // NEW_STATUS_ID.
        statusId = getIntent().getLongExtra("statusId", 0);
        doc = MobileWorkDoc.get(applicationManager.currentDocType, applicationManager.currentWorkDocId);
        blueBlockTitle.setText(getLabel("title"));
        blueBlockSubtitle.setText(doc == null ? "" : doc.getCode());
        if (doc != null && doc.requiresOtp()) {
            otp = new TextField(this, getLabel("otp"), "", 20, InputType.TYPE_CLASS_NUMBER);
            append(otp);
        }
        // Built even when it is not shown, and prefilled from the doc, because onSubmit reads it
        // in every case.
        comment = new TextField(this, getLabel("completionComment"), doc == null ? "" : doc.getCompletionComment(), 1000, 0);
        if (!isLabelBlank("completionComment")) append(comment);
        addSubmitButton(false);
    }

    @Override
    public void onSubmit() {
        // otp is set only when doc exists and requires a PIN, so doc is non-null here; both sides
        // are trimmed, so an entry of " 1234 " matches "1234".
        if (otp != null && !otp.getString().trim().equals(doc.getOtp().trim())) {
            showAlert(getLabel("invalidOtp"), getLabel("title"));
            return;
        }
        Intent data = new Intent();
        data.putExtra("otpGiven", true);
        // The comment extra is added only when it is not blank, so the caller gets no
        // completionComment for an empty entry.
        if (!MobileStringUtils.isBlank(comment.getString())) data.putExtra("completionComment", comment.getString().trim());
        data.putExtra("NEW_STATUS_ID", statusId);
        setResult(RESULT_OK, data);
        finish();
    }
}
