/*
 * Binds MoreInfos groups as header rows and their StatisticInfos as child rows on top of the
 * thoughtbot ExpandableRecyclerViewAdapter, which tracks flat positions and expansion state. A
 * header shows the group title and hides its top divider when it is the first group in datas.
 * Child rows alternate their background by index within their group and hide the icon when it is
 * -1. Each child row uses a small or large text size for its value. Expanding or collapsing a
 * header rotates its chevron.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.moreinfos;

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
import com.tallarix.ellcie_mobile_app_driver.fragments.statistics.StatisticInfos;
import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.List;

public class MoreInfosExpandableAdapter extends ExpandableRecyclerViewAdapter<MoreInfosExpandableAdapter.TitleViewHolder, MoreInfosExpandableAdapter.InfosViewHolder>
{
    private Context context;

    /**
     * Kept separately from the list handed to super, and read only by the first-group check in
     * onBindGroupViewHolder.
     */
    private List<MoreInfos> datas;

    public MoreInfosExpandableAdapter(List<MoreInfos> datas, Context context)
    {

        super(datas);

        this.datas = datas;
        this.context = context;
    }

    /**
     * Replaces only the field used by that first-group check; the groups the base class was
     * constructed with are not touched by this call.
     */
    public void setData(List<MoreInfos> datas)
    {
        this.datas = datas;
    }

    @Override
    public InfosViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType)
    {
        return new InfosViewHolder(LayoutInflater.from(context).inflate(R.layout.item_stats_infos, parent, false));
    }

    @Override
    public TitleViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType)
    {
        return new TitleViewHolder(LayoutInflater.from(context).inflate(R.layout.item_moreinfos_title, parent, false));
    }

    @Override
    public void onBindChildViewHolder(final InfosViewHolder holder, int flatPosition, ExpandableGroup group, int childIndex)
    {
        MoreInfos infos = (MoreInfos) group;

        StatisticInfos descriptions = infos.getItems().get(childIndex);
        // Even child indices give isColor true (transparent) and odd ones give the white_tr_stat
        // tint. For example, indices 0, 1, 2 come out transparent, tinted, transparent, and the
        // stripes restart in every group.
        holder.setData(((childIndex % 2 == 0) ? true : false), descriptions);
    }

    @Override
    public void onBindGroupViewHolder(TitleViewHolder holder, int flatPosition, ExpandableGroup group)
    {
        // indexOf compares with equals. Only the group at index 0 hides its divider; a group not
        // found in datas gets -1 and shows the line.
        holder.setData(datas.indexOf(group) == 0, (MoreInfos) group);
    }

    public class InfosViewHolder extends ChildViewHolder
    {

        private TextView tv_text;
        private TextView tv_infos;
        private ImageView iv_icone;

        public InfosViewHolder(View itemView)
        {
            super(itemView);

            tv_text = (TextView) itemView.findViewById(R.id.text);
            tv_infos = (TextView) itemView.findViewById(R.id.infos);
            iv_icone = (ImageView) itemView.findViewById(R.id.image);
        }

        public void setData(boolean isColor, StatisticInfos infos)
        {
            // An icon of -1 marks a row with no image. GONE also drops the space the image would
            // take.
            if (infos.icone != -1)
            {
                iv_icone.setVisibility(View.VISIBLE);
                iv_icone.setImageResource(infos.icone);
            } else
            {
                iv_icone.setVisibility(View.GONE);
            }

            tv_infos.setText(infos.infos);

            tv_text.setText(infos.text);

            // Both branches set a colour because holders are recycled. Without the else branch, a
            // reused view would keep the tint from its previous row.
            if (!isColor)
                itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.white_tr_stat));
            else
                itemView.setBackgroundColor(Color.TRANSPARENT);


            // setTextSize(float) is read as scaled pixels. Rows flagged small (the text-like rows
            // such as versions and dates) get 12, all others get 26.
            int px = infos.small ? 12 : 26;

            tv_infos.setTextSize(px);

        }

    }

    public class TitleViewHolder extends GroupViewHolder
    {

        private TextView tv_title;
        private View top_line;
        private ImageView iv_chevron;

        public TitleViewHolder(View itemView)
        {
            super(itemView);

            tv_title = (TextView) itemView.findViewById(R.id.title);
            top_line = itemView.findViewById(R.id.top_line);

            iv_chevron = (ImageView) itemView.findViewById(R.id.chevron);

        }

        public void setData(boolean first, MoreInfos infos)
        {

            tv_title.setText(infos.title);

            // Visibility is set in both branches for the same recycling reason: a reused header
            // would otherwise keep the state from its last group.
            if (first)
                top_line.setVisibility(View.GONE);
            else
                top_line.setVisibility(View.VISIBLE);

        }

        @Override
        public void expand()
        {
            super.expand();

            // Turns the chevron from 0 to 180 degrees over 350 ms, speeding up as it goes.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, 180.00f);
            valueAnimator.setDuration(350);
            valueAnimator.setInterpolator(new AccelerateInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator1)
                {
                    iv_chevron.setRotation((Float) valueAnimator1.getAnimatedValue());
                }
            });
            valueAnimator.start();
        }

        @Override
        public void collapse()
        {

            super.collapse();
            // Collapse continues from 180 to 360 rather than back to 0. 360 looks the same as 0,
            // so the next expand, which starts at 0, shows no jump.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(180.00f, 360.00f);
            valueAnimator.setDuration(350);
            valueAnimator.setInterpolator(new AccelerateInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator1)
                {
                    iv_chevron.setRotation((Float) valueAnimator1.getAnimatedValue());
                }
            });
            valueAnimator.start();
        }
    }

}
