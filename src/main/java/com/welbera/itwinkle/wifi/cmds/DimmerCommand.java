/*
 * Produces opcode 0x04 with the dimmer level clamped to 1..254. The third value is 0 when saving
 * and 1 otherwise, and the last two are zero.
 */
package com.welbera.itwinkle.wifi.cmds;

public class DimmerCommand extends Command {

	private int dimmer = 0;
	private boolean isSave;
		
	public DimmerCommand(int dimmer,boolean isSave) {
		this.dimmer = dimmer;
		this.isSave = isSave;
	}
	
	@Override
	public short[] getBuffer(Type type) {
		if(dimmer <= 0) {
			dimmer = 1;
		}
		if(dimmer > 254) {
			dimmer = 254;
		}
		short[] buffer = new short[5];
		buffer[0] = (short)0x04;
		buffer[1] = (short)dimmer;
		buffer[2] = (short)(isSave ? 0x00 : 0x01);
		buffer[3]  = 0;
		buffer[4]  = 0;
		return buffer;
	}

}
