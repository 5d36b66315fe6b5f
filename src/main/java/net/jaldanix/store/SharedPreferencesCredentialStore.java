/*
 * Wraps one SharedPreferences behind typed getters and setters, one key per value. It keeps one
 * process-wide instance, rebuilt whenever a different SharedPreferences object is passed in. Each
 * setter commits its own edit with apply(), so the value is visible to later reads at once while
 * the disk write happens asynchronously. Only write and clearCredentials change several keys in
 * one edit. String getters default to an empty string, except the plan id, which defaults to "-1".
 */
package net.jaldanix.store;

import android.content.SharedPreferences;

import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;

/**
 * HermesDDS account, Google sign-in and device values, kept in the SharedPreferences it is given.
 * deviceName/deviceId are the Muse box's. SharedPreferencesCredentialStore_hercules and
 * SharedPreferencesCredentialStore_athena keep their values through this class, so the shared
 * values have the same keys in all three, and their deviceName/deviceId are the
 * herculesDeviceName/herculesDeviceId and athenaDeviceName/athenaDeviceId here.
 */
public class SharedPreferencesCredentialStore {

	/**
	 * These are the token keys that write fills and clearCredentials removes together.
	 */
	private static final String ACCESS_TOKEN 		= "access_token";
	private static final String REFRESH_TOKEN 		= "refresh_token";
	private static final String EXPIRES_IN 			= "expires_in";
	private static final String TOKEN_TYPE 			= "token_type";
	private static final String SCOPE 				= "scope";

	/**
	 * Renaming any of these key strings leaves values already stored under the old name unread.
	 * Both per-product wrappers reach these keys only through this class.
	 */
	private static final String ACCOUNT 			= "account";
	private static final String PASSWORD 			= "password";
	private static final String MD5_PASSWORD 		= "md5Password";
	private static final String NICK_NAME 			= "nickName";
	private static final String GOOGLE_EMAIL 		= "googleEmail";
	private static final String VERIFIED 			= "verified";
	private static final String REGISTER_SUCCESS 	= "registerSuccess";
	private static final String CLIENT_IP 			= "clientIp";
	private static final String GREEN_CARD_SN 		= "greenCardSN";
	private static final String PLAN_ID 			= "planId";
	private static final String DEVICE_NAME 		= "deviceName";
	private static final String DEVICE_ID 			= "deviceId";
	private static final String HERCULES_DEVICE_NAME = "herculesDeviceName";
	private static final String HERCULES_DEVICE_ID 	= "herculesDeviceId";
	private static final String ATHENA_DEVICE_NAME 	= "athenaDeviceName";
	private static final String ATHENA_DEVICE_ID 	= "athenaDeviceId";
	private static final String MAC_ADDRESS 		= "macAddress";
	private static final String MUTE 				= "mute";

	/**
	 * Holds the single cached instance. getInstance replaces it, rather than adding a second one,
	 * when it is given another prefs object.
	 */
	private static SharedPreferencesCredentialStore store;

	private final SharedPreferences prefs;

	private SharedPreferencesCredentialStore(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	/**
	 * Compares prefs by identity: a different object replaces the cached store. It is synchronized
	 * so two threads cannot each build and install an instance at the same moment. Both wrappers
	 * call this from their constructors, so they share whichever instance is current then.
	 */
	public static synchronized SharedPreferencesCredentialStore getInstance(SharedPreferences prefs) {
		if (store == null || store.prefs != prefs)
			store = new SharedPreferencesCredentialStore(prefs);
		return store;
	}

	public void write(GoogleTokenResponse response) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(ACCESS_TOKEN, response.getAccessToken());
		editor.putString(REFRESH_TOKEN, response.getRefreshToken());
		// getExpiresInSeconds returns a Long that can be null. Removing the key in that case keeps
		// an old expiry from staying next to a new token.
		if (response.getExpiresInSeconds() != null)
			editor.putLong(EXPIRES_IN, response.getExpiresInSeconds());
		else
			editor.remove(EXPIRES_IN);
		editor.putString(TOKEN_TYPE, response.getTokenType());
		editor.putString(SCOPE, response.getScope());
		// One apply covers all five token fields, so a later read never mixes a new access token
		// with the old refresh token from this call.
		editor.apply();
	}

	public void clearCredentials() {
		// Removes only the token keys; account, password, device and flag values stay.
		prefs.edit().remove(ACCESS_TOKEN).remove(REFRESH_TOKEN).remove(EXPIRES_IN)
				.remove(TOKEN_TYPE).remove(SCOPE).apply();
	}

	public void setAccount(String account) { put(ACCOUNT, account); }
	public String getAccount() { return prefs.getString(ACCOUNT, ""); }

	public void setPassword(String password) { put(PASSWORD, password); }
	public String getPassword() { return prefs.getString(PASSWORD, ""); }

	public void setMD5Password(String md5Password) { put(MD5_PASSWORD, md5Password); }
	public String getMD5Password() { return prefs.getString(MD5_PASSWORD, ""); }

	public void setNickName(String nickName) { put(NICK_NAME, nickName); }
	public String getNickName() { return prefs.getString(NICK_NAME, ""); }

	public void setGoogleEmail(String googleEmail) { put(GOOGLE_EMAIL, googleEmail); }
	public String getGoogleEmail() { return prefs.getString(GOOGLE_EMAIL, ""); }

	/**
	 * Booleans do not go through put: they cannot be null, and they read back as false when
	 * absent.
	 */
	public void setVerified(boolean verified) { prefs.edit().putBoolean(VERIFIED, verified).apply(); }
	public boolean getVerified() { return prefs.getBoolean(VERIFIED, false); }

	public void setRegisterSuccess(boolean registerSuccess) { prefs.edit().putBoolean(REGISTER_SUCCESS, registerSuccess).apply(); }
	public boolean getRegisterSuccess() { return prefs.getBoolean(REGISTER_SUCCESS, false); }

	public void setclientIp(String clientIp) { put(CLIENT_IP, clientIp); }
	public String getclientIp() { return prefs.getString(CLIENT_IP, ""); }

	public void setDeviceName(String deviceName) { put(DEVICE_NAME, deviceName); }
	public String getDevice() { return prefs.getString(DEVICE_NAME, ""); }

	public void setDeviceId(String deviceId) { put(DEVICE_ID, deviceId); }
	public String getDeviceId() { return prefs.getString(DEVICE_ID, ""); }

	public void setHerculesDeviceName(String deviceName) { put(HERCULES_DEVICE_NAME, deviceName); }
	public String getHerculesDevice() { return prefs.getString(HERCULES_DEVICE_NAME, ""); }

	public void setHerculesDeviceId(String deviceId) { put(HERCULES_DEVICE_ID, deviceId); }
	public String getHerculesDeviceId() { return prefs.getString(HERCULES_DEVICE_ID, ""); }

	public void setAthenaDeviceName(String deviceName) { put(ATHENA_DEVICE_NAME, deviceName); }
	public String getAthenaDevice() { return prefs.getString(ATHENA_DEVICE_NAME, ""); }

	public void setAthenaDeviceId(String deviceId) { put(ATHENA_DEVICE_ID, deviceId); }
	public String getAthenaDeviceId() { return prefs.getString(ATHENA_DEVICE_ID, ""); }

	public void setGreenCardSN(String greenCardSN) { put(GREEN_CARD_SN, greenCardSN); }
	public String getGreenCardSN() { return prefs.getString(GREEN_CARD_SN, ""); }

	public void setPlanId(String planId) { put(PLAN_ID, planId); }
	/**
	 * The plan id alone defaults to "-1" rather than an empty string.
	 */
	public String getPlanId() { return prefs.getString(PLAN_ID, "-1"); }

	public void setMacAddress(String macAddress) { put(MAC_ADDRESS, macAddress); }
	public String getMacAddress() { return prefs.getString(MAC_ADDRESS, ""); }

	public void setMute(boolean mute) { prefs.edit().putBoolean(MUTE, mute).apply(); }
	public boolean getMute() { return prefs.getBoolean(MUTE, false); }

	// a null value removes the key, so the getter gives its default again
	private void put(String key, String value) {
		// Every call is a separate edit and apply, so neighbouring setter calls are not grouped
		// together.
		if (value == null)
			prefs.edit().remove(key).apply();
		else
			prefs.edit().putString(key, value).apply();
	}
}
