package stubs;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import net.jaldanix.iottools.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command (README): starts the app as its launcher would, under Robolectric with the
 * stand-ins running, and prints the rows its first screen shows once the search has ended.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Host.setUp();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		ActivityController<? extends Activity> app = Robolectric.buildActivity(cls, launch).setup();
		Activity screen = app.get();
		ListView list = screen.findViewById(R.id.MuseList);
		Host.waitFor(() -> screen.findViewById(R.id.butRefresh).isEnabled(), 15000);
		System.out.println("== " + launch.getComponent().getShortClassName() + " shows:");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			System.out.println("   " + ((TextView) row.findViewById(R.id.museName)).getText() + "  "
					+ ((TextView) row.findViewById(R.id.museParms)).getText());
		}
		app.pause().stop().destroy();
	}
}
