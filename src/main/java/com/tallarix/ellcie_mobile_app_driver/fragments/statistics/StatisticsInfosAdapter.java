/*
 * Binds a list of StatisticInfos to rows inflated from item_stats_infos in a RecyclerView.
 * onBindViewHolder hands the position to the holder's setData, which reads the entry from datas
 * and sets the icon, texts, typeface and backgrounds. The list is kept by reference, so
 * getItemCount follows its current size. The context given at construction serves both for
 * inflation and for color lookups.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.statistics;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.R;

import java.util.List;

public class StatisticsInfosAdapter extends RecyclerView.Adapter<StatisticsInfosAdapter.InfosViewHolder> {

    public List<StatisticInfos> datas;
    private Context context;

    public StatisticsInfosAdapter(List<StatisticInfos> values, Context context) {
        datas = values;
        this.context = context;
    }

    @Override
    public InfosViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets the RecyclerView attach the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_stats_infos, parent, false);
        return new InfosViewHolder(view);
    }

    @Override
    public void onBindViewHolder(InfosViewHolder holder, int position) {
        holder.setData(position);
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    public class InfosViewHolder extends RecyclerView.ViewHolder {

        private TextView tv_text;
        private TextView tv_infos;
        private ImageView iv_icone;
        private LinearLayout ll_infos;
        private View v_white_border;

        public InfosViewHolder(View itemView) {
            super(itemView);
            tv_text = (TextView) itemView.findViewById(R.id.text);
            tv_infos = (TextView) itemView.findViewById(R.id.infos);
            iv_icone = (ImageView) itemView.findViewById(R.id.image);
            ll_infos = (LinearLayout) itemView.findViewById(R.id.ll_infos);
            v_white_border = itemView.findViewById(R.id.white_border);
        }

        /**
         * Every property is set in both branches because a holder is reused for other positions
         * and would otherwise keep the previous row's icon visibility or backgrounds.
         */
        public void setData(int position) {
            final StatisticInfos info = datas.get(position);

            // -1 marks a row without an icon; GONE also frees the icon's space in the layout.
            if (info.icone != -1) {
                iv_icone.setVisibility(View.VISIBLE);
                iv_icone.setImageResource(info.icone);
            } else {
                iv_icone.setVisibility(View.GONE);
            }

            tv_infos.setText(info.infos);
            tv_text.setText(info.text);
            tv_text.setTypeface(null, info.bold ? Typeface.BOLD : Typeface.NORMAL);

            // Stripes the rows: odd positions, for example 1 and 3, get the translucent
            // white_tr_stat color, while 0, 2 and 4 stay transparent.
            if (position % 2 == 1) {
                itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.white_tr_stat));
            } else {
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }
            // white_layer tints only the inner value container, on top of the row stripe.
            if (info.white_layer)
                ll_infos.setBackgroundColor(ContextCompat.getColor(context, R.color.white_tr_stat_2));
            else
                ll_infos.setBackgroundColor(Color.TRANSPARENT);
        }

    }

}
