/*
 * The camera opens when the preview surface is created. It is released on pause or when the
 * surface is destroyed, whichever comes first; releaseCamera clears the field, so a second call
 * does nothing. Each preview frame is decoded as it is delivered. The first successful decode
 * releases the camera before finishing, so no later frame can set a result again.
 */
package hsl.p2pipcam.zxing;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import hsl.p2pipcam.R;
import hsl.p2pipcam.activity.BaseActivity;

/**
 * QR code scanner: shows the camera preview and decodes its frames (the Y plane of the NV21
 * preview) with zxing until one holds a QR code, then returns its text as the extra "result" with
 * RESULT_OK.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private Camera camera;
	private Camera.Size previewSize;
	/**
	 * One reader serves every frame.
	 */
	private QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture_screen);
		initHeaderView();
		hideFunction();
		setTitleText("Scan QR code");
		((SurfaceView) findViewById(R.id.capture_preview)).getHolder().addCallback(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseCamera();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Camera.open returns null when there is no back-facing camera. Any failure, including
			// that one, ends in the toast with no preview. previewSize is read before frames start
			// because onPreviewFrame needs it.
			camera = Camera.open();
			previewSize = camera.getParameters().getPreviewSize();
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
			showToast("The camera cannot be opened");
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		try {
			// Only the first width*height bytes, the NV21 Y plane, are read, covering the whole
			// unrotated frame and not mirrored.
			String text = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(data,
					previewSize.width, previewSize.height, 0, 0, previewSize.width, previewSize.height, false)))).getText();
			// Released before finishing so no later frame is decoded.
			releaseCamera();
			Intent intent = new Intent();
			intent.putExtra("result", text);
			setResult(RESULT_OK, intent);
			finish();
		} catch (ReaderException e) {
			// No QR code in this frame: wait for the next one.
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			// The callback is cleared first so no frame arrives after the camera is released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
