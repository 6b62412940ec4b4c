/*
 * Helpers that fetch an update APK into external storage and open the package installer on it, or
 * hand an update URL to a viewer activity. downloadForAutoInstall first removes any earlier file
 * of the same name and shows the title as a short message. It then starts the download through
 * UpdateAppUtil and, on success, posts the install intent to the main looper.
 */
package com.example.testupdate;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import java.io.File;

public class DownloadAppUtils {

	/* 删除文件 */
	public static void deleteFile(String path) {
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}

	/* 下载APK到外部存储，下载完成后打开安装界面 */
	public static void downloadForAutoInstall(final Context context,
			String url, String fileName, String title) {
		final File file = new File(Environment.getExternalStorageDirectory(),
				fileName);
		deleteFile(file.getAbsolutePath());
		UpdateAppUtil.showShort(title);
		UpdateAppUtil.downloadAsyn(url, file.getAbsolutePath(),
				new DownloadHttpHandler() {
					@Override
					public void onComplete(int errorCode, Object data) {
						// Code 1 means the download failed, and the user gets a short message; any
						// other code goes on to install.
						if (errorCode == 1) {
							UpdateAppUtil.showShort("下载更新apk包失败");
							return;
						}
						// Posting to the context's main looper starts the installer on the UI
						// thread, whichever thread delivered the callback.
						new Handler(context.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(file),
										"application/vnd.android.package-archive");
								context.startActivity(intent);
							}
						});
					}
				});
	}

	/* 用浏览器打开更新页面 */
	public static void downloadForWebView(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
