/*
 * Keeps app settings and one-time flags in one private SharedPreferences file. It holds the saved
 * SSID and its key, a device password, a stored IP, a light-state JSON string, and flags for
 * initialization, first run, local Wi-Fi, the guides and the help dialog. Each method reads,
 * writes or removes fixed keys. Writers use apply, so the in-memory value changes at once and the
 * disk write happens in the background. Readers return fixed defaults when a key is absent, and
 * these defaults decide how a fresh install behaves.
 */
package com.welbera.itwinkle.wifi.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreferenceUtil {
	private static final String SHARE_NAME = "com.android.itwinkle.wifi.ssid";
	private static final String SHARE_SSID = "ssid";
	private static final String SHARE_KEY = "key";
	private static final String WiFi_Initalized = "iTwinkle_WiFi_Initalized";
	/**
	 * Kept apart from SHARE_KEY, so savePwd and saveSSID never overwrite each other's values.
	 */
	private static final String PWD_KEY = "password";
	private static final String FIRST_RUN_APP = "first_run_app";
	private static final String iTwinkeIP = "iTwinkle_ip";
	private static final String LIGHT_STATE = "light_state";
	private static final String LOCAL_WIFI_OK = "local_wifi_ok";
	private static final String MY_COLOR_GUIDE = "my_color_guide";
	private static final String CUSTOM_MODE_GUIDE_PRE = "custom_pattern_guide_pre";
	private static final String CUSTOM_MODE_GUIDE = "custom_pattern_guide";
	private static final String New_Custom_Pattern_Guide = "new_custom_pattern_guide";
	private static final String AUTO_SHOW_HELP_DIALOG = "auto_show_help_dialog";
 	
	/**
	 * Both values go through one editor, so they are applied together.
	 */
	public static void saveSSID(Context context, String ssid, String pwd) {
		SharedPreferences share = context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = share.edit();
		
		editor.putString(SHARE_SSID, ssid);
		editor.putString(SHARE_KEY, pwd);
		
		editor.apply();
	}
	
	/**
	 * Returns a two-element array, SSID first, then key; either is an empty string when nothing is
	 * saved, never null.
	 */
	public static String[] getSSID(Context context) {
		SharedPreferences share = context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
		return new String[]{share.getString(SHARE_SSID, ""), share.getString(SHARE_KEY, "")};		
	}
	
	/**
	 * Removes only the SSID and its key; the other keys in the file stay.
	 */
	public static void removeSSID(Context context) {
		SharedPreferences share = context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
		
		share.edit().remove(SHARE_SSID).remove(SHARE_KEY).apply();
	}
	
	public static void saveWiFiInitalized( Context context, boolean isInitalized ) {
		SharedPreferences share = context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
		share.edit().putBoolean(WiFi_Initalized, isInitalized).apply();
	}
	
	/**
	 * Reads false until saveWiFiInitalized stores a value.
	 */
	public static boolean getWiFiInitalized( Context context ) {
		SharedPreferences share = context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
		return share.getBoolean(WiFi_Initalized, false);
	}
	
	public static String getPwd(Context context) {
		SharedPreferences share = context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
		// Falls back to a fixed default when no password has been saved.
		return share.getString(PWD_KEY, "2015");
	}
	
	public static void savePwd(Context context, String pwd) {
		SharedPreferences share = context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
		share.edit().putString(PWD_KEY, pwd).apply();
	}
	
	/**
	 * Stores false, so isFirstRunApp reports true only until this is called once.
	 */
	public static void firstRunApp(Context context) {
		SharedPreferences share = context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
		share.edit().putBoolean(FIRST_RUN_APP, false).apply();
	}
	
	public static boolean isFirstRunApp(Context context) {
		SharedPreferences share = context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
		return share.getBoolean(FIRST_RUN_APP, true);
	}
	
	public static void saveLocalIp( Context context, String ip ) {
		SharedPreferences share = context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
		share.edit().putString(iTwinkeIP, ip).apply();
	}
	
	public static String getLocalIp( Context context ) {
		SharedPreferences share = context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
		// Falls back to a fixed default address when none has been saved or after removeLocalIp.
		return share.getString(iTwinkeIP, "192.168.1.1");
	}
	
	public static void removeLocalIp( Context context ) {
		SharedPreferences share = context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
		share.edit().remove(iTwinkeIP).apply();
	}
	
	public static void saveLightState( Context context, String json ) {
		SharedPreferences share = context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
		share.edit().putString(LIGHT_STATE, json).apply();
	}
	
	public static String getLightState( Context context ) {
		SharedPreferences share = context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
		// Returns null when nothing is saved, so callers must check before parsing the JSON.
		return share.getString(LIGHT_STATE, null);
	}
	
	public static void removeLightState( Context context ) {
		SharedPreferences share = context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
		share.edit().remove(LIGHT_STATE).apply();
	}
	
	public static void setLocalWifiOk(Context context, boolean isOk) {
		SharedPreferences share = context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
		share.edit().putBoolean(LOCAL_WIFI_OK, isOk).apply();
	}
	
	public static boolean getLocalWifiOk( Context context ) {
		SharedPreferences share = context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
		// Reads false until setLocalWifiOk stores a value.
		return share.getBoolean(LOCAL_WIFI_OK, false);
	}
	
	public static void setMyColorGuide(Context context, boolean isSeen) {
		SharedPreferences share = context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
		share.edit().putBoolean(MY_COLOR_GUIDE, isSeen).apply();
	}
	
	public static boolean MyColorGuideSeen( Context context ) {
		SharedPreferences share = context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
		// A guide counts as unseen until setMyColorGuide(true) is called.
		return share.getBoolean(MY_COLOR_GUIDE, false);
	}
	
	public static void setCustomModeGuidePreSeen(Context context, boolean isSeen) {
		SharedPreferences share = context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
		share.edit().putBoolean(CUSTOM_MODE_GUIDE_PRE, isSeen).apply();
	}
	
	public static boolean isCustomModeGuidePreSeen( Context context ) {
		SharedPreferences share = context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
		// The pre-guide and the custom mode guide use separate keys, so each must be marked on its
		// own.
		return share.getBoolean(CUSTOM_MODE_GUIDE_PRE, false);
	}
	
	public static boolean isNewCustomPatternGuideSeen( Context context ) {
		SharedPreferences share = context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
		// Reads false until setNewCustomPatternGuideSeen stores a value.
		return share.getBoolean(New_Custom_Pattern_Guide, false);
	}
	
	public static void setNewCustomPatternGuideSeen(Context context, boolean isSeen) {
		SharedPreferences share = context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
		share.edit().putBoolean(New_Custom_Pattern_Guide, isSeen).apply();
	}
	
	public static void setCustomModeGuideSeen(Context context, boolean isSeen) {
		SharedPreferences share = context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
		share.edit().putBoolean(CUSTOM_MODE_GUIDE, isSeen).apply();
	}
	
	public static boolean isCustomModeGuideSeen( Context context ) {
		SharedPreferences share = context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
		// Reads false until setCustomModeGuideSeen stores a value.
		return share.getBoolean(CUSTOM_MODE_GUIDE, false);
	}
	
	public static boolean isAutoShowHelpDialog( Context context ) {
		SharedPreferences share = context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
		// Defaults to true, so the help dialog keeps showing until setAutoShowHelpDialog stores
		// false.
		return share.getBoolean(AUTO_SHOW_HELP_DIALOG, true);
	}
	
	public static void setAutoShowHelpDialog( Context context, boolean autoShowHelpDialog ) {
		SharedPreferences share = context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
		share.edit().putBoolean(AUTO_SHOW_HELP_DIALOG, autoShowHelpDialog).apply();
	}
}
