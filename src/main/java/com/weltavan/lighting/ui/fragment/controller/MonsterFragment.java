/*
 * Drives a light from three sources on one screen: the device's rotation sensor, microphone level,
 * and music played through a bound MusicService whose visualizer colors are forwarded.
 * initialize() creates the sensor, the recorder, the song adapter and the service binding, and
 * starts a once-a-second poll that moves the seek bar and advances tracks. loadSongs() fills the
 * songs list, the same object the adapter and the service were given. sourceMode records the
 * active input, and choosing one switches the others off. Each input ends in sendColor or the
 * matching AppUtils command. onPause and onDestroyView tear down the service, sensor, recorder and
 * handler callbacks.
 */
package com.weltavan.lighting.ui.fragment.controller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.weltavan.lighting.R;
import com.weltavan.lighting.callback.ListCallback;
import com.weltavan.lighting.callback.StatusListener;
import com.weltavan.lighting.data.AppPreferences;
import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.model.ControlTarget;
import com.weltavan.lighting.model.Group;
import com.weltavan.lighting.model.MusicTrack;
import com.weltavan.lighting.model.Product;
import com.weltavan.lighting.task.LoadSharedListTask;
import com.weltavan.lighting.util.AppUtils;
import com.weltavan.lighting.libs.ripple.RippleImageView;
import com.weltavan.lighting.service.MusicService;
import com.weltavan.lighting.ui.fragment.controller.adapters.SongAdapter;
import com.pheelicks.visualizer.VisualizerView;
import com.pheelicks.visualizer.renderer.BarGraphRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * MonsterFragment Class
 * Themed remote control screen. This view provides gyroscope, sound and music playback
 * control modes in addition to the standard lighting control.
 */
public class MonsterFragment extends ControllerFragment implements SensorEventListener, StatusListener, ListCallback,
        VisualizerView.MusicUpdatedListener, SeekBar.OnSeekBarChangeListener {
    private SensorManager sensorManager;
    private Sensor gyroSensor;
    private Handler handler;
    private AudioRecord audioRecord;
    private Random random;
    private List<MusicTrack> songs = new ArrayList<>();
    private SongAdapter songAdapter;
    private MusicService musicService;
    private Intent serviceIntent;
    /**
     * Set by MusicConnection once the binder arrives; until then the poll only reschedules itself.
     */
    private boolean serviceBound = false;
    // 0 = play all in order, 1 = repeat current song, 2 = shuffle
    private int playMode;
    private ServiceConnection serviceConnection;
    /**
     * Guards the microphone loop started in soundSelected; clearing it ends that loop at its next
     * tick.
     */
    private boolean recording;
    /**
     * True while the user drags the seek bar, so the poll does not overwrite the dragged position.
     */
    private boolean seeking = false;
    /**
     * Makes the visualizer's service hookup and renderer setup happen only once.
     */
    private boolean visualizerReady = false;
    /**
     * Mirrors whether FLAG_KEEP_SCREEN_ON is set on the window, so the flag is added once per
     * playback start and cleared on pause.
     */
    private boolean screenOn=false;
    /**
     * Minimum recorder buffer size in bytes, also used to size the read buffer.
     */
    private int bufferSize;
    // 0 = sound, 1 = gyroscope, 2 = standard
    private int sourceMode;
    /**
     * Lets the remote-not-supported toast appear once after initialize, although sendColor and
     * onSensorChanged reach that branch repeatedly.
     */
    private boolean remoteNoticePending;

    @BindView(R.id.data_layout)
    LinearLayout dataLayout;
    @BindView(R.id.no_data_layout)
    LinearLayout nodataLayout;
    @BindView(R.id.layout_player)
    LinearLayout playerLayout;
    @BindView(R.id.no_data_text)
    TextView nodataText;
    @BindView(R.id.song_list)
    RecyclerView songView;
    @BindView(R.id.btn_sound)
    ImageView soundButton;
    @BindView(R.id.btn_gyroscope)
    ImageView gyroscopeButton;
    @BindView(R.id.progress_layout)
    LinearLayout progressLayout;
    @BindView(R.id.btn_play)
    RippleImageView playButton;
    @BindView(R.id.btn_pause)
    RippleImageView pauseButton;
    @BindView(R.id.song_name)
    TextView songNameText;
    @BindView(R.id.btn_shuffle)
    RippleImageView shuffleButton;
    @BindView(R.id.btn_repeat)
    RippleImageView repeatButton;
    @BindView(R.id.current_position)
    TextView currentPosition;
    @BindView(R.id.end_position)
    TextView endPosition;
    @BindView(R.id.visualizer)
    VisualizerView visualizerView;
    @BindView(R.id.progress)
    AppCompatSeekBar progress;

    public MonsterFragment() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_monster;
    }

    /**
     * Initializes visualizer on view with custom settings.
     */
    private void setupVisualizer() {
        // Bars are drawn with a 6 px antialiased stroke at alpha 200 of 255.
        Paint paint = new Paint();
        paint.setStrokeWidth(6f);
        paint.setAntiAlias(true);
        paint.setColor(Color.argb(200, 56, 138, 252));
        BarGraphRenderer renderer = new BarGraphRenderer(2, paint, false, getContext());
        visualizerView.addRenderer(renderer);
    }

    /**
     * Returns next song index
     * @return index of next song according on loop mode
     */
    private int nextSongIndex() {
        // Repeat mode (1) matches neither branch and returns the current index, so the same song
        // restarts. Shuffle keeps drawing until the pick differs from the current index; with a
        // single song the loop is skipped and the current index comes back.
        int index = musicService.getTrackIndex();
        int newIndex=index;
        if (playMode == 2) {
            while (newIndex == index && songs.size() > 1) {
                newIndex = random.nextInt(songs.size());
            }
        }
        else if (playMode == 0) {
            // In order mode with 5 songs and index 4, newIndex becomes 5, which equals the size
            // and wraps to 0.
            newIndex++;
            if (newIndex == songs.size()) {
                newIndex = 0;
            }
        }
        return newIndex;
    }

    /**
     * Returns previous song index
     * @return index of previous song according on loop mode
     */
    private int previousSongIndex(){
        int index = musicService.getTrackIndex();
        int newIndex=index;
        if (playMode == 2) {
            while (newIndex == index && songs.size() > 1) {
                newIndex = random.nextInt(songs.size());
            }
        }
        else if (playMode == 0) {
            // Steps backwards: index 0 of 5 gives -1, which wraps to 4.
            newIndex--;
            if (newIndex < 0) {
                newIndex = songs.size() - 1;
            }
        }
        // The clamp catches results that stay negative, such as repeat mode before any track is
        // chosen (index -1 gives 0) or an empty list, where size - 1 is -1.
        return Math.max(newIndex, 0);
    }

    /**
     * Returns a new instance of the fragment
     *
     * @param controllable Controllable This argument can be light or group and fragment controlls it
     * @param group        Group if product is member of a group then it includes group data
     * @return new fragment instance
     */
    public static MonsterFragment newInstance(ControlTarget controllable, Group group) {
        MonsterFragment monsterFragment = new MonsterFragment();
        Bundle data = new Bundle();
        // When no group is passed, the "group" key is left out rather than stored as null.
        data.putParcelable("controllable", controllable);
        if (group != null) {
            data.putParcelable("group", group);
        }
        monsterFragment.setArguments(data);
        return monsterFragment;
    }

    /**
     * Sends color data to light.
     *
     * @param rgba color whose red, green and blue components are sent
     */
    private void sendColor(int rgba) {
        // Masking drops the alpha byte, and the six-digit hex string is split into red, green and
        // blue bytes, each scaled to 0..1. For 0xFF3388CC the string is 3388CC and the channels
        // are 0.2, about 0.533 and 0.8.
        String hex = String.format("%06X", (0xFFFFFF & rgba));

        float r = Integer.valueOf(hex.substring(0, 2), 16).intValue() / 255f;
        float g = Integer.valueOf(hex.substring(2, 4), 16).intValue() / 255f;
        float b = Integer.valueOf(hex.substring(4), 16).intValue() / 255f;
        // Commands go out only when setup is still needed or there is no gateway channel;
        // otherwise the mode is reported as unsupported, once while remoteNoticePending holds.
        if (!LightingQueries.needsSetup(getContext()) && LightingQueries.hasGatewayChannel()) {
            if(remoteNoticePending) {
                AppUtils.showToastResource(getContext(), R.string.info_monster_remote_not_supported);
                remoteNoticePending=false;
            }

        } else {
            // Ceiling lights take a fourth channel, which is sent as 0.
            if (Product.isCeilingLight(controllable.getType())) {
                AppUtils.sendCommandNoLabel(getContext(), true, commander, controllable, r, g, b, 0f);

            } else {
                AppUtils.sendCommandNoLabel(getContext(), true, commander, controllable, r, g, b);
            }
        }
    }

    @Override
    public void onPause() {
        // Music and its service are torn down first. Stopping the recorder and clearing recording
        // also ends the microphone loop. After release the recorder is no longer
        // STATE_INITIALIZED, so soundSelected shows the failure toast until initialize runs again.
        stopMusic();
        releaseMusicService();
        sensorManager.unregisterListener(this, gyroSensor);
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            recording = false;
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (handler != null) {
            // Drops both the one-second poll and any pending microphone tick, since both are
            // posted on this handler and touch views that are going away.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
    }

    /**
     * Stops and unbinds the music service and releases the visualizer
     */
	public void releaseMusicService() {
        // The context is touched only while a binding is held, and serviceConnection is nulled so a
        // repeated call does nothing.
        if (serviceConnection != null) {
            Context context = getContext();
            context.stopService(serviceIntent);
            context.unbindService(serviceConnection);
            serviceConnection = null;
            musicService = null;
        }
        // This runs whether or not a binding was held.
        if (visualizerView != null) {
            visualizerView.release();
        }
    }

    /**
     * Stops music playback
     */
	public void stopMusic() {
        // musicService is null before the binder arrives and after releaseMusicService.
        if (musicService != null) {
            musicService.stop();
        }
    }

    @OnClick
    void gyroscopeSelected() {
        // Tapping toggles between gyroscope (1) and standard (2); from sound mode (0) it goes
        // straight to gyroscope. Music is paused and the microphone loop stopped, so only rotation
        // drives the light.
        if (sourceMode != 1) {
            sourceMode = 1;
            gyroscopeButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.rotation_selected));
            soundButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.music_listen));
            if (musicService != null && musicService.isPlaying()) {
                pauseMusic();
            }
            if (audioRecord != null) {
                audioRecord.stop();
                recording = false;
            }
            // Each sensor event calls onSensorChanged, which sends one command per event.
            sensorManager.registerListener(this, gyroSensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            sourceMode = 2;
            gyroscopeButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.rotation));
            sensorManager.unregisterListener(this, gyroSensor);
        }
    }

    @Override
    public void onStatusChanged(int position, MusicTrack music) {
        // Starts the track at position: it forces standard mode, turns off the sensor and
        // microphone, keeps the screen on, and shows the pause button and visualizer. The song
        // list and the play, next and previous paths all come through here.
        sourceMode = 2;
        soundButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.music_listen));
        gyroscopeButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.rotation));
        sensorManager.unregisterListener(this, gyroSensor);
        if (audioRecord != null) {
            audioRecord.stop();
            recording = false;
        }
        if (!screenOn) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            screenOn = true;
        }
        if (progressLayout.getVisibility() == View.GONE) {
            progressLayout.setVisibility(View.VISIBLE);
        }
        if (playButton.getVisibility() == View.VISIBLE) {
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);
            visualizerView.setVisualizerEnabled(true);
            visualizerView.setVisibility(View.VISIBLE);
        }
        songNameText.setText(music.getTitle());
        currentPosition.setText(getContext().getString(R.string.music_begining));
        progress.setProgress(0);
        // The old index is read before selectTrack so both the old and new rows can be redrawn; it
        // is -1 when nothing was selected, and that row is then skipped.
        int currentSong = musicService.getTrackIndex();
        musicService.selectTrack(position);
        // If preparing throws, the exception is dropped and the track keeps whatever duration it
        // already had, which then sets the end label and the seek bar maximum.
        try {
            music.setDuration(musicService.prepareTrack());
        } catch (Exception e) {

        }
        endPosition.setText(AppUtils.formatDuration(music.getDuration()));
        // The seek bar counts whole seconds: a 185000 ms track gives a maximum of 185.
        progress.setMax(((int) music.getDuration()) / 1000);
        if (currentSong >= 0) {
            songAdapter.notifyItemChanged(currentSong);
        }
        songAdapter.notifyItemChanged(position);
        songView.scrollToPosition(position);
    }

    @Override
    protected void loadSongs() {
        super.loadSongs();
        LoadSharedListTask task = new LoadSharedListTask(getContext());
        // The task reports back through onLoaded, with this fragment as its listener.
        task.setListener(this);
        task.execute();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // progress is in seconds and is scaled to milliseconds for formatting, so 75 is formatted
        // as 75000 ms.
        currentPosition.setText(AppUtils.formatDuration(progress * 1000));
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        // The rotation vector becomes azimuth, pitch and roll in radians. Each is turned into
        // absolute degrees over 360, so pitch (±90°) maps to 0..0.25 and roll and heading (±180°)
        // to 0..0.5; a 45° pitch gives 0.125.
        float[] mRotationMatrix = new float[9];
        SensorManager.getRotationMatrixFromVector(mRotationMatrix,event.values);
        float[] orientation = new float[3];
        SensorManager.getOrientation( mRotationMatrix, orientation );
        float heading, pitch, roll;
        pitch = (float) Math.abs(Math.toDegrees(orientation[1]))/(float)360;
        roll = (float) Math.abs(Math.toDegrees(orientation[2]))/(float)360;
        heading = (float) Math.abs(Math.toDegrees(orientation[0]))/(float)360;
        // Uses the same gating and one-time notice as sendColor.
        if (!LightingQueries.needsSetup(getContext()) && LightingQueries.hasGatewayChannel()) {
            if(remoteNoticePending) {
                AppUtils.showToastResource(getContext(), R.string.info_monster_remote_not_supported);
                remoteNoticePending=false;
            }
        } else {
            if (Product.isCeilingLight(controllable.getType())) {
                // Pitch, roll and heading fill the red, green and blue slots, with the extra
                // ceiling-light channel at 0.
                AppUtils.sendCommandNoLabel(getContext(), true, commander, controllable, pitch, roll, heading, 0f);
            } else {
                AppUtils.sendCommandNoLabel(getContext(), true, commander, controllable, pitch, roll, heading);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seeking = false;
        // Seek bar positions are seconds and the service takes milliseconds, so position 30 seeks
        // to 30000.
        int pos = seekBar.getProgress();
        musicService.seekTo(pos * 1000);
    }

    @Override
    protected void initialize() {
        super.initialize();
        saveText.setVisibility(View.GONE);

        // Uses the rotation vector sensor, not a raw gyroscope; getDefaultSensor returns null on
        // devices that lack one.
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        try {
            // Records 44.1 kHz mono 16-bit PCM. If creating the recorder throws, the error is
            // logged and audioRecord stays null, which soundSelected reports with a toast.
            bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            recording = false;
        } catch (Exception e) {
            com.orhanobut.logger.Logger.e(e, "Failed to initialize audit record.");
        }

        // Starts in standard mode with in-order playback.
        sourceMode = 2;
        random = new Random();
        playMode = 0;
        progress.setOnSeekBarChangeListener(this);
        visualizerView.setMusicUpdatedListener(this);
        songAdapter = new SongAdapter(getContext());
        // The adapter gets the songs list object that onLoaded later refills.
        songAdapter.setSongs(songs);
        songAdapter.setListener(this);
        songView.setAdapter(songAdapter);
        Context context = getContext();
        serviceConnection = new MusicConnection();
        serviceIntent = new Intent(context, MusicService.class);
        // Binding delivers the service to MusicConnection asynchronously, and also starting the
        // service keeps it running until releaseMusicService stops it.
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        context.startService(serviceIntent);

        // The handler must exist before the poll runs, because each tick reposts itself through
        // it.
        handler = new Handler();
        // The first tick runs on the UI thread, and each tick reposts itself a second later, so
        // the loop lasts until onDestroyView removes the handler's callbacks.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (serviceBound && musicService != null && !seeking && visualizerView != null) {
                    // The visualizer can only be set up once the music service is available.
                    if (!visualizerReady) {
                        visualizerView.setMusicService(musicService);
                        setupVisualizer();
                        visualizerReady = true;
                    }
                    int currentPosition = musicService.getCurrentPosition();
                    if (progress != null) {
                        // max is the elapsed time in whole seconds. While it differs from the
                        // bar's maximum and the track has not completed, it becomes the bar
                        // position. Once it reaches the maximum (185000 ms of a 185 s track) or
                        // the track completes, the next track is chosen by playMode.
                        int max= currentPosition / 1000;
                        if (max != progress.getMax() && !musicService.isCompleted()) {
                            progress.setProgress(max);
                        } else {
                            playNextMusic();
                        }
                    }
                }
                handler.postDelayed(this, 1000);
            }
        });

        new AppPreferences(getContext());

        // Re-armed on every initialize, so the unsupported notice appears once per screen setup.
        remoteNoticePending=true;

    }

    @OnClick
    void pauseMusic() {
        // The keep-screen-on flag and the visualizer are switched off even when the service is not
        // yet bound; only the pause call needs the service.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        screenOn =false;
        playButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.GONE);
        visualizerView.setVisualizerEnabled(false);
        visualizerView.setVisibility(View.GONE);
        if (musicService != null) {
            musicService.pause();
        }
    }

    @OnClick
    void playMusic() {
        if (songs.size() > 0) {
            if (musicService != null) {
                // Index -1 means no track has been selected, so the first song is started through
                // onStatusChanged, which also prepares it. Otherwise the current track resumes
                // after the same mode reset that onStatusChanged performs.
                if (musicService.getTrackIndex() == -1) {
                    onStatusChanged(0, songs.get(0));
                } else {
                    sourceMode = 2;
                    soundButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.music_listen));
                    gyroscopeButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.rotation));
                    sensorManager.unregisterListener(this, gyroSensor);
                    if (audioRecord != null) {
                        audioRecord.stop();
                        recording = false;
                    }
                    if (!screenOn) {
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        screenOn = true;
                    }
                    playButton.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.VISIBLE);
                    visualizerView.setVisualizerEnabled(true);
                    visualizerView.setVisibility(View.VISIBLE);
                    musicService.play();
                }
            }
        }
    }

    @OnClick
    void playNextMusic() {
        // Going through onStatusChanged keeps the UI, the old and new list rows and the service in
        // step.
        int nextSong = nextSongIndex();
        onStatusChanged(nextSong, songs.get(nextSong));
    }

    @OnClick
    void playPreviousMusic() {
        // Uses the same onStatusChanged path as playNextMusic, with the index chosen by
        // previousSongIndex.
        int previousSong = previousSongIndex();
        onStatusChanged(previousSong, songs.get(previousSong));
    }

    @OnClick
    void setRepeat() {
        // Repeat and shuffle exclude each other: turning one on sets the other's icon inactive,
        // and tapping the active one returns to in-order mode (0).
        if (playMode != 1) {
            shuffleButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_shuffle_inactive));
            repeatButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_repeat_active));
            playMode = 1;
        } else {
            repeatButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_repeat_inactive));
            playMode = 0;
        }
    }

    @OnClick
    void setShuffle() {
        // Toggles the same way as setRepeat; while it is on, next and previous pick a random
        // different song.
        if (playMode != 2) {
            shuffleButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_shuffle_active));
            repeatButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_repeat_inactive));
            playMode = 2;
        } else {
            shuffleButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_shuffle_inactive));
            playMode = 0;
        }
    }

    @OnClick
    void soundSelected() {
        // Toggles between sound (0) and standard (2). Entering sound mode pauses music and stops
        // rotation events. The microphone starts only if the recorder is STATE_INITIALIZED;
        // otherwise a toast appears and sourceMode still stays 0.
        if (sourceMode != 0) {
            sourceMode = 0;
            soundButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.music_listen_selected));
            gyroscopeButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.rotation));
            if (musicService != null && musicService.isPlaying()) {
                pauseMusic();
            }
            sensorManager.unregisterListener(this, gyroSensor);
            if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                audioRecord.startRecording();
                recording = true;
                // The loop runs on the UI thread and reposts every 5 ms while recording is true,
                // and each read blocks until samples arrive.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (recording) {
                            // bufferSize counts bytes, so the buffer holds half as many samples.
                            short[] buffer = new short[bufferSize / 2];
                            int sizeInShorts = audioRecord.read(buffer, 0, buffer.length);
                            double sum = 0;
                            // A negative read result (an error code) means no samples are summed.
                            for (int i = 0; i < sizeInShorts; ++i) {
                                sum += buffer[i];
                            }
                            // % keeps the sign of sum, so amplitude lies strictly between -360 and
                            // 360: a sum of 1000 gives 280, and -1000 gives -280.
                            double amplitude = sum % 360d;
                            int targetColor = AppUtils.pickPaletteColor(getContext(), amplitude);
                            // sendColor drops the palette color's alpha and sends its RGB.
                            sendColor(targetColor);
                            handler.postDelayed(this, 5);
                        }
                    }
                });
            } else {
                Toast.makeText(getContext(), R.string.info_record_failed, Toast.LENGTH_LONG).show();
            }

        } else {
            sourceMode = 2;
            soundButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.music_listen));
            if (audioRecord != null) {
                // Clearing recording ends the microphone loop at its next tick.
                audioRecord.stop();
                recording = false;
            }
        }
    }
    
    @Override
    public void onLoaded(java.util.List<MusicTrack> music) {
        // songs is cleared and refilled in place, keeping the same list object that initialize
        // gave the adapter and that MusicConnection passes to setTracks.
        songs.clear();
        songs.addAll(music);
        songAdapter.notifyDataSetChanged();
        if (music.size() > 0) {
            dataLayout.setVisibility(View.VISIBLE);
            nodataLayout.setVisibility(View.GONE);
        } else {
            dataLayout.setVisibility(View.GONE);
            nodataLayout.setVisibility(View.VISIBLE);
            nodataText.setText(R.string.no_song_found);
        }
    }

    /**
     * Takes the bound service, hands it the songs list, and sets serviceBound, which the poll
     * waits for. A disconnect only clears serviceBound, so the poll stops using the service while
     * musicService keeps its last value.
     */
    public
    class MusicConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicService.LocalBinder localBinder = (MusicService.LocalBinder) service;
            musicService = localBinder.getService();
            musicService.setTracks(songs);
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    }

    @Override
    public void onMusicUpdated(int color) {
        // Each visualizer color goes to the light through the same path as microphone colors, so
        // during playback the light follows the music.
        sendColor(color);
    }
}
