/*
 * Robolectric tests of the main screen: listing boxes found by the search, the row shown when
 * nothing answers, ending the search listener on stop, connecting by a typed IP, and the About
 * dialog. Each test drives the screen through helpers inherited from AppTest (startMain, rows,
 * waitSearchEnd, dialogMessage, backToMain). Fields on Host.box are set before or between steps to
 * shape how the box answers. Connecting by IP goes through swipeToIpAndConnect, which needs the
 * list page on screen, so connectByIp always starts the main screen first.
 */
package net.jaldanix.iottools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {
	@Test
	public void discoveryShowsEachBoxAndRefreshSearchesAgain() {
		startMain();
		// Each row reads as the box name, a space, then its address; the box here is named
		// UniGate-01 and answers from 127.0.0.1.
		assertEquals(List.of("UniGate-01 127.0.0.1"), rows());
		// The new name only appears after a fresh search, so the refresh and waitSearchEnd must
		// come before the second check.
		Host.box.name = "Office Gate";
		main.findViewById(R.id.butRefresh).performClick();
		waitSearchEnd();
		assertEquals(List.of("Office Gate 127.0.0.1"), rows());
	}

	@Test
	public void noAnswerShowsTheNoServerRow() {
		Host.box.answering = false;
		startMain();
		// With no box answering there is a single row: the no-server label followed by a space,
		// the same name-space-address shape with an empty address.
		assertEquals(List.of(main.getString(R.string.lblNoServer) + " "), rows());
	}

	@Test
	public void searchFindsTheBoxWhileAnotherProgramHoldsPort8011() throws Exception {
		try (DatagramSocket other = new DatagramSocket(new InetSocketAddress("127.0.0.1", 8011))) {
			startMain();
			assertEquals(List.of("UniGate-01 127.0.0.1"), rows());
		}
	}

	@Test
	public void stoppingEndsTheSearchListenerAtOnce() {
		ActivityController<muse_MainActivity> c = Robolectric.buildActivity(muse_MainActivity.class).setup();
		main = c.get();
		waitSearchEnd();
		// The listener thread is kept before stopping, so it can still be checked after the screen
		// has let go of it.
		Thread ear = main.udpEar;
		long t = System.currentTimeMillis();
		c.pause().stop();
		// Stop must return within one second and leave the listener thread dead, so a listener
		// that only ends at its own read timeout would fail here.
		assertTrue(System.currentTimeMillis() - t < 1000);
		assertFalse(ear.isAlive());
		c.destroy();
	}

	private void connectByIp(String ip, String password) {
		startMain();
		swipeToIpAndConnect(ip, password);
	}

	private void swipeToIpAndConnect(String ip, String password) {
		View page = main.findViewById(R.id.scrl1);
		// A leftward fling from x 300 to x 100 within 10 ms moves from the list page to the IP
		// page, which the next line checks is visible.
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 100, 0));
		assertEquals(View.VISIBLE, main.findViewById(R.id.scrl2).getVisibility());
		((TextView) main.findViewById(R.id.txtIP)).setText(ip);
		((TextView) main.findViewById(R.id.txtUserPwd)).setText(password);
		main.findViewById(R.id.btnOK).performClick();
	}

	@Test
	public void connectByIpStartsTheAdminScreenWithTheBoxReply() {
		connectByIp("127.0.0.1", "12345");
		// The admin screen is started from a background reply, so the test polls for up to 15 s
		// before taking the intent.
		Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 15000);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(muse_adminActivity2.class.getName(), next.getComponent().getClassName());
		// The intent carries the box's search reply under UDPSTR and the typed password under
		// ADMPWD.
		assertEquals(Host.box.discoveryReply(), next.getStringExtra(muse_MainActivity.UDPSTR));
		assertEquals("12345", next.getStringExtra(muse_MainActivity.ADMPWD));
	}

	@Test
	public void connectByIpWhereNoBoxAnswersFails() {
		connectByIp("127.0.0.2", "12345");
		Host.waitFor(() -> main.getString(R.string.sLoginFailed).equals(dialogMessage()), 15000);
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void connectByIpToAnotherAddressAfterALoginFailsWhenNoBoxAnswers() {
		connectByIp("127.0.0.1", "12345");
		// getNextStartedActivity both waits for and consumes the admin intent, so the null check
		// at the end only sees a start from the second connect.
		Host.waitFor(() -> shadowOf(main).getNextStartedActivity() != null, 15000);
		backToMain();
		((TextView) main.findViewById(R.id.txtIP)).setText("127.0.0.2");
		main.findViewById(R.id.btnOK).performClick();
		Host.waitFor(() -> main.getString(R.string.sLoginFailed).equals(dialogMessage()), 15000);
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void connectByIpWithNoAddressFailsWhileTheListSearchStillGetsReplies() {
		startMain();
		// The refresh is left running, so list replies arrive while the empty-address connect is
		// in progress; the connect must still fail.
		main.findViewById(R.id.butRefresh).performClick();
		swipeToIpAndConnect("", "12345");
		Host.waitFor(() -> main.getString(R.string.sLoginFailed).equals(dialogMessage()), 15000);
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void aboutShowsTheVersion() {
		startMain();
		shadowOf(main).clickMenuItem(R.id.menu_about);
		// Only the leading text of the About dialog is checked.
		assertTrue(dialogMessage().startsWith("Version 1.0"));
	}
}
