package com.tallarix.ellcie_mobile_app_driver.commonApp;

import android.content.Context;

import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import java.io.File;

/**
 * Clears the app's cache directory, as on the first start after an install.
 */
public class CacheManager {
    private static final String TAG = "CacheManager";

    private CacheManager() {
    }

    /**
     * Deletes every file and folder in the app's cache directory; the directory itself stays.
     */
    public static void deleteCache(Context context) {
        File[] files = context.getCacheDir().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!deleteFile(file)) {
                Logger.w(TAG, "deleteCache: could not delete " + file);
            }
        }
    }

    private static boolean deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }
}
