/*
 * Robolectric tests for the camera list screen, the add/edit screen and the settings login; they
 * drive real clicks and check the database through db(). The helpers open, next, waitFor, port,
 * USER and PWD come from CameraTestCase. A camera saved at port ends up with a 640-pixel-wide
 * snapshot, while one at port 1 does not. Rows are read by building them from the list adapter,
 * and forms are saved by clicking the add button.
 */
package object.shazx1.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import object.p2pipcam.system.SystemValue;

public class CameraListTest extends CameraTestCase {

	private ActivityController<IPIPcamClientActivity2> controller;

	private IPIPcamClientActivity2 openList() {
		// Keeps the controller so tests can pause and resume this list screen to make it reload.
		controller = open(IPIPcamClientActivity2.class, null);
		return controller.get();
	}

	private static ListView list(IPIPcamClientActivity2 screen) {
		return (ListView) screen.findViewById(R.id.listviewCamera);
	}

	private static View row(IPIPcamClientActivity2 screen, int pos) {
		ListView list = list(screen);
		// A null convertView builds a fresh row from the adapter's current state, not the row
		// shown on screen.
		return list.getAdapter().getView(pos, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private String[] savedCameras() {
		Cursor c = db().ipfetchAllCameras();
		String[] names = new String[c.getCount()];
		for (int i = 0; c.moveToNext(); i++) {
			// Rows come back in _id order, formatted as 'name@addr:port'.
			names[i] = c.getString(1) + "@" + c.getString(2) + ":" + c.getString(3);
		}
		c.close();
		return names;
	}

	private static void fill(IPAddCameraActivity2 add, String name, String addr, String port,
			String user, String pwd) {
		((EditText) add.findViewById(R.id.editDevName)).setText(name);
		((EditText) add.findViewById(R.id.editAddr)).setText(addr);
		((EditText) add.findViewById(R.id.editPort)).setText(port);
		((EditText) add.findViewById(R.id.editUser)).setText(user);
		((EditText) add.findViewById(R.id.editPwd)).setText(pwd);
		// Clicking add runs the screen's full validation, which is why every field is set each
		// time.
		add.findViewById(R.id.btnAdd).performClick();
	}

	private static int snapshotWidth(View row) {
		// Throws ClassCastException if the row's background is not yet a bitmap.
		return ((BitmapDrawable) row.findViewById(R.id.imgSnapshot).getBackground()).getBitmap().getWidth();
	}

	@Test
	public void listShowsSavedCamerasWithSnapshotsAndHidesWhenEmpty() throws Exception {
		// With no saved cameras, the list is hidden.
		assertEquals(View.GONE, list(openList()).getVisibility());

		db().ipaddCamera("Door", "127.0.0.1", port, USER, PWD);
		db().ipaddCamera("Yard", "127.0.0.1", "1", USER, PWD);
		IPIPcamClientActivity2 screen = openList();
		assertEquals(View.VISIBLE, list(screen).getVisibility());
		assertEquals(2, list(screen).getAdapter().getCount());
		assertEquals("Door", text(row(screen, 0), R.id.devName));
		assertEquals("127.0.0.1:" + port, text(row(screen, 0), R.id.devAddr));
		// The snapshot loads asynchronously, so the test waits for the camera at port; the camera
		// at port 1 ends with a narrower image.
		waitFor(() -> snapshotWidth(row(screen, 0)) == 640);
		assertTrue(snapshotWidth(row(screen, 1)) < 640);
	}

	@Test
	public void addScreenSavesACameraThatTheListThenShows() throws Exception {
		IPIPcamClientActivity2 screen = openList();
		screen.findViewById(R.id.addvidicon_listitem).performClick();
		IPAddCameraActivity2 add = next(screen, IPAddCameraActivity2.class);
		fill(add, "Door", "127.0.0.1", port, USER, PWD);
		assertTrue(add.isFinishing());

		controller.pause().resume();
		assertEquals(1, list(screen).getAdapter().getCount());
		assertEquals("Door", text(row(screen, 0), R.id.devName));
	}

	@Test
	public void addScreenRefusesEmptyFieldsBadPortsAndDuplicates() throws Exception {
		db().ipaddCamera("Door", "127.0.0.1", port, USER, PWD);
		IPAddCameraActivity2 add = open(IPAddCameraActivity2.class, null).get();
		// Each row breaks one rule, in the order saveCamera checks them, and names the string
		// resource its toast must show. The last row repeats Door's address and port.
		String[][] refused = { { "", "127.0.0.1", "81", USER, PWD, "input_camera_name" },
				{ "Yard", " ", "81", USER, PWD, "input_camera_addr" },
				{ "Yard", "127.0.0.1", "8o", USER, PWD, "input_camera_port" },
				{ "Yard", "127.0.0.1", "81", "", PWD, "input_camera_user" },
				{ "Yard", "127.0.0.1", "81", USER, "", "pwd_no_empty" },
				{ "Yard", "127.0.0.1", port, USER, PWD, "add_camer_no_add" } };
		for (String[] f : refused) {
			fill(add, f[0], f[1], f[2], f[3], f[4]);
			// Looks up the expected message by its resource name.
			int id = add.getResources().getIdentifier(f[5], "string", add.getPackageName());
			assertEquals(add.getString(id), ShadowToast.getTextOfLatestToast());
		}
		// No refusal closes the screen or saves anything besides Door.
		assertFalse(add.isFinishing());
		assertEquals(1, savedCameras().length);
	}

	/** Saves Door (the stand-in) and Yard, opens the list and turns on its edit mode. */
	private IPIPcamClientActivity2 editDoorAndYard() {
		db().ipaddCamera("Door", "127.0.0.1", port, USER, PWD);
		db().ipaddCamera("Yard", "127.0.0.1", "82", USER, PWD);
		IPIPcamClientActivity2 screen = openList();
		screen.findViewById(R.id.main_edit).performClick();
		return screen;
	}

	@Test
	public void editModeTapOpensTheFilledAddScreenAndSavingUpdatesThatCamera() throws Exception {
		IPIPcamClientActivity2 screen = editDoorAndYard();
		// In edit mode, a row tap opens the add screen with ip_statu 1 and that row's fields
		// filled in.
		list(screen).performItemClick(null, 0, 0);
		IPAddCameraActivity2 edit = next(screen, IPAddCameraActivity2.class);
		assertEquals(1, edit.getIntent().getIntExtra("ip_statu", 0));
		assertEquals(port, ((EditText) edit.findViewById(R.id.editPort)).getText().toString());

		// Port 82 belongs to Yard, so this is a duplicate; keeping Door's own port on the next try
		// passes.
		fill(edit, "Front door", "127.0.0.1", "82", USER, PWD);
		assertEquals(edit.getString(R.string.add_camer_no_add), ShadowToast.getTextOfLatestToast());
		fill(edit, "Front door", "127.0.0.1", port, USER, PWD);
		assertTrue(edit.isFinishing());
		controller.pause().resume();
		// The update keeps the row's _id, so the row stays first.
		assertEquals("Front door@127.0.0.1:" + port, savedCameras()[0]);
		// Edit-mode rows show the name in camera_name rather than devName.
		assertEquals("Front door", text(row(screen, 0), R.id.camera_name));
	}

	@Test
	public void editModeDeletesTheTickedCameras() throws Exception {
		IPIPcamClientActivity2 screen = editDoorAndYard();
		// Select all ticks every row, and reverse then clears them all.
		screen.findViewById(R.id.main_selectall).performClick();
		assertTrue(((CheckBox) row(screen, 1).findViewById(R.id.camera_edit_cbx)).isChecked());
		screen.findViewById(R.id.main_selectreverse).performClick();
		assertFalse(((CheckBox) row(screen, 0).findViewById(R.id.camera_edit_cbx)).isChecked());

		((CheckBox) row(screen, 1).findViewById(R.id.camera_edit_cbx)).setChecked(true);
		screen.findViewById(R.id.main_delete_camera).performClick();
		// Deletion runs in the background. After this pause the shared list must still hold both
		// cameras until the main thread applies the change.
		Thread.sleep(1500);
		assertEquals("the shown list changes on the main thread only", 2, SystemValue.arrayListIpCamer.size());
		waitFor(() -> SystemValue.arrayListIpCamer.size() == 1);
		// Only the ticked Yard row was removed from the table.
		assertEquals("Door@127.0.0.1:" + port, savedCameras()[0]);
		assertEquals(1, savedCameras().length);

		((CheckBox) row(screen, 0).findViewById(R.id.camera_edit_cbx)).setChecked(true);
		screen.findViewById(R.id.main_delete_camera).performClick();
		// Deleting the last camera hides the list.
		waitFor(() -> list(screen).getVisibility() == View.GONE);
		assertEquals(0, savedCameras().length);
	}

	@Test
	public void editModeTickStaysWhenItsRowIsReusedForAnotherCamera() throws Exception {
		IPIPcamClientActivity2 screen = editDoorAndYard();
		// Ticks Door's row view, then rebinds that same view to Yard as a recycled row. The delete
		// must still remove Door, which shows that ticks follow cameras, not views.
		View reused = row(screen, 0);
		((CheckBox) reused.findViewById(R.id.camera_edit_cbx)).setChecked(true);
		list(screen).getAdapter().getView(1, reused, list(screen));
		screen.findViewById(R.id.main_delete_camera).performClick();
		waitFor(() -> SystemValue.arrayListIpCamer.size() == 1);
		assertEquals("Yard@127.0.0.1:82", savedCameras()[0]);

		// Select all then removes the remaining Yard camera.
		screen.findViewById(R.id.main_selectall).performClick();
		screen.findViewById(R.id.main_delete_camera).performClick();
		waitFor(() -> list(screen).getVisibility() == View.GONE);
		assertEquals(0, savedCameras().length);
	}

	private void tapSettings(IPIPcamClientActivity2 screen) {
		long now = SystemClock.uptimeMillis();
		// Sends a lone ACTION_UP at (0,0) instead of a click, so the button reacts to a touch
		// release.
		row(screen, 0).findViewById(R.id.imgBtnPPPPSetting).dispatchTouchEvent(
				MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	@Test
	public void settingsButtonLogsInAndOpensTheCamerasSettings() throws Exception {
		db().ipaddCamera("Door", "127.0.0.1", port, USER, PWD);
		IPIPcamClientActivity2 screen = openList();
		tapSettings(screen);
		// The login runs asynchronously, so the test waits for the settings screen to be started.
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		SettingActivity setting = next(screen, SettingActivity.class);
		// SettingActivity receives the camera's name, address and port.
		assertEquals("Door\n127.0.0.1:" + port,
				((TextView) setting.findViewById(R.id.tv_camera_setting)).getText().toString());
	}

	@Test
	public void settingsLoginRefusedShowsWhy() throws Exception {
		// Door has a wrong password, and Gone points at port 1.
		db().ipaddCamera("Door", "127.0.0.1", port, USER, "wrong");
		db().ipaddCamera("Gone", "127.0.0.1", "1", USER, PWD);
		IPIPcamClientActivity2 screen = openList();
		tapSettings(screen);
		waitFor(() -> screen.getString(R.string.ip_setting_login_show2).equals(
				ShadowToast.getTextOfLatestToast()));

		// Resets the shared flag between the two attempts.
		SystemValue.isoperat = 0;
		db().ipdeleteCamera("127.0.0.1", port);
		// Once Door is deleted, the reloaded list puts Gone at row 0. Its login yields a different
		// message, and no settings screen is started.
		controller.pause().resume();
		tapSettings(screen);
		waitFor(() -> screen.getString(R.string.ip_setting_login_show3).equals(
				ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
