/*
 * Helpers for local picture paths: the external storage root, a file existence check, and a file
 * name derived from a URL.
 */
package com.telvavio.tool;

import android.os.Environment;

import java.io.File;

public class FileTool {

	/**
	 * 获取SD卡的完整路径
	 * 
	 * @return SD卡路径
	 */
	public static String getSDCardPath() {
		String sdCardPath = "";

		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		// When external storage is not mounted, the result is an empty string.
		if (sdCardExist) {
			File path = Environment.getExternalStorageDirectory();
			sdCardPath = path.toString();
		}
		return sdCardPath;
	}

	/**
	 * 检查图片在制定路径是否存在
	 * 
	 * @param filePath路径+文件名
	 * @return 存在为true，否则为false
	 */
	public static boolean checkFileExist(String filePath) {
		boolean isOK = false;
		File file = new File(filePath);
		if (file.exists()) {
			isOK = true;
		}
		return isOK;
	}

	/**
	 * 获取URL的文件名称
	 * 
	 * @param url资源路径
	 * @return 从路径中截取出来的文件名
	 */
	public static String getFileNameFromURL(String url) {
		int colonPosition = url.indexOf(":");

		String fileName = url.substring(colonPosition + 1).replaceAll("/", "");

		return fileName;
	}
}
