/*
 * Tests the three Google sign-in registration screens against Host.cloud, whose members are keyed
 * by account and hold md5 and nickName. signIn drives the embedded Google page through Host and
 * checks that the registration form appears, filled with the account and a default nickname;
 * register fills every field and presses OK. The first two tests reach the screen from a settings
 * page, and after the form closes they check that the settings show the account and the typed
 * password. The others start a screen on its own to test the form's checks and a refused sign-in
 * code.
 */
package net.jaldanix.iottools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.List;

import net.jaldanix.WebServices.ErrorMapping;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;
import stubs.Wire;

/** Registering a HermesDDS account with Google sign-in: muse_Login_google, hercules_Login_google, Login_google. */
@RunWith(RobolectricTestRunner.class)
public class GoogleLoginTest extends AppTest {
	/**
	 * The account the Google page signs in as; it is also the key into Host.cloud.members.
	 */
	static final String ME = Host.GOOGLE_ACCOUNT;

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Signs in on the Google page; the registration form then shows the account. */
	private static void signIn(Activity g) {
		// R.id.GooglePlus is the WebView that hosts the Google page on all three screens.
		Host.signInOnGooglePage(g.findViewById(R.id.GooglePlus), ME);
		assertEquals(View.VISIBLE, g.findViewById(R.id.LayoutForRegister).getVisibility());
		assertEquals(ME, text(g, R.id.editInfo0));
		// The nickname field starts as "new.user" until register overwrites it.
		assertEquals("new.user", text(g, R.id.editInfo1));
	}

	private static void register(Activity g, String nickName, String password, String confirm, boolean agree) {
		((TextView) g.findViewById(R.id.editInfo1)).setText(nickName);
		((TextView) g.findViewById(R.id.editInfo2)).setText(password);
		((TextView) g.findViewById(R.id.editInfo3)).setText(confirm);
		((CheckBox) g.findViewById(R.id.chkIAgree)).setChecked(agree);
		// Every field is set before OK is pressed, so each call fully replaces the previous
		// attempt's values.
		g.findViewById(R.id.butOK).performClick();
	}

	@Test
	public void museRegisterCreatesTheAccountThatTheSettingsThenShow() {
		login("12345");
		muse_SettingHermesDDS settings = openAction(4, muse_SettingHermesDDS.class);
		settings.findViewById(R.id.registerDDS).performClick();
		muse_Login_google g = next(settings, muse_Login_google.class);
		signIn(g);
		register(g, "Newcomer", "pass123", "pass123", true);
		// On success the dialog comes first; the screen finishes only after its positive button is
		// pressed.
		assertEquals(g.getString(R.string.lblhermesDDSidCreated), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(g.isFinishing());
		assertEquals(Wire.md5("pass123"), Host.cloud.members.get(ME).md5);
		assertEquals("Newcomer", Host.cloud.members.get(ME).nickName);
		// Back on the settings page, the account and the plain password typed are shown, not the
		// hash.
		backTo(settings);
		assertEquals(ME, text(settings, R.id.edHermesID));
		assertEquals("pass123", text(settings, R.id.edHermesPWD));
	}

	@Test
	public void herculesRegisterOfAnExistingAccountSetsItsNewPassword() {
		// The account already exists, with the password oldpass.
		Host.cloud.addMember(ME, "oldpass", "Me");
		login("12345");
		hercules_SettingHermesDDS settings = start(hercules_SettingHermesDDS.class, new Intent(admin, hercules_SettingHermesDDS.class));
		settings.findViewById(R.id.RgstrDDS).performClick();
		hercules_Login_google g = next(settings, hercules_Login_google.class);
		signIn(g);
		register(g, "Member", "newpass1", "newpass1", true);
		// For an existing account, the dialog shows the text for code W00016 and the password is
		// still the old one; pressing OK then sets the new password, as the asserts below check.
		assertEquals(ErrorMapping.getErrorCodeString(g, "W00016"), dialogMessage());
		assertEquals(Wire.md5("oldpass"), Host.cloud.members.get(ME).md5);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(g.isFinishing());
		assertEquals(Wire.md5("newpass1"), Host.cloud.members.get(ME).md5);
		backTo(settings);
		assertEquals(ME, text(settings, R.id.txt_DDSID));
		assertEquals("newpass1", text(settings, R.id.txt_DDSPwd));
	}

	@Test
	public void registerChecksTheFormBeforeSendingAnything() {
		// Started without a settings page, so nothing is checked on a calling screen.
		Login_google g = start(Login_google.class, new Intent(RuntimeEnvironment.getApplication(), Login_google.class));
		signIn(g);
		register(g, "Newcomer", "pass123", "pass123", false);
		// The agreement check comes first and shows a dialog, which is dismissed; the later checks
		// write into lblErrorMessage instead.
		assertEquals(g.getString(R.string.lblnotCheckagreement), dialogMessage());
		dialog().dismiss();
		// The password pass1 (5 characters) is refused and pass123 (7) passes; the nickname "No"
		// (2 characters) is refused and "Newcomer" passes.
		register(g, "Newcomer", "pass1", "pass1", true);
		assertEquals(g.getString(R.string.lblPasswordErrorLength), text(g, R.id.lblErrorMessage));
		register(g, "Newcomer", "pass123", "pass124", true);
		assertEquals(g.getString(R.string.lblPasswordNotTheSame), text(g, R.id.lblErrorMessage));
		register(g, "No", "pass123", "pass123", true);
		assertEquals(g.getString(R.string.lblnickNameErrorLength), text(g, R.id.lblErrorMessage));
		// None of the refused attempts created a member.
		assertTrue(Host.cloud.members.isEmpty());
		register(g, "Newcomer", "pass123", "pass123", true);
		assertEquals(g.getString(R.string.lblhermesDDSidCreated), dialogMessage());
		assertEquals(Wire.md5("pass123"), Host.cloud.members.get(ME).md5);
	}

	@Test
	public void aCodeThatGoogleRefusesEndsTheSignInWithAMessage() {
		List<Class<? extends Activity>> screens = List.of(muse_Login_google.class, hercules_Login_google.class, Login_google.class);
		for (Class<? extends Activity> cls : screens) {
			Activity g = start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
			WebView page = g.findViewById(R.id.GooglePlus);
			// the redirect carries a code that Google no longer takes (it expired or was used)
			shadowOf(page).getWebViewClient().onPageFinished(page, "http://localhost/?code=4/expired");
			// Toasts add up across the loop, so after the n-th screen the count is n; the class
			// name labels a failing screen.
			assertEquals(cls.getSimpleName(), screens.indexOf(cls) + 1, ShadowToast.shownToastCount());
			assertEquals(g.getString(R.string.signInFail), ShadowToast.getTextOfLatestToast());
			assertTrue(g.isFinishing());
		}
	}
}
