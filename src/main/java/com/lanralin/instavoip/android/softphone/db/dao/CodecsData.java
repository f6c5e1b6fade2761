/*
 * Stores codec rows of the shared Codecs shape in table codecs_data.
 */
package com.lanralin.instavoip.android.softphone.db.dao;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "codecs_data")
public class CodecsData extends Codecs {
}
