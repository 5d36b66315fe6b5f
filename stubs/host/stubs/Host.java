package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.webkit.WebView;

import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.jaldanix.herculestools.hercules_Common;
import net.jaldanix.iottools.muse_udpSearch;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Robolectric host setup shared by the tests and the start command: starts the stand-ins
 * (once), resets their state, puts the phone on the loopback network and idles the main looper.
 */
public final class Host {
	public static UniGate box;
	public static HermesCloud cloud;
	public static GoogleSignIn google;
	/** The phone's Google account. */
	public static final String GOOGLE_ACCOUNT = "new.user@gmail.com";

	private Host() {
	}

	public static synchronized void setUp() throws Exception {
		if (box == null) {
			box = new UniGate();
			box.start();
		}
		box.reset();
		if (cloud == null) {
			cloud = new HermesCloud();
			cloud.start();
		}
		cloud.reset();
		if (google == null) {
			google = new GoogleSignIn();
			google.start("stubs/signin.keystore");
		}
		google.reset();
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(GOOGLE_ACCOUNT, "com.google"));
		hercules_Common.BroadCastIP = InetAddress.getByName("127.255.255.255");
		muse_udpSearch.DiscoveryPort = UniGate.DISCOVERY_PORT;
		Context ctx = RuntimeEnvironment.getApplication();
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f;
		dhcp.netmask = 0x000000ff;
		shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
	}

	/**
	 * The sign-in page in the app's WebView: the account signs in at Google, and the page redirects
	 * to http://localhost/?code=... (the WebView itself loads no page under Robolectric).
	 */
	public static void signInOnGooglePage(WebView page, String email) {
		String url = "http://localhost/?code=" + google.signIn(email);
		shadowOf(page).getWebViewClient().onPageFinished(page, url);
	}

	/**
	 * Runs the main looper until cond holds; fails after timeoutMs. The looper's clock moves on with
	 * the real time that passes, as a device's would.
	 */
	public static void waitFor(BooleanSupplier cond, long timeoutMs) {
		long last = System.currentTimeMillis(), end = last + timeoutMs;
		while (true) {
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
