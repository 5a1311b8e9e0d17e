/*
 * Stores the study app's per-user settings and flags in Android SharedPreferences, and routes
 * scheduled-activity caching to three DAO objects. init builds the single instance and getInstance
 * returns it; getInstance throws until init has run. Most values live in the default preferences
 * file. Blood pressure recorder values live in a separate private file, and listed legacy keys are
 * moved into it while the instance is built. Measurements are stored as Gson JSON, the onboarding
 * result as Base64 serialized bytes, and dates as ISO strings or epoch milliseconds; clear wipes
 * the default file and all three activity caches.
 */
package org.callatra.bridge.researchstack;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.util.Log;

import com.google.gson.Gson;
import com.samsung.sra.ucsf.gamecore.data.result.IntroSleepInterventionResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.utils.LogExt;
import org.researchstack.backbone.utils.SerializableUtils;
import org.callatra.bridge.rest.model.ScheduledActivity;
import org.callatra.research.bp.reminder.BpReminderManager;
import org.callatra.research.bp.step.active.BloodPressureRecorder;

public class BpPrefs {

  public static final String LOG_TAG = BpPrefs.class.getCanonicalName();
  /**
   * Parses with withOffsetParsed, so a stored string ending in +02:00 comes back as a DateTime in
   * that fixed offset rather than being shifted into the device's default zone.
   */
  public static final DateTimeFormatter FORMATTER = ISODateTimeFormat.dateTime().withOffsetParsed();

  /**
   * Set by init and replaced on each later init call; getInstance never creates it lazily.
   */
  private static BpPrefs instance;

  private final SharedPreferences prefs;
  /**
   * Private file named bpRecorderPrefs that holds blood pressure recorder values; clear does not
   * touch it.
   */
  private final SharedPreferences bpRecorderPrefs;

  /**
   * Holds activities that have an expiry date, cached per day; updateActivity decides whether an
   * activity goes here or to onceActivities.
   */
  protected DailyActivitiesDAO dailyActivities;
  protected OnceActivitiesDAO onceActivities;
  /**
   * Activities queued for sending to the server, added and removed one at a time through the
   * methods under Daily and Once Activities.
   */
  protected ActivityListDAO needUpdatedOnBridgeActivities;

  private Gson gson = new Gson();

  public SharedPreferences getPrefs() {
    return this.prefs;
  }

  @VisibleForTesting
  BpPrefs(Context appContext) {
    // Must run before createBpRecorderPrefs, which reads this.prefs as the source of the legacy
    // values to move; swapping the two lines would pass null.
    this.prefs = createPrefs(appContext);
    this.bpRecorderPrefs = createBpRecorderPrefs(appContext);

    this.dailyActivities = new DailyActivitiesDAO(appContext);
    this.onceActivities = new OnceActivitiesDAO(appContext);
    this.needUpdatedOnBridgeActivities = new NeedUpdatedOnBridgeActivitesDAO(appContext);
  }

  /**
   * Package-private so a test subclass can supply its own preferences instead of the default file.
   */
  @VisibleForTesting
  SharedPreferences createPrefs(Context appContext) {
    return PreferenceManager.getDefaultSharedPreferences(appContext);
  }

  @VisibleForTesting
  SharedPreferences createBpRecorderPrefs(Context appContext) {
    // MODE_PRIVATE limits the file to this app.
    SharedPreferences bpRecorderPrefs = appContext.getSharedPreferences("bpRecorderPrefs",
            Context.MODE_PRIVATE);
    // Reads the prefs field, so this depends on the constructor having assigned it first.
    transferOldValuesToNewBpPrefsIfApplicable(prefs, bpRecorderPrefs);
    return bpRecorderPrefs;
  }

  public static void init(Context appContext) {
    // Each call builds a fresh instance, which reruns the legacy transfer check and creates new
    // DAO objects.
    BpPrefs.instance = new BpPrefs(appContext);
  }

  public static BpPrefs getInstance() {
    // Fails fast instead of returning null, so a missing init shows up at the first access.
    if (instance == null) {
      throw new RuntimeException(
          "BpPrefs instance is null. Make sure it is initialized in ResearchStack before " +
              "calling.");
    }
    return instance;
  }

  // Reminder settings

  public void setReminderFrequency(BpReminderManager.Frequency freq, BpReminderManager.Type type) {
    String reminderTypeStr = String.valueOf(type);
    // freq must be non-null because value() is called on it; getReminderFrequency turns the stored
    // string back into a Frequency with fromString.
    String freqStr = freq.value();
    LogExt.d(BpPrefs.class, "Setting " + reminderTypeStr + " frequency = " + freqStr);

    String key = getFrequencyKeyForReminderType(type);
    // commit writes synchronously, so the frequency is on disk before this returns;
    // hasReminderBeenSet checks this same key.
    prefs.edit().putString(key, freq.value()).commit();
  }

  public BpReminderManager.Frequency getReminderFrequency(BpReminderManager.Type type) {
    String key = getFrequencyKeyForReminderType(type);

    // When no frequency was ever stored, fromString receives null; what it returns then depends on
    // fromString.
    String freqStr = prefs.getString(key, null);
    return BpReminderManager.Frequency.fromString(freqStr);
  }

  public void setReminderTime(String timeStr, BpReminderManager.Type type) {
    String reminderTypeStr = String.valueOf(type);
    LogExt.d(BpPrefs.class, "Setting " + reminderTypeStr + " timeStr = " + timeStr);

    String key = getTimeKeyForReminderType(type);
    prefs.edit().putString(key, timeStr).commit();
  }

  /**
   * Only the frequency key counts, so a stored time with no frequency still reports false.
   */
  public boolean hasReminderBeenSet(BpReminderManager.Type type) {
    String key = getFrequencyKeyForReminderType(type);
    String freqStr = prefs.getString(key, null);
    return freqStr != null;
  }

  public String getReminderTime(BpReminderManager.Type type) {
    String key = getTimeKeyForReminderType(type);
    // An unset time falls back to the check-in window start for the type, e.g. MORNING uses
    // BpCheckInManager.MORINING_START_TIME.
    String defValue = getDefaultTimeForReminderType(type);

    return prefs.getString(key, defValue);
  }

  /**
   * Unlike getReminderTime, returns null when no time was stored, so callers can tell a chosen
   * time from the default.
   */
  public String getReminderTimeWithNullDefault(BpReminderManager.Type type) {
    String key = getTimeKeyForReminderType(type);

    return prefs.getString(key, null);
  }

  public void setRemindersOnGlobal(boolean remindersOn) {
    LogExt.d(BpPrefs.class, "Setting remindersOnGlobal = " + remindersOn);
    prefs.edit().putBoolean(KEY_REMINDERS_NOTIFICATIONS_GLOBAL, remindersOn).apply();
  }

  public boolean getRemindersOnGlobal() {
    // Defaults to true, so reminders count as on until turned off; hasRemindersOnGlobal shows
    // whether a value was ever written.
    return prefs.getBoolean(KEY_REMINDERS_NOTIFICATIONS_GLOBAL, true);
  }

  public boolean hasRemindersOnGlobal() {
    return prefs.contains(KEY_REMINDERS_NOTIFICATIONS_GLOBAL);
  }

  // Getters and setters

  public DateTime getParticipantCreatedOn() {
    String dateStr = prefs.getString(KEY_PARTICIPANT_CREATED_ON_DATE, null);
    if (dateStr == null) {
      return null;
    }
    // Keeps the offset the string was stored with; see FORMATTER.
    return FORMATTER.parseDateTime(dateStr);
  }

  public void setParticipantCreatedOn(DateTime date) {
    // Null removes the key so the getter returns null again instead of parsing a stale date.
    if (date == null) {
      prefs.edit().remove(KEY_PARTICIPANT_CREATED_ON_DATE).commit();
      return;
    }
    String dateStr = FORMATTER.print(date);
    prefs.edit().putString(KEY_PARTICIPANT_CREATED_ON_DATE, dateStr).commit();
  }

  public boolean getHasSetBaseline() {
    return prefs.getBoolean(KEY_HAS_SET_BP_BASELINE, false);
  }

  public void setHasSetBaseline() {
    prefs.edit().putBoolean(KEY_HAS_SET_BP_BASELINE, true).commit();
  }

  public boolean getIsCalibrated() {
    return prefs.getBoolean(KEY_IS_CALIBRATED, false);
  }

  public void setIsCalibrated(boolean isCalibrated) {
    prefs.edit().putBoolean(KEY_IS_CALIBRATED, isCalibrated).commit();
  }

  public boolean getHasSetWatchBaseline() {
    return prefs.getBoolean(KEY_HAS_SET_BP_WATCH_BASELINE, false);
  }

  public void setHasSetWatchBaseline() {
    prefs.edit().putBoolean(KEY_HAS_SET_BP_WATCH_BASELINE, true).commit();
  }

  public boolean getHasAskedIfUserWantsToCalibrateWatch() {
    return prefs.getBoolean(KEY_HAS_ASKED_BP_WATCH_BASELINE, false);
  }

  public void setHasAskedIfUserWantsToCalibrateWatch() {
    prefs.edit().putBoolean(KEY_HAS_ASKED_BP_WATCH_BASELINE, true).commit();
  }

  public BpMeasurement getMostRecentBloodPressure() {
    String bpString = prefs.getString(KEY_MOST_RECENT_BP, null);
    if (bpString == null) {
      return null;
    }
    // Reads the JSON written by setMostRecentBloodPressure back into a BpMeasurement.
    return gson.fromJson(bpString, BpMeasurement.class);
  }

  public BpMeasurement getSecondMostRecentBloodPressure() {
    String bpString = prefs.getString(KEY_PREVIOUS_MOST_RECENT_BP, null);
    if (bpString == null) {
      return null;
    }
    return gson.fromJson(bpString, BpMeasurement.class);
  }

  public void setMostRecentBloodPressure(TaskResult taskResult) {
    // Null clears both the latest and the previous measurement.
    if (taskResult == null) {
      prefs.edit().remove(KEY_MOST_RECENT_BP).apply();
      prefs.edit().remove(KEY_PREVIOUS_MOST_RECENT_BP).apply();
      return;
    }

    // When setting a new most recent BP, set the previous most recent BP to the current most recent
    // BP beforehand.
    String mostRecentBpString = prefs.getString(KEY_MOST_RECENT_BP, null);
    // Shifts the history one slot: if A is stored and B arrives, previous becomes A and latest
    // becomes B, and the older previous value is dropped. If nothing is stored yet, previous is
    // left unchanged.
    if (mostRecentBpString != null) {
      prefs.edit().putString(KEY_PREVIOUS_MOST_RECENT_BP, mostRecentBpString).apply();
    }

    // createFrom returns null when the task result cannot be turned into a measurement.
    BpMeasurement bpMeasurement = BpMeasurement.createFrom(taskResult);
    if (bpMeasurement == null) {
      log("Cannot set most recent blood pressure, it is incorrectly formatted");
      return;
    }
    String bpString = gson.toJson(bpMeasurement, BpMeasurement.class);
    prefs.edit().putString(KEY_MOST_RECENT_BP, bpString).apply();
  }

  public TaskResult getOnboardingTaskResult() {
    String serializedTaskResult = prefs.getString(KEY_ONBOARDING_TASK_RESULT, null);
    if (serializedTaskResult == null) {
      return null;
    }

    // Decodes the Base64 text back into a Java serialized object; anything that is not a
    // TaskResult yields null.
    Serializable resultObject = SerializableUtils.fromBase64String(serializedTaskResult);
    if (resultObject instanceof TaskResult) {
      return (TaskResult) resultObject;
    } else {
      return null;
    }
  }

  public void setOnboardingTaskResult(TaskResult taskResult) {
    if (taskResult == null) {
      prefs.edit().remove(KEY_ONBOARDING_TASK_RESULT).apply();
    } else {
      String serializedTaskResult = SerializableUtils.toBase64String(taskResult);
      // A null string from toBase64String means serialization failed; the earlier stored result is
      // then left in place.
      if (serializedTaskResult == null) {
        LogExt.e(BpPrefs.class, "Error saving onboarding task result");
        return;
      }
      prefs.edit().putString(KEY_ONBOARDING_TASK_RESULT, serializedTaskResult).apply();
    }
  }

  public String getUsersName() {
    return prefs.getString(KEY_USERS_NAME, null);
  }

  public void setUsersName(String name) {
    if (name == null) {
      prefs.edit().remove(KEY_USERS_NAME).apply();
    } else {
      prefs.edit().putString(KEY_USERS_NAME, name).apply();
    }
  }

  public boolean hasUserSeenSleepIntro(int userAge) {
    // Each age gets its own flag because the number is appended to the key, e.g. age 34 reads
    // has_user_seen_sleep_intro34.
    return prefs.getBoolean(KEY_HAS_USER_SEEN_SLEEP_INTRO + userAge, false);
  }

  public void setHasUserSeenSleepIntro(Boolean seen, int userAge) {
    // A null value removes the flag, so the getter falls back to false.
    if (seen == null) {
      prefs.edit().remove(KEY_HAS_USER_SEEN_SLEEP_INTRO + userAge).commit();
    } else {
      prefs.edit().putBoolean(KEY_HAS_USER_SEEN_SLEEP_INTRO + userAge, seen).commit();
    }
  }

  public String getUsersSleepStudyGroup() {
    return prefs.getString(KEY_USERS_SLEEP_STUDY_GROUP, null);
  }

  public void setUsersSleepStudyGroup(String group) {
    if (group == null) {
      prefs.edit().remove(KEY_USERS_SLEEP_STUDY_GROUP).commit();
    } else {
      prefs.edit().putString(KEY_USERS_SLEEP_STUDY_GROUP, group).commit();
    }
  }

  public Boolean getUsersSleepStudyOptInStatus() {
    // getBoolean cannot tell a missing key from false, so contains is checked first; null means no
    // answer has been stored yet.
    if (!hasStoredSleepInterventionOptIn()) {
      return null;
    }
    return prefs.getBoolean(KEY_USERS_SLEEP_STUDY_OPT_IN_STATUS, false);
  }

  public void setUsersSleepStudyOptInStatus(Boolean optIn) {
    if (optIn == null) {
      prefs.edit().remove(KEY_USERS_SLEEP_STUDY_OPT_IN_STATUS).commit();
    } else {
      prefs.edit().putBoolean(KEY_USERS_SLEEP_STUDY_OPT_IN_STATUS, optIn).commit();
    }
  }

  public boolean hasStoredSleepInterventionOptIn() {
    return prefs.contains(KEY_USERS_SLEEP_STUDY_OPT_IN_STATUS);
  }

  public String getUsersInterventionGroup() {
    return prefs.getString(KEY_USERS_INTERVENTION_GROUP, null);
  }

  public void setUsersInterventionGroup(String group) {
    if (group == null) {
      prefs.edit().remove(KEY_USERS_INTERVENTION_GROUP).commit();
    } else {
      prefs.edit().putString(KEY_USERS_INTERVENTION_GROUP, group).commit();
    }
  }

  public Boolean getUsersInterventionOptInStatus() {
    // Same three-way result as the sleep study status: null, true or false.
    if (!hasStoredInterventionOptIn()) {
      return null;
    }
    return prefs.getBoolean(KEY_USERS_INTERVENTION_OPT_IN_STATUS, false);
  }

  public void setUsersInterventionOptInStatus(Boolean optIn) {
    if (optIn == null) {
      prefs.edit().remove(KEY_USERS_INTERVENTION_OPT_IN_STATUS).commit();
    } else {
      prefs.edit().putBoolean(KEY_USERS_INTERVENTION_OPT_IN_STATUS, optIn).commit();
    }
  }

  public boolean hasStoredInterventionOptIn() {
    return prefs.contains(KEY_USERS_INTERVENTION_OPT_IN_STATUS);
  }

  public void setSleepIntroResult(IntroSleepInterventionResult result) {
    // A null result changes nothing; earlier times are not cleared.
    if (result == null) {
      return;
    }

    // One editor holds all four values, so wake and bed times are saved in a single apply.
    SharedPreferences.Editor editor = prefs.edit();

    // Each time is written only when present, so a result that has only a bedtime keeps the
    // earlier wake time.
    if (result.getWakeTimeResult() != null) {
      editor.putInt(KEY_USERS_WAKE_HOUR, result.getWakeTimeResult().getHour());
      editor.putInt(KEY_USERS_WAKE_MIN, result.getWakeTimeResult().getMinutes());
    }

    if (result.getBedtimeResult() != null) {
      editor.putInt(KEY_USERS_BED_HOUR, result.getBedtimeResult().getHour());
      editor.putInt(KEY_USERS_BED_MIN, result.getBedtimeResult().getMinutes());
    }

    editor.apply();
  }

  public int getSleepIntroBedHour() {
    // -1 marks a missing bedtime hour; the three getters below use the same marker.
    return prefs.getInt(KEY_USERS_BED_HOUR, -1);
  }

  public int getSleepIntroBedMinutes() {
    return prefs.getInt(KEY_USERS_BED_MIN, -1);
  }

  public int getSleepIntroWakeHour() {
    return prefs.getInt(KEY_USERS_WAKE_HOUR, -1);
  }

  public int getSleepIntroWakeMinutes() {
    return prefs.getInt(KEY_USERS_WAKE_MIN, -1);
  }

  public boolean getFailedToSyncParticipant() {
    return prefs.getBoolean(KEY_PARTICIPANT_FAILED_TO_SYNC, false);
  }

  public void setFailedToSyncParticipant(boolean failed) {
    prefs.edit().putBoolean(KEY_PARTICIPANT_FAILED_TO_SYNC, failed).apply();
  }

  public boolean getMemoryV1EncodingComplete() {
    return prefs.getBoolean(KEY_MEMORY_V1_ENCODING_COMPLETED, false);
  }

  public void setMemoryV1EncodingComplete(boolean complete) {
    prefs.edit().putBoolean(KEY_MEMORY_V1_ENCODING_COMPLETED, complete).apply();
  }

  public boolean getMemoryV2EncodingComplete() {
    return prefs.getBoolean(KEY_MEMORY_V2_ENCODING_COMPLETED, false);
  }

  public void setMemoryV2EncodingComplete(boolean complete) {
    prefs.edit().putBoolean(KEY_MEMORY_V2_ENCODING_COMPLETED, complete).apply();
  }

  public int getCachedAge() {
    // -1 when no age is cached.
    return prefs.getInt(KEY_CACHED_AGE, -1);
  }

  public void setCachedAge(int age) {
    prefs.edit().putInt(KEY_CACHED_AGE, age).apply();
  }

  public String getCachedCountry() {
    return prefs.getString(KEY_CACHED_COUNTRY, "");
  }

  public void setCachedCountry(String country) {
    prefs.edit().putString(KEY_CACHED_COUNTRY, country).apply();
  }

  // Daily and Once Activities

  public void updateActivity(ScheduledActivity activity) {
    // An activity with no expiry date goes to the once cache; any activity with an expiry date
    // goes to the daily cache.
    if (activity.getExpiresOn() == null) {
      log("updating once activity");
      onceActivities.updateActivity(activity);
    } else {
      log("updating daily activity");
      dailyActivities.updateActivity(activity);
    }
  }

  public void cacheDailyActivities(TreeMap<DateTime, List<ScheduledActivity>> activities) {
    log("caching daily activities");
    dailyActivities.cacheActivities(activities);
  }

  public TreeMap<DateTime, List<ScheduledActivity>> getCachedDailyActivities(DateTime startDate,
      int durationInDays) {
    log("loading daily activities from the cache");
    // Both the start date and the day count are passed through unchanged, so the DAO decides which
    // days fall in the range.
    return dailyActivities.getDailyActivityData(startDate, durationInDays);
  }

  public boolean hasCachedDailyActivities(DateTime startDate, int durationInDays) {
    boolean result = dailyActivities.hasCachedData(startDate, durationInDays);
    log((result ? "true" : "false") + "has cached daily activities from " + startDate.toString()
        + " with duration in days " + durationInDays);
    return result;
  }

  public boolean hasCachedOnceActivities() {
    boolean hasList = onceActivities.hasActivityList();
    log("has cached once activities = " + (hasList ? "true" : "false"));
    return hasList;
  }

  public List<ScheduledActivity> getOnceActivities() {
    log("Accessing cached once activities");
    return onceActivities.getActivityList();
  }

  public void cacheOnceActivities(List<ScheduledActivity> activities) {
    log("caching once activities");
    onceActivities.cacheActivityList(activities);
  }

  public void addActivityThatNeedsUpdatedOnBridge(ScheduledActivity activity) {
    log("Adding activity that needs updated on bridge");
    // Goes through the DAO's updateActivity rather than a separate add method.
    needUpdatedOnBridgeActivities.updateActivity(activity);
  }

  public void removeActivityThatNeedsUpdatedOnBridge(ScheduledActivity activity) {
    log("Removing activity that needs updated on bridge");
    needUpdatedOnBridgeActivities.removeActivity(activity);
  }

  public List<ScheduledActivity> getActivitiesThatNeedUpdatedOnBridge() {
    return needUpdatedOnBridgeActivities.getActivityList();
  }

  public boolean hasCachedBaselineActivity() {
    // Looks the activity up on every call, scanning the once list.
    return getCachedBaselineActivity() != null;
  }

  public ScheduledActivity getCachedBaselineActivity() {
    // Matches the task id exactly, as returned by BpDataProvider.getTaskId; the getters below work
    // the same way with their own ids.
    return getCachedOnceActivity("Baseline");
  }

  public ScheduledActivity getCachedWatchBaselineActivity() {
    return getCachedOnceActivity("WatchBaseline");
  }

  public ScheduledActivity getCachedProfileActivity() {
    return getCachedOnceActivity("Background Survey");
  }

  public ScheduledActivity getCachedFeedbackActivity() {
    return getCachedOnceActivity("Feedback");
  }

  public ScheduledActivity getCachedReminderActivity() {
    return getCachedOnceActivity("Reminders");
  }

  public List<ScheduledActivity> getCachedEnhanceProfileActivityList() {
    // Prefix match, so every once activity whose task id begins with Enhance Profile is included.
    return getCachedActivityListStartsWithPrefix("Enhance Profile");
  }

  // Returns the ScheduledActivity cached in onceActivities if there is one for the given taskId
  // or null if no ScheduledActivity exists in onceActivities for the given taskId
  private ScheduledActivity getCachedOnceActivity(String taskId) {
    if (taskId == null) {
      return null;
    }

    // Checks hasActivityList before reading, and still handles a null list.
    if (!onceActivities.hasActivityList()) {
      return null;
    }
    List<ScheduledActivity> onceActivityList = onceActivities.getActivityList();
    if (onceActivityList == null) {
      return null;
    }

    ScheduledActivity scheduledActivity = null;
    // Scans in list order, and the first activity whose task id equals taskId wins, so later
    // duplicates are ignored. Calling equals on taskId means a null id from getTaskId simply does
    // not match.
    for (ScheduledActivity sa : onceActivityList) {
      if (taskId.equals(BpDataProvider.getTaskId(sa))) {
        scheduledActivity = sa;
        break;
      }
    }
    return scheduledActivity;
  }

  // Returns only the ScheduledActivities cached in onceActivities that starts with the
  // given prefix or null if none are found
  private List<ScheduledActivity> getCachedActivityListStartsWithPrefix(String prefix) {
    if (prefix == null) {
      return null;
    }

    if (!onceActivities.hasActivityList()) {
      return null;
    }
    List<ScheduledActivity> onceActivityList = onceActivities.getActivityList();
    if (onceActivityList == null) {
      return null;
    }

    List<ScheduledActivity> scheduledActivityList = new ArrayList<>();
    for (ScheduledActivity sa : onceActivityList) {
      String taskId = BpDataProvider.getTaskId(sa);
      // Null task ids are skipped and startsWith is case-sensitive, e.g. prefix Enhance Profile
      // matches Enhance Profile Sleep but not enhance profile sleep.
      if (taskId != null && taskId.startsWith(prefix)) {
        scheduledActivityList.add(sa);
      }
    }

    return scheduledActivityList.isEmpty() ? null : scheduledActivityList;
  }

  // Check ins

  public boolean hasCompletedCheckIn(String checkInId, DateTime dateTime) {
    String key = createCheckInCompletedKey(checkInId, dateTime);
    // A missing key reads as false, so a check-in counts as done only after setHasCompletedCheckIn
    // was called with the same id and date.
    return prefs.getBoolean(key, false);
  }

  public void setHasCompletedCheckIn(String checkInId, DateTime dateTime) {
    String key = createCheckInCompletedKey(checkInId, dateTime);
    // commit writes before returning; within this class only clear resets the flag.
    prefs.edit().putBoolean(key, true).commit();
  }

  // @param consentPermissionId the permission id of the consent to check
  // @return true if a signed consent time is stored for the given permission id
  public boolean hasSignedConsent(int consentPermissionId) {
    // -1 marks no stored time. The key is signedConsentTime followed by the id, e.g. id 3 reads
    // signedConsentTime3; a stored 0 counts as signed.
    long millis = prefs.getLong(KEY_CONSENT_SIGNED + consentPermissionId, -1);
    return millis >= 0;
  }

  // @param consentPermissionId the permission id of the consent to check
  // @return the time the consent was signed or null if none is stored
  @Nullable
  public DateTime getSignedConsentTime(int consentPermissionId) {
    // Boxed to Long but checked against the same -1 marker as hasSignedConsent.
    Long millis = prefs.getLong(KEY_CONSENT_SIGNED + consentPermissionId, -1);
    if (millis < 0) {
      return null;
    }
    return new DateTime(millis);
  }

  // @param consentPermissionId the permission id of the consent
  // @param millis the signed time; a negative value removes the stored time
  public void setHasSignedConsent(int consentPermissionId, long millis) {
    if (millis < 0) {
      // Removing the key instead of storing a negative value keeps the consent absent for both
      // getters.
      prefs.edit().remove(KEY_CONSENT_SIGNED + consentPermissionId).commit();
    } else {
      prefs.edit().putLong(KEY_CONSENT_SIGNED + consentPermissionId, millis).commit();
    }
  }

  /**
   * Keys in the default prefs file; changing a value here makes data already stored under the old
   * key unreachable.
   */
  private static final String KEY_HAS_SET_BP_BASELINE = "has_set_bp_baseline";
  private static final String KEY_IS_CALIBRATED = "is_calibrated";
  private static final String KEY_HAS_SET_BP_WATCH_BASELINE = "has_set_bp_watch_baseline";
  private static final String KEY_HAS_ASKED_BP_WATCH_BASELINE = "has_asked_bp_watch_baseline";
  private static final String KEY_MOST_RECENT_BP = "most_recent_bp_results";
  private static final String KEY_PREVIOUS_MOST_RECENT_BP = "previous_most_recent_bp_results";
  private static final String KEY_PARTICIPANT_CREATED_ON_DATE = "participant_created_on_date";
  private static final String KEY_PARTICIPANT_FAILED_TO_SYNC = "participant_failed_to_sync";
  /**
   * Only a prefix; createCheckInCompletedKey appends the check-in id and a date key to it.
   */
  private static final String KEY_COMPLETED_CHECK_IN_PREFIX = "completed_check_in";

  private static final String KEY_ONBOARDING_TASK_RESULT = "onboarding_task_result";

  private static final String KEY_USERS_NAME = "users_name";

  // Used for sleep study
  private static final String KEY_USERS_SLEEP_STUDY_GROUP = "users_sleep_study_group";
  private static final String KEY_USERS_SLEEP_STUDY_OPT_IN_STATUS = "users_sleep_study_opt_in_status";

  // Used for sleep intervention
  private static final String KEY_HAS_USER_SEEN_SLEEP_INTRO = "has_user_seen_sleep_intro";
  private static final String KEY_USERS_INTERVENTION_GROUP = "users_intervention_group";
  private static final String KEY_USERS_INTERVENTION_OPT_IN_STATUS =
      "users_intervention_opt_in_status";
  private static final String KEY_USERS_WAKE_HOUR = "users_sleep_intervention_wake_hour";
  private static final String KEY_USERS_WAKE_MIN = "users_sleep_intervention_wake_min";
  private static final String KEY_USERS_BED_HOUR = "users_sleep_intervention_bed_hour";
  private static final String KEY_USERS_BED_MIN = "users_sleep_intervention_bed_min";

  private static final String KEY_MEMORY_V1_ENCODING_COMPLETED = "cognitive_v1_encoding_completed";
  private static final String KEY_MEMORY_V2_ENCODING_COMPLETED = "cognitive_v2_encoding_completed";

  private static final String KEY_CACHED_AGE = "users_age";
  private static final String KEY_CACHED_COUNTRY = "users_country";

  private static final String KEY_CONSENT_SIGNED = "signedConsentTime";

  // Constants for reminder notification settings
  public static final String KEY_REMINDER_FREQUENCY_MORNING = "reminder_frequency_morning";
  public static final String KEY_REMINDER_FREQUENCY_EVENING = "reminder_frequency_evening";
  public static final String KEY_REMINDER_FREQUENCY_BODY_AND_MIND
      = "reminder_frequency_body_and_mind";

  public static final String KEY_REMINDER_TIME_MORNING = "reminder_time_morning";
  public static final String KEY_REMINDER_TIME_EVENING = "reminder_time_evening";
  public static final String KEY_REMINDER_TIME_BODY_AND_MIND = "reminder_time_body_and_mind";

  /**
   * Public, like the reminder keys above, so other code can read these keys directly from the
   * default prefs.
   */
  public static final String KEY_REMINDERS_NOTIFICATIONS_GLOBAL = "reminder_notifications_global";

  @VisibleForTesting
  void log(String message) {
    Log.d(LOG_TAG, message);
  }

  private String createCheckInCompletedKey(String checkInId, DateTime dateTime) {
    // Joins the parts with no separator: the prefix, the check-in id, then
    // DailyActivitiesDAO.getActivitiesKey for the date. The result is one flag per check-in id per
    // date key used by the daily cache.
    String key = KEY_COMPLETED_CHECK_IN_PREFIX + checkInId;
    key += DailyActivitiesDAO.getActivitiesKey(dateTime);
    return key;
  }

  public SharedPreferences getBpRecorderPrefs() {
    return bpRecorderPrefs;
  }

  public void clear() {
    log("Clearing all prefs, dailyActivities, and onceActivities");
    // Empties the three activity caches and then every key in the default prefs, including
    // reminder and consent values; bpRecorderPrefs is not cleared.
    dailyActivities.clear();
    onceActivities.clear();
    needUpdatedOnBridgeActivities.clear();
    // commit is synchronous, so the default prefs are empty as soon as this returns.
    prefs.edit().clear().commit();
  }

  public String getFrequencyKeyForReminderType(BpReminderManager.Type type) {
    String key = null;
    // Switching on a null type throws NullPointerException; a type not listed logs a warning and
    // returns a null key.
    switch (type) {
      case MORNING:
        key = KEY_REMINDER_FREQUENCY_MORNING;
        break;
      case EVENING:
        key = KEY_REMINDER_FREQUENCY_EVENING;
        break;
      case BODY_AND_MIND:
        key = KEY_REMINDER_FREQUENCY_BODY_AND_MIND;
        break;
      default:
        Log.w(LOG_TAG, "Unrecognized Reminder type: " + type.name());
    }
    return key;
  }

  public String getTimeKeyForReminderType(BpReminderManager.Type type) {
    String key = null;
    // Same mapping as the frequency keys, but to the time keys.
    switch (type) {
      case MORNING:
        key = KEY_REMINDER_TIME_MORNING;
        break;
      case EVENING:
        key = KEY_REMINDER_TIME_EVENING;
        break;
      case BODY_AND_MIND:
        key = KEY_REMINDER_TIME_BODY_AND_MIND;
        break;
      default:
        Log.w(LOG_TAG, "Unrecognized Reminder type: " + type.name());
    }
    return key;
  }

  private String getDefaultTimeForReminderType(BpReminderManager.Type type) {
    String key = null;
    // BODY_AND_MIND falls back to the afternoon start time; the value returned is a time string,
    // not a key.
    switch (type) {
      case MORNING:
        key = BpCheckInManager.MORINING_START_TIME;
        break;
      case EVENING:
        key = BpCheckInManager.NIGHT_START_TIME;
        break;
      case BODY_AND_MIND:
        key = BpCheckInManager.AFTERNOON_START_TIME;
        break;
      default:
        Log.w(LOG_TAG, "Unrecognized Reminder type: " + type.name());
    }
    return key;
  }

  private static final String KEY_HAS_OLD_PREFS_BEEN_TRANSFERED =
          "has_old_prefs_been_trasnferred";

  // Moves the blood pressure recorder values stored before v2 from the default prefs into the
  // recorder prefs, only once
  private static void transferOldValuesToNewBpPrefsIfApplicable(SharedPreferences oldPrefs,
          SharedPreferences newPrefs) {
    // The move runs while oldPrefs holds no true transfer flag.
    if (!oldPrefs.getBoolean(KEY_HAS_OLD_PREFS_BEEN_TRANSFERED, false)) {
      SharedPreferences.Editor oldPrefsEditor = oldPrefs.edit();
      SharedPreferences.Editor newPrefsEditor = newPrefs.edit();

      // Each legacy key from BloodPressureRecorder that is present is copied into the new file
      // with the same name and type, then removed from the old file. Absent keys are skipped, so a
      // later pass finds nothing left to move for keys already moved.
      for (String boolKey : BloodPressureRecorder.getBpPrefBooleanKeysBeforeV2()) {
        if (oldPrefs.contains(boolKey)) {
          boolean boolVal = oldPrefs.getBoolean(boolKey, false);
          newPrefsEditor.putBoolean(boolKey, boolVal);
          oldPrefsEditor.remove(boolKey);
        }
      }
      for (String intKey : BloodPressureRecorder.getBpPrefIntKeysBeforeV2()) {
        if (oldPrefs.contains(intKey)) {
          // The 0 default is never returned here, because contains was checked first.
          int intVal = oldPrefs.getInt(intKey, 0);
          newPrefsEditor.putInt(intKey, intVal);
          oldPrefsEditor.remove(intKey);
        }
      }
      for (String floatKey : BloodPressureRecorder.getBpPrefFloatKeysBeforeV2()) {
        if (oldPrefs.contains(floatKey)) {
          float floatVal = oldPrefs.getFloat(floatKey, 0f);
          newPrefsEditor.putFloat(floatKey, floatVal);
          oldPrefsEditor.remove(floatKey);
        }
      }

      // Written through the new-file editor, so the flag is stored in newPrefs.
      newPrefsEditor.putBoolean(KEY_HAS_OLD_PREFS_BEEN_TRANSFERED, true);

      // Save changes to both preference objects
      oldPrefsEditor.apply();
      // Both editors are applied only after every key has been staged; apply saves to disk
      // asynchronously.
      newPrefsEditor.apply();
    }
  }
}
