/*
 * Fetches a URL with HTTP GET off the UI thread and decodes the body as UTF-8. On the UI thread it
 * passes that text to an HttpCGiResult callback, tagged with the camera address and port given at
 * construction. CgiUtil and HttpImageAsyncUtil also use its static httpGet.
 */
package object.p2pipcam.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpCGIAsyncUtil extends AsyncTask<String, Void, String> {
	private static final String LOG_TAG = "HttpCGIAsyncUtil";

	public interface HttpCGiResult {
		void HttpCGiResult(String addr, int port, String response);
	}

	private String addr;
	private int port;
	private HttpCGiResult result;

	public HttpCGIAsyncUtil(String addr, int port, HttpCGiResult result) {
		this.addr = addr;
		this.port = port;
		this.result = result;
	}

	static byte[] httpGet(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url)
				.openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		// The whole body is read into memory; disconnect runs in finally, so a failed read still
		// frees the connection.
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			return out.toByteArray();
		} finally {
			conn.disconnect();
		}
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			return new String(httpGet(params[0]), "UTF-8");
		} catch (Exception e) {
			Log.d(LOG_TAG, addr + ":" + port + " " + e);
			// Any failure becomes an empty string, so the callback still fires.
			return "";
		}
	}

	@Override
	protected void onPostExecute(String response) {
		result.HttpCGiResult(addr, port, response);
	}
}
