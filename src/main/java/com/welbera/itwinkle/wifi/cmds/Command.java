/*
 * Base for commands that produce a short array on request; the Type argument selects a lighting
 * variant.
 */
package com.welbera.itwinkle.wifi.cmds;

public abstract class Command {
	
	public static enum Type{
		LIGHT_NO_AUDIO,
		LIGHT_HAS_AUDIO,
	}
    public abstract short[] getBuffer(Type type);
    
}
