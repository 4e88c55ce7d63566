/*
 * Shows glasses, user and environment readings in an expandable list that getInformations builds
 * as up to three groups. A full rebuild (refreshView()) runs on view creation, on resume and on
 * swipe-to-refresh; it installs a new adapter and opens every group. Between onResume and onPause
 * the page subscribes to Glasses events. Each relevant event calls refreshView(TypeInfo), which
 * rewrites the text of the matching rows in the current adapter. Step-counter display and
 * pedometer notifications depend on a minimum firmware version and a profile permission, checked
 * with the same test in onViewCreated, onDestroyView and getInformations.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.moreinfos;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tallarix.ellcie_mobile_app_driver.BuildConfig;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.common.Converters;
import com.tallarix.ellcie_mobile_app_driver.ble.event.IEllcieEventSubscriber;
import com.tallarix.ellcie_mobile_app_driver.ble.model.Glasses;
import com.tallarix.ellcie_mobile_app_driver.commonApp.ConvertersApp;
import com.tallarix.ellcie_mobile_app_driver.features.FeaturePermissionLoader;
import com.tallarix.ellcie_mobile_app_driver.fragments.BaseFragment;
import com.tallarix.ellcie_mobile_app_driver.fragments.statistics.StatisticInfos;
import com.tallarix.ellcie_mobile_app_driver.model.EllcieAnalyticsHelper;
import com.tallarix.ellcie_mobile_app_driver.model.ProfileManager;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.ArrayList;
import java.util.List;

public class MoreInfosPage extends BaseFragment implements IEllcieEventSubscriber
{
    // Debug.
    private static final String TAG = "MoreInfosPage";

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mRefreshLayout;

    private boolean mInit;
    /**
     * Last level delivered by onBatteryLevel, 0 until the first event. Only the targeted battery
     * refresh reads it; a full rebuild asks Glasses.getBatteryLevel instead.
     */
    private int mbatteryLevel;

    /**
     * Replaced with a freshly built list on every refresh of either kind.
     */
    public List<MoreInfos> mMoreInfos;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mInit = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.page_moreinfos, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        getMainActivity().setTextBack(getString(R.string.more_information_title), true);
        getHomeActivity().hideMenu();

        ProfileManager pManager = ProfileManager.getInstance(getHomeActivity());
        String profileStatus = pManager.getProfile().getProfileStatus();

        // The step counter applies when the firmware is not older than
        // FIRMWARE_VERSION_MINIMAL_STEP_COUNT and the profile status allows it. The current count
        // is read once, and notifications are turned on so that onPedometerValueReceived keeps the
        // row updated.
        if (!Converters.isLowerVersion(Glasses.getInstance().getFirmwareVersion(), Glasses.FIRMWARE_VERSION_MINIMAL_STEP_COUNT) && FeaturePermissionLoader.getInstance().isStepCounterAllowed(profileStatus))
        {
            Logger.d(TAG, "onViewCreated: step counter allowed");
            Glasses.getInstance().readStepCounterValue();
            Glasses.getInstance().enablePedometerNotifications();
        }

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.more_infos_refresh);
        // A swipe triggers a full rebuild; refreshView stops the spinner when it ends.
        mRefreshLayout.setOnRefreshListener(() -> {
            Logger.d(TAG, "ON REFRESH");
            refreshView();
        });

        refreshView();
    }

    @Override
    public void onDestroyView()
    {
        ProfileManager pManager = ProfileManager.getInstance(getHomeActivity());
        String profileStatus = pManager.getProfile().getProfileStatus();

        // The condition is evaluated again here, so the disable call mirrors the enable in
        // onViewCreated only when the firmware version and profile status are unchanged.
        if (!Converters.isLowerVersion(Glasses.getInstance().getFirmwareVersion(), Glasses.FIRMWARE_VERSION_MINIMAL_STEP_COUNT) && FeaturePermissionLoader.getInstance().isStepCounterAllowed(profileStatus))
        {
            Glasses.getInstance().disablePedometerNotifications();
        }

        super.onDestroyView();
    }

    /**
     * Builds a new adapter on every call, so all expansion state is reset and the loop below must
     * reopen each group.
     */
    private void refreshView()
    {
        Logger.d(TAG, "refreshView()");

        mMoreInfos = getInformations();
        MoreInfosExpandableAdapter adapter = new MoreInfosExpandableAdapter(mMoreInfos, getHomeActivity());
        mRecyclerView.setAdapter(adapter);

        // getItemCount is re-read on each pass, so rows revealed by an expansion are also visited.
        // The isGroupExpanded check stops a group that is already open from being toggled shut.
        for (int i = 0; i < adapter.getItemCount(); i++)
        {
            Logger.d(TAG, "refreshView(): i: " + i);
            if (!adapter.isGroupExpanded(i))
            {
                Logger.d(TAG, "refreshView(): expand it: " + i);
                adapter.toggleGroup(i);
            }
        }

        // Stops the swipe spinner; the call is harmless when no swipe is in progress, as in
        // onViewCreated and onResume.
        mRefreshLayout.setRefreshing(false);
    }

    /**
     * Edits rows in place instead of rebuilding the list. It walks the groups of the adapter
     * already on the RecyclerView, so a full refreshView() must have run first. The list rebuilt
     * into mMoreInfos is not passed to that adapter; only the adapter's existing items change.
     */
    private void refreshView(StatisticInfos.TypeInfo typeInfo)
    {
        mMoreInfos = getInformations();

        MoreInfosExpandableAdapter adapter = (MoreInfosExpandableAdapter) mRecyclerView.getAdapter();
        for (ExpandableGroup group : adapter.getGroups())
        {
            List<StatisticInfos> items = group.getItems();
            for (StatisticInfos item : items)
            {
                // Rows whose type has no case here, such as LAST_UPDATE or APP_VERSION, are left
                // unchanged. A notify runs once for each matching row.
                if (item.typeInfo.equals(typeInfo))
                {
                    switch (typeInfo)
                    {
                        case STEP:
                            item.infos = String.valueOf(Glasses.getInstance().getPedometerCount());
                            break;
                        case BATTERY:
                            // Uses the level taken from the event intent rather than Glasses. An
                            // extra of 80 gives "80 " followed by the battery symbol.
                            item.infos = mbatteryLevel + " " + getString(R.string.stats_battery_symbol);
                            break;
                        case FW_VERSION:
                            item.infos = Glasses.getInstance().getFirmwareVersion();
                            break;
                        case SERIAL_NUMBER:
                            item.infos = Glasses.getInstance().getSerialNumber();
                            break;
                        case AIR_TEMPERATURE:
                            item.infos = Glasses.getInstance().getAmbientTemperature() + " " + getString(R.string.stats_temperature_symbol);
                            break;
                        case HUMIDITY:
                            item.infos = Glasses.getInstance().getAmbientHumidity() + " " + getString(R.string.hygrometry_pecentage);
                            break;
                        case PRESSURE:
                            item.infos = Glasses.getInstance().getAmbientPressure() + " " + getString(R.string.stats_atmospheric_pressure_symbol);
                            break;
                        default:
                            break;
                    }
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        }
        mRefreshLayout.setRefreshing(false);
    }

    // Track the page view.
    @Override
    public void onResume()
    {
        super.onResume();
        // The rebuild happens before subscribing, so an adapter is in place before any event
        // reaches refreshView(TypeInfo).
        refreshView();

        Glasses.getInstance().addSubscriber(this);
        EllcieAnalyticsHelper.trackPage(getHomeActivity(), EllcieAnalyticsHelper.Page.MORE_INFO);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Unsubscribes so that events stop editing this page's rows while it is not in the
        // foreground.
        Glasses.getInstance().removeSubscriber(this);
    }

    /**
     * Events this page does not display do nothing. Only battery, serial number, firmware, ambient
     * and pedometer callbacks refresh rows.
     */
    @Override
    public void onRiskLevel(Intent intent)
    {

    }

    @Override
    public void onDeviceReady(Intent intent)
    {

    }

    @Override
    public void onBondState(Intent intent)
    {

    }

    @Override
    public void onConnectionState(Intent intent)
    {

    }

    @Override
    public void onConnectionError(Intent intent)
    {

    }

    @Override
    public void onHardwareFault(Intent intent)
    {

    }

    @Override
    public void onSoftwareError(Intent intent)
    {

    }

    @Override
    public void onError(Intent intent)
    {

    }

    @Override
    public void onBatteryLevel(Intent intent)
    {
        // Falls back to 0 when the intent has no BATTERY_LEVEL extra.
        mbatteryLevel = intent.getIntExtra("BATTERY_LEVEL", 0);
        refreshView(StatisticInfos.TypeInfo.BATTERY);
    }

    @Override
    public void onSerialNumber(Intent intent)
    {
        refreshView(StatisticInfos.TypeInfo.SERIAL_NUMBER);
    }

    @Override
    public void onFirmwareRevision(Intent intent)
    {
        refreshView(StatisticInfos.TypeInfo.FW_VERSION);
    }

    @Override
    public void onBatteryValueInitiated()
    {

    }

    @Override
    public void onTripStatusReceived(Intent intent)
    {

    }

    @Override
    public void onTripStatusChanged(Intent intent)
    {

    }

    @Override
    public void onRebootInitated(Intent intent)
    {

    }

    @Override
    public void onShutdownInitiated(Intent intent)
    {

    }

    @Override
    public void onEllcieAppHaveToBeKilled()
    {

    }

    @Override
    public void onGlassesReadyForUser()
    {

    }

    @Override
    public void onOtaFirebase(Intent intent)
    {

    }

    @Override
    public void onFindMyPhoneReceived(Intent intent)
    {

    }

    @Override
    public void onAmbientTemperature(Intent intent)
    {
        refreshView(StatisticInfos.TypeInfo.AIR_TEMPERATURE);
    }

    @Override
    public void onAmbientHumidity(Intent intent)
    {
        refreshView(StatisticInfos.TypeInfo.HUMIDITY);
    }

    @Override
    public void onAmbientPressure(Intent intent)
    {
        refreshView(StatisticInfos.TypeInfo.PRESSURE);
    }

    @Override
    public void onBatteryTemperatureReceived(Intent intent)
    {

    }

    @Override
    public void onBatteryPowerStateReceived(boolean state)
    {

    }

    @Override
    public void onPedometerValueReceived(Intent intent)
    {
        refreshView(StatisticInfos.TypeInfo.STEP);
    }

    @Override
    public void onAmbientLightReceived(Intent intent)
    {

    }

    @Override
    public void onWarning(Intent intent)
    {

    }

    @Override
    public void onSilentModeReceived(Intent intent)
    {

    }

    /**
     * Builds a fresh list of groups from current Glasses and profile state. The "you" group holds
     * at most the step row, and "around you" always holds temperature, humidity and pressure. The
     * glasses group always holds battery, last update, firmware, serial number and app version. A
     * reading of -1 means no value yet and is shown as "--" followed by the unit.
     */
    private List<MoreInfos> getInformations()
    {
        Glasses glasses = Glasses.getInstance();
        List<MoreInfos> result = new ArrayList<>();

        // User
        List<StatisticInfos> userItems = new ArrayList<>();
        ProfileManager pManager = ProfileManager.getInstance(getHomeActivity());
        String profileStatus = pManager.getProfile().getProfileStatus();

        if (!Converters.isLowerVersion(Glasses.getInstance().getFirmwareVersion(), Glasses.FIRMWARE_VERSION_MINIMAL_STEP_COUNT) && FeaturePermissionLoader.getInstance().isStepCounterAllowed(profileStatus))
        {
            // When the glasses are not connected and ready, the default_total string is shown
            // instead of a stale count.
            if (Glasses.getInstance().isConnectedAndReady())
                userItems.add(new StatisticInfos(StatisticInfos.TypeInfo.STEP, R.drawable.ic_step, getString(R.string.dashboard_total_steps), String.valueOf(Glasses.getInstance().getPedometerCount())));
            else
                userItems.add(new StatisticInfos(StatisticInfos.TypeInfo.STEP, R.drawable.ic_step, getString(R.string.dashboard_total_steps), getString(R.string.default_total)));
        }

        // Around you
        List<StatisticInfos> aroundItems = new ArrayList<>();

        //Temperature
        if (glasses.getAmbientTemperature() == -1)
            aroundItems.add(new StatisticInfos(StatisticInfos.TypeInfo.AIR_TEMPERATURE, R.drawable.temperature_white, getString(R.string.dashboard_air_temperature), "--" + getString(R.string.stats_temperature_symbol)));
        else
            aroundItems.add(new StatisticInfos(StatisticInfos.TypeInfo.AIR_TEMPERATURE, R.drawable.temperature_white, getString(R.string.dashboard_air_temperature), glasses.getAmbientTemperature() + getString(R.string.stats_temperature_symbol)));
        // Hygrometry
        if (glasses.getAmbientHumidity() == -1)
            aroundItems.add(new StatisticInfos(StatisticInfos.TypeInfo.HUMIDITY, R.drawable.ic_humidity, getString(R.string.dashboard_hygrometry), "--" + getString(R.string.hygrometry_pecentage)));
        else
            aroundItems.add(new StatisticInfos(StatisticInfos.TypeInfo.HUMIDITY, R.drawable.ic_humidity, getString(R.string.dashboard_hygrometry), glasses.getAmbientHumidity() + " " + getString(R.string.hygrometry_pecentage)));
        // Atmospheric pressure
        if (glasses.getAmbientPressure() == -1)
            aroundItems.add(new StatisticInfos(StatisticInfos.TypeInfo.PRESSURE, R.drawable.pas, getString(R.string.dashboard_atmospheric_pressure), "--" + getString(R.string.stats_atmospheric_pressure_symbol)));
        else
            aroundItems.add(new StatisticInfos(StatisticInfos.TypeInfo.PRESSURE, R.drawable.pas, getString(R.string.dashboard_atmospheric_pressure), glasses.getAmbientPressure() + " " + getString(R.string.stats_atmospheric_pressure_symbol)));

        // My glasses
        List<StatisticInfos> glassesItems = new ArrayList<>();
        // Battery level
        if (glasses.getBatteryLevel() != -1)
            glassesItems.add(new StatisticInfos(StatisticInfos.TypeInfo.BATTERY, R.drawable.pourcentage, getString(R.string.dashboard_battery_level), glasses.getBatteryLevel() + " " + getString(R.string.stats_battery_symbol)));
        else
            glassesItems.add(new StatisticInfos(StatisticInfos.TypeInfo.BATTERY, R.drawable.pourcentage, getString(R.string.dashboard_battery_level), "--" + getString(R.string.stats_battery_symbol)));

        // Last update

        String lastUpdate = ConvertersApp.convertTimestampToDate(Glasses.getInstance().getUpdateDate(), getContext());
        // An icon of -1 makes the adapter hide the image. The trailing true marks the row small,
        // so its value uses 12 sp text.
        glassesItems.add(new StatisticInfos(StatisticInfos.TypeInfo.LAST_UPDATE, -1, getString(R.string.dashboard_last_update), lastUpdate, true));
        // FW version
        glassesItems.add(new StatisticInfos(StatisticInfos.TypeInfo.FW_VERSION, -1, getString(R.string.dashboard_firmware_version_mcu1), glasses.getFirmwareVersion(), true));
        // Serial number
        glassesItems.add(new StatisticInfos(StatisticInfos.TypeInfo.SERIAL_NUMBER, -1, getString(R.string.dashboard_serial_number), glasses.getSerialNumber(), true));
        // App version
        glassesItems.add(new StatisticInfos(StatisticInfos.TypeInfo.APP_VERSION, -1, getString(R.string.app_version), BuildConfig.VERSION_NAME, true));

        // Add all groups infos
        MoreInfos youInfos = new MoreInfos(getString(R.string.dashboard_you), userItems);
        MoreInfos aroundInfos = new MoreInfos(getString(R.string.dashboard_around_you), aroundItems);
        MoreInfos glassesInfos = new MoreInfos(getString(R.string.dashboard_glasses_life), glassesItems);

        // The "you" group is added only when the step row was created, so the result has two or
        // three groups. With two groups, the adapter's first-group rule hides the divider on
        // "around you" instead.
        if (userItems.size() > 0)
        {
            result.add(youInfos);
        }

        result.add(aroundInfos);

        result.add(glassesInfos);

        return result;
    }
}
