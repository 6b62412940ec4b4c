/*
 * Checks whether the running app should be updated. chkUpdateApp stores the app's package name,
 * version name and code, channel and SDK ids and device id in static fields, reads the config URL
 * from manifest meta-data, and downloads that JSON on a background thread. After a successful
 * download, parseJson matches the "channels" entries against the stored fields and shows a dialog
 * from the "dialogs" entry that the first match points to. Results reach the caller only through
 * UpdateHandler codes. All state is static and shared, so chkUpdateApp must run before the
 * parsing, dialog and lookup helpers, which read gameContext.
 */
package com.example.testupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAppUtil {
	private static String TAG = "UpdateAppUtil";
	/**
	 * Set by chkUpdateApp and cast to Activity for every UI-thread dialog, so callers must pass an
	 * Activity or a ClassCastException follows.
	 */
	static Context gameContext = null;
	private static String gamePackageName = "";
	private static String gameChannelId = "";
	private static String gameSdkId = "";
	private static String gameVersionName = "";
	private static String gameVersionCode = "";
	private static String gameImei = "";
	/**
	 * Filled from the matched channel's "updateUrl" and read later by the dialog's confirm button.
	 */
	static String jsonApkPath = "";
	private static String jsonUpdateWay = "";

	private static TelephonyManager tm;
	

	private static String remotePath = "";
	private static String localFile = "";

	public static void setremotePath(String remotePath) {
		UpdateAppUtil.remotePath = remotePath;
	}

	/* 检测APP是否需要更新 */
	public static void chkUpdateApp(final Context context, String channelId,
			String sdkId, final UpdateHandler updateHandler) {

		// Must be assigned before the getters below, which return null while gameContext is null.
		gameContext = context;

		gamePackageName = getPackageName();
		gameChannelId = channelId;
		gameSdkId = sdkId;
		gameVersionName = getVersionName();
		gameVersionCode = getVersionCode();
		gameImei = getImei();
		// A missing or empty meta-data value leads to the NO_UPDATE_JSONURL branch.
		remotePath = getMainXML("KYCHKURL"); // json路径

		// If external storage is not mounted, the check stops with NO_SD_CARD, even though the
		// JSON itself is saved under the app's internal files directory.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			localFile = gameContext.getFilesDir().getAbsolutePath()
					+ File.separator + "chkapp.json";

			// download writes through RandomAccessFile without truncating, so deleting the old
			// copy keeps bytes from a longer earlier file from trailing the new content.
			DownloadAppUtils.deleteFile(localFile);

			Log.d(TAG, "download start :" + remotePath + "," + localFile);
			if (remotePath != null && !remotePath.equals("")) {
				// The callback runs on the worker thread started by downloadAsyn, so updateHandler
				// and parseJson are called off the UI thread.
				UpdateAppUtil.downloadAsyn(remotePath, localFile,
						new DownloadHttpHandler() {
							@Override
							public void onComplete(int errorCode, Object data) {
								Log.d(TAG, "download complete :" + remotePath
										+ "," + localFile);

								if (errorCode == 1) {
									// Error code 1 is downloadAsyn's failure code, and data is
									// then the string "download error.".
									updateHandler.onComplete(
											UpdateHandler.DOWNLOAD_ERR, data);
								} else {
									// On success the handler is called twice: first with
									// DOWNLOAD_SUCCESS and the path map, then with parseJson's
									// NEED_UPDATE, NO_NEED_UPDATE or DOWNLOAD_ERR.
									updateHandler
											.onComplete(
													UpdateHandler.DOWNLOAD_SUCCESS,
													data);
									parseJson(localFile, updateHandler);
								}
							}
						});
			} else {
				// The result is reported before the error dialog is posted to the UI thread.
				updateHandler.onComplete(UpdateHandler.NO_UPDATE_JSONURL,
						"no url");
				((Activity) gameContext).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						AlertDialog.Builder normalDialog = new AlertDialog.Builder(
								gameContext);
						normalDialog.setTitle("检测APP更新错误");
						normalDialog.setMessage("本地配置josnUrl为空,无法检测APK更新");
						normalDialog.show();
					}
				});
			}

		} else {
			Log.i(TAG, "没有SD卡");
			updateHandler.onComplete(UpdateHandler.NO_SD_CARD, "no sd card");
		}

	}

	
	
	
	// 将要使用json解析出来的url路径与本地本地数据比较，判断APP是否需要更新
	@SuppressWarnings("deprecation")
	private static void parseJson(String localFile,
			final UpdateHandler updateHandler) {
		// ReadFile returns "" on an IO failure, and parsing "" throws JSONException, which is
		// reported as DOWNLOAD_ERR.
		String sets = ReadFile(localFile);
		try {
			JSONObject myJsonObject = new JSONObject(sets);
			JSONArray channelsArray = myJsonObject.getJSONArray("channels");

			// Entries are tested in order; the first one passing every check wins and returns, so
			// later entries are never read.
			for (int i = 0; i < channelsArray.length(); i++) {
				JSONObject channelObj = channelsArray.getJSONObject(i);

				String jsonPackageName = channelObj.getString("packageName");

				String jsonAppType = channelObj.getString("appType");

				// Both fields must match exactly before the conditions are read. A missing key
				// makes getString throw, which aborts the whole loop into DOWNLOAD_ERR.
				if (jsonPackageName.equals(gamePackageName)
						&& jsonAppType.equals("Android")) { // 判断包名是否一致
					Log.d(TAG, "gamePackageName:" + gamePackageName);
					JSONObject jsonCondition = channelObj
							.getJSONObject("condition");

					// Each condition passes when its config value is "", which acts as a wildcard.
					// versionName and versionCode act as upper bounds on the installed version.
					boolean isSameChannelId = chkChannelId(jsonCondition
							.getString("channelId")); // 判断渠道号，sdk
														// id是否一致，版本要大于本地版本，VersionCode要大于本地版本号
					boolean isSameSdkId = chkSDKId(jsonCondition
							.getString("sdkId"));
					boolean isRightVersionName = chkVersionName(jsonCondition
							.getString("versionName"));
					boolean isRightVersionCode = chkVersionCode(jsonCondition
							.getString("versionCode"));
					boolean isRightImei = chkImei(jsonCondition
							.getString("imei"));

					if (isSameChannelId && isSameSdkId && isRightVersionName
							&& isRightVersionCode && isRightImei) {

						jsonUpdateWay = channelObj.getString("updateWay"); // 下载类型，包括下载到本地，和打开外部浏览器

						jsonApkPath = channelObj.getString("updateUrl");// 获取安装文件路径

						// "dialog" holds a string index into the top-level "dialogs" array. A
						// non-numeric value throws NumberFormatException and an out-of-range one
						// throws JSONException; both are caught below.
						int jsonDialog = Integer.parseInt(channelObj
								.getString("dialog"));// 获取要显示弹窗的数组角标

						JSONArray dialogArray = myJsonObject
								.getJSONArray("dialogs");
						JSONObject dialogObj = dialogArray
								.getJSONObject(jsonDialog);// 读取是否需要更新的文本
						String dialogTitle = dialogObj.getString("title");
						String dialogMessage = dialogObj.getString("message");
						String btnCancel = dialogObj.getString("btnCancel");
						String btnConfirm = dialogObj.getString("btnConfirm");

						// The dialog is only posted to the UI thread, so NEED_UPDATE is reported
						// before the user picks a button.
						showNormalDialog(dialogTitle, dialogMessage, btnConfirm,
								btnCancel, jsonUpdateWay);

						updateHandler.onComplete(UpdateHandler.NEED_UPDATE,
								"need update");
						return;

					} else {
						Log.d(TAG, "&& Don't need update channelId:"
								+ isSameChannelId);
					}

				} else {
					Log.d(TAG, "|| Don't need update");
				}
			}
			// Reached when no channel passed every check, including when "channels" is empty.
			updateHandler.onComplete(UpdateHandler.NO_NEED_UPDATE,
					"Don't need update");

		} catch (JSONException | NumberFormatException e) {
			updateHandler.onComplete(UpdateHandler.DOWNLOAD_ERR, e.toString());
		}
	}

	/*
	 * 判断渠道号
	 */
	private static boolean chkChannelId(String chk) {
		// An empty config value matches any channel; otherwise it needs exact, case-sensitive
		// equality with the channelId given to chkUpdateApp.
		if (chk.equals("")) {
			return true;
		} else if (gameChannelId.equals(chk)) {
			return true;
		} else {
			return false;
		}
	}

	/*
	 * 判断SDK id
	 */
	private static boolean chkSDKId(String chk) {
		// Uses the same wildcard-or-exact rule as chkChannelId, against the sdkId given to
		// chkUpdateApp.
		if (chk.equals("")) {
			return true;
		} else if (gameSdkId.equals(chk)) {
			return true;
		} else {
			return false;
		}
	}

	/*
	 * 判断版本号
	 */
	private static boolean chkVersionName(String maxName) {
		boolean isRightVersion = true;

		if (!maxName.equals("")) {
			// 缺少的部分按0计
			String[] gameVersionArray = (gameVersionName + ".0.0").split("\\.");

			// The appended ".0.0" pads short names so indexes 1 and 2 exist: "2.1" becomes
			// [2,1,0,0]. A part such as "3-beta" makes parseInt throw, and parseJson reports that
			// as DOWNLOAD_ERR.
			int gameVA = Integer.parseInt(gameVersionArray[0]);

			int gameVB = Integer.parseInt(gameVersionArray[1]);

			int gameVC = Integer.parseInt(gameVersionArray[2]);

			// 获取markName上限版本号，一般该版本号上以及最新版本
			String[] serverVersionNameArray = (maxName + ".0.0").split("\\.");

			int serverVA = Integer.parseInt(serverVersionNameArray[0]);

			int serverVB = Integer.parseInt(serverVersionNameArray[1]);

			int serverVC = Integer.parseInt(serverVersionNameArray[2]);
			
			// Compares the three parts in order and fails only when the installed version is
			// strictly greater than maxName. For example, installed 1.3.0 against max 1.2.9 fails
			// at the second part (3 > 2), while an equal 1.2.9 passes.
			if (gameVA > serverVA || gameVA == serverVA && (gameVB > serverVB
					|| gameVB == serverVB && gameVC > serverVC)) {
				isRightVersion = false;
			} else if (gameVB < serverVB) {
				Log.d(TAG, "isRightVersion:true");
			} 

		}

		return isRightVersion;
	}

	/*
	 * 判断VersionCode
	 */
	private static boolean chkVersionCode(String maxCode) {
		boolean isRightVersion = true;

		if (!maxCode.equals("")) {

			// A non-numeric config value throws NumberFormatException, which parseJson catches.
			int maxCodeI = Integer.parseInt(maxCode); // 获取配置的VersionCode上限
			int gameVCodeI = Integer.parseInt(gameVersionCode); // 获取游戏项目版本号

			// Unlike chkVersionName, an equal value fails here: installed code 12 with max 12
			// gives false, and 11 gives true.
			if (gameVCodeI >= maxCodeI) {
				isRightVersion = false;
			} 
		}
		return isRightVersion;
	}

	/*
	 * 判断IMEI
	 */
	private static boolean chkImei(String code) {
		// An empty value matches every device; otherwise the value must equal getImei's result
		// exactly.
		if (code.equals("")) {
			return true;
		} else if (code.equals(gameImei)) {
			return true;
		} else {
			return false;
		}
	}

	/*
	 * 读取json文件
	 */
	public static String ReadFile(String path) {
		BufferedReader reader = null;
		// Lines are joined with no separator, so line breaks are dropped. After an IOException,
		// whatever was read so far (possibly "") is returned.
		String laststr = "";
		try {
			File file = new File(path);
			reader = new BufferedReader(new FileReader(file));
			String tempString = null;
			int line = 1;
			// 一次读入一行，直到读入null为文件结束
			while ((tempString = reader.readLine()) != null) {
				// 显示行号
				System.out.println("line " + line + ": " + tempString);

				laststr += tempString;
				line++;
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
				}
			}
		}
		return laststr;
	}

	/**
	 * Reports 0 with a map of both paths on success, or 1 with an error string on failure, from
	 * the new thread; a null handler is skipped.
	 */
	public static void downloadAsyn(final String remotePath,
			final String localPath, final DownloadHttpHandler handler) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				if (download(remotePath, localPath)) {
					if (handler != null) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("remotePath", remotePath);
						map.put("localPath", localPath);
						handler.onComplete(0, map);
					}
				} else {
					if (handler != null) {
						handler.onComplete(1, "download error.");
					}
				}
			}
		});
		t.start();
	}

	/**
	 * 方法描述：下载远程文件
	 * 
	 * @param remotePath远程路径
	 * @param localPath本地路径
	 * @return 下载是否成功
	 * 
	 */
	public static Boolean download(String remotePath, String localPath) {
		// Returns true only after the whole stream is copied. A malformed URL, any IOException, or
		// a RuntimeException (such as a null parent when localPath has no directory) returns
		// false.
		URL url = null;
		OutputStream output = null;
		try {
			url = new URL(remotePath);
			try {
				File file = new File(localPath);
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}

				InputStream stream = url.openStream();
				RandomAccessFile oSavedFile = new RandomAccessFile(localPath,
						"rw");

				try {
					byte[] b = new byte[1024];
					int nRead = 0;
					// Copies in 1024-byte chunks until read returns -1.
					while ((nRead = stream.read(b, 0, 1024)) > 0) {
						oSavedFile.write(b, 0, nRead);
					}
				} finally {
					// Both files are closed even when a read or write fails, before the
					// IOException reaches the catch below.
					stream.close();
					oSavedFile.close();
				}
				return true;
			} catch (IOException e0) {
				e0.printStackTrace();
				return false;
			}
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			return false;
		} catch (RuntimeException e2) {
			e2.printStackTrace();
			return false;
		} finally {
			try {
				if (output != null) {
					output.close();
				} else {
					System.out.println("output is null.");
				}
				System.out.println("success");
			} catch (IOException e0) {
				System.out.println("fail");
				e0.printStackTrace();
			}
		}
	}

	private static void showNormalDialog(final String title, final String message,
			final String btnName, final String btnCancelName,
			final String updateWay) {
		((Activity) gameContext).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final AlertDialog.Builder normalDialog = new AlertDialog.Builder(
						gameContext);
				normalDialog.setTitle(title);
				// The dialog is not cancelable, so the user must choose one of the two buttons.
				normalDialog.setCancelable(false);
				normalDialog.setMessage(message);
				normalDialog.setPositiveButton(btnName,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// "internal" passes jsonApkPath to downloadForAutoInstall with
								// file name "game1.apk"; every other updateWay, including "web",
								// passes it to downloadForWebView.
								if (updateWay.equals("internal")) {

									DownloadAppUtils.downloadForAutoInstall(
											gameContext, jsonApkPath,
											"game1.apk", "下载更新apk包");

								} else if (updateWay.equals("web")) {
									DownloadAppUtils.downloadForWebView(gameContext, jsonApkPath);
								} else {
									
									DownloadAppUtils.downloadForWebView(gameContext, jsonApkPath);
								}
							}
						});
				normalDialog.setNegativeButton(btnCancelName,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// 非internal方式取消时关闭游戏
								if (updateWay.equals("internal")) {
									showShort("取消更新");
								} else {
									
									((Activity) gameContext).finish();
									System.exit(0);
								}

							}
						});
				// 显示
				normalDialog.show();
			}
		});

	}

	/**
	 * 获取主项目中对应名称的值
	 */
	public static String getMainXML(String name) {
		// Returns null when metaData or the key is absent. Bundle.getString returns null for
		// non-String values such as integers, so those are converted with String.valueOf.
		String result = null;
		
		try {
			ApplicationInfo appInfo = gameContext.getPackageManager()
					.getApplicationInfo(getPackageName(),
							PackageManager.GET_META_DATA);
			if (appInfo.metaData != null) {
				result = appInfo.metaData.getString(name);
				if(result == null && appInfo.metaData.get(name) != null){
					result = String.valueOf(appInfo.metaData.get(name));
				}
			}
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * [获取应用程序名称]
	 */
	public static String getAppName() {
		try {
			if (gameContext == null)
				return null;
			PackageManager packageManager = gameContext.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(
					gameContext.getPackageName(), 0);
			int labelRes = packageInfo.applicationInfo.labelRes;
			// A labelRes of 0 means the label is not a resource, giving "". The method returns
			// null when gameContext is unset or the package lookup fails.
			return labelRes == 0 ? "" : gameContext
					.getResources().getString(labelRes);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * [获取应用程序版本名称信息]
	 */
	public static String getVersionName() {
		try {
			if (gameContext == null)
				return null;
			PackageManager packageManager = gameContext.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(
					gameContext.getPackageName(), 0);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * [获取应用程序版本号信息]
	 */
	public static String getVersionCode() {
		try {
			if (gameContext == null)
				return null;
			PackageManager packageManager = gameContext.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(
					gameContext.getPackageName(), 0);
			// The int versionCode is turned into a string here and parsed back by chkVersionCode.
			return packageInfo.versionCode + "";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * [获取包名信息]
	 */
	public static String getPackageName() {
		try {
			if (gameContext == null)
				return null;
			PackageManager packageManager = gameContext.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(
					gameContext.getPackageName(), 0);
			return packageInfo.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取手机的imei信息
	 */
	public static String getImei() {
		String imei = "";
		try {
			// The TelephonyManager is cached in a static field after the first lookup. Any
			// exception leaves the result "", and getDeviceId itself may return null.
			if (tm == null) {
				tm = (TelephonyManager) gameContext
						.getSystemService(Context.TELEPHONY_SERVICE);
			}
			imei = tm.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return imei;
	}

	public static void showShort(final CharSequence text) {
		if (gameContext == null){
		return;
		}
		// Posts to the main looper so the toast works even when called from a worker thread;
		// nothing happens while gameContext is unset.
		new Handler(gameContext.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Toast.makeText(gameContext, text, Toast.LENGTH_SHORT)
						.show();
				System.out.println("showShort success");
			}
		}.sendEmptyMessage(0);
	}

}
