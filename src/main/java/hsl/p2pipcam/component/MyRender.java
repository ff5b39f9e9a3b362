// Stands in for the camera SDK's OpenGL YUV renderer and draws nothing: the GL callbacks never run
// in this host. It takes the frames Device hands it, reports a new frame size through initComplete
// and, after setTakePicture(true), hands the next frame to takePicture.
package hsl.p2pipcam.component;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import android.opengl.GLSurfaceView;

/**
 * Renderer of a play screen's GLSurfaceView. Device calls writeSample with each decoded YUV420
 * frame, on the SDK's thread; the listener is called on that thread.
 */
public class MyRender implements GLSurfaceView.Renderer {
	/**
	 * writeSample copies the listener to a local, so both callbacks of one frame go to the same
	 * listener even if it is replaced meanwhile.
	 */
	private RenderListener listener;
	/**
	 * Volatile because it is set on the UI thread and read and cleared on the SDK thread that
	 * calls writeSample.
	 */
	private volatile boolean takePicture;
	/**
	 * The size of the last frame. Both start at 0, so the first frame always counts as a size
	 * change.
	 */
	private int width;
	private int height;

	public interface RenderListener {
		void initComplete(int size, int width, int height);

		void takePicture(byte[] imageBuffer, int width, int height);
	}

	/**
	 * The view is not kept, because nothing here draws on it.
	 */
	public MyRender(GLSurfaceView glSurfaceView) {
	}

	public void setListener(RenderListener listener) {
		this.listener = listener;
	}

	public void setTakePicture(boolean takePicture) {
		this.takePicture = takePicture;
	}

	public void writeSample(byte[] yuv, int width, int height) {
		RenderListener l = listener;
		// Example: the first 640x480 frame differs from the stored 0x0, so initComplete gets
		// yuv.length (460800 bytes for I420) with 640 and 480. Later frames of that size do not
		// call it again.
		if (width != this.width || height != this.height) {
			this.width = width;
			this.height = height;
			if (l != null) {
				l.initComplete(yuv.length, width, height);
			}
		}
		if (takePicture) {
			// Cleared before the callback, so one request hands over exactly one frame.
			takePicture = false;
			if (l != null) {
				l.takePicture(yuv, width, height);
			}
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	@Override
	public void onDrawFrame(GL10 gl) {
	}
}
