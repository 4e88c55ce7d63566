/*
 * Binds a list of TroubleModel entries into rows that each show a main text, an optional sub text
 * and an image resource. Backgrounds alternate between rows, in the opposite order to the device
 * list adapter. The list is held by reference, so its owner can change it and then notify the
 * adapter.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.linking;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.R;

import java.util.List;

public class TroublesListAdapter extends RecyclerView.Adapter<TroublesListAdapter.InfosViewHolder> {

    private Context context;
    /**
     * The caller's own list is kept here; the adapter makes no copy.
     */
    public List<TroublesListPage.TroubleModel> datas;

    /**
     * Constructor of the adapter.
     */
    public TroublesListAdapter(List<TroublesListPage.TroubleModel> datas, Context context) {
        this.datas = datas;
        this.context = context;
    }

    @Override
    public InfosViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new InfosViewHolder(LayoutInflater.from(context).inflate(R.layout.item_trouble_list, parent, false));
    }

    @Override
    public void onBindViewHolder(InfosViewHolder holder, int position) {
        holder.setData(position);
    }


    @Override
    public int getItemCount() {
        // The item count is read live from the list, so the list must be non-null before the
        // RecyclerView asks for items.
        return datas.size();
    }


    /**
     * View Holder class for a trouble item of the list.
     */
    public class InfosViewHolder extends RecyclerView.ViewHolder {

        private TextView tv_text;
        private TextView tv_subText;
        private ImageView iv_image;

        /**
         * Constructor of the InfoViewHolder.
         */
        public InfosViewHolder(View itemView) {
            super(itemView);

            tv_text = (TextView) itemView.findViewById(R.id.text);
            tv_subText = (TextView) itemView.findViewById(R.id.text2);
            iv_image = (ImageView) itemView.findViewById(R.id.image);
        }

        /**
         * Binds the trouble at the given position; the sub text is hidden when absent and
         * the background alternates between items.
         *
         * @param position
         */
        public void setData(final int position) {
            // The row reads its model by position from the shared list, so the list must not
            // change without notifying the adapter.
            final TroublesListPage.TroubleModel data = datas.get(position);
            tv_text.setText(data.text);
            tv_subText.setText(data.subText);
            // Only a null sub text hides the line; an empty string still leaves it visible.
            // Visibility is set both ways because recycled holders may carry the state of an
            // earlier row.
            tv_subText.setVisibility(data.subText == null ? View.GONE : View.VISIBLE);
            // The image field is used as a drawable resource id.
            iv_image.setImageResource(data.image);

            // Odd positions are tinted with white_tr_stat and even positions are transparent. Row
            // 0 is clear and row 1 is tinted, the reverse of DeviceListAdapter.
            if (position % 2 == 1) {
                itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.white_tr_stat));
            } else {
                itemView.setBackgroundColor(0x00000000);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
    }
}
