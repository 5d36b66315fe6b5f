package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.function.BiFunction;

/**
 * Our own framing between the native-SDK shadows and the UniGate stand-in's services (the real
 * SDKs' wire format is native and not visible): one TCP connection per call; the client sends
 * "METHOD\n" + payload and closes its output; the server answers with the reply and closes.
 */
public final class Wire {
	private Wire() {
	}

	public static String call(String host, int port, String method, String payload) throws IOException {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(InetAddress.getByName(host), port), 5000);
			s.setSoTimeout(20000);
			OutputStream out = s.getOutputStream();
			out.write((method + "\n" + (payload == null ? "" : payload)).getBytes(StandardCharsets.UTF_8));
			s.shutdownOutput();
			return readAll(s.getInputStream());
		}
	}

	/** Serves calls on host:port; the handler gets (method, payload) and returns the reply. */
	public static ServerSocket serve(String host, int port, BiFunction<String, String, String> handler) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(host));
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket s = server.accept()) {
					String req = readAll(s.getInputStream());
					int nl = req.indexOf('\n');
					String reply = handler.apply(nl < 0 ? req : req.substring(0, nl), nl < 0 ? "" : req.substring(nl + 1));
					s.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
				} catch (IOException | RuntimeException e) {
					if (!server.isClosed())
						e.printStackTrace();
				}
			}
		}, "stand-in :" + port);
		t.setDaemon(true);
		t.start();
		return server;
	}

	static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		in.transferTo(b);
		return b.toString(StandardCharsets.UTF_8);
	}

	/** The text of the first element named tag, XML-unescaped; "" when absent. */
	public static String tag(String xml, String tag) {
		int a = xml.indexOf("<" + tag + ">");
		int b = a < 0 ? -1 : xml.indexOf("</" + tag + ">", a);
		return b < 0 ? "" : unescape(xml.substring(a + tag.length() + 2, b));
	}

	public static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&#39;", "'").replace("&amp;", "&");
	}

	public static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The plain lower-case hex MD5 that every SDK and the cloud use for passwords. */
	public static String md5(String s) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
