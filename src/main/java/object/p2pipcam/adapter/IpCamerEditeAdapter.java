/*
 * Shows the shared SystemValue.arrayListIpCamer as a list of checkboxes, each row giving a
 * camera's "addr:port" and name with the box bound to the bean's select flag. Checkbox changes,
 * selectAll and reverseSelect keep selectCount and hasSelect in step with those flags. delCamera
 * deletes every selected camera from the database through DataBaseHelper but leaves the in-memory
 * list unchanged.
 */
package object.p2pipcam.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import object.p2pipcam.bean.IpCamerBean;
import object.p2pipcam.system.SystemValue;
import object.p2pipcam.utils.DataBaseHelper;
import object.shazx1.client.R;

public class IpCamerEditeAdapter extends BaseAdapter
{

	
	private LayoutInflater inflater = null;
	private ViewHolder holder;
	/**
	 * Number of selected beans, kept in step by the checkbox listener, selectAll and
	 * reverseSelect; hasSelect is true while it is above zero.
	 */
	private int selectCount = 0;
	public boolean hasSelect = false;
	private DataBaseHelper baseHelper = null;
	
	public IpCamerEditeAdapter(Context context)
	{
		inflater = LayoutInflater.from(context);	
		baseHelper = DataBaseHelper.getInstance(context);
	}
	
	@Override
	public int getCount()
	{
		
		return SystemValue.arrayListIpCamer.size();
	}

	@Override
	public Object getItem(int arg0)
	{

		return arg0;
	}

	@Override
	public long getItemId(int arg0)
	{

		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2)
	{


		if (convertView == null) {
			convertView = inflater.inflate(R.layout.camera_edit_listitem, null);
			
			holder = new ViewHolder();

			holder.cbx = (CheckBox) convertView.findViewById(R.id.camera_edit_cbx);
			holder.tvID = (TextView) convertView.findViewById(R.id.camera_id);
			holder.tvName = (TextView) convertView.findViewById(R.id.camera_name);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		MyCheckListener cbxListener = new MyCheckListener(position); 
		// The old listener is removed before setChecked, so restoring a recycled row's state does
		// not fire the previous row's listener and shift selectCount.
		holder.cbx.setOnCheckedChangeListener(null);
		
		IpCamerBean bean = SystemValue.arrayListIpCamer.get(position);
		holder.tvID.setText(bean.getAddr()+":"+bean.getPort());
		holder.tvName.setText(bean.getName());
		
		holder.cbx.setChecked(bean.isSelect());
		holder.cbx.setOnCheckedChangeListener(cbxListener);
		
		
		
		
		return convertView;
	}
	
	/**
	 * 全选
	 * 
	 * @param isSelect
	 */
	public void selectAll(boolean isSelect) {
		// Every bean is selected whatever isSelect says, and the count becomes the list size.
		for (IpCamerBean bean : SystemValue.arrayListIpCamer) {
			bean.setSelect(true);
		}
		selectCount = SystemValue.arrayListIpCamer.size();
		hasSelect = selectCount > 0;
	}
	
	/**
	 * 反选
	 * 
	 * @param isSelect
	 */
	public void reverseSelect(boolean isSelect) {
		// Each flag is flipped and the count follows; with three rows and one selected, the count
		// goes 1, minus 1, plus 2, ending at 2.
		int size = SystemValue.arrayListIpCamer.size();
		for (int i=0; i<size; i++) {
			IpCamerBean m = SystemValue.arrayListIpCamer.get(i);
			boolean select = m.isSelect();
			if(select){
				m.setSelect(false);
				selectCount--;
			}else {
				m.setSelect(true);
				selectCount++;
			}			
		}
		hasSelect = selectCount > 0;
	}
	
    private class MyCheckListener implements CompoundButton.OnCheckedChangeListener{
     
    	private int position;
    	
        public MyCheckListener(int position){
        	this.position = position;
        }
     
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
			IpCamerBean m = SystemValue.arrayListIpCamer.get(position);
			if (isChecked) {    
            	hasSelect = true;
            	selectCount++;
            	m.setSelect(true);
            } else {
            	// The count never drops below zero.
            	if (selectCount > 0) {
            		selectCount--;
            	}
            	
            	if (selectCount == 0) {
            		hasSelect = false;    
            	}
            	
            	m.setSelect(false);
            }
			
		}
    	
    }
    
    public void delCamera()
    {
    	Log.d("tag","SystemValue.arrayListIpCamer.size()="+SystemValue.arrayListIpCamer.size());
    	// The list is only read here, so its size stays fixed for the whole loop.
    	int ik = SystemValue.arrayListIpCamer.size();
 		for(int i = 0; i<ik; i++)
 		{
 			IpCamerBean bean = SystemValue.arrayListIpCamer.get(i);
 			String ip = bean.getAddr();
 			String port = bean.getPort();
 			Log.d("tag","bean.isSelect()="+bean.isSelect());
 			if(bean.isSelect())
 			{
 				// Rows are deleted by address and port.
 				baseHelper.ipdeleteCamera(ip, port);
 			}
 		}
    }
    
 // 布局类
    private class ViewHolder {
    	CheckBox cbx;
		TextView tvID;
		TextView tvName;		
	}

}
