/*
 * Lists the current location's groups and scenes in two sections and lets the user operate, edit
 * or add them. The adapter reports item actions through the ItemListener callbacks. On and off
 * taps send commands through AppUtils and record the action time on the item, while the other
 * callbacks remember the tapped section and row and open a controller or GroupFragment for a
 * result. onFragmentResult uses request code 16 to insert a newly made group and code 17 to remove
 * or refresh the remembered row. Adding goes through a bottom sheet whose buttons onClick handles,
 * and sheetCancelled decides whether the tab bar returns when the sheet closes.
 */
package com.weltavan.lighting.ui.fragment.group;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.orhanobut.logger.Logger;

import com.parse.ParseUser;
import com.weltavan.lighting.R;
import com.weltavan.lighting.callback.ItemListener;
import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.model.ChannelInfo;
import com.weltavan.lighting.model.ControlTarget;
import com.weltavan.lighting.model.Group;
import com.weltavan.lighting.model.Location2;
import com.weltavan.lighting.model.Product;
import com.weltavan.lighting.ui.activity.MainActivity;
import com.weltavan.lighting.ui.base.BaseFragment;
import com.weltavan.lighting.ui.common.adapters.ControllableTypeAdapter;
import com.weltavan.lighting.ui.fragment.controller.CurtainFragment;
import com.weltavan.lighting.ui.fragment.controller.DimmableFragment;
import com.weltavan.lighting.ui.fragment.controller.OnOffFragment;
import com.weltavan.lighting.ui.fragment.controller.RGBFragment;
import com.weltavan.lighting.ui.fragment.controller.RGBWFragment;
import com.weltavan.lighting.ui.fragment.controller.TunableWhiteFragment;
import com.weltavan.lighting.util.AppUtils;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.OnSheetDismissedListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.weltavan.beacon.C2MeCommander;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupsFragment extends BaseFragment implements ItemListener, View.OnClickListener {

    @BindView(R.id.title_txt)
    TextView titleView;

    @BindView(R.id.txt_remote_mode)
    TextView remoteModeText;

    @BindView(R.id.img_back)
    ImageView backImage;

    @BindView(R.id.img_new_group)
    ImageView newGroupImage;

    @BindView(R.id.types)
    RecyclerView types;

    @BindView(R.id.layout_bottom)
    BottomSheetLayout bottomSheetLayout;

    /**
     * Index 0 is the group section and index 1 the scene section, filled in that order by
     * initViews; every isScene ? 1 : 0 lookup depends on that order.
     */
    protected List<ChannelInfo> groupTypes = new ArrayList<>();
    protected ControllableTypeAdapter adapter;

    /**
     * These hold the section label and position of the item last opened. onFragmentResult uses
     * them to remove or refresh that item when request 17 returns.
     */
    private String selectedName;
    private int selectedPosition;

    /**
     * A dismissal without picking a type restores navigation. The group and scene buttons go on
     * to open NewGroupFragment.
     */
    private boolean sheetCancelled;

    /**
     * Set in initViews when the current location's share has access level 2, and then hides the
     * add button.
     */
    private boolean shareRestricted;

    /**
     * Stays null below Lollipop, since initViews creates it only from that level, and is passed as
     * is to every send.
     */
    private C2MeCommander commander;

    /**
     * Registered in initViews; a broadcast with any other action is ignored.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (intentAction.equals("com.weltavan.c2me.ACTION_SYNCHRONIZATION_DONE")) {
            	loadData();
            }
        }
    };

    public static GroupsFragment newInstance() {
        return new GroupsFragment();
    }

    /**
     * Switches an item on by first replaying its saved pwmValues through the audited send, and
     * falls back to a plain On with one level value only if there are none or that send throws.
     */
    @Override
    public void onAdd(int position, ControlTarget controllable) {

        AppUtils.playBeep();

        Date lastActionDate = null;

    	boolean actionResult = false;

        // First try to resume previous state:
        JSONObject attributes = controllable.getLastValues();
        
    	// An empty attributes object and one without pwmValues both skip the replay and go
    	// straight to the plain On.
    	if (attributes != null &&
                attributes.length() > 0 && 
                attributes.has("pwmValues")) {

        	try {
				JSONArray previousValues = attributes.getJSONArray("pwmValues");
				
				// A malformed array throws here and is caught below, which leaves actionResult
				// false.
				float[] pwmValues = AppUtils.jsonToFloatArray(previousValues);
				
				lastActionDate = AppUtils.sendCommandAudited(getContext(), true, commander, controllable, "On", true, pwmValues);
				// Set only after the send returns, so any throw above leaves the fallback enabled.
				actionResult = true;
			} catch (Exception e) {
				Logger.e(e, "Failed to perform action On");
			}
        }
    	
    	if (!actionResult) {
    		
    		// In auto mode (-1) lock-type devices are sent 0 instead of 1.
    		if (Product.isLock(controllable.getType()) && 
    				controllable.getMode() == -1) {

    			lastActionDate = AppUtils.sendCommand(getContext(), commander, controllable, "On", true, 0.0f);
    			
    		} else {
    			
    			lastActionDate = AppUtils.sendCommand(getContext(), commander, controllable, "On", true, 1.0f);
    		}
    	}
        
        // If sending the saved state threw, lastActionDate comes from the fallback on command
        // above.
        setDeviceDate(position, controllable, lastActionDate);
    }

    /**
     * Stores the send time on the item and saves it; a failure is logged and swallowed, so a
     * command already sent stands even if its time isn't kept.
     */
    private void setDeviceDate(int position, ControlTarget controllable, Date lastActionDate) {
    	
    	try {
    		controllable.setLastActionTime(lastActionDate);
    		controllable.saveEventually();
        } catch (Exception ex) {
	        
        	Logger.e(ex, "Failed to update device");
        }
	}
    
    /**
     * Opens GroupFragment after remembering which section and row the item came from, so a
     * deletion or rename reported back can be applied to that row.
     */
    @Override
    public void onChange(int position, ControlTarget controllable) {

        boolean isScene = ((Group)controllable).isScene();
        // The cast requires every item in this list to be a Group; for example a scene at row 3
        // records the scene label and 3.
        ChannelInfo channelType = groupTypes.get(isScene ? 1 : 0);

        this.selectedName = channelType.getLabel();
        this.selectedPosition = position;
        
        GroupFragment fragment = GroupFragment.newInstance((Group)controllable);
        
        // Request code 17 marks a return from GroupFragment, which onFragmentResult checks for.
        startForResult(fragment, 17);
    }

    /**
     * No action for this callback.
     */
    @Override
    public void onJoin(int position, ControlTarget controllable) {

    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        // Results other than RESULT_OK leave the list unchanged.
        super.onFragmentResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {

            // Code 16 comes from NewGroupFragment opened in onClick; the extras say which section
            // to add to and carry the new Group.
            if (requestCode == 16) {

                boolean isScene = data.getBoolean("isscene");
                ChannelInfo channelType = groupTypes.get(isScene ? 1 : 0);
                String name = channelType.getLabel();

                Group group = data.getParcelable("group");

                adapter.addControllable(name, group);

            } else if (requestCode == 17) {

            	boolean updated = data.getBoolean("updated");
                boolean deleted = data.getBoolean("deleted");

                // Deleted is checked first, so an item reported both deleted and updated is
                // removed, not refreshed; with neither flag set nothing changes.
                if (deleted) {

                    // Relies on selectedName and selectedPosition still naming the row opened by
                    // onChange; every controller callback below overwrites them too.
                    adapter.removeControllable(selectedName, selectedPosition);

                } else if (updated){

                    adapter.refreshItem(selectedName, selectedPosition);
                }
            }
        }
    }

    /**
     * Handles the three buttons of the new-group sheet built in newGroup.
     */
    @Override
    public void onClick(View view) {

        int id = view.getId();

        // Reset before the switch, so picking group or scene leaves it false and the dismiss
        // listener keeps the tab bar hidden while NewGroupFragment opens.
        sheetCancelled = false;

        switch (id) {

            case R.id.new_type_group: {

                // The sheet closes before the new fragment starts; both buttons use code 16 and
                // differ only in the scene flag passed to NewGroupFragment.
                bottomSheetLayout.dismissSheet();

                NewGroupFragment fragment = NewGroupFragment.newInstance(false);

                startForResult(fragment, 16);

                break;
            }

            case R.id.new_type_scene: {

                bottomSheetLayout.dismissSheet();

                NewGroupFragment fragment = NewGroupFragment.newInstance(true);

                startForResult(fragment, 16);

                break;
            }

            case R.id.btn_cancel: {

                sheetCancelled = true;
                bottomSheetLayout.dismissSheet();
                break;
            }
        }
    }

    /**
     * Runs on taps of the add image. Under the same condition that shows remoteModeText, it shows
     * a notice instead of the sheet.
     */
    @OnClick
    void newGroup() {

        if (!LightingQueries.needsSetup(getContext()) &&
                LightingQueries.hasGatewayChannel()) {

            AppUtils.showToastResource(getContext(), R.string.info_group_remote_not_supported);

            return;
        }

        // Inflated with bottomSheetLayout as parent for layout params but not attached;
        // showWithSheetView attaches it.
        View sheetView = LayoutInflater.from(getContext()).inflate(R.layout.layout_new_group, bottomSheetLayout, false);

        final Button newTypeGroup = (Button) sheetView.findViewById(R.id.new_type_group);
        final Button newTypeScene = (Button) sheetView.findViewById(R.id.new_type_scene);
        final Button cancel = (Button) sheetView.findViewById(R.id.btn_cancel);

        newTypeGroup.setOnClickListener(this);
        newTypeScene.setOnClickListener(this);
        cancel.setOnClickListener(this);

        // Navigation stays hidden while the sheet is open. The dismiss listener shows it again
        // unless a group or scene type was picked.
        MainActivity.activeInstance.hideTabBar();

        // Set true before showing so that a dismissal not going through onClick still brings the
        // tab bar back.
        sheetCancelled = true;

        bottomSheetLayout.showWithSheetView(sheetView);
    }
    
    @Override
	protected int getLayoutId() {
		return R.layout.fragment_groups;
	}

    @Override
	protected void initArguments() {

	}

	@Override
	protected void initViews() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            commander = new C2MeCommander(getContext());
        }

        // mutate gives each icon its own drawable state, so the tint doesn't spread to other views
        // sharing the same drawable.
        backImage.getDrawable().mutate()
                .setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        newGroupImage.getDrawable().mutate()
                .setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

        titleView.setText(LightingQueries.getCurrentLocation().getName());

        // The labels set here are the section names later passed to the adapter's add, remove and
        // refresh calls.
        groupTypes.add(new ChannelInfo(0, getResources().getString(R.string.group_name),
                getResources().getString(R.string.group_name),
                getResources().getString(R.string.group_description),
                true, 1, null));

        groupTypes.add(new ChannelInfo(1, getResources().getString(R.string.scene_name),
                getResources().getString(R.string.scene_name),
                getResources().getString(R.string.scene_description),
                true, 2, null));

        adapter = new ControllableTypeAdapter(getContext(), true, false, this);
        adapter.setGroups(groupTypes);

        types.setAdapter(adapter);

        // Shows the tab bar only if sheetCancelled is still true when the sheet closes.
        bottomSheetLayout.addOnSheetDismissedListener(new OnSheetDismissedListener() {

            @Override
            public void onDismissed(BottomSheetLayout bottomSheetLayout) {

                if (sheetCancelled) {

                    MainActivity.activeInstance.showTabBar();
                }
            }
        });
        
        IntentFilter intentFilter = new IntentFilter();
        
        intentFilter.addAction("com.weltavan.c2me.ACTION_SYNCHRONIZATION_DONE");
		
        // This registration is undone in onDestroy.
        getActivity().registerReceiver(syncReceiver, intentFilter);
        
        // The user's own location holds the share (getCurrentLocation gives its source).
        Location2 location = (Location2) ParseUser.getCurrentUser().get("currentLocation");

        // Only access level 2 restricts; a location without a share, or with any other level,
        // keeps the add button visible.
        if (location.has("share") &&
                location.getShare().getAccessLevel() == 2) {

            shareRestricted = true;
        }

        if (shareRestricted) {
            newGroupImage.setVisibility(View.GONE);
        } else {
            newGroupImage.setVisibility(View.VISIBLE);
        }

        // Same test newGroup uses to refuse new groups, so the notice appears exactly when adding
        // is refused.
        if (!LightingQueries.needsSetup(getContext()) &&
                LightingQueries.hasGatewayChannel()) {

            remoteModeText.setVisibility(View.VISIBLE);

        } else {

            remoteModeText.setVisibility(View.GONE);
        }
	}

	@Override
    protected void loadData() {

        // Re-renders the rows the adapter already holds; nothing is fetched here.
        adapter.notifyDataSetChanged();
    }

	/**
	 * Opens the on/off controller for the item with code 15 after recording its section and row.
	 */
	@Override
	public void onAttach(int position, ControlTarget controllable) {

		boolean isScene = ((Group)controllable).isScene();
        ChannelInfo channelType = groupTypes.get(isScene ? 1 : 0);
        
        selectedName = channelType.getLabel();
		selectedPosition = position;

        OnOffFragment onOffFragment = OnOffFragment.newInstance(controllable, null);
        
        // onFragmentResult only handles codes 16 and 17, so a result for 15 gets no list update here.
        startForResult(onOffFragment, 15);
	}

	/**
	 * Opens the dimmable controller with code 15 after recording the item's section and row.
	 */
	@Override
	public void onLoad(int position, ControlTarget controllable) {

		boolean isScene = ((Group)controllable).isScene();
        ChannelInfo channelType = groupTypes.get(isScene ? 1 : 0);
        
        selectedName = channelType.getLabel();
		selectedPosition = position;

        DimmableFragment dimmableFragment = DimmableFragment.newInstance(controllable, null);
        
        startForResult(dimmableFragment, 15);
	}

	/**
	 * Opens the tunable-white controller; unlike the other callbacks it records the item's type
	 * string as selectedName and does no Group cast.
	 */
	@Override
	public void onSave(int position, ControlTarget controllable) {

		selectedName = controllable.getType();
		selectedPosition = position;

        TunableWhiteFragment tunableFragment = TunableWhiteFragment.newInstance(controllable, null);
        
        startForResult(tunableFragment, 15);
	}

	/**
	 * Opens the RGB controller with code 15 after recording the item's section and row.
	 */
	@Override
	public void onEnable(int position, ControlTarget controllable) {

		boolean isScene = ((Group)controllable).isScene();
        ChannelInfo channelType = groupTypes.get(isScene ? 1 : 0);
        
        selectedName = channelType.getLabel();
		selectedPosition = position;

        RGBFragment rgbFragment = RGBFragment.newInstance(controllable, null, true);
        
        startForResult(rgbFragment, 15);
	}

	/**
	 * Opens the RGBW controller with code 15 after recording the item's section and row.
	 */
	@Override
	public void onNameChanged(int position, ControlTarget controllable) {

		boolean isScene = ((Group)controllable).isScene();
		
        ChannelInfo channelType = groupTypes.get(isScene ? 1 : 0);
        
        selectedName = channelType.getLabel();
		selectedPosition = position;

        RGBWFragment tunableFragment = RGBWFragment.newRgbwInstance(controllable, null, true);
        
        startForResult(tunableFragment, 15);
	}

	/**
	 * Switches the item off with a plain Off and no saved-state replay, then records the time as
	 * onAdd does.
	 */
	@Override
	public void onOpen(int position, ControlTarget controllable) {

		AppUtils.playBeep();

		Date lastActionDate;

		// In auto mode (-1) lock-type devices are sent 1 instead of 0.
		if (Product.isLock(controllable.getType()) &&
				controllable.getMode() == -1) {

			lastActionDate = AppUtils.sendCommand(getContext(), commander, controllable, "Off", true, 1.0f);

		} else {

			lastActionDate = AppUtils.sendCommand(getContext(), commander, controllable, "Off", true, 0.0f);
		}

		setDeviceDate(position, controllable, lastActionDate);
	}

	/**
	 * Only motion-sensor types open the curtain controller; any other type does nothing.
	 */
	@Override
	public void onInsert(int position, ControlTarget controllable) {

		String type = controllable.getType();
		
		if (Product.isMotionSensor(type)) {
			
			startForResult(CurtainFragment.newInstance(controllable, null), 15);
		}
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		
        // Pairs with the registration in initViews.
        if (syncReceiver != null) {
        	
        	getActivity().unregisterReceiver(syncReceiver);
        }
    }
}
