/*
 * Holds one device entry for a list, with identity strings and an order fixed at construction plus
 * three mutable flags. Sorting puts lower order values first, and hiding or flagging an item also
 * makes it inactive.
 */
package com.weltavan.lighting.model;

public class DeviceItem implements Comparable<DeviceItem> {
	private String address;
	private String deviceId;
	private String description;
	private String name;
	private boolean active;
	private boolean flagged;
	private boolean hidden;
	private int order;

	public DeviceItem(int order, String name, String address, String deviceId, String description) {
		this.order = order;
		this.name = name;
		this.address = address;
		this.deviceId = deviceId;
		this.description = description;
	}

	@Override
	public int compareTo(DeviceItem another) {
		return order - another.getOrder();
	}
	
	public String getDescription() {
		return description;
	}

	public int getOrder() {
		return order;
	}

	public String getAddress() {
		return address;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getName() {
		return name;
	}

	public boolean isHidden() {
		return hidden;
	}
	
	public boolean isActive() {
		return active;
	}
	
	public boolean isFlagged() {
		return flagged;
	}
	
	public void clearFlags() {
		flagged = false;
		active = false;
		hidden = false;
	}
	
	/**
	 * Only true forces active off. Passing false leaves active as it was, so unhiding does not
	 * bring back an earlier active state.
	 */
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
		if(hidden) {
			setActive(false);
		}
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Same rule as setHidden: an active item that is flagged becomes inactive, and it stays
	 * inactive after unflagging.
	 */
	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
		if(flagged) {
			setActive(false);
		}
	}
}
