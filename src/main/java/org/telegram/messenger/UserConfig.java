package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.tgnet.TLRPC;

import java.util.HashMap;

/**
 * One account's login and the rules saved for it. The user and company code are set by the login
 * screen and held in memory; the saved rules live in the account's SharedPreferences.
 */
public class UserConfig {
    public static int selectedAccount;
    /**
     * One per account number, made on first request and guarded by the synchronized getInstance.
     */
    private static final HashMap<Integer, UserConfig> Instance = new HashMap<>();

    private final int currentAccount;
    public long clientUserId;
    private TLRPC.User currentUser;
    private String companyCode = "";

    public static synchronized UserConfig getInstance(int num) {
        UserConfig localInstance = Instance.get(num);
        if (localInstance == null) {
            localInstance = new UserConfig(num);
            Instance.put(num, localInstance);
        }
        return localInstance;
    }

    private UserConfig(int num) {
        currentAccount = num;
    }

    private SharedPreferences getPreferences() {
        // Each account has its own file; account 0 uses "userconfig0".
        return ApplicationLoader.applicationContext.getSharedPreferences("userconfig" + currentAccount, Context.MODE_PRIVATE);
    }

    /**
     * Nothing saved, or text that doesn't parse, reads as an empty object.
     */
    private JSONObject getSavedJson(String key) {
        try {
            return new JSONObject(getPreferences().getString(key, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public TLRPC.User getCurrentUser() {
        return currentUser;
    }

    /**
     * The user must not be null, because its id is copied into clientUserId.
     */
    public void setCurrentUser(TLRPC.User user) {
        currentUser = user;
        clientUserId = user.id;
    }

    public String getCompanyCode() {
        return companyCode;
    }

    public void setCompanyCode(String code) {
        companyCode = code;
    }

    /**
     * Logs the account out: the user, the company code and everything saved for it are gone.
     */
    public void clearConfig() {
        currentUser = null;
        clientUserId = 0;
        companyCode = "";
        // commit writes before returning, so the cleared state holds at once. The welcome flag
        // goes too, so this account will see the welcome again.
        getPreferences().edit().clear().commit();
    }

    public JSONObject getSavedRules() {
        return getSavedJson("rules");
    }

    public void setSaveRules(String rules) {
        // Stored as given. Text that doesn't parse reads back as an empty object.
        getPreferences().edit().putString("rules", rules).commit();
    }

    public JSONArray getAllowedGroups() {
        // A missing or non-array allowed_chats reads as an empty array.
        JSONArray groups = getSavedRules().optJSONArray("allowed_chats");
        return groups != null ? groups : new JSONArray();
    }

    public JSONObject getSavedVersionRule() {
        return getSavedJson("versionRule");
    }

    public void saveVersionRule(String rule) {
        getPreferences().edit().putString("versionRule", rule).commit();
    }

    public boolean getIsWelcomePopupDisplayed() {
        return getPreferences().getBoolean("welcomePopupDisplayed", false);
    }

    public void setWelcomePopupDisplayed() {
        getPreferences().edit().putBoolean("welcomePopupDisplayed", true).commit();
    }
}
