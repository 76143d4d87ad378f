/*
 * Shows the option menu for one stock take and records the items counted during it. initialize
 * loads the stock take from the intent's id extra and adds the fixed options that the current
 * user's roles allow. It then adds one entry for each next status. onSubmit opens a list screen or
 * the scanner, or starts ProcessStatusTask for a status entry. processStatus applies sign-off,
 * confirmation and then the status change. onActivityResult handles sign-off, status, scanner and
 * new-asset results. A scanned code is matched against expected items, then found items, then an
 * asset or material lookup, and each match adds a found item and saves the stock take with update.
 */
package net.telvelin.forcelink.mobile.controller;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.component.image.signaturemanager.SignoffController;
import net.telvelin.forcelink.mobile.model.MobileAsset;
import net.telvelin.forcelink.mobile.model.MobileMaterial;
import net.telvelin.forcelink.mobile.model.MobileStatus;
import net.telvelin.forcelink.mobile.model.MobileStockTake;
import net.telvelin.forcelink.mobile.model.MobileStockTakeExpectedItem;
import net.telvelin.forcelink.mobile.model.MobileStockTakeFoundItem;
import net.telvelin.forcelink.mobile.model.MobileUser;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.tasks.ProcessStatusTask;
import net.telvelin.forcelink.mobile.util.BarcodeField;
import net.telvelin.forcelink.mobile.util.ChoiceGroup;
import net.telvelin.forcelink.mobile.util.Container;
import net.telvelin.forcelink.mobile.util.Labels;
import net.telvelin.forcelink.mobile.util.MenuEnum;
import net.telvelin.forcelink.mobile.util.SoundPlayer;
import net.telvelin.forcelink.mobile.util.TextField;

public class StockTakeOptionsController extends AbstractMenuListController {
	private static final String TAG = "StockTakeOptionsContr";
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 * RESULT_PROCESS_STATUS is 1, the same code processStatus uses for sign-off, so a sign-off
	 * result runs through both of those branches there.
	 */
	public static final int RESULT_PROCESS_STATUS = 1;
	public static final int RESULT_NEW_SERIALISED_ASSET = 2;
	
	
	/**
	 * onSubmit matches the chosen entry against these constants with equals.
	 */
	private static final MenuEnum scanBarcodes = new MenuEnum(0, "scanBarcodes", R.drawable.barcode_scan);
	private static final MenuEnum captureQuantitiesForConsumables = new MenuEnum(1, "captureQuantitiesForConsumables", R.drawable.viewactivewos);
	private static final MenuEnum viewExpectedQuantities = new MenuEnum(2, "viewExpectedQuantities", R.drawable.viewactivewos);
	private static final MenuEnum viewExpectedSerialisedItems = new MenuEnum(3, "viewExpectedSerialisedItems", R.drawable.addmaterial);
	private static final MenuEnum viewMissingSerialisedItems = new MenuEnum(4, "viewMissingSerialisedItems", R.drawable.addmaterial);
	private static final MenuEnum viewFoundItems = new MenuEnum(5, "viewFoundItems", R.drawable.addmaterial);
	private static final MenuEnum viewFoundExceptions = new MenuEnum(6, "viewFoundExceptions", R.drawable.addmaterial);

	
	
	/**
	 * Loaded in initialize and reloaded from the saved id in onRestoreInstanceState; every found
	 * item is added to its list and persisted with update.
	 */
	MobileStockTake stockTake;
	/**
	 * Number of fixed options added before the status entries; it is only logged, in onSubmit.
	 */
	int optionsCount = 0;
	
	@Override
	public void initialize(Bundle b)  {
		// An absent id extra becomes 0; getStore is called on the result directly below, so the id
		// must resolve to a stock take.
		stockTake = MobileStockTake.get(getIntent().getLongExtra("id", 0));
		debug("stockTake=" + stockTake);
		blueBlockTitle.setText(getLabel("title"));
		blueBlockSubtitle.setText(stockTake.getStore().getDescription());
		// Scanning and consumable capture both need role 168 and a stock take that allows
		// capturing found items; the expected lists need role 169 and the found lists role 170.
		// Each role is checked on its own, so a user can get any mix of these options.
		if (MobileUser.getCurrentUser().hasRole(168L)&& stockTake.isCanCaptureFoundItems())
			addMenu(scanBarcodes);

		if (MobileUser.getCurrentUser().hasRole(168L)&& stockTake.isCanCaptureFoundItems())
			addMenu(captureQuantitiesForConsumables);

		if (MobileUser.getCurrentUser().hasRole(169L)) {
			addMenu(viewExpectedQuantities);
			addMenu(viewExpectedSerialisedItems);
			addMenu(viewMissingSerialisedItems);
		}
		if (MobileUser.getCurrentUser().hasRole(170L)) {
			addMenu(viewFoundItems);
			addMenu(viewFoundExceptions);
		}
		// Taken before the status loop, so it counts only the fixed options.
		optionsCount = size();
		
		// One entry per status reachable from the current one. The label resource is looked up by
		// name, e.g. system status id 4 gives status_4, and getIdentifier yields 0 when no such
		// string exists.
		for (MobileStatus status : stockTake.getStatus().getNextStatuses()) {
			addStatusOptionMenu(status, status.getVerb(), getResources().getIdentifier("status_" + status.getSystemStatusId(), "string", getPackageName()));
		}
	}	
	
	@Override
	public void onSubmit(Menu m) {
		debug("optionsCount=" + optionsCount);
		// Status entries carry their MobileStatus as the menu object. They are caught here and
		// return early, so the menuEnum chain below only handles the fixed options. Each status
		// chosen needs its own sign-off and confirmation.
		if (m.getObject() != null && m.getObject().getClass().equals(MobileStatus.class)) {
			signedOff = false;
			confirmedSure = false;
			Log.d(TAG, "ProcessStatusTask:2");
			new ProcessStatusTask(this).execute((MobileStatus)m.getObject());
			return;
		}
		// Only fixed options reach here; an entry that matches none of the branches does nothing.
		MenuEnum menuEnum = m.getMenuEnum();
		if (menuEnum.equals(scanBarcodes)) {
			startScanner();
		} else if (menuEnum.equals(viewExpectedQuantities)) {
			startController(StockTakeExpectedQuantitiesController.class, stockTake.getId(), 0);
		} else if (menuEnum.equals(captureQuantitiesForConsumables)) {
			startController(StockTakeCaptureConsumableQuantitiesController.class, stockTake.getId(), 0);
		} else if (menuEnum.equals(viewExpectedSerialisedItems)) {
			startController(StockTakeExpectedSerialisedItemsController.class, stockTake.getId(), 0);
		} else if (menuEnum.equals(viewMissingSerialisedItems)) {
			startController(StockTakeMissingSerialisedItemsController.class, stockTake.getId(), 0);
		} else if (menuEnum.equals(viewFoundItems)) {
			startController(StockTakeFoundItemsController.class, stockTake.getId(), 0);
		} else if (menuEnum.equals(viewFoundExceptions)) {
			// Opens the same screen as viewFoundItems, with an exceptionsOnly extra set to true
			// alongside the id.
			Intent i = new Intent(this, StockTakeFoundItemsController.class);
			i.putExtra("id", stockTake.getId());
			i.putExtra("exceptionsOnly", true);
			startActivity(i);
		}
	}
	
	/**
	 * Set from the sign-off result in onActivityResult and cleared in onSubmit when a status entry
	 * is chosen.
	 */
	public boolean signedOff = false;
	@Override
	public void processStatus(MobileStatus s) {
		// The checks run in order: sign-off first, then confirmation, then the status change. Each
		// stage re-enters processStatus once its flag is set. onSubmit resets signedOff and
		// confirmedSure when a status is chosen from the menu.
		if (s.hasRuleFlag(173L) && !signedOff) {
			debug("signoff required");
			// Request code 1 brings the result back to onActivityResult, which sets signedOff;
			// NO_HISTORY keeps the sign-off screen off the back stack once it is left.
			Intent i = new Intent(this, SignoffController.class);
			i.putExtra("imageType", "workDocImage");
			i.putExtra("statusId", s.getId());
			i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivityForResult(i, 1);
		} else if (s.hasRuleFlag(172L) && !confirmedSure) {
			debug("confirm are you sure");
			// runOnUiThread lets this branch be reached from any thread; the dialog's Yes button
			// sets confirmedSure and runs the status task again.
			runOnUiThread(()->showConfirmAreYouSure(s));
		} else {
			Log.d(TAG, "prerequisites met, updating status to " + s.getDescription());
			stockTake.setStatus(s);
			// System statuses 4 and 16 close this screen; any other status calls refresh and the
			// screen stays open.
			if (s.getSystemStatusId() == 4L || s.getSystemStatusId() == 16L)
				finish();
			else
				refresh();
		}
	}
	private void startScanner() {
		Intent i = new Intent(this, BarcodeScannerController.class);
		// Request code 2938 identifies the scan result in onActivityResult.
		startActivityForResult(i, 2938);
	}
		
	protected void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);
		// Only the id is saved, because onRestoreInstanceState reloads the stock take from it.
		b.putLong("stockTakeId", stockTake.getId());
    }
	
	protected void onRestoreInstanceState(Bundle b) {
		// Replaces the instance loaded in initialize with one fetched by the saved id; a missing
		// key gives 0.
		stockTake = MobileStockTake.get(b.getLong("stockTakeId", 0));
    }
	
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		super.onActivityResult(requestCode, resultCode, i);
		// Every branch below reads extras, so a result with no intent is dropped before any branch
		// runs.
		if (i == null) return;
		
		// Request code 101 is taken as a sign-off result as well as 1. When signed off, the image
		// id is attached to the stock take and saved, and signedOff stays true until the next
		// status is chosen.
		if (requestCode == 1 || requestCode == 101) {
			signedOff = i.getBooleanExtra("signedOff", false);
			Log.d(TAG, "signedOff=" + signedOff);
			if (signedOff) {
				stockTake.addSignature(i.getLongExtra("imageID", 0));
				stockTake.update();
			}
		}
		if (requestCode == RESULT_PROCESS_STATUS) {
			// A missing NEW_STATUS_ID gives 0, and the task runs only when MobileStatus.get
			// returns a status.
			MobileStatus newStatus = MobileStatus.get(i.getLongExtra("NEW_STATUS_ID", 0L));
			Log.d(TAG, "newStatus=" + newStatus);
			if (newStatus != null) {
				Log.d(TAG, "ProcessStatusTask:3");
				new ProcessStatusTask(this).execute(newStatus);
			}
		}
		System.out.println("");
		if (requestCode == 2938 && resultCode == RESULT_OK) {
			System.out.println("");
			// A fresh field is made for each scan. getDesiredBarcode is given the scanner's string
			// array, and everything below reads the chosen code back from currentBarcodeField.
			currentBarcodeField = new BarcodeField(this);
			getDesiredBarcode(i.getStringArrayExtra("barcode_result"));
			Log.d(TAG, "onActivityResult: Barcode: " + currentBarcodeField.getString());
			keepAlertVisible = true;
			// Checks the expected items first, then whether the code is already a found item. A
			// code that was already found gives a warning and sound 1 on either path, so scanning
			// the same code twice adds nothing the second time.
			MobileStockTakeExpectedItem expectedItem = stockTake.getExpectedItem(currentBarcodeField.getString());
			if (expectedItem != null) {
				Log.d(TAG, "expectedItem=" + expectedItem);
				MobileStockTakeFoundItem foundItem = stockTake.getFoundItem(currentBarcodeField.getString());
				Log.d(TAG, "foundItem=" + foundItem);
				if (foundItem == null) {
					if (expectedItem.getAssetId() > 0) { //no quantity prompt for serialised assets
						new SoundPlayer(2).start();
						// Serialised items are recorded with quantity 1, and the scanner reopens
						// at once for the next code.
						createFoundItem(currentBarcodeField.getString(), 1, "");
						startScanner();
					} else {
						new SoundPlayer(3).start();
						// Consumables need a quantity. promptMaterial is false here, so the
						// expected item's own material is recorded.
						promptQuantity(expectedItem.getMaterial().getDescription(), currentBarcodeField.getString(), false, expectedItem.getMaterial());
					} 
				} else {
					showAlert("This code has already been scanned", "Warning");
					new SoundPlayer(1).start();
				}
			} else {
				Log.d(TAG, "Barcode not found in expected items");
				MobileStockTakeFoundItem foundItem = stockTake.getFoundItem(currentBarcodeField.getString());
				Log.d(TAG, "foundItem=" + foundItem);
				if (foundItem != null) {
					showAlert("This code has already been scanned", "Warning");
					new SoundPlayer(1).start();
				} else {
					// Codes not yet found go to a background lookup; the asset or material match
					// is made in its onPostExecute.
					new GetSearchResult(currentBarcodeField.getString()).execute();
				}
			}
		}
			
		if (requestCode == RESULT_NEW_SERIALISED_ASSET && resultCode == RESULT_OK) {
			Log.d(TAG, "new asset created");
			// AssetFormController returns the new asset's id; 0 records nothing. Otherwise a found
			// item with quantity 1 and the asset's material is added and saved.
			long newAssetId = i.getLongExtra("newAssetId", 0);
			if (newAssetId != 0) {
				MobileAsset newAsset = MobileAsset.get(newAssetId);
				MobileStockTakeFoundItem foundItem = new MobileStockTakeFoundItem(newAsset.getCode(), 1.0, System.currentTimeMillis());
				foundItem.setMaterialId(newAsset.getMaterialId());
				stockTake.getFoundItems().add(foundItem);
				stockTake.update();
			}
		}
			
	}
	
	
	public void promptCaptureSerialisedAsset(String code) {
		// Role 1644239056 is needed to open the asset form. The store id goes in as parentAssetId,
		// and the result returns under RESULT_NEW_SERIALISED_ASSET.
		if (MobileUser.getCurrentUser().hasRole(1644239056L)) {
			Intent i = new Intent(this, AssetFormController.class);
			i.putExtra("isNewStock", true);
			i.putExtra("barcode", code);
			i.putExtra("parentAssetId", stockTake.getStoreId());
			i.putExtra("isNewStock", true);
			i.putExtra("fromController", "StockTakeOptionsController");
			startActivityForResult(i, RESULT_NEW_SERIALISED_ASSET);
		} else {
			showAlert("Sorry, you do not have rights to create new serialised assets");
		}
	}
	
	private void promptQuantity(String title, final String barcode, boolean promptMaterial, MobileMaterial material) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Please enter quantity of " + title);
		Container container = new Container(this);
		// Defaults to 1 and accepts decimal numbers, which the OK handler parses with
		// Double.parseDouble.
		final TextField tf = new TextField(this, getLabel("promptQuantity"), "1", 100, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		container.append(tf);
		@SuppressWarnings("unchecked")
		final ChoiceGroup<MobileMaterial> matChoice = new ChoiceGroup<>(this, getLabel("material"));
		if (promptMaterial) {
			container.append(matChoice);
			matChoice.appendAll(MobileMaterial.findAllActiveMaterials());
		}
		
		alertDialogBuilder.setView(container);
		alertDialogBuilder.setIcon(R.drawable.ic_launcher);
		alertDialogBuilder.setCancelable(true);
			
		alertDialogBuilder.setPositiveButton(Labels.get("OK"), (dialog, which)->{
			// With the material list shown, pressing OK without a choice only plays sound 1. Text
			// that fails to parse is caught, and nothing is recorded.
			if (promptMaterial && matChoice.getSelectedItem() == null) {
				new SoundPlayer(1).start();
			} else {
				try {
					createFoundItem(barcode, Double.parseDouble(tf.getString()), matChoice.getSelectedItem() != null ? matChoice.getSelectedItem() : material);
					dialog.dismiss();
				} catch (NumberFormatException e) {
				}
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		try {
			// A null window is caught and logged, and the dialog then opens without the custom
			// animation.
			alertDialog.getWindow().getAttributes().windowAnimations = R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
		} catch (NullPointerException e) {
			Log.e(TAG, "showAlert: ", e);
		}
		// The dialog is not shown while the activity is finishing.
		if (!isFinishing()) alertDialog.show();
		debug("showing alert=" + alertDialog);
	}
	
	/**
	 * Records an item with free text instead of a material. It is used for serialised scans, with
	 * empty text, and for assets found by the lookup.
	 */
	private void createFoundItem(String barcode, double quantity, String description) {
		MobileStockTakeFoundItem foundItem = new MobileStockTakeFoundItem(barcode, quantity, System.currentTimeMillis());
		foundItem.setUnknownItemDescription(description);
		stockTake.getFoundItems().add(foundItem);
		stockTake.update();
	}
	/**
	 * Records a consumable with its material id. The description joins the code and the material,
	 * e.g. code ABC with material Cable gives ABC:Cable.
	 */
	private void createFoundItem(String barcode, double quantity, MobileMaterial material) {
		MobileStockTakeFoundItem foundItem = new MobileStockTakeFoundItem(barcode, quantity, System.currentTimeMillis());
		foundItem.setMaterialId(material.getId());
		foundItem.setUnknownItemDescription(barcode + ":" + material.getDescription());
		stockTake.getFoundItems().add(foundItem);
		stockTake.update();
	}
	/**
	 * Set only by the Yes button of the confirmation dialog, and cleared in onSubmit.
	 */
	private boolean confirmedSure = false;

	/**
	 * Looks up a code that matched no expected or found item. The background step asks the mobile
	 * service for the asset only when online. onPostExecute then reads the local records through
	 * MobileAsset.getByCode rather than using the service's return value.
	 */
	private class GetSearchResult extends AsyncTask<Void, Void, Void> {

		private String searchString = "";

		public GetSearchResult(String theSearchString) {
			searchString = theSearchString;
		}

		protected void onPreExecute() {
			loading();
		}

		protected Void doInBackground(Void... params) {
			Log.d(TAG, "Searching for :" + searchString);
			try {
				if (applicationManager.isOnline())
					applicationManager.getMobileService().getAssetByCode(searchString);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			ready();
			new SoundPlayer(3).start();
			MobileAsset assetFound = MobileAsset.getByCode(searchString);
			Log.d(TAG, "Barcode not found in expected items");
			if (assetFound != null) {
				// An asset under this store is recorded with an explanatory note. An asset under
				// another store is recorded too, and the message naming the code and its current
				// parent is shown to the user.
				if (assetFound.getParentAssetId() == stockTake.getStoreId()) {
					Log.d(TAG, "Not expected, but found under this store anyway, probably moved here after stock take creation");
					createFoundItem(searchString, 1.0, "Not expected, but found under this store anyway, probably moved here after stock take creation");
				} else {
					String message = getLabel("assetExistsButNotExpectedInThisStore", new String[]{searchString, assetFound.getParentAsset() == null ? "" : assetFound.getParentAsset().getDescription()});
					showAlert(message);
					createFoundItem(searchString, 1.0, message);
				}
			} else {
				MobileMaterial materialFound = null;
				// Only the first material matching the code is used.
				for (MobileMaterial mat : MobileMaterial.findMaterialsByCode(searchString, false, false)) {
					materialFound = mat;
					break;
				}
				if (materialFound != null) {
					promptQuantity(materialFound.getDescription(), searchString, materialFound == null, materialFound);
				} else {
					// Neither an asset nor a material matches. Yes opens the asset form through
					// promptCaptureSerialisedAsset, while No only shows a message and records
					// nothing.
					AlertDialog.Builder b = new AlertDialog.Builder(StockTakeOptionsController.this);
					b.setTitle("Unknown barcode");
					b.setMessage("Barcode '" + searchString + "' is unknown. Is this a serialised asset?");
					b.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							promptCaptureSerialisedAsset(searchString);
						}
					});
					b.setNegativeButton("No", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							showAlert("Please ask your stock administrator to create this material");
						}
					});
					b.create().show();
				}
			}
 		}
	}
	
	private void showConfirmAreYouSure(final MobileStatus s) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// The message fills in the status verb and MobileWorkDoc's current long title. No only
		// dismisses, so confirmedSure stays false and the status is unchanged.
		alertDialogBuilder.setMessage(getLabel("confirmAreYouSure.message", new String[]{s.getVerb(), MobileWorkDoc.getCurrentLongTitle()}));
		alertDialogBuilder.setPositiveButton(Labels.get("YES"), (dialog, which) -> {
			dialog.dismiss();
			confirmedSure = true;
			Log.d(TAG, "ProcessStatusTask:4");
			new ProcessStatusTask(this).execute(s);
		});
		alertDialogBuilder.setNegativeButton(Labels.get("NO"), (dialog, which) -> 
			dialog.dismiss());
		AlertDialog alertDialog = alertDialogBuilder.create();
		try {
			alertDialog.getWindow().getAttributes().windowAnimations = R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
		} catch (NullPointerException e) {
			Log.e(TAG, "showAlert: ", e);
		}
		if (!isFinishing()) alertDialog.show();
	}

}
