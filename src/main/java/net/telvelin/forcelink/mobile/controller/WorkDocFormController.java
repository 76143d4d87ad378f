/*
 * Builds an Android form for creating a work document or editing an existing one, choosing the
 * mode from intent extras read in initialize. Create mode makes a fresh document and restricts
 * work types to those whose create status can lead on to a usable status. It offers customer,
 * contact, org unit and assign-to-self inputs. Edit mode shows code, type and status read-only.
 * Both modes then add a planned start date, an optional code, a GPS field filled after a
 * location-permission round trip, and custom text and lookup fields. On submit every widget, shown
 * or not, goes to CreateWorkOrderTask.
 */
package net.telvelin.forcelink.mobile.controller;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationTokenSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.custom.AbstractCustomManager;
import net.telvelin.forcelink.mobile.model.MobileAsset;
import net.telvelin.forcelink.mobile.model.MobileCreateWorkDocInfo;
import net.telvelin.forcelink.mobile.model.MobileCustomer;
import net.telvelin.forcelink.mobile.model.MobileOrgStructure;
import net.telvelin.forcelink.mobile.model.MobileReferenceList;
import net.telvelin.forcelink.mobile.model.MobileReferenceListSetting;
import net.telvelin.forcelink.mobile.model.MobileSetting;
import net.telvelin.forcelink.mobile.model.MobileStatus;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.tasks.CreateWorkOrderTask;
import net.telvelin.forcelink.mobile.tasks.GetAllCustomersTask;
import net.telvelin.forcelink.mobile.util.CalendarField;
import net.telvelin.forcelink.mobile.util.CheckBox;
import net.telvelin.forcelink.mobile.util.ChoiceGroup;
import net.telvelin.forcelink.mobile.util.Command;
import net.telvelin.forcelink.mobile.util.GPSField;
import net.telvelin.forcelink.mobile.util.Labels;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;
import net.telvelin.forcelink.mobile.util.PerformsPermissionBasedAction;
import net.telvelin.forcelink.mobile.util.StringItem;
import net.telvelin.forcelink.mobile.util.TextField;

import org.apache.commons.lang3.StringUtils;

public class WorkDocFormController extends AbstractFormController {

	private int docType;
	private String docCode;
	/**
	 * Set only when the intent carries a positive parentId; it forces create mode and limits the
	 * work types to the parent's allowed child types.
	 */
	MobileWorkDoc parentWorkDoc;
	private StringItem codeField;
	private TextField descriptionField;
	private CheckBox assignToSelf;
	private CalendarField plannedStartDate;
	private GPSField gpsField;
	private PerformsPermissionBasedAction setDefaultGpsFieldLocationAction;
	/**
	 * Request code sent with the location permission request and matched in
	 * onRequestPermissionsResult to route the answer back to setDefaultGpsFieldLocationAction.
	 */
	private final int GPS_FIELD_LOCATION_REQUEST = 500;
	private TextField contactName;
	private TextField contactNumber;
	private ChoiceGroup<MobileOrgStructure> orgUnitItem;
	private ChoiceGroup<MobileReferenceList> typeGroup;
	MobileWorkDoc workDoc;
	private MobileCustomer customer = null; 
	List<MobileCustomer> customers = new ArrayList<MobileCustomer>();
	List<MobileOrgStructure> orgUnits = new ArrayList<MobileOrgStructure>();
	private MobileAsset asset = null;
	/**
	 * Create-info entries for the doc type; in child mode the list is rebuilt to allowed child
	 * types only, and it is handed to CreateWorkOrderTask on submit.
	 */
	private List<MobileCreateWorkDocInfo> types;
	private List<MobileReferenceList> workDocTypes = new ArrayList<MobileReferenceList>();
	private boolean isNew = false;
	private static final String TAG = "WorkDocFormController";
	/**
	 * Filled from index 1 upward to match labels custom1..customN, so slot 0 stays null.
	 */
	private TextField[] custom = new TextField[21];
	/**
	 * Zero-based, unlike custom: slot i-1 holds the field labelled customLookup i.
	 */
	private ChoiceGroup<MobileReferenceList>[] customLookup = new ChoiceGroup[10];
    ChoiceGroup<MobileCustomer> customerItem;
    AlertDialog customerSearchDialog;
	/**
	 * Read from extras with default 0; appendGpsField treats a 0 coordinate on a new document as
	 * unset and uses the device fix instead.
	 */
	double latitude = 0, longitude = 0;
	public Command selectCustomer = new Command(getLabel("selectCustomer"), "item", 1);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loading();
        // Starts a background load of customers into the shared customers list, passing whatever
        // customerItem and customer hold at this moment.
        getAllCustomers();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
	public void initialize(Bundle savedInstanceState) {
		docType = getIntent().getIntExtra("docType", 0);
		applicationManager.currentDocType = docType;

		// Loads the document for editing by id, defaulting to 0; in create mode it is replaced by
		// a fresh instance below.
		workDoc = MobileWorkDoc.get(docType, getIntent().getLongExtra("id", 0));

		if (getIntent().getExtras() != null) {
			docCode = getIntent().getExtras().getString("docCode");
			isNew = getIntent().getExtras().getBoolean("isNew");
			customer = MobileCustomer.get(getIntent().getExtras().getLong("customerId"));
			asset = MobileAsset.get(getIntent().getExtras().getLong("assetId"));
			latitude = getIntent().getExtras().getDouble("latitude", 0);
			longitude = getIntent().getExtras().getDouble("longitude", 0);
		} 
		// A child document inherits the parent's customer, and the customer list is cut down to
		// that single entry.
		if (getIntent().getLongExtra("parentId", 0) > 0) {
			parentWorkDoc = MobileWorkDoc.get(docType, getIntent().getLongExtra("parentId", 0));
			isNew = true;
			customer = parentWorkDoc.getCustomer();
			customers.clear();
			customers.add(customer);
		}
		
		blueBlockTitle.setText(getLabel(isNew ? "createTitle" : "editTitle"));
		blueBlockSubtitle.setText(getLabel(isNew ? "createSubtitle" : "editSubtitle", new String[] { MobileWorkDoc.getCurrentLongTitle(docType) }));
		if (customerSearchDialog != null) {
			customerSearchDialog.dismiss();
		}

		if (isNew) {
			try {
				// Instantiates the concrete class for the doc type; on failure only the stack
				// trace is printed and workDoc keeps the value loaded above.
				workDoc = (MobileWorkDoc)MobileWorkDoc.getClass(docType).newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			workDoc.setLatitude(latitude);
			workDoc.setLongitude(longitude);

			if (parentWorkDoc !=null) {
				workDoc.setParentId(parentWorkDoc.getId());
			}
			if (getIntent().getExtras() != null) {
				workDoc.setDescription(getIntent().getExtras().getString("description"));
			}
			types = MobileCreateWorkDocInfo.getForDocType(docType);

			// Child mode rebuilds types from the parent type's comma-separated setting. For
			// example "A,B" looks up codes A and B as work order types, skips unknown codes, and
			// keeps each create-info entry whose orderTypeId matches a found type.
			if (parentWorkDoc != null) {
				types.clear();
				String[] allowedChildWorkOrderTypes = StringUtils.split(parentWorkDoc.getType().getSettingValue(MobileReferenceListSetting.Setting.ALLOWED_CHILD_WORKORDER_TYPES), ',');

				for (String workType : allowedChildWorkOrderTypes) {
					MobileReferenceList ref = MobileReferenceList.getForFieldAndCode(MobileReferenceList.FIELD_WORK_ORDER_TYPE, workType);
					if (ref != null) {
						workDocTypes.add(ref);
						List<MobileCreateWorkDocInfo> createInfos = MobileCreateWorkDocInfo.getForDocType(docType);
						for (MobileCreateWorkDocInfo info: createInfos) {
							if (info.getOrderTypeId() == ref.getId()) {
								types.add(info);	
							}
						}
					}
				}
			}
			Log.d(TAG,"types=" + types);

			// The custom manager may prefill the new document. If it throws, a non-cancelable
			// dialog shows the message, OK closes the screen, and the return stops the form from
			// being built.
			final AbstractCustomManager customManager = applicationManager.getCustomManager();
			if (customManager != null) {
				try {
					customManager.onCreateWorkDoc(workDoc, asset, customer);
				} catch (Exception e){
					debug("error in customStrings class");
					AlertDialog.Builder builder = new AlertDialog.Builder(this);

					builder.setMessage(e.getMessage());
					builder.setCancelable(false);
					builder.setPositiveButton(Labels.get("OK"), (dialog1, which) -> {
						dialog1.dismiss();
						finish();
					});

					final AlertDialog alert = builder.create();

					try{
						// getWindow can be null here, hence the NullPointerException catch that
						// only logs.
						alert.getWindow().getAttributes().windowAnimations = R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
					} catch(NullPointerException ex){
						Log.e(TAG, "showAlert: ", ex);
					}

					alert.show();
					return;
				}
			}

			// a work flow is usable when its create status can move on to system status 9 or 1
			boolean isThereWFwithNextStatus = false;

			// For each type, its order type is added to the choice. Next statuses of its create
			// status are then searched for system status 9, and only if none is found, for system
			// status 1. Once any type sets the flag it stays true.
			if (!types.isEmpty()) {
				typeGroup = new ChoiceGroup(this, getLabel("workType"));
				for (MobileCreateWorkDocInfo info : types) {
					debug("docType=" + info.getDocTypeId() + ",orderTypeId=" + info.getOrderTypeId() + ",info.getWorkDocCreateStatusId()=" + info.getWorkDocCreateStatusId());

					if (typeGroup != null && !typeGroup.isHidden()) {
						typeGroup.append(info.getOrderType());
					}

					MobileStatus next = MobileStatus.get(info.getWorkDocCreateStatusId());
					for (MobileStatus x : next.getNextStatuses()) {
						debug("nextStatus=" + x.getAsStringRecord());
						if (x.getSystemStatusId() == 9L) {
							isThereWFwithNextStatus = true;
							break;
						}
					}
					if (!isThereWFwithNextStatus) {
						for (MobileStatus x : next.getNextStatuses()) {
							if (x.getSystemStatusId() == 1L) {
								isThereWFwithNextStatus = true;
								break;
							}
						}
					}
				}
			}

			// With no types or no usable workflow, only the noWorkFlows label is shown. Returning
			// here also skips the date, GPS, custom fields and submit button.
			if (!isThereWFwithNextStatus) {
				append(getLabel("noWorkFlows"));
				return;
			} else {
				descriptionField = new TextField(this, getLabel("description", new String[]{MobileWorkDoc.getCurrentLongTitle(docType)}), workDoc.getDescription(), 200, InputType.TYPE_CLASS_TEXT);
				if (!descriptionField.isHidden()) {
					append(descriptionField);
				}

				if(!isLabelBlank("workType") && typeGroup!=null && !typeGroup.isHidden()) {
					append(typeGroup);
				}
				// When an asset is given it is shown as read-only text, and no customer choice is
				// built, so customerItem stays null.
				if (asset != null) {
					append(new StringItem(this,getLabel("asset"), (asset.getListText())));
				} else {
					if (customer == null) {
						customer = MobileCustomer.getDefaultCustomer();
					}

					if(!isLabelBlank("customer")) {
						// Built only when the customer label is non-blank. It is filled and
						// preselected with the customer's pk even when hidden, so onSubmit can
						// still read it.
						customerItem = new ChoiceGroup(this, getLabel("customer"));
						if (!customerItem.isHidden()) {
							append(customerItem);
					   }
					   customerItem.appendAll(customers);
					   customerItem.setSelectedModelPk(customer.getPk());
				   }
				}

				// Created even when its label is blank and it is not shown, so the submit task
				// always receives a widget.
				contactName = new TextField(this, getLabel("contactName"), "");
				if (!isLabelBlank("contactName"))
					append(contactName);

				contactNumber = new TextField(this, getLabel("contactNumber"), "", 20, InputType.TYPE_CLASS_NUMBER);
				if (!isLabelBlank("contactNumber"))
					append(contactNumber);
			}
		} else {
			// Edit mode shows code, type and status as plain text; only description, contacts and
			// the later fields stay editable.
			descriptionField = new TextField(this, getLabel("description", new String[]{MobileWorkDoc.getCurrentLongTitle(docType)}), workDoc.getDescription(), 200, InputType.TYPE_CLASS_TEXT);
			if (!descriptionField.isHidden()){
				append(descriptionField);
			}

			append(new StringItem(this, getLabel("code"), workDoc.getCode()));

			append(new StringItem(this, getLabel("workType"), workDoc.getType().getDescription()));
			append(new StringItem(this, getLabel("status"), workDoc.getStatus().getDescription()));

			contactName = new TextField(this, getLabel("contactName"), workDoc.getContactName());
			if (!isLabelBlank("contactName"))
				append(contactName);

			contactNumber = new TextField(this, getLabel("contactNumber"), workDoc.getContactNumber(), 20, InputType.TYPE_CLASS_NUMBER);
			if (!isLabelBlank("contactNumber"))
				append(contactNumber);
			
		}
		Log.d(TAG, "getLabel(\"contactName\")=" + getLabel("contactName"));
		Log.d(TAG, "getLabel(\"contactNumber\")=" + getLabel("contactNumber"));

		plannedStartDate = new CalendarField(this, getLabel("plannedStart"));
		// Dates before now cannot be picked. An existing planned date is restored only in edit
		// mode and only when it is above 0.
		plannedStartDate.setMinDate(System.currentTimeMillis());

		plannedStartDate.setLabel(getLabel("plannedStart"));
		if (!isNew && workDoc.getPlannedStartDate() > 0) {
			plannedStartDate.setDate(new Date(workDoc.getPlannedStartDate()));
		}
		
		if (!plannedStartDate.isHidden()) {
			append(plannedStartDate);
		}
		
		if (isNew) {
			// A code passed in the intent wins. Otherwise auto numbering previews prefix plus
			// sequence. Without either, codeField stays null.
			if (!MobileStringUtils.isBlank(docCode)) {
				codeField = new StringItem(this, getLabel("code"), docCode);
				if (!codeField.isHidden()) {
					append(codeField);
				}
			} else if (isAutoNumbering()) {
				codeField = new StringItem(this, getLabel("code"), getNextCode());
				if (!codeField.isHidden()) {
					append(codeField);
				}
			} 
		}

		// If permission is granted, one high-accuracy fix is requested and the GPS field is
		// appended only for a successful, non-null result. If it is denied, the field is appended
		// with an empty Location.
		setDefaultGpsFieldLocationAction =
				performPermissionBasedAction(() -> {
					FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
					fusedLocationProviderClient.getCurrentLocation(
									LocationRequest.PRIORITY_HIGH_ACCURACY
									, new CancellationTokenSource().getToken())
							.addOnCompleteListener((task) -> {
								Location location = task.isSuccessful() ? task.getResult() : null;
								if (task.isSuccessful() && location != null) {
									appendGpsField(location);
								}
							});
				}, () -> {
					appendGpsField(new Location(""));
				}, Manifest.permission.ACCESS_FINE_LOCATION
				, GPS_FIELD_LOCATION_REQUEST, "", "");

		// The field is appended from a callback, so with the location lookup it can end up below
		// fields appended later in this method.
		setDefaultGpsFieldLocationAction.run();

		// One text field per custom slot whose label customN is non-blank; the count comes from
		// the document's custom array length.
		for(int i = 1; i <= workDoc.getCustom().length; i++) {
			if (!(isLabelBlank("custom" + i))) {
				custom[i] = new TextField(this, getLabel("custom" + i), "");
				if (!custom[i].isHidden()) {
					append(custom[i]);
				}
			}
		}
		for(int i = 1; i <= workDoc.getCustomLookups().length; i++) {
			if(!isLabelBlank("customLookup" + i)) {
				customLookup[i-1] = new ChoiceGroup(this, getLabel("customLookup" + i));
				if(customLookup[i-1]!=null && !customLookup[i-1].isHidden()) {
					debug("customLookup" + i + " is not blank");
					debug("label=" + getLabel("customLookup" + i));
					long[] fieldId = null;
					// The field-id table is chosen by doc type. Entry i-1 names the reference list
					// to offer, and the selection is set from the document's stored lookup value
					// turned into a string pk.
					if (docType == MobileWorkDoc.DOCTYPE_WORKORDER) {
						fieldId = MobileReferenceList.WorkOrderCustomLookupFieldIds;
					} else if (docType == MobileWorkDoc.DOCTYPE_WORK_REQUEST) {
						fieldId = MobileReferenceList.WorkRequestCustomLookupFieldIds;
					} else if (docType == MobileWorkDoc.DOCTYPE_QUOTATION) {
						fieldId = MobileReferenceList.QuotationCustomLookupFieldIds;
					}
					debug("fieldIds=" + Arrays.toString(fieldId));
					List<MobileReferenceList> refs = MobileReferenceList.getReferenceListForFieldId(fieldId[i-1]);
					customLookup[i-1].appendAll(refs);
					append(customLookup[i-1]);
					customLookup[i-1].setSelectedModelPk("" + workDoc.getCustomLookups()[i - 1]);
				}
			}
		}

		if (isNew) {
			// Shown only when the orgUnit label is set and the resource has authorised units; the
			// first unit is preselected.
			if (!isLabelBlank("orgUnit")) {
				orgUnits = MobileOrgStructure.getResourceAuthorisedOrgUnits();
				if (!orgUnits.isEmpty()) {
					orgUnitItem = new ChoiceGroup(this, getLabel("orgUnit"));
					orgUnitItem.appendAll(orgUnits);
					orgUnitItem.setSelectedIndex(0);
					append(orgUnitItem);
				}
			}

			// Offered checked by default, only in create mode and only when its label is
			// non-blank; otherwise assignToSelf stays null for the submit task.
			if (!MobileStringUtils.isBlank(getLabel("assignToYourself", new String[]{MobileWorkDoc.getCurrentLongTitle(docType)}))) {
				assignToSelf = new CheckBox(this, getLabel("assignToYourself", new String[]{MobileWorkDoc.getCurrentLongTitle(docType)}));
				assignToSelf.setChecked(true);
				if (!assignToSelf.isHidden()) {
					append(assignToSelf);
				}
			}
		}

		addSubmitButton(false);
	}

	private void appendGpsField(Location location) {
		// Each coordinate is chosen separately. A new document with coordinate 0 takes the device
		// fix, so intent latitude 0 and a fix of -33.9 give -33.9. An edited document at 12.5
		// keeps 12.5 whatever the fix.
		gpsField = new GPSField(
						this,
						isNew && workDoc.getLatitude() == 0.0 ? location == null ? 0.0 : location.getLatitude() :workDoc.getLatitude(),
						isNew && workDoc.getLongitude() == 0.0 ? location == null ? 0.0 : location.getLongitude() :workDoc.getLongitude());

		if (!gpsField.isHidden()) {
			append(gpsField);
		}

	}

    private void getAllCustomers() {
        new GetAllCustomersTask(this, customerItem, customers, customer).execute("");
    }

	@Override
	public void onSubmit() {
		// Reloads the application manager singleton before submitting; the custom manager returned
		// here is not used.
		applicationManager = ApplicationManager.getInstance();
		applicationManager.getCustomManager();

		// Widgets that were never built, such as orgUnitItem, assignToSelf, codeField,
		// customerItem or gpsField before its callback runs, are passed as null.
		new CreateWorkOrderTask(this, workDoc, customer, asset, isNew, docType, customers, types, gpsField, codeField, assignToSelf, descriptionField, custom, plannedStartDate, customerItem, typeGroup, customLookup, contactName, contactNumber, orgUnitItem).execute();
	}

	private String getNextCode() {
		// Concatenates prefix and sequence, e.g. "WO" and "105" give "WO105". Every doc type other
		// than work order, quotations included, uses the work request settings.
		if (docType == MobileWorkDoc.DOCTYPE_WORKORDER) {
			return MobileSetting.getSettingValue("WORKORDER_PREFIX") + MobileSetting.getSettingValue("WORKORDER_SEQ");
		} else {
			return MobileSetting.getSettingValue("WORK_REQUEST_PREFIX") + MobileSetting.getSettingValue("WORK_REQUEST_SEQ");
		}
	}

	private boolean isAutoNumbering() {
		// Auto numbering is on when the sequence setting for the doc type is non-blank, with the
		// same work-order-or-else split as getNextCode.
		if (docType == MobileWorkDoc.DOCTYPE_WORKORDER) {
			return !MobileSetting.isSettingBlank("WORKORDER_SEQ");
		} else {
			return !MobileSetting.isSettingBlank("WORK_REQUEST_SEQ");
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first grant result is checked. An empty result array counts as a denial, and
		// either outcome is forwarded only for the GPS request code.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if(requestCode == GPS_FIELD_LOCATION_REQUEST) {
				setDefaultGpsFieldLocationAction.permissionGranted();
			}

		} else {
			if (requestCode == GPS_FIELD_LOCATION_REQUEST) {
				setDefaultGpsFieldLocationAction.permissionDenied();
			}
		}
	}

}
