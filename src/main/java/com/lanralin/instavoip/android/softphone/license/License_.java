/*
 * Gson-mapped license record made of version, licensee and validity parts, accessed through plain
 * getters and setters. @SerializedName fixes each JSON key; @Expose only matters when Gson is
 * built to exclude unexposed fields.
 */
package com.lanralin.instavoip.android.softphone.license;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class License_ {

    @SerializedName("version")
    @Expose
    private Version version;

    @SerializedName("licensee")
    @Expose
    private Licensee licensee;

    @SerializedName("validity")
    @Expose
    private Validity validity;

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    public Licensee getLicensee() {
        return licensee;
    }

    public void setLicensee(Licensee licensee) {
        this.licensee = licensee;
    }

    public Validity getValidity() {
        return validity;
    }

    public void setValidity(Validity validity) {
        this.validity = validity;
    }
}
