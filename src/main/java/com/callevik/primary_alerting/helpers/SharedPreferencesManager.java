/*
 * Persists the app's settings, login data and caches in one private SharedPreferences file through
 * static get/set pairs, so any component holding a Context reads and writes the same store without
 * needing an instance. Plain values use typed getters with fixed defaults. Users, credentials,
 * incidents, sound profiles and response alerts are stored as Gson JSON strings and decoded on
 * each read. Writes go through apply(), which updates the in-memory preferences at once and saves
 * to disk in the background, so a getter called right after a setter already sees the new value.
 * clearLoginData drops the login-bound keys in one edit.
 */
package com.callevik.primary_alerting.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.callevik.primary_alerting.models.Incident;
import com.callevik.primary_alerting.models.LoginResponse;
import com.callevik.primary_alerting.models.ResponseAlerts;
import com.callevik.primary_alerting.models.SoundProfile;
import com.callevik.primary_alerting.models.User;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each constant is the preference key of one stored value. A setter and its getter must use the
 * same key, and changing a key's string makes values saved under the old string unreadable.
 */
public class SharedPreferencesManager {
    private static final String APP_SETTINGS = "FSR_APP_SETTINGS";
    private static final String APP_ENV_SETTING = "APP_ENV_SETTING";
    private static final String FCM_TOKEN = "FCM_TOKEN";
    private static final String USER_INFO = "USER_INFO";
    private static final String USER_CREDENTIALS = "USER_CREDENTIALS";
    private static final String USER_DEVICE_ID = "USER_DEVICE_ID";
    private static final String CACHE_INCIDENTS = "CACHE_INCIDENTS";
    private static final String CACHE_LAST_HEARTBEAT = "CACHE_LAST_HEARTBEAT";
    private static final String CACHE_ACTIVE_INCIDENT = "CACHE_ACTIVE_INCIDENT";
    private static final String CACHE_ENABLED_FEATURES_VALUE = "CACHE_ENABLED_FEATURES_VALUE";
    private static final String CACHE_ENABLED_FEATURES_CHECK = "CACHE_ENABLED_FEATURES_CHECK";
    private static final String CACHE_KNOX_LICENSE = "CACHE_KNOX_LICENSE";
    private static final String ERROR_LAST_HEARTBEAT = "ERROR_LAST_HEARTBEAT";
    private static final String APP_RELEASE_VERSION = "APP_RELEASE_VERSION";
    private static final String LOCAL_SOUND_PROFILES = "LOCAL_SOUND_PROFILES";
    private static final String PERMISSIONS_READY = "PERMISSIONS_READY";
    private static final String ACTUAL_INCIDENT_EXPIRATION_DATE = "ACTUAL_INCIDENT_EXPIRATION_DATE";
    private static final String ACTUAL_INCIDENT_INCIDENT_ID = "ACTUAL_INCIDENT_INCIDENT_ID";
    private static final String RESPONSE_ALERTS = "RESPONSE_ALERTS";
    private static final String ALREADY_VIEWED_CURRENT_INCIDENT = "ALREADY_VIEWED_CURRENT_INCIDENT";
    private static final String NOTIFICATION_CHANNEL_ID = "NOTIFICATION_CHANNEL_ID";
    private static final String INTERNET_CONNECTION_HEARTBEAT = "INTERNET_CONNECTION_HEARTBEAT";
    private static final String APP_UUID = "APP_UUID";
    private static final String READ_INCIDENTS_OUT_LOUD = "READ_INCIDENTS_OUT_LOUD";
    private static final String LOOP_INCIDENT_TIMES = "LOOP_INCIDENT_TIMES";

    /**
     * Every accessor goes through here, so all of them share the one file named by APP_SETTINGS,
     * opened in MODE_PRIVATE so that only this app can read it.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
    }

    public static String getAppEnvironment(Context context) {
        // Returns null until setAppEnvironment has run, and again after clearLoginData.
        return getSharedPreferences(context).getString(APP_ENV_SETTING, null);
    }

    public static String getAppUUID(Context context) {
        return getSharedPreferences(context).getString(APP_UUID, null);
    }

    public static void setAppUUID(Context context, String appUUID) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(APP_UUID, appUUID);
        editor.apply();
    }

    public static String getNotificationChannelId(Context context) {
        return getSharedPreferences(context).getString(NOTIFICATION_CHANNEL_ID, null);
    }

    public static void setNotificationChannelId(Context context, String notificationChannelId) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(NOTIFICATION_CHANNEL_ID, notificationChannelId);
        editor.apply();
    }

    public static void setAppEnvironment(Context context, String app_env) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(APP_ENV_SETTING, app_env);
        editor.apply();
    }

    /**
     * Stores the user as a JSON string; passing null stores the text "null", which getUserInfo
     * decodes back to null.
     */
    public static void setUserInfo(Context context, User user) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        Gson gson = new Gson();
        String json = gson.toJson(user);
        editor.putString(USER_INFO, json);
        editor.apply();
    }

    /**
     * Returns null when nothing was saved, because getString yields null and Gson decodes a null
     * string to null. Each call decodes a new object, so changing it does not change the stored
     * copy until setUserInfo is called again.
     */
    public static User getUserInfo(Context context) {
        SharedPreferences appSharedPrefs = getSharedPreferences(context);
        Gson gson = new Gson();
        String json = appSharedPrefs.getString(USER_INFO, null);
        return gson.fromJson(json, User.class);
    }

    public static void setUserCredentials(Context context, LoginResponse loginResponse) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        Gson gson = new Gson();
        String json = gson.toJson(loginResponse);
        editor.putString(USER_CREDENTIALS, json);
        editor.apply();
    }

    /**
     * Decodes the same way as getUserInfo: null when no credentials are stored, which is also the
     * state after clearLoginData.
     */
    public static LoginResponse getUserCredentials(Context context) {
        SharedPreferences appSharedPrefs = getSharedPreferences(context);
        Gson gson = new Gson();
        String json = appSharedPrefs.getString(USER_CREDENTIALS, null);
        return gson.fromJson(json, LoginResponse.class);
    }


    public static Integer getUserDeviceId(Context context) {
        // Reads 0 when no device id has been saved, including after clearLoginData.
        return getSharedPreferences(context).getInt(USER_DEVICE_ID, 0);
    }

    public static void setUserDeviceId(Context context, Integer device_id) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(USER_DEVICE_ID, device_id);
        editor.apply();
    }

    public static String getFCMToken(Context context) {
        // Defaults to an empty string rather than null, so callers can call string methods on the
        // result without a null check.
        return getSharedPreferences(context).getString(FCM_TOKEN, "");
    }

    public static void setFCMToken(Context context, String fcm_token) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(FCM_TOKEN, fcm_token);
        editor.apply();
    }

    /**
     * Removes nine keys in a single edit so they disappear together. User info, sound profiles,
     * response alerts, the permission and notification-channel values, the current incident id and
     * expiry, and the read-aloud and loop settings are kept. Afterwards the getters of removed
     * keys return their defaults, e.g. 0 for the device id and "" for the FCM token.
     */
    public static void clearLoginData(Context context) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.remove(APP_ENV_SETTING);
        editor.remove(USER_CREDENTIALS);
        editor.remove(USER_DEVICE_ID);
        editor.remove(APP_UUID);
        editor.remove(CACHE_LAST_HEARTBEAT);
        editor.remove(CACHE_INCIDENTS);
        editor.remove(CACHE_ACTIVE_INCIDENT);
        editor.remove(FCM_TOKEN);
        editor.remove(APP_RELEASE_VERSION);
        editor.apply();
    }


    /**
     * The whole list is written as one JSON array, replacing whatever list was stored before.
     */
    public static void setLocalSoundProfiles(Context context, List<SoundProfile> profiles) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        Gson gson = new Gson();
        String json = gson.toJson(profiles);
        editor.putString(LOCAL_SOUND_PROFILES, json);
        editor.apply();
    }

    /**
     * Never returns null or an empty list. On a fresh install the string is null, Gson returns
     * null, and the one-entry default list is built, saved and returned; the next call decodes
     * that saved list instead. A stored empty list leads to the same fallback, since size 0 also
     * triggers it.
     */
    public static List<SoundProfile> getLocalSoundProfiles(Context context) {
        List<SoundProfile> profiles;
        SharedPreferences appSharedPrefs = getSharedPreferences(context);
        Gson gson = new Gson();
        String json = appSharedPrefs.getString(LOCAL_SOUND_PROFILES, null);
        // A parameterized Type is needed because a class literal cannot carry the element type;
        // with it Gson builds SoundProfile objects for each array entry.
        Type type = TypeToken.getParameterized(List.class, SoundProfile.class).getType();
        profiles = gson.fromJson(json, type);
        //fallback to the default sound profile
        if (profiles == null || profiles.size() <= 0) {
            // Copied into an ArrayList so callers may add to or replace entries of this fallback,
            // as they may with a list decoded from stored JSON.
            profiles = new ArrayList<>(Collections.singletonList(new SoundProfile("DEFAULT", "Default", "high", "default", 100, true)));
            // Saving the fallback means later reads decode this stored profile rather than
            // rebuilding it.
            setLocalSoundProfiles(context, profiles);
        }
        return profiles;
    }

    public static void setCacheIncidents(Context context, List<Incident> incidents) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        Gson gson = new Gson();
        String json = gson.toJson(incidents);
        editor.putString(CACHE_INCIDENTS, json);
        editor.apply();
    }

    /**
     * Unlike the sound-profile and response-alert getters, this has no fallback: it returns null
     * when no incidents are cached, including after clearLoginData, so callers have to check for
     * null.
     */
    public static List<Incident> getCacheIncidents(Context context) {
        SharedPreferences appSharedPrefs = getSharedPreferences(context);
        Gson gson = new Gson();
        String json = appSharedPrefs.getString(CACHE_INCIDENTS, null);
        Type type = TypeToken.getParameterized(List.class, Incident.class).getType();
        return gson.fromJson(json, type);
    }

    /**
     * Returns null when no active incident is cached, and after removeCacheActiveIncident or
     * clearLoginData.
     */
    public static Incident getCacheActiveIncident(Context context) {
        SharedPreferences appSharedPrefs = getSharedPreferences(context);
        Gson gson = new Gson();
        String json = appSharedPrefs.getString(CACHE_ACTIVE_INCIDENT, null);
        return gson.fromJson(json, Incident.class);
    }

    public static void setCacheActiveIncident(Context context, Incident incident) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        Gson gson = new Gson();
        String json = gson.toJson(incident);
        editor.putString(CACHE_ACTIVE_INCIDENT, json);
        editor.apply();
    }


    public static void removeCacheActiveIncident(Context context) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.remove(CACHE_ACTIVE_INCIDENT);
        editor.apply();
    }

    public static String getCacheLastHeartbeat(Context context) {
        return getSharedPreferences(context).getString(CACHE_LAST_HEARTBEAT, null);
    }

    public static void setCacheLastHeartbeat(Context context, String heartbeat) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(CACHE_LAST_HEARTBEAT, heartbeat);
        editor.apply();
    }

    public static boolean getCacheEnabledFeaturesCheckValue(Context context) {
        // The flag lives under CACHE_ENABLED_FEATURES_VALUE, a different key from the counter read
        // by getCacheEnabledFeaturesCheckCounter under CACHE_ENABLED_FEATURES_CHECK; it reads
        // false until set.
        return getSharedPreferences(context).getBoolean(CACHE_ENABLED_FEATURES_VALUE, false);
    }

    public static void setCacheEnabledFeaturesCheckValue(Context context, boolean enabledFeaturesValue) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(CACHE_ENABLED_FEATURES_VALUE, enabledFeaturesValue);
        editor.apply();
    }

    public static long getCacheEnabledFeaturesCheckCounter(Context context) {
        // Reads 0 until a counter is saved; clearLoginData does not remove this key.
        return getSharedPreferences(context).getLong(CACHE_ENABLED_FEATURES_CHECK, 0);
    }

    public static void setCacheEnabledFeaturesCheckCounter(Context context, long enabledFeaturesCheckCounter) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putLong(CACHE_ENABLED_FEATURES_CHECK, enabledFeaturesCheckCounter);
        editor.apply();
    }

    public static boolean getCacheKnoxLicenseActivated(Context context) {
        // Reads false until set; clearLoginData does not reset it.
        return getSharedPreferences(context).getBoolean(CACHE_KNOX_LICENSE, false);
    }

    public static void setCacheKnoxLicenseActivated(Context context, boolean knoxLicenseIsActivated) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(CACHE_KNOX_LICENSE, knoxLicenseIsActivated);
        editor.apply();
    }

    public static Long getLastErrorHeartbeatTimestamp(Context context) {
        // Reads -1 when no error timestamp has been saved, so a negative result means none is
        // recorded.
        return getSharedPreferences(context).getLong(ERROR_LAST_HEARTBEAT, -1);
    }

    public static void setLastErrorHeartbeatTimestamp(Context context, Long errorHeartbeatTimestamp) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putLong(ERROR_LAST_HEARTBEAT, errorHeartbeatTimestamp);
        editor.apply();
    }

    public static String getAppReleaseVersion(Context context) {
        return getSharedPreferences(context).getString(APP_RELEASE_VERSION, "");
    }

    public static void setAppReleaseVersion(Context context, String appVersion) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(APP_RELEASE_VERSION, appVersion);
        editor.apply();
    }

    public static boolean isPermissionsReady(Context context) {
        return getSharedPreferences(context).getBoolean(PERMISSIONS_READY, false);
    }

    public static void setPermissionsReady(Context context, boolean permissionsReady) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(PERMISSIONS_READY, permissionsReady);
        editor.apply();
    }

    public static String getCurrentAlertExpirationDate(Context context) {
        // Reads an empty string when no expiration date has been saved.
        return getSharedPreferences(context).getString(ACTUAL_INCIDENT_EXPIRATION_DATE, "");
    }

    public static void setCurrentAlertExpirationDate(Context context, String newExpirationDate) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(ACTUAL_INCIDENT_EXPIRATION_DATE, newExpirationDate);
        editor.apply();
    }

    public static Integer getCurrentIncidentId(Context context) {
        // Reads -1 when no current incident id has been saved.
        return getSharedPreferences(context).getInt(ACTUAL_INCIDENT_INCIDENT_ID, -1);
    }

    public static void setCurrentIncidentId(Context context, Integer newCurrentIncidentId) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(ACTUAL_INCIDENT_INCIDENT_ID, newCurrentIncidentId);
        editor.apply();
    }

    /**
     * Reads the full list, appends and writes it all back. getResponseAlerts never returns null,
     * so add() always has a list to append to. No check for an existing alert with the same id is
     * made, so adding the same id twice keeps two entries.
     */
    public static void setResponseAlert(Context context, ResponseAlerts responseAlert) {
        List<ResponseAlerts> alerts = getResponseAlerts(context);
        alerts.add(responseAlert);
        setResponseAlerts(context, alerts);
    }

    /**
     * Changes the status of every stored alert whose id matches; if none matches, the list is
     * written back unchanged. Example: with stored ids 3, 7, 3, calling with id 3 updates the
     * first and third entries.
     */
    public static void updateResponseAlert(Context context, int responseAlertId, String newStatus) {
        List<ResponseAlerts> alerts = getResponseAlerts(context);
        for (int i = 0; i < alerts.size(); i++) {
            // found an existing alert
            if (alerts.get(i).getId() == responseAlertId) {
                alerts.get(i).setStatus(newStatus);
            }
        }
        // The write-back is required because the list holds decoded copies; setting their status
        // alone does not touch the stored JSON.
        setResponseAlerts(context, alerts);
    }

    public static void setResponseAlerts(Context context, List<ResponseAlerts> responseAlerts) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        Gson gson = new Gson();
        String json = gson.toJson(responseAlerts);
        editor.putString(RESPONSE_ALERTS, json);
        editor.apply();
    }

    /**
     * Missing or empty JSON yields a new empty list, which is also saved as "[]", so callers
     * always get a list they can add to.
     */
    public static List<ResponseAlerts> getResponseAlerts(Context context) {
        List<ResponseAlerts> alerts;
        SharedPreferences appSharedPrefs = getSharedPreferences(context);
        Gson gson = new Gson();
        String json = appSharedPrefs.getString(RESPONSE_ALERTS, null);
        Type type = TypeToken.getParameterized(List.class, ResponseAlerts.class).getType();
        alerts = gson.fromJson(json, type);
        if (alerts == null || alerts.size() <= 0) {
            alerts = new ArrayList<>();
            setResponseAlerts(context, alerts);
        }
        return alerts;
    }

    public static Boolean getAlreadyViewedCurrentIncident(Context ctx) {
        // Reads false until set.
        return getSharedPreferences(ctx).getBoolean(ALREADY_VIEWED_CURRENT_INCIDENT, false);
    }

    public static void setAlreadyViewedCurrentIncident(Context context, Boolean alreadyViewedCurrentIncident) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(ALREADY_VIEWED_CURRENT_INCIDENT, alreadyViewedCurrentIncident);
        editor.apply();
    }

    public static void setReadIncidentOutLoud(Context context, boolean readLoud) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(READ_INCIDENTS_OUT_LOUD, readLoud);
        editor.apply();
    }

    public static boolean getReadIncidentOutLoud(Context context) {
        return getSharedPreferences(context).getBoolean(READ_INCIDENTS_OUT_LOUD, false);
    }

    public static void setLoopIncidentCount(Context context, int loopCount) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(LOOP_INCIDENT_TIMES, loopCount);
        editor.apply();
    }

    public static int getLoopIncidentCount(Context context) {
        // Defaults to 1 when no loop count has been saved.
        return getSharedPreferences(context).getInt(LOOP_INCIDENT_TIMES, 1);
    }


    public static void setNoInternetConnectionHeartbeat(Context context, boolean noInternetConnectionHeartbeat) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(INTERNET_CONNECTION_HEARTBEAT, noInternetConnectionHeartbeat);
        editor.apply();
    }

    /**
     * Stored under INTERNET_CONNECTION_HEARTBEAT; reads false until set.
     */
    public static boolean getNoInternetConnectionHeartbeat(Context context) {
        return getSharedPreferences(context).getBoolean(INTERNET_CONNECTION_HEARTBEAT, false);
    }
}
