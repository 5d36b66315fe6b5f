package net.jaldanix.iottools;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * Shares the device just added to the HermesDDS account. For now it only opens its screen.
 */
public class hercules_ShareDevices extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hercules_activity_share_devices);
	}
}
