package com.tallarix.ellcie_mobile_app_driver.model.Firebase.compatibility;

import com.tallarix.ellcie_mobile_app_driver.BuildConfig;
import com.tallarix.ellcie_mobile_app_driver.model.Profile;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;

/**
 * This ProfileUpgrader upgrades a profile according to his revision number.
 * You should add this call every time you retrieve a profile from Firebase.
 *
 * When you release a new version and that you need to upgrade the version.
 * Increment each part (major, medium and minor)
 * ex: major, medium, minor
 *        10,     3,     6
 *
 * IF YOU HAVE TO UPDATE A PROFILE, ENSURE TO:
 * _ Edit this ProfileUpgrader class to add the new field or to change something's inside
 * _ Increment the Revision number of the app
 * _ Add a Migrator corresponding to this new Revision inside sMigraters to upgrade profiles
 * _ In the new Migrator, add the new field with a default value or edit something inside
 */
public class ProfileUpgrader {

    private static final String TAG = "ProfileUpgrader";

    /**
     * On each release, you must add new migrater with new revision number corresponding to new
     * code in the app. When updating a profile, the associated migrate method will edit some
     * profile's fields to the new release.
     * You can have multiple migrater.
     */
    private static ArrayList<Map.Entry<Integer, AbstractMigrator>> sMigraters = new ArrayList<>();

    static {
        AbstractMigrator migrater = new MigrateProfile41(); // Create Migrater instance

        // The key repeats the migrator's own revision. update() only reads the value.
        sMigraters // Add migrater to the list
                .add(new AbstractMap.SimpleEntry<Integer, AbstractMigrator>(
                        migrater.getRevisionNumber(),   // Get his revision number
                        migrater));                     // Get the migrater
    }

    //=============================================================================
    // Private update function
    //=============================================================================

    /**
     * This function check if the profile is already up to date.
     *
     * @param profile profile to test the last update
     * @param migrater migrater corresponding to the test. A migrater has its own revision and will
     *                 update a profile with a revision inferior to his own.
     * @return true out date or false if up to date.
     */
    private static boolean isProfileOutDate(Profile profile, AbstractMigrator migrater) {
        Logger.d(TAG, "isProfileOutDate()");
        Logger.d(TAG, "isProfileOutDate: profile rev: " + profile.getRevision());
        Logger.d(TAG, "isProfileOutDate: migrator rev: " + migrater.getRevisionNumber());

        // The check is strict, so a profile already at the migrator's revision counts as up to
        // date.
        if (profile.getRevision() < migrater.getRevisionNumber())
            return true;
        return false;
    }

    //=============================================================================
    // Public update function
    //=============================================================================

    /**
     * This method will upgrade a profile to the latest version if he is out date.
     * This will block Profile Model from retrieving last profile from Firebase
     * to avoid a race condition where profile model update instead of upgrader.
     *
     * To update a profile you must:
     * - Create a Migrater
     * - Update the App Version
     * - Add the new Migrater to the sMigrater
     *
     * @param profile Profile to updated
     * @return true if profile is updated of false if profile is ok
     */
    public static boolean update(Profile profile) {
        Logger.d(TAG, "update()");
        Logger.d(TAG, "update: profile ver is: " + profile.getRevision());

        // This stays blocked until releaseUpdateTimestamp below, so the model does not overwrite
        // the profile from Firebase while migrators edit it.
        profile.blockUpdateTimestamp(); // Block profile model to retrie las profile from Firebase

        boolean isUpdated;
        Logger.d(TAG, "update: profile start for");

        //=============================================================================
        // Will check all migrater from smallest revision to bigger.
        // If there is multiple revision let's say you have upgraded a profile from revision 50 to
        // 60. There was already a revision 55 released so you must apply all migrate past 50 to 60.
        //=============================================================================
        isUpdated = false;
        // After the first outdated migrator runs, every later one runs without checking. For
        // example, a profile at 50 with migrators 55 and 60 gets both.
        for (Map.Entry<Integer, AbstractMigrator> entry : sMigraters) {
            AbstractMigrator migrater = entry.getValue();

            // Once we started to update a profile, it is very important to upgrade it to the last
            // version in order to fix all possible bugs.
            if (isUpdated) {
                migrater.migrate(profile);
            } else if (isProfileOutDate(profile, migrater)) {
                Logger.d(TAG, "update: profile out date");
                Logger.d(TAG, "update: migrater ver is: " + migrater.getRevisionNumber());
                Logger.d(TAG, "update: profile ver is: " + profile.getRevision());

                migrater.migrate(profile);
                isUpdated = true;
            }
        }

        //=============================================================================
        // Update revision number of the profile and re-enable profile model to retrieve
        // Profile from Firebase
        //=============================================================================
        String[] split = BuildConfig.VERSION_NAME.split("\\.");
        // Only the major and middle parts count: "10.3.2" gives 10 * 10 + 3 = 103, and the minor
        // part is dropped. This is set even when no migrator ran.
        int revision = Integer.valueOf(split[0]) * 10 + Integer.valueOf(split[1]);
        profile.setRevision(revision);

        profile.releaseUpdateTimestamp();
        // Returns true when at least one migrator ran.
        return isUpdated;
    }
}
