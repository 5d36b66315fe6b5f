/*
 * Drives the Athena user list and its add and change form under Robolectric against
 * Host.box.athena, whose users are string arrays of name, full path, Wire.md5 of the password and
 * role. Each test seeds users with boxUser, then open() logs in and opens admin row 9, and the
 * test reads both the table rows and the box list to check that they agree. Every tap and save is
 * followed by idling the main looper so that posted work and dialogs exist before the assertions
 * run. save() hands a closed form's result to the list itself, so the list reloads its rows.
 */
package net.jaldanix.iottools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.Wire;

/** Athena users (admin row 9): list, add, change, delete, against the box's Athena service. */
@RunWith(RobolectricTestRunner.class)
public class AthenaGeneralSettingTest extends AppTest {
	/**
	 * The list screen that open() or a test sets; userRows and tapRow read it, so it must be
	 * opened first.
	 */
	private athena_GeneralSetting list;


	/**
	 * Seeds a user straight into the box: the password is stored as Wire.md5 of pwd, and the role
	 * as its decimal text, so role 1 becomes "1".
	 */
	private void boxUser(String name, String path, String pwd, int role) throws Exception {
		Host.box.athena.users.add(new String[] { name, path, Wire.md5(pwd), "" + role });
	}

	/** The box's users as "name path pwd role". */
	private static List<String> boxUsers() {
		// Each user array is joined with spaces, e.g. {alice, /home/FileSharePath/a, hash, 0}
		// gives "alice /home/FileSharePath/a hash 0".
		List<String> all = new ArrayList<String>();
		for (String[] u : Host.box.athena.users)
			all.add(String.join(" ", u));
		return all;
	}

	private void open() {
		// The screen is reached only through the admin list after a login with "12345".
		login("12345");
		list = openAction(9, athena_GeneralSetting.class);
	}

	/** The list's rows: the name and the texts of its two buttons. */
	private List<String> userRows() {
		// Each TableRow holds the user name at child 0 and the Change and Delete buttons at
		// children 1 and 2, so a row reads "alice Change Delete".
		TableLayout table = list.findViewById(R.id.dictTable);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < table.getChildCount(); i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			rows.add(((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(1)).getText() + " "
					+ ((TextView) row.getChildAt(2)).getText());
		}
		return rows;
	}

	private void tapRow(int row, int button) {
		// button is the child index within the row: the tests use 1 for Change and 2 for Delete.
		TableRow r = (TableRow) ((TableLayout) list.findViewById(R.id.dictTable)).getChildAt(row);
		r.getChildAt(button).performClick();
		// Idling lets the click's posted work, a dialog or a started form, happen before the
		// caller checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The add or change form that next() picks up after a tap on Add or Change; fill, field and
	 * save all act on it.
	 */
	private athena_UserSettingActivity user;

	/**
	 * radio is the id of the role button to check; the tests pair radio2 with stored role 1 and
	 * radio1 with role 2.
	 */
	private void fill(String name, String path, String pwd, int radio) {
		((TextView) user.findViewById(R.id.editText1)).setText(name);
		((TextView) user.findViewById(R.id.editText2)).setText(path);
		((TextView) user.findViewById(R.id.editText3)).setText(pwd);
		((RadioButton) user.findViewById(radio)).setChecked(true);
	}

	private String field(int id) {
		return ((TextView) user.findViewById(id)).getText().toString();
	}

	/** Presses Save; when the screen closes, hands its result to the list as the system would. */
	private void save() {
		user.findViewById(R.id.button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Only a passing save closes the form; a refused one leaves a dialog with the form still
		// open, so there is no result to hand back.
		if (user.isFinishing()) {
			// The list receives the form's own intent, result code and result intent, and the idle
			// that follows lets it rebuild its rows from them.
			shadowOf(list).receiveResult(user.getIntent(), shadowOf(user).getResultCode(),
					shadowOf(user).getResultIntent());
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void listShowsEachUserWithChangeAndDelete() throws Exception {
		boxUser("alice", "/home/FileSharePath/a", "pw1", 0);
		boxUser("bob & co", "/home/FileSharePath/b", "pw2", 1);
		open();
		// The name with a space and an ampersand appears in the row exactly as stored.
		assertEquals(List.of("alice Change Delete", "bob & co Change Delete"), userRows());
	}

	@Test
	public void listPassesOverALateAnswerWithAnEmptyDescription() throws Exception {
		boxUser("alice", "/home/FileSharePath/a", "pw1", 0);
		// The list must stay open and still show its user even when an answer with an empty
		// description arrives late.
		list = openBeforeALateBlankAnswer(9, athena_GeneralSetting.class);
		assertFalse(list.isFinishing());
		assertEquals(List.of("alice Change Delete"), userRows());
	}

	@Test
	public void listIsEmptyWhenTheAthenaLoginIsLost() throws Exception {
		boxUser("alice", "/home/FileSharePath/a", "pw1", 0);
		loginAndSettle();
		// A blank admin password: the box takes it, Athena refuses it, and the app's Athena login is lost.
		muse_Settingpasswrod pwd = openAction(1, muse_Settingpasswrod.class);
		// Pressing Change with the password field untouched sends the blank password; the success
		// dialog is awaited for up to 10000 ms because the answer does not arrive within the
		// click.
		pwd.findViewById(R.id.btn_ChangePwd).performClick();
		Host.waitFor(() -> pwd.getString(R.string.FuncSucceed).equals(dialogMessage()), 10000);
		press(DialogInterface.BUTTON_POSITIVE);
		list = openAction(9, athena_GeneralSetting.class);
		// Once the Athena login is lost, the list shows no rows, although alice is still on the
		// box.
		assertEquals(List.of(), userRows());
	}

	@Test
	public void addChecksNameAndPathThenSavesTheUser() throws Exception {
		boxUser("alice", "/home/FileSharePath/a", "pw1", 0);
		open();
		list.findViewById(R.id.btnAdd).performClick();
		user = next(list, athena_UserSettingActivity.class);
		// A new user's path starts as "/". The form shows paths without the /home/FileSharePath
		// prefix, which is added on save, so "/docs" is stored as "/home/FileSharePath/docs".
		assertEquals("/", field(R.id.editText2));

		// The checks run in this order: a blank name (a single space counts as blank), an empty
		// path, then a duplicate name. Each refusal keeps the form open and shows its own message.
		fill(" ", "/docs", "secret", R.id.radio2);
		save();
		assertEquals(user.getString(R.string.lblUserNameIsNaMseeage), dialogMessage());
		fill("carol", "", "secret", R.id.radio2);
		save();
		assertEquals(user.getString(R.string.lblSharePathIsNaMseeage), dialogMessage());
		// "alice " with a trailing space is treated as the existing alice, so the name is trimmed
		// before the duplicate check.
		fill("alice ", "/docs", "secret", R.id.radio2);
		save();
		assertEquals(user.getString(R.string.lblUserExistMseeage), dialogMessage());
		// None of the refused saves reached the box.
		assertEquals(1, Host.box.athena.users.size());

		fill("carol", "/docs", "secret", R.id.radio2);
		save();
		assertTrue(user.isFinishing());
		// The new user is appended after the existing one, with role 1 for radio2 and the prefixed
		// path.
		assertEquals(List.of("alice /home/FileSharePath/a " + Wire.md5("pw1") + " 0",
				"carol /home/FileSharePath/docs " + Wire.md5("secret") + " 1"), boxUsers());
		assertEquals(List.of("alice Change Delete", "carol Change Delete"), userRows());
	}

	@Test
	public void changeShowsTheUserAndSavesTheChangedValues() throws Exception {
		boxUser("alice", "/home/FileSharePath/a", "pw1", 2);
		boxUser("bob", "/home/FileSharePath/b", "pw2", 0);
		open();
		tapRow(0, 1);
		user = next(list, athena_UserSettingActivity.class);
		assertEquals("alice", field(R.id.editText1));
		// The stored path /home/FileSharePath/a is shown as "/a", and the password as six
		// asterisks rather than its hash.
		assertEquals("/a", field(R.id.editText2));
		assertEquals("******", field(R.id.editText3));
		assertTrue(((RadioButton) user.findViewById(R.id.radio1)).isChecked());

		// Leaving the asterisks unchanged keeps the stored password: the expected hash below is
		// still that of pw1.
		fill("alicia", "/a/new", "******", R.id.radio2);
		save();
		assertTrue(user.isFinishing());
		assertEquals(List.of("alicia /home/FileSharePath/a/new " + Wire.md5("pw1") + " 1",
				"bob /home/FileSharePath/b " + Wire.md5("pw2") + " 0"), boxUsers());
		assertEquals(List.of("alicia Change Delete", "bob Change Delete"), userRows());

		tapRow(0, 1);
		user = next(list, athena_UserSettingActivity.class);
		assertEquals("alicia", field(R.id.editText1));
		assertEquals("/a/new", field(R.id.editText2));
		assertTrue(((RadioButton) user.findViewById(R.id.radio2)).isChecked());
		((TextView) user.findViewById(R.id.editText3)).setText("pw3");
		// The typed text pw3 replaces the stored hash on this save, while the name, path and role
		// stay as they were.
		save();
		assertEquals("alicia /home/FileSharePath/a/new " + Wire.md5("pw3") + " 1", boxUsers().get(0));
	}

	@Test
	public void deleteAsksThenRemovesTheUser() throws Exception {
		boxUser("alice", "/home/FileSharePath/a", "pw1", 0);
		boxUser("bob", "/home/FileSharePath/b", "pw2", 0);
		open();
		tapRow(0, 2);
		assertEquals(list.getString(R.string.lblDeleteWarningMessage), dialogMessage());
		// Cancelling the warning leaves both users on the box.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, Host.box.athena.users.size());
		tapRow(0, 2);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("bob /home/FileSharePath/b " + Wire.md5("pw2") + " 0"), boxUsers());
		assertEquals(List.of("bob Change Delete"), userRows());
	}

	@Test
	public void deleteRefusedByTheBoxShowsTheError() throws Exception {
		boxUser("alice", "/home/FileSharePath/a", "pw1", 0);
		boxUser("bob", "/home/FileSharePath/b", "pw2", 0);
		// Marking alice as transferring makes the box refuse her deletion; the list then shows the
		// failure message and keeps both rows.
		Host.box.athena.transferring.add("alice");
		open();
		tapRow(0, 2);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(list.getString(R.string.lblDeleteFailedWarningMessage), dialogMessage());
		assertEquals(2, Host.box.athena.users.size());
		assertEquals(List.of("alice Change Delete", "bob Change Delete"), userRows());
	}
}
