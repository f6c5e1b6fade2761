/*
 * Gathers SQL lines from every asset file under the init folder, in the order the asset list
 * returns them. Each file is split on LF or CRLF line ends, and only lines that
 * DBUtils.isNotComment accepts are kept, so each statement must sit on its own line.
 */
package com.lanralin.instavoip.android.softphone.db;

import android.content.res.Resources;

import java.io.IOException;
import java.util.ArrayList;

public class InitializeUtils {

    /**
     * Reads through the assets/init folder and returns every non-comment line of its files.
     *
     * @param resources
     */
    public static ArrayList<String> getInitSQL(Resources resources) throws IOException {

        String assetDir = "init";
        ArrayList<String> initList = new ArrayList<>();

        String[] fileList = resources.getAssets().list(assetDir);

        for (String filename : fileList) {

            String assetPath = assetDir + "/" + filename;
            String rawSql = DBUtils.loadAssetFile(resources, assetPath);
            String[] sqlArr = rawSql.split("\\r?\\n");

            for (String sql : sqlArr) {

                if (DBUtils.isNotComment(sql)) {
                    initList.add(sql);
                }
            }

        }

        return initList;
    }
}
