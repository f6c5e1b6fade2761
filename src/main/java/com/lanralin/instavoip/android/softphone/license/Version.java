/*
 * Gson model of a major and minor version pair. The boxed Integers stay null when a key is missing
 * from the JSON.
 */
package com.lanralin.instavoip.android.softphone.license;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Version {

    @SerializedName("major")
    @Expose
    private Integer major;

    @SerializedName("minor")
    @Expose
    private Integer minor;

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }
}
