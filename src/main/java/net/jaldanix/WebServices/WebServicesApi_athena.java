/*
 * Reuses the whole request path of WebServicesApi and changes only its hooks: roleType 9, a base
 * address of its own, and the device name and id from the athena credential store instead of the
 * base one.
 */
package net.jaldanix.WebServices;

import android.content.Context;
import android.content.SharedPreferences;

import net.jaldanix.store.SharedPreferencesCredentialStore_athena;

// The HermesDDS web methods for an Athena device (roleType 9); wire format in WebServicesApi.
public class WebServicesApi_athena extends WebServicesApi {

	/**
	 * Shadows the base field; post reads this one for athena calls and falls back to
	 * R.string.WSServer while it is null.
	 */
	public static String m_strNameSpace;

	public WebServicesApi_athena(Context ctx, String webMethod) {
		super(ctx, webMethod);
	}

	@Override
	protected String getNameSpace() {
		return m_strNameSpace;
	}

	@Override
	protected int getRoleType() {
		return 9;
	}

	@Override
	protected String getDeviceName(SharedPreferences prefs) {
		return SharedPreferencesCredentialStore_athena.getInstance(prefs).getDevice();
	}

	@Override
	protected String getDeviceId(SharedPreferences prefs) {
		return SharedPreferencesCredentialStore_athena.getInstance(prefs).getDeviceId();
	}
}
