/*
 * Parse object of the Gateway class that describes one gateway: its id, name, hotel id, version
 * and time offset, its position as latitude and longitude plus a Location link, and flags for auto
 * upgrade, debug and deletion. Most fields can only be written here, since only gatewayId and name
 * have getters. Gateways sort by name.
 */
package com.weltavan.lighting.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Gateway")
public class Gateway extends ParseObject implements Comparable<Gateway> {

    public Gateway() {
        super();
    }

    @Override
    public int compareTo(Gateway another) {
        // Uses the same name-based order as Location2 and ControlTarget; an unset name throws
        // NullPointerException.
        return this.getName().compareTo(another.getName());
    }

    public String getGatewayId() {
        return getString("gatewayId");
    }

    public void setAutoUpgrade(boolean value) {
        put("autoUpgrade", value);
    }

    public void setDebug(boolean value) {
        put("debug", value);
    }

    public void setDeleted(boolean value) {
        put("isDeleted", value);
    }

    public void setGatewayId(String value) {
        put("gatewayId", value);
    }

    public void setHotelId(String value) {
        put("hotelId", value);
    }

    public String getName() {
        return getString("name");
    }

    public void setLatitude(double value) {
        put("latitude", value);
    }

    public void setLocation(Location2 value) {
        put("location", value);
    }

    public void setLongitude(double value) {
        put("longitude", value);
    }

    public void setTimeOffset(String value) {
        put("timeOffset", value);
    }

    public void setVersion(String value) {
        put("version", value);
    }

    public void setName(String value) {
        put("name", value);
    }
}
