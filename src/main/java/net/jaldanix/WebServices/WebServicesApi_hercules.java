/*
 * Reuses the whole request path of WebServicesApi and changes only its hooks: roleType 4, a base
 * address of its own, and the device name and id from the hercules credential store instead of the
 * base one.
 */
package net.jaldanix.WebServices;

import android.content.Context;
import android.content.SharedPreferences;

import net.jaldanix.store.SharedPreferencesCredentialStore_hercules;

// The HermesDDS web methods for a Hercules device (roleType 4); wire format in WebServicesApi.
public class WebServicesApi_hercules extends WebServicesApi {

	/**
	 * Shadows the base field; hercules_ShareDevices assigns it, and post falls back to
	 * R.string.WSServer while it is null.
	 */
	public static String m_strNameSpace;

	public WebServicesApi_hercules(Context ctx, String webMethod) {
		super(ctx, webMethod);
	}

	@Override
	protected String getNameSpace() {
		return m_strNameSpace;
	}

	@Override
	protected int getRoleType() {
		return 4;
	}

	@Override
	protected String getDeviceName(SharedPreferences prefs) {
		return SharedPreferencesCredentialStore_hercules.getInstance(prefs).getDevice();
	}

	@Override
	protected String getDeviceId(SharedPreferences prefs) {
		return SharedPreferencesCredentialStore_hercules.getInstance(prefs).getDeviceId();
	}
}
