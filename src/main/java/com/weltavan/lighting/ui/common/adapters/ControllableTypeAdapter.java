/*
 * Lists ChannelInfo entries as header rows, each with a nested RecyclerView of its targets. The
 * two flags given at construction pick the nested adapter for each holder: ControllableAdapter
 * when controllable, SelectableAdapter when only selectable, otherwise SelectedAdapter over
 * TargetInfo selections. In the first two modes each bind queries LightingQueries for the
 * channel's groups or controls, drops the preselected ones and hands the rest to the holder. In
 * the last mode the holder's selections are filled only through addSelection and replaceSelection.
 * holdersById lets those callers reach a channel's bound holder by label, and setSelection stores
 * a label and target id that the next bind of that channel uses to scroll to it and to pass the id
 * to its nested list.
 */
package com.weltavan.lighting.ui.common.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltavan.lighting.R;
import com.weltavan.lighting.callback.ItemListener;
import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.libs.customview.expandablelayout.ExpandableLayout;
import com.weltavan.lighting.model.ChannelInfo;
import com.weltavan.lighting.model.Control;
import com.weltavan.lighting.model.ControlTarget;
import com.weltavan.lighting.model.Group;
import com.weltavan.lighting.model.TargetInfo;
import com.weltavan.lighting.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ControllableTypeAdapter
        extends RecyclerView.Adapter<ControllableTypeAdapter.TypeViewHolder> {

    private Context context;
    /**
     * Together with controllable, this picks the nested adapter in TypeViewHolder and decides
     * whether binds query targets.
     */
    private boolean selectable;
    private ItemListener listener;
    private RecyclerView recyclerView;
    private List<ChannelInfo> groups;
    /**
     * Targets already chosen elsewhere; binds remove them from each channel's queried list by
     * equals. It stays null with the four-argument constructor, so nothing is removed then.
     */
    private List<ControlTarget> selectedItems;
    /**
     * Holds a channel label, not a target id: setSelection stores the label here and the target id
     * in selectedName.
     */
    private String selectedId;
    private String selectedName;
    private boolean controllable;
    /**
     * Maps channel label to the holder last bound to it; a holder rebound to another channel is
     * dropped from its old label.
     */
    private Map<String, TypeViewHolder> holdersById;

    /**
     * Leaves selectedItems null, so no queried target is filtered out.
     */
    public ControllableTypeAdapter(Context context, boolean controllable, boolean selectable,
                                   ItemListener listener) {

        this.context = context;
        this.listener = listener;
        this.holdersById = new HashMap<>();
        this.selectable = selectable;
        this.controllable = controllable;
    }

    public ControllableTypeAdapter(Context context, boolean controllable, boolean selectable,
                                   List<ControlTarget> selected, ItemListener listener) {

        this.context = context;
        this.listener = listener;
        this.holdersById = new HashMap<>();
        this.selectable = selectable;
        this.controllable = controllable;
        this.selectedItems = selected;
    }

    @NonNull
    @Override
    public TypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.adapter_controllable_type_item,
                                           parent,
                                           false);
        return new TypeViewHolder(view);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {

        super.onAttachedToRecyclerView(recyclerView);

        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(@NonNull TypeViewHolder holder, int position) {

        ChannelInfo group = groups.get(position);

        // Clearing selections on a label change keeps a recycled holder from showing the previous
        // channel's selections. When the label had been mapped to a different holder, put below
        // replaces that mapping, and the old holder keeps its lists until it is bound again.
        if (holdersById.get(group.getLabel()) != holder) {

            holdersById.values().remove(holder);
            holder.selections.clear();
            holder.groupAdapter.notifyDataSetChanged();
        }
        holdersById.put(group.getLabel(), holder);

        // The key is shown as the name, while the label serves as the map key and as the selection
        // match.
        holder.nameText.setText(group.getKey());

        String description = group.getDescription();

        // A null description hides the text; both branches set visibility so recycled rows are
        // reset.
        if (description == null) {

            holder.descriptionText.setVisibility(View.GONE);
        }
        else {
            holder.descriptionText.setVisibility(View.VISIBLE);
            holder.descriptionText.setText(description);
        }

        // In controllable mode only the selected channel is scrolled to and given the target id,
        // and the h()/f() step with the bottom arrow happens only for it. The other modes do that
        // step on every bind.
        if (controllable) {

            if (selectedId != null && selectedId.equals(group.getLabel())) {

                recyclerView.scrollToPosition(position);

                // The cast holds because the holder's constructor builds a ControllableAdapter
                // whenever controllable is true.
                ControllableAdapter adapter = (ControllableAdapter) holder.groupAdapter;

                // The id reaches the nested list before setControllables below notifies it, so the
                // nested bind can scroll to that target.
                adapter.setSelectedId(selectedName);

                if (!holder.expandableLayout.h()) {

                    holder.expandIcon.setImageResource(R.drawable.ic_arrow_bottom_green);
                    holder.expandableLayout.f();
                }
            }
        }
        else {
            if (!holder.expandableLayout.h()) {

                holder.expandIcon.setImageResource(R.drawable.ic_arrow_bottom_green);
                holder.expandableLayout.f();
            }
        }

        if (controllable || selectable) {

            // The number shown is one-based: position 0 shows "1".
            holder.numberText.setText("" + (position + 1));

            List<ControlTarget> targets = new ArrayList<>();

            // Enabled channels list groups by priority and extra, and disabled ones list controls
            // by extra; the background circle color marks which.
            if (group.isEnabled()) {

                holder.typeIcon.setBackground(context.getDrawable(R.drawable.background_circle_orange));

                String extra = group.getExtra();

                // Priority is the channel's own on both paths; only extra changes. For example,
                // priority 2 with extra "DMB" gives getGroups(2, "DMB") followed by getGroups(2,
                // "LVT"), while any other extra, null included, gives a single getGroups(priority,
                // extra).
                int priority;

                // a "DMB" channel lists its own groups followed by the "LVT" groups
                if (extra != null && extra.equals("DMB")) {

                    List<Group> devices = LightingQueries.getGroups(group.getPriority(), "DMB");

                    targets.addAll(devices);

                    priority = group.getPriority();
                    extra = "LVT";
                }
                else {
                    priority = group.getPriority();
                }

                List<Group> devices = LightingQueries.getGroups(priority, extra);

                targets.addAll(devices);

            }
            else {

                holder.typeIcon.setBackground(context.getDrawable(R.drawable.background_circle_primary));

                List<Control> devices = LightingQueries.getControls(group.getExtra());

                targets.addAll(devices);
            }

            // Each preselected target is removed once, by equals, so a target already chosen
            // doesn't appear again in this channel's list.
            if (selectedItems != null) {

                for (ControlTarget target: selectedItems) {

                    if (targets.contains(target)) {

                        targets.remove(target);
                    }
                }
            }

            // Replaces the holder's list contents in place and re-sorts them, so the nested
            // adapter sees the new targets.
            holder.setControllables(targets);
        }
        else {

            // Read-only mode leaves this channel's nested selections as they are, shows their
            // count and resets the other header decorations.
            holder.typeIcon.setBackground(context.getDrawable(R.drawable.background_circle_primary));

            holder.newImage.setVisibility(View.GONE);

            holder.countText.setText("" + holder.selections.size());
        }
    }

    @Override
    public int getItemCount() {

        return groups == null ? 0: groups.size();
    }

    /**
     * A label with no holder bound now is left to its next bind, which reloads its targets.
     */
    public void addControllable(String label, ControlTarget target) {

        // setSelection runs first so the next bind of this label scrolls to the new target.
        setSelection(label, target.getId());

        TypeViewHolder holder = holdersById.get(label);

        if (holder != null) holder.addControllable(target);
    }

    /**
     * Unlike addControllable, the holder is used without a null check, so label must belong to a
     * channel that is currently bound.
     */
    public void addSelection(String label, TargetInfo target) {

        setSelection(label, target.getTarget().getId());

        TypeViewHolder holder = holdersById.get(label);

        holder.addSelection(target);
    }

    /**
     * Swaps in the selection with the same order in the label's holder; it has the same
     * bound-holder precondition as addSelection.
     */
    public void replaceSelection(String label, TargetInfo target) {

        setSelection(label, target.getTarget().getId());

        TypeViewHolder holder = holdersById.get(label);

        holder.replaceSelection(target);
    }

    /**
     * position indexes the channel's nested list, not the outer channel list; an unbound label is
     * ignored.
     */
    public void refreshItem(String label, int position) {

        TypeViewHolder holder = holdersById.get(label);

        if (holder != null) {

            holder.groupAdapter.notifyItemChanged(position);
        }
    }

    /**
     * Removes by nested position; an unbound label is ignored and is reloaded from queries on its
     * next bind.
     */
    public void removeControllable(String label, int position) {

        TypeViewHolder holder = holdersById.get(label);

        if (holder != null) holder.removeControllable(position);
    }

    /**
     * Returns the holder's live selections list, so later changes show up for the caller; label
     * must be bound.
     */
    public List<TargetInfo> getSelectedItems(String label) {

        TypeViewHolder holder = holdersById.get(label);

        return holder.getSelectedList();
    }

    /**
     * Only stores the pair; nothing is redrawn until the channel's row is next bound.
     */
    public void setSelection(String label, String id) {

        selectedId = label;
        selectedName = id;
    }

    /**
     * Stores the list without notifying, so callers must notify for the change to show.
     */
    public void setGroups(List<ChannelInfo> groups) {

        this.groups = groups;
    }

    /**
     * Keeps one channel's target and selection lists and the nested adapter built over them; the
     * outer adapter reaches it through holdersById.
     */
    class TypeViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private ImageView typeIcon;

        private TextView numberText;

        private TextView nameText;
        private TextView descriptionText;

        private ImageView newImage;

        private TextView countText;

        private ImageView expandIcon;
        private RelativeLayout headerLayout;
        private ExpandableLayout expandableLayout;

        private RecyclerView groupsList;

        private RecyclerView.Adapter groupAdapter;

        /**
         * Both lists are handed to the nested adapter once and afterwards only mutated in place,
         * never reassigned, so notify calls on groupAdapter pick up every change.
         */
        private List<ControlTarget> controllables;
        private List<TargetInfo> selections;

        public TypeViewHolder(@NonNull View itemView) {

            super(itemView);

            typeIcon = itemView.findViewById(R.id.img_index);
            numberText = itemView.findViewById(R.id.txt_number);
            nameText = itemView.findViewById(R.id.txt_name);
            descriptionText = itemView.findViewById(R.id.txt_description);
            newImage = itemView.findViewById(R.id.img_new);
            countText = itemView.findViewById(R.id.txt_count);
            expandIcon = itemView.findViewById(R.id.btn_expand);
            headerLayout = itemView.findViewById(R.id.layout_header);
            expandableLayout = itemView.findViewById(R.id.expandable_layout);
            groupsList = itemView.findViewById(R.id.groups);

            controllables = new ArrayList<>();
            selections = new ArrayList<>();

            // The outer flags fix the mode per holder at creation, and the nested adapter gets
            // this holder's own list objects.
            if (controllable) {

                groupAdapter = new ControllableAdapter(context, listener);

                ((ControllableAdapter) groupAdapter).setItems(controllables);
            }
            else if (selectable) {

                groupAdapter = new SelectableAdapter(context, listener);

                ((SelectableAdapter) groupAdapter).setItems(controllables);
            }
            else {

                groupAdapter = new SelectedAdapter(context);

                ((SelectedAdapter) groupAdapter).setItems(selections);
            }

            groupsList.setAdapter(groupAdapter);

            // Only controllable rows respond to a header tap; in the other modes binds do the
            // h()/f() step instead.
            if (controllable) {
                headerLayout.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {

            // A header tap toggles: when h() is true the top arrow is shown and d() is called,
            // otherwise the bottom arrow is shown and f() is called.
            switch (view.getId()) {

                case R.id.layout_header:
                    if (expandableLayout.h()) {

                        expandIcon.setImageResource(R.drawable.ic_arrow_top_green);
                        expandableLayout.d();
                    }
                    else {
                        expandIcon.setImageResource(R.drawable.ic_arrow_bottom_green);
                        expandableLayout.f();
                    }
                    break;
            }

        }

        public void addControllable(ControlTarget controllable) {

            controllables.add(controllable);

            // Sorting uses ControlTarget's natural order and can move any row, hence a full
            // data-set change rather than an insert notice.
            Collections.sort(controllables);

            groupAdapter.notifyDataSetChanged();

            // The badge and the count are recomputed from the whole list after each change.
            newImage.setVisibility(AppUtils.hasNewDevices(controllables) ? View.VISIBLE: View.GONE);

            countText.setText("" + controllables.size());
        }

        public void addSelection(TargetInfo target) {

            selections.add(target);

            Collections.sort(selections);

            groupAdapter.notifyDataSetChanged();

            newImage.setVisibility(AppUtils.hasNewGroups(selections) ? View.VISIBLE: View.GONE);

            countText.setText("" + selections.size());
        }

        public void removeControllable(int position) {

            controllables.remove(position);

            // Only this row is removed from the nested view; the badge keeps its previous state
            // and only the count changes.
            groupAdapter.notifyItemRemoved(position);

            countText.setText("" + controllables.size());
        }

        /**
         * With selections of orders 0, 1 and 2 and a target of order 1, the old order-1 entry goes
         * and the new one takes its place, leaving the count at 3. With no matching order the
         * target is simply added.
         */
        public void replaceSelection(TargetInfo target) {

            // drop the entry with the same order before adding the new one
            for (int i = 0; i < selections.size(); i++) {

                TargetInfo selectedItem = selections.get(i);

                if (selectedItem.getInfo()
                                .getOrder() == target.getInfo()
                                                     .getOrder()) {

                    selections.remove(i);

                    break;
                }
            }

            selections.add(target);

            Collections.sort(selections);

            groupAdapter.notifyDataSetChanged();

            newImage.setVisibility(AppUtils.hasNewGroups(selections) ? View.VISIBLE: View.GONE);

            countText.setText("" + selections.size());
        }

        public void setControllables(List<ControlTarget> targets) {

            // Clearing and refilling, instead of assigning, keeps the same list that the nested
            // adapter holds.
            controllables.clear();
            controllables.addAll(targets);

            Collections.sort(controllables);

            groupAdapter.notifyDataSetChanged();

            newImage.setVisibility(AppUtils.hasNewDevices(controllables) ? View.VISIBLE: View.GONE);

            countText.setText("" + controllables.size());
        }

        public List<TargetInfo> getSelectedList() {

            return selections;
        }
    }
}
