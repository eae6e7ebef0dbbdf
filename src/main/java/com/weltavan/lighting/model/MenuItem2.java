/*
 * Immutable menu entry made of a title, a subtitle and an icon, ordered by its position so that
 * sorting puts lower positions first.
 */
package com.weltavan.lighting.model;

import android.graphics.drawable.Drawable;

public class MenuItem2 implements Comparable<MenuItem2> {
	private Drawable icon;
	private int position;
	private String subtitle;
	private String title;

	public MenuItem2(int position, String title, String subtitle,
			Drawable icon) {
		this.position= position;
		this.title = title;
		this.subtitle= subtitle;
		this.icon= icon;
	}

	/**
	 * Returns a negative value when this position is smaller; for example, positions 1 and 3 give
	 * -2.
	 */
	@Override
	public int compareTo(MenuItem2 another) {
		return getPosition() - another.getPosition();
	}
	
	public String getSubtitle() {
		return subtitle;
	}
	
	public Drawable getIcon() {
		return icon;
	}
	
	public String getTitle() {
		return title;
	}

	public int getPosition() {
		return position;
	}
}
