/*
 * Reads parameter definitions from a Firebase snapshot into a map from parameter name to its list
 * of allowed values. Under "parameters", each child with a "values" node gets a list. Each value
 * child adds a ParameterValue only if it has a "default" node, whose text is read as a boolean.
 * Loading replaces the map. addParameter then puts into that same map, so it needs an earlier load
 * of an existing snapshot, and toString walks the map to build a log string.
 */
package com.tallarix.ellcie_mobile_app_driver.model;

import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.google.firebase.database.DataSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataLabelingParameters {
    public static final String TAG = "DataLabelingParameters";
    public static final String NODE_PARAMETERS = "parameters";
    public static final String NODE_PARAM_VALUES = "values";
    public static final String NODE_PARAM_VALUE_DEFAULT = "default";

    /* parameter name, then list of corresponding values */
    private HashMap<String, List<ParameterValue>> mParameters;

    public HashMap<String, List<ParameterValue>> getParameters() {
        return mParameters;
    }

    /**
     * put replaces any list already stored under the same name. mParameters is created only by
     * setParametersFromFirebase, so that must have run first with an existing snapshot.
     */
    public void addParameter(String name, List<ParameterValue> values) {
        mParameters.put(name, values);
    }

    public void setParametersFromFirebase(DataSnapshot dataSnapshot) {
        if (!dataSnapshot.exists()) {
            return;
        }

        // Rebuilt before checking for "parameters", so an existing snapshot without that node
        // leaves an empty map.
        mParameters = new HashMap<>();
        if (dataSnapshot.hasChild(NODE_PARAMETERS)) {
           for (DataSnapshot param: dataSnapshot.child(NODE_PARAMETERS).getChildren()) {
                Logger.d(TAG, "param name : " + param.getKey());
                if (param.hasChild(NODE_PARAM_VALUES)) {
                    // Values keep the order in which getChildren returns them.
                    List<ParameterValue> values = new ArrayList<>();
                    for (DataSnapshot value : param.child(NODE_PARAM_VALUES).getChildren()) {
                        Logger.d(TAG, "param value name : " + value.getKey());
                        // Value nodes without "default" are dropped. A parameter whose values all
                        // lack it still gets an empty list.
                        if (value.hasChild(NODE_PARAM_VALUE_DEFAULT)) {
                            ParameterValue param_value = new ParameterValue(
                                    value.getKey(),
                                    Boolean.parseBoolean(value.child(NODE_PARAM_VALUE_DEFAULT).getValue().toString()));
                            Logger.d(TAG, "param value default : " + value.child(NODE_PARAM_VALUE_DEFAULT).getValue().toString());
                            values.add(param_value);
                        }
                    }
                    // Put after the loop, so a parameter is recorded even when its list ends up
                    // empty.
                    mParameters.put(param.getKey(), values);
                }
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder stringData = new StringBuilder();
        for (Map.Entry<String, List<ParameterValue>> param: mParameters.entrySet()) {
            stringData.append("parameter name : " + param.getKey());
            stringData.append("\n values : " + param.getKey() + "\n");
            for (ParameterValue value: param.getValue()) {
                // Uses toString, which gives only the value name; getFullString also includes the
                // default flag.
                stringData.append(value.toString() + "\n");
            }
        }
        return stringData.toString();
    }

    public class ParameterValue {
        private String mName;
        private boolean mDefault;

        public ParameterValue(String name, boolean isDefault) {
            this.mName = name;
            this.mDefault = isDefault;
        }

        public String getName() {
            return mName;
        }

        public boolean isDefault() {
            return mDefault;
        }

        @Override
        public String toString() {
            return mName;
        }

        public String getFullString() {
            // For name "night" with default true, this gives "value = night', default = true".
            String result = "value = " + mName + "', default = " + mDefault;
            return result;
        }
    }
}
