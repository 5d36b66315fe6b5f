/*
 * Each test logs in, opens one admin row, types into fields, presses a button and polls with
 * waitMessage until the expected dialog text shows, then reads the result from Host.box or from
 * static fields of muse_adminActivity2. Failure tests set Host.box flags (silent, hangUp, blank)
 * only after the screen is open, so the login and the screen's first query still get answers. They
 * then check that the box kept its default value. Several tests go back to the main screen, search
 * again and log in again to show the change holds for the next session. The static helpers type,
 * text, waitMessage and okBackToMain are shared with MuseTimeMaintainTest.
 */
package net.jaldanix.iottools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.Wire;

/** The Muse settings behind the admin rows 1 (passwords), 2 (IP) and 7 (ports and name). */
@RunWith(RobolectricTestRunner.class)
public class MuseSettingsTest extends AppTest {
	/**
	 * All fourteen admin rows, 0 to 13; a full login is expected to list every one.
	 */
	private static final List<Integer> ALL_ROWS = List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13);

	/** Logs in, waits until the admin screen has its QUERY MRS ID answer, opens row no. */
	private <T extends Activity> T open(int no, Class<T> cls) {
		// loginAndSettle must run first, because openAction needs the admin screen up with its
		// first answer already in.
		loginAndSettle();
		return openAction(no, cls);
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void waitMessage(Activity a, int string, long ms) {
		// Polls for up to ms milliseconds until the dialog on top shows the given string resource;
		// any other message or no dialog keeps it waiting.
		Host.waitFor(() -> a.getString(string).equals(dialogMessage()), ms);
	}

	/** Presses OK on the dialog on top; the screen then goes back to the main screen. */
	static void okBackToMain(Activity a) {
		// The positive button leads back to main; FLAG_ACTIVITY_CLEAR_TOP means the screens
		// stacked above the main screen are dropped, not kept behind it.
		press(DialogInterface.BUTTON_POSITIVE);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(muse_MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	private void refreshMain() {
		main.findViewById(R.id.butRefresh).performClick();
		waitSearchEnd();
	}


	@Test
	public void adminPasswordGoesToTheBoxAthenaAndHercules() {
		muse_Settingpasswrod pwd = open(1, muse_Settingpasswrod.class);
		type(pwd, R.id.txt_newAdmPwd, "Gate2024");
		type(pwd, R.id.txt_admPwdConfirm, "Gate2024");
		pwd.findViewById(R.id.btn_ChangePwd).performClick();
		waitMessage(pwd, R.string.FuncSucceed, 10000);
		// The new password lands both on the box and in the static adminPassword that the admin
		// screen keeps.
		assertEquals("Gate2024", Host.box.adminPassword);
		assertEquals("Gate2024", muse_adminActivity2.adminPassword);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(pwd.isFinishing());

		// The old password 12345 must now fail before the new one is tried, which shows the box
		// really changed.
		tapBox();
		enterPassword("12345", false);
		openAdmin();
		assertEquals(admin.getString(R.string.sLoginFailed), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		tapBox();
		enterPassword("Gate2024", false);
		openAdmin();
		// Rows 8-9 need the Athena login and 3, 10-13 the Hercules login, both with the new password.
		assertEquals(ALL_ROWS, actions());
	}

	@Test
	public void mismatchSendsNothingAndTheUserPasswordNeedsTheCurrentOne() throws Exception {
		muse_Settingpasswrod pwd = open(1, muse_Settingpasswrod.class);
		type(pwd, R.id.txt_newAdmPwd, "abc");
		type(pwd, R.id.txt_admPwdConfirm, "abd");
		pwd.findViewById(R.id.btn_ChangePwd).performClick();
		// A mismatch is caught on the phone: the dialog shows at once with no wait, and nothing
		// reaches the box.
		assertEquals(pwd.getString(R.string.pinmismatch), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);

		((CheckBox) pwd.findViewById(R.id.chk_Client)).performClick();
		assertFalse(((CheckBox) pwd.findViewById(R.id.chk_Admin)).isChecked());
		// 54321 is not the current user password 12345, so the box refuses, both passwords stay as
		// they were, and the screen stays open for another try.
		type(pwd, R.id.txt_curtClientPwd, "54321");
		type(pwd, R.id.txt_newClientPwd, "user7");
		type(pwd, R.id.txt_clientPwdConfirm, "user7");
		pwd.findViewById(R.id.btn_ChangePwd).performClick();
		waitMessage(pwd, R.string.pwdnotcorrect, 10000);
		assertEquals("12345", Host.box.userPassword);
		assertEquals("12345", Host.box.adminPassword);
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(pwd.isFinishing());

		type(pwd, R.id.txt_curtClientPwd, "12345");
		pwd.findViewById(R.id.btn_ChangePwd).performClick();
		waitMessage(pwd, R.string.FuncSucceed, 10000);
		assertEquals("user7", Host.box.userPassword);
		// The user password is checked in two forms: as typed, and as an MD5 digest under
		// hercules.
		assertEquals(Wire.md5("user7"), Host.box.hercules.userMd5);
		assertEquals("12345", Host.box.adminPassword);
	}

	@Test
	public void passwordWithXmlMarkupReachesTheBoxAsTyped() {
		muse_Settingpasswrod pwd = open(1, muse_Settingpasswrod.class);
		// & and < are markup characters in XML; the box must still store the password exactly as
		// typed.
		type(pwd, R.id.txt_newAdmPwd, "Tom&Jerry<3");
		type(pwd, R.id.txt_admPwdConfirm, "Tom&Jerry<3");
		pwd.findViewById(R.id.btn_ChangePwd).performClick();
		waitMessage(pwd, R.string.FuncSucceed, 10000);
		assertEquals("Tom&Jerry<3", Host.box.adminPassword);
	}

	@Test
	public void secondTimeoutOfAPendingChangeGivesUp() {
		muse_Settingpasswrod pwd = open(1, muse_Settingpasswrod.class);
		// Silence is set after the screen has opened, so only the change request goes unanswered.
		Host.box.silent = true;
		type(pwd, R.id.txt_newAdmPwd, "Gate2024");
		type(pwd, R.id.txt_admPwdConfirm, "Gate2024");
		long sent = System.currentTimeMillis();
		pwd.findViewById(R.id.btn_ChangePwd).performClick();
		waitMessage(pwd, R.string.lblTimeout, 20000);
		// The listener's Timeout comes every 5 s of silence; the first one only counts.
		assertTrue(System.currentTimeMillis() - sent > 7000);
		okBackToMain(pwd);
		// After giving up, the box still has the default password.
		assertEquals("12345", Host.box.adminPassword);
	}

	@Test
	public void boxHangingUpGivesDisconnected() {
		muse_Settingpasswrod pwd = open(1, muse_Settingpasswrod.class);
		// With hangUp set, the change ends in the Disconnected message and the same return to
		// main, and the password is not changed.
		Host.box.hangUp = true;
		type(pwd, R.id.txt_newAdmPwd, "Gate2024");
		type(pwd, R.id.txt_admPwdConfirm, "Gate2024");
		pwd.findViewById(R.id.btn_ChangePwd).performClick();
		waitMessage(pwd, R.string.Disconnected, 10000);
		okBackToMain(pwd);
		assertEquals("12345", Host.box.adminPassword);
	}

	private muse_SettingIP openIp() {
		muse_SettingIP ip = open(2, muse_SettingIP.class);
		// The current-IP field is filled asynchronously, so the helper waits until it is non-empty
		// before any test reads the fields.
		Host.waitFor(() -> text(ip, R.id.txtCurIP).length() > 0, 10000);
		return ip;
	}

	@Test
	public void ipScreenShowsTheDiscoveryReplyAndMarksEachBadAddress() {
		Host.box.mask = "255.255.0.0";
		Host.box.gateway = "127.0.0.254";
		Host.box.dns = "127.0.0.53";
		// A DHCP value of TRUE ticks chk_DHCP and disables the address fields; unticking it
		// enables them again.
		Host.box.dhcp = "TRUE";
		muse_SettingIP ip = openIp();
		assertEquals("127.0.0.1", text(ip, R.id.txtCurIP));
		assertEquals("127.0.0.1", text(ip, R.id.edIPAddr));
		assertEquals("255.255.0.0", text(ip, R.id.edNetMask));
		assertEquals("127.0.0.254", text(ip, R.id.edDefGWay));
		assertEquals("127.0.0.53", text(ip, R.id.edDNS));
		CheckBox dhcp = ip.findViewById(R.id.chk_DHCP);
		assertTrue(dhcp.isChecked());
		assertFalse(ip.findViewById(R.id.edIPAddr).isEnabled());

		dhcp.performClick();
		assertTrue(ip.findViewById(R.id.edIPAddr).isEnabled());
		type(ip, R.id.edIPAddr, "127.0.0.256");
		type(ip, R.id.edDefGWay, "127.0.0");
		ip.findViewById(R.id.btn_OK).performClick();
		String notValid = ip.getString(R.string.lblIsNotValid);
		assertEquals(notValid, ((TextView) ip.findViewById(R.id.edIPAddr)).getError().toString());
		assertEquals(notValid, ((TextView) ip.findViewById(R.id.edDefGWay)).getError().toString());
		assertNull(((TextView) ip.findViewById(R.id.edNetMask)).getError());
		assertNull(((TextView) ip.findViewById(R.id.edDNS)).getError());
		assertNull(dialogMessage());
		assertEquals("127.0.0.1", Host.box.ip);
	}

	@Test
	public void staticAddressIsSentAndTheBoxAnswersThere() {
		muse_SettingIP ip = openIp();
		type(ip, R.id.edIPAddr, "127.0.0.9");
		type(ip, R.id.edNetMask, "255.255.255.0");
		type(ip, R.id.edDefGWay, "127.0.0.254");
		type(ip, R.id.edDNS, "127.0.0.53");
		ip.findViewById(R.id.btn_OK).performClick();
		// A valid form first asks for confirmation, and only the positive press sends the change.
		assertEquals(ip.getString(R.string.EnSureChangeIP), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		// The success message is FuncSucceed and FuncIPSucceed joined with nothing between them.
		Host.waitFor(() -> (ip.getString(R.string.FuncSucceed) + ip.getString(R.string.FuncIPSucceed))
				.equals(dialogMessage()), 10000);
		okBackToMain(ip);
		// Choosing a static address stores DHCP as FALSE on the box.
		assertEquals("127.0.0.9|255.255.255.0|127.0.0.254|127.0.0.53|FALSE",
				String.join("|", Host.box.ip, Host.box.mask, Host.box.gateway, Host.box.dns, Host.box.dhcp));
		refreshMain();
		assertEquals(List.of("UniGate-01 127.0.0.9"), rows());
		tapBox();
		enterPassword("12345", false);
		openAdmin();
		assertEquals(ALL_ROWS, actions());
	}

	@Test
	public void dhcpIsSentAndTheNextDiscoveryCarriesIt() {
		muse_SettingIP ip = openIp();
		((CheckBox) ip.findViewById(R.id.chk_DHCP)).performClick();
		ip.findViewById(R.id.btn_OK).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		Host.waitFor(() -> (ip.getString(R.string.FuncSucceed) + ip.getString(R.string.FuncIPSucceed))
				.equals(dialogMessage()), 10000);
		okBackToMain(ip);
		refreshMain();
		tapBox();
		enterPassword("12345", false);
		// The started intent's UDPSTR is the search reply; split on | and indexed by the DHCP
		// field, it must now read TRUE.
		String reply = shadowOf(main).getNextStartedActivity().getStringExtra(muse_MainActivity.UDPSTR);
		assertEquals("TRUE", reply.split("\\|")[muse_MainActivity.udpField.DHCP.value()]);
	}

	@Test
	public void dhcpNeedsNoDnsWhenTheBoxReportsNone() {
		// The box reports no DNS, and that empty field must not block sending DHCP.
		Host.box.dns = "";
		muse_SettingIP ip = openIp();
		((CheckBox) ip.findViewById(R.id.chk_DHCP)).performClick();
		ip.findViewById(R.id.btn_OK).performClick();
		assertEquals(ip.getString(R.string.EnSureChangeIP), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		Host.waitFor(() -> (ip.getString(R.string.FuncSucceed) + ip.getString(R.string.FuncIPSucceed))
				.equals(dialogMessage()), 10000);
		assertEquals("TRUE", Host.box.dhcp);
	}

	@Test
	public void emptyAnswerToAnIpChangeIsLeftToTheTimeout() {
		muse_SettingIP ip = openIp();
		// With blank set the box answers with nothing; the screen does not act on an empty answer,
		// so it ends on the timeout and DHCP stays FALSE.
		Host.box.blank = true;
		((CheckBox) ip.findViewById(R.id.chk_DHCP)).performClick();
		ip.findViewById(R.id.btn_OK).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		waitMessage(ip, R.string.lblTimeout, 20000);
		okBackToMain(ip);
		assertEquals("FALSE", Host.box.dhcp);
	}

	@Test
	public void addressTheBoxRefusesIsLeftToTheTimeout() {
		muse_SettingIP ip = openIp();
		// The stand-in keeps to 127.0.0.0/8 and answers NG; the screen has no NG branch.
		type(ip, R.id.edIPAddr, "192.168.1.50");
		ip.findViewById(R.id.btn_OK).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		waitMessage(ip, R.string.lblTimeout, 20000);
		okBackToMain(ip);
		// The box keeps its old address.
		assertEquals("127.0.0.1", Host.box.ip);
	}

	@Test
	public void adminPortMovesTheAdminServerForTheNextLogin() {
		muse_SettingPort port = open(7, muse_SettingPort.class);
		// The screen starts with admin port 18001, user port 18002 and the name UniGate-01.
		assertEquals("18001", text(port, R.id.txtCurAdminPort));
		assertEquals("18002", text(port, R.id.txtCurUserPort));
		assertEquals("UniGate-01", text(port, R.id.txt_miosb_name));
		type(port, R.id.edNewAdminPort, "18005");
		port.findViewById(R.id.btn_OK).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		waitMessage(port, R.string.FuncSucceed, 10000);
		okBackToMain(port);
		assertEquals(18005, Host.box.adminPort);

		refreshMain();
		tapBox();
		enterPassword("12345", false);
		openAdmin();
		assertEquals(ALL_ROWS, actions());
		// The new port reaches the next login: after it, muse_adminActivity2.adminport reads
		// 18005.
		assertEquals("18005", muse_adminActivity2.adminport);
	}

	@Test
	public void portOutOfRangeOrInUseIsRefused() {
		muse_SettingPort port = open(7, muse_SettingPort.class);
		// 65536 is one past the highest port number, 65535, so the field gets an error and no
		// dialog opens.
		type(port, R.id.edNewAdminPort, "65536");
		port.findViewById(R.id.btn_OK).performClick();
		assertEquals(port.getString(R.string.lblIsNotValid),
				((TextView) port.findViewById(R.id.edNewAdminPort)).getError().toString());
		assertNull(dialogMessage());

		((CheckBox) port.findViewById(R.id.chk_User)).performClick();
		// 18001 is already the admin port, so the box answers PortUsed and the user port stays at
		// 18002.
		type(port, R.id.edNewUserPort, "18001");
		port.findViewById(R.id.btn_OK).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		waitMessage(port, R.string.PortUsed, 10000);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(18002, Host.box.userPort);

		// The free port 18012 is then accepted, and the admin port is not touched.
		type(port, R.id.edNewUserPort, "18012");
		port.findViewById(R.id.btn_OK).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		waitMessage(port, R.string.FuncSucceed, 10000);
		assertEquals(18012, Host.box.userPort);
		assertEquals(18001, Host.box.adminPort);
	}

	@Test
	public void renameStaysOnTheScreenAndDiscoveryShowsTheNewName() {
		muse_SettingPort port = open(7, muse_SettingPort.class);
		type(port, R.id.txt_miosb_name, "Lab Gate");
		// The rename has its own button; after OK the screen stays open, nothing new starts, and
		// the static museName takes the new name.
		port.findViewById(R.id.btn_Change_MIOSB_Name).performClick();
		waitMessage(port, R.string.FuncSucceed, 10000);
		press(DialogInterface.BUTTON_POSITIVE);
		assertNull(shadowOf(port).getNextStartedActivity());
		assertFalse(port.isFinishing());
		assertEquals("Lab Gate", muse_adminActivity2.museName);
		refreshMain();
		assertEquals(List.of("Lab Gate 127.0.0.1"), rows());
	}

	@Test
	public void boxHangingUpOnARenameGivesDisconnected() {
		muse_SettingPort port = open(7, muse_SettingPort.class);
		// A hang-up during a rename also ends in Disconnected and the return to main, and the name
		// is not changed.
		Host.box.hangUp = true;
		type(port, R.id.txt_miosb_name, "Lab Gate");
		port.findViewById(R.id.btn_Change_MIOSB_Name).performClick();
		waitMessage(port, R.string.Disconnected, 10000);
		okBackToMain(port);
		assertEquals("UniGate-01", Host.box.name);
	}
}
