package com.tallarix.ellcie_mobile_app_driver.model.Firebase.compatibility;

/**
 * Each profile with difference revision will have its own AbstractMigrator which can
 * build a profile to the latest revision when updating.
 * Ensure that when creating a new Migrator the Revision constructor is greater than the last one.
 */
public abstract class AbstractMigrator implements IProfileMigrator {

    /**
     * Profiles whose stored revision is strictly lower than this number get migrated by this
     * migrator. Revisions must increase across migrators.
     */
    protected AbstractMigrator(int revision) {
        mRevisionNumber = revision;
    }

    //=============================================================================
    // Getters
    //=============================================================================

    public final int getRevisionNumber() {
        return mRevisionNumber;
    }

    //=============================================================================
    // Private variable
    //=============================================================================

    private int mRevisionNumber;

}
