/*
 * Shows LogItem entries in a list: the ArrayAdapter base holds the items, and getView fills one
 * adapter_list_logs row per position with the item's ID and its trace text.
 */
package com.tallarix.ellcie_mobile_app_driver.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger.LogItem;

import java.util.List;

public class ListLogsAdapter extends ArrayAdapter<LogItem>
{
    private final String TAG = "ListLogsAdapter";

    public ListLogsAdapter(@NonNull Context context, int resource, @NonNull List<LogItem> objects)
    {
        super(context, resource, objects);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Logger.d(TAG, "ListLogsAdapter: getView");
        // A row is inflated only when there is no recycled view to reuse; otherwise the old view's
        // text views are overwritten below.
        if (convertView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.adapter_list_logs, null);
        }

        // Get the data item for this position
        LogItem logItem = getItem(position);

        // A null item makes getView return the view without touching its text views.
        if (logItem == null)
        {
            Logger.e(TAG, "ListLogsAdapter: getView: logItem is null");
            return convertView;
        }

        TextView iTitleTextView = convertView.findViewById(R.id.adapter_logs_title_textview);
        TextView iTexteTextView = convertView.findViewById(R.id.adapter_logs_texte_textview);

        // The title shows the ID followed by a bar, so an ID of 12 reads 12|.
        iTitleTextView.setText(logItem.getID() + "|");
        iTexteTextView.setText(logItem.getTrace());
        return convertView;
    }
}
