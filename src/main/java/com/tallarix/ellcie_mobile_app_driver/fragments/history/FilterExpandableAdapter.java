/*
 * Drives an expandable filter list: each FilterGroup becomes a title row whose chevron turns half
 * a circle when the group opens or closes, and each FilterItem becomes a child row with a
 * checkbox. Selection is single and shared by all child rows through filterItemSelected, which is
 * compared by reference. Checking a box stores the item, tells the registered OnFilterListener and
 * rebinds every row, and that rebind is what unchecks the previously selected box. The listener
 * may be set before or after binding and is skipped while null.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.history;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.List;

//***************************** class Expandable listView ************************************//

public class FilterExpandableAdapter extends ExpandableRecyclerViewAdapter<FilterExpandableAdapter.TitleViewHolder, FilterExpandableAdapter.InfosViewHolder> {

    private List<FilterGroup> datas;
    private Context context;
    /**
     * Null until the user checks a box, so no checkbox starts checked; it stays on the last
     * checked item even if the user later taps that box off.
     */
    private FilterItem filterItemSelected;
    private OnFilterListener onFilterListener;

    public interface OnFilterListener {
        void OnFilterSelected(FilterItem filterItem);
    }

    public FilterExpandableAdapter(List<FilterGroup> datas, Context context) {
        super(datas);
        this.datas = datas;
        this.context = context;
    }

    @Override
    public TitleViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView attaches the row itself; the
        // child rows below are inflated the same way.
        return new TitleViewHolder(LayoutInflater.from(context).inflate(R.layout.item_filter_title, parent, false));
    }

    @Override
    public InfosViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        return new InfosViewHolder(LayoutInflater.from(context).inflate(R.layout.item_filter_infos, parent, false));
    }

    @Override
    public void onBindChildViewHolder(InfosViewHolder holder, int flatPosition, ExpandableGroup group, int childIndex) {
        // The group is cast to FilterGroup, so every group given to the constructor must be one;
        // childIndex indexes that group's items in their list order.
        final FilterItem item = ((FilterGroup) group).getItems().get(childIndex);
        holder.setData(item);
    }

    @Override
    public void onBindGroupViewHolder(TitleViewHolder holder, int flatPosition, ExpandableGroup group) {
        holder.setData((FilterGroup) group);
    }

//***************************** View holder's ************************************//

    public class TitleViewHolder extends GroupViewHolder {

        private TextView tv_title;
        private ImageView iv_chevron;


        public TitleViewHolder(View itemView) {
            super(itemView);
            this.tv_title = (TextView) itemView.findViewById(R.id.title);
            this.iv_chevron = (ImageView) itemView.findViewById(R.id.chevron);
        }

        public void setData(FilterGroup group) {
            this.tv_title.setText(group.title);
        }

        /**
         * The expandable list library calls this when the group opens. The chevron animates from 0
         * to 180 degrees over 350 ms, speeding up toward the end, and always starts from 0
         * whatever its current angle.
         */
        @Override
        public void expand() {
            /*
            * notify is the user click on it
            */
            super.expand();

            // set rotation to the chevron
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 180f);
            valueAnimator.setDuration(350);
            valueAnimator.setInterpolator(new AccelerateInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    iv_chevron.setRotation((float) animation.getAnimatedValue());
                }
            });
            valueAnimator.start();

        }

        /**
         * Turns on from 180 to 360 rather than back to 0, so the chevron keeps the same direction;
         * 360 looks the same as 0, so the next expand starting at 0 shows no jump.
         */
        @Override
        public void collapse() {
            /*
            * notify if the user click on it
            */
            super.collapse();

            // set rotation to the chevron
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(180f, 360f);
            valueAnimator.setDuration(350);
            valueAnimator.setInterpolator(new AccelerateInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    iv_chevron.setRotation((float) animation.getAnimatedValue());
                }
            });
            valueAnimator.start();

        }

    }

    public class InfosViewHolder extends ChildViewHolder {

        private TextView tv_infos;
        private CheckBox checkBox;

        public InfosViewHolder(View itemView) {
            super(itemView);
            this.tv_infos = (TextView) itemView.findViewById(R.id.infos);
            this.checkBox = (CheckBox) itemView.findViewById(R.id.cb);
        }

        /**
         * Runs on every bind, including when a holder is reused for another item, so the box state
         * is reset from filterItemSelected each time rather than kept from the previous item.
         */
        public void setData(final FilterItem filterItem) {
            this.tv_infos.setText(filterItem.filter);
            // check the selected item's box without notifying a listener left from a previous bind
            this.checkBox.setOnCheckedChangeListener(null);
            if(filterItemSelected == filterItem)
                this.checkBox.setChecked(true);
            // initialize checkbox on click
            this.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only a check acts: the uncheck done at the end of setData, and a user
                    // unchecking the selected box, reach this listener with false and change
                    // nothing.
                    if(isChecked) { // user checked an item
                        filterItemSelected = filterItem;
                        if(onFilterListener != null)
                            onFilterListener.OnFilterSelected(filterItem);
                        // Rebinding all rows lets setData uncheck whichever other row held the
                        // previous selection; without it two boxes could show as checked at once.
                        FilterExpandableAdapter.this.notifyDataSetChanged();
                    }
                }
            });

            // initialize unchecked checkbox of other items than the selected one
            if(filterItemSelected != filterItem)
                this.checkBox.setChecked(false);
        }
    }

    // onFilter selected listener
    public void setOnFilterListener(OnFilterListener onFilterListener) {
        this.onFilterListener = onFilterListener;
    }
}
