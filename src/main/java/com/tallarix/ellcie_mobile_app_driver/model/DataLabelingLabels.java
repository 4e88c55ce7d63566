/*
 * Builds a map of labels from a Firebase snapshot. Each child under "labels" that has both a
 * "color" and a "label" node becomes a LabelValue, keyed by the child's key, which also serves as
 * its id. Each load of an existing snapshot replaces the whole map. A snapshot that does not exist
 * leaves the earlier map in place, or null if nothing has been loaded yet. getLabels returns the
 * map itself.
 */
package com.tallarix.ellcie_mobile_app_driver.model;

import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.google.firebase.database.DataSnapshot;

import java.util.HashMap;
import java.util.Map;

public class DataLabelingLabels {
    public static final String TAG = "DataLabelingLabels";

    public static final String NODE_LABELS = "labels";
    public static final String NODE_LABEL = "label";
    public static final String NODE_COLOR = "color";

    private HashMap<String, LabelValue> mLabels;

    public void setLabelsFromFirebase(DataSnapshot dataSnapshot) {
        if (!dataSnapshot.exists()) {
            return;
        }

        // The map is rebuilt before checking for "labels", so an existing snapshot without that
        // node leaves an empty map.
        mLabels = new HashMap<>();
        if (dataSnapshot.hasChild(NODE_LABELS)) {
            for (DataSnapshot label : dataSnapshot.child(NODE_LABELS).getChildren()) {
                Logger.d(TAG, "label name : " + label.getKey());
                // An entry that lacks either child is skipped, after the name has already been
                // logged.
                if (label.hasChild(NODE_COLOR) && label.hasChild(NODE_LABEL))
                    mLabels.put(label.getKey(), new LabelValue(
                            label.child(NODE_COLOR).getValue().toString(),
                            label.child(NODE_LABEL).getValue().toString(),
                            label.getKey()));
            }
        }
    }

    /**
     * Returns the internal map, which stays null until a snapshot that exists has been loaded.
     */
    public HashMap<String, LabelValue> getLabels() {
        return mLabels;
    }

    @Override
    public String toString() {
        StringBuilder stringData = new StringBuilder();
        // Each entry is printed as its key followed by its LabelValue text.
        for (Map.Entry<String, LabelValue> label: mLabels.entrySet()) {
            stringData.append("\n \n + label name : " + label.getKey() + "\n");
            stringData.append(label.getValue().toString() + "\n");
        }
        return stringData.toString();
    }

    /**
     * An inner class, not a static one, so each instance is created through a DataLabelingLabels
     * object.
     */
    public class LabelValue {
        private String mColor;
        private String mLabelName;
        private String mLabelId;


        public LabelValue(String color, String labelName, String labelId) {
            this.mColor = color;
            this.mLabelName = labelName;
            this.mLabelId = labelId;
        }

        public String getColor() {
            return mColor;
        }

        public String getLabelName() {
            return mLabelName;
        }
        public String getLabelId() {return mLabelId;}

        @Override
        public String toString() {
            // Only the colour is printed; the label name and id are left out.
            String result = "color = " + mColor;
            return result;
        }
    }
}
