package stubs;

import java.io.IOException;
import java.net.InetAddress;

import net.jaldanix.SDK.libUniFileTransfer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

/**
 * Robolectric shadow standing in for the native library behind libUniFileTransfer (the Athena
 * file-transfer SDK): carries the app's login and requests over Wire to the Athena service at the
 * ip and port the app logged in to (the Athena stand-in on the box's address, port 8016). Only
 * 127.0.0.0/8 is reached; any other address counts as unreachable.
 */
@Implements(libUniFileTransfer.class)
public class ShadowUniFileTransfer extends ShadowApplication {
	/** The session: set by a successful LoginViaIP, dropped by a failed one. */
	private String ip;
	private int port;

	@Implementation
	protected boolean Init(Object weak_this) {
		return true;
	}

	/** 0 when the service accepts id and password; 1 when it refuses; -1 when it can't be reached. */
	@Implementation
	protected int LoginViaIP(String ip, int port, String id, String pwd) {
		this.ip = null;
		String reply = call(ip, port, "LoginViaIP", id + "\n" + pwd);
		int result = reply.equals("0") ? 0 : reply.equals("1") ? 1 : -1;
		if (result == 0) {
			this.ip = ip;
			this.port = port;
		}
		return result;
	}

	/** The service's reply; "" without a session or when the call fails. */
	@Implementation
	protected String SubmitRequest(String Param1, String Param2) {
		return ip == null ? "" : call(ip, port, "SubmitRequest", Param1 + "\n" + Param2);
	}

	@Implementation
	protected String MD5Encode(String password) {
		return Wire.md5(password == null ? "" : password);
	}

	@Implementation
	protected boolean StopHermes() {
		return true;
	}

	@Implementation
	protected void Clear() {
		ip = null;
	}

	private static String call(String ip, int port, String method, String payload) {
		try {
			if (!InetAddress.getByName(ip).isLoopbackAddress())
				return "";
			return Wire.call(ip, port, method, payload);
		} catch (IOException e) {
			return "";
		}
	}
}
