package net.telvelin.forcelink.mobile.controller;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import net.telvelin.forcelink.mobile.util.MobileStringUtils;

/**
 * The attachments of an asset (extras code and attachments, their addresses), listed by file
 * name. A tap hands the attachment's address to the app that views (or downloads) it.
 */
public class AttachmentsController extends AbstractListController {

    private static final String TAG = "AttachmentsController";

    @Override
    public void initialize(Bundle savedInstanceState) {
        blueBlockTitle.setText(getLabel("title"));
        blueBlockSubtitle.setText(getLabel("subtitle", getIntent().getStringExtra("code")));
        String[] attachments = getIntent().getStringArrayExtra("attachments");
        List<Attachment> rows = new ArrayList<>();
        if (attachments != null) {
            for (String address : attachments) {
                if (!MobileStringUtils.isBlank(address)) rows.add(new Attachment(address.trim()));
            }
        }
        setListObjects(rows);
    }

    @Override
    public void onSubmit(int index) {
        Attachment attachment = (Attachment) listObjects.get(index);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(attachment.address)));
        } catch (ActivityNotFoundException e) {
            showAlert(getLabel("cannotOpen", attachment.toString()));
        }
    }

    /** Shown by the last part of its address, without a query. */
    static class Attachment {
        final String address;

        Attachment(String address) {
            this.address = address;
        }

        @Override
        public String toString() {
            String name = address;
            if (name.indexOf('?') > 0) name = name.substring(0, name.indexOf('?'));
            return name.endsWith("/") ? address : name.substring(name.lastIndexOf('/') + 1);
        }
    }
}
