package object.shazx1.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import camera.IpCameraStandIn;
import object.p2pipcam.system.SystemValue;
import object.p2pipcam.utils.DataBaseHelper;

/** Starts the camera stand-in on a free loopback port and gives each test a fresh app state. */
@RunWith(RobolectricTestRunner.class)
public abstract class CameraTestCase {
	protected static final String USER = "admin";
	protected static final String PWD = "secret";

	protected IpCameraStandIn camera;
	protected String port;

	@Before
	public void startCamera() throws Exception {
		// The camera draws its frames with AWT and ImageIO, which must run without a display.
		System.setProperty("java.awt.headless", "true");
		camera = new IpCameraStandIn(USER, PWD);
		// Binding to port 0 makes the system pick an unused UDP port, which is closed at once so
		// the camera can bind it for its search answer.
		DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		int searchPort = free.getLocalPort();
		free.close();
		// Port 0 lets the HTTP server take any free port; the real one is read back into port
		// below.
		camera.start(new InetSocketAddress("127.0.0.1", 0), searchPort);
		// SearchTest's searches depend on these properties to reach this camera's search port.
		System.setProperty("ipcam.search.addr", "127.0.0.1");
		System.setProperty("ipcam.search.port", String.valueOf(searchPort));
		port = String.valueOf(camera.getPort());
		// the app's statics live as long as the process; each test is a fresh process
		Field instance = DataBaseHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		if (instance.get(null) != null) {
			((DataBaseHelper) instance.get(null)).close();
		}
		instance.set(null, null);
		// The app keeps these lists and flags in statics, so they are reset to their starting
		// values.
		SystemValue.arrayListIpCamer.clear();
		SystemValue.isoperat = 0;
		SystemValue.checkSDStatu = 0;
	}

	@After
	public void stopCamera() {
		// Screens close first, so their teardown runs while the camera still answers.
		closeScreens();
		camera.stop();
	}

	protected void closeScreens() {
		for (ActivityController<?> screen : opened) {
			// Closed in the order Android uses, so each screen's pause, stop and destroy code
			// runs.
			screen.pause().stop().destroy();
		}
		opened.clear();
	}

	/**
	 * Filled by open() and emptied by closeScreens(), so a screen is never closed twice.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	/** Builds a screen as Android would, to be closed after the test. */
	protected <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
		// setup() takes the screen through create, start and resume, as a launch would.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		opened.add(controller);
		return controller;
	}

	protected DataBaseHelper db() {
		return DataBaseHelper.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Runs the main looper until the condition holds, as the app's threads and tasks finish. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// 15 s deadline, checked every 20 ms; after the deadline the condition is checked once
		// more, so a late success still passes.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			// The app's threads post their results to the main looper, and those results only run
			// when it idles.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.call());
	}

	/** Starts the screen that the given one asked for, as Android would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
		// Reading the started intent removes it, so each call sees the next screen requested.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no screen started", intent != null);
		assertTrue(intent.getComponent().getClassName(),
				intent.getComponent().getClassName().equals(expected.getName()));
		return open(expected, intent).get();
	}
}
