package com.telestar.utils;

import android.os.Environment;

import java.io.File;

public class FileUtils {
	private static final String APP_FOLDER = "CallRecorder";
	private static final String LOG_FILE = "log.txt";

	/**
	 * The app's log file on external storage. Its folder is made where missing.
	 */
	public static String getLogFileName() {
		File dir = new File(Environment.getExternalStorageDirectory(), APP_FOLDER);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, LOG_FILE).getAbsolutePath();
	}
}
