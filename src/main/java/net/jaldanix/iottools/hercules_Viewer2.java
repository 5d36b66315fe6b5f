/*
 * Declares what an Activity subclass must supply: a channel-button click handler, screen setup and
 * clearing, playback start for one channel, resource release, and callbacks carrying audio bytes
 * with their format, RGB frames with source size, or an item code, each tagged with an SDK
 * instance number.
 */
package net.jaldanix.iottools;

import android.app.Activity;
import android.view.View;

/**
 * Base of hercules_Viewer: the channel buttons' click, the screen updates and the callbacks that
 * the media SDK (libUAMediaSDK) calls on its player.
 */
public abstract class hercules_Viewer2 extends Activity
{
	public abstract void onChannelClick(View v);
	
	public abstract void SettingUI();
	
	public abstract void InitialPlaySwitch(int Channel);
	
	public abstract void SimpleAudio(int nSDKInstance, byte[] bBuffer, int size, int nBitRate, int nBitPerSample, int nSampleRate);
	
	public abstract void func_ndkCB(int nSDKInstance, int item);
	
	public abstract void SimpleDraw(int nSDKInstance, byte[] rgb, int w_Src, int h_Src);
	
	abstract void ClearDraw();
	
	public abstract void ReleaseResource();
}
