/*
 * Packs a colour into five values once, at construction: an opcode of 0x28 when saving and 0x18
 * otherwise, the alpha clamped to 1..254, then blue, green and red cut to 4 bits each.
 */
package com.welbera.itwinkle.wifi.cmds;

import android.graphics.Color;

public class ColorCommand extends Command {

	private short[] buffer = new short[5];
	private boolean isSave;
	
	public ColorCommand (int color,boolean isSave) {
		this.isSave = isSave;
		init(color);
	}
	
	public ColorCommand (int color) {
		isSave = true;
		init(color);
	}
	
	private void init(int color) {
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		// Shifting right by 4 keeps the top nibble, so 0xFF becomes 15 and anything below 16
		// becomes 0.
		int b = blue >> 4;
		int g = green >> 4;
		int r = red >> 4;
		int a = Color.alpha(color);
		if(a <= 0) {
			a = 1;
		}
		if(a > 254) {
			a = 254;
		}
		// Black would encode as all zeros, so it is sent as 1,1,1 instead.
		if(b == 0 && g == 0 && r ==0) {
			b = 1;
			g = 1;
			r =1;
		}
		buffer[0] = isSave ? (short)0x28 : (short)0x18;
		buffer[1] = (short) a;
		buffer[2] = (short) b;
		buffer[3] = (short) g;
		buffer[4] = (short) r;
		
	}
	
	@Override
	public short[] getBuffer(Type type) {
		return buffer;
	}

}
