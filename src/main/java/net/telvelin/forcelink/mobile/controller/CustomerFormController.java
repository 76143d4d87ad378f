/*
 * initialize loads or creates the MobileCustomer and binds one form field per property, keeping a
 * reference to each field. onSubmit copies the trimmed values back into that same object and then
 * inserts or updates it. If an edit id matches no customer, initialize stops before building any
 * field or the submit button, so only the subtitle is shown.
 */
package net.telvelin.forcelink.mobile.controller;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;

import java.util.List;

import net.telvelin.forcelink.mobile.model.MobileCustomer;
import net.telvelin.forcelink.mobile.model.MobileReferenceList;
import net.telvelin.forcelink.mobile.util.ChoiceGroup;
import net.telvelin.forcelink.mobile.util.GPSField;
import net.telvelin.forcelink.mobile.util.Labels;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;
import net.telvelin.forcelink.mobile.util.TextField;

/**
 * Creates a customer (createNew, optionally at latitude/longitude picked on the map) or edits the
 * customer with extra id. The customer becomes applicationManager.currentCustomer; with
 * runForResult the screen returns RESULT_OK with its id.
 */
public class CustomerFormController extends AbstractFormController {

    private static final String TAG = "CustomerFormController";

    private MobileCustomer customer;
    private boolean createNew;
    private ChoiceGroup<MobileReferenceList> type;
    private TextField code, description, contactName, contactNumber, emailAddress, address;
    private GPSField gps;

    @Override
    public void initialize(Bundle bundle) {
        long id = getIntent().getLongExtra("id", 0);
        // When the flag is absent it follows the id, so id 42 with no flag edits customer 42 and a
        // missing id creates a new customer.
        createNew = getIntent().getBooleanExtra("createNew", id == 0);
        blueBlockTitle.setText(getLabel(createNew ? "createTitle" : "editTitle"));
        if (createNew) {
            customer = new MobileCustomer();
            // The coordinates default to 0 when no map position was passed in.
            customer.setLatitude(getIntent().getDoubleExtra("latitude", 0));
            customer.setLongitude(getIntent().getDoubleExtra("longitude", 0));
        } else {
            customer = MobileCustomer.get(id);
            if (customer == null) {
                blueBlockSubtitle.setText(Labels.get("NO_RESULTS_FOUND"));
                return;
            }
            blueBlockSubtitle.setText(customer.getListText());
        }
        code = field("code", customer.getCode(), 30, 0);
        description = field("description", customer.getDescription(), 200, 0);
        List<MobileReferenceList> types = MobileReferenceList.getCustomerTypes();
        type = new ChoiceGroup<>(this, getLabel("type"));
        type.appendAll(types);
        // The selection is matched by the type id as a string; the group is shown only when types
        // exist but is always built, so onSubmit can always query it.
        type.setSelectedModelPk("" + customer.getCustomerTypeId());
        if (!types.isEmpty()) append(type);
        contactName = field("contactName", customer.getContactName(), 50, 0);
        contactNumber = field("contactNumber", customer.getContactNumber(), 20, InputType.TYPE_CLASS_PHONE);
        emailAddress = field("emailAddress", customer.getEmailAddress(), 100,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // One text field stands for the whole address; onSubmit writes its value to both the
        // description and address field 1.
        address = field("address", customer.getAddress().getDescription(), 200, 0);
        gps = new GPSField(this, customer.getLatitude(), customer.getLongitude());
        append(gps);
        addSubmitButton(false);
    }

    private TextField field(String key, String value, int maxSize, int inputType) {
        TextField field = new TextField(this, getLabel(key), value, maxSize, inputType);
        append(field);
        return field;
    }

    @Override
    public void onSubmit() {
        // Description is the only required field; the code and the other fields may be saved
        // empty.
        if (MobileStringUtils.isBlank(description.getString())) {
            showAlert(getLabel("descriptionRequired"));
            return;
        }
        customer.setCode(code.getString().trim());
        customer.setDescription(description.getString().trim());
        customer.setListText(null); // code:description
        // With nothing selected, the customer keeps its current type.
        if (type.getSelectedItem() != null) customer.setCustomerTypeId(type.getSelectedItem().getId());
        customer.setContactName(contactName.getString().trim());
        customer.setContactNumber(contactNumber.getString().trim());
        customer.setEmailAddress(emailAddress.getString().trim());
        customer.getAddress().setDescription(address.getString().trim());
        customer.getAddress().setAddressField(1, address.getString().trim());
        customer.setLatitude(gps.getLatitude());
        customer.setLongitude(gps.getLongitude());
        if (createNew) customer.insert();
        else customer.update();
        // Made current in both modes, so the options and details screens show this customer next.
        applicationManager.currentCustomer = customer;
        // With runForResult the caller gets the id and no options screen opens; otherwise only a
        // new customer goes on to its options, and an edit simply closes.
        if (getIntent().getBooleanExtra("runForResult", false)) {
            setResult(RESULT_OK, new Intent().putExtra("id", customer.getId()));
        } else if (createNew) {
            startController(CustomerOptionsController.class); // the new customer's options: link to an asset, new work
        }
        finish();
    }
}
