/*
 * Holds one shared Domain whose cached residential flag is filled in by isResidential. That method
 * reads the current user's domain record from the server.
 */
package com.lanralin.snapmobileandroid.objects;

import com.lanralin.snapmobileandroid.SNAPApplication;

import org.json.JSONException;
import org.json.JSONObject;

// Singleton accessed through getInstance()

public class Domain{

    private static Domain domain;
    private static final String TAG = "Domain";

    private static Boolean residential;

    /**
     * The constructor is public and overwrites the shared instance, so each new Domain() replaces
     * the one getInstance returns and resets the flag to null.
     */
    public Domain() {
        residential = null;
        domain = this;
    }

    public static Domain getInstance() {

        if(domain == null)
            domain = new Domain();
        return domain;
    }

    /**
     * Returns null until isResidential has run at least once.
     */
    public Boolean getResidential(){ return residential;}

    /**
     * Queries the server on each call. The flag is true only when the record has "resi" equal to
     * "yes". A missing key, a JSON error or a null-pointer error leaves it false.
     */
    public boolean isResidential() {

        residential = false;
        try{
            User u = User.user;
            JSONObject data = SNAPApplication.getApiData("domain", "read",
                    "domain=" + u.srv).getJSONObject(0);
            if(data.has("resi"))
                return residential = (data.getString("resi").equals("yes"));
        }catch (JSONException e) {
            e.printStackTrace();
        }
        catch (NullPointerException e){
            e.printStackTrace();
        }

        return residential = false;
    }
}
