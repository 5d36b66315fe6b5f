/*
 * Exercises three HermesDDS settings screens against two stubs: Host.box for the box and
 * Host.cloud for the member and device registry. setUp seeds the box with a member, a device name
 * and Enable on, and adds that member with its password to the cloud, so every test starts from a
 * known account. Static helpers type into fields, read the dialog on top, pick list entries and
 * fill entry dialogs; several go through Host.waitFor, since answers come after a round trip. The
 * muse screen is reached as admin row 4, while the hercules and athena screens are started by
 * Intent from admin.
 */
package net.jaldanix.iottools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import net.jaldanix.WebServices.ErrorMapping;
import net.jaldanix.herculestools.hercules_Common;
import net.jaldanix.herculestools.hercules_HermesInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.HermesCloud;
import stubs.Host;

/** The HermesDDS settings: muse_SettingHermesDDS (admin row 4), hercules_SettingHermesDDS and athena_HermesActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingHermesDDSTest extends AppTest {
	/**
	 * PWD is the cloud password of OWNER; the tests type any other value to get error W00005.
	 */
	static final String OWNER = "owner@example.com", PWD = "secret";

	@Before
	@Override
	public void setUp() throws Exception {
		// The base setup runs first, so the stubs exist before they are seeded here.
		super.setUp();
		Host.box.mrsMemberId = OWNER;
		Host.box.mrsDevice = "Gate-1";
		Host.box.mrsEnable = "TRUE";
		Host.cloud.addMember(OWNER, PWD, "Owner");
	}

	private muse_SettingHermesDDS openSettings() {
		// A plain login, without loginAndSettle; only the timeout test settles first.
		login("12345");
		return openAction(4, muse_SettingHermesDDS.class);
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void check(Activity a, int id) {
		((CheckBox) a.findViewById(id)).setChecked(true);
	}

	/** The message of the alert dialog on top; null for none, a progress dialog or one without a message. */
	static String shown() {
		// The message counts only while the dialog shows; ProgressDialog is an AlertDialog
		// subclass and is skipped, so a spinner never passes for an answer.
		AlertDialog d = dialog();
		if (d == null || !d.isShowing() || d instanceof ProgressDialog)
			return null;
		CharSequence m = shadowOf(d).getMessage();
		return m == null ? null : m.toString();
	}

	static String waitShown() {
		Host.waitFor(() -> shown() != null, 20000);
		// Reads shown() again once the wait ends, rather than keeping the value seen inside the
		// wait.
		return shown();
	}

	/** Waits for the single-choice list on top, picks an entry and presses OK; returns the entries. */
	static List<String> pick(int which) {
		// A dialog with a list view is taken as the single-choice list. Items are read before the
		// click, so with Hub-2 and Hub-3 listed, pick(1) selects Hub-3 and returns [Hub-2, Hub-3].
		Host.waitFor(() -> dialog() != null && dialog().isShowing() && dialog().getListView() != null, 20000);
		CharSequence[] items = shadowOf(dialog()).getItems();
		shadowOf(dialog()).clickOnItem(which);
		press(DialogInterface.BUTTON_POSITIVE);
		return List.of(items).stream().map(CharSequence::toString).toList();
	}

	/** The dialog on top that shows this view, with the fields set; then OK. */
	static void fillAndOk(int[] ids, String... values) {
		// Only the first id is waited for, then each id gets the value at the same index; a
		// shorter values array throws ArrayIndexOutOfBoundsException.
		Host.waitFor(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(ids[0]) != null, 20000);
		for (int i = 0; i < ids.length; i++)
			((TextView) dialog().findViewById(ids[i])).setText(values[i]);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	static String error(Activity a, String code) {
		// Maps a cloud error code to the text the app shows for it, so the tests compare with the
		// same wording.
		return ErrorMapping.getErrorCodeString(a, code);
	}

	static hercules_HermesInfo herculesHermes() {
		// LOAD_HERMES_INFO is called before every read, and the first entry of GET_HERMES_INFO is
		// taken as the hercules settings.
		hercules_Common.SDK.LOAD_HERMES_INFO();
		return (hercules_HermesInfo) hercules_Common.SDK.GET_HERMES_INFO().get(0);
	}

	static String registered(Activity a, HermesCloud.Device d) {
		// The expected text after a green card: FuncSucceed, then the device's expiry date and
		// service plan, each on its own line.
		return a.getString(R.string.FuncSucceed) + "\n" + a.getString(R.string.lblExpiryDate) + d.endDate + "\n"
				+ a.getString(R.string.lblServicePlan) + d.servicePlan;
	}

	@Test
	public void museSaveRegistersEachDeviceAndSetsTheBox() {
		muse_SettingHermesDDS s = openSettings();
		assertEquals(OWNER, text(s, R.id.edHermesID));
		assertEquals("Gate-1", text(s, R.id.edDevId));
		assertTrue(((CheckBox) s.findViewById(R.id.chk_EnableDDS)).isChecked());
		type(s, R.id.edHermesPWD, PWD);
		check(s, R.id.chk_EnableDDS_hercules);
		type(s, R.id.txt_DDSName_hercules, "Hub-1");
		check(s, R.id.chk_EnableDDS_athena);
		type(s, R.id.txt_DDSName_athena, "Files-1");
		s.findViewById(R.id.btn_OK).performClick();

		// the part that answers last shows its success message
		String msg = waitShown();
		assertTrue(msg, msg.equals(s.getString(R.string.FuncSucceed))
				|| msg.equals(s.getString(R.string.lblSaveHermessettingOKMessage)));
		assertEquals(PWD, Host.box.mrsPassword);
		assertEquals("TRUE", Host.box.mrsEnable);
		// The cloud holds role 3 for the muse device Gate-1 and role 4 for Hub-1, and the new hub
		// gets the "90 Day-Trial" plan.
		assertEquals(3, Host.cloud.device(OWNER, "Gate-1").roleType);
		HermesCloud.Device hub = Host.cloud.device(OWNER, "Hub-1");
		assertEquals(4, hub.roleType);
		assertEquals("90 Day-Trial", hub.servicePlan);
		hercules_HermesInfo info = herculesHermes();
		// Joining the fields with "|" lets one assertion show all three on failure.
		assertEquals("Y|" + OWNER + "|Hub-1", info.HermesEnable + "|" + info.RoleID + "|" + info.RoleName);
		assertEquals("Y|" + OWNER + "|Files-1", Host.box.athena.hermesEnable + "|" + Host.box.athena.hermesAccount + "|"
				+ Host.box.athena.hermesDeviceName);
	}

	@Test
	public void museSaveChecksItsFieldsAndTheCloudPassword() {
		muse_SettingHermesDDS s = openSettings();
		// A blank device id and a blank password are both listed after FuncIncorrectValue, each
		// label followed by a newline.
		type(s, R.id.edDevId, "");
		s.findViewById(R.id.btn_OK).performClick();
		assertEquals(s.getString(R.string.FuncIncorrectValue) + ":\n" + s.getString(R.string.lblHermesPwd) + "\n"
				+ s.getString(R.string.lblDDSDevice_Muse) + "\n", shown());
		press(DialogInterface.BUTTON_POSITIVE);

		type(s, R.id.edDevId, "Gate-1");
		type(s, R.id.edHermesPWD, "wrong");
		check(s, R.id.chk_EnableDDS_hercules);
		type(s, R.id.txt_DDSName_hercules, "Hub-1");
		check(s, R.id.chk_EnableDDS_athena);
		type(s, R.id.txt_DDSName_athena, "Files-1");
		s.findViewById(R.id.btn_OK).performClick();
		// With a wrong password each part shows W00005 in its own dialog; the wait counts shown
		// alert dialogs with that message until there are three. Nothing is saved: the box
		// password is empty, both enables are "N" and the member has no devices.
		String wrong = error(s, "W00005");
		// each part, Muse, Hercules and Athena, tells it
		Host.waitFor(() -> ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
				&& wrong.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count() == 3, 20000);
		assertEquals("", Host.box.mrsPassword);
		assertEquals("N", Host.box.athena.hermesEnable);
		assertEquals("N", herculesHermes().HermesEnable);
		assertTrue(Host.cloud.members.get(OWNER).devices.isEmpty());
	}

	@Test
	public void museDeviceSearchListsTheDevicesOfEachProduct() {
		// The role type decides which search lists a device: muse lists only Gate-2 (role 3),
		// hercules both hubs (role 4), athena only Files-2 (role 9), and the pick fills the
		// matching name field.
		Host.cloud.addDevice(OWNER, "Gate-2", 3);
		Host.cloud.addDevice(OWNER, "Hub-2", 4);
		Host.cloud.addDevice(OWNER, "Files-2", 9);
		Host.cloud.addDevice(OWNER, "Hub-3", 4);
		muse_SettingHermesDDS s = openSettings();
		type(s, R.id.edHermesPWD, PWD);
		s.findViewById(R.id.btn_HDDSDevicesSearch_muse).performClick();
		assertEquals(List.of("Gate-2"), pick(0));
		assertEquals("Gate-2", text(s, R.id.edDevId));
		check(s, R.id.chk_EnableDDS_hercules);
		s.findViewById(R.id.btn_HDDSDevicesSearch_Hercules).performClick();
		assertEquals(List.of("Hub-2", "Hub-3"), pick(1));
		assertEquals("Hub-3", text(s, R.id.txt_DDSName_hercules));
		check(s, R.id.chk_EnableDDS_athena);
		s.findViewById(R.id.btn_HDDSDevicesSearch_athena).performClick();
		assertEquals(List.of("Files-2"), pick(0));
		assertEquals("Files-2", text(s, R.id.txt_DDSName_athena));
	}

	@Test
	public void museDeviceSearchWithoutDevicesOrPassword() {
		Host.cloud.addDevice(OWNER, "Hub-2", 4);
		muse_SettingHermesDDS s = openSettings();
		// Without a password, the search stops with lblNoPasswordWarning before the cloud is
		// asked; with it but no device of that role, lblnoDeviceExist. The athena search answers
		// later, hence waitShown.
		s.findViewById(R.id.btn_HDDSDevicesSearch_Hercules).performClick();
		assertEquals(s.getString(R.string.lblNoPasswordWarning), shown());
		press(DialogInterface.BUTTON_POSITIVE);
		type(s, R.id.edHermesPWD, PWD);
		s.findViewById(R.id.btn_HDDSDevicesSearch_muse).performClick();
		assertEquals(s.getString(R.string.lblnoDeviceExist), shown());
		press(DialogInterface.BUTTON_POSITIVE);
		s.findViewById(R.id.btn_HDDSDevicesSearch_athena).performClick();
		assertEquals(s.getString(R.string.lblnoDeviceExist), waitShown());
	}

	@Test
	public void museGreenCardFromTheScannerNeedsAKnownSerial() {
		Host.box.athena.admin = "0"; // Athena is not logged in; the Muse green card does without it
		muse_SettingHermesDDS s = openSettings();
		type(s, R.id.edHermesPWD, PWD);
		s.findViewById(R.id.btn_RegisterSN).performClick();
		// OK on the first dialog chooses the scanner; the scan result fed back through
		// receiveResult fills the serial field of the next dialog. The cloud knows no card with
		// that serial, so E00005 is shown and no device is created.
		press(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult scan = shadowOf(s).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		shadowOf(s).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "AB12C-DE34F-GH56J"));
		Host.waitFor(() -> dialog().findViewById(R.id.txt_GreenCardSN) != null, 5000);
		assertEquals("AB12C-DE34F-GH56J", ((TextView) dialog().findViewById(R.id.txt_GreenCardSN)).getText().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(error(s, "E00005"), shown());
		assertNull(Host.cloud.device(OWNER, "Gate-1"));
	}

	@Test
	public void museGreenCardTypedInExtendsTheBoxOnce() {
		Host.cloud.addDevice(OWNER, "Gate-1", 3);
		// The card carries role 3, so it extends the muse device Gate-1 to "1 Year Standard".
		// NEGATIVE on the first dialog opens manual entry instead of the scanner, and the same
		// serial used again is refused with lblSNnotMIOSB.
		Host.cloud.addCard("MU001-00001-00001", 3, "2");
		muse_SettingHermesDDS s = openSettings();
		type(s, R.id.edHermesPWD, PWD);
		s.findViewById(R.id.btn_RegisterSN).performClick();
		press(DialogInterface.BUTTON_NEGATIVE);
		fillAndOk(new int[] { R.id.txt_GreenCardSN }, "MU001-00001-00001");
		HermesCloud.Device gate = Host.cloud.device(OWNER, "Gate-1");
		assertEquals("1 Year Standard", gate.servicePlan);
		assertEquals(registered(s, gate), shown());
		// OK saves the settings to the box
		press(DialogInterface.BUTTON_POSITIVE);
		// The save has finished once the box holds PWD as its password.
		Host.waitFor(() -> PWD.equals(Host.box.mrsPassword), 10000);

		s.findViewById(R.id.btn_RegisterSN).performClick();
		press(DialogInterface.BUTTON_NEGATIVE);
		fillAndOk(new int[] { R.id.txt_GreenCardSN }, "MU001-00001-00001");
		assertEquals(s.getString(R.string.lblSNnotMIOSB), shown());
	}

	@Test
	public void museGreenCardForTheHerculesDevice() {
		Host.cloud.addDevice(OWNER, "Hub-1", 4);
		Host.cloud.addCard("HE001-00001-00001", 4, "3");
		muse_SettingHermesDDS s = openSettings();
		type(s, R.id.edHermesPWD, PWD);
		check(s, R.id.chk_EnableDDS_hercules);
		type(s, R.id.txt_DDSName_hercules, "Hub-1");
		// btn_RegisterSN2 opens the entry dialog directly and registers the card for the device in
		// the hercules name field, which also ends up as the hercules RoleName.
		s.findViewById(R.id.btn_RegisterSN2).performClick();
		fillAndOk(new int[] { R.id.txt_GreenCardSN }, "HE001-00001-00001");
		HermesCloud.Device hub = Host.cloud.device(OWNER, "Hub-1");
		assertEquals("2 Years Standard", hub.servicePlan);
		assertEquals(registered(s, hub), shown());
		assertEquals("Hub-1", herculesHermes().RoleName);
	}

	/** The back key on the dialog on top. */
	static void back() {
		// Runs the dialog's back handling, then idles the main looper so the queued work is done
		// before the next assertion reads the button state.
		dialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void museSearchesWhileHerculesIsOff() {
		// With the hercules hash set to "0", hercules is not logged in, yet the athena and muse
		// searches still answer, and after back each search button is enabled again.
		Host.box.hercules.adminMd5 = "0";
		muse_SettingHermesDDS s = openSettings();
		type(s, R.id.edHermesPWD, "wrong");
		check(s, R.id.chk_EnableDDS_athena);
		s.findViewById(R.id.btn_HDDSDevicesSearch_athena).performClick();
		assertEquals(error(s, "W00005"), waitShown());
		back();
		assertTrue(s.findViewById(R.id.btn_HDDSDevicesSearch_athena).isEnabled());
		type(s, R.id.edHermesPWD, PWD);
		s.findViewById(R.id.btn_HDDSDevicesSearch_muse).performClick();
		assertEquals(s.getString(R.string.lblnoDeviceExist), shown());
		back();
		assertTrue(s.findViewById(R.id.btn_HDDSDevicesSearch_muse).isEnabled());
	}

	@Test
	public void museSaveTimesOutWhenTheBoxStopsAnswering() {
		// Settles first, unlike openSettings; with Enable off and the box silent, the save ends in
		// lblTimeout.
		loginAndSettle();
		muse_SettingHermesDDS s = openAction(4, muse_SettingHermesDDS.class);
		type(s, R.id.edHermesPWD, PWD);
		((CheckBox) s.findViewById(R.id.chk_EnableDDS)).setChecked(false);
		Host.box.silent = true;
		s.findViewById(R.id.btn_OK).performClick();
		Host.waitFor(() -> s.getString(R.string.lblTimeout).equals(shown()), 20000);
	}
	/**
	 * The serial the box reports before one-key registration; after a finished or refused
	 * registration the box holds "11111-11111-11111".
	 */
	static final String BOX_SN = "22222-33333-44444";

	/** Opens the settings while the box has a serial to register: the one-key dialog. */
	private AlertDialog openOneKeyRegistration() {
		// With a box serial known to the cloud, opening the settings shows the one-key dialog,
		// recognised by its hercules name field.
		Host.box.serialNo = BOX_SN;
		Host.cloud.addBoxSerial(BOX_SN);
		openSettings();
		Host.waitFor(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.txt_DDS_Hercules) != null, 20000);
		return dialog();
	}

	/**
	 * Clicks the dialog's own positive button; tests reuse the same dialog after a refused entry,
	 * so it stays up for the retry.
	 */
	static void register(AlertDialog reg, String pwd, String muse, String hercules, String athena) {
		((TextView) reg.findViewById(R.id.txt_DDSPwd)).setText(pwd);
		((TextView) reg.findViewById(R.id.txt_DDSName)).setText(muse);
		((TextView) reg.findViewById(R.id.txt_DDS_Hercules)).setText(hercules);
		((TextView) reg.findViewById(R.id.txt_DDS_athena)).setText(athena);
		reg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void oneKeyRegistrationRegistersTheBoxAndSaves() {
		AlertDialog reg = openOneKeyRegistration();
		assertEquals(OWNER, ((TextView) reg.findViewById(R.id.txt_DDSID)).getText().toString());
		register(reg, PWD, "Gate-9", "Hub-9", "Files-9");
		String msg = waitShown();
		assertTrue(msg, msg.equals(admin.getString(R.string.FuncSucceed))
				|| msg.equals(admin.getString(R.string.lblSaveHermessettingOKMessage)));
		// On success the box serial is replaced, the cloud maps BOX_SN to the owner, three devices
		// are confirmed with roles 3, 4 and 9, and each part saves its name.
		assertEquals("11111-11111-11111", Host.box.serialNo);
		assertEquals(OWNER, Host.cloud.boxSerials.get(BOX_SN));
		int[] roles = { 3, 4, 9 };
		String[] names = { "Gate-9", "Hub-9", "Files-9" };
		for (int i = 0; i < 3; i++) {
			HermesCloud.Device d = Host.cloud.device(OWNER, names[i]);
			// The device name is the assertion message, so a failure names the device.
			assertEquals(names[i], roles[i] + " true", d.roleType + " " + d.confirmed);
		}
		assertEquals("Gate-9|" + PWD + "|TRUE", Host.box.mrsDevice + "|" + Host.box.mrsPassword + "|" + Host.box.mrsEnable);
		assertEquals("Hub-9", herculesHermes().RoleName);
		assertEquals("Files-9", Host.box.athena.hermesDeviceName);
	}

	@Test
	public void oneKeyRegistrationChecksTheNamesAndTheSerial() {
		Host.cloud.addDevice(OWNER, "Hub-1", 4);
		AlertDialog reg = openOneKeyRegistration();
		// A blank password gives lblHaveBlank and a name used twice gives lblDeviceNameDuplicate,
		// both at once; a name this member already has in the cloud is reported after a round
		// trip, with that name in front.
		register(reg, "", "Gate-9", "Hub-9", "Files-9");
		assertEquals(admin.getString(R.string.lblHaveBlank), shown());
		press(DialogInterface.BUTTON_POSITIVE);
		register(reg, PWD, "Gate-9", "Gate-9", "Files-9");
		assertEquals(admin.getString(R.string.lblDeviceNameDuplicate), shown());
		press(DialogInterface.BUTTON_POSITIVE);
		register(reg, PWD, "Gate-9", "Hub-1", "Files-9");
		assertEquals("Hub-1" + admin.getString(R.string.lbldeviceNameExist), waitShown());
		press(DialogInterface.BUTTON_POSITIVE);
		assertNull(Host.cloud.device(OWNER, "Gate-9"));

		// Once the serial is held by another member, registration is refused with
		// lblalreadyRegister, the box serial still becomes "11111-11111-11111", and no device is
		// created.
		Host.cloud.boxSerials.put(BOX_SN, "other@example.com");
		register(reg, PWD, "Gate-9", "Hub-9", "Files-9");
		assertEquals(admin.getString(R.string.lblalreadyRegister), waitShown());
		Host.waitFor(() -> Host.box.serialNo.equals("11111-11111-11111"), 10000);
		assertNull(Host.cloud.device(OWNER, "Gate-9"));
	}

	private hercules_SettingHermesDDS openHercules() {
		return start(hercules_SettingHermesDDS.class, new Intent(admin, hercules_SettingHermesDDS.class));
	}

	/** Ticks Enable and types the member, its password and the device name. */
	private static void enableHercules(hercules_SettingHermesDDS h, String device) {
		check(h, R.id.chk_EnableDDS);
		type(h, R.id.txt_DDSID, OWNER);
		type(h, R.id.txt_DDSPwd, PWD);
		type(h, R.id.txt_DDSName, device);
	}

	@Test
	public void herculesSaveAddsTheDeviceWithTheTrial() {
		login("12345");
		hercules_SettingHermesDDS h = openHercules();
		assertEquals("HISB-127.0.0.1", text(h, R.id.txt_DDSName));
		enableHercules(h, "Hub-7");
		// A name not yet in the cloud first asks lbladdDevice; OK adds it with role 4 and the
		// trial plan, then shows FuncSucceed, and reopening shows the saved member, name and
		// Enable ticked.
		h.findViewById(R.id.btn_OK).performClick();
		assertEquals(h.getString(R.string.lbladdDevice), shown());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(h.getString(R.string.FuncSucceed), shown());
		HermesCloud.Device hub = Host.cloud.device(OWNER, "Hub-7");
		assertEquals(4 + " 90 Day-Trial", hub.roleType + " " + hub.servicePlan);
		hercules_SettingHermesDDS again = openHercules();
		assertEquals(OWNER + "|Hub-7|true", text(again, R.id.txt_DDSID) + "|" + text(again, R.id.txt_DDSName) + "|"
				+ ((CheckBox) again.findViewById(R.id.chk_EnableDDS)).isChecked());
	}

	@Test
	public void herculesSaveChecksPasswordPortAndName() {
		// Checks run in order: missing password, port 70000 refused with lblPortIsNotValid, then
		// Files-7, a name already used by a role 9 device, refused with lbltheSameName; Hermes
		// stays off.
		Host.cloud.addDevice(OWNER, "Files-7", 9);
		login("12345");
		hercules_SettingHermesDDS h = openHercules();
		check(h, R.id.chk_EnableDDS);
		type(h, R.id.txt_DDSID, OWNER);
		type(h, R.id.txt_DDSName, "Files-7");
		h.findViewById(R.id.btn_OK).performClick();
		assertEquals(h.getString(R.string.lblNoPasswordWarning), shown());
		press(DialogInterface.BUTTON_POSITIVE);
		type(h, R.id.txt_DDSPwd, PWD);
		check(h, R.id.chk_StaticPortEnable);
		type(h, R.id.txt_Port, "70000");
		h.findViewById(R.id.btn_OK).performClick();
		assertEquals(h.getString(R.string.lblPortIsNotValid), shown());
		press(DialogInterface.BUTTON_POSITIVE);
		type(h, R.id.txt_Port, "8300");
		h.findViewById(R.id.btn_OK).performClick();
		assertEquals(h.getString(R.string.lbltheSameName), shown());
		assertEquals("N", herculesHermes().HermesEnable);
	}

	/** Saves Hermes on for that device with the static port 8300; its success message stays up. */
	private void saveStaticPort(String device) {
		// The success dialog is left up, so callers can read the box before pressing OK.
		hercules_SettingHermesDDS h = openHercules();
		enableHercules(h, device);
		check(h, R.id.chk_StaticPortEnable);
		type(h, R.id.txt_Port, "8300");
		h.findViewById(R.id.btn_OK).performClick();
		assertEquals(h.getString(R.string.FuncSucceed), shown());
	}

	@Test
	public void herculesSavesAStaticPortAndTurnsHermesOff() {
		Host.cloud.addDevice(OWNER, "Lab-Hub-2", 4);
		login("12345");
		saveStaticPort("Lab-Hub-2");
		hercules_HermesInfo info = herculesHermes();
		assertEquals("Y Y 8300", info.HermesEnable + " " + info.EnableStatic + " " + info.ExternalPort);
		press(DialogInterface.BUTTON_POSITIVE);

		hercules_SettingHermesDDS again = openHercules();
		((CheckBox) again.findViewById(R.id.chk_EnableDDS)).setChecked(false);
		again.findViewById(R.id.btn_OK).performClick();
		assertEquals(again.getString(R.string.FuncSucceed), shown());
		assertEquals("N", herculesHermes().HermesEnable);
	}

	@Test
	public void herculesGreenCardKeepsTheSavedStaticPort() {
		Host.cloud.addDevice(OWNER, "Hub-2", 4);
		Host.cloud.addCard("HE002-00002-00002", 4, "2");
		login("12345");
		saveStaticPort("Hub-2");
		press(DialogInterface.BUTTON_POSITIVE);

		// the screen opens with the saved port; the registration saves the settings again
		hercules_SettingHermesDDS again = openHercules();
		type(again, R.id.txt_DDSPwd, PWD);
		// Registering the green card saves the settings again, and the static port 8300 must
		// survive it.
		again.findViewById(R.id.btn_RegisterSN).performClick();
		fillAndOk(new int[] { R.id.txt_GreenCardSN }, "HE002-00002-00002");
		assertEquals(registered(again, Host.cloud.device(OWNER, "Hub-2")), shown());
		assertEquals("Y 8300", herculesHermes().EnableStatic + " " + herculesHermes().ExternalPort);
	}

	@Test
	public void herculesDeviceSearchAndGreenCard() {
		Host.cloud.addDevice(OWNER, "Hub-2", 4);
		Host.cloud.addDevice(OWNER, "Gate-2", 3);
		Host.cloud.addCard("HE002-00002-00002", 4, "2");
		login("12345");
		hercules_SettingHermesDDS h = openHercules();
		check(h, R.id.chk_EnableDDS);
		type(h, R.id.txt_DDSID, OWNER);
		type(h, R.id.txt_DDSPwd, PWD);
		h.findViewById(R.id.btn_HDDSDevicesSearch).performClick();
		// The search lists only role 4 devices, so Gate-2 is left out.
		assertEquals(List.of("Hub-2"), pick(0));
		assertEquals("Hub-2", text(h, R.id.txt_DDSName));

		// A name the cloud lacks makes the green card ask lbladdDevice first; OK adds Hub-8, and
		// the card then gives it "1 Year Standard".
		type(h, R.id.txt_DDSName, "Hub-8");
		h.findViewById(R.id.btn_RegisterSN).performClick();
		fillAndOk(new int[] { R.id.txt_GreenCardSN }, "HE002-00002-00002");
		assertEquals(h.getString(R.string.lbladdDevice), shown());
		press(DialogInterface.BUTTON_POSITIVE);
		HermesCloud.Device hub = Host.cloud.device(OWNER, "Hub-8");
		assertEquals(4 + " 1 Year Standard", hub.roleType + " " + hub.servicePlan);
		assertEquals(registered(h, hub), shown());
		assertEquals("Hub-8", herculesHermes().RoleName);
	}

	@Test
	public void athenaSaveAndDeviceSearch() {
		Host.box.athena.hermesEnable = "Y";
		Host.box.athena.hermesAccount = OWNER;
		Host.box.athena.hermesDeviceName = "Files-1";
		Host.cloud.addDevice(OWNER, "Files-3", 9);
		Host.cloud.addDevice(OWNER, "Hub-3", 4);
		login("12345");
		athena_HermesActivity a = start(athena_HermesActivity.class, new Intent(admin, athena_HermesActivity.class));
		// The athena settings seeded on the box fill the screen; search without a password warns,
		// and with PWD it lists only the role 9 device.
		assertEquals(OWNER + "|Files-1", text(a, R.id.editUserName2) + "|" + text(a, R.id.editText3));
		a.findViewById(R.id.btn_HDDSDevicesSearch).performClick();
		assertEquals(a.getString(R.string.lblNoPasswordWarning), shown());
		press(DialogInterface.BUTTON_POSITIVE);
		type(a, R.id.editText2, PWD);
		a.findViewById(R.id.btn_HDDSDevicesSearch).performClick();
		assertEquals(List.of("Files-3"), pick(0));
		assertEquals("Files-3", text(a, R.id.editText3));

		a.findViewById(R.id.button1).performClick();
		assertEquals(a.getString(R.string.lblSaveHermessettingOKMessage), waitShown());
		// The box stores the member's md5 from the cloud as the athena password, not the typed
		// text; saving again with "wrong" gives W00005.
		assertEquals("Files-3|" + Host.cloud.members.get(OWNER).md5,
				Host.box.athena.hermesDeviceName + "|" + Host.box.athena.hermesPassword);
		press(DialogInterface.BUTTON_POSITIVE);
		type(a, R.id.editText2, "wrong");
		a.findViewById(R.id.button1).performClick();
		assertEquals(error(a, "W00005"), waitShown());
	}

	@Test
	public void athenaTickingEnableOpensTheDeviceName() {
		login("12345");
		athena_HermesActivity a = start(athena_HermesActivity.class, new Intent(admin, athena_HermesActivity.class));
		// The device name field stays disabled until Enable is ticked, and setChecked alone
		// enables it.
		assertFalse(a.findViewById(R.id.editText3).isEnabled());
		check(a, R.id.checkBox1);
		assertTrue(a.findViewById(R.id.editText3).isEnabled());
	}
}
