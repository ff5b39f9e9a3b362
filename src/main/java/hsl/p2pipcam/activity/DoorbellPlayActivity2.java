/*
 * Plays a battery doorbell camera's live video and audio, and lets the user talk through it, take
 * pictures, record, toggle a lock and a light, and change stream quality. It switches between a
 * portrait half-screen layout and a landscape full-screen one. onCreate looks up the device by the
 * "did" extra, registers this activity as the DeviceManager's play listener, starts a worker
 * thread and queues a connect request. The worker wakes a sleeping device, or attaches the
 * renderer and starts the streams once the status is 100. Device callbacks reach the views through
 * freshHandler messages, and isChange, set when the first frame size arrives, gates every click in
 * onClick. Connecting, talking and starting a recording go through the worker's queue, and
 * onDestroy queues a stop and ends the worker.
 */
package hsl.p2pipcam.activity;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Bitmap.Config;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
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
import android.widget.TextView;

import hsl.p2pipcam.R;
import hsl.p2pipcam.component.MyRender2;
import hsl.p2pipcam.component.MyRender2.RenderListener;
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
 * 监控-电池门铃-横屏
 * 
 */
public class DoorbellPlayActivity2 extends BaseActivity implements OnClickListener, OnTouchListener, PlayListener,RenderListener,SensorEventListener
{
	private GLSurfaceView glSurfaceView;
	/**
	 * Handed to the device by the worker through setRender2 before the stream starts, so decoded
	 * frames are drawn on glSurfaceView.
	 */
	private MyRender2 myRender;
	/**
	 * False until initComplete reports the first frame size. onClick ignores every button while it
	 * is false, and a resolution change resets it so the buttons stay blocked until the new stream
	 * reports in.
	 */
	private boolean isChange = false;
	private LinearLayout progressLayout;
	private ImageView picture_f_item;
	private ImageView record_f_item;
	private ImageView exit_f_item;
	private ImageView audio_f_item;
	private ImageView speek_f_item;//对讲开关f
	private ImageButton talk_item;
	private ImageView hd_f_item;
	
	private TextView connecting_show; // 加载框

	private LinearLayout small_view;
	private LinearLayout buttom_view;
	private LinearLayout header_view;
	private FrameLayout video_view;
	
	/**
	 * True means idle. recordVideo sets it false, which also makes callBackVideoData hand frames
	 * to the recorder; stopping sets it back to true.
	 */
	private boolean isRecordVideo = true;
	/**
	 * Set by the first frame passed to the recorder, not by the click. While it is true, the back
	 * key, the exit buttons and the resolution popup are refused.
	 */
	private boolean isStartRecording = false;
	private boolean isAudio = true;//是否播放音频
	private AnimationDrawable recordAnimationDrawable;//闪烁动画
	private AnimationDrawable recordAnimationDrawable1;//闪烁动画

	/**
	 * Stream quality, one of 0, 1 or 2, matching the three popup buttons; it is passed to
	 * startPlayStream, and the default 1 highlights the second button.
	 */
	private int resolution = 1;//清晰度选择
	/**
	 * Milliseconds at which recording was requested, used to refuse a stop within the first 10
	 * seconds.
	 */
	private long curRecordVideoTime = 0;
	
	private ImageView db_unlock_item;//开关锁
	private ImageView db_nofull_picture_item;//半屏拍照
	private ImageView db_nofull_record_item;//半屏录像
	private Button db_speek_nf_item;//半屏说话
	private ImageView db_nofull_exit_item;//半屏退出
	private ImageView hd_nofull_item;//半屏分辨率
	private ImageView audio_nofull_item;//半屏开启音频
	private ImageView db_funplus_item;//展开更多功能
	private ImageView hide_item;//收起更多功能
	private ImageView full_item;//全屏
	private ImageView db_light_item;//开启灯
	private ImageView small_item;//切换到竖屏
	
	private LinearLayout media_bar_item;
	private LinearLayout send_msg_item;
	
	private Button send_item;
	
	/**
	 * Local toggle state only: the first click sends cmd 1 and sets it true, the next sends cmd 0.
	 */
	private boolean isLock = false;
	private boolean isTalking = false;//门铃说话功能
	private boolean isSpeaking = false;
	private AudioManager audioManager = null;
	/**
	 * Read from preferences under the key did + "setting_flag"; 0 opens in portrait, any other
	 * value forces landscape full screen.
	 */
	private int setting_flag = 0;
	/**
	 * 1 shows the night icon. It is filled from the "ircut" field of the camera parameters and
	 * flipped by the light button.
	 */
	private int ircut = 0;  //灯的开关状态
	/**
	 * Set by the worker when the streams start and cleared by OPT_STOP_TASK, so repeated
	 * status-100 connect requests start playback only once; the offline timeout also checks it.
	 */
	private boolean isPlay = false;
	
	//分辨率窗口
	private PopupWindow resolutionWindow;
	/**
	 * Frame size from initComplete, later given to the VideoRecorder.
	 */
	private int width;
	private int height;
	/**
	 * isDown and x1..y2 hold the touch-down and latest positions used to tell a tap from a drag in
	 * full screen.
	 */
	private boolean isDown = false;
	private float x1 = 0;  
    private float y1 = 0;
    private float x2 = 0;  
    private float y2 = 0;
    /**
     * True until the first two-finger move records the starting distance; ACTION_UP sets it back
     * for the next pinch.
     */
    private boolean mIsFirst = true;
	private float mOriginalLength; // 记录双指放在屏幕上时的距离
	private float mCurrentLength; // 记录双指放在屏幕上发生移动后的距离
	private boolean isZoom = false;
	boolean isShowFun = true;//显示还是隐藏全屏下的功能按钮
	
	/**
	 * Whether the full-screen hold-to-talk button is shown; leaving landscape resets it.
	 */
	private boolean isShowTalk = false;
	
	/**
	 * Start code written into the header of every audio buffer passed to the device.
	 */
	private static final int AUDIO_BUFFER_START_CODE = 0x00ff00ff;

	private DeviceManager deviceManager;
	private OptThread optThread;
	private Device device;
	private VideoRecorder videoRecorder;
	/**
	 * Static, so it is shared by every instance of this activity; onDestroy sets it back to false.
	 */
	private static boolean isFull = false;
	
    /**
     * Acquired in onCreate and released in onDestroy, so the screen stays on while watching.
     */
    PowerManager.WakeLock wakeLock;
	SharedPreferences sPre;
	SharedPreferences.Editor edit;
	
	/**
	 * Created with the activity on the main thread, so device callbacks running elsewhere send it
	 * message codes and the views are changed on the UI thread.
	 */
	private Handler freshHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			if(msg.what == REFRESH_LAYOUT)
			{
				progressLayout.setVisibility(View.GONE);
			}
			else if(msg.what == REFRESH_IRCUT)
			{
				if(ircut == 1)
				{
					db_light_item.setImageResource(R.drawable.db_night_icon);
				}
				else
				{
					db_light_item.setImageResource(R.drawable.db_light_icon);
				}
			}
			else if(msg.what == OFF_LINE)
			{
				// Runs 16 seconds after onCreate. Only when the stream was started but no frame
				// size has arrived does it show the offline toast and close; if playback never
				// started, the screen stays.
				if(isPlay && !isChange)
				{
					showToast(getStringText(R.string.device_off_line_lable));
					finish();
				}
			}
			else if(msg.what == FINISH)
			{
				// Closes the screen, then queues a stop for the worker if it still exists.
				finish();
				
				if(optThread != null)
				{
					optThread.notifyOpt(OPT_STOP_TASK);
				}
			}
		};
	};
	
	/**
	 * Receives the device 15 seconds after a wake attempt. If its status is still 0, the device is
	 * closed and flushed to status 9, one of the states the worker answers with another wake-up.
	 */
	private Handler statusHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			Device device = (Device)msg.obj;
			
			if(device != null)
			{
				DBLog.sysout(device.getDeviceModel().getDevID() + ">>Bat before---------statusHandler closeDevice-----------" + device.getStatus());
				
				if(device.getStatus() == 0)
				{
					device.closeDevice(device.getUserid());
					deviceManager.flushDeviceState(device.getUserid(),9);
				}
				
				DBLog.sysout(device.getDeviceModel().getDevID() + ">>Bat after---------statusHandler closeDevice-----------");
			}
		}
	};
	
	/**
	 * Message codes for freshHandler.
	 */
	private static final int REFRESH_LAYOUT = 0;
	private static final int REFRESH_IRCUT = 1;
	private static final int OFF_LINE = 2;
	private static final int FINISH = 3;
	
	/**
	 * Request codes for OptThread; the worker runs them in the order they were queued.
	 */
	private static final int OPT_CONNNECT_DEVICE = 0;//连接摄像头
	private static final int OPT_STOP_TASK = 1;//终止线程
	private static final int OPT_START_TALKING = 2;
	private static final int OPT_STOP_TALKING = 3;
	private static final int OPT_START_RECORD_VIDEO = 4;//开始录像

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doorbell_play_screen2);
		PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
	       // These flags turn the screen on when the lock is acquired and keep it fully lit while
	       // held.
	       wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE|PowerManager.FULL_WAKE_LOCK,"DoorbellPlayActivity2");
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setPlayListener(this);
		
		String did = getIntent().getStringExtra("did");
		
		device = deviceManager.getDevice(did);
		// Opened in multi-process mode, so the flag written by other processes is read.
		sPre = this.getSharedPreferences("h_v_setting", MODE_MULTI_PROCESS);
		setting_flag = sPre.getInt(did +"setting_flag", 0);
		edit = sPre.edit();
		
		initView();
		
		// Paired with releaseRecord and setPlaying(false) in onDestroy.
		device.initRecorder();
		device.setPlaying(true);
		
		setTitleText(device.getDeviceModel().getDevName());
		
		optThread = new OptThread();
		// The thread is started before the first request is queued. notifyOpt only appends to the
		// queue, so the order of these two calls does not lose the request.
		optThread.start();       //自己建立的线程类,用来连接摄像头
		
		optThread.notifyOpt(OPT_CONNNECT_DEVICE); //首先建立连接
		
		wakeLock.acquire();
		
		// Starts the 16 second timeout that the OFF_LINE branch of freshHandler checks.
		freshHandler.sendEmptyMessageDelayed(OFF_LINE, 16000);
		System.out.println("-----------------oncreate--------------");
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean flag = false;
		if(keyCode == KeyEvent.KEYCODE_BACK)//录像中不退出
		{
			// While recording, back shows a toast and is consumed, so the screen stays.
			if(isStartRecording)
			{
			    showToast(this.getResources().getString(R.string.ptz_takevideo_show));
			    flag = true;
			}
			else
			{
				DeviceManager.isDoorBellCalling=false;
				finish();
				flag = true;
			}
		}
		else
		{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Order matters here: OPT_STOP_TASK is queued before stopTask clears isRunning. The worker
		// runs every entry still queued, this one last, before the loop test ends the thread.
		if(optThread != null)
		{
			optThread.notifyOpt(OPT_STOP_TASK);
			optThread.stopTask();
			optThread = null;
		}

		// Undoes the setPlaying(true), initRecorder and listener registration from onCreate.
		device.setPlaying(false);
		
		device.releaseRecord();
		deviceManager.setPlayListener(null);
		DeviceManager.isDoorBellCalling=false;
		
	    wakeLock.release();
	    isFull = false;
	}
	
	/**
	 * Same rule as the back key: leaving is refused while a recording is running.
	 */
	protected void back()
	{
		if(isStartRecording)
		{
		    showToast(this.getResources().getString(R.string.ptz_takevideo_show));
		}
		else
		{
			DeviceManager.isDoorBellCalling=false;
			finish();
		}
	}
	
	/**
	 * glSurfaceView must be looked up before either changeViewSize call below, because that method
	 * replaces its layout parameters.
	 */
	private void initView()
	{
		initHeaderView();//显示头部
		
		hideFunction();//隐藏底部按钮
		
		setBackText(this.getResources().getString(R.string.back));

		glSurfaceView = (GLSurfaceView)findViewById(R.id.glsurfaceview);
		myRender = new MyRender2(glSurfaceView);
		myRender.setListener(this);
		glSurfaceView.setRenderer(myRender);
		glSurfaceView.setOnTouchListener(this);
		
		progressLayout = (LinearLayout)findViewById(R.id.progressLayout);
		connecting_show = (TextView)findViewById(R.id.connecting_show);
		
		small_view = (LinearLayout)findViewById(R.id.small_view);
		buttom_view = (LinearLayout)findViewById(R.id.buttom_view);
		header_view = (LinearLayout)findViewById(R.id.header_view);
		video_view = (FrameLayout)findViewById(R.id.video_view);
		//初始化底部按钮资源
		db_unlock_item = (ImageView)findViewById(R.id.db_unlock_item);
		db_nofull_picture_item = (ImageView)findViewById(R.id.db_nofull_picture_item);
		db_nofull_record_item = (ImageView)findViewById(R.id.db_nofull_record_item);
		db_speek_nf_item = (Button)findViewById(R.id.db_speek_nf_item);
		db_nofull_exit_item = (ImageView)findViewById(R.id.db_nofull_exit_item);
		hd_nofull_item = (ImageView)findViewById(R.id.hd_nofull_item);
		audio_nofull_item = (ImageView)findViewById(R.id.audio_nofull_item);
		db_funplus_item = (ImageView)findViewById(R.id.db_funplus_item);
		hide_item = (ImageView)findViewById(R.id.hide_item);
		full_item = (ImageView)findViewById(R.id.full_item);
		db_light_item = (ImageView)findViewById(R.id.db_light_item);
		small_item = (ImageView)findViewById(R.id.small_item);
		
		picture_f_item = (ImageView)findViewById(R.id.picture_f_item);
		record_f_item = (ImageView)findViewById(R.id.record_f_item);
		exit_f_item = (ImageView)findViewById(R.id.exit_f_item);
		audio_f_item = (ImageView)findViewById(R.id.audio_f_item);
		speek_f_item = (ImageView)findViewById(R.id.speek_f_item);
		talk_item = (ImageButton)findViewById(R.id.talk_item);
		hd_f_item = (ImageView)findViewById(R.id.hd_f_item);
		send_item = (Button)findViewById(R.id.send_item);
		//工具条
		media_bar_item = (LinearLayout)findViewById(R.id.media_bar_item);
		send_msg_item = (LinearLayout)findViewById(R.id.send_msg_item);
		//竖屏
		if(this.setting_flag == 0)
		{
			if(!isFull)
			{
				// In portrait the video takes half the display height minus 80 px; on a 1920 px
				// tall display that is 880 px.
				changeViewSize(getHeight()/2 - 80);
			}
		}
		else 
		{//横屏
			// A saved landscape setting opens straight into full screen, with the same view
			// changes as the full-screen button.
			isFull = true;
			isShowFun = true;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//强制转换成横屏
			small_view.setVisibility(View.GONE);
			header_view.setVisibility(View.GONE);
			buttom_view.setVisibility(View.VISIBLE);
			changeViewSize(LayoutParams.MATCH_PARENT);
		}
		
		//资源点击事件
		db_unlock_item.setOnClickListener(this);
		db_nofull_picture_item.setOnClickListener(this);
		db_nofull_record_item.setOnClickListener(this);
		db_nofull_exit_item.setOnClickListener(this);
		hd_nofull_item.setOnClickListener(this);
		audio_nofull_item.setOnClickListener(this);
		db_funplus_item.setOnClickListener(this);
		hide_item.setOnClickListener(this);
		full_item.setOnClickListener(this);
		db_light_item.setOnClickListener(this);
		small_item.setOnClickListener(this);
		
		picture_f_item.setOnClickListener(this);
		record_f_item.setOnClickListener(this);
		exit_f_item.setOnClickListener(this);
		audio_f_item.setOnClickListener(this);
		speek_f_item.setOnClickListener(this);
		hd_f_item.setOnClickListener(this);
		
		send_item.setOnClickListener(this);
		
		//对讲
		db_speek_nf_item.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View arg0, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					isSpeaking = true;
					virbate();
					audio_nofull_item.setImageResource(R.drawable.db_audio_close_norma);
					audio_f_item.setImageResource(R.drawable.db_audio_close_f_norma);
					
					db_speek_nf_item.setTextColor(getResources().getColor(R.color.White));
					db_speek_nf_item.setBackgroundResource(R.drawable.db_speek_nf_pressed);
					optThread.notifyOpt(OPT_START_TALKING);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					db_speek_nf_item.setBackgroundResource(R.drawable.db_speek_nf_normal);
					db_speek_nf_item.setTextColor(getResources().getColor(R.color.color_black));
					audio_nofull_item.setImageResource(R.drawable.db_audio_open_norma);
					audio_f_item.setImageResource(R.drawable.db_audio_open_f_normal);
					optThread.notifyOpt(OPT_STOP_TALKING);
					isSpeaking = false;
				}
				return false;
			}
		});
		
		//全屏说话
		talk_item.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View arg0, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					isSpeaking = true;
					virbate();
					audio_nofull_item.setImageResource(R.drawable.db_audio_close_norma);
					audio_f_item.setImageResource(R.drawable.db_audio_close_f_norma);
					
					optThread.notifyOpt(OPT_START_TALKING);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					audio_nofull_item.setImageResource(R.drawable.db_audio_open_norma);
					audio_f_item.setImageResource(R.drawable.db_audio_open_f_normal);
					optThread.notifyOpt(OPT_STOP_TALKING);
					isSpeaking = false;
				}
				return false;
			}
		});
		
	}
	//开始录像动画
	private void startRAnimation()
	{
		db_nofull_record_item.setImageResource(R.drawable.db_recording_anim);
		recordAnimationDrawable = (AnimationDrawable)db_nofull_record_item.getDrawable();
		recordAnimationDrawable.start();
		
		record_f_item.setImageResource(R.drawable.db_recording1_anim);
		recordAnimationDrawable1 = (AnimationDrawable)record_f_item.getDrawable();
		recordAnimationDrawable1.start();
	}
	//停止录像动画
	private void stopRAnimation()
	{
		if(recordAnimationDrawable != null && recordAnimationDrawable.isRunning())
		{
			recordAnimationDrawable.stop();
		}
		db_nofull_record_item.setImageResource(R.drawable.db_record_nf_normal);
		if(recordAnimationDrawable1 != null && recordAnimationDrawable1.isRunning())
		{
			recordAnimationDrawable1.stop();
		}
		record_f_item.setImageResource(R.drawable.db_record_f_normal);
	}
	/**
	 * 显示隐藏底部按钮
	 */
	private void showFunctionView()
	{
		if(!isShowFun)
		{
			isShowFun = true;
			buttom_view.setVisibility(View.VISIBLE);
		}
		else
		{
			isShowFun = false;
			buttom_view.setVisibility(View.GONE);
		}
	}
	
	/**
	 * ontouch事件
	 */
	public boolean onTouch(View arg0, MotionEvent event) {
		if(isFull)
		{
			// The touch-down position is taken from the first event of a gesture and kept until
			// ACTION_UP resets isDown. The action is masked, so a second finger's up is seen too.
			if(!isDown)
			{
				x1 = event.getX();
				y1 = event.getY();
				isDown = true;
			}
			
			switch(event.getActionMasked())
			{
			case MotionEvent.ACTION_UP:
				x2 = event.getX();
				y2 = event.getY();
				// A tap means the finger moved under 25 px on both axes. Down at (100,100) and up
				// at (110,120) toggles the bar; up at (140,100) does not.
				if(Math.abs(x1 - x2) < 25f && Math.abs(y1 - y2) < 25f)
				{
					showFunctionView();
				}
				x1 = 0f;
				x2 = 0f;
				y1 = 0f; 
				y2 = 0f; 
				mIsFirst=true;
				isDown = false;
				break;
			case MotionEvent.ACTION_MOVE:
				x2 = event.getX();
				y2 = event.getY();
				
				// The distance is measured only with exactly two pointers; a third finger makes
				// the move ignored.
				if(event.getPointerCount() >= 2) 
				{
					if(event.getPointerCount() == 2)
					{
						isZoom = true;
						if(mIsFirst)
						{
							// Euclidean distance between the two pointers: fingers at (0,0) and
							// (120,160) give 200 px.
							mOriginalLength =  (float) Math.sqrt(Math.pow(event
									.getX(0)
									- event.getX(1), 2)
									+ Math.pow(event
											.getY(0)
											- event.getY(1), 2));
							mIsFirst = false;
						}
						else
						{
							mCurrentLength =  (float) Math.sqrt(Math.pow(event
									.getX(0)
									- event.getX(1), 2)
									+ Math.pow(event
											.getY(0)
											- event.getY(1), 2));
						}
					}
				}
				break;
			// Either of the two pointers lifting ends the pinch. A change under 5 px either way
			// leaves the zoom alone; going from 200 px to 260 px gives +60 and zooms in.
			case MotionEvent.ACTION_POINTER_UP:
				if(event.getPointerCount() >= 2) 
				{
					if(event.getPointerCount() == 2)
					{
						float a = mCurrentLength - mOriginalLength;

						if (a > 5f) 
						{
							myRender.zoomin();
						} 
						else if (a < -5f) 
						{
							myRender.zoomout();
						}
					}
				}
				break;
			}
		}
		return false;
	}

	/**
	 * Every button is ignored until the first frame size has arrived and isChange is set.
	 */
	public void onClick(View arg0) 
	{
		int id = arg0.getId();
		if(isChange)
		{
			if(id == R.id.db_unlock_item)//开关锁
			{
				// Talk is stopped directly on the UI thread before the lock command is sent.
				if(isTalking)
				{
					isTalking = false;
					device.stopTalk();//先停止门铃对讲功能
				}
					
					try 
					{
						if(!isLock)
						{
							isLock = true;
							
							// Sends {"cmd":1} when isLock goes to true and {"cmd":0} when it goes
							// back to false.
							JSONObject obj = new JSONObject();
							obj.put("cmd", 1);
							device.setDoorBellOnOff(obj.toString());
							
							db_unlock_item.setImageResource(R.drawable.db_unlock_icon);
						}
						else
						{
							isLock = false;
							JSONObject obj = new JSONObject();
							obj.put("cmd", 0);
							device.setDoorBellOnOff(obj.toString());
							
							db_unlock_item.setImageResource(R.drawable.db_lock_icon);
						}
					} 
					catch (JSONException e) 
					{
						e.printStackTrace();
					}
					
			}
			else if(id == R.id.db_nofull_picture_item || id == R.id.picture_f_item)//拍照
			{
				takePicture();
			}
			else if(id == R.id.db_nofull_record_item || id == R.id.record_f_item)//录像
			{
				recordVideo();
			}
			else if(id == R.id.db_nofull_exit_item || id == R.id.exit_f_item)//退出
			{
				if(isStartRecording)
				{
					showToast(this.getResources().getString(R.string.ptz_takevideo_show));
				}
				else
				{
					DeviceManager.isDoorBellCalling=false;
					finish();
				}
			}
			else if(id == R.id.hd_nofull_item || id == R.id.hd_f_item)//选择分辨率
			{
				resolutionWindow();
			}
			else if(id == R.id.audio_nofull_item || id == R.id.audio_f_item)//开启音频
			{
				openAudio();
			}
			else if(id == R.id.db_funplus_item)
			{
				// The two tool bars take turns: funplus shows the send bar, hide brings back the
				// media bar.
				media_bar_item.setVisibility(View.GONE);
				send_msg_item.setVisibility(View.VISIBLE);
			}
			else if(id == R.id.hide_item)
			{
				media_bar_item.setVisibility(View.VISIBLE);
				send_msg_item.setVisibility(View.GONE);
			}
			else if(id == R.id.full_item)
			{
				// Goes full screen by hiding the portrait views, showing the bottom bar, filling
				// the parent and then forcing landscape.
				isFull = true;
				isShowFun = true;
				small_view.setVisibility(View.GONE);
				header_view.setVisibility(View.GONE);
				buttom_view.setVisibility(View.VISIBLE);
				changeViewSize(LayoutParams.MATCH_PARENT);
				//强制转换为横屏
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			else if(id == R.id.small_item)
			{
				// Only the orientation is requested here; the portrait layout is restored by the
				// portrait branch of onConfigurationChanged.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//强制转换成竖屏
			}
			else if(id == R.id.speek_f_item)//全屏开启说话功能
			{
				if(!isShowTalk)
				{
					isShowTalk = true;
					talk_item.setVisibility(View.VISIBLE);
					speek_f_item.setImageResource(R.drawable.db_speek_f_pressed);
				}
				else
				{
					isShowTalk = false;
					talk_item.setVisibility(View.GONE);
					speek_f_item.setImageResource(R.drawable.db_speek_f_normal);
				}
			}
			else if(id == R.id.db_light_item)//开关灯
			{
				// Sends {"param":14,"value":0} or {"param":14,"value":1}. ircut is updated before
				// the call, so the icon set afterwards matches the new state.
				if(ircut == 1)
				{
					JSONObject obj = new JSONObject();
					try {
						obj.put("param", 14);
						obj.put("value", 0);
						ircut = 0;
						device.setDeviceLed(obj.toString());
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
			
					db_light_item.setImageResource(R.drawable.db_light_icon);
				}
				else
				{
					JSONObject obj = new JSONObject();
					try {
						obj.put("param", 14);
						obj.put("value", 1);
						ircut = 1;
						device.setDeviceLed(obj.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					db_light_item.setImageResource(R.drawable.db_night_icon);
				}
			}
			else if(id == R.id.send_item)
			{
				//设置控制类型
				JSONObject obj = new JSONObject();
				try {
					obj.put("conntrol_type", 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				device.setDoorBellControl(obj.toString());
				showToast("已发送!");
			}
			
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		// The orientation is read from the current resources rather than from newConfig.
		int type = this.getResources().getConfiguration().orientation;
		
		System.out.println("type == " + type);
		
		if(type == Configuration.ORIENTATION_LANDSCAPE)
		{
			// 切换到了横屏	
			System.out.println("-------切换到了横屏------------");
		}
		else if (type == Configuration.ORIENTATION_PORTRAIT) 
		{
			// 切换到了竖屏
			System.out.println("-------切换到了竖屏------------");
			// Back in portrait: the half-screen views return, the video is resized as in initView,
			// and the talk button is hidden and reset.
			isFull = false;
			small_view.setVisibility(View.VISIBLE);
			header_view.setVisibility(View.VISIBLE);
			buttom_view.setVisibility(View.GONE);
			changeViewSize(getHeight()/2 - 80);
			//隐藏说话按钮
			isShowTalk = false;
			talk_item.setVisibility(View.GONE);
			speek_f_item.setImageResource(R.drawable.db_speek_f_normal);
		}
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Display height in pixels for the current orientation.
	 */
	private int getHeight()
	{
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}
	
	/**
	 * h is a pixel height or MATCH_PARENT; the video is pinned to the top and centred.
	 */
	private void changeViewSize(int h)
	{
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, h);
		lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		glSurfaceView.setLayoutParams(lp);
	}
	
	/**
	 * 选择分辨率
	 */
	public void resolutionWindow()
	{
		if(!isStartRecording)
		{
			LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.solution_screen,null);
			
			Button button_re1 = (Button) view.findViewById(R.id.button_resolution_1);
			Button button_re2 = (Button) view.findViewById(R.id.button_resolution_2);
			Button button_re3 = (Button) view.findViewById(R.id.button_resolution_3);
			
			if(this.resolution == 0)
			{
				button_re1.setBackgroundResource(R.color.color_ptz_blue);
			}
			else if(this.resolution == 1)
			{
				button_re2.setBackgroundResource(R.color.color_ptz_blue);
			}
			else if(this.resolution == 2)
			{
				button_re3.setBackgroundResource(R.color.color_ptz_blue);
			}
			
			resolutionWindow = new PopupWindow(
					view, LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);

			resolutionWindow.setAnimationStyle(R.style.AnimationPreview);
			resolutionWindow.setFocusable(true);
			resolutionWindow.setOutsideTouchable(true);

			resolutionWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			resolutionWindow.showAtLocation(glSurfaceView, Gravity.CENTER, 0, 0);
			
			button_re1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					resolutionWindow.dismiss();
					
					if(resolution != 0)
					{
						// Clearing isChange blocks the buttons until initComplete runs again for
						// the restarted stream.
						isChange = false;
						resolution = 0;
						
						device.stopPlayAudio();
						device.stopPlayStream();
						device.startPlayStream(resolution);
						device.startPlayAudio();
						audio_nofull_item.setImageResource(R.drawable.db_audio_open_norma);
						audio_f_item.setImageResource(R.drawable.db_audio_open_f_normal);
					}
				}
			});
			button_re2.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					resolutionWindow.dismiss();
					
					if(resolution != 1)
					{
						isChange = false;
						resolution = 1;
						
						device.stopPlayAudio();
						device.stopPlayStream();
						device.startPlayStream(resolution);
						device.startPlayAudio();
						audio_nofull_item.setImageResource(R.drawable.db_audio_open_norma);
						audio_f_item.setImageResource(R.drawable.db_audio_open_f_normal);
					}
				}
			});
			button_re3.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					resolutionWindow.dismiss();
					
					if(resolution != 2)
					{
						isChange = false;
						resolution = 2;
						
						device.stopPlayAudio();
						device.stopPlayStream();
						device.startPlayStream(resolution);
						device.startPlayAudio();
						audio_nofull_item.setImageResource(R.drawable.db_audio_open_norma);
						audio_f_item.setImageResource(R.drawable.db_audio_open_f_normal);
					}
				}
			});
		}
	}
	
	/**
	 * 开启/关闭音频
	 */
	private void openAudio()
	{
		// Flips audio playback and the audio icons in both layouts.
		if(!isAudio)
		{
			isAudio = true;
			device.startPlayAudio();
			audio_nofull_item.setImageResource(R.drawable.db_audio_open_norma);
			audio_f_item.setImageResource(R.drawable.db_audio_open_f_normal);
		}
		else
		{
			isAudio = false;
			device.stopPlayAudio();
			audio_nofull_item.setImageResource(R.drawable.db_audio_close_norma);
			audio_f_item.setImageResource(R.drawable.db_audio_close_f_norma);
		}
	}
	//点击拍照
	private void takePicture()
	{
		//检查存储卡是否可用
		if(FileHelper.isSDCardMounted())
		{
			// The capture is requested, and the shutter sound and success toast follow at once
			// without waiting for the image.
			device.capturePicture(this);   //c层回调拍照方法
			MediaPlayer mediaPlayer;
			try {
				mediaPlayer = MediaPlayer.create(this, R.raw.photoshutter);
				// Each shutter player releases itself when its sound ends.
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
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
			showToast(getResources().getString(R.string.ptz_takepic_ok));
		}
		else
		{
			showToast(getResources().getString(R.string.local_picture_show_sd));
		}
	}
	//点击录像
	private void recordVideo()
	{
		// Recording is started only from idle. The recorder is built and started on the worker,
		// and frames reach it through callBackVideoData.
		if(isRecordVideo)//点击开始录像
		{
			if(!isStartRecording)
			{
				isRecordVideo = false;
				curRecordVideoTime = System.currentTimeMillis();
				startRAnimation();//录像图标的动画
				optThread.notifyOpt(OPT_START_RECORD_VIDEO);//线程中创建并启动录像
			}
		}
		else //点击停止录像
		{
			//录像不足10秒不允许停止
			if(System.currentTimeMillis() - curRecordVideoTime < 10 * 1000)
			{
			    showToast(this.getResources().getString(R.string.play_videoing_show));
			}
			else
			{
				// Locks the same monitor as callBackVideoData, so no frame is handed to the
				// recorder while it is being stopped.
				synchronized(this)
				{
					videoRecorder.stopRecorder();
					isRecordVideo = true;
					isStartRecording = false;
				}
				stopRAnimation();
			}
		}
	}

	public void cameraGetParamsResult(long userid, String cameraParams) 
	{
		// Only answers for this screen's device. The JSON's "ircut" value is stored and the light
		// icon is refreshed on the UI thread; a missing key ends in the JSONException branch.
		if(userid == device.getUserid())
		{
			try 
			{
				JSONObject obj = new JSONObject(cameraParams);
				ircut = obj.getInt("ircut");
				
				freshHandler.sendEmptyMessage(REFRESH_IRCUT);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Wraps each PCM block from this device with a header holding its size and the audio start
	 * code before giving it back to the device.
	 */
	public void callBackAudioData(long userID, byte[] pcm, int size) 
	{
		if(userID == device.getUserid())
		{
			CustomBufferHead head = new CustomBufferHead();
			CustomBufferData data = new CustomBufferData();
			
			head.length = size;
			head.startcode = AUDIO_BUFFER_START_CODE;
			data.head = head;
			data.data = pcm;
			
			device.addAudioData(data);
		}
	}

	/**
	 * Frames are passed on only while a recording is requested. The first one marks recording as
	 * started, and each one also posts a light-icon refresh.
	 */
	public synchronized void callBackVideoData(long userID, byte[] data, int type, int size) 
	{
		if(userID == device.getUserid() && !isRecordVideo)//正在录像时把视频数据交给录像线程
		{
			isStartRecording = true;
			
			if(videoRecorder != null)
			{
				videoRecorder.callBackVideoData(data, type, size);// 如果当前的videoRecorder存在并且不是null，则执行
			}
			freshHandler.sendEmptyMessage(REFRESH_IRCUT);
		}
	}

	/**
	 * Only the first call counts: it stores the frame size, unlocks the buttons and hides the
	 * progress layout on the UI thread.
	 */
	public void initComplete(int size, int width, int height) 
	{
		if(!isChange)
		{
			isChange = true;
			
			System.out.println("isChange == " + isChange);
			
			this.width = width;
			this.height = height;
			
			freshHandler.sendEmptyMessage(REFRESH_LAYOUT);//去掉progressLayout布局。
		}
	}

	/**
	 * RGB565 uses 2 bytes per pixel, so a 640x480 capture needs 614400 bytes. The buffer is filled
	 * by the device's converter, copied into a bitmap and saved.
	 */
	public void takePicture(byte[] imageBuffer, int width, int height) 
	{
		//由于截图是YUV数据，需要转为RGB
		byte[] rgb = new byte[width * height * 2];
		device.YUV420ToRGB565(imageBuffer, rgb, width, height);
		
		ByteBuffer buffer = ByteBuffer.wrap(rgb);//为了写成bitmap格式
		Bitmap bitmap = Bitmap.createBitmap(width, height, Config.RGB_565);//将rgb数据写成bitmap格式
		bitmap.copyPixelsFromBuffer(buffer);
		
		device.savePicture(this,bitmap);//将bitmap写入到SD卡中去
	}

	@Override
	public void smartAlarmCodeGetParamsResult(long userid, String params) {
		
	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) 
	{
		
	}

	@Override
	public void onSensorChanged(SensorEvent arg0) 
	{
		
	}

	@Override
	public void callBack_RGB(long userid, byte[] rgb, int w, int h,int bitcount) 
	{
		
	}
	
	public void smartAlarmNotify(long userid, String message)
	{
		
	}
	
    private void setScreenOff()
    {
    }

    private void setScreenOn()
    {
    }
    
    /**
     * For this device, status 100 queues another connect request, which starts playback if it is
     * not running yet; statuses 9, 10 and 11 are only logged.
     */
    public void receiveDeviceStatus(long userid, int status, int dType)
    {
    	
    	System.out.println("---------- DoorbellPlayActivity recv status ==" + status);
    	if(userid == device.getUserid())
    	{
    		if(status == 100)
    		{
    			System.out.println("------------获取在线状态,进入观看视频---------");
    			if(optThread != null)
    			{
    				optThread.notifyOpt(OPT_CONNNECT_DEVICE);
    			}
    		}
    		else if(status == 11 || status == 9 || status == 10)
    		{
    			System.out.println("------------获取在线状态,进行唤醒---------");
    		}
    	}
    }
	
	/**
	 * Single worker that runs queued requests one at a time, in order, off the UI thread, because
	 * connecting sleeps and the device calls may block.
	 */
	private class OptThread extends Thread
	{
		private boolean isRunning = true;
		private Vector<Integer> queue = new Vector<Integer>();

		@Override
		public void run()
		{
			Integer tag = null;
			while(isRunning || !queue.isEmpty())
			{
				synchronized (queue)
				{
					// It waits only while the queue is empty and checks again after waking,
					// because stopTask wakes it without adding an entry.
					if(queue.isEmpty())
					{
						try 
						{
							queue.wait();
						} 
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					
					if(!queue.isEmpty())
					{
						tag = queue.remove(0);
					}
				}
				
				if(tag != null)
				{
					if(tag == OPT_CONNNECT_DEVICE)
					{
						// For statuses 9, 10 and 11: send a wake-up, wait 3 seconds, reopen the
						// device, and have statusHandler check the result 15 seconds later.
						if(device.getStatus() == 9
								|| device.getStatus() == 10
								|| device.getStatus() == 11)
						{
							System.out.println("没连接 ，进行连接-------------------------");
							deviceManager.sendWakeUp(device.getDeviceModel().getDevID(), device.getDeviceModel().getDevIP());
							try 
							{
								sleep(3000);
							} 
							catch (InterruptedException e) 
							{
								e.printStackTrace();
							}
							
							device.closeDevice();
							device.reOpenBatDevice();
							
							statusHandler.sendMessageDelayed(statusHandler.obtainMessage(0, device), 15 * 1000);
						}
						else if(device.getStatus() == 100 && !isPlay)
						{
							isPlay = true;
							System.out.println("获取视频流-------------------------");
							device.setRender2(myRender);
							device.startPlayStream(resolution);//开启播放视频流
							device.getCameraParam();  // 得到相机的参数
							device.setCameraParam(13, 1024);
							device.setCameraParam(6, 15);
							
							device.startPlayAudio(); //开启播放音频流
						}
					}
					else if(tag == OPT_STOP_TASK)
					{
						System.out.println("--------结束电池门铃视频观看----------------");
						device.stopPlayAudio();
						device.stopPlayStream();
						isPlay = false;
					}
					else if(tag == OPT_START_TALKING)
					{
						// Playback is stopped before talking and restarted after it, so the two
						// never run together.
						device.stopPlayAudio();
						device.startTalk();
					}
					else if(tag == OPT_STOP_TALKING)
					{
						device.stopTalk();
						device.startPlayAudio();
					}
					else if(tag == OPT_START_RECORD_VIDEO)
					{
						// Built here with the frame size from initComplete, passed as height then
						// width as the constructor call stands.
						videoRecorder = new VideoRecorder(device, DoorbellPlayActivity2.this, height, width);
						videoRecorder.start();
					}
				}
			}
		}

		/**
		 * Appends the request and wakes the worker; requests run in the order they were added.
		 */
		public void notifyOpt(int param)
		{
			synchronized (queue)
			{
				queue.add(param);
				queue.notify();
			}
		}
		
		/**
		 * Clears the flag and wakes the worker. Entries still queued are run before the loop ends.
		 */
		public void stopTask()
		{
			synchronized (queue)
			{
				this.isRunning = false;
				queue.notify();
			}
		}
	}
}
