package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for Firebase's StorageReference (Firebase can't be had here): a file path in the
 * local bucket folder of {@link FirebaseStorage}. Uploads and downloads are copies, done at once;
 * their tasks have completed.
 */
public class StorageReference {

    private final File mFile;

    StorageReference(File file) {
        mFile = file;
    }

    /**
     * The reference below this one; the path may have several segments ("a/b/c").
     */
    public StorageReference child(String path) {
        return new StorageReference(new File(mFile, path));
    }

    public UploadTask putBytes(byte[] bytes) {
        return putStream(new ByteArrayInputStream(bytes));
    }

    /**
     * Copies the stream to this path, then closes it.
     */
    public UploadTask putStream(InputStream stream) {
        try (InputStream in = stream) {
            mFile.getParentFile().mkdirs();
            Files.copy(in, mFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot(Uri.fromFile(mFile))));
        } catch (IOException e) {
            return new UploadTask(Tasks.<UploadTask.TaskSnapshot>forException(e));
        }
    }

    /**
     * Copies the file at this path to the destination; fails when there is none.
     */
    public FileDownloadTask getFile(File destination) {
        try {
            Files.copy(mFile.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new FileDownloadTask(Tasks.forResult(new FileDownloadTask.TaskSnapshot()));
        } catch (IOException e) {
            return new FileDownloadTask(Tasks.<FileDownloadTask.TaskSnapshot>forException(e));
        }
    }
}
