/*
 * Parse object of the Device class with no fields of its own.
 */
package com.weltavan.lighting.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Device")
public class Device extends ParseObject {

    public Device() {
        super();
    }
}
