/*
 * Fixed Bluetooth values: the GATT ids of the gateway configuration service and of the C2MTX
 * remote, the 20-byte frames sent to the remote around a programming run, and the Kelvin steps
 * behind the colour temperature swatches.
 */
package com.weltavan.lighting.util;

import java.util.UUID;

public class BleConstants {

    private BleConstants() {
    }

    /**
     * Kelvin per colour temperature step, coolest first: AppUtils.levelToColor picks index 0 for
     * the highest levels and index 4 for level 0.
     */
    public static final int[] KELVIN_STEPS = {6500, 5000, 4000, 3000, 2700};

    /**
     * Gateway configuration service, also the scan filter for gateways.
     */
    public static final UUID CONFIG_SERVICE_UUID = UUID.fromString("f3a10001-5c2e-4a8b-9d6e-7b1c2e3d4f50");
    /**
     * Read: "gatewayId|hotelId|version[|timeZoneId]".
     */
    public static final UUID GATEWAY_INFO_CHARACTERISTIC_UUID = UUID.fromString("f3a10002-5c2e-4a8b-9d6e-7b1c2e3d4f50");
    /**
     * Written with the configuration text.
     */
    public static final UUID CONFIG_CHARACTERISTIC_UUID = UUID.fromString("f3a10003-5c2e-4a8b-9d6e-7b1c2e3d4f50");

    /**
     * Service of the C2MTX remote that takes the 20-byte frames.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("f3a20001-5c2e-4a8b-9d6e-7b1c2e3d4f50");
    /**
     * Characteristic of SERVICE_UUID the frames are written to.
     */
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("f3a20002-5c2e-4a8b-9d6e-7b1c2e3d4f50");
    /**
     * The same remote as SERVICE_UUID, under the name OnOffSettingFragment uses.
     */
    public static final UUID BLE_SERVICE_UUID = SERVICE_UUID;
    public static final UUID BLE_CHARACTERISTIC_UUID = CHARACTERISTIC_UUID;

    /**
     * Opens a programming session: like BleSceneTask's header, 0xCC, frame 0, 0xF0, then ASCII
     * ("INIT") and 0xFF in byte 19. BleSceneTask queues it first for command types other than 1.
     */
    public static final byte[] INIT_FRAME = {
            (byte) 0xCC, (byte) 0x00, (byte) 0xF0, (byte) 0x49, (byte) 0x4E, (byte) 0x49, (byte) 0x54,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xFF
    };
    /**
     * The same frame, sent by OnOffSettingFragment when it opens; its type 1 run then skips
     * INIT_FRAME.
     */
    public static final byte[] INIT_PAYLOAD = INIT_FRAME;

    /**
     * Ends the session when a settings screen closes while still connected: the same layout as
     * INIT_FRAME with ASCII "EXIT".
     */
    public static final byte[] DEFAULT_PAYLOAD = {
            (byte) 0xCC, (byte) 0x00, (byte) 0xF0, (byte) 0x45, (byte) 0x58, (byte) 0x49, (byte) 0x54,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xFF
    };
    /**
     * The same frame under the name OnOffSettingFragment uses.
     */
    public static final byte[] CONNECT_PAYLOAD = DEFAULT_PAYLOAD;
}
