/*
 * Fills a list of device messages, giving each row a layout picked by the message type: alarm text
 * with an optional picture (3), a picture (1), a picture on the camera's card (4), or a video (2).
 * Rows are recycled through a holder kept in the view tag, so each branch sets every field it
 * shows. Taps open a picture viewer, a video player or a record player; card pictures instead go
 * to the DownloadListener passed to the constructor. In edit mode each row's checkbox writes back
 * to the message's selected flag, and a call to setEdit shows only as rows are bound again.
 */
package hsl.p2pipcam.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import hsl.p2pipcam.R;
import hsl.p2pipcam.activity.DevicePlayRecordActivity;
import hsl.p2pipcam.activity.MessageBatListActivity;
import hsl.p2pipcam.activity.MessageListActivity;
import hsl.p2pipcam.activity.PictureViewActivity;
import hsl.p2pipcam.activity.PictureViewfor360Activity;
import hsl.p2pipcam.activity.WvrDevicePlayRecordActivity;
import hsl.p2pipcam.bean.MessageModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MessageBatAdapter extends ArrayAdapter<MessageModel> {
	private LayoutInflater inflater;
	private Context context;
	private SimpleDateFormat format;
	/**
	 * Read by showSelectedView on every bind; it starts false, so checkboxes stay hidden until
	 * setEdit(true).
	 */
	private boolean isEdit;
	public interface DownloadListener{
		public void download(MessageModel model, ProgressBar progressBar);
	}
	private DownloadListener downloadListener;
	/**
	 * Applies to the whole list: 21 sends picture taps to PictureViewfor360Activity, and any other
	 * value, including the default 0, sends them to PictureViewActivity.
	 */
	private int deviceType=0;
	public MessageBatAdapter(Context context, List<MessageModel> objects, DownloadListener downloadListener) {
		super(context, 0,objects);
		this.context=context;
		this.downloadListener = downloadListener;
		// One formatter shared by all rows; it turns the message time, taken as milliseconds since
		// the epoch, into year-month-day and 24-hour time in the device's time zone.
		this.format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		inflater = LayoutInflater.from(context);
		isEdit = false;
	}
	public void setEdit(boolean isEdit){
		this.isEdit = isEdit;
	}
	public void setDeviceType(int deviceType){
		this.deviceType=deviceType;
	}
	// the view type of a list item is its message type
	public int getItemViewType(int position) {
		MessageModel model = getItem(position);
		// Values must lie in 0..4 because getViewTypeCount returns 5; the list only hands a
		// recycled row to a position of the same type, so the tag always belongs to the layout
		// this branch expects.
		return model.getMsgType();
	}

	// number of distinct item view types
	public int getViewTypeCount() {
		return 5;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MessageModel model = getItem(position);
		String date = format.format(new Date(model.getTime()));
		int msgType=getItemViewType(position);
		// Each branch inflates its own layout only when no recycled row is given, and otherwise
		// reuses the holder found in the tag.
		if (msgType==3) {
				MsgHolder holder;
				 if (convertView == null) {
					convertView = inflater.inflate(R.layout.msg_item_alarm, null);
					holder = new MsgHolder(convertView);
					convertView.setTag(holder);
				} else {
					holder = (MsgHolder) convertView.getTag();
				}
				holder.title.setText(date);
				holder.name.setText(model.getDeviceName());
				holder.content.setText(model.getMessage());		
				// Without a bitmap the picture and its frame are hidden, so a listener left from a
				// recycled row cannot be tapped.
				if (model.getBitmap() != null){
					holder.pic.setVisibility(View.VISIBLE);
					holder.picture_view.setVisibility(View.VISIBLE);
					holder.pic.setImageBitmap(model.getBitmap());
					holder.pic.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// The model is captured per row, so its path is read at tap time.
							if ( deviceType==21) {
								Intent intent = new Intent(context, PictureViewfor360Activity.class);
								intent.putExtra("filePath", model.getPath());
								context.startActivity(intent);
							} else {
								Intent intent = new Intent(context, PictureViewActivity.class);
								intent.putExtra("filePath", model.getPath());
								context.startActivity(intent);
							}
							
						}
					});
				} else {
					holder.pic.setVisibility(View.GONE);
					holder.picture_view.setVisibility(View.GONE);
				}
				showSelectedView(holder.selectedItem, model);
			
		} else if (msgType==1) {
				MsgHolder holder;
				 if (convertView == null) {
					convertView = inflater.inflate(R.layout.msg_item_image, null);
					holder = new MsgHolder(convertView);
					convertView.setTag(holder);
				} else {
					holder = (MsgHolder) convertView.getTag();
				}
				holder.title.setText(date);
				holder.name.setText(model.getDeviceName());	
				if (model.getBitmap() !=null) {
					holder.pic.setImageBitmap(model.getBitmap());	
					holder.pic.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							if (deviceType == 21) {
								Intent intent = new Intent(context, PictureViewfor360Activity.class);
								intent.putExtra("filePath", model.getPath());
								context.startActivity(intent);
								
							} else {
								Intent intent = new Intent(context, PictureViewActivity.class);
								intent.putExtra("filePath", model.getPath());
								context.startActivity(intent);
							}
							
						}
					});
				} else {
					// a recycled row drops the previous message's picture and its viewer
					holder.pic.setImageDrawable(null);
					holder.pic.setOnClickListener(null);
				}
				showSelectedView(holder.selectedItem, model);
			
		}else if(msgType == 4){
			MsgHolder holder;
			 if (convertView == null) {
				convertView = inflater.inflate(R.layout.msg_item_tf_image, null);
				holder = new MsgHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (MsgHolder) convertView.getTag();
			}
			String type="";
			// A videoType of 0 labels the picture as a PIR alarm and any other value as a card
			// recording; the label is put straight before the date text.
			if (model.getVideoType() == 0) {
				type=context.getResources().getString(R.string.pir_alarm_img_lable);
			} else {
				type=context.getResources().getString(R.string.sdcard_recordly_lable);
			}
			holder.title.setText(type + date);
			holder.name.setText(model.getDeviceName());	
			holder.source.setText(R.string.tf_image);
			if (model.getBitmap() !=null) {
				holder.pic.setImageBitmap(model.getBitmap());	
			} else {
				// A placeholder, so a recycled row never shows another message's picture.
				holder.pic.setImageResource(R.drawable.vidicon);
			}
			showSelectedView(holder.selectedItem, model);
			// Rebuilt on every bind so the listener always holds this row's model and progress
			// bar.
			holder.pic.setOnClickListener(new DownLoadClickListener(model,holder.download_progressbar));
		}else if (msgType==2) {
				MsgHolder holder;
				 if (convertView == null) {
					convertView = inflater.inflate(R.layout.msg_item_video, null);
					holder = new MsgHolder(convertView);
					convertView.setTag(holder);
				} else {
					holder = (MsgHolder) convertView.getTag();
				}
				holder.title.setText(date);
				holder.name.setText(model.getDeviceName());	
				// source is looked up by id and is null when the layout lacks it; a videoType
				// outside 0..3 sets no text.
				if (holder.source != null) {
					if (model.getVideoType() == 0) {
						holder.source.setText(R.string.lc_video);
					} else if (model.getVideoType() == 1) {
						holder.source.setText(R.string.tf_video);
					} else if (model.getVideoType() == 2) {
						holder.source.setText(R.string.bat_record_pir_lable);						
					} else if (model.getVideoType() == 3) {
						holder.source.setText(R.string.bat_record_door_lable);
					}
				}
				holder.pic.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Type 0 hands a file URI built from the local path to any app that
						// handles video/avi.
						if (model.getVideoType() == 0) {// 录像
							if (deviceType == 21) {
								String path = "file://"	+ model.getPath();
								Intent intent = new Intent(Intent.ACTION_VIEW);  
								Uri uri = Uri.parse(path);  
								intent.setDataAndType(uri,"video/avi");
								context.startActivity(intent);
							} else {
								String path = "file://"	+ model.getPath();
								Intent intent = new Intent(Intent.ACTION_VIEW);  
								Uri uri = Uri.parse(path);  
								intent.setDataAndType(uri,"video/avi");
								context.startActivity(intent);
							}
						}else{
							// Other video types open a record player chosen by the message's own
							// device type, where 1 selects WvrDevicePlayRecordActivity, and pass
							// the path, size and did.
							Intent intent=null;
							if (model.getDeviceType()==1) {
								intent = new Intent(context, WvrDevicePlayRecordActivity.class);
							} else {
								intent = new Intent(context, DevicePlayRecordActivity.class);
							}
							intent.putExtra("filePath", model.getPath());
							intent.putExtra("size", model.getVideoSize());
							intent.putExtra("did", model.getDid());
							context.startActivity(intent);
						}
					}
				});
				showSelectedView(holder.selectedItem, model);
			} 
		// A msgType outside 1..4 matches no branch, and convertView is returned as given.
		return convertView;
	}
	
	/**
	 * Handles taps on TF images. Only one download runs at a time, gated by the static
	 * isDownloading flags that MessageListActivity and MessageBatListActivity set while theirs runs.
	 * A null or empty local path means the image has not been downloaded yet.
	 */
	private class DownLoadClickListener implements View.OnClickListener{

		private MessageModel model;

		private ProgressBar download_progressbar;
		public DownLoadClickListener(MessageModel model,ProgressBar download_progressbar) {
			this.model = model;
			this.download_progressbar=download_progressbar;
		}

		@Override
		public void onClick(View arg0) {
			if (!MessageListActivity.isDownloading && !MessageBatListActivity.isDownloading) {
				// A local path that is already set opens the stored copy instead of downloading
				// again.
				if (TextUtils.isEmpty(model.getLocalPath())) {
					// The progress bar belongs to the row's holder, which is reused for other
					// messages once the row recycles.
					downloadListener.download(model,download_progressbar);
				} else {
					Intent intent = new Intent(context, PictureViewActivity.class);
					intent.putExtra("filePath", model.getLocalPath());
					context.startActivity(intent);
				}
			}else{
				Toast.makeText(context, context.getResources().getString(R.string.downloading_lable), Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	/**
	 * Caches the children of one row; any view a layout lacks stays null.
	 */
	private class MsgHolder {
		public TextView title, name, content, source;
		public ImageView pic;
		public CheckBox selectedItem;
		public LinearLayout picture_view;
		public ProgressBar download_progressbar;

		public MsgHolder(View view) {
			selectedItem = (CheckBox) view.findViewById(R.id.selected_icon);
			title = (TextView) view.findViewById(R.id.title);
			name = (TextView) view.findViewById(R.id.device_name);
			content = (TextView) view.findViewById(R.id.content);
			source = (TextView) view.findViewById(R.id.source_item);
			pic = (ImageView) view.findViewById(R.id.image_pic);
			download_progressbar=(ProgressBar)view.findViewById(R.id.download_progressbar);
			picture_view= (LinearLayout) view.findViewById(R.id.picture_view);
		}
	}

	private void showSelectedView(CheckBox checkBox, final MessageModel model) {
		// Outside edit mode the box is only hidden; its listener and the model's selected flag are
		// left as they were.
		if(isEdit){
			checkBox.setVisibility(View.VISIBLE);
			// drop the listener of a recycled row before updating the checked state
			checkBox.setOnCheckedChangeListener(null);
			// Without the listener removed above, this setChecked would fire the old row's
			// listener and change another message's selection.
			checkBox.setChecked(model.isSelected());
			// The new listener captures this model, so a toggle changes only this message.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					model.setSelected(isChecked);
				}
			});
		}else
			checkBox.setVisibility(View.GONE);
	}

}
