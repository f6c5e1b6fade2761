/*
 * Gson model for the licensee part of a license; only the name key is read, and it stays null when
 * absent.
 */
package com.lanralin.instavoip.android.softphone.license;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Licensee {

    @SerializedName("name")
    @Expose
    private String name;

    public String getName() {
        return name;
    }
}
