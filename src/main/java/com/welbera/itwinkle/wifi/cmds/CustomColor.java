/*
 * Encodes a colour with a separately given brightness, always using opcode 0x18. The channels are
 * reduced to their top 4 bits, and black is not replaced.
 */
package com.welbera.itwinkle.wifi.cmds;

import android.graphics.Color;

public class CustomColor extends Command {

	private int color;
	private int bright;
	
	public CustomColor (int color ,int bright) {
		this.color = color;
		this.bright = bright;
	}
	
	@Override
	public short[] getBuffer(com.welbera.itwinkle.wifi.cmds.Command.Type type) {
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		int b = blue >> 4;
		int g = green >> 4;
		int r = red >> 4;
		// The clamp to 1..254 is written back into the field, so it holds on every later call.
		if(bright > 254) {
			bright = 254;
		}
		if(bright <= 0) {
			bright = 1;
		}
		return new short[] {(short)0x18,(short)bright,(short)b,(short)g,(short)r}; 

	}

}
