/*
 * Holds a list of cameras, each a map of name, address, port, user, password and an optional
 * snapshot Drawable, and binds them to list rows. Add, update, delete and snapshot updates all
 * find a row by its address and port pair, which AddCamera keeps unique, and they lock the adapter
 * as getCount, getView and getItemContent do. Each row's button gets a touch listener that, on
 * release, sends a login CGI request through HttpCGIAsyncUtil, shows a progress dialog for up to
 * ten seconds and reads the loginuser value from the reply. A reply naming the row's user opens
 * SettingActivity with the camera details, other values show a toast, and an empty first reply
 * sends the request once more.
 */
package object.p2pipcam.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import object.p2pipcam.utils.HttpCGIAsyncUtil;
import object.shazx1.client.R;
import object.shazx1.client.SettingActivity;

public class IPCameraListAdapter extends BaseAdapter {

    private static final String LOG_TAG = "CameraListAdapter";
  
    private LayoutInflater listContainer = null;                    
    private Context context = null;
    
    /**
     * Row maps use the keys camera_snapshot, camera_name, camera_addr, camera_port, camera_user
     * and camera_pwd, with address and port as Strings; access is guarded by synchronizing on the
     * adapter.
     */
    private List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
    private String strCGI = null;
	private String addr = null;
	private String port1 = null;
	private String user = null;
	private String pwd = null;
	/**
	 * Written by the login callbacks: result holds the reply with ";shix" appended before it is
	 * split, result1 the raw first reply and logTag the parsed loginuser value.
	 */
	private String result = null;
	private String result1 = null;
	private String logTag = null;
	
	/**
	 * One dialog is shared by every row, so a touch while it is showing neither shows it again nor
	 * arms a second timeout.
	 */
	private ProgressDialog dialog = null;
	private android.os.Handler handler = null;
    
    /**
     * The context must be an Activity, since onTouch casts it to one, and the adapter must be
     * built on a thread with a Looper, because new Handler() binds to that thread and the dialog
     * timeout runs there.
     */
    public IPCameraListAdapter ( Context ct )
    {
    	this.context = ct;    
        listContainer = LayoutInflater.from ( ct ); 
        
        handler = new android.os.Handler();
		dialog = new ProgressDialog(context);
		dialog.setMessage(context.getResources().getString(
				R.string.data_loading));
		dialog.setCancelable(false);
    }

	/**
	* 获取无素的个数
	*/
	@Override
	public int getCount() {
		synchronized ( this )
		{
			return listItems.size(); 
		}		
	}

	/**
	* 获取无素
	*/
	@Override
	public Object getItem ( int arg0 ) {

		// Always null; callers read row data through getItemContent instead.
		return null;
	}

	/**
	* 获取无素的id
	*/
	@Override
	public long getItemId ( int arg0 ) {

		// Every row reports id 0.
		return 0;
	}

	/**
	* 获得视图
	*/
	@Override
	public View getView ( int position, View convertView, ViewGroup parent ) 
	{
		// Rows are recycled: a new view stores its CameraListItem in its tag, and a reused view
		// gets the holder back from that tag.
		synchronized ( this )
		{
			CameraListItem camListItem = null;		
			
			if ( convertView == null )
			{
				camListItem = new CameraListItem ();		
				convertView = listContainer.inflate ( R.layout.ip_camera_list_item, null );	
				
				camListItem.imgSnapShot = ( ImageView ) convertView.findViewById ( R.id.imgSnapshot );
				camListItem.devName = ( TextView ) convertView.findViewById ( R.id.devName );			
				camListItem.devAddr = ( TextView ) convertView.findViewById ( R.id.devAddr );	
				camListItem.imageButton = ( ImageButton ) convertView.findViewById(R.id.imgBtnPPPPSetting);
				
				convertView.setTag ( camListItem );
			}
			else
			{
				camListItem = ( CameraListItem ) convertView.getTag ();   
			}		
			
			// The default image must be set when there is no snapshot, otherwise a recycled view
			// keeps the previous row's picture.
			Drawable camSnapshot = ( Drawable ) listItems.get ( position ).get ( "camera_snapshot" );
			
			if ( camSnapshot != null )
			{		
				camListItem.imgSnapShot.setBackgroundDrawable( camSnapshot );
			}
			else
			{
				camListItem.imgSnapShot.setBackgroundResource( R.drawable.vidicon );
			}		
			
			camListItem.devName.setText ( ( String ) listItems.get ( position ).get( "camera_name" ) );
			camListItem.devAddr.setText ( listItems.get ( position ).get( "camera_addr" ) + ":" + listItems.get ( position ).get( "camera_port"));			
			// A new listener is set on every bind, replacing the one from the row this view last
			// showed.
			MyOnTouchListener myOnTouchListener = new MyOnTouchListener(position);
			camListItem.imageButton.setOnTouchListener(myOnTouchListener);
		}					

		return convertView;
	}
    
	/**
	 * Returns false and adds nothing when the same address and port already exist; the snapshot
	 * starts as null, so the row shows the default image.
	 */
	public boolean AddCamera(String name, String ipaddr, String port, String user, String pwd)
	{	
		if(!CheckCameraInfo(ipaddr, port))
		{
			return false;
		}
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("camera_snapshot", null);
		map.put("camera_name", name);
		map.put("camera_addr", ipaddr);
		map.put("camera_port", port);
		map.put("camera_user", user);
		map.put("camera_pwd", pwd);
		synchronized ( this )
		{
			listItems.add(map); 
		}
		
		return true;
	}
	
	/**
	 * Strings are compared exactly, so "80" and "080" count as different ports; ipaddr and port
	 * must not be null.
	 */
	private boolean CheckCameraInfo(String ipaddr, String port)
	{
		String strIpAddr, strPort;
		synchronized ( this )
		{
			int count = listItems.size();
			for (int i = 0; i < count; i++) {
				strIpAddr = ( String ) listItems.get ( i ).get("camera_addr");
				strPort = ( String ) listItems.get ( i ).get("camera_port");
	
				if (ipaddr.equals(strIpAddr) && port.equals(strPort)) {
					return false;
				}
			}
		}
		
		return true;
	}	
	
	/**
	 * Returns a fresh map without the snapshot, so edits to it do not reach the list; pos at or
	 * past the end gives null.
	 */
	public Map<String, Object> getItemContent(int pos)
	{
		synchronized ( this )
		{
			if(pos >= listItems.size())
			{
				return null;
			}
			Map<String, Object> mapItem = listItems.get(pos);
			
			String name = (String)mapItem.get("camera_name");
			String addr = (String)mapItem.get("camera_addr");
			String port = (String)mapItem.get("camera_port");
			String user = (String)mapItem.get("camera_user");
			String pwd = (String)mapItem.get("camera_pwd");
			Map<String, Object> map = new HashMap<String, Object>();
			
			map.put("camera_name", name);
			map.put("camera_addr", addr);
			map.put("camera_port", port);
			map.put("camera_user", user);
			map.put("camera_pwd", pwd);
			
			return map;
		}
		
	}

	/**
	 * Only the first matching row is removed, and the method returns at once, so the shifted
	 * indexes after remove are never read.
	 */
	public boolean delCamera(String ipaddr, String port)
	{		
		String strIpAddr, strPort;
		synchronized ( this )
		{
			int count = listItems.size();
			for (int i = 0; i < count; i++) {
				strIpAddr = ( String ) listItems.get ( i ).get("camera_addr");
				strPort = ( String ) listItems.get ( i ).get("camera_port");
	
				if (ipaddr.equals(strIpAddr) && port.equals(strPort)) {
					listItems.get(i).clear();
					listItems.remove(i);
		
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Changes the matching row in place and keeps its snapshot; listeners already bound to that
	 * map see the new values on their next touch, and the new address and port are not compared
	 * with other rows.
	 */
	public boolean UpdateCamera(String oldaddr, String oldport, 
			String name, String addr, String port, String user, String pwd)
	{	
		String strIpAddr, strPort;
		synchronized ( this )
		{
			int count = listItems.size();
			for ( int i = 0; i < count; i++) {
				Map< String, Object >mapItem = listItems.get ( i );
				strIpAddr = ( String ) mapItem.get("camera_addr");
				strPort = ( String ) mapItem.get("camera_port");
	
				if (oldaddr.equals(strIpAddr) && oldport.equals(strPort)) {					
					mapItem.put("camera_name", name);
					mapItem.put("camera_addr", addr);
					mapItem.put("camera_port", port);
					mapItem.put("camera_user", user);
					mapItem.put("camera_pwd", pwd);
					
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Stores the Drawable in the matching row's map without refreshing the view; it shows the next
	 * time getView binds that row.
	 */
	public boolean UpdateCameraImage(String addr, String port, Drawable drawSnapshot)
	{	
		String strIpAddr, strPort;
		synchronized ( this )
		{
			int count = listItems.size();
			for ( int i = 0; i < count; i++) {
				Map< String, Object >mapItem = listItems.get ( i );
				strIpAddr = ( String ) mapItem.get("camera_addr");
				strPort = ( String ) mapItem.get("camera_port");
	
				if (addr.equals(strIpAddr) && port.equals(strPort)) {
					System.out.println("UpdateCameraImage i: "+i);
					mapItem.put("camera_snapshot", drawSnapshot);

					return true;
				}
			}
		}
		
		return false;
	}

	public final class CameraListItem{
    	
    	public ImageView imgSnapShot;
    	public TextView devName;
    	public TextView devAddr;
    	public ImageButton imageButton;
    }


	/**
	 * Keeps the row's map from bind time and reads its values only when the button is released, so
	 * later in-place updates are used.
	 */
	private class MyOnTouchListener implements View.OnTouchListener {
		private int position;
		private Map<String, Object> mapItem;

		public MyOnTouchListener(int position) {
			this.position = position;
			mapItem = listItems.get(position);
		}

		public boolean onTouch(View v, MotionEvent event) {
			// Only ACTION_UP acts, and the method returns false so the button still gets its
			// normal touch handling.
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				final String addr = mapItem.get("camera_addr").toString();
				final String port1 = mapItem.get("camera_port").toString();
				final String user = mapItem.get("camera_user").toString();
				final String pwd = mapItem.get("camera_pwd").toString();
				final String strCGI = "http://" + addr + ":" + port1
						+ "/login.cgi?user=" + user + "&pwd=" + pwd;
				Log.d("tag", "--IPCameraListAdapter--strCGI=" + "http://" + addr + ":" + port1
						+ "/login.cgi?user=" + user);
				if (dialog != null) {
					if (!dialog.isShowing()) {
						dialog.show();
						// If no reply has closed the dialog after 10000 ms, it is cancelled here.
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								if (dialog != null) {
									if (dialog.isShowing()) {
										dialog.cancel();
									}
								}
							}
						}, 10000);
					}
				}
				// Integer.parseInt throws NumberFormatException if the stored port is not a
				// number.
				new HttpCGIAsyncUtil(addr, Integer.parseInt(port1),
						new HttpCGIAsyncUtil.HttpCGiResult() {
							@Override
							public void HttpCGiResult(String addr, int port,
									String response) {
								result1 = response;
								if (dialog != null) {
									if (dialog.isShowing()) {
										dialog.cancel();
									}
								}
								Log.d("tag", "--IPCameraListAdapter--result1="
										+ result1);
								// A non-empty reply gets ";shix" appended, is split on ';' and
								// searched for the loginuser entry.
								if (result1 != null && result1.length() != 0) {
									result = response + ";shix";
									String str[] = result.split(";");
									// ScanfStringFrom returns "0" when no entry matches, which
									// falls through to the last toast.
									logTag = ScanfStringFrom(str, "loginuser");
									// A match with the row's user opens SettingActivity with
									// setting_tag 1 and the camera's name, address, port, user and
									// password, using a slide-in transition.
									if (logTag.equals(user)) {
										Intent intent = new Intent(context,
												SettingActivity.class);
										intent.putExtra("setting_tag", 1);
										intent.putExtra("camera_name",
												(String) mapItem
														.get("camera_name"));
										intent.putExtra("ip_address", addr);
										intent.putExtra("ip_port", port1);
										intent.putExtra("ip_user", user);
										intent.putExtra("ip_password", pwd);
										context.startActivity(intent);
										((Activity) context)
												.overridePendingTransition(
														R.anim.in_from_right,
														R.anim.out_to_left);
									} else if (logTag.equals("1")) {
										// The values "1", "2", "Auth Failed" and "HttpCGIAsyncUtil
										// Exception" each choose their own message, and any other
										// value shows ip_setting_login_show7.
										Toast.makeText(
												context,
												context.getResources()
														.getString(
																R.string.ip_setting_login_show1),
												Toast.LENGTH_LONG).show();
									} else if (logTag.equals("2")) {
										Toast.makeText(
												context,
												context.getResources()
														.getString(
																R.string.ip_setting_login_show2),
												Toast.LENGTH_LONG).show();
									} else if (logTag.equals("Auth Failed")) {
										Toast.makeText(
												context,
												context.getResources()
														.getString(
																R.string.ip_setting_login_show4),
												Toast.LENGTH_LONG).show();
									} else if (logTag
											.equals("HttpCGIAsyncUtil Exception")) {
										Toast.makeText(
												context,
												context.getResources()
														.getString(
																R.string.ip_setting_login_show3),
												Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(
												context,
												context.getResources()
														.getString(
																R.string.ip_setting_login_show7),
												Toast.LENGTH_LONG).show();
									}
								} else {
									// Empty answer: try the login once more
									new HttpCGIAsyncUtil(addr, Integer
											.parseInt(port1),
											new HttpCGIAsyncUtil.HttpCGiResult() {

												@Override
												public void HttpCGiResult(
														String addr, int port,
														String response) {
													// The append happens before the null check, so a
													// null reply becomes "null;shix", but the split
													// pieces are used only once the reply is known to be
													// non-empty.
													result = response
															+ ";shix";
													String str[] = result
															.split(";");
													if (dialog != null) {
														if (dialog.isShowing()) {
															dialog.cancel();
														}
													}
													if (response != null
															&& response.length() != 0) {
														logTag = ScanfStringFrom(
																str, "loginuser");

														if (logTag.equals(user)) {
															Intent intent = new Intent(
																	context,
																	SettingActivity.class);
															intent.putExtra(
																	"setting_tag",
																	1);
															intent.putExtra(
																	"camera_name",
																	(String) mapItem
																			.get("camera_name"));
															intent.putExtra(
																	"ip_address",
																	addr);
															intent.putExtra(
																	"ip_port",
																	port1);
															intent.putExtra(
																	"ip_user",
																	user);
															intent.putExtra(
																	"ip_password",
																	pwd);
															context.startActivity(intent);
															((Activity) context)
																	.overridePendingTransition(
																			R.anim.in_from_right,
																			R.anim.out_to_left);
														} else if (logTag
																.equals("1")) {
															Toast.makeText(
																	context,
																	context.getResources()
																			.getString(
																					R.string.ip_setting_login_show1),
																	Toast.LENGTH_LONG)
																	.show();
														} else if (logTag
																.equals("2")) {
															Toast.makeText(
																	context,
																	context.getResources()
																			.getString(
																					R.string.ip_setting_login_show2),
																	Toast.LENGTH_LONG)
																	.show();
														} else if (logTag
																.equals("Auth Failed")) {
															Toast.makeText(
																	context,
																	context.getResources()
																			.getString(
																					R.string.ip_setting_login_show4),
																	Toast.LENGTH_LONG)
																	.show();
														} else if (logTag
																.equals("HttpCGIAsyncUtil Exception")) {
															Toast.makeText(
																	context,
																	context.getResources()
																			.getString(
																					R.string.ip_setting_login_show3),
																	Toast.LENGTH_LONG)
																	.show();
														} else {
															Toast.makeText(
																	context,
																	context.getResources()
																			.getString(
																					R.string.ip_setting_login_show7),
																	Toast.LENGTH_LONG)
																	.show();
														}
													} else {
														// An empty second reply shows this message and no
														// further request is sent.
														Toast.makeText(
																context,
																context.getResources()
																		.getString(
																				R.string.ip_setting_login_show3),
																Toast.LENGTH_LONG)
																.show();
													}
												}

											}).execute(strCGI);
								}
							}
						}).execute(strCGI);
				break;
			default:
				break;
			}

			return false;
		}
	}
    
    /**
     * Each piece has every "var" removed and is trimmed; if it starts with propertyname, the text
     * after the first '=' is kept, with quotes stripped. The last matching piece wins, and the
     * default is "0". For example, var loginuser="admin" becomes loginuser="admin", then "admin"
     * in quotes, then admin. A longer name such as loginusername also matches, and a piece with no
     * '=' gives back the whole piece.
     */
    public String ScanfStringFrom(String[] str, String propertyname){
	  	  int i ;
	  	  String newStr = "0";
	  	  String partstr = "";
	  	  for(i = 0; i < str.length; i++){
	  		  partstr = (str[i].replace("var", "")).trim();
	  		 if(partstr.startsWith(propertyname)){
	  			 newStr = partstr.substring(partstr.indexOf("=")+1);
	  			 if(partstr.indexOf("\"")>0){
	  				 newStr = newStr.replace("\"", "");
	  			 }
	  		 }
	  	 }
		 return newStr;
   }
}
