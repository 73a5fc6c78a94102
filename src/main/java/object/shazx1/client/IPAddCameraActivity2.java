package object.shazx1.client;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import object.p2pipcam.system.SystemValue;
import object.p2pipcam.utils.DataBaseHelper;

public class IPAddCameraActivity2 extends BaseActivity implements
		OnClickListener {

	private EditText editName = null;
	private EditText editAddr = null;
	private EditText editPort = null;
	private EditText editUser = null;
	private EditText editPwd = null;

	private DataBaseHelper helper = null;
	private int ip_statu = 0;
	private String oldAddr = null;
	private String oldPort = null;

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
		}
	}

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
