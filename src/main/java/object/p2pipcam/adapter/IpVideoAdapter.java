/*
 * Lists the IP cameras held in the shared SystemValue.arrayListIpCamer list, one row per entry,
 * showing each camera's name and its address as "addr:port". The type given to the constructor
 * decides whether each row also shows the entry's sum in parentheses (type 1) or hides that text.
 */
package object.p2pipcam.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import object.p2pipcam.bean.IpCamerBean;
import object.p2pipcam.system.SystemValue;
import object.shazx1.client.R;

public class IpVideoAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private ViewHolder holder = null;
	private int type = 0;
	public IpVideoAdapter(Context context, int type) {
		this.inflater = LayoutInflater.from(context);
		this.type = type;
	}
	
	public int getCount() {
		return SystemValue.arrayListIpCamer.size();
	}
	public Object getItem(int position) {
		// Returns the position itself rather than the bean, so callers must look the camera up in
		// the shared list.
		return position;
	}
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call, so the convertView passed in is not reused and
		// the holder is rebuilt each time.
		convertView = inflater.inflate(R.layout.pict_list_item_ip, null);
		holder = new ViewHolder();
		holder.textView_name = (TextView)convertView.findViewById(R.id.came_name);
		holder.textView_ip_port = (TextView)convertView.findViewById(R.id.ip_port);
		holder.textView_sum = (TextView)convertView.findViewById(R.id.pic_sum);
		holder.imageView = (ImageView)convertView.findViewById(R.id.pic);
		convertView.setTag(holder);

		IpCamerBean bean = SystemValue.arrayListIpCamer.get(position);
		Log.d("tag", "bean.getName()" + bean.getName());
		Log.d("tag", "bean.getAddr()" + bean.getAddr());
		Log.d("tag", "bean.getSum()" + bean.getSum());
		holder.textView_name.setText(bean.getName());
		holder.textView_ip_port.setText(bean.getAddr()+":"+bean.getPort());
		// For example, with type 1 and a sum of 5, the row shows "(5)".
		if (type == 1) {
			holder.textView_sum.setText("(" + bean.getSum() + ")");
		}else{
			holder.textView_sum.setVisibility(View.GONE);
		}
		// The picture view is hidden on every row, whatever the type.
		holder.imageView.setVisibility(View.GONE);
		
		return convertView;
	}

	private class ViewHolder {
		ImageView imageView = null;
		TextView textView_name = null;
		TextView textView_ip_port = null;
		TextView textView_sum = null;
	}
}
