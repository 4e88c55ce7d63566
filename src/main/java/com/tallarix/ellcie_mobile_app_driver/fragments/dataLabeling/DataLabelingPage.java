/*
 * Shows one colored button per label of the protocol given to setProtocol, which must be called
 * before the view is created. The buttons are split alternately between two vertical columns.
 * Tapping a button speaks its text through VoiceMessageManager and has TripController record the
 * current time against the label's id. The finish button asks TripController to show the gauge.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.dataLabeling;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.controllers.TripController;
import com.tallarix.ellcie_mobile_app_driver.fragments.BaseFragment;
import com.tallarix.ellcie_mobile_app_driver.model.DataLabelingLabels;
import com.tallarix.ellcie_mobile_app_driver.model.DataLabelingProtocol;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.tallarix.ellcie_mobile_app_driver.vocale.VoiceMessageManager;

import java.util.HashMap;
import java.util.Map;

public class DataLabelingPage extends BaseFragment{

    private static final String TAG = "DataLabelingPage";
    private String mText = "";
    /**
     * Passed to the toolbar animation as its first argument and never changed here.
     */
    private boolean mNightMode = false;

    private DataLabelingProtocol mProtocol;
    private Button mStopDataLabelingButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Logger.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
    }

    public void setProtocol(DataLabelingProtocol protocol)
    {
        mProtocol = protocol;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,@Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.page_data_labeling, container, false);
    }

    /**
     * Scales by the system display density and truncates: at density 2.0, 20 dp gives 40 px, and
     * at 1.5, 15 dp gives 22 px.
     */
    private static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getMainActivity().animateToolbarTrip(mNightMode, true, false);
        getMainActivity().setTextBack("Activités", false);


        LinearLayout labelsLayout = view.findViewById(R.id.data_labeling_labels_layout);
        mStopDataLabelingButton = view.findViewById(R.id.data_labeling_finish_button);

        // HashMap iteration order is not defined, so the button order need not match any order in
        // the protocol definition.
        HashMap<String, DataLabelingLabels.LabelValue> labels = mProtocol.getDataLabelingLabels().getLabels();

        // The 20 dp end margin on the first column is the only gap between the two columns.
        LinearLayout firstBloc = new LinearLayout(getHomeActivity());
        LinearLayout.LayoutParams paramsBoc = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsBoc.setMarginEnd(dpToPx(20));
        firstBloc.setLayoutParams(paramsBoc);
        firstBloc.setOrientation(LinearLayout.VERTICAL);
        LinearLayout secondBloc = new LinearLayout(getHomeActivity());
        LinearLayout.LayoutParams paramsBoc2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        secondBloc.setLayoutParams(paramsBoc2);
        secondBloc.setOrientation(LinearLayout.VERTICAL);

        int i = 0;
        for (Map.Entry<String, DataLabelingLabels.LabelValue> label : labels.entrySet())
        {
            final DataLabelingLabels.LabelValue labelValue = label.getValue();

            final Button button = new Button(getHomeActivity());
            // Every button is a fixed 150 by 80 dp with a 20 dp bottom margin.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    dpToPx(150),
                    dpToPx(80));
            params.setMargins(0, 0, 0, dpToPx(20));
            button.setLayoutParams(params);
            button.setTextColor(getResources().getColor(R.color.colorAccent));
            try {
                // Color.parseColor throws on a string it cannot parse; the catch then falls back
                // to a black background.
                button.setBackgroundColor(Color.parseColor(labelValue.getColor()));
            }
            catch (Exception e)
            {
                button.setBackgroundColor(Color.BLACK);
                Logger.d(TAG, "Could not parse color");
                Logger.d(TAG, e.toString());
            }
            button.setText(labelValue.getLabelName());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The timestamp is taken at tap time as milliseconds since the epoch and
                    // written as a string.
                    String time = "" + System.currentTimeMillis();
                    String text = ((Button)view).getText().toString();
                    VoiceMessageManager.getInstance(getHomeActivity()).speakText(text);
                    TripController.getInstance(getHomeActivity()).writeLabelingTimestamp(time, labelValue.getLabelId());
                    Logger.d(TAG, "Button text : " + text);
                }
            });
            // Even indices go left and odd ones right: labels 0, 2 and 4 fill the first column,
            // and 1 and 3 the second.
            if (i%2 == 0)
                firstBloc.addView(button);
            else
                secondBloc.addView(button);

            i++;
        }

        labelsLayout.addView(firstBloc);
        labelsLayout.addView(secondBloc);

        mStopDataLabelingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TripController.getInstance(getHomeActivity()).showGauge();
            }
        });
    }
}
