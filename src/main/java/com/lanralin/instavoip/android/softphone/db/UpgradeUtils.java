package com.lanralin.instavoip.android.softphone.db;

import android.content.res.Resources;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the upgrade statements of the database versions registered with addUpgrade, read from
 * assets/upgrade/&lt;version&gt;.sql, one statement a line, as InitializeUtils reads assets/init.
 */
public class UpgradeUtils {

    private static final String UPGRADE_DIR = "upgrade";

    private static final List<Integer> upgrades = new ArrayList<>();

    public static void addUpgrade(int version) {
        if (!upgrades.contains(version)) {
            upgrades.add(version);
        }
    }

    /**
     * Statements of every registered version in the order registered; the list of versions is
     * then emptied.
     */
    public static List<String> availableUpdates(Resources resources) throws IOException {
        List<String> result = new ArrayList<>();
        for (Integer version : upgrades) {
            String rawSql = DBUtils.loadAssetFile(resources, UPGRADE_DIR + "/" + version + ".sql");
            for (String sql : rawSql.split("\\r?\\n")) {
                if (sql.length() > 0 && DBUtils.isNotComment(sql)) {
                    result.add(sql);
                }
            }
        }
        upgrades.clear();
        return result;
    }
}
