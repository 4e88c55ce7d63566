package com.tallarix.ellcie_mobile_app_driver.model;

import com.google.firebase.database.DataSnapshot;

/**
 * A data labelling protocol read from Firebase: its name (the node's key), its parameters and its
 * labels.
 */
public class DataLabelingProtocol {

    private String mName = "";
    private DataLabelingParameters mDataLabelingParameters = new DataLabelingParameters();
    private DataLabelingLabels mDataLabelingLabels = new DataLabelingLabels();

    public DataLabelingProtocol() {
    }

    /**
     * @param dataSnapshot the protocol's node; its key is the protocol's name.
     */
    public void setParametersFromFirebase(DataSnapshot dataSnapshot) {
        mName = dataSnapshot.getKey();
        mDataLabelingParameters.setParametersFromFirebase(dataSnapshot);
        mDataLabelingLabels.setLabelsFromFirebase(dataSnapshot);
    }

    public String getName() {
        return mName;
    }

    public DataLabelingParameters getDataLabelingParameters() {
        return mDataLabelingParameters;
    }

    public DataLabelingLabels getDataLabelingLabels() {
        return mDataLabelingLabels;
    }

    @Override
    public String toString() {
        return "protocol : " + mName + mDataLabelingParameters.toString() + mDataLabelingLabels.toString();
    }
}
