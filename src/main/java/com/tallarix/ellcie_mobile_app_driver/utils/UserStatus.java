package com.tallarix.ellcie_mobile_app_driver.utils;

/**
 * Role of a user, stored under its name as the profile's status in the database ("RELEASE",
 * "ALPHA"). RELEASE is every user's role; ALPHA users also get the features under test.
 */
public enum UserStatus {
    RELEASE,
    ALPHA
}
