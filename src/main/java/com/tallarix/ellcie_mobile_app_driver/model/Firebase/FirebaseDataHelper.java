package com.tallarix.ellcie_mobile_app_driver.model.Firebase;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetGeneric;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetGenericList;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetString;
import com.tallarix.ellcie_mobile_app_driver.ble.common.Converters;
import com.tallarix.ellcie_mobile_app_driver.ble.model.Glasses;
import com.tallarix.ellcie_mobile_app_driver.commonApp.SharedPreferencesController;
import com.tallarix.ellcie_mobile_app_driver.features.OtaEnum;
import com.tallarix.ellcie_mobile_app_driver.firebaseAuth.FirebaseAuthHelper;
import com.tallarix.ellcie_mobile_app_driver.model.Configuration;
import com.tallarix.ellcie_mobile_app_driver.model.DataLabelingProtocol;
import com.tallarix.ellcie_mobile_app_driver.model.DeviceConfiguration;
import com.tallarix.ellcie_mobile_app_driver.model.Firebase.compatibility.GlassesLogFb;
import com.tallarix.ellcie_mobile_app_driver.model.FirmwareOta;
import com.tallarix.ellcie_mobile_app_driver.model.Profile;
import com.tallarix.ellcie_mobile_app_driver.model.ProfileManager;
import com.tallarix.ellcie_mobile_app_driver.model.SupportIssue;
import com.tallarix.ellcie_mobile_app_driver.utils.LogEnum;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class : FirebaseDataHelper
 * Type : Class for firebase data
 */

public class FirebaseDataHelper implements IOpticianTestDbWriter {
    /**
     * Reads and writes the app's Realtime Database and Storage nodes through one shared instance.
     * Node paths follow the prefix set with setDatabasePrefix.
     */
    private static final int LAST_X_TRIPS = 15;
    /**
     * Only this many of the latest-released entries are examined. An acceptable firmware older
     * than all of them is never found.
     */
    private static final int LAST_X_FIRMWARES = 50;
    public static final String BROADCAST_OTA_FIREBASE = "BROADCAST_OTA_FIREBASE";
    public static final String DOWNLOAD_RETURN = "DOWNLOAD_RETURN";
    @Deprecated
    public static final String FILE_OTA = "app.ebl";

    public static final String TAG = "FirebaseDataHelper";
    private static final String NODE_PROFILES = "Users";
    private static final String NODE_INVENTORY = "Inventory";
    private static final String NODE_SUPPORT_ISSUE = "SupportTickets";
    private static final String NODE_LOGS = "Logs";
    private static final String NODE_GLASSES_LOGS = "GlassesLogs";
    private static final String NODE_DEFAULTS = "Defaults";
    private static final String NODE_DEFAULT_USER_CONFIG = "userConfig";
    private static final String NODE_DEFAULT_USER_GLASSES = "userGlasses";
    private static final String NODE_DEFAULT_MINIMAL_FW_VERSION = "minimalFwVersion";
    private static final String NODE_DEFAULT_FEATURES_PERMISSIONS = "FeaturesPermissions";
    private static final String NODE_DEFAULT_URLS = "urls";
    private static final String NODE_DEFAULTS_OPTICIAN_TEST = "opticianTest";

    private static final String NODE_URL = "url";
    private static final String NODE_RELEASE_DATE = "releaseDate";
    private static final String NODE_VERSION = "version";
    private static final String NODE_MOBILE_VERSION = "mobileVersion";
    private static final String NODE_NOTE = "note";

    private static final String NODE_INVENTORY_FIRMWARE_UPDATE_TIME = "updateTS";
    private static final String NODE_INVENTORY_FIRMWARE_VERSION = "version";
    private static final String NODE_INVENTORY_FIRMWARE = "firmware";
    private static final String NODE_INVENTORY_OWNER = "owner";
    private static final String NODE_INVENTORY_OPTIONS = "options";
    private static final String NODE_INVENTORY_OPTIONS_EA = "ea";

    private static final String NODE_FIRMWARES = "Firmwares";

    private static final String NODE_TRIPS = "Trips";
    private static final String NODE_TRIP_DETAILS = "TripDetails";
    private static final String NODE_TRIP_POINTS = "points";
    private static final String NODE_TRIP_SECTIONS = "sections";
    private static final String NODE_TRIP_BEST_MEAN_VALUE = "bestMeanValue";
    private static final String NODE_TRIP_FIRMWARE_VERSION = "firmwareVersion";
    private static final String NODE_SENSORS_DATA_FIRMWARE_VERSION = "firmware_version";
    private static final String NODE_TRIP_MAX_RISK = "maxRisk";

    private static final String NODE_TRIP_ARRIVAL_TS = "arrivalTS";

    private static final String NODE_GPS_POINTS = "gps";
    private static final String NODE_COORD_POINTS = "coord";
    private static final String NODE_LAT_POINTS = "lat";
    private static final String NODE_LONG_POINTS = "long";
    private static final String NODE_SECTIONS_START = "start";
    private static final String NODE_SECTIONS_START_LATITUDE = "lat";
    private static final String NODE_SECTIONS_START_LONGITUDE = "long";
    private static final String NODE_SECTIONS_STOP = "stop";

    private static final String NODE_PRODUCT = "product";
    private static final String NODE_OPTICIAN = "Optician";
    private static final String NODE_OPTICIAN_TEST = "tests";
    private static final String NODE_OPTICIAN_TEST_EVENTS = "events";
    private static final String NODE_OPTICIAN_TEST_START_TS = "startTs";
    private static final String NODE_OPTICIAN_TEST_FIRMWARE_VERSION = "firmwareVersion";
    private static final String NODE_OPTICIAN_TEST_STOP_TS = "stopTs";
    private static final String NODE_OPTICIAN_TEST_STOP_REASON = "stopReason";
    private static final String NODE_OPTICIAN_TEST_ERROR_CODE = "errorCode";
    private static final String NODE_OPTICIAN_TEST_OUTCOME = "outcome";
    private static final String NODE_OPTICIAN_TEST_OUTCOME_BLINKS_EXPECTED = "blinksExpected";
    private static final String NODE_OPTICIAN_TEST_OUTCOME_BLINKS_DETECTED_BY_GLASSES = "blinksDetectedByGlasses";
    private static final String NODE_OPTICIAN_TEST_OUTCOME_SUCCESS = "success";

    /**
     * These constants hold slash-separated paths, which child accepts as several levels at once.
     */
    private static final String NODE_DATA_LABELING_DATA = "Lab/dataLabeling/data";
    private static final String NODE_DATA_LABELING_PROTOCOLS = "Lab/dataLabeling/config/protocols";
    private static final String NODE_DATA_LABELING_DATA_PROTOCOLS = "config/protocols";
    private static final String NODE_DATA_LABELING_DATA_PROTOCOL_NAME = "protocolName";
    private static final String NODE_DATA_LABELING_DATA_LABELING = "labeling";

    private static final String NODE_STREAMING_TRIP = "streaming";
    private static final String NODE_STREAMING_OPTICIAN = "optician";
    private static final String NODE_ALGO_EVENT = "algo_event";

    private FirebaseDatabase mDatabase;
    private FirebaseStorage mStorage;
    private StorageReference mStorageRef;
    private StorageReference mSreamingTripRef;
    private StorageReference mStreamingOpticianRef;
    private StorageReference mAlgoEventRef;
    private String mFirebaseRef;
    private DatabaseReference mProfileRef;
    private DatabaseReference mTripRef;
    private DatabaseReference mTripDetailsRef;

    /**
     * Together these two flags decide when onDestroy runs: only after both the activity and the
     * service are gone.
     */
    private AtomicBoolean mUsedByActivity;
    private AtomicBoolean mUsedByService;
    private static FirebaseDataHelper sInstance;
    private String mDbPrefix;
    private boolean mTripListenerEnabled = false;
    private EllcieCallbackGetGeneric<List<TripFb>> mCbTrips;
    private boolean mProfileListenerEnabled = false;
    private EllcieCallbackGetGeneric<Profile> mCbProfileChanged;
    // feature permissions
    private boolean mFeaturePermissionListenerEnabled = false;
    private DatabaseReference mFeaturesPermissionsRef;
    private EllcieCallbackGetGeneric<DataSnapshot> mCbFeaturesPermissionChanged;
    private EllcieCallbackGetGeneric<TripFb> mCbSpecificTrip;
    private EllcieCallbackGetGeneric<TripDetailsFb> mCbSpecificTripDetails;

    /**
     * Keyed by profile field name. Each entry holds one Firebase listener shared by all its
     * subscribers.
     */
    private ConcurrentHashMap<String, ListenerReference> mMapOfListener;

    private ValueEventListener mListenerProfile = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            Logger.d(TAG, "mListenerProfile: onDataChange");
            // A profile node that does not exist is reported as null, not as an empty Profile.
            if (!dataSnapshot.exists()) {
                mCbProfileChanged.done(null);
                return;
            }
            Profile profile = new Profile();
            profile.setProfileFromFirebaseData(dataSnapshot);
            mCbProfileChanged.done(profile);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            // A cancelled read is only logged. mCbProfileChanged is not called, so the caller
            // keeps its last profile.
            Logger.e(LogEnum.EF003, TAG, databaseError.getDetails());
        }
    };

    private ValueEventListener mListenerFeaturePermission = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            Logger.d(TAG, "mListenerFeaturePermission: onDataChange");
            // A missing permissions node for the role is reported as null, so callers must handle
            // a null snapshot.
            if (!dataSnapshot.exists()) {
                Logger.d(TAG, "mListenerFeaturePermission: data doesnt exists");
                mCbFeaturesPermissionChanged.done(null);
                return;
            }
            Logger.d(TAG, "mListenerFeaturePermission: data exists");
            mCbFeaturesPermissionChanged.done(dataSnapshot);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Logger.e(LogEnum.EF016, TAG, databaseError.getDetails());
        }
    };

    private ValueEventListener mListenerTrips = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // The node under mTripRef has two levels, serial number then trip id. Every trip of
            // every serial number is flattened into one list in snapshot order.
            List<TripFb> trips = new ArrayList<>();
            TripFb trip;
            for (DataSnapshot dataSnapshotProduct : dataSnapshot.getChildren()) {
                for (DataSnapshot data : dataSnapshotProduct.getChildren()) {
                    trip = TripFb.convertFromFirebase(data);
                    trips.add(trip);
                }
            }
            mCbTrips.done(trips);
        }

        // Cancellation leaves mCbTrips uncalled.
        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    private ValueEventListener mListenerTripObject = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            Logger.d(TAG, "mListenerTripObject: datasnapshot: " + dataSnapshot.toString());
            TripFb tripFb = TripFb.convertFromFirebase(dataSnapshot);
            mCbSpecificTrip.done(tripFb);
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
            // Cancellation is reported as null so the caller can stop waiting.
            mCbSpecificTrip.done(null);
        }
    };

    private ValueEventListener mListenerTripDetailObject = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            Logger.d(TAG, "mListenerTripDetailObject: datasnapshot: " + dataSnapshot.toString());

            // Always hands back a TripDetailsFb. It has an empty points map when the node has no
            // points child.
            TripDetailsFb tripDetailsFb = new TripDetailsFb();
            Map<String, PointFb> points = new HashMap<>();

            if (dataSnapshot.child(NODE_TRIP_POINTS).exists()) {
                PointFb point;
                for (DataSnapshot dataEvent : dataSnapshot.child(NODE_TRIP_POINTS).getChildren()) {
                    point = PointFb.convertFromFirebase(dataEvent);
                    // Points are keyed by their timestamp as text, for example 1500 becomes
                    // "1500". Two points with the same timestamp collapse to the one read last.
                    points.put(point.getTimestamp() + "", point);
                }
            }

            tripDetailsFb.setPoints(points);


            mCbSpecificTripDetails.done(tripDetailsFb);
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
            mCbSpecificTripDetails.done(null);
        }
    };

    /**
     * Constructor: Class constructor.
     */
    public FirebaseDataHelper() {

        FirebaseApp app;
        String buildType;

        buildType = "production";

        // Initialize firebase
        if (buildType.equals("production")) {
            app = FirebaseApp.getInstance();
            mStorage = FirebaseStorage.getInstance(app);
        } else {
            app = FirebaseApp.getInstance("firebaseProjectTest");
            mStorage = FirebaseStorage.getInstance(app, "");
        }

        mDatabase = FirebaseDatabase.getInstance(app);
        // Firebase allows persistence to be enabled only before the database instance is first
        // used, and a later call throws. This constructor must therefore create the first use of
        // this instance, which is why it is reached through getInstance.
        mDatabase.setPersistenceEnabled(true);
        mFirebaseRef = app.getOptions().getDatabaseUrl();

        //initialize activity and service usage
        mUsedByActivity = new AtomicBoolean(false);
        mUsedByService = new AtomicBoolean(false);
        mStorageRef = mStorage.getReference();
        // Storage roots for uploads: streaming for sensor and trip files, optician for optician
        // test files, algo_event for event files.
        mSreamingTripRef = mStorageRef.child("streaming");
        mStreamingOpticianRef = mStorageRef.child(NODE_STREAMING_OPTICIAN);
        mAlgoEventRef = mStorageRef.child(NODE_ALGO_EVENT);
        mMapOfListener = new ConcurrentHashMap<>();
    }

    /**
     * getInstance: Return the only instance of firebase manager.
     *
     * @return the instance of Firebase manager
     */
    public static FirebaseDataHelper getInstance() {
        // Lazily created on the first call. Later calls return the same object, so the
        // constructor's one-time database setup is not repeated.
        if (sInstance == null) {
            sInstance = new FirebaseDataHelper();
        }
        return sInstance;
    }


    /**
     * getLogsDataRef: Return logs reference for firebase write
     *
     * @return log data reference
     */
    private DatabaseReference getLogsDataRef() {

        return getRootReference().child(NODE_LOGS);
    }

    /**
     * getIssueDataRef: Getter of the support issue data reference.
     *
     * @return the support issue data reference.
     */
    private DatabaseReference getIssueDataRef() {

        return getRootReference().child(NODE_SUPPORT_ISSUE);
    }

    /**
     * getFeaturesPermissionsRef: Getter of the features permissions data reference.
     *
     * @return the features permissions data reference.
     */
    private DatabaseReference getFeaturesPermissionsRef() {

        return getRootReference().child(NODE_DEFAULTS).child(NODE_DEFAULT_FEATURES_PERMISSIONS);
    }

    /**
     * getGlassesLogsRef: Getter of the glasses logs data reference.
     *
     * @return the glasses logs data reference.
     */
    private DatabaseReference getGlassesLogsRef() {

        return getRootReference().child(NODE_GLASSES_LOGS);
    }

    /**
     * signOut: unset the profile and clear data on firebase
     */
    public void signOut() {
        // The listener is detached before reset so that no profile event reaches a cleared
        // callback.
        disableProfileEventListener();
        reset();
    }

    public void writeFirmwareVersionForStreaming(String userId, String serialNumber, String tripId) {
        if (userId == null || userId.equals("") || serialNumber == null || serialNumber.equals("") || tripId == null || tripId.equals("")) {
            return;
        }
        // The node name repeats the trip id. For tripId "42" the object is
        // streaming/<userId>/<serialNumber>/42/firmware_version_42.
        String nodeName = "firmware_version" + "_" + tripId;

        // Stores the UTF-8 bytes of the firmware version currently held by the Glasses singleton.
        // The upload result is not observed.
        mSreamingTripRef
                .child(userId)
                .child(serialNumber)
                .child(String.valueOf(tripId))
                .child(nodeName)
                .putBytes(Glasses.getInstance().getFirmwareVersion().getBytes(Charset.forName("UTF-8")));
    }


    /**
     * getRootReference: Getter of the root firebase node.
     *
     * @return the root firebase node reference.
     */
    private DatabaseReference getRootReference() {
        // Every path built here is resolved under mDbPrefix at call time. A null or empty prefix
        // means the database root.
        if (mDbPrefix != null && !mDbPrefix.equals("")) {
            return mDatabase.getReference(mDbPrefix);
        }
        return mDatabase.getReference();
    }

    /**
     * initTripRef: Init trip reference
     */
    public void initTripRef(String userId) {
        if (userId == null || userId.equals("")) {
            return;
        }

        // The shown writers and readers place data under this node as <serialNumber>/<tripId>. The
        // argument here is only the node above those keys.
        mTripRef = getRootReference().child(NODE_TRIPS).child(userId);
        // Both trip nodes are kept in the local cache until reset runs. Replacing them here does
        // not turn syncing off on the previous pair.
        mTripRef.keepSynced(true);
        mTripDetailsRef = getRootReference().child(NODE_TRIP_DETAILS).child(userId);
        mTripDetailsRef.keepSynced(true);
    }

    /**
     * keepFirmwareAvailableSynced: Keep synced the firmwares available on firebase.
     *
     * @param hardwareVersion the hardware version.
     * @param status          the beta or prod status.
     */
    public void keepFirmwareAvailableSynced(final String hardwareVersion, final String status) {
        // Keeps this list in the local cache, which the query in retrieveLastFirmwareAvailable
        // reads from. The reference is not stored, so reset does not turn this sync off.
        if (hardwareVersion == null || hardwareVersion.equals("") || status == null || status.equals("")) {
            return;
        }
        DatabaseReference profile = getRootReference().child(NODE_FIRMWARES)
                .child(hardwareVersion)
                .child(status);
        profile.keepSynced(true);
    }

    /**
     * keepProfileSynced: Keep synced the profile from firebase.
     *
     * @param userId the user id.
     */
    public void keepProfileSynced(final String userId) {
        if (userId == null || userId.equals("")) {
            return;
        }
        // keep it locally synced
        mProfileRef = getRootReference()
                .child(NODE_PROFILES)
                .child(userId);
        mProfileRef.keepSynced(true);
    }

    /**
     * reset: revert synced on every successfull listener
     */
    public void reset() {
        // Reverts keepSynced on the four cached references only. Value listeners are removed by
        // the disable methods, not here.
        if (mProfileRef != null) {
            mProfileRef.keepSynced(false);
        }
        if (mTripRef != null) {
            mTripRef.keepSynced(false);
        }
        if (mTripDetailsRef != null) {
            mTripDetailsRef.keepSynced(false);
        }
        if (mFeaturesPermissionsRef != null) {
            mFeaturesPermissionsRef.keepSynced(false);
        }
    }



    /* ---------------------------------------------------------------------------------------------
           Firebase readers
       ---------------------------------------------------------------------------------------------*/

    /**
     * enableProfileEventListener: Set a listener on profiles event.
     *
     * @param cb the callback listener to set.
     */
    public void enableProfileEventListener(@NonNull EllcieCallbackGetGeneric<Profile> cb) {
        Logger.d(TAG, "enableProfileEventListener()");
        Logger.d(TAG, "enableProfileEventListener: mProfileListenerEnabled: " + mProfileListenerEnabled);
        // A second enable while already enabled keeps the first callback. The cb given now is
        // ignored.
        if (mProfileListenerEnabled) {
            return;
        }
        // The flag and callback are set even when mProfileRef is null, and then no listener is
        // attached. The next enable call still returns early until disableProfileEventListener
        // runs.
        mProfileListenerEnabled = true;
        mCbProfileChanged = cb;
        if (mProfileRef == null) {
            return;
        }
        mProfileRef.addValueEventListener(mListenerProfile);
    }

    /**
     * disableProfileEventListener: Remove listener on profiles event.
     */
    public void disableProfileEventListener() {
        if (!mProfileListenerEnabled) {
            return;
        }
        mProfileListenerEnabled = false;
        mCbProfileChanged = null;
        if (mProfileRef == null) {
            return;
        }
        mProfileRef.removeEventListener(mListenerProfile);
    }

    /**
     * enableFeaturePermissionEventListener: Activates the listener on "FeaturesPermissions"
     *
     * @param role the role.
     * @param cb   the callback listener to set.
     */
    public void enableFeaturePermissionEventListener(@NonNull String role, @NonNull EllcieCallbackGetGeneric<DataSnapshot> cb) {
        Logger.d(TAG, "enableFeaturePermissionEventListener()");
        Logger.d(TAG, "enableFeaturePermissionEventListener: given userRole : " + role);


        // Permissions are stored per role under Defaults/FeaturesPermissions/<role>. The same role
        // keeps the existing listener and callback, and the cb given now is ignored.
        if (mFeaturesPermissionsRef != null) {
            String lastNodeUrl = mFeaturesPermissionsRef.getKey();
            if (lastNodeUrl != null && lastNodeUrl.equals(role)) {
                Logger.d(TAG, "enableFeaturePermissionEventListener: role has not changed, don't reload the permissions map.");
                return;
            }
        }

        // The old listener must be removed before mFeaturesPermissionsRef is replaced, because
        // disable detaches it from whatever that field points to.
        if (mFeaturePermissionListenerEnabled) {
            Logger.d(TAG, "enableFeaturePermissionEventListener: unset the current listener");
            disableFeaturePermissionEventListener();
        }

        // The previous role's node is not un-synced here. Only reset turns keepSynced off, and
        // only on the current node.
        mFeaturesPermissionsRef = getFeaturesPermissionsRef().child(role);
        mFeaturesPermissionsRef.keepSynced(true);

        mFeaturePermissionListenerEnabled = true;
        mCbFeaturesPermissionChanged = cb;
        mFeaturesPermissionsRef.addValueEventListener(mListenerFeaturePermission);
    }

    /**
     * disableFeaturePermissionEventListener: Removes the listener on "FeaturesPermissions"
     */
    private void disableFeaturePermissionEventListener() {
        if (!mFeaturePermissionListenerEnabled) {
            return;
        }
        mFeaturePermissionListenerEnabled = false;
        mCbFeaturesPermissionChanged = null;
        if (mFeaturesPermissionsRef == null) {
            return;
        }
        mFeaturesPermissionsRef.removeEventListener(mListenerFeaturePermission);
    }

    /**
     * getDefaultUserConfig: Retrieve the default user configuration from Firebase
     *
     * @param cbDone the callback to call when operation done
     */
    public void getDefaultUserConfig(final EllcieCallbackGetGeneric<Configuration> cbDone) {

        getRootReference().child(NODE_DEFAULTS).child(NODE_DEFAULT_USER_CONFIG).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Both a missing node and a cancelled read give null. A Configuration is built
                // only from existing data.
                if (snapshot == null || !snapshot.exists()) {
                    cbDone.done(null);
                    return;
                }

                Configuration configuration = new Configuration();
                configuration.setConfigurationFromFirebaseData(snapshot);
                cbDone.done(configuration);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                cbDone.done(null);
            }
        });
    }

    /**
     * getMinimalFwVersion: Retrieve the minimal firmware version from Firebase.
     *
     * @param hardwareVersion    the hardware version.
     * @param cbMinimalFwVersion the callback to return the minimal fw version.
     */
    public void getMinimalFwVersion(final String hardwareVersion, final EllcieCallbackGetString cbMinimalFwVersion) {
        Logger.d(TAG, "getMinimalFwVersion()");
        getRootReference().child(NODE_DEFAULTS).child(NODE_DEFAULT_MINIMAL_FW_VERSION).child(hardwareVersion).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Logger.d(TAG, "getMinimalFwVersion: value received: " + dataSnapshot.toString());
                // A missing minimal version for this hardware is reported as null, and so is a
                // cancelled read.
                if (dataSnapshot.getValue() == null) {
                    cbMinimalFwVersion.done(null);
                } else {
                    cbMinimalFwVersion.done(dataSnapshot.getValue().toString());
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Logger.e(TAG, "getMinimalFwVersion: onCancelled: error: " + databaseError.getMessage());
                cbMinimalFwVersion.done(null);
            }
        });
    }

    /**
     * getUrlsByRole: Retrieve the default urls by role from Firebase.
     *
     * @param role the role.
     * @param cb   the callback to return the urls.
     */
    public void getUrlsByRole(String role, final EllcieCallbackGetGeneric<DataSnapshot> cb) {
        Logger.d(TAG, "getUrlsByRole()");
        Logger.d(TAG, "getUrlsByRole: role: " + role);
        getRootReference().child(NODE_DEFAULTS).child(NODE_DEFAULT_URLS).child(role).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot == null || !snapshot.exists()) {
                    Logger.d(TAG, "getUrlsByRole: data not exists");
                    cb.done(null);
                    return;
                }
                Logger.d(TAG, "getUrlsByRole: data exists");
                cb.done(snapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Logger.e(TAG, "getUrlsByRole: onCancelled: " + databaseError.getMessage());
                cb.done(null);
            }
        });
    }

    /**
     * getEuropAssistanceContract: get the EA contract associated with the specified serial number or null it there is no EA contract
     *
     * @param serialNumber the serial number of the device
     * @param cb           the callback
     */
    public void getEuropAssistanceContract(final String serialNumber, final EllcieCallbackGetGeneric<DataSnapshot> cb) {
        Logger.d(TAG, "getEuropAssistanceContract()");
        Logger.d(TAG, "getEuropAssistanceContract: serial number: " + serialNumber);
        getRootReference().child(NODE_INVENTORY).child(serialNumber).child(NODE_INVENTORY_OPTIONS).child(NODE_INVENTORY_OPTIONS_EA).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Logger.d(TAG, "getEuropAssistanceContract: dataSnapshot: " + dataSnapshot);
                cb.done(dataSnapshot);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Logger.e(TAG, "getEuropAssistanceContract: databaseError: " + databaseError);
                cb.done(null);
            }
        });

    }


    /**
     * getDefaultGlassesConfig: Retrieve the default glasses configuration from Firebase.
     *
     * @param cb the callback.
     */
    public void getDefaultGlassesConfig(final EllcieCallbackGetGeneric<DeviceConfiguration> cb) {
        getRootReference().child(NODE_DEFAULTS).child(NODE_DEFAULT_USER_GLASSES).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot == null || !snapshot.exists()) {
                    cb.done(null);
                    return;
                }
                DeviceConfiguration deviceConfiguration = new DeviceConfiguration();
                // The device configuration is built under the name "Default" from the shared
                // defaults node.
                deviceConfiguration.setDeviceConfigurationFromFirebaseData("Default", snapshot);
                cb.done(deviceConfiguration);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                cb.done(null);
            }
        });
    }

    /**
     * findOwnerBySerialNumber: Find owner associate to serial number brand.
     *
     * @param serialNumber  the serial number.
     * @param mCbOwner      the callback method with the user id.
     * @param mCbNoOwner    the callback method if no user is associate to the serial number brand.
     * @param mCbFailureDbb the callback method if serial number doesn't exists in the database.
     */
    public void findOwnerBySerialNumber(final String serialNumber, final EllcieCallbackGetString mCbOwner, final EllcieCallbackGetBoolean mCbNoOwner, final EllcieCallbackGetBoolean mCbFailureDbb) {
        getRootReference()
                .child(NODE_INVENTORY)
                .child(serialNumber)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Logger.d(TAG, "findOwnerBySerialNumber: onDataChange()");
                        // Exactly one of the three callbacks runs per lookup. A missing inventory
                        // entry and a cancelled read both go to mCbFailureDbb.
                        if (dataSnapshot == null || !dataSnapshot.exists()) {
                            Logger.d(TAG, "findOwnerBySerialNumber: onDataChange: dataSnapshot doesn't exist or doesn't exist");
                            mCbFailureDbb.done(true);
                            return;
                        }
                        if (dataSnapshot.hasChild(NODE_INVENTORY_OWNER)) {
                            Logger.d(TAG, "findOwnerBySerialNumber: onDataChange: dataSnapshot has child owner");
                            mCbOwner.done(dataSnapshot.child(NODE_INVENTORY_OWNER).getValue().toString());
                        } else {
                            Logger.d(TAG, "findOwnerBySerialNumber: onDataChange: dataSnapshot hasn't child owner");
                            mCbNoOwner.done(true);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Logger.d(TAG, "findOwnerBySerialNumber: onCancelled: error:  " + databaseError.getMessage());
                        mCbFailureDbb.done(true);
                    }
                });
    }


    /* ---------------------------------------------------------------------------------------------
            Firebase writer
        ---------------------------------------------------------------------------------------------*/

    /**
     * writeStartOpticianTestTimestamp: Push the start timestamp of the optician test to Firebase
     *
     * @param userId          its user ID (the brand value until a user id is available)
     * @param serialNumber    the serial number of the device
     * @param testTimestamp   the timestamp the test has been started
     * @param firmwareVersion the firmware version of the device
     * @param startTs         the start timestamp of the test
     */
    @Override
    public void writeStartOpticianTestTimestamp(@NonNull String userId, @NonNull String serialNumber, @NonNull String testTimestamp, @NonNull String firmwareVersion, @NonNull String startTs) {
        // updateChildren merges the start fields into the test node. Stop fields or events already
        // written there survive.
        Map<String, Object> eventTimestamp = new HashMap<>();
        eventTimestamp.put(NODE_OPTICIAN_TEST_START_TS, startTs);
        eventTimestamp.put(NODE_OPTICIAN_TEST_FIRMWARE_VERSION, firmwareVersion);
        getRootReference()
                .child(NODE_OPTICIAN)
                .child(NODE_OPTICIAN_TEST)
                .child(userId)
                .child(serialNumber)
                .child(testTimestamp)
                .updateChildren(eventTimestamp);
    }

    /**
     * writeStopOpticianTestTimestamp: Push the stop timestamp of the optician test to Firebase
     *
     * @param userId        the user ID (the brand value until a user id is available)
     * @param serialNumber  the serial number of the device
     * @param testTimestamp the timestamp the test has been started
     * @param stopTs        the timestamp of the stop of the test
     */
    @Override
    public void writeStopOpticianTestTimestamp(@NonNull String userId, @NonNull String serialNumber, @NonNull String testTimestamp, @NonNull String stopTs) {
        // setValue on the leaf replaces only stopTs under the test node keyed by testTimestamp.
        getRootReference()
                .child(NODE_OPTICIAN)
                .child(NODE_OPTICIAN_TEST)
                .child(userId)
                .child(serialNumber)
                .child(testTimestamp)
                .child(NODE_OPTICIAN_TEST_STOP_TS)
                .setValue(stopTs);
    }

    /**
     * writeStopReasonOpticianTest: Push the reason of the stop of the optician test to Firebase
     *
     * @param userId        the user ID (the brand value until a user id is available)
     * @param serialNumber  the serial number of the device
     * @param testTimestamp the timestamp the test has been started
     * @param stopReason    the reason of the stop of the test
     */
    @Override
    public void writeStopReasonOpticianTest(@NonNull String userId, @NonNull String serialNumber, @NonNull String testTimestamp, @NonNull String stopReason) {
        getRootReference()
                .child(NODE_OPTICIAN)
                .child(NODE_OPTICIAN_TEST)
                .child(userId)
                .child(serialNumber)
                .child(testTimestamp)
                .child(NODE_OPTICIAN_TEST_STOP_REASON)
                .setValue(stopReason);
    }

    /**
     * writeErrorCodeOpticianTest: Push the error code of the optician test to Firebase
     *
     * @param userId        the user ID (the brand value until a user id is available)
     * @param serialNumber  the serial number of the device
     * @param testTimestamp the timestamp the test has been started
     * @param errorCode     the error code of the test
     */
    @Override
    public void writeErrorCodeOpticianTest(String userId, String serialNumber, String testTimestamp, String errorCode) {
        getRootReference()
                .child(NODE_OPTICIAN)
                .child(NODE_OPTICIAN_TEST)
                .child(userId)
                .child(serialNumber)
                .child(testTimestamp)
                .child(NODE_OPTICIAN_TEST_ERROR_CODE)
                .setValue(errorCode);
    }


    /**
     * writeResultOpticianTest: Push the result of the optician test to Firebase
     *
     * @param userId                   the user ID (the brand value until a user id is available)
     * @param serialNumber             the serial number of the device
     * @param testTimestamp            the timestamp the test has been started
     * @param blinksExpected           the blinks expected during the optician test
     * @param blinksDetectedByGlasses  the blinks detected by the glasses during the optician test
     * @param success                  the fact of depicting if the optician test has succeed or not
     */
    @Override
    public void writeResultOpticianTest(@NonNull String userId, @NonNull String serialNumber, @NonNull String testTimestamp, int blinksExpected, int blinksDetectedByGlasses, @NonNull String success) {
        Map<String, Object> result = new HashMap<>();
        // Counts are stored as strings, for example 12 becomes "12", not as numbers.
        result.put(NODE_OPTICIAN_TEST_OUTCOME_BLINKS_EXPECTED, String.valueOf(blinksExpected));
        result.put(NODE_OPTICIAN_TEST_OUTCOME_BLINKS_DETECTED_BY_GLASSES, String.valueOf(blinksDetectedByGlasses));
        result.put(NODE_OPTICIAN_TEST_OUTCOME_SUCCESS, String.valueOf(success));
        getRootReference()
                .child(NODE_OPTICIAN)
                .child(NODE_OPTICIAN_TEST)
                .child(userId)
                .child(serialNumber)
                .child(testTimestamp)
                .child(NODE_OPTICIAN_TEST_OUTCOME)
                .updateChildren(result);
    }

    /**
     * writeOpticianAction: Push the action of the optician test to Firebase
     *
     * @param userId        the user ID (the brand value until a user id is available)
     * @param serialNumber  the serial number of the device
     * @param testTimestamp the timestamp the test has been started
     * @param actionId      the name beloging to the action of the test
     * @param actionTs      the timestamp beloging to the action of the test
     */
    @Override
    public void writeOpticianAction(@NonNull String userId, @NonNull String serialNumber, @NonNull String testTimestamp,
                                    @NonNull String actionId, @NonNull String actionTs) {

        // Events are keyed by actionId. Repeating an action overwrites its earlier timestamp.
        getRootReference()
                .child(NODE_OPTICIAN)
                .child(NODE_OPTICIAN_TEST)
                .child(userId)
                .child(serialNumber)
                .child(testTimestamp)
                .child(NODE_OPTICIAN_TEST_EVENTS)
                .child(actionId)
                .setValue(actionTs);
    }

    /**
     * getOpticianTestParameters: Retrieve the optician test parameters from Firebase
     *
     * @param callback the callback to call when operation done
     */
    @Override
    public void getOpticianTestParameters(final EllcieCallbackGetGeneric<DataSnapshot> callback) {
        Logger.d(TAG, "getOpticianTestParameters()");

        getRootReference()
                .child(NODE_DEFAULTS)
                .child(NODE_DEFAULTS_OPTICIAN_TEST)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    // The snapshot is passed even when the node does not exist. Only a cancelled
                    // read gives null.
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        callback.done(dataSnapshot);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        callback.done(null);
                    }
                });
    }

    /**
     * prefix must not be null, because equals is called on it. References already cached
     * (mProfileRef, mTripRef, mTripDetailsRef, mFeaturesPermissionsRef) keep the prefix they were
     * built with until rebuilt.
     */
    public void setDatabasePrefix(String prefix) {
        if (prefix.equals(mDbPrefix)) return;
        mDbPrefix = prefix;
    }

    /**
     * enableTripEventListener: Set a listener on trip list event.
     *
     * @param cb the callback listener to set.
     */
    public void enableTripEventListener(@NonNull EllcieCallbackGetGeneric<List<TripFb>> cb) {
        // mTripRef must be set by initTripRef first. Otherwise the flag is set but no listener is
        // attached.
        Logger.d(TAG, "enableTripEventListener()");
        if (mTripListenerEnabled) {
            Logger.d(TAG, "enableTripEventListener: listener already enabled, return.");
            return;
        }
        mTripListenerEnabled = true;
        mCbTrips = cb;
        if (mTripRef != null) {
            Logger.d(TAG, "enableTripEventListener: add value event listener of trip ref object");
            mTripRef.addValueEventListener(mListenerTrips);
        }
    }

    /**
     * disableTripEventListener: Remove listener on trip list event.
     */
    public void disableTripEventListener() {
        if (!mTripListenerEnabled) {
            return;
        }
        mTripListenerEnabled = false;
        // The listener is detached from the current mTripRef. The callback is cleared after that,
        // which keeps mListenerTrips from running with a null callback between the two steps.
        if (mTripRef != null) {
            mTripRef.removeEventListener(mListenerTrips);
        }
        mCbTrips = null;
    }

    /**
     * writeFirmwareVersion: Write firmware version of connected glasses.
     *
     * @param glasses the glasses object.
     */
    public void writeFirmwareVersion(Glasses glasses) {
        Logger.d(TAG, "writeFirmwareVersion()");
        Logger.d(TAG, "writeFirmwareVersion: serial number: " + glasses.getSerialNumber());
        Logger.d(TAG, "writeFirmwareVersion: firmware version: " + glasses.getFirmwareVersion());
        Logger.d(TAG, "writeFirmwareVersion: len firmware version: " + glasses.getFirmwareVersion().length());
        // setValue targets the version leaf only, so updateTS beside it is kept.
        getRootReference().child(NODE_INVENTORY)
                .child(glasses.getSerialNumber())
                .child(NODE_INVENTORY_FIRMWARE)
                .child(NODE_INVENTORY_FIRMWARE_VERSION)
                .setValue(glasses.getFirmwareVersion());
    }

    /**
     * timestamp of the update time of the firmware
     *
     * @param timestamp update time of the firmware
     */
    public void writeUpdateTimeFirmware(Long timestamp) {
        Logger.d(TAG, "writeUpdateTimeFirmware()");
        Logger.d(TAG, "writeUpdateTimeFirmware: timestamp: " + timestamp);
        Logger.d(TAG, "writeFirmwareVersion: serial number: " + Glasses.getInstance().getSerialNumber());
        // The serial number comes from the Glasses singleton at call time, not from an argument.
        getRootReference().child(NODE_INVENTORY)
                .child(Glasses.getInstance().getSerialNumber())
                .child(NODE_INVENTORY_FIRMWARE)
                .child(NODE_INVENTORY_FIRMWARE_UPDATE_TIME)
                .setValue(timestamp);
    }

    /**
     * @param callback The callback to call at the end of the operation
     */
    public void retrieveUpdateTimeFirmwareTimestamp(final EllcieCallbackGetGeneric<Long> callback) {
        getRootReference().child(NODE_INVENTORY)
                .child(Glasses.getInstance().getSerialNumber())
                .child(NODE_INVENTORY_FIRMWARE)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The callback runs only when the firmware node and its updateTS child
                        // exist. Otherwise the caller hears nothing.
                        if (dataSnapshot == null || !dataSnapshot.exists()) {
                            return;
                        }
                        Logger.d(TAG, "retrieveUpdateTimeFirmwareTimestamp: datasnapshot exist");
                        if (dataSnapshot.hasChild(NODE_INVENTORY_FIRMWARE_UPDATE_TIME)) {
                            Logger.d(TAG, "retrieveUpdateTimeFirmwareTimestamp: update time available");
                            // The stored value is read back through its text, so 1700 becomes
                            // "1700" and then 1700L. Non-numeric text throws
                            // NumberFormatException.
                            Long timestamp = Long.valueOf(dataSnapshot.child(NODE_INVENTORY_FIRMWARE_UPDATE_TIME).getValue().toString());
                            callback.done(timestamp);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Logger.d(TAG, "retrieveUpdateTimeFirmwareTimestamp: onCancelled");
                    }
                });
    }

    /**
     * showToast: Show a short toast message.
     *
     * @param message the message to show
     * @param context the context
     */
    public void showToast(String message, Context context) {
        // Toast needs a thread with a Looper, normally the main thread.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * findTripDetailsByTripId: Find the datasnapshot of a trip details belonging to a event given as argument
     *
     * @param serialNumberBrand the brand at the origin of the product
     * @param tripId            the timestamp at which the event occured
     * @param eventSnapshot     the callback containing the datas of the trip
     */
    public void findTripDetailsByTripId(String serialNumberBrand, String tripId, final EllcieCallbackGetGeneric<TripDetailsFb> eventSnapshot) {
        Logger.d(TAG, "findTripDetailsByTripId");
        if (mTripDetailsRef == null) {
            return;
        }
        mTripDetailsRef
                .child(serialNumberBrand)
                .child(tripId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshotTripDetail) {
                        TripDetailsFb tripDetailsFb;
                        PointFb point;
                        Map<String, PointFb> pointFbMap = new HashMap<>();
                        if (dataSnapshotTripDetail.child(NODE_TRIP_POINTS).exists()) {
                            for (DataSnapshot dataEvent : dataSnapshotTripDetail.child(NODE_TRIP_POINTS).getChildren()) {
                                point = PointFb.convertFromFirebase(dataEvent);
                                pointFbMap.put(point.getTimestamp() + "", point);
                            }
                        }
                        tripDetailsFb = new TripDetailsFb(pointFbMap);
                        eventSnapshot.done(tripDetailsFb);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

    }

    /**
     * pushGlassesLog: Push a glasses log to firebase
     *
     * @param context  App or service context
     * @param logItems the glasses log to push into firebase
     */
    public void pushGlassesLog(Context context, GlassesLogFb logItems) {
        FirebaseUser firebaseUser = FirebaseAuthHelper.getInstance().getCurrentUser();
        if (firebaseUser == null) {
            Logger.w(LogEnum.W4002, TAG, "pushGlassesLog(), firebase user empty");
            return;
        }
        String userId = firebaseUser.getUid();
        if (userId != null && userId.equals("")) {
            Logger.w(LogEnum.W4002, TAG, "pushGlassesLog(), userId is empty");
            return;
        }
        Logger.d(TAG, "pushGlassesLog()");
        Logger.d(TAG, "pushGlassesLog: userId: " + userId);
        // SimpleDateFormat is not thread-safe, so it stays local to the call.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(logItems.getTime());
        // Logs are grouped by day as an eight-digit year, month and day, computed in the device's
        // default time zone from the log's own time.
        String nodeDate = simpleDateFormat.format(instance.getTime());
        Logger.d(TAG, "nodeDate");
        // push creates a new chronologically ordered key, so logs never overwrite one another.
        getGlassesLogsRef()
                .child(userId)
                .child(nodeDate)
                .push().setValue(logItems.convertForFirebaseDatabase(userId));
    }

    /**
     * writeLog: Write ellcie logs.
     *
     * @param context  App or service context
     * @param logItems the list of log item to push into firebase
     */
    public void writeLog(Context context, List<Logger.LogItem> logItems) {
        Logger.d(TAG, "writeLog()");
        Profile profile = ProfileManager.getInstance(context).getProfile();
        String userId = profile.getIdUser();

        // Store log in firebase only if user is connected
        if (userId.equals("")) {
            Logger.w(LogEnum.W4002, TAG, "userId is empty");
            return;
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");

        // Each item goes under its own day node, so one batch can be spread over two days.
        for (Logger.LogItem logItem : logItems) {
            Calendar instance = Calendar.getInstance();
            instance.setTimeInMillis(logItem.getTime());
            String nodeDate = simpleDateFormat.format(instance.getTime());
            Logger.d(TAG, "writeLog: " + logItem.convertForFirebaseDatabase(userId));
            getLogsDataRef()
                    .child(nodeDate)
                    .push().setValue(logItem.convertForFirebaseDatabase(userId)); // userId refers to user id or in case, the brand
        }
    }

    /**
     * pushSupportIssue: Push a support issue to firebase
     *
     * @param supportIssue the issue description.
     */
    public void pushSupportIssue(SupportIssue supportIssue) {
        Logger.d(TAG, "pushSupportIssue()");
        Logger.i(LogEnum.IS002, TAG);
        // push gives every issue its own key, so repeated issues are all kept.
        getIssueDataRef().push().setValue(supportIssue.convertForFirebase());
    }

    /**
     * pushOwnerId: Push a ownerId to firebase, it refer to a serial number brand.
     *
     * @param serialNumber the serial number brand.
     * @param ownerId      the owner Id.
     */
    public void pushOwnerId(String serialNumber, String ownerId) {
        // Replaces any owner already recorded for this serial number.
        getRootReference().child(NODE_INVENTORY).child(serialNumber).child(NODE_INVENTORY_OWNER).setValue(ownerId);
    }

    /**
     * uploadStreamingOpticianFile: Writting the files stored on back into firebase
     *
     * @param filePath the file storage path
     */
    public void uploadStreamingOpticianFile(String filePath, final String userId, final String serialNumber) {

        final File fileToUpload = new File(filePath);
        // The upload name is the text after the last '/', so "/a/b/c_d.csv" becomes "c_d.csv". A
        // path without '/' is used whole.
        String file_name = filePath.substring(filePath.lastIndexOf("/") + 1);

        FileInputStream stream = null;

        try {
            stream = new FileInputStream(fileToUpload);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // A missing local file ends the call silently after the stack trace.
        if (stream == null) {
            return;
        }
        if (userId == null || userId.equals("") || serialNumber == null || serialNumber.equals("")) {
            Logger.e(TAG, "uploadStreamingTripFile: currently the user id/timestamp/serialNumber doesn't exists");
            return;
        }
        mStreamingOpticianRef
                .child(userId)
                .child(serialNumber)
                .child(file_name)
                .putStream(stream)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Logger.v(TAG, "uploadStreamingTripFile on failure: " + e.getMessage());
                        Logger.e(LogEnum.EF013, TAG, userId + ", " + serialNumber + ", " + e.getMessage());
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        taskSnapshot.getUploadSessionUri();
                        Logger.v(TAG, "uploadStreamingOpticianFile on success");
                        // The local file is deleted only after a successful upload. A failed
                        // upload leaves it on disk for a later attempt.
                        fileToUpload.delete();
                        Logger.i(LogEnum.I4014, TAG);
                    }
                });

    }

    /**
     * uploadSensorsDataFile: Writting the files stored on back into firebase
     *
     * @param context  the context
     * @param filePath the file storage path
     * @param tripId   the trip ID
     * @param userId   the user ID
     */
    public void uploadSensorsDataFile(final Context context, String filePath, final String tripId, final String userId, String serialNumber) {
        Logger.v(TAG, "uploadSensorsDataFile()");
        Logger.v(TAG, "uploadSensorsDataFile: tripId: " + tripId);
        Logger.v(TAG, "uploadSensorsDataFile: userId: " + userId);
        final File fileToUpload = new File(filePath);
        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        FileInputStream stream = null;
        UploadTask uploadTask;
        try {
            stream = new FileInputStream(fileToUpload);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (stream == null) {
            return;
        }

        if (userId == null || userId.equals("")) {
            Logger.e(TAG, "uploadSensorsDataFile: currently the user id not doesn't exists");
            return;
        }
        String[] fileNameSplitted_ = fileName.split("_");
        Logger.v(TAG, "uploadSensorsDataFile: fileNameSplitted: " + Arrays.deepToString(fileNameSplitted_));

        // An empty serial number puts the file directly under the trip node,
        // streaming/<userId>/<tripId>/<fileName>. Otherwise the serial number node sits between
        // user and trip.
        if (serialNumber.equals("")) {
            Logger.d(TAG, "uploadSensorsDataFile: userId : " + userId + ", filename : " + fileName);
            uploadTask = mSreamingTripRef.child(userId).child(tripId).child(fileName).putStream(stream);
        } else {
            Logger.d(TAG, "uploadSensorsDataFile: userId : " + userId + ", serialNumber:" + serialNumber + ", tripId: " + tripId + ", filename : " + fileName);
            uploadTask = mSreamingTripRef.child(userId).child(serialNumber).child(tripId).child(fileName).putStream(stream);
        }


        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Logger.v(TAG, "uploadSensorDataFile on failure: " + exception.getMessage());
                Logger.e(LogEnum.EF013, TAG, userId + ", " + tripId + ", " + exception.getMessage());
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                taskSnapshot.getUploadSessionUri();
                Logger.v(TAG, "uploadSensorsDataFile on success");
                fileToUpload.delete();
                Logger.i(LogEnum.I4011, TAG);
            }
        });
    }

    /**
     * uploadAlgoEventFile: Writting the files stored on back into firebase
     *
     * @param context  the context
     * @param filePath the file storage path
     * @param tripId   the trip ID
     * @param userId   the user ID
     */
    public void uploadAlgoEventFile(final Context context, String filePath, final String tripId, final String userId) {
        Logger.v(TAG, "uploadAlgoEventFile()");
        Logger.v(TAG, "uploadAlgoEventFile: tripId: " + tripId);
        Logger.v(TAG, "uploadAlgoEventFile: userId: " + userId);
        final File fileToUpload = new File(filePath);
        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        FileInputStream stream = null;
        UploadTask uploadTask;
        try {
            stream = new FileInputStream(fileToUpload);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (stream == null) {
            return;
        }

        if (userId == null || userId.equals("")) {
            Logger.e(TAG, "uploadAlgoEventFile: currently the user id not doesn't exists");
            return;
        }
        String[] fileNameSplitted = fileName.split("_");
        Logger.v(TAG, "uploadAlgoEventFile: fileNameSplitted: " + Arrays.deepToString(fileNameSplitted));

        // A name with exactly four '_' parts carries the serial number in its second part.
        // "ev_SN1_100_x.bin" goes to SN1 and is uploaded as "ev_100_d", dropping the last part.
        if (fileNameSplitted.length == 4) {
            String serialNumber = fileNameSplitted[1];
            fileName = fileNameSplitted[0] + "_" + fileNameSplitted[2] + "_d";
            Logger.d(TAG, "uploadAlgoEventFile: userId : " + userId + ", serialNumber:" + serialNumber + ", tripId: " + tripId + ", filename : " + fileName);
            uploadTask = mAlgoEventRef.child(userId).child(serialNumber).child(tripId).child(fileName).putStream(stream);
        } else {
            // Any other name is uploaded unchanged directly under the trip node, with no serial
            // number level.
            Logger.d(TAG, "uploadAlgoEventFile: userId : " + userId + ", filename : " + fileName);
            uploadTask = mAlgoEventRef.child(userId).child(tripId).child(fileName).putStream(stream);
        }

        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Logger.v(TAG, "uploadAlgoEventFile on failure: " + exception.getMessage());
                Logger.e(LogEnum.EF013, TAG, userId + ", " + tripId + ", " + exception.getMessage());
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                taskSnapshot.getUploadSessionUri();
                Logger.v(TAG, "uploadAlgoEventFile on success");
                fileToUpload.delete();
                Logger.i(LogEnum.I4011, TAG);
            }
        });
    }

    /**
     * keepDataLabelingProtocolsSynced: Keep synced the data labeling protocols from firebase.
     */
    public void keepDataLabelingProtocolsSynced() {
        // child accepts a slash-separated path, so this syncs Lab/dataLabeling/config/protocols in
        // one call.
        getRootReference()
                .child(NODE_DATA_LABELING_PROTOCOLS)
                .keepSynced(true);
        if (mProfileRef == null) {
            return;
        }
        mProfileRef.keepSynced(true);
    }

    /**
     * retrieveDataLabelingProtocols: retrieve from firebase the list of data labeling protocols.
     *
     * @param callback the callback listener to set.
     */
    public void retrieveDataLabelingProtocols(final EllcieCallbackGetGenericList<DataLabelingProtocol> callback) {
        Logger.d(TAG, "retrieveDataLabelingProtocols()");

        getRootReference()
                .child(NODE_DATA_LABELING_PROTOCOLS)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        List<DataLabelingProtocol> dataLabelingProtocols = new ArrayList<>();
                        // The callback runs only when the protocols node exists, with children in
                        // key order. A missing node or a cancelled read gives no callback.
                        if (dataSnapshot.exists()) {

                            for (DataSnapshot dataSnapshotProtocol : dataSnapshot.getChildren()) {

                                DataLabelingProtocol dataLabelingProtocol = new DataLabelingProtocol();

                                dataLabelingProtocol.setParametersFromFirebase(dataSnapshotProtocol);
                                dataLabelingProtocols.add(dataLabelingProtocol);
                            }
                            callback.done(dataLabelingProtocols);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

    }

    /**
     * saveProtocolParameters: save into firebase the protocol parameters.
     *
     * @param userId            the user id.
     * @param serialNumber      the serial number of the glasses.
     * @param tripId            the trip id.
     * @param protocolName      the protocol name.
     * @param protocolParameters the protocol parameters.
     */
    public void saveProtocolParameters(String userId, String serialNumber, String tripId, String protocolName, HashMap<String, String> protocolParameters) {
        Logger.d(TAG, "saveProtocolParameters()");

        if (userId == null || userId.equals("") ||
                serialNumber == null || serialNumber.equals("") ||
                tripId == null || tripId.equals("") ||
                protocolName == null || protocolName.equals("")) {
            return;
        }
        // Writes protocolName into the caller's map, overwriting any parameter already using that
        // key. setValue then replaces the whole protocol node with the map.
        protocolParameters.put(NODE_DATA_LABELING_DATA_PROTOCOL_NAME, protocolName);
        getRootReference()
                .child(NODE_DATA_LABELING_DATA)
                .child(userId)
                .child(serialNumber)
                .child(tripId)
                .child(NODE_DATA_LABELING_DATA_PROTOCOLS)
                .child(protocolName)
                .setValue(protocolParameters);

    }

    /**
     * writeLabelingTimestamp: write a timestamp of labeled key
     *
     * @param userId            the user id.
     * @param serialNumber      the serial number of the glasses.
     * @param tripId            the trip id.
     * @param key               the key.
     * @param labelingTimestamp the timestamp of the labeling.
     */
    public void writeLabelingTimestamp(String userId, String serialNumber, String tripId, String key, String labelingTimestamp) {
        Logger.d(TAG, "writeLabelingTs()");

        if (userId == null || userId.equals("") ||
                serialNumber == null || serialNumber.equals("") ||
                tripId == null || tripId.equals("") ||
                key == null || key.equals("")) {
            return;
        }
        // setValue replaces this key's labeling timestamp. A null labelingTimestamp removes the
        // key.
        getRootReference()
                .child(NODE_DATA_LABELING_DATA)
                .child(userId)
                .child(serialNumber)
                .child(tripId)
                .child(NODE_DATA_LABELING_DATA_LABELING)
                .child(key)
                .setValue(labelingTimestamp);
    }

    /**
     * retrieveProductName: Retrieve on firebase the product name.
     *
     * @param serialNumberBrand the serial number brand.
     * @param callback          the callback listener.
     */
    public void retrieveProductName(final String serialNumberBrand, final EllcieCallbackGetGeneric<String> callback) {
        Logger.d(TAG, "retrieveProductName: with serial number: " + serialNumberBrand);
        getRootReference()
                .child(NODE_INVENTORY)
                .child(serialNumberBrand)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The callback runs only when the product child exists. A missing serial
                        // number, a missing product and a cancelled read are only logged.
                        if (dataSnapshot.exists()) {
                            if (!dataSnapshot.child(NODE_PRODUCT).exists()) {
                                Logger.e(LogEnum.EF002, TAG, serialNumberBrand);
                            } else {
                                String productName = dataSnapshot.child(NODE_PRODUCT).getValue().toString();
                                callback.done(productName);
                            }
                        } else {
                            Logger.e(LogEnum.EF002, TAG, serialNumberBrand);
                        }

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Logger.d(TAG, "retrieveProductName: impossible");
                        Logger.e(LogEnum.EF015, TAG, serialNumberBrand);
                    }
                });
    }

    public void addListenerToSpecificTrip(String serialNumberBrand, String tripId, EllcieCallbackGetGeneric<TripFb> callback) {
        // The callback is replaced before the argument check, so even a rejected call redirects
        // the shared mListenerTripObject to this callback.
        mCbSpecificTrip = callback;
        if (serialNumberBrand == null || serialNumberBrand.equals("") ||
                tripId == null || tripId.equals("")) {
            return;
        }
        // One listener object serves every specific trip. Listening to a second trip sends both
        // trips' events to the latest callback.
        if (mTripRef != null) {
            mTripRef
                    .child(serialNumberBrand)
                    .child(tripId)
                    .addValueEventListener(mListenerTripObject);
        }
    }

    public void addListenerToSpecificTripDetails(String serialNumberBrand, String tripId, EllcieCallbackGetGeneric<TripDetailsFb> callback) {
        // As with trips, the callback is swapped before validation, and all trip-details listeners
        // share mListenerTripDetailObject and this one callback.
        mCbSpecificTripDetails = callback;

        if (serialNumberBrand == null || serialNumberBrand.equals("") ||
                tripId == null || tripId.equals("")) {
            return;
        }
        if (mTripDetailsRef != null) {
            mTripDetailsRef
                    .child(serialNumberBrand)
                    .child(tripId)
                    .addValueEventListener(mListenerTripDetailObject);
        }
    }

    public void removeListenerToSpecificTrip(String serialNumberBrand, String tripId) {
        if (serialNumberBrand == null || serialNumberBrand.equals("") ||
                tripId == null || tripId.equals("")) {
            return;
        }
        // Detaches the shared listener from this trip's node only. Other trips it was added to
        // keep firing.
        if (mTripRef != null) {
            mTripRef.child(serialNumberBrand)
                    .child(tripId)
                    .removeEventListener(mListenerTripObject);
        }
    }

    public void removeListenerToSpecificTripDetails(String serialNumberBrand, String tripId) {
        if (serialNumberBrand == null || serialNumberBrand.equals("") ||
                tripId == null || tripId.equals("")) {
            return;
        }
        if (mTripDetailsRef != null) {
            mTripDetailsRef.child(serialNumberBrand)
                    .child(tripId)
                    .removeEventListener(mListenerTripDetailObject);
        }
    }

    /**
     * retrieveLastFirmwareAvailable: Retrieve the last firmware available in firebase
     *
     * @param context                   the context
     * @param hardwareVersion           the hardware version
     * @param status                    the firmware status (prod or beta)
     * @param shellVersion              the version of the shell
     * @param currentFirmwareVersion    the current version of the glasses
     * @param currentTs                 the current timestamp
     * @param cbFirmwareAvailable       the callback
     */
    public void retrieveLastFirmwareAvailable(final Context context, final String hardwareVersion, final String status,
                                              final String shellVersion, final String currentFirmwareVersion, final long currentTs,
                                              final EllcieCallbackGetGeneric<OtaEnum> cbFirmwareAvailable) {

        Logger.d(TAG, "retrieveLastFirmwareAvailable: with hardware version : " + hardwareVersion + ", and status : " + status +
                ", current firmware version " + currentFirmwareVersion);

        final FirmwareOta savedFirmware = SharedPreferencesController.getInstance().getFirmwareOta(context);

        // If hardwareVersion or status is null or empty, the method returns without calling
        // cbFirmwareAvailable. Callers waiting on the callback get nothing in that case.
        if (hardwareVersion == null || hardwareVersion.equals("") ||
                status == null || status.equals("")) {
            return;
        }

        // Asks for the entries of Firmwares/<hardwareVersion>/<status> ordered by their
        // releaseDate child and keeps only the last LAST_X_FIRMWARES of them. The snapshot arrives
        // oldest first.
        getRootReference().child(NODE_FIRMWARES)
                .child(hardwareVersion)
                .child(status)
                .orderByChild(NODE_RELEASE_DATE)
                .limitToLast(LAST_X_FIRMWARES)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        String arrayMobileVersion;
                        String arrayNote;
                        String arrayUrl;
                        String arrayVersion;
                        long arrayReleaseDate;
                        boolean isUpdateDownloaded = false;

                        if (dataSnapshot.exists()) {
                            Logger.d(TAG, "retrieveLastFirmwareAvailable: Firmwares found : ");
                            Logger.d(TAG, dataSnapshot.toString());
                        } else {
                            Logger.e(LogEnum.EO002, TAG, "hardware : " + hardwareVersion + ", status : " + status);
                            cbFirmwareAvailable.done(OtaEnum.NO_FIRMWARE_FOUND_FIREBASE);
                            return;
                        }
                        List<DataSnapshot> listDataSnapshot = Converters.makeCollection(dataSnapshot.getChildren());
                        // Reversed so the newest release is tried first. The loop stops at the
                        // first entry that passes every check, so that one is the only candidate
                        // offered.
                        Collections.reverse(listDataSnapshot);

                        for (DataSnapshot snapshot : listDataSnapshot) {

                            Logger.d(TAG, "retrieveLastFirmwareAvailable: firmware is: " + snapshot.toString());
                            // An entry that lacks any of the five children is skipped, not
                            // reported. If every entry is skipped, the method ends with
                            // NO_NEW_FIRMWARE.
                            if (!snapshot.child(NODE_MOBILE_VERSION).exists() || !snapshot.child(NODE_NOTE).exists() ||
                                    !snapshot.child(NODE_RELEASE_DATE).exists() || !snapshot.child(NODE_URL).exists() ||
                                    !snapshot.child(NODE_VERSION).exists()) {
                                continue;
                            }
                            Logger.d(TAG, "retrieveLastFirmwareAvailable: firmware contains all childs");
                            arrayMobileVersion = snapshot.child(NODE_MOBILE_VERSION).getValue().toString();
                            arrayNote = snapshot.child(NODE_NOTE).getValue().toString();
                            arrayUrl = snapshot.child(NODE_URL).getValue().toString();
                            arrayVersion = snapshot.child(NODE_VERSION).getValue().toString();
                            // If the releaseDate text does not parse as a long, the value stays 0.
                            // Such an entry then passes the release-date check for any currentTs
                            // of 0 or more.
                            arrayReleaseDate = 0;
                            try {
                                arrayReleaseDate = Long.parseLong(snapshot.child(NODE_RELEASE_DATE).getValue().toString());
                                Logger.d(TAG, "retrieveLastFirmwareAvailable: release date is: " + arrayReleaseDate);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The three nested checks must all hold. Converters.isLowerVersion
                            // must accept the entry's mobileVersion against shellVersion, the
                            // release date must not be after currentTs, and the entry version must
                            // be upper than the glasses' current version.
                            if (Converters.isLowerVersion(arrayMobileVersion, shellVersion)) {
                                if (arrayReleaseDate <= currentTs) {
                                    if (Converters.isUpperVersion(arrayVersion, currentFirmwareVersion)) {
                                        Logger.d(TAG, "retrieveLastFirmwareAvailable: isLowerVersion and release date <= currentTs && firmware downloaded has upper version: " + arrayReleaseDate);
                                        final FirmwareOta fw = new FirmwareOta(arrayMobileVersion, arrayNote, arrayUrl, arrayVersion, status);
                                        // A firmware already stored in shared preferences wins
                                        // unless the candidate is strictly upper than it. Equal or
                                        // older candidates end the search with NO_NEW_FIRMWARE and
                                        // trigger no download.
                                        if (savedFirmware != null) {
                                            Logger.d(TAG, "Firmware from shared pref :\n " + savedFirmware.toString());
                                            if (Converters.isUpperVersion(arrayVersion, savedFirmware.getFirmwareVersion())) {
                                                // The stored entry is removed before
                                                // storeLastFirmwareOta writes the new one, so only
                                                // one firmware record is kept at a time.
                                                SharedPreferencesController.getInstance().removeFirmwareOta(context);
                                                Logger.d(TAG, "New firmware available from firebase and more recent than from shared pref");
                                                Logger.d(TAG, fw.toString());
                                                Logger.i(LogEnum.IO001, TAG,"New Firmware version : " + fw.getFirmwareVersion() + ", Current version :" + currentFirmwareVersion);
                                                storeLastFirmwareOta(context, fw, cbFirmwareAvailable);
                                            } else {
                                                Logger.d(TAG, "Shared pref has same or more recent firmware than firebase");
                                                cbFirmwareAvailable.done(OtaEnum.NO_NEW_FIRMWARE);
                                            }
                                        } else {
                                            Logger.d(TAG, "New firmware available from firebase !! No firmware in shared pref");
                                            Logger.d(TAG, fw.toString());
                                            Logger.i(LogEnum.IO001, TAG,"New Firmware version : " + fw.getFirmwareVersion() + ", Current version :" + currentFirmwareVersion);
                                            storeLastFirmwareOta(context, fw, cbFirmwareAvailable);
                                        }
                                        // Set on both inner branches. The search ends at the first
                                        // candidate that passes all checks, even when the stored
                                        // firmware makes it report NO_NEW_FIRMWARE.
                                        isUpdateDownloaded = true;
                                        // stop looking for older firmware
                                        break;
                                    }
                                }
                            }
                        }
                        // If no firmware found, issue callback
                        if (!isUpdateDownloaded) {
                            cbFirmwareAvailable.done(OtaEnum.NO_NEW_FIRMWARE);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Logger.e(LogEnum.EO003, TAG, "\"hardware : " + hardwareVersion + ", status : " + status + "details : " + databaseError.getDetails());
                        // Cancellation is reported as FIRMWARE_CANCELLED. It is kept separate from
                        // NO_FIRMWARE_FOUND_FIREBASE, which means the node exists but holds no
                        // entries.
                        cbFirmwareAvailable.done(OtaEnum.FIRMWARE_CANCELLED);
                    }
                });
    }

    /**
     * storeLastFirmwareOta: store the firmware to the shared pref and download the files.
     *
     * @param context             the context
     * @param fw                  the firmware
     * @param cbFirmwareAvailable the callback
     */
    private void storeLastFirmwareOta(Context context, FirmwareOta fw, EllcieCallbackGetGeneric<OtaEnum> cbFirmwareAvailable) {
        // The firmware is recorded in shared preferences before the download starts, and the
        // stored record is not rolled back if the download fails. The download result reaches
        // cbFirmwareAvailable only through downloadOtaFiles.
        SharedPreferencesController.getInstance().storeFirmwareOta(context, fw);
        downloadOtaFiles(context, fw.getUrl(), cbFirmwareAvailable);
    }

    /**
     * writeNewCurrentAppVersion: store the new current app version.
     *
     * @param context the context
     */
    @Deprecated
    public void writeNewCurrentAppVersion(Context context) {
        String serialNumberVersion = SharedPreferencesController.getInstance().getSerialNumberVersion(context);
        String lastAppVersion = SharedPreferencesController.getInstance().getLastAppVersion(context);

        SharedPreferencesController.getInstance().storeDeviceInformation(context, serialNumberVersion, lastAppVersion, lastAppVersion);
        // Builds the path from the database URL, not from getRootReference, so this write ignores
        // mDbPrefix.
        mDatabase.getReferenceFromUrl(mFirebaseRef).child("devices").child(serialNumberVersion).child("currentAppVersion").setValue(lastAppVersion);
    }

    /**
     * writeGpsPosition: write the gps position in the database.
     *
     * @param tripId       the trip ID
     * @param serialNumber the serial number
     * @param timestamp    the timestamp
     * @param latitude     the latitude
     * @param longitude    the longitude
     */
    public void writeGpsPosition(String tripId, String serialNumber, String timestamp, String latitude, String longitude) {
        Logger.d(TAG, "writeGpsPosition: tripId: " + tripId + ", serial number: " + serialNumber + ", timestamp: " + timestamp + ", latitude: " + latitude + ", longitude: " + longitude);

        if (serialNumber == null || serialNumber.equals("") ||
                tripId == null || tripId.equals("") ||
                timestamp == null || timestamp.equals("")) {
            return;
        }

        if (mTripDetailsRef != null) {
            // Latitude and longitude are two separate writes to gps/coord/<timestamp>. A reader
            // can briefly see one without the other.
            mTripDetailsRef.child(serialNumber).child(tripId).child(NODE_GPS_POINTS)
                    .child(NODE_COORD_POINTS).child(timestamp)
                    .child(NODE_LAT_POINTS)
                    .setValue(latitude);
            mTripDetailsRef.child(serialNumber).child(tripId).child(NODE_GPS_POINTS)
                    .child(NODE_COORD_POINTS).child(timestamp)
                    .child(NODE_LONG_POINTS)
                    .setValue(longitude);
        }
    }

    /**
     * writeBestMeanValue: Write the best mean value of the tripId to Firebase
     *
     * @param tripId        the trip ID
     * @param serialNumber  the serial number of the product
     * @param firmwareVersion the firmwareVersion of the product
     * @param bestMeanValue the best mean value
     */
    public void writeBestMeanValue(String tripId, String serialNumber, String firmwareVersion, String bestMeanValue) {
        Logger.d(TAG, "writeBestMeanValue()");
        Logger.d(TAG, "writeBestMeanValue: tripId: " + tripId);
        Logger.d(TAG, "writeBestMeanValue: serialNumber: " + serialNumber);
        Logger.d(TAG, "writeBestMeanValue: bestMeanValue: " + bestMeanValue);
        Logger.d(TAG, "writeBestMeanValue: firmwareVersion: " + firmwareVersion);

        // updateChildren below merges these two fields into the trip node, so the trip's other
        // children are kept.
        Map<String, Object> informationToPush = new HashMap<>();
        informationToPush.put(NODE_TRIP_BEST_MEAN_VALUE, bestMeanValue);
        informationToPush.put(NODE_TRIP_FIRMWARE_VERSION, firmwareVersion);

        if (serialNumber == null || serialNumber.equals("") ||
                tripId == null || tripId.equals("")) {
            return;
        }
        if (mTripRef != null) {
            mTripRef.child(serialNumber).child(tripId).updateChildren(informationToPush);
        }
    }

    /**
     * pushDeviceConfig: push one device configuration.
     *
     * @param serialNumber       the serial number of the device.
     * @param deviceConfiguration the device configuration.
     */
    public void pushDeviceConfig(String serialNumber, Map<String, Object> deviceConfiguration) {
        // if profile ref is null, return
        if (serialNumber == null || serialNumber.equals("") || mProfileRef == null) {
            return;
        }
        Map<String, Object> timestampMap = new HashMap<>();
        timestampMap.put(Profile.Field.TIMESTAMP_KEY.value(), System.currentTimeMillis());
        // Device fields and the profile timestamp are two separate writes. A profile listener can
        // see the device change before the timestamp changes.
        mProfileRef.child(Profile.Field.DEVICES_KEY.value())
                .child(serialNumber).updateChildren(deviceConfiguration);
        // update all profile timestamps
        mProfileRef.updateChildren(timestampMap);
    }

    /**
     * pushSpecificDeviceConfig: push a specific field of the device configuration.
     *
     * @param field        the fild
     * @param serialNumber the serial number of the device
     * @param value        the value
     */
    public void pushSpecificDeviceConfig(DeviceConfiguration.Field field, String serialNumber, Object value) {
        if (serialNumber == null || serialNumber.equals("") || mProfileRef == null) {
            return;
        }
        Map<String, Object> timestampMap = new HashMap<>();
        Map<String, Object> deviceConfigMap = new HashMap<>();
        timestampMap.put(Profile.Field.TIMESTAMP_KEY.value(), System.currentTimeMillis());
        deviceConfigMap.put(field.value(), value);
        // Only the one field under devices/<serialNumber> is merged. The other device fields are
        // left as they are.
        mProfileRef.child(Profile.Field.DEVICES_KEY.value())
                .child(serialNumber)
                .updateChildren(deviceConfigMap);
        // update all profile timestamps
        mProfileRef.updateChildren(timestampMap);
    }

    /**
     * pushSpecificProfileConfig: push the profile configuration to firebase.
     *
     * @param field the field of the Configuration node
     * @param value the value of the field
     */
    public void pushSpecificProfileConfig(Configuration.Field field, Object value) {
        if (mProfileRef == null) {
            return;
        }
        Map<String, Object> timestampMap = new HashMap<>();
        Map<String, Object> configMap = new HashMap<>();
        timestampMap.put(Profile.Field.TIMESTAMP_KEY.value(), System.currentTimeMillis());
        configMap.put(field.value(), value);
        // Only the given key under the configuration node is merged, followed by a separate
        // timestamp write.
        mProfileRef
                .child(Profile.Field.CONFIGURATION_KEY.value())
                .updateChildren(configMap);
        // update all profile timestamps
        mProfileRef.updateChildren(timestampMap);
    }

    /**
     * pushSpecificProfileField: push the value of the specific field to firebase profile
     *
     * @param field the field of the firebase profile node
     * @param value the value of the field
     */
    public void pushSpecificProfileField(Profile.Field field, Object value) {
        if (mProfileRef == null) {
            return;
        }
        Map<String, Object> newProfileField = new HashMap<>();
        newProfileField.put(field.value(), value);
        newProfileField.put(Profile.Field.TIMESTAMP_KEY.value(), System.currentTimeMillis());
        // Field and timestamp go in one updateChildren call, so both change together.
        mProfileRef.updateChildren(newProfileField);
    }

    /**
     * pushSpecificProfileFields: Push the specific profile field to firebase. Value of timestamp is set
     *
     * @param fieldsMap the map containing the field of the firebase profile node and the corresponding values
     */
    public void pushSpecificProfileFields(Map<String, Object> fieldsMap) {
        if (mProfileRef == null) {
            return;
        }

        fieldsMap.put(Profile.Field.TIMESTAMP_KEY.value(), System.currentTimeMillis());

        // Adds the timestamp key to the caller's map. The caller sees that entry after the call.
        mProfileRef.updateChildren(fieldsMap);
    }


    /**
     * pushProfileEntirely: push the Profile object in its entirely to firebase
     *
     * @param profile the profile.
     */
    public void pushProfileEntirely(Profile profile) {
        if (mProfileRef == null) {
            return;
        }
        Logger.d(TAG, "pushProfile()");
        Logger.d(TAG, "pushProfile: profile is pushed to Firebase");
        // updateChildren merges the map into the profile node. Top-level children missing from the
        // map are kept, not deleted.
        Map<String, Object> profileDataToWriteToBddFirebase = profile.convertForFirebase();
        profileDataToWriteToBddFirebase.put(Profile.Field.TIMESTAMP_KEY.value(), System.currentTimeMillis());
        mProfileRef.updateChildren(profileDataToWriteToBddFirebase);
    }


    /**
     * addListenerForSpecificFieldProfile: add listener for specific field of firebase Profile and return its value, when it changes.
     *
     * @param fieldBdd the field
     * @param callback the callback
     */
    public void addListenerForSpecificFieldProfile(Profile.Field fieldBdd, @NonNull EllcieCallbackGetGeneric<DataSnapshot> callback) {
        if (mProfileRef == null) {
            return;
        }
        // One ListenerReference per field name is shared by all subscribers. The key is the field
        // name alone, so a listener made for an earlier mProfileRef is reused.
        DatabaseReference firebaseDatabaseField = mProfileRef.child(fieldBdd.value());
        // add Listener if not already added
        addListener(fieldBdd.value(), firebaseDatabaseField);
        // Add callback to the listener
        addCallbackToListener(fieldBdd.value(), callback);
    }

    /**
     * removeSubscriberForSpecificFieldProfile: remove the created listener
     *
     * @param fieldBdd the field
     * @param callback the callback
     */
    public void removeSubscriberForSpecificFieldProfile(Profile.Field fieldBdd, @NonNull EllcieCallbackGetGeneric<DataSnapshot> callback) {
        // remove a receiver from the listener
        removeCallbackToListener(fieldBdd.value(), callback);

        // if it is last receiver, remove listener on the field
        if (getCountSubscribers(fieldBdd.value()) == 0) {
            removeListener(fieldBdd.value());
        }
    }

    /**
     * removeListener: remove the listener
     *
     * @param key the key
     */
    public void removeListener(String key) {
        if (mMapOfListener.containsKey(key)) {
            // deleteListener runs before the entry leaves the map, so the Firebase listener is
            // never orphaned without a map key.
            mMapOfListener.get(key).deleteListener();
            mMapOfListener.remove(key);
        }
    }

    /**
     * removeAllListeners: remove all listeners
     */
    public void removeAllListeners() {
        // Removing while iterating is allowed here. A ConcurrentHashMap key set iterator does not
        // throw ConcurrentModificationException.
        for (String key : mMapOfListener.keySet()) {
            removeListener(key);
        }
    }

    /**
     * readProfileField: read the field of the profile and return its value after calling the callback
     *
     * @param field    the field
     * @param callback the callback
     */
    public void readProfileField(String field, @NonNull EllcieCallbackGetGeneric<DataSnapshot> callback) {
        if (mProfileRef == null) {
            return;
        }
        mProfileRef
                .child(field)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // A missing field is reported as null, and so is a cancelled read.
                        if (dataSnapshot.exists()) {
                            callback.done(dataSnapshot);
                        } else {
                            callback.done(null);
                        }

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        callback.done(null);
                    }
                });
    }

    /**
     * addListener: register a listener reference for the key, if none exists yet.
     *
     * @param key             the key of the listener
     * @param firebaseRefNode the firebase node to listen to
     */
    private void addListener(String key, DatabaseReference firebaseRefNode) {
        if (mMapOfListener.containsKey(key)) {
            return;
        }
        // Only registers the node. Subscribers are attached separately by addCallbackToListener.
        ListenerReference listenerReference = new ListenerReference(firebaseRefNode, null);
        mMapOfListener.put(key, listenerReference);
    }

    /**
     * addCallbackToListener: add a subscriber to the listener of the key.
     *
     * @param key      the key of the listener
     * @param callback the subscriber callback
     */
    private void addCallbackToListener(String key, @NonNull EllcieCallbackGetGeneric<DataSnapshot> callback) {
        // Assumes addListener has already run for the key, because a missing entry makes get
        // return null.
        mMapOfListener.get(key).addSubscribers(callback);
    }

    /**
     * removeCallbackToListener: remove a subscriber from the listener of the key.
     *
     * @param key      the key of the listener
     * @param callback the subscriber callback
     */
    private void removeCallbackToListener(String key, @NonNull EllcieCallbackGetGeneric<DataSnapshot> callback) {
        mMapOfListener.get(key).removeSubscribers(callback);
    }

    /**
     * getCountSubscribers: count the subscribers of the listener of the key.
     *
     * @param key the key of the listener
     * @return the number of subscribers, 0 if there is no listener for the key
     */
    protected int getCountSubscribers(String key) {
        // Returns 0 for an unknown key, which lets removeSubscriberForSpecificFieldProfile treat
        // "no listener" and "no subscribers" the same way.
        if (mMapOfListener.containsKey(key)) {
            return mMapOfListener.get(key).getCountOfSubscribers();
        }
        return 0;
    }

    /**
     * downloadOtaFiles: download the two OTA slot files into the app files directory.
     *
     * @param context       the context
     * @param url           the storage path of the OTA files
     * @param cbReturnInfos the callback with the download result
     */
    public void downloadOtaFiles(final Context context, String url, final EllcieCallbackGetGeneric<OtaEnum> cbReturnInfos) {
        // url is a path inside the storage bucket, not a full URL. For "fw/a" the files read are
        // "fw/a/slot_0.bin" and "fw/a/slot_1.bin".
        Logger.d(TAG, "Download ota files with folowing path : " + url);
        StorageReference slot0Ref = mStorageRef.child(url + "/slot_0.bin");
        final StorageReference slot1Ref = mStorageRef.child(url + "/slot_1.bin");
        // Both targets have fixed names in the app files directory. Each download overwrites the
        // files of the previous one.
        final File file1 = new File(context.getFilesDir() + "/slot_0.bin");
        final File file2 = new File(context.getFilesDir() + "/slot_1.bin");
        // slot_1 is fetched only after slot_0 has succeeded. OTA_FILES_DOWNLOADED is reported only
        // when both files are on disk.
        slot0Ref.getFile(file1).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                Logger.d(TAG, "Download successful (slot 1)!");
                slot1Ref.getFile(file2).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        Logger.d(TAG, "Download successful (slot 1)!");
                        cbReturnInfos.done(OtaEnum.OTA_FILES_DOWNLOADED);
                        Logger.i(LogEnum.IO002, TAG);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        Logger.d(TAG, "Download failed (slot 1) : " + exception.getMessage());
                        // If slot_1 fails, slot_0 has already been written to file1 and is left
                        // there. Callers get OTA_FILES_NOT_DOWNLOADED either way.
                        cbReturnInfos.done(OtaEnum.OTA_FILES_NOT_DOWNLOADED);
                        Logger.e(LogEnum.EO012, TAG, exception.getMessage());
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Logger.d(TAG, "Download failed (slot 0) : " + exception.getMessage());
                Logger.e(LogEnum.EO011, TAG, exception.getMessage());
                cbReturnInfos.done(OtaEnum.OTA_FILES_NOT_DOWNLOADED);
            }
        });
    }

    /**
     * activityCreated: Method when activity created.
     */
    public void activityCreated() {
        mUsedByActivity.set(true);
    }

    /**
     * serviceCreated: Method when service created.
     */
    public void serviceCreated() {
        mUsedByService.set(true);
    }

    /**
     * activityDestroyed: Method when activity destroyed.
     */
    public void activityDestroyed() {
        mUsedByActivity.set(false);
        //Unset events when destroying activity
        disableProfileEventListener();
        disableTripEventListener();
        disableFeaturePermissionEventListener();
        // Shared state is reset only when neither the activity nor the service still uses the
        // helper. The activity path also drops its listeners first.
        if (!mUsedByService.get()) {
            onDestroy();
        }
    }

    /**
     * serviceDestroyed: Method when service destroyed.
     */
    public void serviceDestroyed() {
        mUsedByService.set(false);
        // The service path leaves the listeners in place and resets only when no activity is using
        // the helper.
        if (!mUsedByActivity.get()) {
            onDestroy();
        }
    }

    /**
     * onDestroy: reinitiate database attributes and every references
     */
    private void onDestroy() {
        // Any reference built after this resolves under a node named "-1" until setDatabasePrefix
        // replaces the prefix.
        mDbPrefix = "-1";
        // reset only turns off keepSynced. The cached references stay set, so the writers keep
        // using them.
        reset();
    }
}
