package com.tallarix.ellcie_mobile_app_driver.model.Firebase.compatibility;

import java.util.HashMap;
import java.util.Map;

/**
 * One event read from the glasses' own log (log format 2), as it is stored in the database.
 */
public class GlassesLogFb {
    private static final String TIMESTAMP_KEY = "ts";
    private static final String UID_KEY = "uid";
    private static final String CODE_KEY = "code";
    private static final String REASON_KEY = "reason";
    private static final String SOURCE_KEY = "source";
    private static final String GLASSES_SN_KEY = "glasses";

    private final long mTime;
    private final String mCode;
    private final String mReason;
    private final String mSource;
    private final String mSerialNumber;

    /**
     * @param time         when the glasses recorded the event, in ms.
     * @param code         the event code, in hexadecimal.
     * @param reason       the event reason, in hexadecimal.
     * @param source       the part of the glasses that logged it, in hexadecimal.
     * @param serialNumber the glasses' serial number.
     */
    public GlassesLogFb(long time, String code, String reason, String source, String serialNumber) {
        mTime = time;
        mCode = code;
        mReason = reason;
        mSource = source;
        mSerialNumber = serialNumber;
    }

    public long getTime() {
        return mTime;
    }

    /**
     * @param uid the user's id.
     * @return the fields stored in the database for this event.
     */
    public Map<String, Object> convertForFirebaseDatabase(String uid) {
        Map<String, Object> map = new HashMap<>();
        map.put(TIMESTAMP_KEY, mTime);
        map.put(UID_KEY, uid);
        map.put(CODE_KEY, mCode);
        map.put(REASON_KEY, mReason);
        map.put(SOURCE_KEY, mSource);
        map.put(GLASSES_SN_KEY, mSerialNumber);
        return map;
    }
}
