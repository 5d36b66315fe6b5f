package net.jaldanix.iottools;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

/**
 * Receives on the shared discovery socket and posts each discovery reply, as a String in
 * msg.obj, to the handler. Only replies with all 17 '|' fields (udpField) are posted. Ends on
 * interrupt() or when the socket is closed.
 */
public class muse_udpListener extends Thread {
	private static final int POLL_MS = 250;
	private DatagramSocket udpskt;
	private Handler h;

	public muse_udpListener(DatagramSocket udpskt, Handler h) {
		this.udpskt = udpskt;
		this.h = h;
	}

	@Override
	public void run() {
		if (udpskt == null)
			return;
		byte[] b = new byte[2048];
		try {
			udpskt.setSoTimeout(POLL_MS);
			while (!isInterrupted()) {
				DatagramPacket p = new DatagramPacket(b, b.length);
				try {
					udpskt.receive(p);
				} catch (SocketTimeoutException e) {
					continue;
				}
				String str = new String(p.getData(), 0, p.getLength(), "UTF-8").replaceAll("[\\s\\u0000]+$", "");
				String[] tks = str.split("\\|");
				if (tks.length > muse_MainActivity.udpField.DHCP.value()
						&& tks[muse_MainActivity.udpField.IP.value()].length() > 0
						&& tks[muse_MainActivity.udpField.ADMINPORT.value()].matches("\\d+")) {
					Message msg = h.obtainMessage();
					msg.obj = str;
					h.sendMessage(msg);
				}
			}
		} catch (IOException e) {
		}
	}
}
