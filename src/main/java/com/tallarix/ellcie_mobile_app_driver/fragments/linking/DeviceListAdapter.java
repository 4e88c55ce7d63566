/*
 * Binds a list of DeviceModel entries into rows that show name, MAC address and data, with
 * alternating row backgrounds. Tapping a row shows the host MainActivity's action bar. In graphics
 * mode it then opens DataFormPage; otherwise it passes the tapped model to the selection callback.
 * Finally it darkens the tapped row. The list is held by reference, so the owner can add entries
 * and notify the adapter.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.linking;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.ApplicationEllcie;
import com.tallarix.ellcie_mobile_app_driver.MainActivity;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetGeneric;
import com.tallarix.ellcie_mobile_app_driver.fragments.host.DataFormPage;

import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.InfosViewHolder> {

    /**
     * This must be a MainActivity: the row click handler casts it and would throw a
     * ClassCastException otherwise.
     */
    private Context context;
    private EllcieCallbackGetGeneric<DeviceListPage.DeviceModel> mCbItemSelected;
    /**
     * This is the caller's list itself, not a copy. Changes made to it through this field or by
     * the owner show up after the adapter is notified.
     */
    public List<DeviceListPage.DeviceModel> datas;

    /**
     * Constructor of the adapter.
     */
    public DeviceListAdapter(List<DeviceListPage.DeviceModel> datas, Context context,
                             EllcieCallbackGetGeneric<DeviceListPage.DeviceModel> itemSelected) {
        this.datas = datas;
        this.context = context;
        mCbItemSelected = itemSelected;
    }

    @Override
    public InfosViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new InfosViewHolder(LayoutInflater.from(context).inflate(R.layout.item_device_list, parent, false));
    }

    @Override
    public void onBindViewHolder(InfosViewHolder holder, int position) {
        holder.setData(position);
    }


    @Override
    public int getItemCount() {
        // The row count follows the list size directly, so the list must not be null.
        return datas.size();
    }


    /**
     * View Holder class for a device item of the list.
     */
    public class InfosViewHolder extends RecyclerView.ViewHolder {

        private TextView tv_name;
        private TextView tv_infos;
        private TextView tv_data;

        /**
         * Constructor of the InfoViewHolder.
         */
        public InfosViewHolder(View itemView) {
            super(itemView);

            tv_data = (TextView) itemView.findViewById(R.id.data);
            tv_name = (TextView) itemView.findViewById(R.id.name);
            tv_infos = (TextView) itemView.findViewById(R.id.infos);
        }

        /**
         * Binds the device at the given position and sets the style and click behaviour of the item.
         *
         * @param position
         */
        public void setData(final int position) {
            // The model is captured as final so the click listener reports the row bound here.
            final DeviceListPage.DeviceModel data = datas.get(position);
            tv_name.setText(data.name);
            tv_infos.setText(data.macAddress);
            tv_data.setText(data.data);
            // Odd positions are transparent and even positions use white_tr_stat. For example, row
            // 0 is tinted, row 1 is clear and row 2 is tinted. Both branches set a color, so
            // recycled rows don't keep a stale background.
            if (position % 2 == 1) {
                itemView.setBackgroundColor(0x00000000);
            } else {
                itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.white_tr_stat));
            }

            // A new listener replaces the old one on every bind, so a recycled row always reports
            // its current model.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity activity = (MainActivity) context;
                    if (activity.getSupportActionBar() != null)
                        activity.getSupportActionBar().show();

                    // In graphics mode open DataFormPage.
                    // Otherwise send callback on item selected (EllcieCallbackGetGeneric<DeviceListPage.DeviceModel>.done).
                    if (((ApplicationEllcie)context.getApplicationContext()).graphicsMode()) {
                        activity.navigateTo(new DataFormPage());
                    }
                    else {
                        // A null callback is allowed; in that case the tap only updates the action
                        // bar and background.
                        if (mCbItemSelected != null)
                            mCbItemSelected.done(data);
                    }
                    // This highlight lasts until the row is bound again, when setData restores the
                    // alternating color.
                    itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.black_tr_light));
                }
            });
        }
    }
}
