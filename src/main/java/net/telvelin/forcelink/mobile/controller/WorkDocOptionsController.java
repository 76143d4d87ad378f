/*
 * Shows the action menu for one work document, picked by the application manager's current doc
 * type and id, and carries a change of status through a chain of prerequisite checks. initialize
 * loads the doc and fills the menu through reloadMenu, onResume clears and rebuilds that menu, and
 * postInit goes back to the main menu when no doc was found. onSubmit acts on the chosen entry: it
 * opens another screen for a feature entry, starts a ProcessStatusTask for a next-status entry, or
 * reopens this screen on a child doc. processStatus checks the prerequisites in a fixed order and
 * sends the user to whichever screen supplies a missing one. onActivityResult stores what that
 * screen returned in the prerequisite fields and starts the status task again, and
 * onSaveInstanceState/onRestoreInstanceState carry those fields across recreation.
 */
package net.telvelin.forcelink.mobile.controller;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.LocationService;
import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.component.image.photomanager.PhotoManagerController;
import net.telvelin.forcelink.mobile.component.image.signaturemanager.SignoffController;
import net.telvelin.forcelink.mobile.custom.AbstractCustomManager;
import net.telvelin.forcelink.mobile.model.MobileAsset;
import net.telvelin.forcelink.mobile.model.MobileInspectionListGroup;
import net.telvelin.forcelink.mobile.model.MobileInspectionListItem;
import net.telvelin.forcelink.mobile.model.MobileMessage;
import net.telvelin.forcelink.mobile.model.MobileReferenceListSetting;
import net.telvelin.forcelink.mobile.model.MobileSetting;
import net.telvelin.forcelink.mobile.model.MobileStatus;
import net.telvelin.forcelink.mobile.model.MobileUser;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.model.MobileWorkOrder;
import net.telvelin.forcelink.mobile.persistence.DataSynchronisationManager;
import net.telvelin.forcelink.mobile.tasks.ProcessStatusTask;
import net.telvelin.forcelink.mobile.tasks.SetOutageCertaintyTask;
import net.telvelin.forcelink.mobile.util.BarcodeEntryScreen;
import net.telvelin.forcelink.mobile.util.Container;
import net.telvelin.forcelink.mobile.util.Labels;
import net.telvelin.forcelink.mobile.util.MenuEnum;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;
import net.telvelin.forcelink.mobile.util.PerformsPermissionBasedAction;
import net.telvelin.forcelink.mobile.util.TextField;

import org.apache.commons.lang3.StringUtils;

/**
 * Refreshable is met by refresh(), which relaunches this screen through RefreshTask.
 * BarcodeEntryScreen is met by setBarcodeString, setBarcodeStringAndExit and exitFromScan.
 */
public class WorkDocOptionsController extends AbstractMenuListController implements Refreshable, BarcodeEntryScreen { 
	
	private static final String TAG = "WorkDocOptionsControlle";
	/**
	 * Request code handed to performPermissionBasedAction for the set-work-location entry;
	 * onRequestPermissionsResult matches it to route the user's answer back to
	 * setWorkLocationToCurrentAction.
	 */
	private final int SET_WORK_LOCATION_TO_CURRENT_LOCATION_REQUEST = 300;
	/**
	 * Request code for the location permission used to sort child docs by distance;
	 * onRequestPermissionsResult matches it to childWorkDocsSortingAction.
	 */
	private final int CHILD_WORK_DOC_SORT_LOCATION_REQUEST = 400;

	/**
	 * Request code used by every prerequisite screen that processStatus opens. onActivityResult
	 * reads the returned flags for it and then starts a ProcessStatusTask again for the
	 * NEW_STATUS_ID in the result.
	 */
	public static final int RESULT_PROCESS_STATUS = 1;
	/**
	 * Request code for PositionOnMapController; onActivityResult copies the returned latitude and
	 * longitude extras into the doc and saves it.
	 */
	public static final int RESULT_UPDATE_LOCATION = 2;
	/**
	 * Request code for the barcode scanner opened by the createChild entry; the first scanned
	 * value becomes the new child's docCode.
	 */
	public static final int BARCODE_FOR_NEW_CHILD = 3;
	
	//Menu's
	private static final MenuEnum viewDetails = new MenuEnum(0, "viewDetails",R.drawable.workorderdetails);
	/**
	 * Each MenuEnum holds an id, a label key and an icon. reloadMenu chooses which of them to add,
	 * and onSubmit finds the chosen one by comparing it with these constants through equals.
	 */
	private static final MenuEnum editWorkDoc = new MenuEnum(1, "editWorkDoc",R.drawable.edit);
	private static final MenuEnum viewCustomer = new MenuEnum(2, "viewCustomer",R.drawable.customerdetails);
	private static final MenuEnum viewBOM = new MenuEnum(3, "viewBOM", R.drawable.viewbillofmaterials);
	private static final MenuEnum viewMap = new MenuEnum(4, "viewMap", R.drawable.viewmap);
	private static final MenuEnum captureImage = new MenuEnum(5, "captureImage", R.drawable.captureimage);
	private static final MenuEnum editBOM = new MenuEnum(6, "editBOM", R.drawable.editbillofmaterials);
	private static final MenuEnum workNotes = new MenuEnum(7, "workNotes", R.drawable.addworknote);
	private static final MenuEnum editInspectionList = new MenuEnum(8,"editInspectionList", R.drawable.inspectionlist);
	private static final MenuEnum reviseETA = new MenuEnum(9,"reviseETA", R.drawable.eta);
	private static final MenuEnum reviseETC = new MenuEnum(10,"reviseETC", R.drawable.etc);
	private static final MenuEnum viewAssets = new MenuEnum(11, "viewAssets", R.drawable.viewassettree);
	private static final MenuEnum assetSwap = new MenuEnum(12, "assetSwap", R.drawable.swap);
	private static final MenuEnum resolutionCode = new MenuEnum(13, "resolutionCode",R.drawable.resolution);
	private static final MenuEnum noteFromBarcode = new MenuEnum(14, "noteFromBarcode", R.drawable.barcode);
	private static final MenuEnum chat = new MenuEnum(15, "chat", R.drawable.chat);
	private static final MenuEnum linkAsset = new MenuEnum(16, "linkAsset", R.drawable.link);
	private static final MenuEnum viewAttachments = new MenuEnum(17, "viewAttachments", R.drawable.paperclip);
	private static final MenuEnum installEquipment = new MenuEnum(18, "installEquipment", R.drawable.fromstore);
	private static final MenuEnum captureAndInstallEquipment = new MenuEnum(19, "captureAndInstallEquipment", R.drawable.edit);
	private static final MenuEnum navigate = new MenuEnum(20, "navigate", R.drawable.navigation2);
	private static final MenuEnum outageStatus = new MenuEnum(21, "outageStatus", R.drawable.lightbulb);
	private static final MenuEnum switchingInstructions = new MenuEnum(22, "switchingInstructions", R.drawable.lightbulb);
	private static final MenuEnum editCustomer = new MenuEnum(23, "editCustomer",R.drawable.customerdetails);
	private static final MenuEnum setPercentageCompletion = new MenuEnum(24, "setPercentageCompletion", R.drawable.ic_percentage);
	private static final MenuEnum captureActualWaypoints = new MenuEnum(25, "captureActualWaypoints", R.drawable.google_maps);
	private static final MenuEnum shareWorkLocation = new MenuEnum(26, "shareWorkLocation", R.drawable.google_maps);
	private static final MenuEnum setWorkLocationToCurrent = new MenuEnum(27, "setWorkLocationToCurrent", R.drawable.google_maps);
	private static final MenuEnum setWorkLocationFromMap = new MenuEnum(28, "setWorkLocationFromMap", R.drawable.google_maps);
    private static final MenuEnum createChild = new MenuEnum(29, "createChild", R.drawable.createworkorder);


	/**
	 * Next statuses of the doc's current status; reloadMenu turns each one into a status option
	 * whose menu object is the MobileStatus itself. The list is only replaced when the doc has a
	 * status.
	 */
	private List<MobileStatus> availableStatuses;
	/**
	 * Loaded in initialize from the application manager's current doc type and id. onSubmit
	 * replaces it when a child doc is chosen, just before it starts a new instance of this screen.
	 */
	private MobileWorkDoc workDoc;

	/**
	 * initialize and reloadMenu set this when no work doc is found. postInit then goes back to the
	 * main menu instead of showing an empty screen.
	 */
	private boolean returnToMainMenu = false; //set to true to return to the main menu when no work doc is found
	/**
	 * Set from the "signedOff" result extra; while false, a status with rule flag 173 sends the
	 * user to SignoffController.
	 */
	public boolean signedOff = false;
	/**
	 * Becomes true when a result carries "statusReason". One reason then satisfies both the
	 * late-finish check (flag 304) and the plain requires-reason check.
	 */
	private boolean reasonGiven = false;
	/**
	 * Zero means no ETA has been given yet. processStatus asks for one when the new status
	 * requires it, and onActivityResult stores it when a result carries "eta". etc below works the
	 * same way for ETC.
	 */
	private long eta = 0;
	private long etc = 0;
	/**
	 * Becomes true when a result carries "completionComment" or an "otpGiven" extra of true; this
	 * lets a status with flag 141 get past the OTP screen.
	 */
	private boolean otpGiven = false;
	/**
	 * Set by the YES button of the confirmation dialog, so the next processStatus run gets past
	 * rule flag 172.
	 */
	private boolean confirmedSure = false;
	/**
	 * Set once the user accepts the offline warning, so the run that follows goes on to change the
	 * status while offline.
	 */
	private boolean acknowledgedOffline = false;
	/**
	 * Set when the notes screen returns "newNoteAdded"; rule flag 2777 demands it within this
	 * screen's life.
	 */
	private boolean newNoteAdded = false;
	/**
	 * Recorded at the start of each processStatus run. showConfirmAreYouSure reloads the status by
	 * this id, and it is kept in the instance state.
	 */
	private long currentSelectedStatusId=0;
	/**
	 * Kept in a field so onRequestPermissionsResult can resume the same action once the user
	 * answers the permission prompt.
	 */
	private PerformsPermissionBasedAction setWorkLocationToCurrentAction;
	private PerformsPermissionBasedAction childWorkDocsSortingAction;
	private SeekBar seekBar;
	/**
	 * Static, so every instance shares it. It holds the percentage last shown or set in the
	 * completion dialog.
	 */
	private static int workDocProgress;

	/**
	 * finish() after startController takes this empty screen off the back stack, so Back from the
	 * main menu does not return to it.
	 */
	@Override
	public void postInit() {
		if(returnToMainMenu){
			startController(MainMenuController.class);
			finish();
		}
	}
	

	/**
	 * Appends menu entries in a fixed order, each one gated by rule flags of the doc's current
	 * status, by the user's roles or by the doc's data. It only adds entries, so any caller
	 * rebuilding the menu must clear menus first, as onResume does.
	 */
	private void reloadMenu(){

		if(workDoc==null){
			returnToMainMenu= true;
			return;
		}
		
		// The title comes from the "title" label filled with the current long title, and the
		// subtitle is the doc code.
		blueBlockTitle.setText(getLabel("title",new String[]{MobileWorkDoc.getCurrentLongTitle()}));
		blueBlockSubtitle.setText(workDoc.getCode());
		
		// Makes the doc's customer the current customer, so customer screens opened from here show
		// it.
		applicationManager.currentCustomer =  workDoc.getCustomer();
		
		if( workDoc.getStatus() != null ){
			availableStatuses =  workDoc.getStatus().getUserNextStatuses();
		}
		debug("Status=" +  workDoc.getStatus().getDescription());
		
		addMenu(viewDetails,new String[]{MobileWorkDoc.getCurrentLongTitle()});

		debug("workDoc.getStatus().getRuleFlags()="+ Arrays.toString( workDoc.getStatus().getRuleFlags()));

		// Rule flag 240 on the current status gates the edit entry. The flag checks that follow
		// work the same way, so the set of visible entries is set up per status.
		if(workDoc.getStatus().hasRuleFlag(240)){
			addMenu(editWorkDoc,new String[]{MobileWorkDoc.getCurrentLongTitle()});
		}
		
		addMenu(viewCustomer,new String[]{MobileWorkDoc.getCurrentLongTitle()});

		if(workDoc.getStatus().hasRuleFlag(241)){
			try{
				// getAttachments().length is worked out before addMenu runs. When the attachments
				// array is null, the exception is caught and the entry is left out instead of
				// showing a wrong count.
				addMenu(viewAttachments,new String[]{MobileWorkDoc.getCurrentLongTitle()},""+ workDoc.getAttachments().length);
			}catch(NullPointerException nex){
				ApplicationManager.debug("<<< EXCEPTION :: Nullpointer retrieving workDoc attachments");
				nex.printStackTrace();
			}
		}
		
		// viewBOM needs both rule flag 152 and role 9; editBOM further down needs rule flag 153
		// and role 11.
		if(workDoc.getStatus().hasRuleFlag(152)){
			if( MobileUser.getCurrentUser().hasRole(9)){
				addMenu(viewBOM,new String[]{MobileWorkDoc.getCurrentLongTitle()});
			}
		}
		
		if(workDoc.getStatus().hasRuleFlag(154)){
			// Map and navigate share rule flag 154; in onSubmit both build a URI from the doc
			// address's latitude and longitude.
			addMenu(viewMap,new String[]{MobileWorkDoc.getCurrentLongTitle()});
			addMenu(navigate,new String[]{MobileWorkDoc.getCurrentLongTitle()});
		}
		
		if(workDoc.getStatus().hasRuleFlag(2717)){
			addMenu(editCustomer);
		}
		
		// Chat is added on every rebuild that has a doc. Its count is the number of messages for
		// this doc type and id, shown as a string.
		addMenu(chat,new String[]{MobileWorkDoc.getCurrentLongTitle()},""+MobileMessage.countMessagesForWorkDoc(applicationManager.currentDocType,  workDoc.getId()) );

		debug("workDoc.getImageCount()="+ workDoc.getImageCount());
		if(workDoc.getStatus().hasRuleFlag(156)){
			// The count argument is the image count as text; a doc with 3 images shows "3".
			addMenu(captureImage,new String[]{MobileWorkDoc.getCurrentLongTitle()},""+ workDoc.getImageCount());
		}
		
		if(workDoc.getStatus().hasRuleFlag(153)){
			if( MobileUser.getCurrentUser().hasRole(11)){
				addMenu(editBOM,new String[]{MobileWorkDoc.getCurrentLongTitle()});
			}
		}
		
		if(workDoc.getStatus().hasRuleFlag(155)){
			addMenu(workNotes,new String[]{MobileWorkDoc.getCurrentLongTitle()},""+ workDoc.getNotesCount());
		}
		
		ApplicationManager.debug("b");
		// Both rule flag 157 and a positive inspection group id are needed; an id of 0 means the
		// doc has no inspection list.
		if(workDoc.getStatus().hasRuleFlag(157) && workDoc.getInspectionListGroupId()>0){
		

			// The entry is added without a count. The background task below fills m.count later
			// and refreshes the list.
			final Menu m = addMenu(editInspectionList,new String[] {"","...","",MobileWorkDoc.getCurrentLongTitle()});

			// A null return from addMenu means no entry was added, so no count is worked out.
			if(m!=null){
				// count the outstanding inspection items in the background
				new AsyncTask<Long,Void,Integer>(){
					@Override
					protected Integer doInBackground(Long... inspGpsIds) {
						// If loading throws a NullPointerException, data stays 0 and the entry
						// shows a count of 0.
						int data = 0;
						try{
							long id = inspGpsIds[0];
							// Uses loadInspectionList rather than a plain load, so asset groups
							// linked by that method, whose items it marks outstanding, are
							// included in the count.
							MobileInspectionListGroup group = loadInspectionList(id);
							data = group.countDescendantOutstandingItems();

						}catch(NullPointerException npEx){
							Log.e(TAG, "Error getting inspection for id="+inspGpsIds[0], npEx);

							reportCrashToCrashlytics(npEx,"Counting Outstanding Items",this.getClass());

						}
						return data;
					}
					@Override
					protected void onPostExecute(Integer data) {
					    if(data == null)  data = 0;
						m.count = data.toString();
                        // onPostExecute runs on the main thread, which is where the list must be
                        // told its data changed.
                        WorkDocOptionsController.this.notifyDataSetChanged();
					}

				}.execute (workDoc.getInspectionListGroupId());
			}

		}
		debug("workDoc.getAssetIds()="+ Arrays.toString( workDoc.getAssetIds()));
		// Asset-based entries need at least one asset. installEquipment and
		// captureAndInstallEquipment in onSubmit read getAssetIds()[0], so they depend on this
		// check.
		if(!workDoc.getAssets().isEmpty()){
			
			if(workDoc.getStatus().hasRuleFlag(158)){
				addMenu(viewAssets,new String[]{MobileWorkDoc.getCurrentLongTitle()});
			}
			// The swap entry needs role 36 as well as rule flag 171.
			if( MobileUser.getCurrentUser().hasRole(36)){
				if(workDoc.getStatus().hasRuleFlag(171)){
					addMenu(assetSwap);
				}
			}
		}
		

		if(workDoc.getStatus().hasRuleFlag(220)){
			addMenu(linkAsset,new String[]{MobileWorkDoc.getCurrentLongTitle()});
		}
		
		if(!workDoc.getAssets().isEmpty() && workDoc.getStatus().hasRuleFlag(283) ){
			addMenu(installEquipment);
		}
		
		if(!workDoc.getAssets().isEmpty() && workDoc.getStatus().hasRuleFlag(287)){
			addMenu(captureAndInstallEquipment);
		}

		if(workDoc.getStatus().hasRuleFlag(138)){
			addMenu(reviseETA);
		}

		if(workDoc.getStatus().hasRuleFlag(139)){
			addMenu(reviseETC,new String[]{MobileWorkDoc.getCurrentLongTitle()});
		}
		
		if(workDoc.getStatus().hasRuleFlag(136)){
			String label = getLabel(resolutionCode);
			// With a resolution present the label gets its description in brackets; a label
			// "Resolution" and a description "Fuse" give "Resolution (Fuse)".
			addMenu(resolutionCode, workDoc.getResolution() != null ? 
					label+" ("+ workDoc.getResolution().getDescription()+")" : label );
		}
		

		if(workDoc.getStatus().hasRuleFlag(151)){
			addMenu(noteFromBarcode,new String[]{MobileWorkDoc.getCurrentLongTitle()},""+ workDoc.getNotesCount());
		}	
		
		// Shown only for system status 9 on a suspected outage. The same condition at the status
		// loop below hides all status options, so the outage choice replaces a status change in
		// that state.
		if(workDoc.getStatus().getSystemStatusId()==9 && workDoc.isSuspectOutage()){
			addMenu(outageStatus);
		}

		
		// The cast to MobileWorkOrder sits inside the doc-type check, so only work orders reach
		// it. Role 186 and a certainty that shows switching instructions are also needed.
		if(applicationManager.currentDocType == MobileWorkDoc.DOCTYPE_WORKORDER && workDoc.getStatus().hasRuleFlag(2810)){
			if(MobileUser.getCurrentUser().hasRole(186)){
				MobileWorkOrder wo = (MobileWorkOrder)workDoc;
				if(wo.getOutageCertainty()!=null){
					if(wo.getOutageCertainty().isShowSwitchingInstructions()){
						addMenu(switchingInstructions);
					}
				}
			}
		}

		if(applicationManager.currentDocType == MobileWorkDoc.DOCTYPE_WORKORDER && workDoc.getStatus().hasRuleFlag(640)){
			// The count text is the percentage with a sign; 40 shows "40%".
			addMenu(setPercentageCompletion,new String[]{},workDoc.getPercentageCompletion()+"%");
		}

		// Needs rule flag 641 and a non-blank geometry type setting for either work orders or work
		// requests on the doc type.
		if (workDoc.getStatus().hasRuleFlag(641) && (!MobileStringUtils.isBlank(workDoc.getType().getSettingValue(MobileReferenceListSetting.Setting.WORK_ORDER_GEOMETRY_TYPE))
				|| !MobileStringUtils.isBlank(workDoc.getType().getSettingValue(MobileReferenceListSetting.Setting.WORK_REQUEST_GEOMETRY_TYPE)))) {
			addMenu(captureActualWaypoints);
		}

		if (workDoc.getStatus().hasRuleFlag(689)) {
			addMenu(shareWorkLocation);
		}

		if (workDoc.getStatus().hasRuleFlag(690)) {
			addMenu(setWorkLocationToCurrent);
		}

		if (workDoc.getStatus().hasRuleFlag(691)) {
			addMenu(setWorkLocationFromMap);
		}

		// The create-child entry needs this rule flag and a non-blank
		// ALLOWED_CHILD_WORKORDER_TYPES setting on the doc type.
		if(workDoc.getStatus().hasRuleFlag(1649253755)) {
			if (StringUtils.isNotBlank(workDoc.getType().getSettingValue(MobileReferenceListSetting.Setting.ALLOWED_CHILD_WORKORDER_TYPES))) {
				addMenu(createChild);
			}
		}

		if (!(workDoc.getStatus().getSystemStatusId()==9 && workDoc.isSuspectOutage())){
			for(MobileStatus s: availableStatuses ){
				// The string resource is looked up by the name "status_" plus the system status
				// id; getIdentifier returns 0 when no such resource exists.
				addStatusOptionMenu(s, s.getVerb(),getResources().getIdentifier("status_"+s.getSystemStatusId(),"string", getPackageName()));
			}

			// With rule flag 225 the open children are listed under the status options, sorted by
			// distance when location is allowed.
			if (workDoc.getStatus().hasRuleFlag(225)) {
			    // Takes the action to run when the permission is granted, the action to run when
			    // it is not, the permission, the request code and two messages. It is stored so
			    // onRequestPermissionsResult can call permissionGranted or permissionDenied on it
			    // later.
			    childWorkDocsSortingAction = performPermissionBasedAction(
                        () -> LocationServices
                                .getFusedLocationProviderClient(this)
                                .getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, new CancellationTokenSource().getToken())
                                .addOnCompleteListener(
			            task -> {
			                // A location is used only when the task succeeded and returned a fix.
			                // Without one this branch adds no child entries.
			                Location location = task.isSuccessful() ? task.getResult() : null;
			                if (task.isSuccessful() && location != null) {
                                MobileWorkDoc.sort(workDoc.getChildren(), location);

                                // Re-add the open children into the list, ordered by distance.
                                for (final MobileWorkDoc child : workDoc.getOpenChildren()) {
                                    // Each child is the menu object, so choosing it takes the
                                    // MobileWorkDoc branch of onSubmit.
                                    addDynamicMenu(child, child.getListText(), 0);
                                }
                            }
                        }),
                        () -> {
                            // Without the permission the children are sorted against a Location
                            // with no provider, whose latitude and longitude are 0.0, and the open
                            // children are still listed.
                            MobileWorkDoc.sort(workDoc.getChildren(), new Location(""));
                            for (final MobileWorkDoc child : workDoc.getOpenChildren()) {
                                addDynamicMenu(child, child.getListText(), 0);
                            }
                        },Manifest.permission.ACCESS_FINE_LOCATION, CHILD_WORK_DOC_SORT_LOCATION_REQUEST,
                        getString(R.string.search_or_sort_by_proximity_disabled),
                        getString(R.string.location_permission_required_for_searching_or_sorting));
			    // run() starts the permission check, and one of the two actions follows once the
			    // result is known.
			    childWorkDocsSortingAction.run();


			}
		}

	}
	
	/**
	 * Rebuilds the menu on every resume, so counts and status options show changes made in screens
	 * opened from here.
	 */
	@Override
	protected void onResume(){
		super.onResume();
		logScreenViewEvent();
		// reloadMenu only appends, so without this clear every resume would add each entry again.
		menus.clear();
		if (workDoc != null)
			Log.d(TAG,"(4)workDoc="+ workDoc.getCode()+",id="+ workDoc.getId()+",status="+ workDoc.getStatus().getDescription()+",open="+ workDoc.isOpen());
		// With no doc, reloadMenu sets returnToMainMenu.
		reloadMenu();
	}
	
	/**
	 * A positive workDocId extra replaces the current doc id and type. Without one, the ids
	 * already in the application manager are used; onSubmit relies on this when it sets a child's
	 * id and starts this screen with no extras.
	 */
	@Override
	public void initialize(Bundle state) {
		// Clears the static flag that the linkAsset entry sets before it opens asset search.
		AssetOptionsController.linkWorkDocToAsset = false;
		applicationManager.currentModelClass = MobileWorkDoc.class;

		if(getIntent().getLongExtra("workDocId", 0)>0){
			applicationManager.currentWorkDocId = getIntent().getLongExtra("workDocId", 0);
			applicationManager.currentDocType = getIntent().getIntExtra("docTypeId", 0);
			Log.d(TAG,"applicationManager.currentDocType="+applicationManager.currentDocType+",applicationManager.currentWorkDocId="+applicationManager.currentWorkDocId);
		}

		 workDoc = MobileWorkDoc.get(applicationManager.currentDocType ,  applicationManager.currentWorkDocId);					

		// With no doc found, postInit goes back to the main menu.
		if (workDoc == null) {
			returnToMainMenu = true;
			return;
		}
		Log.d(TAG,"(6)workDoc="+ workDoc.getCode()+",id="+ workDoc.getId()+"statusId="+ workDoc.getStatusId()+",status="+ workDoc.getStatus().getDescription()+",open="+ workDoc.isOpen());
		reloadMenu();
		
		// A NEW_STATUS_ID extra starts status processing as soon as the screen opens, but only
		// when it differs from the doc's current status id. An extra of 12 with a current status
		// of 7 starts it; an extra of 7 does nothing.
		long newStatusId = getIntent().getLongExtra("NEW_STATUS_ID", 0);
		Log.d(TAG,"newStatusId="+newStatusId+",workDoc.getStatusId()="+ workDoc.getStatusId());
		if(newStatusId>0 && newStatusId!= workDoc.getStatusId() ){
			
			MobileStatus newStatus = MobileStatus.get(newStatusId);
			Log.d(TAG,"new status="+newStatus);
			new ProcessStatusTask(this).execute(newStatus);
		}
		


	}
	
	/**
	 * Handles three kinds of entry in turn: a child doc object, a MobileStatus object, and
	 * otherwise a MenuEnum feature entry.
	 */
	@Override
	public void onSubmit(Menu selectedMenu) {
		// isAssignableFrom also accepts subclasses of MobileWorkDoc, while the status branch needs
		// the exact MobileStatus class.
		if(selectedMenu.getObject()!=null && MobileWorkDoc.class.isAssignableFrom(  selectedMenu.getObject().getClass())){
			 workDoc = (MobileWorkDoc)selectedMenu.getObject();
			 // The new instance gets no extras, so its initialize loads this child through
			 // currentWorkDocId under the unchanged currentDocType.
			 applicationManager.currentWorkDocId = workDoc.getId();
			 Intent intent = new Intent(this,WorkDocOptionsController.class);
			 startActivity(intent);
			 return;
		}
		else if (selectedMenu.getObject()!=null && selectedMenu.getObject().getClass().equals(MobileStatus.class)){

			Log.d(TAG, "ProcessStatusTask:2");
			// Status options do not call processStatus directly; they go through
			// ProcessStatusTask.
			new ProcessStatusTask(this).execute((MobileStatus)selectedMenu.getObject());
			return;

		}
 
		// Entries with no object or enum are only logged and ignored.
		MenuEnum selected = selectedMenu.getMenuEnum();
		if (selected==null){
			debug("selected is null!");
			return;
		}
		
		if(selected.equals(viewDetails)){
			startController(WorkDocDetailsController.class,workDoc.getId(),0);
		}
		else if(selected.equals(viewAttachments)){
			Intent intent = new Intent(this,DocumentsController.class);
			// modelClassName is indexed by the doc type to name the model class for the documents
			// screen.
			intent.putExtra("modelClass",MobileWorkDoc.modelClassName[workDoc.getDocType()]);
			intent.putExtra("code",workDoc.getCode());
			intent.putExtra("id", workDoc.getId());
			startActivity(intent);
			return;
		}
		else if(selected.equals(editWorkDoc)){
			// Open Edit WorkDoc Screen with selected WorkDoc Pre-filled in				
			Intent intent = new Intent(this,WorkDocFormController.class);
			intent.putExtra("id", workDoc.getId());
			intent.putExtra("docType", workDoc.getDocType());
			// Request 101 makes onActivityResult read eta, etc and the other returned extras, and
			// save the doc when eta or etc is positive.
			startActivityForResult(intent,101);
			return;
		}
		else if(selected.equals(viewCustomer)){
			applicationManager.currentCustomer = workDoc.getCustomer();
			ApplicationManager.debug("workDoc.getCustomer()="+workDoc.getCustomer());
			startController(CustomerDetailsController.class);
			return;
		}
		else if(selected.equals(viewBOM)){
			debug("********** (int)workDoc.getBillOfMaterialsGroup().getId() : "+(int)workDoc.getBillOfMaterialsGroup().getId());
			startController(BillOfMaterialsDetailsController.class, workDoc.getBillOfMaterialsGroupId(),0);

			return;
		}
		else if(selected.equals(viewMap)){			
			// A geo URI with the coordinates and the list text as the label; latitude -26.1,
			// longitude 28.0 and text "WO1" give "geo:-26.1,28.0?q=-26.1,28.0(WO1)".
			Uri uri = Uri.parse("geo:"+ workDoc.getAddress().getLatitude()+","+workDoc.getAddress().getLongitude()
					+"?q="+ workDoc.getAddress().getLatitude()+","+workDoc.getAddress().getLongitude()+"("+ workDoc.getListText()+")");
			Intent intent = new Intent(Intent.ACTION_VIEW,uri);
			startActivity(intent);
			return;
		}
		else if(selected.equals(navigate)){			
			// A navigation URI that the platform hands to whichever app handles it.
			Uri uri = Uri.parse("google.navigation:q="+ workDoc.getAddress().getLatitude()+","+workDoc.getAddress().getLongitude());
			Intent intent = new Intent(Intent.ACTION_VIEW,uri);
			startActivity(intent);							
			return;
		}
		else if(selected.equals(editBOM)){
			startController(BillOfMaterialsOptionsController.class,workDoc.getBillOfMaterialsGroupId());
			return;
		}
		else if(selected.equals(workNotes)){
			// Add New Work Notes to selected WorkDoc
			Intent intent = new Intent(this,WorkDocNotesController.class);
			intent.putExtra("id", workDoc.getId());
			intent.putExtra("docTypeId", workDoc.getDocType());
			startActivityForResult(intent,101);
			return;
		}
		else if(selected.equals(editInspectionList)){
			showEditInspectionList();
			return;
		}
		
		else if(selected.equals(captureImage)){
			Intent intent = new Intent(this, PhotoManagerController.class);
			intent.putExtra("imageType", "workDocImage");
			intent.putExtra("imageDocType", workDoc.getDocType());
			intent.putExtra("imageOwnerID",  workDoc.getId());
			startActivity(intent);
			// ready() runs as soon as the photo screen is started; this branch expects no result.
			ready();
			return;
		}
		
		else if(selected.equals(reviseETA)){
			// REVISE_ETA uses request 101, so a returned eta is written into the doc and saved in
			// onActivityResult.
			Intent intent = new Intent(this,EtaEtcController.class);
			intent.putExtra("type", EtaEtcController.REVISE_ETA);
			startActivityForResult(intent,101);
			return;
		}
		
		else if(selected.equals(reviseETC)){
			Intent intent = new Intent(this,EtaEtcController.class);
			intent.putExtra("type", EtaEtcController.REVISE_ETC);
			startActivityForResult(intent,101);
			return;
		}
		else if(selected.equals(viewAssets)){					
			Intent intent = new Intent(this,AssetsController.class);
			intent.putExtra("title", MobileWorkDoc.getCurrentLongTitle()+": "+ workDoc.getCode());
			intent.putExtra("assetIdsArray", workDoc.getAssetIds());
			intent.putExtra("fromWorkDocOptions", false);
			intent.putExtra("currentWorkDocId", workDoc.getId());
			
			startActivity(intent);
			return;
		}
		
		else if(selected.equals(linkAsset)){
			debug("linking Asset");
			// The static flag marks the asset search that follows as a link to this doc;
			// initialize clears it again.
			AssetOptionsController.linkWorkDocToAsset = true;
			Intent intent = new Intent(this,AdvancedAssetSearchController.class);
			intent.putExtra("currentWorkDocId", workDoc.getId());
			startActivity(intent);
			return;
		}
		
		else if(selected.equals(installEquipment)){
			//displays available equipment from store in type, then you can install
			
			debug("workDoc.getAssetIds()[0]="+ workDoc.getAssetIds()[0]);
			Intent intent = new Intent(this,InstallAssetFromStoreFormController.class);
			// Only the first linked asset is passed as the install target.
			intent.putExtra("id",  workDoc.getAssetIds()[0]);
			intent.putExtra("workDocId", workDoc.getId());
			intent.putExtra("workDocCode", workDoc.getCode());
			startActivity(intent);
			return;
		}
		
		else if(selected.equals(captureAndInstallEquipment)){
			Intent intent = new Intent(this,AssetFormController.class);
			intent.putExtra("movementNotes", workDoc.getCode());
			intent.putExtra("parentAssetId", workDoc.getAssetIds()[0]);
			intent.putExtra("isNewChild", true);
			intent.putExtra("isMove", true);
			intent.putExtra("installedByWorkOrderId", workDoc.getId());
			startActivity(intent);
			return;
		}
		
		else if(selected.equals(assetSwap)){					
			Intent intent = new Intent(this,AssetSwapController.class);
			intent.putExtra("workDocId", workDoc.getId());
			startActivity(intent);
			return;
		}
		
		else if(selected.equals(resolutionCode)){			
			Intent intent = new Intent(this,ResolutionTreeController.class);
			intent.putExtra("parentResolution",  workDoc.getResolutionId());
			startActivity(intent);									
			return;
		}
		else if(selected.equals(noteFromBarcode)){
			// The barcode entry takes no action here; notes from barcodes come in through
			// setBarcodeString.
			return;
		}
		else if(selected.equals(chat)){
			// Open the Chat window
			Intent intent = new Intent(this,ChatController.class);
			intent.putExtra("id", workDoc.getId());
			startActivity(intent);
		}
		else if(selected.equals(editCustomer)){
			// Open the Edit Customer screen
			Intent intent = new Intent(this,CustomerFormController.class);
			intent.putExtra("createNew", false);
            intent.putExtra("id", workDoc.getCustomerId());
			intent.putExtra("runForResult", true);
			startActivity(intent);
			
		}else if(selected.equals(setPercentageCompletion)){
			// Open the Set Percentage Completion window
			showSetPercentageCompletionDialog();
		}else if(selected.equals(captureActualWaypoints)){
			// Open the Actual Work Waypoints window
			Intent intent = new Intent(this,CaptureWaypointsController.class);
			intent.putExtra("callingClass", "workDocOptions");
			intent.putExtra("workDocId", workDoc.getId());
			// The geometry setting depends on the doc type: work orders use the work order setting
			// and all other types use the work request setting.
			intent.putExtra("geometryType", workDoc.getType().getSettingValue(workDoc.getDocType()==MobileWorkDoc.DOCTYPE_WORKORDER ?
                    MobileReferenceListSetting.Setting.WORK_ORDER_GEOMETRY_TYPE
                    : MobileReferenceListSetting.Setting.WORK_REQUEST_GEOMETRY_TYPE));
			intent.putExtra("wayPoints", workDoc.getActualWorkWaypoints());
			intent.putExtra("geometryCount", workDoc.getActualWorkGeometryCount());
			// Integer.valueOf("3996") gives the same int that the case 3996 in onActivityResult
			// matches.
			startActivityForResult(intent, Integer.valueOf("3996"));
		}
		else if(selected.equals(outageStatus)){
			showSetOutageStatus();
		}
		else if(selected.equals(switchingInstructions)){
			Intent intent = new Intent( this, MobileSwitchingInstructionsController.class );
			intent.putExtra( "id", workDoc.getId() );
			startActivity( intent );
		}
		else if(selected.equals(shareWorkLocation)){
			// The shared text puts a maps directions link to the doc's latitude and longitude into
			// the "shareWorkLocationMessage" label.
			String uri = "http://maps.google.com/maps?daddr=" + workDoc.getLatitude() + "," + workDoc.getLongitude();
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			String title = getLabel("shareWorkLocationTitle");
			intent.putExtra(Intent.EXTRA_TITLE, title);
			String text = getLabel("shareWorkLocationMessage", new String[]{uri}, workDoc);
			intent.putExtra(Intent.EXTRA_TEXT, text);
			Intent chooser = Intent.createChooser(intent,title);
			startActivity(chooser);
		}
		else if(selected.equals(setWorkLocationToCurrent)) {

			// The granted action first checks that GPS is on and then asks the fused location
			// provider for one high-accuracy fix.
			setWorkLocationToCurrentAction = performPermissionBasedAction(() -> {

						if (!isGpsOn()) {
							Snackbar snackbar = Snackbar.make(findViewById(R.id.linearLayout), "Location Accuracy Failed.", Snackbar.LENGTH_LONG);
							snackbar.setAction(getString(R.string.see_why), (View v) -> showGpsOffAlert());
							snackbar.show();


						} else {
							loading("Getting your location...");
							LocationServices
									.getFusedLocationProviderClient(this)
									.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, new CancellationTokenSource().getToken())
									.addOnCompleteListener(task -> {
										// ready() runs before the success check, so the loading
										// state is cleared even when no location comes back.
										ready();
										Location location = task.isSuccessful() ? task.getResult() : null;
										if (task.isSuccessful() && location != null) {
											setWorkLocationToCurrent(location);
										}
									});
						}
			}, () -> {
				// The denied action shows a snackbar whose button explains the missing permission.
				Snackbar snackbar = Snackbar.make(findViewById(R.id.linearLayout), "Location Accuracy Failed.", Snackbar.LENGTH_LONG);
				snackbar.setAction(getString(R.string.see_why), (View v) -> showLocationPermissionDeniedAlert());
				snackbar.show();


				},Manifest.permission.ACCESS_FINE_LOCATION, SET_WORK_LOCATION_TO_CURRENT_LOCATION_REQUEST, "", getString(R.string.location_usage_message));
			// run() asks for the permission if needed; onRequestPermissionsResult then resumes the
			// stored action.
			setWorkLocationToCurrentAction.run();

		}
		else if(selected.equals(setWorkLocationFromMap)) {
			// The map result comes back under RESULT_UPDATE_LOCATION.
			startActivityForResult( new Intent(this, PositionOnMapController.class), RESULT_UPDATE_LOCATION);
		}
        else if(selected.equals(createChild)) {
            // With the scan setting on, the scanned code comes back under BARCODE_FOR_NEW_CHILD
            // and becomes the new child's docCode; otherwise the form opens at once with only the
            // parent id.
            if (workDoc.getType().getSettingBooleanValue(MobileReferenceListSetting.Setting.CREATE_CHILD_WO_BY_SCANNING_BARCODE)) {
                startActivityForResult(new Intent(this, BarcodeScannerController.class), BARCODE_FOR_NEW_CHILD);
            } else {
                final Intent intent = new Intent( this, WorkDocFormController.class );
                intent.putExtra("parentId", workDoc.getId());
                startActivity(intent);
            }
        }

	}

	/**
	 * Called from the location callback once a fix has arrived. It writes the coordinates into the
	 * doc, saves it with update() and tells the user.
	 */
	private void setWorkLocationToCurrent(Location currentLocation) {
		ready();
		workDoc.setLatitude(currentLocation.getLatitude());
		workDoc.setLongitude(currentLocation.getLongitude());
		workDoc.update();
		showAlert("Location has been updated for " + workDoc.getCode());
	}

	/**
	 * Builds a dialog that cannot be cancelled, with a 0 to 100 seek bar starting at the doc's
	 * percentage. SET writes the chosen value, saves the doc and refreshes the current controller;
	 * CANCEL leaves the doc unchanged.
	 */
	private void showSetPercentageCompletionDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Set Percentage Completion");
		builder.setCancelable(false);

		Container container = new Container(this, 1);
		int alertDialogPadding = (int) this.getResources().getDimension(R.dimen.alertDialogPadding);
		container.setMinimumWidth((int) getResources().getDimension(R.dimen.alertDialogContentViewWidth));
		container.setPadding(alertDialogPadding, alertDialogPadding / 2, alertDialogPadding, alertDialogPadding / 2);
		final TextView tvProgress = new TextView(this);
		tvProgress.setTextColor(ContextCompat.getColor(this, R.color.primary_color));
		tvProgress.setGravity(Gravity.END);
		workDocProgress = workDoc.getPercentageCompletion();
		tvProgress.setText("Progress: " + workDocProgress + "%");
		seekBar = new SeekBar(this);
		seekBar.setMax(100);
		if (Build.VERSION.SDK_INT == 26) {
			seekBar.setMin(0);
		}
		seekBar.setProgress(workDoc.getPercentageCompletion());
		seekBar.setPadding(24, alertDialogPadding, 24, 0);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
				// Only the label follows the slider; the doc changes only when SET is pressed.
				tvProgress.setText("Progress: " + progress + "%");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		container.addView(tvProgress);
		container.addView(seekBar);
		// Add SET button
		builder.setPositiveButton("SET", (dialog, which) -> {
				workDocProgress = seekBar.getProgress();
				workDoc.setPercentageCompletion(workDocProgress);
				workDoc.update();
				// Refreshes whichever controller the application manager reports as current, so
				// this entry's percentage label is rebuilt.
				applicationManager.getCurrentController().refresh();
				if(builder != null){
					dialog.dismiss();
				}
		});
		builder.setNegativeButton("CANCEL", (dialog, which) -> {
				if(builder != null){
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = builder.create();
		try{
			alertDialog.getWindow().getAttributes().windowAnimations = R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
		} catch (NullPointerException e) {
			Log.e(TAG, "showAlert: ", e);
		}
		alertDialog.setView(container);
		// Showing a dialog on an activity that is finishing can fail, so the dialog is skipped in
		// that case.
		if( !isFinishing() ) {
			alertDialog.show();
		}
	}

	/**
	 * Loads the doc's inspection group off the main thread and then opens
	 * InspectionListMenuController with the work type id and the group id. Unlike
	 * loadInspectionList, it does not link asset groups.
	 */
	private void showEditInspectionList(){

		new AsyncTask<Void,Void,MobileInspectionListGroup>() {

			@Override
			protected void onPreExecute() {
				loading();
			}

			@Override
			protected MobileInspectionListGroup doInBackground(Void... voids) {

				// Clears the inspection cache before loading when memory is low.
				if( applicationManager.isLowOnMemory() ){
					debug("Memory is low, clearing inspection cache");
					MobileInspectionListGroup.clearCache();
				}
				return MobileInspectionListGroup.loadGroup(workDoc.getInspectionListGroupId());
			}

			@Override
			protected void onPostExecute(MobileInspectionListGroup group) {
				// Ends the loading state started in onPreExecute before the next screen opens.
				ready();
				Intent intent = new Intent(WorkDocOptionsController.this,InspectionListMenuController.class);
				intent.putExtra("workTypeId", workDoc.getTypeId());
				intent.putExtra("id", group.getId());
				startActivity(intent);
			}
		}.execute();
	}

	/**
	 * Loads the doc's inspection group and, for each linked asset, attaches that asset's group as
	 * a child when at least one of its items has a link-child-asset-inspection rule. reloadMenu's
	 * counting task calls it from doInBackground.
	 */
	private MobileInspectionListGroup loadInspectionList(long inspectionListGroupId ){
		if( applicationManager.isLowOnMemory() ){
			debug("Memory is low, clearing inspection cache");
			MobileInspectionListGroup.clearCache();
		}
		MobileInspectionListGroup group = MobileInspectionListGroup.loadGroup( inspectionListGroupId);
		
		for(MobileAsset asset: workDoc.getAssets()){
			ApplicationManager.debug("linking asset inspection for assetId="+asset.getId()+",groupId="+asset.getInspectionListGroupId());
			MobileInspectionListGroup assetGroup = MobileInspectionListGroup.loadGroup( asset.getInspectionListGroupId() );
			
			if(assetGroup!=null){
				boolean linkRulesFound = false;
				for(MobileInspectionListItem item: assetGroup.getInspectionItems()){
					// One item with a non-blank rule is enough, so the scan stops at the first
					// one.
					if( !MobileStringUtils.isBlank(item.getCustomField().getLinkChildAssetInspectionRule()) ){
						linkRulesFound = true;
						break;
					}
				}
			
				if(linkRulesFound){
				
					ApplicationManager.debug("linking asset inspection2");
					// The asset is set on its group before the group is attached, then its child
					// asset groups are linked and all its items are marked outstanding.
					assetGroup.setAsset(asset);
					group.addChildGroup(assetGroup);
					assetGroup.linkGroupsFromChildAssets();
					assetGroup.markAllItemsOutstanding();
				}
			}
		}
		
		return group;
	}

	/**
	 * Adds the scanned text as a field-barcode note and relabels the noteFromBarcode entry with
	 * the new note count, for example a label with "(4)" added after the fourth note. The
	 * TextField argument is not used.
	 */
	public void setBarcodeString(TextField textField, String string) {
		workDoc.addWorkDocNote(string,MobileReferenceListSetting.Setting.NOTE_TYPE_FIELD_BARCODE);					
		try{
			// Any exception while relabelling is only logged; by then the note has already been
			// added.
			for(Menu m :  menus ){			
				if(m.getMenuEnum().equals(noteFromBarcode)){						
					m.setLabel(getLabel("noteFromBarcode") + " ("+ workDoc.getNotesCount()+")");
				}
			}
		}catch(Exception ex){
            Log.e(TAG,"setBarcodeString: ",ex);
		}
	}
	
	public void setBarcodeStringAndExit(String string) {
		// Passes a null TextField, which setBarcodeString does not read.
		setBarcodeString(null,string);
	}

	@Override
	public void exitFromScan() {
		ApplicationManager.debug("exitFromScan()");
	}
	
	/**
	 * Posts to the main thread so it can be called from any thread. OK starts a fresh instance of
	 * this screen and finishes this one, so the new instance starts with default prerequisite
	 * fields.
	 */
	private void showPrerequisiteWarning(final String prerequisiteMessage) {
		runOnUiThread(() -> {
				AlertDialog.Builder builder = new AlertDialog.Builder(WorkDocOptionsController.this);
				builder.setTitle(getLabel("cannotChangeStatus"));
				builder.setMessage(prerequisiteMessage);
				builder.setPositiveButton(Labels.get("OK"), (dialog, which) -> {
				dialog.dismiss();
				startActivity(new Intent(WorkDocOptionsController.this,WorkDocOptionsController.class));
				finish();
		});

				if( !isFinishing() ) {
					builder.show();
				}
		});
	}

	/**
	 * OK sets acknowledgedOffline and calls processStatus again with the same status, so that run
	 * gets past the offline check.
	 */
	private void showOfflineWarning(final MobileStatus status) {
		runOnUiThread(() -> {
				AlertDialog.Builder builder = new AlertDialog.Builder(WorkDocOptionsController.this);
				builder.setTitle(getLabel("warningWorkingOfflineTitle"));
				builder.setMessage(getLabel("warningWorkingOfflineMessage"));
				builder.setPositiveButton(Labels.get("OK"), (dialog, which) -> {
				dialog.dismiss();
				acknowledgedOffline = true;
				processStatus(status);
		});
				if( !isFinishing() ) {
					builder.show();
				}
		});
	}
	
	/**
	 * The title is the label for the first element and the message is the second, here an
	 * exception message from processStatus.
	 */
	private void showCustomClassError(final String[] codeAndMessage) {
		runOnUiThread(() -> {
				AlertDialog.Builder builder = new AlertDialog.Builder(WorkDocOptionsController.this);
				builder.setTitle(getLabel(codeAndMessage[0]));
				builder.setMessage(codeAndMessage[1]);
				builder.setPositiveButton(Labels.get("OK"), (dialog, which) -> {
				dialog.dismiss();
				startController(WorkDocOptionsController.class);
				finish();
		});

				if( !isFinishing() ) {
					builder.show();
				}
		});
	}
	
	/**
	 * Works through the prerequisites in a fixed order; the first unmet one sends the user to a
	 * screen or a warning and returns. Each screen's result sets a field that lets the next run
	 * get further, until all checks pass and the status is applied and synchronised. The screen
	 * then leaves the doc or relaunches itself.
	 */
	@Override
	public void processStatus(MobileStatus status){

		
		// Stored so showConfirmAreYouSure can reload this status by id after the user confirms.
		currentSelectedStatusId = status.getId();

		MobileInspectionListGroup group = null;
		
		try{
			// If loading throws, group stays null. The photo check then counts only the doc's
			// images, and the two inspection checks are skipped.
			group = MobileInspectionListGroup.loadGroup( workDoc.getInspectionListGroupId());
		}catch(NullPointerException npex){
			npex.printStackTrace();
		}
		
		debug("New status for "+ workDoc +":"+status);
		
		boolean equipmentLinked = false;
		// True when at least one linked asset's type is equipment; rule flag 2709 needs it.
		for(MobileAsset asset: workDoc.getAssets()){
			if( asset.getAssetType().isEquipment() ){
				equipmentLinked = true;
			}
		}
		// A planned finish of 0 means no date was set, so the doc is never late; otherwise it is
		// late once the current time is past the planned finish.
		boolean isLateFinish = workDoc.getPlannedFinishDate()>0 && System.currentTimeMillis() > workDoc.getPlannedFinishDate();
		
		Log.d(TAG,"processStatus:eta="+eta);
		Log.d(TAG,"processStatus:etc="+etc);
		Log.d(TAG,"processStatus:signedOff="+signedOff);
		
		// A threshold of 0 or less turns off the distance check. Distance is only worked out when
		// the doc has nonzero latitude and longitude, and stays 0 otherwise.
		int geofencingPreventOnsiteThreshold = MobileSetting.getIntValue("GEOFENCING_PREVENT_ONSITE_THRESHOLD");
		Log.d(TAG,"geofencingPreventOnsiteThreshold="+geofencingPreventOnsiteThreshold);

		float distanceFromResource = 0;

		if (geofencingPreventOnsiteThreshold > 0 && workDoc.getLatitude() != 0 && workDoc.getLongitude() != 0) {

            Location location = LocationService.getCurrentLocation();
            Location resourceLocation = new Location("");
            resourceLocation.setLatitude(workDoc.getLatitude());
            resourceLocation.setLongitude(workDoc.getLongitude());

            // distanceTo gives metres between the doc's coordinates and LocationService's current
            // location.
            distanceFromResource = resourceLocation.distanceTo(location);
        }

		Log.d(TAG,"distanceFromResource="+distanceFromResource);
		
		//-- Check the prerequisites; if one is missing, send the user to the screen that supplies it
		if(status.isRequiresEta() && eta==0){
			debug("requires ETA");
			Intent intent = new Intent(this,EtaEtcController.class);
			intent.putExtra("type", EtaEtcController.ETA);
			intent.putExtra("NEW_STATUS_ID", status.getId());
			startActivityForResult(intent,RESULT_PROCESS_STATUS);
			return;
		}else if(status.isRequiresEtc() && etc==0){
			debug("requires ETC");
			Intent intent = new Intent(this,EtaEtcController.class);
			intent.putExtra("type", EtaEtcController.ETC);
			intent.putExtra("NEW_STATUS_ID", status.getId());
			startActivityForResult(intent,RESULT_PROCESS_STATUS);
			return;
		}else if(status.isRequiresPhoto() && workDoc.getImageCount() == 0 && (group==null || !group.hasPhotos()) ){
			debug("requires Photo");
			showPrerequisiteWarning( getLabel("statusPreRequisite.photo", new String[]{MobileWorkDoc.getCurrentLongTitle()}) );
			return;
		}else if( status.isRequiresInspectionAdded() && group!=null && group.countDescendantItems()==0 ) {
			debug("requires Inspection Added");
			showPrerequisiteWarning( getLabel("statusPreRequisite.inspectionAdded", new String[]{status.getDescription()}) );
			return;
		}else if(status.isRequiresInspectionComplete() && group !=null && !group.isInspectionComplete()){
			debug("requires Inspection Complete");
			requiresInspectionCompleteWarning(status,group);
			return;
		}
		else if(status.isRequiresNotes() && workDoc.getFieldNotesCount() == 0){
			debug("requires Notes");
			showPrerequisiteWarning(getLabel("statusPreRequisite.note",new String[]{MobileWorkDoc.getCurrentLongTitle()}));
			return;
		}	
		else if(status.hasRuleFlag(2777) && !newNoteAdded ){
			debug("requires New Notes");
			
			Intent intent = new Intent(this,WorkDocNotesController.class);
			intent.putExtra("id", workDoc.getId());
			intent.putExtra("statusId", status.getId());
			startActivityForResult(intent,RESULT_PROCESS_STATUS);
			return;
		}
		else if(status.hasRuleFlag(174) && (workDoc.hasOpenChildren()) ){
			debug("requires children to be closed");
			showPrerequisiteWarning(getLabel("statusPreRequisite.closeChildren",new String[]{MobileWorkDoc.getCurrentLongTitle() }));
			return;
		}
		else if(status.hasRuleFlag(281) && (workDoc.getAssets().isEmpty()) ){
			debug("requires Asset");
			showPrerequisiteWarning(getLabel("statusPreRequisite.requiresAsset", new String[]{status.getDescription()}) );
			return;
		}	
		else if(status.hasRuleFlag(2709) && !equipmentLinked ){
			debug("requires Equipment");
			showPrerequisiteWarning(getLabel("statusPreRequisite.requiresEquipment", new String[]{status.getDescription()}) );
			return;
		}	
		else if(status.hasRuleFlag(606) && !applicationManager.isOnline()  ){
			debug("requires Online");
			showPrerequisiteWarning(getLabel("statusPreRequisite.requiresOnline", new String[]{status.getDescription()}) );
			return;
		}	
		else if(status.hasRuleFlag(510) &&  !workDoc.getBillOfMaterialsGroup().isIssuedEquipmentInstalled()){
			debug("issued Equipment on BOM not installed");
			showPrerequisiteWarning(getLabel("statusPreRequisite.requiresIssuedBOMEquipmentInstalled", new String[]{status.getDescription()}) );
			return;
		}
		else if(status.getSystemStatusId()==9 && geofencingPreventOnsiteThreshold > 0 && distanceFromResource > 0 && ( distanceFromResource > geofencingPreventOnsiteThreshold ) ){
			showPrerequisiteWarning(getLabel("statusPreRequisite.tooFarFromWorkOrderLocation", new String[]{status.getDescription()}));
			return;
		}
		else if(status.hasRuleFlag(304) && isLateFinish && !reasonGiven ){
			debug("requires reason for late finish");
			Intent intent = new Intent(this,StatusReasonController.class);
			intent.putExtra("isLateFinishReason", true);
			intent.putExtra("statusId", status.getId());
			startActivityForResult(intent,RESULT_PROCESS_STATUS);
			return;
		}
		else if(status.isRequiresReason() && !reasonGiven  ){
			debug("requires reason");
			Intent intent = new Intent(this,StatusReasonController.class);
			intent.putExtra("statusId", status.getId());
			startActivityForResult(intent,RESULT_PROCESS_STATUS);
			return;
		}
		else if(status.hasRuleFlag(137) && (workDoc.getResolutionId()==0)){
			debug("requires Resolution");
			Intent intent = new Intent(this,ResolutionTreeController.class);
			intent.putExtra("statusId", status.getId());
			startActivityForResult(intent,RESULT_PROCESS_STATUS);
			return;
		}	
		else if(status.hasRuleFlag(141) && !otpGiven   ){
			debug("requires OTP");
			Intent intent = new Intent(this,ConfirmOTPController.class);
			intent.putExtra("statusId", status.getId());
			startActivityForResult(intent,RESULT_PROCESS_STATUS);
			return;
		}		
		else if(status.hasRuleFlag(172) && !confirmedSure){
			debug("confirm are you sure");
			runOnUiThread(() -> showConfirmAreYouSure(status));

			return;
		}
		else if(status.hasRuleFlag(642) && !workDoc.isHasPolygon()) {
			runOnUiThread(() -> {
					AlertDialog.Builder builder = new AlertDialog.Builder(WorkDocOptionsController.this);
					builder.setTitle("Action Required");
					builder.setMessage(Html.fromHtml(String.format("Please capture a Polygon before entering status '%s'", status.getDescription())));
					builder.setCancelable(false);

					builder.setPositiveButton(Labels.get("OK"), (dialog, which) -> {
					dialog.dismiss();
				});
					AlertDialog alertDialog = builder.create();
					try{
						alertDialog.getWindow().getAttributes().windowAnimations = R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
					} catch (NullPointerException e) {
						Log.e(TAG, "showAlert: ", e);
					}
					if( !isFinishing() ) {
						alertDialog.show();
					}
			});
			return;
		}
		else if(status.hasRuleFlag(173) && !signedOff ){
			debug("signoff required");
			Intent intent = new Intent(this,SignoffController.class);
			intent.putExtra("imageType", "workDocImage");
			intent.putExtra("workDocId", workDoc.getId());
			intent.putExtra("docTypeId",  workDoc.getDocType());
			intent.putExtra("statusId", status.getId());
			// NO_HISTORY keeps the sign-off screen off the back stack once the user leaves it; its
			// result still arrives under RESULT_PROCESS_STATUS.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			
			startActivityForResult(intent,RESULT_PROCESS_STATUS);			
			return;
		}
		//warn if there is no connectivity
		else if(!applicationManager.isOnline() && !acknowledgedOffline){
			// The offline check comes last, so the user only sees the warning once every other
			// prerequisite has been met.
			showOfflineWarning(status);
			return;
		}
		
		Log.d(TAG,"All prerequisites met, changing status");
		
		try{
			// The custom manager's hook runs before the status is written. Anything it throws
			// skips the update and reaches the catch below, which shows the error.
			AbstractCustomManager customManager = applicationManager.getCustomManager();
            if (customManager!=null){
				customManager.workDocStatusUpdated( workDoc, status );
			}

			 workDoc.updateStatus(status);
			
			updateNotification(MobileWorkDoc.getCurrentLongTitle());
			
			Log.d(TAG,"workDoc="+ workDoc.getCode()+",id="+ workDoc.getId()+",status="+ workDoc.getStatus().getDescription()+",open="+ workDoc.isOpen());
			//trigger immediate data synch if required
			
			if(status.hasRuleFlag(606)){
				Log.d(TAG,"status "+status+" requires being online, so synching now");
				DataSynchronisationManager.forceRefreshNow();
			}			
			
			// Clears this intent's extras. RefreshTask copies them into the relaunch, and a
			// leftover NEW_STATUS_ID would start the change again in initialize.
			getIntent().replaceExtras(new Bundle());
			
			// Adds the status's default standard inspection group under the doc's group. Its name
			// gets a count when child groups with the same description already exist: two existing
			// "Safety" groups with rule flag 2773 give "Safety (2)", none gives "Safety", and
			// duplicates without 2773 skip the add.
			MobileInspectionListGroup standardGroup =  status.getDefaultStandardInspectionGroup();
			if(standardGroup!=null && group!=null ){
				int duplicateCount =0;
				
				for( MobileInspectionListGroup grp: group.getChildGroups() ){
					if( MobileStringUtils.equalsIgnoreCase(standardGroup.getDescription(), grp.getDescription())){
						duplicateCount++;
					}
				}
				
				//add only if not already added, unless duplicates are allowed
				if(duplicateCount==0 || status.hasRuleFlag(2773) ){
					try{
						workDoc.getInspectionListGroup().addStandardGroup( standardGroup,standardGroup.getDescription()+(duplicateCount==0?"":" ("+duplicateCount+")"),true,true);
					}catch(MobileInspectionListGroup.GroupNameNotUniqueException dupEx){
                        Log.e(TAG,"processStatus: .addStandardGroup",dupEx);
						// A name clash returns at once, which skips the sync and the refresh
						// below; the status has already been updated by then.
						return;
					}
				}
			}
			
			DataSynchronisationManager.forceRefreshNow();
			
			Log.d(TAG,"(2)workDoc="+ workDoc.getCode()+",id="+ workDoc.getId()+",status="+ workDoc.getStatus().getDescription()+",open="+ workDoc.isOpen());
							
			//refresh first if completed or if not visible to me any more
			if(status.getSystemStatusId()== 4 
					|| status.getSystemStatusId()== 16
					|| status.getSystemStatusId()== 14
					|| status.getSystemStatusId()== 8
					|| status.getSystemStatusId()== 3
					|| status.hasRuleFlag(688)
					|| !status.isVisibleToMe()
					){

				// Tracking goes on only while the user is marked available.
				if(MobileUser.getCurrentUser().isAvailable()){
					ifShiftHasNotEndedContinueTracking();
				}

                if (workDoc.getParent()!=null){
                    // With the parent id made current and the extras cleared above, the relaunch
                    // from refresh() loads the parent in initialize.
                    applicationManager.currentWorkDocId = workDoc.getParentId();
					refresh();
				}
                else
                    finish();
				return;
            }
            else if( status.getSystemStatusId() == 9 ){
				// The doc stays on screen, so the menu is relaunched with its new status options.
				refresh();
				return;
			}
			else{
				Log.d(TAG,"(3)workDoc="+ workDoc.getCode()+",id="+ workDoc.getId()+",status="+ workDoc.getStatus().getDescription()+",open="+ workDoc.isOpen());
				refresh();
				return;
			}
			
		}catch(Exception sEx){
			// Any exception in this block is shown to the user, with the exception message as the
			// dialog text.
			showCustomClassError(new String[]{"mobileValidationAlert" ,sEx.getMessage()});
			
			reportCrashToCrashlytics(sEx,"processStatus.SubscriberCustomLogic; "+sEx.getMessage(),this.getClass());
			
		}
	}
	
	/**
	 * Any result other than RESULT_OK is ignored, so cancelling a prerequisite screen stops the
	 * chain. Requests 101 and RESULT_PROCESS_STATUS first copy the returned extras into the
	 * prerequisite fields, and the switch then does the work for each request code.
	 */
	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

		if (resultCode != RESULT_OK) {
			return;
		}

		if ((requestCode == 101 || requestCode == RESULT_PROCESS_STATUS) && data!=null){

            // eta and etc are replaced only by a result that carries them.
            eta = data.getLongExtra("eta", eta);
			etc = data.getLongExtra("etc", etc);
			Log.d(TAG,"onActivityResult:eta="+eta);
			Log.d(TAG,"onActivityResult:etc="+etc);

			// Only positive values are written into the doc; an eta of 0 leaves the doc's ETA as
			// it was.
			if(eta>0)
				workDoc.setEtaLong(eta);
			if(etc>0)
				workDoc.setEtcLong(etc);
			
			// The reason is stored as feedback from the field and marks reasonGiven for both
			// reason checks.
			if(data.getStringExtra("statusReason")!= null){
				workDoc.setFeedbackFromField(data.getStringExtra("statusReason"));
				reasonGiven = true;
			}
			
			if(data.getStringExtra("newNoteAdded")!= null){
				
				newNoteAdded = true;
			}
			
			if(data.getStringExtra("completionComment")!=null){
				workDoc.setCompletionComment(data.getStringExtra("completionComment"));
				otpGiven = true;
			}
			
			// An explicit "otpGiven" extra overrides the value; without the extra the current
			// value stays.
			otpGiven =  data.getBooleanExtra("otpGiven", otpGiven);
			signedOff = data.getBooleanExtra("signedOff", signedOff);
			
			// A positive imageID is a sign-off image. It is attached as a signature, the doc is
			// saved, and a feedback note records the sign-off.
			long imageid = data.getLongExtra("imageID", 0);
			Log.d(TAG,"imageID="+imageid);
			if(imageid>0){
				workDoc.addSignature(imageid);
				workDoc.update();
				workDoc.addWorkDocNote("Signed off by client",MobileReferenceListSetting.Setting.NOTE_TYPE_FEEDBACK_FROM_FIELD);
			}
			
			Log.d(TAG,"otpGiven="+otpGiven+",reasonGiven="+reasonGiven+",signedOff="+signedOff+",newNoteAdded="+newNoteAdded);

        }
		Log.d(TAG,"requestCode="+requestCode);
		// Check which request we're responding to
		switch (requestCode) {
		case RESULT_PROCESS_STATUS:	
			// The returned data must carry NEW_STATUS_ID; only a status found for that id is
			// processed again.
			MobileStatus newStatus = MobileStatus.get(data.getLongExtra("NEW_STATUS_ID", 0));
			Log.d(TAG,"newStatus="+newStatus);
			if(newStatus!=null){
                Log.d(TAG, "ProcessStatusTask:3");
                new ProcessStatusTask(this).execute(newStatus);
			}
			break;
		case RESULT_UPDATE_LOCATION:
			if (data != null) {
				workDoc.setLatitude(data.getDoubleExtra("latitude", 0));
				workDoc.setLongitude(data.getDoubleExtra("longitude", 0));
				workDoc.update();
			}
			break;
		case BARCODE_FOR_NEW_CHILD:
			if (resultCode == RESULT_OK) {
				if (data != null) {
                    try {
                        String barcode = "";

                        // The first element of "barcode_result" is used. A missing or empty array
                        // leaves the code empty, and the form still opens with the parent id.
                        String[] result = data.getExtras().getStringArray("barcode_result");

                        if (result != null && result.length >= 1) {
                            barcode = result[0];
                        }
                        Log.d(TAG, "barcode=" + barcode);

                        final Intent intent = new Intent(this, WorkDocFormController.class);
                        intent.putExtra("docCode", barcode);
						intent.putExtra("parentId", workDoc.getId());
                        startActivity(intent);

                    } catch (NullPointerException e) {
						// A NullPointerException while reading the extras is reported and no form
						// opens.
						reportCrashToCrashlytics(e, "Barcode Not Found", this.getClass());
                    }
				}
			}
			break;
		case 101:
			// The doc is saved and the notification updated only when an ETA or ETC has been
			// given.
			if ((eta > 0 || etc > 0)) {
				workDoc.update();
				updateNotification(MobileWorkDoc.getCurrentLongTitle());
			}
			break;
		case 3996:
			if (data != null){
				// The overwrite flag defaults to true when missing. hasPolygon follows whether any
				// waypoints came back, and the geometry count goes up by one for each returned
				// capture.
				workDoc.setOverwriteActualWorkWaypoints(data.getBooleanExtra("overwriteActualWorkWaypoints", true));
				workDoc.setActualWorkWaypoints((ArrayList)data.getSerializableExtra("wayPoints"));
				workDoc.setHasPolygon(workDoc.getActualWorkWaypoints().size() > 0);
				workDoc.update();
				workDoc.setActualWorkGeometryCount(workDoc.getActualWorkGeometryCount() + 1);
				updateNotification(MobileWorkDoc.getCurrentLongTitle());
			}
			break;
		default:
			break;
		}
		
		
	}
	
	/**
	 * YES sets confirmedSure and starts the status task for the status stored in
	 * currentSelectedStatusId, not for the argument; the argument only supplies the verb in the
	 * message. NO reopens this screen fresh, so the status choice starts again.
	 */
	private void showConfirmAreYouSure(MobileStatus newStatus){
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage( getLabel("confirmAreYouSure.message", new String[]{newStatus.getVerb(),MobileWorkDoc.getCurrentLongTitle()} ) );
		
		builder.setPositiveButton(Labels.get("YES"), (dialog, which) -> {
				dialog.dismiss();
				confirmedSure = true;
				Log.d(TAG, "ProcessStatusTask:4");
				MobileStatus confirmedStatus = MobileStatus.get(currentSelectedStatusId);
				if(confirmedStatus!=null)
					new ProcessStatusTask(WorkDocOptionsController.this).execute(confirmedStatus);
		});
		
		builder.setNegativeButton(Labels.get("NO"), (dialog, which) -> {
				dialog.dismiss();
				startActivity(new Intent(WorkDocOptionsController.this,WorkDocOptionsController.class));
				finish();
		});
		
		AlertDialog alertDialog = builder.create();
		try{
			alertDialog.getWindow().getAttributes().windowAnimations = R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
		} catch (NullPointerException e) {
			Log.e(TAG, "showAlert: ", e);
		}
		if( !isFinishing() ){
			alertDialog.show();
		}
	}
	
	/**
	 * OK opens the item screen to capture outstanding items for the new status under
	 * RESULT_PROCESS_STATUS, so a completed capture resumes the chain. Cancelling the dialog
	 * refreshes the screen.
	 */
	private void requiresInspectionCompleteWarning(final MobileStatus status,final MobileInspectionListGroup inspectionGroup){
		runOnUiThread(() -> {
				AlertDialog.Builder builder = new AlertDialog.Builder(WorkDocOptionsController.this);
				builder.setTitle(getLabel("cannotChangeStatus"));
				builder.setCancelable(true);
				builder.setMessage( getLabel("statusPreRequisite.inspectionCompleted",status.getDescription()));
				
				builder.setPositiveButton(Labels.get("OK"), (dialog, which) -> {
				dialog.dismiss();
				Intent intent = new Intent(WorkDocOptionsController.this,InspectionListItemController.class);
				intent.putExtra("inspectionGroupId", inspectionGroup.getId());
				intent.putExtra("captureOutstanding", true);
				intent.putExtra("captureOutstanding",true);
				intent.putExtra("newStatusId", status.getId());
				startActivityForResult(intent,RESULT_PROCESS_STATUS);
		});
		
					
				builder.setOnCancelListener(dialog -> {
					dialog.dismiss();
					refresh();
			});


				if( !isFinishing() ) {
					builder.show();
				}
		});


	}
	
	/**
	 * Looks up the current doc in the persistence cache off the main thread, then relaunches this
	 * activity with the given intent's extras. CLEAR_TOP and REORDER_TO_FRONT bring the existing
	 * instance forward instead of stacking a new one.
	 */
	private static class RefreshTask extends AsyncTask<Void, Void, Void>{
		WorkDocOptionsController controller;
		Intent intent;
		ApplicationManager applicationManager;
		
		public RefreshTask(WorkDocOptionsController controller,Intent  intent){
			this.controller = controller;
			this.intent = intent;
			this.applicationManager = ApplicationManager.getInstance();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// The class comes from the current doc type and the key is the current doc id as a
			// string.
			applicationManager.getPersistenceManager().getFromCache(MobileWorkDoc.getClass(applicationManager.currentDocType),applicationManager.currentWorkDocId+"");
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected void onPostExecute(Void v) {
			Intent intent = new Intent(controller,controller.getClass());
			// The extras are copied only when the intent has any; after a status change
			// processStatus has already cleared them.
			if(this.intent!=null && this.intent.getExtras()!=null)
				intent.putExtras(this.intent.getExtras());
			
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			controller.startActivity(intent);
		}
	}
	
	@Override
	public void refresh() {
		// Passes this screen's own intent, so the relaunch keeps its current extras.
		new RefreshTask(this,getIntent()).execute();
	}
	
	@Override
	public void onBackPressed() {
		if (workDoc==null){
			showAlert("Could not locate parent","Mobile Error");
			return;
		}
		
		// With a parent, Back makes the parent current and refreshes into it instead of leaving;
		// without one, the default Back behaviour runs.
		if(workDoc  !=null && workDoc.getParent()!=null){
			applicationManager.currentWorkDocId = workDoc.getParentId();
			refresh(Refreshable.DATA);
		}
		else
			super.onBackPressed();
	}
	
	/**
	 * Offers three outage certainties in a list; picking one passes it to setOutageStatus.
	 */
	private void showSetOutageStatus(){
		final List<MobileWorkOrder.OutageCertainty> incidentCodes = new ArrayList<MobileWorkOrder.OutageCertainty>();
		incidentCodes.add(MobileWorkOrder.OutageCertainty.LV_CONFIRMED);
		incidentCodes.add(MobileWorkOrder.OutageCertainty.HV_MV_CONFIRMED_IN_FIELD);
		incidentCodes.add(MobileWorkOrder.OutageCertainty.NO_OUTAGE_FOUND);
		//adapter to display incident codes
		ArrayAdapter<MobileWorkOrder.OutageCertainty> adapter= new ArrayAdapter<MobileWorkOrder.OutageCertainty>(
				WorkDocOptionsController.this,android.R.layout.simple_list_item_1,incidentCodes);

		alert=new AlertDialog.Builder(this)
		.setTitle(getLabel("setOutageStatus"))
		.setCancelable(true)
		.setAdapter(adapter, (dialog, which) -> setOutageStatus(incidentCodes.get(which))).create();

		try{
			alert.getWindow().getAttributes().windowAnimations = R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
		} catch (NullPointerException e) {
			Log.e(TAG, "showAlert: ", e);
		}
		if( !isFinishing() ){
			alert.show();
		}
	}

	private void setOutageStatus(MobileWorkOrder.OutageCertainty outageCertainty){
		debug("certainty=" + outageCertainty);
		// Needs Wi-Fi or a mobile connection; otherwise it only alerts. The task is given this
		// screen, the doc and the chosen certainty.
		if (! applicationManager.isOnlineWifi() && ! applicationManager.isOnline3G()){//only supported if online
			showAlert( Labels.get( "requiresOnline" ) );
		}else{//save outage status here
			new SetOutageCertaintyTask( this, workDoc, outageCertainty ).execute();
		}
	}
	/**
	 * Saves the prerequisite fields and the selected status id so a recreated screen can carry on
	 * the same status change.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("signedOff",signedOff);
		outState.putBoolean("reasonGiven",reasonGiven);
		outState.putBoolean("otpGiven",otpGiven);
		outState.putBoolean("confirmedSure",confirmedSure);
		outState.putLong("eta",eta);
		outState.putLong("etc",etc);
		outState.putLong("currentSelectedStatusId",currentSelectedStatusId);
		outState.putBoolean("newNoteAdded",newNoteAdded);
	}

	/**
	 * Reads back the keys written in onSaveInstanceState.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		signedOff = savedInstanceState.getBoolean("signedOff");
		reasonGiven = savedInstanceState.getBoolean("reasonGiven");
		otpGiven = savedInstanceState.getBoolean("otpGiven");
		confirmedSure = savedInstanceState.getBoolean("confirmedSure");
		currentSelectedStatusId = savedInstanceState.getLong("currentSelectedStatusId" );
		eta = savedInstanceState.getLong("eta");
		etc = savedInstanceState.getLong("etc");
		newNoteAdded = savedInstanceState.getBoolean("newNoteAdded");
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			@NonNull String[] permissions,
			@NonNull int[] grantResults) {

		// A non-empty result whose first entry is granted resumes the stored action through
		// permissionGranted; any other answer calls permissionDenied. Request codes other than the
		// two location codes only reach super.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

			switch (requestCode) {
				case SET_WORK_LOCATION_TO_CURRENT_LOCATION_REQUEST:
                    setWorkLocationToCurrentAction.permissionGranted();
					break;
				case CHILD_WORK_DOC_SORT_LOCATION_REQUEST:
					childWorkDocsSortingAction.permissionGranted();
					break;

			}
		}
		else {
			switch (requestCode) {
				case SET_WORK_LOCATION_TO_CURRENT_LOCATION_REQUEST:
                    setWorkLocationToCurrentAction.permissionDenied();
					break;
				case CHILD_WORK_DOC_SORT_LOCATION_REQUEST:
					childWorkDocsSortingAction.permissionDenied();
					break;
			}

		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

	}
}
