package stubs;

import java.io.IOException;

import net.jaldanix.iottools.athena_libUniTask;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow standing in for the native library libUniTask.so behind athena_libUniTask
 * (the task SDK that hercules_iHerculesTools drives). Submit (the LOGIN) opens the session at the
 * ip and port the app names; every later call carries the app's UniMSG over Wire, with the
 * native's name as the method, to the Hercules service there (the stand-in on the box's address,
 * port 8013) and returns its reply: "" without a session or when the call fails; a boolean is true
 * only for Result OK. The session is the library's, one per process. Only 127.0.0.0/8 is reached; any
 * other address counts as unreachable.
 */
@Implements(athena_libUniTask.class)
public class ShadowUniTask {
	/** The last LOGIN: where it went, what it said, and whether the service accepted it. */
	private static String host, login;
	private static int port;
	private static boolean loggedIn;

	@Implementation
	protected void CreateUniTask(int taskType) {
		ReleaseUniTask();
	}

	@Implementation
	protected void ReleaseUniTask() {
		synchronized (ShadowUniTask.class) {
			host = null;
			login = null;
			loggedIn = false;
		}
	}

	/** Logs in again with the last LOGIN. */
	@Implementation
	protected void ReConnect() {
		synchronized (ShadowUniTask.class) {
			if (login != null)
				Submit(host, login, port);
		}
	}

	/** Every call runs to its end (or its time-out) before returning: no load is left to interrupt. */
	@Implementation
	protected void LoadingInterrupt() {
	}

	@Implementation
	protected String Submit(String hostAddr, String uniMsg, int hostPort) {
		synchronized (ShadowUniTask.class) {
			host = hostAddr;
			port = hostPort;
			login = uniMsg;
			String reply = call(hostAddr, hostPort, "Submit", uniMsg);
			loggedIn = Wire.tag(reply, "LOGIN").contains("OK");
			return reply;
		}
	}

	@Implementation
	protected String MD5(String text) {
		return Wire.md5(text);
	}

	@Implementation
	protected boolean ChangePassword(String param) {
		return ok(send("ChangePassword", param));
	}

	@Implementation
	protected String LoadGateWayName(String param) {
		return send("LoadGateWayName", param);
	}

	@Implementation
	protected boolean SaveGateWayName(String param) {
		return ok(send("SaveGateWayName", param));
	}

	@Implementation
	protected String LoadHermesInfo(String param) {
		return send("LoadHermesInfo", param);
	}

	@Implementation
	protected boolean SaveHermesInfo(String param) {
		return ok(send("SaveHermesInfo", param));
	}

	@Implementation
	protected String GetHermesLoginState(String param) {
		return send("GetHermesLoginState", param);
	}

	@Implementation
	protected String LoadDevice(String param) {
		return send("LoadDevice", param);
	}

	@Implementation
	protected boolean SaveDevice(String param) {
		return ok(send("SaveDevice", param));
	}

	@Implementation
	protected String LoadDeviceType(String param) {
		return send("LoadDeviceType", param);
	}

	@Implementation
	protected String LoadUPnPHercules(String param) {
		return send("LoadUPnPHercules", param);
	}

	@Implementation
	protected String LoadUPnPJaldaNix(String param) {
		return send("LoadUPnPJaldaNix", param);
	}

	@Implementation
	protected String LoadUPnPOnvif(String param) {
		return send("LoadUPnPOnvif", param);
	}

	@Implementation
	protected String LoadONVIF(String param) {
		return send("LoadONVIF", param);
	}

	@Implementation
	protected String GetType(String param) {
		return send("GetType", param);
	}

	@Implementation
	protected String GetIPInfo(String param) {
		return send("GetIPInfo", param);
	}

	@Implementation
	protected String LoadSysTime(String param) {
		return send("LoadSysTime", param);
	}

	@Implementation
	protected boolean SaveSysTime(String param) {
		return ok(send("SaveSysTime", param));
	}

	@Implementation
	protected String LoadHostIP(String param) {
		return send("LoadHostIP", param);
	}

	@Implementation
	protected boolean SaveHostIP(String param) {
		return ok(send("SaveHostIP", param));
	}

	@Implementation
	protected boolean MaintainConfig(String param) {
		return ok(send("MaintainConfig", param));
	}

	@Implementation
	protected boolean MaintainConfigX(String param) {
		return ok(send("MaintainConfigX", param));
	}

	private static synchronized String send(String method, String payload) {
		return loggedIn ? call(host, port, method, payload) : "";
	}

	private static String call(String host, int port, String method, String payload) {
		if (host == null || !host.matches("127(\\.\\d{1,3}){3}"))
			return "";
		try {
			return Wire.call(host, port, method, payload);
		} catch (IOException e) {
			return "";
		}
	}

	private static boolean ok(String reply) {
		return Wire.tag(reply, "Result").equals("OK");
	}
}
