/*
 * GATT client of the SDK. connectDevice connects to a device by MAC address and discovers its
 * services, sendData writes a BLEUuid's bytes to a characteristic of a connected device, and the
 * two listeners hear about state changes and connection results. Connected gatts are kept by
 * address until the device disconnects.
 */
package net.weltavan.ble.control;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ConcurrentHashMap;

import net.weltavan.ble.C2MeTxSDK;
import net.weltavan.ble.bean.BLEUuid;
import net.weltavan.ble.control.listener.BLEConnListener;
import net.weltavan.ble.control.listener.BLEStateChangeListener;

/**
 * Singleton. Listener calls are posted to the main thread, because callers update views and
 * start fragment transactions from them. sendData may be called from any thread.
 */
public class BLEControl {

    private static final BLEControl INSTANCE = new BLEControl();

    /**
     * Connected gatts by device address.
     */
    private final ConcurrentHashMap<String, BluetoothGatt> gatts = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BLEStateChangeListener stateListener;
    private BLEConnListener connListener;

    private BLEControl() {
    }

    public static BLEControl get() {
        return INSTANCE;
    }

    /**
     * Replaces the previous listener; there is one at a time.
     */
    public void setBleStateChangedListener(BLEStateChangeListener listener) {
        stateListener = listener;
    }

    /**
     * Replaces the previous listener; there is one at a time.
     */
    public void setBleConnectListener(BLEConnListener listener) {
        connListener = listener;
    }

    /**
     * Reports onAlreadyConnected when a gatt for mac is open. Otherwise starts a connection, which
     * ends in onConnSuccess after service discovery or in onConnError.
     */
    public void connectDevice(Context context, String mac) {
        if (gatts.containsKey(mac)) {
            postConn(l -> l.onAlreadyConnected(mac));
            return;
        }
        postState(mac, BluetoothProfile.STATE_CONNECTING);
        BluetoothManager manager = (BluetoothManager) C2MeTxSDK.get().getContext()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        manager.getAdapter().getRemoteDevice(mac).connectGatt(context, false, gattCallback);
    }

    /**
     * Writes the data buffer to the characteristic on the gatt connected to the BLEUuid's address.
     * Nothing is written when that device is not connected or lacks the service or characteristic.
     */
    @SuppressWarnings("deprecation")
    public void sendData(BLEUuid uuid) {
        BluetoothGatt gatt = gatts.get(uuid.getAddress());
        if (gatt == null) {
            return;
        }
        BluetoothGattService service = gatt.getService(uuid.getServiceUUID());
        if (service == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid.getCharacteristicUUID());
        if (characteristic == null) {
            return;
        }
        synchronized (characteristic) {
            characteristic.setValue(uuid.getDataBuffer());
            gatt.writeCharacteristic(characteristic);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String mac = gatt.getDevice().getAddress();
            if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatts.remove(mac, gatt);
                gatt.close();
                postState(mac, BluetoothProfile.STATE_DISCONNECTED);
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    postConn(l -> l.onConnError(mac, status));
                }
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                BluetoothGatt previous = gatts.putIfAbsent(mac, gatt);
                if (previous != null && previous != gatt) {
                    gatt.close();
                    return;
                }
                postState(mac, newState);
                gatt.discoverServices();
            } else {
                postState(mac, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            String mac = gatt.getDevice().getAddress();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                postConn(l -> l.onConnSuccess(mac));
            } else {
                postConn(l -> l.onConnError(mac, status));
                // The disconnect callback then removes and closes the gatt.
                gatt.disconnect();
            }
        }
    };

    /**
     * Posts the matching BLEStateChangeListener call for a BluetoothProfile state.
     */
    private void postState(String mac, int state) {
        mainHandler.post(() -> {
            BLEStateChangeListener l = stateListener;
            if (l == null) {
                return;
            }
            switch (state) {
                case BluetoothProfile.STATE_CONNECTING:
                    l.onStateConnecting(mac);
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    l.onStateConnected(mac);
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    l.onStateDisConnecting(mac);
                    break;
                default:
                    l.onStateDisConnected(mac);
                    break;
            }
        });
    }

    private interface ConnCall {
        void call(BLEConnListener listener);
    }

    private void postConn(ConnCall call) {
        mainHandler.post(() -> {
            BLEConnListener l = connListener;
            if (l != null) {
                call.call(l);
            }
        });
    }
}
