/*
 * Robolectric tests of the admin login, run from the main screen. Before logging in, each test
 * sets how the box in Host.box answers. The tests check which action rows appear for each product
 * login result and the MRS values the admin screen keeps. They also check the dialogs for a wrong
 * password, a closed connection, no answer and the version info.
 */
package net.jaldanix.iottools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class AdminLoginTest extends AppTest {
	@Test
	public void loginShowsTheActionsAndKeepsTheHermesSettings() {
		Host.box.mrsMemberId = "owner@example.com";
		Host.box.mrsDevice = "gate:1";
		Host.box.mrsEnable = "TRUE";
		login("12345");
		// With every login accepted, all fourteen rows, 0 to 13, are shown.
		assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13), actions());
		// The MRS values arrive after the row list, so the test waits for them instead of
		// asserting at once.
		Host.waitFor(() -> muse_adminActivity2.hermesEnable.equals("TRUE"), 10000);
		assertEquals("owner@example.com", muse_adminActivity2.hermesid);
		assertEquals("gate:1", muse_adminActivity2.hermesdev);
	}

	@Test
	public void athenaRowsNeedTheAthenaLogin() {
		Host.box.athena.admin = "0";
		login("12345");
		// A failed Athena login removes rows 8 and 9 only.
		assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13), actions());
	}

	@Test
	public void herculesRowsNeedTheHerculesLogin() {
		Host.box.hercules.adminMd5 = "0";
		login("12345");
		// A failed Hercules login removes row 3 and rows 10 to 13.
		assertEquals(List.of(0, 1, 2, 4, 5, 6, 7, 8, 9), actions());
	}

	@Test
	public void turningTheScreenLogsInAgainAndShowsTheActions() {
		startMain();
		tapBox();
		enterPassword("12345", false);
		// Built here rather than through next(), so the controller is kept for recreate(). It is
		// torn down at the end because AppTest does not track it.
		ActivityController<muse_adminActivity2> c = Robolectric.buildActivity(muse_adminActivity2.class,
				shadowOf(main).getNextStartedActivity()).setup();
		admin = c.get();
		Host.waitFor(() -> actions().size() > 0, 20000);
		// recreate() destroys and rebuilds the activity, as a screen rotation does, so the new
		// instance has to fetch its rows again before any appear.
		admin = c.recreate().get();
		Host.waitFor(() -> actions().size() > 0, 20000);
		assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13), actions());
		c.pause().stop().destroy();
	}

	@Test
	public void wrongPasswordFailsAndGoesBack() {
		login("54321");
		assertEquals(admin.getString(R.string.sLoginFailed), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(admin.isFinishing());
	}

	@Test
	public void rememberedPasswordLogsInWithoutTheDialog() {
		startMain();
		tapBox();
		enterPassword("12345", true);
		assertEquals("12345", shadowOf(main).getNextStartedActivity().getStringExtra(muse_MainActivity.ADMPWD));
		// The first login saved the password. The second tap now starts the admin screen with it
		// directly, and a long press opens the dialog already filled in.
		tapBox();
		Intent direct = shadowOf(main).getNextStartedActivity();
		assertEquals("12345", direct.getStringExtra(muse_MainActivity.ADMPWD));
		ListView list = main.findViewById(R.id.MuseList);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		assertEquals("12345", ((TextView) dialog().findViewById(R.id.txtUserPwd)).getText().toString());
	}

	@Test
	public void boxClosingTheConnectionGoesBackToTheMainScreen() {
		Host.box.hangUp = true;
		login("12345");
		assertEquals(admin.getString(R.string.Disconnected), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(muse_MainActivity.class.getName(),
				shadowOf(admin).getNextStartedActivity().getComponent().getClassName());
		assertTrue(admin.isFinishing());
	}

	@Test
	public void boxNotAnsweringTimesOut() {
		Host.box.silent = true;
		startMain();
		tapBox();
		enterPassword("12345", false);
		admin = next(main, muse_adminActivity2.class);
		// A toast comes first while the screen stays open. Only the later Timeout dialog, once
		// confirmed, finishes the screen.
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		assertFalse(admin.isFinishing());
		Host.waitFor(() -> admin.getString(R.string.lblTimeout).equals(dialogMessage()), 10000);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(admin.isFinishing());
	}

	@Test
	public void infoButtonAndMenuShowTheVersion() {
		login("12345");
		admin.findViewById(R.id.btnInfo).performClick();
		assertTrue(dialogMessage().startsWith(admin.getString(R.string.lblVersion) + " 1.0"));
		dialog().dismiss();
		shadowOf(admin).clickMenuItem(Menu.FIRST);
		assertTrue(dialogMessage().startsWith(admin.getString(R.string.lblVersion) + " 1.0"));
	}
}
