/*
 * Tests the add-camera screen's LAN search against the test camera's UDP answer; CameraTestCase
 * points the app at it through the ipcam.search system properties. One test follows a found camera
 * into the form and on into the saved list. The other checks that repeated answers from one camera
 * give a single row, and that a search with no answer ends with a toast.
 */
package object.shazx1.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import camera.IpCameraStandIn;

public class SearchTest extends CameraTestCase {

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private long probes() {
		// The camera records each UDP probe it answers as "search".
		return new ArrayList<String>(camera.requests).stream().filter(r -> r.equals("search")).count();
	}

	@Test
	public void searchFindsTheCameraAndPickingItFillsTheFieldsToSave() throws Exception {
		ActivityController<IPIPcamClientActivity2> screen = open(IPIPcamClientActivity2.class, null);
		IPIPcamClientActivity2 list = screen.get();
		list.findViewById(R.id.addvidicon_listitem).performClick();
		IPAddCameraActivity2 add = next(list, IPAddCameraActivity2.class);
		add.findViewById(R.id.btn_searchCamera).performClick();
		ListView found = (ListView) add.findViewById(R.id.searchcamera_listview);
		// Results arrive asynchronously; waitFor idles the looper until the row shows.
		waitFor(() -> found.getAdapter().getCount() == 1);
		View row = found.getAdapter().getView(0, null, found);
		assertEquals(IpCameraStandIn.NAME, text(row, R.id.devName));
		// The address shows as ip:httpPort, taken from the search answer.
		assertEquals("127.0.0.1:" + port, text(row, R.id.devAddr));

		found.performItemClick(row, 0, 0);
		assertEquals(IpCameraStandIn.NAME, text(add.getWindow().getDecorView(), R.id.editDevName));
		assertEquals("127.0.0.1", text(add.getWindow().getDecorView(), R.id.editAddr));
		assertEquals(port, text(add.getWindow().getDecorView(), R.id.editPort));
		((EditText) add.findViewById(R.id.editUser)).setText(USER);
		((EditText) add.findViewById(R.id.editPwd)).setText(PWD);
		add.findViewById(R.id.btnAdd).performClick();
		// Pausing and resuming the list is expected to reload the cameras from the database.
		screen.pause().resume();
		ListView cameras = (ListView) list.findViewById(R.id.listviewCamera);
		assertEquals(1, cameras.getAdapter().getCount());
		assertEquals(IpCameraStandIn.NAME, text(cameras.getAdapter().getView(0, null, cameras), R.id.devName));
	}

	@Test
	public void aCameraAnsweringTwiceIsOneRowAndNoAnswerEndsWithAToast() throws Exception {
		IPAddCameraActivity2 add = open(IPAddCameraActivity2.class, null).get();
		add.findViewById(R.id.btn_searchCamera).performClick();
		ListView found = (ListView) add.findViewById(R.id.searchcamera_listview);
		// At least two probes are answered, yet there must be one row; the extra 200 ms lets late
		// answers land before the count is checked again.
		waitFor(() -> probes() >= 2);
		waitFor(() -> found.getAdapter().getCount() == 1);
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, found.getAdapter().getCount());

		// With the camera stopped, a new search clears the list at once, and after 5 s of looper
		// time with no answer it shows add_search_no.
		camera.stop();
		add.findViewById(R.id.btn_searchCamera).performClick();
		assertEquals(0, found.getAdapter().getCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(add.getString(R.string.add_search_no), ShadowToast.getTextOfLatestToast());
	}
}
