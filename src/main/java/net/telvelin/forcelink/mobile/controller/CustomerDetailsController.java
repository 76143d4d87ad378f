/*
 * Fills a details list from applicationManager.currentCustomer in a fixed order. Labelled fields
 * come first through row, then the address joined from its numbered fields, then the server's
 * free-form lines for the customer. The work doc's customer lines follow only when that doc
 * belongs to this customer. A row is dropped when its label or its value is blank, so the labels
 * decide which fields appear.
 */
package net.telvelin.forcelink.mobile.controller;

import android.os.Bundle;
import android.text.InputType;

import net.telvelin.forcelink.mobile.model.MobileAddress;
import net.telvelin.forcelink.mobile.model.MobileCustomer;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;

/**
 * Read-only details of applicationManager.currentCustomer, with the customer lines the current
 * work doc carries when it is that customer's. Phone and e-mail rows call or write on a tap.
 */
public class CustomerDetailsController extends AbstractDetailsController {

    private static final String TAG = "CustomerDetailsControll";

    @Override
    public void initialize(Bundle bundle) {
        MobileCustomer customer = applicationManager.currentCustomer;
        blueBlockTitle.setText(getLabel("title"));
        if (customer == null) {
            blueBlockSubtitle.setText(getLabel("noCustomer"));
            return;
        }
        blueBlockSubtitle.setText(customer.getListText());
        row("code", customer.getCode(), 0);
        row("description", customer.getDescription(), 0);
        row("type", customer.getType() == null ? null : customer.getType().getDescription(), 0);
        row("status", customer.getStatus() == null ? null : customer.getStatus().getDescription(), 0);
        row("contactName", customer.getContactName(), 0);
        row("contactNumber", customer.getContactNumber(), InputType.TYPE_CLASS_PHONE);
        row("emailAddress", customer.getEmailAddress(), InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        StringBuilder address = new StringBuilder();
        // Non-blank address fields are joined with <br>, so "12 Main Rd" and "Town" give "12 Main
        // Rd<br>Town"; when all are blank the address description is shown instead.
        for (int i = 1; i <= MobileAddress.ADDRESS_FIELD_COUNT; i++) {
            String field = customer.getAddress().getAddressField(i);
            if (!MobileStringUtils.isBlank(field)) address.append(address.length() == 0 ? "" : "<br>").append(field);
        }
        row("address", address.length() > 0 ? address.toString() : customer.getAddress().getDescription(), 0);
        MobileWorkDoc doc = MobileWorkDoc.get(applicationManager.currentDocType, applicationManager.currentWorkDocId);
        lines(customer.getDetailsText());
        // The ids are compared so that the doc's customer lines appear only for the customer they
        // describe.
        if (doc != null && doc.getCustomerId() == customer.getId()) lines(doc.getCustomerDetailsText());
    }

    private void row(String key, String value, int inputType) {
        if (isLabelBlank(key) || MobileStringUtils.isBlank(value)) return;
        addDetail(getLabel(key), value, inputType);
    }

    // server-made lines, "label: value" each
    private void lines(String[] lines) {
        if (lines == null) return;
        for (String line : lines) {
            if (MobileStringUtils.isBlank(line)) continue;
            int colon = line.indexOf(':');
            // Splits at the first colon, so "Meter: A:1" gives the label "Meter" and the value
            // "A:1"; a line with no colon, or one that starts with a colon, is shown whole with an
            // empty label.
            if (colon > 0) addDetail(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            else addDetail("", line);
        }
    }
}
