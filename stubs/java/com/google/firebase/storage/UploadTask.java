package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Firebase's UploadTask (Firebase can't be had here): the copy of a file into the
 * local bucket folder.
 */
public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    UploadTask(Task<TaskSnapshot> task) {
        super(task);
    }

    /**
     * The state of a finished upload.
     */
    public static class TaskSnapshot {

        private final Uri mUri;

        TaskSnapshot(Uri uri) {
            mUri = uri;
        }

        /**
         * Here the uploaded file's own URI.
         */
        public Uri getUploadSessionUri() {
            return mUri;
        }
    }
}
