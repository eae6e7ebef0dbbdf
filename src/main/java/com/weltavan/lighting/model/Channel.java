package com.weltavan.lighting.model;

/**
 * A colour swatch: the colour and an optional label shown under it (for example a pulse time
 * such as "0.5s").
 */
public class Channel {

    private int color;
    private String label;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
