/*
 * Home screen that opens either the camera list or the video screen. On creation it registers for
 * the 'back' and 'finish' broadcasts. It also reloads SystemValue.arrayListIpCamer from the camera
 * table, so other screens can read cameras by list position.
 */
package object.shazx1.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import object.p2pipcam.bean.IpCamerBean;
import object.p2pipcam.system.SystemValue;
import object.p2pipcam.utils.DataBaseHelper;

public class IPMainActivity2 extends BaseActivity implements OnClickListener {
	private static final int REQUEST_VIDICON = 1;
	private static final int REQUEST_VID = 2;

	/**
	 * Request code of the child screen opened last, 0 until one is opened, so the receiver can
	 * close that screen.
	 */
	private int requestOpened = 0;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Closes the child started for that request before finishing itself, so neither screen
			// stays open.
			if (requestOpened != 0) {
				finishActivity(requestOpened);
			}
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_ip);
		findViewById(R.id.main_layout_vidicon).setOnClickListener(this);
		findViewById(R.id.main_layout_vid).setOnClickListener(this);
		IntentFilter filter = new IntentFilter("back");
		filter.addAction("finish");
		registerReceiver(receiver, filter);

		// Clearing first keeps a new instance from appending duplicates to the shared list.
		// Columns are read by the index order that ipfetchAllCameras uses.
		SystemValue.arrayListIpCamer.clear();
		Cursor cursor = DataBaseHelper.getInstance(this).ipfetchAllCameras();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				IpCamerBean ipCamerBean = new IpCamerBean();
				ipCamerBean.setName(cursor.getString(1));
				ipCamerBean.setAddr(cursor.getString(2));
				ipCamerBean.setPort(cursor.getString(3));
				ipCamerBean.setUser(cursor.getString(4));
				ipCamerBean.setPwd(cursor.getString(5));
				SystemValue.arrayListIpCamer.add(ipCamerBean);
			}
			cursor.close();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.main_layout_vidicon) {
			requestOpened = REQUEST_VIDICON;
			startActivityForResult(new Intent(this, IPIPcamClientActivity2.class),
					REQUEST_VIDICON);
		} else {
			requestOpened = REQUEST_VID;
			startActivityForResult(new Intent(this, IPVideoActivity2.class),
					REQUEST_VID);
		}
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
