package net.jaldanix.iottools;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * Adds a device in an empty slot of the device list (hercules_Common.whichPosition). For now it only opens the edit form's screen.
 */
public class hercules_DeviceAddingActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hercules_activity_devicesetting2);
	}
}
