/*
 * Declares the native entry points of the media library and holds the player that its callbacks
 * use. Every native method is synchronized on this object, so calls made through one instance
 * never run at the same time.
 */
package net.jaldanix.herculestools;

import net.jaldanix.iottools.hercules_Viewer2;

/**
 * JNI wrapper of the media SDK (libUAMediaSDK, decoder libffmpeg). The libraries are loaded by
 * muse_adminActivity2. Frames, audio and status reach the player given to setPlayer through its
 * SimpleDraw, SimpleAudio and func_ndkCB callbacks.
 */
public class libUAMediaSDK 
{
	public static final String tag = "libUAMediaSDK"; 
	
	/**
	 * The player whose callbacks the native side calls.
	 */
	public hercules_Viewer2 m_Player = null;
	
	/**
	 * Replaces any earlier player; null is stored as given.
	 */
	public void setPlayer( hercules_Viewer2 player )
	{
		m_Player = player;
	}
	
	//<--------------------------------------------------------------------->
	//Native methods.
	public synchronized native void InitSDK(  );
	public synchronized native void ReleaseTask(  );
	
	/**
	 * Because all these methods share one lock per object, a long call such as Submit makes
	 * StopVideo on the same instance wait until it returns.
	 */
	public synchronized native String Submit( String szHostAddr, String szUniMSG, int nHostPort );
	public synchronized native void HerculesSetting( int nInst, int nNvrID, String szHostAddr, int nHostPort, String szAccount, String szPassword );
	
	public synchronized native int NewInstance(  );
	public synchronized native void DelInstance( int nInst );
	
	public synchronized native void HRStartVideo( int nInst, String szChannel, int nMode );
	public synchronized native void PauseVideo( int nInst );
	public synchronized native void ResumeVideo( int nInst );
	public synchronized native void StopVideo( int nInst );
	public synchronized native int CheckVideoStatus( int nInst );
}
