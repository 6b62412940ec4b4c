/*
 * Launches MainActivity against a local server that serves the stub chkapp.json. It then checks
 * that the update dialog built from the matching channel shows the expected title and message.
 */
package com.example.testupdate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsTheDialogThatTheMatchingChannelNames() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Reuses UpdateAppUtilTest.serve on the fixed port 18080; the finally block stops the
		// server so later tests can bind that port again.
		HttpServer server = UpdateAppUtilTest.serve(
				Map.of("chkapp.json", Files.readAllBytes(Paths.get("stubs/chkapp.json"))));
		try {
			Robolectric.buildActivity(MainActivity.class).setup();
			AlertDialog dialog = null;
			// The dialog can appear only after background work finishes. The loop idles the main
			// looper every 50 ms for up to 100 rounds, about 5 s; if no dialog appears, dialog
			// stays null and the asserts fail.
			for (int i = 0; i < 100 && dialog == null; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
				dialog = ShadowAlertDialog.getLatestAlertDialog();
			}
			assertEquals("必须更新", shadowOf(dialog).getTitle().toString());
			assertEquals("请更新到最新版本后再进入游戏", shadowOf(dialog).getMessage().toString());
		} finally {
			server.stop(0);
		}
	}
}
