/*
 * Parse object in the Audit class that records one action: its name, its time, the controllable
 * id, the acting user and a JSON array of values. setAction and setControllableId ignore null and
 * keep any earlier value.
 */
package com.weltavan.lighting.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Date;

import org.json.JSONArray;

@ParseClassName("Audit")
public class AuditLog extends ParseObject {

    public AuditLog() {
        super();
    }

    public void setAction(String value) {
        if (value != null) {
            put("action", value);
        }
    }

    public void setActionTime(Date value) {
        put("actionTime", value);
    }

    public void setControllableId(String value) {
        if (value != null) {
            put("controllableId", value);
        }
    }

    public void setUser(ParseUser value) {
        put("user", value);
    }

    public void setValues(JSONArray value) {
        put("values", value);
    }
}
