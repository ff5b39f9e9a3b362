/*
 * Shows a device's stored messages on four swipeable pages, alarm, local, tf and image, with a
 * header tab and a list adapter for each page. The alarm, image and local lists are loaded by
 * AsyncTasks that query the Device by codes 3, 1 and 2. The tf list is built from recordFileList
 * callbacks that the DeviceManager delivers after a getRecordFile request. The search button,
 * pull-to-refresh and the start and end date pickers send that request. A download started from
 * any adapter row goes through DeviceSDK and is polled by DownloadThread, which reports to
 * freshHandler on the UI thread. The function button toggles an edit mode for select-all and
 * delete on the current tab.
 */
package hsl.p2pipcam.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hsl.p2pipcam.R;
import hsl.p2pipcam.activity.adapter.MessageBatAdapter;
import hsl.p2pipcam.activity.adapter.ViewPagerAdapter;
import hsl.p2pipcam.bean.MessageModel;
import hsl.p2pipcam.component.PullToRefreshListView;
import hsl.p2pipcam.component.mywheelview.WheelView;
import hsl.p2pipcam.component.mywheelview.adapter.NumericWheelAdapter;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.DeviceSDK;
import hsl.p2pipcam.manager.listener.MessageListener;
import hsl.p2pipcam.util.FileHelper;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Registered as the DeviceManager's MessageListener in onCreate and cleared in onDestroy. Between
 * those calls, recordFileList and deviceStatus are routed here.
 */
public class MessageBatListActivity extends BaseActivity implements MessageListener,OnClickListener,PullToRefreshListView.OnRefreshListener{
	
	private ImageView alarm_item,local_item,tf_item,img_item;
	private RelativeLayout alarm_layout,local_layout,tf_layout,img_layout;
	private ViewPager vPager;
	/**
	 * Page order sets page index equal to tab index (0 alarm, 1 local, 2 tf, 3 image).
	 * selectedTab, onClick, editTrue and editCancel all rely on this order.
	 */
	private List<View> viewList=new ArrayList<View>();
	private ViewPagerAdapter pagerAdapter;
	private ListView alarm_msg_item,local_msg_item,tf_msg_item,img_msg_item;
	private MessageBatAdapter alarmAdapter,localAdapter,tfAdapter,imgAdapter;
	private FrameLayout deleteView;
	private TextView selectAllItem,deletedItem;
	/**
	 * Each adapter is built over one of these list instances, so the lists are changed in place
	 * with clear and addAll and then followed by notifyDataSetChanged, never reassigned.
	 */
	private List<MessageModel> alarmListData=new ArrayList<MessageModel>();
	private List<MessageModel> localListData=new ArrayList<MessageModel>();
	private List<MessageModel> tfListData=new ArrayList<MessageModel>();
	/**
	 * Collects tf records from recordFileList until the received count reaches the filecount of
	 * the query, and is then moved into tfListData as one batch.
	 */
	private List<MessageModel> tfTempListData=new ArrayList<MessageModel>();
	private List<MessageModel> imgListData=new ArrayList<MessageModel>();
	private DeviceManager deviceManager;
	private Device device;
	/**
	 * Parses the date string of each record in recordFileList. A string that fails to parse leaves
	 * setTime uncalled for that model.
	 */
	private SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Counts the records received for the current tf query and is compared with each callback's
	 * filecount.
	 */
	private int count=0;
	/**
	 * The model of the most recent download. DownloadThread gives it the local path and the
	 * decoded bitmap when the download ends.
	 */
	private MessageModel msgModel;
	private boolean isEdit=false;
	private TextView select_start_time,select_end_time;
	private Button select_btn;
	/**
	 * bcalendar and eCalendar hold the default query range. onCreate sets both to the current
	 * time, and each onRefresh moves bcalendar one day earlier.
	 */
	private Calendar bcalendar;
	private Calendar eCalendar;
	private PopupWindow editWindow;
	/**
	 * Set only by the Done buttons of the pickers. select_btn treats non-empty picker text as the
	 * sign that these fields hold a chosen date.
	 */
	private int start_year,start_mounth,start_day;
	private int end_year,end_mounth,end_day;
	private boolean isSearchToday=true;
	private LinearLayout empty_view;
	private DownloadThread downloadThread;
	/**
	 * The file size from the model. The download counts as complete once a polled position reaches
	 * it, and the progress bar max uses the same units.
	 */
	private int totalSize=0;
	private String localPath="";
	/**
	 * Maps a file name to its path for each plain file in FileHelper.IMAGE_PATH, filled by
	 * LoadAlarmTask. recordFileList uses it to attach images that were already downloaded.
	 */
	private Map<String,String> filePathMap=new HashMap<String,String>();
	private boolean isPollingStatus=true;
	/**
	 * While isPollingStatus is true, this resends the settings-status request and schedules itself
	 * again every 10 s. back() and onDestroy clear isPollingStatus, and onDestroy also removes any
	 * pending message.
	 */
	private Handler settingsStatusHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			 if(isPollingStatus){
				 device.setDoorSettingsStatus();
				 settingsStatusHandler.sendEmptyMessageDelayed(0, 10*1000);
			 }
		}
		
	};
	
	/**
	 * Progress bar of the row whose download started last. Messages 1 and 2 of freshHandler update
	 * and hide it.
	 */
	private ProgressBar download_progressbar_1;
	
	//报警子线程
	private class LoadAlarmTask extends AsyncTask<Void, Void, List<MessageModel>>{
		

		/**
		 * Scans the image directory into filePathMap before querying, so tf records that arrive
		 * after this task has run can find local copies. A missing directory makes listFiles
		 * return null, which is skipped.
		 */
		@Override
		protected List<MessageModel> doInBackground(Void... params) {
			File file=new File(FileHelper.IMAGE_PATH);
			File[] files=file.listFiles();
			if(files!=null){
				for(File f:files){
					if(!f.isDirectory()){
						filePathMap.put(f.getName(), f.getPath());
					}
				}
			}
			return device==null?new ArrayList<MessageModel>():device.queryMessageList(MessageBatListActivity.this, 3);
		}

		@Override
		protected void onPostExecute(List<MessageModel> result) {
			super.onPostExecute(result);
			// Runs on the UI thread. The list is replaced in place and sorted newest first before
			// the adapter is told.
			alarmListData.clear();
			alarmListData.addAll(result);
			sort(alarmListData);
			alarmAdapter.notifyDataSetChanged();
		}
		
	}
	
	//图片子线程
	private class LoadImageTask extends AsyncTask<Void, Void, List<MessageModel>>{

		@Override
		protected List<MessageModel> doInBackground(Void... params) {
			return device==null?new ArrayList<MessageModel>():device.queryMessageList(MessageBatListActivity.this, 1);
		}

		@Override
		protected void onPostExecute(List<MessageModel> result) {
			super.onPostExecute(result);
			imgListData.clear();
			imgListData.addAll(result);
			sort(imgListData);
			imgAdapter.notifyDataSetChanged();
		}
		
	}
	
	//本地子线程 查询和排序
	private class LoadLocalTask extends AsyncTask<Void, Void, List<MessageModel>>{

		@Override
		protected List<MessageModel> doInBackground(Void... params) {
			List<MessageModel> list=new ArrayList<MessageModel>();
			if(device!=null){
				// Sends the same getRecordFile request as the search button, with the range from
				// onCreate where both calendars hold the current time, then queries code 2 for
				// this list.
				device.getRecordFile(bcalendar, eCalendar);
				list=device.queryMessageList(MessageBatListActivity.this, 2);
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<MessageModel> result) {
			super.onPostExecute(result);
			localListData.clear();
			localListData.addAll(result);
			sort(localListData);
			localAdapter.notifyDataSetChanged();
		}
		
	}
	
	/**
	 * A did extra selects the device. Without a known device the activity finishes before any view
	 * is looked up, because initActivity and the tasks dereference device.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_bat_screen);
		bcalendar=Calendar.getInstance();
		bcalendar.setTime(new Date(System.currentTimeMillis()));
		
		eCalendar=Calendar.getInstance();
		eCalendar.setTime(new Date(System.currentTimeMillis()));
		
		String did=getIntent().getStringExtra("did");
		deviceManager=DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setMessageListener(this);
		device=deviceManager.getDevice(did);
		if(device==null){
			// deviceManager is already set when finish runs, and onDestroy checks device for null,
			// so teardown still works on this path.
			finish();
		}else{
			
			initActivity();
			
			new LoadAlarmTask().execute();
			new LoadImageTask().execute();
			new LoadLocalTask().execute();
			updateTimeText(eCalendar);
			// Device types 8, 9 and 10 start status polling. The first message is handled at once,
			// and the handler then reschedules itself every 10 s.
			if(device.getDeviceModel().getDeviceType() == 9 || 
					device.getDeviceModel().getDeviceType() == 8 || 
					device.getDeviceModel().getDeviceType() == 10){
				//定时查询设备设置状态
				settingsStatusHandler.sendEmptyMessage(0);
				
			}
		}
		
		
	}
	
	/**
	 * 生成时间文本
	 * @param calendar
	 */
	private void updateTimeText(Calendar calendar) {
		// Calendar months are zero-based, so 1 is added. A MONTH of 0 becomes "1" in the
		// year-month-day text.
		int year=calendar.get(Calendar.YEAR);
		int month=calendar.get(Calendar.MONTH)+1;
		int day=calendar.get(Calendar.DAY_OF_MONTH);
		String s=new StringBuilder().append(year).append("-").append(month).append("-").append(day).toString();
	}

	/**
	 * 开始时间选择界面
	 */
	private void showStartTimeWindow() {
		// Opens a date picker preset from bcalendar. Done writes start_year, start_mounth and
		// start_day plus the start text, while Cancel only closes the popup.
		View view=LayoutInflater.from(this).inflate(R.layout.bat_tf_time_set_window, null);
		//解析控件
		TextView cancel_item=(TextView) view.findViewById(R.id.cancel_item);
		TextView done_item=(TextView) view.findViewById(R.id.done_item);
		final WheelView year_item=(WheelView) view.findViewById(R.id.year_item);
		final WheelView mounth_item=(WheelView) view.findViewById(R.id.mounth_item);
		final WheelView day_item=(WheelView) view.findViewById(R.id.day_item);
		
		
		int year=bcalendar.get(Calendar.YEAR);
		int month=bcalendar.get(Calendar.MONTH);
		int day=bcalendar.get(Calendar.DAY_OF_MONTH);
		
		//初始化View
		NumericWheelAdapter yearAdapter=new NumericWheelAdapter(this, 2000, 2100);
		yearAdapter.setLabel("");
		yearAdapter.setTextColor(getResources().getColor(R.color.color_black));
		yearAdapter.setTextSize(26);
		year_item.setViewAdapter(yearAdapter);
		year_item.setCyclic(true);
		// The year wheel runs from 2000 to 2100, so the year 2000+n sits at index n. Done reverses
		// this by adding 2000.
		year_item.setCurrentItem(year-2000);
		
		NumericWheelAdapter mounthAdapter=new NumericWheelAdapter(this, 1, 12);
		mounthAdapter.setLabel("");
		mounthAdapter.setTextColor(getResources().getColor(R.color.color_black));
		mounthAdapter.setTextSize(26);
		mounth_item.setViewAdapter(mounthAdapter);
		mounth_item.setCyclic(true);
		// The zero-based Calendar month is already the wheel index of the 1..12 wheel. Done adds 1
		// back.
		mounth_item.setCurrentItem(month);
		
		NumericWheelAdapter dayAdapter=new NumericWheelAdapter(this,1, 31);
		dayAdapter.setLabel("");
		dayAdapter.setTextColor(getResources().getColor(R.color.color_black));
		dayAdapter.setTextSize(26);
		day_item.setViewAdapter(dayAdapter);
		day_item.setCyclic(true);
		// The day wheel always offers 1..31, whatever the month. Because Calendar.set in the
		// search button is lenient by default, a day past the month's end rolls into the next
		// month.
		day_item.setCurrentItem(day-1);
		
		// A full-screen popup. A background drawable is set so that outside touches and the back
		// key can dismiss it.
		editWindow=new PopupWindow(view,LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		editWindow.setFocusable(true);
		editWindow.setOutsideTouchable(true);
		editWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		editWindow.showAtLocation(select_start_time, Gravity.BOTTOM,0,0);
		
		//设置事件监听
		cancel_item.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				if(editWindow.isShowing()){
					editWindow.dismiss();
				}
			}
		});
		
		done_item.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Converts wheel indexes back to values: year index n gives 2000+n, month 0..11
				// gives 1..12, and day 0..30 gives 1..31.
				start_year=year_item.getCurrentItem()+2000;
				start_mounth = mounth_item.getCurrentItem()+1;
				start_day = day_item.getCurrentItem()+1;
				
				// This text is what select_btn checks for emptiness before it uses start_year,
				// start_mounth and start_day.
				select_start_time.setText(start_year+"-"+start_mounth+"-"+start_day);
				
				if(editWindow.isShowing()){
					editWindow.dismiss();
				}
				System.out.println("start_year=="+start_year+" start_mounth=="+start_mounth+" start_day=="+start_day);
			}
			
		});
	}
	
	/**
	 * 结束时间选择界面
	 */
	private void showEndTimeWindow(){
		// Same picker as the start one, preset from bcalendar. Done writes end_year, end_mounth
		// and end_day and the end text.
		View view=LayoutInflater.from(this).inflate(R.layout.bat_tf_time_set_window, null);
		
		//解析控件
		TextView cancel_item=(TextView) view.findViewById(R.id.cancel_item);
		TextView done_item=(TextView) view.findViewById(R.id.done_item);
		final WheelView year_item=(WheelView) view.findViewById(R.id.year_item);
		final WheelView mounth_item=(WheelView) view.findViewById(R.id.mounth_item);
		final WheelView day_item=(WheelView) view.findViewById(R.id.day_item);
		
		int year=bcalendar.get(Calendar.YEAR);
		int month=bcalendar.get(Calendar.MONTH);
		int day=bcalendar.get(Calendar.DAY_OF_MONTH);
		
		//初始化View
		NumericWheelAdapter yearAdapter=new NumericWheelAdapter(this, 2000, 2100);
		yearAdapter.setLabel("");
		yearAdapter.setTextColor(getResources().getColor(R.color.color_black));
		yearAdapter.setTextSize(26);
		year_item.setViewAdapter(yearAdapter);
		year_item.setCyclic(true);
		year_item.setCurrentItem(year-2000);
		
		NumericWheelAdapter mounthAdapter=new NumericWheelAdapter(this, 1, 12);
		mounthAdapter.setLabel("");
		mounthAdapter.setTextColor(getResources().getColor(R.color.color_black));
		mounthAdapter.setTextSize(26);
		mounth_item.setViewAdapter(mounthAdapter);
		mounth_item.setCyclic(true);
		mounth_item.setCurrentItem(month);
		
		NumericWheelAdapter dayAdapter=new NumericWheelAdapter(this,1, 31);
		dayAdapter.setLabel("");
		dayAdapter.setTextColor(getResources().getColor(R.color.color_black));
		dayAdapter.setTextSize(26);
		day_item.setViewAdapter(dayAdapter);
		day_item.setCyclic(true);
		day_item.setCurrentItem(day-1);
		
		editWindow=new PopupWindow(view,LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		editWindow.setFocusable(true);
		editWindow.setOutsideTouchable(true);
		editWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		editWindow.showAtLocation(select_start_time, Gravity.BOTTOM,0,0);
		
		//设置事件监听
		cancel_item.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				if(editWindow.isShowing()){
					editWindow.dismiss();
				}
			}
		});
		
		done_item.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
				// Same index-to-value conversion as the start picker.
				end_year=year_item.getCurrentItem()+2000;
				end_mounth = mounth_item.getCurrentItem()+1;
				end_day = day_item.getCurrentItem()+1;
				
				select_end_time.setText(end_year+"-"+end_mounth+"-"+end_day);
				
				if(editWindow.isShowing()){
					editWindow.dismiss();
				}
			}
			
		});
	}
	
	/**
	 * Builds the header, the four tab buttons and the four pages, each page with an adapter over
	 * its own list. All four adapters share downloadListener.
	 */
	private void initActivity(){
		initHeaderView();
		
		setfunctionText(getResources().getString(R.string.model_manager_str));
		setBackText(getResources().getString(R.string.back));
		
		alarm_layout=(RelativeLayout) findViewById(R.id.alarm_layout);
		alarm_item=(ImageView) findViewById(R.id.alarm_item);
		
		local_layout=(RelativeLayout) findViewById(R.id.local_layout);
		local_item=(ImageView) findViewById(R.id.local_item);
		
		tf_layout=(RelativeLayout) findViewById(R.id.tf_layout);
		tf_item=(ImageView) findViewById(R.id.tf_item);
		
		img_layout=(RelativeLayout) findViewById(R.id.img_layout);
		img_item=(ImageView) findViewById(R.id.img_item);
		
		alarm_layout.setOnClickListener(this);
		local_layout.setOnClickListener(this);
		tf_layout.setOnClickListener(this);
		img_layout.setOnClickListener(this);
		
		vPager=(ViewPager) findViewById(R.id.vPager);
		LayoutInflater inflater=getLayoutInflater();
		View alarm=inflater.inflate(R.layout.msg_alarm_screen, null);
		View local=inflater.inflate(R.layout.msg_local_screen, null);
		View tf=inflater.inflate(R.layout.msg_bat_tf_screen, null);
		View img=inflater.inflate(R.layout.msg_img_screen, null);
		
		alarm_msg_item=(ListView) alarm.findViewById(R.id.alarm_msg_item);
		alarmAdapter=new MessageBatAdapter(this,alarmListData,downloadListener);
		alarmAdapter.setDeviceType(device.getDeviceModel().getDeviceType());
		alarm_msg_item.setAdapter(alarmAdapter);
		
		local_msg_item=(ListView) local.findViewById(R.id.local_msg_item);
		localAdapter=new MessageBatAdapter(this, localListData,downloadListener);
		localAdapter.setDeviceType(device.getDeviceModel().getDeviceType());
		local_msg_item.setAdapter(localAdapter);
		
		//查询界面初始化
		select_start_time=(TextView) tf.findViewById(R.id.select_start_time);
		select_end_time=(TextView) tf.findViewById(R.id.select_end_time);
		select_btn=(Button) tf.findViewById(R.id.select_btn);
		empty_view=(LinearLayout) tf.findViewById(R.id.empty_view);
		tf_msg_item=(ListView) tf.findViewById(R.id.tf_msg_item);
		tfAdapter=new MessageBatAdapter(this, tfListData,downloadListener);
		tfAdapter.setDeviceType(device.getDeviceModel().getDeviceType());
		tf_msg_item.setAdapter(tfAdapter);
		
		img_msg_item=(ListView) img.findViewById(R.id.img_msg_item);
		imgAdapter=new MessageBatAdapter(this, imgListData,downloadListener);
		imgAdapter.setDeviceType(device.getDeviceModel().getDeviceType());
		img_msg_item.setAdapter(imgAdapter);
		// The add order fixes page indexes to match tab numbers.
		viewList.add(alarm);viewList.add(local);viewList.add(tf);viewList.add(img);
		pagerAdapter=new ViewPagerAdapter(viewList);
		vPager.setAdapter(pagerAdapter);
		vPager.setCurrentItem(0);
		// The page listener is attached only below, so the state of the first tab is applied
		// directly here.
		selectedTab(0);
		deleteView=(FrameLayout) findViewById(R.id.delete_view);
		selectAllItem=(TextView) findViewById(R.id.selected_all_item);
		deletedItem=(TextView) findViewById(R.id.deleted_item);
		
		selectAllItem.setOnClickListener(this);
		deletedItem.setOnClickListener(this);
		// A swipe only updates tab, title and icons. Edit mode and the function button keep their
		// state.
		vPager.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {	
				selectedTab(position);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
		select_start_time.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showStartTimeWindow();
			}
		});
		
		select_end_time.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showEndTimeWindow();
			}
		});
		
		select_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both dates must have been picked through Done. Otherwise a toast names the
				// missing one and nothing is sent.
				String startTxt=select_start_time.getText().toString().trim();
				String endTxt=select_end_time.getText().toString().trim();
				if(TextUtils.isEmpty(startTxt)){
					showToast(getStringText(R.string.bat_select_start_time));
				}else if(TextUtils.isEmpty(endTxt)){
					showToast(getStringText(R.string.bat_select_end_time));
				}else{
					Calendar start_calendar=Calendar.getInstance();
					Calendar end_calendar=Calendar.getInstance();
					// Calendar months are zero-based, hence the -1. Hours and minutes come from
					// getInstance, and the end calendar is made after the start one, so picking
					// the same day for both passes the end<start check.
					start_calendar.set(start_year, start_mounth-1, start_day);
					end_calendar.set(end_year, end_mounth-1, end_day);
					
					long start_date=start_calendar.getTime().getTime();
					long end_date=end_calendar.getTime().getTime();
					if(end_date<start_date){
						showToast(getStringText(R.string.bat_select_record_toast));
					}else{
						showProgressDialog(getStringText(R.string.bat_query_record_file));
						// Records come back through recordFileList. After 5 s, message 0 hides the
						// dialog and shows whatever tfListData holds by then.
						device.getRecordFile(start_calendar, end_calendar);
						freshHandler.sendEmptyMessageDelayed(0, 5000);
					}
				}
			}
		});
		
	}
	/**
	 * Clears isPollingStatus before finishing so that a pending poll message does not reschedule
	 * itself.
	 */
	@Override
	protected void back() {
		isPollingStatus=false;
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 if(keyCode==KeyEvent.KEYCODE_BACK){
			back();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Stops the SDK download and the polling thread, ends status polling, and unregisters the
	 * listener so the DeviceManager no longer calls back into this activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isDownloading = false;
		if(device!=null){
			DeviceSDK.stopDownloadFile(device.getUserid());
		}
		if(downloadThread!=null){
			downloadThread.stopTask();
		}
		isPollingStatus=false;
		settingsStatusHandler.removeMessages(0);
		deviceManager.setMessageListener(null);
	}
	
	/**
	 * Static, so it is readable without an instance. It is set after a download starts and cleared
	 * when one ends or the activity is destroyed.
	 */
	public static boolean isDownloading=false;
	/**
	 * msgModel, totalSize, localPath, downloadThread and download_progressbar_1 are single fields,
	 * so they always describe the most recent download started here.
	 */
	private MessageBatAdapter.DownloadListener downloadListener=new MessageBatAdapter.DownloadListener() {
		
		@Override
		public void download(MessageModel model,ProgressBar download_progressbar) {
			msgModel = model;
			totalSize =model.getVideoSize();
			// 开始下载文件
			String fileName=model.getPath();
			System.out.println("fileName == " + fileName);
			// The canonical target must lie under the image directory. A name such as "../x.jpg"
			// resolves outside it, so nothing is shown or started.
			if(fileName==null || !isInsideDir(new File(FileHelper.IMAGE_PATH), new File(FileHelper.IMAGE_PATH +fileName))){
				return;
			}
			download_progressbar.setMax(totalSize);
			download_progressbar.setVisibility(View.VISIBLE);
			download_progressbar_1=download_progressbar;
			
			File videoDir = new File(FileHelper.IMAGE_PATH);
			// The directory is created before the SDK is asked to write into it.
			if(!videoDir.exists()){
				videoDir.mkdirs();
			}
			String path=FileHelper.IMAGE_PATH +fileName;
			localPath =path;
			
			// Asks the SDK to copy the device-side file model.getPath() to the local path. The
			// return code decides whether polling starts.
			int ret = DeviceSDK.downloadFile(device.getUserid(), model.getPath(), path);
			System.out.println("ret ===" + ret);
			// a download the SDK refused to start has no position to poll
			if(ret<0){
				download_progressbar.setVisibility(View.GONE);
				return;
			}
			downloadThread = new DownloadThread();
			downloadThread.start();
			isDownloading = true;
		}
	};
	/**
	 * Canonical paths resolve ".." and links before comparison. Appending the separator keeps a
	 * sibling such as base "/a/img" from matching "/a/img2/x". An IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * Shared between runs of DownloadThread and not reset when a new download starts. curPos holds
	 * the previous poll's position and recvCount the number of repeats.
	 */
	private int curPos=0;
	private int recvCount=0;
	// 下载文件进度线程
	private class DownloadThread extends Thread {
		/**
		 * Cleared by stopTask or on completion and checked once per pass, so a stop takes effect
		 * within one 200 ms sleep.
		 */
		private boolean isRunning = true;
		public void run() {
			while (isRunning) {
				
				// Every pass posts message 1 with the position as arg1 so the UI thread can move
				// the progress bar.
				int pos = DeviceSDK.getDownloadPos(device.getUserid());
				System.out.println("pos===" + pos + "        totalSize == " + totalSize);
				Message msg = freshHandler.obtainMessage(1,pos,pos);
				freshHandler.sendMessage(msg);
				// Completion once the position reaches the file size. For example, a totalSize of
				// 0 with a position of 0 finishes on the first pass.
				if (pos >= totalSize) {
					DeviceSDK.stopDownloadFile(device.getUserid());
					isRunning = false;
					isDownloading = false;
					// The bitmap is decoded on this worker thread. Message 2 then refreshes the tf
					// adapter and hides the bar on the UI thread.
					msgModel.setLocalPath(localPath);
					
					Bitmap bitmap=FileHelper.decodeImage(localPath);
					msgModel.setBitmap(bitmap);
					freshHandler.sendEmptyMessage(2);
				}else if(pos>0){
					if(curPos == pos){
						// When the position has matched the previous poll and recvCount has
						// reached 10 (roughly ten 200 ms polls, about two seconds), the download
						// is treated as finished; a position that moves starts the count again.
						// Whatever reached localPath is then attached and decoded, just as for a
						// full download.
						if(recvCount==10){
							DeviceSDK.stopDownloadFile(device.getUserid());
							isRunning = false;
							isDownloading = false;
							msgModel.setLocalPath(localPath);
							
							Bitmap bitmap=FileHelper.decodeImage(localPath);
							msgModel.setBitmap(bitmap);
							freshHandler.sendEmptyMessage(2);
						}
						recvCount++;
					}else{
						recvCount=0;
					}
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Stored after the sleep, so the next pass compares its position with this one.
				curPos=pos;
			}
		}

		public void stopTask() {
			isRunning = false;
		}
	}
	
	/**
	 * Handles the select-all and delete buttons of edit mode and the four header tabs. Each branch
	 * acts on the list or page chosen by the current tab.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Marks every model of the current tab's list as selected and redraws that list.
		case R.id.selected_all_item:
			if(tab==0){
				for(MessageModel model:alarmListData){
					model.setSelected(true);
				}
				alarmAdapter.notifyDataSetChanged();
			}else if(tab==1){
				for(MessageModel model:localListData){
					model.setSelected(true);
				}
				localAdapter.notifyDataSetChanged();
			}else if(tab==2){
				for(MessageModel model:tfListData){
					model.setSelected(true);
				}
				tfAdapter.notifyDataSetChanged();
			}else if(tab==3){
				for(MessageModel model:imgListData){
					model.setSelected(true);
				}
				imgAdapter.notifyDataSetChanged();
			}
			break;
		// Passes the current tab's list to the dialog. An empty list shows no dialog.
		case R.id.deleted_item:
			if(tab==0){
				showDeleteDialog(alarmListData);
			}
			if(tab==1){
				showDeleteDialog(localListData);
			}
			if(tab==2){
				showDeleteDialog(tfListData);
			}
			if(tab==3){
				showDeleteDialog(imgListData);
			}
			
			break;
		case R.id.alarm_layout:
			// A header tap first leaves edit mode on the old tab, then switches. The function
			// button is hidden only on tab 2 and shown on the other tabs.
			if(tab!=0){
				editCancel();
				selectedTab(0);
				vPager.setCurrentItem(0);
				if(functionItem!=null){
					functionItem.setVisibility(View.VISIBLE);
				}
			}
			break;
		case R.id.local_layout:
			if(tab!=1){
				editCancel();
				selectedTab(1);
				vPager.setCurrentItem(1);
				if(functionItem!=null){
					functionItem.setVisibility(View.VISIBLE);
				}
			}
			break;
		case R.id.tf_layout:
			if(tab!=2){
				editCancel();
				selectedTab(2);
				vPager.setCurrentItem(2);
				if(functionItem!=null){
					functionItem.setVisibility(View.GONE);
				}
			}
			break;
		case R.id.img_layout:
			if(tab!=3){
				editCancel();
				selectedTab(3);
				vPager.setCurrentItem(3);
				if(functionItem!=null){
					functionItem.setVisibility(View.VISIBLE);
				}
			}
			break;
		default:
			break;
		}
	}
	private int tab=0;
	/**
	 * Stores the tab index that other methods read, then sets the title and the selected icon for
	 * that tab.
	 */
	private void selectedTab(int tab){
		this.tab=tab;
		if(tab==0){
			setTitleText(getResources().getString(R.string.msg_alarm_title));
			alarm_item.setImageResource(R.drawable.msg_selected_icon);
			local_item.setImageResource(R.drawable.video_local_icon);
			tf_item.setImageResource(R.drawable.video_tf_icon);
			img_item.setImageResource(R.drawable.image_icon);
		}else if(tab==1){
			setTitleText(getResources().getString(R.string.msg_local_title));
			alarm_item.setImageResource(R.drawable.msg_icon);
			local_item.setImageResource(R.drawable.video_local_selected_icon);
			tf_item.setImageResource(R.drawable.video_tf_icon);
			img_item.setImageResource(R.drawable.image_icon);
		}else if(tab==2){
			setTitleText(getResources().getString(R.string.msg_tf_title));
			alarm_item.setImageResource(R.drawable.msg_icon);
			local_item.setImageResource(R.drawable.video_local_icon);
			tf_item.setImageResource(R.drawable.video_tf_selected_icon);
			img_item.setImageResource(R.drawable.image_icon);
		}else if(tab==3){
			setTitleText(getResources().getString(R.string.msg_img_title));
			alarm_item.setImageResource(R.drawable.msg_icon);
			local_item.setImageResource(R.drawable.video_local_icon);
			tf_item.setImageResource(R.drawable.video_tf_icon);
			img_item.setImageResource(R.drawable.image_selected_icon);
		}
	}
	/**
	 * Deletes the selected models after confirmation. Device deletion runs in the background on a
	 * copy of the list, and the shown list is trimmed afterwards.
	 */
	private void showDeleteDialog(final List<MessageModel> list){
		if(list.size()==0){
			return;
		}
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setMessage(R.string.del_alert);
		
		builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				showProgressDialog(getResources().getString(R.string.pict_del_show));
				// A snapshot taken on the UI thread, so the background loop never iterates the
				// list that the adapter reads.
				final List<MessageModel> kept=new ArrayList<MessageModel>(list);
				new AsyncTask<Void, Void, Void>(){

					@Override
					protected Void doInBackground(Void... params) {
						// The shown list is changed only on the UI thread, in onPostExecute.
						Iterator<MessageModel> iterator=kept.iterator();
						// Each selected model is deleted on the device and dropped from the copy,
						// leaving only the unselected ones in kept.
						while(iterator.hasNext()){
							MessageModel model=iterator.next();
							if(model.isSelected()){
								device.deleteMessage(MessageBatListActivity.this,model);
								iterator.remove();
							}
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						hideProgressDialog();
						// Removes from the shown list every element that is not in kept.
						list.retainAll(kept);
						if(tab==0){
							alarmAdapter.notifyDataSetChanged();
						}else if(tab==1){
							localAdapter.notifyDataSetChanged();
						}else if(tab==2){
							tfAdapter.notifyDataSetChanged();
						}else if(tab==3){
							imgAdapter.notifyDataSetChanged();
						}
					}
				}.execute();
			}
		});
		
		builder.setNegativeButton(R.string.str_cancel, null);
		
		builder.show();
	}
	
	/**
	 * Puts only the current tab's adapter into edit mode and redraws its list.
	 */
	private void editTrue(){
		if(tab==0){
			alarmAdapter.setEdit(true);
			alarm_msg_item.requestLayout();
			alarmAdapter.notifyDataSetChanged();
		}else if(tab==1){
			localAdapter.setEdit(true);
			local_msg_item.requestLayout();
			localAdapter.notifyDataSetChanged();
		}else if(tab==2){
			tfAdapter.setEdit(true);
			tf_msg_item.requestLayout();
			tfAdapter.notifyDataSetChanged();
		}else if(tab==3){
			imgAdapter.setEdit(true);
			img_msg_item.requestLayout();
			imgAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Takes the current tab out of edit mode and clears every selection flag in its list. It then
	 * resets isEdit, the function text and the delete bar.
	 */
	private void editCancel(){
		if(tab==0){
			alarmAdapter.setEdit(false);
			Iterator<MessageModel> iterator=alarmListData.iterator();
			while(iterator.hasNext()){
				MessageModel model=iterator.next();
				model.setSelected(false);
			}
			alarm_msg_item.requestLayout();
			alarmAdapter.notifyDataSetChanged();
		}else if(tab==1){
			localAdapter.setEdit(false);
			Iterator<MessageModel> iterator=localListData.iterator();
			while(iterator.hasNext()){
				MessageModel model=iterator.next();
				model.setSelected(false);
			}
			local_msg_item.requestLayout();
			localAdapter.notifyDataSetChanged();
		}else if(tab==2){
			tfAdapter.setEdit(false);
			Iterator<MessageModel> iterator=tfListData.iterator();
			while(iterator.hasNext()){
				MessageModel model=iterator.next();
				model.setSelected(false);
			}
			tf_msg_item.requestLayout();
			tfAdapter.notifyDataSetChanged();
		}else if(tab==3){
			imgAdapter.setEdit(false);
			Iterator<MessageModel> iterator=imgListData.iterator();
			while(iterator.hasNext()){
				MessageModel model=iterator.next();
				model.setSelected(false);
			}
			img_msg_item.requestLayout();
			imgAdapter.notifyDataSetChanged();
		}
		
		isEdit=false;
		setfunctionText(getResources().getString(R.string.model_manager_str));
		deleteView.setVisibility(View.GONE);
	}
	
	/**
	 * The header function button toggles edit mode. On entry it shows the delete bar and relabels
	 * the button as cancel.
	 */
	@Override
	protected void function() {
		if(!isEdit){
			isEdit=true;
			setfunctionText(getResources().getString(R.string.str_cancel));
			editTrue();
			deleteView.setVisibility(View.VISIBLE);
		}else{
			editCancel();
		}
	}
	
	/**
	 * Sorts newest first by comparing the second date with the first. Times 100 and 200 come out
	 * as 200 then 100.
	 */
	private void sort(List<MessageModel> listData){
		Collections.sort(listData, new Comparator<MessageModel>() {

			@Override
			public int compare(MessageModel arg0, MessageModel arg1) {
				Date date1=new Date(arg0.getTime());
				Date date2=new Date(arg1.getTime());
				return date2.compareTo(date1);
			}
		});
	}

	/**
	 * Runs on the UI thread. Messages are 0 for tf list ready or timer expired, 1 for a download
	 * position, 2 for download finished and 3 for an empty tf result.
	 */
	private Handler freshHandler =new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Also arrives 5 s after each search or refresh, so the progress dialog is hidden even
			// when no records come back.
			if(msg.what==0){
				tf_msg_item.requestLayout();
				tfAdapter.notifyDataSetChanged();
				hideProgressDialog();
				if(tfListData.isEmpty()){
					empty_view.setVisibility(View.VISIBLE);
					tf_msg_item.setVisibility(View.GONE);
				}else{
					empty_view.setVisibility(View.GONE);
					tf_msg_item.setVisibility(View.VISIBLE);
				}
			}else if(msg.what==1){
				// The position is both arg1 and arg2. Only arg1 is read, and a bar is updated only
				// once a download has set one.
				int pos=msg.arg1;
				if(download_progressbar_1!=null){
					System.out.println("pos===" + pos);
					download_progressbar_1.setProgress(pos);	
				}
				
			}else if(msg.what==2){
				// Shows the bitmap and path attached by DownloadThread and hides that row's bar.
				tfAdapter.notifyDataSetChanged();
				download_progressbar_1.setVisibility(View.GONE);
			}else if(msg.what==3){
				// Follows the empty-result callback by 500 ms and shows the empty view in place of
				// the list.
				tf_msg_item.requestLayout();
				tfAdapter.notifyDataSetChanged();
				hideProgressDialog();
				empty_view.setVisibility(View.VISIBLE);
				tf_msg_item.setVisibility(View.GONE);
			}
		}
		
	};
	
	/**
	 * Called once per record for a tf query. Records for other user ids are ignored.
	 */
	@Override
	public void recordFileList(long userID, int filecount, String fname,String strDate, int size) {
		if(userID==device.getUserid()){
			// Zero files means an empty result. The list is cleared on the UI thread, which the
			// adapter reads it on, and message 3 shows the empty view after 500 ms.
			if(filecount==0){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						tfListData.clear();
						tfAdapter.notifyDataSetChanged();
					}
				});
				freshHandler.sendEmptyMessageDelayed(3, 500);
				
			}else{
				// Each callback carries one record plus the total count. When count equals
				// filecount, the batch is complete.
				count++;
				MessageModel model=new MessageModel();
				
				model.setDeviceName(device.getDeviceModel().getDevName());
				model.setMessage(device.getDeviceModel().getDevName());
				model.setVideoSize(size);
				model.setDid(device.getDeviceModel().getDevID());
				Date time;
				try {
					// The record date becomes the sort key through getTime.
					time = format.parse(strDate);
					model.setTime(time.getTime());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// Types come from name fragments matched anywhere in the name. "_0.jpg" and
				// "_3.jpg" give msgType 4 with videoType 0, and "_1.jpg" gives 4 with 1. Other jpg
				// names get neither type set.
				if(fname.contains(".jpg")){
					if(fname.contains("_0.jpg")){
						model.setMsgType(4);
						model.setVideoType(0);
					}else if(fname.contains("_1.jpg")){
						model.setMsgType(4);
						model.setVideoType(1);
					}else if(fname.contains("_3.jpg")){
						model.setMsgType(4);
						model.setVideoType(0);
					}
					// An image with the same name already in the image directory gets its local
					// path and a bitmap decoded here, so it needs no download.
					if(filePathMap.containsKey(fname)){
						System.out.println("filename == " + filePathMap.get(fname));
						model.setLocalPath(filePathMap.get(fname));
						Bitmap bitmap=FileHelper.decodeImage(filePathMap.get(fname));
						model.setBitmap(bitmap);
					}
				
				}else{
					// Non-jpg names get msgType 2. "_4.264" gives videoType 2, "_3.264" gives 3,
					// and anything else gives 1.
					if(fname.contains("_4.264")){
						model.setVideoType(2);
					}else if(fname.contains("_3.264")){
						model.setVideoType(3);
					}else{
						model.setVideoType(1);
					}
					model.setMsgType(2);
				}
				// The device-side file name, which the download listener later passes to
				// DeviceSDK.downloadFile.
				model.setPath(fname);
				tfTempListData.add(model);
				// Reset count before the next query, otherwise its totals would be compared
				// against a running sum. The batch goes into tfListData on the UI thread, which
				// the adapter reads it on.
				if(filecount==count){
					count=0;
					final List<MessageModel> batch=new ArrayList<MessageModel>(tfTempListData);
					tfTempListData.clear();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							tfListData.clear();
							tfListData.addAll(batch);
							sort(tfListData);
							freshHandler.sendEmptyMessage(0);
						}
					});
				}
			}
		}
	}

	/**
	 * Each pull moves the start of the range back one more day and resends the query. Message 0
	 * after 5 s shows the result.
	 */
	@Override
	public void onRefresh() {
		bcalendar.add(Calendar.DAY_OF_MONTH, -1);
		device.getRecordFile(bcalendar,eCalendar);
		freshHandler.sendEmptyMessageDelayed(0, 5000);
		updateTimeText(bcalendar);
	}

	/**
	 * Status callbacks from the device manager are ignored here, and so are the list touch and
	 * scroll callbacks below.
	 */
	@Override
	public void deviceStatus(long userid, int status) {
		
	}
	@Override
	public void onListViewTouch() {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
}
