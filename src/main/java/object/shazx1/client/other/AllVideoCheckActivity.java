/*
 * Lists one camera's recorded videos. The intent carries a MovieInfo array in 'zhaoxing' and, in
 * 'zhaogeng', an index into SystemValue.arrayListIpCamer; that camera's name, address and port
 * head the title. Each video becomes a row showing its name, size and date.
 */
package object.shazx1.client.other;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import object.p2pipcam.bean.IpCamerBean;
import object.p2pipcam.bean.MovieInfo;
import object.p2pipcam.system.SystemValue;
import object.shazx1.client.BaseActivity;
import object.shazx1.client.R;

public class AllVideoCheckActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showlocalvideo_activity);
		Object[] videos = (Object[]) getIntent().getSerializableExtra("zhaoxing");
		// The index defaults to 0 and must fall within the shared list, or get throws
		// IndexOutOfBoundsException.
		IpCamerBean bean = SystemValue.arrayListIpCamer.get(getIntent()
				.getIntExtra("zhaogeng", 0));
		((TextView) findViewById(R.id.tv_title)).setText(bean.getName() + " "
				+ bean.getAddr() + ":" + bean.getPort());

		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Object video : videos) {
			MovieInfo info = (MovieInfo) video;
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("name", info.getVideoName());
			row.put("size", info.getSize());
			// Dates are formatted with a 24-hour clock, down to the second.
			row.put("date", f.format(info.getDate()));
			rows.add(row);
		}
		((ListView) findViewById(R.id.listView)).setAdapter(new SimpleAdapter(
				this, rows, R.layout.video_only_listitem, new String[] {
						"name", "size", "date" }, new int[] { R.id.file_name,
						R.id.file_size, R.id.file_time }));
	}
}
