/*
 * Shows the device manager's devices in a pull-to-refresh list and keeps each row's status,
 * thumbnail, battery, arming state and credentials current from callbacks the manager delivers.
 * Callback methods change the shared listData entries in place and then queue code 2 on
 * RefreshThread, which posts to frushHandler so the adapter is redrawn on the main thread. Tapping
 * a row opens a play screen chosen by device type when the status allows it, or starts a
 * reconnect, which for types 8, 9 and 10 adds a wake-up and status polling. onCreate starts the
 * refresh thread, schedules the first load and the smart-device poll, and registers listeners;
 * onDestroy undoes these.
 */
package hsl.p2pipcam.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.telberix.p2p.NotifyListener;
import com.telberix.p2p.P2P;
import com.threadpool.ThreadPoolExecutor;

import hsl.p2pipcam.R;
import hsl.p2pipcam.activity.BatDevicePlayActivity;
import hsl.p2pipcam.activity.Device360PlayActivity;
import hsl.p2pipcam.activity.DeviceAddActivity;
import hsl.p2pipcam.activity.DeviceEditActivity;
import hsl.p2pipcam.activity.DevicePlayActivity;
import hsl.p2pipcam.activity.DoorbellPlayActivity2;
import hsl.p2pipcam.activity.SettingUserActivity;
import hsl.p2pipcam.activity.SwitchActivity;
import hsl.p2pipcam.activity.WvrDevicePlayActivity1;
import hsl.p2pipcam.activity.adapter.DeviceAdapter;
import hsl.p2pipcam.component.PullToRefreshListView;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.DeviceStatusListener;
import hsl.p2pipcam.util.DBLog;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceFragment_0619 extends Fragment implements
        View.OnClickListener, DeviceStatusListener, AdapterView.OnItemClickListener, PullToRefreshListView.OnRefreshListener, Runnable, P2P.PushDeviceStatusListener {

    /**
     * Request code for both the edit and the add screens; onActivityResult redraws the list only
     * for this code. RefreshThread receives the same value 1 as a queue code and ignores it.
     */
    private static final int OPT_CAMERA = 1;
    private DeviceManager deviceManager;
    private PullToRefreshListView deviceView;
    private Context context;
    private DeviceAdapter deviceAdapter;
    /**
     * Copy-on-write, so callbacks and the loop in run can iterate over a snapshot while
     * loadListData clears and refills the list on the main thread.
     */
    private List<Device> listData = new CopyOnWriteArrayList<Device>();
    private ImageView refreshBtn;
    private ImageView editBtn;
    private RelativeLayout addCameraBtn;
    private ProgressBar refreshProgress;
    private LinearLayout loadingItem;
    /**
     * Start time of the last refresh; onClick requires 3000 ms to pass since this value before
     * another button refresh.
     */
    private long curTime = 0;
    /**
     * Stays false until the first refresh, and while false onClick skips the 3-second gap.
     */
    private boolean isFristFresh = false;
    /**
     * True while a refresh is in progress; handler or ReOpenDeviceTask.onPostExecute clears it.
     */
    private boolean isFresh = false;
    private RefreshThread refreshThread;

    /**
     * Loop condition for run; onDestroy sets it false, so the loop ends only after its current
     * 30-second sleep.
     */
    private boolean adjustStatus = true;

    private LinearLayout net_state_view;
    /**
     * These network callbacks switch the offline banner, posting to the UI thread because views
     * may only be changed there.
     */
    private NotifyListener notifyListener = new NotifyListener() {

        @Override
        public void network_suc() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    net_state_view.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void network_err() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    net_state_view.setVisibility(View.VISIBLE);
                }
            });
        }
    };
    /**
     * Expects a Device in msg.obj.
     */
    @SuppressLint("HandlerLeak")
    private Handler statusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final Device device = (Device) msg.obj;
            if (device != null) {
                DBLog.sysout(device.getDeviceModel().getDevID() + ">>Bat before---------statusHandler closeDevice-----------" + device.getStatus());
                // Only a device still at status 0 is closed and marked 9, both on the object and
                // in the manager; a status that changed before the message ran is kept.
                if (device.getStatus() == 0) {
                    device.closeDevice(device.getUserid());
                    device.setStatus(9);
                    deviceAdapter.notifyDataSetChanged();
                    deviceManager.flushDeviceState(device.getUserid(), 9);
                }
                DBLog.sysout(device.getDeviceModel().getDevID() + ">>Bat after---------statusHandler closeDevice-----------");
            }
        }
    };

    /**
     * what 0 connects on the thread pool and stores the returned code as the online state, but
     * only when the online state is not 0; what 1 reopens a battery device.
     */
    private Handler connHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final Device device = (Device) msg.obj;
            // Devices at status 100 are left untouched for both message kinds.
            if (device != null && device.getStatus() != 100) {
                if (msg.what == 0) {
                    if (device.getOnLineState() != 0) {
                        ThreadPoolExecutor.getThreadPool().execute(new Runnable() {

                            @Override
                            public void run() {
                                int ret = device.connect();
                                System.out.println("---------connect ret == " + ret);
                                device.setOnLineState(ret);
                            }
                        });
                    }
                } else if (msg.what == 1) {
                    device.reOpenBatDevice();
                }
            }
        }
    };

    private int times = 0;
    /**
     * Time of the last wake-up; connectBatbell4 measures its 7-second timeout from it and
     * receiveDeviceStatus logs the time elapsed since it.
     */
    long curTimeTest = 0;
    long curTImeTest1 = 0;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isFresh = false;
            refreshProgress.setVisibility(View.GONE);
            refreshBtn.setVisibility(View.VISIBLE);
            deviceView.onRefreshComplete();
        }
    };
    @SuppressLint("HandlerLeak")
    private Handler frushHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                refreshProgress.setVisibility(View.GONE);
                refreshBtn.setVisibility(View.VISIBLE);
            } else if (msg.what == 2) {
                // Only fills an empty list, so data already delivered by loadListData is not
                // replaced.
                if (listData.size() == 0) {
                    listData.clear();
                    listData.addAll(deviceManager.getDeviceList());
                }
            } else if (msg.what == 4) {
                deviceManager.refreshSmartDeviceStatus();
                // Rescheduling itself makes a 2-second poll that runs until onDestroy removes
                // message 4.
                frushHandler.sendEmptyMessageDelayed(4, 2000);

                // Returns before the redraw below, so the poll itself never redraws the list.
                return;
            }
            deviceAdapter.notifyDataSetChanged();
            loadingItem.setVisibility(View.GONE);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this.getActivity();
        curTime = System.currentTimeMillis();
        deviceManager = DeviceManager.getDeviceManager(context.getApplicationContext());
        // Registers this fragment as the manager's status listener, which is how the receive
        // callbacks and loadListData reach it.
        deviceManager.setDeviceStatusListener(this);
        refreshThread = new RefreshThread();
        refreshThread.start();
        // The list is filled from the manager after 1 s if still empty; the smart-device poll
        // first runs after 5 s.
        frushHandler.sendEmptyMessageDelayed(2, 1000);
        frushHandler.sendEmptyMessageDelayed(4, 5000);
        deviceManager.registerNotify(notifyListener);
        deviceManager.registerPushDeviceStatusListener(this);
    }

    @Override
    public void run() {
        // Every 30 s, each device of type 8 or 9 at status 100 gets a fresh connect on the calling
        // thread. A nonzero result closes the device and records status 9 in the manager.
        while (adjustStatus) {
            if (listData.size() > 0) {
                for (Device device : listData) {
                    if ((device.getDeviceModel().getDeviceType() == 9 || device.getDeviceModel().getDeviceType() == 8) && device.getStatus() == 100) {
                        int ret = device.connect();
                        DBLog.sysout("adjustStatus connect status == " + ret);
                        if (ret != 0) {
                            device.closeDevice();
                            deviceManager.flushDeviceState(device.getUserid(), 9);
                        }
                    }
                }
            }
            try {
                Thread.sleep(30 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View contentView = inflater.inflate(R.layout.device_screen, container, false);
        initView(contentView);
        return contentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stopTask wakes the queue wait so RefreshThread exits. listData is cleared so later
        // passes over it see nothing. The status polling and the manager's callbacks end here.
        refreshThread.stopTask();
        listData.clear();
        adjustStatus = false;
        frushHandler.removeMessages(4);
        deviceManager.setDeviceStatusListener(null);
        deviceManager.unRegisterNotify(notifyListener);
        deviceManager.unRegisterPushDeviceStatusListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initView(View view) {
        refreshBtn = (ImageView) view.findViewById(R.id.refresh_btn);
        editBtn = (ImageView) view.findViewById(R.id.edit_btn);
        refreshProgress = (ProgressBar) view.findViewById(R.id.refresh_progress);
        net_state_view = (LinearLayout) view.findViewById(R.id.net_state_view);
        addCameraBtn = (RelativeLayout) view.findViewById(R.id.add_devices);
        loadingItem = (LinearLayout) view.findViewById(R.id.load_item);

        deviceView = (PullToRefreshListView) view.findViewById(R.id.list_devices);
        // The adapter holds the same listData instance, so changing entries and calling
        // notifyDataSetChanged is enough to redraw.
        deviceAdapter = new DeviceAdapter(context, listData);
        deviceView.setAdapter(deviceAdapter);
        deviceView.setOnItemClickListener(this);
        deviceView.setonRefreshListener(this);

        addCameraBtn.setOnClickListener(this);
        refreshBtn.setOnClickListener(this);
        editBtn.setOnClickListener(this);
    }

    /**
     * OK opens SettingUserActivity for this device's did; Cancel only closes the dialog.
     */
    public void showUserDialog(final Device device, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                Intent intent = new Intent(context, SettingUserActivity.class);
                intent.putExtra("did", device.getDeviceModel().getDevID());
                context.startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.str_cancel, null);
        builder.show();
    }

    /**
     * Status 100 opens a play screen; status 12 opens one only for types 8 and 9; any other
     * nonzero status starts a reconnect; status 0 does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        final Device device = (Device) arg0.getItemAtPosition(arg2);
        if (device.getStatus() == 100) {
            // An empty password sends the user to the settings dialog before any play screen.
            if (TextUtils.isEmpty(device.getDeviceModel().getPassword())) {
                showUserDialog(device, getString(R.string.user_empty_pwd_lable));
            } else if (device.getDeviceModel().getDeviceType() == 0 ||
                    device.getDeviceModel().getDeviceType() == 3) {
                Intent intent = new Intent(context, DevicePlayActivity.class);
                intent.putExtra("did", device.getDeviceModel().getDevID());
                context.startActivity(intent);
            } else if (device.getDeviceModel().getDeviceType() == 9) {
                Intent intent = new Intent(context, DoorbellPlayActivity2.class);
                intent.putExtra("did", device.getDeviceModel().getDevID());
                context.startActivity(intent);
            } else if (device.getDeviceModel().getDeviceType() == 2) {
                Intent intent = new Intent(context, SwitchActivity.class);
                intent.putExtra("did", device.getDeviceModel().getDevID());
                context.startActivity(intent);
            } else if (device.getDeviceModel().getDeviceType() == 1) {
                Intent intent = new Intent(context, WvrDevicePlayActivity1.class);
                intent.putExtra("did", device.getDeviceModel().getDevID());
                context.startActivity(intent);
            } else if (device.getDeviceModel().getDeviceType() == 5) {
                Intent intent = new Intent(context, DevicePlayActivity.class);
                intent.putExtra("did", device.getDeviceModel().getDevID());
                context.startActivity(intent);
            } else if (device.getDeviceModel().getDeviceType() == 8 || device.getDeviceModel().getDeviceType() == 10) {
                Intent intent = new Intent(context, BatDevicePlayActivity.class);
                intent.putExtra("did", device.getDeviceModel().getDevID());
                context.startActivity(intent);
            } else if (device.getDeviceModel().getDeviceType() == 21) {
                Intent intent = new Intent(context, Device360PlayActivity.class);
                intent.putExtra("did", device.getDeviceModel().getDevID());
                context.startActivity(intent);
            } else {
                Intent intent = new Intent(context, DevicePlayActivity.class);
                intent.putExtra("did", device.getDeviceModel().getDevID());
                context.startActivity(intent);
            }
        } else if (device.getStatus() == 12) {
            if (TextUtils.isEmpty(device.getDeviceModel().getPassword())) {
                showUserDialog(device, getString(R.string.user_empty_pwd_lable));
            } else if (device.getDeviceModel().getDeviceType() == 8) {
                Intent intent = new Intent(context, BatDevicePlayActivity.class);
                intent.putExtra("did", device.getDeviceModel().getDevID());
                context.startActivity(intent);
            } else if (device.getDeviceModel().getDeviceType() == 9) {
                Intent intent = new Intent(context, DoorbellPlayActivity2.class);
                intent.putExtra("did", device.getDeviceModel().getDevID());
                context.startActivity(intent);
            }
        } else if (device.getStatus() != 0) {
            if (device.getDeviceModel().getDeviceType() == 9 || device.getDeviceModel().getDeviceType() == 8 || device.getDeviceModel().getDeviceType() == 10) {
                device.setStatus(0);
                deviceAdapter.notifyDataSetChanged();
                // Copies the IP from the manager's entry with the same userid, because sendWakeUp
                // in connectBatbell4 uses the IP held on this object.
                List<Device> devices = deviceManager.getDeviceList();
                for (Device d : devices) {
                    if (d.getUserid() == device.getUserid()) {
                        device.getDeviceModel().setDevIP(d.getDeviceModel().getDevIP());
                        break;
                    }
                }
                connectBatbell4(device);
            } else if (device.getDeviceModel().getDeviceType() == 21) {
                ThreadPoolExecutor.getThreadPool().execute(new Runnable() {

                    @Override
                    public void run() {
                        device.reOpenDevice();
                    }
                });
            } else {
                ThreadPoolExecutor.getThreadPool().execute(new Runnable() {

                    @Override
                    public void run() {
                        device.reOpenDevice();
                    }
                });
            }
        }
    }

    /**
     * Like connectBatbell4 but stores times as the connection count and connects straight after
     * the wake-up, without waiting for a status.
     */
    private void connectBatbell3(final Device device, int times) {
        device.setConCount(times);
        curTimeTest = System.currentTimeMillis();
        device.closeDevice(device.getUserid());
        deviceManager.sendWakeUp(device.getDeviceModel().getDevID(), device.getDeviceModel().getDevIP());
        ThreadPoolExecutor.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                device.connect();
            }
        });
    }

    /**
     * Closes the device, sends a wake-up to its IP, then runs two pool tasks: one waits to
     * connect, the other keeps querying the status.
     */
    private void connectBatbell4(final Device device) {
        curTimeTest = System.currentTimeMillis();
        device.closeDevice(device.getUserid());
        deviceManager.sendWakeUp(device.getDeviceModel().getDevID(), device.getDeviceModel().getDevIP());
        ThreadPoolExecutor.getThreadPool().execute(new Runnable() {

            @Override
            public void run() {
                // wait until the device reports 201 or 7 seconds have passed, then connect
                while (true) {
                    if (device.getStatus() == 201) {
                        device.connectBatDevice();
                        break;
                    }
                    // Integer division means 7999 ms gives 7, which is not above 7, so the timeout
                    // fires only once 8000 ms have passed.
                    if ((System.currentTimeMillis() - curTimeTest) / 1000 > 7) {
                        device.connectBatDevice();
                        break;
                    }
                }
            }
        });

        ThreadPoolExecutor.getThreadPool().execute(new Runnable() {

            @Override
            public void run() {
                // poll the device status every 500 ms for up to 120 seconds
                long startTime = System.currentTimeMillis();
                long timeOffset = 0;
                while (true) {
                    System.out.println("++++++++++++=timeOffset == " + timeOffset + "  , status == " + device.getStatus());
                    // At 500 ms per round for up to 120 s, this sends about 240 status queries,
                    // whatever the connect task does.
                    deviceManager.queryDeviceStatus(device.getDeviceModel().getDevID());
                    timeOffset = (System.currentTimeMillis() - startTime) / 1000;
                    if (timeOffset > 120) {
                        break;
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View arg0) {
        int id = arg0.getId();
        if (id == R.id.refresh_btn) {
            // The first click always passes; afterwards a refresh started at t=0 blocks clicks at
            // 2500 ms, while one at 3100 ms proceeds if isFresh is false.
            if ((isFristFresh && System.currentTimeMillis() - curTime >= 3000) || !isFristFresh) {
                isFristFresh = true;
                if (!isFresh) {
                    isFresh = true;
                    curTime = System.currentTimeMillis();
                    refreshProgress.setVisibility(View.VISIBLE);
                    refreshBtn.setVisibility(View.GONE);
                    // The 5-second fallback and ReOpenDeviceTask reset the same state, so
                    // whichever finishes first ends the spinner.
                    handler.sendEmptyMessageDelayed(0, 5000);
                    new ReOpenDeviceTask().execute();
                }
            }
        } else if (id == R.id.edit_btn) {
            Intent intent = new Intent(context, DeviceEditActivity.class);
            // Started from the fragment so the result comes back to this fragment's
            // onActivityResult.
            startActivityForResult(intent, OPT_CAMERA);
        } else if (id == R.id.add_devices) {
            Intent intent = new Intent(context, DeviceAddActivity.class);
            startActivityForResult(intent, OPT_CAMERA);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == OPT_CAMERA) {
            // Message 0 only redraws the list and hides the loading row.
            frushHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public void receiveDeviceStatus(long userid, int status, int dType) {
        // Statuses 12 and 100 log the time since the last wake-up in connectBatbell4.
        if (status == 12) {
            long offTime = System.currentTimeMillis() - curTimeTest;
            DBLog.sysoutE("==============================online OffTime ==>" + offTime);
        } else if (status == 100) {
            long offTime = System.currentTimeMillis() - curTimeTest;
            DBLog.sysoutE("==============================online OffTime ==>" + offTime);
        }
        if (listData.size() > 0) {
            for (Device device : listData) {
                // dType 1 updates only devices of type 1 or 2 with a matching userid.
                if (dType == 1) {
                    if ((device.getDeviceModel().getDeviceType() == 1 || device.getDeviceModel().getDeviceType() == 2) && device.getUserid() == userid) {
                        device.setStatus(status);
                    }
                } else {
                    // Outside dType 1, types 1 and 2 are skipped and the userid comparison decides
                    // which device is updated. For types 8, 9 and 10, status 1 or 5 is also stored
                    // as the push status.
                    if (!((device.getDeviceModel().getDeviceType() == 1) || (device.getDeviceModel().getDeviceType() == 2)) && device.getUserid() == userid) {
                        if ((device.getDeviceModel().getDeviceType() == 9 || device.getDeviceModel().getDeviceType() == 8 || device.getDeviceModel().getDeviceType() == 10) && (status == 1 || status == 5)) {
                            device.setPushStatus(status);
                        }
                        device.setStatus(status);
                    }
                }
            }
        }
        // The redraw goes through RefreshThread and frushHandler, so notifyDataSetChanged runs on
        // the main thread.
        refreshThread.notifyRefresh(2);
    }

    @Override
    public void receiveDeviceImage(long userid, Bitmap bitmap, int dType) {
        for (Device device : listData) {
            if (dType == 1) {
                // images for dType 1 are not applied to the list
            } else {
                // Only types 0, 9 and 3 take a thumbnail; the bitmap goes to every entry with a
                // matching userid.
                if ((device.getDeviceModel().getDeviceType() == 0 || device.getDeviceModel().getDeviceType() == 9 || device.getDeviceModel().getDeviceType() == 3) && device.getUserid() == userid) {
                    device.setBitmap(bitmap);
                }
            }

        }
        refreshThread.notifyRefresh(2);
    }

    @Override
    public void onScrollStateChanged(AbsListView arg0, int arg1) {

    }

    @Override
    public void onStatusChange(String did, int status, String host) {
        // Only types 9, 8 and 10 store the pushed status and trigger a redraw; other types are
        // left as they are.
        Device device = deviceManager.getDevice(did);
        if (device.getDeviceModel().getDeviceType() == 9 || device.getDeviceModel().getDeviceType() == 8 || device.getDeviceModel().getDeviceType() == 10) {
            device.setPushStatus(status);
            refreshThread.notifyRefresh(2);
        }
    }

    @Override
    public void loadListData(final List<Device> data) {
        // Runs on the UI thread because the adapter and loading row are views; the list is emptied
        // and redrawn before the new data is added.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                listData.clear();
                deviceAdapter.notifyDataSetChanged();
                listData.addAll(data);
                deviceAdapter.notifyDataSetChanged();
                loadingItem.setVisibility(View.GONE);
            }


        });
    }

    @Override
    public void onRefresh() {
        // A pull during a running refresh only collapses the header. Otherwise the list is
        // reloaded on the pool, and the 4-second handler message ends the spinner, since this task
        // posts nothing when done.
        if (!isFresh) {
            isFresh = true;
            curTime = System.currentTimeMillis();
            isFristFresh = true;
            refreshProgress.setVisibility(View.VISIBLE);
            refreshBtn.setVisibility(View.GONE);
            handler.sendEmptyMessageDelayed(0, 4000);
            ThreadPoolExecutor.getThreadPool().execute(new Runnable() {

                @Override
                public void run() {
                    deviceManager.refreshDeviceList();
                }
            });
        } else {
            deviceView.onRefreshComplete();
        }
    }

    /**
     * The reload runs on the AsyncTask background thread and onPostExecute resets the refresh
     * state on the main thread.
     */
    private class ReOpenDeviceTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            deviceManager.refreshDeviceList();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            isFresh = false;
            refreshProgress.setVisibility(View.GONE);
            refreshBtn.setVisibility(View.VISIBLE);
            deviceView.onRefreshComplete();
        }
    }

    /**
     * Consumes refresh codes from queue on its own thread and turns code 2 into a redraw message
     * for frushHandler.
     */
    private class RefreshThread extends Thread {

        private boolean isRunning = true;
        /**
         * Vector guarded by its own monitor; notifyRefresh and stopTask lock the same object
         * before changing it.
         */
        private Vector<Integer> queue = new Vector<Integer>();

        @Override
        public void run() {
            Integer id = null;
            while (isRunning) {
                synchronized (queue) {
                    // Waits only when empty, and checks again after waking because stopTask
                    // notifies while the queue may still be empty.
                    if (queue.isEmpty()) {
                        try {
                            queue.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (!queue.isEmpty())
                        id = queue.remove(0);
                }
                // Each queued code is handled once, so three quick callbacks give three redraw
                // messages.
                if (id != null) {
                    switch (id) {
                        case OPT_CAMERA:
                            break;
                        case 2:
                            frushHandler.sendEmptyMessage(0);
                            break;
                    }
                    id = null;
                }

            }
        }

        /**
         * Callable from any thread; it appends the code and wakes the waiting loop.
         */
        public void notifyRefresh(int code) {
            synchronized (queue) {
                queue.add(code);
                queue.notify();
            }
        }

        /**
         * The loop exits at its next isRunning check, so a code taken in the same pass is still
         * handled.
         */
        public void stopTask() {
            synchronized (queue) {
                isRunning = false;
                queue.notify();
            }
        }

    }

    @Override
    public void onListViewTouch() {

    }

    @Override
    public void receiveDeviceZoneArming(long userid, int zoneArming) {
        // Only the first device with this userid is updated, because of the break.
        for (Device device : listData) {
            if (device.getUserid() == userid) {
                device.setZoneArming(zoneArming);
                break;
            }
        }
        refreshThread.notifyRefresh(2);
    }

    @Override
    public void batStatusChange(long userid, int batcapacity, int batstatus) {
        // As above, the first matching device gets both battery values before the redraw is
        // queued.
        for (Device device : listData) {
            if (device.getUserid() == userid) {
                device.setBatcapacity(batcapacity);
                device.setBatstatus(batstatus);
                break;
            }
        }
        refreshThread.notifyRefresh(2);
    }

    @Override
    public void updateDeviceUsernameAndPwd(long userid, String username, String passwd) {
        // Stores the new credentials on the first matching device, which onItemClick then checks
        // for an empty password.
        for (Device device : listData) {
            if (device.getUserid() == userid) {
                device.getDeviceModel().setUsername(username);
                device.getDeviceModel().setPassword(passwd);
                break;
            }
        }
        refreshThread.notifyRefresh(2);
    }

}
