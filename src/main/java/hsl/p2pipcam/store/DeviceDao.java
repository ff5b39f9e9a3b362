/*
 * Keeps one SQLite database as a process-wide singleton, with every query and insert synchronized
 * on that instance so calls from different threads run one at a time. Devices are keyed by did and
 * read back in insertion order through the implicit rowid. Messages get an autoincrement id, which
 * addMessage writes back into the model so it can later be passed to deleteMessage. Rows map onto
 * DeviceModel and MessageModel column by column, by name.
 */
package hsl.p2pipcam.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.bean.MessageModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's database: the user's devices and their messages (images, local videos, alarms).
 */
public class DeviceDao extends SQLiteOpenHelper {
	private static final String DB_NAME = "p2pipcam.db";
	/**
	 * onCreate runs only when the database file does not exist yet. A schema change therefore
	 * reaches existing installs only through a higher version and code in onUpgrade.
	 */
	private static final int DB_VERSION = 1;
	private static final String TABLE_DEVICE = "device";
	private static final String TABLE_MESSAGE = "message";

	private static DeviceDao instance;

	public static synchronized DeviceDao getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceDao(context.getApplicationContext());
		}
		return instance;
	}

	private DeviceDao(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// did is the primary key, so a second row with the same did is rejected. Every column
		// except did may be null.
		db.execSQL("CREATE TABLE " + TABLE_DEVICE + " (did TEXT PRIMARY KEY, name TEXT, type INTEGER, "
				+ "user TEXT, password TEXT, ip TEXT, port INTEGER, mac TEXT)");
		// AUTOINCREMENT keeps deleted ids from being reused. msgType 2 marks local recordings
		// (VideoRecorder) and 3 alarm messages.
		db.execSQL("CREATE TABLE " + TABLE_MESSAGE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, did TEXT, "
				+ "msgType INTEGER, videoType INTEGER, time INTEGER, deviceName TEXT, message TEXT, "
				+ "path TEXT, localPath TEXT, videoSize INTEGER, deviceType INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * All stored devices, in the order they were added.
	 */
	public synchronized List<DeviceModel> queryDevices() {
		List<DeviceModel> list = new ArrayList<DeviceModel>();
		// Ordering by rowid gives insertion order.
		Cursor c = getReadableDatabase().query(TABLE_DEVICE, null, null, null, null, null, "rowid");
		try {
			// An empty table gives an empty list, never null. The finally block closes the cursor
			// even when a getter throws.
			while (c.moveToNext()) {
				DeviceModel model = new DeviceModel();
				// Columns are looked up by name, so their order in onCreate does not matter here.
				model.setDevID(c.getString(c.getColumnIndex("did")));
				model.setDevName(c.getString(c.getColumnIndex("name")));
				model.setDeviceType(c.getInt(c.getColumnIndex("type")));
				model.setUsername(c.getString(c.getColumnIndex("user")));
				model.setPassword(c.getString(c.getColumnIndex("password")));
				model.setDevIP(c.getString(c.getColumnIndex("ip")));
				model.setPort(c.getInt(c.getColumnIndex("port")));
				model.setDevMac(c.getString(c.getColumnIndex("mac")));
				list.add(model);
			}
		} finally {
			c.close();
		}
		return list;
	}

	public synchronized void addDevice(DeviceModel model) {
		ContentValues values = new ContentValues();
		values.put("did", model.getDevID());
		values.put("name", model.getDevName());
		values.put("type", model.getDeviceType());
		values.put("user", model.getUsername());
		values.put("password", model.getPassword());
		values.put("ip", model.getDevIP());
		values.put("port", model.getPort());
		values.put("mac", model.getDevMac());
		// SQLiteDatabase.insert returns -1 instead of throwing when the row is rejected, for
		// example on a did already stored. Callers get no result from this method.
		getWritableDatabase().insert(TABLE_DEVICE, null, values);
	}

	public synchronized boolean isExistDevice(String did) {
		// Only the did column is fetched; moveToFirst is true exactly when a matching row exists.
		Cursor c = getReadableDatabase().query(TABLE_DEVICE, new String[] { "did" }, "did = ?",
				new String[] { did }, null, null, null);
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	/**
	 * Stores the message and sets its id to the new row's id.
	 */
	public synchronized void addMessage(MessageModel model) {
		ContentValues values = new ContentValues();
		values.put("did", model.getDid());
		values.put("msgType", model.getMsgType());
		values.put("videoType", model.getVideoType());
		values.put("time", model.getTime());
		values.put("deviceName", model.getDeviceName());
		values.put("message", model.getMessage());
		values.put("path", model.getPath());
		values.put("localPath", model.getLocalPath());
		values.put("videoSize", model.getVideoSize());
		values.put("deviceType", model.getDeviceType());
		// The id becomes -1 if the insert fails.
		model.setId(getWritableDatabase().insert(TABLE_MESSAGE, null, values));
	}

	/**
	 * The device's messages of one msgType, newest first.
	 */
	public synchronized List<MessageModel> queryMessages(String did, int type) {
		List<MessageModel> list = new ArrayList<MessageModel>();
		// type is bound as text. SQLite applies the column's INTEGER affinity to it, so "2"
		// matches 2. Messages with the same time come back in no fixed order.
		Cursor c = getReadableDatabase().query(TABLE_MESSAGE, null, "did = ? AND msgType = ?",
				new String[] { did, String.valueOf(type) }, null, null, "time DESC");
		try {
			while (c.moveToNext()) {
				MessageModel model = new MessageModel();
				model.setId(c.getLong(c.getColumnIndex("id")));
				model.setDid(c.getString(c.getColumnIndex("did")));
				model.setMsgType(c.getInt(c.getColumnIndex("msgType")));
				model.setVideoType(c.getInt(c.getColumnIndex("videoType")));
				model.setTime(c.getLong(c.getColumnIndex("time")));
				model.setDeviceName(c.getString(c.getColumnIndex("deviceName")));
				model.setMessage(c.getString(c.getColumnIndex("message")));
				model.setPath(c.getString(c.getColumnIndex("path")));
				model.setLocalPath(c.getString(c.getColumnIndex("localPath")));
				model.setVideoSize(c.getInt(c.getColumnIndex("videoSize")));
				model.setDeviceType(c.getInt(c.getColumnIndex("deviceType")));
				list.add(model);
			}
		} finally {
			c.close();
		}
		return list;
	}

	public synchronized void deleteMessage(long id) {
		// An id that is not stored deletes nothing and reports nothing.
		getWritableDatabase().delete(TABLE_MESSAGE, "id = ?", new String[] { String.valueOf(id) });
	}
}
