/*
 * Extends the shared data provider with the blood-pressure study's data flow. Scheduled activities
 * are fetched from the server in chunks and cached in BpPrefs as "once" activities (no expiry) and
 * per-day lists. They are then fed to a set of managers: profile, baseline, feedback, enhance
 * profile, check-in and reminders. Callers reach those managers through the
 * waitForManagerInitialization overloads, which queue a listener and then notify at once, load
 * from the cache, or start a fetch; every notify step copies and clears its queue. When a task
 * finishes, completeActivity writes the answers into the activity's client-data JSON, updates the
 * local cache, syncs pending activities with the server, uploads the result and notifies change
 * listeners. It also works out which consent the installed app version requires and copies session
 * attributes into preferences at login.
 */
package org.callatra.bridge.researchstack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.v4.content.pm.PackageInfoCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.researchstack.backbone.AppPrefs;
import org.researchstack.backbone.DataProvider;
import org.researchstack.backbone.DataResponse;
import org.researchstack.backbone.ResourceManager;
import org.researchstack.backbone.factory.IntentFactory;
import org.researchstack.backbone.result.Result;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.storage.NotificationHelper;
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.researchstack.backbone.utils.LogExt;
import org.researchstack.backbone.utils.StepResultHelper;
import org.callatra.bridge.android.manager.BridgeManagerProvider;
import org.callatra.bridge.android.manager.upload.SchemaKey;
import org.callatra.bridge.researchstack.wrapper.StorageAccessWrapper;
import org.callatra.bridge.rest.exceptions.EntityNotFoundException;
import org.callatra.bridge.rest.model.ConsentSignature;
import org.callatra.bridge.rest.model.ScheduledActivity;
import org.callatra.bridge.rest.model.UserSessionInfo;
import org.callatra.research.bp.BpAuthManagementActivity;
import org.callatra.research.bp.BpBaselineTaskActivity;
import org.callatra.research.bp.BpOverviewActivity;
import org.callatra.research.bp.bluetooth.BleManager;
import org.callatra.research.bp.reminder.BpReminderManager;
import org.callatra.research.bp.step.BpCameraBloodPressureStepLayout;
import org.callatra.research.bp.wearable.BpWatchService;
import org.callatra.research.cognition.CognitiveTaskStepLayout;
import org.callatra.research.cognition.InterventionTaskStepLayout;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Extends and customizes the default BridgeDataProvider with the BP-specific managers, tasks and caching.
 */
public class BpDataProvider extends BridgeDataProvider {
    // The request code to use to launch the baseline task
    public static final int BASELINE_REQUEST_CODE = 1500;

    /**
     * Task-details key; when completeActivity finds a Boolean true under it, the result upload is
     * skipped, while the local cache and server activity updates still run.
     */
    public static final String TASK_RESULT_DETAIL_IGNORE_UPLOAD_KEY = "BpIgnoreUplaod";

    /**
     * Client-data key holding the task's schema revision, written into each answers map so every
     * stored entry records the revision it was produced against.
     */
    public static final String SCHEMA_REVISION_KEY = "TaskSchemaRevision";

    /**
     * Failure passed to check-in listeners when a daily fetch succeeds but no returned day counts
     * as today and the device clock is not before the account creation date.
     */
    public static final String ERROR_FINDING_TODAYS_ACTIVITIES = "Could not find today's activities";

    /**
     * Error text for a missing createdOn date; getDailyActivities fails with it before making any
     * request, and today's check-in lookup reports it too.
     */
    public static final String NULL_CREATED_ON_ERROR = "We could not find the date your account was created.  Please try to login to the app again.";

    /**
     * App version code from which the intervention consent becomes the required one; it is also
     * the key under which the intervention consent time is stored in BpPrefs.
     */
    public static final int INTERVENTION_CONSENT_VERSION_CODE = 111;

    /**
     * Prefix for consent-time keys; setupUserState reads the session attribute named by this
     * prefix followed by "Intervention".
     */
    public static final String REQUIRED_CONSENT_SIGNED_TIME_PREFIX = "signedConsentTime";

    /**
     * Evaluates to "signedConsentTime111", the prefix joined with the intervention version code.
     */
    public static final String INTERVENTION_CONSENT_SIGNED_TIME_RESULT_ID = REQUIRED_CONSENT_SIGNED_TIME_PREFIX + "111";

    /**
     * Maps a minimum app version code to the consent subpopulation guid required from that version
     * on. Being a TreeMap, its keys iterate in ascending order, which
     * getMostRecentRequiredConsentVersionCode depends on when it keeps the last key not above the
     * app version.
     */
    public static final TreeMap<Integer, String> REQUIRED_CONSENT_MAP = new TreeMap<Integer,
            String>() {{
        // Key 0 is reached by any non-negative version code, so a guid is always found, including
        // when the version lookup failed and left the code at 0.
        put(0, "samsung-blood-pressure"); // Initial Samsung version
        put(INTERVENTION_CONSENT_VERSION_CODE,
                "41229cc9-4b57-40a1-adc0-13c5d2b313b7");
        // INCREMENT HERE with new consent subpop guids
    }};

    private static final String LOG_TAG = BpDataProvider.class.getCanonicalName();

    /**
     * Version code of the installed package, read once in the public constructor; it stays 0 if
     * the lookup fails or the test constructor is used, which selects the key-0 consent.
     */
    protected int mAppVersionCode = 0;

    /**
     * Keeps loadOnceActivitiesFromWeb from starting a second fetch while one is running; it is set
     * before the request and cleared at the top of both callbacks.
     */
    protected boolean isOnceActivitiesBeingRequested = false;

    /**
     * Return an instance which defaults to BpDataProvider.
     *
     * @return the initialized BpDataProvider as the current instance of DataProvider.
     */
    public static BpDataProvider getInstance() {
        // The base class owns the singleton; this fails loudly when any other provider type was
        // registered instead of returning a bad cast.
        if (!(DataProvider.getInstance() instanceof BpDataProvider)) {
            throw new IllegalStateException("This app only works with BpDataProvider");
        }
        return (BpDataProvider) DataProvider.getInstance();
    }

    /**
     * Builds the BP tasks and supplies the Gson instance used for every client-data read and write
     * in this class.
     */
    protected BpTaskFactory taskFactory;

    /**
     * Created from the application context by the public constructor only; the test constructor
     * leaves it null.
     */
    protected BleManager bleManager;

    /**
     * Upper bound on client-data entries kept for the Blood Pressure task; filterClientData trims
     * to it.
     */
    private static final int BP_CLIENT_DATA_MAX = 30;

    public BpDataProvider() {
        super(BridgeManagerProvider.getInstance());
        Context context = BridgeManagerProvider.getInstance().getApplicationContext();
        taskFactory = new BpTaskFactory();
        bleManager = new BleManager(context);
        try {
            // getLongVersionCode returns a long; the int cast keeps the low 32 bits, which holds
            // any version code that fits in an int.
            mAppVersionCode = (int) PackageInfoCompat.getLongVersionCode(context
                    .getPackageManager().getPackageInfo(context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            // On failure mAppVersionCode keeps its default of 0, so only the key-0 consent is
            // treated as required.
            LogExt.e(LOG_TAG, "Error getting app version code " + e.getMessage());
        }
        // The listener lists and managers must exist before any waitForManagerInitialization call,
        // since those calls add to the lists and query the managers directly.
        resetManagers();
    }

    /**
     * Injects collaborators for tests; unlike the public constructor it does not read the version
     * code, build a BleManager or call resetManagers, so manager and listener fields start null.
     */
    @VisibleForTesting
    BpDataProvider(BridgeManagerProvider bridgeManagerProvider,
            ResearchStackDAO researchStackDAO, StorageAccessWrapper storageAccessWrapper,
            TaskHelper taskHelper) {
        super(bridgeManagerProvider, researchStackDAO, storageAccessWrapper, taskHelper);
        taskFactory = new BpTaskFactory();
    }

    /**
     * The map goes from a start-of-day DateTime to that day's activities, iterated in date order
     * because it is a TreeMap.
     */
    public interface BpDailyActivitiesListener {
        void success(TreeMap<DateTime, List<ScheduledActivity>> dailyActivities);

        void error(Throwable e);
    }

    /**
     * Receives the once activities (those without an expiry date), deduplicated by guid, or a
     * plain error message.
     */
    public interface BpOnceActivitiesListener {
        void success(List<ScheduledActivity> onceActivities);

        void error(String errorMessage);
    }

    /**
     * Each initialization listener below is queued by its waitForManagerInitialization overload,
     * called once when its manager is ready, and then dropped from the queue.
     */
    public interface ProfileManagerInitializationListener {
        void onInitialized(BpProfileManager manager);
    }

    public interface BaselineManagerInitializationListener {
        void onInitialized(BpBaselineManager manager);
    }

    public interface FeedbackManagerInitializationListener {
        void onInitialized(BpFeedbackManager manager);
    }

    public interface EnhanceProfileManagerInitializationListener {
        void onInitialized(BpEnhanceProfileManager manager);
    }

    /**
     * The only initialization listener with a failure path; it is called when today's activities
     * cannot be fetched or no returned day matches today.
     */
    public interface TodaysActivitiesManagerInitializationListener {
        void onInitialized(BpCheckInManager manager);

        void onInitializationFailed(Throwable e);
    }

    /**
     * Blood pressure, app data and stress listeners are answered immediately, since those managers
     * are not fed from scheduled activities here.
     */
    public interface BloodPressureInitializationListener {
        void onInitialized(BpBloodPressureManager manager);
    }

    public interface AppDataInitializationListener {
        void onInitialized(BpAppDataManager manager);
    }

    public interface StressInitializationListener {
        void onInitialized(BpStressManager manager);
    }

    //Current is what is currently being tracked and on screen.
    //Once it is completed it should be removed.
    private ScheduledActivity currentActivity;

    public BleManager getBleManager() {
        return bleManager;
    }

    /**
     * Set before launching a task so the two-argument completeActivity knows which scheduled
     * activity the result belongs to; pass null to stop tracking.
     */
    public void setCurrentActivity(@Nullable ScheduledActivity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public ScheduledActivity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Skips a listener already registered (by equals) so one completion never notifies it twice.
     */
    public void addActivitiesChangedLisener(BpActivitiesChangedListener listener) {
        if (!changedListenerList.contains(listener)) {
            changedListenerList.add(listener);
        }
    }

    public void removeActivitiesChangedLisener(BpActivitiesChangedListener listener) {
        changedListenerList.remove(listener);
    }

    public interface BpActivitiesChangedListener {
        // invoked when a scheduled activity has been completed
        void activitiesChanged(ScheduledActivity scheduledActivity);
    }

    public interface BpTodaysDailyActivitiesListener {
        void success(List<ScheduledActivity> activities);

        void error(String reason);
    }

    /**
     * Package-visible hook so tests can substitute the preferences store used by the cache logic.
     */
    @VisibleForTesting
    BpPrefs getPrefs() {
        return BpPrefs.getInstance();
    }

    /**
     * Each once-activity manager is paired with a queue of listeners waiting for it; resetManagers
     * replaces both, and each notify method empties its queue after copying it.
     */
    protected List<ProfileManagerInitializationListener> profileListeners;
    protected BpProfileManager profileManager;
    protected List<BaselineManagerInitializationListener> baselineListeners;
    protected BpBaselineManager baselineManager;
    protected List<FeedbackManagerInitializationListener> feedbackListeners;
    protected BpFeedbackManager feedbackManager;
    protected List<EnhanceProfileManagerInitializationListener> enhanceProfileListeners;
    protected BpEnhanceProfileManager enhanceProfileManager;
    protected List<TodaysActivitiesManagerInitializationListener> todaysActivitiesListeners;
    protected BpCheckInManager todaysActivitiesManager;
    protected BpBloodPressureManager bloodPressureManager;
    protected BpAppDataManager appDataManager;
    protected BpStressManager stressManager;
    protected BpReminderManager reminderManager;
    /**
     * Iterated through a copy in completeActivity so a listener can add or remove itself while
     * being notified.
     */
    private List<BpActivitiesChangedListener> changedListenerList = new ArrayList<>();

    /**
     * Runs at construction and on sign-out so no state from the previous user survives; listeners
     * still queued are dropped without being notified.
     */
    private void resetManagers() {
        profileListeners = new ArrayList<>();
        profileManager = new BpProfileManager();

        baselineListeners = new ArrayList<>();
        baselineManager = new BpBaselineManager();

        feedbackListeners = new ArrayList<>();
        feedbackManager = new BpFeedbackManager();

        enhanceProfileListeners = new ArrayList<>();
        enhanceProfileManager = new BpEnhanceProfileManager();

        todaysActivitiesListeners = new ArrayList<>();
        todaysActivitiesManager = new BpCheckInManager();

        bloodPressureManager = new BpBloodPressureManager();
        appDataManager = new BpAppDataManager();
        stressManager = new BpStressManager();
        reminderManager = new BpReminderManager();
    }

    /**
     * Guard for getTodaysDailyActivities; while a fetch runs, further calls only queue their
     * listener and rely on the running fetch to notify the whole queue.
     */
    protected boolean isTodaysActivitiesBeingRequested = false;

    /**
     * Serves the once activities from the BpPrefs cache when present, otherwise fetches today's
     * window from the server.
     */
    public void getOnceActivities(BpOnceActivitiesListener listener) {
        if (getPrefs().hasCachedOnceActivities()) {
            log("getOnceActivities returning cached activities");
            List<ScheduledActivity> onceActivities = getPrefs().getOnceActivities();
            // Managers are fed before listener.success, so waiting manager listeners are notified
            // first and this listener sees ready managers.
            initializeScheduledOnceActivityManagers(onceActivities);
            listener.success(onceActivities);
        } else {
            loadOnceActivitiesFromWeb(listener);
        }
    }

    /**
     * Serves a day range from the cache or the server, widening in-study requests to the whole
     * study so a single fetch serves later in-window requests.
     */
    public void getDailyActivities(DateTime requestStart, int requestDuration, BpDailyActivitiesListener listener) {
        // Do not do any web requests if the study start date is not set
        DateTime createdOn = getParticipantCreatedOn();
        // Without createdOn the study window cannot be computed, so the listener gets an error and
        // no request is made.
        if (createdOn == null) {
            listener.error(new Throwable(NULL_CREATED_ON_ERROR));
            return;
        }

        // Make sure that this is a valid request by date
        int studyDuration = getStudyDurationInDays();
        DateTime createdOnStartOfDay = createdOn.withTimeAtStartOfDay();
        // Clamps the start to the first study day; a request starting before createdOn is served
        // from createdOn's midnight instead.
        DateTime actualRequestStart = requestStart.withTimeAtStartOfDay().isBefore(createdOnStartOfDay) ? createdOnStartOfDay : requestStart.withTimeAtStartOfDay();
        DateTime studyEnd = createdOnStartOfDay.plusDays(studyDuration);
        // Built from the raw requestStart, not its start of day; for example a request at 15:00 on
        // day D+20 for 1 day ends at 15:00 on D+21, after a studyEnd of midnight D+21, so it takes
        // the out-of-study branch.
        DateTime requestEnd = requestStart.plusDays(requestDuration);
        // Example with the 21-day study and createdOn at 10:00 on day D: studyEnd is midnight
        // D+21; a request from D+5 for 7 days ends D+12, inside, so the full D..D+21 span is
        // cached; a request from D+5 for 30 days ends D+35, outside, so only that exact window is
        // used.
        if (requestEnd.isBefore(studyEnd) || requestEnd.isEqual(studyEnd)) {
            log("Daily activity request within the study duration");
            // Request is between start and end
            if (getPrefs().hasCachedDailyActivities(createdOn, studyDuration)) {
                log("Study duration is already cached, returning");
                // Already requested the study duration
                listener.success(getPrefs().getCachedDailyActivities(actualRequestStart, requestDuration));
            } else {
                log("Study duration is not already cached, retrieving from web");
                // Get the whole study duration then do the actual requested duration
                loadActivitiesFromWeb(createdOnStartOfDay, studyDuration, listener);
            }
        } else {
            log("Daily activity request is outside study duration");
            // Request is out of bounds, only request exact requestStart and requestDuration
            if (getPrefs().hasCachedDailyActivities(actualRequestStart, requestDuration)) {
                listener.success(getPrefs().getCachedDailyActivities(actualRequestStart, requestDuration));
            } else {
                loadActivitiesFromWeb(actualRequestStart, requestDuration, listener);
            }
        }
    }

    /**
     * Splits the span into chunks of at most 30 days keyed by start date, serves each chunk from
     * the cache or the server, and calls success once every chunk has finished, or error on the
     * first failure.
     */
    private void loadActivitiesFromWeb(DateTime requestStart, int requestDuration,
            BpDailyActivitiesListener listener) {
        // Split up requests if over 30 days
        TreeMap<DateTime, Integer> requests = new TreeMap<>();
        DateTime rollingRequestDate = new DateTime(requestStart);
        StringBuilder builder = new StringBuilder();
        // Example: 65 days from D gives chunks D for 30, D+30 for 30 and D+60 for 5; exactly 30
        // days skips the loop and gives a single chunk D for 30.
        while (requestDuration > 30) {
            // Split into 30 day chunks
            builder.append("\n" + rollingRequestDate.toString() + " with duration 30");
            requests.put(rollingRequestDate, 30);
            requestDuration -= 30;
            rollingRequestDate = rollingRequestDate.plusDays(30);
        }
        // left over days
        builder.append(
                "\n" + rollingRequestDate.toString() + " with duration " + requestDuration);
        requests.put(rollingRequestDate, requestDuration);

        log(builder.toString());

        // Shared by every chunk callback; once set, later successes stop counting down and later
        // errors are not reported.
        AtomicBoolean errorOccurred = new AtomicBoolean(false);

        // Number of request groups that still have to finish
        final AtomicInteger sendCount = new AtomicInteger(requests.keySet().size());

        // Collects activities from all chunks; duplicate guids are removed later by
        // buildAndCacheActivities.
        final List<ScheduledActivity> activities = new ArrayList<>();

        log("Request activities from web in group count of " + sendCount.get());

        final BpDataProvider bpProvider = this;
        for (DateTime rollingStart : requests.keySet()) {
            int numberOfDays = requests.get(rollingStart);
            // The end is one millisecond before the next chunk's start, so consecutive chunks
            // never overlap; for D with 30 days it is 23:59:59.999 on D+29.
            DateTime rollingEnd = rollingStart.plusDays(numberOfDays).minusMillis(1);

            // Cached chunks finish synchronously inside this loop, so when every chunk is cached,
            // success is called before this method returns.
            if (getPrefs().hasCachedDailyActivities(rollingStart, numberOfDays)) {
                // Already cached these dates don't have to re-request
                for (List<ScheduledActivity> listOfDaysActivities : getPrefs().getCachedDailyActivities(rollingStart, numberOfDays).values()) {
                    // Add all cached to activities list
                    activities.addAll(listOfDaysActivities);
                }

                // Make sure no errors have already occurred
                if (!errorOccurred.get()) {
                    sendCount.set(sendCount.get() - 1);
                    log("Request succeeded from cache with " + sendCount
                            .get() + " remaining");
                    if(sendCount.get() <= 0) {
                        listener.success(buildAndCacheActivities(activities));
                    }
                }
            } else {
                // Need to request from web
                getActivities(rollingStart, rollingEnd)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                getTasksResponse -> {
                                    // Make sure no errors have already occurred
                                    if (!errorOccurred.get()) {
                                        sendCount.set(sendCount.get() - 1);
                                        log("Request succeeded with " + sendCount
                                                .get() + " remaining");

                                        // A null response or item list still counts as a finished
                                        // chunk; it just adds no activities.
                                        if (getTasksResponse != null
                                                && getTasksResponse.getItems() != null) {

                                            activities.addAll(getTasksResponse.getItems());
                                        }

                                        // Finished requests for all parts of this group, cache and return
                                        if (sendCount.get() <= 0) {
                                            listener.success(buildAndCacheActivities(activities));
                                        }
                                    }
                                }, e -> {
                                    bpProvider.log("Request failed with message " + e.getLocalizedMessage());
                                    // The first failure sets the flag and reaches the listener;
                                    // errors from other chunks after it are only logged.
                                    if (!errorOccurred.get()) {
                                        errorOccurred.set(true);
                                        listener.error(e);
                                    }
                                });
            }
        }
    }

    /**
     * Splits fetched activities into once activities (no expiresOn), deduplicated by guid across
     * the whole list, and dated ones grouped under the start of their scheduledOn day,
     * deduplicated by guid within each day. Both groups are cached and the managers fed before the
     * daily map is returned.
     */
    private TreeMap<DateTime, List<ScheduledActivity>> buildAndCacheActivities(
            List<ScheduledActivity> activities) {
        // Parse activities into map of days
        List<ScheduledActivity> onceActivities = new ArrayList<>();
        TreeMap<DateTime, List<ScheduledActivity>> dailyActivities = new TreeMap<>();
        log("buildAndCacheActivities");
        for (ScheduledActivity scheduledActivity : activities) {
            // A missing expiry date is the only thing that marks an activity as a once activity
            // here.
            if (scheduledActivity.getExpiresOn() == null) {
                // Once task, get only unique guids
                if (activityWithGuid(onceActivities, scheduledActivity.getGuid()) == null) {
                    onceActivities.add(scheduledActivity);
                }
            } else {
                // Example: activities scheduled at 08:00 and 20:00 on the same date both land
                // under that date's midnight key.
                DateTime date = scheduledActivity.getScheduledOn().withTimeAtStartOfDay();
                List<ScheduledActivity> dateActivities = dailyActivities.get(date);
                if (dateActivities == null) {
                    dateActivities = new ArrayList<>();
                }
                if (activityWithGuid(dateActivities, scheduledActivity.getGuid()) == null) {
                    dateActivities.add(scheduledActivity);
                }
                // Stores a newly created list; for a list already in the map this puts the same
                // list back.
                dailyActivities.put(date, dateActivities);
            }
        }

        // Both caches are written before the managers are fed, and the daily map is cached even
        // when it is empty.
        getPrefs().cacheOnceActivities(onceActivities);

        getPrefs().cacheDailyActivities(dailyActivities);

        initializeScheduledOnceActivityManagers(onceActivities);

        // Activities are now ready to return
        return dailyActivities;
    }

    /**
     * Fetches only today's window, from midnight to 23:59:59, and keeps its once activities.
     */
    public void loadOnceActivitiesFromWeb(BpOnceActivitiesListener listener) {
        // A call made while a fetch is running returns without ever calling its listener;
        // NoOpOnceActivitiesListener callers do not depend on a reply.
        if (isOnceActivitiesBeingRequested) {
            return;
        }

        isOnceActivitiesBeingRequested = true;

        DateTime startDate = DateTime.now().withTimeAtStartOfDay();
        // Example: for a start at midnight today the end is 23:59:59 today, one second before the
        // next midnight.
        DateTime endDate = startDate.plusDays(1).minusSeconds(1);

        log(String.format("loadOnceActivitiesFromWeb %s to %s", startDate.toString(),
                endDate.toString()));
        getActivities(startDate, endDate)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        getTasksResponse -> {
                            // Cleared first in both callbacks so the guard is released whatever
                            // the outcome.
                            isOnceActivitiesBeingRequested = false;
                            if (getTasksResponse != null && getTasksResponse.getItems() != null) {
                                List<ScheduledActivity> onceTasks = new ArrayList<>();
                                for (ScheduledActivity scheduledActivity : getTasksResponse
                                        .getItems()) {
                                    // For once tasks, use only unique guids
                                    if (scheduledActivity.getExpiresOn() == null) {
                                        if (activityWithGuid(onceTasks,
                                                scheduledActivity.getGuid()) == null) {
                                            onceTasks.add(scheduledActivity);
                                        }
                                    }
                                }

                                // An empty result is reported as an error, and on this path
                                // nothing is cached or fed to the managers.
                                if (onceTasks.isEmpty()) {
                                    listener.error(
                                            "No scheduled once tasks found for the user");
                                    return;
                                }

                                // Managers are fed before the cache write and the listener call,
                                // so manager listeners are notified first.
                                initializeScheduledOnceActivityManagers(
                                        onceTasks);

                                // Cache once activities in case of pauses from change in auth or internet
                                getPrefs().cacheOnceActivities(onceTasks);

                                listener.success(onceTasks);
                            } else {
                                listener.error(
                                        "No scheduled once tasks found for the user");
                            }
                        }, e -> {
                            isOnceActivitiesBeingRequested = false;
                            listener.error(e.getLocalizedMessage());
                        });
    }

    /**
     * Public entry to the inherited consent upload for a caller-chosen subpopulation guid.
     */
    public Observable<DataResponse> uploadConsentOnBridge(@NonNull String
            subpopulationGuid, @NonNull ConsentSignature signature) {

        return super.uploadConsent(subpopulationGuid, signature);
    }

    /**
     * The default subpopulation is the one required by the installed app version; with the version
     * code left at 0, the key-0 guid is used.
     */
    @Override
    protected String getDefaultConsentSubpopulationGuid() {
        return BpDataProvider.REQUIRED_CONSENT_MAP.get(getMostRecentRequiredConsentVersionCode());
    }

    /**
     * Asks the upload manager to retry stored uploads; success or failure is only logged.
     */
    public void completePreviouslyFailedUploads() {
        bridgeManagerProvider.getUploadManager()
                .processUploadFiles()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> LogExt.d(BpDataProvider.class,
                        "Successfully uploaded previously failed uploads"),
                        e -> LogExt.e(BpDataProvider.class,
                                "Failed to upload previously failed uploads"));
    }

    /**
     * Completes whatever activity is tracked in currentActivity, then clears it so a later result
     * is not attached to the same activity.
     */
    public void completeActivity(Activity activity, TaskResult taskResult) {
        if (currentActivity == null) {
            LogExt.d(BpDataProvider.class,
                    "currentActivity is null, we will not be able to save the users history, but we can at least upload the data to synapse later");
        }

        // With a null currentActivity the result is still uploaded; only the cache, server and
        // manager updates are skipped.
        completeActivity(activity, taskResult, currentActivity);
        currentActivity = null;
    }

    /**
     * Records the result on the scheduled activity, updates it locally and on the server, uploads
     * the result data, then notifies listeners and managers. The upload step runs even when
     * scheduledActivity is null.
     */
    public void completeActivity(Activity activity, TaskResult taskResult,
            ScheduledActivity scheduledActivity) {
        if (scheduledActivity == null) {
            LogExt.e(BpDataProvider.class,
                    "currentActivity is null, skipping any bridge calls to update the activity");
        } else {

            // Start and finish times come from the task result when it has them, so the activity
            // reflects the actual run.
            if (taskResult.getStartDate() != null) {
                scheduledActivity.setStartedOn(new DateTime(taskResult.getStartDate()));
            }

            if (taskResult.getEndDate() != null) {
                scheduledActivity.setFinishedOn(new DateTime(taskResult.getEndDate()));
            }

            // Once activities keep only the latest answers, while activities with an expiry append
            // to a history list.
            if (scheduledActivity.getExpiresOn() == null) {
                setClientData(scheduledActivity, taskResult);
            } else {
                appendClientData(scheduledActivity, taskResult);
            }

            // Update local cache
            BpPrefs prefs = getPrefs();
            // The local cache is updated before the server call, so the change is visible locally
            // even if the server cannot be reached.
            prefs.updateActivity(scheduledActivity);

            // Activities left over from earlier failed syncs are retried together with this one.
            List<ScheduledActivity> needsUpdatedOnBridge = prefs
                    .getActivitiesThatNeedUpdatedOnBridge();
            if (needsUpdatedOnBridge == null) {
                needsUpdatedOnBridge = new ArrayList<>();
            }

            // When we are done with this function the scheduledActivity should be updated on the
            // bridge. If not this add will help resolve that
            needsUpdatedOnBridge.add(scheduledActivity);

            // Update what still needs to be updated
            final BpDataProvider return_this = this;
            // One update request per queued activity; each is removed from the pending queue in
            // both callbacks.
            for (ScheduledActivity updated : needsUpdatedOnBridge) {
                log("Attempting to update on bridge " + getTaskId(updated));
                updateActivity(updated).observeOn(AndroidSchedulers.mainThread()).subscribe(
                        response -> {
                            return_this
                                    .log("Successfully updated on bridge " + getTaskId(updated));
                            return_this.getPrefs().removeActivityThatNeedsUpdatedOnBridge(updated);

                        }, e -> {
                            return_this.log("Failed updated on bridge " + getTaskId(updated));
                            return_this.log(String.valueOf(e.getMessage()));
                            // Removed on every failure; retryable failures are added back below.
                            return_this.getPrefs().removeActivityThatNeedsUpdatedOnBridge(updated);
                            // A missing account cannot be fixed by retrying, so the user gets a
                            // dialog whose only action signs them out.
                            if (return_this.isUnrecoverableAccountNotFoundError(e)) {
                                return_this.showUnrecoverableAlert(activity);
                            } else {
                                // A "Client data too large" rejection would fail the same way on
                                // retry, so it is dropped; any other error, including one with no
                                // message, is queued again.
                                if (e.getMessage() == null || !e.getMessage().contains("Client data too large")) {
                                    return_this.log("We should be able to complete this activity later");
                                    /**
                                     * Push the activity back into the queue, that way we will be able to re attempt.
                                     */
                                    return_this.getPrefs().addActivityThatNeedsUpdatedOnBridge(updated);
                                }
                            }
                        });
            }
        }

        // Cleared on every call, with or without a scheduled activity.
        this.lastLoadedTaskGuid = null;

        // Marker added to the task details on every call, before the upload decision.
        taskResult.getTaskDetails().put("ACTIVITY_TASK_RESULT_KEY", true);

        boolean ignoreUpload = false;

        // Only a Boolean value is honored; any other type under this key leaves the upload on.
        if (taskResult.getTaskDetails().containsKey(TASK_RESULT_DETAIL_IGNORE_UPLOAD_KEY)) {
            Serializable object = (Serializable) taskResult.getTaskDetails().get(TASK_RESULT_DETAIL_IGNORE_UPLOAD_KEY);
            if (object instanceof Boolean) {
                ignoreUpload = (boolean) object;
            }
        }

        // Check-ins upload under a day-specific schema identifier; any other task gets null here
        // and uploads under its own identifier.
        String taskResultSchemaIdentifier = getAlternativeTaskResultSchemaIdentifier(taskResult);

        if (!ignoreUpload) {
            if (taskResultSchemaIdentifier == null) {
                super.uploadTaskResult(activity, taskResult);
            }
            else {
                // The copy carries the alternative identifier, while the original taskResult is
                // what the check-in manager receives below.
                TaskResult copy = BpTaskHelper.copy(taskResult, taskResultSchemaIdentifier);
                super.uploadTaskResult(activity, copy);
            }
        }

        if (scheduledActivity != null) {

            // Notify that activities have changed
            if (changedListenerList != null) {
                // A copy is iterated so listeners can register or unregister during the callback.
                List<BpActivitiesChangedListener> changedListeners = new ArrayList<>(changedListenerList);
                for (BpActivitiesChangedListener listener : changedListeners) {
                    listener.activitiesChanged(scheduledActivity);
                }
            }

            // Update manager with finished ScheduledActivity
            initializeScheduledOnceActivityManagers(Collections.singletonList(scheduledActivity));

            // The managers were just refreshed with this one activity, so a finished profile,
            // baseline or feedback activity updates their state and releases waiting listeners.
            if ("Baseline".equals(getTaskId(scheduledActivity))) {
                // Clear the cached baseline data since the activity has been updated
                BpPrefs.getInstance().setMostRecentBloodPressure(null);
            }

            // Lets the check-in manager account for any subtask activities finished as part of
            // this task.
            todaysActivitiesManager.completeSubtaskActivities(activity, taskResult, scheduledActivity);

            if ("Blood Pressure".equals(getTaskId(scheduledActivity))) {
                // Stores this result as the most recent blood pressure, replacing the value
                // cleared after a baseline.
                BpPrefs.getInstance().setMostRecentBloodPressure(taskResult);
            }

            if ("WatchBaseline".equals(getTaskId(scheduledActivity))) {
                BpPrefs.getInstance().setHasSetWatchBaseline();
            }
        }
    }

    /**
     * If needed gets the alternative task result schema identifier for a TaskResult.
     * Check-in schemas are day specific, so the result of a check-in is archived with the day specific schema.
     *
     * To find the day specific schema we look at the result for a step with identifier equal to the day specific resource.
     * If not found, we do not attempt to match the day specific schema
     *
     * @param taskResult to use to attempt to find day specific schema reference
     * @return the alternative TaskResult schema identifier for the given TaskResult, or null if there is none
     */
    @Nullable
    protected String getAlternativeTaskResultSchemaIdentifier(TaskResult taskResult) {
        // Only check-in tasks can get an alternative identifier; every other task returns null
        // right away.
        if (BpCheckInManager.isCheckIn(taskResult.getIdentifier())) {
            // Example: a check-in whose CheckInDayResource step holds a resource name is mapped
            // through BpCheckInManager to that day's schema; a missing step or an unmatched name
            // logs an error and returns null, so the default schema is used.
            String resourceName = StepResultHelper.findStringResult(taskResult, "CheckInDayResource");
            if (resourceName != null) {
                String daySpecificSchema = BpCheckInManager.daySpecificTaskSchemaIdentifier(resourceName);
                if (daySpecificSchema != null) {
                    LogExt.d(LOG_TAG, String.format("Using day specific schema %s identifer for check-in %s", taskResult.getIdentifier(), daySpecificSchema));
                    return daySpecificSchema;
                }
                else {
                    LogExt.e(LOG_TAG, "Could not match day specific schema with day specific resource name, the correct schema will not be used");
                }
            }
            else {
                LogExt.e(LOG_TAG, "Could not find day specific result, this should always be set in the TaskResult for check-ins, the correct schema will not be used");
            }
        }
        return null;
    }

    /**
     * Matches only an EntityNotFoundException with exactly this message; any other not-found error
     * is treated as recoverable and retried.
     */
    protected boolean isUnrecoverableAccountNotFoundError(Throwable e) {
        return e != null && e instanceof EntityNotFoundException
                && e.getMessage() != null && e.getMessage().equals("Account not found.");
    }

    /**
     * Non-null while the dialog is showing, which stops a second failure from stacking another
     * dialog on top.
     */
    protected AlertDialog unrecoverableAlert;

    protected void showUnrecoverableAlert(final Activity activity) {
        // Skipped for a null or destroyed activity, since the dialog needs a live window.
        if (activity != null && !activity.isDestroyed() && unrecoverableAlert == null) {
            BpDataProvider return_this = this;
            unrecoverableAlert = new AlertDialog.Builder(activity)
                    .setTitle(org.callatra.research.bp.R.string.bp_error)
                    .setMessage(org.callatra.research.bp.R.string.bp_auth_fail)
                    .setCancelable(false)
                    .setPositiveButton(R.string.rsb_BUTTON_OK, (dialog, i) -> {
                        return_this.unrecoverableAlert.dismiss();
                        // Reset so a later failure can show the dialog again.
                        return_this.unrecoverableAlert = null;
                        DataProvider.getInstance().signOut(activity);
                        BpOverviewActivity.startActivityWithFreshLogin(activity);
                        activity.finishAffinity();
                    })
                    .create();
            unrecoverableAlert.show();
        }
    }

    /**
     * Adds this run's answers to the existing history list; for example, a Blood Pressure activity
     * with 30 stored entries gets a 31st, and filterClientData then trims back to 30.
     */
    protected void appendClientData(ScheduledActivity activity, TaskResult taskResult) {
        List<Map<String, Object>> myData = getClientData(activity, taskFactory.getGson());
        Map<String, Object> answers = createClientDataAnswersMap(taskResult);

        String taskId = taskResult.getIdentifier();
        // The revision comes from the configured task-to-schema map; a task with no entry stores
        // no revision key.
        SchemaKey key = bridgeConfig.getTaskToSchemaMap().get(taskId);
        if (key != null) {
            answers.put(SCHEMA_REVISION_KEY, key.getRevision());
        }

        myData.add(answers);

        // Trimming applies only to the Blood Pressure task; other tasks keep every entry.
        myData = filterClientData(myData, taskResult);

        log("New client data value is " + myData.toString());
        // Serialized with CLIENT_DATA_TYPE so Gson writes a JSON array of objects, the same shape
        // getClientData reads back.
        String clientDataJson = taskFactory.getGson().toJson(myData, CLIENT_DATA_TYPE);
        activity.setClientData(clientDataJson);
    }

    /**
     * If BP this will sort out the top BP_CLIENT_DATA_MAX BP's in client data
     * @param clientData The unfiltered client data
     * @param result The task result that is being uploaded
     * @return If Blood pressure return the most recent BP_CLIENT_DATA_MAX BPs as a list. Else just return the clientData
     */
    protected List<Map<String, Object>> filterClientData(List<Map<String, Object>> clientData, TaskResult result) {
        // Acts only above 30 entries and only for the Blood Pressure task; otherwise the list is
        // returned unchanged.
        if(clientData.size() > BP_CLIENT_DATA_MAX && "Blood Pressure".equals(result.getIdentifier())) {
            // Sorts ascending by completion_time_result. An entry without a numeric time compares
            // as greater, so it sorts to the end and stays in the kept tail.
            Collections.sort(clientData, (l, r) -> {
                Object lo = l.get("completion_time_result");
                Object ro = r.get("completion_time_result");
                int retval = 0;

                if(lo == null && ro == null) {
                    retval = 0;
                } else if(lo == null || !(lo instanceof Number)){
                    retval = 1;
                } else if (ro == null || !(ro instanceof Number)) {
                    retval = -1;
                } else {
                    // Gson reads JSON numbers in a Map<String,Object> as Double, so the Number
                    // check and longValue accept them; fractions are truncated before comparing.
                    retval = Long.compare(((Number)lo).longValue(), ((Number)ro).longValue());
                }

                return retval;
            });
            // Example: with 35 entries sorted oldest first, startIndex is 5 and indices 5 to 34,
            // the 30 latest, are kept.
            int endIndex = clientData.size();
            int startIndex = endIndex - BP_CLIENT_DATA_MAX;
            // subList returns a view of the sorted list, which the caller serializes right away.
            clientData = clientData.subList(startIndex, endIndex);
        }

        return clientData;
    }

    /**
     * Replaces any earlier client data with a one-entry list holding this run's answers, the same
     * shape as the appended form so readers handle both alike.
     */
    protected void setClientData(ScheduledActivity activity, TaskResult taskResult) {
        List<Map<String, Object>> myData = new ArrayList<>();
        Map<String, Object> answers = createClientDataAnswersMap(taskResult);

        String taskId = taskResult.getIdentifier();
        SchemaKey key = bridgeConfig.getTaskToSchemaMap().get(taskId);
        if (key != null) {
            answers.put(SCHEMA_REVISION_KEY, key.getRevision());
        }

        myData.add(answers);

        log("New client data value is " + myData.toString());
        String clientDataJson = taskFactory.getGson().toJson(myData, CLIENT_DATA_TYPE);
        activity.setClientData(clientDataJson);
    }

    /**
     * Flattens the result and keeps every step not on the exclusion list; for Blood Pressure a
     * step must also be on its include list, so exclusion wins when an identifier is on both.
     */
    protected Map<String, Object> createClientDataAnswersMap(TaskResult taskResult) {
        List<String> includedIdentifiers = null;
        if ("Blood Pressure".equals(taskResult.getIdentifier())) {
            includedIdentifiers = BpBloodPressureManager.INCLUDE_IN_CLIENT_DATA;
        }

        // Excluded for every task: the watch conversation step plus the identifiers listed by the
        // camera, intervention and cognitive step layouts.
        List<String> excludedIdentifiers = new ArrayList<>();
        excludedIdentifiers.add(
                BpWatchService.SAP_CONVERSATION_STEP_RESULT_ID);
        excludedIdentifiers.addAll(BpCameraBloodPressureStepLayout.EXCLUDE_CLIENT_DATA);
        excludedIdentifiers.addAll(InterventionTaskStepLayout.EXCLUDE_CLIENT_DATA);
        excludedIdentifiers.addAll(CognitiveTaskStepLayout.EXCLUDE_CLIENT_DATA);

        Map<String, Object> answers = new HashMap<>();
        for (Result flatStep : TaskHelper.flattenResults(taskResult)) {
            if (excludedIdentifiers.contains(flatStep.getIdentifier())) {
                continue;
            }

            if (includedIdentifiers != null && !includedIdentifiers.contains(flatStep.getIdentifier())) {
                continue;
            }

            // Each kept step is turned into answer-map entries by BpTaskHelper, which also
            // receives the archive file factory.
            BpTaskHelper.addToAnswerMap(taskHelper.archiveFileFactory, answers, flatStep);
        }
        return answers;
    }

    /**
     * Gson type token for a list of string-keyed maps, the shape of every client-data JSON here.
     */
    protected static final Type CLIENT_DATA_TYPE = new TypeToken<List<Map<String, Object>>>() {
    }.getType();

    /**
     * Returns a new empty list when there is no activity, no client data or non-String client
     * data; otherwise Gson parses the JSON. A JSON null would parse to null, which the
     * getMostRecent helpers check for.
     */
    public static List<Map<String, Object>> getClientData(ScheduledActivity activity, Gson gson) {
        List<Map<String, Object>> myData;
        if (activity == null || activity.getClientData() == null
                || ! (activity.getClientData() instanceof String)) {
            myData = new ArrayList<>();
        } else {
            myData = gson.fromJson((String) activity.getClientData(), CLIENT_DATA_TYPE);
        }
        return myData;
    }

    /**
     * The last entry counts as the newest because appends go to the end and the Blood Pressure
     * filter keeps time order.
     */
    public static Map<String, Object> getMostRecentClientData(ScheduledActivity activity, Gson gson) {
        List<Map<String, Object>> clientData = getClientData(activity, gson);
        if (clientData == null || clientData.isEmpty()) {
            return null;
        }
        return clientData.get(clientData.size() - 1);
    }

    /**
     * Combines getClientData with getClientDataAsTaskResult on the last entry; returns null when
     * nothing is stored.
     */
    public static TaskResult getMostRecentClientDataAsTaskResult(ScheduledActivity activity, Gson gson) {
        List<Map<String, Object>> clientData = getClientData(activity, gson);
        if (clientData == null || clientData.isEmpty()) {
            return null;
        }
        return getClientDataAsTaskResult(activity, clientData.get(clientData.size() - 1));
    }

    /**
     * Rebuilds a TaskResult from one client-data map with one StepResult per key; the activity's
     * start and finish times become the result's dates.
     */
    public static TaskResult getClientDataAsTaskResult(ScheduledActivity activity, Map<String, Object> clientData) {
        if (clientData == null) {
            return null;
        }
        // getTaskId returns null when the activity has no task info, giving a result with a null
        // identifier.
        TaskResult taskResult = new TaskResult(getTaskId(activity));
        if (activity.getStartedOn() != null) {
            taskResult.setStartDate(activity.getStartedOn().toDate());
        }
        if (activity.getFinishedOn() != null) {
            taskResult.setEndDate(activity.getFinishedOn().toDate());
        }

        for (String stepResultIdentifier : clientData.keySet()) {
            // The client data comes from json, so the original step and result types are unknown;
            // each value is put into a plain Step's StepResult
            Step step = new Step(stepResultIdentifier);
            StepResult stepResult = new StepResult(step);
            stepResult.setResult(clientData.get(stepResultIdentifier));
            taskResult.setStepResultForStepIdentifier(stepResultIdentifier, stepResult);
        }

        return taskResult;
    }

    @Override
    public TaskHelper createTaskHelper(NotificationHelper notificationHelper,
            StorageAccessWrapper storageAccessWrapper, BridgeManagerProvider bridgeManagerProvider) {
        // Supplies the BP helper, whose archive file factory createClientDataAnswersMap later
        // uses.
        return new BpTaskHelper(storageAccessWrapper, ResourceManager.getInstance(),
                AppPrefs.getInstance(), notificationHelper, bridgeManagerProvider);
    }

    @Nullable
    @Override
    public String getUserEmail(Context context) {
        // Falls back to the email in the stored session info when the base class finds none.
        String userEmail = super.getUserEmail(context);
        if (userEmail == null) {
            UserSessionInfo userSessionInfo = getAccountDaoUserSessionInfo();
            if (userSessionInfo != null) {
                userEmail = userSessionInfo.getEmail();
            }
        }

        return userEmail;
    }

    /**
     * Cancels all reminders, resets the managers, clears the BP preferences and signs out of bridge.
     *
     * @param context association to the current UI Context
     */
    @Override
    public Observable<DataResponse> signOut(Context context) {
        // Cleanup all reminders or local notifications for each type or they could still fire
        for (BpReminderManager.Type type : BpReminderManager.Type.values()) {
            // Every reminder type is cancelled so no notification from this user fires after
            // sign-out.
            BpReminderManager.cancelAllReminders(context, type);
        }

        BpReminderManager.cancelInsightReminders(context);

        // Managers are replaced so queued listeners and manager state from this user are dropped.
        resetManagers();

        // Cleanup all stored preferences so nothing is kept between users logging in and out
        getPrefs().clear();

        // All local cleanup is done before the inherited sign-out is started.
        return super.signOut(context);
    }

    public void startBaselineTask(Activity activity) {
        NavigableOrderedTask baselineTask = taskFactory.createBaselineBpTask(activity);
        Intent baseLineIntent = IntentFactory.INSTANCE
                .newTaskIntent(activity, BpBaselineTaskActivity.class, baselineTask);
        // The result comes back to the calling activity's onActivityResult under
        // BASELINE_REQUEST_CODE.
        activity.startActivityForResult(baseLineIntent, BpDataProvider.BASELINE_REQUEST_CODE);
    }

    /**
     * Example: 7 whole days into the 21-day study gives 7/21, about 0.333, and day 30 clamps to
     * 1.0; a target before the start gives a negative value, since only the upper bound is
     * clamped.
     */
    public float getStudyProgress(DateTime startDate, DateTime targetDate) {
        int daysIntoStudy = Days.daysBetween(startDate, targetDate).getDays();
        int studyDuration = getStudyDurationInDays();
        //Clamp to make sure we are not over 100%
        return Math.min((float) daysIntoStudy / studyDuration, 1.0f);
    }

    /**
     * Returns -1 when no start date is known. Example: consent at 23:00 yesterday and now 01:00
     * gives 1, because both times are moved to midnight first.
     */
    public int getDaysIntoStudy() {
        int daysIntoStudy;
        DateTime interventionConsentDate = getInterventionConsentDate();
        if (interventionConsentDate == null) {
            daysIntoStudy = -1;
        } else {
            DateTime now = DateTime.now();
            // Compare the starts of both days so the number of days into the study is floored
            daysIntoStudy = Days.daysBetween(interventionConsentDate.withTimeAtStartOfDay(), now.withTimeAtStartOfDay()).getDays();
        }

        return daysIntoStudy;
    }

    public void setParticipantsName(String participantsName) {
        getPrefs().setUsersName(participantsName);
    }

    /**
     * Stores the createdOn date that getDailyActivities and today's check-in lookup depend on.
     */
    public void setParticipantCreatedOn(UserSessionInfo userSessionInfo) {
        DateTime dateTime = userSessionInfo.getCreatedOn();
        getPrefs().setParticipantCreatedOn(dateTime);
    }

    // Rebuilds the stored createdOn date from its millis in the device's time zone
    @Override
    public DateTime getParticipantCreatedOn() {
        DateTime prefsCreatedOn = getPrefs().getParticipantCreatedOn();
        if (prefsCreatedOn != null) {
            return new DateTime(prefsCreatedOn.getMillis());
        }
        return null;
    }

    /**
     * Looks up each known task id in the list and gives the match, with its newest client data, to
     * the matching manager; listeners are notified only for managers that then report initialized.
     * It is called with full once lists and with a single completed activity, so ids absent from
     * the list leave their managers untouched.
     */
    private void initializeScheduledOnceActivityManagers(List<ScheduledActivity> onceActivities) {
        // Find the profile activity from available scheduled activities
        ScheduledActivity profileActivity = findActivity(onceActivities, "Background Survey");

        // There may be a test user without a profile activity
        if (profileActivity != null) {
            TaskResult profileTaskResult = getMostRecentClientDataAsTaskResult(profileActivity, taskFactory.getGson());
            profileManager.setActivity(profileActivity, profileTaskResult);

            if (profileManager.isInitialized()) {
                notifyAllProfileManagerListenersAndClear();
            }
        }

        // The watch baseline is handed over before the baseline so the baseline manager has both
        // before its readiness check.
        ScheduledActivity watchBaselineActivity = findActivity(onceActivities, "WatchBaseline");
        if (watchBaselineActivity != null) {
            TaskResult watchBaselineTaskResult = getMostRecentClientDataAsTaskResult(watchBaselineActivity, taskFactory.getGson());
            baselineManager.setWatchActivity(watchBaselineActivity, watchBaselineTaskResult);
        }

        // Find BpBaseline from available scheduled activities
        ScheduledActivity baselineActivity = findActivity(onceActivities, "Baseline");
        if (baselineActivity != null) {
            TaskResult baselineTaskResult = getMostRecentClientDataAsTaskResult(baselineActivity, taskFactory.getGson());
            baselineManager.setActivity(baselineActivity, baselineTaskResult);

            if (baselineManager.isInitialized()) {
                notifyAllBaselineManagerListenersAndClear();
            }
        }

        // Find BpFeedback from available scheduled activities
        ScheduledActivity feedbackActivity = findActivity(onceActivities, "Feedback");
        if (feedbackActivity != null) {
            // Feedback receives only the activity, without its client data.
            feedbackManager.setActivity(feedbackActivity);

            if (feedbackManager.isInitialized()) {
                notifyAllFeedbackManagerListenersAndClear();
            }
        }

        ScheduledActivity reminders = findActivity(onceActivities, "Reminders");
        if(reminders != null) {
            TaskResult reminderTaskResult = getMostRecentClientDataAsTaskResult(reminders, taskFactory.getGson());
            reminderManager.setActivity(reminders, reminderTaskResult);
        }

        // Find enhance profile activities from available scheduled activities
        List<ScheduledActivity> filteredScheduledActivities = new ArrayList<>();
        // Every task id starting with "Enhance Profile" is collected so all such activities reach
        // the manager together.
        for (ScheduledActivity scheduledActivity : onceActivities) {
            String activityIdentifier = getTaskId(scheduledActivity);
            if (activityIdentifier != null && activityIdentifier.startsWith(
                    "Enhance Profile")) {
                filteredScheduledActivities.add(scheduledActivity);
            }
        }

        // With a single completed activity this list holds at most that one entry, which is then
        // passed on its own.
        if (!filteredScheduledActivities.isEmpty()) {
            enhanceProfileManager.setActivityList(filteredScheduledActivities);

            if (enhanceProfileManager.isInitialized()) {
                notifyAllEnhanceProfileManagerListenersAndClear();
            }
        }
    }

    /**
     * Queues the listener first, so it is notified now, from the cached profile, or later when a
     * once-activity fetch feeds the manager.
     */
    public void waitForManagerInitialization(ProfileManagerInitializationListener listener) {
        profileListeners.add(listener);
        if (profileManager.isInitialized()) {
            notifyAllProfileManagerListenersAndClear();
        } else {
            ScheduledActivity profile = BpPrefs.getInstance().getCachedProfileActivity();
            if (profile == null) {
                // The fetch result is ignored here; initializeScheduledOnceActivityManagers
                // notifies the queued listener if the profile is found and initializes the
                // manager.
                getOnceActivities(new NoOpOnceActivitiesListener());
            } else {
                TaskResult profileTaskResult = getMostRecentClientDataAsTaskResult(profile, taskFactory.getGson());
                profileManager.setActivity(profile, profileTaskResult);
                // Notifies even if the cached activity leaves the manager uninitialized.
                notifyAllProfileManagerListenersAndClear();
            }
        }
    }

    private void notifyAllProfileManagerListenersAndClear() {
        // Copy then clear before calling out, so a listener that registers again during the
        // callback waits for the next round instead of being called twice.
        List<ProfileManagerInitializationListener> listeners = new ArrayList<>(profileListeners);
        profileListeners.clear();
        for (ProfileManagerInitializationListener listener : listeners) {
            listener.onInitialized(profileManager);
        }
    }

    /**
     * Queues the listener, then notifies now, loads from the cache, or starts a once-activity
     * fetch.
     */
    public void waitForManagerInitialization(BaselineManagerInitializationListener listener) {
        baselineListeners.add(listener);
        if (baselineManager.isInitialized()) {
            notifyAllBaselineManagerListenersAndClear();
        } else {
            ScheduledActivity watchBaseline = BpPrefs.getInstance()
                    .getCachedWatchBaselineActivity();
            ScheduledActivity baseline = BpPrefs.getInstance()
                    .getCachedBaselineActivity();
            // Only the cached baseline decides between the cache and a fetch; a missing watch
            // baseline is passed as null, and getMostRecentClientDataAsTaskResult returns null for
            // it.
            if (baseline == null) {
                getOnceActivities(new NoOpOnceActivitiesListener());
            } else {
                TaskResult watchBaselineTaskResult = getMostRecentClientDataAsTaskResult(watchBaseline, taskFactory.getGson());
                baselineManager.setWatchActivity(watchBaseline, watchBaselineTaskResult);
                TaskResult baselineTaskResult = getMostRecentClientDataAsTaskResult(baseline, taskFactory.getGson());
                baselineManager.setActivity(baseline, baselineTaskResult);
                notifyAllBaselineManagerListenersAndClear();
            }
        }
    }

    private void notifyAllBaselineManagerListenersAndClear() {
        List<BaselineManagerInitializationListener> listeners = new ArrayList<>(baselineListeners);
        baselineListeners.clear();
        for (BaselineManagerInitializationListener listener : listeners) {
            listener.onInitialized(baselineManager);
        }
    }

    /**
     * Same pattern as the profile overload, using the cached feedback activity.
     */
    public void waitForManagerInitialization(FeedbackManagerInitializationListener listener) {
        feedbackListeners.add(listener);
        if (feedbackManager.isInitialized()) {
            notifyAllFeedbackManagerListenersAndClear();
        } else {
            ScheduledActivity cachedFeedback = BpPrefs.getInstance()
                    .getCachedFeedbackActivity();
            if (cachedFeedback == null) {
                getOnceActivities(new NoOpOnceActivitiesListener());
            } else {
                feedbackManager.setActivity(cachedFeedback);
                notifyAllFeedbackManagerListenersAndClear();
            }
        }
    }

    private void notifyAllFeedbackManagerListenersAndClear() {
        List<FeedbackManagerInitializationListener> listeners = new ArrayList<>(feedbackListeners);
        feedbackListeners.clear();
        for (FeedbackManagerInitializationListener listener : listeners) {
            listener.onInitialized(feedbackManager);
        }
    }

    /**
     * Same pattern, using the cached list of enhance profile activities.
     */
    public void waitForManagerInitialization(EnhanceProfileManagerInitializationListener listener) {
        enhanceProfileListeners.add(listener);
        if (enhanceProfileManager.isInitialized()) {
            notifyAllEnhanceProfileManagerListenersAndClear();
        } else {
            List<ScheduledActivity> cachedEnhanceProfile = BpPrefs.getInstance()
                    .getCachedEnhanceProfileActivityList();
            // Only a null list starts a fetch; an empty cached list is handed to the manager and
            // listeners are notified.
            if (cachedEnhanceProfile == null) {
                getOnceActivities(new NoOpOnceActivitiesListener());
            } else {
                enhanceProfileManager.setActivityList(cachedEnhanceProfile);
                notifyAllEnhanceProfileManagerListenersAndClear();
            }
        }
    }

    private void notifyAllEnhanceProfileManagerListenersAndClear() {
        List<EnhanceProfileManagerInitializationListener> listeners = new ArrayList<>(
                enhanceProfileListeners);
        enhanceProfileListeners.clear();
        for (EnhanceProfileManagerInitializationListener listener : listeners) {
            listener.onInitialized(enhanceProfileManager);
        }
    }

    /**
     * Requests one day starting at the check-in manager's request date, then picks the returned
     * day that the manager counts as today.
     */
    private void getTodaysDailyActivities(final Activity activity) {
        if (isTodaysActivitiesBeingRequested) {
            return;
        } else {
            isTodaysActivitiesBeingRequested = true;
        }

        final DateTime todaysRequestDate = todaysActivitiesManager.getTodaysRequestDate();

        // Goes through getInstance, the registered provider, instead of calling this instance
        // directly.
        getInstance().getDailyActivities(todaysRequestDate,
                1,
                new BpDataProvider.BpDailyActivitiesListener() {
                    @Override
                    public void success(
                            TreeMap<DateTime, List<ScheduledActivity>> dailyActivities) {
                        isTodaysActivitiesBeingRequested = false;

                        Set<DateTime> dateTimes = dailyActivities.keySet();
                        for (DateTime dateTime : dateTimes) {
                            // The map may hold many days, such as the whole study after a first
                            // fetch, so each key is tested.
                            if (todaysActivitiesManager.isToday(dateTime)) {
                                todaysActivitiesManager.setTodaysActivities(dailyActivities.get(dateTime));
                                notifyAllTodaysActivitiesManagerListenersAndClear();
                                // Done with requests, return early
                                return;
                            }
                        }

                        // Did not find activities for today
                        DateTime joinedDate = getParticipantCreatedOn();
                        if (joinedDate == null) {
                            notifyAllTodaysActivitiesManagerListenersAndClear(
                                    new Throwable(NULL_CREATED_ON_ERROR));
                        } else {
                            // An empty today is explained by a device clock set before account
                            // creation, so the error names the date to set.
                            if (DateTime.now().isBefore(joinedDate)) {
                                String dateString = DateFormat
                                        .getDateTimeInstance(DateFormat.SHORT,
                                                DateFormat.SHORT)
                                        .format(joinedDate.toDate());
                                notifyAllTodaysActivitiesManagerListenersAndClear(new Throwable(
                                        "Current date & time is before your account was created. Please set device's date & time to after " +
                                                dateString));
                            } else {
                                notifyAllTodaysActivitiesManagerListenersAndClear(
                                        new Throwable(ERROR_FINDING_TODAYS_ACTIVITIES));
                            }
                        }
                    }

                    @Override
                    public void error(Throwable e) {
                        isTodaysActivitiesBeingRequested = false;
                        // An account-not-found error shows the sign-out dialog and leaves the
                        // queued listeners unnotified.
                        if (isUnrecoverableAccountNotFoundError(e)) {
                            showUnrecoverableAlert(activity);
                        } else {
                            notifyAllTodaysActivitiesManagerListenersAndClear(e);
                        }
                    }
                });
    }

    /**
     * Uses the current manager if it is initialized and its data still belongs to today; otherwise
     * fetches, and the listener is notified when that fetch ends.
     */
    public void waitForManagerInitialization(final Activity activity, TodaysActivitiesManagerInitializationListener listener) {
        todaysActivitiesListeners.add(listener);
        if (todaysActivitiesManager.isInitialized()
                && !todaysActivitiesManager.isTodaysDataStale()) {
            notifyAllTodaysActivitiesManagerListenersAndClear();
        } else {
            getTodaysDailyActivities(activity);
        }
    }

    private void notifyAllTodaysActivitiesManagerListenersAndClear() {
        List<TodaysActivitiesManagerInitializationListener> listeners = new ArrayList<>(
                todaysActivitiesListeners);
        todaysActivitiesListeners.clear();
        for (TodaysActivitiesManagerInitializationListener listener : listeners) {
            listener.onInitialized(todaysActivitiesManager);
        }
    }

    /**
     * Failure counterpart of the notifier above, with the same copy-then-clear order.
     */
    private void notifyAllTodaysActivitiesManagerListenersAndClear(Throwable e) {
        List<TodaysActivitiesManagerInitializationListener> listeners = new ArrayList<>(
                todaysActivitiesListeners);
        todaysActivitiesListeners.clear();
        for (TodaysActivitiesManagerInitializationListener listener : listeners) {
            listener.onInitializationFailed(e);
        }
    }

    /**
     * Answered at once, with no loading or queueing.
     */
    public void waitForManagerInitialization(BloodPressureInitializationListener listener) {
        listener.onInitialized(bloodPressureManager);
    }

    public void waitForManagerInitialization(AppDataInitializationListener listener) {
        listener.onInitialized(appDataManager);
    }

    public void waitForManagerInitialization(StressInitializationListener listener) {
        listener.onInitialized(stressManager);
    }

    /**
     * Lazily fills the reminder manager from the cached reminder activity; it is returned even
     * when nothing is cached and it stays uninitialized.
     */
    public BpReminderManager getReminderManager() {
        if (!reminderManager.isInitialized()) {
            ScheduledActivity cachedReminders = BpPrefs.getInstance().getCachedReminderActivity();
            if (cachedReminders != null) {
                TaskResult reminderTaskResult = getMostRecentClientDataAsTaskResult(cachedReminders, taskFactory.getGson());
                reminderManager.setActivity(cachedReminders, reminderTaskResult);
            }
        }
        return reminderManager;
    }

    /**
     * A null cuff state counts as not calibrated with that cuff.
     */
    public boolean isUserRawCalibratedWithAandD() {
        BpBaselineManager.CuffState cuffState = baselineManager.getRawWatchOnlyCuffState();
        return cuffState != null && cuffState == BpBaselineManager.CuffState.A_AND_D;
    }

    public boolean isUserRawCalibratedWithOtherCuff() {
        BpBaselineManager.CuffState cuffState = baselineManager.getRawWatchOnlyCuffState();
        return cuffState != null && cuffState == BpBaselineManager.CuffState.OTHER;
    }

    public String getCachedCalibrationTypeStringFromBaseline() {
        return BpBaselineManager.CuffState.cuffStateResultString(baselineManager.getCuffState());
    }

    public String getCachedRawWatchOnlyCalibrationTypeStringFromBaseline() {
        return BpBaselineManager.CuffState.cuffStateResultString(baselineManager.getRawWatchOnlyCuffState());
    }

    /**
     * Fixed study length in days, used for the cache window, request bounds and progress.
     */
    public int getStudyDurationInDays() {
        return 21;
    }

    /**
     * Example: with version code 120, keys 0 and 111 both qualify and 111, the last one seen, is
     * returned; with 50 only 0 qualifies. This relies on the ascending key order.
     */
    public int getMostRecentRequiredConsentVersionCode() {
        int requiredVersionCode = 0;
        for (Integer versionCode : REQUIRED_CONSENT_MAP.keySet()) {
            if (mAppVersionCode >= versionCode) {
                requiredVersionCode = versionCode;
            }
        }
        return requiredVersionCode;
    }

    public boolean hasSignedMostRecentRequiredConsent() {
        BpPrefs prefs = BpPrefs.getInstance();
        return prefs.hasSignedConsent(getMostRecentRequiredConsentVersionCode());
    }

    /**
     * Stores the signing time in epoch milliseconds under the currently required version code.
     */
    public void setHasSignedMostRecentRequiredConsent() {
        BpPrefs prefs = BpPrefs.getInstance();
        prefs.setHasSignedConsent(getMostRecentRequiredConsentVersionCode(),
                System.currentTimeMillis());
    }

    /**
     * Overwrites the stored time for the required version code with -1.
     */
    public void setHasNotSignedMostRecentRequiredConsent() {
        BpPrefs prefs = BpPrefs.getInstance();
        prefs.setHasSignedConsent(getMostRecentRequiredConsentVersionCode(), -1L);
    }

    @Nullable
    public DateTime getInterventionConsentDate() {
        DateTime signedConsentTime = BpPrefs.getInstance().getSignedConsentTime(
                INTERVENTION_CONSENT_VERSION_CODE);

        // If we didn't store the intervention consent time then we will fall back to the createdOn date of the participant
        if (signedConsentTime == null) {
            signedConsentTime = BpDataProvider.getInstance().getParticipantCreatedOn();

            if (signedConsentTime != null) {
                LogExt.e(LOG_TAG, "There is a bug in storing the intervention consent time");
            }
        }

        return signedConsentTime;
    }

    /**
     * Sets up any of the state that should be stored in the bridge researchstack state manger
     * that may be set by an APIs
     *
     * @param userSessionInfo The bridge provided user session info
     */
    public void setupUserState(UserSessionInfo userSessionInfo) {
        // A null session leaves every preference unchanged.
        if (userSessionInfo != null) {
            setParticipantCreatedOn(userSessionInfo);
            if (userSessionInfo.getFirstName() != null && userSessionInfo.getLastName() != null) {
                BpPrefs.getInstance().setUsersName(userSessionInfo.getFirstName()
                        + " " + userSessionInfo.getLastName());
            }

            if (userSessionInfo.getAttributes() != null) {
                // Session attributes are strings, so the consent time arrives as decimal
                // milliseconds.
                String consentTimeStringMiliseconds = userSessionInfo.getAttributes().get(
                        REQUIRED_CONSENT_SIGNED_TIME_PREFIX + "Intervention");
                if (consentTimeStringMiliseconds != null) {
                    try {
                        long miliseconds = Long.valueOf(consentTimeStringMiliseconds);
                        BpPrefs.getInstance().setHasSignedConsent(INTERVENTION_CONSENT_VERSION_CODE,
                                miliseconds);
                    } catch (NumberFormatException e) {
                        // A malformed number is logged and the stored consent time is left
                        // unchanged.
                        LogExt.e(BpAuthManagementActivity.class, e.getMessage());
                    }
                }

                // Opt-ins and groups are copied from the session only while none is stored
                // locally, so a locally stored choice wins over the session.
                if (!BpPrefs.getInstance().hasStoredSleepInterventionOptIn()) {
                    String optIn = userSessionInfo.getAttributes().get("sleepStudyOptIn");

                    // Only the exact strings true and false set the opt-in; any other value,
                    // including null, leaves it unset while the group may still be stored.
                    if ("true".equals(optIn)) {
                        LogExt.i(LOG_TAG, "User session says user has opted into the sleep study");
                        BpPrefs.getInstance().setUsersSleepStudyOptInStatus(true);
                    } else if ("false".equals(optIn)) {
                        LogExt.i(LOG_TAG, "User session says user has not opted into the sleep study");
                        BpPrefs.getInstance().setUsersSleepStudyOptInStatus(false);
                    }

                    String group = userSessionInfo.getAttributes().get("sleepStudyGroup");
                    if (group == null) {
                        LogExt.i(LOG_TAG, "User session is missing sleep study group");
                    } else {
                        LogExt.i(LOG_TAG, "User session has intervention group " + group);
                        BpPrefs.getInstance().setUsersSleepStudyGroup(group);
                    }
                }

                if (!BpPrefs.getInstance().hasStoredInterventionOptIn()) {
                    String optIn = userSessionInfo.getAttributes().get(
                            "interventionOptIn");

                    // Same exact-string rule as the sleep opt-in above.
                    if ("true".equals(optIn)) {
                        LogExt.i(LOG_TAG, "User session says user has opted into interventions");
                        BpPrefs.getInstance().setUsersInterventionOptInStatus(true);
                    } else if ("false".equals(optIn)) {
                        LogExt.i(LOG_TAG, "User session says user has denied interventions");
                        BpPrefs.getInstance().setUsersInterventionOptInStatus(false);
                    }

                    String interventionGroup = userSessionInfo.getAttributes().get("interventionGroup");
                    if (interventionGroup == null) {
                        LogExt.i(LOG_TAG, "User session is missing intervention group");
                    } else {
                        LogExt.i(LOG_TAG, "User session has intervention group " + interventionGroup);
                        BpPrefs.getInstance().setUsersInterventionGroup(interventionGroup);
                    }
                }
            }
        }
    }

    /**
     * This will create a subtask result with the given parent result.
     * Only results with step result identifiers that are in includeList will be copied to the subtask result
     * @param parentResult Parent result to link and copy results from
     * @param subResultIdentifier Subtask identifier
     * @param includeList List of step result identifiers to be included in the subtask results (if available in parentResult)
     * @return the subtask result
     */
    public static TaskResult createSubtaskResult(TaskResult parentResult, String subResultIdentifier, List<String> includeList) {
        // Example: includeList [a, b] with parent results a and c gives a subtask holding only a;
        // included identifiers missing from the parent are skipped.
        TaskResult subResult = new TaskResult(subResultIdentifier);
        subResult.setStartDate(parentResult.getStartDate());
        subResult.setEndDate(parentResult.getEndDate());
        for (Result result : BpTaskHelper.flattenResults(parentResult)) {
            // Only StepResult instances can go into the subtask; other Result kinds are skipped.
            if (result instanceof StepResult && includeList.contains(result.getIdentifier())) {
                subResult.setStepResultForStepIdentifier(result.getIdentifier(), (StepResult)result);
            }
        }
        return subResult;
    }

    @NonNull
    public BpCheckInManager.CheckInHolder nextCheckIn() {
        return todaysActivitiesManager.nextCheckIn();
    }

    /**
     * Returns null when the activity or its task is missing; callers compare with constant.equals,
     * so null never matches.
     */
    public static String getTaskId(ScheduledActivity scheduledActivity) {
        String taskId = null;
        if (scheduledActivity.getActivity() != null
                && scheduledActivity.getActivity().getTask() != null) {
            taskId = scheduledActivity.getActivity().getTask().getIdentifier();
        }
        return taskId;
    }

    /**
     * Returns the first match; later activities with the same task id are ignored.
     */
    public static ScheduledActivity findActivity(List<ScheduledActivity> scheduledActivities, String taskId) {
        if (taskId == null || scheduledActivities == null) {
            return null;
        }

        for (ScheduledActivity scheduledActivity : scheduledActivities) {
            if (taskId.equals(BpDataProvider.getTaskId(scheduledActivity))) {
                return scheduledActivity;
            }
        }

        return null;
    }

    /**
     * A null guid never matches, so callers that add when this returns null keep every activity
     * without a guid.
     */
    public static ScheduledActivity activityWithGuid(List<ScheduledActivity> scheduledActivityList, String guid) {
        if (guid == null) {
            return null;
        }

        for (ScheduledActivity scheduledActivity : scheduledActivityList) {
            if (guid.equals(scheduledActivity.getGuid())) {
                return scheduledActivity;
            }
        }

        return null;
    }

    @VisibleForTesting
    void log(String logMessage) {
        // Single debug-log path for this class's request and sync tracing.
        LogExt.d(BpDataProvider.class, logMessage);
    }

    /**
     * Left empty, so nothing is done with the initial task result here.
     */
    @Override
    public void processInitialTaskResult(Context context, TaskResult taskResult) {
    }

    // Used to trigger loading of the once activities when nobody needs the result directly
    private class NoOpOnceActivitiesListener implements BpOnceActivitiesListener {
        @Override
        public void success(List<ScheduledActivity> onceActivities) {
        }

        @Override
        public void error(String errorMessage) {
        }
    }
}
