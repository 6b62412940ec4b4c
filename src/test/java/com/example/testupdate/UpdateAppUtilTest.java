/*
 * Robolectric tests that run UpdateAppUtil.chkUpdateApp against a local HTTP server serving
 * chkapp.json and game1.apk. They check the result codes the handler queues, the dialogs shown and
 * the activities started. Each test builds the JSON from channel entries, waits on the queue with
 * next, and then idles the main looper so posted UI work runs. The server binds a fixed port, so
 * tearDown must stop it before the next test can serve again.
 */
package com.example.testupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateAppUtilTest {
	/**
	 * Base URL of the server started by serve; channel builds every updateUrl from it.
	 */
	static final String SERVER = "http://127.0.0.1:18080/";
	/**
	 * The handler fills this from whatever thread reports, and next drains it in arrival order.
	 */
	private final BlockingQueue<Integer> codes = new LinkedBlockingQueue<Integer>();
	private final UpdateHandler handler = (errorCode, data) -> codes.add(errorCode);
	private HttpServer server;
	private Activity activity;

	/* 在127.0.0.1:18080上提供文件，路径为文件名 */
	static HttpServer serve(final Map<String, byte[]> files) throws IOException {
		// Port 18080 must match SERVER, and a second server cannot bind it while another still
		// runs.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
		server.createContext("/", exchange -> {
			// Strips the leading slash, so a request for /chkapp.json looks up the key
			// chkapp.json.
			byte[] body = files.get(exchange.getRequestURI().getPath().substring(1));
			// Unknown paths get 404 with length -1, which sends no body.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	static String channel(String packageName, String appType, String channelId, String sdkId,
			String versionCode, String updateWay) {
		// Builds single-quoted JSON whose condition pins versionName 1.0.0 and an empty imei, with
		// updateUrl pointing at game1.apk on the local server.
		return String.format("{'packageName':'%s','appType':'%s','condition':{'channelId':'%s','sdkId':'%s',"
				+ "'versionName':'1.0.0','versionCode':'%s','imei':''},'updateWay':'%s','updateUrl':'%sgame1.apk','dialog':'0'}",
				packageName, appType, channelId, sdkId, versionCode, updateWay, SERVER);
	}

	/**
	 * Package, app type, channel 1001, SDK 2001 and version code 2 are the values the tests treat
	 * as a match.
	 */
	static String matching(String updateWay) {
		return channel("com.example.testupdate", "Android", "1001", "2001", "2", updateWay);
	}

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A plain Activity serves as the context, so the dialogs it shows and the intents it
		// starts can be read from its shadow.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	private void check(String... channels) throws IOException {
		String json = "{'channels':[" + String.join(",", channels)
				+ "],'dialogs':[{'title':'新版本','message':'请更新','btnCancel':'取消','btnConfirm':'更新'}]}";
		// Storing the server in the field lets tearDown stop it.
		server = serve(Map.of("chkapp.json", json.getBytes(), "game1.apk", "APK".getBytes()));
		UpdateAppUtil.chkUpdateApp(activity, "1001", "2001", handler);
	}

	/* 等待handler收到n个结果，再运行主线程的消息 */
	private List<Integer> next(int n) throws InterruptedException {
		List<Integer> got = new ArrayList<Integer>();
		// Each poll waits up to 5 s. A timeout ends the loop and returns a list shorter than n,
		// which is how next(3) proves only two codes arrive.
		for (Integer code; got.size() < n && (code = codes.poll(5, TimeUnit.SECONDS)) != null;) {
			got.add(code);
		}
		// UI work the check posted, such as dialogs, runs only after the codes have arrived.
		shadowOf(Looper.getMainLooper()).idle();
		return got;
	}

	/* 点击确认按钮，等待启动的Intent */
	private Intent confirm() throws InterruptedException {
		// A dialog must already be showing; the click starts work whose intent may appear only
		// after a delay.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent started = null;
		// Polls up to 100 times at 50 ms, about 5 s, idling the looper each round; it returns null
		// if nothing starts.
		for (int i = 0; i < 100 && started == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			started = shadowOf(activity).getNextStartedActivity();
		}
		return started;
	}

	@Test
	public void matchesPackageChannelSdkAppTypeVersionCodeAndImei() throws Exception {
		// The first five entries each differ from matching in a single field: channel, SDK, app
		// type, package or version code. The last differs only in imei, so no entry leads to an
		// update.
		check(channel("com.example.testupdate", "Android", "9999", "2001", "2", "web"),
				channel("com.example.testupdate", "Android", "1001", "9999", "2", "web"),
				channel("com.example.testupdate", "iOS", "1001", "2001", "2", "web"),
				channel("com.example.other", "Android", "1001", "2001", "2", "web"),
				channel("com.example.testupdate", "Android", "1001", "2001", "1", "web"),
				matching("web").replace("'imei':''", "'imei':'123'"));
		/* 整个JSON只有一个结果 */
		assertEquals(Arrays.asList(UpdateHandler.DOWNLOAD_SUCCESS, UpdateHandler.NO_NEED_UPDATE), next(3));
		// The check keeps the downloaded JSON in the app's files directory.
		assertTrue(new File(activity.getFilesDir(), "chkapp.json").exists());
	}

	@Test
	public void versionNameIsTheHighestVersionThatNeedsTheUpdate() throws Exception {
		// The installed versionName 1.1 is above the condition's 1.0.9, so the check reports that
		// no update is needed.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.versionName = "1.1";
		check(matching("web").replace("1.0.0", "1.0.9"));
		assertEquals(Arrays.asList(UpdateHandler.DOWNLOAD_SUCCESS, UpdateHandler.NO_NEED_UPDATE), next(2));
	}

	@Test
	public void reportsMissingStorageDownloadErrorMalformedJsonAndNoUrl() throws Exception {
		// With storage removed, the check reports NO_SD_CARD before any download.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		UpdateAppUtil.chkUpdateApp(activity, "1001", "2001", handler);
		assertEquals(Arrays.asList(UpdateHandler.NO_SD_CARD), next(1));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// No server is listening yet, so fetching the JSON fails.
		UpdateAppUtil.chkUpdateApp(activity, "1001", "2001", handler);
		assertEquals(Arrays.asList(UpdateHandler.DOWNLOAD_ERR), next(1));

		server = serve(Map.of("chkapp.json", "{}".getBytes()));
		UpdateAppUtil.chkUpdateApp(activity, "1001", "2001", handler);
		// The empty object downloads but has no channels, so a second, error code follows.
		assertEquals(Arrays.asList(UpdateHandler.DOWNLOAD_SUCCESS, UpdateHandler.DOWNLOAD_ERR), next(2));

		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.applicationInfo.metaData.putString("KYCHKURL", "");
		UpdateAppUtil.chkUpdateApp(activity, "1001", "2001", handler);
		assertEquals(Arrays.asList(UpdateHandler.NO_UPDATE_JSONURL), next(1));
		assertEquals("检测APP更新错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.applicationInfo.metaData = null;
		UpdateAppUtil.chkUpdateApp(activity, "1001", "2001", handler);
		assertEquals(Arrays.asList(UpdateHandler.NO_UPDATE_JSONURL), next(1));
	}

	@Test
	public void internalUpdateInstallsTheDownloadedApkOrCancels() throws Exception {
		// A stale file with the same name shows that the install intent points at the freshly
		// downloaded bytes.
		Files.write(Paths.get(Environment.getExternalStorageDirectory().getPath(), "game1.apk"), "OLD APK".getBytes());
		check(matching("internal"));
		assertEquals(Arrays.asList(UpdateHandler.DOWNLOAD_SUCCESS, UpdateHandler.NEED_UPDATE), next(2));
		Intent install = confirm();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("game1.apk", install.getData().getLastPathSegment());
		// The file at the intent's path must hold the served body, not the stale one.
		assertArrayEquals("APK".getBytes(), Files.readAllBytes(Paths.get(install.getData().getPath())));

		// A second check shows the dialog again. Declining must show the cancel toast and leave
		// the activity running.
		UpdateAppUtil.chkUpdateApp(activity, "1001", "2001", handler);
		next(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("取消更新", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void webUpdateOfTheFirstMatchingChannelOpensTheUpdateUrl() throws Exception {
		// Both entries match, and the web one comes first, so the URL is opened instead of an
		// install.
		check(matching("web"), matching("internal"));
		next(2);
		Intent view = confirm();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(SERVER + "game1.apk", view.getDataString());
	}
}
