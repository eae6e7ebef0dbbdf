/*
 * Connects a DeviceFragment to its inflated layout with ButterKnife's Utils helpers. The
 * constructor looks up every required view and stores most of them in the fragment's fields. It
 * also wires twelve views to fragment methods through debouncing click listeners, and keeps each
 * of those views here. unbind undoes that work once: it clears the fragment's fields, detaches and
 * drops each kept view's listener, then lets the base binding clear its own views. A second call
 * to unbind is refused.
 */
package com.weltavan.lighting.ui.fragment.device;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.libs.customview.colorpicker.ColorPanelView;
import com.weltavan.lighting.libs.ripple.RippleButton;
import com.weltavan.lighting.ui.base.BaseFragment_ViewBinding;
import com.weltavan.lighting.ui.common.Toggle;
import com.weltavan.lighting.ui.common.ValueSelector;

public class DeviceFragment_ViewBinding extends BaseFragment_ViewBinding {
    /**
     * Fragment being bound. It also serves as the bound/unbound flag: unbind nulls it and refuses
     * to run when it is already null.
     */
    private DeviceFragment target;

    /**
     * Views that carry a click listener are kept here so unbind can detach them. For the ten
     * buttons with no fragment field, these are the only references to them.
     */
    private View modeSwitch;
    private View deleteButton;
    private View initializationButton;
    private View rampButton;
    private View powerOnButton;
    private View startDateButton;
    private View endDateButton;
    private View renameButton;
    private View groupsButton;
    private View stateButton;
    private View clearButton;
    private View resetButton;

    public DeviceFragment_ViewBinding(final DeviceFragment target, View source) {
        // The base binding resolves its own views first, so its fields are set before this class
        // touches the fragment.
        super(target, source);

        this.target = target;

        // Each lookup throws if the id is missing from the layout or the view is not of the given
        // class. The quoted text only names the field in that error.
        target.titleView = Utils.findRequiredViewAsType(source, R.id.title_txt, "field 'titleView'", TextView.class);
        target.nameView = Utils.findRequiredViewAsType(source, R.id.txt_name, "field 'nameView'", TextView.class);
        target.editNameImage = Utils.findRequiredViewAsType(source, R.id.btn_edit_name, "field 'editNameImage'", ImageView.class);
        target.groupCountText = Utils.findRequiredViewAsType(source, R.id.txt_group_count, "field 'groupCountText'", TextView.class);
        target.startDateText = Utils.findRequiredViewAsType(source, R.id.start_date, "field 'startDateText'", TextView.class);
        target.endDateText = Utils.findRequiredViewAsType(source, R.id.end_date, "field 'endDateText'", TextView.class);
        target.timerRepeatToggle = Utils.findRequiredViewAsType(source, R.id.timer_repeat_toggle, "field 'timerRepeatToggle'", Toggle.class);
        target.pulseDurationSelector = Utils.findRequiredViewAsType(source, R.id.pulse_duration_selector, "field 'pulseDurationSelector'", ValueSelector.class);
        target.pulseUnitToggle = Utils.findRequiredViewAsType(source, R.id.pulse_unit_toggle, "field 'pulseUnitToggle'", Toggle.class);
        target.modeLayout = Utils.findRequiredViewAsType(source, R.id.layout_mode, "field 'modeLayout'", LinearLayout.class);
        target.powerOnLayout = Utils.findRequiredViewAsType(source, R.id.layout_poweron, "field 'powerOnLayout'", LinearLayout.class);
        target.powerColor = Utils.findRequiredViewAsType(source, R.id.color_power, "field 'powerColor'", ColorPanelView.class);
        target.settingLayout = Utils.findRequiredViewAsType(source, R.id.setting, "field 'settingLayout'", LinearLayout.class);
        target.setupText = Utils.findRequiredViewAsType(source, R.id.txt_setup, "field 'setupText'", TextView.class);
        target.rampLayout = Utils.findRequiredViewAsType(source, R.id.ramp, "field 'rampLayout'", LinearLayout.class);
        target.othersLayout = Utils.findRequiredViewAsType(source, R.id.others, "field 'othersLayout'", LinearLayout.class);

        View view;
        // Clickable views are found once and then cast separately because the same View object is
        // both stored on the fragment and given a listener. The description names both the field
        // and the method for error messages.
        view = Utils.findRequiredView(source, R.id.switch_mode, "field 'modeSwitch' and method 'switchMode'");
        target.modeSwitch = Utils.castView(view, R.id.switch_mode, "field 'modeSwitch'", Switch.class);
        modeSwitch = view;
        // The debouncing listener ignores rapid repeat taps, so a double tap on the switch does
        // not run switchMode twice. The inner class captures target, which is why unbind must
        // remove it.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // v is the tapped view, but the handler ignores it and calls the fragment's method
                // with no arguments.
                target.switchMode();
            }
        });

        view = Utils.findRequiredView(source, R.id.btn_delete, "field 'deleteButton' and method 'removeDevice'");
        target.deleteButton = Utils.castView(view, R.id.btn_delete, "field 'deleteButton'", RippleButton.class);
        deleteButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.removeDevice();
            }
        });

        // From here on, the buttons are bound only to a method. The fragment gets no field, and
        // the view is reachable solely through this binding's own field.
        view = Utils.findRequiredView(source, R.id.btn_initialization, "method 'initialize'");
        initializationButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.initialize();
            }
        });

        view = Utils.findRequiredView(source, R.id.btn_ramp, "method 'triggerRampConfig'");
        rampButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.triggerRampConfig();
            }
        });

        view = Utils.findRequiredView(source, R.id.btn_poweron, "method 'triggerPowerOnValue'");
        powerOnButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.triggerPowerOnValue();
            }
        });

        view = Utils.findRequiredView(source, R.id.btn_start_date, "method 'editStartDate'");
        startDateButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.editStartDate();
            }
        });

        view = Utils.findRequiredView(source, R.id.btn_end_date, "method 'editEndDate'");
        endDateButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.editEndDate();
            }
        });

        view = Utils.findRequiredView(source, R.id.btn_name, "method 'renameDevice'");
        renameButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.renameDevice();
            }
        });

        view = Utils.findRequiredView(source, R.id.btn_groups, "method 'showGroups'");
        groupsButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.showGroups();
            }
        });

        view = Utils.findRequiredView(source, R.id.btn_check_state, "method 'showState'");
        stateButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.showState();
            }
        });

        view = Utils.findRequiredView(source, R.id.btn_clear, "method 'clearScenes'");
        clearButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clearScenes();
            }
        });

        view = Utils.findRequiredView(source, R.id.btn_reset, "method 'reset'");
        resetButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.reset();
            }
        });
    }

    @Override
    public void unbind() {
        // Copying target to a local before nulling the field lets the rest of the method keep
        // clearing the fragment.
        DeviceFragment target = this.target;
        // A second call to unbind finds target null and throws, so the clearing happens at most
        // once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling each field stops the fragment from keeping references to views of a layout that
        // is being torn down. Fragment code that runs after this sees null.
        target.titleView = null;
        target.nameView = null;
        target.editNameImage = null;
        target.groupCountText = null;
        target.startDateText = null;
        target.endDateText = null;
        target.timerRepeatToggle = null;
        target.pulseDurationSelector = null;
        target.pulseUnitToggle = null;
        target.modeLayout = null;
        target.powerOnLayout = null;
        target.powerColor = null;
        target.settingLayout = null;
        target.setupText = null;
        target.rampLayout = null;
        target.othersLayout = null;
        target.modeSwitch = null;
        target.deleteButton = null;

        // Each listener is detached before its field is dropped; otherwise the view would still
        // hold the listener, and through it the fragment.
        modeSwitch.setOnClickListener(null);
        modeSwitch = null;
        deleteButton.setOnClickListener(null);
        deleteButton = null;
        initializationButton.setOnClickListener(null);
        initializationButton = null;
        rampButton.setOnClickListener(null);
        rampButton = null;
        powerOnButton.setOnClickListener(null);
        powerOnButton = null;
        startDateButton.setOnClickListener(null);
        startDateButton = null;
        endDateButton.setOnClickListener(null);
        endDateButton = null;
        renameButton.setOnClickListener(null);
        renameButton = null;
        groupsButton.setOnClickListener(null);
        groupsButton = null;
        stateButton.setOnClickListener(null);
        stateButton = null;
        clearButton.setOnClickListener(null);
        clearButton = null;
        resetButton.setOnClickListener(null);
        resetButton = null;

        // The base binding is cleared last, after this class has released everything it set up.
        super.unbind();
    }
}
