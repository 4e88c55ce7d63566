/*
 * Shows a settings screen where the user edits alert, streaming, reminder and contact options for
 * connected glasses, and forwards each change to the SettingsController singleton. Views are
 * looked up in onCreateView, filled from the stored profile and device configuration in
 * onViewCreated through initWidgets, and wired so that listeners report edits back to the
 * controller. The page also listens on three channels: a local broadcast that syncs edited
 * contacts into the profile, glasses events that enable or disable the intensity seek bars, and
 * EventBus UiCommand messages that scroll the page. Registration on each channel is paired with a
 * later teardown in onDestroyView or onStop.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetGeneric;
import com.tallarix.ellcie_mobile_app_driver.ble.common.Converters;
import com.tallarix.ellcie_mobile_app_driver.ble.common.EyeSensorTypeEnum;
import com.tallarix.ellcie_mobile_app_driver.ble.common.SensorEnum;
import com.tallarix.ellcie_mobile_app_driver.ble.event.IEllcieEventSubscriber;
import com.tallarix.ellcie_mobile_app_driver.ble.model.Glasses;
import com.tallarix.ellcie_mobile_app_driver.commonApp.SharedPreferencesController;
import com.tallarix.ellcie_mobile_app_driver.controllers.SettingsController;
import com.tallarix.ellcie_mobile_app_driver.features.FeaturePermissionLoader;
import com.tallarix.ellcie_mobile_app_driver.fragments.BaseFragment;
import com.tallarix.ellcie_mobile_app_driver.fragments.contacts.Contact;
import com.tallarix.ellcie_mobile_app_driver.fragments.contacts.ContactFormView;
import com.tallarix.ellcie_mobile_app_driver.fragments.contacts.ContactHolder;
import com.tallarix.ellcie_mobile_app_driver.model.Configuration;
import com.tallarix.ellcie_mobile_app_driver.model.DeviceConfiguration;
import com.tallarix.ellcie_mobile_app_driver.model.EllcieAnalyticsHelper;
import com.tallarix.ellcie_mobile_app_driver.model.Profile;
import com.tallarix.ellcie_mobile_app_driver.model.ProfileManager;
import com.tallarix.ellcie_mobile_app_driver.model.europAssistance.EuropAssistanceContract;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.InfosSeekBar;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.MyCheckBox;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.MySwitch;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.tallarix.ellcie_mobile_app_driver.utils.UserStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment that acts as the single listener for most of its own widgets: clicks, checked changes,
 * seek bar moves and break-time selection all land in the overridden callbacks below, which tell
 * widgets apart by comparing the source view with the fields. Each of these callbacks maps a
 * widget event to one SettingsController call. The glasses subscriber methods come from
 * IEllcieEventSubscriber, and only the connection-state and serial-number events change anything
 * here.
 */
public class SettingsPage extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener, IEllcieEventSubscriber {
    private static final String TAG = "SettingsPage";
    private MyCheckBox mStreamingCheckBox;
    private RadioButton mEyeSensorRadioButton;
    private RadioButton mImuAgPressureRadioButton;
    private RadioGroup mStreamingTypeRadioGroup;
    private MyCheckBox mForgetPhoneCheckBox;
    private MyCheckBox mDebugCheckBox;
    private MyCheckBox mAlwaysAlertCheckBox;
    private Spinner mBreakTimeSpinner;
    private Spinner mEyeSensorSpinner;
    private ImageView edit_break_time_imageview;
    private ScrollView mScrollView;
    private LinearLayout mEuropAssistanceContainer;
    private MySwitch mEuropAssistanceSwitch;
    private TextView mEuropAssistanceExpirationDateTextView;

    private InfosSeekBar lightIntensitySeekbar;
    private InfosSeekBar lightIntensityNotificationSeekbar;
    private InfosSeekBar buzzerIntensitySeekbar;
    private InfosSeekBar buzzerIntensityNotificationSeekbar;
    private InfosSeekBar mBatteryThresholdSeekbar;
    private TextView lightIntensityValueTextView;
    private TextView buzzerIntensityValueTextView;
    private TextView lightIntensityNotificationValueTextView;
    private TextView buzzerIntensityNotificationValueTextView;
    private TextView mBatteryThresholdValueTextView;
    private MySwitch mPushSmsAlert;
    private MySwitch mPushSmsPhoneForgetAlert;
    private MySwitch mGlassesPhoneForgetAlert;
    private FrameLayout mSmsCallIncomingFrameLayout;
    private MySwitch mEnableNotificationSmsIncomingCallSwitch;

    private ContactFormView mContactFormView;
    /**
     * Looked up from the same layout id as mContactFormView, but assigned in onViewCreated rather
     * than onCreateView, and used only by the broadcast receiver.
     */
    private ContactFormView contactFormView;
    private BroadcastReceiver broadcastReceiver;
    /**
     * The light seek bars run from 0 to 100 minus this offset, and this offset is added back to
     * the progress to get the shown and sent percentage, so the lowest selectable light value is
     * 20%.
     */
    private static int OFFSET_LIGHT_INTENSITY = 20;
    /**
     * Same scheme for the buzzer bars. A stored buzzer volume is on a 0–10 scale and is multiplied
     * by 10 before this offset is subtracted, e.g. volume 5 gives 50%, which gives progress 30.
     */
    private static int OFFSET_BUZZER_INTENSITY = 20;
    /**
     * Maps each break-time dropdown label to its reminder period in minutes. It is rebuilt on
     * every initSpinner call and read in onItemSelected, so it only covers the labels that were
     * added for the current profile status.
     */
    private HashMap<String, Integer> mMapBreakTime2Minutes;

    //region Override Fragment LifeCycle
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Everything below runs once per fragment instance, before any view exists. The receiver
        // and controller callback are therefore created here and can outlive a single view.
        super.onCreate(savedInstanceState);

        // Fires for broadcasts whose action is the simple class name of the fragment-level
        // Contact. It copies the edited contacts into the profile first and only then redraws the
        // form, so the form shows the list that was just pushed.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent receivedIntent) {
                updateContacts();
                contactFormView.refresh();
            }
        };

        // In graphic mode no refresh callback is handed to the controller. Otherwise the
        // controller can ask the form to rebuild and redraw its contact list.
        if (!SettingsPage.this.graphicMode()) {
            SettingsController.getInstance(getHomeActivity()).setCallbackRefreshContactListing(
                    v -> {
                        mContactFormView.buildContacts();
                        mContactFormView.refresh();
                    }
            );
        }
        // The receiver is registered here in onCreate but unregistered in onDestroyView, so a view
        // that is destroyed and recreated on the same instance no longer receives contact
        // broadcasts.
        LocalBroadcastManager.getInstance(getActivity()).
                registerReceiver(broadcastReceiver, new IntentFilter(Contact.class.getSimpleName()));
    }

    /**
     * Converts every contact held by ContactHolder into a model Contact, keeping only first name,
     * last name and phone. It replaces the profile's cell-phone contact list with the result and
     * pushes just the CONTACTS_KEY field. An empty holder list stores and pushes an empty list.
     */
    private void updateContacts() {
        List<Contact> newContacts = ContactHolder.getInstance().contactList;
        List<com.tallarix.ellcie_mobile_app_driver.model.Contact> contactCell = new ArrayList<>();
        for (Contact c : newContacts) {
            com.tallarix.ellcie_mobile_app_driver.model.Contact newContact = new com.tallarix.ellcie_mobile_app_driver.model.Contact();
            newContact.setFirstName(c.fname);
            newContact.setLastName(c.lname);
            newContact.setPhoneNumber(c.phone);
            contactCell.add(newContact);
        }

        ProfileManager.getInstance(getContext()).getProfile().setContactsCellPhone(contactCell);
        ProfileManager.getInstance(getContext()).pushSpecificField(Profile.Field.CONTACTS_KEY);
    }

    /**
     * Fills every widget from the stored state and then attaches listeners. It needs the views
     * found in onCreateView. The R&D block runs only when the profile status allows it; the Europ
     * Assistance switch, intensity bars, battery threshold, break-time spinner and alert switches
     * are set up for every user.
     */
    private void initWidgets(View view) {

        String serialNumber = Glasses.getInstance().getSerialNumber();
        Configuration configuration = ProfileManager.getInstance(getContext()).getProfileConfiguration();
        // deviceConfiguration is looked up by the connected glasses' serial number and may be
        // null, in which case the intensity bars keep their default progress.
        DeviceConfiguration deviceConfiguration = ProfileManager.getInstance(getContext()).getDeviceConfiguration(serialNumber);
        String statusProfile = ProfileManager.getInstance(getHomeActivity()).getProfile().getProfileStatus();

        if (FeaturePermissionLoader.getInstance().isRnDAllowed(statusProfile)) {
            initRndViews(view);

            // The always-alert checkbox appears only when the profile may use it and the glasses
            // firmware is not below SettingsController.ALWAYS_ALERT_MINIMAL_FW_VERSION. Its stored
            // state is applied before its listener is attached, so restoring it does not call the
            // controller.
            if (FeaturePermissionLoader.getInstance().isAlwaysAlertAllowed(statusProfile)) {
                if (!Converters.isLowerVersion(Glasses.getInstance().getFirmwareVersion(), SettingsController.ALWAYS_ALERT_MINIMAL_FW_VERSION)) {
                    mAlwaysAlertCheckBox.setVisibility(View.VISIBLE);
                    mAlwaysAlertCheckBox.
                            setChecked(ProfileManager.getInstance(getHomeActivity()).getProfileConfiguration().isAlwaysAlert());
                    mAlwaysAlertCheckBox.setOnCheckedChangeListener(this);
                }
            }

            ArrayAdapter<EyeSensorTypeEnum> adapter;

            // ALPHA profiles get the alpha list of eye sensor types in the dropdown; all other
            // statuses get the default list.
            if (ProfileManager.getInstance(
                    getHomeActivity()).getProfile().getProfileStatus().equals("ALPHA")) {
                adapter = new ArrayAdapter<>(getHomeActivity(), android.R.layout.simple_spinner_item, EyeSensorTypeEnum.getEyeSensorListAlpha());
            } else {
                adapter = new ArrayAdapter<>(getHomeActivity(), android.R.layout.simple_spinner_item, EyeSensorTypeEnum.getEyeSensorListDefault());
            }
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mEyeSensorSpinner.setAdapter(adapter);
            // Preselects the stored eye sensor type by its position in whichever list the adapter
            // was built from.
            int position = adapter.getPosition(ProfileManager.getInstance(
                    getHomeActivity()).getProfileConfiguration().getEyeSensorType());
            mEyeSensorSpinner.setSelection(position);
            mEyeSensorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Each selection sends the chosen enum value straight to the controller.
                    EyeSensorTypeEnum type = (EyeSensorTypeEnum) parent.getItemAtPosition(position);
                    SettingsController.getInstance(getHomeActivity()).onEyeSensorTypeChanged(type);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Listeners are attached before the stored states are applied in the lines below. A
            // stored "on" value therefore goes through onCheckedChanged and is reported to the
            // controller again while the page loads.
            mForgetPhoneCheckBox.setOnCheckedChangeListener(this);
            mStreamingCheckBox.setOnCheckedChangeListener(this);
            mEyeSensorRadioButton.setOnClickListener(this);
            mDebugCheckBox.setOnCheckedChangeListener(this);
            mStreamingCheckBox.setChecked(ProfileManager.getInstance(getHomeActivity()).getProfileConfiguration().isStreamingEnabled(getHomeActivity()));
            mDebugCheckBox.setChecked(ProfileManager.getInstance(getHomeActivity()).getProfileConfiguration().isDebug());

            // The IMU/pressure option is hidden when the firmware cannot stream IMU data, so only
            // the eye sensor option can be picked.
            if (!(this.isImuStreamingAvailable())) {
                mImuAgPressureRadioButton.setVisibility(View.GONE);
            } else {
                mImuAgPressureRadioButton.setOnClickListener(this);
            }

            // Sets the radio group to match the restored checkbox. It is shown with a chosen
            // sensor when streaming is on and hidden when it is off.
            if (mStreamingCheckBox.isChecked()) {
                this.onStreamingEnabled();
            } else {
                mStreamingTypeRadioGroup.setVisibility(View.GONE);
            }
            mForgetPhoneCheckBox.setChecked(SharedPreferencesController.getInstance().isForgetPhoneMode(getHomeActivity()));
        }

        mEuropAssistanceSwitch.setOnCheckedChangeListener2(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.d(TAG, "onCheckedChanged()");
                Logger.d(TAG, "onCheckedChanged: europAssistanceContractStatus: " + isChecked);
                SettingsController.getInstance(getHomeActivity()).onEuropAssistanceSwitchChecked(isChecked);
            }
        });

        // The bars cover 0–80, and the offset is added on display and send. Example: stored light
        // intensity 60 sets progress 40, and the label shows "60%".
        lightIntensitySeekbar.setMax(100 - OFFSET_LIGHT_INTENSITY);
        buzzerIntensitySeekbar.setMax(100 - OFFSET_BUZZER_INTENSITY);

        lightIntensityNotificationSeekbar.setMax(100 - OFFSET_LIGHT_INTENSITY);
        buzzerIntensityNotificationSeekbar.setMax(100 - OFFSET_BUZZER_INTENSITY);

        if (deviceConfiguration != null) {
            lightIntensitySeekbar.setProgress(deviceConfiguration.getLightIntensity() - OFFSET_LIGHT_INTENSITY);
            lightIntensityValueTextView.setText(deviceConfiguration.getLightIntensity() + "%");
            lightIntensityNotificationSeekbar.setProgress(deviceConfiguration.getLightNotification() - OFFSET_LIGHT_INTENSITY);
            lightIntensityNotificationValueTextView.setText(deviceConfiguration.getLightNotification() + "%");

            // Buzzer values are stored in tenths. A stored volume of 7 sets progress 70 − 20 = 50
            // and the label shows "70%".
            buzzerIntensitySeekbar.setProgress((deviceConfiguration.getBuzzerVolume() * 10) - OFFSET_BUZZER_INTENSITY);
            buzzerIntensityValueTextView.setText((deviceConfiguration.getBuzzerVolume() * 10) + "%");
            buzzerIntensityNotificationSeekbar.setProgress((deviceConfiguration.getBuzzerVolumeNotification() * 10) - OFFSET_BUZZER_INTENSITY);
            buzzerIntensityNotificationValueTextView.setText((deviceConfiguration.getBuzzerVolumeNotification() * 10) + "%");
        }

        lightIntensitySeekbar.setOnSeekBarChangeListener(this);
        buzzerIntensitySeekbar.setOnSeekBarChangeListener(this);
        lightIntensityNotificationSeekbar.setOnSeekBarChangeListener(this);
        buzzerIntensityNotificationSeekbar.setOnSeekBarChangeListener(this);
        // The battery threshold bar runs from 0 to 30 with no offset, and its progress is the
        // stored threshold in percent.
        mBatteryThresholdSeekbar.setMax(30);
        mBatteryThresholdSeekbar.incrementProgressBy(5);
        mBatteryThresholdSeekbar.setProgress(configuration.getBatteryLevelThreshold());
        mBatteryThresholdSeekbar.setOnSeekBarChangeListener(this);

        // These three run after the seek bars are set up and read the same profile Configuration.
        // initSpinner also reads the profile status to decide which break-time options exist.
        initSpinner(configuration);
        initSwitch(configuration);
        initFrameLayout(configuration);

    }

    /**
     * Only makes the whole row a click target: a tap anywhere in the frame is forwarded to the
     * SMS/call notification switch as a click.
     */
    private void initFrameLayout(Configuration config) {

        mSmsCallIncomingFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEnableNotificationSmsIncomingCallSwitch.performClick();
            }
        });
    }

    /**
     * Restores each alert switch from the configuration and then attaches a listener that forwards
     * its new state to the matching controller method.
     */
    private void initSwitch(Configuration config) {

        mPushSmsAlert.setChecked(config.isAlertSms());
        mPushSmsAlert.setOnCheckedChangeListener2((buttonView, isChecked) -> {
            SettingsController.getInstance(getHomeActivity()).onAlertModeSmsChanged(isChecked);
        });

        mEnableNotificationSmsIncomingCallSwitch.setChecked(config.isEnabledSmsCallNotifications());
        mEnableNotificationSmsIncomingCallSwitch.setOnCheckedChangeListener2(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean newCheckedValue) {

                // The toast confirms the new choice at once, before the controller reports whether
                // the change succeeded.
                if (newCheckedValue) {
                    Toast.makeText(getHomeActivity(),
                            getString(R.string.congratulation_toast_user_notified_when_sms_call_incoming),
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getHomeActivity(),
                            getString(R.string.congratulation_toast_user_wont_be_notified_when_sms_call_incoming),
                            Toast.LENGTH_LONG).show();
                }

                SettingsController.getInstance(getHomeActivity()).onSmsCallNotificationsChanged(newCheckedValue,
                        new EllcieCallbackGetBoolean() {
                            @Override
                            public void done(boolean result) {

                                // When the controller reports failure, the switch is turned back
                                // off so the screen does not show notifications as enabled.
                                if (!result) {
                                    mEnableNotificationSmsIncomingCallSwitch.setChecked(false);
                                }
                            }
                        }
                );
            }
        });

        mPushSmsPhoneForgetAlert.setChecked(config.isAlertPhoneForgetSms());
        mPushSmsPhoneForgetAlert.setOnCheckedChangeListener2((buttonView, isChecked) -> {
            SettingsController.getInstance(getHomeActivity()).onAlertPhoneForgetSmsChanged(isChecked);
        });

        mGlassesPhoneForgetAlert.setChecked(config.isAlertPhoneForgetGlasses());
        mGlassesPhoneForgetAlert.setOnCheckedChangeListener2((buttonView, isChecked) -> {
            SettingsController.getInstance(getHomeActivity()).onAlertPhoneForgetGlassesChanged(isChecked);
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Undoes the subscription made in onViewCreated, so glasses events stop reaching widgets
        // whose view is gone. The scroll view reference is dropped with the view.
        Glasses.getInstance().removeSubscriber(this);
        mScrollView = null;
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only looks up views and sets their initial enabled and visibility state. Values and
        // listeners are applied later in initWidgets.
        View view = inflater.inflate(R.layout.page_settings, container, false);
        lightIntensitySeekbar = view.findViewById(R.id.drowsiness_led_intensity_configuration_seekbar);
        lightIntensityValueTextView = view.findViewById(R.id.drowsiness_led_intensity_configuration_value_textview);

        buzzerIntensitySeekbar = view.findViewById(R.id.drowsiness_buzzer_intensity_configuration_seekbar);
        buzzerIntensityValueTextView = view.findViewById(R.id.drowsiness_buzzer_intensity_configuration_value_textview);

        lightIntensityNotificationSeekbar = view.findViewById(R.id.drowsiness_led_intensity_shutup_configuration_seekbar);
        lightIntensityNotificationValueTextView = view.findViewById(R.id.drowsiness_led_intensity_shutup_configuration_value_textview);

        buzzerIntensityNotificationSeekbar = view.findViewById(R.id.drowsiness_buzzer_intensity_shutup_configuration_seekbar);
        buzzerIntensityNotificationValueTextView = view.findViewById(R.id.drowsiness_buzzer_intensity_shutup_configuration_value_textview);

        // Intensity changes can only be applied while the glasses are connected and ready, so the
        // four bars start disabled otherwise. onSerialNumber enables them again and
        // onConnectionState disables them on disconnect.
        if (!Glasses.getInstance().isConnectedAndReady()) {
            lightIntensitySeekbar.setEnabled(false);
            buzzerIntensitySeekbar.setEnabled(false);
            lightIntensityNotificationSeekbar.setEnabled(false);
            buzzerIntensityNotificationSeekbar.setEnabled(false);
        }

        // The forget-phone row is always hidden here, even though initWidgets still wires its
        // checkbox for R&D profiles.
        view.findViewById(R.id.forget_phone_container_linear_layout).setVisibility(View.GONE);
        mBatteryThresholdSeekbar = view.findViewById(R.id.battery_threshold_seekbar);
        mBatteryThresholdValueTextView = view.findViewById(R.id.battery_threshold_value_textview);
        mPushSmsAlert = view.findViewById(R.id.push_sms_alert_switch);
        mPushSmsPhoneForgetAlert = view.findViewById(R.id.push_sms_phone_forget_alert_switch);
        mGlassesPhoneForgetAlert = view.findViewById(R.id.glasses_phone_forget_alert_switch);
        mContactFormView = view.findViewById(R.id.contact_form_view);
        mStreamingCheckBox = view.findViewById(R.id.data_streaming_config_checkbox);
        mEyeSensorRadioButton = view.findViewById(R.id.data_streaming_eye_sensor_radio_button);
        mStreamingTypeRadioGroup = view.findViewById(R.id.data_streaming_radiogroup);
        mImuAgPressureRadioButton = view.findViewById(R.id.data_streaming_imu_ag_pressure_radio_button);
        mForgetPhoneCheckBox = view.findViewById(R.id.forget_phone_config_checkbox);
        mAlwaysAlertCheckBox = view.findViewById(R.id.always_alert_config_checkbox);
        mDebugCheckBox = view.findViewById(R.id.debug_checkbox);
        mBreakTimeSpinner = view.findViewById(R.id.break_time_config_dropdown);
        edit_break_time_imageview = view.findViewById(R.id.edit_break_time_imageview);
        mEyeSensorSpinner = view.findViewById(R.id.data_streaming_eye_sensor_spinner);
        mEuropAssistanceContainer = view.findViewById(R.id.container_europ_assistance_settings);
        mEuropAssistanceExpirationDateTextView = view.findViewById(R.id.europ_assistance_expiration_date_textview);
        mEuropAssistanceSwitch = view.findViewById(R.id.enable_europ_assistance_switch);
        // Hidden until onResume learns that the current user owns the glasses and has a started
        // contract.
        mEuropAssistanceContainer.setVisibility(View.GONE);

        mSmsCallIncomingFrameLayout = view.findViewById(R.id.sms_call_action_container_frame_layout);
        mEnableNotificationSmsIncomingCallSwitch = view.findViewById(R.id.enabled_notification_sms_call_alert_switch);

        return view;
    }

    private void initRndViews(View view) {
        view.findViewById(R.id.rnd_config_layout).setVisibility(View.VISIBLE);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Adjusts the host activities' toolbar and menu for this page, then fills the widgets.
        // Glasses events are subscribed last, after all seek bars are initialized.
        getMainActivity().animateToolbarSetting(true);
        getHomeActivity().hideMenu();
        contactFormView = view.findViewById(R.id.contact_form_view);
        mScrollView = view.findViewById(R.id.scrollview_settings_page);
        initWidgets(view);

        // The add button on the contact form asks the controller to open the contact picker. The
        // picked contacts come back through the broadcast receiver set up in onCreate.
        mContactFormView.setCallbackAddContact(v -> SettingsController.getInstance(getHomeActivity()).showContactPicker());
        Glasses.getInstance().addSubscriber(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume()");

        // onResume can run again without a matching onStop, and EventBus rejects registering the
        // same subscriber twice, so registration is checked first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Two nested asynchronous lookups: the Europ Assistance contract is fetched only when the
        // current user owns the glasses. A non-owner leaves the container in its current
        // visibility, which is hidden from onCreateView.
        SettingsController.getInstance(getHomeActivity())
                .isGlassesOwner(new EllcieCallbackGetBoolean() {
                    @Override
                    public void done(boolean currentUserIsOwner) {
                        Logger.d(TAG, "onResume: isGlassesOwner: done: currentUserIsOwner?: " + currentUserIsOwner);

                        if (!currentUserIsOwner) {
                            return;
                        }

                        SettingsController.getInstance(getHomeActivity())
                                .retrieveEuropAssistanceContract(new EllcieCallbackGetGeneric<EuropAssistanceContract>() {
                                    @Override
                                    public void done(EuropAssistanceContract result) {
                                        Logger.d(TAG, "onResume: retrieveEuropAssistanceContract: contract: " + result);
                                        // The answer can arrive after the fragment has been
                                        // detached. getString and the view updates below need an
                                        // attached fragment, so the result is dropped in that
                                        // case.
                                        if (!isAdded()) {
                                            return;
                                        }

                                        // A started contract shows the section with the stored
                                        // service state and the expiration date filled into the
                                        // string resource; any other contract hides the section.
                                        if (result.isStarted()) {
                                            mEuropAssistanceContainer.setVisibility(View.VISIBLE);
                                            Profile profile = ProfileManager.getInstance(getContext()).getProfile();
                                            mEuropAssistanceSwitch
                                                    .setChecked(profile.getConfiguration()
                                                            .getEuropAssistanceServiceStatus());
                                            mEuropAssistanceExpirationDateTextView
                                                    .setText(getString(
                                                            R.string.expiration_ea_contract_date_textview,
                                                            result.getExpirationDate()));
                                        } else {
                                            mEuropAssistanceContainer.setVisibility(View.GONE);
                                        }
                                    }
                                });
                    }
                });

        EllcieAnalyticsHelper.trackPage(getHomeActivity(), EllcieAnalyticsHelper.Page.CONFIGURATION_PAGE);
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onResume, so UiCommand events are not delivered while the
        // page is stopped.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    /**
     * Runs on the main thread and scrolls the page so the view with the requested id comes into
     * sight. A view id of 0 means there is nothing to scroll to. A missing fragment view or an id
     * not found in this layout is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UiCommand event) {
        Logger.d(TAG, "onMessageEvent()");

        View currentView = getView();
        if (currentView == null) {
            Logger.d(TAG, "onMessageEvent: view is null");
            return;
        }

        if (event.getViewIdToScroll() != 0) {
            Logger.d(TAG, "onMessageEvent: getViewIdToScroll: " + event.getViewIdToScroll());
            View view = currentView.findViewById(event.getViewIdToScroll());

            if (view != null) {

                if (mScrollView.isSmoothScrollingEnabled()) {
                    // Scrolls to the target's top offset within its parent, animated when the
                    // scroll view allows smooth scrolling.
                    mScrollView.smoothScrollTo(0, view.getTop());
                } else {
                    mScrollView.scrollTo(0, view.getTop());
                }
            }
        }
    }

    /**
     * Builds the break-time dropdown and maps each label to minutes. The "no" label maps to
     * Integer.MAX_VALUE, and the sixth option (2 minutes) exists only for ALPHA profiles. The
     * stored reminder value picks the initial index: 60→1, 75→2, 90→3, 105→4, 120→5, 2→6, and
     * anything else→0.
     */
    private void initSpinner(Configuration configuration) {
        int currentValue = 0;
        mMapBreakTime2Minutes = new HashMap<>();
        mMapBreakTime2Minutes.put(getString(R.string.trip_pause_dropdown_no), Integer.MAX_VALUE);

        mMapBreakTime2Minutes.put(getString(R.string.trip_pause_dropdown_1), 60);
        mMapBreakTime2Minutes.put(getString(R.string.trip_pause_dropdown_2), 75);
        mMapBreakTime2Minutes.put(getString(R.string.trip_pause_dropdown_3), 90);
        mMapBreakTime2Minutes.put(getString(R.string.trip_pause_dropdown_4), 105);
        mMapBreakTime2Minutes.put(getString(R.string.trip_pause_dropdown_5), 120);

        if (ProfileManager.getInstance(getHomeActivity())
                .getProfile().getProfileStatus().equals(UserStatus.ALPHA.toString())) {
            mMapBreakTime2Minutes.put(getString(R.string.trip_pause_dropdown_6), 2);
        }

        switch (configuration.getRemindTripBreak()) {
            case 60:
                currentValue = 1;
                break;

            case 75:
                currentValue = 2;
                break;

            case 90:
                currentValue = 3;
                break;

            case 105:
                currentValue = 4;
                break;

            case 120:
                currentValue = 5;
                break;

            case 2:
                currentValue = 6;
                break;

            case Integer.MAX_VALUE:
                currentValue = 0;
                break;

            default:
                currentValue = 0;
        }

        // The list order must match the indices chosen in the switch above, since currentValue is
        // used as a position in this list.
        List<String> spinnerArray = new ArrayList<>();
        spinnerArray.add(getString(R.string.trip_pause_dropdown_no));

        spinnerArray.add(getString(R.string.trip_pause_dropdown_1));
        spinnerArray.add(getString(R.string.trip_pause_dropdown_2));
        spinnerArray.add(getString(R.string.trip_pause_dropdown_3));
        spinnerArray.add(getString(R.string.trip_pause_dropdown_4));
        spinnerArray.add(getString(R.string.trip_pause_dropdown_5));

        if (ProfileManager.getInstance(getHomeActivity())
                .getProfile().getProfileStatus().equals(UserStatus.ALPHA.toString())) {
            spinnerArray.add(getString(R.string.trip_pause_dropdown_6));
        }

        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(
                        getActivity(), R.layout.spinner_item_black, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_expandable_list_item_1);
        mBreakTimeSpinner.setAdapter(adapter);

        // A stored 2-minute reminder gives index 6, but a non-ALPHA profile has only six entries
        // (indices 0–5), so the selection falls back to index 1, the 60-minute option.
        if (currentValue >= spinnerArray.size()) {
            currentValue = 1;
        }

        mBreakTimeSpinner.setSelection(currentValue);
        mBreakTimeSpinner.setOnItemSelectedListener(this);

        // The edit icon opens the dropdown as if the spinner itself had been tapped.
        edit_break_time_imageview.setOnClickListener(v -> mBreakTimeSpinner.performClick());
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        switch (id) {
            case R.id.data_streaming_imu_ag_pressure_radio_button:
                SettingsController.getInstance(getHomeActivity()).onStreamingTypeChanged(SensorEnum.IMU_ACCELERO_NORM.toString());
                break;

            case R.id.data_streaming_eye_sensor_radio_button:
                SettingsController.getInstance(getHomeActivity()).onStreamingTypeChanged(SensorEnum.EYE_SENSOR.toString());
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton item, boolean isChecked) {
        if (item == mStreamingCheckBox) {
            if (isChecked) {
                this.onStreamingEnabled();
            } else {
                mStreamingTypeRadioGroup.setVisibility(View.GONE);
            }
            SettingsController.getInstance(getHomeActivity()).onStreamingModeChanged(isChecked);

        } else if (item == mForgetPhoneCheckBox) {
            SettingsController.getInstance(getHomeActivity()).onForgetPhoneStateChanged(isChecked);
        } else if (item == mDebugCheckBox) {
            SettingsController.getInstance(getHomeActivity()).onDebugChanged(isChecked);
        } else if (item == mAlwaysAlertCheckBox) {
            SettingsController.getInstance(getHomeActivity()).onAlwaysAlertChanged(isChecked);
        }
    }

    /**
     * Shows the streaming type selector and checks the button that matches the stored type.
     * Without IMU support, eye sensor is forced and the controller is told so. Otherwise IMU
     * accelerometer, IMU gyro and pressure all map to the single IMU/pressure button, and any
     * other value falls back to the eye sensor button without a controller call.
     */
    private void onStreamingEnabled() {

        mStreamingTypeRadioGroup.setVisibility(View.VISIBLE);

        if (!(this.isImuStreamingAvailable())) {
            mEyeSensorRadioButton.setChecked(true);

            SettingsController.getInstance(getHomeActivity()).onStreamingTypeChanged(SensorEnum.EYE_SENSOR.toString());
        } else {

            String streamingType = ProfileManager.getInstance(getHomeActivity()).getProfileConfiguration().streamingType();
            SensorEnum sensor = SensorEnum.getSensorEnumByValue(streamingType);

            switch (sensor) {
                case IMU_ACCELERO_NORM:
                    mImuAgPressureRadioButton.setChecked(true);
                    break;
                case IMU_GYRO_NORM:
                    mImuAgPressureRadioButton.setChecked(true);
                    break;
                case EYE_SENSOR:
                    mEyeSensorRadioButton.setChecked(true);
                    break;
                case PRESSURE:
                    mImuAgPressureRadioButton.setChecked(true);
                    break;
                default:
                    mEyeSensorRadioButton.setChecked(true);
                    break;
            }
        }
    }

    /**
     * True when the firmware version is above or equal to 1.0.18. The equals check covers the
     * exact 1.0.18 case, e.g. "1.0.18" passes through equals and a later version through
     * isUpperVersion.
     */
    private boolean isImuStreamingAvailable() {
        String gFirmwareVersion = Glasses.getInstance().getFirmwareVersion();
        return (Converters.isUpperVersion(gFirmwareVersion, "1.0.18") || gFirmwareVersion.equals("1.0.18"));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        if (seekBar == lightIntensitySeekbar) {
            lightIntensityValueTextView.setText(String.valueOf(seekBar.getProgress() + OFFSET_LIGHT_INTENSITY) + "%");
        } else if (seekBar == buzzerIntensitySeekbar) {
            // The buzzer label rounds the progress down to a multiple of 10 before adding the
            // offset. Example: progress 37 becomes 30 and shows "50%".
            progress = (seekBar.getProgress() / 10) * 10;

            buzzerIntensityValueTextView.setText(String.valueOf(progress + OFFSET_BUZZER_INTENSITY) + "%");
        } else if (seekBar == lightIntensityNotificationSeekbar) {
            lightIntensityNotificationValueTextView.setText(String.valueOf(seekBar.getProgress() + OFFSET_LIGHT_INTENSITY) + "%");

        } else if (seekBar == buzzerIntensityNotificationSeekbar) {
            progress = (seekBar.getProgress() / 10) * 10;
            buzzerIntensityNotificationValueTextView.setText(String.valueOf(progress + OFFSET_BUZZER_INTENSITY) + "%");
        } else if (seekBar == mBatteryThresholdSeekbar) {
            // The battery threshold is shown as the raw progress with no offset, e.g. 15 shows
            // "15%".
            mBatteryThresholdValueTextView.setText(String.valueOf(seekBar.getProgress()) + "%");
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar == lightIntensitySeekbar) {
            Logger.d(TAG, "onStopTrackingTouch: lightIntensitySeekbar: "
                    + (seekBar.getProgress() + OFFSET_LIGHT_INTENSITY));

            SettingsController.getInstance(getHomeActivity())
                    .onLightIntensityChanged(seekBar.getProgress() + OFFSET_LIGHT_INTENSITY);
            ((InfosSeekBar) seekBar).disableTemporary();

        } else if (seekBar == buzzerIntensitySeekbar) {
            SettingsController.getInstance(getHomeActivity()).onBuzzerIntensityChanged(seekBar.getProgress() + OFFSET_BUZZER_INTENSITY);

            ((InfosSeekBar) seekBar).disableTemporary();
        } else if (seekBar == lightIntensityNotificationSeekbar) {
            Logger.d(TAG, "onStopTrackingTouch: lightIntensityNotificationSeekbar: "
                    + (seekBar.getProgress() + OFFSET_LIGHT_INTENSITY));

            SettingsController.getInstance(getHomeActivity()).onLightIntensityNotificationChanged(seekBar.getProgress() + OFFSET_LIGHT_INTENSITY);
            ((InfosSeekBar) seekBar).disableTemporary();
        } else if (seekBar == buzzerIntensityNotificationSeekbar) {
            SettingsController.getInstance(getHomeActivity()).onBuzzerIntensityNotificationChanged(seekBar.getProgress() + OFFSET_BUZZER_INTENSITY);
            ((InfosSeekBar) seekBar).disableTemporary();
        } else if (seekBar == mBatteryThresholdSeekbar) {
            // The battery threshold is sent as the raw progress, 0–30.
            SettingsController.getInstance(getHomeActivity()).onBatteryThresholdValueChanged(seekBar.getProgress());
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String item = (String) mBreakTimeSpinner.getItemAtPosition(position);

        if (mMapBreakTime2Minutes.containsKey(item)) {
            int value = mMapBreakTime2Minutes.get(item);

            Logger.d(TAG, "onItemSelected: minutes: " + value);
            SettingsController.getInstance(getHomeActivity()).onRemindTripBreakValueChanged(value);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
    //endregion

    //region IEllcieEventSubscriber callback
    @Override
    public void onBatteryLevel(Intent intent) {

    }

    @Override
    public void onBatteryValueInitiated() {

    }

    @Override
    public void onBatteryPowerStateReceived(boolean batteryPowerState) {

    }

    @Override
    public void onBatteryTemperatureReceived(Intent intent) {

    }

    @Override
    public void onTripStatusChanged(Intent intent) {

    }

    @Override
    public void onTripStatusReceived(Intent intent) {

    }


    @Override
    public void onBondState(Intent intent) {

    }

    @Override
    public void onConnectionError(Intent intent) {

    }

    @Override
    public void onFirmwareRevision(Intent intent) {

    }

    @Override
    public void onRiskLevel(Intent intent) {

    }

    @Override
    public void onSoftwareError(Intent intent) {

    }

    @Override
    public void onHardwareFault(Intent intent) {

    }

    @Override
    public void onPedometerValueReceived(Intent intent) {

    }

    @Override
    public void onConnectionState(Intent intent) {
        int state = intent.getIntExtra("no.nordicsemi.android.nrftoolbox.EXTRA_CONNECTION_STATE", 0);
        if (state == 0) {
            lightIntensitySeekbar.setEnabled(false);
            buzzerIntensitySeekbar.setEnabled(false);
            lightIntensityNotificationSeekbar.setEnabled(false);
            buzzerIntensityNotificationSeekbar.setEnabled(false);
        }
    }

    @Override
    public void onWarning(Intent intent) {

    }

    @Override
    public void onShutdownInitiated(Intent intent) {
    }

    @Override
    public void onFindMyPhoneReceived(Intent intent) {
    }

    @Override
    public void onEllcieAppHaveToBeKilled() {
    }

    @Override
    public void onAmbientLightReceived(Intent intent) {
    }

    @Override
    public void onSilentModeReceived(Intent intent) {
    }

    @Override
    public void onAmbientTemperature(Intent intent) {
    }

    @Override
    public void onAmbientHumidity(Intent intent) {
    }

    @Override
    public void onAmbientPressure(Intent intent) {
    }

    @Override
    public void onError(Intent intent) {

    }

    @Override
    public void onSerialNumber(Intent intent) {

        lightIntensitySeekbar.setEnabled(true);
        buzzerIntensitySeekbar.setEnabled(true);
        lightIntensityNotificationSeekbar.setEnabled(true);
        buzzerIntensityNotificationSeekbar.setEnabled(true);

    }

    @Override
    public void onRebootInitated(Intent intent) {

    }

    @Override
    public void onGlassesReadyForUser() {

    }

    @Override
    public void onDeviceReady(Intent intent) {

    }

    @Override
    public void onOtaFirebase(Intent intent) {
    }
    //endregion
}
