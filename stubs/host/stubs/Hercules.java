/*
 * handle() runs every request under the box's lock: it first spends one unanswered reply, then
 * routes on MsgType to the job, search, console, ONVIF, video and login handlers. Settings sit in
 * ordered maps keyed by fixed field lists, so xml() emits exactly those fields and save()
 * overwrites every one of them from the request. UpdateDevice replaces the device list only after
 * every channel passes its type and VideoChannel checks and the count fits in slots. Time changes
 * only move box.clockOffset against the host clock.
 */
package stubs;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the UniGate box's Hercules service (the video hub) on the box's address, port 8013, reached by
 * the libUniTask shadow (ShadowUniTask) over Wire. State in memory: passwords, gateway name,
 * Hermes settings, the device list and the hub's time mode; the box's clock, zone, NTP server and
 * network settings are the box's own (UniGate). It answers the UniMSG requests the app builds
 * (the envelope's inner XML arrives escaped) with the XML its content handlers read. Boolean
 * requests get Result OK or Fail. The searches report the cameras of NETWORK.
 */
public class Hercules {
	public static final int PORT = 8013;
	static final String VERSION = "2.1.0";
	private static final String OK = "<UniMSG><Result>OK</Result></UniMSG>";
	private static final String FAIL = "<UniMSG><Result>Fail</Result></UniMSG>";
	/** RGB565 frame colour of channels 1-4: red, green, blue, yellow. */
	static final int[] FRAME_COLOURS = { 0xF800, 0x07E0, 0x001F, 0xFFE0 };
	private static final String[] GENERAL = { "HBName", "Audio", "AutoRun", "Minimize" };
	private static final String[] HERMES = { "HermesEnable", "RoleID", "RoleName", "Pwd", "EnableStatic", "ExternalPort" };
	/** A device as UpdateDevice sends it: these fields, then the StreamXML fields. */
	private static final String[] VIDEO = { "NetworkIP", "NetworkPort", "MAC", "DeviceName", "DeviceAccount",
			"DevicePassword", "DeviceKey", "ParentDeviceKey", "DeviceLib", "VideoChannel", "DetailXML" };
	private static final String[] STREAM = { "StreamPort", "D-VEncodeType", "D-VideoSize", "D-Profile",
			"D-StreamParam", "D-Type", "L-VEncodeType", "L-VideoSize", "L-Profile", "L-StreamParam", "L-Type" };
	private static final String[] TYPE = { "DeviceMaker", "DeviceModel", "DeviceLib", "DeviceKey", "DeviceAccount",
			"DevicePassword", "VideoCount", "Profile", "VEncodeType", "H.264", "MJPEG", "MPEG4" };
	/** The device types the hub drives, in TYPE's order. */
	static final String[][] TYPES = {
			{ "JaldaNix", "JN-IPC607", "libJNXCam", "607", "admin", "admin", "1", "", "H.264#MJPEG#MPEG4",
					"1280X720#640X480#320X240", "640X480#320X240", "640X480#320X240" },
			{ "JaldaNix", "JN-VS610", "libJNXCam", "610", "admin", "admin", "4", "", "H.264#MJPEG",
					"720X480#352X240", "720X480#352X240", "720X480#352X240" },
			{ "JaldaNix", "JN-IPC615", "libJNXMedia", "615", "admin", "admin", "1", "", "H.264#MJPEG#MPEG4",
					"1920X1080#1280X720#640X480", "1280X720#640X480", "640X480#320X240" },
			{ "SBT", "SBT-IPC623", "libSBTCam", "623", "admin", "1234", "1", "MainProfile#SubProfile#MobileProfile",
					"H.264#MJPEG", "1920X1080#1280X720", "640X480#320X240", "640X480#320X240" },
			{ "USB", "UVC Camera", "libUVC", "622", "", "", "1", "", "MJPEG#H.264", "1280X720#640X480",
					"1280X720#640X480#320X240", "640X480#320X240" },
			{ "RTSP", "RTSP Stream", "libRTSP", "258", "", "", "1", "", "H.264#MJPEG#MPEG4", "1920X1080#1280X720",
					"1280X720#640X480", "640X480#320X240" },
			{ "ONVIF", "ONVIF Camera", "libONVIF", "608", "admin", "", "1", "", "H.264#MJPEG#MPEG4",
					"1920X1080#1280X720", "1280X720#640X480", "640X480#320X240" } };
	/** Cameras on the network: the search that finds them, IP, port, MAC, type key, account, password. */
	static final String[][] NETWORK = {
			{ "Hercules", "127.0.1.11", "8080", "00:1B:FE:00:0B:11", "607", "admin", "admin" },
			{ "Hercules", "127.0.1.12", "8080", "00:1B:FE:00:0B:12", "607", "admin", "admin" },
			{ "Hercules", "127.0.1.14", "8080", "00:1B:FE:00:0B:14", "610", "admin", "admin" },
			{ "UPNP", "127.0.1.13", "80", "00:1B:FE:00:0B:13", "615", "admin", "admin" },
			{ "Onvif", "127.0.1.21", "80", "00:0F:7C:00:0B:21", "608", "admin", "onvif21" },
			{ "Onvif", "127.0.1.22", "8080", "00:0F:7C:00:0B:22", "608", "admin", "onvif22" } };
	/** Media profiles of every ONVIF camera: token, name, encoding, width, height, bitrate, frame rate. */
	static final String[][] PROFILES = { { "Profile_1", "MainStream", "H264", "1920", "1080", "4096", "30" },
			{ "Profile_2", "SubStream", "H264", "640", "480", "512", "15" } };

	private final UniGate box;
	/** The number of device slots, and "W" (Windows) or "L" (Linux): set by tests too. */
	public int slots;
	public String os;
	public String adminMd5, userMd5;
	/** When the machine / the Hercules service last restarted. */
	public volatile long machineRestarted, serviceRestarted;
	/** The next this many requests get an empty reply, as while the service restarts or the box is off the network. */
	public volatile int unanswered;
	private String utc;
	/** The time mode NVRStatus reports as NTP: "Sync PC", "Sync NTP" (set by TIME/NTPSet) or "" (manual). */
	private String ntpMode;
	private final Map<String, String> general = new LinkedHashMap<>(), hermes = new LinkedHashMap<>();
	public final List<Map<String, String>> devices = new ArrayList<>();
	private int nextKey, sessions;

	Hercules(UniGate box) {
		this.box = box;
	}

	/** Factory defaults: two cameras in four slots. */
	synchronized void reset() {
		unanswered = 0;
		adminMd5 = Wire.md5(UniGate.FACTORY_PASSWORD);
		userMd5 = adminMd5;
		slots = 4;
		os = "L";
		ntpMode = "Sync NTP";
		utc = "yes";
		put(general, GENERAL, "Hercules-01", "1", "0", "0");
		put(hermes, HERMES, "N", "", "", "", "N", "0");
		devices.clear();
		String[] fields = concat(VIDEO, STREAM);
		devices.add(put(new LinkedHashMap<>(), fields, "127.0.1.11", "8080", "00:1B:FE:00:0B:11", "Lobby", "admin",
				"admin", "1001", "607", "libJNXCam", "1", "", "0", "", "", "", "", "-1", "", "", "", "", "-1"));
		devices.add(put(new LinkedHashMap<>(), fields, "127.0.1.21", "80", "00:0F:7C:00:0B:21", "Parking", "admin",
				"onvif21", "1002", "608", "libONVIF", "1", "", "0", "H264", "1920x1080", "Profile_1", "", "1", "H264",
				"640x480", "Profile_2", "", "1"));
		nextKey = 1003;
	}

	/** One request; the method (the SDK call's name) is not needed: the UniMSG says what it asks. */
	String handle(String method, String req) {
		synchronized (box) {
			if (unanswered > 0) {
				unanswered--;
				return "";
			}
			switch (Wire.tag(req, "MsgType")) {
			case "RunOnlineJob":
				return service(Wire.tag(req, "JobCommand"), Wire.tag(req, "JobUniMsg"));
			case "UniUPNPLib.UniUPNP":
				return search(Wire.tag(req, "Command"));
			case "SubmitConsole":
				String task = Wire.tag(req, "Parameter");
				return console(Wire.tag(task, "JobType") + "/" + Wire.tag(task, "CommandType"), Wire.tag(task, "Command"));
			case "ExecParameter":
				return onvif(Wire.tag(req, "Parameter"));
			case "Video":
				return video(req);
			default:
				return Wire.tag(req, "APP").equals("UARGBASIC") ? login(req) : FAIL;
			}
		}
	}

	/** The media stream of a channel: solid frames of one colour per channel, if the channel holds a device. */
	private String video(String req) {
		String user = Wire.tag(req, "UserID"), channel = Wire.tag(req, "Channel");
		String md5 = user.equals("Admin") ? adminMd5 : user.equals("User") ? userMd5 : null;
		if (md5 == null || !md5.equalsIgnoreCase(Wire.tag(req, "Pass")) || !channel.matches("[1-9]")
				|| Integer.parseInt(channel) > devices.size())
			return FAIL;
		return "<UniMSG><Result>OK</Result>" + el("Width", "320") + el("Height", "240")
				+ el("Colour", "" + FRAME_COLOURS[(Integer.parseInt(channel) - 1) % FRAME_COLOURS.length]) + "</UniMSG>";
	}

	private String login(String req) {
		String user = Wire.tag(req, "UserID"), pass = req.contains("<Pass>") ? Wire.tag(req, "Pass") : Wire.tag(req, "Password");
		String md5 = user.equals("Admin") ? adminMd5 : user.equals("User") ? userMd5 : null;
		if (md5 == null || !md5.equalsIgnoreCase(pass))
			return "<UniMSG><LOGIN>NG</LOGIN></UniMSG>";
		return "<UniMSG><LOGIN>OK</LOGIN><ProductName>UniGate Hercules</ProductName><ProductOID>HB-" + slots
				+ "CH</ProductOID><SessionID>" + ++sessions + "</SessionID><Version>" + VERSION + "</Version></UniMSG>";
	}

	/** The RunOnlineJob commands of bs_DBAccess; msg is the job's UniMSG. */
	private String service(String command, String msg) {
		switch (command) {
		case "ChangePwd":
			String pass = Wire.tag(msg, "Pass").toLowerCase();
			if (!pass.matches("[0-9a-f]{32}"))
				return FAIL;
			if (Wire.tag(msg, "UserID").equals("Admin"))
				adminMd5 = pass;
			else if (Wire.tag(msg, "UserID").equals("User"))
				userMd5 = pass;
			else
				return FAIL;
			return OK;
		case "LoadGatewayName":
			return "<UniMSG>" + xml(general, GENERAL) + "</UniMSG>";
		case "SaveGatewayName":
			if (Wire.tag(msg, "HBName").isEmpty() || !(Wire.tag(msg, "Audio") + Wire.tag(msg, "AutoRun")
					+ Wire.tag(msg, "Minimize")).matches("[01]{3}"))
				return FAIL;
			return save(general, msg);
		case "LoadHermesInfo":
			return "<UniMSG>" + xml(hermes, HERMES) + "</UniMSG>";
		case "SaveHermesInfo":
			if (!Wire.tag(msg, "HermesEnable").matches("[YN]") || !Wire.tag(msg, "EnableStatic").matches("[YN]")
					|| !Wire.tag(msg, "ExternalPort").matches("\\d{1,5}"))
				return FAIL;
			return save(hermes, msg);
		case "GetHLoginState":
			// 0 off; 2 signed in; 4 enabled without an account to sign in with.
			return !hermes.get("HermesEnable").equals("Y") ? "0"
					: hermes.get("RoleID").isEmpty() || hermes.get("Pwd").isEmpty() ? "4" : "2";
		case "LoadVideo":
			return loadVideo();
		case "UpdateDevice":
			return updateDevice(msg);
		case "LoadDeviceType":
			StringBuilder r = new StringBuilder("<UniMSG>");
			for (String[] t : TYPES)
				r.append("<Line>").append(xml(put(new LinkedHashMap<>(), TYPE, t), TYPE)).append("</Line>");
			return r.append("</UniMSG>").toString();
		case "GetIPInfo":
			// No Internet behind the loopback network: no Internet address.
			return "<UniMSG>" + el("GatewayLocalIP", box.ip) + el("GatewayInternetIP", "") + "</UniMSG>";
		case "GetType":
			return "<UniMSG>" + el("OS", os) + el("Type", "" + slots) + "</UniMSG>";
		default:
			return FAIL;
		}
	}

	private String loadVideo() {
		StringBuilder r = new StringBuilder("<UniMSG>");
		for (Map<String, String> d : devices) {
			String[] type = type(d.get("ParentDeviceKey"));
			r.append("<Video>").append(xml(d, VIDEO)).append(el("DeviceModel", type[1]))
					.append(el("ONVIF", type[3].equals("608") ? "1" : "0")).append(el("ServiceID", "V"))
					.append(el("StreamXML", "<UniMSG>" + xml(d, STREAM) + "</UniMSG>")).append("</Video>");
		}
		return r.append("</UniMSG>").toString();
	}

	/** Replaces the device list with the Ch1, Ch2, ... of msg; a new device gets its DeviceKey here. */
	private String updateDevice(String msg) {
		if (!msg.contains("<Device>"))
			return FAIL;
		List<Map<String, String>> list = new ArrayList<>();
		for (int i = 1; msg.contains("<Ch" + i + ">"); i++) {
			String ch = Wire.tag(msg, "Ch" + i), stream = Wire.tag(ch, "StreamXML");
			Map<String, String> d = new LinkedHashMap<>();
			for (String f : VIDEO)
				d.put(f, Wire.tag(ch, f));
			for (String f : STREAM)
				d.put(f, Wire.tag(stream, f));
			String[] type = type(d.get("ParentDeviceKey"));
			String channel = d.get("VideoChannel");
			if (type == null || !channel.matches("[1-9]\\d?") || Integer.parseInt(channel) > Integer.parseInt(type[6]))
				return FAIL;
			if (d.get("DeviceKey").isEmpty())
				d.put("DeviceKey", "" + nextKey++);
			list.add(d);
		}
		if (list.size() > slots)
			return FAIL;
		devices.clear();
		devices.addAll(list);
		return OK;
	}

	/** A copy of the device list, each device with the fields UpdateDevice gave it. */
	public List<Map<String, String>> deviceList() {
		synchronized (box) {
			List<Map<String, String>> list = new ArrayList<>();
			for (Map<String, String> d : devices)
				list.add(new LinkedHashMap<>(d));
			return list;
		}
	}

	/** The UniUPNP searches: the cameras of NETWORK that answer that kind of search. */
	private String search(String command) {
		StringBuilder r = new StringBuilder("<Data>");
		for (String[] n : NETWORK) {
			if (!n[0].equals(command))
				continue;
			if (command.equals("Hercules"))
				r.append("<UniMSG>").append(el("IP", n[1])).append(el("Port", n[2])).append(el("MAC", n[3]))
						.append(el("DeviceKey", n[4])).append(el("ModelNumber", type(n[4])[1])).append("</UniMSG>");
			else if (command.equals("UPNP"))
				r.append("<UniMSG>").append(el("IP", n[1])).append(el("Mac", n[3])).append(el("DeviceKey", n[4]))
						.append("</UniMSG>");
			else
				r.append("<UniMSG>").append(el("XAddr", "http://" + n[1] + (n[2].equals("80") ? "" : ":" + n[2])
						+ "/onvif/device_service")).append("</UniMSG>");
		}
		return r.append("</Data>").toString();
	}

	/** GetBasicInfo of an ONVIF camera: its media profiles, or "ERROR:" as the camera refuses. */
	private String onvif(String msg) {
		String ip = Wire.tag(msg, "NetworkIP"), port = Wire.tag(msg, "NetworkPort");
		String[] cam = null;
		for (String[] n : NETWORK)
			if (n[0].equals("Onvif") && n[1].equals(ip) && n[2].equals(port))
				cam = n;
		String error = !Wire.tag(msg, "Command").equals("GetBasicInfo") ? "unknown command"
				: cam == null ? "no ONVIF device at " + ip + ":" + port
				: !cam[5].equals(Wire.tag(msg, "DeviceAccount")) || !cam[6].equals(Wire.tag(msg, "DevicePassword"))
						? "401 Unauthorized" : null;
		if (error != null)
			return "<UniMSG><Result>ERROR: " + Wire.escape(error) + "</Result></UniMSG>";
		StringBuilder r = new StringBuilder("<UniMSG>");
		for (String[] p : PROFILES)
			r.append("<Profile>").append(el("Token", p[0])).append(el("Name", p[1])).append(el("EncodeType", p[2]))
					.append(el("Width", p[3])).append(el("Height", p[4])).append(el("Bitrate", p[5]))
					.append(el("Framerate", p[6])).append(el("StreamURI", "rtsp://" + ip + ":554/" + p[0] + "/media.smp"))
					.append("</Profile>");
		return r.append("</UniMSG>").toString();
	}

	/** The SubmitConsole tasks, job "JobType/CommandType"; cmd is the task's Command. */
	private String console(String job, String cmd) {
		switch (job) {
		case "SYSTEM/NVRStatus":
			return "<UniMSG>" + el("NVRName", general.get("HBName")) + el("NTP", ntpMode) + el("DeviceIP", box.ip)
					+ el("Version", VERSION) + el("DeviceTime", clock().format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss")))
					+ el("CtrlPort", "" + PORT) + el("MacAddr", box.mac) + "</UniMSG>";
		case "TIME/TimeStatus":
			ZonedDateTime t = clock();
			return "<UniMSG>" + el("Year", "" + t.getYear()) + el("Month", "" + t.getMonthValue()) + el("Day", "" + t.getDayOfMonth())
					+ el("Hour", "" + t.getHour()) + el("Minute", "" + t.getMinute()) + el("Second", "" + t.getSecond())
					+ el("TimeZone", box.zone) + el("NTPURL", box.ntpServer) + el("UTC", utc) + "</UniMSG>";
		case "TIME/ChangeTime":
			try {
				Instant to = LocalDateTime.of(num(cmd, "Year"), num(cmd, "Month"), num(cmd, "Day"), num(cmd, "Hour"),
						num(cmd, "Minute")).atZone(ZoneId.of(box.zone)).toInstant();
				box.clockOffset = to.toEpochMilli() - System.currentTimeMillis();
				return OK;
			} catch (DateTimeException | NumberFormatException e) {
				return FAIL;
			}
		case "SYSTEM/NTPSet":
			String mode = Wire.tag(cmd, "NTP");
			if (!mode.matches("|Sync PC|Sync NTP"))
				return FAIL;
			ntpMode = mode;
			return OK;
		case "TIME/NTPSet":
			// A host name or none; anything else is no server the box could ask.
			if (!Wire.tag(cmd, "NTPURL").matches("|[A-Za-z0-9]([A-Za-z0-9.-]*[A-Za-z0-9])?"))
				return FAIL;
			box.ntpServer = Wire.tag(cmd, "NTPURL");
			ntpMode = "Sync NTP";
			return OK;
		case "TIME/UTCTimeZone":
			try {
				ZoneId.of(Wire.tag(cmd, "TimeZone"));
			} catch (DateTimeException e) {
				return FAIL;
			}
			box.zone = Wire.tag(cmd, "TimeZone");
			utc = Wire.tag(cmd, "UTC");
			return OK;
		// The stand-in is back at once; settings are kept over a restart.
		case "SYSTEM/ResetMachine":
			machineRestarted = System.currentTimeMillis();
			return OK;
		case "SYSTEM/ResetService":
			serviceRestarted = System.currentTimeMillis();
			return OK;
		case "DB/LoadDefault":
			reset();
			return OK;
		case "IP/IPStatus":
			return "<UniMSG>" + el("IP", box.ip) + el("Hostname", box.name) + el("SubMask", box.mask)
					+ el("Gateway", box.gateway) + el("DNSI", box.dns) + el("DNSII", "") + el("DHCP", box.dhcp) + "</UniMSG>";
		case "IP/DHCP":
			box.dhcp = "TRUE";
			return OK;
		case "IP/IPSet":
			String ipv4 = "(\\d{1,3})(\\.\\d{1,3}){3}";
			// The box lives on the loopback network, so its own address must stay in 127.0.0.0/8.
			if (!Wire.tag(cmd, "IP").matches("127(\\.\\d{1,3}){3}") || !Wire.tag(cmd, "SubMask").matches(ipv4)
					|| !Wire.tag(cmd, "Gateway").matches(ipv4) || !Wire.tag(cmd, "DNSI").matches("|" + ipv4))
				return FAIL;
			box.ip = Wire.tag(cmd, "IP");
			box.mask = Wire.tag(cmd, "SubMask");
			box.gateway = Wire.tag(cmd, "Gateway");
			box.dns = Wire.tag(cmd, "DNSI");
			box.dhcp = "FALSE";
			return OK;
		default:
			return FAIL;
		}
	}

	private ZonedDateTime clock() {
		return Instant.ofEpochMilli(System.currentTimeMillis() + box.clockOffset).atZone(ZoneId.of(box.zone));
	}

	private String[] type(String key) {
		for (String[] t : TYPES)
			if (t[3].equals(key))
				return t;
		return null;
	}

	private static int num(String xml, String tag) {
		return Integer.parseInt(Wire.tag(xml, tag));
	}

	private static String save(Map<String, String> map, String msg) {
		for (String k : map.keySet())
			map.put(k, Wire.tag(msg, k));
		return OK;
	}

	private static Map<String, String> put(Map<String, String> map, String[] keys, String... values) {
		for (int i = 0; i < keys.length; i++)
			map.put(keys[i], values[i]);
		return map;
	}

	private static String[] concat(String[] a, String[] b) {
		String[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/** The elements named keys, with map's values. */
	private static String xml(Map<String, String> map, String[] keys) {
		StringBuilder r = new StringBuilder();
		for (String k : keys)
			r.append(el(k, map.get(k)));
		return r.toString();
	}

	private static String el(String tag, String value) {
		return "<" + tag + ">" + Wire.escape(value) + "</" + tag + ">";
	}
}
