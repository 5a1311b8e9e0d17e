/*
 * Runs Bluetooth work through RxAndroidBle: it finds a compatible watch among bonded devices and
 * requests blood pressure readings. requestMeasuredBP opens a shared connection that ends when
 * mSubjectDisconnect emits. It writes the current date-time, then subscribes to indications on the
 * measurement characteristic. Each indication is parsed by BleBloodPressureParser and passed to
 * the listener kept in a weak reference. Errors close the connection and notify the listener.
 * setBpResultListener must be called before a request, because both callbacks read the weak
 * reference without a null check on the field.
 */
package org.callatra.research.bp.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.collect.ImmutableSet;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * BleManager contains functions that help Bluetooth operations.
 */
public class BleManager {
    private static final String TAG = BleManager.class.getSimpleName();

    // The Set of compatible Samsung Galaxy watches.
    private static final Set<String> COMPATIBLE_WATCH_PREFIX = ImmutableSet.of("galaxy watch active", "galaxy watch3");

    private BluetoothGatt mBluetoothGatt;
    /**
     * The weak reference does not keep the listener alive; get() can return null once it is
     * collected, so both callbacks check it.
     */
    private WeakReference<IMeasureBloodPressureResultListener> mWeakMeasureBloodPressureListener;

    private RxBleClient mRxBleClient;
    private BleUtils mBleUtils;
    private Disposable mDisposableConn = null;
    private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Emitting on this subject ends the connection through takeUntil. A PublishSubject only
     * reaches subscribers present at that moment, so the same subject still works for later
     * connections.
     */
    private PublishSubject<Boolean> mSubjectDisconnect = PublishSubject.create();

    private Observable<RxBleConnection> mObservableConn;

    /**
     * Constructs a BleManager.
     *
     * @param context
     *         the application's context object
     */
    public BleManager(Context context) {
        this.mRxBleClient = RxBleClient.create(context);
        this.mBleUtils = new BleUtils();
    }

    /**
     * @return Set of bonded devices
     */
    public Set<BluetoothDevice> getBondedDevices() {
        return mBluetoothAdapter.getBondedDevices();
    }

    /**
     * @return Set of bonded devices
     */
    public Set<RxBleDevice> getBondedRxBleDevices() {
        Set<RxBleDevice> bonden = null;
        try {
            bonden = mRxBleClient.getBondedDevices();
        } catch (UnsupportedOperationException e) {
            // When the client throws UnsupportedOperationException, an empty set is returned
            // instead, so callers can iterate without a null check.
            bonden = new HashSet<>();
        }

        return bonden;
    }

    /**
     * disconnect from remote device.
     */
    public void disconnect() {
        if (this.mSubjectDisconnect != null) {
            // The subject is signalled before disposing, so the connection observable completes
            // through takeUntil. Disposing also lets the next requestMeasuredBP start a fresh
            // connection.
            this.mSubjectDisconnect.onNext(true);
        }

        if (mDisposableConn != null && !mDisposableConn.isDisposed()) {
            mDisposableConn.dispose();
        }
    }

    /**
     * Setup bloodPressure measurement callback
     * @param listener a IMeasureBloodPressureResultListener
     */
    public void setBpResultListener(IMeasureBloodPressureResultListener listener) {
        mWeakMeasureBloodPressureListener = new WeakReference<>(listener);
    }

    /**
     * Request bloodPressure measurement
     * @param address device address
     */
    public void requestMeasuredBP(String address) {
        // An empty address returns without telling the listener, unlike the missing-device case
        // below.
        if (TextUtils.isEmpty(address)) {
            Log.e(TAG, "address is empty");
            return;
        }

        RxBleDevice device = mRxBleClient.getBleDevice(address);
        if (device == null) {
            Log.e(TAG, "can't find device");
            // null is not a BleDisconnectedException, so this path calls disconnect() and then
            // notifies the listener.
            onRequestMeasuredBpFailed(null);
            return;
        }

        byte[] dateTime = BleBloodPressureParser.parseDateTimeInput(Calendar.getInstance());

        // While a subscription is live, further requests do nothing, and the existing connection
        // keeps delivering readings.
        if (mDisposableConn == null || mDisposableConn.isDisposed()) {
            mObservableConn = mBleUtils.prepareConnectionRx(device, true).takeUntil(mSubjectDisconnect);
            // The chain writes the date-time, then, from the write result, subscribes to
            // measurement indications; the written bytes are ignored. Work runs on the io
            // scheduler, and results and errors reach the callbacks on the main thread.
            mDisposableConn = mObservableConn
                    .flatMapSingle(connection -> mBleUtils.writeCharacteristic(
                            mObservableConn, Constants.Ble.UUID_DATE_TIME, dateTime))
                    .flatMap(value -> mBleUtils.setupIndication(
                            mObservableConn, Constants.Ble.UUID_BLOOD_PRESSURE_MEASUREMENT))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onMeasuredBpReceived, this::onRequestMeasuredBpFailed);
        }

    }

    private void onMeasuredBpReceived(byte[] value) {
        DbCuffMeasurement dbCuffMeasurement = BleBloodPressureParser.parseMeasuredBloodPressure(value);
        Log.d(TAG, "onMeasuredBpReceived value: " + (dbCuffMeasurement != null ? dbCuffMeasurement.toString(): null));
        IMeasureBloodPressureResultListener listener = mWeakMeasureBloodPressureListener.get();
        if (listener != null) {
            listener.onMeasureBloodPressureReceived(dbCuffMeasurement);
        }
    }

    private void onRequestMeasuredBpFailed(Throwable throwable) {
        Log.e(TAG, "onRequestMeasuredBpFailed");

        // After a BleDisconnectedException the connection is already gone. For other errors,
        // including the null passed when no device is found, disconnect() ends the chain.
        if (!(throwable instanceof BleDisconnectedException)) {
            disconnect();
        }

        IMeasureBloodPressureResultListener listener = mWeakMeasureBloodPressureListener.get();
        if (listener != null) {
            listener.onMeasureBloodPressureDisconnected();
        }
    }

    public boolean hasCompatibleSamsungBpWatch() {
        // A bonded device is compatible when its lower-cased name starts with one of the known watch prefixes.
        Set<RxBleDevice> devices = getBondedRxBleDevices();
        for (RxBleDevice device : devices) {

            String name = device.getName();

            Log.d(TAG, "Found device " + name);

            for (String prefix : COMPATIBLE_WATCH_PREFIX) {
                // The first matching name returns true. Devices without a name are skipped, and an
                // empty bonded set gives false.
                if (name != null && name.toLowerCase().startsWith(prefix)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The callback of measureBloodPressure.
     */
    public interface IMeasureBloodPressureResultListener {
        void onMeasureBloodPressureReceived(DbCuffMeasurement dbCuffMeasurement);

        void onMeasureBloodPressureDisconnected();
    }
}
