/*
 * Parse object in the Control class: a ControlTarget tied to a Device, identified by its stored
 * deviceId, that can carry a list of default numeric values.
 */
package com.weltavan.lighting.model;

import com.parse.ParseClassName;

import com.weltavan.lighting.util.AppUtils;

import java.util.List;

@ParseClassName("Control")
public class Control extends ControlTarget {

    public Control() {
        super();
    }

    public void setDevice(Device value) {
        if (value != null) {
            put("device", value);
        }
    }

    public void setDeviceId(String value) {
        put("deviceId", value);
    }

    @Override
    public String getId() {
        // For ControlTarget purposes a Control's id is its deviceId string, not the Parse
        // objectId.
        return getDeviceId();
    }

    public float[] getDefaultValues() {
        float[] values = null;
        if (has("default")) {
            // The result stays null when there is no default key; otherwise AppUtils.toFloatArray
            // converts the stored number list.
            values = AppUtils.toFloatArray(getList("default"));
        }
        return values;
    }

    public Device getDevice() {
        return (Device)get("device");
    }

    public String getDeviceId() {
        return getString("deviceId");
    }

    public void setDefaultValues(List<Number> value) {
        put("default", value);
    }
}
