/*
 * Drives the live view end to end: each test saves a camera row that points at the local test
 * camera, taps that row in the camera list, and then checks what the screen shows and which
 * requests reach the camera. Helpers read the frame width from the picture view's bitmap, and they
 * match request prefixes against the camera's recorded request list. Most tests first call
 * playing, which waits for a 640x480 frame and its label. The reconnect tests instead look for a
 * live PlayActivityDns.ReconnectThread among the JVM's threads.
 */
package object.shazx1.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

public class LiveViewTest extends CameraTestCase {
	/**
	 * Set by playing or openLiveView; the view helpers below read from it, so one of those must
	 * run first.
	 */
	private PlayActivityDns play;

	/** Opens the live view as the camera list does when its row is tapped. */
	private PlayActivityDns openLiveView(String pwd) throws Exception {
		// The row is stored before the list is built and row 0 is tapped, so this camera must be
		// the only saved one; passing a wrong pwd makes the camera refuse the stream with 401.
		db().ipaddCamera("Door", "127.0.0.1", port, USER, pwd);
		IPIPcamClientActivity2 list = open(IPIPcamClientActivity2.class, null).get();
		((ListView) list.findViewById(R.id.listviewCamera)).performItemClick(null, 0, 0);
		return next(list, PlayActivityDns.class);
	}

	private void playing() throws Exception {
		// Snapshots and recordings need mounted storage; tests that want it removed set that
		// themselves.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		play = openLiveView(PWD);
		// The camera's resolution param 0 gives 640x480 frames, so a test starts only once both
		// the bitmap and the label show that size.
		waitFor(() -> frameWidth() == 640 && "640x480".equals(text(R.id.textResolution)));
	}

	private int frameWidth() {
		BitmapDrawable frame = (BitmapDrawable) ((ImageView) play.findViewById(R.id.vedioview)).getDrawable();
		// A missing drawable counts as width 0, which the refused-stream test relies on.
		return frame == null ? 0 : frame.getBitmap().getWidth();
	}

	private String text(int id) {
		return ((TextView) play.findViewById(id)).getText().toString();
	}

	private boolean requested(String request) {
		// The list is copied before it is streamed, because the camera's server threads keep
		// appending to it. A prefix match ignores the rest of the query.
		return new ArrayList<String>(camera.requests).stream().anyMatch(r -> r.startsWith(request));
	}

	private void click(int id) {
		play.findViewById(id).performClick();
	}

	private int imageOf(int id) {
		// Gives the drawable resource id that the image was built from, so a button's pressed or
		// normal image can be checked.
		return shadowOf(((ImageView) play.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void liveViewShowsTheCamerasFramesNameTimeCodecAndResolution() throws Exception {
		playing();
		assertEquals(View.VISIBLE, play.findViewById(R.id.osdlayout).getVisibility());
		assertEquals("Door", text(R.id.textosd));
		assertTrue(text(R.id.textTimeStamp).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("MJPEG", text(R.id.textCodec));
		// The screen must fetch the camera's params using the saved user and password.
		assertTrue(requested("/get_camera_params.cgi?user=admin&pwd=secret"));
	}

	@Test
	public void flingPansTheCameraAndTourButtonsToggle() throws Exception {
		playing();
		long t = SystemClock.uptimeMillis();
		View picture = play.findViewById(R.id.vedioview);
		// A 300-pixel leftward drag over 40 ms on the picture, which is expected to send decoder
		// command 6 with onestep=1.
		picture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 200, 0));
		picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 350, 200, 0));
		picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200, 200, 0));
		waitFor(() -> requested("/decoder_control.cgi?command=6&onestep=1"));

		// Each tap toggles the horizontal tour: the first shows the pressed image and sends
		// command 28, and the second restores the image and sends 29.
		click(R.id.ptz_hori_tour);
		assertEquals(R.drawable.ptz_hori_tour_press, imageOf(R.id.ptz_hori_tour));
		waitFor(() -> requested("/decoder_control.cgi?command=28&"));
		click(R.id.ptz_hori_tour);
		assertEquals(R.drawable.ptz_hori_tour, imageOf(R.id.ptz_hori_tour));
		waitFor(() -> requested("/decoder_control.cgi?command=29&"));
	}

	@Test
	public void tapOnTheResolutionSwitchesItAndTheLabelFollows() throws Exception {
		playing();
		// The label switches to 320x240 and camera_control sets param 0 to 1; the camera then
		// generates 320-pixel frames, which the view must show.
		click(R.id.textResolution);
		waitFor(() -> "320x240".equals(text(R.id.textResolution)));
		assertTrue(requested("/camera_control.cgi?param=0&value=1&"));
		waitFor(() -> frameWidth() == 320);
	}

	@Test
	public void menuSendsTheDefaultBrightnessAndContrast() throws Exception {
		// Non-default values, so that the menu key's reset is visible in params as brightness 0
		// and contrast 128.
		camera.params[1] = 200;
		camera.params[2] = 50;
		playing();
		play.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		waitFor(() -> camera.params[1] == 0 && camera.params[2] == 128);
	}

	@Test
	public void takePictureSavesAJpegAndItsRow() throws Exception {
		playing();
		click(R.id.ptz_takepic);
		waitFor(() -> play.getString(R.string.ptz_takepic_ok).equals(ShadowToast.getTextOfLatestToast()));
		// Picture rows are keyed by address and port joined with a colon.
		Cursor rows = db().queryAllPicture("127.0.0.1:" + port);
		assertTrue(rows.moveToNext());
		File jpeg = new File(rows.getString(rows.getColumnIndex("filepath")));
		rows.close();
		assertEquals(new File(Environment.getExternalStorageDirectory(), "IPcamer/pic"), jpeg.getParentFile());
		byte[] head = new byte[2];
		try (RandomAccessFile f = new RandomAccessFile(jpeg, "r")) {
			f.readFully(head);
		}
		// The file must begin with FF D8, the JPEG start-of-image marker.
		assertEquals(0xFFD8, ((head[0] & 0xFF) << 8) | (head[1] & 0xFF));

		// With storage removed, the tap is refused at once, so the toast is checked without
		// waiting.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		click(R.id.ptz_takepic);
		assertEquals(play.getString(R.string.local_picture_show_sd), ShadowToast.getTextOfLatestToast());
	}

	private static int intAt(ByteBuffer avi, int pos) {
		return avi.getInt(pos);
	}

	@Test
	public void recordingWritesAnAviOfTheFrames() throws Exception {
		// Registers ample free blocks for the storage path; the test below registers too few.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		playing();
		click(R.id.ptz_takevideo);
		waitFor(() -> play.findViewById(R.id.layout_videoing).getVisibility() == View.VISIBLE);
		// Back during recording only shows ptz_takevideo_show and leaves the screen open.
		pressBack();
		assertEquals(play.getString(R.string.ptz_takevideo_show), ShadowToast.getTextOfLatestToast());
		assertFalse(play.isFinishing());
		// The second tap stops recording; the progress view turning GONE is taken to mean the file
		// is finished.
		click(R.id.ptz_takevideo);
		waitFor(() -> play.findViewById(R.id.ptz_takevideo_progress).getVisibility() == View.GONE);

		File[] files = new File(Environment.getExternalStorageDirectory(), "IPcamer/videodns").listFiles();
		assertEquals(1, files.length);
		// Expected name: address:port, then "!LOD_", then 8 date digits and 6 time digits, then
		// .avi.
		assertTrue(files[0].getName().matches("127\\.0\\.0\\.1:" + port + "!LOD_\\d{8}_\\d{6}\\.avi"));
		ByteBuffer avi = ByteBuffer.wrap(java.nio.file.Files.readAllBytes(files[0].toPath()))
				.order(ByteOrder.LITTLE_ENDIAN);
		// RIFF header: the tag, the byte count after the first 8 bytes, and then the form type.
		assertEquals(0x46464952, intAt(avi, 0)); // RIFF
		assertEquals(avi.limit() - 8, intAt(avi, 4));
		assertEquals(0x20495641, intAt(avi, 8)); // "AVI "
		int frames = 0;
		// Expected layout: the movi list's size at 216, its fourcc at 220 and its first chunk at
		// 224, so the list ends at 220 plus that size.
		int pos = 224;
		int moviEnd = 220 + intAt(avi, 216);
		while (pos < moviEnd) {
			assertEquals(0x63643030, intAt(avi, pos)); // 00dc
			// Each frame's data must start with FF D8, which reads little-endian as 0xD8FF.
			assertEquals(0xD8FF, avi.getShort(pos + 8) & 0xFFFF);
			// Chunks are padded to an even length, so a 1001-byte frame advances pos by 8 + 1002.
			pos += 8 + ((intAt(avi, pos + 4) + 1) & ~1);
			frames++;
		}
		assertTrue(frames > 10);
		// Offset 48 is the total-frames field of the avih header, whose data starts at 32.
		assertEquals(frames, intAt(avi, 48));
		// The idx1 index must follow movi directly, with one 16-byte entry per frame.
		assertEquals(0x31786469, intAt(avi, moviEnd)); // idx1
		assertEquals(frames * 16, intAt(avi, moviEnd + 4));
	}

	@Test
	public void recordingNeedsFiftyMegabytesFree() throws Exception {
		// Only 1000 free blocks, so recording is refused with sd_card_check and no folder is
		// created.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 1000, 1000);
		playing();
		click(R.id.ptz_takevideo);
		assertEquals(play.getString(R.string.sd_card_check), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "IPcamer/videodns").exists());
	}

	@Test
	public void recordingWithNoStorageAtTheStartSaysSo() throws Exception {
		// Storage is removed before the screen opens; this gives sd_no_operate, a different
		// message from sd_card_check.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		play = openLiveView(PWD);
		waitFor(() -> frameWidth() == 640);
		click(R.id.ptz_takevideo);
		assertEquals(play.getString(R.string.sd_no_operate), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void listenPlaysTheCamerasSoundUntilSwitchedOff() throws Exception {
		AtomicLong played = new AtomicLong();
		// Counts every byte that the app writes to any AudioTrack.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
		playing();
		click(R.id.imgAudio);
		assertEquals(R.drawable.audio_on, shadowOf(play.findViewById(R.id.imgAudio).getBackground())
				.getCreatedFromResId());
		// 3200 bytes is 0.2 s of 8 kHz mono 16-bit PCM, which runs at 16000 bytes per second.
		waitFor(() -> played.get() >= 3200);
		click(R.id.imgAudio);
		// Once listening is off, no further bytes may be played over the next 300 ms.
		long stopped = played.get();
		Thread.sleep(300);
		assertEquals(stopped, played.get());
	}

	@Test
	public void talkSendsTheMicrophoneToTheCamera() throws Exception {
		// Each read sleeps size/16 ms, which paces the fake microphone at 16000 bytes per second;
		// a 640-byte read takes 40 ms.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				SystemClock.sleep(size / 16);
				return size;
			}
		});
		playing();
		click(R.id.imgTalk);
		Thread.sleep(500);
		click(R.id.imgTalk);
		assertEquals(R.drawable.microphone_off, shadowOf(play.findViewById(R.id.imgTalk).getBackground())
				.getCreatedFromResId());
		// The talk lasted about 500 ms, so at least 3200 bytes (0.2 s) must have reached talk.cgi.
		waitFor(() -> camera.talkBytes >= 3200);
	}

	private static boolean reconnecting() {
		// Searches every thread in the JVM, so it also finds a reconnect thread left behind by a
		// screen that has closed.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof PlayActivityDns.ReconnectThread);
	}

	private long streams() {
		return new ArrayList<String>(camera.requests).stream().filter(r -> r.startsWith("/videostream.cgi")).count();
	}

	@Test
	public void lostStreamReconnectsAndStopsReconnectingOnceFramesResume() throws Exception {
		playing();
		// Restarting on the same port with search port 0 drops the open stream, and the app must
		// reconnect.
		camera.stop();
		camera.start(new InetSocketAddress("127.0.0.1", Integer.parseInt(port)), 0);
		waitFor(() -> reconnecting());
		waitFor(() -> !reconnecting());
		// Exactly two stream requests: the first one and a single successful reconnect.
		assertEquals(2, streams());
		assertFalse(play.isFinishing());
	}

	@Test
	public void leavingWhileReconnectingStartsNoStreamAfterwards() throws Exception {
		play = openLiveView("wrong");
		waitFor(() -> reconnecting());
		closeScreens();
		// The count taken after the screens close must not grow while the reconnect thread winds
		// down.
		long streams = streams();
		waitFor(() -> !reconnecting());
		assertEquals(streams, streams());
	}

	@Test
	public void refusedStreamReconnectsAndNoFramesFor15sEndsTheLiveView() throws Exception {
		play = openLiveView("wrong");
		// Two stream requests show a reconnect; then 15 s of looper time with no frame must finish
		// the screen with recv_error.
		waitFor(() -> streams() >= 2);
		assertEquals(0, frameWidth());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertTrue(play.isFinishing());
		assertEquals(play.getString(R.string.recv_error), ShadowToast.getTextOfLatestToast());

		// leave the screen and let the reconnect loop end, so that it reaches no later test
		pressBack();
		closeScreens();
		waitFor(() -> !reconnecting());
	}

	/**
	 * Sends both key down and key up, then runs queued work, so handlers for either event have run
	 * before the caller checks.
	 */
	private void pressBack() {
		play.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		play.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void backOnTheLiveViewAsksToStop() throws Exception {
		playing();
		pressBack();
		// Back shows a confirmation dialog instead of finishing; its positive button ends the
		// screen.
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(play.isFinishing());
		sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> play.isFinishing());
	}
}
