/*
 * Parse-backed record of a venue share, stored under the Parse class name "Share". Each accessor
 * reads or writes one named field, and a put changes only the local copy until save is called.
 * Most fields here can be written but not read.
 */
package com.weltavan.lighting.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Date;

@ParseClassName("Share")
public class Share extends ParseObject {

	public Share() {
	}

	
	public int getAccessLevel() {
		return getInt("accessLevel");
	}

	public Date getExpiredAt() {
		return getDate("expiredAt");
	}

	/**
	 * Casts whatever is stored under "location", so a value of another type throws
	 * ClassCastException.
	 */
	public Location2 getLocation() {
		return (Location2) get("location");
	}

	public void setAccessLevel(int accessLevel) {
		put("accessLevel", accessLevel);
	}

	public void setExpiredAt(Date expiredAt) {
		put("expiredAt", expiredAt);
	}

	/**
	 * Written under the key "isDeleted".
	 */
	public void setDeleted(boolean isDeleted) {
		this.put("isDeleted", isDeleted);
	}

	public void setLocation(Location2 location) {
		put("location", location);
	}

	public void setOwner(ParseUser owner) {
		put("owner", owner);
	}

	public void setSecurityLevel(int securityLevel) {
		put("securityLevel", securityLevel);
	}

	public void setStartedAt(Date startedAt) {
		put("startedAt", startedAt);
	}

	public void setUser(ParseUser user) {
		put("user", user);
	}

	public void setName(String name) {
		put("name", name);
	}

	public void setType(int type) {
		put("type", type);
	}

	public void setSharedAt(Date sharedAt) {
		put("sharedAt", sharedAt);
	}

	public void setLocationId(String locationId) {
		put("locationId", locationId);
	}
}
