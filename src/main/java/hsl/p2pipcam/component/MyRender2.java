// Stands in for the camera SDK's OpenGL YUV renderer with pinch zoom and draws nothing: the GL
// callbacks never run in this host. Frames and the listener work as in MyRender; zoomin/zoomout
// only keep the zoom factor.
package hsl.p2pipcam.component;

import android.opengl.GLSurfaceView;

/**
 * Renderer of the doorbell play screen. The zoom factor runs from 1.0 to 4.0 in steps of 0.5.
 */
public class MyRender2 extends MyRender {
	/**
	 * Kept between 1.0 and 4.0. The 0.5 steps are exact in float, so six zoomin calls from 1.0
	 * reach exactly 4.0 and the bound checks compare exactly.
	 */
	private float zoom = 1.0f;

	// Its own member type, so that MyRender2.RenderListener is a canonical name that can be
	// imported; setListener (inherited) takes it as a MyRender.RenderListener.
	public interface RenderListener extends MyRender.RenderListener {
	}

	public MyRender2(GLSurfaceView glSurfaceView) {
		super(glSurfaceView);
	}

	public void zoomin() {
		if (zoom < 4.0f) {
			zoom += 0.5f;
		}
	}

	public void zoomout() {
		if (zoom > 1.0f) {
			zoom -= 0.5f;
		}
	}
}
