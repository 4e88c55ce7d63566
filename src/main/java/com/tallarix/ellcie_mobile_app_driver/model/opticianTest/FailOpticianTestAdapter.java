/*
 * RecyclerView adapter that lists InstructionOpticianTest items, each row showing HTML-formatted
 * text beside an image resource. onCreateViewHolder inflates the row layout, and onBindViewHolder
 * hands the position to the holder's setData. setData reads that item from the shared public datas
 * list and styles the row. getItemCount reads datas.size() directly, so a caller that changes the
 * list must notify the adapter itself.
 */
package com.tallarix.ellcie_mobile_app_driver.model.opticianTest;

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

public class FailOpticianTestAdapter extends RecyclerView.Adapter<FailOpticianTestAdapter.InfosViewHolder> {

    public List<InstructionOpticianTest> datas;
    private Context mContext;

    public FailOpticianTestAdapter(List<InstructionOpticianTest> datas, Context mContext) {
        this.datas = datas;
        this.mContext = mContext;
    }

    @Override
    public InfosViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new InfosViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_instructions_optician_test, parent, false));
    }

    @Override
    public void onBindViewHolder(InfosViewHolder holder, int position) {
        holder.setData(position);
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    /**
     * Non-static inner class, so it can read the adapter's datas and mContext.
     */
    public class InfosViewHolder extends RecyclerView.ViewHolder {

        private TextView tv_text;
        private ImageView iv_image;

        public InfosViewHolder(View itemView) {
            super(itemView);
            tv_text = (TextView)itemView.findViewById(R.id.instruction_optician_test_text_view);
            iv_image = (ImageView) itemView.findViewById(R.id.instruction_image);
        }


        @SuppressWarnings("deprecation")
        private Spanned fromHtml(String html){
            if(html == null){
                // return null if the html is null
                return null;
            }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                // FROM_HTML_MODE_LEGACY is the behaviour that was used for versions below android N
                // we are using this flag to give a consistent behaviour
                return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
            } else {
                return Html.fromHtml(html);
            }
        }

        public void setData(int position) {
            InstructionOpticianTest instructionData = datas.get(position);
            tv_text.setText(fromHtml(instructionData.getText()));
            iv_image.setImageResource(instructionData.getImageId());
            // Odd positions get the white_tr_stat colour and even ones are reset to transparent.
            // The reset matters because recycled views keep their last background, for example a
            // view bound at position 3 and then at 4.
            if (position % 2 == 1) {
                itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white_tr_stat));
            } else {
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }
            // The empty listener makes the row clickable without doing anything on a tap.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
    }
}
