/*
 * Dashboard fragment that mirrors the Glasses singleton: connection and readiness, ambient
 * temperature, and the silent-mode switch stored in the profile configuration. Views are bound and
 * the fragment registers with the default EventBus in onViewCreated. From then on, connection and
 * temperature events redraw their parts on the main thread until onDestroyView unregisters it.
 * onResume refreshes the greeting and connection state, runs the database-info check whose
 * callback may start an OTA check, and re-syncs the switch. Clicks lead to activity navigation,
 * trip start, device localizing or the glasses-change flow.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.PopUpManager;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackNoType;
import com.tallarix.ellcie_mobile_app_driver.ble.event.ConnectionStatusMessageEvent;
import com.tallarix.ellcie_mobile_app_driver.ble.event.TemperatureStatusMessageEvent;
import com.tallarix.ellcie_mobile_app_driver.ble.model.Glasses;
import com.tallarix.ellcie_mobile_app_driver.controllers.ScanController;
import com.tallarix.ellcie_mobile_app_driver.controllers.TripController;
import com.tallarix.ellcie_mobile_app_driver.features.CheckDbInfoFeature;
import com.tallarix.ellcie_mobile_app_driver.features.ConnectionFeature;
import com.tallarix.ellcie_mobile_app_driver.features.OtaFeature;
import com.tallarix.ellcie_mobile_app_driver.model.Configuration;
import com.tallarix.ellcie_mobile_app_driver.model.EllcieAnalyticsHelper;
import com.tallarix.ellcie_mobile_app_driver.model.Profile;
import com.tallarix.ellcie_mobile_app_driver.model.ProfileManager;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.DashboardButton;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.MyButton;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.MySwitch;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.popup.OkDialog;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.popup.YesNoConfirmDialog;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Display the dashboard page where the user can view glasses state and access to configuration,
 * informations & start trip page.
 */
public class DashboardPage extends BaseFragment implements View.OnClickListener {

    // Private *************************************************************************************
    private final static String       TAG                = "DashboardPage";
    private             MyButton      connectionGlassesButton;
    private             MyButton      changeGlassesButton;
    private             ImageView     mGlassesImage;
    private             ImageView     imageSwitch;
    private             TextView      tv_temp;
    private             TextView      tv_fatigue;
    private             TextView      mConnectionStateTextView;
    private             TextView      mTapsText;
    /**
     * Dimmed by grayDashboard and restored by ungrayDashboard together with the glasses image.
     */
    private             DashboardButton mStartTripButton;
    private             DashboardButton mLocalizeButton;
    private             MySwitch      mSilentModeButton;
    private             Handler       mHandlerTimeoutConnection;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the host is a MainActivity; the null check covers an activity without a
        // support action bar.
        if (getMainActivity().getSupportActionBar()!= null) {
            getMainActivity().getSupportActionBar().show();
        }
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.page_dashboard, container, false);
    }

    /**
     * fromTap is true when the state comes from outside the switch (onResume passes true); the
     * listener passes false because the switch already shows the new value.
     */
    public void setSilentModeImage(boolean silentModeEnabled,
                                   boolean fromTap) {
        Logger.d(TAG, "setSilentModeImage, silentModeEnabled: " + silentModeEnabled + " from tap ? : " + fromTap);
        // Example: silentModeEnabled true shows the closed lock and the taps-off text; false shows
        // the open lock and the taps-on text.
        if (!silentModeEnabled) {
            imageSwitch.setImageResource(R.drawable.ic_lock_open);
            mTapsText.setText(getString(R.string.dashboard_taps_on));
        } else {
            imageSwitch.setImageResource(R.drawable.ic_lock);
            mTapsText.setText(getString(R.string.dashboard_taps_off));
        }
        if (fromTap) {
            // The listener is detached while the switch is set in code, so this update is not
            // handled as a user toggle that would push the config and mute the glasses again; it
            // is then reattached.
            mSilentModeButton.setOnCheckedChangeListener2(null);
            mSilentModeButton.setChecked(silentModeEnabled);
            setSilentModeListener();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // BaseFragment's hook runs first so the root consumes stray touches.
        super.onViewCreated(view, savedInstanceState);
        // Infos, settings, localize, new trip and change glasses all use this fragment as their
        // click listener; the connection button gets no listener here.
        view.findViewById(R.id.dash_but_infos).setOnClickListener(this);
        view.findViewById(R.id.dashboard_settings_button).setOnClickListener(this);
        view.findViewById(R.id.dash_but_localize).setOnClickListener(this);
        view.findViewById(R.id.dash_but_new).setOnClickListener(this);
        view.findViewById(R.id.change_button_glasses_dashboard).setOnClickListener(this);

        mGlassesImage = view.findViewById(R.id.dashboard_glasses_image);
        mStartTripButton = view.findViewById(R.id.dash_but_new);
        mLocalizeButton = view.findViewById(R.id.dash_but_localize);
        mConnectionStateTextView = view.findViewById(R.id.title1);
        connectionGlassesButton = view.findViewById(R.id.connection_button_glasses_dashboard);
        changeGlassesButton = view.findViewById(R.id.change_button_glasses_dashboard);
        mTapsText = view.findViewById(R.id.dashboard_taps_text);
        TextView modelNameTextView = view.findViewById(R.id.model_name_dashboard_textview);
        mSilentModeButton = view.findViewById(R.id.dashboard_silent_mode);
        imageSwitch = view.findViewById(R.id.dashboard_silent_image);

        // Model name
        modelNameTextView.setText(Glasses.getInstance().getName());

        // Silent mode button
        Profile profile = ProfileManager.getInstance(getContext()).getProfile();
        // The saved value is applied before setSilentModeListener runs at the end of this method,
        // so the initial state is not treated as a user change.
        mSilentModeButton.setChecked(profile.getConfiguration().isSilentMode());

        // Fatigue info is hidden
        tv_fatigue = view.findViewById(R.id.dash_fatigue);
        tv_fatigue.setVisibility(View.GONE);
        view.findViewById(R.id.dash_fatigue_icon).setVisibility(View.GONE);

        // Temperature
        tv_temp = view.findViewById(R.id.dash_temp);
        updateTemperature();

        updateConnectionState();
        setSilentModeListener();
        // Registration comes last, after every view field used by the event handlers has been
        // bound; onDestroyView unregisters it.
        EventBus.getDefault().register(this);
    }

    private void setSilentModeListener() {
        // Each toggle updates the icon and text and saves the new value only if it differs from
        // the profile. It mutes the glasses unless in graphic mode and always updates the toolbar
        // icon.
        mSilentModeButton.setOnCheckedChangeListener2((buttonView, isChecked) -> {
            mSilentModeButton.disableTemporary();
            setSilentModeImage(isChecked, false);

            Profile profile1 = ProfileManager.getInstance(getContext()).getProfile();

            // Comparing first avoids pushing the configuration when the profile already holds this
            // value; only the SILENT_MODE_KEY field is pushed.
            if (profile1.getConfiguration().isSilentMode() != isChecked) {
                Logger.d(TAG, "onViewCreated: silent mode changed");
                profile1.getConfiguration().setSilentMode(isChecked);
                ProfileManager.getInstance(getContext()).pushSpecificConfig(Configuration.Field.SILENT_MODE_KEY);
            }

            if (!graphicMode()) {
                // Skipped when graphicMode returns true, so the glasses are then left as they are
                // while the UI and profile still change.
                getHomeActivity().muteGlasses(isChecked);
            }

            getMainActivity().setSilentModeToolbarImage(isChecked);
        });
    }

    /**
     * Release references.
     */
    @Override
    public void onDestroyView() {
        // Unregistered before references are dropped, so no event handler runs against nulled
        // views.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
        tv_temp = null;
        tv_fatigue = null;
        mGlassesImage = null;
        changeGlassesButton = null;
        mConnectionStateTextView = null;
    }

    //**********************************************************************************************
    // Connection

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionStatusChanged(ConnectionStatusMessageEvent messageEvent) {
        // Change connection state
        updateConnectionState();
    }

    /**
     * Temperature
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTemperatureStatusChanged(TemperatureStatusMessageEvent messageEvent) {
        // Events that arrive while the fragment is not resumed are ignored, and the text keeps the
        // last value until an event arrives while it is resumed.
        if (isResumed()) {
            updateTemperature();
        }
    }

    private void grayDashboard() {
        // Dimming only changes alpha: the buttons keep their click listeners, so onClick still
        // handles taps while they are dimmed.
        mStartTripButton.setAlpha(0.5f);
        mLocalizeButton.setAlpha(0.5f);
        mGlassesImage.setAlpha(0.2f);
    }

    private void ungrayDashboard() {
        mStartTripButton.setAlpha(1);
        mLocalizeButton.setAlpha(1);
        mGlassesImage.setAlpha(1);
    }

    private void onGlassesNotConnectedBonded() {
        // Handle information text
        mConnectionStateTextView.setText(R.string.glasses_not_connected_dashboard);
        mConnectionStateTextView.setTextColor(Color.RED);
        mConnectionStateTextView.setTextSize(12);
        // Disable menu buttons
        grayDashboard();

        // Show interface for change / connection
        if (ConnectionFeature.getInstance(getHomeActivity()).getNumberOfConnectionAttempts() > 1) {
            // Taken once more than one attempt is counted. For example, with 2 attempts the
            // connection button is hidden and the change button shows help text, and its click
            // runs changeGlassesButtonPressed. With 0 or 1 attempt, the connection button shows
            // the ongoing-connection text instead.
            connectionGlassesButton.setVisibility(View.GONE);
            changeGlassesButton.setText(getString(R.string.wait_connection_help_text));
            changeGlassesButton.setVisibility(View.VISIBLE);
        } else {
            connectionGlassesButton.setVisibility(View.VISIBLE);
            connectionGlassesButton.setText(getString(R.string.dashboard_try_connection_ongoing));
            changeGlassesButton.setVisibility(View.GONE);
        }
    }

    private void onGlassesReadyForUser() {
        // Handle text
        mConnectionStateTextView.setText(R.string.dashboard_connected_glasses);
        mConnectionStateTextView.setTextSize(14);
        mConnectionStateTextView.setTextColor(Color.WHITE);
        // Enable menu buttons
        ungrayDashboard();
        // Show interface for change / connection
        connectionGlassesButton.setVisibility(View.GONE);
        // Only when ready does the change button offer switching glasses; its click asks for
        // confirmation first.
        changeGlassesButton.setText(getString(R.string.dashboard_change_glasses));
        changeGlassesButton.setVisibility(View.VISIBLE);
    }

    private void onGlassesNotReadyForUser() {
        // Handle text information
        mConnectionStateTextView.setText(R.string.dashboard_connected_glasses);
        mConnectionStateTextView.setTextSize(14);
        mConnectionStateTextView.setTextColor(Color.WHITE);
        // Disable menu button
        grayDashboard();
        // Display interface for change / connection
        connectionGlassesButton.setVisibility(View.VISIBLE);
        // Connected and bonded but not ready: the dashboard stays dimmed and the connection button
        // shows the synchronize text.
        connectionGlassesButton.setText(getString(R.string.dashboard_synchronize));
        changeGlassesButton.setVisibility(View.GONE);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void updateConnectionState() {
        Logger.d(TAG, "updateConnectionState()");
        Logger.d(TAG, "updateConnectionState: isConnected?: " + Glasses.getInstance().isConnected());
        Logger.d(TAG, "updateConnectionState: isBonded?: " + Glasses.getInstance().isBonded());
        Logger.d(TAG, "updateConnectionState: isReadyForUser: " + Glasses.getInstance().isReadyForUser());
        final Glasses glasses = Glasses.getInstance();

        // Both flags must hold for the connected branches. For example, connected but not bonded
        // goes to onGlassesNotConnectedBonded, while connected, bonded and ready restores full
        // opacity.
        if (glasses.isConnected() && glasses.isBonded()) { // connected and bonded
            if (!glasses.isReadyForUser()) {
                onGlassesNotReadyForUser();
            } else {
                onGlassesReadyForUser();
            }
        } else {
            onGlassesNotConnectedBonded();
        }
    }

    private void updateTemperature() {
        final Glasses glasses = Glasses.getInstance();
        // -1 marks a missing reading and is shown as --°C; any other value is shown as its
        // String.valueOf form followed by °C.
        if (glasses.getAmbientTemperature() != -1) {
            tv_temp.setText(String.valueOf(glasses.getAmbientTemperature()) + "°C");
        } else {
            tv_temp.setText("--°C");
        }
    }

    // onResume/onPause ****************************************************************************

    /**
     * Called when this fragment is becoming visible.
     */
    @Override
    public void onResume() {
        super.onResume();

        Profile profile = ProfileManager.getInstance(getHomeActivity()).getProfile();
        // The greeting uses the profile's first and last names.
        getHomeActivity().setUserNameForHomeText(profile.getFirstName(), profile.getLastName());

        // Update the ui
        updateConnectionState();

        // Start feature to update database infos, then check for an OTA update
        CheckDbInfoFeature.getInstance(getHomeActivity()).start();
        // The callback runs after the database-info check. OTA starts only when the glasses report
        // a serial number and the fragment still has an activity, since getHomeActivity returns
        // null once it is detached.
        CheckDbInfoFeature.getInstance(getHomeActivity()).action(true, new EllcieCallbackNoType() {
            @Override
            public void finish() {
                if (Glasses.getInstance().getSerialNumber() != null
                    && getHomeActivity() != null) {
                    OtaFeature.getInstance(getHomeActivity()).action();
                }
            }
        });

        // Control silent mode
        setSilentModeImage(ProfileManager.getInstance(getHomeActivity()).getProfile().getConfiguration().isSilentMode(), true);
        // Records the dashboard page view after the switch has been re-synced from the profile
        // with fromTap true.
        EllcieAnalyticsHelper.trackPage(getHomeActivity(), EllcieAnalyticsHelper.Page.DASHBOARD);
    }

    /**
     * These setters write to views that onDestroyView nulls, so they only work between
     * onViewCreated and onDestroyView; the fatigue view stays hidden either way.
     */
    public void setFatigue(String text) {
        tv_fatigue.setText(text);
    }

    public void setTemperature(String text) {
        tv_temp.setText(text);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            // Menu infos
            case R.id.dash_but_infos:
                getHomeActivity().goToMoreInformationsPage();
                break;
            // Menu configuration
            case R.id.dashboard_settings_button:
                // go to settings
                getHomeActivity().goToConfigurationPage();
                break;
            // new trip
            case R.id.dash_but_new:

                // Starting a trip needs Bluetooth on and the glasses not charging. With Bluetooth
                // off, the system enable prompt is launched through the activity with request code
                // 1236, and the activity receives its result.
                if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    Intent btEnableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    getHomeActivity().startActivityForResult(btEnableIntent, 1236);
                } else if (!Glasses.getInstance().isCharging()) {
                    // Otherwise the trip page is shown, and then the trip controller is told a new
                    // trip is required.
                    getHomeActivity().goToTrip();
                    TripController.getInstance(getHomeActivity()).onNewTripRequired();
                } else {
                    // While the glasses charge, a cancelable popup asks the user to unplug the
                    // battery connector, and no trip is started.
                    OkDialog dialog = new OkDialog();
                    dialog.setActivity(getHomeActivity());
                    dialog.setReason(getString(R.string.warn_user_to_unplug_battery_connector));
                    dialog.setCancelable(true);
                    PopUpManager.getInstance(getHomeActivity()).show(dialog, "popup_unplug_battery");
                }

                break;
            // Localize
            case R.id.dash_but_localize:
                // In graphic mode this returns before the button or activity is touched, so no
                // localize request is sent.
                if (graphicMode()) {
                    return;
                }
                mLocalizeButton.disableTemporary();
                getHomeActivity().localizeDevice();
                break;
            case R.id.change_button_glasses_dashboard:
                changeGlassesButtonPressed();
                break;
        }
    }

    /**
     * Handle the click on the change glasses button
     */
    private void changeGlassesButtonPressed() {
        // Connected and ready glasses get a confirmation dialog before switching; otherwise the
        // connection help page is shown.
        if (Glasses.getInstance().isConnectedAndReady()) {
            YesNoConfirmDialog pairingDialog = new YesNoConfirmDialog();
            pairingDialog.setActivity(getHomeActivity());
            pairingDialog.setText(getHomeActivity().getString(R.string.confirm_glasses_changed_dialog));
            // On yes, the saved BLE address is erased, the device is disconnected, the action bar
            // is hidden and control passes to the ScanController; the boolean argument is ignored.
            pairingDialog.setCallbackYesNo(new EllcieCallbackGetBoolean() {
                @Override
                public void done(boolean b) {
                    // Erase saved BLE address
                    getHomeActivity().removeBleAddress();
                    // Disconnect from device
                    getHomeActivity().disconnectFromDevice();
                    getHomeActivity().hideSupportActionBar();
                    getHomeActivity().callNextController(ScanController.getInstance(getHomeActivity()));
                }
            }, new EllcieCallbackGetBoolean() {
                // The no callback does nothing, which leaves the current glasses connected.
                @Override
                public void done(boolean b) {
                }
            });
            // The tag passed with the dialog identifies this popup to PopUpManager.
            PopUpManager.getInstance(getHomeActivity()).show(pairingDialog, "popup_confirm_change_glasses");
        } else {
            ConnectionFeature.getInstance(getHomeActivity()).showHelpConnectionPage();
        }
    }
}
