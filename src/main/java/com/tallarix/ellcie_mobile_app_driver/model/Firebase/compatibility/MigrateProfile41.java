package com.tallarix.ellcie_mobile_app_driver.model.Firebase.compatibility;

import com.tallarix.ellcie_mobile_app_driver.model.DeviceConfiguration;
import com.tallarix.ellcie_mobile_app_driver.model.Profile;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import java.util.List;

/**
 * When updating a DeviceConfiguration remember to always edit the latest MigrateProfile Class.
 *
 * For exemple:
 * If you create a new revision in Profile you will edit the last migrator which will add the new
 * field with a default setting.
 *
 * If you want to change a field value you must create a new MigrateProfile or edit the last one
 * if you didn't release it yet.
 */
public class MigrateProfile41 extends AbstractMigrator {

    private static final String TAG = "MigrateProfile41";

    /**
     * Profiles stored with revision 40 or lower are migrated by this class.
     */
    protected MigrateProfile41() {
        super(41);
    }

    //=============================================================================
    // Migrate Implemented
    //=============================================================================

    @Override
    public void migrate(Profile profile) {
        List<DeviceConfiguration> devices = profile.getDevicesBleAddress();

        Logger.d(TAG, "migrate: profile first name " + profile.getFirstName());
        Logger.d(TAG, "migrate: list size " + devices.size());

        // scale the buzzer volumes down by ten
        for (DeviceConfiguration device : devices) {
            Logger.d(TAG, "migrate: deviceConfiguration is " + device);
            int buzzerVolume = device.getBuzzerVolume();
            Logger.d(TAG, "migrate: deviceConfiguration buzzer volume is " + buzzerVolume);
            // Zero and negative volumes are kept as they are. Positive ones use integer division,
            // e.g. 75 becomes 7 and 5 becomes 0.
            if (buzzerVolume > 0) {
                buzzerVolume /= 10;
            }
            Logger.d(TAG, "migrate: deviceConfiguration new buzzer volume is " + buzzerVolume);
            device.setBuzzerVolume(buzzerVolume);

            // The notification volume follows the same rule as the buzzer volume above.
            int magVolume = device.getBuzzerVolumeNotification();
            if (magVolume > 0) {
                magVolume /= 10;
            }
            Logger.d(TAG, "migrate: deviceConfiguration new buzzer notif volume is "+magVolume);
            device.setBuzzerVolumeNotification(magVolume);
        }
    }
}
