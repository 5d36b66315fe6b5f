/*
 * handle() is the one entry point. It splits the payload at the first newline and checks a
 * LoginViaIP against the MD5 held in admin; only the account "Admin" is accepted. It passes a
 * SubmitRequest to request(), which finds elements by plain text search with section() rather than
 * by parsing XML. saveGeneral reads the whole new user list before changing anything, so a Fail
 * leaves users and both flags as they were.
 */
package stubs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the UniGate box's Athena service (file sharing) on the box's address, port 8016, state in
 * memory. Reached by ShadowUniFileTransfer over Wire: "LoginViaIP" with id + "\n" + plain password
 * (reply "0" on success, "1" when refused), "SubmitRequest" with command + "\n" + request XML
 * (reply the UniMSG answer).
 */
public class Athena {
	public static final int PORT = 8016;
	static final String OK = "<UniMSG><Result>OK</Result></UniMSG>";
	static final String FAIL = "<UniMSG><Result>Fail</Result></UniMSG>";
	private final UniGate box;

	public String osType = "L";
	public String sharePath, admin, minimizeAfterStart, autoRun;
	public String hermesEnable, hermesAccount, hermesPassword, hermesDeviceName, hermesStaticPort;
	/** Each user: {Account, SharePath, Pwd, Role}. */
	public final List<String[]> users = new ArrayList<>();
	/** Accounts with a file transfer in progress: the box refuses a user list that drops one. */
	public final Set<String> transferring = new HashSet<>();

	Athena(UniGate box) {
		this.box = box;
	}

	/** Factory defaults. */
	synchronized void reset() {
		sharePath = "/home/FileSharePath";
		admin = Wire.md5(UniGate.FACTORY_PASSWORD);
		minimizeAfterStart = "N";
		autoRun = "N";
		hermesEnable = "N";
		hermesAccount = "";
		hermesPassword = "";
		hermesDeviceName = "";
		hermesStaticPort = "0";
		users.clear();
		transferring.clear();
	}

	synchronized String handle(String method, String payload) {
		int nl = payload.indexOf('\n');
		String first = nl < 0 ? payload : payload.substring(0, nl), rest = nl < 0 ? "" : payload.substring(nl + 1);
		switch (method) {
		case "LoginViaIP":
			return first.equals("Admin") && Wire.md5(rest).equals(admin) ? "0" : "1";
		case "SubmitRequest":
			return request(first, rest);
		default:
			return "";
		}
	}

	/** One request, dispatched on the command name (Param1). */
	private String request(String command, String xml) {
		if (!has(xml, "UniMSG"))
			return FAIL;
		switch (command) {
		case "GetGatewayType":
			return "<UniMSG><OS>" + osType + "</OS><OSLang>UTF-8</OSLang></UniMSG>";
		case "GetAFSSConfig":
			return config();
		case "SaveGeneralSettings":
			return saveGeneral(xml);
		case "SaveAdminPwd":
			// The hash of an empty password is refused like a missing one: the admin needs a password.
			if (Wire.tag(xml, "Admin").isEmpty() || Wire.tag(xml, "Admin").equalsIgnoreCase(Wire.md5("")))
				return FAIL;
			admin = Wire.tag(xml, "Admin");
			return OK;
		case "SaveHermesSetting":
			String h = section(xml, "Hermes");
			if (h == null || !has(h, "Enable") || !has(h, "Account") || !has(h, "Password") || !has(h, "DeviceName")
					|| !isInt(Wire.tag(h, "StaticPort")))
				return FAIL;
			hermesEnable = Wire.tag(h, "Enable");
			hermesAccount = Wire.tag(h, "Account");
			hermesPassword = Wire.tag(h, "Password");
			hermesDeviceName = Wire.tag(h, "DeviceName");
			hermesStaticPort = Wire.tag(h, "StaticPort");
			return OK;
		default:
			return FAIL;
		}
	}

	/** Hermes values go out as stored (the app reads them without unescaping); user values escaped. */
	private String config() {
		StringBuilder b = new StringBuilder("<UniMSG><Config><FileTransferSharePath>").append(Wire.escape(sharePath))
				.append("</FileTransferSharePath><MinimizeAfterStart>").append(Wire.escape(minimizeAfterStart))
				.append("</MinimizeAfterStart><AutoRun>").append(Wire.escape(autoRun)).append("</AutoRun><Admin>")
				.append(Wire.escape(admin))
				.append("</Admin><Hermes><Enable>").append(hermesEnable).append("</Enable><Account>").append(hermesAccount)
				.append("</Account><Password>").append(hermesPassword).append("</Password><DeviceName>")
				.append(hermesDeviceName).append("</DeviceName><StaticPort>").append(hermesStaticPort)
				.append("</StaticPort></Hermes></Config><Users>");
		for (String[] u : users)
			b.append("<Line><Account>").append(Wire.escape(u[0])).append("</Account><SharePath>").append(Wire.escape(u[1]))
					.append("</SharePath><Pwd>").append(Wire.escape(u[2])).append("</Pwd><Role>").append(u[3])
					.append("</Role></Line>");
		return b.append("</Users></UniMSG>").toString();
	}

	/** Replaces the users and the two Config flags; share path, Admin and Hermes stay. */
	private String saveGeneral(String xml) {
		String list = section(xml, "Users");
		if (list == null || !has(xml, "MinimizeAfterStart") || !has(xml, "AutoRun"))
			return FAIL;
		List<String[]> read = new ArrayList<>();
		for (int a = list.indexOf("<Line>"); a >= 0; a = list.indexOf("<Line>", a + 1)) {
			int b = list.indexOf("</Line>", a);
			String line = b < 0 ? "" : list.substring(a, b);
			if (!has(line, "Account") || !has(line, "SharePath") || !has(line, "Pwd") || !isInt(Wire.tag(line, "Role")))
				return FAIL;
			read.add(new String[] { Wire.tag(line, "Account"), Wire.tag(line, "SharePath"), Wire.tag(line, "Pwd"),
					"" + Integer.parseInt(Wire.tag(line, "Role").trim()) });
		}
		for (String busy : transferring)
			if (read.stream().noneMatch(u -> u[0].equals(busy)))
				return FAIL;
		minimizeAfterStart = Wire.tag(xml, "MinimizeAfterStart");
		autoRun = Wire.tag(xml, "AutoRun");
		users.clear();
		users.addAll(read);
		return OK;
	}

	/** The raw text inside the first element named tag; null when absent. */
	private static String section(String xml, String tag) {
		int a = xml.indexOf("<" + tag + ">");
		int b = a < 0 ? -1 : xml.indexOf("</" + tag + ">", a);
		return b < 0 ? null : xml.substring(a + tag.length() + 2, b);
	}

	private static boolean has(String xml, String tag) {
		return section(xml, tag) != null;
	}

	private static boolean isInt(String s) {
		try {
			Integer.parseInt(s.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
