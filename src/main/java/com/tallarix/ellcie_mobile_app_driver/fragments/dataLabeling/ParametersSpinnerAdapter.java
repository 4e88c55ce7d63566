/*
 * An ArrayAdapter for spinners over a list of ParameterValue items. The count and items come
 * straight from the list given to the constructor, and the row views come from ArrayAdapter
 * itself, which shows each item's toString.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.dataLabeling;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.model.DataLabelingParameters;

import java.util.ArrayList;

public class ParametersSpinnerAdapter extends ArrayAdapter<DataLabelingParameters.ParameterValue>{

    private Context mContext;
    private ArrayList<DataLabelingParameters.ParameterValue> mParameters;

    /**
     * The resource must be a layout whose root is a TextView, since both view methods cast the
     * superclass result to TextView.
     */
    public ParametersSpinnerAdapter(@NonNull Context context, int resource, ArrayList<DataLabelingParameters.ParameterValue> parameters) {
        super(context, resource, parameters);

        mParameters = parameters;
        mContext = context;
    }


    @Override
    public int getCount(){
        return mParameters.size();
    }

    @Override
    public DataLabelingParameters.ParameterValue getItem(int position){
        return mParameters.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        TextView textView = (TextView) super.getView(position, convertView, parent);
        return textView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent){
        TextView textView = (TextView) super.getDropDownView(position, convertView, parent);
        return textView;
    }

    /**
     * Each item's id is its position in the list.
     */
    @Override
    public long getItemId(int position){
        return position;
    }

}
