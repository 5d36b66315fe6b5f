/*
 * Follows the same pattern as the Athena wrapper: a cached instance per prefs object that forwards
 * to the common store, with device name and id mapped onto the Hercules keys. In addition, it
 * carries the token calls, the e-mail, verified and register values, the green card number and the
 * plan setter. Account, nickname, client IP and green card number can be written but not read
 * through it.
 */
package net.jaldanix.store;

import android.content.SharedPreferences;

import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;

/**
 * The Hercules screens' view of SharedPreferencesCredentialStore: the same keys, with
 * deviceName/deviceId being the Hercules device's (herculesDeviceName/herculesDeviceId there).
 */
public class SharedPreferencesCredentialStore_hercules {

	private static SharedPreferencesCredentialStore_hercules store;

	private final SharedPreferences prefs;
	private final SharedPreferencesCredentialStore common;

	private SharedPreferencesCredentialStore_hercules(SharedPreferences prefs) {
		this.prefs = prefs;
		// The common store is fetched once and kept in a final field. If a different prefs object
		// later replaces the common singleton, this field still points to the old store.
		this.common = SharedPreferencesCredentialStore.getInstance(prefs);
	}

	public static synchronized SharedPreferencesCredentialStore_hercules getInstance(SharedPreferences prefs) {
		if (store == null || store.prefs != prefs)
			store = new SharedPreferencesCredentialStore_hercules(prefs);
		return store;
	}

	/**
	 * Tokens go to the same keys the common store uses; there is no separate Hercules copy.
	 */
	public void write(GoogleTokenResponse response) { common.write(response); }

	public void clearCredentials() { common.clearCredentials(); }

	public void setAccount(String account) { common.setAccount(account); }

	public void setPassword(String password) { common.setPassword(password); }
	public String getPassword() { return common.getPassword(); }

	public void setNickName(String nickName) { common.setNickName(nickName); }

	public void setGoogleEmail(String googleEmail) { common.setGoogleEmail(googleEmail); }
	public String getGoogleEmail() { return common.getGoogleEmail(); }

	public void setVerified(boolean verified) { common.setVerified(verified); }
	public boolean getVerified() { return common.getVerified(); }

	public void setRegisterSuccess(boolean registerSuccess) { common.setRegisterSuccess(registerSuccess); }
	public boolean getRegisterSuccess() { return common.getRegisterSuccess(); }

	public void setclientIp(String clientIp) { common.setclientIp(clientIp); }

	public void setDeviceName(String deviceName) { common.setHerculesDeviceName(deviceName); }
	public String getDevice() { return common.getHerculesDevice(); }

	public void setDeviceId(String deviceId) { common.setHerculesDeviceId(deviceId); }
	public String getDeviceId() { return common.getHerculesDeviceId(); }

	public void setGreenCardSN(String greenCardSN) { common.setGreenCardSN(greenCardSN); }

	public void setPlanId(String planId) { common.setPlanId(planId); }
	public String getPlanId() { return common.getPlanId(); }
}
