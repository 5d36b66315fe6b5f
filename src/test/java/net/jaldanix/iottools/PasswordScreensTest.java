/*
 * Drives four password screens through Robolectric against the stub box in Host.box, checking both
 * the dialog each screen shows and the stored password state afterwards. Each test logs in through
 * open, which lets the admin screen settle before the password screen is started by Intent from
 * it. A change counts as done only when three stored values agree: the plain admin password and
 * its Wire.md5 hash on both the athena and the hercules side. Success tests then log in again with
 * the new password and compare the admin rows given by actions() with ALL_ROWS.
 */
package net.jaldanix.iottools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/**
 * The password screens nothing in the app starts (started here by Intent after a real login):
 * hercules_SettingPassword, hercules_SettingPasswrod2, athena_ChangePwdActivity and
 * athena_ChangePwdActivity2.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordScreensTest extends AppTest {
	/**
	 * Every admin row index a full login is expected to offer;
	 * athenaChangePwdSavesTheAthenaAdminPassword expects 8 and 9 to drop out after only the athena
	 * hash changes.
	 */
	private static final List<Integer> ALL_ROWS = List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13);

	/** Logs in and starts the screen once the admin screen no longer reads the admin connection. */
	private <T extends Activity> T open(Class<T> cls) {
		loginAndSettle();
		// The Intent takes admin as its context, so the screen starts as if opened from the admin
		// screen.
		return start(cls, new Intent(admin, cls));
	}

	/**
	 * Casts to TextView, so it serves any text field; an id missing from the activity makes
	 * findViewById give null and the call fail with NullPointerException.
	 */
	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/**
	 * All three must match, so a change that reached only one service fails here; after "67890",
	 * for example, the plain value is "67890" and both hashes are Wire.md5("67890").
	 */
	private static void assertBoxAdminPassword(String password) {
		assertEquals(password, Host.box.adminPassword);
		assertEquals(Wire.md5(password), Host.box.athena.admin);
		assertEquals(Wire.md5(password), Host.box.hercules.adminMd5);
	}

	/**
	 * Host.waitFor watches only the plain password and the athena hash; the hercules hash is
	 * checked once, after the wait.
	 */
	private static void waitBoxAdminPassword(String password) {
		Host.waitFor(() -> password.equals(Host.box.adminPassword)
				&& Wire.md5(password).equals(Host.box.athena.admin), 10000);
		assertBoxAdminPassword(password);
	}

	private static void waitDialog(String message) {
		// Used where the screen answers only after a round trip to the box, unlike the direct
		// dialogMessage() checks for errors shown at once.
		Host.waitFor(() -> message.equals(dialogMessage()), 15000);
	}

	private void assertBackToMain(Activity from) {
		// getNextStartedActivity gives null when nothing was started, and then next.getComponent()
		// throws NullPointerException, failing the test.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(muse_MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void herculesPasswordChangesTheAdminPasswordOfEveryService() {
		hercules_SettingPassword p = open(hercules_SettingPassword.class);
		// The screen opens with the admin box ticked and the current admin password "12345"
		// already in the new-password field.
		assertTrue(((CheckBox) p.findViewById(R.id.chk_Admin)).isChecked());
		assertEquals("12345", ((TextView) p.findViewById(R.id.txt_newAdmPwd)).getText().toString());
		type(p, R.id.txt_newAdmPwd, "67890");
		type(p, R.id.txt_admPwdConfirm, "67890");
		p.findViewById(R.id.btn_ChangePwd).performClick();
		// The success message is up right after the click, while the box applies the change later;
		// hence the wait on the next line.
		assertEquals(p.getString(R.string.FuncSucceed), dialogMessage());
		waitBoxAdminPassword("67890");
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(p.isFinishing());

		// Logging in with the new password shows it took effect, and ALL_ROWS shows every service
		// accepted it.
		loginAgain("67890");
		assertEquals(ALL_ROWS, actions());
	}

	@Test
	public void herculesPasswordChangesTheClientPasswordAndRefusesMismatchOrSpecialCharacters() {
		hercules_SettingPassword p = open(hercules_SettingPassword.class);
		type(p, R.id.txt_newAdmPwd, "abc");
		type(p, R.id.txt_admPwdConfirm, "abd");
		p.findViewById(R.id.btn_ChangePwd).performClick();
		// Mismatched "abc" and "abd" give FuncPwdFormatError; a matching "a<b" is refused with
		// strUnAcceptable, and neither reaches the box, so the admin password stays "12345".
		assertEquals(p.getString(R.string.FuncPwdFormatError), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		type(p, R.id.txt_newAdmPwd, "a<b");
		type(p, R.id.txt_admPwdConfirm, "a<b");
		p.findViewById(R.id.btn_ChangePwd).performClick();
		assertEquals(p.getString(R.string.strUnAcceptable), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertBoxAdminPassword("12345");

		// Ticking the client box disables the admin field, so only the hercules user hash changes
		// and the admin password stays as it was.
		p.findViewById(R.id.chk_Client).performClick();
		assertFalse(p.findViewById(R.id.txt_newAdmPwd).isEnabled());
		type(p, R.id.txt_newClientPwd, "guest1");
		type(p, R.id.txt_clientPwdConfirm, "guest1");
		p.findViewById(R.id.btn_ChangePwd).performClick();
		assertEquals(p.getString(R.string.FuncSucceed), dialogMessage());
		assertEquals(Wire.md5("guest1"), Host.box.hercules.userMd5);
		assertBoxAdminPassword("12345");
	}

	@Test
	public void herculesPasswordChangedAgainAfterTheBoxGaveNoAnswerChangesEveryService() {
		hercules_SettingPassword p = open(hercules_SettingPassword.class);
		// With silent set, the box gives no answer; this attempt is dismissed and the admin
		// password stays "12345". A fresh screen with silent cleared must then still change every
		// service.
		Host.box.silent = true;
		type(p, R.id.txt_newAdmPwd, "67890");
		type(p, R.id.txt_admPwdConfirm, "67890");
		p.findViewById(R.id.btn_ChangePwd).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		backTo(admin);
		assertEquals("12345", Host.box.adminPassword);

		Host.box.silent = false;
		hercules_SettingPassword q = start(hercules_SettingPassword.class, new Intent(admin, hercules_SettingPassword.class));
		type(q, R.id.txt_newAdmPwd, "67890");
		type(q, R.id.txt_admPwdConfirm, "67890");
		q.findViewById(R.id.btn_ChangePwd).performClick();
		waitBoxAdminPassword("67890");
	}

	@Test
	public void passwrod2ChangesTheAdminPasswordOfEveryService() {
		hercules_SettingPasswrod2 p = open(hercules_SettingPasswrod2.class);
		// This screen also needs the current admin password and reports success only after the box
		// answers, so waitDialog is used.
		type(p, R.id.txt_curtAdmPwd, "12345");
		type(p, R.id.txt_newAdmPwd, "24680");
		type(p, R.id.txt_admPwdConfirm, "24680");
		p.findViewById(R.id.btn_ChangePwd).performClick();
		waitDialog(p.getString(R.string.FuncSucceed));
		assertBoxAdminPassword("24680");
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(p.isFinishing());

		loginAgain("24680");
		assertEquals(ALL_ROWS, actions());
	}

	@Test
	public void passwrod2RefusesABlankOrMismatchedOrWrongPassword() {
		hercules_SettingPasswrod2 p = open(hercules_SettingPasswrod2.class);
		// Empty fields give lblpwdblank and mismatched new passwords give pinmismatch, both shown
		// at once; a wrong current password goes to the box, which answers pwdnotcorrect.
		p.findViewById(R.id.btn_ChangePwd).performClick();
		assertEquals(p.getString(R.string.lblpwdblank), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		type(p, R.id.txt_newAdmPwd, "24680");
		type(p, R.id.txt_admPwdConfirm, "24681");
		p.findViewById(R.id.btn_ChangePwd).performClick();
		assertEquals(p.getString(R.string.pinmismatch), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		// Only the current password and the confirmation are retyped; the new field still holds
		// "24680".
		type(p, R.id.txt_curtAdmPwd, "54321");
		type(p, R.id.txt_admPwdConfirm, "24680");
		p.findViewById(R.id.btn_ChangePwd).performClick();
		waitDialog(p.getString(R.string.pwdnotcorrect));
		assertBoxAdminPassword("12345");
	}

	@Test
	public void passwrod2ChangesTheClientPassword() {
		hercules_SettingPasswrod2 p = open(hercules_SettingPasswrod2.class);
		// In client mode the wrong current password "54321" is refused and userPassword stays
		// "12345"; retyped as "12345", the request sets the plain client password and the hercules
		// user hash to "guest2" and leaves the admin password alone.
		p.findViewById(R.id.chk_Client).performClick();
		assertFalse(p.findViewById(R.id.txt_newAdmPwd).isEnabled());
		type(p, R.id.txt_curtClientPwd, "54321");
		type(p, R.id.txt_newClientPwd, "guest2");
		type(p, R.id.txt_clientPwdConfirm, "guest2");
		p.findViewById(R.id.btn_ChangePwd).performClick();
		waitDialog(p.getString(R.string.pwdnotcorrect));
		assertEquals("12345", Host.box.userPassword);
		press(DialogInterface.BUTTON_POSITIVE);
		type(p, R.id.txt_curtClientPwd, "12345");
		p.findViewById(R.id.btn_ChangePwd).performClick();
		waitDialog(p.getString(R.string.FuncSucceed));
		assertEquals("guest2", Host.box.userPassword);
		assertEquals(Wire.md5("guest2"), Host.box.hercules.userMd5);
		assertBoxAdminPassword("12345");
	}

	@Test
	public void athenaChangePwdSavesTheAthenaAdminPassword() {
		athena_ChangePwdActivity p = open(athena_ChangePwdActivity.class);
		// editUserName and editText2 take the new password and its confirmation: "13579" against
		// "13570" gives lblPDErrorMessage, both empty gives lblPDChangeErrorMessage, and only
		// matching values change the athena hash.
		type(p, R.id.editUserName, "13579");
		type(p, R.id.editText2, "13570");
		p.findViewById(R.id.button1).performClick();
		assertEquals(p.getString(R.string.lblPDErrorMessage), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		type(p, R.id.editUserName, "");
		type(p, R.id.editText2, "");
		p.findViewById(R.id.button1).performClick();
		assertEquals(p.getString(R.string.lblPDChangeErrorMessage), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Wire.md5("12345"), Host.box.athena.admin);
		type(p, R.id.editUserName, "13579");
		type(p, R.id.editText2, "13579");
		p.findViewById(R.id.button1).performClick();
		assertEquals(p.getString(R.string.lblPDChangeOKMessage), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Wire.md5("13579"), Host.box.athena.admin);

		// Only the athena hash changed, so "12345" still logs in, but rows 8 and 9 are no longer
		// offered.
		loginAgain("12345");
		assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13), actions());
	}

	@Test
	public void athenaChangePwd2ChangesTheAdminPasswordOfEveryService() {
		athena_ChangePwdActivity2 p = open(athena_ChangePwdActivity2.class);
		type(p, R.id.txt_curtAdmPwd_athena, "12345");
		type(p, R.id.txt_newAdmPwd_athena, "86420");
		type(p, R.id.txt_admPwdConfirm_athena, "86420");
		p.findViewById(R.id.btn_ChangePwd_athena).performClick();
		waitDialog(p.getString(R.string.FuncSucceed));
		assertBoxAdminPassword("86420");
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(p.isFinishing());
		// On success the screen finishes with result code 10.
		assertEquals(10, shadowOf(p).getResultCode());

		loginAgain("86420");
		assertEquals(ALL_ROWS, actions());
	}

	@Test
	public void athenaChangePwd2RefusesABlankOrMismatchedOrWrongPassword() {
		athena_ChangePwdActivity2 p = open(athena_ChangePwdActivity2.class);
		p.findViewById(R.id.btn_ChangePwd_athena).performClick();
		assertEquals(p.getString(R.string.lblpwdblank), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		type(p, R.id.txt_newAdmPwd_athena, "86420");
		type(p, R.id.txt_admPwdConfirm_athena, "86421");
		p.findViewById(R.id.btn_ChangePwd_athena).performClick();
		assertEquals(p.getString(R.string.pinmismatch), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		// The new field keeps "86420", so only the current password "54321" is wrong, and the box
		// answers pwdnotcorrect.
		type(p, R.id.txt_curtAdmPwd_athena, "54321");
		type(p, R.id.txt_admPwdConfirm_athena, "86420");
		p.findViewById(R.id.btn_ChangePwd_athena).performClick();
		waitDialog(p.getString(R.string.pwdnotcorrect));
		assertBoxAdminPassword("12345");
	}

	@Test
	public void athenaChangePwd2GoesBackToTheMainScreenWhenTheBoxTimesOutOrHangsUp() {
		athena_ChangePwdActivity2 p = open(athena_ChangePwdActivity2.class);
		// Two failure paths on fresh screens: silent gives lblTimeout and hangUp gives
		// Disconnected. After OK on either one the screen starts the main screen with CLEAR_TOP,
		// and the admin password stays "12345".
		Host.box.silent = true;
		type(p, R.id.txt_newAdmPwd_athena, "86420");
		type(p, R.id.txt_admPwdConfirm_athena, "86420");
		p.findViewById(R.id.btn_ChangePwd_athena).performClick();
		waitDialog(p.getString(R.string.lblTimeout));
		press(DialogInterface.BUTTON_POSITIVE);
		assertBackToMain(p);

		Host.box.silent = false;
		Host.box.hangUp = true;
		athena_ChangePwdActivity2 q = start(athena_ChangePwdActivity2.class, new Intent(admin, athena_ChangePwdActivity2.class));
		type(q, R.id.txt_newAdmPwd_athena, "86420");
		type(q, R.id.txt_admPwdConfirm_athena, "86420");
		q.findViewById(R.id.btn_ChangePwd_athena).performClick();
		waitDialog(q.getString(R.string.Disconnected));
		press(DialogInterface.BUTTON_POSITIVE);
		assertBackToMain(q);
		assertBoxAdminPassword("12345");
	}
}
