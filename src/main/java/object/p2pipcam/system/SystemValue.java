/*
 * Holds process-wide static state shared by the activities, including the camera list loaded from
 * the database.
 */
package object.p2pipcam.system;

import java.util.ArrayList;

import object.p2pipcam.bean.IpCamerBean;

public class SystemValue {
	public static int isoperat = 0;
	public static int isCutModel = 0;
	public static int checkSDStatu = 0;
	public static ArrayList<IpCamerBean> arrayListIpCamer = new ArrayList<IpCamerBean>();
}
