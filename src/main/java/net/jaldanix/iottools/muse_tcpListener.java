/*
 * A single reader thread turns the byte stream of a connected socket into separate handler
 * messages. It decodes the stream as UTF-8 into a growing buffer and cuts out every complete
 * tagged message. Idle periods and the end of the stream are reported as fixed strings. A null or
 * already-closed socket gets Disconnected at once. The thread only reads and never closes the
 * socket itself.
 */
package net.jaldanix.iottools;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Reads the shared admin socket and posts each message to the handler as a String in msg.obj.
 * Every message on the stream ends with "</UniMSG>"; each complete one is posted on its own.
 * After TIMEOUT_POLLS polls with no data, "Timeout" is posted and listening goes on. When the
 * peer closes or the socket fails, "Disconnected" is posted once and the thread ends. After
 * interrupt() nothing more is posted.
 */
public class muse_tcpListener extends Thread {
	private static final String END_TAG = "</UniMSG>";
	/* A poll of POLL_MS lets interrupt() end the thread quickly; TIMEOUT_POLLS polls make the
	 * Timeout period. */
	private static final int POLL_MS = 250;
	private static final int TIMEOUT_POLLS = 20;
	private Socket skt;
	private Handler h;

	public muse_tcpListener(Socket skt, Handler h, Context ctx) {
		this.skt = skt;
		this.h = h;
	}

	@Override
	public void run() {
		if (skt == null || skt.isClosed()) {
			post("Disconnected");
			return;
		}
		StringBuilder buf = new StringBuilder();
		char[] b = new char[4096];
		int idle = 0;
		try {
			// The Timeout period works out as TIMEOUT_POLLS times POLL_MS, that is 20 empty reads
			// of 250 ms, about 5 s. Any data resets the count.
			skt.setSoTimeout(POLL_MS);
			Reader in = new InputStreamReader(skt.getInputStream(), "UTF-8");
			while (!isInterrupted()) {
				int n;
				try {
					n = in.read(b);
				} catch (SocketTimeoutException e) {
					if (++idle >= TIMEOUT_POLLS) {
						idle = 0;
						// Text that has no end tag yet is posted as it is before Timeout, so a
						// partial message is not held across idle periods.
						if (buf.length() > 0) {
							post(buf.toString());
							buf.setLength(0);
						}
						post("Timeout");
					}
					continue;
				}
				if (n < 0) {
					post("Disconnected");
					return;
				}
				idle = 0;
				buf.append(b, 0, n);
				int end;
				// This loops because one read may carry several messages. For example,
				// "a</UniMSG>b</UniMSG>c" posts two messages and keeps "c" for the next read.
				while ((end = buf.indexOf(END_TAG)) >= 0) {
					post(buf.substring(0, end + END_TAG.length()));
					buf.delete(0, end + END_TAG.length());
				}
			}
		} catch (IOException e) {
			post("Disconnected");
		}
	}

	private void post(String str) {
		// Checked on every post, so messages already split from the buffer are dropped once
		// interrupt() has been called.
		if (isInterrupted())
			return;
		Message msg = h.obtainMessage();
		msg.obj = str;
		h.sendMessage(msg);
	}
}
