package com.tallarix.ellcie_mobile_app_driver.commonApp;

/**
 * State of the database line that the version check ("db_state") reports for this app's major
 * version. UNDEFINED stands for an empty, missing or unknown state.
 */
public enum DbStateEnum {
    AVAILABLE("available"),
    UNAVAILABLE("unavailable"),
    SOON_UNAVAILABLE("soon_unavailable"),
    UNDEFINED("undefined");

    private final String mValue;

    DbStateEnum(String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }

    /**
     * @param state the state text, as the server sends it or as it was cached; case is ignored.
     * @return the matching state, UNDEFINED for null, "" or an unknown text (never null).
     */
    public static DbStateEnum getDbStateEnum(String state) {
        for (DbStateEnum dbState : values()) {
            if (dbState.mValue.equalsIgnoreCase(state == null ? "" : state.trim())) {
                return dbState;
            }
        }
        return UNDEFINED;
    }
}
