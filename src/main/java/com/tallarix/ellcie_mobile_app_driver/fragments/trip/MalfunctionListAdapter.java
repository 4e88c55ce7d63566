/*
 * Binds the calibration troubleshooting rows into a RecyclerView. The adapter keeps the caller's
 * list reference, so in-place changes made by the page show after notifyDataSetChanged. Each view
 * holder inflates one row layout and fills it in setData: it renders the main text as HTML, hides
 * the second line when subText is null, and stripes the background by row position.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.trip;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.R;

import java.util.List;

public class MalfunctionListAdapter extends RecyclerView.Adapter<MalfunctionListAdapter.InfosViewHolder> {

    /**
     * Same list object as the page's; its size is read on every getItemCount, so in-place changes
     * are picked up.
     */
    public List<CalibrationMalfunctionPage.TroubleModel> datas;
    private Context context;

    /**
     * The context is used both to inflate rows and to look up the stripe colour, so it must remain
     * usable while the list is shown.
     */
    public MalfunctionListAdapter(List<CalibrationMalfunctionPage.TroubleModel> infos, Context context) {
        this.datas = infos;
        this.context = context;
    }

    @Override
    public InfosViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MalfunctionListAdapter.InfosViewHolder(LayoutInflater.from(context).inflate(R.layout.item_trouble_list, parent, false));
    }

    @Override
    public void onBindViewHolder(InfosViewHolder holder, int position) {
        holder.setData(position);
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }


    //*****************************************************************************
    //                              Inner Type
    //*****************************************************************************

    public class InfosViewHolder extends RecyclerView.ViewHolder {

        private TextView tv_text, tv_subText;
        private ImageView iv_image;

        public InfosViewHolder(View itemView) {
            super(itemView);
            tv_text = itemView.findViewById(R.id.text);
            tv_subText = itemView.findViewById(R.id.text2);
            iv_image = itemView.findViewById(R.id.image);
        }

        @SuppressWarnings("deprecation")
        private Spanned fromHtml(String html) {
            if (html == null)
                return null;
            if (Build.VERSION.SDK_INT >= 24)
                return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
            else
                return Html.fromHtml(html);
        }

        public void setData(int position) {

            CalibrationMalfunctionPage.TroubleModel notification = datas.get(position);

            tv_text.setText(fromHtml(notification.text));
            tv_subText.setText(notification.subText);

            // Visibility is set in both branches because holders are reused: a holder that last
            // showed a subText must hide it for a row without one.
            if (notification.subText == null)
                tv_subText.setVisibility(View.GONE);
            else
                tv_subText.setVisibility(View.VISIBLE);

            iv_image.setImageResource(notification.image);

            // Odd positions get the tinted background and even ones stay transparent, so rows 0, 2
            // and 4 are clear while 1, 3 and 5 are tinted. Both branches are needed because a
            // reused holder keeps its last colour.
            if(position % 2 == 1) {
                itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.white_tr_stat));
            } else {
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }
}
