/*
 * Base class for the client's activities. It adds helpers for short and long toasts, string
 * lookup, a storage check, and an exit confirmation dialog whose OK button broadcasts an action.
 */
package object.shazx1.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.Toast;

public class BaseActivity extends Activity {

	public void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	public void showToastLong(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
	}

	public String returnString(int resId) {
		return getResources().getString(resId);
	}

	public boolean hasSdcard() {
		// Any storage state other than removed, such as unmounted, counts as present.
		return !Environment.getExternalStorageState().equals(
				Environment.MEDIA_REMOVED);
	}

	public void showSureDialog(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.exit_alert);
		builder.setPositiveButton(R.string.str_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// IPMainActivity2 registers for this 'back' action and finishes both
						// itself and its open child screen.
						context.sendBroadcast(new Intent("back"));
					}
				});
		builder.setNegativeButton(R.string.str_cancel, null);
		builder.show();
	}
}
