/*
 * Mutable record of one audio track with an id, title, artist, duration, URL and a selection flag.
 * Sorting orders tracks by title using the case-sensitive String.compareTo.
 */
package com.weltavan.lighting.model;

import com.weltavan.lighting.R;

public class MusicTrack implements Comparable<MusicTrack> {
	private String artist;
	private long duration;
	private long trackId;
	private String title;
	private String url;
	private boolean selected;
	
	/**
	 * Leaves every field at its default: null strings, zero numbers and not selected.
	 */
	public MusicTrack(){
		
	}
	
	public MusicTrack(long trackId, String title, String artist, long duration, String url) {
		setTrackId(trackId);
		setTitle(title);
		setArtist(artist);
		setDuration(duration);
		setSelected(false);
		setUrl(url);
	}

	/**
	 * Both titles must be non-null because getTitle() is dereferenced directly. A track built with
	 * the no-arg constructor and never given a title fails here.
	 */
	@Override
	public int compareTo(MusicTrack another) {
		return getTitle().compareTo(another.getTitle());
	}

	public String getArtist() {
		return artist;
	}

	public long getDuration() {
		return duration;
	}

	public long getTrackId() {
		return trackId;
	}

	/**
	 * Every track reports the same drawable resource.
	 */
	public int getIconResId() {
		return R.drawable.music;
	}

	public String getUrl() {
		return url;
	}
	
	public String getTitle() {
		return title;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public void setArtist(String artist) {
		this.artist = artist;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setTrackId(long trackId) {
		this.trackId = trackId;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
}
