/*
 * Helpers over RxAndroidBle that BleManager chains together. It can log a device's services and
 * the property bits of each characteristic. It can open a connection that several subscribers
 * share. It also turns a connection observable into either a single write or a stream of payloads
 * from notifications or indications. The write uses only the first connection emission, while the
 * notification and indication helpers flat-map every emission into that characteristic's byte
 * stream.
 */
package org.callatra.research.bp.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.polidea.rxandroidble2.utils.ConnectionSharingAdapter;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.List;
import java.util.UUID;

/**
 * Utilities to support the BLE.
 */
public class BleUtils {
    private static final String TAG = BleUtils.class.getSimpleName();

    /**
     * The constructor is package-private, so only classes in this package, such as BleManager, can
     * create one.
     */
    BleUtils() {}

    /**
     * Utility function to log services' and characteristics' information.
     */
    public void printServiceInfo(RxBleDeviceServices bluetoothGattServices) {
        List<BluetoothGattService> services = bluetoothGattServices.getBluetoothGattServices();
        for (BluetoothGattService service : services) {
            Log.d(TAG, " BluetoothGattService:  " + service.getUuid());
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                Log.d(TAG, " BluetoothGattCharacteristic: %s" + characteristic.getUuid());
                Log.d(TAG, " isCharacteristicWritable %s" + isCharacteristicWritable(characteristic));
                Log.d(TAG, " isCharacteristicReadable %s" + isCharacteristicReadable(characteristic));
                Log.d(TAG, " isCharacteristicNotifiable %s" + isCharacteristicNotifiable(characteristic));
                Log.d(TAG, " isCharacteristicIndicationable %s" + isCharacteristicIndicationable(characteristic));
            }
        }
    }

    private boolean isCharacteristicWritable(BluetoothGattCharacteristic characteristic) {
        // A characteristic counts as writable if it allows writes either with or without a
        // response.
        return (characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0;
    }

    private boolean isCharacteristicReadable(BluetoothGattCharacteristic characteristic) {
        return (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0;
    }

    private boolean isCharacteristicNotifiable(BluetoothGattCharacteristic characteristic) {
        return (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
    }

    private boolean isCharacteristicIndicationable(BluetoothGattCharacteristic characteristic) {
        return (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
    }

    /**
     * Prepare the connection.
     *
     * @return The connection.
     */
    public Observable<RxBleConnection> prepareConnectionRx(RxBleDevice bleDeviceRx, boolean autoConnect) {
        // BleManager subscribes to this observable in its outer chain, in writeCharacteristic and
        // in setupIndication. ConnectionSharingAdapter lets all three use one connection instead
        // of each establishing its own. With autoConnect true, the connection is made whenever the
        // device comes into range rather than failing at once.
        return bleDeviceRx
                .establishConnection(autoConnect)
                .compose(new ConnectionSharingAdapter());
    }

    /**
     * Write the data to the characteristic of remote device.
     *
     * @param connection The connection.
     * @param characteristicUUID The characteristic.
     * @param bytes The data.
     */
    public Single<byte[]> writeCharacteristic(Observable<RxBleConnection> connection,
            UUID characteristicUUID, byte[] bytes) {
        return connection
                .firstOrError()
                .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(characteristicUUID, bytes));
    }

    /**
     * Setup the notification callback of characteristics is triggered.
     *
     * @param connection The connection.
     * @param characteristicUUID The characteristic.
     * @return The received data.
     */
    public Observable<byte[]> setupNotification(Observable<RxBleConnection> connection,
            UUID characteristicUUID) {
        return connection
                .flatMap(rxBleConnection -> rxBleConnection.setupNotification(characteristicUUID))
                .flatMap(notificationObservable -> notificationObservable);
    }

    /**
     * Setup the indication callback of characteristics is triggered.
     *
     * @param connection The connection.
     * @param characteristicUUID The characteristic.
     * @return The received data.
     */
    public Observable<byte[]> setupIndication(Observable<RxBleConnection> connection,
            UUID characteristicUUID) {
        return connection
                .flatMap(rxBleConnection -> rxBleConnection.setupIndication(characteristicUUID))
                .flatMap(notificationObservable -> notificationObservable);
    }
}
