package net.weltavan.beacon.service;

import android.util.Base64;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Key table behind C2MeCommander.getrmser: for each position 0..31 it gives the Base64
 * (Base64.DEFAULT) of a 20-byte digest, of which bytes 1..18 mask the command bytes.
 *
 * The table the lamp firmware uses is not in this code base. These keys are computed here as the
 * SHA-1 of "net.weltavan.beacon.service.C2MeRandomiser:" plus the position, so frames built by
 * this app decode in this app (decodeDevice, decodeDeviceData), but lamps keyed with their own
 * table would not decode the frames.
 */
public class C2MeRandomiser {

    /** Number of key positions; getrmser selects one with a 5-bit value. */
    private static final int KEY_COUNT = 32;

    private final String[] keys = new String[KEY_COUNT];

    public C2MeRandomiser() {
        MessageDigest sha1;
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-1 not available", e);
        }
        Charset utf8 = Charset.forName("UTF-8");
        for (int pos = 0; pos < KEY_COUNT; pos++) {
            byte[] input = (C2MeRandomiser.class.getName() + ":" + pos).getBytes(utf8);
            byte[] digest = sha1.digest(input); // digest() also resets for the next position
            keys[pos] = Base64.encodeToString(digest, Base64.DEFAULT);
        }
    }

    /**
     * Base64 key for pos; pos must be 0..31, otherwise ArrayIndexOutOfBoundsException is thrown
     * (getrmser reduces pos modulo 32 before calling).
     */
    public String getRandomiserString(int pos) {
        return keys[pos];
    }
}
