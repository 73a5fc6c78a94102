/*
 * Tests the launcher screen and the two lists it opens: the camera list with its back and menu
 * exits, and the recordings list, which counts each saved camera's files in the videodns folder.
 * Each exit is judged by IPMainActivity2.isFinishing after a key is pressed on the list screen,
 * with waitFor running the main looper so that posted work can reach the launcher.
 */
package object.shazx1.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.os.Environment;
import object.shazx1.client.other.AllVideoCheckActivity;

public class MainScreenTest extends CameraTestCase {

	@Test
	public void launcherOpensBothListsAndClosesOnTheirBroadcasts() throws Exception {
		IPMainActivity2 main = open(IPMainActivity2.class, null).get();
		main.findViewById(R.id.main_layout_vidicon).performClick();
		// The camera list is started for a result, so its intent is read with
		// getNextStartedActivityForResult and is not opened; the video list is started plainly and
		// opened by next.
		Intent list = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(IPIPcamClientActivity2.class.getName(), list.getComponent().getClassName());
		main.findViewById(R.id.main_layout_vid).performClick();
		IPVideoActivity2 videos = next(main, IPVideoActivity2.class);

		// A menu key with a null event on the video list is expected to finish the launcher.
		videos.onKeyDown(KeyEvent.KEYCODE_MENU, null);
		waitFor(() -> main.isFinishing());
	}

	/**
	 * Kept so that tests can check whether the launcher stays open or finishes.
	 */
	private IPMainActivity2 main;

	private IPIPcamClientActivity2 cameraList() throws Exception {
		main = open(IPMainActivity2.class, null).get();
		main.findViewById(R.id.main_layout_vidicon).performClick();
		return next(main, IPIPcamClientActivity2.class);
	}

	@Test
	public void backTwiceOnTheCameraListClosesTheApp() throws Exception {
		IPIPcamClientActivity2 list = cameraList();
		// The first back only shows main_show_back. waitFor(() -> true) idles the looper once, so
		// a posted finish would already have run, and the launcher must still be open. The second
		// back must close it.
		list.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(list.getString(R.string.main_show_back), ShadowToast.getTextOfLatestToast());
		waitFor(() -> true);
		assertFalse(main.isFinishing());
		list.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		waitFor(() -> main.isFinishing());
	}

	@Test
	public void menuOnTheCameraListAsksToExit() throws Exception {
		IPIPcamClientActivity2 list = cameraList();
		list.onKeyDown(KeyEvent.KEYCODE_MENU, null);
		// The negative button must leave the app open; the positive one closes it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> true);
		assertFalse(main.isFinishing());
		list.onKeyDown(KeyEvent.KEYCODE_MENU, null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> main.isFinishing());
	}

	@Test
	public void videoListOpenedFirstCountsEachCamerasOwnRecordingsAndListsThem() throws Exception {
		// A second camera on the next port number, which has no files.
		String other = String.valueOf(camera.getPort() + 1);
		db().ipaddCamera("Door", "127.0.0.1", port, USER, PWD);
		db().ipaddCamera("Yard", "127.0.0.1", other, USER, PWD);
		File dir = new File(Environment.getExternalStorageDirectory(), "IPcamer/videodns");
		dir.mkdirs();
		// Only the two .avi files with Door's address:port prefix are expected to count, giving
		// (2) for Door and (0) for Yard; the prefixed .txt and the unprefixed clip.avi must be
		// skipped.
		assertTrue(new File(dir, "127.0.0.1:" + port + "!LOD_20261212_101010.avi").createNewFile());
		assertTrue(new File(dir, "127.0.0.1:" + port + "!LOD_20261212_111111.avi").createNewFile());
		assertTrue(new File(dir, "127.0.0.1:" + port + "!notes.txt").createNewFile());
		assertTrue(new File(dir, "clip.avi").createNewFile());

		main = open(IPMainActivity2.class, null).get();
		main.findViewById(R.id.main_layout_vid).performClick();
		IPVideoActivity2 videos = next(main, IPVideoActivity2.class);
		ListView list = (ListView) videos.findViewById(R.id.ip_picterlist);
		assertEquals(View.VISIBLE, list.getVisibility());
		// The count may appear later, so the test waits for it instead of reading it once.
		waitFor(() -> "(2)".equals(sum(list, 0)));
		assertEquals("(0)", sum(list, 1));

		list.performItemClick(null, 0, 0);
		AllVideoCheckActivity check = next(videos, AllVideoCheckActivity.class);
		ListView rows = (ListView) check.findViewById(R.id.listView);
		assertEquals(2, rows.getAdapter().getCount());
		TextView name = (TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.file_name);
		// Either recording may be listed first, so the pattern accepts both names.
		assertTrue(name.getText().toString().matches("LOD_20261212_1[01]1[01]1[01]\\.avi"));
		// The files are empty, so the size shows 0B.
		assertEquals("0B", ((TextView) rows.getAdapter().getView(0, null, rows)
				.findViewById(R.id.file_size)).getText().toString());
	}

	/**
	 * Builds the row view straight from the adapter, so no layout pass is needed.
	 */
	private static String sum(ListView list, int row) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.pic_sum))
				.getText().toString();
	}
}
