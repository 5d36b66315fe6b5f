/*
 * Robolectric tests that reach hercules_ShareDevices from the Share button of both HermesDDS
 * settings screens and check its friend list against Host.cloud. Before each test, setUp registers
 * OWNER and FRIEND as cloud members. friends() flattens the rows into "ticked nickname email"
 * strings, so a whole list is compared in one assertEquals. Tests read both the screen and the
 * cloud's device record, because a row can stay after sharing stops.
 */
package net.jaldanix.iottools;

import static net.jaldanix.iottools.SettingHermesDDSTest.OWNER;
import static net.jaldanix.iottools.SettingHermesDDSTest.PWD;
import static net.jaldanix.iottools.SettingHermesDDSTest.check;
import static net.jaldanix.iottools.SettingHermesDDSTest.shown;
import static net.jaldanix.iottools.SettingHermesDDSTest.type;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.HermesCloud;
import stubs.Host;

/** hercules_ShareDevices, from the Share button of the HermesDDS settings screens. */
@RunWith(RobolectricTestRunner.class)
public class ShareDevicesTest extends AppTest {
	static final String FRIEND = "friend@example.com";

	@Before
	@Override
	public void setUp() throws Exception {
		super.setUp();
		Host.cloud.addMember(OWNER, PWD, "Owner");
		Host.cloud.addMember(FRIEND, "friendpw", "Friend");
	}

	/** The friend list's rows: ticked, nickname, e-mail. */
	static List<String> friends(hercules_ShareDevices share) {
		ListView list = share.findViewById(R.id.listFriends);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((CheckBox) row.findViewById(R.id.chk_friend)).isChecked() + " "
					+ ((TextView) row.findViewById(R.id.txt_FriendNickname)).getText() + " "
					+ ((TextView) row.findViewById(R.id.txt_FriendEmail)).getText());
		}
		return rows;
	}

	static void invite(hercules_ShareDevices share, String email) {
		type(share, R.id.txt_eMailAddress, email);
		share.findViewById(R.id.btn_list_add).performClick();
	}

	@Test
	public void shareFromMuseSettingsInvitesMembersByEmail() {
		login("12345");
		muse_SettingHermesDDS s = openAction(4, muse_SettingHermesDDS.class);
		type(s, R.id.edHermesID, OWNER);
		type(s, R.id.edHermesPWD, PWD);
		check(s, R.id.chk_EnableDDS_hercules);
		type(s, R.id.txt_DDSName_hercules, "Hub-5");
		s.findViewById(R.id.btn_ShareDevice).performClick();
		// The Share click first asks with the lbladdDevice message; the share screen is looked for
		// only after the positive answer.
		assertEquals(s.getString(R.string.lbladdDevice), shown());
		press(DialogInterface.BUTTON_POSITIVE);
		hercules_ShareDevices share = next(s, hercules_ShareDevices.class);
		// hub is fetched once and kept, so the later asserts on sharedWith show the cloud changing
		// this same record.
		HermesCloud.Device hub = Host.cloud.device(OWNER, "Hub-5");
		assertEquals(4, hub.roleType);
		assertEquals(List.of(), friends(share));

		// An address with no cloud member shows txt_FriendNotFound and adds no row; inviting the
		// known FRIEND hides it again.
		invite(share, "nobody@example.com");
		assertEquals(View.VISIBLE, share.findViewById(R.id.txt_FriendNotFound).getVisibility());
		invite(share, FRIEND);
		assertEquals(View.GONE, share.findViewById(R.id.txt_FriendNotFound).getVisibility());
		assertEquals(List.of("true Friend " + FRIEND), friends(share));
		assertEquals(List.of(FRIEND), hub.sharedWith);

		// unticking stops sharing; the row stays to tick again
		ListView list = share.findViewById(R.id.listFriends);
		// The click goes to a freshly built row, so friends() showing false afterwards means the
		// adapter keeps the unticked state in its data.
		list.getAdapter().getView(0, null, list).findViewById(R.id.chk_friend).performClick();
		assertEquals(List.of(), hub.sharedWith);
		assertEquals(List.of("false Friend " + FRIEND), friends(share));
	}

	@Test
	public void shareFromHerculesSettingsShowsWhoHasTheDevice() {
		// The hub is already shared before the screen opens, so the row must come from the cloud
		// and not from an invite.
		Host.cloud.addDevice(OWNER, "Hub-6", 4).sharedWith.add(FRIEND);
		login("12345");
		hercules_SettingHermesDDS h = start(hercules_SettingHermesDDS.class, new Intent(admin, hercules_SettingHermesDDS.class));
		check(h, R.id.chk_EnableDDS);
		type(h, R.id.txt_DDSID, OWNER);
		type(h, R.id.txt_DDSPwd, PWD);
		type(h, R.id.txt_DDSName, "Hub-6");
		h.findViewById(R.id.btn_ShareDevice).performClick();
		hercules_ShareDevices share = next(h, hercules_ShareDevices.class);
		assertEquals(List.of("true Friend " + FRIEND), friends(share));
	}
}
