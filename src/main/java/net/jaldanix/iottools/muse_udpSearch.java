/*
 * Runs one discovery round on a socket owned by the caller. It picks a destination: the stored
 * broadcast address, the limited broadcast address, or a dotted-quad IP. It sends the request
 * three times, then sleeps out the rest of a fixed window and signals the end handler with an
 * empty message. Any exception is swallowed, so the end message is still sent.
 */
package net.jaldanix.iottools;

import android.os.Handler;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import net.jaldanix.herculestools.hercules_Common;

/**
 * Sends the discovery request from the shared socket (broadcast, or to one IP), waits out the
 * collection window and then posts one message to the end handler. It never receives: the
 * muse_udpListener on the same socket collects the replies.
 */
public class muse_udpSearch extends Thread {
	public static final String REQUEST = "UNISVRUDP|DISCOVERY";
	/* UDP port the boxes answer discovery on. */
	public static int DiscoveryPort = 8011;
	private static final int SENDS = 3;
	private static final int SEND_GAP_MS = 500;
	private static final int WINDOW_MS = 2500;
	private DatagramSocket s;
	private Handler endHandler;
	private boolean useIP;
	private String ip;

	public muse_udpSearch(DatagramSocket s, Handler endHandler, boolean useIP) {
		this(s, endHandler, useIP, null);
	}

	public muse_udpSearch(DatagramSocket s, Handler endHandler, boolean useIP, String ip) {
		this.s = s;
		this.endHandler = endHandler;
		this.useIP = useIP;
		this.ip = ip;
	}

	@Override
	public void run() {
		long start = System.currentTimeMillis();
		try {
			InetAddress to = null;
			// If useIP is set but ip is null or not four dot-separated groups of one to three
			// digits, to stays null. Nothing is sent, but the window is still waited out.
			if (!useIP)
				to = hercules_Common.BroadCastIP != null ? hercules_Common.BroadCastIP
						: InetAddress.getByName("255.255.255.255");
			else if (ip != null && ip.matches("\\d{1,3}(\\.\\d{1,3}){3}"))
				to = InetAddress.getByName(ip);
			if (to != null && s != null) {
				byte[] req = REQUEST.getBytes("US-ASCII");
				for (int i = 0; i < SENDS; i++) {
					s.send(new DatagramPacket(req, req.length, to, DiscoveryPort));
					Thread.sleep(SEND_GAP_MS);
				}
			}
			// Three sends with 500 ms gaps take about 1500 ms, so roughly 1000 ms more is slept to
			// fill the 2500 ms window.
			long left = WINDOW_MS - (System.currentTimeMillis() - start);
			if (left > 0)
				Thread.sleep(left);
		} catch (Exception e) {
		}
		endHandler.sendMessage(endHandler.obtainMessage());
	}
}
