package stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for the UniGate box (a device): one box with its state in memory, on 127.0.0.1 until
 * CHANGE IP moves it to another 127.x address.
 * Muse: UDP discovery (answers "UNISVRUDP|DISCOVERY" with the 17-field reply) and the TCP admin
 * server (login, then EME commands framed on "</UniMSG>"). Its Hercules and Athena services are
 * the classes Hercules and Athena. A change the app saves shows in what it asks for next.
 */
public class UniGate {
	public static final int DISCOVERY_PORT = 18011;
	public static final String FACTORY_PASSWORD = "12345";
	private static final String END_TAG = "</UniMSG>";
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/* Muse state. */
	public volatile boolean answering;
	/* The admin server reads but stops answering / closes the connection at the next message. */
	public volatile boolean silent, hangUp;
	/* The admin server answers each command with an empty Description while this is set. */
	public volatile boolean blank;
	/* The admin server waits this long (ms) before it answers a command, as a busy box would. */
	public volatile long delay;
	public String name, ip, mask, gateway, dns, dhcp, mac, serialNo;
	public int adminPort, userPort, webPort;
	public String adminPassword, userPassword;
	public String zone, ntpServer;
	public long clockOffset;
	public String mrsMemberId, mrsPassword, mrsDevice, mrsEnable;
	/* When the Muse service last restarted (SOFT RESET). */
	public volatile long museRestarted;

	public final Hercules hercules = new Hercules(this);
	public final Athena athena = new Athena(this);
	private volatile DatagramSocket unicast;
	private DatagramSocket broadcast;
	private ServerSocket admin, herculesServer, athenaServer;

	public UniGate() {
		reset();
	}

	/** Factory defaults. */
	public synchronized void reset() {
		resetMuse();
		hercules.reset();
		athena.reset();
	}

	/** The Muse service's factory defaults (HARD RESET); Hercules and Athena have their own. */
	private void resetMuse() {
		answering = true;
		silent = false;
		hangUp = false;
		blank = false;
		delay = 0;
		name = "UniGate-01";
		ip = "127.0.0.1";
		mask = "255.0.0.0";
		gateway = "127.0.0.1";
		dns = "127.0.0.1";
		dhcp = "FALSE";
		mac = "00:0C:29:4A:10:01";
		serialNo = "11111-11111-11111";
		adminPort = 18001;
		userPort = 18002;
		webPort = 80;
		adminPassword = FACTORY_PASSWORD;
		userPassword = FACTORY_PASSWORD;
		zone = "Asia/Taipei";
		ntpServer = "pool.ntp.org";
		clockOffset = 0;
		mrsMemberId = "";
		mrsPassword = "";
		mrsDevice = "";
		mrsEnable = "FALSE";
		if (admin != null && (admin.getLocalPort() != adminPort || !admin.getInetAddress().getHostAddress().equals(ip)))
			try {
				listen();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
	}

	public synchronized void start() throws IOException {
		broadcast = new DatagramSocket(new InetSocketAddress("127.255.255.255", DISCOVERY_PORT));
		daemon(() -> discovery(broadcast), "discovery-broadcast");
		listen();
	}

	/**
	 * (Re)binds the box's servers at its ip: unicast discovery, the admin server on adminPort, the
	 * Hercules and Athena services. The old ones close first; open admin sessions stay.
	 */
	private synchronized void listen() throws IOException {
		for (Closeable old : new Closeable[] { unicast, admin, herculesServer, athenaServer })
			if (old != null)
				old.close();
		// The closed socket's port can still be held for a moment: SO_REUSEADDR lets the new one bind.
		DatagramSocket u = new DatagramSocket(null);
		u.setReuseAddress(true);
		u.bind(new InetSocketAddress(ip, DISCOVERY_PORT));
		unicast = u;
		daemon(() -> discovery(u), "discovery");
		listenAdmin(adminPort);
		herculesServer = Wire.serve(ip, Hercules.PORT, hercules::handle);
		athenaServer = Wire.serve(ip, Athena.PORT, athena::handle);
	}

	public synchronized String discoveryReply() {
		return String.join("|", "UNISVRUDP", "DISCOVERY", ip, "" + adminPort, "" + userPort, "" + webPort, "0", mac,
				"1", name, "0", serialNo, "0", mask, gateway, dns, dhcp);
	}

	/* Replies always leave from the unicast socket: a socket bound to the broadcast address can't send. */
	private void discovery(DatagramSocket s) {
		byte[] b = new byte[512];
		while (!s.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(b, b.length);
				s.receive(p);
				String req = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
				if (answering && req.equals("UNISVRUDP|DISCOVERY")) {
					byte[] r = discoveryReply().getBytes(StandardCharsets.UTF_8);
					unicast.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
				}
			} catch (IOException e) {
			}
		}
	}

	/** Moves the admin server to port; an open session stays. Fails, keeping the old one, when port is taken. */
	private synchronized void listenAdmin(int port) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(ip));
		if (admin != null)
			admin.close();
		admin = server;
		daemon(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					daemon(() -> session(s), "muse admin session");
				} catch (IOException e) {
				}
			}
		}, "muse admin :" + port);
	}

	/** One admin connection: the first message is the login, every later one an EME command. */
	private void session(Socket s) {
		try (Socket skt = s) {
			Reader in = new InputStreamReader(skt.getInputStream(), StandardCharsets.UTF_8);
			OutputStream out = skt.getOutputStream();
			StringBuilder buf = new StringBuilder();
			char[] b = new char[4096];
			boolean loggedIn = false;
			int n;
			while ((n = in.read(b)) > 0) {
				buf.append(b, 0, n);
				int end;
				while ((end = buf.indexOf(END_TAG)) >= 0) {
					String msg = buf.substring(0, end + END_TAG.length());
					buf.delete(0, end + END_TAG.length());
					if (silent)
						continue;
					if (hangUp) {
						hangUp = false;
						return;
					}
					String reply;
					if (!loggedIn) {
						loggedIn = Wire.tag(msg, "Password").equals(adminPassword);
						reply = "<?xml version='1.0' encoding='UTF-8'?><UniMSG><Result>" + (loggedIn ? "OK" : "NG")
								+ "</Result></UniMSG>";
					} else {
						try {
							Thread.sleep(delay);
						} catch (InterruptedException e) {
							return;
						}
						// A command that is not well-formed XML can't be read: its Description is empty.
						String cmd = blank || !wellFormed(msg) ? "" : command(Wire.tag(msg, "Description").split("\\|", -1));
						reply = "<?xml version='1.0' encoding='UTF-8'?><UniMSG><AlarmSource>Muse</AlarmSource><Description>"
								+ Wire.escape(cmd) + "</Description></UniMSG>";
					}
					out.write(reply.getBytes(StandardCharsets.UTF_8));
					out.flush();
				}
			}
		} catch (IOException e) {
		}
	}

	private static boolean wellFormed(String xml) {
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), new DefaultHandler());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Runs one EME command and returns the reply's Description. */
	synchronized String command(String[] c) {
		String name = c[0];
		String arg1 = c.length > 1 ? c[1] : "", arg2 = c.length > 2 ? c[2] : "";
		switch (name) {
		case "QUERY MRS ID":
			return name + "|" + mrsMemberId + ":" + mrsDevice + "|0|" + mrsEnable;
		case "CHANGE ADMIN PASSWORD":
			if (c.length != 3 || (arg1.length() > 0 && !arg1.equals(adminPassword)))
				return name + "|NG";
			adminPassword = arg2;
			return name + "|OK";
		case "CHANGE USER PASSWORD":
			if (c.length != 3 || !arg1.equals(userPassword))
				return name + "|NG";
			userPassword = arg2;
			return name + "|OK";
		case "CHANGE TO DHCP":
			dhcp = "TRUE";
			return name + "|OK";
		case "CHANGE IP":
			String ipv4 = "(\\d{1,3})(\\.\\d{1,3}){3}";
			// The box lives on the loopback network, so its own address must stay in 127.0.0.0/8.
			if (c.length < 5 || !arg1.matches("127(\\.\\d{1,3}){3}") || !arg2.matches(ipv4) || !c[3].matches(ipv4)
					|| !c[4].matches(ipv4))
				return name + "|NG";
			ip = arg1;
			mask = arg2;
			gateway = c[3];
			dns = c[4];
			dhcp = "FALSE";
			try {
				listen();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return name + "|OK";
		case "CHANGE ADMIN PORT":
		case "CHANGE USER PORT":
			int port = arg1.matches("\\d{1,5}") ? Integer.parseInt(arg1) : 0;
			if (port < 1 || port > 65535)
				return name + "|NG";
			if (port == adminPort || port == userPort || port == webPort || port == Hercules.PORT || port == Athena.PORT)
				return name + "|BAD";
			if (name.equals("CHANGE USER PORT"))
				userPort = port;
			else {
				try {
					listenAdmin(port);
				} catch (IOException e) {
					return name + "|BAD";
				}
				adminPort = port;
			}
			return name + "|OK";
		case "CHANGE MG NAME":
			this.name = arg1;
			return name + "|OK";
		case "QUERY DATETIME":
			return name + "|" + zone + "|" + ntpServer + "|" + now() + "|OK";
		case "CHANGE DATETIME":
			// The time is the box's local time in the zone sent with it.
			try {
				clockOffset = LocalDateTime.parse(arg2, TIME).atZone(ZoneId.of(arg1)).toInstant().toEpochMilli()
						- System.currentTimeMillis();
			} catch (DateTimeException e) {
				return name + "|NG";
			}
			zone = arg1;
			return name + "|OK";
		case "SET NTP SERVER":
			if (arg2.trim().isEmpty() || !isZone(arg1))
				return name + "|NG";
			zone = arg1;
			ntpServer = arg2;
			return name + "|OK";
		case "SOFT RESET":
			museRestarted = System.currentTimeMillis();
			return name + "|OK";
		case "HARD RESET":
			resetMuse();
			return name + "|OK";
		case "QUICK REGISTRATION":
			return name + "|" + serialNo + "|" + mac + "|OK";
		case "CHANGE SERIALNO":
			serialNo = arg1;
			return name + "|OK";
		case "CHANGE MRS":
			for (int i = 1; i + 1 < c.length; i += 2) {
				if (c[i].equals("CHANGE MRS MEMBER ID"))
					mrsMemberId = c[i + 1];
				else if (c[i].equals("CHANGE MRS MEMBER PASSWORD"))
					mrsPassword = c[i + 1];
				else if (c[i].equals("CHANGE MRS DEVICE NAME"))
					mrsDevice = c[i + 1];
				else if (c[i].equals("ENABLE MRS"))
					mrsEnable = c[i + 1];
			}
			return name + "|OK";
		default:
			return name + "|NG";
		}
	}

	/** The box's clock: its local time in its zone, as Hercules reports it too. */
	String now() {
		return Instant.ofEpochMilli(System.currentTimeMillis() + clockOffset).atZone(ZoneId.of(zone)).format(TIME);
	}

	private static boolean isZone(String zone) {
		try {
			ZoneId.of(zone);
			return true;
		} catch (DateTimeException e) {
			return false;
		}
	}

	static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	/** Runs the box on its own, for use with the app elsewhere on this machine. */
	public static void main(String[] args) throws Exception {
		UniGate box = new UniGate();
		box.start();
		System.out.println("UniGate stand-in: discovery on UDP " + DISCOVERY_PORT + ", admin on TCP " + box.adminPort);
		Thread.currentThread().join();
	}
}
