/*
 * Base for the UI tests. It resets Host before each test, builds every activity through a tracked
 * Robolectric controller, and tears them all down newest first afterwards. The helpers follow the
 * user's path: start the main screen and wait for the search to end, tap the first box, fill in
 * the password dialog, then open the admin screen and read its action rows. From there a test can
 * open an action's screen or go back down the stack. The dialog helpers always act on the most
 * recent AlertDialog.
 */
package net.jaldanix.iottools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Host;

/** Drives the app from its start, as a user would, against the stand-ins. */
public abstract class AppTest {
	/**
	 * Controllers are kept in start order. tearDown and backTo walk the list from its end, so the
	 * top screens close first.
	 */
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();
	protected muse_MainActivity main;
	protected muse_adminActivity2 admin;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@After
	public void tearDown() {
		// Reverses the list in place. That is harmless because JUnit makes a new instance for each
		// test.
		Collections.reverse(started);
		for (ActivityController<?> c : started)
			c.pause().stop().destroy();
	}

	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		started.add(c);
		return c.get();
	}

	/** Opens the screen that "from" started last. */
	protected <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails and names the intent actually found, or null when nothing was started, instead of
		// opening the wrong screen.
		if (intent == null || !intent.getComponent().getClassName().equals(cls.getName()))
			throw new AssertionError("not started: " + cls.getSimpleName() + ", but " + intent);
		return start(cls, intent);
	}

	protected void startMain() {
		main = start(muse_MainActivity.class, null);
		waitSearchEnd();
	}

	protected void waitSearchEnd() {
		// Waits for the refresh button to become enabled, which is taken as the end of a search
		// round.
		Host.waitFor(() -> main.findViewById(R.id.butRefresh).isEnabled(), 15000);
	}

	/** The rows of the main screen: name and IP. */
	protected List<String> rows() {
		ListView list = main.findViewById(R.id.MuseList);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.museName)).getText() + " "
					+ ((TextView) row.findViewById(R.id.museParms)).getText());
		}
		return rows;
	}

	protected static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The message of the dialog on top, unless it is only a progress dialog. */
	protected static String dialogMessage() {
		AlertDialog d = dialog();
		// Returns null when there is no dialog, when it has been dismissed, or when it is a
		// ProgressDialog (a subclass of AlertDialog). Callers can therefore wait for a real
		// message.
		return d == null || !d.isShowing() || d instanceof ProgressDialog ? null : shadowOf(d).getMessage().toString();
	}

	protected void tapBox() {
		ListView list = main.findViewById(R.id.MuseList);
		// Always taps row 0, so every test expects the box to be the first row found.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
	}

	/** Presses a button of the dialog on top. */
	protected static void press(int which) {
		dialog().getButton(which).performClick();
		// Idling the main looper runs whatever the click posted before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the password in the open password dialog and presses OK. */
	protected void enterPassword(String password, boolean remember) {
		AlertDialog d = dialog();
		((TextView) d.findViewById(R.id.txtUserPwd)).setText(password);
		((CheckBox) d.findViewById(R.id.savepassword)).setChecked(remember);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** From the start: finds the box, taps it, logs in; waits for the action list or a dialog. */
	protected muse_adminActivity2 login(String password) {
		startMain();
		tapBox();
		enterPassword(password, false);
		return openAdmin();
	}

	/**
	 * Logs in and waits until the admin screen has the answer to its QUERY MRS ID: its listener then
	 * ends, and the next screen's listener alone reads the admin connection.
	 */
	protected muse_adminActivity2 loginAndSettle() {
		login("12345");
		Host.waitFor(() -> admin.tcpEar == null || !admin.tcpEar.isAlive(), 10000);
		return admin;
	}

	protected muse_adminActivity2 openAdmin() {
		admin = next(main, muse_adminActivity2.class);
		// Waits for either outcome, rows or a message dialog, so the same helper serves both
		// successful and failing logins.
		Host.waitFor(() -> actions().size() > 0 || dialogMessage() != null, 20000);
		return admin;
	}

	/** The numbers of the admin screen's action rows. */
	protected List<Integer> actions() {
		ListView list = admin.findViewById(R.id.lstAdminAction);
		List<Integer> nos = new ArrayList<Integer>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			nos.add(((all_activityItem) list.getAdapter().getItem(i)).getNo());
		return nos;
	}

	/** Taps the admin screen's action row with that number and opens its screen. */
	protected <T extends Activity> T openAction(int no, Class<T> cls) {
		ListView list = admin.findViewById(R.id.lstAdminAction);
		// Finds the row by its number, because a failed product login removes rows and shifts the
		// positions of the rest.
		int pos = actions().indexOf(no);
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		return next(admin, cls);
	}

	/**
	 * Logs in to a box that answers commands a second late and with an empty Description, and opens
	 * that action's screen at once: the answer to the admin screen's query reaches the screen's
	 * listener, which has had it once this returns.
	 */
	protected <T extends Activity> T openBeforeALateBlankAnswer(int no, Class<T> cls) {
		Host.box.blank = true;
		Host.box.delay = 1000;
		login("12345");
		T screen = openAction(no, cls);
		// Waiting until 2000 ms from now gives the answer delayed by 1000 ms time to arrive. The
		// 5000 ms limit only bounds the wait.
		long answered = System.currentTimeMillis() + 2000;
		Host.waitFor(() -> System.currentTimeMillis() > answered, 5000);
		return screen;
	}

	/** Back on the main screen as the app's CLEAR_TOP intents bring it: the screens above it close, it shows again. */
	protected void backToMain() {
		backTo(main);
	}

	/** Back on that screen: the screens above it close, it shows again. */
	protected void backTo(Activity screen) {
		// Walks from the newest controller. Each controller above the target is removed and
		// destroyed, and the target is then paused, stopped, restarted and resumed. If screen was
		// never started, every controller is destroyed.
		for (int i = started.size() - 1; i >= 0; i--) {
			ActivityController<?> c = started.get(i);
			if (c.get() == screen) {
				c.pause().stop().restart().resume();
				return;
			}
			started.remove(i).pause().stop().destroy();
		}
	}

	/** From the screen on top: back to the main screen, taps the box and logs in again. */
	protected muse_adminActivity2 loginAgain(String password) {
		backToMain();
		waitSearchEnd();
		tapBox();
		enterPassword(password, false);
		return openAdmin();
	}
}
