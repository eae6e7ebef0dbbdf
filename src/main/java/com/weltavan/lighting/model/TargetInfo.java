/*
 * Pairs a ControlTarget with a MenuItem and sorts by the MenuItem's order instead of by the
 * target.
 */
package com.weltavan.lighting.model;

public class TargetInfo implements Comparable<TargetInfo> {

    private ControlTarget target;
    private MenuItem info;

    public TargetInfo(ControlTarget target, MenuItem info) {
        this.target = target;
        this.info = info;
    }

    @Override
    public int compareTo(TargetInfo another) {
        return this.info.compareTo(another.getInfo());
    }

    public MenuItem getInfo() {
        return info;
    }

    public ControlTarget getTarget() {
        return target;
    }
}
