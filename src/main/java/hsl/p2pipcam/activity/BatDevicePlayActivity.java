/*
 * Plays a battery device's live video full-screen in landscape, with listening, talk, snapshots,
 * recording, resolution choice and an LED toggle. Device work that may block runs on OptThread,
 * one worker fed integer job tags through notifyOpt, and UI changes from other threads go through
 * freshHandler. Device callbacks drive the flow: status 100 queues playback, initComplete stores
 * the frame size and hides the progress view, video frames feed the recorder, and render snapshots
 * become the device bitmap or saved pictures. Leaving runs the stop calls in ExitTask before
 * finish, and onDestroy stops the worker and releases the recorder.
 */
package hsl.p2pipcam.activity;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Bitmap.Config;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hsl.p2pipcam.R;
import hsl.p2pipcam.component.MyRender;
import hsl.p2pipcam.component.MyRender.RenderListener;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.PlayListener;
import hsl.p2pipcam.util.CustomBufferData;
import hsl.p2pipcam.util.CustomBufferHead;
import hsl.p2pipcam.util.DBLog;
import hsl.p2pipcam.util.FileHelper;
import hsl.p2pipcam.util.VideoRecorder;

import java.nio.ByteBuffer;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 电池机型播放界面
 */
public class BatDevicePlayActivity extends BaseActivity implements
		OnClickListener, OnTouchListener, PlayListener, RenderListener {

	private GLSurfaceView glSurfaceView;
	private MyRender myRender;

	// 头部
	private RelativeLayout top_view;
	private TextView top_back_item;

	// 菜单
	private LinearLayout menu_view;

	// 功能按钮
	private ImageButton audio_item, quality, led_item;
	private ImageButton speak_item;
	private ImageView photo_item, record_item;

	// 进度条
	private LinearLayout progressLayout;

	/**
	 * No code here sets it true, so initComplete takes every size it reports.
	 */
	private boolean isChange = false;
	/**
	 * Inverted flag: true means no recording has been requested.
	 */
	private boolean isRecordVideo = true;
	/**
	 * Set by the first video frame after a record request; while true, leaving, starting talk and
	 * changing resolution are refused.
	 */
	private boolean isStartRecording = false;
	/**
	 * Whether listening is on; openAudio toggles it and the audio icon follows it.
	 */
	private boolean isAudio = true;
	/**
	 * Start of the current recording in milliseconds, for the 10 s minimum checked in recordVideo.
	 */
	private long curRecordVideoTime = 0;
	private boolean isLock = false;
	/**
	 * isTalking follows the talk button's on and off state, while isSpeaking stays true once talk
	 * was used so the teardown paths still stop it.
	 */
	private boolean isTalking = false;
	private boolean isSpeaking = false;
	private AudioManager audioManager = null;

	/**
	 * Stream resolution index, 0 to 2. The initial 1 is what the first startPlayStream uses.
	 */
	private int resolution = 1;
	/**
	 * Mirrors the device LED state as 0 or 1, and picks the day or night icon.
	 */
	private int ircut = 0;
	private PopupWindow resolutionWindow;// 分辨率窗口
	/**
	 * Looked up by the did extra in onCreate and used from the UI thread, the worker and the
	 * device callbacks.
	 */
	private Device device;
	private DeviceManager deviceManager;
	private VideoRecorder videoRecorder;// 录像

	/**
	 * Frame size from initComplete, used when tag 4 builds the VideoRecorder; both are 0 until the
	 * first initComplete.
	 */
	private int height;
	private int width;

	/**
	 * Start code written into every audio buffer header passed to the device.
	 */
	private static final int AUDIO_BUFFER_START_CODE = 0x00FF00FF;
	private static final int ISFULLAUDIO = 0;

	/**
	 * Set to null in onDestroy, which is why receiveDeviceStatus and message 3 check it before
	 * queuing a job.
	 */
	private OptThread optThread;

	private AnimationDrawable recordAnimationDrawable;// 录像动画

	private FrameLayout all_view;

	/**
	 * While true, the next snapshot becomes the device bitmap instead of a saved picture.
	 */
	private boolean isFirsPic = true;

	private boolean isShowMenu = false;

	private boolean isDown = false;
	private float x1 = 0;
	private float x2 = 0;

	private float y1 = 0;
	private float y2 = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.bat_camera_play_screen);
		isFirsPic = true;
		// Makes this activity the receiver of the manager's play callbacks; onDestroy sets it back
		// to null.
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setPlayListener(this);
		String did = getIntent().getStringExtra("did");
		// Every later step dereferences device, so the did extra must name a device the manager
		// knows.
		device = deviceManager.getDevice(did);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Paired with releaseRecord in onDestroy.
		device.initRecorder();
		device.setPlaying(true);
		initView();
		Log.e("test", "SHIX--------BatDevicePlayActivity  oncreate");
		optThread = new OptThread();
		optThread.start();
		// The first job is tag 0, which either wakes and reopens the device or starts the stream,
		// depending on its status.
		optThread.notifyOpt(0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Leaving is refused with a warning while recording. Otherwise the stop calls run in
			// ExitTask and the activity finishes only after they return.
			if (isStartRecording) {
				showToast(getResources().getString(R.string.ptz_takevideo_show));
				// Returning true consumes the back key, so the activity stays open.
				flag = true;
			} else {
				DeviceManager.isDoorBellCalling = false;
				new ExitTask().execute();
				return true;
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("test", "SHIX------Ondestroy1");
		// Only signals the worker. It is not joined, so a running job may still touch the device
		// after this point.
		optThread.stopTask();
		optThread = null;
		Log.e("test", "SHIX------Ondestroy2");
		device.setPlaying(false);
		Log.e("test", "SHIX------Ondestroy3");
		device.releaseRecord();
		// Clearing the listener stops manager callbacks from reaching this destroyed activity.
		deviceManager.setPlayListener(null);
		Log.e("test", "SHIX------Ondestroy4");
		// Reset here as well as on the back paths, so every way out clears the calling flag.
		DeviceManager.isDoorBellCalling = false;
	}

	/**
	 * Toggles the top bar and the menu together, driven by isShowMenu.
	 */
	private void showMenu() {
		if (!isShowMenu) {
			isShowMenu = true;

			top_view.setVisibility(View.VISIBLE);
			menu_view.setVisibility(View.VISIBLE);

		} else {
			isShowMenu = false;

			top_view.setVisibility(View.GONE);
			menu_view.setVisibility(View.GONE);
		}
	}

	private void initView() {
		// 初始化控件

		all_view = (FrameLayout) findViewById(R.id.all_view);

		menu_view = (LinearLayout) findViewById(R.id.menu_view);

		top_view = (RelativeLayout) findViewById(R.id.top_view);
		top_back_item = (TextView) findViewById(R.id.top_back_item);

		glSurfaceView = (GLSurfaceView) findViewById(R.id.doorbell_glsurfaceview);
		myRender = new MyRender(glSurfaceView);
		myRender.setListener(this);
		// The same MyRender is later passed to the device by tag 0, so decoded frames are drawn on
		// this surface.
		glSurfaceView.setRenderer(myRender); // 设置渲染器

		progressLayout = (LinearLayout) findViewById(R.id.progressLayout);

		audio_item = (ImageButton) findViewById(R.id.audio_item);

		photo_item = (ImageView) findViewById(R.id.photo_item);
		record_item = (ImageView) findViewById(R.id.record_item);
		speak_item = (ImageButton) findViewById(R.id.speak_item);

		quality = (ImageButton) findViewById(R.id.quality);

		led_item = (ImageButton) findViewById(R.id.led_item);

		photo_item.setOnClickListener(this);
		record_item.setOnClickListener(this);
		speak_item.setOnClickListener(this);

		top_back_item.setOnClickListener(this);

		glSurfaceView.setOnTouchListener(this);

		audio_item.setOnClickListener(this);

		quality.setOnClickListener(this);

		led_item.setOnClickListener(this);

		// Devices of type 10 get no talk button.
		if (device.getDeviceModel().getDeviceType() == 10) {
			speak_item.setVisibility(View.GONE);
		}

	}

	private void startRAnimation() {

		// The drawable of this resource is cast to AnimationDrawable, so the resource has to be an
		// animation list.
		record_item.setImageResource(R.drawable.bat_recording_anim);
		recordAnimationDrawable = (AnimationDrawable) record_item.getDrawable();
		recordAnimationDrawable.start();
	}

	private void stopRAnimation() {

		if (recordAnimationDrawable != null
				&& recordAnimationDrawable.isRunning()) {
			recordAnimationDrawable.stop();
		}
		// The normal icon replaces the animation whether or not it was running.
		record_item.setImageResource(R.drawable.device_play_video_normal);

	}

	/**
	 * Runs the stop calls in the background and finishes only after they return, so the stream is
	 * stopped before the screen closes.
	 */
	private class ExitTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {

			System.out.println("结束----------------");

			// Talk is stopped and its recorder released only if talk was used at some point, as
			// isSpeaking records.
			if (isSpeaking) {
				device.stopTalk();
				device.releaseRecord();
			}

			// Audio is stopped before the stream, the same order used by tag 1 and the resolution
			// switch.
			device.stopPlayAudio();

			device.stopPlayStream();

			System.out.println("结束1----------------");

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			finish();
		}

	}

	@Override
	public boolean onTouch(View arg0, MotionEvent event) {

		if (arg0.getId() == R.id.doorbell_glsurfaceview) {
			// The first event of a gesture records its position; later events leave it unchanged
			// until release resets the fields.
			if (!isDown) {
				x1 = event.getX();
				y1 = event.getY();
				isDown = true;
			}

			if (event.getAction() == MotionEvent.ACTION_UP) {

				float horizontalDiff = x1 - x2;
				float verticalDiff = y1 - y2;

				// Every touch that ends on the video toggles the top bar and the menu.
				showMenu();

				x1 = 0;
				x2 = 0;

				y1 = 0;
				y2 = 0;

				isDown = false;

			}
		} else {
			// 开始语音
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				virbate();

				device.stopPlayAudio();

				device.startTalk();
				device.stopTalk();
				device.startTalk();

				speak_item.setBackgroundResource(R.drawable.microphoneselected);

				// 停止语音
			} else if (event.getAction() == MotionEvent.ACTION_UP) {

				device.stopTalk();

				device.startPlayAudio();

				speak_item.setBackgroundResource(R.drawable.microphone);
			}
		}

		return false;
	}

	@Override
	public void onClick(View arg0) {

		int id = arg0.getId();

		// Any click first closes an open resolution popup.
		if (resolutionWindow != null && resolutionWindow.isShowing()) {
			resolutionWindow.dismiss();
		}

		if (id == R.id.photo_item)// 拍照
			takePicture();
		else if (id == R.id.top_back_item) {//
			// Same rule as the back key: the screen cannot be left while recording.
			if (isStartRecording) {// 返回
				showToast(getResources().getString(
						R.string.ptz_takevideo_show));
			} else {
				DeviceManager.isDoorBellCalling = false;
				new ExitTask().execute();
			}
		} else if (id == R.id.record_item)// 录像
			recordVideo();
		else if (id == R.id.speak_item)// 开启语音对讲
		{
			if (isStartRecording) {
				showToast(getResources().getString(
						R.string.ptz_takevideo_show));
			} else {
				if (!isTalking) {// 开始通话
					// isSpeaking stays true after talk is stopped, so ExitTask and tag 1 still
					// call stopTalk and releaseRecord later.
					isSpeaking = true;
					isTalking = true;

					virbate();

					// Listening is stopped while talking, and the audio icon is switched to off to
					// match.
					device.stopPlayAudio();

					device.startTalk();

					isAudio = false;
					audio_item.setImageResource(R.drawable.ptz_microphone_off1);

					speak_item
							.setBackgroundResource(R.drawable.microphoneselected);
				} else {// 停止语音通话
					// Stopping talk resumes listening and sets isAudio and its icon back to on,
					// whatever they were before talk began.
					isTalking = false;
					virbate();
					device.stopTalk();

					device.startPlayAudio();

					speak_item.setBackgroundResource(R.drawable.microphone);
					isAudio = true;
					audio_item.setImageResource(R.drawable.ptz_microphone_on);

				}
			}
		} else if (id == R.id.audio_item) {

			openAudio();

		} else if (id == R.id.quality) {
			resolutionWindow();

		} else if (id == R.id.led_item) {
			// ircut is flipped before the command is sent, and the icon follows the new value.
			// cameraGetParamsResult later overwrites ircut with the device's value.
			if (ircut == 1) {
				// The command is a JSON object such as {"param":14,"value":0}; the icon is set
				// from the new value without waiting for the device.
				JSONObject obj = new JSONObject();
				try {
					obj.put("param", 14);
					obj.put("value", 0);
					ircut = 0;
					device.setDeviceLed(obj.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				led_item.setImageResource(R.drawable.db_light_icon);
			} else {
				JSONObject obj = new JSONObject();
				try {
					obj.put("param", 14);
					obj.put("value", 1);
					ircut = 1;
					device.setDeviceLed(obj.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				led_item.setImageResource(R.drawable.db_night_icon);
			}
		}

	}

	private void openAudio() {

		if (!isAudio) {
			// Turning listening back on restores speakerphone in normal mode.
			audioManager.setSpeakerphoneOn(true);
			audioManager.setMode(AudioManager.MODE_NORMAL);
			isAudio = true;
			device.startPlayAudio();
			System.out.println("--------open audio ------------------------");
			audio_item.setImageResource(R.drawable.ptz_microphone_on);
		} else {
			// Turning listening off only stops playback; speakerphone and audio mode are left as
			// they are.
			isAudio = false;
			device.stopPlayAudio();
			audio_item.setImageResource(R.drawable.ptz_microphone_off1);
		}

	}

	/**
	 * 拍照
	 */
	private void takePicture() {
		// Nothing is captured without mounted storage; the user gets a toast instead.
		if (FileHelper.isSDCardMounted()) {
			// The render grabs the next frame and hands it to takePicture(byte[], int, int).
			myRender.setTakePicture(true);

			try {
				// The player releases itself when the sound completes, so each snapshot creates
				// and frees its own player.
				MediaPlayer mediaPlayer = MediaPlayer.create(this,
						R.raw.photoshutter);
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				mediaPlayer.start();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}

			freshHandler.sendEmptyMessageDelayed(2, 2000);
		} else {
			showToast(getResources().getString(R.string.local_picture_show_sd));
		}
	}

	private void recordVideo() {

		if (isRecordVideo) {
			if (!isStartRecording) {
				// isRecordVideo false means recording is requested. callBackVideoData then sets
				// isStartRecording and feeds frames to the recorder.
				isRecordVideo = false;
				// The 10 s minimum is measured from this tap, not from the first recorded frame.
				curRecordVideoTime = System.currentTimeMillis();
				startRAnimation();
				// Tag 4 builds and starts the recorder on the worker, so it may wait behind a job
				// that is still running.
				optThread.notifyOpt(4);
			}
		} else {
			// A recording must run at least 10 s before it can be stopped. For example, a tap
			// after 7 s only shows a toast.
			if (System.currentTimeMillis() - curRecordVideoTime < 10 * 1000) {
				showToast(getResources().getString(R.string.play_videoing_show));
			} else {
				// Locks the activity, the same lock callBackVideoData holds, so no frame is passed
				// on while the recorder stops and the flags reset.
				synchronized (this) {
					videoRecorder.stopRecorder();
					isRecordVideo = true;
					isStartRecording = false;
				}
				stopRAnimation();
			}
		}
	}

	/**
	 * 分辨率
	 */
	@SuppressLint("InflateParams")
	public void resolutionWindow() {

		// Resolution cannot change while recording.
		if (isStartRecording) {
			return;
		}

		// Inflated with a null parent, hence the lint suppression; the popup sizes it with
		// WRAP_CONTENT.
		LinearLayout view = (LinearLayout) LayoutInflater.from(
				this).inflate(
				R.layout.solution_screen, null);

		Button button_re1 = (Button) view
				.findViewById(R.id.button_resolution_1);
		Button button_re2 = (Button) view
				.findViewById(R.id.button_resolution_2);
		Button button_re3 = (Button) view
				.findViewById(R.id.button_resolution_3);

		// Resolution indexes 0, 1 and 2 map to the three buttons, and the current one is
		// highlighted.
		if (resolution == 0) {
			button_re1.setBackgroundResource(R.color.color_ptz_blue);
		} else if (resolution == 1) {
			button_re2.setBackgroundResource(R.color.color_ptz_blue);
		} else if (resolution == 2) {
			button_re3.setBackgroundResource(R.color.color_ptz_blue);
		}

		// A new popup is built on every open, and onClick dismisses the previous one before
		// handling any click.
		resolutionWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		resolutionWindow.setAnimationStyle(R.style.AnimationPreview);

		// Focusable so the popup receives touches and the back key before the activity.
		resolutionWindow.setFocusable(true);
		resolutionWindow.setOutsideTouchable(true);
		// A background is set so that touches outside the popup can dismiss it.
		resolutionWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		resolutionWindow.showAtLocation(glSurfaceView, Gravity.CENTER, 0, 0);

		button_re1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Choosing the current resolution only closes the popup.
				resolutionWindow.dismiss();
				if (resolution != 0) {
					resolution = 0;

					// Switching resolution restarts the stream: audio and stream are stopped, the
					// stream is started at the new index, then audio is started again.
					device.stopPlayAudio();
					device.stopPlayStream();

					device.startPlayStream(resolution);

					device.startPlayAudio();
					// The icon is set to on because startPlayAudio just ran, even if listening was
					// off before the switch.
					audio_item.setImageResource(R.drawable.ptz_microphone_on);
				}
			}
		});

		button_re2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				resolutionWindow.dismiss();

				if (resolution != 1) {

					resolution = 1;
					device.stopPlayAudio();
					device.stopPlayStream();
					device.startPlayStream(resolution);
					device.startPlayAudio();
					audio_item.setImageResource(R.drawable.ptz_microphone_on);
				}
			}
		});

		button_re3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				resolutionWindow.dismiss();

				if (resolution != 2) {

					resolution = 2;
					device.stopPlayAudio();
					device.stopPlayStream();
					device.startPlayStream(resolution);
					device.startPlayAudio();
					audio_item.setImageResource(R.drawable.ptz_microphone_on);
				}
			}
		});

	}

	@Override
	public void cameraGetParamsResult(long userid, String params) {
		// Callbacks for other devices are ignored; the icon change is posted as message 1 because
		// this may run off the UI thread.
		if (userid == device.getUserid()) {
			try {
				JSONObject obj = new JSONObject(params);
				// A missing or non-integer ircut key is only logged, leaving the previous value
				// and the icon unchanged.
				ircut = obj.getInt("ircut");
				freshHandler.sendEmptyMessage(1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void callBackAudioData(long userID, byte[] pcm, int len) {
		// Callbacks for other devices are ignored. The PCM is queued with a header carrying its
		// length and the audio start code.
		if (userID == device.getUserid()) {

			CustomBufferHead head = new CustomBufferHead();
			CustomBufferData data = new CustomBufferData();
			// pcm itself, not a copy, is placed in the buffer object with its length in the
			// header.
			head.length = len;
			head.startcode = AUDIO_BUFFER_START_CODE;
			data.head = head;
			data.data = pcm;
			device.addAudioData(data);
		}
	}

	@Override
	public synchronized void callBackVideoData(long userID, byte[] videobuffer,
			int type, int len) {
		// Only frames for this device are passed on, and only while recording is requested.
		if (userID == device.getUserid() && !isRecordVideo) {
			// Set by the first frame after a record request, so recording counts as started only
			// once frames flow.
			isStartRecording = true;
			// Frames that arrive before tag 4 has run are skipped but still mark recording as
			// started.
			if (videoRecorder != null)
				videoRecorder.callBackVideoData(videobuffer, type, len);
			// Message 1 refreshes the LED icon from ircut.
			freshHandler.sendEmptyMessage(1);
		}
	}

	@Override
	public void smartAlarmCodeGetParamsResult(long userid, String params) {
	}

	@Override
	public void receiveDeviceStatus(long userid, int status, int deviceType) {
		// Only status 100 for this device acts here, queuing tag 0, which then takes its playback
		// branch; every other status is ignored.
		if (userid == device.getUserid() && status == 100) {
			System.out
					.println("------------获取在线状态,进入观看视频---------");
			if (optThread != null)
				optThread.notifyOpt(0);
		}
	}

	@Override
	public void smartAlarmNotify(long userid, String params) {

	}

	@Override
	public void initComplete(int videoSize, int width, int height) {
		Log.e("test", "SHIX-----");
		// Size is only taken while isChange is false.
		if (!isChange) {
			this.width = width;
			this.height = height;
			// Message 0 hides the progress view and, for the first frame, asks the render for a
			// snapshot.
			freshHandler.sendEmptyMessage(0);
		}
	}

	@Override
	public void takePicture(byte[] imageBuffer, int width, int height) {
		// RGB565 takes 2 bytes per pixel, so 1280x720 needs 1,843,200 bytes.
		byte[] data = new byte[width * height * 2];
		// The device fills data from the YUV420 frame, and copyPixelsFromBuffer reads it from
		// position 0, where wrap leaves the buffer.
		device.YUV420ToRGB565(imageBuffer, data, width, height);
		ByteBuffer buffer = ByteBuffer.wrap(data);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Config.RGB_565);
		bitmap.copyPixelsFromBuffer(buffer);

		// The first snapshot after start goes to device.setBitmap. Later ones are saved as
		// pictures.
		if (isFirsPic) {
			device.setBitmap(bitmap);
			isFirsPic = false;
		} else {
			device.savePicture(this, bitmap);
		}
		Log.e("test", "SHIX-----------------takePicture");
	}

	@Override
	public void callBack_RGB(long userid, byte[] rgb, int width, int height,
			int timeBySec) {

	}

	/**
	 * Created with the activity on the UI thread, so callbacks from other threads post here to
	 * touch views: message 0 hides progress, 1 refreshes the LED icon, 3 closes the screen.
	 */
	private Handler freshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				progressLayout.setVisibility(View.GONE);
				if (isFirsPic) {
					myRender.setTakePicture(true);
				}
			} else if (msg.what == 1) {

				if (ircut == 1) {
					led_item.setImageResource(R.drawable.db_night_icon);
				} else {
					led_item.setImageResource(R.drawable.db_light_icon);
				}

			} else if (msg.what == 3) {
				// Finishes first, then queues tag 1 so the worker stops talk, audio and stream.
				finish();
				if (optThread != null)
					optThread.notifyOpt(1);
			}
		}
	};

	// 电池机型处理拉流和语音对讲操作线程
	private class OptThread extends Thread {
		private boolean isRunning = true;
		/**
		 * Job tags guarded by the Vector's own monitor; notifyOpt appends at the end and run
		 * removes from the front.
		 */
		private Vector<Integer> queue = new Vector<Integer>();

		@Override
		public void run() {

			// Single worker that runs stream and talk jobs in the order they were queued, off the
			// UI thread. Tag 0 connects or starts playback, tag 1 stops talk, audio and stream,
			// and tag 4 starts the video recorder. The queue lock is held while a job runs, so
			// notifyOpt callers wait until the current job, including its 3 s sleep, is done.
			while (isRunning) {
				synchronized (queue) {
					// The wait is guarded by "if", not "while", so the second isEmpty check is
					// what handles a wake-up from stopTask or a spurious one.
					if (queue.isEmpty()) {
						try {
							queue.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (!queue.isEmpty()) {
						// With an int argument remove takes by position, so this removes the first
						// tag, which is unboxed into tag.
						int tag = queue.remove(0);
						if (tag == 0) {

							// For any of these three statuses the device is woken, given 3 s, then
							// closed and reopened. Status 100 is the one receiveDeviceStatus
							// reacts to by queuing tag 0 again, so a reconnect is followed by
							// playback.
							if (device.getStatus() == 9
									|| device.getStatus() == 10
									|| device.getStatus() == 11) {

								System.out
										.println("没连接 ，进行连接-------------------------");
								deviceManager.sendWakeUp(device.getDeviceModel()
										.getDevID(), device.getDeviceModel()
										.getDevIP());
								try {
									Thread.sleep(3000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								device.closeDevice();
								device.reOpenBatDevice();
								// After 15 s statusHandler checks the device; only if its status
								// is then 0 is it closed and flushed to state 9.
								statusHandler.sendMessageDelayed(
										statusHandler.obtainMessage(0x00, device), 15000);
							} else if (device.getStatus() == 100) {
								System.out
										.println("获取视频流-------------------------");

								// The render must be attached before startPlayStream so decoded
								// frames reach this view. Audio is started even when it is
								// missing.
								if (myRender == null) {
									Log.e("test",
											"SHIX------device.setRender(myRender)===null");
								} else {
									Log.e("test",
											"SHIX------device.setRender(myRender)!==null");
									device.setRender(myRender);
									device.startPlayStream(resolution);
									Log.e("test",
											"SHIX------device.setRender(myRender)");
								}
								device.startPlayAudio();
								isAudio = true;
							}

						} else if (tag == 1) {
							if (isSpeaking) {
								device.stopTalk();
								device.releaseRecord();
							}

							device.stopPlayAudio();

							device.stopPlayStream();
							Log.e("test", "SHIX------device.stopPlayStream()");
						} else if (tag == 4) {
							// Uses the height and width stored by initComplete, passed in that
							// order. Until this runs, videoRecorder is null and callBackVideoData
							// drops its frames.
							videoRecorder = new VideoRecorder(device,
									BatDevicePlayActivity.this, height, width);
							videoRecorder.start();
						}
					}
				}
			}
		}

		/**
		 * Jobs run first in, first out.
		 */
		public void notifyOpt(int param) {
			synchronized (queue) {
				// notify wakes the worker only if it is waiting; otherwise the tag stays queued
				// until the loop's next pass.
				queue.add(param);
				queue.notify();
			}
		}

		/**
		 * The loop ends after the current job finishes. Jobs still queued are never run.
		 */
		public void stopTask() {
			synchronized (queue) {
				isRunning = false;
				// The notify wakes a worker waiting on an empty queue so it can see isRunning
				// false; without it the loop would wait for a job that never comes.
				queue.notify();
			}
		}
	}

	/**
	 * Runs 15 s after a reconnect attempt with the device in msg.obj; status 0 at that point leads
	 * to closing by userid and flushing the state to 9, and any other status leaves the device
	 * alone.
	 */
	private Handler statusHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Device dev = (Device) msg.obj;
			if (dev != null) {
				DBLog.sysout(dev.getDeviceModel().getDevID()
						+ ">>Bat before---------statusHandler closeDevice-----------"
						+ dev.getStatus());
				if (dev.getStatus() == 0) {
					dev.closeDevice(dev.getUserid());
					deviceManager.flushDeviceState(dev.getUserid(), 9);
				}
				DBLog.sysout(dev.getDeviceModel().getDevID()
						+ ">>Bat after---------statusHandler closeDevice-----------");
			}
		}
	};

}
