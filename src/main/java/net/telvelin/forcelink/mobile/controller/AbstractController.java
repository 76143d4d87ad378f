/*
 * Base activity for the app's screens. onCreate picks a layout by class name, wires the toolbar
 * status icons and fills labelled TextViews. Each resume registers the screen as
 * ApplicationManager's current controller, shows queued alerts, requests missing permissions and
 * starts a 750 ms icon-refresh timer that onStop cancels. Shared helpers cover alert and progress
 * dialogs, launching controllers with long extras, menus built from Command sets, and barcode/NFC
 * scans returned through onActivityResult. Location tracking chains PerformsPermissionBasedAction
 * objects, fine location first and then background location on Android Q and later, with
 * permission results routed back by request code.
 */
package net.telvelin.forcelink.mobile.controller;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.Chip;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javadz.beanutils.NestedNullException;
import javadz.beanutils.PropertyUtils;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.component.image.ImageViewerController;
import net.telvelin.forcelink.mobile.component.image.photomanager.PhotoManagerController;
import net.telvelin.forcelink.mobile.component.image.signaturemanager.SignatureManagerController;
import net.telvelin.forcelink.mobile.component.image.signaturemanager.SignoffController;
import net.telvelin.forcelink.mobile.model.AbstractMobileModel;
import net.telvelin.forcelink.mobile.model.MobileCustomer;
import net.telvelin.forcelink.mobile.model.MobileMessage;
import net.telvelin.forcelink.mobile.model.MobilePositionRecord;
import net.telvelin.forcelink.mobile.model.MobileSetting;
import net.telvelin.forcelink.mobile.model.MobileUser;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.persistence.DataSynchronisationManager;
import net.telvelin.forcelink.mobile.tasks.GetUserDeviceDetailsTask;
import net.telvelin.forcelink.mobile.tasks.LogoutTask;
import net.telvelin.forcelink.mobile.util.BarcodeField;
import net.telvelin.forcelink.mobile.util.Command;
import net.telvelin.forcelink.mobile.util.CommandListener;
import net.telvelin.forcelink.mobile.util.Container;
import net.telvelin.forcelink.mobile.util.ItemInterface;
import net.telvelin.forcelink.mobile.util.Labels;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;
import net.telvelin.forcelink.mobile.util.PerformsPermissionBasedAction;
import net.telvelin.forcelink.mobile.util.SoundPlayer;
import net.telvelin.forcelink.mobile.util.StringItem;
import net.telvelin.forcelink.mobile.util.TextField;
import net.telvelin.forcelink.mobile.util.bluetoothtemperature.BluetoothHandler;

/**
 * Base application controller that AbstractXXXcontroller controllers extend
 */
abstract public class AbstractController extends AppCompatActivity {

	private static final String TAG = "AbstractController";
	/**
	 * Request code checked in onActivityResult; a result for it that carries a data Intent reloads
	 * this screen through refresh.
	 */
	public static final int RESULT_REFRESH = 101;
	/**
	 * Static cache shared by every controller, keyed by the lowercased simple class name.
	 * getLayout stores 0 here when no such layout resource exists, so that failed lookup is not
	 * repeated.
	 */
	static Map<String, Integer> layoutMap = new HashMap<String, Integer>();
	/**
	 * Static cache keyed by the lowercased class name plus "menu". getMenu stores 0 for a missing
	 * resource but, unlike getLayout, looks it up again whenever the cached id is 0.
	 */
	static Map<String, Integer> menuMap = new HashMap<String, Integer>();
	/**
	 * Held weakly so that this reference does not keep the calling activity from being
	 * garbage-collected after it finishes. getPreviousController yields null once it has been
	 * collected.
	 */
	private WeakReference<AbstractController> previousController;

	/**
	 * Static list shared across controllers. onResume copies its size and its toString form, such
	 * as "[A1, B2]", into currentBarcodeField whenever the list is not empty.
	 */
	protected static ArrayList<String> barcodes = new ArrayList<>();

	/**
	 * Filled by getLayout or by the fallback chain in doCreate. getLayoutId unboxes it, so it must
	 * be set before that call.
	 */
	Integer layoutId;
	/**
	 * Most recent dialog built by showAlert, onPostResume or promptCaptureProfilePhoto. ready and
	 * onDestroy dismiss it, and onResume does too unless keepAlertVisible is set. showAlert
	 * overwrites it without dismissing an earlier one.
	 */
	public AlertDialog alert;
	/**
	 * Created on the first loading call and reused by later ones. ready dismisses it and sets it
	 * to null, so the next loading builds a fresh dialog.
	 */
	protected ProgressDialog progressDialog;
	ApplicationManager applicationManager;
	/**
	 * Static message queued for whichever controller resumes next. onResume shows it with
	 * showAlert and then clears it, so it appears once.
	 */
	protected static String errorAlert = null;
    MaterialToolbar toolbar;

	private FusedLocationProviderClient locationProviderClient;
	private LocationRequest locationRequest;

	private ImageView onlineWifiOn;
	private ImageView onlineWifiOff;
	private ImageView online3GOn;
	private ImageView online3GOff;
	private ImageView gpsOn;
	private ImageView gpsOff;

    private ImageView syncIndicator;
    private ImageView userTemperature;
    private TextView userTemperatureValue;
    private ImageView syncError;

    private TextView uploadIndicatorCount;
    private ImageView uploadIndicator;

    private TextView downloadIndicatorCount;
    private ImageView downloadIndicator;

	/**
	 * Loaded once in onCreate. The single blink instance is shared by the upload, download and
	 * sync-error icons, so its hasStarted and hasEnded state reflects whichever icon last started
	 * it.
	 */
	Animation rotate;
	Animation blink;

	/**
	 * Recreated on each onResume and cancelled in onStop. Its task calls refreshIcons on the
	 * timer's own thread every 750 ms.
	 */
	Timer timer;

	protected BarcodeField currentBarcodeField;

	/**
	 * Set when a context menu is built for an ItemInterface view, and read in
	 * onContextItemSelected to map the chosen item id back to its Command.
	 */
	ItemInterface selectedItem;

	/**
	 * Used both as the permission request code and as the location-settings resolution request
	 * code. onRequestPermissionsResult switches on these two values to reach the matching stored
	 * action.
	 */
	protected final int LOCATION_TRACKING_REQUEST = 100;
	protected final int LOCATION_TRACKING_BACKGROUND_REQUEST = 200;

	/**
	 * Both actions are built in ifShiftHasNotEndedContinueTracking. They must exist before
	 * onRequestPermissionsResult receives either location request code, since it calls them
	 * without a null check.
	 */
	protected PerformsPermissionBasedAction startLocationTrackingAction;
	protected PerformsPermissionBasedAction locationTrackingInBackgroundAction;

	public Command captureBarcode = new Command(Labels.get("Barcode.scanCommand"),"item", 3);
	public Command batchScanCommand = new Command(Labels.get("Barcode.batchScanCommand"),"item", 4);

	protected Intent intent;

	boolean gpsWarningShowing = false;

	//Keep openDialog open on activity resume
	protected boolean keepAlertVisible = false;

	/**
	 * TreeSet orders these by Command's natural ordering, and a command comparing equal to one
	 * already present is not added again. Options-menu item ids are positions in this order, which
	 * is why getCommandAt walks the same set.
	 */
	SortedSet<Command> commands = new TreeSet<>();

	protected boolean batchScanMode = false;

	private boolean refreshFlag = false;

	/**
	 * Reset to 0 at each doCreate and handed out in increasing order by getNextViewId.
	 */
	private int nextViewId = 0;

	/**
	 * -1 means no barcode field is active; the value survives recreation through
	 * onSaveInstanceState and onCreate.
	 */
	protected int currentBarcodeFieldId = -1;

	/**
	 * Cleared by ready. loadingAfterPause shows the progress dialog only if this is still true 200
	 * ms after it was called.
	 */
	protected boolean isBackgroundTaskBusy = false;

	private boolean gpsState = false;

	private Handler signalStrengthWatcherHandler;
	protected Chip serverBadge;

	/**
	 * Incremented by each tap on the subscriber logo in showSubscriberLogo. The eleventh tap sets
	 * backdoorUnlocked, which then stays true for the life of this instance.
	 */
	private int backdoorCount = 0;

	protected boolean backdoorUnlocked = false;
	private int tintColor;
	/**
	 * Saved and restored through the instance-state bundle under the key "myTitle".
	 */
	private String myTitle;
	protected TextView blueBlockTitle;
	protected TextView blueBlockSubtitle;

	/**
	 * Replaces each ${path} placeholder in the text with the matching property of the model. The
	 * property is read through PropertyUtils, so nested paths such as customer.name work. A null
	 * value or a null link along the path becomes an empty string, any other lookup error becomes
	 * "_", and null text yields "". For example, "Job ${ref}" with ref 42 becomes "Job 42".
	 */
	protected String decodeELText(String origicalText, AbstractMobileModel abstractMobileModel) {
		String expressionLanguageValue = "";
		if (origicalText == null) return expressionLanguageValue;
		expressionLanguageValue = origicalText;
		// Both searches look from the start of the current string, so the first "${" is paired
		// with the first "}" anywhere in it. In "a}b${c}" the "}" comes first, so the loop stops
		// without substituting anything.
		int varstart = expressionLanguageValue.indexOf("${");
		int varend = expressionLanguageValue.indexOf("}");
		while (varstart >=  0 && varend >= 0 && varend >  varstart && varend < expressionLanguageValue.length()) {
			String varName = expressionLanguageValue.substring(varstart + 2, varend);
			Object value = null;
			String valueString = null;
			try {
				// A null link partway along a nested path raises NestedNullException, handled
				// below as an empty value. A null final value is handled by the else branch.
				value = PropertyUtils.getProperty(abstractMobileModel, varName);
				if (value != null) {
					if (value == null) valueString = null;
					else valueString = value.toString();
				}
				else {
					valueString = "";
				}
			} catch (NestedNullException e) {
				valueString = "";
			}  catch (Exception e) {
				Log.d(TAG, "Error resolving property '" + varName + "' on " + abstractMobileModel.getClass() + " " + abstractMobileModel);
				valueString = "_";
			}
			// The placeholder, braces included, is cut out and the value spliced in. Because the
			// search restarts from the beginning, a value that itself contains "${...}" is
			// expanded on the next pass.
			expressionLanguageValue = expressionLanguageValue.substring(0, varstart) + valueString + expressionLanguageValue.substring(varend + 1);
			varstart = expressionLanguageValue.indexOf("${");
			varend = expressionLanguageValue.indexOf("}");
		}
		return expressionLanguageValue;
	}

	/**
	 * Opens this app's store listing through a market: URI. When no installed app handles that
	 * scheme it falls back to the web listing over http. The process then ends with
	 * System.exit(0), whichever branch ran.
	 */
	protected void goToForcelinkPlayStorePage(){
		final String appPackageName = getPackageName();
		Uri uri = Uri.parse("market://details?id=" + appPackageName);
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// On Lollipop and later the listing opens as its own document in Recents. NO_HISTORY
			// and MULTIPLE_TASK keep it out of this task's back stack.
			goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		}
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
				Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
		}
		System.exit(0);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this runs before
		// super.onCreate and before doCreate calls setContentView.
		getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		screenResolution();

		// ApplicationManager is obtained before the saved state is restored and before doCreate.
		// doCreate's label lookups go through getFullKey, which reads
		// applicationManager.currentDocType.
		applicationManager = ApplicationManager.getInstance(this);
		applicationManager.setCurrentController(this);

		blink = AnimationUtils.loadAnimation(applicationManager.getContext(), R.anim.blink);
		rotate = AnimationUtils.loadAnimation(applicationManager.getContext(), R.anim.rotate);

		// Puts the working context back into the shared ApplicationManager, mirroring
		// onSaveInstanceState. Missing keys fall back to -1 for the barcode field and 0 for the
		// ids, and a saved customer id of 0 is passed to MobileCustomer.get as it is.
		if (savedInstanceState != null) {
			currentBarcodeFieldId = savedInstanceState.getInt("currentBarcodeFieldId", -1);
			applicationManager.currentDocType = savedInstanceState.getInt("currentDocType", 0);

			applicationManager.currentWorkDocId = savedInstanceState.getLong("currentWorkDocId", 0);

			applicationManager.currentAssetId = savedInstanceState.getLong("currentAssetId", 0);
			applicationManager.currentCustomer = MobileCustomer.get(savedInstanceState.getLong("currentCustomerId", 0));
			applicationManager.currencyId = savedInstanceState.getLong("currencyId", 0);
			this.myTitle = savedInstanceState.getString("myTitle");
		}
		// doCreate runs after the restore, so the layout, labels and views it sets up see the
		// restored doc type.
		doCreate();
	}

	protected boolean hasAllRequiredPermissions() {
		// A null permission list counts as all granted. Otherwise the loop returns false at the
		// first permission that is not granted.
		if (ApplicationManager.permissions != null) {
			for (int i = 0, sz = ApplicationManager.permissions.size(); i < sz; i++) {
				int hasPermission = ActivityCompat.checkSelfPermission(this, ApplicationManager.permissions.get(i));
				if (hasPermission != PackageManager.PERMISSION_GRANTED) return false;
			}
		}
		return true;
	}

	/**
	 * Inflates the screen and caches its shared views. Labels are filled from Labels only when a
	 * layout named after the class was found, because the fallback layouts below are shared by
	 * many controllers.
	 */
	private void doCreate() {
		boolean layoutFound = true;
		nextViewId = 0;
		getLayout();

		// With no layout named after the class, the first base class in this chain that the
		// controller extends chooses a shared layout, and any other controller gets
		// abstractlistcontroller. layoutFound stays false, so label filling is skipped.
		if (layoutId == null || layoutId == 0){
			layoutFound = false;
			debug("No layout for '" + getClass().getSimpleName() + "', defaulting to abstractXXXcontroller.xml");
			if (AbstractMenuListController.class.isAssignableFrom(getClass())) {
				layoutId = R.layout.abstractmenulistcontroller;
			} else if (AbstractDetailsController.class.isAssignableFrom(getClass())) {
				layoutId = R.layout.abstractdetailscontroller;
			} else if (AbstractFormController.class.isAssignableFrom(getClass())) {
				layoutId = R.layout.abstractformcontroller;
			} else if (PhotoManagerController.class.isAssignableFrom(getClass()) || SignatureManagerController.class.isAssignableFrom(getClass())) {
				layoutId = R.layout.imagemanagercontroller;
			} else if (ImageViewerController.class.isAssignableFrom(getClass())) {
				layoutId = R.layout.photoviewercontroller;
			} else if (SignoffController.class.isAssignableFrom(getClass())) {
				layoutId = R.layout.signoffcontroller;
			} else if (BarcodeListController.class.isAssignableFrom(getClass())) {
				layoutId = R.layout.barcodelistcontroller;
			} else if (WorkDocMapController.class.isAssignableFrom(getClass())) {
				layoutId = R.layout.workdocmapcontroller;
			} else if (CaptureWaypointsController.class.isAssignableFrom(getClass())) {
				layoutId = R.layout.capturewaypointcontroller;
			} else {
				layoutId = R.layout.abstractlistcontroller;
			}
		}
		setContentView(layoutId);	

		// These views are looked up by id in whichever layout was chosen. toolbar is dereferenced
		// without a null check a few steps below, so every layout used here must contain
		// R.id.toolbar.
		toolbar = findViewById(R.id.toolbar);
		serverBadge = findViewById(R.id.server_badge);
		syncIndicator = findViewById(R.id.synchronizing);
		online3GOn = findViewById(R.id.online3GOn);
		online3GOff = findViewById(R.id.online3GOff);
		onlineWifiOn = findViewById(R.id.onlineWifiOn);
		onlineWifiOff = findViewById(R.id.onlineWifiOff);
		gpsOn = findViewById(R.id.gpsOn);
		gpsOff = findViewById(R.id.gpsOff);
		syncError = findViewById(R.id.syncError);
		uploadIndicator = findViewById(R.id.uploads);
		downloadIndicator = findViewById(R.id.downloads);

		// Uses equals rather than isAssignableFrom, so only MainMenuController itself gets
		// progressBar; its subclasses leave it null.
		if (getClass().equals(MainMenuController.class)){
			progressBar = findViewById(R.id.progressBar);
		}

		uploadIndicatorCount = findViewById(R.id.uploadsCount);
		downloadIndicatorCount = findViewById(R.id.downloadsCount);

		// The temperature views and the Bluetooth check are set up only on Marshmallow and later.
		// Every later use of userTemperature and userTemperatureValue sits behind the same version
		// check, since both stay null below it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            userTemperature = findViewById(R.id.userTemperature);
			userTemperatureValue = findViewById(R.id.userTemperatureValue);
            BluetoothHandler.checkForInsert();
        }

		// From here on the watcher reposts itself every 750 ms; onDestroy removes its callbacks to
		// end the loop.
		startSignalStrengthWatchThread();

		toolbar.showOverflowMenu();

		// setSupportActionBar makes the toolbar the action bar, so onCreateOptionsMenu fills it.
		setSupportActionBar(toolbar);

		if (layoutFound) {
			// Walks the whole decor view, so the toolbar's TextViews are included along with the
			// content.
			List<TextView> textViews = findTextViews((ViewGroup) getWindow().getDecorView());
			for (TextView textView : textViews) {
				// Views without an id report View.NO_ID, which is -1, and are skipped.
				// getResourceName returns the form "package:id/name", so the text after the first
				// slash is the bare id name. In LoginController, a view with id username is looked
				// up as "Login.username".
				if (textView.getId() > -1) {
					String fullViewName = textView.getResources().getResourceName(textView.getId());
					int firstSlashIndex = fullViewName.indexOf('/');
					String viewName = fullViewName;
					if (firstSlashIndex > -1) viewName = fullViewName.substring(firstSlashIndex+1);
					// Only non-blank labels replace the layout's own text, so a missing label
					// leaves the XML text in place.
					if (!isLabelBlank(viewName)) {
						textView.setText(getLabel(viewName));
					}
				}
			}
		}
		// The title is cleared so the toolbar shows no activity label by default.
		setTitle("");
	}

	/**
	 * Recurse the view hierarchy and get all the TextView controls
	 */
	private List<TextView> findTextViews(ViewGroup viewgroup) {
		List<TextView> result = new ArrayList<>();
		int childCount = viewgroup.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View childAt = viewgroup.getChildAt(i);
			// ViewGroups are recursed into but not added themselves. Button, EditText and other
			// TextView subclasses are collected too, since instanceof matches subclasses.
			if (childAt instanceof ViewGroup) {
				result.addAll(findTextViews((ViewGroup) childAt));
			}
			else if (childAt instanceof TextView) {
				result.add((TextView) childAt);
			}
		}
		return result;
	}

	/**
	 * Looks the layout up by the controller's lowercased class name, e.g. WorkDocListController →
	 * R.layout.workdoclistcontroller. getIdentifier returns 0 when there is no such resource; that
	 * 0 is cached, and doCreate's fallback handles it.
	 */
	protected void getLayout() {
		String simpleName = getClass().getSimpleName().toLowerCase(Locale.getDefault());
		layoutId = layoutMap.get(simpleName);
		if (layoutId == null) {
			layoutId = getResources().getIdentifier(simpleName, "layout", getBaseContext().getPackageName());
			layoutMap.put(simpleName, layoutId);
		}
	}

	/**
	 * Retrieve the resource Menu. Retrieve from the menuMap cache if already retrieved.
	 * @return the Menu id
	 */
	protected Integer getMenu() {
		Integer id=null;
		String controllerName = getClass().getSimpleName().toLowerCase(Locale.getDefault());
		// For MainMenuController this looks for a menu resource named mainmenucontrollermenu;
		// getIdentifier yields 0 when none exists.
		String menu = controllerName + "menu";
		id = menuMap.get(menu);
		if (id == null || id == 0) {
			id = this.getResources().getIdentifier(menu, "menu", this.getBaseContext().getPackageName());
			menuMap.put(menu, id);
		}
		return id;
	}

	public void debug(String text) {
		Log.d(TAG, getControllerName() + ":"+text);
	}


	public String getControllerName() {
		// Removes every occurrence of "Controller", so WorkDocDetailsController becomes
		// WorkDocDetails. This short name prefixes label keys in getFullKey and the debug log
		// lines.
		return getClass().getSimpleName().replace("Controller", "");
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// With no menu resource, the menu is built from commands, giving each item an id and order
		// equal to its position; onOptionsItemSelected turns that id back into a Command through
		// getCommandAt. Otherwise the XML menu is inflated.
		if (getMenu() == null || getMenu() == 0) {
			int menuIndex = 0;
			for (Command command : commands) {
				menu.add(0, menuIndex, menuIndex, command.getLabel());
				menuIndex++;
			}
		}
		else {
			MenuInflater menuInflater = this.getMenuInflater();
			menuInflater.inflate(getMenu(), menu);
		}
        return true;
    }

	/**
	 * Gets the command at the specified index in the SortedSet. This is used in the onOptionsItemSelected() override so that the
	 * index of the menu item do not have to be hard-coded - we can rely on the order of the SortedSet.
	 */
	protected Command getCommandAt(int index) {
		// Walks the set in iteration order and returns the command at that position, or null when
		// index is negative or past the end.
		int i = 0;
		for (Command command : commands) {
			if (i++ == index) return command;
		}
		return null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuItemIndex = item.getItemId();
		debug("commands="+commands+",menuItemIndex="+menuItemIndex + ",item.getOrder()="+item.getOrder());
		// For a menu inflated from a resource, the item id is a resource id rather than a
		// position, so command can be null and listeners must accept that.
		final Command command = getCommandAt(menuItemIndex);
		// Controllers implementing CommandListener receive the command on the UI thread and
		// consume the click. Others return false, so the framework's default handling runs.
		if (CommandListener.class.isAssignableFrom(this.getClass())){
			final CommandListener lsnr = (CommandListener)this;
			runOnUiThread(new Runnable() { @Override public void run() { lsnr.commandAction(command); }});
			return true;
		}
		else return false;
	}

	/**
	 * Does the admin tell us that GPS is required?
	 * @return true if the gpsMode setting is 1 (required)
	 **/
	public boolean adminRequiresLocation() {
		return "1".equals(MobileSetting.getSettingValue("gpsMode"));
	}

	public String getLabel(String key) {
		return Labels.get(getFullKey(key));
	}

	/**
	 * Builds "<ControllerName>.<key>". For controllers whose short name starts with WorkDoc, keys
	 * starting with customStrings are instead prefixed with the model class name for
	 * applicationManager.currentDocType, e.g. "customStrings.a" becomes
	 * "<modelName>.customStrings.a". currentDocType must be a valid index into
	 * MobileWorkDoc.modelClassName.
	 */
	private String getFullKey(String key) {
		String fullKey = getControllerName() +"." + key;
		if (fullKey.startsWith("WorkDoc")) {
			if (key.startsWith("customStrings")) {
				String modelName = MobileWorkDoc.modelClassName[applicationManager.currentDocType];
				fullKey = modelName + "." + key;
			}
		}
		return fullKey;
	}

	public String getLabel(String key,String pDefault){
		return Labels.get(getFullKey(key), pDefault);
	}

	public String getLabel(String key,String[] pValues){
		return Labels.get(getFullKey(key), pValues);
	}

	public String getLabel(String key,String[] pValues, Object pDefault){
		return Labels.get(getFullKey(key), pValues, pDefault);
	}

	public boolean isLabelBlank(String key){
		return Labels.isLabelBlank(getFullKey(key));
	}

	@Override
    protected void onDestroy() {
        // Unregisters this screen first, then dismisses its dialogs so they are not left attached
        // to a destroyed window.
        clearReferences();
        if (progressDialog!=null){
            debug("onDestroy progressDialog.dismiss();");
            progressDialog.dismiss();
        }
        if (alert!=null){
            alert.dismiss();
        }
		// Removing every callback and message stops the self-reposting signal-strength watcher,
		// which would otherwise keep running and keep a reference to this activity.
		signalStrengthWatcherHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	public void loading(){
		debug("loading");
		loading("Please wait.");
    }
	
	/**
	 * Reuses the one progressDialog and resets its texts. The user cannot cancel it, so it stays
	 * until ready or onDestroy dismisses it.
	 */
	public void loading(String pMessage){
        debug("progressDialog="+progressDialog);
        if (progressDialog == null) progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Processing...");
        progressDialog.setMessage(pMessage);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        if(progressDialog != null)progressDialog.show();
        debug("progressDialog.show()");
    }
    
    
    public void ready(){
        // Clearing the busy flag first also stops a pending loadingAfterPause from showing the
        // dialog. The progress dialog is dismissed and dropped only if it is showing, and any
        // current alert is dismissed as well.
        isBackgroundTaskBusy = false;
		debug("ready");
        if (progressDialog!=null && progressDialog.isShowing()){
            progressDialog.dismiss();
			progressDialog = null;
        }
        if (alert!=null){
           alert.dismiss();
		   alert = null;
        }
    }

	abstract public void initialize(Bundle bundle);

	public void postInit() {}

	public void startController(Class<? extends AbstractController> pClass){
		Intent intent = null;
    	intent = new Intent(this, pClass);
        startActivity(intent);
	}
	
	public void startController(Class<? extends AbstractController> pClass, int pRequestCode){
		Intent intent = null;
    	intent = new Intent(this, pClass);
        startActivityForResult(intent, pRequestCode);
	}

	/**
	 * Every map entry is added to the Intent as a long extra; pParameters must not be null.
	 */
	public void startController(Class<? extends AbstractController> pClass, Map<String,Long> pParameters){
		Intent intent = null;
    	intent = new Intent(this, pClass);
        Iterator<java.util.Map.Entry<String,Long>> i = pParameters.entrySet().iterator();
        while (i.hasNext()){
        	Entry<String, Long> entry = i.next();
        	String key = entry.getKey();
        	Long longValue = entry.getValue();
        	intent.putExtra(key, longValue);
        }
        startActivity(intent);
	}

	/**
	 * Same as the map overload above, but the controller is started for a result that
	 * onActivityResult receives under pRequestCode.
	 */
	public void startController(Class<? extends AbstractController> pClass, Map<String,Long> pParameters, int pRequestCode){
		Intent intent = null;
    	intent = new Intent(this, pClass);
        Iterator<java.util.Map.Entry<String,Long>> i = pParameters.entrySet().iterator();
        while (i.hasNext()){
        	Entry<String, Long> entry = i.next();
        	String key = entry.getKey();
        	Long longValue = entry.getValue();
        	intent.putExtra(key, longValue);
        }
        startActivityForResult(intent, pRequestCode);
	}
	
	/**
	 * Passes the id under the extra key "id".
	 */
	public void startController(Class<? extends AbstractController> pClass, long pId){
		Intent intent = null;
    	intent = new Intent(this, pClass);
    	intent.putExtra("id", pId);
        startActivity(intent);
	}

	public void startController(Class<? extends AbstractController> pClass, long pId, int pRequestCode) {
		Intent intent = null;
    	intent = new Intent(this, pClass);
    	intent.putExtra("id", pId);
        startActivityForResult(intent, pRequestCode);
	}

    @Override
	protected void onResume() {

		super.onResume();

		// Each resume logs a screen-view event, which reads the current user, so a current user
		// must exist.
		logScreenViewEvent();

        // Re-registers this screen as the current controller, undoing the clearReferences call
        // made in onPause.
        applicationManager = ApplicationManager.getInstance();
        applicationManager.setCurrentController(this);

        debug("onResume -- Resumed - Refresh ICONS");

		if (serverBadge != null) {
			// Only the first label of the host is shown, and "za1" and "za2" are both shown as
			// "za". The host must contain a dot, since indexOf returns -1 otherwise and substring
			// throws.
			String currentHost = MobileUser.getCurrentUser().getHost();
			currentHost = currentHost.substring(0, currentHost.indexOf('.')).toLowerCase();
			if ("za1".equals(currentHost)||"za2".equals(currentHost)){
				currentHost = "za";
			}

			// Badge colour: hosts starting with dev use the dev colour, exactly "demo" uses the
			// demo colour, and all others use the production colour.
			int iconResource = R.color.prod_server_indicator_color;
			if(currentHost.startsWith("dev")) {
				iconResource = R.color.dev_server_indicator_color;
			} else if(currentHost.equals("demo")) {
				iconResource = R.color.demo_server_indicator_color;
			} else {
				iconResource = R.color.prod_server_indicator_color;
			}

			serverBadge.setText(currentHost);
			serverBadge.setChipBackgroundColor(ContextCompat.getColorStateList(this, iconResource));

			syncIndicator.setColorFilter(ContextCompat.getColor(this, R.color.enabled_toolbar_icon_dark_color));

			// On the production host the badge is hidden. Elsewhere, screens other than login and
			// main menu get greyed icons, a red sync-error tint and a darker toolbar to mark the
			// non-production server. refreshIcons re-tints most of these icons on its next tick.
			if (applicationManager.isProductionHost()) {


				serverBadge.setVisibility(View.GONE);

			} else if (!(LoginController.class.isAssignableFrom(getClass())||MainMenuController.class.isAssignableFrom(getClass()))) {

				tintColor = ContextCompat.getColor(applicationManager.getContext(), R.color.disabled_light_color);
				syncIndicator.setColorFilter(tintColor);
				syncError.setColorFilter(ContextCompat.getColor(applicationManager.getContext(), R.color.error_color));
				uploadIndicator.setColorFilter(tintColor);
				downloadIndicator.setColorFilter(tintColor);
				online3GOn.setColorFilter(tintColor);
				gpsOn.setColorFilter(tintColor);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) userTemperature.setColorFilter(tintColor);


			}
			if (!(LoginController.class.isAssignableFrom(getClass())||MainMenuController.class.isAssignableFrom(getClass()))) {
				if (!applicationManager.isProductionHost()) toolbar.setBackgroundColor(ContextCompat.getColor(applicationManager.getContext(), R.color.disabled_dark_color));
			}

			// Subclasses assign these protected views; when they have, a non-production host greys
			// them to match the toolbar.
			if (blueBlockTitle != null) {
				if (!applicationManager.isProductionHost()) {


					blueBlockTitle.setBackgroundColor(ContextCompat.getColor(applicationManager.getContext(), R.color.disabled_dark_color));
					blueBlockTitle.setTextColor(ContextCompat.getColor(applicationManager.getContext(), R.color.disabled_light_color));

				}
			}
			if (blueBlockSubtitle != null) {
				if (!applicationManager.isProductionHost()) {

					blueBlockSubtitle.setBackgroundColor(ContextCompat.getColor(applicationManager.getContext(), R.color.disabled_dark_color));
					blueBlockSubtitle.setTextColor(ContextCompat.getColor(applicationManager.getContext(), R.color.disabled_light_color));
				}
			}
		}

		debug("errorAlert=" + errorAlert);

		// An alert from before the pause is dropped unless keepAlertVisible was set. The flag is
		// reset below, so it protects the alert through one resume only.
		if (alert!=null && !keepAlertVisible){
			alert.dismiss();
			alert = null;
		}

		if (errorAlert!=null){
			showAlert(errorAlert);
			errorAlert = null;
		}

		keepAlertVisible = false;

        checkForcelinkPermissions();

		if (timer != null) timer.cancel(); // a resume without a stop since the last one
		timer = new Timer();

		// The first run is immediate, then every 750 ms on the timer thread; refreshIcons posts
		// its view changes to the UI thread.
		timer.schedule(new TimerTask() {
			public void run() {
				refreshIcons();
			}
		}, 0, 750);

		if (currentBarcodeField != null && barcodes != null && !barcodes.isEmpty() ) {
			currentBarcodeField.setCount(barcodes.size());
			currentBarcodeField.setString(barcodes.toString());
		}

	}

	private void checkForcelinkPermissions() {
		// Asks for the whole ApplicationManager.permissions list with request code 0 when any one
		// of them is missing. Code 0 matches neither case in onRequestPermissionsResult, so no
		// stored action follows the answer.
		if (!hasAllRequiredPermissions()) {
			String[] array = ApplicationManager.permissions.toArray(new String[0]);
			ActivityCompat.requestPermissions(this, array, 0);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The leaving screen's onPause runs before the next screen's onResume, so clearing here
		// and registering in onResume leaves the incoming screen as the current controller.
		// clearReferences does nothing if another controller is already current.
		clearReferences();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops icon refreshing while the screen is hidden; onResume creates a new timer.
		timer.cancel();
	}

	private void startSignalStrengthWatchThread() {
		// The Handler is created on the UI thread during onCreate, so the watcher runs on the main
		// looper rather than a separate thread. Each run reposts itself 750 ms later.
		signalStrengthWatcherHandler = new Handler();
		final Runnable signalStrengthWatcher = new Runnable() {
			@Override
			public void run() {

				WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
				if (wifiManager != null) {
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();

					int color;
					// On Android R and later the Wi-Fi icon is tinted with the primary colour.
					// Earlier versions bucket the RSSI into levels 0 to 2, mapped to the
					// no-signal, poor and weak colours.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						int level = wifiManager.calculateSignalLevel(wifiInfo.getRssi());
						int maxLevel = wifiManager.getMaxSignalLevel();
						color = ContextCompat.getColor(AbstractController.this, R.color.primary_color);
					} else {

						int strength = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 3);

						switch (strength) {
							case 0:
								color = ContextCompat.getColor(AbstractController.this, R.color.network_no_signal_color);
								break;
							case 1:
								color = ContextCompat.getColor(AbstractController.this, R.color.network_poor_signal_color);
								break;
							case 2:
								color = ContextCompat.getColor(AbstractController.this, R.color.network_weak_signal_color);
								break;
							default:
								color = ContextCompat.getColor(AbstractController.this, R.color.network_good_signal_color);

						}
					}
					// The view may be absent from a layout, so the tint is applied only when it
					// was found.
					if (onlineWifiOn!=null) {
						onlineWifiOn.setColorFilter(color);
					}
				}
				signalStrengthWatcherHandler.postDelayed(this, 750);
			}
		};

		signalStrengthWatcherHandler.post(signalStrengthWatcher);
	}

	protected void refreshIcons() {



        // Counts, connection state and temperature are read on the calling timer thread and
        // captured in finals; only the view updates are posted to the UI thread.
        double temperature = 0;
        boolean isBluetoothConnected = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isBluetoothConnected = BluetoothTemperatureController.isActive();
            temperature = BluetoothTemperatureController.getCurrent_temperature();
        }

        final int waitingDownloadsCount = applicationManager.downloadRecordsRemaining;
        // Pending uploads are photos plus updates, e.g. 2 photos and 3 updates show 5.
        final int waitingUploadsCount = applicationManager.photoCount + applicationManager.updateCount;

        final int disabled = ContextCompat.getColor(this, R.color.disabled_light_color);
        // Main menu and login use the dark enabled colour; every other screen uses the light one.
        final int enabled = ContextCompat.getColor(this, !getClass().equals(MainMenuController.class) && !getClass().equals(LoginController.class) ? R.color.enabled_toolbar_icon_light_color : R.color.enabled_toolbar_icon_dark_color);
        final boolean wifiOn = applicationManager.isOnlineWifi();
        final boolean threeGOn = applicationManager.isOnline3G();
		final double sensorTemperature = temperature;
		boolean showTemperatureSensor = isBluetoothConnected;

		try {
			runOnUiThread(() -> {
                online3GOn.setColorFilter(enabled);
                online3GOff.setColorFilter(disabled);
                onlineWifiOff.setColorFilter(disabled);
                gpsOn.setColorFilter(enabled);
                gpsOff.setColorFilter(disabled);
                syncIndicator.setColorFilter(enabled);
                uploadIndicator.setColorFilter(enabled);
                uploadIndicatorCount.setTextColor(enabled);
                downloadIndicator.setColorFilter(enabled);
                downloadIndicatorCount.setTextColor(enabled);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                	userTemperature.setColorFilter(enabled);
                    userTemperatureValue.setTextColor(enabled);
                }

                uploadIndicatorCount.setText(String.valueOf(waitingUploadsCount));

                downloadIndicatorCount.setText(String.valueOf(waitingDownloadsCount));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// The temperature is rounded half-up to two places before formatting, so
					// 36.456 shows as "36.46˚C". The click listener is set again on every tick.
					userTemperatureValue.setText(String.format(Locale.getDefault(), "%.2f˚C", round(sensorTemperature, 2)));
					userTemperatureValue.setOnClickListener(v -> startController(TemperatureGaugeController.class));
                }

                online3GOn.setVisibility(threeGOn ? View.VISIBLE : View.GONE);
                online3GOff.setVisibility(threeGOn ? View.GONE : View.VISIBLE);
                onlineWifiOn.setVisibility(wifiOn ? View.VISIBLE : View.GONE);
                onlineWifiOff.setVisibility(wifiOn ? View.GONE : View.VISIBLE);
                // When Wi-Fi is on, the mobile-data off icon is hidden as well, so only the Wi-Fi
                // indicator shows.
                if (wifiOn) online3GOff.setVisibility(View.GONE);

				gpsOn.setVisibility(isGpsOn() ? View.VISIBLE : View.GONE);
				gpsOff.setVisibility(isGpsOn() ? View.GONE : View.VISIBLE);

                // A count of zero hides both the icon and its number.
                uploadIndicator.setVisibility(waitingUploadsCount > 0 ? View.VISIBLE : View.GONE);
                downloadIndicator.setVisibility(waitingDownloadsCount > 0 ? View.VISIBLE : View.GONE);
                uploadIndicatorCount.setVisibility(waitingUploadsCount > 0 ? View.VISIBLE : View.GONE);
                downloadIndicatorCount.setVisibility(waitingDownloadsCount > 0 ? View.VISIBLE : View.GONE);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					userTemperature.setVisibility(showTemperatureSensor ? View.VISIBLE : View.GONE);
					userTemperatureValue.setVisibility(showTemperatureSensor ? View.VISIBLE : View.GONE);
				}

                if (waitingUploadsCount > 0) {
                    if (DataSynchronisationManager.isSynchronising()) {
                        // The blink restarts only when it has not started or has ended, so the 750
                        // ms ticks do not keep resetting it mid-cycle.
                        if ((!blink.hasStarted() || blink.hasEnded()))
                            uploadIndicator.startAnimation(blink);
                    } else uploadIndicator.clearAnimation();
                } else {
                    uploadIndicator.clearAnimation();
                }

                if (waitingDownloadsCount > 0) {
                    if (DataSynchronisationManager.isSynchronising()) {
                        if ((!blink.hasStarted() || blink.hasEnded()))
                            downloadIndicator.startAnimation(blink);
                    } else downloadIndicator.clearAnimation();
                } else {
                    downloadIndicator.clearAnimation();
                    downloadIndicator.setVisibility(View.GONE);
                }

                // The sync icon and its rotate animation show only while
                // DataSynchronisationManager reports a sync in progress.
                if (DataSynchronisationManager.isSynchronising()) {
                    syncIndicator.setVisibility(View.VISIBLE);
                    if ((!rotate.hasStarted() || rotate.hasEnded()))
                        syncIndicator.startAnimation(rotate);
                } else {
                    syncIndicator.clearAnimation();
                    syncIndicator.setVisibility(View.GONE);
                }

				syncError.setVisibility(DataSynchronisationManager.syncError ? View.VISIBLE : View.GONE);
				if ((syncError.isShown() && !blink.hasStarted()) || blink.hasEnded())
					syncError.startAnimation(blink);
				else syncError.clearAnimation();

                // The login screen hides the sync and sync-error icons regardless of the state set
                // above.
                if (this.getClass().equals(LoginController.class)) {

                    syncIndicator.clearAnimation();
					syncError.clearAnimation();
					syncIndicator.setVisibility(View.GONE);
					syncError.setVisibility(View.GONE);
				}
				try{
					toolbar.invalidate();
				}catch (NullPointerException e){
					Log.e(TAG, "run: Cannot not find toolbar in layout", e);
				}
			});
		} catch (NullPointerException e){
			e.printStackTrace();
		}

	}

	/**
	 * Rounds half-up through BigDecimal.valueOf, which uses the double's shortest decimal string,
	 * so round(2.675, 2) gives 2.68 rather than 2.67. A negative places throws
	 * IllegalArgumentException.
	 */
	public static double round(double value, int places) {
		if (places < 0) throw new IllegalArgumentException();

		BigDecimal bd = BigDecimal.valueOf(value);
		bd = bd.setScale(places, RoundingMode.HALF_UP);
		return bd.doubleValue();
	}

	private void clearReferences() {
		// Unregisters this screen only if it is still the current controller, so a later screen
		// that has already registered is left alone.
		AbstractController controller = applicationManager.getCurrentController();
        if (controller!=null && controller.equals(this)){
        	applicationManager.setCurrentController(null);
        }
	}

    /**
     * All showAlert overloads funnel into the eight-argument version at the end of the chain.
     */
    public void showAlert(String message) {
        showAlert(message, null);
    }

	/**
	 * Another version of showAlert that doesn't require an button action listener
	 */
	public void showAlert(String message, String title){
	    showAlert(message, title, null);
	}

	/**
	 * Show an alert with an OK button and the given listener.
	 */
	public void showAlert(String message, String title, DialogInterface.OnClickListener okListener){
		showAlert(message, title, okListener, null);
	}

	/**
	 * Show an alert with OK and CANCEL buttons and the given listeners.
	 */
	public void showAlert(String message, String title, final DialogInterface.OnClickListener okListener, final DialogInterface.OnClickListener cancelListener){
		// The OK and CANCEL labels are passed, but the final version shows a cancel button only
		// when cancelListener is not null. It also uses the given positive text only when
		// okListener is not null.
		showAlert(message, title, Labels.get("OK"), okListener, Labels.get("CANCEL"), cancelListener);
	}

	/**
	 * Show an alert with a specified Positive Button and listener. The negative button will not be created.
	 */
	public void showAlert(String message, String title, String positiveButtonText, final DialogInterface.OnClickListener positiveListener){
		showAlert(message, title, positiveButtonText, positiveListener, null, null);
	}

	/**
	 * Show an alert with a list of items the user can choose from, a specified Positive Button and listener. The negative button will not be created.
	 */
	public void showAlert(String title, String[] items, final DialogInterface.OnClickListener itemListener, String positiveButtonText, final DialogInterface.OnClickListener positiveListener){
		// Passes a null message, so the dialog shows the title and the item list.
		showAlert(null, title, items, itemListener, positiveButtonText, positiveListener, null, null);
	}
	/**
	 * Shows an alert with displaying an optional customised message and title String.
	 *
	 *
	 * @param message (optional) Message to display in Alert
	 * @param title (optional) Title to display in the AlertDialog title
	 * @param positiveButtonText The String to be displayed in the positive button
	 * @param positiveListener The listener to set for positive button tap.
	 * @param negativeButtonText The String to be displayed in the negative button
	 * @param negativeListener The listener to set for negative button tap.
	 */
	public void showAlert(String message, String title, String positiveButtonText, final DialogInterface.OnClickListener positiveListener, String negativeButtonText, final DialogInterface.OnClickListener negativeListener) {
		showAlert(message, title,null,null, positiveButtonText, positiveListener, negativeButtonText, negativeListener);
	}
	/**
	 * Builds a non-cancellable dialog with the launcher icon, an HTML-parsed message and an
	 * optional item list, stores it in alert and shows it. With a null positiveListener the
	 * positive button reads R.string.ok and just dismisses. A negative button exists only when
	 * negativeListener is not null.
	 */
	public void showAlert(String message, String title, String[] items, final DialogInterface.OnClickListener itemListener, String positiveButtonText, final DialogInterface.OnClickListener positiveListener, String negativeButtonText, final DialogInterface.OnClickListener negativeListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (title!=null) builder.setTitle(title);
		if (message!=null) builder.setMessage(Html.fromHtml(message));
		if (items!=null) builder.setItems(items, itemListener);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setCancelable(false);

		builder.setPositiveButton(positiveListener == null ? getString(R.string.ok) : positiveButtonText,
                positiveListener == null ? (dialog, id) -> dialog.dismiss() : positiveListener);
		if (negativeListener!=null) {
		    builder.setNegativeButton(negativeButtonText, negativeListener);
		}
		alert = builder.create();
		// The window is dereferenced for the enter animation inside a try, so a null window only
		// prints the stack trace and the dialog still shows.
		try {
			//noinspection ConstantConditions
			alert.getWindow().getAttributes().windowAnimations = R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		alert.show();
	}

	protected void refreshPreviousController() {
		// Requires a previous controller that is still alive, because the result is used without a
		// null check.
		AbstractController callingController = getPreviousController();
		Log.d(TAG, "callingController="+callingController);
		callingController.refresh(Refreshable.RefreshType.DATA);
	}

	public ApplicationManager getApplicationManager() {
		return applicationManager;
	}

	protected void snackbar(String text) {
		snackbar(text,"OK", null);
	}

	protected void snackbar(String text, String actionText, View.OnClickListener listener) {
		// Anchored to the view with id linearLayout, which the layout must contain. The action
		// button is added only when a listener is given, with "OK" for blank action text, so the
		// one-argument overload shows no button.
		View view = findViewById(R.id.linearLayout);
		Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG);
		if (listener!=null) snackbar.setAction(MobileStringUtils.isBlank(actionText) ? "OK" :actionText, listener);
		snackbar.show();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results without a data Intent are ignored, RESULT_REFRESH ones included.
        if (data == null) return;

        switch (requestCode) {
            case RESULT_REFRESH:
                refresh(Refreshable.RefreshType.DATA);
                break;
            // NFC scan result
            case 1330:
                if (resultCode == RESULT_OK) {
                    String result = data.getStringExtra("nfc_result");
                    // A single NFC read replaces the active field's text and sets its count to 1;
                    // nothing happens when no barcode field is active.
                    if (currentBarcodeField == null) return;

                    currentBarcodeField.setString(result);
                    currentBarcodeField.setCount(1);
                }
                break;
            // barcode scan result
            case 2938:
                if(resultCode == RESULT_OK) {
                    // The scanner can return several codes. getDesiredBarcode writes a single code
                    // directly or asks the user to choose, while the count is set to 1 straight
                    // away.
                    String[] result = data.getStringArrayExtra("barcode_result");
                    if (currentBarcodeField == null) return;

                    getDesiredBarcode(result);
                    currentBarcodeField.setCount(1);

                }
                break;
        }


	}

	public void refresh() {
		refresh(Refreshable.RefreshType.DATA);
	}

	/**
	 * Recreates the screen by finishing it and starting a new instance of the same class with the
	 * same extras. Overriding the transitions with 0 after both calls keeps the swap from being
	 * animated.
	 */
	public void refresh(Refreshable.RefreshType pRefreshType) {
		debug("refreshing activity");
		Intent intent = new Intent(this, this.getClass());
		if (getIntent()!=null && getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
        }
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		finish();
		overridePendingTransition(0, 0);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	protected void addCommand(Command command) {
		commands.add(command);
	}

	public void onCreateContextMenu(final ContextMenu pMenu, View v, ContextMenu.ContextMenuInfo pMenuInfo) {
		debug("v="+v);
		// Only views implementing ItemInterface get a menu. Their command list is sorted in place
		// by ascending sort order, and item ids are positions in it. onContextItemSelected indexes
		// selectedItem.getCommands() by that id, so getCommands must return the same list instance
		// each time.
		if (ItemInterface.class.isAssignableFrom(v.getClass())){
			selectedItem = (ItemInterface)v;
			List<Command> commands = selectedItem.getCommands();
			Collections.sort(commands, (u1, u2) -> {
				int value1 = u1.getSortOrder();
				int value2 = u2.getSortOrder();
				return value1 - value2 ;
			});

			int i = 0;
			for (Command item : selectedItem.getCommands()) {
				pMenu.add(Menu.NONE, i, Menu.NONE, item.getLabel());
				i++;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem pItem) {
		int id = pItem.getItemId();
		// The item id is the position assigned in onCreateContextMenu; selectedItem must still be
		// the view that opened the menu.
		Command item = selectedItem.getCommands().get(id);
		selectedItem.commandAction(item);
		return true;
	}

	public void handleBarcodeResult(String pBarcodeString, String format){
		Log.d(TAG, "handleBarcodeResult() called with: contents = [" + pBarcodeString + "], format = [" + format + "]");
		// A SoundPlayer is started for each scan result before it is processed.
		SoundPlayer sp = new SoundPlayer(2);
		sp.start();

		Log.d(TAG, "contents="+pBarcodeString);
		Log.d(TAG, "format="+format);
		double lat = 0;
		double lng = 0;
		// A QR code of the form geo:lat,lng[?q=text] also stores a position record and keeps only
		// the query text as the barcode. For example, "geo:-33.9,18.4?q=Gate" gives lat -33.9, lng
		// 18.4 and the barcode "Gate". Without ?q= the full geo: string is kept.
		if ("QR_CODE".equals(format) && pBarcodeString.startsWith("geo:")) {
			Log.d(TAG, "QR code is GEO");
			lat = Double.parseDouble(pBarcodeString.substring(4,pBarcodeString.indexOf(',')));
			lng = Double.parseDouble(pBarcodeString.substring(pBarcodeString.indexOf(',')+1,pBarcodeString.contains("?") ? pBarcodeString.indexOf('?') : pBarcodeString.length()));
			if (pBarcodeString.contains("?q=")) pBarcodeString = pBarcodeString.substring(pBarcodeString.indexOf("?q=")+3);
            MobilePositionRecord pos = new MobilePositionRecord(lat, lng, 164L);
            Log.d(TAG, "pos="+pos.getAsStringRecord());
            pos.insert();

		}

		Log.d(TAG, "barcodeResult=" + pBarcodeString);
		Log.d(TAG, "this.currentBarcodeFieldId=" + this.currentBarcodeFieldId);

		// In batch mode the field is written and startBarcodeScan is called again for the next
		// code; otherwise the field is only written.
		if (batchScanMode) {
			
			this.setBarcodeString(this.currentBarcodeFieldId, pBarcodeString);
			startBarcodeScan(this.currentBarcodeFieldId, true);
		}
		else {
			this.setBarcodeStringAndExit(this.currentBarcodeFieldId, pBarcodeString);	
		}		

	}

	/**
	 * Writes the result into the TextField found by view id; an id with no matching view is
	 * ignored.
	 */
	public void setBarcodeStringAndExit(int pCurrentBarcodeFieldId,String pBarcodeResult){
		Log.d(TAG, "setBarcodeStringAndExit() called with: barcodeFieldId = [" + pCurrentBarcodeFieldId + "], resultString = [" + pBarcodeResult + "]");
        TextField textField = findViewById(pCurrentBarcodeFieldId);
        if (textField!=null){
            textField.setString(pBarcodeResult);
        }
	}

	public void setBarcodeString(int pCurrentBarcodeFieldId,String pBarcodeResult){
		TextField textField = findViewById(pCurrentBarcodeFieldId);
		debug("textField="+textField);
        if (textField!=null) {
			textField.setString(pBarcodeResult);
        }
	}

	/**
	 * Both scan launchers use request code 2938, which onActivityResult treats as a barcode
	 * result, so the batch screen reports through the same path.
	 */
	public void startBarcodeScan(BarcodeField field, AbstractController controller) {
		Intent intent = new Intent(controller, BarcodeScannerController.class);
		startActivityForResult(intent, 2938);
	}

	public void startBarcodeBatchScan(BarcodeField field, AbstractController controller) {
		Intent intent = new Intent(controller, BarcodeListController.class);
		startActivityForResult(intent, 2938);
	}

	/**
	 * Empty hook. handleBarcodeResult calls it in batch mode, so subclasses that support batch
	 * scanning override it to open the next scan.
	 */
	public void startBarcodeScan(int pCurrentBarcodeField,boolean pBatchScanMode){}

	/**
	 * Starts location tracking, asking for the required location permissions first,
	 * while location is required by the admin and the current user is available.
	 */
	protected void ifShiftHasNotEndedContinueTracking() {
		// MobileUser.getCurrentUser must return a user here, since isAvailable is called on it
		// directly.
		MobileUser currentUser = MobileUser.getCurrentUser();

		if (adminRequiresLocation() && currentUser.isAvailable()) {


			// The background-location action is built first because the fine-location action below
			// runs it on Android Q and later. If granted, it starts tracking. If denied, a
			// snackbar explains whether GPS is off or the permission was refused.
			locationTrackingInBackgroundAction = performPermissionBasedAction(
					() -> startLocationTracking(),
                    () -> runOnUiThread(() -> {
                        if (!isGpsOn()) {
                            Snackbar.make(findViewById(R.id.linearLayout), "Shift Tracking Disabled.", Snackbar.LENGTH_LONG).setAction(getString(R.string.see_why), view -> showAlert(getString(R.string.gps_off_message), getString(R.string.gps_off_title))).show();
                        } else {
                            Snackbar.make(findViewById(R.id.linearLayout), "Shift Tracking Disabled.", Snackbar.LENGTH_LONG).setAction(getString(R.string.see_why), view -> showAlert(getString(R.string.location_tracking_denied_message, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "Select \"All the time\"" : "Enable Location"),
                                getString(R.string.location_tracking_denied_title))).show();
                        }
                    }),
					Manifest.permission.ACCESS_BACKGROUND_LOCATION,
					LOCATION_TRACKING_BACKGROUND_REQUEST);


			// Fine location is checked first. Below Q, where background location needs no separate
			// permission, success starts tracking directly unless GPS is off.
			startLocationTrackingAction = performPermissionBasedAction(
					() -> {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

							locationTrackingInBackgroundAction.run();
						} else {
							runOnUiThread(() -> {
								if (!isGpsOn()) {
									Snackbar.make(findViewById(R.id.linearLayout), "Shift Tracking Disabled.", Snackbar.LENGTH_LONG).setAction(getString(R.string.see_why), view -> showAlert(getString(R.string.gps_off_message), getString(R.string.gps_off_title))).show();
								} else {
									startLocationTracking();
								}
							});
						}
					},
                    () -> runOnUiThread(() -> {
                        Snackbar.make(findViewById(R.id.linearLayout), "Shift Tracking Disabled.", Snackbar.LENGTH_LONG).setAction(getString(R.string.see_why), view -> showAlert(getString(R.string.location_tracking_denied_message, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "Select \"All the time\"" : "Enable Location"),
                            getString(R.string.location_tracking_denied_title))).show();
                    }),
					Manifest.permission.ACCESS_FINE_LOCATION,
					LOCATION_TRACKING_REQUEST);

			// Starts the chain. If a permission dialog is needed, the answer comes back through
			// onRequestPermissionsResult, which uses these stored actions.
			startLocationTrackingAction.run();
		}
	}

	private PerformsPermissionBasedAction performPermissionBasedAction(net.telvelin.forcelink.mobile.util.PerformsPermissionBasedAction.Action action, PerformsPermissionBasedAction.Action permissionDenied, String permission, int requestCode) {
		// Passes no disabled-feature or rationale message, so permissionDenied shows no extra
		// snackbar and requests go straight to the system dialog.
		return performPermissionBasedAction(action, permissionDenied, permission, requestCode, null, null);
	}

	public void checkShiftEnd() {
		MobileUser currentUser = MobileUser.getCurrentUser();

		if (adminRequiresLocation() && currentUser.isAvailable()) {
			ifShiftHasNotEndedContinueTracking();
		} else {
			// When tracking is not required or the user is unavailable, the location service is
			// stopped. While DataSynchronisationManager.keepShowingAvailabilityPopUp is set, the
			// current controller is refreshed and asks whether to open the availability screen;
			// either answer clears the flag, so the question stops appearing.
			applicationManager.stopLocationService();

			if (DataSynchronisationManager.keepShowingAvailabilityPopUp) {
				runOnUiThread(() -> {
					if (applicationManager.getCurrentController() != null)
						applicationManager.getCurrentController().refresh(Refreshable.RefreshType.DATA);
					Log.d(TAG, "showing availability alerts");

					if (applicationManager.getCurrentController() != null && !applicationManager.getCurrentController().isFinishing()) {
						// keepAlertVisible is set on this instance so its next onResume keeps the
						// alert; the dialog itself is shown by whichever controller is current.
						keepAlertVisible = true;
						applicationManager.getCurrentController().showAlert(Labels.get("Availability.popupMessage"), null, Labels.get("YES"), (dialog, id) -> {
							dialog.dismiss();
							keepAlertVisible = false;
							Intent intent = new Intent(this, AvailabilityController.class);
							intent.putExtra("goToDefaultTimes", true);
							startActivity(intent);
							DataSynchronisationManager.keepShowingAvailabilityPopUp = false;


						}, Labels.get("NO"), (dialog, id) -> {
							dialog.dismiss();
							keepAlertVisible = false;
							startController(MainMenuController.class);
							DataSynchronisationManager.keepShowingAvailabilityPopUp = false;

						});
					}
				});

			}
		}
	}

	/**
	 * Must be called on a MainMenuController, because the cast inside the UI runnable throws
	 * ClassCastException for any other controller. The OK button dismisses the dialog and calls
	 * updateProfilePhoto.
	 */
	public void promptCaptureProfilePhoto() {
		final AbstractController controller = this;

		runOnUiThread(() -> {
			MainMenuController mainController = (MainMenuController) controller;
			Log.d(TAG, "controller="+controller);

			keepAlertVisible = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(AbstractController.this);
			builder.setTitle("Please set your profile 'selfie'");
			String message = "We require a photo for your profile, please capture one now";

			builder.setMessage(message);
			builder.setCancelable(false);

			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					keepAlertVisible = false;
					mainController.updateProfilePhoto();
				}
			});
			mainController.alert = builder.create();
			mainController.alert.show();
		});
	}

	/**
	 * Acts only on Marshmallow and later, and only when the admin requires location. With both
	 * permissions it starts tracking. Otherwise it notifies the user once, clearing
	 * DataSynchronisationManager.keepShowingTrackingPopUp so later calls stay silent until the
	 * flag is set again.
	 */
	public void ensureLocationTrackingIsRunning() {

		if (adminRequiresLocation()) {
			runOnUiThread(() -> {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

					if (hasForegroundPermission()) {
						if (hasBackgroundPermission()) {
							startLocationTracking();
						} else if (DataSynchronisationManager.keepShowingTrackingPopUp) {
							DataSynchronisationManager.keepShowingTrackingPopUp = false;
							notifyUserTrackingIsDisabled();
						}

					} else if (DataSynchronisationManager.keepShowingTrackingPopUp) {
						DataSynchronisationManager.keepShowingTrackingPopUp = false;
						notifyUserTrackingIsDisabled();
					}
				}
			});
		}
	}

	/**
	 * The snackbar's "see why" action explains that GPS is off when it is; otherwise it explains
	 * the missing permission, naming the "All the time" choice on Q and later.
	 */
	private void notifyUserTrackingIsDisabled() {
		if (!isGpsOn()) {
			Snackbar.make(findViewById(R.id.linearLayout), "Shift Tracking Disabled.", Snackbar.LENGTH_LONG).setAction(getString(R.string.see_why), view -> showAlert(getString(R.string.gps_off_message), getString(R.string.gps_off_title))).show();
		} else {
			Snackbar.make(findViewById(R.id.linearLayout), "Shift Tracking Disabled.", Snackbar.LENGTH_LONG).setAction(getString(R.string.see_why), view -> showAlert(getString(R.string.location_tracking_denied_message, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "All the time" : "Allow"),
					getString(R.string.location_tracking_denied_title))).show();
		}
	}

	public boolean hasBackgroundPermission() {
		// Below Android Q there is no separate background-location permission, so this is true
		// there. From Q onward it needs ACCESS_BACKGROUND_LOCATION to be granted.
		return !(
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
						ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
								!= PackageManager.PERMISSION_GRANTED)
		);
	}

	public boolean hasForegroundPermission() {
		return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Checks only the GPS provider, so network-only location counts as off.
	 */
	public boolean isGpsOn() {
		return ((LocationManager)getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Wraps one permission in an object whose run checks it and, where needed, requests it; its
	 * granted and denied callbacks are also called from onRequestPermissionsResult. Below
	 * Marshmallow the permission is treated as granted. On Marshmallow itself a missing permission
	 * goes straight to denial, and later versions request it.
	 */
	public PerformsPermissionBasedAction performPermissionBasedAction(PerformsPermissionBasedAction.Action permissionGrantedAction, PerformsPermissionBasedAction.Action permissionDeniedAction, String permission, int requestCode, String disabledFeatureMessage, String permissionRationaleMessage) {

		return new PerformsPermissionBasedAction() {

			@Override
			public void run() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

					if (hasPermission()) {
						permissionGranted();
					} else {
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
							requestPermission();
						} else {
							permissionDenied();
						}
					}
				} else {
					permissionGranted();
				}
			}

			@Override
			public boolean hasPermission() {
				return ContextCompat.checkSelfPermission(AbstractController.this, permission) == PackageManager.PERMISSION_GRANTED;
			}

			@Override
			public void permissionGranted() {
				// A grant is followed by a location-settings check covering high-accuracy and
				// balanced requests; only a passing check runs permissionGrantedAction.
				LocationRequest locationRequest = new LocationRequest()
						.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

				LocationRequest backupLocationRequest = new LocationRequest()
					.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

				LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
						.addLocationRequest(locationRequest)
						.addLocationRequest(backupLocationRequest)
						.setAlwaysShow(true);

					SettingsClient client = LocationServices.getSettingsClient(AbstractController.this);
					Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

					task.addOnCompleteListener(task1 -> {
						try {
							LocationSettingsResponse response = task1.getResult(ApiException.class);
							if (response != null) {
								response.getLocationSettingsStates();
							}

							permissionGrantedAction.performAction();

						} catch (ApiException e) {
							// When the user can fix the settings, the system resolution dialog is
							// launched with the same request code, and its outcome arrives in
							// onActivityResult. If launching fails, only a snackbar appears. Other
							// failures show a snackbar and run the denied action.
							if (e.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
								ResolvableApiException resolvable;

								try {
									resolvable = (ResolvableApiException) e;
									resolvable.startResolutionForResult(
											AbstractController.this,
											requestCode);


								} catch (ClassCastException | IntentSender.SendIntentException e1) {
									snackbar("Could not detect location");
								}
							} else {
								snackbar("Could not detect location");
								permissionDeniedAction.performAction();
							}
						}
					});

				}

			@Override
			public void permissionDenied() {
				permissionDeniedAction.performAction();
				// A non-blank disabledFeatureMessage adds a snackbar whose action opens
				// showLocationPermissionDeniedAlert.
				if (!MobileStringUtils.isBlank(disabledFeatureMessage))
					AbstractController.this.runOnUiThread(() -> {
						Snackbar.make(findViewById(R.id.linearLayout), disabledFeatureMessage, Snackbar.LENGTH_LONG)
								.setAction(AbstractController.this.getString(R.string.see_why), view -> showLocationPermissionDeniedAlert()).show();
					});
			}

			@Override
			public void requestPermission() {
				AbstractController.this.runOnUiThread(() -> {
					// With a rationale message, a confirmation dialog comes first: OK requests the
					// permission and Cancel only closes the dialog. Without one, the system
					// request is made at once.
					if (!MobileStringUtils.isBlank(permissionRationaleMessage)) {
						AlertDialog alertDialog = new AlertDialog.Builder(AbstractController.this)
								.setTitle(AbstractController.this.getString(R.string.permission_required_alert_title))
								.setMessage(Html.fromHtml(permissionRationaleMessage))
								.setIcon(R.drawable.ic_launcher)
								.setCancelable(false)
								.setPositiveButton(AbstractController.this.getString(R.string.ok), (dialog, which) -> {
  								dialog.dismiss();
									if (shouldShowRequestPermissionRationale(permission)) {
										requestPermissions(new String[]{permission}, requestCode);
									} else {
										requestPermissions(new String[]{permission}, requestCode);
									}
								})
								.setNegativeButton(AbstractController.this.getString(R.string.cancel), (dialog, which) -> dialog.dismiss())
								.create();
						try {
							//noinspection ConstantConditions
							alertDialog.getWindow().getAttributes().windowAnimations = R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
						} catch (NullPointerException e) {
							e.printStackTrace();
						}

						alertDialog.show();
					} else requestPermissions(new String[]{permission}, requestCode);
				});
			}
		};
	}

	public FusedLocationProviderClient getLocationProviderClient() {
		// Created lazily on the application context and then reused; removeLocationUpdates does
		// nothing until this has created it.
		if (locationProviderClient == null) {
			locationProviderClient = LocationServices.getFusedLocationProviderClient(getApplication());
		}
		return locationProviderClient;
	}

	protected LocationRequest getLocationRequest() {
		// Built once: updates every minute, no faster than every 5 seconds, at high accuracy.
		if (locationRequest == null) {
			locationRequest = new LocationRequest();
			locationRequest.setInterval(TimeUnit.MINUTES.toMillis(1));
			locationRequest.setFastestInterval(TimeUnit.SECONDS.toMillis(5));
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		}
		return locationRequest;
	}

	protected void removeLocationUpdates(LocationCallback callback) {
		if (locationProviderClient != null) {
			locationProviderClient.removeLocationUpdates(callback);
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first grant result is checked, since each request here asks for one permission.
        // A grant goes straight to permissionGranted and its settings check rather than back
        // through run. Other request codes, such as 0 from checkForcelinkPermissions, are ignored.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

			switch(requestCode) {
				case LOCATION_TRACKING_REQUEST:
					startLocationTrackingAction.permissionGranted();
					break;
				case LOCATION_TRACKING_BACKGROUND_REQUEST:
					locationTrackingInBackgroundAction.permissionGranted();
					break;
			}
        } else {
			switch(requestCode) {
				case LOCATION_TRACKING_REQUEST:
					startLocationTrackingAction.permissionDenied();
					break;
				case LOCATION_TRACKING_BACKGROUND_REQUEST:
					locationTrackingInBackgroundAction.permissionDenied();
					break;
			}
        }
    }

	protected void reportTrackingPermissionDenied(){
		// Stores the current epoch milliseconds with "true" appended as one string, in the form
		// "<millis>true", under an audit setting name.
		new MobileSetting("AuditTrackingPermissionDenied",System.currentTimeMillis()+"true").insert();
	}
	protected void reportLocationPermissionDenied(){
		new MobileSetting("AuditLocationPermissionDenied",System.currentTimeMillis()+"true").insert();
	}

	protected void startLocationTracking(){
		// Tracking itself belongs to ApplicationManager; this only asks it to start its location
		// service.
		applicationManager.startLocationService();
	}

	public void flagForRefresh(){
		refreshFlag = true;
	}

	public void setTitle(CharSequence title) {
		super.setTitle(title);
	}

	public int getNextViewId() {
		// Returns the current value and then increments it, so after doCreate the ids run 0, 1, 2
		// and so on.
		return nextViewId++ ;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The doc type, work doc, asset, currency and customer id are copied from the shared
		// ApplicationManager so onCreate can put them back after recreation. A missing customer is
		// saved as id 0.
		super.onSaveInstanceState(outState);
		outState.putBoolean("batchScanMode", batchScanMode);
		outState.putInt("currentBarcodeFieldId", currentBarcodeFieldId);
		outState.putString("myTitle",  this.myTitle);
		outState.putInt("currentDocType", applicationManager.currentDocType);
		outState.putLong("currentWorkDocId", applicationManager.currentWorkDocId);
		outState.putLong("currentAssetId", applicationManager.currentAssetId);
		outState.putLong("currentCustomerId", applicationManager.currentCustomer == null ? 0 : applicationManager.currentCustomer.getId());
		outState.putLong("currencyId", applicationManager.currencyId);
	}

	public static boolean isBatchPhotoMode() {
		// Tests the bit with value 2 in the cameraOptions setting: 3 or 2 gives true, and 1 gives
		// false.
		int cameraOptions = MobileSetting.getIntValue("cameraOptions");
		return  (cameraOptions & 2) > 0;
	}

	protected void unlockScreenRotation()
	{
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Waits 200 ms on a background thread, then shows the progress dialog only if
	 * isBackgroundTaskBusy is still true. Work that calls ready within that time never shows it.
	 */
	public void loadingAfterPause() {
		new Thread() {
			@Override
			public void run() {
				try {
					sleep(200);
					runOnUiThread(() -> {
						if (isBackgroundTaskBusy) {
							loading();
						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();

	}

	public void clearCache(){
		AlertDialog alert = new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_launcher)
				.setTitle("Clear Cache?")
				.create();
		try {
			alert.getWindow().getAttributes().windowAnimations = R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
		} catch (NullPointerException e) {
			Log.e(TAG, "showAlert: ", e);
		}

		Container layout = new Container(this);
		alert.setView(layout);
		final TextView errorText = new TextView(this);
		errorText.setText("Invalid code, please try again");
		errorText.setTextColor(0xffff0000);
		errorText.setVisibility(View.GONE);
		layout.addView(errorText);
		int padding = (int) getResources().getDimension(R.dimen.alertDialogPadding);
		final TextField authorisationCodeTextField = new TextField(this, "Admin authorisation code", "", 5,2);
		authorisationCodeTextField.setInputType(InputType.TYPE_CLASS_NUMBER);
		layout.setMinimumWidth((int) getResources().getDimension(R.dimen.alertDialogContentViewWidth));
		layout.setPadding(padding,padding,padding,0);
		layout.addView(authorisationCodeTextField);
		// The positive button gets a null listener here and its real click handler after show. A
		// handler set on the button itself replaces the dialog's auto-dismiss, so a wrong code
		// keeps the dialog open with the error text visible.
		alert.setButton(DialogInterface.BUTTON_POSITIVE, Labels.get("OK"), (DialogInterface.OnClickListener) null);
		alert.show();
		alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
			String authorisationCode = authorisationCodeTextField.getString();
			boolean result = checkAdminCode(authorisationCode);
			if (result){
				// A correct code clears the cache with all files deleted, which also finishes this
				// task.
				doClearCache(true);
				alert.dismiss();
			}
			else {
				errorText.setVisibility(View.VISIBLE);
			}
		});

	}

	// The admin code is the number of days since 1970
	private boolean checkAdminCode(String adminCode) {
		boolean outcome =  false;
		// Input that does not parse as an integer leaves number at 0.
		int number = 0;
		try {
			number = Integer.parseInt(adminCode);
		} catch (Exception e) {
		}

		// Integer division of epoch milliseconds by 86,400,000 counts whole days in UTC, so the
		// expected value changes at UTC midnight, not local midnight.
		int current = (int) (System.currentTimeMillis()/(24*3600000));
		if (current==number) outcome = true;
		return outcome;
	}

	/**
	 * Deletes persisted data, forces a sync and marks the next one as a first run, and restarts
	 * the screen. It then finishes the task with finishAndRemoveTask on Lollipop and later,
	 * finishAffinity from Jelly Bean, or finish otherwise, and finally starts a LogoutTask.
	 */
	public void doClearCache(boolean deleteAllFiles) {
		applicationManager.getPersistenceManager().deleteAllPersistenceFiles(deleteAllFiles);
		DataSynchronisationManager.forceRefreshNow();
		DataSynchronisationManager.setFirstRun(true);
		refresh(Refreshable.RefreshType.DATA);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			finishAndRemoveTask();
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			finishAffinity();
		}
		else {
			finish();
		}

		new LogoutTask(this, false).execute();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		debug("this.getIntent().getBooleanExtra(INTENT_ALERT_TEXT)=" + this.getIntent().getBooleanExtra("intentAlertText", false));
		// An intentAlertText extra shows every unacknowledged message in one dialog. OK marks each
		// message acknowledged, saves it, and removes the extra so the dialog does not come back
		// on the next resume. With no unacknowledged messages nothing is shown.
		if (this.getIntent().getBooleanExtra("intentAlertText", false)) {
			final List<MobileMessage> messages = MobileMessage.getAllUnacknowledgedMessages();
			debug("messages.size()=" + messages.size());
			if (messages.isEmpty()) return;

			// Any current alert is dismissed first, because this dialog replaces it in the alert
			// field.
			if (this.alert != null) this.alert.dismiss();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			Container layout = new Container(this);
			int padding = (int) this.getResources().getDimension(R.dimen.alertDialogPadding);
			layout.setMinimumWidth((int) getResources().getDimension(R.dimen.alertDialogContentViewWidth));
			layout.setPadding(padding,0,padding,0);
			builder.setView(layout);
			for (MobileMessage message : messages) {
				layout.append(new StringItem(this, message.getSender() , message.getMessage()));
			}
			builder.setCancelable(false);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setPositiveButton(Labels.get("OK"), (dialog, id) -> {
				removeMessageIntent();
				for (MobileMessage message : messages) {
					message.setAcknowledged(true);
					message.update();
				}

				dialog.dismiss();
			});
			this.alert = builder.create();
			try {

				//noinspection ConstantConditions
				alert.getWindow().getAttributes().windowAnimations = R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
			} catch (NullPointerException e) {
				Log.e(TAG, "showAlert: ", e);
			}

			alert.show();
		}
		else {
			// Otherwise a non-blank alertText extra is shown once; OK removes the extra so later
			// resumes skip it.
			String alertText = this.getIntent().getStringExtra("alertText");
			debug("this.getIntent().getStringExtra(alertText)=" + alertText);
			if ( MobileStringUtils.isBlank(alertText)) return;
			if ( this.alert!=null) this.alert.dismiss();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			Container layout = new Container(this);
			int padding = (int) this.getResources().getDimension(R.dimen.alertDialogPadding);
			layout.setMinimumWidth((int) getResources().getDimension(R.dimen.alertDialogContentViewWidth));
			layout.setPadding(padding,0,padding,0);
			builder.setMessage(alertText);
			builder.setCancelable(false);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setPositiveButton(Labels.get("OK"), (dialog, id) -> {
				this.getIntent().removeExtra("alertText");
				dialog.dismiss();
			});
			this.alert = builder.create();
			try {

				//noinspection ConstantConditions
				alert.getWindow().getAttributes().windowAnimations = R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
			} catch (NullPointerException e) {
				Log.e(TAG, "showAlert: ", e);
			}

			alert.show();


		}



	}

	private void removeMessageIntent() {
		debug("removing message intent");
		this.getIntent().removeExtra("intentAlertText");
	}

	/**
	 * Only logs width, height and density bucket; densities outside the six listed buckets log
	 * just the dpi value.
	 */
	private void screenResolution() {
		DisplayMetrics m = getResources().getDisplayMetrics();
		debug("Resolution: ".concat(String.valueOf(m.widthPixels)).concat("x").concat(String.valueOf(m.heightPixels)));

		String density = "".concat("Screen Density: ");
		switch(m.densityDpi)
		{
			case DisplayMetrics.DENSITY_LOW:     density += "LDPI"; break;			// 0.75
			case DisplayMetrics.DENSITY_MEDIUM:  density += "MDPI"; break;			// 1.0   ( 160 dpi )
			case DisplayMetrics.DENSITY_HIGH:    density += "HDPI"; break;			// 1.5   ( 240 dpi )
			case DisplayMetrics.DENSITY_XHIGH:   density += "XHDPI"; break;			// 2.0   ( 320 dpi )
			case DisplayMetrics.DENSITY_XXHIGH:  density += "XXHDPI"; break;		// 3.0   ( 480 dpi )
			case DisplayMetrics.DENSITY_XXXHIGH: density += "XXXHDPI"; break;		// 4.0   ( 640 dpi )
		}
		debug(density.concat(" (").concat(String.valueOf(m.densityDpi)).concat("dpi)"));
	}

    protected void barcodeFieldSelected(AbstractController controller) {
	    barcodeFieldSelected(controller, false);
    }

	/**
	 * Only call this method from a barcode field.
	 * This method gets user input, and then decides what methods to call based on
	 * RFID capabilities and is batch enabled.
	 *
	 * @param controller Passes the current AbstractController so that the relevant methods can
	 *                   call setBarcode String values once an RFID/Barcode scan is successful.
	 */
    protected void barcodeFieldSelected(AbstractController controller, boolean batchEnabled) {
        // Offers the scan modes the device and caller allow: batch needs batchEnabled, and RFID
        // needs an enabled NFC adapter. Item indexes follow the listed order, so "RFID Scan" is
        // index 2 with batch and 1 without. With neither, the single barcode scan starts directly
        // and no dialog appears.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        boolean rfidEnabled = isRfidEnabled();
        if (batchEnabled & rfidEnabled) {
            builder.setItems(new String[]{"Barcode Scan", "Barcode Batch Scan", "RFID Scan"}, (dialog, which) -> {

                switch (which) {
                    case 0:
                        startBarcodeScan(currentBarcodeField, controller);
                        break;
                    case 1:
                        startBarcodeBatchScan(currentBarcodeField, controller);
                        break;
                    case 2:
                        // NFC scans use request code 1330, which onActivityResult reads as a
                        // single string result.
                        startActivityForResult(new Intent(controller, NfcController.class), 1330);
                        break;
                }
            });

        } else if (!rfidEnabled & batchEnabled) {
            builder.setItems(new String[]{"Barcode Scan", "Barcode Batch Scan"}, (dialog, which) -> {

                switch (which) {
                    case 0:
                        startBarcodeScan(currentBarcodeField, controller);
                        break;
                    case 1:
                        startBarcodeBatchScan(currentBarcodeField, controller);
                        break;
                }
            });
        } else if (!batchEnabled & rfidEnabled) {
            builder.setItems(new String[]{"Barcode Scan", "RFID Scan"}, (dialog, which) -> {

                switch (which) {
                    case 0:
                        startBarcodeScan(currentBarcodeField, controller);
                        break;
                    case 1:
                        startActivityForResult(new Intent(controller, NfcController.class), 1330);
                        break;
                }
            });
        } else {
            startBarcodeScan(currentBarcodeField, controller);
            return;
        }
        builder.setTitle("Select Scan Mode");
        builder.setIcon(R.drawable.ic_launcher);
        AlertDialog dialog = builder.create();
        try {
            dialog.getWindow().getAttributes().windowAnimations = R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
        } catch (NullPointerException e) {
			Log.e(TAG, "showAlert: ", e);
        }
        dialog.show();
    }

	public void onBarcodeSubmit(String barcodeString) {}

	public int getDetailRowLayout() {
		return R.layout.abstractdetailsrow;
	}

	public int getChildRowLayout() {
		return R.layout.abstractlistrow;
	}

	public void updateNotification(String pText){
		// Shows "<pText> updated." on the linearLayout view; any failure, such as that view being
		// absent, is swallowed.
		try{
			View view = findViewById(R.id.linearLayout);
			Snackbar.make(view, pText+" updated.", Snackbar.LENGTH_LONG).show();
		}catch(Exception e){}
	}

	public void reportCrashToCrashlytics(Throwable caughtException, String message, Class clazz) {
		applicationManager.reportCrashToCrashlytics(caughtException, message, clazz);
	}

	public void getUserDeviceDetails() {
		new GetUserDeviceDetailsTask(this).execute();
	}

	public void exitFromCamera(String pPath) {}

	private ProgressBar progressBar;

	/**
	 * One row of a details list: either a text value rendered as HTML or a custom view placed in
	 * the row's container. inputType selects phone or email behaviour in DetailArrayAdapter.
	 */
	protected class Detail {
		private String label;
		private String value;
		int inputType = 0;
		private View view;

		public Detail(String pLabel, View pView){
			label = pLabel;
			view = pView;
		}

		public Detail(String pLabel, String pValue){
			label = pLabel;
			value = pValue;
		}
		public String getLabel() {
			return label;
		}
		public void setLabel(String pLabel) {
			label = pLabel;
		}
		public String getValue() {
			return value;
		}
		public void setValue(String pText) {
			value = pText;
		}
		public void setInputType(int pInputType) {
			inputType  = pInputType;
		}
		public int getInputType() {
			return inputType;
		}

		public View getView() {
			return view;
		}

		public void setView(View pView) {
			view = pView;
		}
	}

	public void doSubmit(boolean pForce) {
	}

	/**
	 * Adapter for Detail rows built from getDetailRowLayout; item ids are positions and are
	 * reported as stable.
	 */
	protected class DetailArrayAdapter extends ArrayAdapter<Detail> {
		List<Detail> requests;

		public DetailArrayAdapter(Context context, int resourceId, List<Detail> objects) {
			super(context, resourceId, objects);
			requests = objects;
			notifyDataSetChanged();
		}

		@Override
		public Detail getItem(int pPosition) {
			return requests.get(pPosition);
		}

		@Override
		public long getItemId(int pPosition) {
			return pPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call and convertView is not reused. A Detail's custom
			// view is therefore first removed from its old parent, because a view can have only
			// one parent and addView throws otherwise.
			View rowView = inflater.inflate(getDetailRowLayout(), parent, false);
			final Detail detail = requests.get(position);
			TextView label = rowView.findViewById(R.id.detailsLabel);
			label.setText(detail.getLabel());
			TextView value = rowView.findViewById(R.id.detailsValue);

			if (detail.getView()!=null) {
				value.setVisibility(View.GONE);
				LinearLayout container = rowView.findViewById(R.id.detailsContainer);
				container.setVisibility(View.VISIBLE);
				if (detail.getView().getParent()!=null) {
					((ViewGroup)detail.getView().getParent()).removeView(detail.getView());
				}
				container.addView(detail.getView());
			}
			if (detail.getValue()!=null) {
				// API 24 and later use the flags overload with 0, the legacy mode; older versions
				// use the single-argument form.
				if (Build.VERSION.SDK_INT >= 24) {
					value.setText(Html.fromHtml(detail.getValue(), 0));
				} else {
					value.setText(Html.fromHtml(detail.getValue()));
				}
			}

			final ImageView detailsIcon = rowView.findViewById(R.id.detailsIcon);
			detailsIcon.setVisibility(View.GONE);

			// inputType must equal TYPE_CLASS_PHONE exactly; a value that combines it with
			// variation flags does not match.
			if(detail.getInputType() == InputType.TYPE_CLASS_PHONE) {

				value.setInputType(detail.getInputType());

				Drawable bm = ContextCompat.getDrawable(AbstractController.this, R.drawable.phone);
				detailsIcon.setImageDrawable(bm);
				detailsIcon.setVisibility(View.VISIBLE);

				rowView.setOnClickListener(v -> {


					String phoneNumber = null;
					if (detail.getValue() != null) {
						// Dashes and spaces are removed, so "012-345 6789" dials "0123456789".
						// ACTION_DIAL only opens the dialer with the number filled in.
						phoneNumber = detail.getValue().replaceAll("-", "").replace(" ", "");
					}

					if (phoneNumber == null || phoneNumber.trim().length() < 1) {
						Snackbar.make(AbstractController.this.findViewById(R.id.linearLayout), "No Phone Number Found", Snackbar.LENGTH_LONG)
								.setAction("Ok", v2 -> {

								})
								.show();
						return;
					}

					Intent intent = new Intent(Intent.ACTION_DIAL);

					intent.setData(Uri.parse("tel:" + phoneNumber));

					debug("AbstractController - LONG PRESS ALT: " + phoneNumber);

					try {
						startActivity(intent);
					} catch (SecurityException se) {
						se.printStackTrace();
					}

				});
			}

			// Compared against TYPE_TEXT_VARIATION_EMAIL_ADDRESS alone, so the value must be set
			// to exactly that constant and not combined with TYPE_CLASS_TEXT.
			if(detail.getInputType() == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) {

				Drawable bm = ContextCompat.getDrawable(AbstractController.this, R.drawable.email);
				detailsIcon.setImageDrawable(bm);

				detailsIcon.setVisibility(View.VISIBLE);

				rowView.setOnClickListener(view -> {

					String recipient = detail.getValue();

					//Doesn't have an email address for the user
					if (recipient.trim().length() < 1) {
						Snackbar.make(AbstractController.this.findViewById(R.id.linearLayout), "No Email Address Found", Snackbar.LENGTH_LONG)
								.setAction("Ok", v -> {

								})
								.show();
						return;
					}

					Intent mailIntent = new Intent(Intent.ACTION_SEND);
					mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});

					mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Forcelink Support Request");
					// The message/rfc822 type, shown through a chooser, asks for apps that handle
					// email messages.
					mailIntent.setType("message/rfc822");

					try {
						startActivity(Intent.createChooser(mailIntent, "Forcelink Support Request"));
					} catch (SecurityException se) {
						debug("CATCH");
						se.printStackTrace();
					}
				});
			}
			return rowView;
		}
	}

	/**
	 * Sends a VIEW_ITEM event and sets user properties on every resume, using the current user's
	 * username, subscriber and host plus the OS level and device. MobileUser.getCurrentUser must
	 * not return null here.
	 */
	protected void logScreenViewEvent() {
		Bundle params = new Bundle();
		params.putString(FirebaseAnalytics.Param.SCREEN_NAME, getControllerName());

		String username = MobileUser.getCurrentUser().getUsername();
		String subscriber = MobileUser.getCurrentUser().getSubscriber();
		String host = MobileUser.getCurrentUser().getHost();

		params.putString("username", username);
		params.putString("subscriber", subscriber);
		params.putString("host", host);
		params.putString("app_version", String.format("%s.%s", "5.0.4", 414));
		params.putString("os_version", String.format(Locale.getDefault(), "%d", Build.VERSION.SDK_INT));
		params.putString("device", String.format("%s %s", Build.BRAND, Build.MODEL));

		FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
		FirebaseAnalytics.getInstance(this).setUserProperty("username", username);
		FirebaseAnalytics.getInstance(this).setUserProperty("subscriber", subscriber);
		FirebaseAnalytics.getInstance(this).setUserProperty("host", host);
		FirebaseAnalytics.getInstance(this).setUserProperty("app_version", String.format("%s.%s", "5.0.4", 414));
		FirebaseAnalytics.getInstance(this).setUserProperty("os_version", String.format(Locale.getDefault(), "%d", Build.VERSION.SDK_INT));
		FirebaseAnalytics.getInstance(this).setUserProperty("device", String.format("%s %s", Build.BRAND, Build.MODEL));

		FirebaseAnalytics.getInstance(this).setCurrentScreen(this, getControllerName(), null);
	}

	public boolean isRfidEnabled() {

		// A device without NFC hardware gives a null adapter and false; an exception from
		// isEnabled also yields false.
		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);

		if (nfcAdapter != null) {

			try {
				nfcAdapter.isEnabled();
			} catch (Exception ignored) {}

			try {
				return nfcAdapter.isEnabled();
			} catch (Exception ignored) {}
		}
		return false;
	}

	/**
	 * A single scanned code is written straight into currentBarcodeField. Several codes open a
	 * chooser, where Cancel leaves the field unchanged, and an empty array does nothing.
	 */
	public void getDesiredBarcode(String[] namesToExport) {

		if (namesToExport.length == 1) {
			currentBarcodeField.setString(namesToExport[0]);
		} else if (namesToExport.length > 1) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Which barcode?");
			builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setItems(namesToExport, (dialog, which) -> {
                currentBarcodeField.setString(namesToExport[which]);
                dialog.dismiss();
            });
			builder.create().show();
		}
	}

	protected void showSubscriberLogo(Context context) {

		ImageView subscriberLogoImageView = findViewById(R.id.subscriber_logo);

		// Each tap on the logo adds to backdoorCount; the eleventh and later taps set
		// backdoorUnlocked.
		subscriberLogoImageView.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
			backdoorCount++;
			Log.d(TAG, "clicked logo,backdoorCount=" + backdoorCount);
			if (backdoorCount > 10) {
				Log.d(TAG, "backdoorUnlocked");
				backdoorUnlocked = true;
			}
		}});

		try {
			Log.d(TAG, "MobileSetting.getSettingValue(\"html5LoginLogo\")=" + MobileSetting.getSettingValue("html5LoginLogo"));
			// A blank html5LoginLogo setting shows the bundled default logo. Otherwise the file
			// that setting names in the images data directory is loaded if it exists; if it is
			// missing, the view is left unchanged.
			if (!MobileStringUtils.isBlank(MobileSetting.getSettingValue("html5LoginLogo"))) {
				String logoFileName = applicationManager.getPersistenceManager().getDataDirectory("images") + "" + MobileSetting.getSettingValue("html5LoginLogo");
				Log.d(TAG, "logoFileName=" + logoFileName);

				File photoFile = new File(logoFileName);
				if (photoFile.exists()) {
					String imageUrl = "file://" + photoFile.getAbsolutePath();
					Log.d(TAG, "imageUrl=" + imageUrl + ",exists=" + new File(imageUrl).exists());

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						Picasso.get().load(imageUrl).into(subscriberLogoImageView);
					}

					else {
						if (imageUrl.startsWith("http")) {
							Log.d(TAG, "image is on network path");
							new AsyncTask<String, Void, Bitmap>() {

								@Override
								protected Bitmap doInBackground(String... params) {
									try {
										URL url = new URL(params[0]);
										URLConnection connection = url.openConnection();
										InputStream inputStream = connection.getInputStream();
										return BitmapFactory.decodeStream(inputStream);

									} catch (IOException e) {
										e.printStackTrace();
										return null;
									}
								}

								@Override
								protected void onPostExecute(Bitmap returnedBitmap) {
									super.onPostExecute(returnedBitmap);
									if (returnedBitmap == null) {
										subscriberLogoImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.default_subscriber_logo));
									}

									else subscriberLogoImageView.setImageBitmap(Bitmap.createScaledBitmap(returnedBitmap, 110, 110, false));
								}

							}.execute(imageUrl);
						}

						else if (imageUrl.startsWith("file://")) {
							Log.d(TAG, "image is on local file");
							File photoFile2 = new File(imageUrl);
							if (photoFile2.exists()) {
								Bitmap returnedBitmap = BitmapFactory.decodeFile(photoFile2.getAbsolutePath());
								subscriberLogoImageView.setImageBitmap(Bitmap.createScaledBitmap(returnedBitmap, 110, 110, false));
							}
						}
					}
				} else {
					Log.d(TAG, "photoFile=" + photoFile + " does not exist");
				}
			} else {
				subscriberLogoImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.default_subscriber_logo));
			}
		} catch (Exception e) {
			// Any failure while building the logo is logged, and the view keeps whatever image it
			// had.
			Log.e(TAG, "showSubscriberLogo: create logo image", e);
		}
	}

	public void showLocationPermissionDeniedAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(AbstractController.this);
		builder.setTitle(getString(R.string.action_require_alert_title));
		builder.setMessage(getString(R.string.location_permission_required));
		builder.setIcon(R.drawable.ic_launcher);
		builder.setCancelable(false);
		// OK records the refusal through reportLocationPermissionDenied.
		builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
			dialog.dismiss();
			reportLocationPermissionDenied();
		});
		AlertDialog alert = builder.create();

		try {
			//noinspection ConstantConditions
			alert.getWindow().getAttributes().windowAnimations = R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		alert.show();
	}

	public void showGpsOffAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(AbstractController.this);
		builder.setTitle(getString(R.string.action_requires_gps));
		builder.setMessage(getString(R.string.location_permission_required));
		builder.setIcon(R.drawable.ic_launcher);
		builder.setCancelable(false);
		// Shares its message with showLocationPermissionDeniedAlert, and OK also records the
		// refusal through reportLocationPermissionDenied.
		builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
			dialog.dismiss();
			reportLocationPermissionDenied();
		});
		AlertDialog alert = builder.create();

		try {
			//noinspection ConstantConditions
			alert.getWindow().getAttributes().windowAnimations = R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		alert.show();
	}

	public void showLocationPermissionDeniedSnackBar() {
		Snackbar snackbar = Snackbar.make(findViewById(R.id.linearLayout), getString(R.string.location_permission_denied), Snackbar.LENGTH_LONG);
		// The empty action only gives the snackbar a dismiss button; tapping it closes the
		// snackbar.
		snackbar.setAction(getString(R.string.dismiss), view -> {
        });
		snackbar.show();
	}

	public void showGpsOffSnackBar() {
		Snackbar snackbar = Snackbar.make(findViewById(R.id.linearLayout), getString(R.string.gps_off), Snackbar.LENGTH_LONG);
		snackbar.setAction(getString(R.string.dismiss), view -> {
        });
		snackbar.show();
	}

    protected int getLayoutId() {
        // Unboxes layoutId, so it must not be called before doCreate has set it.
        return layoutId;
    }

    public View getLayoutView() {
        // Returns the root of the window's view hierarchy, which contains the toolbar as well as
        // the content.
        return this.findViewById(android.R.id.content).getRootView();
    }

	/*
	 * The following two methods are used to make sure a controller is not its own previous controller.
	 */
	public AbstractController getPreviousController() {
		if (previousController == null || previousController.get() == null) return null;
		return previousController.get();
	}

	public void setPreviousController(AbstractController controller) {
		// Passing this controller leaves the previous link unchanged, and passing null clears it.
		if (controller==this) return;
		previousController = controller == null ? null : new WeakReference<>(controller);
		Log.d(TAG, "controller="+this+",previousController="+controller);
	}

}
