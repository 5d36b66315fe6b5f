/*
 * A cached instance, rebuilt when given a different prefs object, that forwards every call to the
 * common store for the same prefs. Device name and id are mapped onto the Athena keys. Only a
 * subset is exposed: account and client IP can be written but not read here, and there are no
 * token, e-mail, flag or plan setters.
 */
package net.jaldanix.store;

import android.content.SharedPreferences;

/**
 * The Athena screens' view of SharedPreferencesCredentialStore: the same keys, with
 * deviceName/deviceId being the Athena device's (athenaDeviceName/athenaDeviceId there).
 */
public class SharedPreferencesCredentialStore_athena {

	private static SharedPreferencesCredentialStore_athena store;

	private final SharedPreferences prefs;
	private final SharedPreferencesCredentialStore common;

	private SharedPreferencesCredentialStore_athena(SharedPreferences prefs) {
		this.prefs = prefs;
		// Fetching the common store here also makes it the shared singleton for these prefs,
		// replacing one cached for another prefs object.
		this.common = SharedPreferencesCredentialStore.getInstance(prefs);
	}

	public static synchronized SharedPreferencesCredentialStore_athena getInstance(SharedPreferences prefs) {
		if (store == null || store.prefs != prefs)
			store = new SharedPreferencesCredentialStore_athena(prefs);
		return store;
	}

	public void setAccount(String account) { common.setAccount(account); }

	public void setPassword(String password) { common.setPassword(password); }
	public String getPassword() { return common.getPassword(); }

	public void setclientIp(String clientIp) { common.setclientIp(clientIp); }

	public void setDeviceName(String deviceName) { common.setAthenaDeviceName(deviceName); }
	public String getDevice() { return common.getAthenaDevice(); }

	public void setDeviceId(String deviceId) { common.setAthenaDeviceId(deviceId); }
	public String getDeviceId() { return common.getAthenaDeviceId(); }

	public String getPlanId() { return common.getPlanId(); }
}
