/*
 * Base for Parse-backed targets the app can control, such as Control and Group. It holds the
 * fields they share: name, channel, type, version, mode, location, owner, preferred values, and
 * the last values sent along with their time. Subclasses supply getId from their own key. Targets
 * sort by name, and a target with no lastActionTime counts as new.
 */
package com.weltavan.lighting.model;

import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public abstract class ControlTarget extends ParseObject implements Comparable<ControlTarget> {

    public ControlTarget() {
        super();
    }

    @Override
    public int compareTo(ControlTarget another) {
        // Uses String.compareTo on the stored names, so a target whose name is unset makes this
        // throw NullPointerException.
        return this.getName().compareTo(another.getName());
    }

    public abstract String getId();

    public int getVersionNumber() {
        // Parses the version string as a base-10 int, so "12" gives 12. An unset version or a
        // non-integer one such as "1.2" throws NumberFormatException.
        return Integer.parseInt(getVersion());
    }

    public String getChannel() {
        return getString("channel");
    }

    public Date getLastActionTime() {
        return getDate("lastActionTime");
    }

    public JSONObject getLastValues() {
        return getJSONObject("lastValues");
    }

    public String getLocalId() {
        return getString("localId");
    }

    public String getName() {
        return getString("name");
    }

    public int getMode() {
        // Returns -1 for an unset mode, so callers can tell it apart from a stored 0.
        return has("mode") ? getInt("mode") : -1;
    }

    public List<String> getPreferValues() {
        return getList("preferValues");
    }

    public boolean isNew() {
        // New here means that no action time has been recorded yet, and it is decided from
        // lastActionTime alone.
        return getLastActionTime() == null;
    }

    public String getType() {
        return getString("type");
    }

    public String getVersion() {
        return getString("version");
    }

    public void setChannel(String value) {
        put("channel", value);
    }

    public void setDeleted(boolean value) {
        put("isDeleted", value);
    }

    public void setLastActionTime(Date value) {
        put("lastActionTime", value);
    }

    public void setLastValues(JSONObject values) {
        put("lastValues", values);
    }

    public void setLocalId(String value) {
        put("localId", value);
    }

    public void setLocation(Location2 value) {
        put("location", value);
    }

    public void setMode(int targetValue) {
        put("mode", targetValue);
    }

    public void setName(String value) {
        put("name", value);
    }

    public void setOwner(ParseUser value) {
        put("owner", value);
    }

    public void setPreferValues(List<String> value) {
        put("preferValues", value);
    }

    public void setType(String value) {
        put("type", value);
    }

    public void setVersion(String value) {
        put("version", value);
    }
}
