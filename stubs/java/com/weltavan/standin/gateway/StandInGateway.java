// Stands in for the Wi-Fi lighting gateway, a box that the app provisions over Bluetooth LE and
// then commands over MQTT. Its hardware and firmware are not part of this project.
// Bluetooth side: it advertises its configuration service (BleConstants.CONFIG_SERVICE_UUID),
// serves "gatewayId|hotelId|version|timeZoneId" on the info characteristic, and keeps the
// configuration string a client writes ("ssid|password|broker|port|ssl|mqttUser|name|appId|lat|
// lon|±HH:MM|…").
// MQTT side, a plain Paho client: it listens on <channel>/action and answers on
// <channel>/response with the request's timestamp and installationId. A status request (type 6)
// for its gatewayId gets its version. A check-state request (5) gets the state of the lamp, or
// no "rssi" when the lamp is not in its range. Other commands (control 0, pulse 1, group 2, scene
// on/off 3/4, curtain 14-16, DALI 17) are applied to the lamp's (or group's) state and
// acknowledged; a channel value of 2/3 (0xAA) leaves that channel as it is. An answer leaves
// 100 ms after the request: the time the box takes to reach the lamps and the network to carry the
// answer (the app subscribes to the response topic only after it has published its request on a
// fresh connection).
package com.weltavan.standin.gateway;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.weltavan.lighting.util.BleConstants;
import com.weltavan.standin.ble.BlePeripheral;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class StandInGateway implements BlePeripheral {

    /** A lamp within the gateway's Bluetooth range, as the gateway last heard or set it. */
    private static final class Lamp {
        final String version;
        final int rssi;
        float[] pwm = {0, 0, 0, 0};
        Date time = new Date();
        /** Groups the lamp reports itself in; a lamp fresh from the box is in none. */
        int groups;

        Lamp(String version, int rssi) {
            this.version = version;
            this.rssi = rssi;
        }
    }

    private final String address;
    private final String gatewayId;
    private final String version;
    private final BluetoothGattService configService;
    private volatile String configuration;

    private final Map<String, Lamp> lamps = new ConcurrentHashMap<>();
    private final Map<String, float[]> groups = new ConcurrentHashMap<>();
    private final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService answers = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "gateway answers");
        t.setDaemon(true);
        return t;
    });
    private MqttAsyncClient client;
    private String channel;

    public StandInGateway(String address, String gatewayId, String hotelId, String version, String timeZoneId) {
        this.address = address;
        this.gatewayId = gatewayId;
        this.version = version;
        configService = new BluetoothGattService(BleConstants.CONFIG_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic info = new BluetoothGattCharacteristic(
                BleConstants.GATEWAY_INFO_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        String infoText = gatewayId + "|" + hotelId + "|" + version + (timeZoneId != null ? "|" + timeZoneId : "");
        info.setValue(infoText.getBytes(StandardCharsets.UTF_8));
        configService.addCharacteristic(info);
        configService.addCharacteristic(new BluetoothGattCharacteristic(
                BleConstants.CONFIG_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
    }

    // ---- Bluetooth LE ----

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public String getName() {
        return "LGW-" + gatewayId;
    }

    @Override
    public byte[] getAdvertisement() {
        return BlePeripheral.advertisement(getName(), BleConstants.CONFIG_SERVICE_UUID);
    }

    @Override
    public List<BluetoothGattService> getServices() {
        return Collections.singletonList(configService);
    }

    @Override
    public void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (BleConstants.CONFIG_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
            configuration = new String(value, StandardCharsets.UTF_8);
        }
    }

    /**
     * The '|'-separated fields of the configuration string last written over Bluetooth, or null:
     * ssid, password, broker, port, ssl, mqttUser, name, appId, lat, lon, offset, …
     */
    public List<String> getConfigurationFields() {
        return configuration == null ? null : Arrays.asList(configuration.split("\\|", -1));
    }

    // ---- lamps in range ----

    /** A lamp the gateway reaches over Bluetooth, heard with {@code rssi}. */
    public void addLamp(String deviceId, String firmwareVersion, int rssi) {
        lamps.put(deviceId, new Lamp(firmwareVersion, rssi));
    }

    /** The last values the gateway set on a lamp, or null if the lamp is not in range. */
    public float[] getLampValues(String deviceId) {
        Lamp lamp = lamps.get(deviceId);
        return lamp == null ? null : lamp.pwm.clone();
    }

    /** The last values the gateway sent to a group or scene, or null. */
    public float[] getGroupValues(String groupId) {
        float[] values = groups.get(groupId);
        return values == null ? null : values.clone();
    }

    // ---- MQTT ----

    /** Joins the broker the way its configuration (written over Bluetooth) says, on {@code channel}. */
    public void connectAsConfigured(String channel) throws MqttException {
        List<String> f = getConfigurationFields();
        String scheme = Boolean.parseBoolean(f.get(4)) ? "ssl" : "tcp";
        connect(scheme + "://" + f.get(2) + ":" + f.get(3), channel);
    }

    /** Connects to the broker and listens on {@code channel}/action. */
    public void connect(String brokerUri, String channel) throws MqttException {
        this.channel = channel;
        client = new MqttAsyncClient(brokerUri, "gateway-" + gatewayId + "-" + System.nanoTime(), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        client.connect(options).waitForCompletion(10_000);
        client.subscribe(channel + "/action", 0, (topic, message) -> onRequest(message)).waitForCompletion(10_000);
    }

    /** Leaves the broker (power or network gone): requests get no answer. */
    public void disconnect() throws MqttException {
        if (client != null) {
            if (client.isConnected()) {
                client.disconnect().waitForCompletion(10_000);
            }
            client.close();
            client = null;
        }
    }

    /** Every request that arrived on the action topic, in order. */
    public List<JSONObject> getRequests() {
        return new ArrayList<>(requests);
    }

    private void onRequest(MqttMessage message) throws JSONException, MqttException {
        JSONObject request = new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8));
        requests.add(request);
        int type = request.getInt("commandType");
        JSONObject response = new JSONObject()
                .put("timestamp", request.getLong("timestamp"))
                .put("installationId", request.getString("installationId"))
                .put("commandType", type);
        if (type == 6) {
            // A status request names one gateway; the others on the channel stay silent.
            if (!gatewayId.equals(request.optString("gatewayId"))) {
                return;
            }
            response.put("gatewayId", gatewayId).put("version", version);
        } else if (type == 5) {
            Lamp lamp = lamps.get(request.getString("id"));
            if (lamp != null) {
                response.put("rssi", lamp.rssi)
                        .put("version", lamp.version)
                        .put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(lamp.time))
                        .put("pwm", format(lamp.pwm))
                        .put("gpio", "00")
                        .put("groups", lamp.groups);
            }
        } else {
            apply(type, request);
            response.put("result", "OK");
        }
        MqttMessage answer = new MqttMessage(response.toString().getBytes(StandardCharsets.UTF_8));
        answer.setQos(0);
        MqttAsyncClient from = client;
        answers.schedule(() -> {
            try {
                from.publish(channel + "/response", answer);
            } catch (MqttException e) {
                // gone offline meanwhile: the answer is lost, as on a real network
            }
        }, 100, TimeUnit.MILLISECONDS);
    }

    private void apply(int type, JSONObject request) throws JSONException {
        String id = request.getString("id");
        float[] values = values(request.optJSONArray("commandValues"));
        switch (type) {
            case 0:  // control
            case 15: // curtain level
            case 17: // DALI setup / ramp
                Lamp lamp = lamps.get(id);
                if (lamp != null && values != null) {
                    // A channel sent as 2/3 (0xAA of 255) is left as it is, as the lamp does.
                    for (int i = 0; i < values.length && i < lamp.pwm.length; i++) {
                        if (Math.round(values[i] * 255) != 0xAA) {
                            lamp.pwm[i] = values[i];
                        }
                    }
                    lamp.time = new Date();
                }
                break;
            case 2: // group control
                if (values != null) {
                    groups.put(id, values);
                }
                break;
            case 3: // scene on
                groups.put(id, new float[] {1, 1, 1, 1});
                break;
            case 4: // scene off
                groups.put(id, new float[] {0, 0, 0, 0});
                break;
            default: // pulse, curtain calibrate and stop change no stored level
                break;
        }
    }

    private static float[] values(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }
        float[] values = new float[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = (float) array.getDouble(i);
        }
        return values;
    }

    /** PWM duty per channel in percent, e.g. "50,0,0,0". */
    private static String format(float[] pwm) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < pwm.length; i++) {
            s.append(i > 0 ? "," : "").append(Math.round(pwm[i] * 100));
        }
        return s.toString();
    }
}
