/*
 * Saves and reads a speed per position in a private SharedPreferences file, with the position
 * number appended to the key; a position with nothing saved reads as 127.
 */
package com.welbera.itwinkle.wifi.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PerferenceUtil {

	final static String PreferenceName = "com.itwinkle.light.blue.spped";
	final static String SpeedKey = "pattern.speed";
	
	public static void saveSpeed(int pos, int speed, Context context ) {
		SharedPreferences sp = context.getSharedPreferences(PreferenceName, Context.MODE_PRIVATE);
		// commit writes synchronously, so a following getSpeed sees the value.
		sp.edit().putInt(SpeedKey + pos, speed).commit();
	}
	
	public static int getSpeed( int pos, Context context ) {
		SharedPreferences sp = context.getSharedPreferences(PreferenceName, Context.MODE_PRIVATE);
		return sp.getInt(SpeedKey + pos, 127);
	}
}
