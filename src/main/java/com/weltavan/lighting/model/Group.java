/*
 * Parse object of the Group class: a ControlTarget identified by its groupId that holds a JSON
 * object of controls and an isScene flag marking a scene.
 */
package com.weltavan.lighting.model;

import com.parse.ParseClassName;

import org.json.JSONObject;

@ParseClassName("Group")
public class Group extends ControlTarget {

    public Group() {
        super();
    }

    public void setGroupId(String value) {
        put("groupId", value);
    }

    public void setScene(boolean value) {
        put("isScene", value);
    }

    @Override
    public String getId() {
        return getGroupId();
    }

    public JSONObject getControls() {
        return getJSONObject("controls");
    }

    public String getGroupId() {
        return getString("groupId");
    }

    public boolean isScene() {
        // Parse's getBoolean gives false when isScene was never set.
        return getBoolean("isScene");
    }

    public void setControls(JSONObject values) {
        put("controls", values);
    }
}
