package com.tallarix.ellcie_mobile_app_driver.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The risk levels that the glasses send, 1 to 5, and the 0 of a trip with no level yet.
 */
public class LevelRiskTest {

    @Test
    public void mapsTheGlassesValuesAndNeverGivesNull() {
        assertEquals(LevelRisk.NONE, LevelRisk.getLevelRiskByValue(1));
        assertEquals(LevelRisk.MIDDLE, LevelRisk.getLevelRiskByValue(3));
        assertEquals(LevelRisk.HIGH, LevelRisk.getLevelRiskByValue(4));
        assertEquals(LevelRisk.VERY_HIGH, LevelRisk.getLevelRiskByValue(5));
        assertEquals(5, LevelRisk.getLevelRiskByValue(5).getValue());
        assertEquals(LevelRisk.UNDEFINED, LevelRisk.getLevelRiskByValue(0));
        assertEquals(0, LevelRisk.getLevelRiskByValue(0).getValue());
        assertEquals(LevelRisk.UNDEFINED, LevelRisk.getLevelRiskByValue(6));
    }
}
