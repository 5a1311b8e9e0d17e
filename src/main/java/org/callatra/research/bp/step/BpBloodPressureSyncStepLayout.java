/*
 * Runs a step that reads one blood pressure measurement from a Bluetooth cuff and stores it in the
 * step result. start() checks location and Bluetooth permissions and that an adapter exists and is
 * on. It then calls checkForPairedDeviceAndStartWithText, which looks for a bonded device whose
 * name contains CUFF_PREFIX. If one is found it asks the shared BleManager for a reading. If not,
 * it registers two broadcast receivers, starts discovery, bonds to the first found device whose
 * name contains cuffName, and repeats the lookup once bonded. Readings return through
 * onMeasureBloodPressureReceived, which either shows an error with Retry/Continue buttons or saves
 * the values and advances after a short delay.
 */
package org.callatra.research.bp.step;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.ui.step.layout.ActiveStepLayout;
import org.researchstack.backbone.ui.step.layout.StepPermissionRequest;
import org.researchstack.backbone.utils.LogExt;
import org.callatra.bridge.researchstack.BpDataProvider;
import org.callatra.research.bp.BpActiveTaskActivity;
import org.callatra.research.bp.BpBaselineTaskActivity;
import org.callatra.research.bp.R;
import org.callatra.research.bp.bluetooth.BleManager;
import org.callatra.research.bp.bluetooth.DbCuffMeasurement;
import org.callatra.research.bp.toolbar.BpTaskStatusBarManipulator;
import org.callatra.research.bp.toolbar.BpTaskToolbarProgressManipulator;
import org.callatra.research.bp.toolbar.BpTaskToolbarTintManipulator;

/**
 * Implementing IMeasureBloodPressureResultListener lets the BleManager report measurements and
 * disconnects back to this layout; searchForPairedCuff registers it the first time the manager is
 * fetched.
 */
public class BpBloodPressureSyncStepLayout extends ActiveStepLayout
        implements BpTaskToolbarTintManipulator, BpTaskToolbarProgressManipulator, BpTaskStatusBarManipulator,
        StepPermissionRequest, BleManager.IMeasureBloodPressureResultListener {
    private static final String LOG_TAG = BpBloodPressureSyncStepLayout.class.getCanonicalName();

    /**
     * Substring matched against the names of already bonded devices in searchForPairedCuff.
     */
    public static final String CUFF_PREFIX = "A&D_UA";

    /**
     * Substring matched against the names of devices reported by discovery in mBluetoothReceiver,
     * not against bonded devices.
     */
    private String cuffName = "UA-651BLE";

    /**
     * Address of the last bonded device whose name contains CUFF_PREFIX. searchForPairedCuff never
     * clears it, so once an address is found, later lookups succeed even if no match turns up.
     */
    private String mCuffAddress = null;

    /**
     * Reset to false before each discovery and set when the cuff is found, so only the first
     * matching device is bonded. If discovery finishes while it is still false, a sync failure is
     * shown.
     */
    private boolean mFoundDevice = false;

    BluetoothDevice mBluetoothDevice;

    protected boolean isRequestingPermission;

    /**
     * Guards against saving the step as ACTION_NEXT twice, once from the Continue button and once
     * from the delayed auto-advance after a successful reading.
     */
    private boolean mMovingNext = false;

    /**
     * Fetched lazily from BpDataProvider on the first lookup, so it is null until
     * searchForPairedCuff runs.
     */
    protected BleManager mBleManager;

    /**
     * Set in start() only after permissions are granted and the adapter exists; both receivers
     * rely on it being non-null.
     */
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Becomes true only after Bluetooth is ready and the lookup has started, so later start()
     * calls do nothing until onRetry clears it. Permission requests and the Bluetooth-off alert
     * leave it false, so their follow-up start() calls repeat every check.
     */
    private boolean started = false;

    protected BpBloodPressureSyncStep bpBloodPressureStep;

    protected View buttonContainer;

    protected TextView messageView;

    protected ImageView imageView;

    /**
     * Handles discovery broadcasts: it bonds to the matching device or reports failure when
     * discovery ends without one.
     */
    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                // nothing to do when discovery starts
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                if (!mFoundDevice) {
                    Log.w(LOG_TAG, "Discovery Finished");
                    showErrorOnUIThread(getResources().getString(R.string.bp_sync_failure));
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String name = device.getName();
                // The mFoundDevice check makes only the first matching device count. Devices with
                // no name are ignored.
                if (!mFoundDevice && name != null && name.contains(cuffName)) {

                    BpActiveTaskActivity activity = (BpActiveTaskActivity) getContext();
                    mFoundDevice = true;
                    // Make sure BT adapter is not in discovery mode
                    if (mBluetoothAdapter.isDiscovering()) {
                        mBluetoothAdapter.cancelDiscovery();
                    }

                    // Stops discovery broadcasts once the cuff is chosen; progress then continues
                    // only through mPairingReceiver.
                    getContext().unregisterReceiver(mBluetoothReceiver);
                    mBluetoothDevice = device;
                    // The bond result arrives later as ACTION_BOND_STATE_CHANGED, which
                    // mPairingReceiver handles.
                    mBluetoothDevice.createBond();
                }
            }
        }
    };

    private final BroadcastReceiver mPairingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Only a completed bond moves the flow forward; the bonding and no-bond states
                // below are just logged.
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    Log.d(LOG_TAG, "BroadcastReceiver: BOND_BONDED.");
                    Log.e(LOG_TAG, "BroadcastReceiver: BOND_BONDED." + device.getName());

                    mBluetoothAdapter.cancelDiscovery();
                    getContext().unregisterReceiver(mPairingReceiver);
                    String startMessage = getResources().getString(R.string.bp_pair_complete);
                    // Repeats the bonded-device lookup, which requests a measurement if a device
                    // matching CUFF_PREFIX is now bonded.
                    checkForPairedDeviceAndStartWithText(startMessage);
                }
                //case2: creating a bond
                if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                    Log.d(LOG_TAG, "BroadcastReceiver: BOND_BONDING.");
                    Log.e(LOG_TAG, "BroadcastReceiver: BOND_BONDING." + device.getName());
                }
                //case3: breaking a bond
                if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                    Log.d(LOG_TAG, "BroadcastReceiver: BOND_NONE.");
                    Log.e(LOG_TAG, "BroadcastReceiver: BOND_NONE." + device.getName());
                }
            }
        }
    };

    public BpBloodPressureSyncStepLayout(Context context) {
        super(context);
    }

    public BpBloodPressureSyncStepLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BpBloodPressureSyncStepLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BpBloodPressureSyncStepLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onMeasureBloodPressureReceived(final DbCuffMeasurement measurement) {
        Log.d(LOG_TAG, measurement.toString());
        int sbp = measurement.getSystolic();
        int dbp = measurement.getDiastolic();
        float hr = measurement.getPulse();
        // A zero value, or one above 300, counts as a failed read. For example, systolic 120 with
        // diastolic 0 shows the read-failure message and saves nothing.
        if (sbp > 300 || sbp == 0 || dbp > 300 || dbp == 0) {
            showErrorOnUIThread(getResources().getString(R.string.bp_data_read_failure));
        } else {
            // The int readings widen to float here and are stored as doubles.
            saveCuffValues(sbp, dbp, hr);
            showSuccessOnUIThreadThenContinue();
        }

    }

    @Override
    public void onMeasureBloodPressureDisconnected() {
        Log.w(LOG_TAG, "onMeasureBloodPressureDisconnected");

        // After a disconnect the lookup runs again, which requests another measurement from the
        // same cuff address.
        String startMessage = getResources().getString(R.string.bp_start_device_measurement);
        checkForPairedDeviceAndStartWithText(startMessage);
    }

    @Override
    public void initialize(Step step, StepResult result) {
        // Checks the step type before the base class initializes, so a wrong step throws at once
        // and bpBloodPressureStep is set before any later use.
        validateAndSetBpBloodPressureStep(step);
        super.initialize(step, result);
    }

    protected void validateAndSetBpBloodPressureStep(Step step) {
        if (!(step instanceof BpBloodPressureSyncStep)) {
            throw new IllegalStateException("BpBloodPressureStepLayout only works with BpBloodPressureSyncStep");
        }
        this.bpBloodPressureStep = (BpBloodPressureSyncStep) step;
    }

    @Override
    public void setupActiveViews() {
        super.setupActiveViews();
        this.buttonContainer = findViewById(R.id.bp_button_container);
        this.messageView = (TextView) findViewById(R.id.bp_message);
        messageView.setText(getResources().getString(R.string.bp_start_device_measurement));
        this.imageView = (ImageView) findViewById(R.id.bp_sync_start_image);
        // Both buttons sit in buttonContainer, which stays hidden until showErrorOnUIThread
        // reveals it.
        findViewById(R.id.button_retry).setOnClickListener(this::onRetry);
        findViewById(R.id.button_continue).setOnClickListener(this::onContinue);
    }

    private boolean searchForPairedCuff() {
        if (mBleManager == null) {
            mBleManager = BpDataProvider.getInstance().getBleManager();
            mBleManager.setBpResultListener(this);
        }
        // If several bonded devices match, the last one in iteration order wins. The log line runs
        // for every bonded device.
        for (BluetoothDevice device : mBleManager.getBondedDevices()) {
            if (device.getName() != null && device.getName().contains(CUFF_PREFIX)) {
                mCuffAddress = device.getAddress();
            }
            Log.d(LOG_TAG, "Cuff address: " + mCuffAddress);
        }

        if (TextUtils.isEmpty(mCuffAddress)) {
            return false;
        }
        return true;
    }

    /**
     * Either starts a measurement on a bonded cuff or sets up discovery and pairing, showing the
     * matching message in each case.
     */
    private void checkForPairedDeviceAndStartWithText(String startMessage) {
        if (searchForPairedCuff()) {
            showStartViewOnUIThread(startMessage);
            mBleManager.requestMeasuredBP(mCuffAddress);
        } else {
            Log.e(LOG_TAG, "No Cuff Found");
            // pair with cuff.
            IntentFilter intent = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            // Both receivers are registered before startDiscovery so no early found or bond
            // broadcast is missed.
            getContext().registerReceiver(mPairingReceiver, intent);

            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_UUID);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

            getContext().registerReceiver(mBluetoothReceiver, filter);

            // Cleared here so a new discovery can accept a device again after an earlier pairing
            // attempt.
            mFoundDevice = false;
            mBluetoothAdapter.startDiscovery();

            showPairViewOnUIThread(getResources().getString(R.string.bp_pair_device_instruction));
        }
    }

    @Override
    public void start() {
        Log.d(LOG_TAG, "start()");
        // Buttons and message are hidden on every call, including a retry, and are shown again by
        // the show methods.
        buttonContainer.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);

        if (!started) {
            int permission = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
            int permissionBT = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH);
            int permissionBTAdmin = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_ADMIN);

            if (permission != PackageManager.PERMISSION_GRANTED ||
                    permissionBT != PackageManager.PERMISSION_GRANTED ||
                    permissionBTAdmin != PackageManager.PERMISSION_GRANTED) {
                // Returns without starting; onUpdateForPermissionResult calls start() again once
                // the user answers.
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN});
                return;
            }

            // Get bluetooth adapter
            BluetoothManager bluetoothManager =
                    (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                LogExt.e(BpBloodPressureSyncStepLayout.class, "No bluetooth adapter available.");
                showNoBluetoothAlert();
                return;
            }

            // With Bluetooth off, started stays false, so the alert's Retry reruns the permission
            // and adapter checks.
            if (!mBluetoothAdapter.isEnabled()) {
                Log.w(LOG_TAG, "Bluetooth disabled");
                showBluetoothOffAlert();
            } else {
                checkForPairedDeviceAndStartWithText(getResources().getString(R.string.bp_start_device_measurement));
                // The base active step starts only once a measurement or pairing attempt is under
                // way, and started then blocks repeat starts.
                super.start();
                started = true;
            }
        }
    }

    @Override
    public void stop() {
        // Only the discovery receiver is removed here; the pairing receiver stays registered until
        // bonding completes, an error is shown or the view detaches.
        unregisterReceiverIfRegistered(mBluetoothReceiver);
        super.stop();
    }

    @Override
    protected void onDetachedFromWindow() {
        unregisterReceiverIfRegistered(mBluetoothReceiver);
        unregisterReceiverIfRegistered(mPairingReceiver);
        super.onDetachedFromWindow();
    }

    // Unregistering a receiver that is not registered throws, so ignore that case
    private void unregisterReceiverIfRegistered(BroadcastReceiver receiver) {
        try {
            getContext().unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Log.w(LOG_TAG, "Receiver was not registered");
        }
    }

    /**
     * In the baseline task, cancelling saves the step as ACTION_PREV; elsewhere it passes action
     * code 2.
     */
    public void cancel() {
        forceStop();
        if (getContext() instanceof BpBaselineTaskActivity) {
            callbacks.onSaveStep(StepCallbacks.ACTION_PREV, activeStep, null);
        } else {
            final int actionCancel = 2;
            callbacks.onSaveStep(actionCancel, activeStep, null);
        }
    }

    @Override
    public boolean isBackEventConsumed() {
        // In the baseline task the back press is turned into an ACTION_PREV save and reported as
        // not consumed; otherwise the base class decides.
        if (getContext() instanceof BpBaselineTaskActivity) {
            callbacks.onSaveStep(StepCallbacks.ACTION_PREV, activeStep, null);
            return false;
        } else {
            return super.isBackEventConsumed();
        }
    }

    public void onRetry(View v) {
        // Restores the image hidden by showErrorOnUIThread, and clears started so start() reruns
        // every check.
        imageView.setVisibility(View.VISIBLE);
        started = false;
        start();
    }

    public void onContinue(View v) {
        // Routes the task to the step's skip identifier, so continuing after a failure can skip
        // ahead even when no measurement was saved.
        bpBloodPressureStep.setNextStepIdentifier(bpBloodPressureStep.getSkipStepIdentifier());
        if (stepResult.getResult() != null) {
            Log.d(LOG_TAG, stepResult.getResult().toString());
        } else {
            Log.w(LOG_TAG, "No Step result available on continue");
        }
        if (!mMovingNext) {
            mMovingNext = true;
            callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, activeStep, stepResult);
        }
    }

    /**
     * Posting to the UI thread lets BleManager callbacks update views. The cast assumes the
     * context is a BpActiveTaskActivity.
     */
    private void showPairViewOnUIThread(String message) {
        ((BpActiveTaskActivity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageView.setText(message);
                messageView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showStartViewOnUIThread(String message) {
        ((BpActiveTaskActivity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageView.setText(message);
                messageView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showErrorOnUIThread(String message) {
        ((BpActiveTaskActivity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The error view hides the image, shows the Retry/Continue buttons and the
                // message, and unregisters both receivers so a failed discovery or pairing stops
                // reporting.
                buttonContainer.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.INVISIBLE);
                messageView.setText(message);
                messageView.setVisibility(View.VISIBLE);
                unregisterReceiverIfRegistered(mBluetoothReceiver);
                unregisterReceiverIfRegistered(mPairingReceiver);
            }
        });
    }

    private void showSuccessOnUIThreadThenContinue() {
        ((BpActiveTaskActivity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = getResources().getString(R.string.bp_sync_success);
                messageView.setText(message);
                messageView.setVisibility(View.VISIBLE);
                // Waits 1500 ms so the success message is visible, then advances unless Continue
                // already did.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!mMovingNext) { // just in case user has already hit next
                            mMovingNext = true;
                            callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, activeStep, stepResult);
                        }
                    }
                }, 1500);
            }
        });
    }

    private void requestPermissions(String[] permissions) {
        // Marks a pending permission request; onUpdateForPermissionResult clears it.
        isRequestingPermission = true;
        ActivityCompat.requestPermissions((Activity) getContext(), permissions, 142);
    }

    @Override
    public void resumeActiveStepLayout() {
        super.resumeActiveStepLayout();
    }

    /**
     * Stores each reading as a child result of stepResult under a fixed identifier. For example,
     * systolic 120 becomes 120.0 under "sbp_cuff_measurement". A later reading replaces the
     * earlier value under the same identifier.
     */
    private void saveCuffValues(float sbp, float dbp, float hr) {

        Step sbpCuffStep = new Step("sbp_cuff_measurement");

        // Create a result for the step
        StepResult<Double> sbpResult = new StepResult<>(sbpCuffStep);
        sbpResult.setResult((double) sbp);
        stepResult.setResultForIdentifier(sbpCuffStep.getIdentifier(), sbpResult);

        Step dbpCuffStep = new Step("dbp_cuff_measurement");

        // Create a result for the step
        StepResult<Double> dbpResult = new StepResult<>(dbpCuffStep);
        dbpResult.setResult((double) dbp);
        stepResult.setResultForIdentifier(dbpCuffStep.getIdentifier(), dbpResult);

        Step hrCuffStep = new Step("hr_cuff_measurement");

        // Create a result for the step
        StepResult<Double> hrResult = new StepResult<>(hrCuffStep);
        hrResult.setResult((double) hr);
        stepResult.setResultForIdentifier(hrCuffStep.getIdentifier(), hrResult);

    }

    protected void showNoBluetoothAlert() {
        // This dialog cannot be cancelled, so its only exit is OK, which saves the step as
        // ACTION_PREV.
        new AlertDialog.Builder(getContext())
                .setCancelable(false)
                .setTitle("Error")
                .setMessage("No bluetooth available")
                .setPositiveButton(R.string.rsb_ok, (dialog, id) -> {
                    callbacks.onSaveStep(StepCallbacks.ACTION_PREV, activeStep, null);
                })
                .create().show();
    }

    protected void showBluetoothOffAlert() {
        // This dialog can be cancelled. Back saves the step as ACTION_PREV, and Retry calls
        // start(), which checks the adapter again because started is still false.
        new AlertDialog.Builder(getContext())
                .setCancelable(true)
                .setTitle("Error")
                .setMessage("Bluetooth turned off, please turn it on and try again.")
                .setNegativeButton("Back", (dialog, id) -> {
                    callbacks.onSaveStep(StepCallbacks.ACTION_PREV, activeStep, null);
                })
                .setPositiveButton("Retry", (dialog, id) -> {
                    start();
                }).create().show();
    }

    @Override
    public void onUpdateForPermissionResult() {
        // If any of the three permissions is still missing, the step is saved with action code -1;
        // otherwise start() runs again.
        isRequestingPermission = false;
        int permission = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        int permissionBT = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH);
        int permissionBTAdmin = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_ADMIN);

        if (permission != PackageManager.PERMISSION_GRANTED ||
                permissionBT != PackageManager.PERMISSION_GRANTED ||
                permissionBTAdmin != PackageManager.PERMISSION_GRANTED) {
            Log.e(LOG_TAG, "Necessary permissions not granted");
            final int actionCancel = -1;
            callbacks.onSaveStep(actionCancel, activeStep, null);
        } else {
            // try again, hopefully we have perms now
            start();
        }
    }

    /**
     * Supply the container and content layouts the base step layout uses to build this step's
     * views.
     */
    @Override
    public int getFixedSubmitBarLayoutId() {
        return R.layout.bp_step_layout_container;
    }

    /**
     * Colour and progress hooks read through the task's status bar and toolbar manipulator
     * interfaces.
     */
    @Override
    public int bpStatusBarColor() {
        return R.color.statusBarBlue;
    }

    @Override
    public boolean bpToolbarShowProgress() {
        return false;
    }

    @Override
    public int bpToolbarTintColor() {
        return R.color.white;
    }

    @Override
    public int getContentContainerLayoutId() {
        return R.id.bp_step_layout_container;
    }

    @Override
    public int getContentResourceId() {
        return R.layout.bp_step_layout_blood_pressure;
    }
}
