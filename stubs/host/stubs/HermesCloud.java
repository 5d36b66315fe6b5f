package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the HermesDDS cloud service (the web methods that WebServicesApi,
 * WebServicesApi_hercules and WebServicesApi_athena call), HTTP on 127.0.0.1:8200, state in memory:
 * members, their devices (roleType 3 Muse box, 4 Hercules, 9 Athena) with their service plan, the
 * plans, green-card serials and box serials. Wire format as WebServicesApi's top comment gives it:
 * POST /METHOD with form fields, reply one JSON object. Serials are a purchase check: the cloud
 * knows none until addCard / addBoxSerial add one. Codes:
 *   any member method      W00017 no such member, W00005 wrong password
 *   Member_Validator       I00018
 *   Member_Device_List     I00014
 *   Member_App_Plan        I00010
 *   Member_App_AddDevice, Member_GW_AddDevice   I00006 added, W00018 the name exists (deviceId
 *                          and roleType of that device), E00003 no name
 *   Member_App_AddService  I00009, E00004 no such plan or device of the member's
 *   Member_SN_Pay          I00021, E00005 unknown serial
 *   Member_App_SN_edit/_add  I00023, E00005 unknown serial, W00020 serial used, E00006 serial
 *                          for another product, E00004 no such device, W00018 the name exists
 *   Member_App_Action      I00012 created, W00016 the account exists, E00003 a value missing
 *   Member_App_Up          I00013
 *   Package_SN_Service     I00001, E00005 unknown box serial, E00009 already registered,
 *                          E00003 a name missing, W00018 a name exists
 *   Package_SNDevice_Modify  I00002, E00004 an id is no device of that package
 *   Member_Share_List      I00015, memberCount, member<i> {account, nickName}
 *   Member_Share_Add       I00007, W00019 no member uses that e-mail, E00004 no such device
 *   Member_Share_Remove    I00008, E00004 no such device
 */
public class HermesCloud {
	public static final int PORT = 8200;
	/** Role names of the products, as Package_SN_Service reports them. */
	static final Map<Integer, String> ROLE_NAMES = Map.of(3, "MIOSS", 4, "HISS", 9, "AFSS");
	/** The methods a member calls with account and password. */
	static final Set<String> MEMBER_METHODS = Set.of("Member_Validator", "Member_Device_List", "Member_App_AddDevice",
			"Member_GW_AddDevice", "Member_App_AddService", "Member_SN_Pay", "Member_App_SN_edit", "Member_App_SN_add",
			"Package_SN_Service", "Package_SNDevice_Modify", "Member_Share_List", "Member_Share_Add",
			"Member_Share_Remove");

	public static class Plan {
		public final String id, title;
		public final int months, days;

		Plan(String id, String title, int months, int days) {
			this.id = id;
			this.title = title;
			this.months = months;
			this.days = days;
		}

		LocalDate extend(LocalDate from) {
			return from.plusMonths(months).plusDays(days);
		}
	}

	public static class Member {
		public final String account;
		public String md5, nickName;
		public final List<Device> devices = new ArrayList<>();

		Member(String account, String md5, String nickName) {
			this.account = account;
			this.md5 = md5;
			this.nickName = nickName;
		}
	}

	public static class Device {
		public final String oid, name;
		public final int roleType;
		public String servicePlan = "", endDate = "", serialNo = "";
		public boolean confirmed;
		/** Accounts of the members the device is shared with. */
		public final List<String> sharedWith = new ArrayList<>();

		Device(String oid, String name, int roleType) {
			this.oid = oid;
			this.name = name;
			this.roleType = roleType;
		}
	}

	/** A green card: a prepaid plan for one product. */
	public static class Card {
		public final String sn, planId;
		public final int roleType;
		public boolean used;

		Card(String sn, int roleType, String planId) {
			this.sn = sn;
			this.roleType = roleType;
			this.planId = planId;
		}
	}

	public final Map<String, Plan> plans = new LinkedHashMap<>();
	public final Map<String, Member> members = new LinkedHashMap<>();
	public final Map<String, Card> cards = new HashMap<>();
	/** Box serials: the account that registered it, or "" while unregistered. */
	public final Map<String, String> boxSerials = new HashMap<>();
	private int nextOid;
	private HttpServer server;

	public HermesCloud() {
		reset();
	}

	public synchronized void reset() {
		plans.clear();
		plan(new Plan("1", "90 Day-Trial", 0, 90));
		plan(new Plan("2", "1 Year Standard", 12, 0));
		plan(new Plan("3", "2 Years Standard", 24, 0));
		members.clear();
		cards.clear();
		boxSerials.clear();
		nextOid = 1001;
	}

	private void plan(Plan p) {
		plans.put(p.id, p);
	}

	public synchronized void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 50);
		server.createContext("/", this::exchange);
		server.start();
	}

	public synchronized Member addMember(String account, String password, String nickName) {
		Member m = new Member(account, Wire.md5(password), nickName);
		members.put(account.toLowerCase(), m);
		return m;
	}

	public synchronized Device addDevice(String account, String name, int roleType) {
		Device d = new Device("" + nextOid++, name, roleType);
		members.get(account.toLowerCase()).devices.add(d);
		return d;
	}

	public synchronized Card addCard(String sn, int roleType, String planId) {
		Card c = new Card(sn, roleType, planId);
		cards.put(sn, c);
		return c;
	}

	public synchronized void addBoxSerial(String sn) {
		boxSerials.put(sn, "");
	}

	/** The member's device of that name (case ignored), or null. */
	public synchronized Device device(String account, String name) {
		Member m = members.get(account.toLowerCase());
		return m == null ? null : byName(m, name);
	}

	private void exchange(HttpExchange x) throws IOException {
		String reply;
		int status = 200;
		try {
			if (!x.getRequestMethod().equals("POST")) {
				status = 405;
				reply = "";
			} else {
				Map<String, String> f = form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				Map<String, Object> r = call(x.getRequestURI().getPath().substring(1), f);
				status = r == null ? 404 : 200;
				reply = r == null ? "" : json(r);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
			reply = "";
		}
		byte[] b = reply.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		if (b.length > 0)
			try (OutputStream out = x.getResponseBody()) {
				out.write(b);
			}
		x.close();
	}

	/** One web method with its form fields; the reply as (nested) maps, null for no such method. */
	synchronized Map<String, Object> call(String method, Map<String, String> f) {
		int roleType = f.get("roleType").isEmpty() ? 0 : Integer.parseInt(f.get("roleType"));
		switch (method) {
		case "Member_App_Action": {
			if (f.get("account").isEmpty() || f.get("password").isEmpty())
				return code("E00003");
			if (members.containsKey(f.get("account").toLowerCase()))
				return code("W00016");
			members.put(f.get("account").toLowerCase(),
					new Member(f.get("account"), f.get("password").toLowerCase(), f.get("nickName")));
			return code("I00012");
		}
		case "Member_App_Up": {
			Member m = members.get(f.get("account").toLowerCase());
			if (m == null)
				return code("W00017");
			if (f.get("password").isEmpty())
				return code("E00003");
			m.md5 = f.get("password").toLowerCase();
			if (!f.get("nickName").isEmpty())
				m.nickName = f.get("nickName");
			return code("I00013");
		}
		case "Member_App_Plan": {
			Map<String, Object> r = code("I00010");
			int i = 0;
			for (Plan p : plans.values()) {
				Map<String, Object> b = new LinkedHashMap<>();
				b.put("id", p.id);
				b.put("planTitle", p.title);
				r.put("plan" + i++, b);
			}
			r.put("planCount", i);
			return r;
		}
		default:
			if (!MEMBER_METHODS.contains(method))
				return null;
		}

		Member m = members.get(f.get("account").toLowerCase());
		if (m == null)
			return code("W00017");
		if (!m.md5.equalsIgnoreCase(f.get("password")))
			return code("W00005");
		switch (method) {
		case "Member_Validator":
			return code("I00018");
		case "Member_Device_List": {
			Map<String, Object> r = code("I00014");
			int i = 0;
			for (Device d : m.devices) {
				Map<String, Object> b = new LinkedHashMap<>();
				b.put("roleType", d.roleType);
				b.put("roleName", d.name);
				b.put("oid", d.oid);
				r.put("member" + i++, b);
			}
			r.put("memberCount", i);
			return r;
		}
		case "Member_App_AddDevice":
		case "Member_GW_AddDevice": {
			String name = f.get("deviceName");
			if (name.isEmpty())
				return code("E00003");
			Device d = byName(m, name);
			if (d != null) {
				Map<String, Object> r = code("W00018");
				r.put("deviceId", d.oid);
				r.put("roleType", d.roleType);
				return r;
			}
			d = addDevice(m.account, name, roleType);
			Map<String, Object> r = code("I00006");
			r.put("deviceId", d.oid);
			return r;
		}
		case "Member_App_AddService": {
			Plan p = plans.get(f.get("planId"));
			Device d = byId(m, f.get("deviceId"));
			if (p == null || d == null)
				return code("E00004");
			apply(d, p);
			return code("I00009");
		}
		case "Member_SN_Pay": {
			Card c = cards.get(f.get("greenCardSN"));
			if (c == null)
				return code("E00005");
			Map<String, Object> r = code("I00021");
			r.put("roleType", c.roleType);
			Map<String, Object> plan = new LinkedHashMap<>();
			Plan p = plans.get(c.planId);
			plan.put("planTitle", p.title);
			plan.put("planMonth", "" + p.months);
			plan.put("planPay", c.used ? "1" : "0");
			r.put("plan0", plan);
			return r;
		}
		case "Member_App_SN_edit":
		case "Member_App_SN_add": {
			Card c = cards.get(f.get("greenCardSN"));
			if (c == null)
				return code("E00005");
			if (c.used)
				return code("W00020");
			if (c.roleType != roleType)
				return code("E00006");
			Device d;
			if (method.equals("Member_App_SN_edit")) {
				d = byId(m, f.get("deviceId"));
				if (d == null)
					return code("E00004");
				if (d.roleType != c.roleType)
					return code("E00006");
			} else {
				if (f.get("deviceName").isEmpty())
					return code("E00003");
				if (byName(m, f.get("deviceName")) != null)
					return code("W00018");
				d = addDevice(m.account, f.get("deviceName"), c.roleType);
			}
			apply(d, plans.get(c.planId));
			c.used = true;
			Map<String, Object> r = code("I00023");
			Map<String, Object> device = new LinkedHashMap<>();
			device.put("deviceId", d.oid);
			device.put("endDate", d.endDate);
			device.put("servicePlan", d.servicePlan);
			r.put("device0", device);
			return r;
		}
		case "Package_SN_Service": {
			String sn = f.get("serialNo");
			if (!boxSerials.containsKey(sn))
				return code("E00005");
			if (!boxSerials.get(sn).isEmpty())
				return code("E00009");
			String[] names = { f.get("deviceName"), f.get("herculesDeviceName"), f.get("athenaDeviceName") };
			int[] roles = { 3, 4, 9 };
			for (String name : names) {
				if (name.isEmpty())
					return code("E00003");
				if (byName(m, name) != null)
					return code("W00018");
			}
			boxSerials.put(sn, m.account);
			Map<String, Object> r = code("I00001");
			for (int i = 0; i < names.length; i++) {
				Device d = addDevice(m.account, names[i], roles[i]);
				d.serialNo = sn;
				apply(d, plans.get("2"));
				Map<String, Object> b = new LinkedHashMap<>();
				b.put("deviceRoleName", ROLE_NAMES.get(roles[i]));
				b.put("deviceId", d.oid);
				r.put("plan" + i, b);
			}
			r.put("memberCount", names.length);
			return r;
		}
		case "Package_SNDevice_Modify": {
			List<Device> found = new ArrayList<>();
			for (String id : new String[] { f.get("deviceId"), f.get("herculesDeviceId"), f.get("athenaDeviceId") }) {
				Device d = byId(m, id);
				if (d == null || d.serialNo.isEmpty())
					return code("E00004");
				found.add(d);
			}
			for (Device d : found)
				d.confirmed = true;
			return code("I00002");
		}
		case "Member_Share_List": {
			Device d = byId(m, f.get("deviceId"));
			if (d == null)
				return code("E00004");
			Map<String, Object> r = code("I00015");
			int i = 0;
			for (String account : d.sharedWith) {
				Member friend = members.get(account.toLowerCase());
				Map<String, Object> b = new LinkedHashMap<>();
				b.put("account", friend.account);
				b.put("nickName", friend.nickName);
				r.put("member" + i++, b);
			}
			r.put("memberCount", i);
			return r;
		}
		case "Member_Share_Add":
		case "Member_Share_Remove": {
			Device d = byId(m, f.get("deviceId"));
			if (d == null)
				return code("E00004");
			Member friend = members.get(f.get("friendAccount").toLowerCase());
			if (friend == null)
				return code("W00019");
			d.sharedWith.remove(friend.account);
			if (method.equals("Member_Share_Add")) {
				d.sharedWith.add(friend.account);
				return code("I00007");
			}
			return code("I00008");
		}
		default:
			return null;
		}
	}

	/** The plan runs from its end date when that is still ahead, else from today. */
	private static void apply(Device d, Plan p) {
		LocalDate today = LocalDate.now();
		LocalDate from = d.endDate.isEmpty() || LocalDate.parse(d.endDate).isBefore(today) ? today : LocalDate.parse(d.endDate);
		d.endDate = p.extend(from).toString();
		d.servicePlan = p.title;
	}

	private static Device byName(Member m, String name) {
		for (Device d : m.devices)
			if (d.name.equalsIgnoreCase(name))
				return d;
		return null;
	}

	private static Device byId(Member m, String oid) {
		for (Device d : m.devices)
			if (d.oid.equals(oid))
				return d;
		return null;
	}

	private static Map<String, Object> code(String errorCode) {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("errorCode", errorCode);
		return r;
	}

	/** Form fields; every field the client may send is present, "" when it was not sent. */
	private static Map<String, String> form(String body) {
		Map<String, String> f = new HashMap<>();
		for (String k : new String[] { "account", "password", "clientIp", "roleType", "userName", "deviceName",
				"deviceId", "planId", "greenCardSN", "nickName", "serialNo", "herculesDeviceName", "athenaDeviceName",
				"macAddress", "herculesDeviceId", "athenaDeviceId", "friendAccount" })
			f.put(k, "");
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				f.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return f;
	}

	@SuppressWarnings("unchecked")
	private static String json(Object v) {
		if (v instanceof Map) {
			StringBuilder b = new StringBuilder("{");
			for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
				if (b.length() > 1)
					b.append(',');
				b.append(json(e.getKey())).append(':').append(json(e.getValue()));
			}
			return b.append('}').toString();
		}
		if (v instanceof Number)
			return v.toString();
		StringBuilder b = new StringBuilder("\"");
		for (char c : String.valueOf(v).toCharArray()) {
			if (c == '"' || c == '\\')
				b.append('\\').append(c);
			else if (c < 0x20)
				b.append(String.format("\\u%04x", (int) c));
			else
				b.append(c);
		}
		return b.append('"').toString();
	}
}
