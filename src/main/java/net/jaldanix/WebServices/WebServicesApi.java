/*
 * Sends one web-method call as a form-encoded POST and turns the JSON reply into an Android
 * Bundle. webServiceRequest reads the account, password, clientIp and per-method values from the
 * default SharedPreferences through the credential store. It picks the extra fields by method name
 * and hands the ordered map to post, which encodes, sends, reads and converts the reply. Every
 * failure becomes a Bundle holding only errorCode, so callers always check errorCode first.
 * Subclasses override only the roleType, the base address and where the device name and id come
 * from, so all products share this one request path.
 */
package net.jaldanix.WebServices;

/*
 * HermesDDS web methods, as this client sends them.
 *
 * Request: HTTP POST to m_strNameSpace + method name (m_strNameSpace ends with "/"), e.g.
 * http://hermesdds.example:8200/Member_Validator, body application/x-www-form-urlencoded, UTF-8.
 * Every request carries
 *   account    the member id (an e-mail address)
 *   password   hex MD5 of the member's password (lower or upper case: compare ignoring case)
 *   clientIp   the address the screen stored (the phone's or the box's; may be empty)
 *   roleType   the product the call is made for: 3 Muse (WebServicesApi), 4 Hercules
 *              (WebServicesApi_hercules), 9 Athena (WebServicesApi_athena)
 * and, per method:
 *   Member_Validator, Member_Device_List, Member_App_Plan     -
 *   Member_App_AddDevice, Member_GW_AddDevice   userName (the argument: the id's part before "@"),
 *                                               deviceName
 *   Member_App_AddService                       planId (the argument), deviceId
 *   Member_SN_Pay                               greenCardSN
 *   Member_App_SN_edit                          greenCardSN, deviceId
 *   Member_App_SN_add                           greenCardSN, deviceName
 *   Member_App_Action, Member_App_Up            nickName
 *   Package_SN_Service                          serialNo (the argument), deviceName,
 *                                               herculesDeviceName, athenaDeviceName, macAddress
 *   Package_SNDevice_Modify                     deviceId, herculesDeviceId, athenaDeviceId
 *   Member_Share_List                           deviceId
 *   Member_Share_Add, Member_Share_Remove       friendAccount (the argument: the friend's id),
 *                                               deviceId
 *   any other method                            arg (the argument, when not null)
 * deviceName/deviceId are the product's own: the Muse box's, the Hercules or the Athena device's.
 * password is the argument for the methods called with MD5(password) (Member_Validator,
 * Member_Device_List, Member_SN_Pay, Member_App_SN_edit, Member_App_SN_add, Member_App_Action,
 * Member_App_Up, Package_SNDevice_Modify), the stored MD5 password for Package_SN_Service, and
 * the MD5 of the stored password otherwise.
 *
 * Reply: HTTP 200 with one JSON object. String members become Bundle strings, whole numbers ints,
 * true/false booleans, objects sub-Bundles. Ids and other text go as JSON strings. It always
 * holds errorCode; the members the callers read:
 *   Member_Validator         errorCode (I00018 = valid)
 *   Member_Device_List       errorCode (I00014), memberCount,
 *                            member<i> {roleType, roleName (the device name), oid (its id)}
 *   Member_App_Plan          errorCode (an I code), planCount, plan<i> {planTitle, id}
 *   Member_App_AddDevice     errorCode (I00006 = added), deviceId (also when the device exists)
 *   Member_GW_AddDevice      errorCode (I00006 = added, W00018 = the name exists)
 *   Member_App_AddService    errorCode (an I code)
 *   Member_SN_Pay            errorCode (I00021), roleType (the card's product),
 *                            plan0 {planMonth, planPay ("0" = not used yet)}
 *   Member_App_SN_edit/_add  errorCode (I00023), device0 {endDate, servicePlan}
 *   Member_App_Action        errorCode (an I code = created, W00016 = the account exists)
 *   Member_App_Up            errorCode (I00013)
 *   Package_SN_Service       errorCode (I00001, E00009 = already registered), memberCount,
 *                            plan<i> {deviceRoleName, deviceId}
 *   Package_SNDevice_Modify  errorCode (I00002)
 *   Member_Share_List        errorCode (an I code), memberCount, member<i> {account, nickName}:
 *                            the members the device is shared with
 *   Member_Share_Add/_Remove errorCode (an I code = shared / no longer shared, W00019 = no
 *                            member has that id)
 * No reply (connection, timeout, HTTP status other than 200): errorCode E00001.
 * A reply that is no JSON object or has no errorCode: errorCode E00002.
 */

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.jaldanix.iottools.R;
import net.jaldanix.store.SharedPreferencesCredentialStore;

import org.json.JSONException;
import org.json.JSONObject;

public class WebServicesApi {
	private static final String TAG = "WebServicesApi";

	/**
	 * Milliseconds, used as both the connect and the read limit; when either runs out, the
	 * IOException branch of post returns E00001.
	 */
	private static final int TIMEOUT = 10000;
	private static final String NO_REPLY = "E00001";
	private static final String BAD_REPLY = "E00002";

	/**
	 * Static base address the method name is appended to; each subclass declares its own field of
	 * the same name, so assigning this one does not change their requests.
	 */
	public static String m_strNameSpace;

	private final Context m_ctx;
	/**
	 * Chooses the extra fields in webServiceRequest, completes the URL in post and prefixes every
	 * log line.
	 */
	private final String m_strWebMethod;

	public WebServicesApi(Context ctx, String webMethod) {
		m_ctx = ctx;
		m_strWebMethod = webMethod;
	}

	/**
	 * Each subclass overrides this to return its own static field; a null result makes post fall
	 * back to the R.string.WSServer resource.
	 */
	protected String getNameSpace() {
		return m_strNameSpace;
	}

	protected int getRoleType() {
		return 3;
	}

	/**
	 * Hook for the cases that send the product's device name; Package_SN_Service reads
	 * cs.getDevice directly instead, so overriding this does not change that method's fields.
	 */
	protected String getDeviceName(SharedPreferences prefs) {
		return SharedPreferencesCredentialStore.getInstance(prefs).getDevice();
	}

	protected String getDeviceId(SharedPreferences prefs) {
		return SharedPreferencesCredentialStore.getInstance(prefs).getDeviceId();
	}

	// Calls the web method and blocks until its reply; never null, errorCode always set.
	public Bundle webServiceRequest(String arg) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_ctx);
		SharedPreferencesCredentialStore cs = SharedPreferencesCredentialStore.getInstance(prefs);

		// A LinkedHashMap keeps the order of put, so the body lists account, password, clientIp,
		// roleType and then the method's own fields; a later put of password replaces the value
		// but keeps its second place.
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("account", cs.getAccount());
		// Default for methods that send the hash of the stored password; MD5 needs a non-null
		// string, and the cases below overwrite this entry.
		fields.put("password", MD5(cs.getPassword()));
		fields.put("clientIp", cs.getclientIp());
		fields.put("roleType", String.valueOf(getRoleType()));
		// A switch on a String compares with equals, so the method name must match exactly, case
		// included, and must not be null.
		switch (m_strWebMethod) {
		case "Member_Validator":
		case "Member_Device_List":
			// The caller passes the already hashed password as arg, which replaces the default
			// hash.
			fields.put("password", arg);
			break;
		case "Member_App_Plan":
			break;
		case "Member_App_AddDevice":
		case "Member_GW_AddDevice":
			fields.put("userName", arg);
			fields.put("deviceName", getDeviceName(prefs));
			break;
		case "Member_App_AddService":
			fields.put("planId", arg);
			fields.put("deviceId", getDeviceId(prefs));
			break;
		case "Member_SN_Pay":
			fields.put("password", arg);
			fields.put("greenCardSN", cs.getGreenCardSN());
			break;
		case "Member_App_SN_edit":
			fields.put("password", arg);
			fields.put("greenCardSN", cs.getGreenCardSN());
			fields.put("deviceId", getDeviceId(prefs));
			break;
		case "Member_App_SN_add":
			fields.put("password", arg);
			fields.put("greenCardSN", cs.getGreenCardSN());
			fields.put("deviceName", getDeviceName(prefs));
			break;
		case "Member_App_Action":
		case "Member_App_Up":
			fields.put("password", arg);
			fields.put("nickName", cs.getNickName());
			break;
		case "Package_SN_Service":
			// Sends the stored hash unchanged and reads all three device names straight from the
			// base store, not through getDeviceName, so every subclass sends the same values here.
			fields.put("password", cs.getMD5Password());
			fields.put("serialNo", arg);
			fields.put("deviceName", cs.getDevice());
			fields.put("herculesDeviceName", cs.getHerculesDevice());
			fields.put("athenaDeviceName", cs.getAthenaDevice());
			fields.put("macAddress", cs.getMacAddress());
			break;
		case "Package_SNDevice_Modify":
			fields.put("password", arg);
			// The ids also come from the base store, not from the getDeviceId hook.
			fields.put("deviceId", cs.getDeviceId());
			fields.put("herculesDeviceId", cs.getHerculesDeviceId());
			fields.put("athenaDeviceId", cs.getAthenaDeviceId());
			break;
		case "Member_Share_Add":
		case "Member_Share_Remove":
			fields.put("friendAccount", arg);
			fields.put("deviceId", getDeviceId(prefs));
			break;
		case "Member_Share_List":
			fields.put("deviceId", getDeviceId(prefs));
			break;
		default:
			// Only here is a null arg left out; in the named cases a null arg is still put, and
			// post sends it as an empty value.
			if (arg != null)
				fields.put("arg", arg);
		}
		return post(fields);
	}

	private Bundle post(Map<String, String> fields) {
		String nameSpace = getNameSpace();
		if (nameSpace == null)
			nameSpace = m_ctx.getString(R.string.WSServer);

		String reply;
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> field : fields.entrySet()) {
				if (body.length() > 0)
					body.append('&');
				String value = field.getValue() == null ? "" : field.getValue();
				body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(value, "UTF-8"));
			}
			byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);

			// The method name is appended with no separator, so the base address has to end with
			// '/'.
			conn = (HttpURLConnection) new URL(nameSpace + m_strWebMethod).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Declares Content-Length as data.length and streams the body without buffering it;
			// the write below must send exactly that many bytes.
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();

			int status = conn.getResponseCode();
			// Any status other than 200 counts as no reply, the same code as a network failure,
			// and the body is not read.
			if (status != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, m_strWebMethod + ": HTTP " + status);
				return errorBundle(NO_REPLY);
			}
			reply = read(conn.getInputStream());
		} catch (IOException e) {
			Log.w(TAG, m_strWebMethod + ": " + e);
			return errorBundle(NO_REPLY);
		} finally {
			// Runs on every exit, including the early returns above, so an opened connection is
			// released.
			if (conn != null)
				conn.disconnect();
		}

		try {
			// JSONObject throws for anything but a single object, e.g. an empty body or a
			// top-level array, which ends in E00002.
			Bundle result = toBundle(new JSONObject(reply));
			// A missing or JSON-null errorCode leaves no string here; a numeric errorCode, which
			// toBundle stores as an int, also reads as null through getString.
			if (result.getString("errorCode") == null) {
				Log.w(TAG, m_strWebMethod + ": no errorCode in " + reply);
				return errorBundle(BAD_REPLY);
			}
			return result;
		} catch (JSONException e) {
			Log.w(TAG, m_strWebMethod + ": " + e);
			return errorBundle(BAD_REPLY);
		}
	}

	private static Bundle errorBundle(String errorCode) {
		Bundle b = new Bundle();
		b.putString("errorCode", errorCode);
		return b;
	}

	/**
	 * Converts one level at a time, recursing into sub-objects:
	 * {"a":1,"b":"x","c":{"d":true},"e":null,"f":1.5} gives int a=1, string b, sub-Bundle c
	 * holding boolean d, no e, and string f "1.5"; arrays also become their text, and a Long
	 * beyond int range keeps its low 32 bits, so 4294967297 gives 1.
	 */
	private static Bundle toBundle(JSONObject json) throws JSONException {
		Bundle b = new Bundle();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = json.get(key);
			if (value instanceof JSONObject)
				b.putBundle(key, toBundle((JSONObject) value));
			else if (value instanceof Integer || value instanceof Long)
				b.putInt(key, ((Number) value).intValue());
			else if (value instanceof Boolean)
				b.putBoolean(key, (Boolean) value);
			else if (value != JSONObject.NULL)
				b.putString(key, value.toString());
		}
		return b;
	}

	/**
	 * Collects the whole body in 4096-byte chunks before decoding, so a UTF-8 character split
	 * across two chunks still decodes intact; the stream is closed even when a read fails.
	 */
	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int n;
		try {
			while ((n = in.read(chunk)) != -1)
				buf.write(chunk, 0, n);
		} finally {
			in.close();
		}
		return buf.toString("UTF-8");
	}

	/**
	 * Lower-case hex of the 16-byte digest, 32 characters; b & 0xff maps each byte to 0 through
	 * 255, so each prints as exactly two digits.
	 */
	private static String MD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// The Java platform is required to provide MD5, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}
