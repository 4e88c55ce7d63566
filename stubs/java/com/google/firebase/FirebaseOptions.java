package com.google.firebase;

/**
 * Stand-in for Firebase's FirebaseOptions (Firebase can't be had here): the settings an app is
 * initialised with. The local stand-ins need none of them; they are kept as given.
 */
public class FirebaseOptions {

    private final String mApiKey;
    private final String mApplicationId;
    private final String mDatabaseUrl;
    private final String mStorageBucket;
    private final String mProjectId;

    private FirebaseOptions(Builder builder) {
        mApiKey = builder.mApiKey;
        mApplicationId = builder.mApplicationId;
        mDatabaseUrl = builder.mDatabaseUrl;
        mStorageBucket = builder.mStorageBucket;
        mProjectId = builder.mProjectId;
    }

    /**
     * The database URL given, "" when none was.
     */
    public String getDatabaseUrl() {
        return mDatabaseUrl;
    }

    /**
     * Builds FirebaseOptions; unset values are "".
     */
    public static final class Builder {
        private String mApiKey = "";
        private String mApplicationId = "";
        private String mDatabaseUrl = "";
        private String mStorageBucket = "";
        private String mProjectId = "";

        public Builder setApiKey(String apiKey) {
            mApiKey = apiKey;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            mApplicationId = applicationId;
            return this;
        }

        public Builder setDatabaseUrl(String databaseUrl) {
            mDatabaseUrl = databaseUrl;
            return this;
        }

        public Builder setStorageBucket(String storageBucket) {
            mStorageBucket = storageBucket;
            return this;
        }

        public Builder setProjectId(String projectId) {
            mProjectId = projectId;
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}
