/*
 * Process-wide hub for the mobile client: it holds the single Application instance, loads every
 * persisted model table into memory on first use, and keeps shared screen state such as the
 * current controller. getInstance triggers init lazily, and init relies on onCreate having already
 * built the PersistenceManager. It also builds server URLs from the stored arbitrator host, starts
 * and stops the location and data-sync services and the system broadcast receivers, and posts
 * notifications on four channels created at startup. onResourceMoved and onResourceStopped compare
 * location fixes with work-order and depot coordinates, then move a document to On Site or post
 * notifications whose ids come from notificationIdMap.
 */
package net.telvelin.forcelink.mobile;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.telvelin.forcelink.mobile.controller.AbstractController;
import net.telvelin.forcelink.mobile.controller.AvailabilityController;
import net.telvelin.forcelink.mobile.controller.MainMenuController;
import net.telvelin.forcelink.mobile.controller.Refreshable;
import net.telvelin.forcelink.mobile.controller.WorkDocOptionsController;
import net.telvelin.forcelink.mobile.custom.AbstractCustomManager;
import net.telvelin.forcelink.mobile.model.AbstractMobileModel;
import net.telvelin.forcelink.mobile.model.MobileArcGISLayer;
import net.telvelin.forcelink.mobile.model.MobileAsset;
import net.telvelin.forcelink.mobile.model.MobileAssetType;
import net.telvelin.forcelink.mobile.model.MobileBillOfMaterialsGroup;
import net.telvelin.forcelink.mobile.model.MobileBillOfMaterialsItem;
import net.telvelin.forcelink.mobile.model.MobileCreateWorkDocInfo;
import net.telvelin.forcelink.mobile.model.MobileCustomField;
import net.telvelin.forcelink.mobile.model.MobileCustomReferenceList;
import net.telvelin.forcelink.mobile.model.MobileCustomer;
import net.telvelin.forcelink.mobile.model.MobileFieldAccess;
import net.telvelin.forcelink.mobile.model.MobileImage;
import net.telvelin.forcelink.mobile.model.MobileInspectionInstruction;
import net.telvelin.forcelink.mobile.model.MobileInspectionListGroup;
import net.telvelin.forcelink.mobile.model.MobileInspectionListItem;
import net.telvelin.forcelink.mobile.model.MobileLocalSetting;
import net.telvelin.forcelink.mobile.model.MobileMaterial;
import net.telvelin.forcelink.mobile.model.MobileMaterialStock;
import net.telvelin.forcelink.mobile.model.MobileMaterialSupplier;
import net.telvelin.forcelink.mobile.model.MobileMessage;
import net.telvelin.forcelink.mobile.model.MobileOrgStructure;
import net.telvelin.forcelink.mobile.model.MobilePositionRecord;
import net.telvelin.forcelink.mobile.model.MobileQuotation;
import net.telvelin.forcelink.mobile.model.MobileReferenceList;
import net.telvelin.forcelink.mobile.model.MobileResource;
import net.telvelin.forcelink.mobile.model.MobileResourceAttribute;
import net.telvelin.forcelink.mobile.model.MobileSetting;
import net.telvelin.forcelink.mobile.model.MobileShiftType;
import net.telvelin.forcelink.mobile.model.MobileStatus;
import net.telvelin.forcelink.mobile.model.MobileStockTake;
import net.telvelin.forcelink.mobile.model.MobileStore;
import net.telvelin.forcelink.mobile.model.MobileSystemReferenceList;
import net.telvelin.forcelink.mobile.model.MobileTranslation;
import net.telvelin.forcelink.mobile.model.MobileUser;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.model.MobileWorkDocNote;
import net.telvelin.forcelink.mobile.model.MobileWorkOrder;
import net.telvelin.forcelink.mobile.model.MobileWorkRequest;
import net.telvelin.forcelink.mobile.persistence.DataSynchronisationManager;
import net.telvelin.forcelink.mobile.persistence.PersistenceManager;
import net.telvelin.forcelink.mobile.receiver.ConnectivityMonitor;
import net.telvelin.forcelink.mobile.receiver.FlightModeReceiver;
import net.telvelin.forcelink.mobile.receiver.GpsChangeReceiver;
import net.telvelin.forcelink.mobile.receiver.PowerSaveReceiver;
import net.telvelin.forcelink.mobile.service.MobileService;
import net.telvelin.forcelink.mobile.service.impl.MobileServiceImpl;
import net.telvelin.forcelink.mobile.util.Labels;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;
import net.telvelin.forcelink.mobile.util.RootUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * The static getInstance methods return the instance field, so they only work once the platform
 * has constructed this Application and the constructor or onCreate has stored it.
 */
public class ApplicationManager extends Application {

    private static final String TAG = "ApplicationManager";

    // The flags of the notifications' PendingIntents: from API 31 a PendingIntent must declare its
    // mutability; FLAG_IMMUTABLE exists from API 23.
    private static final int IMMUTABLE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;

    /**
     * Set by both the constructor and onCreate; every getInstance variant dereferences it without
     * a null check.
     */
    private static ApplicationManager instance;
    /**
     * Application context captured in onCreate and returned by getContext; null before onCreate
     * runs.
     */
    private static Context mContext;

    /**
     * Static list that init appends to on each call; it is public so other code can read the
     * permission names the app works with.
     */
    public static ArrayList<String> permissions = new ArrayList<String>();

    public static List<String> log = new ArrayList<String>();

    /**
     * Static guard that makes the getInstance methods call init only on the first access in a
     * process.
     */
    private static boolean initialized = false;

    /**
     * Mirrors whether registerReceivers has run without a matching unregisterReceivers, so neither
     * method registers or unregisters twice.
     */
    private boolean receiversRegistered;

    // The receivers registerReceivers registered, which unregisterReceivers takes off again.
    private BroadcastReceiver connectivityMonitor, flightModeReceiver, gpsChangeReceiver, powerSaveReceiver;

    /**
     * Both stay null unless init finds a non-blank background-colour label and the label parses as
     * a colour.
     */
    public Integer themeBackgroundColour;
    public Integer themeFontColour;

    public long currentWorkDocId;
    public MobileCustomer currentCustomer;
    public Class<? extends AbstractMobileModel> currentModelClass;
    public String currentType;
    /**
     * Held weakly, so a finished activity is not kept reachable; getCurrentController then returns
     * null, which is why callers test it before use.
     */
    private WeakReference<AbstractController> currentController;

    public int moreCount = 0;
    public int updateCount = 0;
    public int photoCount = 0;

    public int downloadRecordsRemaining = 0;

    public int currentDocType = 0;

    public long currentAssetId = 0;

    /**
     * Created on first call to getMobileService and reused afterwards.
     */
    private MobileService mobileService;


    /**
     * Built in onCreate before any caller can reach init, which uses this field directly instead
     * of going through getPersistenceManager.
     */
    private PersistenceManager persistenceManager;
    private CalendarManager calendarManager;
    private DataSynchronisationManager dataSynchronisationManager;

    /**
     * Stays null unless registerCustomClasses finds and constructs a matching class for the host.
     */
    private AbstractCustomManager customManager;
    /**
     * Obtained in onCreate; reportCrashToCrashlytics needs it to be set.
     */
    private FirebaseCrashlytics firebaseCrashlytics;

    /**
     * Returns the array itself rather than a copy, so callers share the same prototype objects.
     */
    public AbstractMobileModel[] getModels() {
        return models;
    }

    /**
     * One prototype per persisted model class; init only uses each entry's class and loads its
     * table in this array order. It has 36 entries, which makes init's progress total 37.
     */
    private AbstractMobileModel models[] = {
            new MobileUser()
            , new MobileLocalSetting()
            , new MobileSetting()
            , new MobileStatus()
            , new MobileReferenceList()
            , new MobileCustomReferenceList()
            , new MobileCustomField()
            , new MobileInspectionInstruction()
            , new MobileMaterial()
            , new MobileAssetType()
            , new MobileCreateWorkDocInfo()
            , new MobileWorkOrder()
            , new MobileWorkRequest()
            , new MobileQuotation()
            , new MobileInspectionListGroup()
            , new MobileInspectionListItem()
            , new MobileAsset()
            , new MobileBillOfMaterialsGroup()
            , new MobileBillOfMaterialsItem()
            , new MobileWorkDocNote()
            , new MobilePositionRecord()
            , new MobileCustomer()
            , new MobileImage()
            , new MobileMaterialStock()
            , new MobileShiftType()
            , new MobileMessage()
            , new MobileResource()
            , new MobileTranslation()
            , new MobileSystemReferenceList()
            , new MobileOrgStructure()
            , new MobileArcGISLayer()
            , new MobileStockTake()
            , new MobileMaterialSupplier()
            , new MobileStore()
            , new MobileResourceAttribute()
            , new MobileFieldAccess()
    };

    public boolean back = false;

    public long currencyId = 0;

    /**
     * Storing the instance here, ahead of onCreate, lets static lookups find the object as soon as
     * the platform has constructed it.
     */
    public ApplicationManager() {
        super();
        instance = this;
    }

    /**
     * Used by a loading task so that the first access reports table-loading progress through that
     * task.
     */
    public static ApplicationManager getInstance(LoadCacheTask callingTask) {

        if (!initialized)
            instance.init(callingTask);

        return instance;
    }

    /**
     * Wraps the activity in a new LoadCacheTask, which init hands to each table load, so first
     * access from a screen can report progress.
     */
    public static ApplicationManager getInstance(AppCompatActivity controller) {

        if (!initialized)
            instance.init(new LoadCacheTask(controller));

        return instance;
    }

    /**
     * With a null task, init loads the tables without a progress reporter.
     */
    public static ApplicationManager getInstance() {

        if (!initialized)
            instance.init(null);

        return instance;
    }

    /**
     * Loads the model tables into memory and sets up theme colours; it must run after onCreate
     * because it uses the persistenceManager field directly.
     */
    public void init(LoadCacheTask callingTask) {

        // Set before the slow loading starts, so a getInstance call made during loading returns
        // the instance instead of starting init again.
        initialized = true;

        // Appended on every init call; the guard in getInstance keeps that to once per process
        // unless init is called directly.
        permissions.add("android.permission.NFC");

        permissions.add("android.permission.READ_EXTERNAL_STORAGE");


        permissions.add("android.permission.READ_CALENDAR");

        permissions.add("android.permission.CAMERA");
        permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        permissions.add("android.permission.INTERNET");
        permissions.add("android.permission.READ_PHONE_STATE");

        permissions.add("android.permission.ACCESS_WIFI_STATE");
        permissions.add("android.permission.ACCESS_NETWORK_STATE");

        permissions.add("android.permission.CALL_PHONE");
        permissions.add("android.permission.VIBRATE");
        permissions.add("android.permission.WAKE_LOCK");
        permissions.add("android.permission.WRITE_CALENDAR");
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API 31), so older
        // devices do not have it listed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) permissions.add("android.permission.BLUETOOTH_CONNECT");

        try {

            debug("ApplicationManager.init c");
            int i = 0;

            // The progress index passed below runs from 0 to one less than the model count,
            // against a total of one more than that count; with 36 models that is 0 to 35 of 37.
            int total = getModels().length + 1;

            for (AbstractMobileModel mobileModel : getModels()) {

                try {
                    // Each table load has its own try, so a failure in one model class is printed
                    // and the remaining classes still load.
                    persistenceManager.populateModelsFromTable(mobileModel
                            .getClass(), callingTask, i++, total);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Run only after all tables are populated, so the counts can use the loaded data.
            persistenceManager.initializeUpdateCount();

            persistenceManager.initializePhotoCount();


            // Color.parseColor throws IllegalArgumentException for an unrecognised string; each
            // parse has its own catch, so a bad value leaves just that field null.
            if (!Labels.isLabelBlank("forcelinkTheme.background.color")) {
                try {
                    this.themeBackgroundColour = Color.parseColor(Labels
                            .get("forcelinkTheme.background.color"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // The font colour is read only when the background label is set; with no
                    // background label both fields stay null.
                    this.themeFontColour = Color.parseColor(Labels
                            .get("forcelinkTheme.color"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            MobileSetting
                    .getIntValue("ANDROID_FONT_SIZE_PERCENT");

        } catch (Exception ex) {
            // Catches anything outside the per-model and per-colour catches; init still returns
            // normally and initialized stays true.
            Log.e(TAG, "init: ApplicationManager", ex);
        }
        Log.d(TAG, "ApplicationManager.init() 2");

    }

    /**
     * Stored in local settings, so the value survives restarts; every URL builder below takes its
     * host from here.
     */
    public String getArbitratorTargetHost() {
        return MobileLocalSetting.getSettingValue("arbitratorTargetHost");
    }

    public void setArbitratorTargetHost(String host) {
        MobileLocalSetting.saveSetting("arbitratorTargetHost", host);
    }

    /**
     * The host argument plays no part in the result; the URL is built from the stored arbitrator
     * host with a fixed REST path.
     */
    public String getMobileRESTServiceURL(String host) {
        return "https://" + getArbitratorTargetHost() + "/forcelink/rest/mobileservice2";
    }

    public String getMobileImageServletUrl(String host) {
        return "https://" + getArbitratorTargetHost() + "/forcelink/mobileimageservlet2.do";
    }

    /**
     * Convenience overload that passes the stored host; the one-argument version builds the URL
     * from the stored host as well.
     */
    public String getMobileImageServletUrl() {
        return getMobileImageServletUrl(getArbitratorTargetHost());
    }

    /**
     * Needs a current user for the subscriber id. For a list view it adds compress, height 150 and
     * width 150 parameters, so thumbnails are fetched small.
     */
    public String getImageUrl(long imageId, boolean forListView) {
        return "https://" + getArbitratorTargetHost() + "/" + "forcelink" + "/modal/viewimagefile.html?subscriberId=" +
                MobileUser.getCurrentUser().getSubscriber() +
                "&id=" + imageId + (forListView ? "&compress=true&height=150&width=150" : "");
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    /**
     * Returns false only when a non-null server version converts to a larger number than the
     * installed one; a null server version or any exception during comparison gives true.
     */
    public boolean versionOK(String serverVersionString) {
        Log.d(TAG, "Server version is:" + serverVersionString);
        try {

            String versionString = getAppVersion();

            Log.d(TAG, "local version is:" + versionString);

            if (serverVersionString != null) {
                // A non-numeric part makes Long.parseLong throw NumberFormatException, which is
                // caught below, so the version is then treated as acceptable.
                long mobile_version = versionToLong(versionString);
                long server_version = versionToLong(serverVersionString);

                // Equal or newer local versions pass; a lower one calls downloadNewVersion before
                // reporting failure.
                if (mobile_version < server_version) {
                    downloadNewVersion(versionString, serverVersionString);
                    return false;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "versionOK: versionCheck", ex);
        }

        return true;
    }

    /**
     * Returns the manifest versionName, or an empty string if the package lookup fails.
     */
    public String getAppVersion() {
        String versionName = "";
        try {
            Context context = getBaseContext();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return versionName;
        }
    }

    /**
     * Turns a dotted version into a comparable number by zero-padding single-character parts to
     * two and concatenating them after a leading 0. For example, 2.10.3 gives 0021003, which is
     * 21003, and 2.9.15 gives 20915, so the first compares higher. The ordering holds when every
     * part has one or two digits.
     */
    public long versionToLong(String versionString) {
        List<String> tokenized = MobileStringUtils.tokenize(versionString, ".");
        StringBuilder result = new StringBuilder("0");
        for (String s : tokenized) {
            // Padding keeps 2.9 (0209) below 2.10 (0210); without it they would be 029 and 0210.
            if (s.length() == 1) {
                s = "0".concat(s);
            }
            result.append(s);
        }
        return Long.parseLong(result.toString());
    }

    /**
     * Lazy creation passes this Application to the implementation; later calls return the same
     * object.
     */
    public MobileService getMobileService() {
        if (mobileService == null) {
            mobileService = new MobileServiceImpl(this);
        }

        return mobileService;
    }

    /**
     * Stops background sync, closes the current task, then ends the whole process.
     */
    public void exit() {
        // The log text is chosen from setKeepThreadAlive's boolean return value.
        debug((!DataSynchronisationManager.setKeepThreadAlive(false) ? "Kill " : "Ressurect ")
                + "Thread");
        DataSynchronisationManager.setKillApp(true);
        try {
            // finishAndRemoveTask (API 21) also removes the task from recents; finishAffinity (API
            // 16) closes the task's activities; older devices only finish the current one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getCurrentController().finishAndRemoveTask();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getCurrentController().finishAffinity();
            } else
                getCurrentController().finish();

        } catch (NullPointerException ex) {
            // A null current controller makes each of the calls above throw NullPointerException;
            // it is reported here, and the process still exits on the next line.
            reportCrashToCrashlytics(ex, "Error closing app", getClass());

        }
        // Terminates the process even if finishing the activities failed.
        System.exit(0);
    }

    /**
     * Same report without extra info lines.
     */
    public void reportCrashToCrashlytics(Throwable ex, String customErrorMessage, Class currentClass) {
        reportCrashToCrashlytics(ex, customErrorMessage, null, currentClass);
    }

    /**
     * Attaches the user, cache sizes, sync state, GPS, root, network, screen and location-tracking
     * state as Crashlytics custom keys, then records ex. If gathering any key throws, for example
     * when there is no current user, the catch records that new exception.
     */
    public void reportCrashToCrashlytics(Throwable ex, String customErrorMessage, List<String> additionalInfo, Class currentClass) {
        try {
            firebaseCrashlytics.setUserId(MobileUser.getCurrentUser().getUsername());
            firebaseCrashlytics.setCustomKey("Username", MobileUser.getCurrentUser().getUsername());
            firebaseCrashlytics.setCustomKey("Subscriber", MobileUser.getCurrentUser().getSubscriber());
            firebaseCrashlytics.setCustomKey("Host", MobileUser.getCurrentUser().getHost());
            firebaseCrashlytics.setCustomKey("Download Cache Size", getPersistenceManager().getDownloadCacheSize());
            firebaseCrashlytics.setCustomKey("Upload Cache Size", getPersistenceManager().getUploadCacheSize());
            firebaseCrashlytics.setCustomKey("Synchronisation", DataSynchronisationManager.isRunning(this) ? "Running" : "Not Running");


            try {

                // The LocationManager cast may be null, which the catch below records as GPS Off.
                firebaseCrashlytics.setCustomKey("GPS", ((LocationManager) this.getSystemService(
                        LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER) ? "On" : "Off");
            } catch (NullPointerException e) {
                firebaseCrashlytics.setCustomKey("GPS", "Off");
            }

            firebaseCrashlytics.setCustomKey("Device Has GPS", deviceHasGPS() ? "Yes" : "No");
            firebaseCrashlytics.setCustomKey("Device Rooted", RootUtil.isDeviceRooted() ? "Yes" : "No");
            // Online means an active connected mobile or Wi-Fi network, the same test as isOnline.
            firebaseCrashlytics.setCustomKey("Internet", (!isOnline3G() && !isOnlineWifi() ? "Offline" : "Online"));
            // The Connection key is set only when one of the two network types is active; when
            // offline it is not written.
            if (isOnline3G())
                firebaseCrashlytics.setCustomKey("Connection", "3G");
            if (isOnlineWifi())
                firebaseCrashlytics.setCustomKey("Connection", "WiFi");
            firebaseCrashlytics.setCustomKey("Sync Error", DataSynchronisationManager.syncError ? "Yes" : "No");
            firebaseCrashlytics.setCustomKey("Current Class", currentClass.getSimpleName());
            firebaseCrashlytics.setCustomKey("Current Screen", getCurrentController() != null ? getCurrentController().getControllerName() : "Not Set");

            if (LocationService.isRunning(this)) {
                firebaseCrashlytics.setCustomKey("Location Service", "Running");
                // Tracking is Yes only when the service is running and LocationService reports
                // tracking.
                firebaseCrashlytics.setCustomKey("Tracking", LocationService.isRunning(getCurrentController()) && LocationService.isTracking() ? "Yes" : "No");
            } else {
                firebaseCrashlytics.setCustomKey("Location Service", "Not Running");
                firebaseCrashlytics.setCustomKey("Tracking", "No");
            }

            // Each entry is written under the same key, Additional Info.
            if (additionalInfo != null && !additionalInfo.isEmpty()) {
                for (String info : additionalInfo) {
                    firebaseCrashlytics.setCustomKey("Additional Info", info);
                }
            }

            firebaseCrashlytics.setCustomKey("Tracking Message", customErrorMessage);
            // The stack trace is also printed locally after the exception is recorded.
            firebaseCrashlytics.recordException(ex);
            ex.printStackTrace();
        } catch (Exception e) {
            firebaseCrashlytics.recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Reads the current user's host to pick an overload, but the URL itself is built from the
     * stored arbitrator host.
     */
    public String getMobileFileUploadServletUrl() {
        return getMobileFileUploadServletUrl(MobileUser.getCurrentUser()
                .getHost());
    }

    public String getMobileFileUploadServletUrl(String host) {
        //https://<host here>/forcelink/mobilefileuploadservlet2.do
        return "https://" + getArbitratorTargetHost() + "/forcelink/mobilefileuploadservlet2.do";
    }

    //https://<host here>/forcelink/rest/
    public String getRestServicePath() {
        // Needs a current user because it reads the user's host before delegating.
        return getRestServicePath(MobileUser.getCurrentUser().getHost());
    }

    /**
     * Ends with a slash, so callers append a service path directly.
     */
    public String getRestServicePath(String host) {
        return "https://" + getArbitratorTargetHost() + "/forcelink/rest/";
    }

    /**
     * The returned identifier comes from local settings: the first call generates a random UUID
     * and saves it as deviceId, and later calls return that saved value, so it stays stable until
     * local settings are cleared.
     */
    public String getIMEI() {

        debug("getApplicationContext()=" + getApplicationContext());
        debug("getBaseContext()=" + getBaseContext());
        debug("getContext()=" + getContext());

        TelephonyManager telephonyManager = (TelephonyManager) getBaseContext()
                .getSystemService(Context.TELEPHONY_SERVICE);

        debug("telephonyManager=" + telephonyManager);
        // The value starts empty, so the blank check below always takes the stored-id path.
        String imei = "";
        // falls back to a stored, randomly generated device id
        if (StringUtils.isBlank(imei)) {
            imei = MobileLocalSetting.getSettingValue("deviceId");

            if (StringUtils.isBlank(imei)) {
                imei = UUID.randomUUID().toString();

                MobileLocalSetting.saveSetting("deviceId", imei);

            }
        }

        return imei;
    }

    /**
     * Logs the available bytes and returns the system's low-memory flag from
     * ActivityManager.MemoryInfo.
     */
    public boolean isLowOnMemory() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);
        debug("available Memory=" + memoryInfo.availMem);
        return memoryInfo.lowMemory;
    }

    /**
     * Links the new controller to the one being replaced, so it can reach its predecessor; a null
     * argument leaves the current controller unchanged.
     */
    public void setCurrentController(AbstractController currentController) {
        AbstractController previousController = getCurrentController();
        if (currentController != null) {
            currentController.setPreviousController(previousController);
            this.currentController = new WeakReference<AbstractController>(
                    currentController);
        }
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onCreate() {

        // Order matters: the static instance, context and PersistenceManager must exist before any
        // getInstance call reaches init, and the channels must exist before any notification is
        // posted on Android 8 and later.
        super.onCreate();

        // Must be set here because reportCrashToCrashlytics uses the field without a null check.
        firebaseCrashlytics = FirebaseCrashlytics.getInstance();

        //Important for getting vector from drawables in lower versions
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        instance = this;
        mContext = getApplicationContext();

        persistenceManager = new PersistenceManager(this);
        createNotificationChannels();


    }

    /**
     * Creates the four channels used by the notification builders and by the channel ids elsewhere
     * in the app; the ids here must match those passed to NotificationCompat.Builder. All four use
     * low importance.
     */
    private void createNotificationChannels() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Forcelink Location Services";
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel locationChannel = new NotificationChannel("forcelinkLocationNotification", name, importance);

            name = "Forcelink Synchronisation Manager";

            NotificationChannel synchronisationChannel = new NotificationChannel("forcelinkSynchronisationNotification", name, importance);

            name = "Forcelink Message";
            NotificationChannel messagingChannel = new NotificationChannel("forcelinkMessagingNotification", name, importance);

            name = "Forcelink Time-based Notification";
            NotificationChannel timeBasedChannel = new NotificationChannel("forcelinkTimebasedNotification", name, importance);

            // Register the channels with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
            // Creating a channel that already exists is allowed, so calling this on every start is
            // harmless.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(locationChannel);
                notificationManager.createNotificationChannel(synchronisationChannel);
                notificationManager.createNotificationChannel(messagingChannel);
                notificationManager.createNotificationChannel(timeBasedChannel);

            }

        }
    }

    /**
     * Does nothing on devices without GPS hardware or when the service already runs, so repeated
     * calls do not start tracking twice.
     */
    public void startLocationService() {

        if (deviceHasGPS()) {
            if (!LocationService.isRunning(ApplicationManager.getInstance())) {
                // From API 26 a service started in the background must be started as a foreground
                // service, and it then has to call startForeground shortly after.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    startForegroundService(new Intent(this, LocationService.class));
                else
                    startService(new Intent(this, LocationService.class));

                // Tracking is started right after the service start request, not after the service
                // has reported that it is running.
                LocationService.startTracking();
            }
        }
    }

    /**
     * Mirrors startLocationService: tracking is stopped before the service itself, and only on GPS
     * devices where it is running.
     */
    public void stopLocationService() {
        if (deviceHasGPS()) {

            if (LocationService.isRunning(ApplicationManager.getInstance())) {
                LocationService.stopTracking();
                stopService(new Intent(this, LocationService.class));
            }
        }
    }

    /**
     * Same API split as the location service: on API 26 and later the sync service must promote
     * itself to the foreground.
     */
    public void startDataSyncService() {
        Log.d(TAG, "starting startDataSyncService()");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(new Intent(this, DataSynchronisationManager.class));
        else
            startService(new Intent(this, DataSynchronisationManager.class));
    }

    public void stopDataSyncService() {
        stopService(new Intent(this, DataSynchronisationManager.class));
    }

    /**
     * Registers the connectivity, flight-mode, GPS-provider and power-save receivers once and
     * keeps references to them, so unregisterReceivers can remove exactly these objects.
     */
    public void registerReceivers() {

        if (!areReceiversRegistered()) {
            registerReceiver(connectivityMonitor = new ConnectivityMonitor(), new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));

            registerReceiver(flightModeReceiver = new FlightModeReceiver(), new IntentFilter(
                    "android.intent.action.AIRPLANE_MODE"));

            // The GPS receiver is registered only when the device reports GPS hardware;
            // unregisterReceivers repeats the same test.
            if (deviceHasGPS()) {
                registerReceiver(gpsChangeReceiver = new GpsChangeReceiver(), new IntentFilter(
                        "android.location.PROVIDERS_CHANGED"));
            }

            // ACTION_POWER_SAVE_MODE_CHANGED exists only from API 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                registerReceiver(powerSaveReceiver = new PowerSaveReceiver(), new IntentFilter(
                        android.os.PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
            }

            setReceiversRegistered(true);

        }
    }

    /**
     * Removes the receivers under the same conditions used to register them; unregistering a
     * receiver that is not registered throws IllegalArgumentException, which is logged here.
     */
    public void unregisterReceivers() {
        try {
            if (areReceiversRegistered()) {
                unregisterReceiver(connectivityMonitor);

                unregisterReceiver(flightModeReceiver);

                if (deviceHasGPS()) {
                    unregisterReceiver(gpsChangeReceiver);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    unregisterReceiver(powerSaveReceiver);
                }

                setReceiversRegistered(false);

            }
        }catch(IllegalArgumentException e){
            Log.e(TAG, "unregisterReceivers: IllegalArgumentException while trying to unregister registered Broadcast receivers",e);
        }

    }

    /**
     * Checks for GPS hardware, not whether the provider is switched on; isGpsOn reports that.
     */
    public boolean deviceHasGPS() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    public void setReceiversRegistered(boolean receiversRegistered) {
        this.receiversRegistered = receiversRegistered;
    }

    public boolean areReceiversRegistered() {
        return receiversRegistered;
    }

    /**
     * getIdentifier returns 0 for an unknown name, and getString(0) then throws
     * Resources.NotFoundException.
     */
    public String getStringResourceByName(String name) {
        String packageName = getPackageName();
        int resId = getResources().getIdentifier(name, "string",
                packageName);
        return getString(resId);
    }

    /**
     * Dispatches a URL to the matching system activity through the current controller; every
     * handled case returns false, an empty URL returns false without acting, and an unsupported
     * scheme throws.
     */
    public final boolean platformRequest(String url) throws Exception {
        if (url == null) {
            throw new IllegalArgumentException(
                    "Parameter 'url' must not be null.");
        }
        if ("".equals(url)) {
            return false;
        }
        // the telephone number (tel:)
        if (url.startsWith("tel:")) {
            String tel = url.substring(4);
            // Accepts only an optional leading plus followed by digits, so +123 passes and a
            // number with spaces or dashes throws.
            Pattern pattern = Pattern.compile("\\+?\\d+");
            Matcher matcher = pattern.matcher(tel);
            if (!matcher.matches()) {
                throw new Exception("The telephone number '" + tel
                        + "' is malformed. "
                        + "It must be described by the " + "regular"
                        + " expression '\\+?\\d+'");
            }

            Intent callIntent = new Intent();
            // ACTION_DIAL opens the dialler with the number filled in rather than placing the
            // call.
            callIntent.setAction(Intent.ACTION_DIAL);
            Uri uri = Uri.parse("tel:" + tel);
            debug("Uri for phone number:" + uri);
            callIntent.setData(uri);

            getCurrentController().startActivity(callIntent);
            return false;
        }
        // the installation of additional .apk's
        if (url.endsWith(".apk")) {
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.parse(url), "application/vnd.android.package-archive");
            getCurrentController().startActivity(intent);
            return false;
        }
        // a website (http:) or local file (file:)
        if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("file:")) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            getCurrentController().startActivity(intent);
            return false;
        } else if (url.startsWith("device://show/settings/gps")) {
            Intent intent = new Intent(
                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            getCurrentController().startActivity(intent);
            return false;
        } else {
            throw new Exception("The url '" + url + "' can not be"
                    + "handled. " + "The url scheme is not supported");

        }
    }

    /**
     * Created on first use and then reused.
     */
    public CalendarManager getCalendarManager() {
        if (calendarManager == null)
            calendarManager = new CalendarManager();

        return calendarManager;
    }

    /**
     * Normally already set by onCreate; the lazy branch covers access before that.
     */
    public PersistenceManager getPersistenceManager() {

        if (persistenceManager == null)
            persistenceManager = new PersistenceManager(this);

        return persistenceManager;
    }

    public static boolean isInForeground() {
        return true;
    }

    /**
     * Returns the manifest's integer versionCode, or 0 if the package lookup fails.
     */
    public int getVersionCode() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int versionCode = packageInfo.versionCode;
            Log.d(TAG, "versionCode=" + versionCode);
            return versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Loads a per-host customisation class by appending the host to a fixed class-name prefix, for
     * example host za gives CustomManager_za. The class must have a constructor taking
     * ApplicationManager; any failure is logged and leaves customManager unchanged.
     */
    public void registerCustomClasses(String host) {

        try {
            customManager = (AbstractCustomManager) Class
                    .forName(
                            "net.telvelin.forcelink.mobile.custom.CustomManager_"
                                    .concat(host)).getConstructor(ApplicationManager.class)
                    .newInstance(this);
        } catch (Exception e) {
            Log.d(TAG, "registerCustomClasses: Custom Class Not Found for " + host);
        }

    }

    public AbstractCustomManager getCustomManager() {
        return customManager;
    }

    /**
     * Creates a JPEG file named after the given id in the app's external Pictures directory; the
     * mounted-storage check is only logged.
     */
    public File createTemporaryPhotoFile(String resourceSourceId) {

        boolean isSDPresent = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        Log.d(TAG, "isSDPresent=" + isSDPresent);

        File directory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        Log.d(TAG, directory.getAbsolutePath());
        try {
            File photo = new File(directory + "/" + resourceSourceId + ".jpg");

            // createNewFile returns false when the file already exists, so an existing photo with
            // the same id is reused rather than replaced.
            photo.createNewFile();

            return photo;
        } catch (IOException e) {
            // The I/O failure is rethrown unchecked, so callers do not have to declare it.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null when there is no image record for the id or when its stored path no longer
     * exists on disk.
     */
    public File getTemporaryPhotoFile(Long imageId) {
        MobileImage mobileImage = MobileImage.getMobileImage("" + imageId);

        if (mobileImage == null)
            return null;

        File file = new File(mobileImage.getPath());

        if (file.exists())
            return file;

        return null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public DataSynchronisationManager getDataSynchronisationManager() {
        return dataSynchronisationManager;
    }

    public void setDataSynchronisationManager(
            DataSynchronisationManager dataSynchronisationManager) {
        this.dataSynchronisationManager = dataSynchronisationManager;
    }

    /**
     * Maps a key made of an id and a suffix, such as 15ETA, 15Offsite or 7ReturnVehicle, to the
     * notification id assigned to it. The same key then updates the same notification. The map
     * lives only in memory, so ids restart when the process restarts.
     */
    Map<String, Integer> notificationIdMap = new HashMap<>();

    /**
     * Joins all message texts, each followed by a newline, into one notification that opens the
     * main menu with a flag asking it to show the alert text.
     */
    public void displayNotification(List<MobileMessage> messages) {

        StringBuilder sb = new StringBuilder();
        for (MobileMessage msg : messages) {
            sb.append(msg.getMessage() + "\n");
        }

        Intent intent = new Intent(this, MainMenuController.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("intentAlertText", true);
        // Request code 0 with no update flag.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, IMMUTABLE);

        // build notification
        Notification n = new NotificationCompat.Builder(this, "forcelinkMessagingNotification")
                .setSmallIcon(R.drawable.icon)
                .setContentTitle("Forcelink Notification")
                .setContentText(sb.toString())
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .build();

        // These defaults take effect before API 26; from then on the channel's settings decide
        // sound and vibration.
        n.defaults |= Notification.DEFAULT_SOUND;
        n.defaults |= Notification.DEFAULT_VIBRATE;

        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(this);

        // A fixed id, so each call replaces the previous messages notification instead of adding
        // another; it is also the base value for ids allocated from notificationIdMap.
        notificationManager.notify(8200467, n);
    }


    /**
     * Posts one notification per work document and scenario saying its ETA or ETC was missed, and
     * opens that document's options screen when tapped.
     */
    public void displayETAETCMissedNotification(MobileWorkDoc workDoc) {

        StringBuilder messageBuilder = new StringBuilder();
        int warnMinutesBefore = MobileSetting.getIntValue("WARN_USER_MINUTES_BEFORE_ETA_ETC_PASSED");
        Log.d(TAG, "warnMinutesBefore=" + warnMinutesBefore);

        long eta = workDoc.getEtaLong();
        long currentTime = System.currentTimeMillis();
        // Converts the setting from minutes to milliseconds; for example, 15 gives 900000.
        long warnTime = warnMinutesBefore * 60 * 1000;

        String scenario;
        // ETA is chosen when the ETA is later than now minus the warning window and the status
        // uses an ETA. With a 15-minute window, an ETA 10 minutes ago qualifies and one 20 minutes
        // ago does not, so ETC is tested next.
        if (eta > currentTime - warnTime && workDoc.getStatus().isEtaApplicable()) {
            scenario = "ETA";

        } else if (workDoc.getEtcLong() > System.currentTimeMillis() - warnTime && workDoc.getStatus().isEtcApplicable()) {
            scenario = "ETC";
        } else {
            Log.w(TAG, "Got here without valid alert scenario");
            return;
        }
        messageBuilder.append(scenario).append(" missed for Work Order ")
                .append(workDoc.getCode()).append(", please update");

        // Reusing the stored id makes a repeated call for the same document and scenario update
        // the existing notification.
        Integer notificationMessageId = notificationIdMap.get(workDoc.getId() + scenario);
        if (notificationMessageId == null) {
            //get highest notification id
            notificationMessageId = null;
            // A new id is one more than the largest assigned so far, starting from 8200467; the
            // first key gets 8200468, the next 8200469.
            for (Integer i : notificationIdMap.values()) {
                if (notificationMessageId == null || i > notificationMessageId)
                    notificationMessageId = i;
            }
            if (notificationMessageId == null)
                notificationMessageId = 8200467;
            notificationMessageId += 1;
            notificationIdMap.put(workDoc.getId() + scenario, notificationMessageId);
        }

        Intent intent = new Intent(this, WorkDocOptionsController.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("docTypeId", 0);
        intent.putExtra("workDocId", workDoc.getId());

        // A request code of the notification's own and FLAG_UPDATE_CURRENT, so a tap opens this
        // document, not one of an earlier PendingIntent that would otherwise be reused.
        PendingIntent pIntent = PendingIntent.getActivity(this, notificationMessageId, intent, IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // build notification
        Notification n = new NotificationCompat.Builder(this, "forcelinkMessagingNotification")
                .setSmallIcon(R.drawable.icon)
                .setContentTitle("Forcelink Notification")
                .setContentText(messageBuilder.toString())
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .build();

        n.defaults |= Notification.DEFAULT_SOUND;
        n.defaults |= Notification.DEFAULT_VIBRATE;

        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(this);

        notificationManager.notify(notificationMessageId, n);

    }

    /**
     * Warns that data has not synced since the given time, shown as hours and minutes in the
     * device's default time zone, and opens the main menu with the same text as its alert.
     */
    public void createUnsynchronisedDataNotification(Date lastSuccessfulSynchronisation) {
        Log.d(TAG, "starting createUnsynchronisedDataNotification");

        Intent intent = new Intent(this, MainMenuController.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        intent.putExtra("alertText", Labels.get("Warning.unsynchronisedData", sdf.format(lastSuccessfulSynchronisation)));

        // Its own request code and FLAG_UPDATE_CURRENT, so the messages' PendingIntent or an older
        // warning's time is not reused.
        PendingIntent pIntent = PendingIntent.getActivity(this, 8200743, intent, IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // build notification
        Notification n = new NotificationCompat.Builder(this, "forcelinkTimebasedNotification")
                .setSmallIcon(R.drawable.icon)
                .setContentTitle("Forcelink Notification")
                .setContentText(Labels.get("Warning.unsynchronisedData", sdf.format(lastSuccessfulSynchronisation)))
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .build();

        n.defaults |= Notification.DEFAULT_SOUND;
        n.defaults |= Notification.DEFAULT_VIBRATE;

        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(this);

        // Fixed id, so a newer warning replaces the previous one.
        notificationManager.notify(8200743, n);
    }

    /**
     * Only DEFAULT_HOST has a value; any other key returns null.
     */
    public static String getAppProperty(String key) {
        if ("DEFAULT_HOST".equals(key))
            return "za";
        return null;
    }

    /**
     * Compares the first dot-separated label of the current user's host, lowercased, with a fixed
     * set; for example, ZA2.something gives za2 and returns true.
     */
    public boolean isProductionHost() {

        String[] splitHost = StringUtils.split(MobileUser.getCurrentUser().getHost().toLowerCase(), '.');
        String domain = splitHost[0];

        return ("za".equals(domain)) || ("za1".equals(domain)) ||
                ("za2".equals(domain)) || ("za4".equals(domain)) ||
                ("cp".equals(domain));
    }

    /**
     * Returns null both when no controller has been set and when the weakly held one has been
     * collected.
     */
    public AbstractController getCurrentController() {
        if (currentController != null && currentController.get() != null)
            return currentController.get();
        else
            return null;
    }

    /**
     * Delegates the shift-end check to the current screen; nothing happens when there is none.
     */
    public void checkShiftEnd() {
        if (currentController != null && currentController.get() != null)
            getCurrentController().checkShiftEnd();
    }


    /**
     * Reports whether the GPS provider is enabled; a missing LocationManager counts as off.
     */
    public boolean isGpsOn() {
        try {
            return ((LocationManager) this.getSystemService(LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);

        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;

        }
    }

    /**
     * True when the active network is a connected mobile or Wi-Fi network; other network types
     * count as offline.
     */
    public boolean isOnline() {
        return isOnline3G() || isOnlineWifi();
    }

    /**
     * TYPE_MOBILE covers any cellular connection, not only 3G, and only the single active network
     * is examined.
     */
    public boolean isOnline3G() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null &&
                activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE &&
                activeNetwork.isConnected());
    }

    public boolean isOnlineWifi() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null &&
                activeNetwork.getType() == ConnectivityManager.TYPE_WIFI &&
                activeNetwork.isConnected());
    }

    private void downloadNewVersion(String versionString, String specifiedVersion) {
    }

    /**
     * Asks the current screen to make sure tracking runs; without a current controller nothing
     * happens.
     */
    public void ensureLocationTrackingIsRunning() {
        if (getCurrentController() != null)
            getCurrentController().ensureLocationTrackingIsRunning();
    }

    /**
     * @param newLocation The object representing the Resource/taxi's current location
     * @param previousLocation The object representing the Resource/taxi's previous location
     */
    public void onResourceMoved(Location previousLocation, Location newLocation){

        // Distance in metres between the two fixes.
        float distanceMoved = previousLocation.distanceTo(newLocation);
        int maxMovementBeforeTriangulation = MobileSetting.getIntValue("maxMovementForGeofencing");

        // A jump larger than the configured maximum, when that maximum is positive, is ignored so
        // a sudden inaccurate fix cannot trigger off-site prompts.
        if(maxMovementBeforeTriangulation > 0 && distanceMoved > maxMovementBeforeTriangulation) {
            Log.d(TAG, "Movement is too big, assuming triangulation, skipping logic");
            return;
        }

        int geofencingCompletedThreshold = MobileSetting.getIntValue("GEOFENCING_COMPLETED_THRESHOLD");

        Log.d(TAG, "metersMoved=" + distanceMoved + ",geofencingCompletedThreshold=" + geofencingCompletedThreshold);
        // A threshold of zero or less turns off-site detection off.
        if (geofencingCompletedThreshold > 0) {
            // Only active documents are checked, unlike onResourceStopped, which checks all work
            // documents.
            List<MobileWorkDoc> activeWorkDocs = MobileWorkOrder.getActiveWorkDocs(0);

            for (MobileWorkDoc wo : activeWorkDocs) {
                // A zero latitude or a zero longitude is treated as no location, so such documents
                // are skipped.
                if (wo.getLatitude() != 0 && wo.getLongitude() != 0) {
                    Location woLocation = new Location("");
                    woLocation.setLatitude(wo.getLatitude());
                    woLocation.setLongitude(wo.getLongitude());

                    Log.d(TAG, "workOrderLocation=" + woLocation);

                    float distanceFromWOLocation = woLocation.distanceTo(newLocation);

                    Log.d(TAG, "distanceFromResource=" + distanceFromWOLocation);

                    // Completed must be one of the statuses the user may move to next; otherwise
                    // no prompt is shown.
                    List<MobileStatus> statuses = wo.getStatus().getUserNextStatuses();
                    MobileStatus completedStatus = null;

                    // system status 4 is the completed status
                    for (MobileStatus status : statuses) {
                        if (status.getSystemStatusId() == 4L) {
                            completedStatus = status;
                            break;
                        }
                    }

                    Log.d(TAG, "wo=" + wo.getCode() + ",completedStatus=" + completedStatus);
                    if (completedStatus != null) {


                        // Beyond the threshold the user is asked to complete; for example, with a
                        // threshold of 200 and a distance of 350 metres, a prompt is posted.
                        // Repeated fixes reuse the document's notification id, and only-alert-once
                        // keeps the update silent while it is still shown.
                        if (distanceFromWOLocation > geofencingCompletedThreshold) {
                            displayOffsiteNotification(wo, System.currentTimeMillis());
                        }

                    }
                }
            }

        }



    }

    /**
     * This function is called when the service determines that the resource/taxi has been stopped for a certain duration
     * @param currentLocation The resource's last known location before it was stopped
     * @param stoppedForDuration duration in seconds the resource is stopped
     */
    public void onResourceStopped(Location currentLocation, long stoppedForDuration){
        // Zero or less disables the on-site check below but not the depot check.
        int geofencingOnsiteThreshold = MobileSetting.getIntValue("GEOFENCING_ONSITE_THRESHOLD");
        Log.d(TAG, "stoppedForSeconds=" + stoppedForDuration + ",onsiteGeofencingThreshold=" + geofencingOnsiteThreshold);

        // All work documents are examined, and a document is set On Site only when On Site is one
        // of its next statuses.
        List<MobileWorkDoc> workDocs = MobileWorkOrder.getWorkDocs(0);
        //Loop through Work Orders to determine whether we've stopped within the onsite threshold from one of the work order locations
        for (MobileWorkDoc wo : workDocs) {

            Log.d(TAG, "wo=" + wo.getCode());

            if (wo.getLatitude() != 0 && wo.getLongitude() != 0) {
                Location woLocation = new Location("");
                woLocation.setLatitude(wo.getLatitude());
                woLocation.setLongitude(wo.getLongitude());

                Log.d(TAG, "workOrderLocation=" + woLocation);

                float distanceFromResource = woLocation.distanceTo(currentLocation);

                Log.d(TAG, "distanceFromResource=" + distanceFromResource);

                List<MobileStatus> statuses = wo.getStatus().getUserNextStatuses();
                MobileStatus onsiteStatus = null;

                // system status 9 is the on site status
                for (MobileStatus status : statuses) {
                    if (status.getSystemStatusId() == 9L) {
                        onsiteStatus = status;
                        break;
                    }
                }

                Log.d(TAG, "onsiteStatus=" + onsiteStatus);

                // The distance must be strictly below the threshold; with a threshold of 100, a
                // stop 80 metres away updates the document.
                if (onsiteStatus != null && geofencingOnsiteThreshold > 0) {
                    if (distanceFromResource < geofencingOnsiteThreshold) {
                        Log.d(TAG, "stopped within threshold of work order location, updating to On Site");
                        // Changes the status in memory and then persists it with update.
                        wo.setStatus(onsiteStatus);
                        wo.update();
                        //refresh the current screen
                        if (getCurrentController() != null) {
                            Log.d(TAG, "refreshing current screen");
                            // The refresh is posted to the UI thread because views may only be
                            // touched there, and this method may run elsewhere.
                            getCurrentController().runOnUiThread(() -> getCurrentController().refresh(Refreshable.DATA));

                        }

                        // Stops after the first match, so one stop moves at most one document to
                        // On Site.
                        break;
                    }
                }
            }
        }

        //Handle Return Vehicle based on stopped duration:
        //(stoppedDuration > GEOFENCING_DEPOT_TIME) && (distance from depot < GEOFENCING_DEPOT_THRESHOLD)

        if(MobileUser.getCurrentUser().getVehicleId() > 0 &&
                MobileUser.getCurrentUser().getCurrentShiftTypeId() != 0){
            // The depot check applies only when the user has a vehicle and a current shift type.
            int geofencingDepotThreshold = MobileSetting.getIntValue("GEOFENCING_DEPOT_THRESHOLD");
            int geofencingDepotTime = MobileSetting.getIntValue("GEOFENCING_DEPOT_TIME");

            Log.d(TAG, "stoppedForSeconds=" + stoppedForDuration + ",geofencingDepotThreshold=" + geofencingDepotThreshold + ",geofencingDepotTime=" + geofencingDepotTime);

            // GEOFENCING_DEPOT_TIME is in minutes while the stopped duration is in seconds; for
            // example, a setting of 10 needs more than 600 seconds.
            if (geofencingDepotThreshold > 0 && geofencingDepotTime > 0 && stoppedForDuration > (geofencingDepotTime * 60)) {
                //We've passed the threshold for stopping, check whether we've stopped within the depot threshold
                Log.d(TAG, "Stopped over threshold time, check distance to depot");

                // A zero depot coordinate means no depot is known, so no prompt is posted.
                if(MobileUser.getCurrentUser().getDepotLatitude() != 0 && MobileUser.getCurrentUser().getDepotLongitude() != 0){

                    Location depotLocation = new Location("");
                    depotLocation.setLatitude(MobileUser.getCurrentUser().getDepotLatitude());
                    depotLocation.setLongitude(MobileUser.getCurrentUser().getDepotLongitude());

                    Log.d(TAG, "depotLocation=" + depotLocation);

                    float distanceFromDepot = depotLocation.distanceTo(currentLocation);
                    Log.d(TAG, "distanceFromDepot=" + distanceFromDepot);
                    // Strictly within the threshold posts the return-vehicle prompt, reusing that
                    // vehicle's notification id on repeats.
                    if(distanceFromDepot < geofencingDepotThreshold){
                        displayReturnVehicleNotification(MobileUser.getCurrentUser().getVehicleId());
                    }
                }
            }
        }
    }

    /**
     * Asks whether to complete a document the user has left, and opens its options screen with the
     * time the user went off site as an extra.
     */
    public void displayOffsiteNotification(MobileWorkDoc wo, long timestampWentOffsite) {


        String message = "You are no longer near " + wo.getLongTitle() + " " + wo.getCode()+", do you want to update to 'Completed'?";

        Log.d(TAG,"message=" + message);

        String channelId = "forcelinkMessagingNotification";

        // Keyed by document id plus Offsite, so each document has one lasting off-site
        // notification, separate from its ETA or ETC notifications.
        Integer notificationMessageId = notificationIdMap.get(wo.getId() + "Offsite");
        if (notificationMessageId == null) {
            //get highest notification id
            notificationMessageId  = null;
            for (Integer i : notificationIdMap.values()) {
                if (notificationMessageId== null || i > notificationMessageId)
                    notificationMessageId= i;
            }
            if (notificationMessageId== null)
                notificationMessageId= 8200467;
            notificationMessageId+= 1;
            notificationIdMap.put(wo.getId() + "Offsite", notificationMessageId);
        }


        Intent intent = new Intent(this, WorkDocOptionsController.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("docTypeId", 0);
        intent.putExtra("workDocId", wo.getId());
        intent.putExtra("offsiteTimestamp", timestampWentOffsite);

        // Auto-cancel is off below, so the notification stays after it is tapped until it is
        // dismissed or replaced. The notification's own request code and FLAG_UPDATE_CURRENT keep
        // this document and timestamp from being swapped for those of an earlier PendingIntent.
        PendingIntent pIntent = PendingIntent.getActivity(this, notificationMessageId, intent, IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // build notification
        Notification n = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle("Forcelink Notification")
                .setContentText(message)
                .setContentIntent(pIntent)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .build();

        n.defaults |= Notification.DEFAULT_SOUND;
        n.defaults |= Notification.DEFAULT_VIBRATE;

        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(this);

        // notificationId is a unique int for each notification that you must define
        Log.d(TAG,"notificationMessageId=" + notificationMessageId);

        notificationManager.notify(notificationMessageId, n);
    }

    /**
     * Prompts to return the vehicle and opens the availability screen when tapped; auto-cancel is
     * off, so it stays after a tap.
     */
    public void displayReturnVehicleNotification(long vehicleId) {
        String msg = "You have stopped near your depot location, do you want to return your vehicle?";
        Log.d(TAG, "message=" + msg);

        String channelId = "forcelinkMessagingNotification";

        // Keyed by vehicle id plus ReturnVehicle, so repeated stops near the depot update one
        // notification rather than adding more.
        Integer notificationMessageId = notificationIdMap.get(vehicleId + "ReturnVehicle");

        if (notificationMessageId == null) {
            //get highest notification id
            notificationMessageId  = null;
            for (Integer i : notificationIdMap.values()) {
                if (notificationMessageId== null || i > notificationMessageId)
                    notificationMessageId= i;
            }
            if (notificationMessageId== null)
                notificationMessageId= 8200467;
            notificationMessageId+= 1;
            notificationIdMap.put(vehicleId + "ReturnVehicle", notificationMessageId);
        }


        Intent intent = new Intent(this, AvailabilityController.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Request code 0 with no update flag; the intent carries no extras.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, IMMUTABLE);

        // build notification
        Notification n = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle("Forcelink Notification")
                .setContentText(msg)
                .setContentIntent(pIntent)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .build();

        n.defaults |= Notification.DEFAULT_SOUND;
        n.defaults |= Notification.DEFAULT_VIBRATE;

        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(this);

        // notificationId is a unique int for each notification that you must define
        Log.d(TAG, "notificationMessageId=" + notificationMessageId);

        notificationManager.notify(notificationMessageId, n);
    }
}
