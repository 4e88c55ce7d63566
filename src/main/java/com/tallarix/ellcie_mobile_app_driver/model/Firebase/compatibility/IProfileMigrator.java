package com.tallarix.ellcie_mobile_app_driver.model.Firebase.compatibility;

import com.tallarix.ellcie_mobile_app_driver.model.Profile;

/**
 * Each profile with difference revision will have its own AbstractMigrator which can
 * build a profile to the latest revision when updating.
 * Ensure that when creating a new Migrator the Revision constructor is greater than the last one.
 * In this migrate method, you should set the fields of the Profile changed by this revision.
 */
public interface IProfileMigrator {

    /**
     * Edits the given profile in place. ProfileUpgrader calls this on the same object for every
     * migrator it runs.
     */
    void migrate(Profile profile);
}
