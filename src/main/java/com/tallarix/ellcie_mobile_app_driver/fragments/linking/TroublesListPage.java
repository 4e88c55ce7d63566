/*
 * Shows a fixed list of four connection troubles (low battery, Bluetooth off, proximity, energy
 * saving) in a RecyclerView. Each entry is built once in onViewCreated from drawable and string
 * resources. Two buttons hand control to the ScanController singleton: one returns to scanning,
 * the other opens the support page. refresh swaps the list contents in place, so the list object
 * given to the adapter stays the same.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.linking;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.controllers.ScanController;
import com.tallarix.ellcie_mobile_app_driver.fragments.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class TroublesListPage extends BaseFragment implements View.OnClickListener
{
    private List<TroubleModel> datas;
    private TroublesListAdapter adapter;
    private Button mButtonContactSupport;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.page_troubles_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        View btnRemoveDevice = view.findViewById(R.id.trouble_return_scan);
        // The fragment itself is the listener here, so this click goes to onClick, which picks the
        // action by view id.
        btnRemoveDevice.setOnClickListener(this);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // datas must be assigned before the adapter is built, because the adapter is given this
        // same list object and refresh later mutates it.
        datas = getFakeList();
        adapter = new TroublesListAdapter(datas, getActivity());

        mButtonContactSupport = (Button) view.findViewById(R.id.trouble_contact_support);
        mButtonContactSupport.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ScanController.getInstance(getHomeActivity()).showSupportPageByUser();
            }
        });

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onClick(View view)
    {
        // Only trouble_return_scan is handled; clicks from any other view id fall through without
        // action.
        switch (view.getId())
        {
            case R.id.trouble_return_scan:
                ScanController.getInstance(getHomeActivity()).returnToScanFromTroublePage();
                break;
        }
    }

    /**
     * Clears and refills the existing list instead of assigning a new one, so the adapter keeps
     * working on the object it was given. Needs onViewCreated to have run first; before that,
     * datas and adapter are null.
     */
    private void refresh(List<TroubleModel> datas_)
    {
        datas.clear();
        datas.addAll(datas_);
        adapter.notifyDataSetChanged();
    }

    /**
     * Entries appear in insertion order. Only the energy-saving entry carries a subText; the other
     * three use the two-argument constructor and leave subText null.
     */
    private List<TroubleModel> getFakeList()
    {
        List<TroubleModel> data = new ArrayList<>();

        // Add objet for low battery
        data.add(new TroubleModel(R.drawable.battery, getString(R.string.trouble_charge)));

        // Add objet for bluetooth off
        data.add(new TroubleModel(R.drawable.ic_bluetooth_24dp, getString(R.string.trouble_bluetooth)));

        // Add objet for proximity
        data.add(new TroubleModel(R.drawable.bluetooth, getString(R.string.trouble_proximity)));

        // Add objet for energy saving mode
        data.add(new TroubleModel(R.drawable.energie, getString(R.string.trouble_energy), getString(R.string.trouble_energy_2)));

        return data;
    }

    /**
     * This is a non-static inner class, so each instance is tied to a fragment instance. image
     * holds a drawable resource id, and subText stays null unless the three-argument constructor
     * is used.
     */
    public class TroubleModel
    {
        public int image;
        public String text;
        public String subText;

        public TroubleModel(int image, String text)
        {
            this.image = image;
            this.text = text;
        }

        public TroubleModel(int image, String text, String subText)
        {
            this.image = image;
            this.text = text;
            this.subText = subText;
        }
    }
}
