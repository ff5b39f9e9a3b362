/*
 * Shows a device's messages in four swipeable tabs: alarm messages, local recordings, recordings
 * listed from the device's TF card, and images, each a MessageBatAdapter over its own list.
 * onCreate registers this activity for MessageListener callbacks and starts three AsyncTasks that
 * fill the alarm, image and local lists. LoadLocalTask also asks the device for its record files,
 * which come back one per call through recordFileList into the TF list. The header's function item
 * toggles edit mode for the current tab, where items can be selected and then deleted in the
 * background. A download started from any row runs in the SDK while DownloadThread polls its
 * position, and freshHandler applies every view update that comes from another thread.
 */
package hsl.p2pipcam.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hsl.p2pipcam.R;
import hsl.p2pipcam.activity.adapter.MessageBatAdapter;
import hsl.p2pipcam.activity.adapter.ViewPagerAdapter;
import hsl.p2pipcam.bean.MessageModel;
import hsl.p2pipcam.component.PullToRefreshListView;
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
 * Implements MessageListener for the SDK's record and status callbacks, the click listener for the
 * tab buttons and the edit bar, and the refresh listener for the TF list's pull gesture.
 */
public class MessageListActivity extends BaseActivity implements MessageListener, View.OnClickListener,PullToRefreshListView.OnRefreshListener {

	private RelativeLayout alarm_layout,local_layout,tf_layout,img_layout;
	private ImageView alarm_item,local_item,tf_item,img_item;
	private ViewPager vPager;
	private List<View> viewList = new ArrayList<View>();
	private ViewPagerAdapter pagerAdapter;
	private ListView alarm_msg_item,local_msg_item,img_msg_item;
	private PullToRefreshListView tf_msg_item;
	private MessageBatAdapter alarmAdapter,localAdapter,tfAdapter,imgAdapter;
	/**
	 * Each list is changed in place, then the adapter with the same prefix is told through
	 * notifyDataSetChanged.
	 */
	private List<MessageModel> alarmListData = new ArrayList<MessageModel>();
	private List<MessageModel> localListData = new ArrayList<MessageModel>();
	private List<MessageModel> tfListData = new ArrayList<MessageModel>();
	/**
	 * Collects the records of one listing from recordFileList until count reaches filecount.
	 */
	private List<MessageModel> tfTempListData = new ArrayList<MessageModel>();
	private List<MessageModel> imgListData = new ArrayList<MessageModel>();
	private Device device;
	private DeviceManager deviceManager;
	/**
	 * Only recordFileList uses this format, and SimpleDateFormat is not safe to share between
	 * threads.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Start and end of the TF record query. Both are set to the current moment in onCreate, and
	 * only onRefresh moves bcalendar.
	 */
	private Calendar bcalendar,eCalendar;
	/**
	 * Number of records of the current listing received so far. It goes back to 0 when it reaches
	 * filecount.
	 */
	private int count = 0;
	/**
	 * Whether the header's function item is in its cancel state. function toggles it and
	 * editCancel always clears it.
	 */
	private boolean isEdit = false;
	private FrameLayout deleteView;
	private TextView selectAllItem,deletedItem;
	private boolean isSearchToday = true;
	/**
	 * Static, so one value is shared by every instance of this activity. It is set once polling
	 * starts and cleared when polling ends or the activity is destroyed.
	 */
	public static boolean isDownloading = false;
	/**
	 * Size taken from the model of the current download. The polling thread treats a position at
	 * or above it as complete.
	 */
	private int totalSize = 0;
	private DownloadThread downloadThread;
	/**
	 * Target file of the current download, which the polling thread attaches to msgModel when it
	 * ends.
	 */
	private String localPath = "";
	private MessageModel msgModel;
	private Map<String, String> filePathMap = new HashMap<String, String>();
	/**
	 * All four adapters share this one listener, so each call replaces msgModel, totalSize,
	 * localPath and the tracked progress bar, whichever tab the row is on.
	 */
	private MessageBatAdapter.DownloadListener downloadListener = new MessageBatAdapter.DownloadListener() {
		
		@Override
		public void download(MessageModel model,ProgressBar download_progressbar) {
			msgModel = model;
			totalSize = model.getVideoSize();
			String fileName = model.getPath();
			System.out.println("fileName == "+fileName);
			// The maximum equals totalSize, so the raw position from the SDK can be set as the
			// progress directly.
			download_progressbar.setMax(totalSize);
			download_progressbar.setVisibility(View.VISIBLE);
			// Kept so that freshHandler messages 1 and 2 reach this row's bar.
			download_progressbar_1 = download_progressbar;
			File videoDir = new File(FileHelper.IMAGE_PATH);
			if (!videoDir.exists()) {
				videoDir.mkdirs();
			}
			String path = FileHelper.IMAGE_PATH+fileName;
			// A name that resolves outside IMAGE_PATH hides the bar and returns before any SDK
			// download or polling thread is started.
			if (!isInsideDir(videoDir, new File(path))) {
				download_progressbar.setVisibility(View.GONE);
				return;
			}
			localPath = path;
			// The device-side name from the model is the source, and the checked local path is the
			// target.
			int ret = DeviceSDK.downloadFile(device.getUserid(), model.getPath(),path);
			System.out.println("ret ==="+ret);
			// a download the SDK refused to start has no position to poll
			if (ret<0) {
				download_progressbar.setVisibility(View.GONE);
				return;
			}
			downloadThread = new DownloadThread();
			downloadThread.start();
			isDownloading = true;
		}
	};
	/**
	 * Bar of the row whose download runs. It stays null until the first download, and message 1
	 * checks for that.
	 */
	private ProgressBar download_progressbar_1;

	/**
	 * Resolves both paths canonically so ".." segments and symbolic links cannot place the target
	 * outside dir. The separator is appended before the prefix test so that a sibling such as
	 * "/x/img2/a" does not pass for base "/x/img". If either path cannot be resolved, the file
	 * counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			// A base that already ends in a separator, such as the root "/", does not get a second
			// one, which would make every prefix test fail. Example: base "/x/img" gives prefix
			// "/x/img/", which "/x/img/a.jpg" passes and "/x/img/../b.jpg" (resolved to
			// "/x/b.jpg") fails.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * DownloadThread's stall detection state, kept on the activity: the last polled position and
	 * the number of consecutive polls that saw it unchanged.
	 */
	private int curPos = 0;
	private int recvCount = 0;
	/**
	 * Index of the shown tab, 0 to 3. Every tab-specific action branches on it, and any other
	 * value does nothing.
	 */
	private int tab = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message1_screen);
		initActivity();
		bcalendar = Calendar.getInstance();
		bcalendar.setTime(new Date(System.currentTimeMillis()));
		eCalendar=Calendar.getInstance();
		eCalendar.setTime(new Date(System.currentTimeMillis()));
		// A null device is handled by the load tasks, onRefresh and onDestroy.
		String did = getIntent().getStringExtra("did");
		// Registers this activity for record and status callbacks before LoadLocalTask requests
		// the record listing.
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setMessageListener(this);
		device = deviceManager.getDevice(did);
		// Each task's onPostExecute replaces only its own list, so the order in which the tasks
		// finish does not matter.
		new LoadAlarmTask().execute();
		new LoadImageTask().execute();
		new LoadLocalTask().execute();
		// Must follow initActivity, which creates tf_msg_item.
		updateTimeText(eCalendar);
	}
	private void updateTimeText(Calendar calendar){
		int year = calendar.get(Calendar.YEAR); // 年
		// Calendar.MONTH is zero-based. Months and days are not zero-padded, so the fifth of March
		// shows as "-3-5".
		int month = calendar.get(Calendar.MONTH)+1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		String time = year+"-"+month+"-"+day;
		tf_msg_item.setHeadUpdatedText(time);
	}
	
	/**
	 * Builds the four pages in tab order. Each list view gets its own adapter over the matching
	 * list, and all of them share downloadListener. Then tab 0 is selected and the edit bar's
	 * buttons are wired.
	 */
	private void initActivity(){
		initHeaderView();
		setfunctionText(getResources().getString(R.string.model_manager_str));
		setBackText(getResources().getString(R.string.back));
		alarm_layout = (RelativeLayout) findViewById(R.id.alarm_layout);
		alarm_item = (ImageView) findViewById(R.id.alarm_item);
		local_layout = (RelativeLayout) findViewById(R.id.local_layout);
		local_item = (ImageView) findViewById(R.id.local_item);
		tf_layout = (RelativeLayout) findViewById(R.id.tf_layout);
		tf_item = (ImageView) findViewById(R.id.tf_item);
		img_layout = (RelativeLayout) findViewById(R.id.img_layout);
		img_item = (ImageView) findViewById(R.id.img_item);
		alarm_layout.setOnClickListener(this);
		local_layout.setOnClickListener(this);
		tf_layout.setOnClickListener(this);
		img_layout.setOnClickListener(this);
		vPager=(ViewPager) findViewById(R.id.vPager);
		LayoutInflater inflater=getLayoutInflater();
		View alarm = inflater.inflate(R.layout.msg_alarm_screen, null);
		View local = inflater.inflate(R.layout.msg_local_screen, null);
		View tf = inflater.inflate(R.layout.msg_tf_screen, null);
		View img = inflater.inflate(R.layout.msg_img_screen, null);
		
		alarm_msg_item = (ListView) alarm.findViewById(R.id.alarm_msg_item);
		alarmAdapter = new MessageBatAdapter(MessageListActivity.this, alarmListData, downloadListener);
		alarm_msg_item.setAdapter(alarmAdapter);
		
		local_msg_item = (ListView) local.findViewById(R.id.local_msg_item);
		localAdapter = new MessageBatAdapter(MessageListActivity.this, localListData, downloadListener);
		local_msg_item.setAdapter(localAdapter);
	
		tf_msg_item = (PullToRefreshListView) tf.findViewById(R.id.tf_msg_item);
		tfAdapter = new MessageBatAdapter(MessageListActivity.this, tfListData, downloadListener);
		tf_msg_item.setAdapter(tfAdapter);
		// Only the TF tab has pull-to-refresh, and onRefresh handles it.
		tf_msg_item.setonRefreshListener(MessageListActivity.this);
		
		
		img_msg_item = (ListView) img.findViewById(R.id.img_msg_item);
		imgAdapter = new MessageBatAdapter(MessageListActivity.this, imgListData, downloadListener);
		img_msg_item.setAdapter(imgAdapter);
		
		viewList.add(alarm);
		viewList.add(local);
		viewList.add(tf);
		viewList.add(img);
		
		pagerAdapter = new ViewPagerAdapter(viewList);
		vPager.setAdapter(pagerAdapter);
		// The pager and selectedTab are kept in step by hand, because this class registers no page
		// change listener, so a swipe does not update tab.
		vPager.setCurrentItem(0);
		selectedTab(0);
		deleteView = (FrameLayout) findViewById(R.id.delete_view);
		selectAllItem = (TextView) findViewById(R.id.selected_all_item);
		deletedItem = (TextView) findViewById(R.id.deleted_item);
		selectAllItem.setOnClickListener(this);
		deletedItem.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isDownloading = false;
		deviceManager.setMessageListener(null);
		if (device!=null) {
			DeviceSDK.stopDownloadFile(device.getUserid());
		}
		if (downloadThread!=null) {
			downloadThread.stopTask();
		}
	}

	@Override
	public void onClick(View arg0) {
		int id = arg0.getId();
		if (id==R.id.selected_all_item) {
			if(tab==0){
				for (MessageModel model : alarmListData) {
					model.setSelected(true);
				}
				alarmAdapter.notifyDataSetChanged();
			}else if(tab==1){
				for (MessageModel model : localListData) {
					model.setSelected(true);
				}
				localAdapter.notifyDataSetChanged();
			}else if(tab==2){
				for (MessageModel model : tfListData) {
					model.setSelected(true);
				}
				tfAdapter.notifyDataSetChanged();
			}else if(tab==3){
				for (MessageModel model : imgListData) {
					model.setSelected(true);
				}
				imgAdapter.notifyDataSetChanged();
			}
			
		}else if (id==R.id.deleted_item) {
			if (tab==0) {
				showDeleteDialog(alarmListData);
			}
			if (tab==1) {
				showDeleteDialog(localListData);
			}
			if (tab==2) {
				showDeleteDialog(tfListData);
			}
			if (tab==3) {
				showDeleteDialog(imgListData);
			}
			
		}else if(id==R.id.alarm_layout){
			// editCancel runs before selectedTab because it clears edit state for the tab still
			// stored in tab.
			if (tab!=0) {
				editCancel();
				selectedTab(0);
				vPager.setCurrentItem(0);
			}
			
		}else if(id==R.id.local_layout){
			if (tab!=1) {
				editCancel();
				selectedTab(1);
				vPager.setCurrentItem(1);
			}
		}else if(id==R.id.tf_layout){
			if (tab!=2) {
				editCancel();
				selectedTab(2);
				vPager.setCurrentItem(2);
			}
		}else if(id==R.id.img_layout){
			if (tab!=3) {
				editCancel();
				selectedTab(3);
				vPager.setCurrentItem(3);
			}
			
		}
	}

	/**
	 * Tab indices 0 to 3 are alarm, local, TF and image, matching the order pages were added to
	 * viewList.
	 */
	private void selectedTab(int tab){
		// Updates only the stored tab, the title and the icons. Callers move the pager themselves.
		this.tab = tab;
		if (tab==0) {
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
	 * An empty list shows no dialog at all.
	 */
	private void showDeleteDialog(final List<MessageModel> list){
		if (list.size()==0) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.del_alert);
		builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton){
				showProgressDialog(getResources().getString(R.string.pict_del_show));
				final List<MessageModel> kept = new ArrayList<MessageModel>(list);
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... arg0) {
						// Works on a copy of the shown list: each selected model is deleted through
						// the device and leaves the copy, and onPostExecute brings the shown list
						// down to the copy on the UI thread, next to its adapter's refresh.
						Iterator<MessageModel> it = kept.iterator();
						while (it.hasNext()) {
							MessageModel model = it.next();
							if (model.isSelected()) {
								device.deleteMessage(MessageListActivity.this, model);
								it.remove();
							}
						}
						return null;
					}
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						hideProgressDialog();
						// Example: five shown models with two selected leave three in kept, so the
						// shown list drops to those three.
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
	 * Affects only the current tab's adapter. onClick calls editCancel before every tab switch, so
	 * at most one tab is in edit mode.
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
	 * Clears every selection on the current tab, so a later select-all or delete there starts from
	 * nothing. The header text and the edit bar are reset whatever the tab is.
	 */
	private void editCancel(){
		if(tab==0){
			alarmAdapter.setEdit(false);
			for (MessageModel model : alarmListData) {
				model.setSelected(false);
			}
			alarm_msg_item.requestLayout();
			alarmAdapter.notifyDataSetChanged();
		}else if(tab==1){
			localAdapter.setEdit(false);
			for (MessageModel model : localListData) {
				model.setSelected(false);
			}
			local_msg_item.requestLayout();
			localAdapter.notifyDataSetChanged();
		}else if(tab==2){
			tfAdapter.setEdit(false);
			for (MessageModel model : tfListData) {
				model.setSelected(false);
			}
			tf_msg_item.requestLayout();
			tfAdapter.notifyDataSetChanged();
		}else if(tab==3){
			imgAdapter.setEdit(false);
			for (MessageModel model : imgListData) {
				model.setSelected(false);
			}
			img_msg_item.requestLayout();
			imgAdapter.notifyDataSetChanged();
		}
		isEdit = false;
		setfunctionText(getResources().getString(R.string.model_manager_str));
		deleteView.setVisibility(View.GONE);
	}

	@Override
	protected void function() {
		if (!isEdit) {
			isEdit = true;
			setfunctionText(getResources().getString(R.string.str_cancel));
			editTrue();
			deleteView.setVisibility(View.VISIBLE);
		}else{
			editCancel();
		}
	}
	
	/**
	 * Newest first: the comparator reverses the natural time order.
	 */
	private void sort(List<MessageModel> listData){
		Collections.sort(listData, new Comparator<MessageModel>() {
			@Override
			public int compare(MessageModel arg0, MessageModel arg1) {
				// Equal times compare as 0, and Collections.sort is stable, so such items keep
				// their earlier order.
				Date date1 = new Date(arg0.getTime());
				Date date2 = new Date(arg1.getTime());
				return date2.compareTo(date1);
			}
		});
	}
	
	@Override
	public void recordFileList(long userID, int filecount, String fname,
			String strDate, int size) {
		// Records for other devices are ignored. One call arrives per file, and count tracks how
		// many of filecount have arrived.
		if (userID==device.getUserid()) {
			// The running count is compared with the filecount of each call. Example: with
			// filecount 3, the third matching call completes the batch.
			count++;
			MessageModel model = new MessageModel();
			model.setDeviceName(device.getDeviceModel().getDevName());
			model.setMessage(device.getDeviceModel().getDevName());
			model.setVideoSize(size);
			model.setDid(device.getDeviceModel().getDevID());
			try {
				// If strDate does not parse, the time is left at the model's default and the
				// record is still added.
				Date time = format.parse(strDate);
				model.setTime(time.getTime());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Names ending "_0.jpg" or "_1.jpg" become msgType 4 with videoType 0 or 1. Other
			// ".jpg" names keep the model's default type, and non-jpg names become msgType 2 with
			// videoType 1.
			if (fname.contains(".jpg")) {
				if (fname.contains("_0.jpg")) {
					model.setMsgType(4);
					model.setVideoType(0);
				}else if (fname.contains("_1.jpg")) {
					model.setMsgType(4);
					model.setVideoType(1);
				}
				// filePathMap, filled by LoadAlarmTask, matches by bare file name, so a previously
				// downloaded image shows its local copy.
				if (filePathMap.containsKey(fname)) {
					System.out.println("filename == "+filePathMap.get(fname));
					model.setLocalPath(filePathMap.get(fname));
					Bitmap bitmap = FileHelper.decodeImage(filePathMap.get(fname));
					model.setBitmap(bitmap);
				}
			}else {
				model.setMsgType(2);
				model.setVideoType(1);
			}
			// The device-side name becomes the path, which downloadListener later passes to
			// DeviceSDK.downloadFile and appends to IMAGE_PATH for the local target.
			model.setPath(fname);
			tfTempListData.add(model);
			// Only when the last record of the batch arrives is the temp list swapped into
			// tfListData and sorted, so the adapter never shows a partial batch. Resetting count
			// lets the next listing start fresh. The swap runs on the UI thread, which the adapter
			// reads tfListData on.
			if (filecount==count) {
				count=0;
				// The batch is copied before the clear because the Runnable runs later, and
				// tfTempListData may be refilling by then.
				final List<MessageModel> batch = new ArrayList<MessageModel>(tfTempListData);
				tfTempListData.clear();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						tfListData.clear();
						tfListData.addAll(batch);
						sort(tfListData);
						// Message 0 also ends a pull-to-refresh that is still showing.
						freshHandler.sendEmptyMessage(0);
					}
				});
			}
		}
	}

	@Override
	public void onRefresh() {
		// bcalendar is moved back and never reset while eCalendar stays fixed, so each pull widens
		// the query by one more day.
		bcalendar.add(Calendar.DAY_OF_MONTH, -1);
		if (device!=null) {
			// The records come back through recordFileList, which replaces the whole TF list with
			// those of the new window.
			device.getRecordFile(bcalendar,eCalendar);
		}
		// Ends the refresh after 5 s even if no record callback arrives.
		freshHandler.sendEmptyMessageDelayed(0, 5000);
		// The header shows the new start day of the window.
		updateTimeText(bcalendar);
	}
	
	@Override
	public void onListViewTouch() {
	}
	
	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {
	}

	/**
	 * A no-argument Handler binds to the looper of the thread that creates it, here the main
	 * thread, so posts from the polling thread and SDK callbacks update views there. Message 0
	 * ends a refresh, 1 carries the download position in arg1, and 2 marks a download as finished.
	 */
	private Handler freshHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what==0) {
				tf_msg_item.onRefreshComplete();
				tf_msg_item.requestLayout();
				tfAdapter.notifyDataSetChanged();
			}else if(msg.what==1){
				// The position is sent in both arg1 and arg2, and only arg1 is read.
				int pos = msg.arg1;
				if (download_progressbar_1!=null) {
					System.out.println("pos==="+pos);
					download_progressbar_1.setProgress(pos);
				}
			}else if (msg.what==2) {
				tfAdapter.notifyDataSetChanged();
				download_progressbar_1.setVisibility(View.GONE);
			}
		};
	};

	@Override
	public void deviceStatus(long userid, int status) {
		if (device!=null) {
			device.getUserid();
		}
	}
	
	/**
	 * Besides the alarm list, it builds filePathMap for recordFileList. onCreate starts it before
	 * LoadLocalTask, which requests the records that read the map.
	 */
	private class LoadAlarmTask extends AsyncTask<Void, Void, List<MessageModel>> {

		@Override
		protected List<MessageModel> doInBackground(Void... arg0) {
			// Indexes the files already in IMAGE_PATH by name for recordFileList. Subdirectories
			// are skipped, and a missing directory leaves the map empty.
			File file = new File(FileHelper.IMAGE_PATH);
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					if (!f.isDirectory()) {
						filePathMap.put(f.getName(), f.getPath());
					}
				}
			}
			// Without a device each task returns an empty list. The alarm tab queries type 3, the
			// image tab type 1 and the local tab type 2.
			return device==null?new ArrayList<MessageModel>():device.queryMessageList(MessageListActivity.this, 3);
		}
		
		@Override
		protected void onPostExecute(List<MessageModel> result) {
			super.onPostExecute(result);
			alarmListData.clear();
			alarmListData.addAll(result);
			sort(alarmListData);
			alarmAdapter.notifyDataSetChanged();
		}
		
	}
	private class LoadImageTask extends AsyncTask<Void, Void, List<MessageModel>> {

		@Override
		protected List<MessageModel> doInBackground(Void... arg0) {
			return device==null?new ArrayList<MessageModel>():device.queryMessageList(MessageListActivity.this, 1);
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
	private class LoadLocalTask extends AsyncTask<Void, Void, List<MessageModel>> {

		@Override
		protected List<MessageModel> doInBackground(Void... arg0) {
			if (device==null) {
				return new ArrayList<MessageModel>();
			}else{
				// Also starts the device record listing, whose results arrive through
				// recordFileList for the TF tab.
				device.getRecordFile(bcalendar,eCalendar);
				return device.queryMessageList(MessageListActivity.this, 2);
			}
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
	 * A new thread is made for each download. downloadThread holds only the latest one, for
	 * onDestroy to stop.
	 */
	private class DownloadThread extends Thread{
		/**
		 * The loop checks this once per poll, so a stop takes effect after at most one 200 ms
		 * sleep.
		 */
		private boolean isRunning = true;
		
		@Override
		public void run() {
			// Polls the SDK every 200 ms and posts each position as message 1. Reaching totalSize
			// ends the download. A position of 0 is never counted as a stall, so a download that
			// never starts keeps polling until stopTask.
			while (isRunning) {
				int pos = DeviceSDK.getDownloadPos(device.getUserid());
				System.out.println("pos==="+pos+"        totalSize == "+totalSize);
				Message msg = freshHandler.obtainMessage(1,pos,pos);
				// Message 1 is sent even on the completing poll, so the bar shows the final
				// position before message 2 hides it.
				freshHandler.sendMessage(msg);
				// Example: with totalSize 1000, a position of 1000 completes. With totalSize 0,
				// the first poll already meets the test.
				if (pos>=totalSize) {
					DeviceSDK.stopDownloadFile(device.getUserid());
					isRunning = false;
					isDownloading = false;
					// A download that stalls ends the same way as a complete one: the model gets
					// the local path and a decoded bitmap, and message 2 hides the bar.
					msgModel.setLocalPath(localPath);
					Bitmap bitmap = FileHelper.decodeImage(localPath);
					msgModel.setBitmap(bitmap);
					freshHandler.sendEmptyMessage(2);
				}else if (pos>0) {
					// the position has not moved: give up after ten more polls in a row
					if (curPos==pos) {
						// recvCount is checked before it is incremented, so the stop comes on the
						// eleventh consecutive unchanged poll. Any movement sets it back to 0.
						if (recvCount==10) {
							DeviceSDK.stopDownloadFile(device.getUserid());
							isRunning = false;
							isDownloading = false;
							msgModel.setLocalPath(localPath);
							Bitmap bitmap = FileHelper.decodeImage(localPath);
							msgModel.setBitmap(bitmap);
							freshHandler.sendEmptyMessage(2);
						}
						recvCount++;
					}else {
						recvCount=0;
					}
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Updated after the sleep so the next poll compares against the previous position.
				// At 200 ms per poll, ten stalled polls are about two seconds.
				curPos = pos;
			}
		}
		/**
		 * Only ends the loop and leaves the SDK download running. onDestroy stops that separately.
		 */
		public void stopTask(){
			isRunning = false;
		}
	}
}
