package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

import java.io.File;

/**
 * Stand-in for Firebase Storage (Firebase can't be had here): the bucket is a local folder,
 * "firebase-storage" in the app's files folder; files are copied in and out of it.
 */
public class FirebaseStorage {

    private static final String FOLDER_NAME = "firebase-storage";

    private final File mFolder;

    private FirebaseStorage(FirebaseApp app) {
        mFolder = new File(app.getApplicationContext().getFilesDir(), FOLDER_NAME);
    }

    public static FirebaseStorage getInstance(FirebaseApp app) {
        return new FirebaseStorage(app);
    }

    /**
     * The one local folder stands for every bucket: the URL is not looked at.
     */
    public static FirebaseStorage getInstance(FirebaseApp app, String url) {
        return new FirebaseStorage(app);
    }

    public StorageReference getReference() {
        return new StorageReference(mFolder);
    }
}
