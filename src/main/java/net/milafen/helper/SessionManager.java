/*
 * Keeps the signed-in account in one private SharedPreferences file, with one key per field. Each
 * setter writes its key in its own edit with apply(), so the new value is readable in memory at
 * once while the disk write happens later. Text fields go through getText and putText, while the
 * counts, group id and flags use the typed getters and setters directly. createLoginSession is the
 * one call that writes two keys together, and logout wipes the whole file, so every getter
 * afterwards returns its default.
 */
package net.milafen.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in account, kept in SharedPreferences. Written in Java so that Kotlin callers can use both
 * session.getToken() and session.token. Every getter gives a usable default: the ids and the device limit are
 * numeric text, isManager is "false".
 */
public class SessionManager {
    /**
     * Every key below lives in this one file; renaming a key leaves the old value unread, and its
     * getter then returns the default.
     */
    private static final String PREF_NAME = "FleetSession";
    private static final String IS_LOGIN = "isLogin";
    private static final String TOKEN = "token";
    private static final String EMAIL = "email";
    private static final String USER_ID = "userId";
    private static final String MANAGER_ID = "managerId";
    private static final String DEVICE_LIMIT = "deviceLimit";
    private static final String TOTAL_DEVICE = "totalDevice";
    private static final String LEVEL = "level";
    private static final String MANAGER_NAME = "managerName";
    private static final String MANAGER_PHONE = "managerPhone";
    private static final String GROUP_ID = "groupId";
    private static final String IS_MANAGER = "isManager";
    private static final String IS_LOGIN_AS = "isLoginAs";
    private static final String LAST_TOKEN = "lastToken";
    private static final String FCM_TOKEN = "fcmToken";
    private static final String FROM_NOTIFICATION = "fromNotification";
    private static final String EVENT_ID = "eventId";

    /**
     * Android hands out one shared instance per file name, so a SessionManager built later from
     * any context sees values set through another one.
     */
    private final SharedPreferences pref;

    public SessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** Stores the api hash of a new session and marks it signed in. */
    public void createLoginSession(String token) {
        // Both keys are applied in a single edit, so no reader sees the login flag without its
        // token.
        pref.edit().putBoolean(IS_LOGIN, true).putString(TOKEN, token).apply();
    }

    public boolean isLogin() {
        return pref.getBoolean(IS_LOGIN, false);
    }

    /** Ends the session: everything stored is cleared. */
    public void logout() {
        // clear() also drops the push token, the last token and the login-as flag; afterwards
        // getUserId gives "0", getManagerId "1" and getIsManager "false".
        pref.edit().clear().apply();
    }

    public String getToken() {
        return getText(TOKEN, "");
    }

    public String getEmail() {
        return getText(EMAIL, "");
    }

    public void setEmail(String email) {
        putText(EMAIL, email);
    }

    public String getUserId() {
        return getText(USER_ID, "0");
    }

    public void setUserId(String userId) {
        putText(USER_ID, userId);
    }

    /** "1" stands for no manager, or for a manager itself. */
    public String getManagerId() {
        // With nothing stored this returns "1", which cannot be told apart from a stored "1".
        return getText(MANAGER_ID, "1");
    }

    public void setManagerId(String managerId) {
        putText(MANAGER_ID, managerId);
    }

    public String getDeviceLimit() {
        return getText(DEVICE_LIMIT, "0");
    }

    public void setDeviceLimit(String deviceLimit) {
        putText(DEVICE_LIMIT, deviceLimit);
    }

    /**
     * Stored as an int, not as text; getInt on a key written with another type throws
     * ClassCastException.
     */
    public int getTotalDevice() {
        return pref.getInt(TOTAL_DEVICE, 0);
    }

    public void setTotalDevice(int totalDevice) {
        pref.edit().putInt(TOTAL_DEVICE, totalDevice).apply();
    }

    /** The plan: "Admin", "Manager" or "User". */
    public String getLevel() {
        return getText(LEVEL, "");
    }

    public void setLevel(String level) {
        putText(LEVEL, level);
    }

    public String getManagerName() {
        return getText(MANAGER_NAME, "");
    }

    public void setManagerName(String managerName) {
        putText(MANAGER_NAME, managerName);
    }

    public String getManagerPhone() {
        return getText(MANAGER_PHONE, "");
    }

    public void setManagerPhone(String managerPhone) {
        putText(MANAGER_PHONE, managerPhone);
    }

    public int getGroupId() {
        return pref.getInt(GROUP_ID, 0);
    }

    public void setGroupId(int groupId) {
        pref.edit().putInt(GROUP_ID, groupId).apply();
    }

    /** "true" for a Manager or an Admin. */
    public String getIsManager() {
        return getText(IS_MANAGER, "false");
    }

    public void setIsManager(String isManager) {
        putText(IS_MANAGER, isManager);
    }

    public boolean getIsLoginAs() {
        return pref.getBoolean(IS_LOGIN_AS, false);
    }

    public void setIsLoginAs(boolean isLoginAs) {
        pref.edit().putBoolean(IS_LOGIN_AS, isLoginAs).apply();
    }

    /** The api hash of the session that logged in as another user. */
    public String getLastToken() {
        return getText(LAST_TOKEN, "");
    }

    public void setLastToken(String lastToken) {
        putText(LAST_TOKEN, lastToken);
    }

    public String getFCMToken() {
        return getText(FCM_TOKEN, "");
    }

    public void setFCMToken(String fcmToken) {
        putText(FCM_TOKEN, fcmToken);
    }

    public void setFromNotification(boolean fromNotification) {
        pref.edit().putBoolean(FROM_NOTIFICATION, fromNotification).apply();
    }

    public void setEventId(int eventId) {
        pref.edit().putInt(EVENT_ID, eventId).apply();
    }

    /**
     * A missing key yields the fallback: before setUserId has run, getUserId returns "0" rather
     * than null.
     */
    private String getText(String key, String fallback) {
        String value = pref.getString(key, null);
        return value == null ? fallback : value;
    }

    /**
     * The platform treats putString with a null value as a removal, so the next read of that key
     * returns the getter's fallback.
     */
    private void putText(String key, String value) {
        pref.edit().putString(key, value).apply();
    }
}
