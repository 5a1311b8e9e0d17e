/*
 * Bridges the phone app and a watch app over the accessory SDK's message and file-transfer
 * channels, turning the watch's short text messages into ResearchStack task results. Incoming
 * messages arrive in the SAMessage onReceive handler, are classified by MessageType and parsed
 * into a SapConversationContext, then either launch BpMainActivity for watch-started tasks or are
 * passed to the WatchBpTaskListener for phone-started ones. Outgoing messages go through
 * sendMessage, which waits on requestAccessoryStatus, a peer lookup shared by concurrent callers,
 * before sending on an io thread. mConversationContext holds the current conversation and is
 * replaced by each contextual message in either direction. shutdown releases the agent and clears
 * all peer and conversation state.
 */
package org.callatra.research.bp.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.android.sdk.accessory.SAAuthenticationToken;
import com.samsung.android.sdk.accessory.SAMessage;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;
import com.samsung.android.sdk.accessoryfiletransfer.SAFileTransfer;
import com.samsung.android.sdk.accessoryfiletransfer.SAft;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import org.joda.time.DateTime;
import org.researchstack.backbone.result.FileResult;
import org.researchstack.backbone.result.Result;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.utils.LogExt;
import org.researchstack.backbone.utils.StepResultHelper;
import org.callatra.bridge.researchstack.BpBaselineManager;
import org.callatra.bridge.researchstack.BpCheckInManager;
import org.callatra.bridge.researchstack.BpDataProvider;
import org.callatra.bridge.researchstack.BpPrefs;
import org.callatra.research.bp.BpMainActivity;

import rx.Completable;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Obtained through requestInstance rather than constructed directly, since the SDK hands out the
 * agent; one listener receives all task, error and context events.
 */
public class BpWatchService extends SAAgentV2 {

  private static final String TAG = "BpWatchService";

  public static final String JSON_MIME_TYPE = "application/json";
  /**
   * Identifier of the FileResult that wraps the raw blood pressure file in createTaskResult.
   */
  private static final String BP_FILE_RESULT_NAME = "blood_pressure_watch_recorder";

  /**
   * Short task codes sent as the first extra-data field; findTaskIdentifier turns them into phone
   * task identifiers and phoneTaskIdentifier does the reverse.
   */
  public static String TASK_TYPE_ON_DEMAND = "bpod";
  public static String TASK_TYPE_CALIBRATION = "cali";
  public static String TASK_TYPE_CHECKIN_MORNING = "chkm";
  public static String TASK_TYPE_CHECKIN_AFTERNOON = "chka";
  public static String TASK_TYPE_CHECKIN_NIGHT = "chkn";

  /**
   * Same four-character values as the matching MessageType codes, which are what parsing and
   * sending actually use.
   */
  public static String MESSAGE_TYPE_START_TASK = "strt";
  public static String MESSAGE_TYPE_FINISH_TASK = "fnsh";
  public static String MESSAGE_TYPE_FILE_SEND = "file";
  public static String MESSAGE_TYPE_SIMULTANEOUS_CHECK = "simu";

  /**
   * Second extra-data field of a TASK_FINISH message; "canc" selects the cancel path in both
   * parsing and handlePhoneInitiatedTaskMessage.
   */
  public static String FINISH_STATE_TYPE_COMPLETE = "succ";
  public static String FINISH_STATE_TYPE_CANCEL = "canc";

  /**
   * Step identifiers under which createTaskResult and
   * SapConversationContextResult.saveToTaskResult store their step results; createFromTaskResult
   * looks up the last one.
   */
  public static String WATCH_BP_STEP_RESULT_ID = "WatchBpStepResult";
  public static String WATCH_BP_RAW_FILE_STEP_RESULT_ID = "WatchBpRawFileStepResult";
  public static String SAP_CONVERSATION_STEP_RESULT_ID = "SapConversationContextStepResultId";

  /**
   * When null, every post helper drops its event without error.
   */
  private WatchBpTaskListener listener = null;
  /**
   * Replaced by each contextual message sent or received, read by the cancel and finish senders,
   * and cleared by shutdown.
   */
  @Nullable private SapConversationContext mConversationContext = null;
  /**
   * Holds the background send subscriptions so shutdown can cancel any send still in progress.
   */
  private final CompositeSubscription mCompositeSubscription = new CompositeSubscription();

  /**
   * Codes passed to WatchBpTaskListener.bpError: a failed or abandoned send, or the watch
   * reporting that it is already measuring.
   */
  public static final int SAP_ERROR_CODE_SEND_MESSAGE_FAIL = -1;
  public static final int SAP_ERROR_CODE_SIMULTANEOUS_MEASUREMENT = 10;

  /**
   * Callbacks waiting on the single pending peer lookup; this list and mFindPeerAgentsInFlight are
   * read and written only while holding mFindPeerAgentsLock.
   */
  private final List<Consumer<AccessoryStatus>> mAccessoryStatusCallbackList = new ArrayList<>();
  private boolean mFindPeerAgentsInFlight = false;
  private final Object mFindPeerAgentsLock = new Object();

  /**
   * Set when a service connection succeeds and cleared when the connection is lost.
   */
  private FileTransferSocketConnection mFileTransferSocket = null;
  private static final Class<FileTransferSocketConnection> SA_SOCKET_CLASS =
      FileTransferSocketConnection.class;

  private SAFileTransfer mSAFileTransfer = null;
  /**
   * The app's internal files directory; received files land here and resolveInFileDirectory
   * refuses names that point outside it.
   */
  private String mFileDirectoryPath;
  private SAMessage mMessage;

  /**
   * Last formatted outgoing message, kept so the onError handler can resend it; a received message
   * clears it.
   */
  private String mLastMessage = null;
  /**
   * Resends made since the last sendMessage; the onError handler allows at most two.
   */
  private int mRetryMessageSendCount = 0;
  /**
   * Volatile because SDK callbacks write it while sendFinalMessageString reads it on an io thread.
   */
  private volatile SAPeerAgent mPeerAgent;
  private volatile boolean mPeerAgentConnected;
  /**
   * True when the watch sent a message before any peer was connected; only shutdown resets it.
   */
  private boolean mWatchInitiatedTheCommunication;

  /**
   * Makes sure the files directory exists, initializes the file-transfer package, then builds the
   * message channel whose callbacks drive all incoming handling.
   */
  public BpWatchService(final Context context) {
    super(TAG, context, SA_SOCKET_CLASS);
    mFileDirectoryPath = context.getFilesDir().getAbsolutePath();
    File directory = new File(mFileDirectoryPath);
    if (!directory.exists()) {
      boolean success = directory.mkdirs();
      Log.d(TAG, "Created bp file directory complete " + (success ? "success" : "error"));
    }
    SAft fileTransfer = new SAft();
    try {
      fileTransfer.initialize(context);
    } catch (SsdkUnsupportedException e) {
      // When processUnsupportedException returns true the constructor stops here, so
      // mSAFileTransfer and mMessage stay null for this instance.
      if (processUnsupportedException(e)) {
        return;
      }
    } catch (Exception e1) {
      Log.e(TAG, "Error initializing BpWatchService: " + e1.getMessage(), e1);
    }
    mSAFileTransfer = new SAFileTransfer(this, mCallback);

    // onSent only logs, onError decides between retry and reporting, and onReceive records the
    // peer and passes the text on to handleIncomingMessage.
    mMessage = new SAMessage(this) {
      @Override
      protected void onSent(SAPeerAgent peerAgent, int id) {
        Log.d(TAG, "onSent(), id: " + id + ", ToAgent: " + peerAgent.getPeerId());
      }

      @Override
      protected void onError(SAPeerAgent peerAgent, int id, int errorCode) {
        Log.d(TAG, "onError(), id: " + id + ", ToAgent: " + peerAgent.getPeerId()
            +", errorCode: " + errorCode);
        // Retry sending the last message on error 1794 while retry count < 2
        if (errorCode == 1794
            && mRetryMessageSendCount < 2) {
          retrySendMessage();
        } else {
          // With the count check above, an error with code 1794 is retried twice (count 0 then 1)
          // and the third such error lands here, as does any other code.
          postSapStateError(SAP_ERROR_CODE_SEND_MESSAGE_FAIL, "errorCode: " + errorCode);
        }
      }

      @Override
      protected void onReceive(SAPeerAgent peerAgent, byte[] data) {
        // reset retry counter and last message string
        mRetryMessageSendCount = 0;
        // Any incoming message ends the retry cycle for the previous send, so a late error cannot
        // resend it.
        mLastMessage = null;

        // Decodes with the platform default charset; the watch codes and numbers are plain ASCII.
        String message = new String(data);
        // A single trailing NUL from the watch is stripped so prefixes and the final four
        // characters compare correctly; for example "over\0" becomes "over".
        if (message.charAt(message.length()-1) == '\0') {
          message = message.substring(0, message.length()-1);
        }
        // The sender becomes the peer for all later sends, so replies go back to whichever watch
        // spoke last.
        mPeerAgent = peerAgent;
        // A message received before any peer was connected means the watch started the
        // communication.
        if (!mPeerAgentConnected) {
          mWatchInitiatedTheCommunication = true;
        }
        mPeerAgentConnected = true;
        Log.d(TAG, "onReceive(), FromAgent : " + peerAgent.getPeerId() + " Message : " + message);

        handleIncomingMessage(message);
      }
    };
  }


  /**
   * Only one listener is kept; setting another replaces it, and null silences all events.
   */
  public void setWatchBpTaskListener(WatchBpTaskListener listener) {
    this.listener = listener;
  }

  //
  // set the sap context
  //
  public void setConversationContext(@Nullable SapConversationContext context) {
    mConversationContext = context;
  }

  //
  // get the sap context
  //
  @Nullable
  public SapConversationContext getConversationContext() {
    return mConversationContext;
  }

  //
  // Flag for watch, if we cannot detect it natively.
  //
  private static boolean sIsTakingPhoneBpMeasurement = false;

  /**
   * Static, so shared by every instance; handleSimultaneousCheckMessage reports it back to the
   * watch as "true" or "fals".
   */
  public static void setIsTakingPhoneBpMeasurement(boolean isTakingPhoneBpMeasurement) {
    sIsTakingPhoneBpMeasurement = isTakingPhoneBpMeasurement;
  }


  /**
   * Asynchronous: the callback runs only when the SDK returns an agent of this class; a wrong type
   * or an SDK error is only logged, and the callback is then never called.
   */
  public static void requestInstance(final Context context,
      final Consumer<BpWatchService> callback) {
    SAAgentV2.requestAgent(context, BpWatchService.class.getName(),
        new RequestAgentCallback() {
          @Override
          public void onAgentAvailable(SAAgentV2 agent) {
            if (agent instanceof BpWatchService) {
              callback.accept((BpWatchService)agent);
            } else {
              Log.e(TAG, "Expected " + BpWatchService.class.getSimpleName() + " but was "
                  + agent.getClass().getName());
            }
          }

          @Override
          public void onError(int errorCode, String message) {
            Log.e(TAG, "Error getting agent, code=" + errorCode + ": " + message);
          }
        });
  }

  /**
   * A result of 0 also starts a service connection to the first peer; waiting callbacks are
   * drained either way. A result code not listed in AccessoryStatus makes fromFindPeerAgentsResult
   * throw.
   */
  @Override
  protected void onFindPeerAgentsResponse(SAPeerAgent[] sapPeerAgents, int result) {
    Log.d(TAG, "onFindPeerAgentResponse : result =" + result);
    if (result == 0) {
      peerConnectedHelper(sapPeerAgents);
    }
    postAccessoryStatusCallback(result);
  }

  @Override
  protected void onPeerAgentsUpdated(SAPeerAgent[] sapPeerAgents, int result) {
    Log.d(TAG, "onPeerAgentsUpdated : result =" + result);

    // Result 1 connects to the first listed peer; result 2 clears the peer so the next
    // peerConnectedHelper call requests a fresh service connection.
    switch (result) {
      case 1:
        // peer agent available
        peerConnectedHelper(sapPeerAgents);
        break;
      case 2:
        // peer agent unavailable
        mPeerAgent = null;
        mPeerAgentConnected = false;
        break;
      default:
        Log.w(TAG, "onPeerAgentsUpdated called with unexpected result " + result);
        break;
    }
  }

  /**
   * Picks the first peer when several match and asks for a service connection only if none is
   * marked connected; the outcome arrives in onServiceConnectionResponse.
   */
  private void peerConnectedHelper(SAPeerAgent[] sapPeerAgents) {
    if (sapPeerAgents != null && sapPeerAgents.length != 0) {
      if (sapPeerAgents.length > 1) {
        Log.w(TAG, "peerConnectedHelper() found multiple matching peer agents");
      }
      mPeerAgent = sapPeerAgents[0];
      Log.d(TAG, "requestServiceConnection on peer: " + mPeerAgent.getPeerId());
      if (!mPeerAgentConnected) {
        requestServiceConnection(mPeerAgent);
      }
    } else {
      Log.e(TAG, "peerConnectedHelper() found peer agents, but list contains no peer agents");
    }
  }

  /**
   * The list is copied and emptied under the lock, but callbacks run outside it, so a callback
   * that calls requestAccessoryStatus again starts a new lookup instead of joining the finished
   * one.
   */
  private void postAccessoryStatusCallback(int findPeerAgentsResult) {
    List<Consumer<AccessoryStatus>> copiedCallbackList;
    synchronized (mFindPeerAgentsLock) {
      mFindPeerAgentsInFlight = false;
      copiedCallbackList = new ArrayList<>(mAccessoryStatusCallbackList);
      mAccessoryStatusCallbackList.clear();
    }
    AccessoryStatus status = AccessoryStatus.fromFindPeerAgentsResult(findPeerAgentsResult);
    for (Consumer<AccessoryStatus> callback : copiedCallbackList) {
      callback.accept(status);
    }
  }

    @Override
    protected void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int error) {
      // nothing to do
    }

  @Override
  protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
    super.onError(peerAgent, errorMessage, errorCode);
  }

  /**
   * Unknown or too-short prefixes are ignored. Handover and simultaneous-check messages are
   * handled before the general parse because neither should replace mConversationContext.
   */
  private void handleIncomingMessage(String message) {
    MessageType type = MessageType.fromPrefix(message);
    if (type == null) {
      return;
    }

    // A handover message needs no conversation fields, so it is acted on without parsing.
    if (type == MessageType.HAND_OVER) {
      handleCheckinHandoverMessage();
      return;
    }

    // handle special case message types
    if (type == MessageType.SIMULTANEOUS_CHECK) {
      // Needs the raw text, because the watch's reply form is told apart only by its last four
      // characters.
      handleSimultaneousCheckMessage(message);
      return;
    }

    // Malformed messages are dropped here after a log, so no listener hears of them.
    SapConversationContext sapConversationContext = SapConversationContext.createFromMessage(
        message);
    if (sapConversationContext == null) {
      return;
    }

    LogExt.d(TAG, String.format(Locale.getDefault(),
        "createFromMessage: "
            + "{ runId=%s, startTime=%d, messageTime=%d",
        sapConversationContext.runId, sapConversationContext.startTime,
        sapConversationContext.messageTime));

    if (sapConversationContext.extraData != null) {
      LogExt.d(TAG, "Extra data = " + sapConversationContext.extraData);
    } else {
      LogExt.d(TAG, "No extra data");
    }

    switch (type) {
      case RECEIVE_FILE:
        LogExt.d(TAG, "handle message type RECEIVE_FILE");
        handleReceiveFileMessage(sapConversationContext);
        break;

      case TASK_START:
        LogExt.d(TAG, "handle message type TASK_START");
        // A task was started on the watch; open it on the phone with the watch's results.
        handleWatchInitiatedTaskMessage(sapConversationContext);
        break;

      case TASK_FINISH:
        LogExt.d(TAG, "handle message type TASK_FINISH");
        // A TASK_FINISH from the watch closes a task the phone started, so its results go to the
        // listener instead of opening an activity.
        handlePhoneInitiatedTaskMessage(sapConversationContext);
        break;

      default:
        break;
    }

    // A listener can be told twice about one message: TASK_FINISH already posted in
    // handlePhoneInitiatedTaskMessage, and RECEIVE_FILE already posted inside sendMessage.
    if (type.isContextual()) {
      // if the current message type should update the sap context, let's do so here
      mConversationContext = sapConversationContext;
      // notify listeners
      postConversationContextUpdated(mConversationContext);
    }
  }

  /**
   * Serves both directions: a watch query with three fields gets the phone's flag as an answer,
   * while a watch reply to the phone's own query ends in "true" or "fals".
   */
  private void handleSimultaneousCheckMessage(String message) {
    SapConversationContext context = SapConversationContext.createFromMessage(message);
    if (context == null) {
      return;
    }

    // A reply ends with 'true' or 'fals',
    // "simu:[run id],[start time],[message time],[true|fals]"
    String maybeSimultaneousBoolString = message.substring(message.length() - 4);
    // For "simu:ab12,<start>,<time>,true" the last four characters are "true" and an error is
    // posted; a bare query ends in digits of the message time, matches neither, and falls through
    // to the answer.
    if ("true".equals(maybeSimultaneousBoolString) || "fals".equals(maybeSimultaneousBoolString)) {
      // The watch is already taking a measurement; notify the phone display.
      if ("true".equals(maybeSimultaneousBoolString)) {
        postSapStateError(SAP_ERROR_CODE_SIMULTANEOUS_MEASUREMENT,
            "Operation not allow, watch is already taking a measurement");
      }
      return;
    }

    // The answer rides in extraData as a four-character word, the same width the reply check above
    // reads.
    if (sIsTakingPhoneBpMeasurement) {
      context.extraData = "true";
    } else {
      context.extraData = "fals";
    }

    // Reuses the watch's run id and start time; sendMessage stamps a new message time, and since
    // this type is not contextual mConversationContext is left unchanged.
    sendMessage(MessageType.SIMULTANEOUS_CHECK, context);
  }

  /**
   * Opens the check-in task that matches the current time of day, as if it had been started from
   * the watch.
   */
  private void handleCheckinHandoverMessage() {
    DateTime now = DateTime.now();
    int hour = now.getHourOfDay();
    int minute = now.getMinuteOfHour();
    // BpCheckInManager picks the check-in task id for the current hour and minute.
    String taskId = BpCheckInManager.getCheckInTaskIdForTimeOfDay(hour, minute);

    Context context = getApplicationContext();
    Intent runCheckInFromWatchIntent = new Intent(context, BpMainActivity.class);
    runCheckInFromWatchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    runCheckInFromWatchIntent.putExtra("run_task_from_watch", taskId);

    TaskResult taskResult = new TaskResult(taskId);
    // A fresh context with a new random run id; the task type is the watch code from
    // phoneTaskIdentifier, or null when the id has no mapping.
    final SapConversationContext conversationContext = SapConversationContext.create(
        phoneTaskIdentifier(taskId), null);
    conversationContext.startedOnPhone = false;

    // Storing the context inside the TaskResult lets the launched activity get it back through
    // createFromTaskResult.
    SapConversationContextResult.saveToTaskResult(conversationContext, taskResult);
    runCheckInFromWatchIntent.putExtra("ViewTaskActivity.ExtraTaskResult", taskResult);
    context.startActivity(runCheckInFromWatchIntent);
  }

  /**
   * Launches the phone task for a task started on the watch only when its extra data parses, both
   * result files can be read and the task type maps to an identifier; otherwise nothing is opened.
   */
  private void handleWatchInitiatedTaskMessage(SapConversationContext sapConversationContext) {
    sapConversationContext.startedOnPhone = false;
    TaskSapConversationContext taskSapConversationContext =
        TaskSapConversationContext.createFromMessage(sapConversationContext);
    if (taskSapConversationContext == null) {
      return;
    }

    TaskResult result = createTaskResult(taskSapConversationContext);
    if (result == null) {
      return;
    }

    String taskId = taskSapConversationContext.findTaskIdentifier();
    if (taskId == null) {
      LogExt.e(TAG, "Task type not supported");
      return;
    }

    Context context = getApplicationContext();
    Intent runCheckInFromWatchIntent = new Intent(context, BpMainActivity.class);
    runCheckInFromWatchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    runCheckInFromWatchIntent.putExtra("run_task_from_watch", taskId);
    runCheckInFromWatchIntent.putExtra("ViewTaskActivity.ExtraTaskResult", result);
    context.startActivity(runCheckInFromWatchIntent);
  }

  /**
   * Marks the context as phone-started, tells the listener about it, then reports either a cancel
   * or a finished TaskResult built from the received files.
   */
  private void handlePhoneInitiatedTaskMessage(SapConversationContext sapConversationContext) {
    sapConversationContext.startedOnPhone = true;
    TaskSapConversationContext taskSapConversationContext =
        TaskSapConversationContext.createFromMessage(sapConversationContext);
    if (taskSapConversationContext == null) {
      return;
    }

    // notify listeners of the updated conversation context first
    postConversationContextUpdated(sapConversationContext);

    // Only "canc" counts as a cancel; any other state, "succ" included, goes through
    // createTaskResult.
    if (FINISH_STATE_TYPE_CANCEL.equals(taskSapConversationContext.finishedState)) {
      postTaskCancelled();
    } else { // this is a completed task
      TaskResult result = createTaskResult(taskSapConversationContext);
      // Missing or unreadable files end the conversation with no finish or cancel event sent to
      // the listener.
      if (result == null) {
        return;
      }
      postTaskFinished(result);
    }
  }

  /**
   * Empties the files directory so files from an earlier run cannot be mistaken for this one, then
   * echoes the file message back with the same run id and start time.
   */
  private void handleReceiveFileMessage(SapConversationContext sapConversationContext) {
    File directory = new File(mFileDirectoryPath);
    if (directory.listFiles() != null) {
      for (File file : directory.listFiles()) {
        if (!file.delete()) {
          LogExt.e(TAG, "Error deleting file " + file.getName());
        }
      }
    }

    // sendMessage stamps a new message time and makes this the current conversation context.
    sendMessage(MessageType.RECEIVE_FILE, sapConversationContext);
  }

  // Public API

  @MainThread
  public void requestAccessoryStatus(Consumer<AccessoryStatus> callback) {
    // Joins concurrent requests into one lookup: if three calls arrive while a lookup is pending,
    // findPeerAgents runs once and all three callbacks receive the same status when
    // postAccessoryStatusCallback drains the list.
    boolean shouldFindPeers;
    synchronized (mFindPeerAgentsLock) {
      mAccessoryStatusCallbackList.add(callback);
      shouldFindPeers = !mFindPeerAgentsInFlight;
      if (shouldFindPeers) {
        mFindPeerAgentsInFlight = true;
      }
    }

    if (shouldFindPeers) {
      findPeerAgents();
    }
  }

  /**
   * Wraps a conversation context as a ResearchStack Result so it can travel inside a TaskResult,
   * for example as an intent extra.
   */
  public static class SapConversationContextResult extends Result implements Serializable {

    // return a sap conversationContext object
    public SapConversationContext getSapConversationContext() {
      return sapConversationContext;
    }

    private SapConversationContext sapConversationContext;

    /**
     * The result identifier is the context's four-character run id.
     */
    public SapConversationContextResult(SapConversationContext sapConversationContext) {
      super(sapConversationContext.runId);
      this.sapConversationContext = sapConversationContext;
    }

    /**
     * Does nothing for a null task result. The seconds-based times become Dates, so a startTime of
     * 100 gives a Date at 100000 milliseconds.
     */
    public static void saveToTaskResult(SapConversationContext context, TaskResult taskResult) {
      if (taskResult == null) {
        return;
      }

      Date startDate = new Date(context.startTime * 1000);
      Date endDate = new Date(context.messageTime * 1000);

      // create a StepResult that contains a sap conversation context
      StepResult stepResult = new StepResult<>(
          new Step(SAP_CONVERSATION_STEP_RESULT_ID));
      stepResult.setStartDate(startDate);
      stepResult.setEndDate(endDate);

      SapConversationContextResult sapContextResult = new SapConversationContextResult(context);
      sapContextResult.setStartDate(startDate);
      sapContextResult.setEndDate(endDate);
      stepResult.setResult(sapContextResult);

      // Stored under SAP_CONVERSATION_STEP_RESULT_ID, the key createFromTaskResult reads back.
      taskResult.setStepResultForStepIdentifier(stepResult.getIdentifier(), stepResult);
    }
  }

  //
  // Tracks the state in the sap context.
  //
  enum SapState {
    /**
     * Within this class only SAP_STATE_IDLE is ever assigned, by create.
     */
    SAP_STATE_IDLE,
    SAP_STATE_FILE_REQUEST,
    SAP_STATE_RAW_BP,
    SAP_STATE_TASK_RESULT,
    SAP_STATE_TASK_RUNNING_ON_PHONE,
    SAP_STATE_FINISHED
  }

  //
  // message field lengths
  //
  public static int SAP_TYPE_LENGTH = 4;
  /**
   * Fixed widths used to check a message's minimum length, cut run ids and read the message-time
   * field.
   */
  public static int SAP_RUN_ID_LENGTH = 4;
  public static int SAP_EPOCH_TIME_LENGTH = 10;


  //
  // Sap data message context
  //
  public static class SapConversationContext implements Serializable {

    /**
     * Comma-separated fields after the three standard fields, such as a task code, finish state
     * and file names, or "true"/"fals" in a simultaneous check.
     */
    public String extraData;

    /**
     * True for conversations the phone began; the handlers set it explicitly once they know the
     * origin.
     */
    public boolean startedOnPhone;

    /**
     * Seconds since the epoch; sendMessage overwrites it with the time of each send.
     */
    public long messageTime;

    public SapState sapState;

    /**
     * Seconds since the epoch when the conversation began; it stays the same across every message
     * of one run.
     */
    public long startTime;

    /**
     * Four characters that tie together all messages of one conversation.
     */
    public String runId;

    /**
     * One of the short TASK_TYPE codes, or null when not yet known.
     */
    public String taskType;


    // create a empty context with phone start
    @NonNull
    public static SapConversationContext createEmpty() {
      // Context with no task type and no extra data, marked as started on the phone.
      return SapConversationContext.create(null, null);
    }

    // create the conversation with start and message time seconds from epoch
    @NonNull
    public static SapConversationContext create(@Nullable String taskType,
        @Nullable String extraData) {
      // Start and message time get the same current second and the run id is random.
      SapConversationContext context = new SapConversationContext();
      context.runId = SapConversationContext.createRandomRunId();
      context.startTime = SapConversationContext.currentTimestamp();
      context.messageTime = SapConversationContext.currentTimestamp();
      context.sapState = SapState.SAP_STATE_IDLE;
      context.startedOnPhone = true; // we must assign a default value, use phone since watch is expected to set this explicitly
      context.taskType = taskType;
      context.extraData = extraData;

      return context;
    }

    @Nullable
    public static SapConversationContext createFromTaskResult(@Nullable TaskResult taskResult) {
      // Returns null when the task result, the step result or a result of the right type is
      // missing.
      if (taskResult == null) {
        return null;
      }

      StepResult stepResult = StepResultHelper.findStepResult(taskResult,
          SAP_CONVERSATION_STEP_RESULT_ID);

      if (stepResult == null || stepResult.getResult() == null || !(stepResult.getResult()
          instanceof SapConversationContextResult)) {
        return null;
      }

      return ((SapConversationContextResult) stepResult.getResult()).sapConversationContext;
    }

    //
    // return the now time in seconds from epoch.
    //
    @NonNull
    static long currentTimestamp() {
      // Integer division drops the milliseconds, so 1999 ms becomes 1 second.
      return System.currentTimeMillis() / 1000;
    }

    public Date getStartTimeAsDate() {
      // Times are stored in seconds and multiplied back to milliseconds for Date.
      return new Date(this.startTime * 1000);
    }

    public Date getMessageTimeAsDate() {
      return new Date(this.messageTime * 1000);
    }

    // Generate a random 4 char run id.
    @NonNull
    static String createRandomRunId() {
      // A random UUID string begins with hex digits, so the run id is four hex characters.
      return UUID.randomUUID().toString().substring(0, SAP_RUN_ID_LENGTH);
    }

    // Generate a Sap Conversation Context from message parts
    @Nullable
    public static SapConversationContext createFromMessage(@Nullable String fullMessage) {
      // Parses "type:runId,start,time[,extra...]" into a context; the type prefix itself is not
      // stored.
      if (fullMessage == null) {
        return null;
      }

      SapConversationContext context = new SapConversationContext();
      // 4 + 1 + 4 + 1 + 10 + 1 + 10 = 31 characters, the length of a message with no extra data.
      int minMessageLength =
          SAP_TYPE_LENGTH + 1 + SAP_RUN_ID_LENGTH + 1 + SAP_EPOCH_TIME_LENGTH
              + 1 + SAP_EPOCH_TIME_LENGTH;

      if (fullMessage.length() < minMessageLength) {
        LogExt.e(TAG, "Invalid standard message length");
        return null;
      } else {
        // Only the part after the first colon is read; any text after a second colon is dropped by
        // the split.
        String[] keyMessage = fullMessage.split(":");
        if (keyMessage.length < 2) {
          LogExt.e(TAG, "Invalid standard message format");
          return null;
        }

        String[] phoneStateMessage = keyMessage[1].split(",");
        if (phoneStateMessage.length < 3) {
          LogExt.e(TAG, "Invalid standard message format");
          return null;
        }

        context.runId = phoneStateMessage[0];
        try {
          // Integer.parseInt handles ten-digit second counts up to 2147483647 and throws
          // NumberFormatException beyond that or on non-digits.
          context.startTime = Integer.parseInt(phoneStateMessage[1]);
        } catch (NumberFormatException e) {
          LogExt.e(TAG, "Invalid startTime for " + fullMessage);
          return null;
        }

        try {
          // Reads just the first ten characters of the third field.
          context.messageTime = Integer.parseInt(
              phoneStateMessage[2].substring(0, SAP_EPOCH_TIME_LENGTH));
        } catch (NumberFormatException e) {
          LogExt.e(TAG, "Invalid messageTime for " + fullMessage);
          return null;
        }

        // Fields after the third are joined back with commas, so
        // "fnsh:ab12,S,T,bpod,succ,raw.json,res.json" gives extraData
        // "bpod,succ,raw.json,res.json".
        if (phoneStateMessage.length > 3) {
          context.extraData = String.join(",", (CharSequence[]) Arrays
              .copyOfRange(phoneStateMessage, 3, phoneStateMessage.length));
        }
        return context;
      }
    }
  }

  //
  // the listener interface
  //
  public interface WatchBpTaskListener {

    /**
     * Called from handlePhoneInitiatedTaskMessage with the TaskResult built from the watch's
     * files.
     */
    void bpTaskFinished(TaskResult result);

    /**
     * Called when a TASK_FINISH carries the "canc" state.
     */
    void bpTaskCancelled();

    /**
     * Receives the SAP_ERROR_CODE values of the enclosing class with a readable detail.
     */
    void bpError(int code, String error);

    /**
     * Called with the context that has just become current, sometimes more than once for one
     * message.
     */
    void bpConversationContextUpdated(SapConversationContext context);
  }

  //
  // Task context, wrapping the sap context
  //
  public static class TaskSapConversationContext implements Serializable {

    /**
     * Shared with the caller rather than copied, so setting taskType below changes the caller's
     * context too.
     */
    SapConversationContext conversationContext;
    //comma separated from the watch
    String taskResultFilename;
    /**
     * Name of the raw blood pressure file, which createTaskResult wraps as a FileResult.
     */
    String rawBpFilename;
    /**
     * Holds "succ" or "canc" as sent by the watch.
     */
    String finishedState;

    //
    // Generate and return a context from the incoming message
    //
    @Nullable
    static TaskSapConversationContext createFromMessage(
        @Nullable SapConversationContext sapConversationContext) {
      // No extra data yields a context with no file names, which createTaskResult then refuses.
      if (sapConversationContext == null) {
        return null;
      }
      TaskSapConversationContext context = new TaskSapConversationContext();

      context.conversationContext = sapConversationContext;

      if (sapConversationContext.extraData == null) {
        return context;
      }

      String[] dataMessage = sapConversationContext.extraData.split(",");

      // The cancel form has exactly two fields, such as "bpod,canc", as built by
      // sendCancelTaskMessage.
      if (dataMessage.length == 2 && FINISH_STATE_TYPE_CANCEL.equals(dataMessage[1])) {
        context.finishedState = FINISH_STATE_TYPE_CANCEL;
        return context;
      }

      // A finished task needs four fields: task code, state, raw file name and result file name.
      if (dataMessage.length < 4) {
        LogExt.e(TAG, "Invalid task message format, expected at least 3 data elements");
        return null;
      }

      context.conversationContext.taskType = dataMessage[0];
      context.finishedState = dataMessage[1];
      context.rawBpFilename = dataMessage[2];
      context.taskResultFilename = dataMessage[3];

      return context;
    }

    // The message taskType is a short code like "bpod"; convert it back into the task identifier.
    @Nullable
    String findTaskIdentifier() {
      // Reverse of phoneTaskIdentifier, but "cali" maps only to "WatchBaseline"; unknown or
      // missing codes give null.
      if (conversationContext == null || conversationContext.taskType == null) {
        return null;
      }
      String taskType = conversationContext.taskType;
      if (TASK_TYPE_CALIBRATION.equals(taskType)) {
        return "WatchBaseline";
      }
      if (TASK_TYPE_ON_DEMAND.equals(taskType)) {
        return "Blood Pressure";
      }
      if (TASK_TYPE_CHECKIN_MORNING.equals(taskType)) {
        return "Morning";
      }
      if (TASK_TYPE_CHECKIN_AFTERNOON.equals(taskType)) {
        return "Body and Mind";
      }
      if (TASK_TYPE_CHECKIN_NIGHT.equals(taskType)) {
        return "Night";
      }
      return null;
    }
  }

  /**
   * Every code is four characters, matching SAP_TYPE_LENGTH, so no code is a prefix of another.
   */
  public enum MessageType {
    TEST("test"),
    TASK_START("strt"),
    TASK_FINISH("fnsh"),
    RECEIVE_FILE("file"),
    SIMULTANEOUS_CHECK("simu"),
    HAND_OVER("over");

    private final String code;

    MessageType(String code) {
      this.code = code;
    }

    public String getCode() {
      return code;
    }

    /**
     * Checks the start of the whole message against each code in declaration order, so
     * "fnsh:ab12,..." gives TASK_FINISH.
     */
    public static MessageType fromPrefix(String prefix) {
      if (prefix == null || prefix.length() < 4) {
        return null;
      }

      for (MessageType type: MessageType.values()) {
        if (prefix.startsWith(type.getCode())) {
          return type;
        }
      }

      return null;
    }

    // All message types are contextual with the exception of SIMULTANEOUS_CHECK
    public boolean isContextual() {
      // Contextual types replace mConversationContext when sent through sendMessage or received.
      return this != SIMULTANEOUS_CHECK;
    }
  }

  /**
   * Each status pairs with a findPeerAgents result code; onServiceConnectionResponse reports its
   * outcome with the codes of APP_INSTALLED and CONNECTION_ERROR.
   */
  public enum AccessoryStatus {
    NO_ACCESSORY_CONNECTED(1793),
    APP_NOT_INSTALLED(1794),
    APP_INSTALLED(0),
    CONNECTION_ERROR(1028);

    private final int mFindPeerAgentsResult;

    AccessoryStatus(int findPeerAgentsResult) {
      mFindPeerAgentsResult = findPeerAgentsResult;
    }

    public int toFindPeerAgentsResult() {
      return mFindPeerAgentsResult;
    }

    /**
     * Any code outside the four listed throws IllegalArgumentException instead of returning a
     * default.
     */
    public static AccessoryStatus fromFindPeerAgentsResult(int findPeerAgentsResult) {
      for (AccessoryStatus status : AccessoryStatus.values()) {
        if (status.toFindPeerAgentsResult() == findPeerAgentsResult) {
          return status;
        }
      }
      throw new IllegalArgumentException("No accessory status for value " + findPeerAgentsResult);
    }
  }

  //
  // Translates a phone task identifier into the watch task type.
  //
  @Nullable
  public static String phoneTaskIdentifier(String taskType) {
    // Despite its name, maps a phone task identifier to the watch task code; "Baseline" and
    // "WatchBaseline" both give "cali", and unknown ids give null.
    if ("Morning".equals(taskType)) {
      return TASK_TYPE_CHECKIN_MORNING;
    } else if ("Body and Mind".equals(taskType)) {
      return TASK_TYPE_CHECKIN_AFTERNOON;
    } else if ("Night".equals(taskType)) {
      return TASK_TYPE_CHECKIN_NIGHT;
    } else if ("Blood Pressure".equals(taskType)) {
      return TASK_TYPE_ON_DEMAND;
    } else if ("Baseline".equals(taskType) || "WatchBaseline".equals(taskType)){
      return TASK_TYPE_CALIBRATION;
    }

    return null;
  }

  /**
   * Builds a TaskResult from the watch's JSON result file and raw data file: a raw-file step, a
   * step of named values, and the conversation context step. Returns null when either file name is
   * missing, the JSON cannot be read, the task code has no identifier, or the raw file is absent.
   */
  @Nullable
  private TaskResult createTaskResult(
      @Nullable TaskSapConversationContext taskSapConversationContext) {
    if (taskSapConversationContext == null || taskSapConversationContext.taskResultFilename == null
        || taskSapConversationContext.rawBpFilename == null) {
      return null;
    }

    BpTaskResultJsonFile taskResultJsonFile;
    try {
      // Read the BpTaskResultJsonFile and use it at the TaskResult
      Gson gson = new Gson();
      // A name that resolves outside the files directory is rejected before any file is opened.
      File taskResultFile = resolveInFileDirectory(taskSapConversationContext.taskResultFilename);
      if (taskResultFile == null) {
        LogExt.e(TAG, "Error: task result file name is outside the file directory");
        return null;
      }
      try (FileReader reader = new FileReader(taskResultFile)) {
        taskResultJsonFile = gson.fromJson(reader, BpTaskResultJsonFile.class);
      }
    } catch (JsonSyntaxException | JsonIOException | IOException e) {
      LogExt.e(TAG, "Error: Could not find and parse task result file " + e.getMessage());
      return null;
    }

    String taskId = taskSapConversationContext.findTaskIdentifier();
    if (taskId == null) {
      LogExt.e(TAG, "Error: Could not convert taskType to taskId");
      return null;
    }

    // These times come from the conversation's seconds fields and are shared by every step and
    // result below.
    Date startTime = taskSapConversationContext.conversationContext.getStartTimeAsDate();
    Date endTime = taskSapConversationContext.conversationContext.getMessageTimeAsDate();

    TaskResult result = new TaskResult(taskId);
    result.setStartDate(startTime);

    // add the raw bp data to the file result
    File file;
    try {
      // A name whose canonical path cannot be computed is treated like a missing file.
      file = resolveInFileDirectory(taskSapConversationContext.rawBpFilename);
    } catch (IOException e) {
      file = null;
    }
    if (file == null || !file.exists()) {
      LogExt.e(TAG, "Error: bp raw file name did not exist.");
      return null;
    }

    StepResult rawFileStepResult = new StepResult<>(new Step(WATCH_BP_RAW_FILE_STEP_RESULT_ID));
    rawFileStepResult.setStartDate(startTime);
    rawFileStepResult.setEndDate(endTime);
    FileResult rawBpDataFileResult = new FileResult(BP_FILE_RESULT_NAME, file, JSON_MIME_TYPE);
    rawBpDataFileResult.setStartDate(startTime);
    rawBpDataFileResult.setEndDate(endTime);
    rawFileStepResult.setResult(rawBpDataFileResult);

    result.setStepResultForStepIdentifier(rawFileStepResult.getIdentifier(), rawFileStepResult);

    // add the json file data to the step result
    StepResult<StepResult> stepResult = new StepResult<>(new Step(WATCH_BP_STEP_RESULT_ID));
    stepResult.setStartDate(startTime);
    stepResult.setEndDate(endTime);

    // Marks the measurement as coming from the watch.
    addBoolResult(stepResult, "watchYN", true);

    addNumberResult(stepResult, "sensorvalue_SBP", taskResultJsonFile.sys);
    addNumberResult(stepResult, "sensorvalue_DBP", taskResultJsonFile.dia);
    addNumberResult(stepResult, "sensorvalue_HR", taskResultJsonFile.hr);

    addNumberResult(stepResult, "Feature_Cuff_0", taskResultJsonFile.f0);
    addNumberResult(stepResult, "Feature_Cuff_1", taskResultJsonFile.f1);
    addNumberResult(stepResult, "Feature_Cuff_2", taskResultJsonFile.f2);
    addNumberResult(stepResult, "Feature_Cuff_3", taskResultJsonFile.f3);

    addNumberResult(stepResult, "SQI_0", taskResultJsonFile.sqi0);
    addNumberResult(stepResult, "SQI_1", taskResultJsonFile.sqi1);
    addNumberResult(stepResult, "SQI_2", taskResultJsonFile.sqi2);
    addNumberResult(stepResult, "SQI_3", taskResultJsonFile.sqi3);
    addNumberResult(stepResult, "SQI_4", taskResultJsonFile.sqi4);

    addStringResult(stepResult, "watchname", taskResultJsonFile.watch);
    addNumberResult(stepResult, "bp_error_count", taskResultJsonFile.errors);

    // Baseline tasks leave out the systolic and diastolic completion values, while the heart-rate
    // completion value is always added.
    if (!"Baseline".equals(taskId)
        && !"WatchBaseline".equals(taskId)) {
      // Don't include completion results for baseline
      addNumberResult(stepResult, "completion_sbp_result", taskResultJsonFile.sys);
      addNumberResult(stepResult, "completion_dbp_result", taskResultJsonFile.dia);
    }
    addNumberResult(stepResult, "completion_hr_result", taskResultJsonFile.hr);
    // In milliseconds, for example a message time of 100 seconds gives 100000.
    addNumberResult(stepResult, "completion_time_result",
        taskSapConversationContext.conversationContext.getMessageTimeAsDate().getTime());

    addNumberResult(stepResult, "Timestamp_Lib",
        taskSapConversationContext.conversationContext.getMessageTimeAsDate().getTime());
    // WatchBaseline gets RunMode 0 and MeasurementType 0; the check-ins get 2, 3 and 4, any other
    // task 1, and all non-baseline tasks RunMode 1.
    if ("WatchBaseline".equals(taskId)) {
      addNumberResult(stepResult, "RunMode", 0);
      addNumberResult(stepResult, "MeasurementType", 0);
    } else {
      if ("Morning".equals(taskId)) {
        addNumberResult(stepResult, "MeasurementType", 2);
      } else if ("Body and Mind".equals(taskId)) {
        addNumberResult(stepResult, "MeasurementType", 3);
      } else if ("Night".equals(taskId)) {
        addNumberResult(stepResult, "MeasurementType", 4);
      } else {
        addNumberResult(stepResult, "MeasurementType", 1);
      }
      addNumberResult(stepResult, "RunMode", 1);
    }
    addNumberResult(stepResult, "BPDuration", taskResultJsonFile.dur);
    addNumberResult(stepResult, "BPDuration_Success", taskResultJsonFile.dur_succ);
    addNumberResult(stepResult, "MeanRRI", taskResultJsonFile.rri);
    addNumberResult(stepResult, "MeanRRI_Success", taskResultJsonFile.rri_succ);
    addNumberResult(stepResult, "RMSSD", taskResultJsonFile.rmssd);

    // calibration values are stored in shared prefs
    SharedPreferences bpRecorderPrefs = BpPrefs.getInstance().getBpRecorderPrefs();
    // We only want to record calibration values if they have been set; we don't want to send
    // down defaults
    if (bpRecorderPrefs.contains("sbp_watch_calibartion_value")) {
      // The contains check means the default of 0 is never recorded in place of a value that was
      // never set.
      int calibrationValueSBP = bpRecorderPrefs.getInt("sbp_watch_calibartion_value", 0);
      addNumberResult(stepResult, "calibrationvalue_sbp", calibrationValueSBP);
    }
    if (bpRecorderPrefs.contains("dbp_watch_calibartion_value")) {
      int calibrationValueDBP = bpRecorderPrefs.getInt("dbp_watch_calibartion_value", 0);
      addNumberResult(stepResult, "calibrationvalue_dbp", calibrationValueDBP);
    }

    // If there is a cached calibration type from the baseline, send it down with the result
    String calibrationTypeString = null;
    // Watch-only devices read a separate cached calibration string from BpDataProvider.
    if (!BpBaselineManager.isWatchOnlyDevice()) {
      calibrationTypeString = BpDataProvider.getInstance().getCachedCalibrationTypeStringFromBaseline();
    } else {
      calibrationTypeString = BpDataProvider.getInstance().getCachedRawWatchOnlyCalibrationTypeStringFromBaseline();
    }
    if (calibrationTypeString != null) {
      // The same calibration string is recorded under both identifiers.
      addStringResult(stepResult, "cal_type", calibrationTypeString);
      addStringResult(stepResult, "cuff_calibration", calibrationTypeString);
    }

    result.setStepResultForStepIdentifier(stepResult.getIdentifier(), stepResult);

    // add the last running conversation context to the task results
    SapConversationContextResult.saveToTaskResult(
        taskSapConversationContext.conversationContext, result);
    return result;
  }

  @Nullable
  private File resolveInFileDirectory(String fileName) throws IOException {
    // Both paths are made canonical, so "../" parts and symbolic links are resolved before
    // comparing.
    File base = new File(mFileDirectoryPath).getCanonicalFile();
    File resolved = new File(base, fileName).getCanonicalFile();
    // Requiring the base path plus a separator rejects "../shared_prefs/x.xml", the directory
    // itself, and a sibling such as "files2".
    if (!resolved.getPath().startsWith(base.getPath() + File.separator)) {
      return null;
    }
    // The accepted file is returned in its uncanonicalized form under the files directory.
    return new File(mFileDirectoryPath, fileName);
  }

  /**
   * Each value becomes a child StepResult named by its identifier inside the watch step result.
   */
  protected void addNumberResult(StepResult<StepResult> stepResult, String identifier,
      Number result) {
    StepResult sr = new StepResult<>(new Step(identifier));
    sr.setResult(result);
    stepResult.setResultForIdentifier(identifier, sr);
  }

  protected void addStringResult(StepResult<StepResult> stepResult, String identifier,
      String result) {
    StepResult sr = new StepResult<>(new Step(identifier));
    sr.setResult(result);
    stepResult.setResultForIdentifier(identifier, sr);
  }

  protected void addBoolResult(StepResult<StepResult> stepResult, String identifier, boolean result) {
    StepResult sr = new StepResult<>(new Step(identifier));
    sr.setResult(result);
    stepResult.setResultForIdentifier(identifier, sr);
  }

  /**
   * Each post helper forwards to the listener only when one is set.
   */
  private void postConversationContextUpdated(SapConversationContext conversationContext) {
    if (listener != null) {
      listener.bpConversationContextUpdated(conversationContext);
    }
  }

  private void postSapStateError(int code, String error) {
    if (listener != null) {
      listener.bpError(code, error);
    }
  }

  private void postTaskFinished(TaskResult result) {
    if (listener != null) {
      listener.bpTaskFinished(result);
    }
  }

  private void postTaskCancelled() {
    if (listener != null) {
      listener.bpTaskCancelled();
    }
  }

  /**
   * Formats "code:runId,start,time" with both times padded to ten places by %10d, appends
   * ",extraData" when present, and sends it; contextual types then become the current
   * conversation.
   */
  public void sendMessage(@NonNull MessageType messageType,
      @NonNull SapConversationContext context) {
    // Changes the caller's context object, so its message time reflects the last send.
    context.messageTime = SapConversationContext.currentTimestamp();
    String message = String.format(Locale.getDefault(), "%s:%s,%10d,%10d",
        messageType.getCode(),
        context.runId, context.startTime, context.messageTime);
    if (context.extraData != null) {
      // For example "fnsh:ab12,<start>,<time>" plus extra data "bpod,canc" becomes
      // "fnsh:ab12,<start>,<time>,bpod,canc".
      message = String.format("%s,%s", message, context.extraData);
    }

    // A new message starts a fresh retry budget and becomes the text the onError handler may
    // resend.
    mRetryMessageSendCount = 0;
    mLastMessage = message;
    sendFinalMessageString(message);

    if (messageType.isContextual()) {
      mConversationContext = context;
      // notify listeners
      postConversationContextUpdated(mConversationContext);
    }
  }

  /**
   * Does nothing once a received message has cleared mLastMessage.
   */
  private void retrySendMessage() {
    final String message = mLastMessage;
    if (message != null) {
      mRetryMessageSendCount++;
      sendFinalMessageString(message);
    }
  }

  /**
   * Each send first runs a peer lookup through requestAccessoryStatus, then sends in the
   * background only when the watch app is reported installed.
   */
  private void sendFinalMessageString(final String message) {
    final BpWatchService service = this;
    service.requestAccessoryStatus(accessoryStatus -> {
      // Any other status drops the message with a log only, and the listener gets no error.
      if (accessoryStatus != AccessoryStatus.APP_INSTALLED) {
        Log.d(TAG, "Can't send message; Watch App not installed");
        return;
      }
      // secureSend runs on an io scheduler thread, so the result handlers run there as well.
      Subscription subscription = Completable.fromCallable(() -> {
        service.mMessage.secureSend(service.mPeerAgent, message.getBytes());
        return null;
      }).subscribeOn(Schedulers.io()).subscribe(() -> {
        Log.d(TAG, "Successfully sent message: " + message);
        // We can assume that the peer agent is connected
        service.mPeerAgentConnected = true;
      }, e -> {
        String errorMessage = e.getMessage();
        Log.e(TAG, "Error sending message " + message + ": " + errorMessage, e);
        service.postSapStateError(SAP_ERROR_CODE_SEND_MESSAGE_FAIL, errorMessage);
        // A failed send releases the agent and clears the peer and conversation state through
        // shutdown.
        service.shutdown();
      });

      service.mCompositeSubscription.add(subscription);
    });
  }

  /**
   * Sends TASK_FINISH with extra data "taskCode,canc", the two-field form that
   * TaskSapConversationContext reads as a cancel.
   */
  public void sendCancelTaskMessage() {
    if (mConversationContext == null || mConversationContext.taskType == null) {
      LogExt.e(TAG, "We have no context in which to cancel a task");
      return;
    }

    mConversationContext.extraData = String.format("%s,%s", mConversationContext.taskType,
        FINISH_STATE_TYPE_CANCEL);
    sendMessage(MessageType.TASK_FINISH, mConversationContext);
  }

  /**
   * Sends TASK_FINISH with "taskCode,succ" followed by resultNames as given, for example
   * "bpod,succ,raw.json,res.json".
   */
  public void sendFinishTaskMessage(@Nullable String resultNames) {
    if (mConversationContext == null || mConversationContext.taskType == null) {
      LogExt.e(TAG, "We have no context in which to finish a task");
      return;
    }

    // format the extra data string
    String extraData = String.format("%s,%s", mConversationContext.taskType,
        FINISH_STATE_TYPE_COMPLETE);
    if (resultNames != null) {
      mConversationContext.extraData = String.format("%s,%s", extraData, resultNames);
    } else {
      mConversationContext.extraData = extraData;
    }
    sendMessage(MessageType.TASK_FINISH, mConversationContext);
  }

  /**
   * Socket class that the SDK creates for service connections; it only logs data and errors and
   * clears the stored socket when the connection is lost.
   */
  public class FileTransferSocketConnection extends SASocket {

    public FileTransferSocketConnection() {
      super(FileTransferSocketConnection.class.getName());
    }

    @Override
    protected void onServiceConnectionLost(int reason) {
      Log.e(TAG, "onServiceConnectionLost: reason-" + reason);
      mFileTransferSocket = null;
    }

    @Override
    public void onReceive(int channelId, byte[] data) {
      try {
        Log.i(TAG, "onReceive: channelId" + channelId + "data: " + new String(data, "UTF-8"));
      } catch (UnsupportedEncodingException e) {
        Log.e(TAG, "onReceive: channelId" + channelId + " error:" + e.getMessage());
      }
    }

    @Override
    public void onError(int channelId, String errorString, int error) {
      String msg = "Connection is not alive ERROR: " + errorString+ "  " + error;
      Log.e(TAG, msg);
    }
  }

  /**
   * Result codes 0, 1029 and 1040 count as success and release waiting callbacks with
   * APP_INSTALLED; any other code releases them with CONNECTION_ERROR.
   */
  @Override
  protected void onServiceConnectionResponse(SAPeerAgent sapPeerAgent,
      SASocket socket, int resultCode) {
    Log.i(TAG, "onServiceConnectionResponse: result - " + resultCode);
    if (resultCode == 0
        || resultCode == 1029
        || resultCode == 1040) {

      if (socket != null) {
        mFileTransferSocket = (FileTransferSocketConnection) socket;
      }
      LogExt.d(TAG, "onServiceConnectionResponse success" + resultCode);
      postAccessoryStatusCallback(0);
    } else {
      LogExt.e(TAG, "onServiceConnectionResponse failure" + resultCode);
      postAccessoryStatusCallback(1028);
    }
  }

  /**
   * Accepts an offered transfer into the given path; nothing happens if file transfer was never
   * set up.
   */
  public void receiveFile(int transactionId, String path) {
    Log.d(TAG, "receiving filepath: path " + path + " transId: " + transactionId);
    if (mSAFileTransfer != null) {
      mSAFileTransfer.receive(transactionId, path);
    }
  }

  /**
   * Logs transfer progress and accepts every offered file into the files directory.
   */
  private SAFileTransfer.EventListener mCallback = new SAFileTransfer.EventListener() {

    @Override
    public void onCancelAllCompleted(int error) {
        Log.e(TAG, "onCancelAllCompleted: Error Code " + error);
    }

    @Override
    public void onProgressChanged(int transactionId, int progressRatio) {
      Log.d(TAG, "onProgressChanged : " + progressRatio + " for transaction : " + transactionId);
    }

    @Override
    public void onTransferCompleted(int transactionId, String receivedFilePath, int error) {
      Log.d(TAG, "onTransferCompleted: tr id : " + transactionId + " file name : " + receivedFilePath
          + " error : " + error);
    }

    @Override
    public void onTransferRequested(int transactionId, String fileName) {
      Log.d(TAG, "onTransferRequested: id- " + transactionId + " file name: " + fileName);
      // Keeps only the last path segment with its leading separator, so "/a/b/raw.json" is saved
      // as the files directory path plus "/raw.json".
      String filePath = mFileDirectoryPath +
          fileName.substring(fileName.lastIndexOf(File.separator), fileName.length());
      receiveFile(transactionId, filePath);
    }
  };

  /**
   * Cancels background sends, releases the agent and resets the peer, origin flag and conversation
   * context.
   */
  public void shutdown() {
    LogExt.d(TAG, "Shutting down connection");
    // Close all subscriptions and agent connections
    mCompositeSubscription.unsubscribe();
    releaseAgent();
    mPeerAgentConnected = false;
    mPeerAgent = null;
    mWatchInitiatedTheCommunication = false;
    // Clear context when finished
    mConversationContext = null;
  }

  /**
   * Returns true, which makes the constructor stop early, for every type except 4, the case where
   * the log only recommends an update.
   */
  private boolean processUnsupportedException(SsdkUnsupportedException e) {
    Log.e(TAG, "SDK Exception while initializing BpWatchService: " + e.getMessage(), e);
    int code = e.getType();

    if (code == 0
        || code == 1) {
      // The device does not support Samsung Accessory SDK.
      return true;
    }

    if (code == 2) {
      Log.e(TAG, "You need to install Samsung Accessory SDK to use this application.");
    } else if (code == 3) {
      Log.e(TAG, "You need to update Samsung Accessory SDK to use this application.");
    } else if (code == 4) {
      Log.e(TAG, "We recommend that you update your Samsung Accessory SDK before using this"
          + " application.");
      return false;
    }
    return true;
  }

}
