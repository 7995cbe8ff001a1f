/*
 * Builds the paths where downloads are saved, inside the app's internal files directory, and holds
 * one shared Random.
 */
package cn.sy233;

import android.content.Context;

import java.io.File;
import java.util.Random;

/**
 * Where downloaded files are saved, and the random source for retry fuzz.
 */
public class DownloadHelpers {
    public static final Random sRandom = new Random();

    /**
     * The app's private "download" folder; it is created by the first download.
     */
    public static String getSaveDirectory(Context context) {
        // This only builds the path string and never creates the folder; openTempFile calls mkdirs
        // before writing.
        return context.getFilesDir() + File.separator + "download";
    }

    public static String getSaveFilePath(Context context, String fileName) {
        return getSaveDirectory(context) + File.separator + fileName;
    }
}
