package net.jaldanix.iottools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<muse_MainActivity> app;
	private muse_MainActivity main;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@After
	public void tearDown() {
		if (app != null)
			app.pause().stop().destroy();
	}

	private void start() {
		app = Robolectric.buildActivity(muse_MainActivity.class).setup();
		main = app.get();
		waitSearchEnd();
	}

	private void waitSearchEnd() {
		Host.waitFor(() -> main.findViewById(R.id.butRefresh).isEnabled(), 15000);
	}

	private List<String> rows() {
		ListView list = main.findViewById(R.id.MuseList);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.museName)).getText() + " "
					+ ((TextView) row.findViewById(R.id.museParms)).getText());
		}
		return rows;
	}

	private String lastDialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	@Test
	public void discoveryShowsEachBoxAndRefreshSearchesAgain() {
		start();
		assertEquals(List.of("UniGate-01 127.0.0.1"), rows());
		Host.box.name = "Office Gate";
		main.findViewById(R.id.butRefresh).performClick();
		waitSearchEnd();
		assertEquals(List.of("Office Gate 127.0.0.1"), rows());
	}

	@Test
	public void noAnswerShowsTheNoServerRow() {
		Host.box.answering = false;
		start();
		assertEquals(List.of(main.getString(R.string.lblNoServer) + " "), rows());
	}

	private void connectByIp(String ip, String password) {
		start();
		View page = main.findViewById(R.id.scrl1);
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
		Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 15000);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(muse_adminActivity2.class.getName(), next.getComponent().getClassName());
		assertEquals(Host.box.discoveryReply(), next.getStringExtra(muse_MainActivity.UDPSTR));
		assertEquals("12345", next.getStringExtra(muse_MainActivity.ADMPWD));
	}

	@Test
	public void connectByIpWhereNoBoxAnswersFails() {
		connectByIp("127.0.0.2", "12345");
		Host.waitFor(() -> main.getString(R.string.sLoginFailed).equals(lastDialogMessage()), 15000);
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void aboutShowsTheVersion() {
		start();
		shadowOf(main).clickMenuItem(R.id.menu_about);
		assertTrue(lastDialogMessage().startsWith("Version 1.0"));
	}
}
