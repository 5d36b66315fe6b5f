/*
 * Tests the date/time and maintenance screens, each started by Intent from the admin screen after
 * loginAndSettle. The box clock is modelled by Host.box.clockOffset and Host.box.zone. setClock
 * stores the gap between a wanted local time in the box zone and now, and boxClock adds that gap
 * back, so a test can preset the box time and later read what the screen set. timeScreen holds the
 * date/time controller so that closeTime can stop it, both after every test and in the middle of a
 * test before reopening. The maintenance tests check that each reset returns to the main screen,
 * and what the box holds afterwards.
 */
package net.jaldanix.iottools;

import static net.jaldanix.iottools.MuseSettingsTest.okBackToMain;
import static net.jaldanix.iottools.MuseSettingsTest.text;
import static net.jaldanix.iottools.MuseSettingsTest.type;
import static net.jaldanix.iottools.MuseSettingsTest.waitMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.Host;

/** The two Muse screens that nothing in the app starts (date/time, maintenance), started by Intent after a login. */
@RunWith(RobolectricTestRunner.class)
public class MuseTimeMaintainTest extends AppTest {
	/**
	 * Null while no date/time screen is open, so closeTime skips tests that never opened one.
	 */
	private ActivityController<muse_SettingTime> timeScreen;

	/** Opens the date/time screen by Intent and waits for its QUERY DATETIME answer. */
	private muse_SettingTime openTime() {
		timeScreen = Robolectric.buildActivity(muse_SettingTime.class, new Intent(admin, muse_SettingTime.class)).setup();
		muse_SettingTime time = timeScreen.get();
		// The Manual button shows the box time once the query is answered; a leading four-digit
		// year shows that the answer has arrived.
		Host.waitFor(() -> text(time, R.id.btn_Manual).matches("\\d{4}-.*"), 10000);
		return time;
	}

	/** Closes the date/time screen, so that its listener reads no more. */
	@After
	public void closeTime() {
		if (timeScreen != null)
			timeScreen.pause().stop().destroy();
		timeScreen = null;
	}

	private static String zoneShown(muse_SettingTime time) {
		return ((Spinner) time.findViewById(R.id.spn_TimeZone)).getSelectedItem().toString();
	}

	private static void setClock(LocalDateTime t) {
		// Example: if the wanted time is one hour ahead of now in the box zone, clockOffset
		// becomes 3 600 000 ms.
		Host.box.clockOffset = t.atZone(ZoneId.of(Host.box.zone)).toInstant().toEpochMilli() - System.currentTimeMillis();
	}

	private static LocalDateTime boxClock() {
		// Reads now in the box zone and adds the offset, the inverse of setClock, so both ends use
		// the same zone.
		return LocalDateTime.now(ZoneId.of(Host.box.zone)).plus(Duration.ofMillis(Host.box.clockOffset));
	}

	@Test
	public void queryFillsTheScreenAndTheNtpServerIsSaved() {
		Host.box.zone = "America/New_York";
		Host.box.ntpServer = "time.example.org";
		setClock(LocalDateTime.of(2031, 5, 6, 7, 8, 0));
		loginAndSettle();
		muse_SettingTime time = openTime();
		// America/New_York is shown in the spinner as (UTC-05:00) New York.
		assertEquals("(UTC-05:00) New York", zoneShown(time));
		assertEquals("time.example.org", text(time, R.id.txt_SycServer));
		assertEquals("2031-05-06 07:08", text(time, R.id.btn_Manual));
		assertTrue(((CheckBox) time.findViewById(R.id.chk_Auto)).isChecked());

		// An empty NTP server makes the update fail with lblUpdateTimeFailed, and the saved server
		// stays.
		type(time, R.id.txt_SycServer, "");
		time.findViewById(R.id.btn_ChangeTime).performClick();
		waitMessage(time, R.string.lblUpdateTimeFailed, 10000);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("time.example.org", Host.box.ntpServer);

		Spinner zones = time.findViewById(R.id.spn_TimeZone);
		// Selects the spinner entry by its label; the box then stores that entry as Asia/Taipei.
		for (int i = 0; i < zones.getCount(); i++)
			if (zones.getItemAtPosition(i).equals("(UTC+08:00) Taipei"))
				zones.setSelection(i);
		type(time, R.id.txt_SycServer, "ntp.example.net");
		// The spinner reports the selection on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		time.findViewById(R.id.btn_ChangeTime).performClick();
		waitMessage(time, R.string.FuncSucceed, 10000);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(time.isFinishing());
		assertEquals("ntp.example.net", Host.box.ntpServer);
		assertEquals("Asia/Taipei", Host.box.zone);

		// The first screen is closed before reopening so its listener stops reading; the new
		// screen must show the saved zone and server.
		closeTime();
		time = openTime();
		assertEquals("(UTC+08:00) Taipei", zoneShown(time));
		assertEquals("ntp.example.net", text(time, R.id.txt_SycServer));
	}

	@Test
	public void manualTimeIsSetInTheBoxZone() {
		loginAndSettle();
		muse_SettingTime time = openTime();
		((CheckBox) time.findViewById(R.id.chk_Manual)).performClick();
		time.findViewById(R.id.btn_Manual).performClick();
		DatePickerDialog date = (DatePickerDialog) dialog();
		// DatePicker months count from zero, so 0 is January and the date is 2030-01-02.
		date.updateDate(2030, 0, 2);
		press(DialogInterface.BUTTON_POSITIVE);
		TimePickerDialog clock = (TimePickerDialog) dialog();
		clock.updateTime(3, 4);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("2030-01-02 03:04", text(time, R.id.btn_Manual));
		time.findViewById(R.id.btn_ChangeTime).performClick();
		waitMessage(time, R.string.FuncSucceed, 10000);
		assertEquals("Asia/Taipei", Host.box.zone);
		// The box clock should read the picked 03:04 plus the few seconds since it was sent, so
		// the gap must be from 0 up to 10 s.
		long off = Duration.between(LocalDateTime.of(2030, 1, 2, 3, 4, 0), boxClock()).getSeconds();
		assertTrue("box clock off by " + off + " s", off >= 0 && off < 10);

		press(DialogInterface.BUTTON_POSITIVE);
		closeTime();
		// A reopened screen shows the time that was set, to the minute.
		assertEquals("2030-01-02 03:04", text(openTime(), R.id.btn_Manual));
	}

	@Test
	public void syncSetsTheBoxToThePhoneTime() {
		// The box clock is preset years away, so a match with the phone time can only come from
		// the sync.
		setClock(LocalDateTime.of(2020, 2, 3, 4, 5, 6));
		loginAndSettle();
		muse_SettingTime time = openTime();
		((CheckBox) time.findViewById(R.id.chk_Sync)).performClick();
		time.findViewById(R.id.btn_ChangeTime).performClick();
		waitMessage(time, R.string.FuncSucceed, 10000);
		// The phone sends its own local time as the box's time in the box's zone.
		long off = Duration.between(LocalDateTime.now(), boxClock()).abs().getSeconds();
		assertTrue("box clock off by " + off + " s", off < 10);
		assertEquals("Asia/Taipei", Host.box.zone);
	}

	@Test
	public void boxHangingUpOnTheQueryGivesDisconnected() {
		loginAndSettle();
		// hangUp is set before the screen is built, so the query it sends on opening meets the
		// hang-up, and OK leads to the main screen.
		Host.box.hangUp = true;
		timeScreen = Robolectric.buildActivity(muse_SettingTime.class, new Intent(admin, muse_SettingTime.class)).setup();
		muse_SettingTime time = timeScreen.get();
		waitMessage(time, R.string.Disconnected, 10000);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(muse_MainActivity.class.getName(), shadowOf(time).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void boxSilentOnTheQueryGivesUpAfterTheSecondTimeout() {
		loginAndSettle();
		// Silence from the start means the opening query itself times out twice before the screen
		// gives up.
		Host.box.silent = true;
		timeScreen = Robolectric.buildActivity(muse_SettingTime.class, new Intent(admin, muse_SettingTime.class)).setup();
		muse_SettingTime time = timeScreen.get();
		waitMessage(time, R.string.lblTimeout, 20000);
		okBackToMain(time);
	}

	private muse_SettingMaintain openMaintain() {
		loginAndSettle();
		return start(muse_SettingMaintain.class, new Intent(admin, muse_SettingMaintain.class));
	}

	private static void waitBackToMain(muse_SettingMaintain m) {
		// A reset ends in the background, so the test polls for up to 15 s for the main-screen
		// intent.
		Host.waitFor(() -> shadowOf(m).peekNextStartedActivity() != null, 15000);
		assertEquals(muse_MainActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void softResetAfterTheConfirmGoesBackToTheMainScreen() {
		muse_SettingMaintain m = openMaintain();
		// A name set on the box before a soft reset is kept, so a soft reset does not restore
		// defaults.
		Host.box.name = "Lab Gate";
		m.findViewById(R.id.btn_softreset).performClick();
		assertEquals(m.getString(R.string.lblRUsureSoft), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		waitBackToMain(m);
		assertEquals("Lab Gate", Host.box.name);
	}

	@Test
	public void boxSilentOnAResetGivesUpAfterTheSecondTimeout() {
		muse_SettingMaintain m = openMaintain();
		Host.box.silent = true;
		m.findViewById(R.id.btn_softreset).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		waitMessage(m, R.string.lblTimeout, 20000);
		okBackToMain(m);
	}

	@Test
	public void hardResetRestoresTheDefaultsAndThe12345Password() {
		// The user port, name and password are changed before the hard reset; afterwards the
		// password is 12345 and the user port 18002 again.
		Host.box.userPort = 18012;
		muse_SettingMaintain m = openMaintain();
		Host.box.name = "Lab Gate";
		Host.box.adminPassword = "Gate2024";
		m.findViewById(R.id.btn_hardreset).performClick();
		assertEquals(m.getString(R.string.lblRUsureHard), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		waitBackToMain(m);
		assertEquals("12345", Host.box.adminPassword);
		assertEquals(18002, Host.box.userPort);

		main.findViewById(R.id.butRefresh).performClick();
		waitSearchEnd();
		// The next search lists the box under the name UniGate-01 again.
		assertEquals(List.of("UniGate-01 127.0.0.1"), rows());
		tapBox();
		enterPassword("12345", false);
		openAdmin();
		// A login with 12345 after the reset reaches all fourteen rows.
		assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13), actions());
	}
}
