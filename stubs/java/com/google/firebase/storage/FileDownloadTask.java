package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Firebase's FileDownloadTask (Firebase can't be had here): the copy of a file from
 * the local bucket folder.
 */
public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    FileDownloadTask(Task<TaskSnapshot> task) {
        super(task);
    }

    /**
     * The state of a finished download; the app reads nothing of it.
     */
    public static class TaskSnapshot {

        TaskSnapshot() {
        }
    }
}
