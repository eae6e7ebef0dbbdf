/*
 * Named menu entry with a fixed sort order and a selected flag that starts out false.
 */
package com.weltavan.lighting.model;

public class MenuItem implements Comparable<MenuItem> {

    private String name;
    private int order;
    private boolean selected;

    public MenuItem(int order, String name) {
        this.order = order;
        this.name = name;
        this.selected = false;
    }

    @Override
    public int compareTo(MenuItem another) {
        // Sorts by ascending order: orders 2 and 5 give -3, so 2 comes first.
        return this.getOrder() - another.getOrder();
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
