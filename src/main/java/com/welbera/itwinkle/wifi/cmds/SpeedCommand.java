/*
 * Produces opcode 0x20 with the speed clamped to 1..254 at construction, followed by three zeros.
 */
package com.welbera.itwinkle.wifi.cmds;

public class SpeedCommand extends Command {

	int speed;
	
	public SpeedCommand (int speed) {
		this.speed = speed;
		if(this.speed <= 0) {
			this.speed = 1;
		}
		if(this.speed > 254) {
			this.speed = 254;
		}
	}

	@Override
	public short[] getBuffer(Type type) {
		return new short[] {(short)0x20,(short)speed,0,0,0};
	}
	
	

}
