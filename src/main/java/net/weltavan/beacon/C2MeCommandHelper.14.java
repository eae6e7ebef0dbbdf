/*
 * Turns lighting, lock, curtain, scene and timer requests into BLE advertising commands for nearby
 * devices. Each public method silently drops a null or wrong-length id. When isUARTMode is set, it
 * hands the request straight to a command builder. Otherwise it stops the current advertisement,
 * cancels any pending timedTask, builds the new command, zeroes cnt and posts timedTask on
 * handler. The advertiser, the iBeacon fields (s_uuid, major, minor) and cnt are shared by every
 * command, so a new call replaces the one in flight. The protected scene methods at the end show
 * the full path: fetch an advertiser from mBTAdapter, build the command, then advertise an iBeacon
 * frame.
 */
package net.weltavan.beacon;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Handler;
import java.util.Date;
import java.util.UUID;
import net.weltavan.beacon.utils.BleUtil;

/**
 * The annotation only silences API-level lint for the BluetoothLeAdvertiser calls; it adds no
 * runtime check, so callers must already be on API 21 or later.
 */
@TargetApi(21)
public class C2MeCommandHelper {
	
	/**
	 * Built with the no-argument constructor, so it binds to the Looper of the thread that
	 * constructs this object and timedTask runs on that thread; constructing the helper on a
	 * thread without a Looper throws.
	 */
	protected Handler handler = new Handler();
	
	/**
	 * When this is null, the protected scene methods return without building or advertising
	 * anything.
	 */
	private BluetoothAdapter mBTAdapter;
	/**
	 * Cached advertiser; stopAdvertise stops and clears it, so every new advertisement fetches a
	 * fresh one from mBTAdapter.
	 */
	private BluetoothLeAdvertiser mBTAdvertiser;
	
	/**
	 * Zeroed by every advertising-mode command immediately before timedTask is posted, so each
	 * command starts from a count of zero.
	 */
	protected int cnt = 0;

	/**
	 * Read through UUID.fromString when the iBeacon frame is built, so by then it must hold a
	 * valid UUID string: a malformed one throws IllegalArgumentException and null throws
	 * NullPointerException.
	 */
	private String s_uuid;
	/**
	 * major and minor are cast to short when advertised, so only their low 16 bits reach the
	 * frame; 70000 would go out as 4464.
	 */
	private int major = 0;
	private int minor = 0;
	/**
	 * Passed as the second argument of BleUtil.createAdvSettings for every iBeacon advertisement
	 * started here.
	 */
	private int timeout = 200;
	/**
	 * Written only in advertising mode, by unlockDevice (with its deviceName) and by the M2
	 * device, pulse and timer commands; UART mode leaves it unchanged.
	 */
	private String deviceId = "";
	/**
	 * When true, every command skips stopAdvertise, the timer and the cnt reset and only calls its
	 * builder; it is public and read on each call, so changing it affects the next command.
	 */
	public boolean isUARTMode = false;

	/**
	 * Unlike the other entry points there is no id to check, so this always proceeds.
	 */
	public void startPowerOnDiscovery(short productType, byte productVersion) {
		if(isUARTMode) {
			discoveryCommandAdvertising( productType,  productVersion);
		} else {
			//stop advertise
			stopAdvertise();
			// Removing pending posts before posting again keeps one timedTask queued; without it,
			// two quick calls would leave two runs scheduled.
			handler.removeCallbacks(timedTask);
			discoveryCommandAdvertising( productType,  productVersion);
			cnt = 0;
			// Posted rather than run inline, so timedTask executes later on the handler's Looper
			// thread.
			handler.post(timedTask);
		}
	}	
	
	/**
	 * Same flow as the productType overload; only the arguments handed to
	 * discoveryCommandAdvertising differ.
	 */
	public void startPowerOnDiscovery(byte seq, byte rssi, byte productVersion) {
		if(isUARTMode) {
			discoveryCommandAdvertising( seq,  rssi,  productVersion);
		} else {
			//stop advertise
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			discoveryCommandAdvertising( seq,  rssi,  productVersion);
			cnt = 0;
			handler.post(timedTask);
		}
	}

	/**
	 * Accepts only an id of exactly 8 characters: "1A2B3C4D" proceeds, while null or "1A2B3C"
	 * returns with the advertisement and timedTask untouched.
	 */
	public void unlock(String deviceId, String key, Date identifyTime, float rssi) {
		if(deviceId == null) return;
		if (deviceId.length() != 8) return;
		if(isUARTMode) {
			unlockCommandAdvertising(deviceId, key, identifyTime,rssi);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			unlockCommandAdvertising(deviceId, key, identifyTime,rssi);
			cnt = 0;
			handler.post(timedTask);
		}
	}

    /**
     * The length rule applies to deviceName, and deviceName is what gets stored in the deviceId
     * field; the deviceId argument is only forwarded, and rssi and lockType are passed in the
     * builder's order, rssi first.
     */
    public void unlockDevice(String deviceName, String deviceId, byte lockType, float rssi) {
        if (deviceName == null) return;
        if (deviceName.length() != 8) return;
        if (isUARTMode) {
            unlockDeviceAdvertise(deviceName, deviceId, rssi, lockType);
        } else {
            stopAdvertise();
            this.deviceId = deviceName;
            handler.removeCallbacks(timedTask);
            unlockDeviceAdvertise(deviceName, deviceId, rssi, lockType);
            cnt = 0;
            handler.post(timedTask);
        }
    }

	/**
	 * rssi is forwarded unchecked, so a null or empty array reaches lockToggleCommandAdvertising
	 * as it is.
	 */
	public void toggleLock(String deviceId, float rssi[]) {
		if(deviceId == null) return;
		if (deviceId.length() != 8) return;
		if(isUARTMode) {
			lockToggleCommandAdvertising(deviceId, rssi);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			lockToggleCommandAdvertising(deviceId, rssi);
			cnt = 0;
			handler.post(timedTask);
		}
	}

	/**
	 * null in the third slot and 0 and 1 in the last two are always passed to
	 * m3CommandAdvertising, so only the id, rssi and parity arrays vary per call.
	 */
	public void setupLock(String deviceId, float rssi[], int[] parityInTime,int[] parityOutTime) {
		if(deviceId == null) return;
		if (deviceId.length() != 8) return;
		if(isUARTMode) {
			m3CommandAdvertising(deviceId, rssi, null, parityInTime,  parityOutTime, 0, 1);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			m3CommandAdvertising(deviceId, rssi, null, parityInTime,  parityOutTime, 0, 1);
			cnt = 0;
			handler.post(timedTask);
		}
	}
	
	//add dimming level for DALI device
	public void setupDaliDevice(String deviceId, float rssi[], Date targetValueSendTime, int daliLightLevel) {
		// The constant 0xE0 always goes to m12CommandAdvertising ahead of daliLightLevel, which is
		// forwarded with no range check.
		if(deviceId == null) return;
		if (deviceId.length() != 8) return;
		if(isUARTMode) {
			m12CommandAdvertising(deviceId, rssi, targetValueSendTime, 0xE0, daliLightLevel);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			m12CommandAdvertising(deviceId, rssi, targetValueSendTime, 0xE0, daliLightLevel);
			cnt = 0;
			handler.post(timedTask);
		}
	}
    
 	/**
 	 * The three overloads share this flow and differ only in which startM2DeviceAdvertise variant
 	 * they reach, with or without rssi and with or without mac.
 	 */
 	public void sendM2CommandToDevice(String deviceId, float rssi, float[] keys, int daliLightLevel) {
 		if(deviceId == null) return;
 		if (deviceId.length() != 8) return;
 		if(isUARTMode) {
 			startM2DeviceAdvertise( deviceId,  rssi,  keys,  daliLightLevel) ;
 		} else {
 			stopAdvertise();
 			this.deviceId = deviceId;
 			handler.removeCallbacks(timedTask);
 			startM2DeviceAdvertise( deviceId,  rssi,  keys,  daliLightLevel) ;
 			cnt = 0;
 			handler.post(timedTask);
 		}
 	}
 	
 		/**
 		 * Like the overload above but also forwards mac, which is not checked for null or format
 		 * here.
 		 */
 		public void sendM2CommandToDevice(String deviceId, String mac, float rssi, float[] keys, int daliLightLevel) {
 			if(deviceId == null) return;
 			if (deviceId.length() != 8) return;
 			if(isUARTMode) {
 				startM2DeviceAdvertise( deviceId,  mac, rssi,  keys,  daliLightLevel) ;
 			} else {
 				stopAdvertise();
 				this.deviceId = deviceId;
 				handler.removeCallbacks(timedTask);
 				startM2DeviceAdvertise( deviceId,  mac, rssi,  keys,  daliLightLevel) ;
 				cnt = 0;
 				handler.post(timedTask);
 			}
 		}
     
 		/**
 		 * Variant without rssi; keys and daliLightLevel pass through untouched.
 		 */
 		public void sendM2CommandToDevice(String deviceId, float[] keys, int daliLightLevel) {
 			if(deviceId == null) return;
 			if (deviceId.length() != 8) return;
 			if(isUARTMode) {
 				startM2DeviceAdvertise( deviceId,  keys,  daliLightLevel) ;
 			} else {
 				stopAdvertise();
 				this.deviceId = deviceId;
 				handler.removeCallbacks(timedTask);
 				startM2DeviceAdvertise( deviceId,  keys,  daliLightLevel) ;
 				cnt = 0;
 				handler.post(timedTask);
 			}
 		}
    
	/**
	 * Only deviceLocalName is validated; timerTimeData and rssi may be null or any length as far
	 * as this method is concerned.
	 */
	public void setTimer(String deviceLocalName,int[] timerTimeData, float[] rssi) {
		if(deviceLocalName == null) return;
		if (deviceLocalName.length() != 8) return;
		if(isUARTMode) {
			m12TimerAdvertising(deviceLocalName, timerTimeData, rssi);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			m12TimerAdvertising(deviceLocalName, timerTimeData, rssi);
			cnt = 0;
			handler.post(timedTask);
		}
	}	
	
	/**
	 * Always passes the fixed value 3 as the second builder argument and 0 as the light level; the
	 * next overload lets the caller supply that last value.
	 */
	public void sendPulseCommandToDevice(String deviceId, int pause, int repeat, int pulseOnDuration, int dimmingLevelAfterPulse, int fadeInDuration, int fadeOutDuration, float[] keys) {
		if(deviceId == null) return;
		if (deviceId.length() != 8) return;
		if(isUARTMode) {
			startDevicePulseAdvertise(deviceId, 3, pause,  repeat,  pulseOnDuration,  dimmingLevelAfterPulse,  fadeInDuration,  fadeOutDuration, keys, 0);
		} else {
			stopAdvertise();
			this.deviceId = deviceId;
			handler.removeCallbacks(timedTask);
			startDevicePulseAdvertise(deviceId, 3, pause,  repeat,  pulseOnDuration,  dimmingLevelAfterPulse,  fadeInDuration,  fadeOutDuration, keys, 0);
			cnt = 0;
			handler.post(timedTask);
		}
	}	
	
	public void sendPulseCommandToDevice(String deviceId, int pause, int repeat, int pulseOnDuration, int dimmingLevelAfterPulse, int fadeInDuration, int fadeOutDuration, float[] keys, int daliLightLevel) {
		if(deviceId == null) return;
		if (deviceId.length() != 8) return;		
		if(isUARTMode) {
			startDevicePulseAdvertise(deviceId, 3, pause,  repeat,  pulseOnDuration,  dimmingLevelAfterPulse,  fadeInDuration,  fadeOutDuration, keys, daliLightLevel);
		} else {
			stopAdvertise();
			this.deviceId = deviceId;
			handler.removeCallbacks(timedTask);
			startDevicePulseAdvertise(deviceId, 3, pause,  repeat,  pulseOnDuration,  dimmingLevelAfterPulse,  fadeInDuration,  fadeOutDuration, keys, daliLightLevel);
			cnt = 0;
			handler.post(timedTask);
		}
	}

	/**
	 * The fixed value 1 goes in the second builder slot, the six timer parameters follow in order,
	 * and this overload supplies 0 for the final light level.
	 */
	public void sendTimerCommandToDevice(String deviceId, int timerParam0, int timerParam1, int timerParam2, int timerParam3, int timerParam4, int timerParam5, float[] keys) {
		if(deviceId == null) return;
		if (deviceId.length() != 8) return;
		if(isUARTMode) {
			startDeviceTimerAdvertise(deviceId, 1, timerParam0, timerParam1, timerParam2, timerParam3, timerParam4, timerParam5, keys, 0);
		} else {
			stopAdvertise();
			this.deviceId = deviceId;
			handler.removeCallbacks(timedTask);
			startDeviceTimerAdvertise(deviceId, 1, timerParam0, timerParam1, timerParam2, timerParam3, timerParam4, timerParam5, keys, 0);
			cnt = 0;
			handler.post(timedTask);
		}
	}

	/**
	 * Same as above except daliLightLevel is forwarded where the previous overload fixes 0.
	 */
	public void sendTimerCommandToDevice(String deviceId, int timerParam0, int timerParam1, int timerParam2, int timerParam3, int timerParam4, int timerParam5, float[] keys, int daliLightLevel) {
		if(deviceId == null) return;
		if (deviceId.length() != 8) return;
		if(isUARTMode) {
			startDeviceTimerAdvertise(deviceId, 1, timerParam0, timerParam1, timerParam2, timerParam3, timerParam4, timerParam5, keys, daliLightLevel);
		} else {
			stopAdvertise();
			this.deviceId = deviceId;
			handler.removeCallbacks(timedTask);
			startDeviceTimerAdvertise(deviceId, 1, timerParam0, timerParam1, timerParam2, timerParam3, timerParam4, timerParam5, keys, daliLightLevel);
			cnt = 0;
			handler.post(timedTask);
		}
	}
	
	/**
	 * Unlike the M2, pulse and timer device commands, this does not record the id in the deviceId
	 * field.
	 */
	public void sendCommandToRxDevice(String deviceId, int portId, int command, boolean isImmediat) {
		if(deviceId == null) return;
		if (deviceId.length() != 8) return;
		if(isUARTMode) {
			startRxDeviceCommandAdvertise(deviceId,  portId,  command,  isImmediat);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
		    startRxDeviceCommandAdvertise(deviceId,  portId,  command,  isImmediat);
			cnt = 0;
			handler.post(timedTask);
		}
	}

	//for curtain controlling purpose
	public void turnCurtain(String deviceId, Boolean isImmediat, float[] rssi, String mac, Date identifyTime, float protectInSeconds) {
		// Curtain and timer commands accept either width: 8-character ids such as "1A2B3C4D" and
		// 6-character ids such as "1A2B3C" both pass.
		if(deviceId == null) return;
		if (deviceId.length() != 8 && deviceId.length() != 6) return;
		if(isUARTMode) {
			// isImmediat selects the last builder argument: true sends 0xA3, false sends 0xA2.
			m2CommandAdvertising(deviceId, isImmediat, rssi, mac, identifyTime,  protectInSeconds, 0x01, 0x05,isImmediat ? 0xA3 : 0xA2);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			// Being a Boolean, a null isImmediat throws NullPointerException on unboxing here,
			// after the previous advertisement has already been stopped and timedTask removed.
			m2CommandAdvertising(deviceId, isImmediat, rssi, mac, identifyTime,  protectInSeconds, 0x01, 0x05, isImmediat ? 0xA3 : 0xA2);
			cnt = 0;
			handler.post(timedTask);
		}
	}	
	
	/**
	 * Differs from turnCurtain by sending 0x02 instead of 0x01 and a null rssi; the 0x05 argument
	 * and the isImmediat choice are the same.
	 */
	public void stopCurtain(String deviceId, Boolean isImmediat, String mac, Date identifyTime, float protectInSeconds) {
		if(deviceId == null) return;
		if (deviceId.length() != 8 && deviceId.length() != 6) return;
		if(isUARTMode) {
			m2CommandAdvertising(deviceId, isImmediat, null, mac, identifyTime,  protectInSeconds, 0x02, 0x05,isImmediat ? 0xA3 : 0xA2);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			m2CommandAdvertising(deviceId, isImmediat, null, mac, identifyTime,  protectInSeconds, 0x02, 0x05, isImmediat ? 0xA3 : 0xA2);
			cnt = 0;
			handler.post(timedTask);
		}
	}
	
	/**
	 * isTimerOn is forwarded as a Boolean without unboxing here; the fixed 0xff goes to
	 * m2TimerAdvertising along with the caller's taskId and taskTime.
	 */
	public void startTimer(String deviceId, Boolean isTimerOn, String mac, Date identifyTime, float protectInSeconds, int taskId, int taskTime) {
		if(deviceId == null) return;
		if (deviceId.length() != 8 && deviceId.length() != 6) return;
		if(isUARTMode) {
			m2TimerAdvertising(deviceId, isTimerOn, mac, identifyTime, 0xff,  protectInSeconds, taskId, taskTime);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			m2TimerAdvertising(deviceId, isTimerOn, mac, identifyTime, 0xff,  protectInSeconds, taskId, taskTime);
			cnt = 0;
			handler.post(timedTask);
		}
	}
	
	/**
	 * Passes 0 where startTimer passes 0xff, and zeroes taskId and taskTime.
	 */
	public void stopTimer(String deviceId, Boolean isTimerOn, String mac, Date identifyTime, float protectInSeconds) {
		if(deviceId == null) return;
		if (deviceId.length() != 8 && deviceId.length() != 6) return;
		if(isUARTMode) {
			m2TimerAdvertising(deviceId, isTimerOn, mac, identifyTime, 0,  protectInSeconds, 0,0);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			m2TimerAdvertising(deviceId, isTimerOn, mac, identifyTime, 0,  protectInSeconds, 0,0);
			cnt = 0;
			handler.post(timedTask);
		}
	}

	/**
	 * Scene commands require exactly 6 characters, so an 8-character device id is rejected here.
	 */
	public void turnOnScene(String deviceId, int portId, int slaveDeviceID) {
		if(deviceId == null) return;
		if (deviceId.length() != 6) return;
		if(isUARTMode) {
			turnOnSceneAdvertise(deviceId,  portId,  slaveDeviceID);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			turnOnSceneAdvertise(deviceId,  portId,  slaveDeviceID);
			cnt = 0;
			handler.post(timedTask);
		}
	}

	/**
	 * In advertising mode stopAdvertise runs here and again inside turnOnSceneAdvertise; the
	 * second call does nothing because the first has already cleared mBTAdvertiser.
	 */
	public void turnOnScene(String deviceId, String mac, int portId, float protectInSeconds, int slaveDeviceID) {
		if(deviceId == null) return;
		if (deviceId.length() != 6) return;
		if(isUARTMode) {
			turnOnSceneAdvertise(deviceId,  mac,  portId,  protectInSeconds, slaveDeviceID);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			turnOnSceneAdvertise(deviceId,  mac,  portId,  protectInSeconds, slaveDeviceID);
			cnt = 0;
			handler.post(timedTask);
		}
	}

	/**
	 * Mirror of the on-scene pair, routed to turnOffSceneAdvertise.
	 */
	public void turnOffScene(String deviceId, int portId, int slaveDeviceID) {
		if(deviceId == null) return;
		if (deviceId.length() != 6) return;
		if(isUARTMode) {
			turnOffSceneAdvertise(deviceId,  portId,  slaveDeviceID);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			turnOffSceneAdvertise(deviceId,  portId,  slaveDeviceID);
			cnt = 0;
			handler.post(timedTask);
		}
	}

	/**
	 * If mBTAdapter is null, turnOffSceneAdvertise returns without advertising, yet cnt is still
	 * reset and timedTask still posted afterwards.
	 */
	public void turnOffScene(String deviceId, String mac, int portId, float protectInSeconds, int slaveDeviceID) {
		if(deviceId == null) return;
		if (deviceId.length() != 6) return;
		if(isUARTMode) {
			turnOffSceneAdvertise(deviceId,  mac,  portId,  protectInSeconds, slaveDeviceID);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			turnOffSceneAdvertise(deviceId,  mac,  portId,  protectInSeconds, slaveDeviceID);
			cnt = 0;
			handler.post(timedTask);
		}
	}

	/**
	 * isImmediat is unboxed inside turnOnOffSceneAdvertise, so a null value throws there once the
	 * id checks pass.
	 */
	public void turnOnOffScene(String deviceId, String mac, Date identifyTime, int slaveDeviceID, float protectInSeconds,Boolean isImmediat) {
		if(deviceId == null) return;
		if (deviceId.length() != 6) return;
		if(isUARTMode) {
			turnOnOffSceneAdvertise(deviceId,  mac,  identifyTime,  slaveDeviceID, protectInSeconds,isImmediat);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			turnOnOffSceneAdvertise(deviceId,  mac,  identifyTime,  slaveDeviceID, protectInSeconds,isImmediat);
			cnt = 0;
			handler.post(timedTask);
		}
	}

	////for scene controlling purpose

	public void sendCommandToScene(String deviceId, Boolean isOn, int slaveDeviceID) {
		if(deviceId == null) return;
		if (deviceId.length() != 6) return;
		if(isUARTMode) {
			// isOn is unboxed here, so null throws; true sends 9 and false sends 8 to
			// startSceneAdvertise.
			if (isOn) {
				startSceneAdvertise(deviceId, 9, slaveDeviceID);
			} else {
				startSceneAdvertise(deviceId, 8, slaveDeviceID);
			}
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			if (isOn) {
				startSceneAdvertise(deviceId, 9, slaveDeviceID);
			} else {
				startSceneAdvertise(deviceId, 8, slaveDeviceID);
			}
			cnt = 0;
			handler.post(timedTask);
		}
	}
	
	/**
	 * The two overloads differ only in whether taskTime is forwarded to
	 * startDynamicSceneAdvertise.
	 */
	public void sendCommandToScene(String deviceId, float[] rssi, int taskId) {
		if(deviceId == null) return;
		if (deviceId.length() != 6) return;
		if(isUARTMode) {
			startDynamicSceneAdvertise(deviceId, rssi,  taskId);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			startDynamicSceneAdvertise(deviceId, rssi,  taskId);
			cnt = 0;
			handler.post(timedTask);
		}
	}

	public void sendCommandToScene(String deviceId, float[] rssi, int taskId, int taskTime) {
		if(deviceId == null) return;
		if (deviceId.length() != 6) return;
		if(isUARTMode) {
			startDynamicSceneAdvertise(deviceId, rssi,  taskId, taskTime);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			startDynamicSceneAdvertise(deviceId, rssi,  taskId, taskTime);
			cnt = 0;
			handler.post(timedTask);
		}
	}

	/**
	 * Every sendM2CommandToScene overload passes true as the second argument; the protectInSeconds
	 * overloads without a taskId pass 0 in its place.
	 */
	public void sendM2CommandToScene(String deviceId, float protectInSeconds , float[] rssi) {
		if(deviceId == null) return;
		if (deviceId.length() != 6) return;
		if(isUARTMode) {
			startM2SceneAdvertise(deviceId, true, protectInSeconds, rssi, 0);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
	
			startM2SceneAdvertise(deviceId,true, protectInSeconds, rssi, 0);
			cnt = 0;
			handler.post(timedTask);
		}
	}

	public void sendM2CommandToScene(String deviceId, float protectInSeconds , float[] rssi, int taskId) {
		if(deviceId == null) return;
		if (deviceId.length() != 6) return;
		if(isUARTMode) {
			startM2SceneAdvertise(deviceId, true, protectInSeconds, rssi, taskId);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			startM2SceneAdvertise(deviceId, true, protectInSeconds, rssi, taskId);
			cnt = 0;
			handler.post(timedTask);
		}
	}

	public void sendM2CommandToScene(String deviceId, float[] rssi) {
		if(deviceId == null) return;
		if (deviceId.length() != 6) return;
		if(isUARTMode) {
			startM2SceneAdvertise(deviceId, true, rssi);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			startM2SceneAdvertise(deviceId, true, rssi);
			cnt = 0;
			handler.post(timedTask);
		}
	}
	
	public void sendM2CommandToScene(String deviceId, float[] rssi, int taskId) {
		if(deviceId == null) return;
		if (deviceId.length() != 6) return;
		if(isUARTMode) {
			startM2SceneAdvertise(deviceId, true, rssi,taskId);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			startM2SceneAdvertise(deviceId, true, rssi,taskId);
			cnt = 0;
			handler.post(timedTask);
		}
	}

	/**
	 * s_key is forwarded unchanged; the length rule applies only to deviceId.
	 */
	public void sendM2CommandToScene(String deviceId, String s_key, float protectInSeconds,  float[] rssi) {
		if(deviceId == null) return;
		if (deviceId.length() != 6) return;
		if(isUARTMode) {
			startM2SceneAdvertise(deviceId, true, s_key, protectInSeconds, rssi, 0);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			startM2SceneAdvertise(deviceId, true, s_key, protectInSeconds, rssi, 0);
			cnt = 0;
			handler.post(timedTask);
		}
	}
	
	public void sendM2CommandToScene(String deviceId, String s_key, float protectInSeconds,  float[] rssi , int taskId) {
		if(deviceId == null) return;
		if (deviceId.length() != 6) return;
		if(isUARTMode) {
			startM2SceneAdvertise(deviceId, true, s_key, protectInSeconds, rssi, taskId);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			startM2SceneAdvertise(deviceId, true, s_key, protectInSeconds, rssi, taskId);
			cnt = 0;
			handler.post(timedTask);
		}
	}
	
	public void sendM2CommandToScene(String deviceId, String mac, float rssi[] , int taskId) {
		if(deviceId == null) return;
		if (deviceId.length() != 6) return;
		if(isUARTMode) {
			startM2SceneAdvertise(deviceId, true, rssi, taskId);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			startM2SceneAdvertise(deviceId, true, rssi, taskId);
			cnt = 0;
			handler.post(timedTask);
		}
	}

	/**
	 * Repeats the 6-character check, so direct callers get the same rule. In advertising mode it
	 * stops any advertisement, obtains an advertiser, builds the command and starts an iBeacon
	 * advertisement from s_uuid, major and minor.
	 */
	protected void turnOnSceneAdvertise(String deviceId, String mac, int portId, float protectInSeconds, int slaveDeviceID) {
		if(deviceId == null) return;
		if (deviceId.length() != 6) return;
		
		if(isUARTMode) {
			m2CommandForOnOffScene(deviceId, true, mac,  portId,  protectInSeconds,  slaveDeviceID);
		} else {

			// Afterwards mBTAdvertiser is always null, so the branch below always fetches a new
			// advertiser.
			stopAdvertise();
			
	    	// 1. setup adv

    		if(mBTAdapter == null) {
                // Returning here also skips the command build, so nothing is sent and the caller
                // is not told.
                return;
            }
    		
            // 1.2 advertiser
	        if(mBTAdvertiser == null) {
	        	// getBluetoothLeAdvertiser returns null when Bluetooth is off or advertising is
	        	// unsupported, which the next check handles.
	        	mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
	        }
			
	        if(mBTAdvertiser != null) {
	        	// The command is built before the advertise data, so whatever values it leaves in
	        	// s_uuid, major and minor are the ones the frame carries.
	        	m2CommandForOnOffScene(deviceId, true, mac,  portId,  protectInSeconds,  slaveDeviceID);
	
	            // 2. ibeacon advertising
	            AdvertiseSettings advertiseSettings = BleUtil.createAdvSettings(true, this.timeout);
	            AdvertiseData advertiseData = BleUtil.createIBeaconAdvertiseData( UUID.fromString(s_uuid), (short) major, (short) minor, (byte)0xc5);
	            // The same mAdvCallback is used here and by stopAdvertise, which is what lets
	            // stopAdvertise stop this advertisement.
	            mBTAdvertiser.startAdvertising(advertiseSettings, advertiseData, mAdvCallback);
	        }
		}		
	}

	/**
	 * Same path as turnOnSceneAdvertise, but the on/off flag comes from isImmediat, and
	 * identifyTime is passed instead of a port id.
	 */
	protected void turnOnOffSceneAdvertise(String deviceId, String mac, Date identifyTime, int slaveDeviceID, float protectInSeconds,Boolean isImmediat) {
		if(deviceId == null) return;
		if (deviceId.length() != 6) return;
		
		if(isUARTMode) {
		    // booleanValue throws NullPointerException if isImmediat is null.
		    m2CommandForOnOffScene(deviceId, isImmediat.booleanValue(), mac,  identifyTime,  slaveDeviceID,  protectInSeconds);
		} else {

			stopAdvertise();
			
	    	// 1. setup adv

    		if(mBTAdapter == null) {
                return;
            }
    		
            // 1.2 advertiser
	        if(mBTAdvertiser == null) {
	        	mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
	        }
			
	        if(mBTAdvertiser != null) {
	        	// In advertising mode a null isImmediat fails only here, after the previous
	        	// advertisement is stopped and a new advertiser fetched.
	        	this.m2CommandForOnOffScene(deviceId, isImmediat.booleanValue(), mac,  identifyTime,  slaveDeviceID,  protectInSeconds);
				
	            // 2. ibeacon advertising
	            AdvertiseSettings advertiseSettings = BleUtil.createAdvSettings(true, this.timeout);
	            AdvertiseData advertiseData = BleUtil.createIBeaconAdvertiseData( UUID.fromString(s_uuid), (short) major, (short) minor, (byte)0xc5);
	            mBTAdvertiser.startAdvertising(advertiseSettings, advertiseData, mAdvCallback);
	        }
		}		
	}

	/**
	 * Calling this with no advertiser is a no-op, so callers invoke it unconditionally before each
	 * new command.
	 */
	protected void stopAdvertise() {
		//stop advertise
        if(mBTAdvertiser != null) {
        	mBTAdvertiser.stopAdvertising(mAdvCallback);
        	// Clearing the field forces the next advertising call to fetch an advertiser again
        	// from mBTAdapter.
        	mBTAdvertiser = null;
        }
	}
	
	/**
	 * Off counterpart of turnOnSceneAdvertise: identical steps with false as the on/off flag.
	 */
	protected void turnOffSceneAdvertise(String deviceId, String mac, int portId, float protectInSeconds, int slaveDeviceID) {
		if(deviceId == null) return;
		if (deviceId.length() != 6) return;
		
		if(isUARTMode) {
			this.m2CommandForOnOffScene( deviceId, false,  mac,  portId,  protectInSeconds,  slaveDeviceID);
		} else {

			stopAdvertise();
			
	    	// 1. setup adv

    		if(mBTAdapter == null) {
                // As in the on path, a null adapter ends the call with no command built.
                return;
            }
    		
            // 1.2 advertiser
	        if(mBTAdvertiser == null) {
	        	mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
	        }
			
	        if(mBTAdvertiser != null) {
	        	this.m2CommandForOnOffScene( deviceId, false,  mac,  portId,  protectInSeconds,  slaveDeviceID);
				
	            // 2. ibeacon advertising
	            AdvertiseSettings advertiseSettings = BleUtil.createAdvSettings(true, this.timeout);
	            AdvertiseData advertiseData = BleUtil.createIBeaconAdvertiseData( UUID.fromString(s_uuid), (short) major, (short) minor, (byte)0xc5);
	            // The frame is built from the same fields as in the on path; the false flag given
	            // to m2CommandForOnOffScene is the only difference in this method.
	            mBTAdvertiser.startAdvertising(advertiseSettings, advertiseData, mAdvCallback);
	        }
		}		
	}


}
