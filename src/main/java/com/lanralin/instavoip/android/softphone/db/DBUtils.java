package com.lanralin.instavoip.android.softphone.db;

import android.content.res.Resources;

import com.lanralin.instavoip.android.softphone.utils.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utility class for loading asset files and checking SQL statements.
 */
public class DBUtils {

    public static final String TAG = "DBUtils";

    /**
     * Reads the whole asset into a string decoded with the platform default charset. An
     * IOException is logged and rethrown as a RuntimeException, so callers never get null.
     */
    public static String loadAssetFile(Resources res, String fileName) {
        String result;
        try {
            // Load the asset file
            InputStream is = res.getAssets().open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);

            ByteArrayOutputStream bytesResult = new ByteArrayOutputStream();
            bytesResult.write(buffer);
            bytesResult.close();
            is.close();
            result = bytesResult.toString();
        } catch (IOException ioEx) {
            AppLog.e(TAG, "IOException: " + ioEx);
            throw new RuntimeException(ioEx);
        }
        return result;
    }

    /**
     * Returns true if the string last is not a sql comment.
     * Note: doesn't trim the string first, do that before calling this function.
     *
     * @param last the string to check
     * @return true if the string is null or not a comment
     */
    public static boolean isNotComment(String last) {
        // A null line counts as not a comment. Leading whitespace hides a "--" or "#" prefix.
        if (last==null)
            return true;
        return !(last.startsWith("--") || last.startsWith("#"));
    }
}
