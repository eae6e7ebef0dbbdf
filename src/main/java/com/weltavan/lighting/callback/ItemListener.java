/*
 * Listener with one hook for each kind of change to a ControlTarget, such as a Control or Group.
 * Each hook takes an int action code and the affected target, so one implementation can react to
 * each event type separately.
 */
package com.weltavan.lighting.callback;

import com.weltavan.lighting.model.ControlTarget;

public interface ItemListener {

    void onAdd(int action, ControlTarget target);

    void onChange(int action, ControlTarget target);

    void onInsert(int action, ControlTarget target);

    void onJoin(int action, ControlTarget target);

    void onLoad(int action, ControlTarget target);

    void onOpen(int action, ControlTarget target);

    void onEnable(int action, ControlTarget target);

    void onSave(int action, ControlTarget target);

    void onAttach(int action, ControlTarget target);

    void onNameChanged(int action, ControlTarget target);
}
