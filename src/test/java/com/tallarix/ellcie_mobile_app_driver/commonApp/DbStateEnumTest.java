package com.tallarix.ellcie_mobile_app_driver.commonApp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The database state that the version check reads from the server's answer or from its cache.
 */
public class DbStateEnumTest {

    @Test
    public void readsTheServerStatesAndTakesAnythingElseAsUndefined() {
        assertEquals(DbStateEnum.AVAILABLE, DbStateEnum.getDbStateEnum("available"));
        assertEquals(DbStateEnum.UNAVAILABLE, DbStateEnum.getDbStateEnum("UNAVAILABLE"));
        assertEquals(DbStateEnum.SOON_UNAVAILABLE, DbStateEnum.getDbStateEnum("soon_unavailable"));
        assertEquals(DbStateEnum.UNDEFINED, DbStateEnum.getDbStateEnum(""));
        assertEquals(DbStateEnum.UNDEFINED, DbStateEnum.getDbStateEnum(null));
        assertEquals(DbStateEnum.UNDEFINED, DbStateEnum.getDbStateEnum("maintenance"));
    }
}
