// Stand-in for the (app-modified) pheelicks android-visualizer's VisualizerView (not served by any registry): only what this app calls.
package com.pheelicks.visualizer;

import android.app.Service;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.pheelicks.visualizer.renderer.Renderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Captures the audio of the music service's MediaPlayer with an android.media.audiofx.Visualizer
 * (needs RECORD_AUDIO). Each waveform capture is drawn by the renderers; each FFT capture that is
 * a beat (energy 40% above the running average) is turned into a colour for the
 * MusicUpdatedListener: hue from the loudest bin's level, blue (quiet) through red (loud).
 */
public class VisualizerView extends View {

    /** Receives a colour (ARGB) for each detected beat while the visualizer is enabled. */
    public interface MusicUpdatedListener {
        void onMusicUpdated(int color);
    }

    private static final String TAG = "VisualizerView";

    private final List<Renderer> renderers = new ArrayList<>();
    private final Rect rect = new Rect();
    private byte[] waveform;
    private Visualizer visualizer;
    private boolean enabled;
    private MusicUpdatedListener musicUpdatedListener;
    private float averageEnergy;

    public VisualizerView(Context context) {
        super(context);
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VisualizerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addRenderer(Renderer renderer) {
        if (renderer != null) {
            renderers.add(renderer);
        }
    }

    public void setMusicUpdatedListener(MusicUpdatedListener listener) {
        musicUpdatedListener = listener;
    }

    /**
     * Attaches to the audio session of {@code musicService.getMediaPlayer()} (the app's
     * MusicService; typed as Service because that class is not part of this library).
     */
    public void setMusicService(Service musicService) {
        release();
        MediaPlayer player;
        try {
            player = (MediaPlayer) musicService.getClass().getMethod("getMediaPlayer").invoke(musicService);
        } catch (ReflectiveOperationException | ClassCastException e) {
            Log.w(TAG, "Music service has no getMediaPlayer()", e);
            return;
        }
        if (player == null) {
            return;
        }
        try {
            visualizer = new Visualizer(player.getAudioSessionId());
            int[] captureSizes = Visualizer.getCaptureSizeRange();
            if (captureSizes != null) {
                visualizer.setCaptureSize(captureSizes[1]);
            }
            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer v, byte[] bytes, int samplingRate) {
                    waveform = bytes;
                    postInvalidate();
                }

                @Override
                public void onFftDataCapture(Visualizer v, byte[] fft, int samplingRate) {
                    onFft(fft);
                }
            }, Visualizer.getMaxCaptureRate() / 2, true, true);
            visualizer.setEnabled(enabled);
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot attach a Visualizer", e);
            release();
        }
    }

    /** Starts or stops capturing; remembered until a music service is attached. */
    public void setVisualizerEnabled(boolean enabled) {
        this.enabled = enabled;
        if (visualizer != null) {
            try {
                visualizer.setEnabled(enabled);
            } catch (IllegalStateException e) {
                Log.w(TAG, "Visualizer not ready", e);
            }
        }
        if (!enabled) {
            waveform = null;
            invalidate();
        }
    }

    /** Releases the Visualizer; setMusicService attaches a new one. */
    public void release() {
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
    }

    private void onFft(byte[] fft) {
        // fft[0], fft[1]: DC and Nyquist; then (real, imaginary) pairs per bin.
        float energy = 0;
        float peak = 0;
        for (int k = 2; k + 1 < fft.length; k += 2) {
            float magnitude = fft[k] * fft[k] + fft[k + 1] * fft[k + 1];
            energy += magnitude;
            peak = Math.max(peak, magnitude);
        }
        boolean beat = averageEnergy > 0 && energy > averageEnergy * 1.4f;
        averageEnergy = averageEnergy == 0 ? energy : averageEnergy * 0.9f + energy * 0.1f;
        if (beat && musicUpdatedListener != null) {
            // A bin's squared magnitude is at most 2 * 128^2 (about 45 dB).
            float level = (float) Math.min(1.0, 10 * Math.log10(1 + peak) / 45);
            musicUpdatedListener.onMusicUpdated(Color.HSVToColor(new float[]{240f * (1 - level), 1f, 1f}));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        rect.set(0, 0, getWidth(), getHeight());
        for (Renderer renderer : renderers) {
            renderer.render(canvas, waveform, rect);
        }
    }
}
