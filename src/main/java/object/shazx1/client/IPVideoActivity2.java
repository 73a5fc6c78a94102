/*
 * Shows one row per camera in SystemValue.arrayListIpCamer and, on resume, scans external storage
 * for recorded videos that belong to those cameras. The scan walks IPcamer/videodns recursively
 * and turns each .avi file whose name contains "!" into a MovieInfo. It then groups the files per
 * camera under the key address:port and stores each camera's count with setSum.
 * SystemValue.checkSDStatu gates the scan: onCreate sets it to 1 and a finished scan sets it to 0.
 * Tapping a camera opens AllVideoCheckActivity with that camera's videos.
 */
package object.shazx1.client;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import object.p2pipcam.adapter.IpVideoAdapter;
import object.p2pipcam.bean.MovieInfo;
import object.p2pipcam.system.SystemValue;
import object.shazx1.client.other.AllVideoCheckActivity;

public class IPVideoActivity2 extends Activity implements OnItemClickListener {

	private ListView listView = null;

	private IpVideoAdapter adapter = null;

	private int timeTag = 0;
	private int timeOne = 0;
	private int timeTwo = 0;

	private List<MovieInfo> playList = null;
	/**
	 * Videos per camera, keyed by address, colon and port; only the scan fills it, and item clicks
	 * read it.
	 */
	private Map<String, List<MovieInfo>> maps = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picturevideo2_ip);
		findView();
		adapter = new IpVideoAdapter(getApplicationContext(), 1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		SystemValue.checkSDStatu = 1;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected void onResume() {

		if (SystemValue.arrayListIpCamer.size() == 0) {

			listView.setVisibility(View.GONE);
		} else {

			listView.setVisibility(View.VISIBLE);
		}

		adapter.notifyDataSetChanged();
		
		if (SystemValue.checkSDStatu == 1) {
			AsyncTask task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected void onPreExecute() {

					// Both collections are replaced on the UI thread before the background scan
					// fills them, so each scan starts empty.
					playList = new ArrayList<MovieInfo>();
					maps = new HashMap<String, List<MovieInfo>>();
				}

				@Override
				protected Void doInBackground(Void... params) {

					File div = new File(Environment.getExternalStorageDirectory(), "IPcamer/videodns");
					if (!div.exists()) {
						div.mkdirs();
					}
					getVideoFile(div);

					// Each camera's key is compared with every file's camera name, so the cost
					// grows with cameras times files. A camera with no files still gets an empty
					// list and a sum of 0.
					for (int i = 0; i < SystemValue.arrayListIpCamer.size(); i++) {

						List<MovieInfo> infos = new ArrayList<MovieInfo>();
						for (int j = 0; j < playList.size(); j++) {
							if ((SystemValue.arrayListIpCamer.get(i).getAddr() + ":" + SystemValue.arrayListIpCamer
									.get(i).getPort()).equals(playList.get(j)
									.getCamerName())) {

								infos.add(playList.get(j));
							}
						}
						SystemValue.arrayListIpCamer.get(i).setSum(infos.size());
						maps.put(SystemValue.arrayListIpCamer.get(i).getAddr() + ":" + SystemValue.arrayListIpCamer.get(i).getPort(), infos);
						Log.d("TAG", infos.size()+"");
					}

					return null;
				}

				@Override
				protected void onPostExecute(Void result) {

					// Clearing the flag stops later resumes from scanning again until it is set
					// back to 1.
					SystemValue.checkSDStatu = 0;
					adapter.notifyDataSetChanged();
					if (playList.size() == 0) {
						Toast.makeText(IPVideoActivity2.this, getResources().getString(R.string.no_videoing_file),
								Toast.LENGTH_SHORT).show();
					}
					for (int i = 0; i < playList.size(); i++) {
						Log.d("TAG", "camerName=" + playList.get(i).getCamerName() + "   videoName="
								+ playList.get(i).getVideoName() + "  path=" + playList.get(i).getPath());
					}
				}

			};
			task.execute(new Void[0]);
		}
		
		super.onResume();
	}

	/**
	 * listFiles is used only for its filter: accept adds matching files to playList and recurses
	 * into subdirectories, and the returned array is discarded.
	 */
	private void getVideoFile(final File file) {
		file.listFiles(new FileFilter() {

			@Override
			public boolean accept(File file) {
				boolean tag = false;
				String name = file.getName();
				int i = name.lastIndexOf(".");
				// The extension is taken from the last dot, so "A.AVI" matches case-insensitively
				// and names without a dot are skipped. Example: "cam:81!rec1.avi" is split at the
				// first "!" into camera name "cam:81" and video name "rec1.avi".
				if (i != -1 && !file.isDirectory()) {
					name = name.substring(i);
					if (name.equalsIgnoreCase(".avi") && file.getName().indexOf("!") != -1) {
						
						String fileName = file.getName();
						MovieInfo mi = new MovieInfo();
						mi.setDisplayName(fileName);
						mi.setPath(file.getAbsolutePath());
						mi.setDate(new Date(file.lastModified()));
						mi.setCamerName(fileName.substring(0, fileName.indexOf("!")));
						mi.setVideoName(fileName.substring(fileName.indexOf("!")+1));
						mi.setSize(getSize(file.length()));
						playList.add(mi);
						tag = true;
					}
				} else if (file.isDirectory()) {
					getVideoFile(file);
				}
				return tag;
			}
		});

	}
	/**
	 * Integer division truncates: 1536 bytes gives "1KB", exactly 1024 bytes gives "1024B", and 3
	 * GiB gives "3G".
	 */
	private String getSize(long size){
		String ms;
		if(size>1024 && size<=1024*1024){
			size = size/1024;
			ms = size+"KB";
		}else if(size>1024*1024 && size<=1024*1024*1024){
			size = size/(1024*1024);
			ms = size+"MB";
		}else if(size>1024*1024*1024){
			size = size/(1024*1024*1024);
			ms = size+"G";
		}else{
			ms = size+"B";
		}
		return ms;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key broadcasts "finish" and then still reaches the superclass; back follows the
		// same three-second double-press rule as the camera list.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			Intent intent = new Intent("finish");
			sendBroadcast(intent);
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			Date date = new Date();
			if (timeTag == 0) {
				timeOne = (int) (date.getTime() / 1000);
				timeTag = 1;
				Toast.makeText(IPVideoActivity2.this, R.string.main_show_back,
						Toast.LENGTH_SHORT).show();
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
					Toast.makeText(IPVideoActivity2.this,
							R.string.main_show_back, Toast.LENGTH_SHORT).show();
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void findView() {
		listView = (ListView) findViewById(R.id.ip_picterlist);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		Log.d("tag", arg2 + "");
		Intent intent = new Intent(this, AllVideoCheckActivity.class);
		// The position indexes the shared camera list, and that camera's address:port key looks up
		// the scanned videos. The videos go into the intent as an Object array, along with the
		// position and the value 1.
		intent.putExtra("zhaoxing", maps.get(SystemValue.arrayListIpCamer.get(arg2).getAddr() + ":" + SystemValue.arrayListIpCamer.get(arg2).getPort()).toArray());
		intent.putExtra("zhaogeng", arg2);
		intent.putExtra("zhaohuai", 1);
		startActivity(intent);
    	overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
}
