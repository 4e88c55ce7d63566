/*
 * Shows a page listing six troubleshooting hints for a failed glasses calibration, with two ways
 * out: retrying the trip or contacting support, both handed to the trip controller singleton. The
 * rows are built once in onViewCreated from string resources and passed to a
 * MalfunctionListAdapter that keeps the same list instance, so the page and the adapter share one
 * list. The trip toolbar is turned on when the view is created and turned back off when the view
 * is destroyed.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.trip;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.controllers.TripController;
import com.tallarix.ellcie_mobile_app_driver.fragments.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class CalibrationMalfunctionPage extends BaseFragment implements View.OnClickListener {

    /**
     * Only read, never assigned in this class, so both toolbar calls pass false.
     */
    private boolean mNightMode = false;
    private Button mButtonContactSupport;
    private MalfunctionListAdapter adapter;
    /**
     * Same list object the adapter renders, so its contents can be replaced in place without
     * handing the adapter a new list.
     */
    private List<TroubleModel> datas;

    //*****************************************************************************
    //                              Override
    //*****************************************************************************

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.page_malfunction_calibration, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Called with true here and with false in onDestroyView, so the two calls bracket the
        // view's lifetime.
        getMainActivity().animateToolbarTrip(mNightMode, true, false);
        getMainActivity().setTextBack("", true);

        getHomeActivity().hideMenu();
        // The fragment itself handles the retry button, and onClick routes by view id; the support
        // button below gets its own anonymous listener instead.
        view.findViewById(R.id.malfunction_retry_trip_button).setOnClickListener(this);
        RecyclerView listView = view.findViewById(R.id.recycler);

        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Every row uses the two-argument constructor, so subText stays null and the adapter hides
        // each row's second line.
        datas = getFakeList();
        adapter = new MalfunctionListAdapter(datas, getActivity());
        mButtonContactSupport = view.findViewById(R.id.malfunction_contact_support_button);
        mButtonContactSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TripController.getInstance(getHomeActivity()).showContactSupport();
            }
        });

        listView.setAdapter(adapter);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getMainActivity().animateToolbarTrip(mNightMode, false, false);
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.malfunction_retry_trip_button) {
            TripController.getInstance(getHomeActivity()).onRetryMalfuntionPageClicked();
        }
    }
    //*****************************************************************************
    //                              Inner Type
    //*****************************************************************************

    public class TroubleModel {
        public int image;
        public String text;
        public String subText;

        public TroubleModel(int image, String text) {
            this.image = image;
            this.text = text;
        }

        public TroubleModel(int image, String text, String subText) {
            this.image = image;
            this.text = text;
            this.subText = subText;
        }
    }

    /**
     * Clears and refills the shared list instead of assigning a new one, because the adapter holds
     * this same reference; notifyDataSetChanged then rebinds every row.
     */
    private void refresh(List<TroubleModel> modelList) {
        datas.clear();
        datas.addAll(modelList);

        adapter.notifyDataSetChanged();
    }

    /**
     * Builds a new list of six rows from the calibration hint strings 1 to 6 in order, all with
     * the same circle icon; getString needs the fragment to be attached.
     */
    private List<TroubleModel> getFakeList() {
        List<TroubleModel> troubleModelList = new ArrayList<>();

        troubleModelList.add(new TroubleModel(R.drawable.icone_circle, getString(R.string.malfunction_calibration_glasses_1)));
        troubleModelList.add(new TroubleModel(R.drawable.icone_circle, getString(R.string.malfunction_calibration_glasses_2)));
        troubleModelList.add(new TroubleModel(R.drawable.icone_circle, getString(R.string.malfunction_calibration_glasses_3)));
        troubleModelList.add(new TroubleModel(R.drawable.icone_circle, getString(R.string.malfunction_calibration_glasses_4)));
        troubleModelList.add(new TroubleModel(R.drawable.icone_circle, getString(R.string.malfunction_calibration_glasses_5)));
        troubleModelList.add(new TroubleModel(R.drawable.icone_circle, getString(R.string.malfunction_calibration_glasses_6)));


        return troubleModelList;
    }
}
