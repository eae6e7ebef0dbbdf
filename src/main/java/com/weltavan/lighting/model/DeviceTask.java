/*
 * Status holder for one Control with pending, active and cancelled flags, all false at first,
 * ordered by the Control's name.
 */
package com.weltavan.lighting.model;

public class DeviceTask implements Comparable<DeviceTask> {

    private Control device;
    private boolean pending;
    private boolean active;
    private boolean cancelled;

    public DeviceTask(Control device) {
        this.device = device;
        this.pending = false;
        this.active = false;
        this.cancelled = false;
    }

    @Override
    public int compareTo(DeviceTask another) {
        return this.device.compareTo(another.getDevice());
    }

    public Control getDevice() {
        return device;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isPending() {
        return pending;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setActive(boolean active) {
        this.active = active;
        // Becoming active clears pending; setting active to false leaves pending unchanged.
        if (active) {
            setPending(false);
        }
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
        // Cancelling also clears pending; setting cancelled back to false does not bring pending
        // back.
        if (cancelled) {
            setPending(false);
        }
    }
}
