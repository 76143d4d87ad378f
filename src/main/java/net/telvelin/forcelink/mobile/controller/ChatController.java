package net.telvelin.forcelink.mobile.controller;

import android.os.Bundle;

import net.telvelin.forcelink.mobile.model.MobileMessage;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.util.DateUtils;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;
import net.telvelin.forcelink.mobile.util.StringItem;
import net.telvelin.forcelink.mobile.util.TextField;

/**
 * The chat about a work doc (extra id, doc type applicationManager.currentDocType): its messages,
 * oldest first, and a field to send one. A sent message is stored and goes to the server with the
 * next synchronisation.
 */
public class ChatController extends AbstractFormController {

    private static final String TAG = "ChatController";

    private long id;
    private int docType;
    private TextField message;

    @Override
    public void initialize(Bundle bundle) {
        id = getIntent().getLongExtra("id", applicationManager.currentWorkDocId);
        docType = applicationManager.currentDocType;
        MobileWorkDoc doc = MobileWorkDoc.get(docType, id);
        blueBlockTitle.setText(getLabel("title"));
        blueBlockSubtitle.setText(MobileWorkDoc.getLongTitle(docType) + " " + (doc == null ? "" + id : doc.getCode()));
        for (MobileMessage m : MobileMessage.getMessagesForWorkDoc(docType, id)) {
            append(new StringItem(this, m.getSender() + ", " + DateUtils.formatDateTime(m.getSentTime()), m.getMessage()));
        }
        message = new TextField(this, getLabel("message"), "", 1000, 0);
        append(message);
        addSubmitButton(false);
        submitButton.setText(getLabel("send"));
    }

    @Override
    public void onSubmit() {
        String text = message.getString().trim();
        if (MobileStringUtils.isBlank(text)) return;
        new MobileMessage(docType, id, text).insert();
        refresh();
    }
}
