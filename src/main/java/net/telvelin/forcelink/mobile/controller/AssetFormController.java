/*
 * Runs an Android screen that creates or edits one MobileAsset, in edit, new child, new root or
 * new stock mode, with a move flag that adds movement notes and a count. initialize reads the
 * intent extras into mode flags and builds only the widgets whose labels are not blank. The asset
 * type choice drives the material list, the GPS field and the address fields. A submit, or a scan
 * via setBarcodeString, reaches doSubmit, which copies widget values into the held asset, checks
 * duplicate codes, store locks and GPS, validates, then inserts or updates. Batch scans call
 * doSubmit once per queued barcode and swap in a fresh asset after each save.
 */
package net.telvelin.forcelink.mobile.controller;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.model.MobileAddress;
import net.telvelin.forcelink.mobile.model.MobileAsset;
import net.telvelin.forcelink.mobile.model.MobileAssetType;
import net.telvelin.forcelink.mobile.model.MobileInspectionListGroup;
import net.telvelin.forcelink.mobile.model.MobileMaterial;
import net.telvelin.forcelink.mobile.model.MobileReferenceList;
import net.telvelin.forcelink.mobile.model.MobileSetting;
import net.telvelin.forcelink.mobile.model.MobileStatus;
import net.telvelin.forcelink.mobile.model.MobileStore;
import net.telvelin.forcelink.mobile.model.MobileUser;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.model.ModelValidationException;
import net.telvelin.forcelink.mobile.util.BarcodeField;
import net.telvelin.forcelink.mobile.util.ChoiceGroup;
import net.telvelin.forcelink.mobile.util.DateField;
import net.telvelin.forcelink.mobile.util.GPSField;
import net.telvelin.forcelink.mobile.util.Labels;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;
import net.telvelin.forcelink.mobile.util.SoundPlayer;
import net.telvelin.forcelink.mobile.util.StringItem;
import net.telvelin.forcelink.mobile.util.TextField;

import org.apache.commons.lang3.StringUtils;

/**
 * The asset held in asset is shared by the whole session: widgets are created from it in
 * initialize and written back into it in doSubmit, so a new field must be wired in both places.
 */
public class AssetFormController extends AbstractFormController implements Serializable {

	private static final String TAG = "AssetFormController";

	public static boolean fromWorkDoc;

	private GPSField gpsField;
	/**
	 * scanTarget is looked up again after each batch save, from the id of the barcode field last
	 * scanned into.
	 */
	private BarcodeField code, serialNo, scanTarget;
	private TextField description;
	/**
	 * These arrays are sized by the model's field counts, and an entry stays null when its label
	 * is blank; doSubmit skips null entries.
	 */
	private TextField[] custom = new TextField[MobileAsset.CUSTOM_FIELD_COUNT];
	private DateField[] customDateFields = new DateField[MobileAsset.CUSTOM_DATE_FIELD_COUNT];
	// The id of the asset the last submit saved (the last of a batch), 0 while none is saved.
	private long savedAssetId;
	/**
	 * Each lookup group is filled from the reference list for its field id, and its selection is
	 * stored back as an id, or as 0 when nothing is selected.
	 */
	private ChoiceGroup<MobileReferenceList>[] customLookup = new ChoiceGroup[MobileAsset.CUSTOM_LOOKUP_FIELD_COUNT];
	private TextField[] addressFields = new TextField[MobileAddress.ADDRESS_FIELD_COUNT];
	/**
	 * The type listener reads this list by the group's selected index, so it must keep the same
	 * order as assetTypesGroup.
	 */
	private List<MobileAssetType> assetTypes = new ArrayList<MobileAssetType>();
	private ChoiceGroup<MobileAssetType> assetTypesGroup;
	private List<MobileStatus> assetStatuses = null;
	private ChoiceGroup<MobileStatus> assetStatusesGroup;
	private TextField movementNotes;
	private TextField modelNumber;
	private ChoiceGroup<MobileMaterial> materialsGroup;
	private MobileAsset asset;
	private ChoiceGroup<MobileStore> captureToStore;

	public static final String INTENT_PARENT_ASSET_ID = "parentId";
	public static final String INTENT_ISNEWCHILD = "isNewChild";
	public static final String INTENT_ISNEWROOT = "isNewRoot";
	public static final String INTENT_ISMOVE = "isMove";
	public static final String INTENT_ISNEWSTOCK = "isNewStock";
	
	/**
	 * These flags and values come from intent extras in initialize and then stay fixed for the
	 * screen's life.
	 */
	boolean isNewChild = false;
	boolean isNewRoot = false;
	boolean isMove = false;
	boolean isNewStock = false;
	long customerId = 0;
	double latitude = 0, longitude = 0;
	String fromController=null;
	/**
	 * materialId is set when a stock-take barcode resolves to a material, and the type listener
	 * selects it again after each material reload.
	 */
	long materialId=0;

	private StringItem stockMovedLabel = null;
	/**
	 * The count is saved in onSaveInstanceState and read back in initialize, so it survives the
	 * activity being recreated.
	 */
	private int stockMovedCount=0;

	private boolean duplicateCode=false;

	@Override
	public void initialize(Bundle savedInstanceState) {
		stockMovedCount=0;
		// An "id" extra above 0 loads that asset for editing; when there is none, or the lookup
		// returns null, a new asset is made, so asset is non-null from here on.
		if (getIntent().getExtras().getLong("id", 0)>0) {
			// if editing
			asset = MobileAsset.get(getIntent().getExtras().getLong("id", 0));
		}
		if (asset == null) {
			// new object
			asset = new MobileAsset();		
		}

		description = new TextField(this, getLabel("description"), asset.getDescription(), 250, InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		if (savedInstanceState != null) {
			stockMovedCount=savedInstanceState.getInt("stockMovedCount", 0);
		}
		if(getIntent().getExtras() != null)
		{
			isNewChild = getIntent().getExtras().getBoolean(INTENT_ISNEWCHILD, false);
			isNewRoot = getIntent().getExtras().getBoolean(INTENT_ISNEWROOT, false);
			isMove = getIntent().getExtras().getBoolean(INTENT_ISMOVE, false);
			isNewStock = getIntent().getExtras().getBoolean(INTENT_ISNEWSTOCK, false);
			customerId = getIntent().getExtras().getLong("customerId", 0);
			latitude = getIntent().getExtras().getDouble("latitude", 0);
			longitude = getIntent().getExtras().getDouble("longitude", 0);
			fromController = getIntent().getExtras().getString("fromController");
		}
		String label = getLabel("assetCode");
		// With auto numbering on (ASSET_SEQ not blank), new child and new root forms start from
		// the next code; e.g. prefix "AS" and sequence "17" give "AS17".
		code = new BarcodeField(this, label, ((isNewChild || isNewRoot) && isAutoNumbering()) ? getNextCode(): asset.getCode(),
				50, InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// A new root asset starts at the coordinates the caller passed, so the GPS field is built
		// with them further down.
		if (isNewRoot) {
			asset.setLatitude(latitude);
			asset.setLongitude(longitude);
		}
		
		// Titles
		blueBlockTitle.setText(getLabel(isNewChild 
					? "createChildAssetTitle"
					: (isNewRoot
							? "createRootAssetTitle"
							: (isNewStock
									? "captureNewStockTitle"
									: "editAssetTitle"))));
		blueBlockSubtitle.setText(getLabel(isNewChild 
				? "createChildAssetSubtitle"
				: (isNewRoot
						? "createRootAssetSubtitle"
						: (isNewStock
								? "captureNewStockSubtitle"
								: "editAssetSubtitle"))));

		// Special stock captures

		if (isNewStock) {
			// New stock needs an in-stock status; without one the form shows only an error and
			// stops before any field or submit button is added.
			MobileStatus s = MobileStatus.getInStockStatus();
			if (s==null) {
				blueBlockTitle.setText("Error");
				blueBlockSubtitle.setText("INVALID CONFIG");
				append(Labels.get("INVALID_CONFIG"));
				return;
			}

			captureToStore = new ChoiceGroup<MobileStore>(this, getLabel("captureToStore"));

			// The default store comes first, then each store the current user can transfer into;
			// the default store's id is then selected.
			List<MobileStore> stores = new ArrayList<MobileStore>();
			if (MobileStore.getDefaultStore()!=null ) {
				stores.add(MobileStore.getDefaultStore());
			}
			if (MobileUser.getCurrentUser().getStoreIdsCanTransferIn()!=null) {
				for (long storeId : MobileUser.getCurrentUser().getStoreIdsCanTransferIn()) {
					stores.add(MobileStore.get(storeId));
				}
			}
			debug("stores="+stores);
			captureToStore.appendAll(stores);
			captureToStore.setSelectedModelPk(""+MobileStore.getDefaultStoreId());
			append(captureToStore);

			captureToStore.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					MobileStore store = captureToStore.getSelectedItem();

					Log.d("AssetFormController", "store="+store);

					// Here a locked store only gets a warning; doSubmit checks the lock again and
					// refuses the save.
					if (store.isBlockStockMovementForStockTake()) {
						Toast.makeText(AssetFormController.this, "Store '" + store.getDescription() + "' is locked for stock take, cannot capture", Toast.LENGTH_LONG).show();
					}

				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			asset.setStatus(s);

		}
		// Parent and org unit are only overridden by positive extras, so an edited asset keeps its
		// own values otherwise.
		if (getIntent().getExtras().getLong("parentAssetId", 0) > 0) {
			asset.setParentAssetId(getIntent().getExtras().getLong("parentAssetId", 0));
		}
		if (getIntent().getExtras().getLong("orgUnitId", 0) > 0) {
			asset.setOrgUnitId(getIntent().getExtras().getLong("orgUnitId", 0));
		}

		// With a parent set, the store choice is preselected by the parent's id, the same id
		// doSubmit passes to MobileAsset.get when it sets the parent from the store.
		if (captureToStore!=null) {
			if (asset.getParentAssetId()>0) {
				captureToStore.setSelectedModelPk(""+asset.getParentAssetId());
			}
		}

		// A new child's allowed types depend on the parent: equipment types under a store type,
		// otherwise the types allowed under the parent's type. An empty list ends the form with a
		// message and no submit button.
		if (isNewChild) {
			MobileAsset parentAsset = MobileAsset
					.get(getIntent().getExtras().getLong("parentAssetId", 0));
			parentAsset.reset();
			long parentAssetTypeId = parentAsset.getAssetTypeId();
			asset.setMovementNotes(getIntent().getExtras().getString("movementNotes"));
			if (asset.getParentAsset().getAssetType().isStore()) {
				assetTypes = MobileAssetType.getEquipmentAssetTypes();
			} else {
				assetTypes = MobileAssetType.assetTypesForParentType(parentAssetTypeId);
			}
			if (assetTypes.size() == 0) {
				// no valid child asset types!
				append(new StringItem(this, getLabel("noValidChildAssetTypes"), null));
				return;
			}
		} else if (isNewRoot) {
			assetTypes = MobileAssetType.getRootAssetTypes();
			if (assetTypes.size() == 0) {
				// no root asset types defined!
				append(new StringItem(this, getLabel("noRootAssetTypes"), null));
				return;
			}
		} else if (isNewStock) {
			assetTypes = MobileAssetType.getEquipmentAssetTypes();
			if (assetTypes.size() == 0) {
				append(new StringItem(this, getLabel("noValidChildAssetTypes"), null));
				return;
			}
		}

		// A label containing the readOnly marker locks the code; otherwise tapping the field marks
		// it as the scan target and starts barcode selection.
		if (label.contains("<readOnly>")) {
			code.setEnabled(false);
		} else {
			code.setEnabled(true);

			code.setOnClickListener(view -> {
				currentBarcodeField=code; barcodeFieldSelected(AssetFormController.this, true);});
		
		}
		append(code);
		
		// Optional fields follow one rule throughout: a field is only built and shown when its
		// label is not blank.
		if (!isLabelBlank("serialNo")) {
			serialNo = new BarcodeField(this, getLabel("serialNo"), asset.getSerialNo(),
					50, InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			serialNo.setEnabled(true);
			serialNo.setOnClickListener(view -> {
				currentBarcodeField=serialNo;barcodeFieldSelected(AssetFormController.this);});
			append(serialNo);
		}
		
		if (!isLabelBlank("description")) {
			append(description);
		}

		Log.d(TAG, ""+asset.getLatitude());
		Log.d(TAG, ""+asset.getLongitude());
		
		// The material group is made in every mode, because doSubmit reads it in all three new
		// modes, but it is only appended for new stock and new child.
		materialsGroup = new ChoiceGroup<MobileMaterial>(this, getLabel("material"));
		
		if (isNewChild || isNewRoot || isNewStock) {
			assetTypesGroup = new ChoiceGroup<MobileAssetType>(this, getLabel("assetType"));
			assetTypesGroup.appendAll(assetTypes);
			append(assetTypesGroup);

			if (!assetTypes.isEmpty()) {
				materialsGroup.appendAll(MobileMaterial.getMaterialsForAssetTypeId(assetTypes.get(0).getId()));
				if (materialsGroup.size() > 0) {
					materialsGroup.setVisibility(View.GONE);
				}
			}

			// Changing the type reloads its materials, selects the first one (or materialId when
			// set), and hides the group when there are none. It also sets the GPS accuracy rule,
			// hides GPS for equipment or address rule 1, and shows address fields only for rule 0.
			// It reads gpsField and addressFields, which initialize creates further down.
			assetTypesGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(
						AdapterView<?> parent,
						View view,
						int position,
						long id) {
					try {
						Log.d(TAG, "changing asset type, refreshing materials");
						MobileAssetType at = assetTypes.get(assetTypesGroup.getSelectedIndex());

						materialsGroup.clear();

						List<MobileMaterial> materialsForAssetTypeId = MobileMaterial.getMaterialsForAssetTypeId(at.getId());
						Log.d(TAG, "materials="+materialsForAssetTypeId+"");
						materialsGroup.appendAll(materialsForAssetTypeId);
						Log.d(TAG, "materialsGroup.getChildCount()=" + materialsGroup.getChildCount());
						if (materialsGroup.getChildCount() > 0) {
							materialsGroup.setSelectedIndex(0);
						}

						materialsGroup.setVisibility(materialsForAssetTypeId.isEmpty() ? View.GONE : View.VISIBLE);

						if (materialId>0) {
							materialsGroup.setSelectedModelPk("" + materialId);
						}

						gpsField.setRequiresAccurateCoord(at.isRequiresAccurateGPS());
						gpsField.setVisibility(at.isEquipment() || at.getAddressRule() == 1 ? View.GONE : View.VISIBLE);
						for (int i = 1; i <= MobileAddress.ADDRESS_FIELD_COUNT; i++) {
							if (!isLabelBlank("address" + i)) {
								addressFields[i - 1].setVisibility(at.getAddressRule() == 0 ? View.VISIBLE : View.GONE);
							}
						}

					} catch (ArrayIndexOutOfBoundsException e) {
						// An index outside assetTypes shows a message instead of ending the
						// activity.
						Toast.makeText(AssetFormController.this, "Selected Asset Type was not found", Toast.LENGTH_LONG).show();
					}
				}

				public void onNothingSelected(
						AdapterView<?> parent) {
					materialsGroup.clear();
				}});
		}
		if (isNewStock) {
			append(materialsGroup);
		} else if (isNewChild) {
			append(materialsGroup);
			materialsGroup.setVisibility(View.GONE);
		}

		// In edit mode the choices are the current status, then its next statuses, and index 0
		// keeps the current one. New modes list in-stock statuses for stock and the create
		// statuses of "Asset" otherwise.
		if (!isNewChild && !isNewRoot && !isNewStock) {
			assetStatuses = new ArrayList<MobileStatus>();
			assetStatuses.add(asset.getAssetStatus());
			assetStatuses.addAll(asset.getAssetStatus().getNextStatuses());
			assetStatusesGroup = new ChoiceGroup<MobileStatus>(this, "Asset Status");
			assetStatusesGroup.appendAll(assetStatuses);
			assetStatusesGroup.setSelectedIndex(0);
			append(assetStatusesGroup);
			
		} else {
			
			assetStatuses = isNewStock ? MobileStatus.getInStockStatuses() : MobileStatus.getAllCreateStatuses("Asset");
			assetStatusesGroup = new ChoiceGroup<MobileStatus>(this, getLabel("assetStatus"));
			assetStatusesGroup.appendAll(assetStatuses);
			append(assetStatusesGroup);
			
			if (!isLabelBlank("movementNotes")) {
				if (isMove) {
					movementNotes = new TextField(this, getLabel("movementNotes"), "", 100, 0);
					append(movementNotes);
				}
			}
		}

		// The accuracy rule comes from the asset's own type; in new modes that is null at first
		// and the type listener sets it.
		boolean requiresAccurateCoord = asset.getAssetType() != null && asset.getAssetType().isRequiresAccurateGPS();
		gpsField = new GPSField(this, asset.getLatitude(), asset.getLongitude(), requiresAccurateCoord);
		append(gpsField);

		for (int i = 1; i <= MobileAsset.CUSTOM_FIELD_COUNT; i++) {
			if (!isLabelBlank("custom" + i)) {
				custom[i - 1] = new TextField(this, getLabel("custom" + i), asset.getCustom(i), 200, 0);
				append(custom[i - 1]);
			}
		}

		if (!isLabelBlank("modelNumber")) {
			modelNumber = new TextField(this, getLabel("modelNumber"), asset.getModelNumber());
			append(modelNumber);
		}

		for (int i = 1; i <= asset.getCustomLookups().length; i++) {

			if (!isLabelBlank("customLookup" + i)) {
				customLookup[i - 1] = new ChoiceGroup<MobileReferenceList>(this, getLabel("customLookup" + i));
				customLookup[i - 1].appendAll(MobileReferenceList.getReferenceListForFieldId(MobileReferenceList.AssetCustomLookupFieldIds[i - 1]));
				append(customLookup[i - 1]);
				// The stored lookup id is turned into a string to select the matching item by
				// primary key.
				customLookup[i - 1].setSelectedModelPk("" + asset.getCustomLookups()[i - 1]);
			}

		}
		for (int i = 1; i < asset.getCustomDate().length; i++)
		{
			if (!isLabelBlank("customDate" + i)) {
				customDateFields[i - 1] = new DateField(this, getLabel("customDates" + i), DateField.DATE_TIME);
				append(customDateFields[i - 1]);
			}
		}

		// Address visibility follows the asset's type, or in new modes the selected type; only
		// address rule 0 shows the fields.
		MobileAssetType at = asset.getAssetType();
		if (at == null) {
			at = assetTypesGroup.getSelectedItem();
		}

		for (int i = 1; i <= MobileAddress.ADDRESS_FIELD_COUNT; i++) {
			if (!isLabelBlank("address" + i)) {
				addressFields[i - 1] = new TextField(this, getLabel("address" + i), asset.getAddress().getAddressField(i), 200, 0);
				append(addressFields[i - 1]);
				addressFields[i - 1].setVisibility((at != null && (at.getAddressRule() == 0)) ? View.VISIBLE : View.GONE);
			}
		}

		addSubmitButton(false);
		
		if (isMove) {
			stockMovedLabel =
					new StringItem(this, getLabel("stockMovedCount"), ""+stockMovedCount);
			append(stockMovedLabel);
		}

		// A barcode extra prefills the code. From the stock take screen, the custom manager may
		// map it to a material: its id is kept and its type selected, and the type listener then
		// selects the material.
		String barcodeStr = getIntent().getStringExtra("barcode");
		
		if (StringUtils.isNotBlank(barcodeStr)) {
			
			code.setString(barcodeStr);
			if (StringUtils.equals(fromController, "StockTakeOptionsController")) {
				
				MobileMaterial material = applicationManager.getCustomManager() == null ? null : applicationManager.getCustomManager().getMaterialFromBarcode(barcodeStr);
				Log.d(TAG, "material="+material);
				if (material!=null && materialsGroup!=null) {
					materialId= material.getId();
					assetTypesGroup.setSelectedModelPk(""+material.getAssetTypeId());
				}
			}
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();  
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Each finished scan submits at once, except from the stock take screen, where it only submits
	 * when the barcode maps to a material, after its type and material are selected.
	 */
	@Override
	public void setBarcodeString(int requestCode, String str) {
		super.setBarcodeString(requestCode, str);
		
		if (StringUtils.equals(intent.getStringExtra("fromController"), "StockTakeOptionsController")) {
			
			MobileMaterial material = applicationManager.getCustomManager() == null ? null : applicationManager.getCustomManager().getMaterialFromBarcode(str);
			Log.d("AssetFormController", "material="+material);
			if (material!=null && materialsGroup!=null) {
				materialId= material.getId();
				assetTypesGroup.setSelectedModelPk(""+material.getAssetTypeId());
				materialsGroup.setSelectedModelPk(""+material.getPk());
				this.doSubmit();
			}
		} else {
			this.doSubmit();
		}

	}


	public void onSubmit() {
		// Queued barcodes switch to batch mode, so each save prepares a fresh asset and stays on
		// the form rather than opening the options screen.
		if (barcodes.size() > 0) {
			batchScanMode = true;
			submitBatch();
			batchScanMode = false;
		} else {
			doSubmit();
		}
		
		// return the new asset to the stock take screen; a refused save keeps the form open
		if ("StockTakeOptionsController".equals(fromController) && savedAssetId != 0) {
			Log.d("AssetFormController", "fromController="+fromController+", returning to it");
			
			Intent i = new Intent();
			i.putExtra("newAssetId", savedAssetId);
			setResult(RESULT_OK, i);
			finish();
		}
	}

	public void submitBatch() {
		// Each queued barcode becomes the code in turn. A refused one only returns from doSubmit,
		// so the loop goes on, and the queue is cleared at the end either way.
		for (int i = 0; i < barcodes.size(); i++) {
			this.code.setString(barcodes.get(i));
			doSubmit();
		}
		barcodes.clear();
	}
	
	
	/**
	 * Do on submit *
	 */
	public void doSubmit() {
		
		// Builds the asset from the widgets, runs the mode checks, validates and saves. Every
		// refusal shows a message and returns before any insert, leaving the widget values in
		// place.
		debug("code="+this.code.getString());
		asset.setCode(this.code.getString());
		
		// The sequence is advanced before the later checks, so it moves on even when the save is
		// then refused.
		if (isNewChild && isAutoNumbering()) {			
			incrementCode();
		}

		MobileStore toStore = null;
		if (isNewChild || isNewRoot || isNewStock) {


			// For new stock the parent becomes the asset with the selected store's id. A store
			// locked for stock take plays sound 3 and stops the save.
			if (isNewStock) {
				toStore = captureToStore.getSelectedItem();
				asset.setParentAsset(MobileAsset.get(toStore.getId()));
				Log.d("AssetFormController", "store.isBlockStockMovementForStockTake()="+toStore.isBlockStockMovementForStockTake());
			}

			if (isNewStock && toStore.isBlockStockMovementForStockTake()) {
				SoundPlayer soundPlayer = new SoundPlayer(3);
				soundPlayer.start();
				Toast.makeText(this, "Store '" + toStore.getDescription() + "' is locked for stock take, cannot capture", Toast.LENGTH_LONG).show();
				return;
			}

			// A code is a duplicate when an asset with it exists under the same parent; a blank
			// code is never counted as one.
			MobileAsset existingAsset= MobileAsset.getByCodeAndParentId(code.getString(), asset.getParentAssetId());
			Log.d("AssetFormController", "existingAsset="+existingAsset);
			if (
					existingAsset!=null &&
							StringUtils.isNotBlank(code.getString())
			) {
				duplicateCode = true;


				new SoundPlayer(3).start();

				debug("Asset code "+code.getString()+" is a duplicate");
				Toast.makeText(this, "An asset with code "+code.getString()+", already exists.", Toast.LENGTH_LONG).show();
				return;
			}
		}
		
		asset.setDescription(this.description.getString());
		if (modelNumber != null) {
			asset.setModelNumber(modelNumber.getString());
		}

		if (gpsField != null) {
			asset.setLatitude(gpsField.getLatitude());
			asset.setLongitude(gpsField.getLongitude());
		}

		for (int i = 1; i <= custom.length; i++) {
			if (custom[i - 1] != null) {
				asset.setCustom(i, custom[i - 1].getString());
			}
		}

		// A date left unpicked never clears a stored one.
		for (int i = 1; i <= customDateFields.length; i++) {
			if (customDateFields[i - 1] != null && customDateFields[i - 1].getDate() != null) {
				asset.setCustomDate(i, customDateFields[i - 1].getDate().getTime());
			}
		}

		// A lookup with no selection stores 0.
		for (int i = 1; i <= customLookup.length; i++) {
			if (customLookup[i - 1] != null) {
				asset.setCustomLookup(i, (customLookup[i - 1].getSelectedItem() != null
						? customLookup[i - 1].getSelectedItem().getId() : 0));
			}
		}

		for (int i = 1; i <= MobileAddress.ADDRESS_FIELD_COUNT; i++) {
			if (addressFields[i - 1] != null) {
				asset.getAddress().setAddressField(i, addressFields[i - 1].getString());
			}
		}

		// A customer id is only set on new root assets, and only when the extra was positive.
		if (isNewRoot && customerId > 0) {
			//set customer id
			asset.setCustomerId(customerId);
		}
		

		debug("asset.getCustomerId()="+asset.getCustomerId());

		if (isNewChild || isNewRoot || isNewStock) {

			MobileMaterial mat=null;

			// A hidden material group clears the material id. A blank description falls back to
			// the material's description, or else to the type's; e.g. a blank description with
			// material "Pump" selected saves "Pump".
			if (materialsGroup.getVisibility()==View.GONE) {
				//ensure that the data reflects in the database
				asset.setMaterialId(0);
			} else {
				mat = materialsGroup.getSelectedItem();
			}
			
			MobileAssetType at = assetTypesGroup.getSelectedItem();

			debug("at(1)=" + at.getDescription() );

			asset.setAssetTypeId(at.getId());
			if (MobileStringUtils.isBlank(asset.getDescription())) {
				asset.setDescription(mat==null
						? at.getDescription()
						: mat.getDescription());
			}
			if (mat!=null) {
				asset.setMaterialId(mat.getId());
			}
		}

		// Coordinates of exactly 0,0 count as none. Types needing accurate GPS always refuse then;
		// other non-equipment types refuse only under address rule 0.
		if ((asset.getLatitude()==0 && asset.getLongitude() == 0)) {

			if (asset.getAssetType()!=null
					&& asset.getAssetType().isRequiresAccurateGPS() &&
					(asset.getLatitude() == 0.0 && asset.getLongitude()==0.0)) {

				Toast.makeText(this, "Please capture an accurate GPS coordinate before saving", Toast.LENGTH_LONG).show();
				return;
			}

			if (asset.getAssetType()!=null && !asset.getAssetType().isEquipment()
					&& asset.getAssetType().getAddressRule() == 0) {

				Toast.makeText(this, "Please capture a GPS coordinate before saving", Toast.LENGTH_LONG).show();
				return;
			}
		}

		// Raw accurate GPS data is stored only for types that require it.
		if (gpsField!=null) {
			if (asset.getAssetType()!=null
					&& asset.getAssetType().isRequiresAccurateGPS()) {
				asset.getAddress().setRawAccurateGPSData(gpsField.getRawAccurateGPSData());
			}
		}

		// A blank serial number never clears a stored one.
		if (serialNo!=null) {
			if (!MobileStringUtils.isBlank(serialNo.getString())) {
				asset.setSerialNo(serialNo.getString());
			}
		}

		if (assetStatusesGroup != null) {
			MobileStatus s = assetStatusesGroup.getSelectedItem();
			if (s!=null) {
				asset.setStatus(s);
			}
		}

		if (movementNotes!=null) {
			asset.setMovementNotes(movementNotes.getString());
		}
		
		if (getIntent().getLongExtra("installedByWorkOrderId", 0L) > 0L) {
			asset.setInstalledByWorkOrderId(getIntent().getLongExtra("installedByWorkOrderId", 0L));
		}

		debug("ca4");
		try {
			// validate throws ModelValidationException; the catch below plays sound 3 and shows
			// its message, and nothing is saved.
			MobileAsset.validate(asset);
			
			// The inspection list group is inserted first so its id is on the asset before
			// addStandardInspGroups reads the group through the asset and before the asset insert.
			if (isNewChild || isNewRoot || isNewStock) {
				MobileInspectionListGroup ilg = new MobileInspectionListGroup();
				ilg.insert();
				asset.setInspectionListGroupId(ilg.getId());
				addStandardInspGroups(asset);
				asset.insert();
				if (isNewChild) {
					asset.getParentAsset().reset();
				}
				
			} else {
				asset.update();
			}
			savedAssetId = asset.getId();

			// in batch mode, prepare a fresh asset for the next scan
			if (batchScanMode) {
				// The next batch asset keeps the parent, selected type, status and description,
				// plus the code of the current work doc as movement notes when one is open.
				// Replacing asset makes the next doSubmit insert a new row.
				MobileAsset newasset = new MobileAsset();
				newasset.setParentAssetId(asset.getParentAssetId());
				MobileAssetType at = assetTypesGroup.getSelectedItem();
				debug("at(2)=" + at.getDescription() );
				newasset.setAssetTypeId(at.getId());
				if (assetStatusesGroup != null) {
					newasset.setStatus(assetStatusesGroup.getSelectedItem());
				}
				newasset.setDescription(asset.getDescription());
				if (applicationManager.currentWorkDocId>0) {
					MobileWorkDoc workDoc = MobileWorkDoc.get(
							applicationManager.currentDocType, applicationManager.currentWorkDocId);
					newasset.setMovementNotes(workDoc.getCode());
				}
				asset= newasset;

				if (gpsField!=null) {
					gpsField.performRefreshCoordinates();
				}
				// The field last scanned into is found again by id, gets a fresh click handler and
				// is cleared for the next scan; the count goes up and sound 4 plays.
				scanTarget = findViewById(currentBarcodeField.getId());
				scanTarget.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						currentBarcodeField = scanTarget;
						barcodeFieldSelected(AssetFormController.this);
					}
				});
				if (scanTarget!=null) {
					scanTarget.setString("");
				}
				if (stockMovedLabel!=null) {
					stockMovedLabel.setText(""+(++stockMovedCount));
				}
				SoundPlayer soundPlayer = new SoundPlayer(4);
				soundPlayer.start();

			} else {
				// Outside a batch, non-stock saves open the options screen for the saved asset,
				// while stock capture stays on the form with a fresh asset.
				if (!isNewStock) {
					startController(AssetOptionsController.class, asset.getId(), 0);
				} else {
					// The next item is a new asset, in this one's status and org unit.
					MobileAsset next = new MobileAsset();
					next.setStatus(asset.getAssetStatus());
					next.setOrgUnitId(asset.getOrgUnitId());
					asset = next;
				}
				code.setString("");
			}

			return;
		} catch (ModelValidationException ex) {

			debug("Asset not found");

			SoundPlayer soundPlayer = new SoundPlayer(3);
			soundPlayer.start();

			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
		} 
	}

	private String getNextCode() {
		// The two settings are joined as strings, so the prefix is followed directly by the
		// current sequence value; this does not advance the sequence.
		return MobileSetting.getSettingValue("ASSET_PREFIX")
			+	MobileSetting.getSettingValue("ASSET_SEQ");
	}
	
	private boolean isAutoNumbering() {
		return !MobileSetting.isSettingBlank("ASSET_SEQ");
	}
	
	private void incrementCode() {
		// The sequence is read as an int and saved back as text one higher; e.g. "17" becomes
		// "18".
		MobileSetting.saveSetting("ASSET_SEQ",
				""+(MobileSetting.getIntValue("ASSET_SEQ")+1));
	}

	private void addStandardInspGroups(MobileAsset asset) {
		// The type's standard inspection group is copied into the asset's own group; a name clash
		// is printed and ignored, and the save goes on.
		MobileInspectionListGroup standardGroup = asset.getAssetType().getStandardInspectionGroup();
		debug("standardGroup="+standardGroup);
		// only add it if we found one
		if (standardGroup != null) {
			try {

				asset.getInspectionListGroup().addStandardGroup(
						standardGroup, 
						standardGroup.getDescription(), 
						true,
						true);

			} catch (MobileInspectionListGroup.GroupNameNotUniqueException e) {
				e.printStackTrace();
			}

		}
	}  

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the count and the two selected indices are saved; the rest of the form is rebuilt
		// from the asset in initialize.
		outState.putInt("stockMovedCount", stockMovedCount);

		if (assetTypesGroup != null) {
			debug("assetTypesGroup.getSelectedIndex()=" + assetTypesGroup.getSelectedIndex());
			outState.putInt("assetTypeIndex", assetTypesGroup.getSelectedIndex());
		}
		if (assetStatusesGroup != null) {
			outState.putInt("assetStatusIndex", assetStatusesGroup.getSelectedIndex());
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The saved indices are applied to the groups initialize rebuilt, which exist only in the
		// modes that create them.
		if (assetTypesGroup != null) {
			debug("savedInstanceState.getInt(assetTypeIndex)=" + savedInstanceState.getInt("assetTypeIndex"));
			assetTypesGroup.setSelectedIndex(savedInstanceState.getInt("assetTypeIndex"));
		}
		if (assetStatusesGroup != null) {
			assetStatusesGroup.setSelectedIndex(savedInstanceState.getInt("assetStatusIndex"));
		}
	}
	
	@Override
	public void onBackPressed() {
		// With scans still queued, going back asks first: yes discards the queue and closes, no
		// keeps the form open.
		if (!barcodes.isEmpty()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getLabel("barcodeList.confirmAreYouSure.message"));

			builder.setPositiveButton(Labels.get("YES"), (dialog, which) ->{
				dialog.dismiss();
				barcodes.clear();
				finish();
			});
			builder.setNegativeButton(Labels.get("NO"), (dialog, which) ->{
				dialog.dismiss();
			});


			AlertDialog alert = builder.create();
			// A missing dialog window only skips the animation; the dialog is still shown while
			// the activity is not finishing.
			try {
				alert.getWindow().getAttributes().windowAnimations = R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
			} catch (NullPointerException e) {
				Log.e(TAG, "showAlert: ", e);
			}

			if (!isFinishing()) {
				alert.show();
			}
		} else {
			super.onBackPressed();
		}
	}
}
