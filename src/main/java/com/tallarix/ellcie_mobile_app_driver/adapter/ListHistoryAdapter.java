/*
 * Feeds an expandable RecyclerView from a list of History groups, each of which expands into its
 * HistoryItem rows. The thoughtbot base class calls the two create methods to inflate a title row
 * or an item row. The bind methods then cast the ExpandableGroup back to History and hand each
 * holder a flag plus its data. Title holders hide their top divider for the first group and turn a
 * chevron on expand and collapse, while item holders fill in the date, message and category and
 * stripe alternate rows.
 */
package com.tallarix.ellcie_mobile_app_driver.adapter;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.model.History;
import com.tallarix.ellcie_mobile_app_driver.model.HistoryItem;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.text.SimpleDateFormat;
import java.util.List;

public class ListHistoryAdapter extends ExpandableRecyclerViewAdapter<ListHistoryAdapter.TitleViewHolder, ListHistoryAdapter.InfosViewHolder> {

    private static final String TAG = "ListHistoryAdapter";

    /**
     * Same list the base class receives; here it is used only to find a group's position with
     * indexOf, which compares with History.equals.
     */
    private List<History> datas;
    /**
     * Used to inflate rows, resolve the stripe colour and turn an item's category into text.
     */
    private Context context;

    public ListHistoryAdapter(List<History> list, Context context) {
        super(list);

        this.datas = list;
        this.context = context;
    }

    @Override
    public TitleViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_moreinfos_title, parent, false);
        return new TitleViewHolder(view);
    }

    @Override
    public InfosViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_history_demo19, parent, false);
        return new InfosViewHolder(view);
    }

    @Override
    public void onBindChildViewHolder(InfosViewHolder holder, int flatPosition, ExpandableGroup group, int childIndex) {
        // The cast holds because the groups come from the List of History given to the
        // constructor; childIndex is zero-based within this group's items.
        History history = (History) group;
        HistoryItem histoItem = history.getItems().get(childIndex);
        // Zero-based parity: the first, third and fifth rows count as even and stay transparent,
        // while the others get the tinted background.
        boolean isEven = childIndex % 2 == 0;
        holder.setData(isEven, histoItem);
    }

    @Override
    public void onBindGroupViewHolder(TitleViewHolder holder, int flatPosition, ExpandableGroup group) {
        History history = (History) group;
        // Only the group at index 0 counts as first; if an equal History appears twice, indexOf
        // returns the earlier position for both.
        boolean isFirst = datas.indexOf(history) == 0;
        holder.setData(isFirst, history);
    }

    public class TitleViewHolder extends GroupViewHolder {

        private TextView tv_title;
        private View top_line;
        private ImageView iv_chevron;

        public TitleViewHolder(View view) {
            super(view);

            tv_title = (TextView) view.findViewById(R.id.title);
            top_line = view.findViewById(R.id.top_line);
            iv_chevron = (ImageView) view.findViewById(R.id.chevron);
        }

        /**
         * Both visibility branches are needed because holders are recycled, so a view hidden for
         * the first group could otherwise reach a later group still hidden.
         */
        public void setData(boolean isFirst, History history) {
            tv_title.setText(history.getTitle());
            // cacher la ligne du haut si c'est la premiere cellule
            if (isFirst)
                top_line.setVisibility(View.GONE);
            else
                top_line.setVisibility(View.VISIBLE);

        }

        @Override
        public void expand() {
            super.expand();
            // Turns the chevron from 0 to 180 degrees over 350 ms, speeding up as it goes; each
            // update frame writes the current angle to the image.
            ValueAnimator animator = ValueAnimator.ofFloat(0, 180);
            animator.setDuration(350);
            animator.setInterpolator(new AccelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    iv_chevron.setRotation((float) valueAnimator.getAnimatedValue());
                }
            });
            animator.start();
        }

        @Override
        public void collapse() {
            super.collapse();

            // Continues from 180 to 360 rather than going back to 0, so the arrow keeps turning
            // the same way; 360 looks like 0, so the next expand from 0 shows no jump.
            ValueAnimator animator = ValueAnimator.ofFloat(180, 360);
            animator.setDuration(350);
            animator.setInterpolator(new AccelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    iv_chevron.setRotation((float) valueAnimator.getAnimatedValue());
                }
            });
            animator.start();
        }
    }

    public class InfosViewHolder extends ChildViewHolder {

        private TextView tv_date;
        private TextView tv_risk;
        private TextView tv_time;
        private ImageView iv_icone;

        public InfosViewHolder(View view) {
            super(view);

            Logger.d(TAG, "InfosViewHolder constructor");

            tv_date = (TextView) view.findViewById(R.id.date);
            tv_risk = (TextView) view.findViewById(R.id.risk);
            tv_time = (TextView) view.findViewById(R.id.time);
        }

        public void setData(boolean isEven, HistoryItem item) {

            // Gives the full weekday name, then day/month/year, then hours, a literal h and
            // minutes, in the default locale; a new formatter is built on every bind.
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd/MM/yyyy HH'h'mm");
            tv_date.setText(sdf.format(item.getDate()));
            tv_risk.setText(item.getMessage());
            // The view with the time id receives the category's text, resolved through the
            // adapter's context.
            tv_time.setText(item.getCategory().getText(context));

            // Both branches set a colour because a recycled row would otherwise keep the previous
            // row's stripe.
            if (!isEven)
                itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.white_tr_stat));
            else
                itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
