/*
 * Fixed description of a channel, made up of id, label, key, description, enabled flag, priority
 * and extra text, whose natural order is by ascending id.
 */
package com.weltavan.lighting.model;

public class ChannelInfo implements Comparable<ChannelInfo> {

    private int id;
    private String label;
    private String key;
    private String description;
    private boolean enabled;
    private int priority;
    private String extra;

    public ChannelInfo(int id, String label, String key, String description, boolean enabled,
                       int priority, String extra) {
        this.id = id;
        this.label = label;
        this.key = key;
        this.description = description;
        this.enabled = enabled;
        this.priority = priority;
        this.extra = extra;
    }

    @Override
    public int compareTo(ChannelInfo another) {
        // Subtraction gives ascending order: ids 3 and 7 yield -4, so 3 sorts first. Ids far
        // enough apart to overflow an int, such as Integer.MIN_VALUE and 1, would flip the sign.
        return this.getId() - another.getId();
    }

    public String getDescription() {
        return description;
    }

    public String getExtra() {
        return extra;
    }

    public String getKey() {
        return key;
    }

    public int getPriority() {
        return priority;
    }

    public String getLabel() {
        return label;
    }

    public int getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
