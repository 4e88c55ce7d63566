/*
 * Sends a fixed risk-alert SMS to each contact selected for the current trip, with one method for
 * risk level 4 and one for level 5. Both go through a lazily created singleton that wraps the
 * platform's default SmsManager. Each method first checks the profile's SMS-alert setting and
 * returns without sending when it is off.
 */
package com.tallarix.ellcie_mobile_app_driver.sms;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.controllers.TripController;
import com.tallarix.ellcie_mobile_app_driver.model.Contact;
import com.tallarix.ellcie_mobile_app_driver.model.ProfileManager;
import com.tallarix.ellcie_mobile_app_driver.utils.LogEnum;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import java.util.List;

@Deprecated
public class SmsManager {

    private static final String TAG = "SmsManager";
    private static SmsManager instance = null;

    /**
     * Obtained once when the singleton is constructed and reused for every message.
     */
    private android.telephony.SmsManager mSmsManager = android.telephony.SmsManager.getDefault();

    public static SmsManager getInstance() {
        // Created on the first call; later calls return the same instance.
        if (instance == null) {
            instance = new SmsManager();
        }
        return instance;
    }

    private SmsManager() {
    }

    public void sendSmsWithRisk4(HomeActivity activity) {

        // Check if the user wants contacts to be notified by SMS
        if (!ProfileManager.getInstance(activity).getProfileConfiguration().isAlertSms()) {
            Logger.d(TAG, "sendSmsWithRisk4: user don't want to notify contacts");
            return;
        }

        Logger.i(LogEnum.IS001, TAG, "level risk: 4");
        Logger.d(TAG, "sendSmsWithRisk4");

        ProfileManager.getInstance(activity).getProfile();

        // An empty selection sends no message. The recipients come from TripController's selected
        // contacts.
        List<Contact> contactsSelected = TripController.getInstance(activity).getContactsSelected();

        // Send SMS
        for (Contact contact : contactsSelected) {
            Logger.d(TAG, "sendSmsWithRisk4: phoneNumber: " + contact.getPhoneNumber());
            // Null sent and delivery intents mean no result of the send is reported back here.
            // Every contact gets the same resource text.
            mSmsManager.sendTextMessage(contact.getPhoneNumber(), null, activity.getString(R.string.sms_risk_4), null, null);
        }
    }

    public void sendSmsWithRisk5(HomeActivity activity) {

        // Check if the user wants contacts to be notified by SMS
        if (!ProfileManager.getInstance(activity).getProfileConfiguration().isAlertSms()) {
            Logger.d(TAG, "sendSmsWithRisk5: user don't want to notify contacts");
            return;
        }

        Logger.i(LogEnum.IS001, TAG, "level risk: 5");
        Logger.d(TAG, "sendSmsWithRisk5");

        ProfileManager.getInstance(activity).getProfile();

        List<Contact> contactsSelected = TripController.getInstance(activity).getContactsSelected();

        // Send SMS
        for (Contact contact : contactsSelected) {
            Logger.d(TAG, "sendSmsWithRisk5: phoneNumber: " + contact.getPhoneNumber());
            // Same as the risk-4 loop, but with the risk-5 message text.
            mSmsManager.sendTextMessage(contact.getPhoneNumber(), null, activity.getString(R.string.sms_risk_5), null, null);
        }
    }
}
