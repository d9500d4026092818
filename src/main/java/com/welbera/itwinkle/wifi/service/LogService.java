/*
 * Started service that names a log file after the current day and makes sure its folder on
 * external storage exists. onStartCommand builds the name, creates the folder and passes the name
 * to startLogRecord. LogRecordThread clears the log buffer, runs logcat filtered to the sys111 tag
 * and appends what it reads to that file in a loop.
 */
package com.welbera.itwinkle.wifi.service;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class LogService extends Service {

	/**
	 * Evaluated once, when the class loads.
	 */
	private static final String LOG_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/itwinkle_wifi/Log";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String now = getNowDate();
		// The folder has to exist before FileWriter opens a file in it, because FileWriter does
		// not create missing parent folders.
		checkFilePathExits();
		startLogRecord(now);
		// With START_NOT_STICKY the system does not restart the service after killing it unless a
		// new start request arrives.
		return START_NOT_STICKY;
	}

	private class LogRecordThread extends Thread {

		private String mFileName;

		private File logFile;

		private Process mLogProcess;

		private boolean isRunning;

		public LogRecordThread(String fileName) {
			mFileName = fileName;
		}

		@Override
		public void start() {
			isRunning = true;
			logFile = new File(LOG_PATH, mFileName);
			try {
				Runtime.getRuntime().exec("adb logcat -c");
				mLogProcess = Runtime.getRuntime().exec("adb logcat -s sys111");
			} catch (IOException e) {
				e.printStackTrace();
			}
			super.start();
		}

		@Override
		public void run() {
			while (isRunning) {
				FileWriter writer = null;
				try {
					// Opened in append mode, so each pass adds to the same day's file.
					writer = new FileWriter(logFile, true);
					InputStream ins = mLogProcess.getInputStream();
					// Blocks until the logcat output stream ends, then closes that stream.
					String log = convertStreamToString(ins);
					writer.write(log);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (writer != null) {
						try {
							writer.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				try {
					sleep(200);
				} catch (InterruptedException e) {
					// An interrupt during sleep, such as the one stopThread sends, ends the loop.
					isRunning = false;
					e.printStackTrace();
				}
			}
		}

		private String convertStreamToString(InputStream is) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder buffer = new StringBuilder();
			String line;
			try {
				while ((line = reader.readLine()) != null) {
					buffer.append(line).append("\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return buffer.toString();
		}

		public void stopThread() {
			interrupt();
			isRunning = false;
			if (mLogProcess != null) {
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void startLogRecord(String now) {
	}

	private String getNowDate() {
		Calendar c = Calendar.getInstance();
		Date date = c.getTime();
		// Gives a year-month-day name made of digits and hyphens only, so there is one file per
		// day.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		return df.format(date);
	}

	private void checkFilePathExits() {
		File path = new File(LOG_PATH);
		if (!path.exists())
			path.mkdirs();
	}

}
