/*
 * Tests three Hercules settings screens reached from the admin list: general (row 11), time (row
 * 3) and maintenance (row 5), each checked against fields of Host.box. A save is confirmed by the
 * FuncSucceed dialog and then by reopening the screen and reading the values back. The time tests
 * wait for the loading dialog to close before reading, and compare clocks to within two minutes.
 * The maintenance tests follow the confirm dialog into a countdown ProgressDialog and end it early
 * by interrupting the activity's progThread through reflection.
 */
package net.jaldanix.iottools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Hercules;
import stubs.Host;
import stubs.Wire;

/** The Hercules box settings of the admin list: general (row 11), time (row 3), maintenance (row 5). */
@RunWith(RobolectricTestRunner.class)
public class HerculesSettingsTest extends AppTest {
	private static CheckBox check(Activity a, int id) {
		return a.findViewById(id);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void generalSettingsShowAndSaveTheGatewayName() {
		// With os set to "W", the AutoRun and Minimize boxes are shown; otherwise they are hidden,
		// as the refusal test checks.
		Host.box.hercules.os = "W";
		login("12345");
		hercules_SettingGeneral general = openAction(11, hercules_SettingGeneral.class);
		assertEquals("Hercules-01", text(general, R.id.txt_GWName));
		assertTrue(check(general, R.id.chk_Audio).isChecked());
		assertEquals(View.VISIBLE, general.findViewById(R.id.chk_AutoRun).getVisibility());
		assertFalse(check(general, R.id.chk_AutoRun).isChecked());
		((EditText) general.findViewById(R.id.txt_GWName)).setText("Hall 2");
		check(general, R.id.chk_Audio).performClick();
		check(general, R.id.chk_Minimize).performClick();
		// The name field has focus when OK is pressed; the next test covers a save with no field
		// focused.
		shadowOf(general).setCurrentFocus(general.findViewById(R.id.txt_GWName));
		general.findViewById(R.id.btn_OK).performClick();
		assertEquals(general.getString(R.string.FuncSucceed), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(general.isFinishing());

		hercules_SettingGeneral again = openAction(11, hercules_SettingGeneral.class);
		assertEquals("Hall 2", text(again, R.id.txt_GWName));
		// Audio was toggled off and Minimize on; AutoRun, never touched, stays off.
		assertFalse(check(again, R.id.chk_Audio).isChecked());
		assertFalse(check(again, R.id.chk_AutoRun).isChecked());
		assertTrue(check(again, R.id.chk_Minimize).isChecked());
	}

	@Test
	public void generalSettingsSaveWithNoFieldFocused() {
		login("12345");
		hercules_SettingGeneral general = openAction(11, hercules_SettingGeneral.class);
		check(general, R.id.chk_Audio).performClick();
		general.findViewById(R.id.btn_OK).performClick();
		assertEquals(general.getString(R.string.FuncSucceed), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(check(openAction(11, hercules_SettingGeneral.class), R.id.chk_Audio).isChecked());
	}

	@Test
	public void generalSettingsRefuseAnEmptyNameOrSpecialCharacters() {
		login("12345");
		hercules_SettingGeneral general = openAction(11, hercules_SettingGeneral.class);
		assertEquals(View.GONE, general.findViewById(R.id.chk_AutoRun).getVisibility());
		assertEquals(View.GONE, general.findViewById(R.id.chk_Minimize).getVisibility());
		EditText name = general.findViewById(R.id.txt_GWName);
		shadowOf(general).setCurrentFocus(name);
		// An empty name and names containing / or : are each refused with the same message, and
		// the form stays open; the bad value labels a failing case.
		for (String bad : List.of("", "Hall/2", "Hall:2")) {
			name.setText(bad);
			general.findViewById(R.id.btn_OK).performClick();
			assertEquals(bad, general.getString(R.string.strUnAcceptable), dialogMessage());
			press(DialogInterface.BUTTON_POSITIVE);
			assertFalse(general.isFinishing());
		}
		// Closing without a save leaves the box's name as it was.
		general.finish();
		assertEquals("Hercules-01", text(openAction(11, hercules_SettingGeneral.class), R.id.txt_GWName));
	}

	@Test
	public void generalSettingsPassOverALateAnswerWithAnEmptyDescription() {
		// Even when the load answer arrives late with an empty description, OK still saves.
		hercules_SettingGeneral general = openBeforeALateBlankAnswer(11, hercules_SettingGeneral.class);
		general.findViewById(R.id.btn_OK).performClick();
		assertEquals(general.getString(R.string.FuncSucceed), dialogMessage());
	}

	/** Opens the time screen and waits until it has loaded the box's settings. */
	private hercules_SettingTime openTime() {
		hercules_SettingTime time = openAction(3, hercules_SettingTime.class);
		// Loading shows a dialog; the screen is ready once no dialog is showing, waited for up to
		// 10000 ms.
		Host.waitFor(() -> !dialog().isShowing(), 10000);
		return time;
	}

	private static LocalDateTime shownTime(hercules_SettingTime time) {
		// Parses the text of btn_Manual, e.g. "2030/5/17-10:20:00"; the single-letter pattern
		// fields also accept numbers without padding.
		return LocalDateTime.parse(text(time, R.id.btn_Manual), DateTimeFormatter.ofPattern("y/M/d-H:m:s"));
	}

	private static void assertNear(LocalDateTime expected, LocalDateTime actual) {
		// Allows up to 120 seconds either way, because the shown time and the expected time are
		// taken at different moments.
		assertTrue(expected + " vs " + actual, Math.abs(Duration.between(expected, actual).getSeconds()) < 120);
	}

	@Test
	public void timeLoadsTheBoxAndSavesAnNtpServerWithItsZone() {
		login("12345");
		hercules_SettingTime time = openTime();
		assertTrue(check(time, R.id.chk_Auto).isChecked());
		assertEquals("pool.ntp.org", text(time, R.id.txt_SycServer));
		assertEquals("(UTC+08:00) Taipei", ((Spinner) time.findViewById(R.id.spn_TimeZone)).getSelectedItem());
		// The box starts in the Taipei zone, with a shown time near the current time there.
		assertNear(LocalDateTime.now(ZoneId.of("Asia/Taipei")), shownTime(time));

		Spinner zones = time.findViewById(R.id.spn_TimeZone);
		// Picks the zone by its display text; the box then stores the matching zone ID,
		// Europe/Berlin.
		for (int i = 0; i < zones.getCount(); i++)
			if (zones.getItemAtPosition(i).equals("(UTC+01:00) Berlin"))
				zones.setSelection(i);
		((EditText) time.findViewById(R.id.txt_SycServer)).setText("time.example.org");
		time.findViewById(R.id.btn_OK).performClick();
		assertEquals(time.getString(R.string.FuncSucceed), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(time.isFinishing());
		assertEquals("Europe/Berlin", Host.box.zone);
		assertEquals("time.example.org", Host.box.ntpServer);

		hercules_SettingTime again = openTime();
		assertTrue(check(again, R.id.chk_Auto).isChecked());
		assertEquals("time.example.org", text(again, R.id.txt_SycServer));
		assertEquals("(UTC+01:00) Berlin", ((Spinner) again.findViewById(R.id.spn_TimeZone)).getSelectedItem());
	}

	@Test
	public void timeSavesAManualDateAndTime() {
		login("12345");
		hercules_SettingTime time = openTime();
		check(time, R.id.chk_Manual).performClick();
		assertTrue(time.findViewById(R.id.btn_Manual).isEnabled());
		// DatePickerDialog months count from 0, so month 4 below is May and is shown as 2030/5/17.
		time.findViewById(R.id.btn_Manual).performClick();
		((DatePickerDialog) dialog()).updateDate(2030, 4, 17);
		press(DialogInterface.BUTTON_POSITIVE);
		((TimePickerDialog) dialog()).updateTime(10, 20);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("2030/5/17-10:20:00", text(time, R.id.btn_Manual));
		time.findViewById(R.id.btn_OK).performClick();
		assertEquals(time.getString(R.string.FuncSucceed), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);

		hercules_SettingTime again = openTime();
		assertTrue(check(again, R.id.chk_Manual).isChecked());
		assertFalse(check(again, R.id.chk_Auto).isChecked());
		// The clock has run on since the save, so the shown time is compared loosely.
		assertNear(LocalDateTime.of(2030, 5, 17, 10, 20), shownTime(again));
	}

	@Test
	public void timeSyncsWithThePhoneButRefusesSpecialCharactersInTheServer() {
		// The box clock starts 400 days behind, in milliseconds, and a refused save must leave
		// this offset untouched.
		Host.box.clockOffset = -86_400_000L * 400;
		login("12345");
		hercules_SettingTime time = openTime();
		check(time, R.id.chk_Sync).performClick();
		EditText server = time.findViewById(R.id.txt_SycServer);
		// A colon makes the server unacceptable, and the save is refused before any sync.
		server.setText("pool.ntp.org:123");
		time.findViewById(R.id.btn_OK).performClick();
		assertEquals(time.getString(R.string.strUnAcceptable), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(-86_400_000L * 400, Host.box.clockOffset);

		// With sync to phone checked, an empty server is accepted, and the box then shows a time
		// near the phone's.
		server.setText("");
		time.findViewById(R.id.btn_OK).performClick();
		assertEquals(time.getString(R.string.FuncSucceed), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);

		hercules_SettingTime again = openTime();
		assertTrue(check(again, R.id.chk_Sync).isChecked());
		assertNear(LocalDateTime.now(), shownTime(again));
	}

	@Test
	public void timeFailsWhenTheBoxRefusesEitherSave() {
		login("12345");
		hercules_SettingTime time = openTime();
		((EditText) time.findViewById(R.id.txt_SycServer)).setText("pool ntp org");
		// Spaces in the server pass the screen's own check but the box refuses the save, so the
		// screen shows a network error, closes, and the server stays as it was.
		time.findViewById(R.id.btn_OK).performClick();
		assertEquals(time.getString(R.string.FuncNetError), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(time.isFinishing());
		assertEquals("pool.ntp.org", Host.box.ntpServer);
	}

	@Test
	public void timePassesOverALateAnswerWithAnEmptyDescription() {
		hercules_SettingTime time = openBeforeALateBlankAnswer(3, hercules_SettingTime.class);
		assertEquals("pool.ntp.org", text(time, R.id.txt_SycServer));
		time.findViewById(R.id.btn_OK).performClick();
		assertEquals(time.getString(R.string.FuncSucceed), dialogMessage());
	}

	/** The text the countdown dialog shows. */
	private static String countdown() {
		// The countdown is a ProgressDialog whose message joins lblSysProcessing, the seconds left
		// and lblSysSec, as counting builds it.
		return shadowOf((ProgressDialog) dialog()).getMessage().toString();
	}

	private static String counting(Activity a, int sec) {
		return a.getString(R.string.lblSysProcessing) + " " + sec + a.getString(R.string.lblSysSec);
	}

	/** Waits for the countdown's next second, then ends its wait early, as its time-out would. */
	private void endCountdown(hercules_MaintainActivity m, int from) throws Exception {
		// Seeing from - 1 shows that the countdown ticks. Interrupting progThread, reached by
		// reflection, then ends it the way its time-out would.
		Host.waitFor(() -> countdown().equals(counting(m, from - 1)), 5000);
		Field f = hercules_MaintainActivity.class.getDeclaredField("progThread");
		f.setAccessible(true);
		((Thread) f.get(m)).interrupt();
		// The countdown's end starts muse_MainActivity with FLAG_ACTIVITY_CLEAR_TOP, so the
		// activities above it in the task are cleared.
		Host.waitFor(() -> shadowOf(m).peekNextStartedActivity() != null, 5000);
		Intent next = shadowOf(m).getNextStartedActivity();
		assertEquals(muse_MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void maintenanceRestartsTheMachine() throws Exception {
		login("12345");
		hercules_MaintainActivity m = openAction(5, hercules_MaintainActivity.class);
		// The time taken before the press shows that the restart happened after it.
		long before = System.currentTimeMillis();
		m.findViewById(R.id.btn_ReStart).performClick();
		assertEquals(m.getString(R.string.lblRUsureSoft), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(counting(m, 60), countdown());
		assertTrue(Host.box.hercules.machineRestarted >= before);
		endCountdown(m, 60);
	}

	@Test
	public void maintenanceRestartsTheServiceWithASoftReset() throws Exception {
		login("12345");
		hercules_MaintainActivity m = openAction(5, hercules_MaintainActivity.class);
		long before = System.currentTimeMillis();
		m.findViewById(R.id.btn_ReService).performClick();
		assertEquals(m.getString(R.string.lblSysReService), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		// A service restart counts down from 30, and the Muse restart it also causes can land
		// later, hence the wait.
		assertEquals(counting(m, 30), countdown());
		assertTrue(Host.box.hercules.serviceRestarted >= before);
		Host.waitFor(() -> Host.box.museRestarted >= before, 5000);
		endCountdown(m, 30);
	}

	@Test
	public void factoryResetResetsEveryServiceAndTheNextLoginUsesTheFactoryPassword() throws Exception {
		// The box starts with the password abc everywhere and a Hermes account enabled, so every
		// change the reset makes is visible.
		Host.box.adminPassword = "abc";
		Host.box.name = "Office";
		Host.box.hercules.adminMd5 = Wire.md5("abc");
		Host.box.hercules.userMd5 = Wire.md5("user");
		Host.box.athena.admin = Wire.md5("abc");
		Host.box.athena.hermesEnable = "Y";
		Host.box.athena.hermesAccount = "owner@example.com";
		login("abc");
		hercules_MaintainActivity m = openAction(5, hercules_MaintainActivity.class);
		m.findViewById(R.id.btn_Reset).performClick();
		assertEquals(m.getString(R.string.lblSysReSet), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		// The reset counts down from 20; the services are reset while it runs, so each change is
		// waited for.
		assertEquals(counting(m, 20), countdown());
		Host.waitFor(() -> "admin".equals(Host.box.athena.hermesAccount), 10000);
		assertEquals("N", Host.box.athena.hermesEnable);
		// Afterwards Hermes is off, with account admin and password 12345, and both Athena's admin
		// and the Hercules user hold Wire.md5 of 12345.
		assertEquals("12345", Host.box.athena.hermesPassword);
		assertEquals(Wire.md5("12345"), Host.box.athena.admin);
		assertEquals(Wire.md5("12345"), Host.box.hercules.userMd5);
		Host.waitFor(() -> "UniGate-01".equals(Host.box.name), 5000);
		endCountdown(m, 20);

		// A new login with 12345 must succeed and offer all 14 actions, 0 to 13.
		loginAgain("12345");
		assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13), actions());
	}

	@Test
	public void maintenanceFailsWithoutTheHerculesLogin() {
		// With this adminMd5 the Hercules login fails, so the reset stops with a network error and
		// the Athena and box passwords stay 12345.
		Host.box.hercules.adminMd5 = "0";
		login("12345");
		hercules_MaintainActivity m = openAction(5, hercules_MaintainActivity.class);
		m.findViewById(R.id.btn_Reset).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(m.getString(R.string.FuncNetError), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(m.isFinishing());
		assertEquals(Wire.md5("12345"), Host.box.athena.admin);
		assertEquals("12345", Host.box.adminPassword);
	}
}
