/*
 * Keeps the signed-in session in the "pref_session_data" preferences file through PrefsStore. It
 * holds the sign-in flag, tokens, client and server settings, user details, current job ids and
 * trip flags. Each getter and setter maps to one fixed key; the user object is stored as Gson JSON
 * and doubles are stored as strings. resetTripState clears only trip data and leaves sign-in and
 * tokens in place.
 */
package com.lorrinex.autothink.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorrinex.autothink.model.User;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class SessionManager {
    private PrefsStore prefs;

    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static SessionManager instance;

    private SessionManager(Context context) {
        prefs = new PrefsStore(context, "pref_session_data");
    }

    /**
     * The context passed on the first call opens the file; contexts passed on later calls are
     * ignored.
     */
    public static SessionManager getInstance(Context context) {
        if (instance == null)
            instance = new SessionManager(context);
        return instance;
    }

    public void setSignedIn(boolean signInStatus) {
        prefs.putBoolean("key_pref_is_sign_in", signInStatus);
    }

    public String getAccessToken() {
        return prefs.getString("key_access_token");
    }

    public void setBaseUrl(String value){
        prefs.putString("base_url",value);
    }
    public void setClientId(String value){
        prefs.putString("client_id",value);
    }
    public void setClientSecret(String value){
        prefs.putString("client_secret",value);
    }

    public void setMobileNumber(String value){
        prefs.putString("key_pref_mobile_number",value);
    }

    public String getMobileNumber(){
        return prefs.getString("key_pref_mobile_number");
    }

    public void setDefaultMaps(String value){
        prefs.putString("default_maps",value);
    }

    public String getDefaultMaps(){
        return prefs.getString("default_maps");
    }



    public String getRefreshToken() {
        return prefs.getString("key_refresh_token");
    }

    public void setUpdateJobId(String jobId) {
        prefs.putString("key_update_job_id", jobId);
    }

    public SharedPreferences getSharedPreferences() {
        return prefs == null ? null : prefs.getPrefs();
    }

    public void setUserId(String value) {
        prefs.putString("key_pref_user_id", value);
    }
    public void setUserName(String value) {
        prefs.putString("user_name", value);
    }

    public String getUserId() {
        return prefs.getString("key_pref_user_id");
    }
    public String getUserName() {
        return prefs.getString("user_name");
    }

    public boolean isSignedIn() {
        return prefs.getBoolean("key_pref_is_sign_in");
    }

    public boolean isDestinationAlertAdded() {
        return prefs.getBoolean("is_destination_alert_added");
    }

    /**
     * Reads any boolean key and gives false when it is absent, for example keys written through
     * setBoolean.
     */
    public boolean getBooleanValue(String key) {
        return prefs.getBoolean(key);
    }

    public void setAccessToken(String value) {
        prefs.putString("key_access_token", value);
    }

    public String getBaseUrl() {
        return prefs.getString("base_url");
    }
    public String getClientId() {
        return prefs.getString("client_id");
    }

    public String getClientSecret() {
        return prefs.getString("client_secret");
    }

    /**
     * Parses the JSON saved by setCurrentUser; when nothing is saved the stored value is null and
     * Gson returns null.
     */
    public User getCurrentUser() {
        return new Gson().fromJson(prefs.getString("key_pref_current_user"), User.class);
    }
    public void setServiceProviderName(String value){
        prefs.putString("service_provider_name", value);
    }
    public String getServiceProviderName(){
        return prefs.getString("service_provider_name");
    }

    public void setRefreshToken(String value) {
        prefs.putString("key_refresh_token", value);
    }
    public void setJobId(String jobId){
        prefs.putString("key_pref_job_id", jobId);
    }

    public String getJobId(){
        return prefs.getString("key_pref_job_id");
    }

    public void setFcmToken(String value){
        prefs.putString("user_fcm_token", value);
    }

    public String getUpdateJobId() {
        return prefs.getString("key_update_job_id");
    }
    public String getFcmToken() {
        return prefs.getString("user_fcm_token");
    }

    public void clear() {
        prefs.clear();
    }

    private String toJson(Object object) {
        return new GsonBuilder().create().toJson(object);
    }

    /**
     * Generic boolean write, used for flags such as the pick-up alert flag cleared in
     * resetTripState.
     */
    public void setBoolean(String key, boolean value) {
        prefs.putBoolean(key, value);
    }

    public void setCurrentUser(User user) {
        prefs.putString("key_pref_current_user", toJson(user));
    }

    /**
     * A missing key or text that does not parse gives 0; for example, "12.5" reads as 12.5 and
     * "abc" reads as 0.
     */
    public double getDouble(String key) {
        String value = prefs.getString(key);

        if (value != null) {
            try {
                return Double.parseDouble(value);
            } catch (Exception e) {

            }
        }
        return 0;
    }

    public void setDouble(String key, double value) {
        // String.valueOf keeps the full value; for example, 0 is stored as "0.0", which getDouble
        // reads back as 0.
        prefs.putString(key, String.valueOf(value));
    }

    /**
     * Clears both job ids (a null value removes the key in SharedPreferences), sets the updated
     * coordinates to 0 and turns off both alert flags; sign-in, tokens and user data are kept.
     */
    public void resetTripState() {
        setJobId(null);
        setUpdateJobId(null);
        setDouble("key_updated_latitude", 0);
        setDouble("key_updated_longitude", 0);
        setDestinationAlertAdded(false);
        setBoolean("key_pref_is_sent_pick_up_alert", false);
    }

    public void setDestinationAlertAdded(boolean destinationAlertAdded) {
        prefs.putBoolean("is_destination_alert_added", destinationAlertAdded);
    }
}
