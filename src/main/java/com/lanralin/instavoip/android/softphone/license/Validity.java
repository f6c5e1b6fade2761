/*
 * Gson model of a license's validity window. The not-before and not-after keys are kept as raw
 * strings, and nothing here parses or compares them.
 */
package com.lanralin.instavoip.android.softphone.license;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Dates as YYYY-MM-DD.
 */
public class Validity {

    @SerializedName("not-before")
    @Expose
    private String notBefore;

    @SerializedName("not-after")
    @Expose
    private String notAfter;

    public String getNotBefore() {
        return notBefore;
    }

    public String getNotAfter() {
        return notAfter;
    }
}
