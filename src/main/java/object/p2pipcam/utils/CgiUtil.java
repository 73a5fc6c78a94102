/*
 * Sends camera CGI commands over HTTP, one at a time, from a single worker thread that start
 * launches. addCMD queues a command and wakes the worker, which takes commands in order until stop
 * or an interrupt makes nextCMD return null. When a get_camera_params.cgi command was queued with
 * needResult, its response is parsed into six integers for the CgiResult callback, which runs on
 * the worker thread.
 */
package object.p2pipcam.utils;

import android.util.Log;

import java.util.LinkedList;

public class CgiUtil {
	private static final String LOG_TAG = "CgiUtil";

	public interface CgiResult {
		void CameraParams(int resolution, int vbright, int vcontrast,
				int mode, int flip, int framerate);
	}

	private String ip;
	private int port;
	private String user;
	private String pwd;
	private CgiResult result;
	private LinkedList<Object[]> cmdList = new LinkedList<Object[]>();
	private boolean running = false;

	public CgiUtil(String ip, int port, String user, String pwd,
			CgiResult result) {
		this.ip = ip;
		this.port = port;
		this.user = user;
		this.pwd = pwd;
		this.result = result;
	}

	public void start() {
		running = true;
		new Thread() {
			@Override
			public void run() {
				Object[] cmd;
				while ((cmd = nextCMD()) != null) {
					sendCMD((String) cmd[0], (Integer) cmd[1], (Boolean) cmd[2]);
				}
			}
		}.start();
	}

	public void stop() {
		synchronized (cmdList) {
			running = false;
			cmdList.notifyAll();
		}
	}

	public void addCMD(String cgi, int type, boolean needResult) {
		synchronized (cmdList) {
			cmdList.add(new Object[] { cgi, type, needResult });
			cmdList.notifyAll();
		}
	}

	private Object[] nextCMD() {
		synchronized (cmdList) {
			while (running && cmdList.isEmpty()) {
				try {
					cmdList.wait();
				} catch (InterruptedException e) {
					return null;
				}
			}
			// After stop, any commands still queued are dropped rather than sent.
			return running ? cmdList.removeFirst() : null;
		}
	}

	private void sendCMD(String cgi, int type, boolean needResult) {
		// The cgi text must end with '?' or '&', because the credentials are appended straight
		// after it. For example, 'get_camera_params.cgi?' becomes
		// '.../get_camera_params.cgi?user=...&pwd=...'.
		String url = "http://" + ip + ":" + port + "/" + cgi + "user=" + user
				+ "&pwd=" + pwd;
		String response;
		try {
			response = new String(HttpCGIAsyncUtil.httpGet(url), "UTF-8");
		} catch (Exception e) {
			Log.d(LOG_TAG, "cmd " + type + " failed: " + e);
			return;
		}
		if (needResult && cgi.startsWith("get_camera_params.cgi")) {
			try {
				result.CameraParams(scanInt(response, "resolution"),
						scanInt(response, "vbright"),
						scanInt(response, "vcontrast"),
						scanInt(response, "mode"), scanInt(response, "flip"),
						scanInt(response, "framerate"));
			} catch (NumberFormatException e) {
				Log.d(LOG_TAG, "bad camera params: " + response);
			}
		}
	}

	/**
	 * Finds 'name=value' among the ';'-separated items after removing 'var', so 'var flip=3;'
	 * yields 3. A missing or non-numeric value throws NumberFormatException, which makes sendCMD
	 * skip the callback.
	 */
	private static int scanInt(String response, String name) {
		for (String item : response.split(";")) {
			item = item.replace("var", "").trim();
			if (item.startsWith(name + "=")) {
				return Integer.parseInt(item.substring(name.length() + 1).trim());
			}
		}
		throw new NumberFormatException(name + " missing");
	}
}
