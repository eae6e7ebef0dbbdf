/*
 * Exercises the BLEControl singleton against Robolectric's Bluetooth shadows. A connect request
 * opens a GATT, and the test supplies the service and characteristic and simulates the link coming
 * up. It then checks the listener's events, that sendData writes the exact frame to the
 * characteristic, and that connecting again reports the device as already connected.
 */
package net.weltavan.ble.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.weltavan.lighting.util.BleConstants;

import com.weltavan.lighting.AppTestCase;

import java.util.ArrayList;
import java.util.List;

import net.weltavan.ble.C2MeTxSDK;
import net.weltavan.ble.bean.BLEUuid;
import net.weltavan.ble.control.listener.BLEConnListener;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BLEControlTest extends AppTestCase {

    /**
     * One address is used for the connect call, the shadow device lookup and the write, so all
     * three refer to the same device.
     */
    private static final String REMOTE = "C2:4D:54:58:00:01";

    @Test
    public void connectingAndWritingReachesTheGattCharacteristic() {
        Application app = RuntimeEnvironment.getApplication();
        C2MeTxSDK.get().init(app);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);

        // Records each listener callback in order: the first entry is the connection result and
        // the second is the repeat connect.
        List<String> events = new ArrayList<>();
        BLEControl control = BLEControl.get();
        control.setBleConnectListener(new BLEConnListener() {
            @Override
            public void onConnSuccess(String mac) {
                events.add("success " + mac);
            }

            @Override
            public void onConnError(String mac, int status) {
                events.add("error " + mac + " " + status);
            }

            @Override
            public void onAlreadyConnected(String mac) {
                events.add("already " + mac);
            }
        });
        control.connectDevice(app, REMOTE);

        // The remote offers the service; the link comes up.
        BluetoothDevice device = adapter.getRemoteDevice(REMOTE);
        // The first GATT recorded for the device, which is the one connectDevice opened.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(BleConstants.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleConstants.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // The service is registered on the shadow GATT before the connection change is simulated.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Idles the main looper so any callbacks posted to it run before events is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("success " + REMOTE), events);

        // The first and last bytes are set so that a truncated or shifted write would not match
        // the written copy.
        byte[] frame = new byte[20];
        frame[0] = (byte) 0xCC;
        frame[19] = 0x01;
        control.sendData(new BLEUuid.BLEUuidBuilder(BleConstants.SERVICE_UUID, BleConstants.CHARACTERISTIC_UUID)
                .setAddress(REMOTE).setDataBuffer(frame).builder());
        // No idling is needed here, because the bytes reach the shadow GATT within sendData.
        assertArrayEquals(frame, shadowOf(gatt).getLatestWrittenBytes());

        // A second connect to the same address while the link is up gives onAlreadyConnected
        // instead of a new success.
        control.connectDevice(app, REMOTE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("already " + REMOTE, events.get(1));
    }
}
