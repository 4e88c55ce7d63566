/*
 * Shows a scrolling list of optician-test instructions, each row pairing HTML-formatted text with
 * an image. RecyclerView asks this adapter for the row count and for new rows, then binds each row
 * by position. Binding goes through the view holder, which reads the matching entry from the
 * shared list, renders its text and image, and tints every odd row. The adapter and its holders
 * share the list and the context given at construction.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.opticianTest.adapter;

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
import com.tallarix.ellcie_mobile_app_driver.model.opticianTest.InstructionOpticianTest;

import java.util.List;

public class InstructionsOpticianTestAdapter extends
        RecyclerView.Adapter<InstructionsOpticianTestAdapter.InfosViewHolder> {

    /**
     * Held by reference and read on every bind and count, so changes to this list show only after
     * RecyclerView is told to refresh.
     */
    public List<InstructionOpticianTest> datas;

    private Context mContext;

    public InstructionsOpticianTestAdapter(List<InstructionOpticianTest> datas, Context context) {
        this.datas = datas;
        this.mContext = context;
    }

    @Override
    public InfosViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attach set to false gives the row its layout params without
        // adding it, because RecyclerView attaches rows itself.
        return new InfosViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_instructions_optician_test,
                parent, false));
    }

    @Override
    public void onBindViewHolder(InfosViewHolder holder, int position) {
        holder.setData(position);
    }


    @Override
    public int getItemCount() {
        return this.datas.size();
    }


    public class InfosViewHolder extends RecyclerView.ViewHolder {

        private TextView       tv_text;
        private ImageView      iv_image;

        public InfosViewHolder(View itemView) {
            super(itemView);
            tv_text = (TextView) itemView.findViewById(R.id.instruction_optician_test_text_view);
            iv_image = (ImageView) itemView.findViewById(R.id.instruction_image);
        }

        /**
         * The suppression covers the one-argument Html.fromHtml, which only runs below Android N;
         * a null input yields null instead of a parse.
         */
        @SuppressWarnings("deprecation")
        private Spanned fromHtml(String html) {
            if (html == null) {
                return null;
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
                } else {
                    return Html.fromHtml(html);
                }
            }
        }

        public void setData(int position) {
            InstructionOpticianTest currentInstruction = datas.get(position);
            tv_text.setText(fromHtml(currentInstruction.getText()));
            iv_image.setImageResource(currentInstruction.getImageId());

            // Holders are recycled, so both branches must set a color or a reused row keeps the
            // old one; for example position 3 gives 3 % 2 = 1 and is tinted, while position 4 is
            // transparent.
            if ((position % 2) == 1) {
                itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white_tr_stat));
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
