package com.videomaker.core.storage;

import java.io.File;

public class FileUtils {
    /**
     * The app's temp folder, set by the application when it starts.
     */
    public static File tempDirectory;

    public static boolean delete(File file) {
        return file.delete();
    }
}
