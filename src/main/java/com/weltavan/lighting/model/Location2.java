/*
 * Parse object of the Location class that holds a place's name, address, house, postcode, GPS
 * point, image, owner, share, gateway channel and local id. Locations can nest, because the
 * location key points to a parent Location2. Locations sort by name.
 */
package com.weltavan.lighting.model;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

@ParseClassName("Location")
public class Location2 extends ParseObject implements Comparable <Location2> {

    public Location2() {
        super();
    }

    @Override
    public int compareTo(Location2 another) {
        // Natural order is by name through String.compareTo; an unset name throws
        // NullPointerException.
        return this.getName().compareTo(another.getName());
    }

    public String getAddress() {
        return getString("address");
    }

    public String getGatewayChannel() {
        return getString("gatewayChannel");
    }

    public ParseGeoPoint getGps() {
        // The cast expects the gps key to hold a ParseGeoPoint, as setGps stores it; any other
        // stored type throws ClassCastException.
        return (ParseGeoPoint)get("gps");
    }

    public String getHouse() {
        return getString("house");
    }

    public String getLocalId() {
        return getString("localId");
    }

    public String getName() {
        return getString("name");
    }

    public Location2 getParentLocation() {
        // The parent is stored under the plain location key, the same key that ControlTarget and
        // Gateway use for their Location2 link.
        return (Location2)get("location");
    }

    public ParseFile getImage() {
        // Returns null without calling getParseFile when there is no image key.
        return has("image") ? getParseFile("image") : null;
    }

    public ParseUser getOwner() {
        return (ParseUser)get("owner");
    }

    public String getPostcode() {
        return getString("postcode");
    }

    public Share getShare() {
        return (Share)get("share");
    }

    public void setAddress(String value) {
        put("address", value);
    }

    public void setDeleted(boolean value) {
        put("isDeleted", value);
    }

    public void setGatewayChannel(String value) {
        put("gatewayChannel", value);
    }

    public void setGps(ParseGeoPoint value) {
        put("gps", value);
    }

    public void setHouse(String value) {
        put("house", value);
    }

    public void setLocalId(String value) {
        put("localId", value);
    }

    public void setName(String value) {
        put("name", value);
    }

    public void setParentLocation(Location2 value) {
        put("location", value);
    }

    public void setOwner(ParseUser value) {
        put("owner", value);
    }

    public void setPostcode(String value) {
        put("postcode", value);
    }

    public void setImage(ParseFile value) {
        put("image", value);
    }

    public void setShare(Share value) {
        put("share", value);
    }
}
