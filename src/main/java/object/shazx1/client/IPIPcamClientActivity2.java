/*
 * Lists the stored IP cameras, opens one for live view or for editing, and runs an edit mode for
 * selecting and deleting cameras. Camera rows come from DataBaseHelper cursors and are copied into
 * the shared SystemValue.arrayListIpCamer, which item clicks index by position. getCameraList also
 * fills the normal list adapter and starts one snapshot download per camera, whose results come
 * back through ImageResult. onResume reloads only while SystemValue.isoperat is 0, which onCreate
 * sets, and the Edit button swaps the list between the normal adapter and the edit adapter. A
 * second back press within three seconds broadcasts "back".
 */
package object.shazx1.client;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

import object.p2pipcam.adapter.IPCameraListAdapter;
import object.p2pipcam.adapter.IpCamerEditeAdapter;
import object.p2pipcam.bean.IpCamerBean;
import object.p2pipcam.system.SystemValue;
import object.p2pipcam.utils.DataBaseHelper;
import object.p2pipcam.utils.HttpImageAsyncUtil;

public class IPIPcamClientActivity2 extends BaseActivity implements
		OnItemClickListener, HttpImageAsyncUtil.AsyncResult,
		OnClickListener {

	private Button button_ip_edit = null;
	private ListView listview_ip_list = null;
	private LinearLayout viewListHeader = null;

	public IPCameraListAdapter listAdapter = null;
	private DataBaseHelper baseHelper = null;

	/**
	 * State of the double back press: 0 means no press is pending, 1 means one press was recorded
	 * in timeOne, in whole seconds since the epoch.
	 */
	private int timeTag = 0;
	private int timeOne = 0;
	private int timeTwo = 0;

	/**
	 * True while the delete bar is shown; it decides whether onResume and item clicks take the
	 * edit path.
	 */
	private boolean isEdited = false;

	private LinearLayout delBottomLayout;
	private Button btnSelectAll;
	private Button btnSelectReverse;
	private Button btnDelCamera;

	private IpCamerEditeAdapter editeAdapter = null;
	private ProgressDialog progressDialog;
	/**
	 * Set after a deletion finishes, so that leaving edit mode rebuilds the normal list from the
	 * database.
	 */
	private boolean isDelete = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ipcamclient_two);

		// Resetting the flag makes the first onResume load the camera list.
		SystemValue.isoperat = 0;
		findView();
		baseHelper = DataBaseHelper.getInstance(IPIPcamClientActivity2.this);
		editeAdapter = new IpCamerEditeAdapter(getApplicationContext());
		// In cut mode a non-cancelable progress dialog is shown for a fixed four seconds; the
		// background step only sleeps, and the dialog is cancelled on the UI thread afterwards.
		if (SystemValue.isCutModel == 1) {

			@SuppressWarnings("rawtypes")
			AsyncTask task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected void onPreExecute() {

					progressDialog = new ProgressDialog(
							IPIPcamClientActivity2.this);
					progressDialog.setMessage(getResources().getString(
							R.string.start_cut_show));
					progressDialog.setCancelable(false);
					progressDialog.show();
				}

				@Override
				protected Void doInBackground(Void... params) {

					try {
						Thread.sleep(4000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					progressDialog.cancel();
				}
			};
			task.execute(new Void[0]);
		}
	}

	private void findView() {
		delBottomLayout = (LinearLayout) findViewById(R.id.del_bottom_layout);
		btnSelectAll = (Button) findViewById(R.id.main_selectall);
		btnSelectReverse = (Button) findViewById(R.id.main_selectreverse);
		btnDelCamera = (Button) findViewById(R.id.main_delete_camera);

		listview_ip_list = (ListView) findViewById(R.id.listviewCamera);
		viewListHeader = (LinearLayout) findViewById(R.id.addvidicon_listitem);
		button_ip_edit = (Button) findViewById(R.id.main_edit);

		viewListHeader.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent in = new Intent(IPIPcamClientActivity2.this,
						IPAddCameraActivity2.class);
				startActivity(in);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});

		listview_ip_list.setOnItemClickListener(this);
		button_ip_edit.setOnClickListener(this);
		btnSelectAll.setOnClickListener(this);
		btnSelectReverse.setOnClickListener(this);
		btnDelCamera.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_edit:
			// listAdapter is created by getCameraList, so this relies on onResume having loaded
			// the list before the button is pressed.
			int count = listAdapter.getCount();
			if (isEdited) {
				isEdited = false;
				delBottomLayout.setVisibility(View.GONE);
				viewListHeader.setVisibility(View.VISIBLE);
				button_ip_edit.setText(getResources().getString(R.string.main_edit));

				// The normal adapter is rebuilt and set back on the list only after a deletion;
				// getCameraList also reloads the shared list and restarts the snapshots.
				if (isDelete) {
					getCameraList();
					isDelete = false;
				}

			} else {
				// Edit mode is refused with a toast when the normal list has no rows.
				if (count > 0) {
					isEdited = true;
					viewListHeader.setVisibility(View.GONE);
					delBottomLayout.setVisibility(View.VISIBLE);
					button_ip_edit.setText(getResources().getString(R.string.done));
					listview_ip_list.setAdapter(editeAdapter);
				} else {
					showToast(R.string.main_plea_addcam);
				}
			}
			break;
		case R.id.main_selectall:
			editeAdapter.selectAll(true);
			editeAdapter.notifyDataSetChanged();
			break;
		case R.id.main_selectreverse:
			editeAdapter.reverseSelect(false);
			editeAdapter.notifyDataSetChanged();
			break;
		case R.id.main_delete_camera:
			// With nothing selected in the edit adapter the delete button does nothing.
			if (editeAdapter.hasSelect) {
				editeAdapter.delCamera();
				@SuppressWarnings("rawtypes")
				AsyncTask task = new AsyncTask<Void, Void, Void>() {
					private ArrayList<IpCamerBean> cameras = new ArrayList<IpCamerBean>();

					@Override
					protected Void doInBackground(Void... params) {
						try {
							Thread.sleep(800);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Cursor cursor = baseHelper.ipfetchAllCameras();
						if (cursor != null) {
							while (cursor.moveToNext()) {
								IpCamerBean ipCamerBean = new IpCamerBean();
								// Cursor columns 1 to 5 hold name, address, port, user and
								// password; column 0 is not read.
								String name = cursor.getString(1);
								String addr = cursor.getString(2);
								String port = cursor.getString(3);
								String user = cursor.getString(4);
								String pwd = cursor.getString(5);

								ipCamerBean.setName(name);
								ipCamerBean.setAddr(addr);
								ipCamerBean.setPort(port);
								ipCamerBean.setUser(user);
								ipCamerBean.setPwd(pwd);

								cameras.add(ipCamerBean);
							}
							cursor.close();
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						SystemValue.arrayListIpCamer.clear();
						SystemValue.arrayListIpCamer.addAll(cameras);
						editeAdapter.notifyDataSetChanged();
						// Marks the normal list as stale for the exit path of the Edit button.
						isDelete = true;
						if (SystemValue.arrayListIpCamer.size() == 0) {
							listview_ip_list.setVisibility(View.GONE);
						} else {
							listview_ip_list.setVisibility(View.VISIBLE);
						}
					}
				};
				task.execute(new Void[0]);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Builds a snapshot.cgi request with the user and password as query parameters and runs it
	 * with HttpImageAsyncUtil; the address and port given to it come back in ImageResult to find
	 * the row. Example: port 81 gives ":81/snapshot.cgi?user=…&pwd=…&".
	 */
	private void updateSnapshot(String addr, int port, String user, String pwd) {
		String strCGI = "http://" + addr + ":" + port + "/snapshot.cgi?user="
				+ user + "&pwd=" + pwd + "&";
		HttpImageAsyncUtil task = new HttpImageAsyncUtil(addr, port,
				IPIPcamClientActivity2.this);
		task.execute(strCGI);
	}

	@Override
	protected void onResume() {

		// The list is reloaded only while SystemValue.isoperat is 0; outside edit mode the flag is
		// then set to 1, so later resumes keep the current list until the flag is reset to 0.
		if (isEdited == false) {
			if (SystemValue.isoperat == 0) {
				Log.d("tag", "---IPIPcamClientActivity2---onResume()");
				getCameraList();
				SystemValue.isoperat = 1;
			}
		} else if (SystemValue.isoperat == 0) {
			SystemValue.arrayListIpCamer.clear();
			Cursor cursor = baseHelper.ipfetchAllCameras();
			if (cursor != null) {

				if (cursor.getCount() > 0) {
					listview_ip_list.setVisibility(View.VISIBLE);
				} else {
					listview_ip_list.setVisibility(View.GONE);
				}

				while (cursor.moveToNext()) {

					IpCamerBean ipCamerBean = new IpCamerBean();
					String name = cursor.getString(1);
					String addr = cursor.getString(2);
					String port = cursor.getString(3);
					String user = cursor.getString(4);
					String pwd = cursor.getString(5);

					ipCamerBean.setName(name);
					ipCamerBean.setAddr(addr);
					ipCamerBean.setPort(port);
					ipCamerBean.setUser(user);
					ipCamerBean.setPwd(pwd);

					SystemValue.arrayListIpCamer.add(ipCamerBean);

				}
				cursor.close();
				editeAdapter.notifyDataSetChanged();
			}
		}
		super.onResume();
	}

	/**
	 * Each call creates a fresh IPCameraListAdapter, so rows and images from an earlier load are
	 * dropped.
	 */
	private void getCameraList() {
		listAdapter = new IPCameraListAdapter(IPIPcamClientActivity2.this);
		listview_ip_list.setAdapter(listAdapter);

		SystemValue.arrayListIpCamer.clear();
		Cursor cursor = baseHelper.ipfetchAllCameras();
		String name = null;
		String addr = null;
		String port = null;
		String user = null;
		String pwd = null;
		if (cursor != null) {

			// An empty table hides the list view instead of showing an empty list.
			if (cursor.getCount() > 0) {
				listview_ip_list.setVisibility(View.VISIBLE);
			} else {
				listview_ip_list.setVisibility(View.GONE);
			}

			while (cursor.moveToNext()) {

				IpCamerBean ipCamerBean = new IpCamerBean();
				name = cursor.getString(1);
				addr = cursor.getString(2);
				port = cursor.getString(3);
				user = cursor.getString(4);
				pwd = cursor.getString(5);

				ipCamerBean.setName(name);
				ipCamerBean.setAddr(addr);
				ipCamerBean.setPort(port);
				ipCamerBean.setUser(user);
				ipCamerBean.setPwd(pwd);

				SystemValue.arrayListIpCamer.add(ipCamerBean);

				// Each row is added in cursor order to both the shared list and the adapter, which
				// keeps list positions equal to indexes in the shared list. Integer.parseInt
				// throws NumberFormatException if a stored port is not a decimal number.
				listAdapter.AddCamera(name, addr, port, user, pwd);
				updateSnapshot(addr, Integer.parseInt(port), user, pwd);
			}
			listAdapter.notifyDataSetChanged();

			cursor.close();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

		// The clicked position is used as an index into the shared list, whether the normal or the
		// edit adapter is showing.
		IpCamerBean bean = SystemValue.arrayListIpCamer.get(arg2);
		String name = bean.getName();
		String ip = bean.getAddr();
		String port = bean.getPort();
		String user = bean.getUser();
		String pwd = bean.getPwd();

		// In edit mode the camera opens in the add screen with ip_statu 1 and its current fields;
		// otherwise it opens in PlayActivityDns with the same fields.
		if (isEdited) {
			if (editeAdapter != null) {
				Intent in = new Intent(this, IPAddCameraActivity2.class);
				in.putExtra("ip_statu", 1);
				in.putExtra("ip_name", name);
				in.putExtra("ip_ip", ip);
				in.putExtra("ip_port", port);
				in.putExtra("ip_user", user);
				in.putExtra("ip_pwd", pwd);
				startActivity(in);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		} else {

			Intent intentPlay = new Intent(this, PlayActivityDns.class);

			intentPlay.putExtra("ip_name", name);
			intentPlay.putExtra("ip_ip", ip);
			intentPlay.putExtra("ip_port", port);
			intentPlay.putExtra("ip_user", user);
			intentPlay.putExtra("ip_pwd", pwd);
			startActivity(intentPlay);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The menu key goes to showSureDialog and is then still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showSureDialog(this);
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Example: a press at second 100 records timeOne. A second press at 103 gives 3, which
			// is at most 3, so "back" is broadcast and the state resets. A second press at 105
			// gives 5 instead, which starts a new window from 105 and shows the hint again.
			Date date = new Date();
			if (timeTag == 0) {
				timeOne = (int) (date.getTime() / 1000);
				timeTag = 1;
				Toast.makeText(IPIPcamClientActivity2.this,
						R.string.main_show_back, Toast.LENGTH_SHORT).show();
				return true;
			}
			if (timeTag == 1) {
				timeTwo = (int) (date.getTime() / 1000);
				if ((timeTwo - timeOne) <= 3) {
					Intent intent = new Intent("back");
					sendBroadcast(intent);
					timeTag = 0;
					return true;
				} else {
					timeTag = 1;
					timeOne = timeTwo;
					Toast.makeText(IPIPcamClientActivity2.this,
							R.string.main_show_back, Toast.LENGTH_SHORT).show();
				}
			}
			// Back presses are always consumed here and never reach the superclass.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void ImageResult(String ip, int port, Drawable drawable) {

		// The port is turned back into a string to match the row stored by AddCamera; the list is
		// redrawn only when the adapter reports that it updated a row.
		if (listAdapter.UpdateCameraImage(ip, String.valueOf(port), drawable)) {
			listAdapter.notifyDataSetChanged();
		}
	}
}
