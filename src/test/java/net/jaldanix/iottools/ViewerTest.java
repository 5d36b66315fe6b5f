package net.jaldanix.iottools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import net.jaldanix.herculestools.hercules_iHerculesTools;
import net.jaldanix.store.SharedPreferencesCredentialStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;

import stubs.Host;
import stubs.ShadowUAMediaSDK;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest extends AppTest {
	private hercules_Viewer viewer;

	private void openViewer() {
		// Tests that change Host.box before the viewer opens log in themselves first; admin is
		// then set, and no second login follows.
		if (admin == null)
			login("12345");
		viewer = openAction(13, hercules_Viewer.class);
	}

	private int frameColour() {
		// 0 means there is no bitmap yet; Color.BLACK is 0xFF000000, so a blanked frame still
		// differs from no frame.
		return viewer.mBitmap == null ? 0 : viewer.mBitmap.getPixel(0, 0);
	}

	/** Blanks the last frame, then waits for a frame of that colour. */
	private void waitFrames(int colour) {
		if (viewer.mBitmap != null)
			viewer.mBitmap.eraseColor(Color.BLACK);
		Host.waitFor(() -> frameColour() == colour, 15000);
	}

	private int background(int id) {
		// getCreatedFromResId gives the resource the background drawable was loaded from, so the
		// result compares directly with R.drawable ids.
		return shadowOf(viewer.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private boolean muted() {
		return SharedPreferencesCredentialStore.getInstance(PreferenceManager.getDefaultSharedPreferences(viewer)).getMute();
	}

	@Test
	public void previewPlaysChannelOneFromTheBox() {
		openViewer();
		waitFrames(Color.RED);
		Host.waitFor(() -> background(R.id.Video) == R.drawable.green, 5000);
	}

	@Test
	public void channelButtonsFollowTheDevicesAndSwitch() {
		openViewer();
		assertTrue(viewer.findViewById(R.id.Ch2).isEnabled());
		assertFalse(viewer.findViewById(R.id.Ch3).isEnabled());
		waitFrames(Color.RED);
		viewer.findViewById(R.id.Ch2).performClick();
		assertEquals("Parking", ((TextView) viewer.findViewById(R.id.camera_title)).getText().toString());
		waitFrames(Color.GREEN);
	}

	@Test
	public void channelWithoutDeviceShowsNoCameraAndGetsNoFrames() {
		login("12345");
		// The list is emptied after login and before the viewer opens. Hercules.video refuses any
		// channel above devices.size(), here 0, so channel 1 fails, the view turns red and no
		// bitmap appears.
		Host.box.hercules.devices.clear();
		openViewer();
		viewer.findViewById(R.id.Ch1).performClick();
		assertEquals(viewer.getString(R.string.lblnocamera),
				((TextView) viewer.findViewById(R.id.camera_title)).getText().toString());
		Host.waitFor(() -> background(R.id.Video) == R.drawable.red, 10000);
		assertEquals(0, frameColour());
	}

	@Test
	public void boxNoLongerAnsweringShowsNoCamera() {
		login("12345");
		// Each of the next 100 requests to Hercules gets an empty reply, as a box that has stopped
		// answering would give.
		Host.box.hercules.unanswered = 100;
		openViewer();
		viewer.findViewById(R.id.Ch1).performClick();
		assertEquals(viewer.getString(R.string.lblnocamera),
				((TextView) viewer.findViewById(R.id.camera_title)).getText().toString());
	}

	@Test
	public void pauseStopsTheFramesAndResumeRestartsThem() {
		openViewer();
		waitFrames(Color.RED);
		viewer.findViewById(R.id.button1).performClick();
		assertEquals(R.drawable.gray, background(R.id.Video));
		// The bitmap is blanked and the test waits a second; a pixel still black afterwards shows
		// that no frame was drawn while paused.
		viewer.mBitmap.eraseColor(Color.BLACK);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		assertEquals(Color.BLACK, frameColour());
		viewer.findViewById(R.id.button2).performClick();
		assertEquals(R.drawable.green, background(R.id.Video));
		waitFrames(Color.RED);
	}

	@Test
	public void muteIsKeptAndUnmutingReminds() {
		openViewer();
		viewer.findViewById(R.id.AudioSound).performClick();
		assertTrue(muted());
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Reopening after back must read the mute flag back from preferences and show
		// but_soundoff.
		openViewer();
		assertEquals(R.drawable.but_soundoff, background(R.id.AudioSound));
		viewer.findViewById(R.id.AudioSound).performClick();
		assertFalse(muted());
		assertEquals(viewer.getString(R.string.lblAudioReminder), dialogMessage());
	}

	@Test
	public void previewPassesOverALateAnswerWithAnEmptyDescription() {
		viewer = openBeforeALateBlankAnswer(13, hercules_Viewer.class);
		assertFalse(viewer.isFinishing());
		waitFrames(Color.RED);
	}

	@Test
	public void audioPlaysOnlyTheBytesTheSdkDelivers() {
		openViewer();
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
		byte[] buffer = new byte[4096];
		Arrays.fill(buffer, 0, 1024, (byte) 1);
		// The buffer holds 4096 bytes, but only the first 1024, all set to 1, are declared; 705600
		// is 44100 × 16. The viewer must play exactly those 1024 bytes and not the zero tail.
		hercules_iHerculesTools.m_Sdk.m_Player.SimpleAudio(viewer.m_VideoSurfHolder.mSDKInstance, buffer, 1024, 705600, 16, 44100);
		byte[] sent = new byte[1024];
		Arrays.fill(sent, (byte) 1);
		assertArrayEquals(sent, played.toByteArray());
	}

	@Test
	public void reconnectFailuresCloseTheViewerOnce() {
		openViewer();
		waitFrames(Color.RED);
		int instance = viewer.m_VideoSurfHolder.mSDKInstance;
		// Two callbacks arrive for the same instance; the viewer must finish and leave
		// ShadowUAMediaSDK counting 0 instances.
		hercules_iHerculesTools.m_Sdk.m_Player.func_ndkCB(instance, 3);
		hercules_iHerculesTools.m_Sdk.m_Player.func_ndkCB(instance, 4);
		assertTrue(viewer.isFinishing());
		assertEquals(0, ((ShadowUAMediaSDK) Shadow.extract(hercules_iHerculesTools.m_Sdk)).instances());
	}

	@Test
	public void backStopsTheVideoAndCloses() {
		openViewer();
		waitFrames(Color.RED);
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(viewer.isFinishing());
		assertEquals(0, ((ShadowUAMediaSDK) Shadow.extract(hercules_iHerculesTools.m_Sdk)).instances());
	}
}
