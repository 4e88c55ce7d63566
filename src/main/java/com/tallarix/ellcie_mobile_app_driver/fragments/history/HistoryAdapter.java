/*
 * Binds HistoryInfos entries to RecyclerView rows, one row per list element, showing the type, the
 * infos and the formatted date. The list is public and held by reference, so HistoryPage removes
 * swiped entries straight from it and then notifies this adapter; getItemCount reads the list's
 * current size on each call.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.history;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.MyViewHolder> {

    public List<HistoryInfos> historyInfosList;
    private Context context;

    public HistoryAdapter(List<HistoryInfos> historyInfosList, Context context) {
        this.historyInfosList = historyInfosList;
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.item_history,parent, false));
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.setData(position);
    }

    @Override
    public int getItemCount() {
        return historyInfosList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView tv_type, tv_date, tv_infos;
        /**
         * Each holder owns its own formatter. The pattern prints day/month/year, then the hour and
         * the minutes split by a literal h, so 14:07 shows as 14h07.
         */
        private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH'h'mm");

        public MyViewHolder(View itemView) {
            super(itemView);
            this.tv_type = (TextView) itemView.findViewById(R.id.type);
            this.tv_date = (TextView) itemView.findViewById(R.id.date);
            this.tv_infos = (TextView) itemView.findViewById(R.id.infos);
        }

        public void setData(int position) {
            HistoryInfos histo = historyInfosList.get(position);
            // Rows alternate background by position parity: even positions get black_tr_light and
            // odd ones transparent, so after a removal the shifted rows must be rebound to keep
            // the stripes.
            this.itemView.setBackgroundColor(ContextCompat.getColor(context, position % 2 == 0 ? R.color.black_tr_light : R.color.transparent));
            tv_type.setText(histo.type);
            tv_infos.setText(histo.infos);
            tv_date.setText(simpleDateFormat.format(histo.date));
        }
    }
}
