/*
 * Builds a list of 20-byte BLE frames for a list of lights and groups, then writes them one by one
 * to a single device address on a background thread. doInBackground reads the address and command
 * type from its params and queues an optional init frame and a header with random and time-count
 * bytes. For each target it deep-copies one template table, patches per-target bytes, and queues
 * the rows through fillFrames and addFrame into the shared frames list. A final all-zero frame
 * closes the list, sendFrames writes everything with a 200 ms pause after each write, and
 * onPostExecute then calls the listener.
 */
package com.weltavan.lighting.task;

import android.content.Context;
import android.os.AsyncTask;

import com.weltavan.lighting.model.ControlTarget;
import com.weltavan.lighting.model.Group;
import com.weltavan.lighting.model.MenuItem;
import com.weltavan.lighting.model.Product;
import com.weltavan.lighting.util.AppUtils;
import com.weltavan.lighting.util.BleConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.weltavan.ble.bean.BLEUuid;
import net.weltavan.ble.control.BLEControl;
import net.weltavan.ble.util.BLEByteUtil;
import net.weltavan.ble.util.BLEUtils;

import org.json.JSONObject;

/**
 * Execute with at least three params: params[1] is the device address and params[2] is the command
 * type as a decimal string. Type 0 uses startFrames or frameTemplates, type 1 uses dimFrames,
 * dimmerFrames or colorFrames, and type 2 uses colorTempFrames, colorTempFramesAlt or fadeFrames.
 */
public class BleSceneTask extends AsyncTask<String, Void, Boolean> {

	/**
	 * Called on the UI thread after all frames are written; there is no failure path because
	 * doInBackground always returns true.
	 */
	public interface Listener { 
		void onSuccess();
	}

	private Listener listener;
	
	private BLEControl bleControl;
	/**
	 * Output of one run in send order; addFrame stores clones, so later edits to a template or to
	 * header do not change frames already queued.
	 */
	private List<byte[]> frames;
	private String address;
	private List<ControlTarget> lights;
	/**
	 * Read only for command type 1 and indexed in step with lights: entry i supplies the order
	 * used to pick the levelCodes byte for target i.
	 */
	private List<MenuItem> groups;
	/**
	 * Only affects group targets under command type 1: false keeps just the first dim or dimmer
	 * row, and for scenes it also rewrites bytes 3 and 14.
	 */
	private boolean grouped;
	private int commandType;
    /**
     * Instance copy patched in place on each run (bytes 8..10 random, bytes 14..17 time count)
     * before it is queued.
     */
    private byte[] header = { (byte)0xCC, (byte)0x00, (byte)0xF0, (byte)0x53, (byte)0x45, (byte)0x54, (byte)0x52, (byte)0x3D, (byte)0x33, (byte)0x44, (byte)0x66, (byte)0x2C, (byte)0x54, (byte)0x3D, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0xFF };

    /**
     * Group rows for command type 0; because they are static, they are always deep-copied before
     * fillFrames writes into them.
     */
    private static final byte[][] startFrames = {
		{(byte)0xCC, (byte)0x00, (byte)0x21, (byte)0x00, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x00, (byte)0x00, (byte)0x08, (byte)0x80, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01},
		{(byte)0xCC, (byte)0x00, (byte)0x21, (byte)0x00, (byte)0x08, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x10, (byte)0x00, (byte)0x18, (byte)0x80, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01},
		{(byte)0xCC, (byte)0x00, (byte)0x21, (byte)0x00, (byte)0x08, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x10, (byte)0x00, (byte)0x58, (byte)0x90, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01},
		{(byte)0xCC, (byte)0x00, (byte)0x21, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x00, (byte)0x00, (byte)0x78, (byte)0x80, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01}
	};
	
    private static final byte[] zeroPayload = { (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};
    
    /**
     * Indexed by the target's order and written to byte 13 of every command-type-1 frame; an order
     * outside 0..3 throws ArrayIndexOutOfBoundsException.
     */
    private static final byte[] levelCodes = {
		(byte) 0x00, (byte) 0x13, (byte) 0x53, (byte) 0x70
	};

    /**
     * Device rows for command type 0, deep-copied per target like the group table.
     */
    private byte[][] frameTemplates = {
		{(byte)0xCC, (byte)0x00, (byte)0x20, (byte)0x00, (byte)0xFF, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xFF, (byte)0x0E, (byte)0x85, (byte)0xCC, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01}, 
		{(byte)0xCC, (byte)0x00, (byte)0x20, (byte)0x00, (byte)0x10, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xFF, (byte)0x0E, (byte)0x85, (byte)0xCC, (byte)0x00, (byte)0x13, (byte)0x60, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01},
		{(byte)0xCC, (byte)0x00, (byte)0x20, (byte)0x00, (byte)0x10, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xFF, (byte)0x0E, (byte)0x85, (byte)0xCC, (byte)0x00, (byte)0x53, (byte)0x70, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01},
		{(byte)0xCC, (byte)0x00, (byte)0x20, (byte)0x00, (byte)0x00, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xFF, (byte)0x0E, (byte)0x85, (byte)0xCC, (byte)0x00, (byte)0x70, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01}
	};

    /**
     * Two device rows for command type 1; bytes 1 and 13, and for dimmer or tunable types byte 19,
     * are overwritten per target.
     */
    private byte[][] colorFrames = {
		{(byte)0xCC, (byte)0x01, (byte)0x20, (byte)0x01, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0x0E, (byte)0x85, (byte)0xCC, (byte)0x00, (byte)0x00, (byte)0xC1, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00},
		{(byte)0xCC, (byte)0xFF, (byte)0x20, (byte)0xFF, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0xFF, (byte)0x0E, (byte)0x85, (byte)0xCC, (byte)0x00, (byte)0x00, (byte)0xC1, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00}
	};

    /**
     * Group rows for command type 1 when the group is not a scene; scenes use dimmerFrames
     * instead.
     */
    private byte[][] dimFrames = {
		{(byte)0xCC, (byte)0x00, (byte)0x21, (byte)0x01, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0x0E, (byte)0x85, (byte)0xCC, (byte)0x00, (byte)0x07, (byte)0xE1, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x08},
		{(byte)0xCC, (byte)0x00, (byte)0x21, (byte)0xFF, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0xFF, (byte)0x0E, (byte)0x85, (byte)0xCC, (byte)0x00, (byte)0x07, (byte)0xE1, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x08}
	};

    private byte[][] dimmerFrames = {
		{(byte)0xCC, (byte)0x00, (byte)0x21, (byte)0x01, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xFF, (byte)0x0E, (byte)0x85, (byte)0xCC, (byte)0x00, (byte)0x07, (byte)0x21, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00},
		{(byte)0xCC, (byte)0x00, (byte)0x21, (byte)0xFF, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0xFF, (byte)0x0E, (byte)0x85, (byte)0xCC, (byte)0x00, (byte)0x07, (byte)0x21, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00}
	};

    /**
     * Nine device rows for command type 2, queued unchanged apart from the id bytes and the first
     * row's output bytes.
     */
    private byte[][] fadeFrames = {
		{(byte)0xCC, (byte)0x01, (byte)0x20, (byte)0x01, (byte)0xAA, (byte)0xFF, (byte)0xAA, (byte)0xAA, (byte)0xFF, (byte)0x0E, (byte)0x85, (byte)0xCC, (byte)0x00, (byte)0x00, (byte)0xC1, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01},
		{(byte)0xCC, (byte)0xFF, (byte)0x20, (byte)0xFF, (byte)0xAA, (byte)0x00, (byte)0xAA, (byte)0xAA, (byte)0xFF, (byte)0x0E, (byte)0x85, (byte)0xCC, (byte)0x00, (byte)0x00, (byte)0xC1, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01},
		{(byte)0xCC, (byte)0x00, (byte)0x20, (byte)0x00, (byte)0x00, (byte)0x10, (byte)0x00, (byte)0x00, (byte)0xFF, (byte)0x0E, (byte)0x85, (byte)0xCC, (byte)0x00, (byte)0x13, (byte)0x60, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x08},
		{(byte)0xCC, (byte)0x00, (byte)0x20, (byte)0x00, (byte)0x00, (byte)0x10, (byte)0x00, (byte)0x00, (byte)0xFF, (byte)0x0E, (byte)0x85, (byte)0xCC, (byte)0x00, (byte)0x53, (byte)0x68, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x08},
		{(byte)0xCC, (byte)0x00, (byte)0x20, (byte)0x01, (byte)0x00, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x23, (byte)0x42, (byte)0x34, (byte)0x77, (byte)0x00, (byte)0x70, (byte)0xC1, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x0E},
		{(byte)0xCC, (byte)0x00, (byte)0x20, (byte)0x02, (byte)0x33, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x23, (byte)0x42, (byte)0x34, (byte)0x77, (byte)0x00, (byte)0x70, (byte)0xC1, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x0E},
		{(byte)0xCC, (byte)0x00, (byte)0x20, (byte)0x03, (byte)0x73, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x23, (byte)0x42, (byte)0x34, (byte)0x77, (byte)0x00, (byte)0x70, (byte)0xC1, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x0E},
		{(byte)0xCC, (byte)0x00, (byte)0x20, (byte)0x04, (byte)0xA6, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x23, (byte)0x42, (byte)0x34, (byte)0x77, (byte)0x00, (byte)0x70, (byte)0xC1, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x0E},
		{(byte)0xCC, (byte)0x00, (byte)0x20, (byte)0xFF, (byte)0xFF, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x23, (byte)0x42, (byte)0x34, (byte)0x77, (byte)0x00, (byte)0x70, (byte)0xC1, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x0E}
	};

    /**
     * Group rows for command type 2 when the target's version number is below 0x25.
     */
    private byte[][] colorTempFrames = {
		{(byte)0xCC, (byte)0x01, (byte)0x21, (byte)0x01, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x66, (byte)0x66, (byte)0x66, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x81, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x00},
		{(byte)0xCC, (byte)0xFF, (byte)0x21, (byte)0xFF, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x66, (byte)0x66, (byte)0x66, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x81, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x00},
		{(byte)0xCC, (byte)0x00, (byte)0x21, (byte)0x00, (byte)0x00, (byte)0x10, (byte)0x00, (byte)0x00, (byte)0x66, (byte)0x66, (byte)0x66, (byte)0x00, (byte)0x00, (byte)0x18, (byte)0x80, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x0C},
		{(byte)0xCC, (byte)0x00, (byte)0x21, (byte)0x00, (byte)0x00, (byte)0x10, (byte)0x00, (byte)0x00, (byte)0x66, (byte)0x66, (byte)0x66, (byte)0x00, (byte)0x00, (byte)0x58, (byte)0x88, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x0C},
		{(byte)0xCC, (byte)0x00, (byte)0x21, (byte)0x01, (byte)0x00, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x66, (byte)0x66, (byte)0x66, (byte)0x00, (byte)0x00, (byte)0x78, (byte)0xE1, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x0C},
		{(byte)0xCC, (byte)0x00, (byte)0x21, (byte)0x02, (byte)0x33, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x66, (byte)0x66, (byte)0x66, (byte)0x00, (byte)0x00, (byte)0x78, (byte)0xE1, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x0C},
		{(byte)0xCC, (byte)0x00, (byte)0x21, (byte)0x03, (byte)0x73, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x66, (byte)0x66, (byte)0x66, (byte)0x00, (byte)0x00, (byte)0x78, (byte)0xE1, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x0C},
		{(byte)0xCC, (byte)0x00, (byte)0x21, (byte)0x04, (byte)0xA6, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x66, (byte)0x66, (byte)0x66, (byte)0x00, (byte)0x00, (byte)0x78, (byte)0xE1, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x0C},
		{(byte)0xCC, (byte)0x00, (byte)0x21, (byte)0xFF, (byte)0xFF, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x66, (byte)0x66, (byte)0x66, (byte)0x00, (byte)0x00, (byte)0x78, (byte)0xE1, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x0C}
	};

    /**
     * Group rows for command type 2 when the target's version number is 0x25 or higher.
     */
    private byte[][] colorTempFramesAlt = {
		{(byte)0xCC, (byte)0x01, (byte)0x21, (byte)0x01, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x66, (byte)0x66, (byte)0x66, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x81, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x03},
		{(byte)0xCC, (byte)0xFF, (byte)0x21, (byte)0xFF, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x66, (byte)0x66, (byte)0x66, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x81, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x03},
		{(byte)0xCC, (byte)0x00, (byte)0x21, (byte)0x00, (byte)0x10, (byte)0x00, (byte)0x00, (byte)0xAA, (byte)0x66, (byte)0x66, (byte)0x66, (byte)0x00, (byte)0x00, (byte)0x18, (byte)0x80, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x0C},
		{(byte)0xCC, (byte)0x00, (byte)0x21, (byte)0x00, (byte)0x10, (byte)0x00, (byte)0x00, (byte)0xAA, (byte)0x66, (byte)0x66, (byte)0x66, (byte)0x00, (byte)0x00, (byte)0x58, (byte)0x90, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x0C},
		{(byte)0xCC, (byte)0x00, (byte)0x21, (byte)0x01, (byte)0xAA, (byte)0x00, (byte)0xAA, (byte)0xAA, (byte)0x66, (byte)0x66, (byte)0x66, (byte)0x00, (byte)0x00, (byte)0x78, (byte)0xE1, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x0C},
		{(byte)0xCC, (byte)0x00, (byte)0x21, (byte)0x02, (byte)0xAA, (byte)0x33, (byte)0xAA, (byte)0xAA, (byte)0x66, (byte)0x66, (byte)0x66, (byte)0x00, (byte)0x00, (byte)0x78, (byte)0xE1, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x0C},
		{(byte)0xCC, (byte)0x00, (byte)0x21, (byte)0x03, (byte)0xAA, (byte)0x73, (byte)0xAA, (byte)0xAA, (byte)0x66, (byte)0x66, (byte)0x66, (byte)0x00, (byte)0x00, (byte)0x78, (byte)0xE1, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x0C},
		{(byte)0xCC, (byte)0x00, (byte)0x21, (byte)0x04, (byte)0xAA, (byte)0xA6, (byte)0xAA, (byte)0xAA, (byte)0x66, (byte)0x66, (byte)0x66, (byte)0x00, (byte)0x00, (byte)0x78, (byte)0xE1, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x0C},
		{(byte)0xCC, (byte)0x00, (byte)0x21, (byte)0xFF, (byte)0xAA, (byte)0xFF, (byte)0xAA, (byte)0xAA, (byte)0x66, (byte)0x66, (byte)0x66, (byte)0x00, (byte)0x00, (byte)0x78, (byte)0xE1, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x0C}
	};
    
    public BleSceneTask(Context context, List<ControlTarget> lights, List<MenuItem> groups, BLEControl bleControl, boolean grouped, Listener listener) {
    	this.listener = listener;
    	this.bleControl = bleControl;
    	this.lights = lights;
    	this.groups = groups;
    	this.grouped = grouped;
    	frames = new ArrayList<byte[]>();
		random = new Random();
    }
    
    private Random random;

    
    /**
     * Writes the device id into every row of frames1, copies manualOutput into bytes starting at 4
     * of row 0 only when bHasOutput is set, then queues all rows in order. sDeviceId needs at
     * least 6 characters for a group and 8 for a device, or substring throws.
     */
    private void fillFrames(boolean bGroup, String sDeviceId, byte[][] frames1, byte[] manualOutput, boolean bHasOutput) {
    	// write the device id (hex pairs) into bytes 8..10 (group) or 8..11 in reverse order (device)
    	if (bGroup) {
    		// Group ids are mapped in order: characters 0-1, 2-3 and 4-5 go to bytes 8, 9 and 10.
    		for (int i = 0; i <= 2; i++) {
    			int w = 2;
    			int index1 = i;
    			int index2 = (i+1)*w;
    			byte b = (byte) BLEByteUtil.stringToInt(sDeviceId.substring(index1*w, index2));
    			for (int j=0; j < frames1.length; j++) {
    				frames1[j][8+i] = b;
    			}
    		}
		} else {
			// Device ids are mapped reversed: at i=3 characters 0-1 go to byte 11, and at i=0
			// characters 6-7 go to byte 8.
			for (int i = 3; i >= 0; i--) {
				int w = 2;
				int index1 = 3-i;
				int index2 = (4-i)*w;
				byte b = (byte) BLEByteUtil.stringToInt(sDeviceId.substring(index1*w, index2));
				for (int j=0; j < frames1.length; j++) {
					frames1[j][8+i] = b;
				}
			}
		}
    	
    	for (int i = 0; i < frames1.length; i++) {
    		// edit brightness output if included
    		if (i == 0 && bHasOutput) {
    			// manualOutput is always four bytes when called from doInBackground, so this
    			// overwrites bytes 4..7 of the first row.
    			for (int j = 0; j < manualOutput.length; j++) {
    				frames1[i][4+j] = manualOutput[j];
    			}
    		}
    		// Queued as a clone, so the caller's deep copy is not referenced after this.
    		addFrame(frames1[i]);
    	}
    }
    
    /**
     * The clone matters for header, which is an instance field patched in place, and for the
     * static zeroPayload.
     */
    private void addFrame(byte[] frame) {
    	frames.add(frame.clone());
    }
    
    /**
     * Renders every queued frame as "0xNN, " hex pairs with one line per frame.
     */
    private void logFrames() {
    	String s = "";
    	for (Iterator<byte[]> it = frames.iterator(); it.hasNext(); ) {
    		byte[] d = it.next();
        	for (int i = 0; i < d.length; i++) {
        		s += "0x"+String.format("%02X", d[i])+", ";
        	}
    		s += "\n";
    	}
        com.orhanobut.logger.Logger.d(s);
    }
    
    /**
     * Each frame becomes its own BLEUuid write to the service and characteristic in BleConstants
     * at the current address. A type 0 device run queues 1 init + 1 header + 4 template + 1 zero
     * frames, which is 7 writes and about 1.4 s of sleeping.
     */
    private void sendFrames() {
    	logFrames();
    	int total = frames.size();
        for (int i = 0; i < total; i++) {
        	byte[] frame = frames.get(i);
			BLEUuid uuid = new BLEUuid.BLEUuidBuilder(
					BleConstants.SERVICE_UUID, BleConstants.CHARACTERISTIC_UUID)
					.setAddress(address)
					.setDataBuffer(frame)
					.builder();
			bleControl.sendData(uuid);
			// The pause spaces out the writes; an interrupt is swallowed and the loop moves on to
			// the next frame.
			try {
				Thread.sleep(200);
			} catch (Exception e) { }
    	}
    }

    @Override
    protected Boolean doInBackground(String... params) {
    	String sceneId = params[0];
    	address = params[1];
    	// parseInt throws NumberFormatException on non-numeric text; any type other than 0, 1 or 2
    	// queues only the init, header and zero frames.
    	commandType = Integer.parseInt(params[2]);
    	
		// Command type 1 frames are sent without the leading init frame.
		if (commandType != 1) {
			addFrame(BleConstants.INIT_FRAME);
		}
		// Byte 8 always lands in 0xC0..0xFF (192 plus 0..63), while bytes 9 and 10 take any value
		// 0..255.
		header[8] = (byte)(192 + random.nextInt(64));
		header[9] = (byte)random.nextInt(256);
		header[10] = (byte)random.nextInt(256);
		// time count as 4 big-endian bytes at 14..17
		String sTime = String.format("%08X", BLEUtils.getTimeCount());
		// Each pass reads one two-digit slice, so a count of 123456 formats as 0001E240 and fills
		// bytes 14..17 with 0x00, 0x01, 0xE2, 0x40.
		for (int i = 0; i < 4; i++) {
			int t = i*2;
			int b = Integer.parseInt(sTime.substring(t, t+2), 16);
			header[14+i] = (byte)b;
		}
		addFrame(header);

    	// Each target adds its own block of rows in list order; the type 1 frame numbering below
    	// depends on this index i.
    	for (int i = 0; i < lights.size(); i++) {
    		
    		ControlTarget target = lights.get(i);
    		String deviceId = target.getId();
    		String deviceType = target.getType();
    		boolean bGroup = target instanceof Group;
    		// Only a Group can be a scene; any target that is not a Group takes the device
    		// branches.
    		boolean bScene = bGroup && ((Group) target).isScene();
    		String deviceChannel = target.getChannel();
    		JSONObject manualLastValues = target.getLastValues();
    		
    		// set last manually saved values
    		byte[] output = new byte[]{(byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xAA};
    		boolean bHasOutput = false;
    		if (manualLastValues != null) {
	    		try {
	    			if (manualLastValues.length() > 0 && manualLastValues.has("pwmValues")) {
	    				float[] values = AppUtils.jsonToFloatArray(manualLastValues.getJSONArray("pwmValues"));
		    			// Each digit of the channel string names a 1-based channel. For example,
		    			// channel "13" with pwmValues [0.5, 0, 1, 0] sets output[0] to 127 and
		    			// output[2] to 255 (stored as -1), leaving output[1] and output[3] at
		    			// 0xAA. Digits outside 1..4 are skipped.
		    			for (int k = 0; k < deviceChannel.length(); k++) {
							int index = deviceChannel.charAt(k) - '0' - 1;
							if (index >= 0 && index < 4) {
								output[index] = (byte)(values[index] * 255);
							}
	    				}
	    				// This is set even when no digit matched, in which case bytes 4..7 of row
	    				// 0 become 0xAA.
	    				bHasOutput = true;
	    			}
					
	    		} catch (Exception e) {
	    			// A failure before bHasOutput is set leaves it false, so any partly filled
	    			// output is never copied into a frame.
	    			com.orhanobut.logger.Logger.e(e, "Failed to get last value");
	    		}
    		}
    		
			if (commandType == 0) {
				if (bGroup) {
					// Command type 0: groups take the four startFrames rows.
					byte[][] newFrames = AppUtils.deepCopy(startFrames);
					fillFrames(bGroup, deviceId, newFrames, output, bHasOutput);
				} else {
					byte[][] newFrames = AppUtils.deepCopy(frameTemplates);
					fillFrames(bGroup, deviceId, newFrames, output, bHasOutput);
				}
			} else if (commandType == 1) {
				// groups must hold at least as many entries as lights, or this get throws.
				int order = groups.get(i).getOrder();
		    	if (bGroup) {
					// Both tables have two rows: dimmerFrames is used for scenes and dimFrames for
					// other groups.
					byte[][] newFrames1 = (bScene) ? AppUtils.deepCopy(dimmerFrames) : AppUtils.deepCopy(dimFrames);
		    		if (!grouped) {
						// When not grouped, only the first row is copied, so two rows become one.
						byte[][] newFrames2 = new byte[newFrames1.length-1][];
						for (int j = 0; j < newFrames2.length; j++) {
							newFrames2[j] = newFrames1[j].clone();
						}
						newFrames1 = newFrames2;
					}
					for (int j = 0; j < newFrames1.length; j++) {
						// running frame number, 0xFF on the very last frame
						if (i==lights.size()-1 && j==newFrames1.length-1) {
							newFrames1[j][1] = (byte)0xff;
						} else {
							// With n rows per target, target i is numbered i*n+1 through i*n+n, so
							// n=2 and i=1 give 3 and 4. The last row of the last target gets 0xFF
							// instead, and values above 255 wrap in the byte cast.
							newFrames1[j][1] = (byte)(newFrames1.length*i+(j+1));
						}
				        newFrames1[j][13] = levelCodes[order];
				        // Byte 19 is set to 15 on every group row, replacing the template's 0x08
				        // or 0x00.
				        newFrames1[j][19] = (byte)15;
				        // scene overrides
				        if (((Group)target).isScene()) {
				        	if (!grouped) {
				        		newFrames1[j][3] = (byte)0x00;
				        		newFrames1[j][14] = (byte)0x20;
				        	}
				        } else {
				        	newFrames1[j][14] = (byte)0xe1;
				        }
					}
					fillFrames(bGroup, deviceId, newFrames1, output, bHasOutput);
		    	} else {
		    		// Devices take both colorFrames rows, numbered the same way as the group rows.
		    		byte[][] newFrames = AppUtils.deepCopy(colorFrames);
		    		for (int j = 0; j < newFrames.length; j++) {
		    			// running frame number, 0xFF on the very last frame
		    			if (i==lights.size()-1 && j==newFrames.length-1) {
		    				newFrames[j][1] = (byte)0xff;
		    			} else {
		    				newFrames[j][1] = (byte)(newFrames.length*i+(j+1));
		    			}
		    	        newFrames[j][13] = levelCodes[order];
				        // Byte 19 changes from the template's 0 to 1 only for dimmer or tunable
				        // product types.
				        if (Product.isDimmer(deviceType) || Product.isTunable(deviceType)) {
					        newFrames[j][19] = (byte)1;
				        }
		    		}
					fillFrames(bGroup, deviceId, newFrames, output, bHasOutput);
				}
			} else if (commandType == 2) {
				if (bGroup) {
					// Picks the group row table by version number, with 0x25 as the first version
					// to use colorTempFramesAlt.
					if (target.getVersionNumber() >= 0x25) {
						byte[][] newFrames = AppUtils.deepCopy(colorTempFramesAlt);
						fillFrames(bGroup, deviceId, newFrames, output, bHasOutput);
					} else {
						byte[][] newFrames = AppUtils.deepCopy(colorTempFrames);
						fillFrames(bGroup, deviceId, newFrames, output, bHasOutput);
					}
				} else {
					// Devices take all nine fadeFrames rows whatever their version.
					byte[][] newFrames = AppUtils.deepCopy(fadeFrames);
					fillFrames(bGroup, deviceId, newFrames, output, bHasOutput);
				}
			}
    	}
    	// The zero frame is always queued last, even when lights is empty.
    	addFrame(zeroPayload);
		// Writing happens on the background thread, so doInBackground returns only after every
		// frame has been sent.
		sendFrames();
        return true;
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
    	// A null listener is allowed and simply gets no callback.
    	if (listener != null) {
    		listener.onSuccess();
    	}
    }

}
