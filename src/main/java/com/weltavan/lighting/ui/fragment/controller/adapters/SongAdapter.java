/*
 * Lists music tracks in a RecyclerView, binding each track's icon, title, artist, formatted
 * duration and a playing indicator shown only when the track is selected. A tap on a row reports
 * the row position and track to an optional status listener. The track list and the listener are
 * set after construction.
 */
package com.weltavan.lighting.ui.fragment.controller.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltavan.lighting.R;
import com.weltavan.lighting.callback.StatusListener;
import com.weltavan.lighting.model.MusicTrack;
import com.weltavan.lighting.util.AppUtils;

import java.util.List;

public class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongViewHolder> {
	protected List<MusicTrack> songs;
	private Context context;
	protected StatusListener listener;

	public SongAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Size of item set
	 */
	@Override
	public int getItemCount() {
		// A null list counts as empty, so the adapter can be attached before any tracks are set.
		return songs == null? 0 : songs.size();
	}

	/**
	 * Subclasses can override this to inflate another row layout while keeping the same view ids
	 * and binding.
	 */
	protected int getItemLayoutId() {
		return R.layout.adapter_song_item;
	}

	@Override
	public void onBindViewHolder(SongViewHolder holder, int position) {
		// holder is (re)cycled (access by position)
		MusicTrack song = songs.get(position);
		// The cover comes from a drawable resource id held by the track, not from loaded artwork.
		holder.cover.setImageDrawable(context.getResources().getDrawable(song.getIconResId()));
		holder.title.setText(song.getTitle());
		holder.artist.setText(song.getArtist());
		holder.duration.setText(AppUtils.formatDuration(song.getDuration()));
		boolean isSelected = song.isSelected();
		// GONE rather than INVISIBLE collapses the indicator's space on rows that are not
		// selected, and recycled rows are reset on each bind.
		holder.playingIndicator.setVisibility(isSelected? View.VISIBLE : View.GONE);
	}

	/**
	 * Create a new {@link RecyclerView.ViewHolder} (invoked by the layout manager)
	 */
	@Override
	public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The inflater uses the parent's context, while binding uses the context passed to the
		// constructor.
		View view = LayoutInflater.from(parent.getContext()).inflate(getItemLayoutId(), parent, false);
		return new SongViewHolder(view);
	}

	/**
	 * Only the reference is replaced; this method does not notify the RecyclerView, so rows change
	 * only once the caller notifies it.
	 */
	public void setSongs(List<MusicTrack> songs) {
		this.songs = songs;
	}

	public void setListener(StatusListener listener) {
		this.listener = listener;
	}

	class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private TextView title;
		private TextView artist;
		private TextView duration;
		private ImageView cover;
		private ImageView playingIndicator;

		SongViewHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.txt_name);
			artist = itemView.findViewById(R.id.txt_artist);
			duration = itemView.findViewById(R.id.txt_duration);
			cover = itemView.findViewById(R.id.img_music);
			playingIndicator = itemView.findViewById(R.id.playing_indicator);

			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			int pos = getAdapterPosition();
			// A row being removed or rebound has no adapter position, so the tap is ignored.
			if (pos == RecyclerView.NO_POSITION) {
				return;
			}
			MusicTrack song = songs.get(pos);
			// Taps are ignored while no listener is set.
			if (listener != null) {
				listener.onStatusChanged(pos, song);
			}
		}

	}
}
