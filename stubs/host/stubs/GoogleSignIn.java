/*
 * signIn must come before POST /token. Each code is removed when it is used, so a second exchange
 * of the same code gets invalid_grant, and the token issued maps to the email for userinfo until
 * reset().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for Google sign-in (not rebuilt): HTTPS on 127.0.0.1:443, under the names the stubs
 * hosts file maps there, with its key in stubs/signin.keystore. It answers the OAuth authorization
 * code exchange (POST /token) and the userinfo request (GET /oauth2/v1/userinfo) for the account
 * that signed in. Signing in on Google's page is the host's part: signIn(email) stands for it and
 * gives the code that the page's redirect to http://localhost/?code=... carries.
 */
public class GoogleSignIn {
	public static final int PORT = 443;
	private final Map<String, String> codes = new HashMap<>(), tokens = new HashMap<>();

	public synchronized void reset() {
		codes.clear();
		tokens.clear();
	}

	public void start(String keystore) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, "standin".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "standin".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/token", this::token);
		server.createContext("/oauth2/v1/userinfo", this::userinfo);
		server.start();
	}

	/** The account signs in on Google's page: returns the authorization code of the redirect. */
	public synchronized String signIn(String email) {
		String code = "4/" + UUID.randomUUID();
		codes.put(code, email);
		return code;
	}

	private void token(HttpExchange x) throws IOException {
		Map<String, String> form = query(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String email;
		synchronized (this) {
			// client_id, client_secret and redirect_uri are never read here, though Google's token
			// endpoint checks them.
			email = "authorization_code".equals(form.get("grant_type")) ? codes.remove(form.get("code")) : null;
		}
		if (email == null) {
			reply(x, 400, "{\"error\":\"invalid_grant\"}");
			return;
		}
		String token = "ya29." + UUID.randomUUID();
		synchronized (this) {
			tokens.put(token, email);
		}
		reply(x, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3599,"
				+ "\"scope\":\"https://www.googleapis.com/auth/userinfo.email\"}");
	}

	private void userinfo(HttpExchange x) throws IOException {
		String email;
		synchronized (this) {
			// Only the access_token query parameter is read, never an Authorization header, and
			// tokens here never expire, whatever expires_in says.
			email = tokens.get(query(x.getRequestURI().getRawQuery()).get("access_token"));
		}
		if (email == null)
			reply(x, 401, "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
		else
			reply(x, 200, "{\"id\":\"" + Math.abs(email.hashCode()) + "\",\"email\":\"" + email
					+ "\",\"verified_email\":true}");
	}

	private static Map<String, String> query(String q) {
		Map<String, String> m = new HashMap<>();
		for (String kv : q == null ? new String[0] : q.split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0)
				m.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	private static void reply(HttpExchange x, int status, String json) throws IOException {
		byte[] b = json.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		x.sendResponseHeaders(status, b.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(b);
		}
	}
}
