package com.tallarix.ellcie_mobile_app_driver.fragments.linking;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetGeneric;
import com.tallarix.ellcie_mobile_app_driver.controllers.ScanController;
import com.tallarix.ellcie_mobile_app_driver.event.GlassesReceivedEvent;
import com.tallarix.ellcie_mobile_app_driver.fragments.BaseFragment;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.MyButton;
import com.tallarix.ellcie_mobile_app_driver.utils.LogEnum;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.wasabeef.recyclerview.animators.FadeInAnimator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

public class DeviceListPage extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "DeviceListPage";

    /**
     * Milliseconds between two shake texts.
     */
    public static final long SWITCH_TIME = 3000;

    private RecyclerView mRecyclerView;
    private RelativeLayout mShakeLayout;
    private RelativeLayout mListLayout;
    private TextSwitcher mShakeTextSwitcher;
    private TextView mSearchingDevicesTitle;
    private TextView mTitle;
    private PulsatorLayout mPulsator;
    private MyButton mCantSeeGlassesButton;

    private Handler mHandlerSearch;

    // Adapter for the RecyclerView display.
    private DeviceListAdapter mAdapter;
    private List<DeviceModel> mGlasses;
    /**
     * True while the searching title and pulsator are still shown. It is replaced on each view
     * creation, so a recreated view starts in the searching state.
     */
    private AtomicBoolean mIsListEmpty = new AtomicBoolean(true);

    // Shaker variables.
    public String[] mShakeTexts;
    private Runnable mShakeSwitchRunnable;
    private Handler mShakeSwitchHandler;
    private boolean mIsCreated;
    private int mTextCounter = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate so it already exists when onStart posts the runnable, and when
        // onStop clears it.
        mShakeSwitchHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Creates the view of the fragment, and sets the layout used to display this fragment.
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.page_devices_list, container, false);
        return view;
    }

    /**
     * Creates all the UI visual aspects and behavior of the fragment.
     *
     * @param view
     * @param savedInstanceState
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mIsListEmpty = new AtomicBoolean(true);

        // The list is kept when the view is recreated, for example after returning from the back
        // stack.
        if (mGlasses == null)
            mGlasses = new ArrayList<>();

        mShakeLayout = (RelativeLayout) view.findViewById(R.id.devices_list_search_layout);
        mListLayout = (RelativeLayout) view.findViewById(R.id.devices_list_result_layout);
        mShakeTexts = new String[]{getString(R.string.shake_text_1), getString(R.string.shake_text_2),
                getString(R.string.shake_text_3), getString(R.string.shake_text_4)};

        mPulsator = (PulsatorLayout) view.findViewById(R.id.devices_list_pulsator);

        // Retrieve RecyclerView and set a LinearLayoutManager to have a vertical list.
        mRecyclerView = (RecyclerView) view.findViewById(R.id.devices_list_recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);

        // If graphicMode add fake data.
        if (graphicMode() && LinkingSimulator.getInstance().countSearch%2 == 0) {

            // Fake data.
            mGlasses.addAll(getFakeList());
        }

        mRecyclerView.setItemAnimator(new FadeInAnimator());
        // New rows fade in over 1500 ms when added through notifyItemInserted.
        mRecyclerView.getItemAnimator().setAddDuration(1500);

        // Retrieve the TextSwitcher. This is the text during the search.
        mShakeTextSwitcher = (TextSwitcher) view.findViewById(R.id.devices_list_searching_text);

        // Configure TextSwitcher with fade in and fade out.
        Animation fadeInAnim = AnimationUtils.loadAnimation(getHomeActivity(), android.R.anim.fade_in);
        fadeInAnim.setDuration(2000);
        Animation fadeOutAnim = AnimationUtils.loadAnimation(getHomeActivity(), android.R.anim.fade_out);
        fadeOutAnim.setDuration(100);
        mShakeTextSwitcher.setInAnimation(fadeInAnim);
        mShakeTextSwitcher.setOutAnimation(fadeOutAnim);

        // Retrieve both TextView. One with the title of the page, and another with the text "searching devices".
        mSearchingDevicesTitle = (TextView) view.findViewById(R.id.devices_list_searching_title);
        mTitle = (TextView) view.findViewById(R.id.devices_list_title);

        // Retrieve the button "Still can't see your glasses ?" and set the listener.
        mCantSeeGlassesButton = (MyButton) view.findViewById(R.id.devices_list_cant_see_glasses);
        mCantSeeGlassesButton.setOnClickListener(this);

        // From here on, setDevices, addGlasses and refreshAllGlasses may touch the views. Before
        // this they return without doing anything.
        mIsCreated = true;

        // This runnable runs and use a shake text.
        mShakeSwitchRunnable = new Runnable() {
            @Override
            public void run() {
                mShakeTextSwitcher.setText(mShakeTexts[mTextCounter]);
                mTextCounter++;
                if (mTextCounter == mShakeTexts.length) {
                    mTextCounter = 0;
                }
                mShakeSwitchHandler.postDelayed(mShakeSwitchRunnable, SWITCH_TIME);
            }
        };

        refreshAllGlasses();
    }

    /**
     * Set the list of glasses discovered and refresh the recycler view.
     *
     * @param devices
     */
    public void setDevices(List<BluetoothDevice> devices) {
        Logger.d(TAG, "setDevices: devices length: " + devices.size());
        if (mGlasses != null)
            mGlasses.clear();
        else
            mGlasses = new ArrayList<>();

        // Converting into list of DeviceModel to display the glasses inside the RecyclerView.
        if (devices.size() > 0) {
            for (BluetoothDevice device : devices) {
                mGlasses.add(new DeviceModel(device));
            }
        }

        refreshAllGlasses();
    }

    /**
     * Callback to remove the searching text.
     */
    private void removeSearchingText() {
        // Sets the flag first, so the searching UI is removed only once even if several glasses
        // arrive.
        if (!mIsCreated) return;
        mIsListEmpty.set(false);
        mSearchingDevicesTitle.setVisibility(View.GONE);
        mPulsator.stop();
        mPulsator.setVisibility(View.GONE);
    }

    /**
     * This method is called when a glasses arrived to display it to the user.
     *
     * @param glasses
     */
    private void addGlasses(BluetoothDevice glasses) {
        if (!mIsCreated) return;

        // The adapter exists only after refreshAllGlasses has run.
        if (mAdapter == null) return;
        if (mIsListEmpty.get())
            removeSearchingText();

        // Add the glasses into the list.
        mAdapter.datas.add(new DeviceModel(glasses));

        // Inform the RecyclerView that a new item has been inserted.
        mAdapter.notifyItemInserted(mAdapter.datas.size() - 1);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.devices_list_cant_see_glasses: {

                // Redirected to the malfunctioning page.
                if (mGlasses.size() == 0) {
                    ScanController.getInstance(getHomeActivity()).showFrequentMalfunctionPage();
                }
                else {
                    ScanController.getInstance(getHomeActivity()).showFrequentMalfunctionPage();
                }

                break;
            }

            default:
                break;
        }
    }

    /**
     * Subscriber when glasses arrived.
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGlassesReceived(GlassesReceivedEvent event) {
        Logger.d(TAG, "Glasses received : " + event.getGlasses().toString());

        addGlasses(event.getGlasses());
    }

    /**
     * Simple method to refresh the glasses list. Initialize the adapter and notify it that
     * the dataset has changed. Change the layout accordingly to glasses available or not.
     */
    private void refreshAllGlasses() {
        // Builds a new adapter on every call, all over the same mGlasses list.
        if (!mIsCreated) return;
        mAdapter = new DeviceListAdapter(mGlasses, getActivity(), new EllcieCallbackGetGeneric<DeviceModel>() {
            @Override
            public void done(DeviceModel device) {
                // Outside graphic mode, a picked device is handed to ScanController.
                ScanController.getInstance(getHomeActivity()).glassesSelected(device);
            }
        });

        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        if (mGlasses != null) {
            // An empty list only logs a warning and leaves the searching layout visible.
            if (mGlasses.size() == 0) {
                Logger.w(LogEnum.WA001, TAG);

            }
            else {
                // Here researching layout over. Change layout accordingly.

                if (mIsListEmpty.get())
                    removeSearchingText();

                mCantSeeGlassesButton.setText(R.string.cant_see_glasses);
            }
        }
    }

    /**
     * Generate fake glasses data for graphic mode.
     *
     * @return
     */
    private List<DeviceModel> getFakeList() {

        List<DeviceListPage.DeviceModel> list = new ArrayList<>();
        list.add(new DeviceListPage.DeviceModel(getString(R.string.glasses_model_name), getString(R.string.glasses_informations), getString(R.string.glasses_data)));
        list.add(new DeviceListPage.DeviceModel(getString(R.string.glasses_model_name), getString(R.string.glasses_informations), getString(R.string.glasses_data)));
        list.add(new DeviceListPage.DeviceModel(getString(R.string.glasses_model_name), getString(R.string.glasses_informations), getString(R.string.glasses_data)));
        list.add(new DeviceListPage.DeviceModel(getString(R.string.glasses_model_name), getString(R.string.glasses_informations), getString(R.string.glasses_data)));
        list.add(new DeviceListPage.DeviceModel(getString(R.string.glasses_model_name), getString(R.string.glasses_informations), getString(R.string.glasses_data)));

        return list;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Must stay paired with the unregister in onStop, or EventBus would keep delivering to a
        // stopped fragment.
        EventBus.getDefault().register(this);

        // Restarts the texts from the first one on every start. post runs the first switch without
        // waiting.
        mTextCounter = 0;
        mShakeSwitchHandler.post(mShakeSwitchRunnable);

        // The pulsator is restarted only while no glasses are shown.
        if (mIsListEmpty.get())
            mPulsator.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);

        if (mShakeSwitchHandler != null)
            mShakeSwitchHandler.removeCallbacksAndMessages(null);

        mPulsator.stop();
    }

    public static class DeviceModel {
        public String name;
        public String macAddress;
        public String data;

        /**
         * Devices found by scan carry an empty data field. The name is null when the device
         * reports none.
         */
        public DeviceModel(BluetoothDevice device) {
            this(device.getName(), device.getAddress(), "");
        }

        public DeviceModel(String name, String macAddress, String data) {
            this.name=name;
            this.macAddress=macAddress;
            this.data = data;
        }
    }
}
