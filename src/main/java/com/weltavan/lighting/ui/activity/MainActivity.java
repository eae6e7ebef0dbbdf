/*
 * Main screen that switches between a home fragment and three bottom-tab fragments, and sends
 * commands and status requests to a gateway over MQTT. connectToMqtt builds one shared client for
 * the current location's gateway channel, which publishes on "<channel>/action" and listens on
 * "<channel>/response". triggerRemoteAction and checkGatewayStatus connect on demand and queue
 * sends while a connect is under way. Each publish is JSON carrying a millisecond timestamp, and
 * its RemoteCommandTimeout is stored in pendingCommands under that timestamp and posted to the
 * handler for 7 seconds. A matching reply or the timeout removes the entry, and when none remain
 * the client disconnects and the progress dialog closes. The MQTT state is static and needs
 * initLogic to have run before any remote call.
 */
package com.weltavan.lighting.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;

import butterknife.BindView;

import com.weltavan.lighting.R;
import com.weltavan.lighting.callback.MapCallback;
import com.weltavan.lighting.callback.StateListener;
import com.weltavan.lighting.data.AppPreferences;
import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.model.Location2;
import com.weltavan.lighting.task.SetupDatabaseTask;
import com.weltavan.lighting.libs.bottombar.NavigationTabBar;
import com.weltavan.lighting.service.MusicService;
import com.weltavan.lighting.ui.base.BaseFragment;
import com.weltavan.lighting.ui.base.BaseActivity;
import com.weltavan.lighting.ui.common.ProgressDialogManager;
import com.weltavan.lighting.ui.fragment.device.DevicesFragment;
import com.weltavan.lighting.ui.fragment.group.GroupsFragment;
import com.weltavan.lighting.ui.fragment.home.HomeFragment;
import com.weltavan.lighting.ui.fragment.profile.ProfileFragment;
import com.weltavan.lighting.util.AppUtils;
import com.parse.ParseInstallation;
import com.tbruyelle.rxpermissions2.RxPermissions;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements StateListener {

    /**
     * Set to this activity in initLogic.
     */
    public static StateListener activeInstance;
    /**
     * Counts finished tab selections and is reset to 0 whenever the home fragment is shown.
     */
    public static int tabSwitchCount;
    /**
     * Shared progress dialog, shown by the first non-status command and dismissed when nothing is
     * pending or a send fails.
     */
    private static ProgressDialogManager remoteSession;
    /**
     * Created once by connectToMqtt and closed and nulled in onDestroy; while it is null, remote
     * calls do nothing.
     */
    private static MqttAndroidClient mqttClient;
    /**
     * Keyed by the send time in milliseconds, which the gateway echoes back in its reply; remote
     * commands store a timeout without a callback, and status requests store the caller's object.
     */
    private static Map<Long, RemoteCommandTimeout> pendingCommands;
    /**
     * Status requests and remote commands waiting for the connect under way: a second connect
     * would take the place of the first one's listener, and its request would never be sent.
     */
    private static ArrayList<Runnable> awaitingConnection = new ArrayList<>();
    /**
     * Both topics are recomputed on each connectToMqtt call, even when the client already exists.
     */
    private static String actionTopic;
    private static String responseTopic;
    /**
     * Clean session without automatic reconnect, set up together with the client.
     */
    private static MqttConnectOptions connectOptions;
    /**
     * Created on the first initLogic with the looper of the thread that runs it, so timeouts and
     * the idle exit run on that thread.
     */
    private static Handler handler;
    @BindView(R.id.tab_bottom)
    NavigationTabBar tab_bottom;
    /**
     * Closes the app after the idle delay once it was moved to background.
     */
    private Runnable idleExitTask = new Runnable() {
        @Override
        public void run() {
            // If no active playing, close app
            if (!MusicService.playing) {
                // Ends the activity and also removes its task from recents.
                finishAndRemoveTask();
            }
        }
    };

    /**
     * Check the status of the gateway.
     */
    public static void checkGatewayStatus(final Context context, final String gatewayId,
                                          final long timestamp,
                                          final RemoteCommandTimeout callback) {
        try {
            if (mqttClient != null) {
                try {
                    if (!mqttClient.isConnected()) {
                        // Each request is queued first. Only the caller that makes the queue size
                        // 1 starts the connect; later callers return and are sent by its listener.
                        awaitingConnection.add(() -> sendStatusRequest(timestamp, gatewayId, callback));
                        if (awaitingConnection.size() > 1) {
                            return;
                        }
                        // onSuccess turns off offline buffering, then runs the queued sends in the
                        // order they were added and clears the queue.
                        mqttClient.connect(connectOptions, null, new IMqttActionListener() {
                            @Override
                            public void onSuccess(IMqttToken asyncActionToken) {
                                DisconnectedBufferOptions buffer = new DisconnectedBufferOptions();
                                buffer.setBufferEnabled(false);
                                mqttClient.setBufferOpts(buffer);
                                for (Runnable send : awaitingConnection) {
                                    send.run();
                                }
                                awaitingConnection.clear();
                            }

                            @Override
                            public void onFailure(IMqttToken asyncActionToken,
                                                  Throwable exception) {
                                com.orhanobut.logger.Logger.e(exception, "Failed to connect to broker");
                                // On failure the queued sends are dropped, so the next call starts
                                // a fresh connect.
                                awaitingConnection.clear();
                            }
                        });
                    } else {
                        // Already connected, so the request goes out at once without the queue.
                        sendStatusRequest(timestamp, gatewayId, callback);
                    }
                } catch (MqttException e) {
                    com.orhanobut.logger.Logger.e(e, "Exception connecting");
                    awaitingConnection.clear();
                }
            }
        } catch (Exception e) {
            // Any other failure is only logged, and the callback is not run.
            com.orhanobut.logger.Logger.e(e, "Failed to check gateway status");
        }
    }

    /**
     * Send remote command to gateway.
     */
    private static void sendRemoteCommand(final Context context, final int commandType,
                                          final String id, final String keys, final String chId,
                                          final Date date,
                                          final int setupType, final float rate,
                                          final int rampTime, final int duration,
                                          final int timeResolution, final float[] commandValues) {
        // This value identifies both the command and its reply, and it keys the timeout.
        final long timestamp = System.currentTimeMillis();
        try {
            JSONObject object = new JSONObject();
            object.put("commandType", commandType);
            object.put("installationId",
                    ParseInstallation.getCurrentInstallation().getInstallationId());
            object.put("timestamp", timestamp);
            object.put("id", id);
            object.put("type", keys);
            object.put("channel", chId);
            object.put("rate", rate);
            object.put("ramp", rampTime);
            object.put("duration", duration);
            object.put("timeResolution", timeResolution);
            object.put("setupType", setupType);
            // dateMillis is only added when a date is given, and commandValues only when an array
            // is given.
            if (date != null) {
                object.put("dateMillis", date.getTime());
            }
            if (commandValues != null) {
                JSONArray array = new JSONArray();
                // Floats are put one by one so the gateway gets a JSON array, for example
                // [0.5,1.0].
                for (int i = 0; i < commandValues.length; i++) {
                    array.put(commandValues[i]);
                }
                object.put("commandValues", array);
            }
            MqttMessage message = new MqttMessage();
            // The JSON text is encoded with the platform default charset.
            message.setPayload(object.toString().getBytes());
            // Publishing comes before the timeout is registered, so a publish that throws leaves
            // nothing pending.
            mqttClient.publish(actionTopic, message);
            pendingCommands.put(timestamp,
                    new RemoteCommandTimeout(context, timestamp, commandType, null));
            // Fires after 7000 ms unless a reply for this timestamp removes it first.
            handler.postDelayed(pendingCommands.get(timestamp), 7000);
        } catch (Exception e) {
            com.orhanobut.logger.Logger.e(e, "Failed to check state remotely");
            remoteSession.dismiss();
            // The error toast only shows when no other command is pending; type 5 gets the
            // check-state text.
            if (pendingCommands.size() == 0) {
                AppUtils.showToastResource(context, commandType == 5 ?
                        R.string.err_remote_check_state : R.string.err_remote_action);
            }
        }
    }

    private static void sendStatusRequest(final long timestamp, final String gatewayId,
                                          final RemoteCommandTimeout callback) {
        try {
            JSONObject req = new JSONObject();
            // Type 6 marks a status request; the reply's commandType decides how messageArrived
            // handles it.
            req.put("commandType", 6);
            req.put("installationId",
                    ParseInstallation.getCurrentInstallation().getInstallationId());
            req.put("timestamp", timestamp);
            req.put("gatewayId", gatewayId);
            MqttMessage message = new MqttMessage();
            message.setPayload(req.toString().getBytes());
            mqttClient.publish(actionTopic, message);
            pendingCommands.put(timestamp,
                    callback);
            // The callback also acts as the timeout, so it runs either after 7000 ms or when the
            // reply cancels it.
            handler.postDelayed(pendingCommands.get(timestamp), 7000);
        } catch (Exception e) {
            com.orhanobut.logger.Logger.e(e, "Failed to check status remotely");
            // A send that fails posts the callback straight away, so it runs through its timeout
            // path at once.
            handler.post(callback);
        }
    }

    /**
     * Trigger remote action on the gateway. The setLTM value is not sent.
     */
    public static void triggerRemoteAction(final Context context, final int commandType,
                                           final String id, final String keys, final String chId,
                                           final Date date,
                                           final int setupType, final float rate,
                                           final int rampTime, final int setLTM,
                                           final int duration, final int timeResolution,
                                           final float[] commandValues) {
        com.orhanobut.logger.Logger.d("Triger remote action " + id);
        if (mqttClient != null) {
            // The dialog only appears for the first outstanding command, and never for a status
            // request.
            if (pendingCommands.size() == 0) {
                if (commandType != 6) {
                    remoteSession.show(context);
                }
            }
            try {
                if (!mqttClient.isConnected()) {
                    // The queue works as in checkGatewayStatus, and the same queue is used, so
                    // commands and status requests can ride on one connect.
                    awaitingConnection.add(() -> sendRemoteCommand(context, commandType, id, keys,
                            chId, date, setupType, rate, rampTime, duration, timeResolution,
                            commandValues));
                    if (awaitingConnection.size() > 1) {
                        return;
                    }
                    mqttClient.connect(connectOptions, null, new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {
                            DisconnectedBufferOptions buffer = new DisconnectedBufferOptions();
                            buffer.setBufferEnabled(false);
                            mqttClient.setBufferOpts(buffer);
                            for (Runnable send : awaitingConnection) {
                                send.run();
                            }
                            awaitingConnection.clear();
                        }

                        @Override
                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                            com.orhanobut.logger.Logger.e(exception, "Failed to connect to broker");
                            awaitingConnection.clear();
                            // Connect failure dismisses the dialog and, if no other command is
                            // pending, shows the error toast chosen by type.
                            remoteSession.dismiss();
                            if (pendingCommands.size() == 0) {
                                AppUtils.showToastResource(context, commandType == 5 ?
                                        R.string.err_remote_check_state : R.string.err_remote_action);
                            }
                        }
                    });
                } else {
                    // Already connected, so the command is published directly.
                    sendRemoteCommand(context, commandType, id, keys, chId, date, setupType, rate,
                            rampTime, duration, timeResolution, commandValues);
                }
            } catch (MqttException e) {
                com.orhanobut.logger.Logger.e(e, "Exception connecting");
                awaitingConnection.clear();
            }
        }
    }

    /**
     * Asks for the listed permissions; the observer ignores every result, so nothing here depends
     * on whether they are granted.
     */
    private void requestAppPermissions() {
        try {
            final RxPermissions rxPermissions = new RxPermissions(this);
            rxPermissions.setLogging(true);
            rxPermissions.request(Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA).subscribe(new io.reactivex.observers.DisposableObserver<Boolean>() {
                @Override
                public void onComplete() {
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onNext(Boolean aBoolean) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds three tabs, in order device, group and me, which showFragment maps to indexes 0, 1
     * and 2.
     */
    private void setupTabBar() {
        final ArrayList<NavigationTabBar.Model> models = new ArrayList<>();
        int selectedColor = getResources().getColor(R.color.colorPrimary);
        NavigationTabBar.Model.Builder m1 = new NavigationTabBar.Model.Builder(
                getResources().getDrawable(R.drawable.icon_tab_device),
                selectedColor);
        m1.title(getString(R.string.home_device));
        models.add(m1.build());

        NavigationTabBar.Model.Builder m2 = new NavigationTabBar.Model.Builder(
                getResources().getDrawable(R.drawable.icon_tab_group), selectedColor);
        m2.title(getString(R.string.home_group));
        models.add(m2.build());

        NavigationTabBar.Model.Builder m3 = new NavigationTabBar.Model.Builder(
                getResources().getDrawable(R.drawable.icon_tab_me), selectedColor);
        m3.title(getString(R.string.home_me));
        models.add(m3.build());

        tab_bottom.setModels(models);
        tab_bottom.setOnTabBarSelectedIndexListener(new NavigationTabBar.OnTabBarSelectedIndexListener() {
            @Override
            public void onStartTabSelected(final NavigationTabBar.Model model,
                                           final int index) {
            }

            @Override
            public void onEndTabSelected(final NavigationTabBar.Model model,
                                         final int index) {
                // Fires when a tab selection finishes, so each completed switch increments the
                // counter.
                showFragment(index);
                tabSwitchCount++;
            }
        });

        // The bar starts hidden until showTabBar is called.
        tab_bottom.setVisibility(View.GONE);
    }

    /**
     * -1 shows home, 0 to 2 show the tab fragments, and any other index returns without changing
     * anything.
     */
    private void showFragment(final int index) {
        BaseFragment fragment = null;
        try {
            switch (index) {
                case -1:
                    // HomeFragment
                    tabSwitchCount = 0;
                    fragment = HomeFragment.newInstance();
                    break;
                case 0:
                    fragment = DevicesFragment.newInstance();
                    break;
                case 1:
                    fragment = GroupsFragment.newInstance();
                    break;
                case 2:
                    fragment = ProfileFragment.newInstance();
                    break;
                default:
                    return;
            }
            replaceFragment(fragment, false);
        } catch (Exception ex) {
            ex.printStackTrace();
            // If building or swapping a fragment throws, the activity restarts itself as a fresh
            // MainActivity and finishes this one.
            this.startActivity(new Intent(this, MainActivity.class));
            this.finish();
        }
    }

    public void selectTabIndex(int index) {
        if (tab_bottom != null) {
            // Moves the tab indicator by simulating a page scroll to the index with zero offset.
            tab_bottom.onPageScrolled(index, 0.0F, 0);
        }
    }

    /**
     * Connect to MQTT
     */
    public void connectToMqtt() {
        Location2 currentLocation = LightingQueries.getCurrentLocation();
        // A shared location is swapped for its parent, whose gateway channel is the one used.
        if (currentLocation.has("share")) {
            currentLocation = currentLocation.getParentLocation();
        }
        if (currentLocation != null && currentLocation.has("gatewayChannel")) {
            String gatewayChId = currentLocation.getGatewayChannel();
            // A channel "gw1" gives the topics "gw1/action" and "gw1/response".
            actionTopic = gatewayChId + "/action";
            responseTopic = gatewayChId + "/response";
            com.orhanobut.logger.Logger.d("Main Channel " + gatewayChId);

            // Only the first call creates the client; later calls just update the topics.
            if (mqttClient == null) {
                // The installation id doubles as the MQTT client id.
                mqttClient = new MqttAndroidClient(MainActivity.this,
                        getString(R.string.mqtt_server_uri),
                        ParseInstallation.getCurrentInstallation().getInstallationId()
                );
                mqttClient.setCallback(new MqttCallbackExtended() {
                    @Override
                    public void connectComplete(boolean reconnect, String serverURI) {
                        com.orhanobut.logger.Logger.d("Mqtt connected: " + serverURI);
                        try {
                            // Clean sessions keep no subscriptions, so the response topic is
                            // subscribed again after each connect.
                            mqttClient.subscribe(responseTopic, 0, null, null);
                        } catch (MqttException e) {
                            com.orhanobut.logger.Logger.e(e, "Exception subscribing topics");
                        }
                    }

                    @Override
                    public void connectionLost(Throwable cause) {
                        com.orhanobut.logger.Logger.d("Mqtt connection lost");
                    }

                    @Override
                    public void messageArrived(String topic, MqttMessage mqttMsg)
                            throws JSONException {
                        JSONObject response = new JSONObject(new String(mqttMsg.getPayload()));
                        if (topic.equals(responseTopic)) {
                            // A reply is handled only if it carries this device's installation id
                            // and a timestamp that is still pending. Late replies that arrive
                            // after their timeout has already removed the entry are ignored.
                            long timestamp = response.getLong("timestamp");
                            if (ParseInstallation.getCurrentInstallation().getInstallationId()
                                    .equals(response.getString("installationId"))) {
                                if (pendingCommands.get(timestamp) == null) {
                                    return;
                                }
                                com.orhanobut.logger.Logger.d("Response " + response.toString());
                                RemoteCommandTimeout remoteCommandTimeout = pendingCommands
                                        .get(timestamp);
                                MapCallback callback = remoteCommandTimeout.getCallback();
                                // The timeout is cancelled before the entry is removed, so it
                                // cannot fire for a command that already has its reply.
                                handler.removeCallbacks(remoteCommandTimeout);
                                pendingCommands.remove(timestamp);
                                int commandType = response.getInt("commandType");
                                // Each status reply goes to its own request's callback.
                                if (commandType == 6) {
                                    Map<String, Object> map = new HashMap<>();
                                    map.put("version", response.get("version"));
                                    callback.onResult(map);
                                }
                                // Other results are delivered only when the last pending command
                                // is answered, so with several outstanding commands the earlier
                                // replies produce no result.
                                if (pendingCommands.size() == 0) {
                                    if (mqttClient != null) {
                                        // The connection is dropped once nothing waits for a reply;
                                        // the next command reconnects through the isConnected
                                        // check.
                                        try {
                                            mqttClient.disconnect();
                                        } catch (MqttException e) {
                                            com.orhanobut.logger.Logger.e(e, "Exception disconnecting");
                                        }
                                    }
                                    remoteSession.dismiss();
                                    // A type 5 reply broadcasts success, with the whole payload
                                    // text under "data", only when it contains "rssi"; otherwise
                                    // it broadcasts failure.
                                    if (commandType == 5) {
                                        Intent intent;
                                        if (response.has("rssi")) {
                                            intent = new Intent();
                                            intent.setAction(
                                                    "com.weltavan.c2me.ACTION_CHECK_STATE_SUCCEED");
                                            Bundle bundle = new Bundle();
                                            bundle.putString("data", new String(mqttMsg.getPayload()));
                                            intent.putExtras(bundle);
                                        } else {
                                            intent = new Intent();
                                            intent.setAction(
                                                    "com.weltavan.c2me.ACTION_CHECK_STATE_FAILED");
                                        }
                                        sendBroadcast(intent);
                                    } else if (commandType != 6) {
                                        AppUtils.showToastResource(MainActivity.this,
                                                R.string.info_remote_action_success);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void deliveryComplete(IMqttDeliveryToken token) {
                        com.orhanobut.logger.Logger.d("Mqtt deliveried: " + token.toString());
                    }
                });

                // Created only with the client, so connectOptions is set whenever mqttClient
                // exists.
                connectOptions = new MqttConnectOptions();
                connectOptions.setAutomaticReconnect(false);
                connectOptions.setCleanSession(true);
            }
        }
    }

    @Override
    protected String getTag() {
        return MainActivity.class.getSimpleName();
    }

    @Override
    protected void onAfterInit() {
        // Permissions are requested after BaseActivity's setup.
        requestAppPermissions();
    }

    /**
     * Method used to init data/init/setup logic
     */
    @Override
    protected void initLogic() {

        activeInstance = this;
        // A new map replaces any entries left by an earlier instance, whose timeouts were
        // cancelled in its onDestroy.
        pendingCommands = new HashMap<>();
        loadRootFragment(R.id.rootFragment, HomeFragment.newInstance());
        setupTabBar();
        AppPreferences appPreferences = new AppPreferences(this);

        // The database task only runs when a network connection is available.
        if (AppUtils.isNetworkConnected(this)) // Only run update database job if has network connected
        {
            SetupDatabaseTask databaseTask = new SetupDatabaseTask(this, null);
            databaseTask.execute(); // Create database task
        }

        // The dialog manager and the handler are created once and kept across activity instances.
        if (remoteSession == null) {
            remoteSession = ProgressDialogManager.getInstance();
        }
        if (handler == null) {
            handler = new Handler();
        }
    }

    /**
     * @return Layout resource id
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void onStateChanged(int newState) {
        // The state value doubles as the fragment index: -1 for home and 0 to 2 for the tabs.
        showFragment(newState);
        selectTabIndex(newState);
    }

    @Override
    public void showTabBar() {
        if (tab_bottom != null) {
            tab_bottom.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(R.color.white);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mqttClient != null) {
            // Nulling the client makes the next connectToMqtt build a new one.
            mqttClient.close();
            mqttClient = null;
        }
        // Pending timeouts are cancelled, so none fires for a destroyed activity; their entries
        // stay until the next initLogic.
        for (RemoteCommandTimeout commandTimeout : pendingCommands.values()) {
            handler.removeCallbacks(commandTimeout);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The idle exit is only armed when the screen is interactive at pause; 300000 ms is five
        // minutes.
        if (powerManager.isInteractive()) {
            handler.postDelayed(idleExitTask, 300000L);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to the foreground cancels any scheduled idle exit.
        handler.removeCallbacks(idleExitTask);
    }

    @Override
    public void hideTabBar() {
        if (tab_bottom != null) {
            tab_bottom.setVisibility(View.GONE);
        }
    }

    /**
     * Runs when a remote command got no response in time.
     */
    public static class RemoteCommandTimeout implements Runnable {

        /**
         * The timestamp, command type and context are used only in run to remove the entry and
         * report the right failure.
         */
        private long timestamp;
        private int commandType;
        private Context context;
        /**
         * Null for remote commands; status requests pass the caller's callback, and messageArrived
         * and run call it for type 6.
         */
        private MapCallback callback;

        public RemoteCommandTimeout(Context context, long timestamp, int commandType,
                                    MapCallback callback) {
            this.timestamp = timestamp;
            this.commandType = commandType;
            this.context = context;
            this.callback = callback;
        }

        public MapCallback getCallback() {
            return callback;
        }

        @Override
        public void run() {
            // Removes its own entry first, so the size check below counts only other commands.
            pendingCommands.remove(timestamp);
            // Like a response, a timeout reports only when no other command is still pending,
            // except a status request, which always reports; the client is disconnected and the
            // next command connects again.
            if (pendingCommands.size() == 0) {
                try {
                    if (mqttClient != null)
                        mqttClient.disconnect();
                } catch (Exception e) {
                }
                remoteSession.dismiss();
                // Type 5 timeouts broadcast the same failure action that messageArrived uses for a
                // reply without rssi.
                if (commandType == 5) {
                    Intent intent = new Intent();
                    intent.setAction("com.weltavan.c2me.ACTION_CHECK_STATE_FAILED");
                    context.sendBroadcast(intent);
                } else if (commandType == 6) {
                    Map<String, Object> map = new HashMap<>();
                    // An empty version string tells the callback that no reply arrived.
                    map.put("version", "");
                    callback.onResult(map);
                } else {
                    AppUtils.showToastResource(context, R.string.err_remote_action);
                }
            } else if (commandType == 6) {
                Map<String, Object> map = new HashMap<>();
                map.put("version", "");
                callback.onResult(map);
            }
        }

    }
}
