/*
 * Runs an Android foreground service whose background loop pushes local changes to the server,
 * pulls updated records, uploads pending photo files and raises local notifications.
 * onStartCommand starts one worker thread that calls run. While keepThreadAlive is set, run polls
 * every two seconds and fires each time-gated task once the clock passes its static next-due
 * timestamp. When online, each pass calls doDataSynch, which puts uploads before downloads; once a
 * download ends with no further page pending, it runs doPostSynchTasks for the checksum check,
 * first-run setup and notifications. Most state is static, so other classes steer the loop through
 * static setters such as setMoreData, setMoreUploads, setLoadMore, forceRefreshNow and
 * setServerChecksum, and read progress through status and the counters held on ApplicationManager.
 */
package net.telvelin.forcelink.mobile.persistence;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.LocationService;
import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.controller.MainMenuController;
import net.telvelin.forcelink.mobile.model.MobileImage;
import net.telvelin.forcelink.mobile.model.MobileMessage;
import net.telvelin.forcelink.mobile.model.MobileModel;
import net.telvelin.forcelink.mobile.model.MobileSetting;
import net.telvelin.forcelink.mobile.model.MobileUser;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.service.MobileService;
import net.telvelin.forcelink.mobile.service.impl.CommunicationsException;
import net.telvelin.forcelink.mobile.service.impl.MobileServiceImpl;
import net.telvelin.forcelink.mobile.service.impl.ServerDataException;
import net.telvelin.forcelink.mobile.service.impl.UserAuthenticationException;
import net.telvelin.forcelink.mobile.tasks.LogSupportRequestTask;
import net.telvelin.forcelink.mobile.tasks.LogoutTask;
import net.telvelin.forcelink.mobile.util.Labels;
import net.telvelin.forcelink.mobile.util.URLEncoder;
import net.telvelin.forcelink.service.rest.model.ServerTime;

/**
 * onCreate registers the instance with ApplicationManager so other code can reach it. The
 * schedule, flags and counters are static and outlive any one instance of the service.
 */
public class DataSynchronisationManager extends Service {

    /**
     * The STATUS_ values index statusText, so status 2 shows the server/data error text; the
     * constants and that array must stay in the same order.
     */
    public static final int STATUS_OFFLINE = 0;
    public static final int STATUS_ONLINE = 1;
    public static final int STATUS_SERVERERROR = 2;
    public static final int STATUS_SYNCHRONISING = 3;
    private static final String TAG = "DataSynchronisationMana";
    /**
     * Both intervals are in seconds and are multiplied by 1000 when a deadline is set, so 120
     * gives a refresh about every two minutes and 1801 gives just over thirty minutes.
     */
    private static final int DEFAULT_REFRESH_INTERVAL = 120;
    private static final int ERROR_REFRESH_INTERVAL = 1801;
    private static final int OFFLINE_ALERT_INTERVAL_MINS = 2;
    /**
     * Each next* field is an absolute epoch-millisecond deadline. A task fires once the clock
     * passes its deadline, and the deadline is then pushed forward. The class-load offsets stagger
     * the first runs: the pulse at once, refresh after 2 s, the stopped-moving check after 10 s,
     * the notification poll after 40 s, and the photo and offline checks after 60 s.
     */
    private static long nextLoggedInCheck = System.currentTimeMillis();
    private static long nextRefresh = System.currentTimeMillis() + 2000;
    private static long nextPhotoFileUpload = System.currentTimeMillis() + 60000;
    private static long nextNotificationAlertPoll = System.currentTimeMillis() + 40000;
    private static long nextOfflineAlertPoll = System.currentTimeMillis() + 60000;
    private static int refreshInterval = DEFAULT_REFRESH_INTERVAL;
    // The interval the server's refreshInterval setting asks for; refreshInterval returns to it after an error.
    private static int settingRefreshInterval = DEFAULT_REFRESH_INTERVAL;
    private static long nextCheckStoppedMoving = System.currentTimeMillis() + 10000;
    /**
     * Holds one of the SYNC_MODE_ constants. synchPhotoNow resolves UNSET from the
     * photoTransmitMode setting and caches the result here.
     */
    private static int photoSyncMode = 0;
    public static final int SYNC_MODE_UNSET = 0;
    public static final int SYNC_MODE_ONLINE = 1;
    public static final int SYNC_MODE_OFFLINE = 2;
    /**
     * Set from the pauseRefreshMode setting in applyMobileSettings, but only when that setting
     * exists.
     */
    public static boolean pauseRefreshMode = false;
    public static boolean pausePhotoSync = false;
    public static final int LOGGED_IN_CHECK_INTERVAL_MINS = 5;
    /**
     * Stays true until the first download that finishes with no page pending reaches
     * doPostSynchTasks. That call applies the settings, checks the phone clock and clears the
     * flag. While the flag is true, run skips the pulse recording.
     */
    private static boolean firstRun = true;
    /**
     * Starts true. doDataSynch clears it on a pass with no pending page, and so do the first-run
     * post-sync tasks. showAvailabilityPopUpWhenReady waits on it.
     */
    private static boolean navigationBlocked = true;
    /**
     * moreData, moreUploads and loadMore are one-shot requests to doDataSynch. Each is cleared
     * before its service call, so if that call sets the flag again, another round runs on the next
     * pass.
     */
    private static boolean moreData = false;
    private static boolean moreUploads = false;
    private static boolean loadMore = false;
    /**
     * run's outer loop lasts while killApp is false, and its inner work loop while keepThreadAlive
     * is true. killApp starts true, so run returns at once unless setKillApp(false) was called
     * first.
     */
    private static boolean keepThreadAlive = true;
    private static boolean killApp = true;

    /**
     * Instance flag that stops onStartCommand from starting another worker thread while one is
     * inside run.
     */
    private boolean threadRunning = false;


    private ApplicationManager applicationManager;
    private PersistenceManager persistenceManager;
    private MobileService mobileService;

    /**
     * The models currently loaded in the application
     */
    public MobileModel[] models = new MobileModel[0];

    /**
     * Set by any doDataSynch pass that fails and by an exception that escapes run. Cleared by a
     * pass that gets through without throwing.
     */
    public static boolean syncError = false;
    public static boolean keepShowingAvailabilityPopUp = true;
    public static boolean keepShowingTrackingPopUp = true;


    /**
     * Counts pending inserts. incrementInsertCount also raises the update count, and doDataSynch
     * holds back photo uploads while this is non-zero.
     */
    public static int insertCount;
    /**
     * run sets OFFLINE on each offline pass and setSynchronising sets SYNCHRONISING.
     * isSynchronising treats an offline status as not synchronising.
     */
    private static int status = STATUS_OFFLINE;
    private static boolean synchronising = false;
    private static int syncPercent = 0;
    public static String[] statusText = new String[]{"Working offline", "Working online", "Server/Data error, please contact support", "Synchronising"};


    /**
     * Registers this instance with ApplicationManager before reading its collaborators, then goes
     * to the foreground straight away.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "starting onCreate()");
        super.onCreate();
        applicationManager = ApplicationManager.getInstance();
        applicationManager.setDataSynchronisationManager(this);
        persistenceManager = applicationManager.getPersistenceManager();
        models = applicationManager.getModels();
        mobileService = applicationManager.getMobileService();
        startForegroundService();
    }

    /**
     * Clearing keepThreadAlive and setting killApp lets the worker leave both loops of run once
     * its current two-second sleep ends.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "entering onDestroy()");
        super.onDestroy();
        threadRunning = false;
        setKeepThreadAlive(false);
        setKillApp(true);
    }

    /**
     * Each start command posts the foreground notification again. The worker is launched only when
     * threadRunning is false. START_REDELIVER_INTENT asks the system to restart the service with
     * the last intent if the process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundService();
        if (!threadRunning) {

            new Thread() {
                public void run() {
                    threadRunning = true;
                    try {
                        Log.d(TAG, "start run");
                        // Blocks for the whole life of the loop. stopSelf runs only after run
                        // returns, which happens when killApp is true or an exception ends the
                        // loop.
                        DataSynchronisationManager.this.run(this);

                        Log.d(TAG, "quit run, stopping self");
                        DataSynchronisationManager.this.stopSelf();
                    } catch (Exception e) {
                        Log.d(TAG, "error launching run()", e);
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    // Cleared once run has exited or failed, so a later start command can launch a
                    // new worker.
                    threadRunning = false;
                }
            }.start();
        }
        return START_REDELIVER_INTENT;
    }

    /**
     * Builds the persistent notification on the named channel and promotes the service with it.
     * The PendingIntent wraps an empty Intent, so it names no target activity.
     */
    private void startForegroundService() {
        Log.d(TAG, "Start foreground service (1).");
        // Create notification default intent.
        Intent intent = new Intent();
        // FLAG_IMMUTABLE exists only from API 23, so earlier releases get no flags.
        int pendingFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, pendingFlags);

        // Create notification builder.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "forcelinkSynchronisationNotification");

        builder.setContentTitle("Forcelink Synchronisation Manager");
        builder.setContentText("Synchronising data with Forcelink Server.");
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setOnlyAlertOnce(true);
        Log.d(TAG, "Start foreground service (2).");

        // The priority is set only on API 24 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setFullScreenIntent(pendingIntent, true);
        Notification notification = builder.build();

        Log.d(TAG, "Start foreground service (3).");

        // The same id is used on every call, so each call replaces the existing notification
        // rather than adding a second one.
        startForeground(8273467, notification);

        Log.d(TAG, "Start foreground service (4).");
    }

    public int getPhotoSyncMode() {
        return photoSyncMode;
    }

    public static void setPhotoSyncMode(int photoSyncMode) {
        DataSynchronisationManager.photoSyncMode = photoSyncMode;
    }

    public boolean isFirstRun() {
        return firstRun;
    }

    /**
     * Returns the value it has just stored, after logging the change.
     */
    public static boolean setKeepThreadAlive(boolean keepThreadAlive) {
        DataSynchronisationManager.keepThreadAlive = keepThreadAlive;
        Log.d(TAG, "setting keepThreadAlive = " + keepThreadAlive);
        return DataSynchronisationManager.keepThreadAlive;
    }

    /**
     * The worker reads this flag at the top of each outer-loop iteration, so a change takes effect
     * after the current inner loop ends.
     */
    public static boolean setKillApp(boolean _killApp){
        killApp = _killApp;
        return killApp;
    }


    /**
     * This is the thread that fires to retrieve updates from the server.
     */
    public void run(Thread thread) {
        // Any exception ends both loops for good, including an InterruptedException from a sleep.
        // The exception is recorded, and synchronising is reset so isSynchronising reports false.
        try {
            Log.d(TAG, killApp ? "Kill App Thread" : "Resurrect App Thread");
            // While keepThreadAlive is false, this loop idles in two-second steps, so setting it
            // true again resumes work on the same thread.
            while (!killApp) {
                Log.d(TAG, "Thread is " + (keepThreadAlive ? "Alive" : "Dead"));

                while (keepThreadAlive) {
                    // Polls once a minute for unacknowledged messages and shows a notification
                    // only when some exist.
                    if (System.currentTimeMillis() > nextNotificationAlertPoll) {
                        List<MobileMessage> messageList = MobileMessage.getAllUnacknowledgedMessages();
                        if (!messageList.isEmpty()) applicationManager.displayNotification(messageList);
                        nextNotificationAlertPoll = System.currentTimeMillis() + 60000;
                    }

                    // Every 10 s the location service is asked to check whether the device has
                    // stopped, but only if an instance exists.
                    if (System.currentTimeMillis() > nextCheckStoppedMoving) {
                        if (LocationService.getInstance() != null) LocationService.getInstance().checkStopped();
                        nextCheckStoppedMoving = System.currentTimeMillis() + 10000;
                    }

                    // The pulse is skipped until the first post-sync tasks have cleared firstRun.
                    if (!firstRun) {
                        recordMobileAppPulse();
                    }

                    // synchronising brackets the whole online pass. doDataSynch catches every
                    // exception itself, so the flag is cleared afterwards unless the
                    // location-tracking step throws.
                    if (applicationManager.isOnline()) {
                        synchronising = true;
                        doDataSynch();
                        // Location tracking is restarted only for a user marked as available.
                        if (MobileUser.getCurrentUser().isAvailable()) applicationManager.ensureLocationTrackingIsRunning();
                        synchronising = false;
                    } else {
                        setStatus(STATUS_OFFLINE);
                        // While offline, checks once a minute how long data has waited to upload.
                        // Example: if it is now 10:05, the cutoff is 10:03. A record queued at
                        // 10:02 raises the notification, one queued at 10:04 does not, and a null
                        // result (nothing queued) raises nothing.
                        if (System.currentTimeMillis() > nextOfflineAlertPoll) {
                            Date oldestUploadRecord = applicationManager.getPersistenceManager().getOldestUploadRecord();
                            Log.d(TAG, "oldestUploadRecord=" + oldestUploadRecord);
                            Calendar cal = new GregorianCalendar();
                            cal.setTime(new Date());
                            cal.add(Calendar.MINUTE, -OFFLINE_ALERT_INTERVAL_MINS);
                            Log.d(TAG, "cal.getTime()=" + cal.getTime() + ",oldestUploadRecord=" + oldestUploadRecord);

                            if (oldestUploadRecord != null && oldestUploadRecord.before(cal.getTime())) {
                                applicationManager.createUnsynchronisedDataNotification(oldestUploadRecord);
                            }
                            nextOfflineAlertPoll = System.currentTimeMillis() + 60000;
                        }
                    }
                    // Paces the work loop, so each polling check runs at most about once every two
                    // seconds.
                    TimeUnit.SECONDS.sleep(2);
                }
                // Paces the outer loop while the work loop is stopped.
                TimeUnit.SECONDS.sleep(2);
            }
        } catch (Exception e) {
            synchronising = false;
            syncError = true;
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Every five minutes stores the current epoch milliseconds as text under one of two settings,
     * chosen by connectivity. The two settings keep the last time the loop recorded each state.
     */
    private void recordMobileAppPulse() {
        // Check if it is time to record the pulse.
        if (System.currentTimeMillis() > nextLoggedInCheck) {
            // Current time in millis as the pulse value.
            String dateToSave = String.format(Locale.getDefault(), "%d", System.currentTimeMillis());

            // Determine if the app is currently online.
            if (applicationManager.isOnline()) {
                // Online, save last online date.
                MobileSetting.saveSetting("mobileAppOnlinePulse", dateToSave);
            } else {
                // Offline, save last offline date.
                MobileSetting.saveSetting("mobileAppOfflinePulse", dateToSave);
            }

            // Set next check time.
            nextLoggedInCheck = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(LOGGED_IN_CHECK_INTERVAL_MINS);
        }
    }

    /**
     * Runs one pass in a fixed order: queued uploads, a pending next page, the scheduled full
     * refresh, photo files, then an explicit load-more. Uploads come before each download so local
     * changes reach the server before records are fetched again.
     */
    private void doDataSynch() {
        try {
            if (moreUploads) {
                moreUploads = false;
                // setSynchronising(0) marks the status as synchronising before each service call.
                setSynchronising(0);
                mobileService.uploadAllModels();
            }

            // Fetching another page pushes the full refresh back by one interval. Post-sync tasks
            // run only when getMore leaves no further page flagged.
            if (moreData) {
                moreData = false;
                setSynchronising(0);
                mobileService.getMore();
                if (!moreData) {
                    applicationManager.moreCount = 0;
                    doPostSynchTasks();
                }
                nextRefresh = System.currentTimeMillis() + (refreshInterval * 1000);
            } else if (navigationBlocked) navigationBlocked = false;

            // Example: with refreshInterval 120, a refresh that finishes at time t ms sets
            // nextRefresh to t + 120000.
            if (System.currentTimeMillis() > nextRefresh) {
                // Local updates are pushed before the full download, so the fetched records
                // already reflect them.
                if (applicationManager.updateCount > 0) {
                    // check that image files still exist before we try or upload.  If a file has been deleted we won't
                    // be able to upload it and it can block the photo sync
                    List<MobileImage> imagesToUpload = MobileImage.findImagesToUpload();
                    for (MobileImage mobileImage : imagesToUpload) {
                        try {
                            File imageFile = new File(mobileImage.getPath());
                            if (!imageFile.exists()) {
                                // The audit value is the current milliseconds followed by the text
                                // true.
                                MobileSetting.saveSetting("AuditImagesMissing", System.currentTimeMillis() + "true");
                                mobileImage.removeImageFromUpload();
                            }
                        } catch (Exception e) {
                            // Do nothing
                        }
                    }

                    mobileService.uploadAllModels();
                }

                setSynchronising(0);
                mobileService.getAllModelRecords();
                // As for a page, post-sync tasks run only when the full download flags no further
                // page.
                if (!moreData) {
                    applicationManager.moreCount = 0;
                    doPostSynchTasks();
                }
                nextRefresh = System.currentTimeMillis() + (refreshInterval * 1000);
            }

            if (System.currentTimeMillis() > nextPhotoFileUpload && getPhotoCount() > 0) {
                // only attempt to post all photos IF there are no pending inserts.
                if (getInsertCount() == 0) {
                    try {
                        // synchPhotoNow decides by photo mode. The one-minute deadline moves on
                        // whether or not photos were sent, so an offline mode is checked again
                        // once a minute.
                        if (synchPhotoNow()) {
                            setSynchronising(0);
                            uploadPhotoFiles();
                        }
                        nextPhotoFileUpload = System.currentTimeMillis() + 60000;
                    } catch (Exception e) {
                        Log.e(TAG, "doDataSynch: ", e);
                    }
                }
            }
            // The interval is reset to the configured one on every pass that gets this far, so a
            // longer error interval applies only to the nextRefresh already computed with it.
            refreshInterval = settingRefreshInterval;
            // Clears moreData, so a pending page request gives way to loadMore. Pending updates
            // are uploaded before the extra data is loaded.
            if (loadMore) {
                moreData = false;
                loadMore = false;
                setSynchronising(0);
                if (applicationManager.updateCount > 0) {
                    mobileService.uploadAllModels();// if we are pulling in more data before pushing out data, could cause problems
                }
                mobileService.loadMore();
                nextRefresh = System.currentTimeMillis() + (refreshInterval * 1000);
            }
            // Reached only when every step above finished without throwing.
            syncError = false;
        } catch (CommunicationsException e) {
            // A connection failure only sets the flag. The deadlines are unchanged, so a refresh
            // that was due is tried again on a later pass.
            syncError = true;
        } catch (UserAuthenticationException e) {
            // After an authentication failure, one fresh login is tried. If the login is rejected
            // too, the work loop stops and the user is asked to log out or raise a support call. A
            // server data error during the login sets the error interval.
            syncError = true;
            // re-authenticate
            try {
                Log.d(TAG, "re-authenticating session");
                mobileService.login(MobileUser.getCurrentUser());
            } catch (CommunicationsException ex) {
                // ignored

            } catch (UserAuthenticationException ex) {
                // Only the inner loop stops. The thread keeps idling in the outer loop, so setting
                // keepThreadAlive true again resumes synchronisation.
                keepThreadAlive = false;
                Log.d(TAG, "setting keepThreadAlive = false");// stop the thread from running
                // Shown only over a live controller, and posted to its UI thread because this code
                // runs on the worker.
                if (applicationManager.getCurrentController() != null && !applicationManager.getCurrentController().isFinishing()) {
                    applicationManager.getCurrentController().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            applicationManager.getCurrentController().showAlert(
                                    "Your current login credentials are invalid. Please login again or contact your admin.", "Authentication Error", "OK", (dialog, which) -> {
                                        dialog.dismiss();
                                        new LogoutTask(applicationManager.getCurrentController(), false).execute();
                                    },
                                    "Log Support Call", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            String customerNumber = "";
                                            String phonePost = "";
                                            try {
                                                // Builds a GET request whose query values are each
                                                // URL-encoded as UTF-8 and identify the user by
                                                // username and subscriber.
                                                phonePost = "https://helpdesk.example/rest/custommanager_support/getCustomerReferenceNumber?text="
                                                        + URLEncoder.encode("Unregistered User with username: " + MobileUser.getCurrentUser().getUsername(), "UTF-8") +
                                                        "&email=" + URLEncoder.encode("support@helpdesk.example", "UTF-8") +
                                                        "&subscriberString=" + URLEncoder.encode(MobileUser.getCurrentUser().getSubscriber(), "UTF-8") +
                                                        "&contactNumber=" + URLEncoder.encode("0", "UTF-8") +
                                                        "&username=" + URLEncoder.encode(MobileUser.getCurrentUser().getUsername(), "UTF-8") +
                                                        "&subscr=support";
                                            } catch (UnsupportedEncodingException e) {
                                                // If encoding fails, phonePost stays empty and the
                                                // support task is still started with it.
                                                applicationManager.reportCrashToCrashlytics(e, "Error generating support call url [" + customerNumber + "]", this.getClass());
                                            }
                                            // Once the support request's result dialog is
                                            // dismissed, the user is logged out with no controller
                                            // passed.
                                            new LogSupportRequestTask("", "Support Ticket Reference", (dialog1, which1) -> {
                                                dialog1.dismiss();
                                                new LogoutTask(null, false).execute();
                                            }, phonePost).execute();
                                        }
                                    });
                        }

                    });
                }

            } catch (ServerDataException ex) {
                refreshInterval = ERROR_REFRESH_INTERVAL;
            }

        } catch (ServerDataException e) {
            // A server data error or an unexpected failure delays the next refresh by the error
            // interval. A failure at time t sets nextRefresh to t + 1801000 ms.
            syncError = true;
            refreshInterval = ERROR_REFRESH_INTERVAL;
            nextRefresh = System.currentTimeMillis() + (refreshInterval * 1000);
        } catch (Exception e) {
            syncError = true;
            refreshInterval = ERROR_REFRESH_INTERVAL;
            nextRefresh = System.currentTimeMillis() + (refreshInterval * 1000);
        }

    }

    /**
     * A non-zero serverHashCode, set through setServerChecksum, is compared with the local cache
     * hash. On a mismatch, a dialog the user cannot cancel deletes the persistence files and
     * forces a refresh. All other post-sync tasks are skipped for this pass.
     */
    private void doPostSynchTasks() {
        Log.d(TAG, "starting post synch tasks");
        Log.d(TAG, "serverHashCode=" + serverHashCode);
        if (serverHashCode != 0) {
            int localHashCode = SQLLiteHelper.getInstance().getMobileCacheHashCode();
            Log.d(TAG, "serverHashCode=" + serverHashCode + ",localHashCode=" + localHashCode);
            if (localHashCode != serverHashCode) {
                if (applicationManager.getCurrentController() != null && !applicationManager.getCurrentController().isFinishing()) {
                    applicationManager.getCurrentController().runOnUiThread(() -> {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(applicationManager.getCurrentController());
                        alertDialogBuilder.setMessage("Server and local checksums don't match - forcing cache clear");
                        alertDialogBuilder.setCancelable(false);
                        alertDialogBuilder.setPositiveButton(Labels.get("OK"), (dialog, which) -> {
                            dialog.dismiss();
                            applicationManager.getPersistenceManager().deleteAllPersistenceFiles(false);
                            forceRefreshNow();
                        });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        try {
                            WindowManager.LayoutParams wmlp = alertDialog.getWindow().getAttributes();
                            wmlp.windowAnimations = R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
                        } catch (NullPointerException e1) {
                            Log.e(TAG, "showAlert: ", e1);
                        }
                        alertDialog.show();
                    });
                }
                // Cleared whether or not the dialog could be shown, so each checksum supplied is
                // compared only once.
                serverHashCode = 0;
                return;
            }
        }
        // First-run setup applies the server settings before the phone clock is checked. If
        // fetching the server time fails, the clock check is skipped and the error is only
        // printed.
        if (firstRun) {
            firstRun = false;
            navigationBlocked = false;
            applyMobileSettings();
            try {
                ServerTime serverTime = applicationManager.getMobileService().getServerTimeString();
                checkPhoneTimeOK(serverTime.getServerTime(), serverTime.getServerTimeString());
            } catch (UserAuthenticationException e) {
                e.printStackTrace();
            } catch (CommunicationsException e) {
                e.printStackTrace();
            } catch (ServerDataException e) {
                e.printStackTrace();
            }
            // navigationBlocked was cleared just above, so on this path the wait inside
            // showAvailabilityPopUpWhenReady normally ends at once.
            showAvailabilityPopUpWhenReady();
        }

        // Asks the current screen to reload so it shows the newly downloaded data.
        if (applicationManager.getCurrentController() != null) applicationManager.getCurrentController().flagForRefresh();

        List<MobileMessage> messageList = MobileMessage.getAllUnacknowledgedMessages();
        if (!messageList.isEmpty()) applicationManager.displayNotification(messageList);
        // Runs after every completed download: the calendar is synced, old outgoing records are
        // removed, and missed ETAs or ETCs are notified.
        applicationManager.getCalendarManager().syncWorkToCalendar();
        applicationManager.getPersistenceManager().removeOldOutTableRecords();
        checkETAETCMissed();
        Log.d(TAG, "finished post synch tasks");
    }

    /**
     * For each active work doc, a passed ETA whose status applies ETA wins. A passed ETC is
     * checked only otherwise, so one job raises at most one notification per call. This runs after
     * every completed download, so a missed job is notified again on each refresh.
     */
    private void checkETAETCMissed() {
        List<MobileWorkDoc> myJobs = MobileWorkDoc.getActiveWorkDocs(0);

        for (MobileWorkDoc myJob : myJobs) {
            if (myJob.getEtaLong() < System.currentTimeMillis() && myJob.getStatus().isEtaApplicable()){
                Log.d(TAG, "ETA missed for workOrder=" + myJob.getCode());
                applicationManager.displayETAETCMissedNotification(myJob);
            } else if (myJob.getEtcLong() < System.currentTimeMillis() && myJob.getStatus().isEtcApplicable()){
                Log.d(TAG, "ETC missed for workOrder=" + myJob.getCode());
                applicationManager.displayETAETCMissedNotification(myJob);
            }
        }

    }

    /**
     * Polls every 500 ms, for up to 5 s, until navigation is unblocked, then carries on
     * regardless; about ten sleeps pass if it stays blocked. On the main menu, if a profile image
     * is required and the id is 0, the user is prompted for one and the shift-end check is
     * skipped.
     */
    public void showAvailabilityPopUpWhenReady() {
        long dateStart = System.currentTimeMillis();
        while (isNavigationBlocked() && System.currentTimeMillis() - dateStart < 5000) {
            Log.d(TAG, "pausing while isNavigationBlocked()");
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }
        Log.d(TAG, "MobileSetting.getBooleanValue('RESOURCE_MUST_HAVE_IMAGE')=" + MobileSetting.getBooleanValue("RESOURCE_MUST_HAVE_IMAGE"));
        Log.d(TAG, "MobileUser.getCurrentUser().getProfileImageId()=" + MobileUser.getCurrentUser().getProfileImageId());

        if (applicationManager.getCurrentController() != null && !applicationManager.getCurrentController().isFinishing()) {
            if (MobileSetting.getBooleanValue("RESOURCE_MUST_HAVE_IMAGE") && MobileUser.getCurrentUser().getProfileImageId() == 0
                    && applicationManager.getCurrentController().getClass().equals(MainMenuController.class)) {
                applicationManager.getCurrentController().promptCaptureProfilePhoto();
                return;
            }
            applicationManager.checkShiftEnd();
        }
    }

    /**
     * A server time of zero means none was returned, so the check is skipped. Otherwise a
     * difference over 600000 ms either way shows a dialog whose OK exits the app. Example: a phone
     * 11 minutes behind is flagged, while a 9-minute gap passes silently.
     */
    public void checkPhoneTimeOK(long serverTimeMillis, String serverTimeStamp) {
        if (serverTimeMillis == 0) return; // server time has not returned, so just continue;

        long timeDiff = Math.abs(System.currentTimeMillis() - serverTimeMillis);

        if (timeDiff > 600 * 1000) { // 10 minute diff
            Date phoneTime = new Date();
            // Shows both the server's own timestamp text and the phone's Date, so the user can
            // compare them.
            final String msg = "Your phone's time does not match the server, or your Time Zone is incorrect (server is " + serverTimeStamp + ", phone is " + phoneTime + "), please fix before running forcelink.";
            if (applicationManager.getCurrentController() != null && !applicationManager.getCurrentController().isFinishing()) {
                applicationManager.getCurrentController().runOnUiThread(() -> {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(applicationManager.getCurrentController());
                    alertDialogBuilder.setMessage(msg);
                    alertDialogBuilder.setPositiveButton("Ok", (dialog, which) -> {
                        dialog.dismiss();
                        applicationManager.exit();
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    // If the dialog has no window yet, the animation is skipped and the dialog is
                    // still shown.
                    try {
                        WindowManager.LayoutParams wmlp = alertDialog.getWindow().getAttributes();
                        wmlp.windowAnimations = R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
                    } catch (NullPointerException e) {
                        Log.e(TAG, "showAlert: ", e);
                    }
                    alertDialog.show();
                });
            }
        }
    }

    /**
     * checks if the photos need to be synched now.  The behaviour for this is determined by a mobile setting.
     *
     * @return true if the photos should be uploaded now
     */
    private boolean synchPhotoNow() {
        try {
            // Reads the static mode once into a local, so the switch sees a single value. In the
            // setting, 0 selects online, 2 offline, and 1 (Wi-Fi only) is treated as offline. Any
            // other value, or a missing setting, leaves the mode UNSET, so the setting is read
            // again on the next call and false is returned.
            int localPhotoSyncMode = photoSyncMode;
            switch (localPhotoSyncMode) {
                case SYNC_MODE_ONLINE:
                    return true;
                case SYNC_MODE_OFFLINE:
                    return false;
                case SYNC_MODE_UNSET:
                    // check the mobile setting for the mode
                    String photoTransmitMode = MobileSetting.getSettingValue("photoTransmitMode");
                    if ("0".equals(photoTransmitMode)) {
                        photoSyncMode = SYNC_MODE_ONLINE;
                        return true;
                    } else if ("2".equals(photoTransmitMode)) {
                        photoSyncMode = SYNC_MODE_OFFLINE;
                        return false;
                    } else if ("1".equals(photoTransmitMode)) {
                        // only transmit on wifi, but we don't determine that connection type in the app
                        photoSyncMode = SYNC_MODE_OFFLINE;
                        return false;
                    }
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "synchPhotoNow: ", e);
        }
        return false;
    }

    /**
     * Moves both deadlines to now. The checks compare with strict greater-than, so the refresh
     * fires on the next pass and the photo upload follows if photos are waiting.
     */
    public static void forceRefreshNow() {
        nextRefresh = System.currentTimeMillis();
        nextPhotoFileUpload = System.currentTimeMillis();
    }

    /**
     * Uploads photo images to the server.
     */
    private synchronized void uploadPhotoFiles() {
        // synchronized on the instance, so calls to this method run one at a time. The directory
        // listing below is only logged.
        Log.d(TAG, "starting uploadPhotoFiles()");
        File photoDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        Log.d(TAG, "photoDir=" + photoDir);
        for (File file : photoDir.listFiles()) {
            Log.d(TAG, "photoFile=" + file + ",size=" + file.length());
        }

        try {
            List<MobileImage> imagesToUpload = MobileImage.findImagesToUpload();
            for (MobileImage mobileImage : imagesToUpload) {
                Log.d(TAG, "fileName=" + mobileImage.getPath());

                // Each image marks the status as synchronising again, which keeps the indicator up
                // during long photo batches.
                setSynchronising(0);
                try {
                    File imageFile = new File(mobileImage.getPath());
                    Log.d(TAG, "imageFile=" + imageFile);

                    setSynchronising(0);
                    if (imageFile.exists()) {
                        Log.d(TAG, "(2)Sending image from file " + mobileImage.getPath());
                        // On success, the image record and the file are both deleted and the photo
                        // count is recomputed. On a false result, both are kept for the next photo
                        // pass.
                        if (mobileService.uploadImageHTTP(mobileImage, imageFile, 0, System.currentTimeMillis())) {
                            Log.d(TAG, "Image uploaded " + mobileImage.getPath());
                            mobileImage.delete();
                            imageFile.delete();
                            persistenceManager.initializePhotoCount();
                        }
                    } else {
                        // A record whose file has gone is deleted and removed from the upload
                        // list, so it cannot hold up the remaining photos.
                        Log.d(TAG, "Image file " + mobileImage.getPath() + " does not exist, skipping");
                        MobileSetting.saveSetting("AuditImagesMissing", System.currentTimeMillis() + "true");
                        mobileImage.delete();
                        mobileImage.removeImageFromUpload();
                    }
                } catch (MobileServiceImpl.ImageServletException e) {
                    applicationManager.reportCrashToCrashlytics(e, "Servlet Exception while uploading image file " + mobileImage.getPath(), this.getClass());
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            applicationManager.reportCrashToCrashlytics(e, "SynchPhotoNow UploadPhotoFiles", this.getClass());
        }
    }

    /**
     * Applies the mobile settings received from the server, caches the configured sound and image files
     * locally and records the device details.
     */
    private void applyMobileSettings() {
        Log.d(TAG, "starting applyMobileSettings");

        // Tracking values are applied only while LocationService is running. A value that fails to
        // parse stops at that assignment, so the first one may already be applied.
        if (LocationService.isRunning(applicationManager)) {
            try {
                LocationService.LOCATION_TRACKING_INTERVAL = Integer.parseInt(MobileSetting.getSettingValue("locationTrackingInterval"));
                LocationService.TRACKING_DISTANCE_THRESHOLD = Integer.parseInt(MobileSetting.getSettingValue("trackingDistanceThreshold"));
            } catch (Exception e) {
                Log.e(TAG, "applyMobileSettings: ", e);
            }
        }


        try {
            Log.d(TAG, "refreshInterval=" + MobileSetting.getSettingValue("refreshInterval"));
            Log.d(TAG, "updateInterval=" + MobileSetting.getSettingValue("updateInterval"));

            Log.d(TAG, "1");
            if (MobileSetting.getSettingValue("pauseRefreshMode") != null)
                pauseRefreshMode = "true".equals(MobileSetting.getSettingValue("pauseRefreshMode"));
            Log.d(TAG, "2");
            if (MobileSetting.getSettingValue("refreshInterval") != null)
                refreshInterval = settingRefreshInterval = Integer.parseInt(MobileSetting.getSettingValue("refreshInterval"));
            Log.d(TAG, "3");

        } catch (Exception e) {
            Log.e(TAG, "applyMobileSettings: ", e);
        }

        Log.d(TAG, "applyMobileSettings 3");

        // The photo count is recomputed so the photo check in doDataSynch sees the current number.
        persistenceManager.initializePhotoCount();

        // Each configured sound and image file name is handed to cacheWebFileLocallyInThread. The
        // base path is built on the host from getArbitratorTargetHost, with a local folder name.
        // Unset names are skipped.
        for (int pos = 0; pos < MobileSetting.soundFileSettingNames.length; pos++) {
            String soundFileSettingName = MobileSetting.soundFileSettingNames[pos];
            String soundFile = MobileSetting.getSettingValue(soundFileSettingName);
            if (soundFile != null) {
                persistenceManager.cacheWebFileLocallyInThread(soundFile, "https://" + applicationManager.getArbitratorTargetHost() + "/forcelink/sounds/", "sounds");
            }
        }
        for (int pos = 0; pos < MobileSetting.imageFileSettingNames.length; pos++) {
            String settingName = MobileSetting.imageFileSettingNames[pos];
            String imageFileName = MobileSetting.getSettingValue(settingName);
            Log.d(TAG, "settingName=" + settingName + ",imageFile=" + imageFileName);
            if (imageFileName != null) {
                persistenceManager.cacheWebFileLocallyInThread(imageFileName, "https://" + applicationManager.getArbitratorTargetHost() + "/forcelink/images/custom/", "images");
            }
        }

        logDeviceDetails();
    }

    /**
     * Stores the version code, a fixed version label, and OS and device strings as settings. The
     * OS string joins the release name with the API level.
     */
    public void logDeviceDetails() {
        MobileSetting.saveSetting("FORCELINK_VERSION_CODE", "" + ApplicationManager.getInstance().getVersionCode());
        MobileSetting.saveSetting("ForcelinkVersion", String.format("Forcelink %s (Build %s)", "5.0.4", 414));
        MobileSetting.saveSetting("OSVersion", String.format("Android %s (API %s)", Build.VERSION.RELEASE, Build.VERSION.SDK_INT));
        MobileSetting.saveSetting("DeviceModel", String.format("%s %s", Build.BRAND, Build.MODEL));
    }


    /**
     * Picked up on the next doDataSynch pass, which fetches another page and delays the full
     * refresh.
     */
    public static void setMoreData(boolean moreData) {
        DataSynchronisationManager.moreData = moreData;
    }

    public boolean isMoreData() {
        return moreData;
    }

    /**
     * The count lives on ApplicationManager; doDataSynch resets it to zero when a download ends
     * with no page pending.
     */
    public static void setMoreCount(int moreCount) {
        ApplicationManager.getInstance().moreCount = moreCount;
    }

    public int getStatus() {
        return status;
    }

    private static int serverHashCode = 0; // if not zero, then the app has just started up, so synch and before continuing, check the serverHashCode matches the local one

    /**
     * The assignment happens only when the value changes, so repeated calls with the same status
     * have no effect.
     */
    public static void setStatus(int status) {
        if (DataSynchronisationManager.status != status) {
            DataSynchronisationManager.status = status;
        }
    }


    /**
     * Records the percentage and forces the status to SYNCHRONISING, overriding any online or
     * error status until setStatus is called again.
     */
    public static void setSynchronising(int percentComplete) {
        syncPercent = percentComplete;
        synchronising = true;
        status = STATUS_SYNCHRONISING;
    }

    /**
     * Only sets the flag and leaves status alone, so isSynchronising still reports false while the
     * status is offline.
     */
    public static void setSynchronising() {
        synchronising = true;
    }


    /**
     * True only when a pass is marked as running and the status is not offline.
     */
    public static boolean isSynchronising() {
        return synchronising && status != STATUS_OFFLINE;
    }

    public static void incrementUpdateCount() {
        ApplicationManager.getInstance().updateCount++;
    }

    /**
     * Resets both the update and insert counters, which lets the photo upload in doDataSynch
     * proceed again.
     */
    public static void clearUpdateCount() {
        ApplicationManager.getInstance().updateCount = 0;
        insertCount = 0;
    }

    public static int getUpdateCount() {
        return ApplicationManager.getInstance().updateCount;
    }

    public static int getPhotoCount() {
        return ApplicationManager.getInstance().photoCount;
    }

    public static int getInsertCount() {
        return insertCount;
    }

    /**
     * Each insert counts as an update too, so uploadAllModels runs on the next refresh.
     */
    public static void incrementInsertCount() {
        insertCount++;
        incrementUpdateCount();
    }

    public static void setMoreUploads(boolean moreUploads) {
        DataSynchronisationManager.moreUploads = moreUploads;
    }

    public static boolean isNavigationBlocked() {
        return navigationBlocked;
    }

    public static void setNavigationBlocked(boolean navigationBlocked) {
        DataSynchronisationManager.navigationBlocked = navigationBlocked;
    }

    public static void setLoadMore(boolean loadMore) {
        DataSynchronisationManager.loadMore = loadMore;
    }

    /**
     * A non-zero value triggers the one-time checksum comparison in the next doPostSynchTasks.
     */
    public static void setServerChecksum(int serverHashCode) {
        DataSynchronisationManager.serverHashCode = serverHashCode;
    }

    public static void setFirstRun(boolean firstRun) {
        DataSynchronisationManager.firstRun = firstRun;
    }

    /**
     * Matches the canonical class name against each running service that the ActivityManager
     * reports.
     */
    public static boolean isRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DataSynchronisationManager.class.getCanonicalName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Decrements the count held on ApplicationManager, the same counter that incrementUpdateCount
     * raises.
     */
    public static void decrementUpdateCount() {
        ApplicationManager.getInstance().updateCount--;
    }

}
