/*
 * Wraps an existing SurfaceHolder and forwards every SurfaceHolder call to it unchanged, while
 * also carrying an integer instance number set at construction.
 */
package net.jaldanix.herculestools;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

public class hercules_RsPlayer implements SurfaceHolder {
	/**
	 * =============================================== Variable =========================================================
	 */	
	public int       mSDKInstance       = -1;		
	/**
	 * Target of all forwarded calls; only the constructor sets it, so it must be non-null or each
	 * method throws NullPointerException.
	 */
	public SurfaceHolder 	 mSurfHolder 	    = null;
	/**
	 * =============================================== Function ==========================================================
	 */
	
	public hercules_RsPlayer(SurfaceHolder hold, int instance){		
		mSurfHolder = hold;
		mSDKInstance = instance;		
	}
	
	@Override
	public void addCallback(Callback callback) {
		// Callbacks are registered on the wrapped holder, so they follow its surface's lifecycle.
		mSurfHolder.addCallback(callback);
	}

	@Override
	public Surface getSurface() {
		return mSurfHolder.getSurface();
	}

	@Override
	public Rect getSurfaceFrame() {		
		return mSurfHolder.getSurfaceFrame();
	}

	@Override
	public boolean isCreating() {
		return mSurfHolder.isCreating();
	}

	@Override
	public Canvas lockCanvas() {
		// A canvas from either lockCanvas must go back through unlockCanvasAndPost, which is also
		// routed to the same wrapped holder, so the lock and post pair stays on one surface.
		return mSurfHolder.lockCanvas();
	}

	@Override
	public Canvas lockCanvas(Rect dirty) {		
		return mSurfHolder.lockCanvas(dirty);
	}

	@Override
	public void removeCallback(Callback callback) {
		mSurfHolder.removeCallback(callback);		
	}

	@Override
	public void setFixedSize(int width, int height) {
		mSurfHolder.setFixedSize(width, height);
	}

	@Override
	public void setFormat(int format) {		
		mSurfHolder.setFormat(format);
	}

	@Override
	public void setKeepScreenOn(boolean screenOn) {
		mSurfHolder.setKeepScreenOn(screenOn);			
	}

	@Override
	public void setSizeFromLayout() {
		mSurfHolder.setSizeFromLayout();	
	}

	@Override
	public void setType(int type) {
		mSurfHolder.setType(type)	;
	}

	@Override
	public void unlockCanvasAndPost(Canvas canvas) {
		mSurfHolder.unlockCanvasAndPost(canvas);
	}

}
