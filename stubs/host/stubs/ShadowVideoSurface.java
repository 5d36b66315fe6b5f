package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stands in for the device's video surface: Robolectric's own SurfaceView holder gives no canvas
 * to draw on; this one gives a canvas over a bitmap of the view's size.
 */
@Implements(SurfaceView.class)
public class ShadowVideoSurface extends ShadowSurfaceView {
	private final Holder holder = new Holder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	private class Holder extends FakeSurfaceHolder {
		private Bitmap surface;

		@Override
		public Canvas lockCanvas() {
			return lockCanvas(null);
		}

		@Override
		public synchronized Canvas lockCanvas(Rect dirty) {
			int w = Math.max(1, realView.getWidth()), h = Math.max(1, realView.getHeight());
			if (surface == null || surface.getWidth() != w || surface.getHeight() != h)
				surface = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			return new Canvas(surface);
		}

		/**
		 * Nothing drawn is posted here, unlike Android, whose unlockCanvasAndPost shows the drawn
		 * buffer on the surface.
		 */
		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
		}
	}
}
