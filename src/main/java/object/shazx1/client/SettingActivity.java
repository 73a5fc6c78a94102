/*
 * Shows which camera is being set up: its name, then address:port on a second line, taken from the
 * intent extras; a missing extra appears as 'null'.
 */
package object.shazx1.client;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class SettingActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		setTitle(R.string.setting_camera);
		Intent in = getIntent();
		((TextView) findViewById(R.id.tv_camera_setting)).setText(in
				.getStringExtra("camera_name")
				+ "\n"
				+ in.getStringExtra("ip_address")
				+ ":"
				+ in.getStringExtra("ip_port"));
	}
}
