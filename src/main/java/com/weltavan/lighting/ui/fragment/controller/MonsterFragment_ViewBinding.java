/*
 * Binds the MonsterFragment player screen by finding its visualizer, song list, layouts, position
 * texts, progress bar and control buttons in the inflated view and storing them in the fragment's
 * fields, then wiring each playback button to the matching fragment method. The parent binding
 * runs first, so the views of ControllerFragment are bound before these. Every clickable view is
 * also kept in a field of this binding so that unbind can detach its listener. unbind then clears
 * the fragment fields, detaches the listeners and finally hands off to the parent, and it may run
 * only once per binding.
 */
package com.weltavan.lighting.ui.fragment.controller;

import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.libs.ripple.RippleImageView;
import com.pheelicks.visualizer.VisualizerView;

public class MonsterFragment_ViewBinding extends ControllerFragment_ViewBinding {
  /**
   * The bound fragment, which unbind sets to null; that null is how a second unbind call is
   * detected.
   */
  private MonsterFragment target;

  /**
   * Clickable views kept only so that unbind can remove their click listeners. The previous and
   * next buttons have no fragment field, so these fields are their only references here.
   */
  private View playView;
  private View pauseView;
  private View shuffleView;
  private View repeatView;
  private View soundView;
  private View gyroscopeView;
  private View previousView;
  private View nextView;

  /**
   * Each lookup is required: a missing id or a view of the wrong type makes the Utils call throw
   * with the field or method name in its message, instead of leaving a null field.
   */
  public MonsterFragment_ViewBinding(final MonsterFragment target, View source) {
    super(target, source);

    this.target = target;

    target.visualizerView = Utils.findRequiredViewAsType(source, R.id.visualizer, "field 'visualizerView'", VisualizerView.class);
    target.songView = Utils.findRequiredViewAsType(source, R.id.song_list, "field 'songView'", RecyclerView.class);
    target.playerLayout = Utils.findRequiredViewAsType(source, R.id.layout_player, "field 'playerLayout'", LinearLayout.class);
    target.nodataLayout = Utils.findRequiredViewAsType(source, R.id.no_data_layout, "field 'nodataLayout'", LinearLayout.class);
    target.dataLayout = Utils.findRequiredViewAsType(source, R.id.data_layout, "field 'dataLayout'", LinearLayout.class);
    target.nodataText = Utils.findRequiredViewAsType(source, R.id.no_data_text, "field 'nodataText'", TextView.class);
    target.songNameText = Utils.findRequiredViewAsType(source, R.id.song_name, "field 'songNameText'", TextView.class);
    target.progressLayout = Utils.findRequiredViewAsType(source, R.id.progress_layout, "field 'progressLayout'", LinearLayout.class);
    target.currentPosition = Utils.findRequiredViewAsType(source, R.id.current_position, "field 'currentPosition'", TextView.class);
    target.endPosition = Utils.findRequiredViewAsType(source, R.id.end_position, "field 'endPosition'", TextView.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", AppCompatSeekBar.class);
    View view;
    // The same view reference serves three uses: the typed playButton field, the click listener
    // and the playView slot used later by unbind.
    view = Utils.findRequiredView(source, R.id.btn_play, "field 'playButton' and method 'playMusic'");
    target.playButton = Utils.castView(view, R.id.btn_play, "field 'playButton'", RippleImageView.class);
    playView = view;
    // DebouncingOnClickListener ignores a click that arrives while an earlier click is still being
    // dispatched, so a fast double tap calls playMusic once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.playMusic();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_pause, "field 'pauseButton' and method 'pauseMusic'");
    target.pauseButton = Utils.castView(view, R.id.btn_pause, "field 'pauseButton'", RippleImageView.class);
    pauseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.pauseMusic();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_shuffle, "field 'shuffleButton' and method 'setShuffle'");
    target.shuffleButton = Utils.castView(view, R.id.btn_shuffle, "field 'shuffleButton'", RippleImageView.class);
    shuffleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setShuffle();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_repeat, "field 'repeatButton' and method 'setRepeat'");
    target.repeatButton = Utils.castView(view, R.id.btn_repeat, "field 'repeatButton'", RippleImageView.class);
    repeatView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setRepeat();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_sound, "field 'soundButton' and method 'soundSelected'");
    target.soundButton = Utils.castView(view, R.id.btn_sound, "field 'soundButton'", ImageView.class);
    soundView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.soundSelected();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_gyroscope, "field 'gyroscopeButton' and method 'gyroscopeSelected'");
    target.gyroscopeButton = Utils.castView(view, R.id.btn_gyroscope, "field 'gyroscopeButton'", ImageView.class);
    gyroscopeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.gyroscopeSelected();
      }
    });
    // Previous and next are only click targets, because the fragment holds no field for them, so
    // only a listener is attached.
    view = Utils.findRequiredView(source, R.id.btn_pre, "method 'playPreviousMusic'");
    previousView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.playPreviousMusic();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_next, "method 'playNextMusic'");
    nextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.playNextMusic();
      }
    });
  }

  /**
   * May be called at most once. The target is cleared before anything else, so a repeat call
   * throws instead of touching views that were already nulled.
   */
  @Override
  public void unbind() {
    MonsterFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fragment fields lets the view hierarchy be released while the fragment instance
    // itself lives on.
    target.visualizerView = null;
    target.songView = null;
    target.playerLayout = null;
    target.nodataLayout = null;
    target.dataLayout = null;
    target.nodataText = null;
    target.songNameText = null;
    target.progressLayout = null;
    target.currentPosition = null;
    target.endPosition = null;
    target.progress = null;
    target.playButton = null;
    target.pauseButton = null;
    target.shuffleButton = null;
    target.repeatButton = null;
    target.soundButton = null;
    target.gyroscopeButton = null;

    // Each anonymous listener holds the fragment, so removing it stops a view that is still alive
    // from keeping the fragment reachable.
    playView.setOnClickListener(null);
    playView = null;
    pauseView.setOnClickListener(null);
    pauseView = null;
    shuffleView.setOnClickListener(null);
    shuffleView = null;
    repeatView.setOnClickListener(null);
    repeatView = null;
    soundView.setOnClickListener(null);
    soundView = null;
    gyroscopeView.setOnClickListener(null);
    gyroscopeView = null;
    previousView.setOnClickListener(null);
    previousView = null;
    nextView.setOnClickListener(null);
    nextView = null;

    // Parent bindings are released last, after this class's own fields and listeners.
    super.unbind();
  }
}
