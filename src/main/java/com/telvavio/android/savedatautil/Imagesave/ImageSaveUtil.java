/*
 * Keeps launch pictures as files under Android/data/com.telvavio.travel/launch on external
 * storage, one file per URL named by FileTool, so saving, deleting and looking up the same URL
 * always address the same file.
 */
package com.telvavio.android.savedatautil.Imagesave;

import android.os.Environment;

import com.telvavio.tool.FileTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 启动图的保存、删除和路径，文件名由图片URL得出
 */
public class ImageSaveUtil {

	private static File getFile(String url) {
		File dir = new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.telvavio.travel/launch");
		return new File(dir, FileTool.getFileNameFromURL(url));
	}

	public static void savePicture(byte[] data, String url) {
		File file = getFile(url);
		file.getParentFile().mkdirs();
		try {
			FileOutputStream os = new FileOutputStream(file);
			os.write(data);
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void deletePicture(String url) {
		getFile(url).delete();
	}

	/**
	 * Returns the path even when no picture has been saved yet.
	 */
	public static String getPicturePath(String url) {
		return getFile(url).getAbsolutePath();
	}
}
