/*
 * Builds the text strings sent as commands. Each short is written as two hex digits, the password
 * follows with every character shifted down by 10, and PRE or a caller's prefix goes in front. The
 * Context overloads first read the stored password from SharePreferenceUtil.
 */
package com.welbera.itwinkle.wifi.cmds;

import android.content.Context;

import com.welbera.itwinkle.wifi.util.SharePreferenceUtil;

public class CMDObject {
	static String PRE = "kleCMD";
	static String RAY = "kleSet";
	
	public static String getCmd(Context context , short[] cmd) {
		String pwd = SharePreferenceUtil.getPwd(context);
		return getCmd(cmd , pwd);
	}
	
	public static String getCmd(Context context ,String pre , short[] cmd) {
		String pwd = SharePreferenceUtil.getPwd(context);
		return getCmd(cmd , pre , pwd);
	}
	
	public static String getCmd(String pre , short[] cmd , String pwd) {
		return getCmd(cmd , pre , pwd);
	}
	
	public static String getCmd(short[] cmd , String pwd) {
		int len = cmd.length;
		char[] buffer = new char[len * 2];
		for(int i=0;i<len;i++) {
			short b = cmd[i];
			// Dividing by 16 gives the two digits, so 254 gives 15 and 14, written "fe". charAt(0)
			// keeps one character per digit, so only values 0 to 255 map to exactly their two hex
			// digits.
			int h = b / 16;
			int l = b % 16;
			char c_h = Integer.toHexString(h).charAt(0); 
			char c_l = Integer.toHexString(l).charAt(0);
			buffer[i * 2] = c_h;
			buffer[i * 2 + 1] = c_l; 
		}
		char[] pwds = encodePwd(pwd);
		String _pwd = new String(pwds);
		String data = new String(buffer ,0, buffer.length);
		return PRE + data + _pwd;
	}
	
	/**
	 * Uses the same encoding as the public two-argument form, but puts the caller's prefix in
	 * place of PRE.
	 */
	private static String getCmd(short[] cmd , String pre,String pwd) {
		int len = cmd.length;
		char[] buffer = new char[len * 2];
		for(int i=0;i<len;i++) {
			short b = cmd[i];
			int h = b / 16;
			int l = b % 16;
			char c_h = Integer.toHexString(h).charAt(0); 
			char c_l = Integer.toHexString(l).charAt(0);
			buffer[i * 2] = c_h;
			buffer[i * 2 + 1] = c_l; 
		}
		char[] pwds = encodePwd(pwd);
		String _pwd = new String(pwds);
		String data = new String(buffer ,0, buffer.length);
		return pre + data + _pwd;
	}
	
	public static String getCmd(Context context , String nowPwd ,String pre) {
		String originPwd = SharePreferenceUtil.getPwd(context);
		return getCmd(originPwd, nowPwd , pre);
	}
	
	/**
	 * Builds "a8", then each new-password character minus 10 in hex ('5' is 53, minus 10 is 43,
	 * giving "2b"), then the old password through encodePwd. An empty prefix falls back to PRE.
	 */
	public static String getCmd(String originPwd ,String nowPwd ,String pre) {
		StringBuffer sb = new StringBuffer("a8");
		int l = nowPwd.length();
		for(int i=0;i<l;i++) {
			char ch = nowPwd.charAt(i);
			int ascii = ch;
			sb.append(Integer.toHexString(ascii - 10));
		}
		char[] pwds = encodePwd(originPwd);
		sb.append(pwds);
		return pre.isEmpty() ? PRE + sb.toString() : pre + sb.toString();
	}
	
	public static String getCmd(String value) {
		return RAY + value;
	}
	
	/**
	 * Shifts each character down by 10, so 'a' (97) becomes 'W' (87). An empty password gives an
	 * empty array.
	 */
	private static char[] encodePwd(String pwd) {
		int l = pwd.length();
		char[] pwds = new char[l];
		for(int i =0;i<l;i++){
			char ch = pwd.charAt(i);
			int ch_ascii = ch;
			pwds[i] = (char)(ch_ascii - 10);
		}
		return pwds;
	}
}
