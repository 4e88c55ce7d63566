/*
 * Lets the user pick a data-labeling protocol from a spinner, then builds a labeled spinner for
 * each of that protocol's parameters. setProtocols must run before the view is created, because
 * the protocol spinner is filled once from mProtocols in the same order, so a spinner position
 * indexes straight into that list. Each new selection clears and rebuilds the parameter rows and
 * the map of parameter spinners. The OK button reads each spinner's chosen value by parameter
 * name, saves the map through TripController, then opens the labeling page for the selected
 * protocol.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.dataLabeling;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.controllers.TripController;
import com.tallarix.ellcie_mobile_app_driver.fragments.BaseFragment;
import com.tallarix.ellcie_mobile_app_driver.model.DataLabelingParameters;
import com.tallarix.ellcie_mobile_app_driver.model.DataLabelingProtocol;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProtocolChoicePage extends BaseFragment {

    private static final String TAG = "ProtocolChoicePage";

    private String mText = "";

    private boolean mNightMode = false;

    /**
     * Keyed by parameter name; it is rebuilt on every protocol selection and read by the OK
     * handler to collect the chosen values.
     */
    private HashMap<String, Spinner> mParametersSpinners;
    private Spinner mProtocolChoiceSpinner;
    /**
     * Starts empty, so without setProtocols the protocol spinner has no items and no parameters
     * are shown.
     */
    private List<DataLabelingProtocol> mProtocols = new ArrayList<>();
    /**
     * Set only in onItemSelected; the OK handler reads it, so the OK button stays hidden until it
     * is set.
     */
    private DataLabelingProtocol mProtocolSelected;
    private Button mOkButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Logger.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
    }

    public void setLabels(String text)
    {
        mText = text;
    }

    public void setProtocols(List<DataLabelingProtocol> protocols)
    {
        mProtocols = protocols;
        Logger.d(TAG, "protocols : ");
    }

    /**
     * Uses the system display density and truncates: at density 3.0, 40 dp gives 120 px.
     */
    private static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,@Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.page_protocol_choice, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getMainActivity().animateToolbarTrip(mNightMode, true, false);
        getMainActivity().setTextBack("Choix du protocol", true);

        mParametersSpinners = new HashMap<>();

        final LinearLayout mainLayout = view.findViewById(R.id.protocol_choice_parameters_layout);
        mOkButton = view.findViewById(R.id.protocol_choice_parameters_ok);
        mOkButton.setVisibility(View.GONE);
        mProtocolChoiceSpinner = view.findViewById(R.id.protocol_choice_spinner);
        ArrayList<String> protocolsNameList = new ArrayList<>();
        for (DataLabelingProtocol protocol : mProtocols)
            protocolsNameList.add(protocol.getName());
        // Names are added in mProtocols order, so the spinner position given to onItemSelected is
        // the index into mProtocols.
        mProtocolChoiceSpinner.setAdapter(new ArrayAdapter<Object>(getHomeActivity(), android.R.layout.simple_spinner_item, protocolsNameList.toArray()));
        mProtocolChoiceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                mOkButton.setVisibility(View.VISIBLE);

                // Removes the previous protocol's rows and spinner references, so the map and the
                // layout hold only the current protocol's parameters.
                mainLayout.removeAllViews();
                mProtocolSelected = mProtocols.get(position);
                mParametersSpinners.clear();


                // Labels go in the left column and spinners in the right; both use 40 dp height
                // with a 20 dp bottom margin, so each label lines up with its spinner.
                LinearLayout firstBloc = new LinearLayout(getHomeActivity());
                LinearLayout.LayoutParams paramsBoc = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                paramsBoc.setMarginEnd(dpToPx(10));
                firstBloc.setLayoutParams(paramsBoc);
                firstBloc.setOrientation(LinearLayout.VERTICAL);
                LinearLayout secondBloc = new LinearLayout(getHomeActivity());
                LinearLayout.LayoutParams paramsBoc2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                secondBloc.setLayoutParams(paramsBoc2);
                secondBloc.setOrientation(LinearLayout.VERTICAL);

                Logger.d(TAG, "Protocol selected : " + mProtocolSelected.toString());
                // One label and spinner pair per parameter, in the iteration order of the
                // protocol's parameter map.
                for(Map.Entry<String, List<DataLabelingParameters.ParameterValue>> curParam : mProtocolSelected.getDataLabelingParameters().getParameters().entrySet())
                {

                    final List<DataLabelingParameters.ParameterValue> paramValues = curParam.getValue();
                    final TextView label = new TextView(getHomeActivity());
                    LinearLayout.LayoutParams paramsParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(40));
                    paramsParam.setMargins(0, 0, 0, ProtocolChoicePage.dpToPx(20));
                    label.setLayoutParams(paramsParam);
                    label.setTextColor(getResources().getColor(R.color.colorAccent));
                    label.setText(curParam.getKey() + " : ");
                    firstBloc.addView(label);
                    Spinner parameterSpinner = new Spinner(getHomeActivity());
                    LinearLayout.LayoutParams paramsSpin = new LinearLayout.LayoutParams(
                            ProtocolChoicePage.dpToPx(150),
                            dpToPx(40));
                    paramsSpin.setMargins(0, 0, 0, dpToPx(20));
                    parameterSpinner.setLayoutParams(paramsSpin);
                    // The items are the ParameterValue objects themselves, so both the shown text
                    // and the value saved on OK come from their toString.
                    parameterSpinner.setAdapter(new ArrayAdapter<Object>(getHomeActivity(), android.R.layout.simple_spinner_item, paramValues.toArray()));
                    // Counts up to the first value flagged as default: for values a, b (default)
                    // and c, the loop stops at position 1 and selects b; if no value is flagged,
                    // the spinner keeps its first item.
                    int BuiltInSensorPos = 0;
                    for (DataLabelingParameters.ParameterValue value : paramValues)
                    {
                        if (value.isDefault()) {
                            Logger.d(TAG, "Default value : " + value.getName());
                            parameterSpinner.setSelection(BuiltInSensorPos);
                            break;
                        }
                        BuiltInSensorPos += 1;
                    }
                    secondBloc.addView(parameterSpinner);
                    mParametersSpinners.put(curParam.getKey(), parameterSpinner);
                }

                mainLayout.addView(firstBloc);
                mainLayout.addView(secondBloc);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Maps each parameter name to the toString of its spinner's current selection; one
                // entry per spinner in mParametersSpinners.
                HashMap<String, String> savingMap = new HashMap<>();
                for (Map.Entry<String, Spinner> entry : mParametersSpinners.entrySet())
                {
                    Spinner parameterSpinner = entry.getValue();
                    Logger.d(TAG, "param : " + entry.getKey());
                    Logger.d(TAG, "param value : " + parameterSpinner.getSelectedItem().toString());
                    savingMap.put(entry.getKey(), parameterSpinner.getSelectedItem().toString());
                }
                // The parameters are saved before the labeling page is shown for the same
                // protocol.
                TripController.getInstance(getHomeActivity()).saveProtocolParameters(mProtocolSelected.getName(), savingMap);
                TripController.getInstance(getHomeActivity()).showDataLabelingPage(mProtocolSelected);

            }
        });
    }

}
