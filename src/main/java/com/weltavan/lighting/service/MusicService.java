/*
 * Plays tracks from a list through a single MediaPlayer and shows a notification for the current
 * track. A client binds, takes the service from LocalBinder, passes the list to setTracks and
 * picks an entry with selectTrack. It then calls prepareTrack, which also reads the sample rate,
 * and drives playback with play, pause, seekTo and stop. A trackIndex of -1 means nothing is
 * selected; onCreate starts there, and play, pause and stop leave the player alone while it holds.
 * The static playing flag is read from outside the service, and unbinding stops and releases the
 * player.
 */
package com.weltavan.lighting.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.weltavan.lighting.R;
import com.weltavan.lighting.model.MusicTrack;
import com.weltavan.lighting.ui.activity.MainActivity;

import java.io.IOException;
import java.util.List;

public class MusicService extends Service implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener {

    /**
     * Static, so it is shared by every instance; MainActivity's idle-exit task reads it to decide
     * whether to close the app.
     */
    public static boolean playing;
    private List<MusicTrack> tracks;
    //media player
    private MediaPlayer mediaPlayer;
    //current track index
    private int trackIndex;
    /**
     * Set by onCompletion while a track is selected, and cleared again by prepareTrack.
     */
    private boolean completed;
    /**
     * Taken from track 0 of the file in prepareTrack; if extraction throws, it keeps the previous
     * track's value.
     */
    private int sampleRate;

    /**
     * Only called behind an API 26 check, because NotificationChannel does not exist before
     * Android O; registering a channel id that already exists just updates it.
     */
    private void createNotificationChannel2(String channelId, String channelName) {
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_LOW);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Milliseconds into the prepared track, as reported by the player.
     */
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    /**
     * Called from onCreate right after the player is created, so the service gets the prepared,
     * completion and error events. The partial wake lock keeps the CPU running while audio plays
     * with the screen off.
     */
    public void configurePlayer() {
        mediaPlayer.setWakeMode(getApplicationContext(),
                PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    /**
     * Whether the current track has finished playing.
     */
    public boolean isCompleted() {
        return completed;
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    /**
     * Pause playback.
     */
    public void pause() {
        // The flag is cleared even when no track is selected, so the idle exit in MainActivity
        // sees playback as stopped.
        playing = false;
        if (trackIndex != -1 && mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    /**
     * Prepare the media player for the current track.
     *
     * @return duration of the track
     */
    public long prepareTrack() throws IOException {
        // The playing flag is cleared here and set again only once preparation has succeeded.
        playing = false;
        completed = false;
        // Reset returns the player to idle, which setDataSource requires even when a track was
        // already loaded.
        mediaPlayer.reset();
        // Needs a selected track: with trackIndex at -1, for example after stop, List.get throws
        // instead of preparing.
        MusicTrack mt = tracks.get(trackIndex);
        long currTrack = mt.getTrackId();
        // Appends the MediaStore id to the external audio URI; an id of 42 gives the URI ending in
        // "/42".
        Uri trackUri = ContentUris.withAppendedId(
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                currTrack);

        mediaPlayer.setDataSource(getApplicationContext(), trackUri);
        // This prepare is synchronous, so the player is ready when the method returns and
        // getDuration is valid.
        mediaPlayer.prepare();

        // The extractor opens the track's own path, not the content URI the player uses, and only
        // track 0 of the file is read.
        MediaExtractor extractor = new MediaExtractor();
        try {
            //Set the path of the media file as the data source for the extractor
            extractor.setDataSource(mt.getUrl());
            MediaFormat format = extractor.getTrackFormat(0);
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown after logging so the caller sees the failure; playing stays false because
            // the assignment below is skipped.
            throw e;
        } finally {
            // Released on both the success and the failure path.
            extractor.release();
        }
        // The flag is raised, but this method does not start the player; the returned duration is
        // in milliseconds.
        playing = true;
        return mediaPlayer.getDuration();
    }

    /**
     * Try to play playback.
     */
    public void play() {
        // Like pause, this sets the flag even when nothing is selected, in which case nothing
        // plays.
        playing = true;
        if (trackIndex != -1 && mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    /**
     * Seek.
     */
    public void seekTo(int pos) {
        mediaPlayer.seekTo(pos);
    }

    /**
     * Set the music library.
     */
    public void setTracks(List<MusicTrack> list) {
        tracks = list;
    }

    /**
     * Select the current track.
     */
    public void selectTrack(int index) {
        // The old entry is unmarked before the new one is marked, so through this method at most
        // one track carries the selected flag. Passing -1 only clears the old mark; any other
        // index must be valid for the list.
        if (trackIndex != -1) {
            MusicTrack mtPrev = tracks.get(trackIndex);
            mtPrev.setSelected(false);
        }
        trackIndex = index;
        if (trackIndex != -1) {
            MusicTrack mt = tracks.get(trackIndex);
            mt.setSelected(true);
        }
    }

    /**
     * Stop playback.
     */
    public void stop() {
        playing = false;
        if (trackIndex != -1 && mediaPlayer != null) {
            // After stop the player has to go through prepareTrack again before it can play.
            mediaPlayer.stop();
            // Clears the selection, so prepareTrack only works again after a new selectTrack.
            selectTrack(-1);
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // A new binder is made on each bind; each one returns this same service instance.
        return new LocalBinder();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completion is only recorded while a track is selected.
        if (trackIndex != -1) {
            completed = true;
        }
    }

    //create
    @Override
    public void onCreate() {
        //create the service
        super.onCreate();
        //initialize track position
        trackIndex = -1;
        //create player
        mediaPlayer = new MediaPlayer();
        completed = false;
        //configure the media player
        configurePlayer();
    }

    @Override
    public void onDestroy() {
        // Removes the foreground notification; the player itself is released in onUnbind.
        stopForeground(true);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Reset puts the player back to idle; returning false tells MediaPlayer that the error was
        // not handled, so the completion listener is invoked next.
        mp.reset();
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        //start playback
        mp.start();
        // Looks up the track through trackIndex, so a track has to be selected when the player
        // reports it is prepared.
        MusicTrack mt = tracks.get(trackIndex);
        Intent notIntent = new Intent(this, MainActivity.class);
        notIntent.setAction(Intent.ACTION_MAIN);
        notIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A fixed request code of 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for each
        // track's notification.
        PendingIntent pendInt = PendingIntent.getActivity(this, 0,
                notIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification not;
        // From Android O on, the builder takes a channel id, so the low-importance "Music" channel
        // is registered first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelID = "com.weltavan.c2me.MUSIC";
            String channelName = "Music";
            createNotificationChannel2(channelID, channelName);
            not = new Notification.Builder(this, channelID)
                    .setContentIntent(pendInt)
                    .setSmallIcon(R.drawable.logo)
                    .setTicker(mt.getTitle())
                    .setOngoing(true)
                    .setContentTitle(mt.getTitle())
                    .setContentText(mt.getArtist()).build();
        } else {
            not = new Notification.Builder(this)
                    .setContentIntent(pendInt)
                    .setSmallIcon(R.drawable.logo)
                    .setTicker(mt.getTitle())
                    .setOngoing(true)
                    .setContentTitle(mt.getTitle())
                    .setContentText(mt.getArtist()).build();
        }

        // From O on, the notification is only posted under id 1; on older versions the same id
        // also makes this a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(1, not);
        } else {
            startForeground(1, not);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After release this player cannot be used again, and returning false means onRebind will
        // not be called on a later bind.
        mediaPlayer.stop();
        mediaPlayer.release();
        return false;
    }

    public class LocalBinder extends Binder {

        /**
         * get service
         */
        public MusicService getService() {
            // Gives same-process clients a direct reference to the running service, so they can
            // call its methods.
            return MusicService.this;
        }
    }
}
