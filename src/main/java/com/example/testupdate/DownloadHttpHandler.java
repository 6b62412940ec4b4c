/*
 * Callback through which a download reports its outcome code and result data.
 */
package com.example.testupdate;

public interface DownloadHttpHandler {
	/** errorCode 0: 下载成功, data为remotePath和localPath; 1: 下载失败 **/
	public void onComplete(int errorCode, Object data);
}
