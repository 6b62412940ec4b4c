/*
 * Callback for UpdateAppUtil.chkUpdateApp: onComplete receives one of these codes plus either a
 * message string or, for DOWNLOAD_SUCCESS, a map of paths.
 */
package com.example.testupdate;

public interface UpdateHandler {
	/** 需要更新 **/
	public static final int NEED_UPDATE = 100;
	/** 不需要更新 **/
	public static final int NO_NEED_UPDATE = 101;
	/** 没有内存卡 **/
	public static final int NO_SD_CARD = 102;
	/** 本地配置文件为空 **/
	public static final int NO_UPDATE_JSONURL = 103;
	/** 下载数据错误 **/
	public static final int DOWNLOAD_ERR = 104;
	/** 下载数据成功 **/
	public static final int DOWNLOAD_SUCCESS = 105;
	public void onComplete(int errorCode, Object data);
}
