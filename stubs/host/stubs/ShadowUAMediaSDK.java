package stubs;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.jaldanix.herculestools.libUAMediaSDK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Robolectric shadow standing in for the native media SDK (libUAMediaSDK.so with its decoder
 * libffmpeg.so), a plain renderer stand-in: an instance set to a box (HerculesSetting) and started
 * on a channel asks the box (the Hercules stand-in) for that channel's stream; for a channel that
 * holds a device it delivers solid RGB565 frames of the channel's colour through the player's
 * SimpleDraw, five a second. Pause stops the frames, resume restarts them. CheckVideoStatus: 0
 * before a start, 1 while frames flow, 2 otherwise.
 */
@Implements(libUAMediaSDK.class)
public class ShadowUAMediaSDK {
	@RealObject
	private libUAMediaSDK sdk;
	private final Map<Integer, Stream> streams = new HashMap<>();
	private int lastInstance;

	private class Stream extends Thread {
		String host, account, password;
		int port, status;
		volatile boolean paused, stopped;
		byte[] frame;
		int width, height, instance;

		@Override
		public void run() {
			while (!stopped) {
				if (!paused)
					sdk.m_Player.SimpleDraw(instance, frame, width, height);
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	@Implementation
	protected void InitSDK() {
	}

	@Implementation
	protected void ReleaseTask() {
		for (int inst : streams.keySet().toArray(new Integer[0]))
			DelInstance(inst);
	}

	@Implementation
	protected int NewInstance() {
		streams.put(++lastInstance, new Stream());
		return lastInstance;
	}

	@Implementation
	protected void HerculesSetting(int inst, int nvrId, String ip, int port, String account, String password) {
		Stream s = streams.get(inst);
		s.host = ip;
		s.port = port;
		s.account = account;
		s.password = password;
	}

	@Implementation
	protected void HRStartVideo(int inst, String channel, int mode) {
		StopVideo(inst);
		Stream old = streams.get(inst), s = new Stream();
		s.instance = inst;
		s.host = old.host;
		s.port = old.port;
		s.account = old.account;
		s.password = old.password;
		s.status = 2;
		streams.put(inst, s);
		String reply = "";
		if (s.host != null && s.host.matches("127(\\.\\d{1,3}){3}")) {
			try {
				reply = Wire.call(s.host, s.port, "HRStartVideo", "<UniMSG><MsgType>Video</MsgType><UserID>" + s.account
						+ "</UserID><Pass>" + s.password + "</Pass><Channel>" + channel + "</Channel></UniMSG>");
			} catch (IOException e) {
			}
		}
		if (!Wire.tag(reply, "Result").equals("OK"))
			return;
		s.width = Integer.parseInt(Wire.tag(reply, "Width"));
		s.height = Integer.parseInt(Wire.tag(reply, "Height"));
		int colour = Integer.parseInt(Wire.tag(reply, "Colour"));
		s.frame = new byte[s.width * s.height * 2];
		for (int i = 0; i < s.frame.length; i += 2) {
			s.frame[i] = (byte) colour;
			s.frame[i + 1] = (byte) (colour >> 8);
		}
		s.status = 1;
		s.setDaemon(true);
		s.start();
	}

	@Implementation
	protected void PauseVideo(int inst) {
		Stream s = streams.get(inst);
		s.paused = true;
		s.status = 2;
	}

	@Implementation
	protected void ResumeVideo(int inst) {
		Stream s = streams.get(inst);
		s.paused = false;
		s.status = s.isAlive() ? 1 : 2;
	}

	@Implementation
	protected void StopVideo(int inst) {
		Stream s = streams.get(inst);
		s.stopped = true;
		s.interrupt();
		s.status = 0;
	}

	@Implementation
	protected void DelInstance(int inst) {
		StopVideo(inst);
		streams.remove(inst);
	}

	@Implementation
	protected int CheckVideoStatus(int inst) {
		Stream s = streams.get(inst);
		return s == null ? 0 : s.status;
	}

	/** The instances open now (test view of the SDK's state). */
	public int instances() {
		return streams.size();
	}
}
