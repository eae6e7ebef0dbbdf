/*
 * Plain holder for an id, a name and a priority, sorted by name but compared for equality by id.
 */
package com.weltavan.lighting.model;

public class Option implements Comparable<Option> {

    private int priority;
    private String id;
    private String name;

    @Override
    public int compareTo(Option another) {
        // Ordering uses the name while equals uses the id, so two options can compare as 0 and
        // still be unequal.
        return this.name.compareTo(another.getName());
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPriority() {
        return priority;
    }

    public void setId(String id) {
        this.id = id;
    }

    // Options compare by id only
    @Override
    public boolean equals(Object o) {
        if (o instanceof Option) {
            Option other = (Option)o;
            // Throws NullPointerException when this option's id was never set.
            return this.id.equals(other.getId());
        }
        else {
            return false;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
