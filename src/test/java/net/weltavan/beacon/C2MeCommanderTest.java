/*
 * Checks that C2MeCommander sends a light command as an iBeacon advertisement. It also checks that
 * decodeDevice turns the advertised UUID, major and minor back into the 20 plain bytes, and
 * rejects them once one bit is flipped. enableBluetooth runs first so the shadow adapter is on and
 * its advertiser is captured. lastFrame then reads the latest advertising data from that
 * advertiser.
 */
package net.weltavan.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Looper;

import com.weltavan.lighting.AppTestCase;

import java.nio.ByteBuffer;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class C2MeCommanderTest extends AppTestCase {

    private BluetoothLeAdvertiser advertiser;

    @Before
    public void enableBluetooth() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        advertiser = adapter.getBluetoothLeAdvertiser();
    }

    /** The iBeacon payload of the frame last advertised: UUID, major, minor, tx power. */
    private ByteBuffer lastFrame() {
        // Runs posted main-thread work so the advertisement started by sendCommandToDevice is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AdvertiseData data = shadowOf(advertiser).getLastAdvertisingData();
        // 0x004C is Apple's company id, and 0x02 0x15 is the iBeacon type and length: 21 bytes
        // follow, 16 of UUID, 2 of major, 2 of minor and 1 of tx power, read big-endian by
        // ByteBuffer.
        ByteBuffer payload = ByteBuffer.wrap(data.getManufacturerSpecificData().get(0x004C));
        assertEquals(0x0215, payload.getShort());
        return payload;
    }

    /** The 20 plain bytes of a decoded frame, in the order decodeDevice prints them. */
    private static int[] plainBytes(String decoded) {
        assertTrue(decoded, decoded.startsWith("C2ME:"));
        int[] bytes = new int[20];
        for (int i = 0; i < 20; i++) {
            // Byte i is the hex pair at characters 5+2i and 6+2i after the C2ME: prefix; for
            // example, byte 19 is substring(43, 45).
            bytes[i] = Integer.parseInt(decoded.substring(5 + 2 * i, 7 + 2 * i), 16);
        }
        return bytes;
    }

    @Test
    public void lightCommandIsAdvertisedAsAnIBeaconThatDecodesBackToTheCommand() {
        C2MeCommander commander = new C2MeCommander(RuntimeEnvironment.getApplication());
        commander.sendCommandToDevice("1A2B3C4D", new float[] {1f, 0.5f, 0f, 0.2f}, 3);

        ByteBuffer frame = lastFrame();
        UUID uuid = new UUID(frame.getLong(), frame.getLong());
        // Masked because getShort is signed, so values from 0x8000 up would otherwise read as
        // negative.
        int major = frame.getShort() & 0xFFFF;
        int minor = frame.getShort() & 0xFFFF;
        assertEquals((byte) 0xC5, frame.get());

        // decodeDevice checks the frame's check bytes before it gives the plain command back.
        int[] plain = plainBytes(commander.decodeDevice(uuid, major, minor));
        // The device id, one byte every other slot; the four channel values (0..1 → 0..255).
        assertEquals(0x1A, plain[11]);
        assertEquals(0x2B, plain[13]);
        assertEquals(0x3C, plain[15]);
        assertEquals(0x4D, plain[17]);
        // The channels sit backwards from slot 10, scaled by 255: 1 gives 255 at 10, 0.5 gives 127
        // at 9 (127.5 loses its fraction), 0 gives 0 at 8, and 0.2 gives 51 at 7.
        assertEquals(255, plain[10]);
        assertEquals(127, plain[9]);
        assertEquals(0, plain[8]);
        assertEquals(51, plain[7]);
        assertEquals(0x88, plain[19]);
    }

    @Test
    public void tamperedFrameFailsTheCheck() {
        C2MeCommander commander = new C2MeCommander(RuntimeEnvironment.getApplication());
        commander.sendCommandToDevice("1A2B3C4D", new float[] {1f, 0.5f, 0f, 0.2f}, 3);

        ByteBuffer frame = lastFrame();
        // The UUID halves stay raw longs so one bit can be flipped; major and minor go back
        // unchanged, so only the UUID differs from what was sent.
        long most = frame.getLong();
        long least = frame.getLong();
        int major = frame.getShort() & 0xFFFF;
        int minor = frame.getShort() & 0xFFFF;

        // One bit of the device id flipped on the air.
        assertEquals("", commander.decodeDevice(new UUID(most, least ^ (1L << 40)), major, minor));
    }
}
