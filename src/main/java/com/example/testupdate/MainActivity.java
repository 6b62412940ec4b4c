/*
 * Starts an update check when the activity is created, using fixed channel and SDK ids, and only
 * logs the code the check reports.
 */
package com.example.testupdate;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class MainActivity extends Activity {
	/**
	 * UpdateAppUtilTest calls the check with these same ids, 1001 and 2001, when it expects a
	 * matching channel.
	 */
	static final String CHANNEL_ID = "1001";
	static final String SDK_ID = "2001";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UpdateAppUtil.chkUpdateApp(this, CHANNEL_ID, SDK_ID,
				new UpdateHandler() {
					@Override
					public void onComplete(int errorCode, Object data) {
						Log.d("MainActivity", "chkUpdateApp: " + errorCode);
					}
				});
	}
}
