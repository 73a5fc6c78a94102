/*
 * Downloads an image URL in the background with HttpCGIAsyncUtil.httpGet and decodes it into a
 * drawable. On the UI thread it hands the drawable to the AsyncResult callback along with the
 * camera address and port.
 */
package object.p2pipcam.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

public class HttpImageAsyncUtil extends AsyncTask<String, Void, Drawable> {
	private static final String LOG_TAG = "HttpImageAsyncUtil";

	public interface AsyncResult {
		void ImageResult(String addr, int port, Drawable drawable);
	}

	private String addr;
	private int port;
	private AsyncResult result;

	public HttpImageAsyncUtil(String addr, int port, AsyncResult result) {
		this.addr = addr;
		this.port = port;
		this.result = result;
	}

	@Override
	protected Drawable doInBackground(String... params) {
		try {
			byte[] data = HttpCGIAsyncUtil.httpGet(params[0]);
			Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
			// decodeByteArray returns null for bytes that are not an image, and this yields null
			// just as a network failure does.
			return bmp == null ? null : new BitmapDrawable(bmp);
		} catch (Exception e) {
			Log.d(LOG_TAG, addr + ":" + port + " " + e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(Drawable drawable) {
		// The callback is skipped on any failure.
		if (drawable != null) {
			result.ImageResult(addr, port, drawable);
		}
	}
}
