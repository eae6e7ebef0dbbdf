package com.weltavan.lighting.ui.fragment.controller;

import static com.weltavan.lighting.HomeTestSupport.createLocation;
import static com.weltavan.lighting.HomeTestSupport.setCurrentLocation;
import static com.weltavan.lighting.HomeTestSupport.signUp;
import static com.weltavan.lighting.HomeTestSupport.startApp;
import static com.weltavan.lighting.HomeTestSupport.top;
import static com.weltavan.lighting.LampTestSupport.control;
import static com.weltavan.lighting.LampTestSupport.item;
import static com.weltavan.lighting.LampTestSupport.openDevices;
import static com.weltavan.lighting.LampTestSupport.shows;
import static com.weltavan.lighting.ServerTestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaFormat;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseUser;
import com.pheelicks.visualizer.VisualizerView;
import com.weltavan.lighting.AppTestCase;
import com.weltavan.lighting.LampTestSupport.Air;
import com.weltavan.lighting.R;
import com.weltavan.lighting.service.MusicService;
import com.weltavan.lighting.ui.activity.MainActivity;
import com.weltavan.lighting.util.AppUtils;
import com.weltavan.standin.lamp.C2Lamp;
import com.weltavan.standin.media.MediaLibrary;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** J24 (with J37): the light show screen drives the lamp from music, the microphone or the phone's rotation. */
@Config(qualifiers = "w360dp-h900dp")
public class MonsterTest extends AppTestCase {

    private C2Lamp lamp;
    /**
     * Wraps the lamp and is used to run pending work, advance simulated time and poll conditions
     * with waitFor.
     */
    private Air air;
    private MainActivity main;

    /** An RGB lamp; the light show opened from its colour screen's switch. */
    private MonsterFragment open() throws Exception {
        // Set before the app starts and cleared in releaseHostSetup, so the property lasts for one
        // test only.
        System.setProperty("robolectric.bindRealServices", "true");
        ParseUser me = signUp("Ann");
        String home = createLocation(me, "Home", "1 Main St");
        setCurrentLocation(me, home);
        // Math.random() * Integer.MAX_VALUE truncates to an int in [0, MAX_VALUE), and %08X pads
        // it to eight uppercase hex digits (255 gives "000000FF"), so each run uses a fresh device
        // id.
        String deviceId = String.format("%08X", (int) (Math.random() * Integer.MAX_VALUE));
        control(me, home, "RGB", "Lamp", deviceId, "123");
        lamp = Air.lamp(deviceId, -50);
        air = new Air(lamp);
        main = startApp().get();
        View list = openDevices(main, "Home").getView();
        click(item(list, "Lamp").findViewById(R.id.img_item));
        // The switch on the colour screen opens the light show. The cast below throws
        // ClassCastException if any other fragment ends up on top.
        click(top(main).getView().findViewById(R.id.img_switch));
        return (MonsterFragment) top(main);
    }

    @After
    public void releaseHostSetup() {
        // Cleared here rather than at the end of a test, so a failed assertion cannot leave it
        // set.
        System.clearProperty("robolectric.bindRealServices");
        ShadowAudioRecord.clearSource();
    }

    /** J24 + J37: the phone's tracks are listed, one plays in the music service, and its beats colour the lamp. */
    @Test
    public void musicPlaysInTheServiceAndItsBeatsColourTheLamp() throws Exception {
        // Registered before the tracks are inserted and before open(), so that the fragment's
        // query and track()'s inserts both reach MediaLibrary.
        Robolectric.setupContentProvider(MediaLibrary.class, MediaStore.AUTHORITY);
        track("Morning", "/sdcard/Music/morning.mp3", 180_000);
        track("Evening", "/sdcard/Music/evening.mp3", 200_000);
        MonsterFragment show = open();
        // Both titles must appear; the order in which they are listed is not checked.
        air.waitFor("the tracks listed", () -> shows(show.getView(), "Evening") && shows(show.getView(), "Morning"));

        click(show.getView().findViewById(R.id.btn_play));
        assertEquals("Evening", ((TextView) show.getView().findViewById(R.id.song_name)).getText().toString());
        // 200_000 ms is 200 s, which is 3 min 20 s and is shown as "3:20".
        assertEquals("3:20", ((TextView) show.getView().findViewById(R.id.end_position)).getText().toString());
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 is the one the music service posts for the current track.
        Notification playing = shadowOf(notifications).getNotification(1);
        assertEquals("Evening", playing.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(MusicService.playing);

        // One simulated second of playback passes before the view's visualizer field is read by
        // reflection.
        air.pass(Duration.ofSeconds(1));
        VisualizerView visualizerView = show.getView().findViewById(R.id.visualizer);
        Visualizer visualizer = ReflectionHelpers.getField(visualizerView, "visualizer");
        // Robolectric has no capture size range (getCaptureSizeRange is null); a phone captures 1024 bytes by default.
        ReflectionHelpers.setField(shadowOf(visualizer), "captureSize", 1024);
        // Two captures, a quiet one (10) followed by a loud one (127). The source is replaced
        // before each trigger, so the listener sees them in that order.
        byte[][] fft = {spectrum(10), spectrum(127)};
        for (byte[] capture : fft) {
            shadowOf(visualizer).setSource(new ShadowVisualizer.VisualizerSource() {
                @Override
                public int getFft(byte[] out) {
                    // Only min(out.length, capture.length) bytes are copied, so a smaller capture
                    // buffer receives just the first part of the spectrum.
                    System.arraycopy(capture, 0, out, 0, Math.min(out.length, capture.length));
                    return Visualizer.SUCCESS;
                }
            });
            shadowOf(visualizer).triggerDataCapture();
        }
        // Waiting on blue reaching zero, then checking red at full and green off, shows that the
        // loud beat set the lamp to pure red.
        air.waitFor("the loud beat in red", () -> lamp.getLevels()[2] == 0f);
        assertEquals(1f, lamp.getLevels()[0], 0);
        assertEquals(0f, lamp.getLevels()[1], 0);

        // Leaving the show has to stop the service's playback; pump runs the pending work before
        // the static flag is read.
        main.onBackPressed();
        air.pump();
        assertFalse(MusicService.playing);
    }

    /** J24: in sound mode the microphone's level picks the lamp's colour. */
    @Test
    public void soundModeColoursTheLampFromTheMicrophone() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // Only the first two samples are set. Their sum, 100 + 20 = 120, is the level the
                // palette lookup below uses as its expected value.
                buffer[offset] = 100;
                buffer[offset + 1] = 20;
                // Returning size reports the whole buffer as filled on every read.
                return size;
            }
        });
        MonsterFragment show = open();
        click(show.getView().findViewById(R.id.btn_sound));
        int expected = AppUtils.pickPaletteColor(RuntimeEnvironment.getApplication(), 120);
        // The levels are compared only after the lamp has received a level command. The 1/255
        // tolerance allows one step of 8-bit rounding per channel.
        air.waitFor("the colour of the sound", () -> lamp.getHeard().contains("level"));
        assertEquals(Color.red(expected) / 255f, lamp.getLevels()[0], 1 / 255f);
        assertEquals(Color.green(expected) / 255f, lamp.getLevels()[1], 1 / 255f);
        assertEquals(Color.blue(expected) / 255f, lamp.getLevels()[2], 1 / 255f);
    }

    /** J24: in motion mode the phone's rotation sets the lamp's channels. */
    @Test
    public void motionModeFollowsThePhonesRotation() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        // The sensor is added before open(), so the fragment can find a rotation-vector sensor
        // when motion mode starts.
        shadowOf(sensors).addSensor(rotation);
        MonsterFragment show = open();
        click(show.getView().findViewById(R.id.btn_gyroscope));
        // Turned a quarter round the vertical axis.
        float[] vector = {0f, 0f, (float) Math.sin(Math.PI / 4)};
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, vector).build());
        air.waitFor("the lamp follows", () -> lamp.getHeard().contains("level"));
        assertEquals(0f, lamp.getLevels()[0], 1 / 255f);
        assertEquals(0f, lamp.getLevels()[1], 1 / 255f);
        // The quarter turn leaves the first two channels off and puts 0.25 on the third.
        assertEquals(0.25f, lamp.getLevels()[2], 1 / 255f);
    }

    /** A track the media scanner has listed, that the player and the extractor can open. */
    private static void track(String title, String path, int durationMs) {
        Context context = RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, "Band");
        values.put(MediaStore.Audio.Media.DURATION, durationMs);
        // IS_MUSIC = 1 and DATA give the row the fields a music listing reads.
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        values.put(MediaStore.Audio.Media.DATA, path);
        Uri uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // The player shadow is keyed by the content URI, with the track's duration and 0 as its
        // preparation delay, so MediaPlayer can prepare the track.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        // The extractor is keyed by the file path instead: one MPEG audio track at 44.1 kHz,
        // stereo, with 16 bytes of sample data.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2), new byte[16]);
    }

    /** An FFT capture whose bins all have this amplitude. */
    private static byte[] spectrum(int amplitude) {
        // 1024 bytes match the capture size forced on the visualizer shadow. Starting the loop at
        // 2 leaves bytes 0 and 1 zero; in Visualizer's FFT layout these hold the DC and Nyquist
        // terms. Amplitudes above 127 would wrap negative in the byte cast.
        byte[] fft = new byte[1024];
        for (int i = 2; i < fft.length; i++) {
            fft[i] = (byte) amplitude;
        }
        return fft;
    }
}
