// Stands in for a C2 lamp: a Bluetooth LE light (also a socket, switch, lock or curtain motor) that
// the app commands with encrypted iBeacon frames (net.weltavan.beacon.C2MeCommander) and that
// answers with its own advertisement. Its hardware and firmware are not part of this project.
//
// Hearing: it reads a frame's iBeacon UUID, major and minor, decodes them with the app's own
// C2MeCommander.decodeDevice (which checks the frame), and acts on the frames addressed to its
// device id (slots 11, 13, 15, 17) or to a scene it belongs to (scene id in slots 17, 15, 13):
//   feedback request (slot 6 = E0)   -> answers with its name
//   state request (slot 2 = 2x, 5 and 19 = AA) -> answers with its name and its state
//   level command (slot 2 = 2x, 6 = 00): levels in slots 10, 9, 8, 7 (AA = channel left as it is)
//   pulse (slot 2 = 3x): on time in slot 3, time unit in bits 0-1 of slot 6, levels in 10..7
//   DALI setup / ramp (slot 2 = Cx, 19 = 88; slot 6 = 2 setup, 1 ramp), power-on levels (slot 5 = CD)
//   scenes (slot 2 = 5x): join (slot 6 = 01, levels), leave (C1), clear all / factory reset (E1)
//   scene on (slot 2 = 2x, 6 = 20), scene off (slot 2 = 8x, 6 = 20), scene levels (slot 6 = 40)
//   curtain (slot 6 = A2/A3; slot 5 = 0 calibrate, 1 move to slot 10, 2 stop)
// Answering: its advertised name is "C2" + a two-character model code + its two-digit firmware
// version + its device id (the app reads the firmware at [4..6) and the id after it). Its state
// goes in the first service data: two header bytes, then id, time, levels, GPIO and scene count;
// from firmware 30 on those 16 bytes are masked with the app's key table (C2MeRandomiser) and
// closed with a sum and an xor byte, as C2MeCommander.decodeDeviceData reads them; older
// firmware sends them plain (19 bytes in all). Only the Android API is used here: the tests put
// the lamp on Robolectric's Bluetooth shadows.
package com.weltavan.standin.lamp;

import android.bluetooth.le.AdvertiseData;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Base64;

import net.weltavan.beacon.C2MeCommander;
import net.weltavan.beacon.service.C2MeRandomiser;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class C2Lamp {

    /** The 16-bit service UUID under which the lamp puts its state. */
    public static final ParcelUuid STATE_SERVICE = ParcelUuid.fromString("0000c2e0-0000-1000-8000-00805f9b34fb");

    private static final int APPLE = 0x004C;
    private static final int UNCHANGED = 0xAA;

    private final C2MeCommander decoder;
    private final String deviceId;
    private final int[] idBytes = new int[4];
    private final String model;
    private final int firmware;
    private final String address;
    private final int rssi;

    private final float[] levels = new float[4];
    private float[] powerOnLevels;
    private final Map<String, float[]> scenes = new LinkedHashMap<>();
    private final List<String> heard = new ArrayList<>();
    private int pulseTime = -1;
    private int pulseUnit = -1;
    private boolean setUp;
    private int rampLevel = -1;
    private boolean calibrated;
    private byte[] answer;

    /**
     * @param deviceId 8 hex digits, as the app's Control.deviceId
     * @param model    the two characters after "C2" in the advertised name
     * @param firmware 0..99; from 30 on the state is sent masked
     */
    public C2Lamp(Context context, String deviceId, String model, int firmware, String address, int rssi) {
        this.decoder = new C2MeCommander(context);
        this.deviceId = deviceId.toUpperCase();
        for (int i = 0; i < 4; i++) {
            idBytes[i] = Integer.parseInt(deviceId.substring(2 * i, 2 * i + 2), 16);
        }
        this.model = model;
        this.firmware = firmware;
        this.address = address;
        this.rssi = rssi;
    }

    public String getName() {
        return "C2" + model + String.format("%02d", firmware) + deviceId;
    }

    public String getAddress() {
        return address;
    }

    public int getRssi() {
        return rssi;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /** The four channel levels it has now, 0..1. */
    public float[] getLevels() {
        return levels.clone();
    }

    /** Levels it goes to when powered on; null until set. */
    public float[] getPowerOnLevels() {
        return powerOnLevels == null ? null : powerOnLevels.clone();
    }

    /** Scene id (6 hex digits) -> the levels it keeps for that scene. */
    public Map<String, float[]> getScenes() {
        return new LinkedHashMap<>(scenes);
    }

    /** The last pulse: on time and its unit (0 ms, 1 s, 2 min, 3 h); -1 before any. */
    public int getPulseTime() {
        return pulseTime;
    }

    public int getPulseUnit() {
        return pulseUnit;
    }

    public boolean isSetUp() {
        return setUp;
    }

    /** The ramp level last set, 0..255; -1 before any. */
    public int getRampLevel() {
        return rampLevel;
    }

    public boolean isCalibrated() {
        return calibrated;
    }

    /** What it understood of the frames for it, oldest first ("feedback", "state", "level", ...). */
    public List<String> getHeard() {
        return new ArrayList<>(heard);
    }

    /** Puts the lamp at these levels, as a wall switch or an earlier command would have. */
    public void setLevels(float... values) {
        System.arraycopy(values, 0, levels, 0, 4);
    }

    /**
     * One advertisement the phone sent; returns true when it was a valid frame for this lamp (or
     * for a scene it is in).
     */
    public boolean hear(AdvertiseData data) {
        byte[] beacon = data == null ? null : data.getManufacturerSpecificData().get(APPLE);
        if (beacon == null || beacon.length != 23 || beacon[0] != 0x02 || beacon[1] != 0x15) {
            return false;
        }
        ByteBuffer b = ByteBuffer.wrap(beacon, 2, 21);
        UUID uuid = new UUID(b.getLong(), b.getLong());
        int major = b.getShort() & 0xFFFF;
        int minor = b.getShort() & 0xFFFF;
        String decoded = decoder.decodeDevice(uuid, major, minor);
        if (decoded == null || !decoded.startsWith("C2ME:")) {
            return false;
        }
        int[] p = new int[20];
        for (int i = 0; i < 20; i++) {
            p[i] = Integer.parseInt(decoded.substring(5 + 2 * i, 7 + 2 * i), 16);
        }
        return p[11] == idBytes[0] && p[13] == idBytes[1] && p[15] == idBytes[2] && p[17] == idBytes[3]
                ? forDevice(p) : forScene(p);
    }

    private boolean forDevice(int[] p) {
        int kind = p[2] & 0xF0;
        if (p[6] == 0xE0 && kind == 0x00) {
            heard.add("feedback");
            answer = advertisement(false);
        } else if (kind == 0x20 && p[5] == 0xAA && p[19] == 0xAA) {
            heard.add("state");
            answer = advertisement(true);
        } else if (p[6] == 0xA2 || p[6] == 0xA3) {
            if (p[5] == 0) {
                calibrated = true;
                heard.add("calibrate");
            } else if (p[5] == 1) {
                levels[0] = p[10] / 255f;
                heard.add("curtain");
            } else {
                heard.add("stop");
            }
        } else if (kind == 0x20 && p[6] == 0x00) {
            applyLevels(p, levels);
            heard.add("level");
        } else if (kind == 0x30) {
            pulseTime = p[3];
            pulseUnit = p[6] & 0x03;
            applyLevels(p, levels);
            heard.add("pulse");
        } else if (kind == 0xC0 && p[5] == 0xCD) {
            powerOnLevels = new float[4];
            applyLevels(p, powerOnLevels);
            heard.add("power-on");
        } else if (kind == 0xC0 && p[6] == 2) {
            setUp = true;
            heard.add("setup");
        } else if (kind == 0xC0 && p[6] == 1) {
            rampLevel = p[10];
            heard.add("ramp");
        } else if (kind == 0x50 && p[6] == 0xE1) {
            scenes.clear();
            heard.add("clear scenes");
        } else if (kind == 0x50 && p[6] == 0xC1) {
            scenes.remove(sceneId(p[4], p[3], p[1]));
            heard.add("leave scene");
        } else if (kind == 0x50 && p[6] == 0x01) {
            float[] sceneLevels = levels.clone();
            applyLevels(p, sceneLevels);
            scenes.put(sceneId(p[4], p[3], p[1]), sceneLevels);
            heard.add("join scene");
        } else {
            return false;
        }
        return true;
    }

    private boolean forScene(int[] p) {
        float[] sceneLevels = scenes.get(sceneId(p[17], p[15], p[13]));
        if (sceneLevels == null) {
            return false;
        }
        int kind = p[2] & 0xF0;
        if (p[6] == 0x20 && kind == 0x20) {
            System.arraycopy(sceneLevels, 0, levels, 0, 4);
            heard.add("scene on");
        } else if (p[6] == 0x20 && kind == 0x80) {
            java.util.Arrays.fill(levels, 0f);
            heard.add("scene off");
        } else if (p[6] == 0x40) {
            applyLevels(p, levels);
            heard.add("scene level");
        } else {
            return false;
        }
        return true;
    }

    private static void applyLevels(int[] p, float[] target) {
        for (int channel = 0; channel < 4; channel++) {
            int value = p[10 - channel];
            if (value != UNCHANGED) {
                target[channel] = value / 255f;
            }
        }
    }

    private static String sceneId(int b0, int b1, int b2) {
        return String.format("%02X%02X%02X", b0, b1, b2);
    }

    /** The advertisement it sends after a request (AD structures), and forgets it; null when none is due. */
    public byte[] takeAnswer() {
        byte[] a = answer;
        answer = null;
        return a;
    }

    private byte[] advertisement(boolean withState) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        byte[] name = getName().getBytes(StandardCharsets.US_ASCII);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        if (withState) {
            byte[] state = state();
            out.write(state.length + 3);
            out.write(0x16);
            int uuid16 = (int) ((STATE_SERVICE.getUuid().getMostSignificantBits() >>> 32) & 0xFFFF);
            out.write(uuid16 & 0xFF);
            out.write(uuid16 >> 8);
            out.write(state, 0, state.length);
        }
        return out.toByteArray();
    }

    /** Two header bytes, then the 16 status bytes (masked from firmware 30 on, plain before). */
    private byte[] state() {
        int[] status = new int[16];
        for (int i = 0; i < 4; i++) {
            status[i] = idBytes[3 - i];
        }
        long seconds = (System.currentTimeMillis() - epoch()) / 1000;
        for (int i = 0; i < 4; i++) {
            status[4 + i] = (int) (seconds >> (8 * i)) & 0xFF;
            status[8 + i] = Math.round(levels[i] * 255);
        }
        // GPIO 12..14 stay 0; the number of scenes it is in.
        status[15] = scenes.size();
        byte[] out;
        if (firmware >= 30) {
            byte[] key = key(xor(status) & 0x1F);
            out = new byte[20];
            int sum = 0;
            for (int i = 0; i < 16; i++) {
                int masked = key[i + 1] ^ status[i];
                out[2 + i] = (byte) masked;
                sum += masked & 0xFF;
            }
            out[18] = (byte) xor(status);
            out[19] = (byte) (key[18] ^ ((sum + xor(status)) % 256));
        } else {
            // Plain: id, time, levels, four GPIO bytes, scene count.
            out = new byte[19];
            for (int i = 0; i < 15; i++) {
                out[2 + i] = (byte) status[i];
            }
            out[17] = 0;
            out[18] = (byte) status[15];
        }
        out[0] = (byte) 0xC2;
        out[1] = (byte) firmware;
        return out;
    }

    private static int xor(int[] status) {
        int x = 0;
        for (int v : status) {
            x ^= v;
        }
        return x;
    }

    /** Digest bytes 0..19 of the app's key at this position; bytes 1..18 mask the status. */
    private static byte[] key(int position) {
        return Base64.decode(new C2MeRandomiser().getRandomiserString(position), Base64.DEFAULT);
    }

    /** The lamps' clock starts at 31 August 2016, local midnight. */
    private static long epoch() {
        Calendar c = Calendar.getInstance();
        c.set(2016, Calendar.AUGUST, 31, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
