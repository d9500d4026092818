/*
 * Picks a preset five-value row, either a pattern from partternCommand or a pop colour from
 * popPartternCommand. Pattern rows get the speed folded into them; pop rows get their second value
 * set from patternPos.
 */
package com.welbera.itwinkle.wifi.cmds;

public class PatternCommand extends Command {

	/**
	 * These tables are instance fields, so every PatternCommand gets its own copies and edits to a
	 * row stay local.
	 */
	private short[][] partternCommand = {
				{0x21,0,0,0,0},
				{0x22,0xfe,0x0f,0,0},
				{0x23,0,0,0,0},
				{0x24,0,0,0,0},
				{0x25,0xfe,0x0f,0,0},
				{0x26,0,0,0,0},
				{0x2a,0xfe,0x0f,0,0},
				{0x27,0,0,0,0},
	};
	private short[][] popPartternCommand = {
			{0x01,0xfe,0,0,0x0f},
			{0x01,0xfe,0,0x0c,0x06},
			{0x01,0xfe,0,0x0f,0x0f},
			{0x01,0xfe,0,0x0f,0},
			{0x01,0xfe,0x0f,0x0f,0},
			{0x01,0xfe,0x0f,0,0},
			{0x01,0xfe,0x0f,0,0x0c},
			{0x01,0xfe,0x0f,0x0f,0x0f},
	};
	private short[] buffer;

	public PatternCommand(boolean patternClick,int patternPos, int itemPos, int speed) {
		init(patternClick,patternPos,itemPos,speed);
	}

	private void init(boolean patternClick, int patternPos, int itemPos, int speed) {
		if(patternClick) {
			// The row array itself becomes the buffer, so the edits below change this instance's
			// table.
			buffer = partternCommand[patternPos];
			if(speed <= 0) {
				speed = 1;
			}
			if(speed > 254) {
				speed = 254;
			}
			// Row 7, the 0x27 entry, takes no speed.
			if(patternPos != 7) {
				// Speed 165 (0xA5) puts 0xA0 into the high nibble of value 2 (0x0f becomes 0xAF)
				// and 0x50 into value 3. The low nibble of value 2 stays as it was.
				buffer[2] = (short) (((speed >> 4) << 4) + buffer[2]);
				buffer[3] =(short)(((15 & speed) << 4) + buffer[3]);
			}
		}else {
			// itemPos must be 0..7 and patternPos must be 0..7 in pattern mode, or the array
			// access throws.
			buffer = popPartternCommand[itemPos];
			if(patternPos == 0) {
				buffer[1] = 0;
			} else {
				buffer[1] = (short)0xfe;
			}
		}
	}

	@Override
	public short[] getBuffer(Type type) {
		return buffer;
	}
	
}
