/*
 * Builds and runs the options screen for one asset, which is loaded from the id passed in the
 * launching intent together with an optional work doc context. initialize() fills a menu list from
 * fixed options, which are gated by labels, user roles, asset type and work doc state. It then
 * adds next-status entries and, from a background thread, the child assets sorted by proximity
 * when location permission allows. onSubmit() sends each choice to another controller, to a status
 * task, or to in-screen flows that re-parent the asset: installing a child from a store, returning
 * it to a store, or marking it due for return on the work doc's bill of materials. Each of these
 * flows saves the asset with update() and then calls updateNotification("Asset").
 */
package net.telvelin.forcelink.mobile.controller;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.component.image.photomanager.PhotoManagerController;
import net.telvelin.forcelink.mobile.model.MobileAsset;
import net.telvelin.forcelink.mobile.model.MobileBillOfMaterialsItem;
import net.telvelin.forcelink.mobile.model.MobileInspectionListGroup;
import net.telvelin.forcelink.mobile.model.MobileReferenceListSetting;
import net.telvelin.forcelink.mobile.model.MobileSetting;
import net.telvelin.forcelink.mobile.model.MobileStatus;
import net.telvelin.forcelink.mobile.model.MobileUser;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.model.MobileWorkOrder;
import net.telvelin.forcelink.mobile.model.ModelValidationException;
import net.telvelin.forcelink.mobile.service.MobileService;
import net.telvelin.forcelink.mobile.tasks.LoadInspectionListGroupTask;
import net.telvelin.forcelink.mobile.tasks.ProcessStatusTask;
import net.telvelin.forcelink.mobile.util.Button;
import net.telvelin.forcelink.mobile.util.ChoiceGroup;
import net.telvelin.forcelink.mobile.util.Container;
import net.telvelin.forcelink.mobile.util.Labels;
import net.telvelin.forcelink.mobile.util.MenuEnum;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;
import net.telvelin.forcelink.mobile.util.PerformsPermissionBasedAction;
import net.telvelin.forcelink.mobile.util.StringItem;
import net.telvelin.forcelink.mobile.util.TextField;

/**
 * Menu-driven screen for a single asset; its list holds fixed option rows, then status rows, then
 * child asset rows that are appended later.
 */
public class AssetOptionsController extends AbstractMenuListController {
	private static final String TAG = "AssetOptionsController";
	/**
	 * Asset this screen shows, loaded in initialize(); nearly every menu action reads or
	 * re-parents it.
	 */
	MobileAsset asset;
	/**
	 * Serial number field of the install-from-store dialog; it is created only when that dialog
	 * opens, and the search task and setBarcodeString() read it afterwards.
	 */
	private TextField assetCode;
	/**
	 * Static, so it holds the fixed-option count of the most recently initialized instance; it is
	 * set before status and child rows are added.
	 */
	private static int optionsCount;
	/**
	 * Work doc the asset was opened from, or null when none was passed; removeAssetToBOM() may set
	 * it later from the asset's active work docs.
	 */
	MobileWorkDoc currentWorkDoc;
	/**
	 * Doc type id from the intent, 0 when absent; it is passed on when drilling into children and
	 * when restarting this screen.
	 */
	int currentDocType = 0;
	List<MobileAsset> childAssets;

	private long currentSelectedStatusId = 0; //default the status
	/**
	 * Screen opened after a customer is linked to this asset; if starting it throws,
	 * CustomerOptionsController is opened instead.
	 */
	public static Class<? extends AbstractController> nextScreenClass;
	/**
	 * Static flags set by other screens to show a link option here; each is reset to false once
	 * its link is made, so later asset screens stop offering it.
	 */
	public static boolean linkCustomerToAsset = false;
	public static boolean linkWorkDocToAsset = false;

	/**
	 * Fixed option rows; each numeric id is unique and the key names the label used for the row's
	 * text and visibility checks.
	 */
	private static final MenuEnum
			assetDetails = new MenuEnum(0,  "assetDetails", R.drawable.viewactivewos),
			editAsset = new MenuEnum(1,  "editAsset", R.drawable.edit),
			addChild = new MenuEnum(2,  "addChild", R.drawable.plus),
			inspectionList = new MenuEnum(3, "inspectionList", R.drawable.inspectionlist),
			capturePhoto = new MenuEnum(4,  "capturePhoto", R.drawable.captureimage),
			notes = new MenuEnum(5, "notes", R.drawable.addworknote),
			addChildFromStore = new MenuEnum(6, "addChildFromStore", R.drawable.fromstore),
			removeToStore = new MenuEnum(7, "removeToStore", R.drawable.minus),
			viewMap = new MenuEnum(8, "viewMap", R.drawable.viewmap),
			createWorkOrderForAsset = new MenuEnum(9, "createWorkOrderForAsset", R.drawable.createworkorder),
			createWorkRequestForAsset = new MenuEnum(10, "createWorkRequestForAsset", R.drawable.createworkrequest),
			menuLinkWorkDocToAsset = new MenuEnum(11, "linkWorkDocToAsset", R.drawable.link),
			menuLinkCustomerToAsset = new MenuEnum(12, "linkCustomerToAsset", R.drawable.link),
			navigate = new MenuEnum(13, "navigate", R.drawable.navigation2),
			designateWorkLocation = new MenuEnum(14, "designateWorkLocation", R.drawable.viewactivewos),
			captureActualWaypoints = new MenuEnum(15, "captureActualWaypoints", R.drawable.google_maps),
			addChildFromBOM = new MenuEnum(16, "addChildFromBOM", R.drawable.fromstore),
			removeToBOM = new MenuEnum(17, "removeToBOM", R.drawable.minus),
			assetSwapUsingBOM = new MenuEnum(18, "assetSwapUsingBOM", R.drawable.swap),
			viewAttachments = new MenuEnum(19, "viewAttachments", R.drawable.paperclip),
			shareLocation = new MenuEnum(20, "shareLocation", R.drawable.google_maps),
			viewInTree = new MenuEnum(21, "viewInTree", R.drawable.asset_tree),
			advancedSearchChildren = new MenuEnum(22, "advancedSearchChildren", R.drawable.search),
			customAssetView = new MenuEnum(23, "customAssetView", R.drawable.chart);

	/**
	 * Reads the intent extras and then builds the menu in display order. If the asset is missing,
	 * an alert is shown and the method returns before any menu is added; the screen closes when
	 * the alert button is pressed.
	 */
	@Override
	public void initialize(Bundle savedInstanceState) {
		applicationManager.currentModelClass = MobileAsset.class;
		// Published on the shared application manager so other screens can tell which asset is
		// current; 0 when no id extra was given.
		applicationManager.currentAssetId = getIntent().getLongExtra("id", 0);
		asset = MobileAsset.get(applicationManager.currentAssetId);
		currentDocType = getIntent().getIntExtra("currentDocTypeId", 0);
		// A missing currentWorkDocId gives id 0, which is looked up with the doc type; the rest of
		// the code treats a null result as "no work doc".
		currentWorkDoc = MobileWorkDoc.get(currentDocType, getIntent().getLongExtra("currentWorkDocId",0));

		// Guards everything below, which dereferences asset without further checks.
		if (asset == null) {
			showAlert("Asset details could not be retrieved. Please refresh your caches and allow for complete sychronization. If this problem persists, contact your administrator", "Asset Not Found",
					(dialog, which) -> finish(),
					null
			);
			return;
		}

		debug("app.curreAssId=" + applicationManager.currentAssetId);
		debug("asset=" + asset);

		blueBlockTitle.setText(getLabel("title"));

		try {
			// Subtitle from an expression label evaluated against the asset; if that yields blank,
			// it falls back to the plain subtitle label with the asset code, or with "Asset Code
			// Pending" when the code is blank.
			final String label = decodeELText(getLabel("subtitle"), asset);
			blueBlockSubtitle.setText((MobileStringUtils.isBlank(label) ? getLabel("subtitle", !MobileStringUtils.isBlank(asset.getCode()) ? asset.getCode() : "Asset Code Pending") : label));
		} catch (final NullPointerException e) {
			e.printStackTrace();
		}

		addMenu(assetDetails, "asset");

		// The inspection row appears only when its label is set and the asset has a group id above
		// 0; its outstanding-item count is filled in later.
		if (!isLabelBlank(inspectionList)) {
			try {
				if(asset.getInspectionListGroupId()>0) {
					Menu m = addMenu(inspectionList, new String[0]);

					if(m!=null) {
						final Menu menu=m;
						// Counting the descendants of the group can be slow, so it runs off the UI
						// thread; a null pointer while counting is logged and the count stays 0.
						new AsyncTask<Long, Void, Integer>() {

							@Override
							protected Integer doInBackground(Long... idList) {
								int count = 0;

								try {
									count = MobileInspectionListGroup.loadGroup(idList[0]).countDescendantOutstandingItems();
								} catch(NullPointerException e) {
									Log.e(TAG, "Error getting inspection for id="+idList[0], e);
									reportCrashToCrashlytics(e, "Counting Outstanding Items", getClass());
								}

								return count;
							}

							@Override
							protected void onPostExecute(Integer result) {
								// Runs on the UI thread, so the row's count text can be updated
								// and the list redrawn here.
								menu.count = (result==null ? "0" : result.toString());
								notifyDataSetChanged();
							}
						}.execute(asset.getInspectionListGroupId());
					}
				}
			} catch(NullPointerException e) {
				e.printStackTrace();
				showAlert("Asset's Inspection List has not loaded completely.", "Loading", (dialog, which) -> {
					reportCrashToCrashlytics(e, "NullPointer Encountered while opening asset options. Closing screen.", getClass());
					dialog.dismiss();
					finish();
				}, null);
			}

		}

		if(MobileUser.getCurrentUser().hasRole(8L)) {
			addMenu(editAsset);
			addMenu(addChild);
		}

		if(!isLabelBlank(capturePhoto))
			try {
				addMenu(capturePhoto, new String[0], "" + asset.getImageCount());
			} catch (NullPointerException e) {
				e.printStackTrace();
				reportCrashToCrashlytics(e, "Asset is null. Closing screen.", getClass());
				showAlert("There was a problem loading this asset. Please try again.",
						"Asset Not Loading",
						(dialog,which) ->  {
							dialog.dismiss();
							finish();
						} ,
						null
				);
			}
		
		addMenu(notes);

		if(MobileUser.getCurrentUser().hasRole(8L) || MobileUser.getCurrentUser().hasRole(36L)) {
			if(!isLabelBlank(addChildFromStore))
				addMenu(addChildFromStore);

			// Installing from the BOM needs a work doc whose bill of materials still has issued
			// assets available; without one the row is hidden.
			if(!isLabelBlank(addChildFromBOM) && currentWorkDoc!=null && !currentWorkDoc.getBillOfMaterialsGroup().getAvailableIssuedAssets().isEmpty())
				addMenu(addChildFromBOM);

			debug("assetType="+asset.getAssetType().getDescription());
			debug("MSI="+asset.getAssetType().isEquipment());
			debug("currentWorkDoc="+currentWorkDoc);

			if(!isLabelBlank(removeToStore)  && asset.getAssetType().isEquipment()) {
				addMenu(removeToStore);
			}

			debug("removeToBOM Label="+getLabel("removeToBOM"));
			// Only equipment that currently has a parent (parent id above 0) can be marked for
			// return on the BOM.
			if(!isLabelBlank(removeToBOM) && asset.getAssetType().isEquipment() && asset.getParentAssetId()>0) {
				addMenu(removeToBOM);
			}

			 // A swap needs a work doc with available issued assets, and the asset must be
			 // equipment.
			 if(!isLabelBlank(assetSwapUsingBOM) && currentWorkDoc!=null && asset.getAssetType().isEquipment() && !currentWorkDoc.getBillOfMaterialsGroup().getAvailableIssuedAssets().isEmpty())
			addMenu(assetSwapUsingBOM);
		}

		if(!isLabelBlank(viewMap))
			addMenu(viewMap);

		if(!isLabelBlank(navigate))
			addMenu(navigate);

		if(MobileUser.getCurrentUser().hasRole(13L)) {
			addMenu(createWorkOrderForAsset);
		}

		if(MobileUser.getCurrentUser().hasRole(14L)) {
			addMenu(createWorkRequestForAsset);
		}

		if(linkWorkDocToAsset && currentWorkDoc!=null) {
			addMenu(menuLinkWorkDocToAsset, new String[]{MobileWorkDoc.getLongTitle(currentDocType)});
		}

		if(linkCustomerToAsset && applicationManager.currentCustomer!=null) {
			addMenu(menuLinkCustomerToAsset);
		}

		// Designating a work location applies only to functional-location assets opened from a
		// work order.
		if(asset.getAssetType().isFunctionalLocation() && currentWorkDoc!=null && currentDocType== MobileWorkDoc.DOCTYPE_WORKORDER) {
			addMenu(designateWorkLocation);
		}

		if(!MobileStringUtils.isBlank(asset.getAssetType().getGeometryType()))
			addMenu(captureActualWaypoints);

		if(!isLabelBlank(viewAttachments)) {
			addMenu(viewAttachments, new String[0], "" + asset.getAttachments().length);
		}

		// The share row is hidden when either coordinate is exactly 0.0, because such an asset is
		// treated as having no position.
		if(asset.getLatitude() != 0.0 && asset.getLongitude() != 0.0) {
			addMenu(shareLocation);
		}

		addMenu(viewInTree);
		if (asset.getAssetStatus().hasRuleFlag(193L)) {
			addMenu(advancedSearchChildren);
		}
		addMenu(customAssetView);

		// Taken after the last fixed option and before the status rows, so it counts only the
		// fixed options.
		optionsCount = size();
		// Adds one row for each status the current status can move to. Each row holds its
		// MobileStatus, which onSubmit() detects by class; the string resource is looked up by
		// "status_" plus the system status id, and getIdentifier returns 0 when no such resource
		// exists.
		for(MobileStatus ms : asset.getAssetStatus().getNextStatuses()){
			String verb = ms.getVerb();
			int resId = getResources().getIdentifier("status_"+ms.getSystemStatusId() , "string", getPackageName());
			addStatusOptionMenu(ms, verb, resId);
		}

		loading();
		// A setting above 0 caps how many children are loaded; 0 or less loads all of them.
		final int limitChildren =  MobileSetting.getIntValue("ASSET_OPTIONS_LIMIT_CHILD_RESULTS");
		Log.d(TAG, "limitChildren="+limitChildren);
		// Populate Child Assets and then immediately Sort and Add dynamically
		new Thread(() -> {
			// Child lookup can hit storage, so it runs on this plain thread rather than the UI
			// thread; loading() above stays on until ready() is called in one of the two branches.
			final List<MobileAsset> childAssets = limitChildren > 0 ? asset.getChildAssets(limitChildren) : asset.getChildAssets();

			// The first lambda runs when fine location permission is held or granted, and the
			// second runs when it is denied. The action is kept in a field so
			// onRequestPermissionsResult() can resume it after the system prompt.
			childAssetsSortingAction = performPermissionBasedAction(() -> {
				FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(AssetOptionsController.this);
				Task<Location> locationResult = fusedLocationProviderClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, new CancellationTokenSource().getToken());
				locationResult.addOnCompleteListener(task -> {
					// The child rows and ready() are reached whether or not a location arrives;
					// children are sorted by distance only when the fix succeeded and is not null,
					// and otherwise they keep the order in which they were loaded.
					Location location = task.isSuccessful() ? task.getResult() : null;
					if (task.isSuccessful() && location != null) {
						MobileAsset.sort(childAssets, location);
					}
						// This loop variable shadows the screen's asset field; inside the loop,
						// asset means each child.
						for (MobileAsset asset : childAssets) {
							addDynamicMenu(asset, asset.getListText(), R.drawable.greenrightarrow);
						}
						ready();
				});
			},() -> {
				// Without permission, children are still sorted, but against a new Location whose
				// coordinates were never set, instead of a device fix.
				MobileAsset.sort(childAssets, new Location(""));
				for (MobileAsset child : childAssets) addDynamicMenu(child, child.getListText(), R.drawable.greenrightarrow);
				ready();
			}, Manifest.permission.ACCESS_FINE_LOCATION, CHILD_ASSET_SORT_LOCATION_REQUEST, getString(R.string.search_or_sort_by_proximity_disabled), getString(R.string.location_permission_required_for_searching_or_sorting));

			// Checks the permission and runs one branch at once, or requests the permission with
			// request code CHILD_ASSET_SORT_LOCATION_REQUEST.
			childAssetsSortingAction.run();

		}).start();

	}

	/**
	 * Looks up a store asset by the code typed into assetCode. The service call in the background
	 * populates local data, and the local search afterwards decides which dialog follows.
	 */
	private class GetSearchResult extends AsyncTask<String, Void, Void> {
		private MobileAsset assetToInstall = null;

		protected void onPreExecute() {
			loading();
		}

		@Override
		protected Void doInBackground(String... params) {
			MobileService s=applicationManager.getMobileService();
			try {
				s.searchStoreAssetByCode(params[0]);
			} catch(Exception e) {
				Log.e(TAG, "doInBackground: GetSearchResult", e);
			}

			return null;
		}

		/**
		 * Searches local store assets again using the current text of the field rather than the
		 * value passed to execute(). One match opens the confirm dialog, none reopens the entry
		 * dialog with a not-found line, and several open a chooser.
		 */
		protected void onPostExecute(Void result) {

			List<MobileAsset> assets=MobileAsset.searchStoreAssets(assetCode.getString());
			ready();

			if(assets.size()==1) {
				assetToInstall=assets.get(0);
				installSelectedStoreAsset(assetToInstall, true);
			} else if(assets.size()==0) {
				showInstallAssetFromStore(true);
			} else {
				selectAssetInStore(assets);
			}
		}
	}

	/**
	 * Request code that links the location permission prompt back to childAssetsSortingAction.
	 */
	private static final int CHILD_ASSET_SORT_LOCATION_REQUEST = 100;

	/**
	 * Set on the child-loading thread in initialize(); a permission result arriving before it is
	 * set would find it null.
	 */
	private PerformsPermissionBasedAction childAssetsSortingAction;

	/**
	 * Only CHILD_ASSET_SORT_LOCATION_REQUEST is handled; other codes are ignored in both branches.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result array, for example after the prompt is interrupted, counts as a denial.
		if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
			switch (requestCode) {
				case CHILD_ASSET_SORT_LOCATION_REQUEST:
					childAssetsSortingAction.permissionGranted();
					break;
			}
		} else {
			switch (requestCode) {
				case CHILD_ASSET_SORT_LOCATION_REQUEST:
					childAssetsSortingAction.permissionDenied();
					break;
			}
		}
	}

	/**
	 * Prompts for a serial number, which can be typed or scanned, and searches the store with it;
	 * notFound adds a line saying the last search found nothing.
	 */
	private void showInstallAssetFromStore(boolean notFound) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getLabel("installFromStore"));

		builder.setCancelable(true);
		final Container c = new Container(this);
		builder.setView(c);

		final Button submit = new Button(this, Labels.get("SUBMIT"));
		final AlertDialog dialog = builder.create();
		try {
			dialog.getWindow().getAttributes().windowAnimations = R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
		} catch(NullPointerException e) {
			Log.e(TAG, "showAlert: ", e);
		}

		if(notFound)
			c.addView(new StringItem(this,getLabel("notFoundInStore"), null));

		// Replaces any earlier field, so GetSearchResult and setBarcodeString() always use the
		// field of the dialog opened most recently.
		assetCode = new TextField(this, Labels.get("serialNo"), "", 250, 0);
		assetCode.setBarcodeListener(this);
		c.addView(assetCode);

		c.addView(submit);

		// The dialog is dismissed right after the search starts; the result comes back through
		// GetSearchResult.onPostExecute().
		submit.setOnClickListener(v -> {
			new GetSearchResult().execute(assetCode.getString());

			dialog.dismiss();
		});

		dialog.show();
	}

	/**
	 * With confirmFirst false and a parent type that accepts this asset type, the install happens at once,
	 * with a work doc note. Otherwise a result dialog is shown, and its submit button is added
	 * only when the type fits.
	 */
	private void installSelectedStoreAsset(MobileAsset asset2Install, boolean confirmFirst) {
		// Captured before re-parenting, because the work doc note describes the location the asset
		// is moving from.
		if(!confirmFirst && asset2Install.getAssetType().canBeChildOfParentTypeId(asset.getAssetTypeId())) {
			MobileAsset oldParentAsset=asset2Install.getParentAsset();

			// The install takes effect when the asset's parent is set to this screen's asset, and
			// it is persisted by update() below.
			asset2Install.setParentAsset(asset);
			if(currentWorkDoc!=null) {
				asset2Install.setMovementNotes(currentWorkDoc.getCode());

				String note = getLabel("installFromStoreWorkDocNote", asset2Install.getAssetType().getDescription(),
						asset2Install.getCode(),
						asset2Install.getSerialNo(),
						oldParentAsset.getDescription(),
						asset.getCode(),
						asset.getDescription());

				currentWorkDoc.addWorkDocNote(note, MobileReferenceListSetting.Setting.NOTE_TYPE_FEEDBACK_FROM_FIELD);

				currentWorkDoc.getBillOfMaterialsGroup().addMaterial(asset2Install, MobileBillOfMaterialsItem.TransactionType.INSTALLED_IN_FIELD);
			}
			asset2Install.update();

			// Reset so the parent's cached data, such as its children, is reloaded on refresh.
			asset.reset();
			updateNotification("Asset");
			assetInstallCompleted();

		} else {
			AlertDialog.Builder b=new AlertDialog.Builder(this);
			b.setTitle(getLabel("storeSearchResult"));

			b.setCancelable(true);
			final Container c=new Container(this);
			b.setView(c);

			final Button submit=new Button(this,Labels.get("SUBMIT"));


			// asset2Install is dereferenced in the condition above, so this null check protects
			// only the dialog branch.
			if(asset2Install!=null) {
				c.addView(new StringItem(this,getLabel("foundInStore")+":",asset2Install.getDescription()));

				// When the type cannot be a child of this asset's type, no submit button is added,
				// so the dialog only reports the invalid type.
				if(asset2Install.getAssetType().canBeChildOfParentTypeId(asset.getAssetTypeId())) {
					c.addView(new StringItem(this,getLabel("assetStore")+":",asset2Install.getParentAsset().getDescription()));
					c.addView(submit);
				} else {
					c.addView(new StringItem(this,getLabel("invalidParentType")+":",asset2Install.getAssetType().getDescription()));
				}
			} else {
				c.addView(new StringItem(this,getLabel("notFoundInStore"),null));
			}

			final AlertDialog d=b.create();
			try {
				d.getWindow().getAttributes().windowAnimations = R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
			} catch(NullPointerException e) {
				Log.e(TAG, "showAlert: ", e);
			}
			d.show();

			// Unlike the immediate path, this confirmed install adds no work doc note and does not
			// reset the parent asset.
			submit.setOnClickListener(v -> {
				asset2Install.setParentAsset(asset);

				if(currentWorkDoc!=null) {
					asset2Install.setMovementNotes(currentWorkDoc.getCode());

					currentWorkDoc.getBillOfMaterialsGroup().addMaterial(asset2Install, MobileBillOfMaterialsItem.TransactionType.INSTALLED_IN_FIELD);
				}
				asset2Install.update();
				updateNotification("Asset");
				d.dismiss();
				assetInstallCompleted();
			});
		}
	}

	/**
	 * Shown after an install; offers three choices: refresh this screen to see the new child, add
	 * materials to the work doc, or close back to the work doc options.
	 */
	private void assetInstallCompleted() {
		ApplicationManager.debug("assetInstallCompleted()");
		AlertDialog.Builder b=new AlertDialog.Builder(this);
		b.setTitle(getLabel("assetInstallCompleted"));

		b.setCancelable(true);
		final Container c=new Container(this);
		b.setView(c);

		final AlertDialog d=b.create();
		try {
			d.getWindow().getAttributes().windowAnimations = R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
		} catch(NullPointerException e) {
			Log.e(TAG, "showAlert: ", e);
		}
		Button b1, b2, b3;

		b1 = new Button(this,Labels.get("Button.viewInstalledEquipment"));
		c.addView(b1);

		b1.setOnClickListener(v -> {
			d.dismiss();
			refresh(Refreshable.DATA);
		});
		b2 = new Button(this,Labels.get("Button.addMaterials"));
		c.addView(b2);

		// Reads currentWorkDoc without a null check, so this button expects that the screen was
		// opened with a work doc.
		b2.setOnClickListener(v -> {
			startController(MaterialAdditionController.class, currentWorkDoc.getBillOfMaterialsGroupId());
			d.dismiss();
			finish();
		});
		b3 = new Button(this,Labels.get("Button.close"));
		c.addView(b3);

		// Returns to the work doc options and closes this screen.
		b3.setOnClickListener(v -> {
			startActivity(new Intent(AssetOptionsController.this,WorkDocOptionsController.class));
			d.dismiss();
			finish();
		});
		d.show();
	}

	/**
	 * Lists several store matches; picking one calls installSelectedStoreAsset() with confirmFirst
	 * false, so a fitting type is installed at once with no second dialog.
	 */
	private void selectAssetInStore(List<MobileAsset> assets) {
		AlertDialog.Builder b=new AlertDialog.Builder(this);
		b.setTitle(getLabel("assetInstallCompleted"));

		b.setCancelable(true);
		final ChoiceGroup<MobileAsset> c=new ChoiceGroup<>(this,getLabel("selectAssetInStore"));
		b.setView(c);

		final AlertDialog d=b.create();
		try {
			d.getWindow().getAttributes().windowAnimations = R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
		} catch(NullPointerException e) {
			Log.e(TAG, "showAlert: ", e);
		}
		c.appendAll(assets);

		// The chooser is dismissed after the install starts, so the completion dialog from
		// assetInstallCompleted() is what stays visible.
		c.setItemStateListener((changedItem, index) -> {
			installSelectedStoreAsset(changedItem, false);
			d.dismiss();
		});
		d.show();
	}

	/**
	 * Lets the user pick the store this asset is returned to; the configured default store is
	 * marked in the list.
	 */
	private void showStores() {
		AlertDialog.Builder b=new AlertDialog.Builder(this);
		b.setTitle(getLabel("assetInstallCompleted"));

		b.setCancelable(true);
		final ChoiceGroup<String> c=new ChoiceGroup<>(this,getLabel("selectStore"));
		b.setView(c);

		final AlertDialog d=b.create();
		try {
			d.getWindow().getAttributes().windowAnimations = R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
		} catch(NullPointerException e) {
			Log.e(TAG, "showAlert: ", e);
		}

		// Stays 0 when the setting is missing or is not a number, so in that case no entry gets
		// the default mark.
		long defaultStoreId = 0;

		try {
			defaultStoreId = Long.parseLong(MobileSetting.getSettingValue("defaultStoreId"));
		} catch(Exception e) {
			// handled below
		}

		final List<MobileAsset> stores = MobileAsset.getAllStores();

		// Entries are appended in the same order as stores, so the index given to the listener
		// maps straight back to the store.
		for(MobileAsset store : stores) {
			if(store.getId() == defaultStoreId) {
				c.append(store.getDescription() + " (" + getLabel("defaultStore") + ")");
			} else {
				c.append(store.getDescription());
			}
		}

		// Moves the asset under the chosen store, then opens the old parent's options, or the main
		// menu when there was no parent.
		c.setItemStateListener((item, index) -> {
			final MobileAsset selectedStore = stores.get(index);
			final MobileAsset oldParentAsset=asset.getParentAsset();

			asset.setParentAsset(selectedStore);
			if(currentWorkDoc!=null) {
				asset.setMovementNotes(currentWorkDoc.getCode());
			}
			asset.update();
			updateNotification("Asset");

			// The old parent is reset so its options screen loads without the moved child.
			if(oldParentAsset!=null) {
				oldParentAsset.reset();
				startController(AssetOptionsController.class, oldParentAsset.getId(), 0);
				finish();
			} else {
				finish();
				startController(MainMenuController.class);
			}

			d.dismiss();
		});
		d.show();
	}

	/**
	 * Receives a scanned code for the serial field and shows the dialog again; assetCode must
	 * already exist, so the install dialog has to have been opened first.
	 */
	public void setBarcodeString(String code) {
		assetCode.setString(code);
		//reopen the alert
		alert.show();
	}

	/**
	 * Handles a tap on any row. Status rows start a ProcessStatusTask, rows without a MenuEnum are
	 * child assets, and all other rows are matched against the fixed options.
	 */
	@Override
	public void onSubmit(Menu menu) {
		debug("optionsCount="+optionsCount);
		//check to make sure there is an obj
		if(menu.getObject() !=null && menu.getObject().getClass().equals(MobileStatus.class)){
			Log.d(TAG, "ProcessStatusTask:2");
			new ProcessStatusTask(this).execute((MobileStatus) menu.getObject());
			return;
		}

		MenuEnum m = menu.getMenuEnum();

		// Child rows are added with addDynamicMenu() and have no MenuEnum. A new options screen is
		// opened for the child with the same doc context; a work doc id of 0 means none.
		if(m==null) {
			MobileAsset childAsset=(MobileAsset)menu.getObject();
			Intent intent=new Intent(this,AssetOptionsController.class);
			intent.putExtra("id", childAsset.getId());
			intent.putExtra("currentDocTypeId", currentDocType);
			intent.putExtra("currentWorkDocId", (currentWorkDoc==null ? 0 : currentWorkDoc.getId()));
			startActivity(intent);
			return;
		}
		

		MenuEnum menuEnum = menu.getMenuEnum();
		if(menuEnum.equals(assetDetails)) {
			startController(AssetDetailsController.class, asset.getId(), 0);
		} else if(menuEnum.equals(editAsset)) {
			debug("launching AssetFormController");
			startController(AssetFormController.class, asset.getId(), 0);
		} else if(menuEnum.equals(addChild)) {
			// Reset first so that, on return, the new child shows up in this asset's data.
			asset.reset();
			Intent intent=new Intent(this,AssetFormController.class);
			intent.putExtra("isNewChild",true);
			intent.putExtra("parentAssetId",asset.getId());
			intent.putExtra("orgUnitId",asset.getOrgUnitId());

			if(currentWorkDoc!=null) {
				intent.putExtra("movementNotes",currentWorkDoc.getCode());
			}

			startActivity(intent);

		} else if(menuEnum.equals(addChildFromStore)) {
			Intent intent=new Intent(this,InstallAssetFromStoreFormController.class);
			intent.putExtra("id", asset.getId());

			if(currentWorkDoc!=null) {
				intent.putExtra("workDocId", currentWorkDoc.getId());
				intent.putExtra("workDocCode", currentWorkDoc.getCode());
			}

			startActivity(intent);
		}
		else if(menuEnum.equals(addChildFromBOM)) {
			Intent intent=new Intent(this,InstallAssetFromBOMController.class);
			intent.putExtra("id", asset.getId());
			intent.putExtra("workDocId", currentWorkDoc.getId());
			intent.putExtra("workDocCode", currentWorkDoc.getCode());

			startActivity(intent);
		}
		else if(menuEnum.equals(removeToBOM)) {
			removeAssetToBOM();
		} else if(menuEnum.equals(removeToStore)) {
			// Stays 0 when defaultStoreId is missing or cannot be parsed, and that case is stopped
			// by the check below.
			long defaultStoreId = 0;

			try {
				defaultStoreId = Long.parseLong(MobileSetting.getSettingValue("defaultStoreId"));
			} catch(Exception e) {
				// handled below
			}

			// With no default store set, no move is attempted and an alert is shown.
			if(defaultStoreId == 0) {
				showAlert(Labels.get("alertDefaultStoreIdIsZero"));
				return;
			}

			if(!asset.getAssetType().isEquipment()) {
				showAlert("assetIsNotEquipment");
				return;
			}

			// A user with role 35, or a negative store id, chooses from all stores. Otherwise the
			// asset goes straight to the default store; for example, a setting of "12" moves it
			// under store asset 12 if that asset exists.
			if(MobileUser.getCurrentUser().hasRole(35L) || defaultStoreId <= 0) {
				// show store selection
				showStores();
			} else {
				MobileAsset storeAsset = MobileAsset.get(defaultStoreId);
				if (storeAsset == null) {
					showAlert(Labels.get("MoveAssetStock.storeNotFound"));
					return;
				}
				MobileAsset oldParentAsset = asset.getParentAsset();

				asset.setParentAsset(storeAsset);
				Log.d(TAG, "currentWorkDoc="+currentWorkDoc);
				if(currentWorkDoc!=null) {
					asset.setMovementNotes(currentWorkDoc.getCode());

					String note;
					// The note label depends on whether the asset had a parent: with one, the note
					// names the old parent, and without one it names the work doc instead.
					if (oldParentAsset != null) {
						note =  getLabel("removeToStoreWorkDocNote",
								asset.getAssetType().getDescription(),
								asset.getCode(),
								asset.getSerialNo(),
								oldParentAsset.getCode(),
								oldParentAsset.getDescription(),
								storeAsset.getDescription());
					} else {
						note =  getLabel("removeToStoreWorkDocNoteNoOldParent",
								asset.getAssetType().getDescription(),
								asset.getCode(),
								asset.getSerialNo(),
								storeAsset.getDescription(),
								MobileWorkDoc.getLongTitle(currentDocType),
								currentWorkDoc.getCode());
					}

					currentWorkDoc.addWorkDocNote(note, MobileReferenceListSetting.Setting.NOTE_TYPE_FEEDBACK_FROM_FIELD);
					currentWorkDoc.getBillOfMaterialsGroup().addMaterial(asset, MobileBillOfMaterialsItem.TransactionType.RETURNED);  // MAKE THIS HANDLE DIFFERENT TRANSACTION TYPES AND PASS THE TYPE HERE
				}
				asset.update();
				updateNotification("Asset");

				// Unlike the showStores() path, this screen stays open when there was no old
				// parent.
				if(oldParentAsset!=null) {
					oldParentAsset.reset();

					startController(AssetOptionsController.class, oldParentAsset.getId(), 0);
					finish();
				} else {
					startController(MainMenuController.class);
				}
			}
		} else if(menuEnum.equals(inspectionList)) {
			showEditInspectionList();
		} if(menuEnum.equals(viewMap)) {
			// Opens a maps app through a geo: URI centred on the address coordinates, with a pin
			// labelled by the asset's list text in parentheses.
			Uri uri = Uri.parse("geo:" + asset.getAddress().getLatitude() + "," + asset.getAddress().getLongitude() + "?q=" + asset.getAddress().getLatitude() + "," + asset.getAddress().getLongitude() + "(" + asset.getListText() + ")");
			Intent intentMaps = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intentMaps);
		} else if(menuEnum.equals(navigate)) {
			// Uses the google.navigation URI scheme to start turn-by-turn directions to the
			// address coordinates.
			Uri uri = Uri.parse("google.navigation:q=" + asset.getAddress().getLatitude() + "," + asset.getAddress().getLongitude());
			Intent intentMaps = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intentMaps);
		}  else if(menuEnum.equals(createWorkOrderForAsset)) {
			Intent intent=new Intent(this,WorkDocFormController.class);
			intent.putExtra("isNew", true);
			intent.putExtra("assetId", asset.getId());
			intent.putExtra("docType", MobileWorkDoc.DOCTYPE_WORKORDER);
			// Request code 0; a RESULT_OK from the form makes onActivityResult() save and announce
			// the asset.
			startActivityForResult(intent, 0);
		} else if(menuEnum.equals(createWorkRequestForAsset)) {
			Intent intent=new Intent(this,WorkDocFormController.class);
			intent.putExtra("isNew", true);
			intent.putExtra("assetId", asset.getId());
			intent.putExtra("docType", MobileWorkDoc.DOCTYPE_WORK_REQUEST);
			startActivityForResult(intent, 0);
		} else if(menuEnum.equals(menuLinkWorkDocToAsset)) {
			// Cleared before linking, so the next asset screen does not offer the link again.
			linkWorkDocToAsset = false;
			currentWorkDoc.addAsset(asset);
			startActivity(new Intent(this, WorkDocOptionsController.class));
		} else if(menuEnum.equals(menuLinkCustomerToAsset)) {
			// Cleared before linking; the customer record is saved with this asset's id and other
			// screens are told the customer changed.
			linkCustomerToAsset =false;
			applicationManager.currentCustomer.setLinkedAssetId(asset.getId());
			applicationManager.currentCustomer.update();
			updateNotification("Customer");
			// nextScreenClass may be null or unstartable; any exception here falls back to the
			// customer options screen.
			try {
				startController(nextScreenClass);
			}
			catch (Exception e){
				startController(CustomerOptionsController.class);
			}
		} else if(menuEnum.equals(capturePhoto)) {
			Intent intent = new Intent(this, PhotoManagerController.class);
			intent.putExtra("imageType", "assetImage");
			intent.putExtra("imageOwnerID",asset.getId());
			startActivity(intent);
		} else if(menuEnum.equals(notes)) {
			Intent intent = new Intent(this,WorkDocNotesController.class);
			intent.putExtra("id",asset.getId());
			intent.putExtra("docTypeId", WorkDocNotesController.DOCTYPE_ASSET);
			startActivityForResult(intent,101);
		} else if(menuEnum.equals(designateWorkLocation)) {
			// Clears all assets on the work doc before adding this one, which leaves this asset as
			// the only linked asset.
			currentWorkDoc.setAssetIds(new long[]{});
			currentWorkDoc.addAsset(asset);
			startActivity(new Intent(this, WorkDocOptionsController.class));
			finish();
		} else if(menuEnum.equals(captureActualWaypoints)) {
			Intent intent = new Intent(this, CaptureWaypointsController.class);
			intent.putExtra("callingClass", "assetOptions");
			intent.putExtra("geometryType", asset.getAssetType().getGeometryType());
			intent.putExtra("wayPoints", asset.getAddress().getWaypoints());
			// Request code 3996 tells onActivityResult() to copy the returned waypoints onto the
			// asset's address.
			startActivityForResult(intent, 3996);
		} else if(menuEnum.equals(assetSwapUsingBOM)) {
			Intent intent=new Intent(this,InstallAssetFromBOMController.class);
			intent.putExtra("workDocCode", currentWorkDoc.getCode());
			intent.putExtra("workDocId", currentWorkDoc.getId());
			// A swap is done on the parent: the parent id goes in as "id", and this asset is sent
			// as the one to remove.
			intent.putExtra("id", asset.getParentAssetId());
			intent.putExtra("assetToRemoveId", asset.getId());

			startActivity(intent);
		} else if(menuEnum.equals(viewAttachments)) {
			try {
				if (asset.getAttachments().length > 0) {
					Intent intent = new Intent(this, AttachmentsController.class);
					intent.putExtra("code", asset.getCode());
					intent.putExtra("attachments", asset.getAttachments());
					startActivity(intent);
				} else {
					snackbar("No Attachments Found");
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		} else if(menuEnum.equals(shareLocation)) {
			// Shares a maps link with the asset's coordinates as the starting address, in a plain
			// text message through the system share chooser.
			String text = "http://maps.google.com/maps?saddr=" + asset.getLatitude() + "," + asset.getLongitude();
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Here is my location");
			sendIntent.putExtra(Intent.EXTRA_TEXT,text);
			startActivity(Intent.createChooser(sendIntent, "Share via"));
		} if(menuEnum.equals(viewInTree)) {
			startController(AssetTreeViewController.class, asset.getId(), 0);
		} if(menuEnum.equals(advancedSearchChildren)) {
			Intent intent = new Intent(this, AdvancedAssetSearchController.class);
			intent.putExtra("parentId",asset.getId());
			startActivityForResult(intent, 0);
		} if(menuEnum.equals(customAssetView)) {
			startController(CustomAssetViewController.class, asset.getId(), 0);
		}
	}

	/**
	 * Makes sure there is a work doc and then asks for confirmation before marking the asset due
	 * for return. Without a current work doc, the asset's active work docs are looked up: one is
	 * used directly, several are offered in a picker, and none ends in an alert.
	 */
	private void removeAssetToBOM() {
		// Show confirm screen
		if(currentWorkDoc == null) {
				// Uses a new MobileWorkOrder only to run the lookup of this asset's active work
				// docs.
				List<MobileWorkDoc> activeWorkDocs = new MobileWorkOrder().getActiveWorkDocsForAssetId(asset.getId());
				if(activeWorkDocs.size() == 1) {
					currentWorkDoc = activeWorkDocs.get(0);
				} else if(activeWorkDocs.size() > 1) {
					String[] activeWorkDocCodes = new String[activeWorkDocs.size()];
					int index = 0;
					for(MobileWorkDoc wd : activeWorkDocs) {
						activeWorkDocCodes[index++] = wd.getCode() + ":" + wd.getType().getDescription();
					}
					AlertDialog.Builder workSelectionDialog = new AlertDialog.Builder(this);
					workSelectionDialog.setTitle("Please select the work order to use for the asset removal");
					// The choice is stored in currentWorkDoc before calling this method again, so
					// the second call skips the lookup and goes straight to the confirmation.
					workSelectionDialog.setItems(activeWorkDocCodes, (dialog, which) -> {
						currentWorkDoc = activeWorkDocs.get(which);
						removeAssetToBOM();
					});
					workSelectionDialog.create().show();
					return;
				} else { // no active WO
					showAlert("Sorry, there is no active work order associated with this asset");
					return;
				}
		}


			// Reached only once currentWorkDoc is set, which doRemoveAssetToBOM() relies on.
			AlertDialog.Builder removeConfirmation = new AlertDialog.Builder(this);
			removeConfirmation.setMessage(getLabel("confirmRemoveAssetToBOM.message", asset.getCode(), asset.getDescription()));
			removeConfirmation.setPositiveButton(Labels.get("YES"),(dialog,which)-> {

				dialog.dismiss();
				Log.d(TAG, "ProcessStatusTask:4");
				doRemoveAssetToBOM(asset);
			});
			removeConfirmation.setNegativeButton(Labels.get("NO"),((dialog, which) -> dialog.dismiss()));
			AlertDialog d=removeConfirmation.create();
			try{
				d.getWindow().getAttributes().windowAnimations = R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
			} catch (NullPointerException e){
				Log.e(TAG, "showAlert: ", e);
			}

			// Skipped when the activity is finishing, for example after the picker path has closed
			// it.
			if(!isFinishing()) {
				d.show();
			}
		}

	/**
	 * Takes the asset off its parent, records it as DUE_FOR_RETURN on the current work doc's bill
	 * of materials, and saves it; currentWorkDoc must not be null.
	 */
	private void doRemoveAssetToBOM(MobileAsset asset) {
		MobileAsset oldParentAsset=asset.getParentAsset();
		// Parent becomes null instead of a store, so the asset is left unattached until it is
		// returned.
		asset.setParentAsset(null);
		asset.setMovementNotes(currentWorkDoc.getCode());
		currentWorkDoc.getBillOfMaterialsGroup().addMaterial(asset, MobileBillOfMaterialsItem.TransactionType.DUE_FOR_RETURN);
		asset.update();
		updateNotification("Asset");

		if(oldParentAsset!=null) {
			oldParentAsset.reset();
			startController(AssetOptionsController.class, oldParentAsset.getId(), 0);
			finish();
		} else {
			startController(MainMenuController.class);
		}
	}

	/**
	 * Handles results from the work doc forms, notes, advanced search and waypoint capture.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results change nothing; any RESULT_OK saves the asset, whatever the
		// request code.
		if(resultCode != RESULT_OK) return;

		if(data != null) {
			// Only the waypoint capture result carries data to apply; the other result codes just
			// trigger the save below.
			if(requestCode == 3996) {
				asset.getAddress().setWaypoints((ArrayList) data.getSerializableExtra("wayPoints"));
			}
		}
		asset.update();
		updateNotification("Asset");
	}

	/**
	 * Opens the inspection list for the asset's group, passing the asset type id as context.
	 */
	private void showEditInspectionList() {
		new LoadInspectionListGroupTask(this, asset.getInspectionListGroupId(),"assetTypeId",asset.getAssetTypeId()).execute();

	}

	/**
	 * Redraws the list on return, so counts and rows changed on other screens show up.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		notifyDataSetChanged();
		findViewById(R.id.linearLayout).invalidate();

	}

	/**
	 * Called with the chosen status. A status change blocked by validation shows the reason;
	 * otherwise the data is refreshed.
	 */
	@Override
	public void processStatus(MobileStatus status) {
		try{
			asset.updateStatus(status);
			refresh(Refreshable.DATA);
		} catch (ModelValidationException e){
			showPrerequisiteWarning(e.getMessage());
		}
	}

	/**
	 * Shows why a status change was refused; pressing OK restarts this screen with the same asset
	 * and doc context, so the menu is rebuilt from fresh data.
	 */
	private void showPrerequisiteWarning(String errorMessage) {

		// Posted to the UI thread because this can be reached from the status task.
		runOnUiThread(()->{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getLabel("cannotChangeStatus"));
			builder.setMessage(errorMessage);
			// Opens a new instance before finishing this one, so the user stays on the asset's
			// options.
			builder.setPositiveButton(Labels.get("OK"), (dialog, which) -> {
				dialog.dismiss();
				Intent i = new Intent(AssetOptionsController.this, AssetOptionsController.class);
				i.putExtra("id", asset.getId());
				i.putExtra("currentDocTypeId", currentDocType);
				i.putExtra("currentWorkDocId", (currentWorkDoc == null ? 0 : currentWorkDoc.getId()));
				startActivity(i);
				AssetOptionsController.this.finish();
			});

			if (!isFinishing()) {
				builder.show();
			}
		});
	}

}
