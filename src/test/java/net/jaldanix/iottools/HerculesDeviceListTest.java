/*
 * Tests the Hercules device list and its add and edit forms against Host.box.hercules, whose
 * deviceList() gives one map of string fields per saved device. openList logs in and opens admin
 * row 12. row() builds a row view from the adapter, and openRow taps a row button, picks up the
 * started form and idles so the form loads. Forms are changed through type and select and saved
 * with save(), which returns the resulting dialog message. backToList hands a closed form's result
 * to the list so the list rebuilds. A Robolectric spinner property is set before each test and
 * restored after it.
 */
package net.jaldanix.iottools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

/** The Hercules device list (admin row 12) and the add and edit forms it opens. */
@RunWith(RobolectricTestRunner.class)
public class HerculesDeviceListTest extends AppTest {
	private static final String REAL_SPINNERS = "robolectric.useRealSpinnerSelection";
	private hercules_DeviceListActivity list;
	private String spinners;

	/**
	 * The forms react to a spinner's selection when it is laid out, once, as on a device (else
	 * Robolectric also calls the listener at once from setSelection).
	 */
	@Before
	public void realSpinners() {
		spinners = System.setProperty(REAL_SPINNERS, "true");
	}

	@After
	public void restoreSpinners() {
		// System.setProperty rejects a null value, so a property that was unset beforehand is
		// cleared instead.
		if (spinners == null)
			System.clearProperty(REAL_SPINNERS);
		else
			System.setProperty(REAL_SPINNERS, spinners);
	}

	private void openList() {
		login("12345");
		list = openAction(12, hercules_DeviceListActivity.class);
	}

	private View row(int i) {
		ListView lv = list.getListView();
		// Builds a fresh view on each call instead of reading a laid-out child, so every slot can
		// be read and clicked whatever is on screen.
		return lv.getAdapter().getView(i, null, lv);
	}

	/** The rows of the list: name and IP. */
	private List<String> deviceRows() {
		List<String> rows = new ArrayList<String>();
		// An empty slot shows "Empty" with no IP, giving the row text "Empty " with a trailing
		// space.
		for (int i = 0; i < list.getListView().getAdapter().getCount(); i++)
			rows.add(((TextView) row(i).findViewById(R.id.deviceTitle01)).getText() + " "
					+ ((TextView) row(i).findViewById(R.id.deviceTitle02)).getText());
		return rows;
	}

	private <T extends Activity> T openRow(int i, int button, Class<T> cls) {
		row(i).findViewById(button).performClick();
		// next() takes the activity the tap started; idling then lets the form finish loading,
		// including the reactions to its spinner selections.
		T form = next(list, cls);
		shadowOf(Looper.getMainLooper()).idle();
		return form;
	}

	/** The form has closed: the list gets its result. */
	private void backToList(Activity form) {
		assertTrue(form.isFinishing());
		// The list gets the same intent, code and data a closing form would give, and rebuilds its
		// rows from them.
		shadowOf(list).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
	}

	private static void type(Activity form, int id, String text) {
		((TextView) form.findViewById(id)).setText(text);
	}

	private static String text(Activity form, int id) {
		return ((TextView) form.findViewById(id)).getText().toString();
	}

	private static void select(Activity form, int id, String item) {
		Spinner s = form.findViewById(id);
		// Selects by displayed text, then idles so that the selection listener runs as it would
		// after layout.
		s.setSelection(items(s).indexOf(item));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> items(Spinner s) {
		Adapter a = s.getAdapter();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++)
			items.add(a.getItem(i).toString());
		return items;
	}

	private static String save(Activity form) {
		// Returns the dialog message, so a caller can compare it with FuncSucceed or with an error
		// text.
		assertEquals(View.VISIBLE, form.findViewById(R.id.btn_OK).getVisibility());
		form.findViewById(R.id.btn_OK).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialogMessage();
	}

	/** OK with one field bad is refused; the field is then set right again. */
	private static void refused(Activity form, int id, String bad, String good) {
		type(form, id, bad);
		// The bad value doubles as the assertion message, so a failure names the input that was
		// wrongly accepted.
		assertEquals(bad, form.getString(R.string.FuncIncorrectValue), save(form));
		// The error dialog is closed before the good value is typed, leaving the form ready for
		// the next check.
		press(DialogInterface.BUTTON_POSITIVE);
		type(form, id, good);
	}

	private static List<String> itemsOf(AlertDialog d) {
		List<String> items = new ArrayList<String>();
		for (CharSequence c : shadowOf(d).getItems())
			items.add(c.toString());
		return items;
	}

	private static List<Map<String, String>> box() {
		return Host.box.hercules.deviceList();
	}

	/** Starts the list's search and waits for the dialog with its results. */
	private AlertDialog search() {
		list.findViewById(R.id.butRefresh).performClick();
		// The search first shows a ProgressDialog. Waiting until the showing dialog is no longer
		// one of those yields the results dialog, for up to 15000 ms.
		Host.waitFor(() -> !(dialog() instanceof ProgressDialog) && dialog().isShowing(), 15000);
		return dialog();
	}

	@Test
	public void listShowsOneRowPerSlotOfTheBox() {
		// With 3 slots and 2 saved devices, one row is Empty; the tests that leave slots as they
		// are get four rows, two of them empty.
		Host.box.hercules.slots = 3;
		openList();
		assertEquals(Arrays.asList("Lobby 127.0.1.11", "Parking 127.0.1.21", "Empty "), deviceRows());
		// A used slot offers Edit and Delete but not Add; an empty slot offers only Add.
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.btn_Edit).getVisibility());
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.btn_Del).getVisibility());
		assertEquals(View.GONE, row(1).findViewById(R.id.btn_Add).getVisibility());
		assertEquals(View.VISIBLE, row(2).findViewById(R.id.btn_Add).getVisibility());
		assertEquals(View.GONE, row(2).findViewById(R.id.btn_Edit).getVisibility());
	}

	@Test
	public void addSavesANewDeviceAfterTheOthers() {
		openList();
		// Row 3 is the last empty slot of the four-row list. The form opens on JaldaNix and
		// JN-IPC607 with port 8080 and ID admin.
		hercules_DeviceAddingActivity add = openRow(3, R.id.btn_Add, hercules_DeviceAddingActivity.class);
		assertEquals("JaldaNix", ((Spinner) add.findViewById(R.id.spn_brand)).getSelectedItem());
		assertEquals("JN-IPC607", text(add, R.id.txt_DeviceName));
		assertEquals("8080", text(add, R.id.txt_Port));
		assertEquals("admin", text(add, R.id.txt_DeviceID));
		// Choosing a model fills the name from it and sets the channel choices, here 1 to 4.
		select(add, R.id.spn_device, "JN-VS610");
		assertEquals("JN-VS610", text(add, R.id.txt_DeviceName));
		assertEquals(Arrays.asList("1", "2", "3", "4"), items(add.findViewById(R.id.spn_ConnectChannel)));
		select(add, R.id.spn_ConnectChannel, "3");
		type(add, R.id.txt_DeviceName, "Gate");
		type(add, R.id.txt_DevicePwd, "gate-pw");
		refused(add, R.id.txt_IP, "127.0.1.300", "127.0.1.30");
		refused(add, R.id.txt_Port, "65536", "8080");
		assertEquals(2, box().size());

		assertEquals(add.getString(R.string.FuncSucceed), save(add));
		press(DialogInterface.BUTTON_POSITIVE);
		backToList(add);
		// The new device takes the first free slot after the others (index 2), not row 3 that was
		// tapped.
		assertEquals(Arrays.asList("Lobby 127.0.1.11", "Parking 127.0.1.21", "Gate 127.0.1.30", "Empty "), deviceRows());
		Map<String, String> gate = box().get(2);
		// Fields filled on save: ParentDeviceKey and DeviceLib follow the chosen JN-VS610 model,
		// VideoChannel the chosen channel, and DeviceKey is the next after 1001 and 1002.
		assertEquals("610", gate.get("ParentDeviceKey"));
		assertEquals("libJNXCam", gate.get("DeviceLib"));
		assertEquals("gate-pw", gate.get("DevicePassword"));
		assertEquals("3", gate.get("VideoChannel"));
		assertEquals("0", gate.get("StreamPort"));
		assertEquals("1003", gate.get("DeviceKey"));
		// The existing devices keep their keys and profiles through the save.
		assertEquals("1001", box().get(0).get("DeviceKey"));
		assertEquals("Profile_1", box().get(1).get("D-Profile"));
	}

	@Test
	public void editSavesTheChangesAndKeepsWhatWasNotTouched() {
		openList();
		hercules_DeviceSettingActivity edit = openRow(0, R.id.btn_Edit, hercules_DeviceSettingActivity.class);
		assertEquals("Lobby", text(edit, R.id.txt_DeviceName));
		assertEquals("127.0.1.11", text(edit, R.id.txt_IP));
		assertEquals("JN-IPC607", ((Spinner) edit.findViewById(R.id.spn_device)).getSelectedItem());
		type(edit, R.id.txt_DeviceName, "Front door");
		type(edit, R.id.txt_IP, "127.0.1.15");
		assertEquals(edit.getString(R.string.FuncSucceed), save(edit));
		press(DialogInterface.BUTTON_POSITIVE);
		backToList(edit);
		// After the edit the list shows all four slots, with the two empty ones unchanged.
		assertEquals(Arrays.asList("Front door 127.0.1.15", "Parking 127.0.1.21", "Empty ", "Empty "), deviceRows());
		Map<String, String> lobby = box().get(0);
		// Untouched fields such as the port, key and StreamPort are kept, and the other device is
		// unchanged.
		assertEquals("Front door", lobby.get("DeviceName"));
		assertEquals("127.0.1.15", lobby.get("NetworkIP"));
		assertEquals("8080", lobby.get("NetworkPort"));
		assertEquals("1001", lobby.get("DeviceKey"));
		assertEquals("0", lobby.get("StreamPort"));
		assertEquals("1002", box().get(1).get("DeviceKey"));
		assertEquals("Profile_2", box().get(1).get("L-Profile"));
	}

	@Test
	public void editRefusesInvalidFields() {
		openList();
		hercules_DeviceSettingActivity edit = openRow(0, R.id.btn_Edit, hercules_DeviceSettingActivity.class);
		// Each refused value is followed by the good one, so only the field under test is wrong:
		// an IP with three parts or none, a port of 0, empty or 11 digits, and a name, ID or
		// password holding /, : or <.
		refused(edit, R.id.txt_IP, "127.0.1", "127.0.1.11");
		refused(edit, R.id.txt_IP, "", "127.0.1.11");
		refused(edit, R.id.txt_Port, "0", "8080");
		refused(edit, R.id.txt_Port, "", "8080");
		refused(edit, R.id.txt_Port, "12345678901", "8080");
		refused(edit, R.id.txt_DeviceName, "Lobby/1", "Lobby");
		refused(edit, R.id.txt_DeviceID, "ad:min", "admin");
		refused(edit, R.id.txt_DevicePwd, "a<b", "admin");
		// Switching to RTSP brings its own port field, which the same length check applies to; the
		// IP is typed again after the switch, before that port is tried.
		select(edit, R.id.spn_brand, "RTSP");
		type(edit, R.id.txt_IP, "127.0.1.11");
		refused(edit, R.id.txt_Port_RTSP, "12345678901", "554");
		// No refused save closed the form or reached the box.
		assertFalse(edit.isFinishing());
		assertEquals("Lobby", box().get(0).get("DeviceName"));
	}

	@Test
	public void onlyOneUsbCameraIsSaved() {
		openList();
		hercules_DeviceSettingActivity edit = openRow(1, R.id.btn_Edit, hercules_DeviceSettingActivity.class);
		select(edit, R.id.spn_brand, "USB");
		assertEquals("127.0.0.1", text(edit, R.id.txt_IP));
		assertFalse(edit.findViewById(R.id.txt_IP).isEnabled());
		assertEquals(edit.getString(R.string.FuncSucceed), save(edit));
		press(DialogInterface.BUTTON_POSITIVE);
		backToList(edit);
		// Row 1 is now the USB camera.
		assertEquals("622", box().get(1).get("ParentDeviceKey"));

		edit = openRow(0, R.id.btn_Edit, hercules_DeviceSettingActivity.class);
		select(edit, R.id.spn_brand, "USB");
		// A second device set to USB is refused because row 1 already is one; leaving through the
		// back title keeps row 0's model.
		assertEquals(edit.getString(R.string.lblUSB_OnlyONE), save(edit));
		press(DialogInterface.BUTTON_POSITIVE);
		edit.findViewById(R.id.titleback1).performClick();
		backToList(edit);
		assertEquals("607", box().get(0).get("ParentDeviceKey"));

		// Saving the USB device itself again is allowed, so the only-one check does not count the
		// device being edited.
		edit = openRow(1, R.id.btn_Edit, hercules_DeviceSettingActivity.class);
		type(edit, R.id.txt_DeviceName, "Desk");
		assertEquals(edit.getString(R.string.FuncSucceed), save(edit));
		assertEquals("Desk", box().get(1).get("DeviceName"));
	}

	@Test
	public void onvifSearchFillsTheTokenChoices() {
		openList();
		hercules_DeviceSettingActivity edit = openRow(1, R.id.btn_Edit, hercules_DeviceSettingActivity.class);
		assertEquals("ONVIF Camera", ((Spinner) edit.findViewById(R.id.spn_device)).getSelectedItem());
		// A wrong password makes the ONVIF search fail and leaves the D profile spinner disabled.
		type(edit, R.id.txt_DevicePwd, "wrong");
		edit.findViewById(R.id.btn_ONVIF).performClick();
		Host.waitFor(() -> edit.getString(R.string.lblONVIF_Fail).equals(dialogMessage()), 15000);
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(edit.findViewById(R.id.spn_ONVIF_D).isEnabled());

		type(edit, R.id.txt_DevicePwd, "onvif21");
		edit.findViewById(R.id.btn_ONVIF).performClick();
		Host.waitFor(() -> edit.getString(R.string.lblONVIF_Success).equals(dialogMessage()), 15000);
		press(DialogInterface.BUTTON_POSITIVE);
		// A good search fills the profile spinners. The D side shows Profile_1's size, and
		// choosing Profile_2 on the L side shows that profile's size.
		assertEquals(Arrays.asList("Profile_1", "Profile_2"), items(edit.findViewById(R.id.spn_ONVIF_D)));
		assertEquals("1920x1080", text(edit, R.id.lbl_VideoSize_ONVIF_D));
		select(edit, R.id.spn_ONVIF_L, "Profile_2");
		assertEquals("640x480", text(edit, R.id.lbl_VideoSize_ONVIF_L));
		assertEquals(edit.getString(R.string.FuncSucceed), save(edit));
		Map<String, String> parking = box().get(1);
		assertEquals("Profile_1", parking.get("D-Profile"));
		assertEquals("Profile_2", parking.get("L-Profile"));
		// The chosen profiles and the L size are saved with the device.
		assertEquals("640x480", parking.get("L-VideoSize"));
	}

	@Test
	public void onvifSearchIsOfferedOnceTheNewModelHasAValidAddress() {
		openList();
		hercules_DeviceSettingActivity edit = openRow(0, R.id.btn_Edit, hercules_DeviceSettingActivity.class);
		select(edit, R.id.spn_brand, "ONVIF");
		// The search button stays disabled after the switch to ONVIF, and becomes enabled once the
		// IP and the password are typed.
		assertFalse(edit.findViewById(R.id.btn_ONVIF).isEnabled());
		type(edit, R.id.txt_IP, "127.0.1.21");
		type(edit, R.id.txt_DevicePwd, "onvif21");
		assertTrue(edit.findViewById(R.id.btn_ONVIF).isEnabled());
		edit.findViewById(R.id.btn_ONVIF).performClick();
		Host.waitFor(() -> edit.getString(R.string.lblONVIF_Success).equals(dialogMessage()), 15000);
	}

	@Test
	public void deleteSavesTheListWithoutTheDevice() {
		openList();
		// Delete saves at once without a confirmation, and the remaining device moves up to row 0
		// with its key and profile.
		row(0).findViewById(R.id.btn_Del).performClick();
		assertEquals(Arrays.asList("Parking 127.0.1.21", "Empty ", "Empty ", "Empty "), deviceRows());
		assertEquals(1, box().size());
		assertEquals("1002", box().get(0).get("DeviceKey"));
		assertEquals("Profile_1", box().get(0).get("D-Profile"));
	}

	@Test
	public void searchAddsTheCheckedDevicesNotYetInTheList() {
		openList();
		AlertDialog choice = search();
		assertEquals(Arrays.asList("JN-IPC607-1-12-8080", "JN-VS610-1-14-8080", "JN-IPC615-1-13-80",
				"ONVIF Camera-1-22-8080"), itemsOf(choice));
		shadowOf(choice).clickOnItem(2);
		shadowOf(choice).clickOnItem(3);
		// Checking item 3, an ONVIF device, opens a login dialog whose ID defaults to admin; its
		// password is entered there before the choice is confirmed.
		assertEquals("admin", ((TextView) dialog().findViewById(R.id.txt_ID)).getText().toString());
		((TextView) dialog().findViewById(R.id.txt_PWD)).setText("onvif22");
		press(DialogInterface.BUTTON_POSITIVE);
		// Confirming adds the two checked devices after the existing ones, named by their item
		// text, with keys 1003 and 1004.
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Lobby 127.0.1.11", "Parking 127.0.1.21", "JN-IPC615-1-13-80 127.0.1.13",
				"ONVIF Camera-1-22-8080 127.0.1.22"), deviceRows());
		List<Map<String, String>> box = box();
		assertEquals("615", box.get(2).get("ParentDeviceKey"));
		assertEquals("h264", box.get(2).get("D-VEncodeType"));
		assertEquals("1003", box.get(2).get("DeviceKey"));
		assertEquals("1004", box.get(3).get("DeviceKey"));
		assertEquals("onvif22", box.get(3).get("DevicePassword"));
		assertEquals("Profile_1", box.get(3).get("D-Profile"));
		assertEquals("0", box.get(0).get("StreamPort"));
	}

	@Test
	public void searchRefusesMoreThanTheFreeSlotsAndListsUnreadableOnvifDevices() {
		openList();
		AlertDialog choice = search();
		// Only two slots are free, so checking a third device is refused at once, confirming is
		// refused again, and nothing is added.
		shadowOf(choice).clickOnItem(0);
		shadowOf(choice).clickOnItem(1);
		shadowOf(choice).clickOnItem(2);
		assertEquals(list.getString(R.string.FuncOverNum), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(list.getString(R.string.FuncOverNum), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, box().size());

		choice = search();
		shadowOf(choice).clickOnItem(0);
		// Item 3's login is accepted as it stands; its device then cannot be read and is reported
		// by its item text, while item 0 is still added.
		shadowOf(choice).clickOnItem(3);
		press(DialogInterface.BUTTON_POSITIVE);
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ONVIF Camera-1-22-8080   " + list.getString(R.string.NoOnvifData), dialogMessage());
		assertEquals(3, box().size());
		assertEquals("127.0.1.12", box().get(2).get("NetworkIP"));
	}

	@Test
	public void searchWithEverySlotUsedIsRefusedAtOnce() {
		// With both slots used, the search is refused before any results dialog appears.
		Host.box.hercules.slots = 2;
		openList();
		list.findViewById(R.id.butRefresh).performClick();
		assertEquals(list.getString(R.string.FuncOverNum), dialogMessage());
	}
}
