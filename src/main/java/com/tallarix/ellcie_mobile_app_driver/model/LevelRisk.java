package com.tallarix.ellcie_mobile_app_driver.model;

/**
 * Drowsiness risk levels sent by the glasses, 1 to 5. UNDEFINED stands for any other value,
 * such as the 0 of a trip that has received no level yet.
 */
public enum LevelRisk {
    UNDEFINED(0),
    NONE(1),
    LOW(2),
    MIDDLE(3),
    HIGH(4),
    VERY_HIGH(5);

    private final int mValue;

    LevelRisk(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * @param value the level as the glasses send it.
     * @return the matching level, UNDEFINED when no level has this value (never null).
     */
    public static LevelRisk getLevelRiskByValue(int value) {
        for (LevelRisk levelRisk : values()) {
            if (levelRisk.mValue == value) {
                return levelRisk;
            }
        }
        return UNDEFINED;
    }
}
