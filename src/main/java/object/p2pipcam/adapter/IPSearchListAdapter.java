/*
 * Lists the cameras found by a search, each a map keyed camera_mac, camera_name, camera_addr and
 * camera_port, with the port stored as an Integer. AddCamera skips any MAC already listed, getView
 * binds the name and "addr:port" into recycled rows, and ClearAll empties the list. None of the
 * methods lock the list.
 */
package object.p2pipcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import object.shazx1.client.R;

public class IPSearchListAdapter extends BaseAdapter {
	private static final String LOG_TAG = "SearchListAdapter";

	private LayoutInflater listContainer = null;
	private Context context = null;

	private List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();

	public IPSearchListAdapter(Context ct) {
		this.context = ct;
		listContainer = LayoutInflater.from(ct);
	}

	/**
	 * 取得无素的个数
	 */
	@Override
	public int getCount() {
		return listItems.size();
	}

	/**
	 * 取得无素
	 */
	@Override
	public Object getItem(int arg0) {

		return null;
	}

	/**
	 * 取得无素的ID
	 */
	@Override
	public long getItemId(int arg0) {

		return 0;
	}

	/**
	 * 取得视图
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final SearchListItem listItem;

		// A new view keeps its SearchListItem holder in its tag, and a reused view gets it back
		// from there.
		if (convertView == null) {
			listItem = new SearchListItem();
			convertView = listContainer.inflate(R.layout.ip_search_list_item,
					null);

			listItem.devName = (TextView) convertView
					.findViewById(R.id.devName);
			listItem.devAddr = (TextView) convertView
					.findViewById(R.id.devAddr);

			convertView.setTag(listItem);
		} else {
			listItem = (SearchListItem) convertView.getTag();
		}

		listItem.devName.setText((String) listItems.get(position).get(
				"camera_name"));
		listItem.devAddr.setText(listItems.get(position).get(
				"camera_addr")
				+ ":"
				+ listItems.get(position).get("camera_port"));

		return convertView;
	}

	/**
	 * Returns false for a MAC that is already listed; mac must not be null.
	 */
	public boolean AddCamera(String mac, String name, String ipaddr, int port) {
		if (!CheckCameraInfo(mac)) {
			return false;
		}
		
		Map<String, Object> map = new HashMap<String, Object>();

		map.put("camera_mac", mac);
		map.put("camera_name", name);
		map.put("camera_addr", ipaddr);
		map.put("camera_port", port);

		listItems.add(map);

		return true;
	}
	
	/**
	 * MACs are compared exactly, including case.
	 */
	private boolean CheckCameraInfo(String mac)
	{
		String strMac;
		int count = listItems.size();
		for (int i = 0; i < count; i++) {
			strMac = (String) listItems.get(i).get("camera_mac");
	
			if (mac.equals(strMac)) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Returns the stored map itself, not a copy, so changes to it change the row.
	 */
	public Map<String, Object> getItemContent(int pos)
	{
		if(pos >= listItems.size())
		{
			return null;
		}
		else
		{
			return listItems.get(pos);
		}
	}
	
	/**
	 * Empties the list without refreshing the view.
	 */
	public void ClearAll()
	{
		listItems.clear();
	}

	public final class SearchListItem {
		public TextView devName;
		public TextView devAddr;
	}
}
