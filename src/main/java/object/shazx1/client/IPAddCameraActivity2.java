/*
 * Lets the user enter or edit a camera's name, address, port, user and password, then saves it to
 * the database. When the ip_statu extra is 1, the form starts filled from the intent, and saving
 * updates the row matched by the original address and port; otherwise saving inserts a new row.
 * The search button runs a native network search for five seconds and lists the results. Tapping a
 * result copies its name, address and port into the form.
 */
package object.shazx1.client;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Map;

import object.p2pipcam.adapter.IPSearchListAdapter;
import object.p2pipcam.nativecaller.NativeCaller;
import object.p2pipcam.system.SystemValue;
import object.p2pipcam.utils.DataBaseHelper;

public class IPAddCameraActivity2 extends BaseActivity implements
		OnClickListener, OnItemClickListener {
	/**
	 * Search duration in milliseconds before searchEnd stops it.
	 */
	private static final int SEARCH_TIME = 5000;

	private EditText editName = null;
	private EditText editAddr = null;
	private EditText editPort = null;
	private EditText editUser = null;
	private EditText editPwd = null;

	private DataBaseHelper helper = null;
	private int ip_statu = 0;
	private String oldAddr = null;
	private String oldPort = null;

	private IPSearchListAdapter searchAdapter = null;
	private Handler searchHandler = new Handler();
	/**
	 * Runs when the timer fires: it stops the search and tells the user if nothing was found.
	 */
	private Runnable searchEnd = new Runnable() {
		@Override
		public void run() {
			NativeCaller.StopSearch();
			if (searchAdapter.getCount() == 0) {
				showToast(R.string.add_search_no);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ip_add_camera);
		helper = DataBaseHelper.getInstance(this);
		editName = (EditText) findViewById(R.id.editDevName);
		editAddr = (EditText) findViewById(R.id.editAddr);
		editPort = (EditText) findViewById(R.id.editPort);
		editUser = (EditText) findViewById(R.id.editUser);
		editPwd = (EditText) findViewById(R.id.editPwd);
		findViewById(R.id.btnAdd).setOnClickListener(this);
		findViewById(R.id.btn_searchCamera).setOnClickListener(this);
		searchAdapter = new IPSearchListAdapter(this);
		ListView searchList = (ListView) findViewById(R.id.searchcamera_listview);
		searchList.setAdapter(searchAdapter);
		searchList.setOnItemClickListener(this);

		Intent in = getIntent();
		ip_statu = in.getIntExtra("ip_statu", 0);
		if (ip_statu == 1) {
			oldAddr = in.getStringExtra("ip_ip");
			oldPort = in.getStringExtra("ip_port");
			editName.setText(in.getStringExtra("ip_name"));
			editAddr.setText(oldAddr);
			editPort.setText(oldPort);
			editUser.setText(in.getStringExtra("ip_user"));
			editPwd.setText(in.getStringExtra("ip_pwd"));
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnAdd) {
			saveCamera();
		} else if (v.getId() == R.id.btn_searchCamera) {
			searchAdapter.ClearAll();
			searchAdapter.notifyDataSetChanged();
			// Cancelling the pending end first means a repeated tap restarts the full five
			// seconds, instead of ending at the first tap's deadline.
			searchHandler.removeCallbacks(searchEnd);
			NativeCaller.StartSearch(this);
			searchHandler.postDelayed(searchEnd, SEARCH_TIME);
		}
	}

	/**
	 * Posts to the UI thread so it may be called from any thread; the list refreshes only when
	 * AddCamera returns true.
	 */
	private void SearchResult(final String mac, final String name,
			final String ip, final int port) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (searchAdapter.AddCamera(mac, name, ip, port)) {
					searchAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		Map<String, Object> camera = searchAdapter.getItemContent(arg2);
		editName.setText((String) camera.get("camera_name"));
		editAddr.setText((String) camera.get("camera_addr"));
		// The port may be stored as a number, so String.valueOf converts it; the user and password
		// fields are left as they are.
		editPort.setText(String.valueOf(camera.get("camera_port")));
	}

	@Override
	protected void onDestroy() {
		// Cancels both the timer and the search so that neither outlives the screen.
		searchHandler.removeCallbacks(searchEnd);
		NativeCaller.StopSearch();
		super.onDestroy();
	}

	/**
	 * Checks name, address, port, user and password in that order, then checks for duplicates. It
	 * shows the toast for the first rule that fails and keeps the screen open. Every field is
	 * trimmed, so ' ' counts as empty.
	 */
	private void saveCamera() {
		String name = editName.getText().toString().trim();
		String addr = editAddr.getText().toString().trim();
		String port = editPort.getText().toString().trim();
		String user = editUser.getText().toString().trim();
		String pwd = editPwd.getText().toString().trim();
		if (name.length() == 0) {
			showToast(R.string.input_camera_name);
			return;
		}
		if (addr.length() == 0) {
			showToast(R.string.input_camera_addr);
			return;
		}
		try {
			// Only checks that the text parses as an int, so '8o' is refused; the port is still
			// stored as text.
			Integer.parseInt(port);
		} catch (NumberFormatException e) {
			showToast(R.string.input_camera_port);
			return;
		}
		if (user.length() == 0) {
			showToast(R.string.input_camera_user);
			return;
		}
		if (pwd.length() == 0) {
			showToast(R.string.pwd_no_empty);
			return;
		}
		if (isSaved(addr, port)) {
			showToast(R.string.add_camer_no_add);
			return;
		}
		if (ip_statu == 1) {
			helper.ipupdateCamera(oldAddr, oldPort, name, addr, port, user, pwd);
		} else {
			helper.ipaddCamera(name, addr, port, user, pwd);
		}
		SystemValue.isoperat = 0;
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	/**
	 * In edit mode, keeping the original address and port is not a duplicate. Otherwise any row
	 * with the same address and port, read from columns 2 and 3, counts as one. For example,
	 * changing a camera to another saved camera's port is refused.
	 */
	private boolean isSaved(String addr, String port) {
		if (ip_statu == 1 && addr.equals(oldAddr) && port.equals(oldPort)) {
			return false;
		}
		Cursor cursor = helper.ipfetchAllCameras();
		try {
			while (cursor.moveToNext()) {
				if (addr.equals(cursor.getString(2))
						&& port.equals(cursor.getString(3))) {
					return true;
				}
			}
			return false;
		} finally {
			cursor.close();
		}
	}
}
