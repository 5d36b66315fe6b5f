package net.jaldanix.iottools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class GoogleLoginTest extends AppTest {
	@Test
	public void signInFillsTheRegistrationForm() {
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("owner@gmail.com", "com.google"));
		Login_google lg = start(Login_google.class, new Intent(RuntimeEnvironment.getApplication(), Login_google.class));
		Host.signInOnGooglePage(lg.findViewById(R.id.GooglePlus), "owner@gmail.com");
		assertEquals(View.VISIBLE, lg.findViewById(R.id.LayoutForRegister).getVisibility());
		assertEquals("owner@gmail.com", ((TextView) lg.findViewById(R.id.editInfo0)).getText().toString());
		assertEquals("owner", ((TextView) lg.findViewById(R.id.editInfo1)).getText().toString());
	}
}
