/*
 * Each field is loaded from the preferences in the constructor, with "", 0 or false when a key is
 * absent. A subclass parses a server reply into the protected profile fields in getFromJSON, and
 * updateDatabase then writes every field back in one edit. The setters for token, login name,
 * password, account type and clock-in turn null into "" or UNKNOWN and store their own key
 * straight away. The flag getters read the stored ints as true only when they equal 1.
 */
package com.ralrevik.base;

import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The signed-in account, kept in its own preferences so it survives restarts. Token, login name,
 * password, type and clock-in state are written at once; the profile fields by updateDatabase.
 */
public abstract class BaseAccount {

    /**
     * These fields are protected so a subclass's getFromJSON can fill them before updateDatabase
     * stores them.
     */
    protected String ID, account, nickName, gender, isValid, status, createdTime, modifiedTime;
    protected int isAdmin, isClockIn;
    protected boolean isDispatchON;

    private final SharedPreferences mPref;
    private String token, loginName, password;
    private AccountType accountType;

    public BaseAccount(SharedPreferences pref) {
        mPref = pref;
        ID = pref.getString("ID", "");
        account = pref.getString("account", "");
        nickName = pref.getString("nickName", "");
        gender = pref.getString("gender", "");
        isValid = pref.getString("isValid", "");
        status = pref.getString("status", "");
        createdTime = pref.getString("createdTime", "");
        modifiedTime = pref.getString("modifiedTime", "");
        // isAdmin and isClockIn are kept as ints; IsAdmin and IsClockIn read them as booleans.
        isAdmin = pref.getInt("isAdmin", 0);
        isClockIn = pref.getInt("isClockIn", 0);
        isDispatchON = pref.getBoolean("isDispatchON", false);
        token = pref.getString("token", "");
        loginName = pref.getString("loginName", "");
        password = pref.getString("password", "");
        // Stored by name, so a changed enum order can't turn one role into another.
        try {
            // A missing key falls back to the name "UNKNOWN", which valueOf maps to UNKNOWN.
            accountType = AccountType.valueOf(pref.getString("accountType", AccountType.UNKNOWN.name()));
        } catch (IllegalArgumentException e) {
            accountType = AccountType.UNKNOWN;
        }
    }

    public abstract void getFromJSON(JSONObject json);

    public void updateDatabase() {
        // Every key is rewritten, the private ones too, so the in-memory fields must hold current
        // values first. apply updates the preferences in memory at once and writes to disk in the
        // background.
        mPref.edit()
                .putString("ID", ID)
                .putString("account", account)
                .putString("nickName", nickName)
                .putString("gender", gender)
                .putString("isValid", isValid)
                .putString("status", status)
                .putString("createdTime", createdTime)
                .putString("modifiedTime", modifiedTime)
                .putInt("isAdmin", isAdmin)
                .putInt("isClockIn", isClockIn)
                .putBoolean("isDispatchON", isDispatchON)
                .putString("token", token)
                .putString("loginName", loginName)
                .putString("password", password)
                .putString("accountType", accountType.name())
                .apply();
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        // Storing "" instead of null means getToken never returns null, even after setToken(null).
        this.token = token == null ? "" : token;
        mPref.edit().putString("token", this.token).apply();
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName == null ? "" : loginName;
        mPref.edit().putString("loginName", this.loginName).apply();
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password == null ? "" : password;
        mPref.edit().putString("password", this.password).apply();
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(AccountType type) {
        accountType = type == null ? AccountType.UNKNOWN : type;
        mPref.edit().putString("accountType", accountType.name()).apply();
    }

    public void setClockIn(boolean clockIn) {
        // true is stored as 1 and false as 0, the only values IsClockIn expects.
        isClockIn = clockIn ? 1 : 0;
        mPref.edit().putInt("isClockIn", isClockIn).apply();
    }

    public boolean IsClockIn() {
        // Only exactly 1 counts as clocked in; a stored 2 would read as false.
        return isClockIn == 1;
    }

    public boolean IsDispatchON() {
        return isDispatchON;
    }

    public boolean IsAdmin() {
        return isAdmin == 1;
    }

    public boolean isSuperManager() {
        return accountType == AccountType.SUPER;
    }

    public String getNickName() {
        // This guards against a subclass's getFromJSON leaving nickName null, since the
        // constructor itself only loads "" or a stored string.
        return nickName == null ? "" : nickName;
    }

    public String getID() {
        return ID == null ? "" : ID;
    }
}
