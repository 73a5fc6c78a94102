/*
 * An activity whose creation adds nothing beyond BaseActivity's onCreate.
 */
package object.shazx1.client;

import android.os.Bundle;

public class RemotePictureActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
