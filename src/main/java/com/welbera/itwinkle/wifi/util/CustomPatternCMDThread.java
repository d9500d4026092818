/*
 * Sends a custom light pattern to the device through WiFiService on a background thread, with one
 * instance tracked in a static field. getInstance returns the tracked thread, or builds a new one
 * when none is tracked, or when the tracked one is still running and isInterrupt asks for a
 * replacement. Only the JUMPING model sends anything: a green color command, a start frame, the
 * pattern's buffers with a delay frame after the first, and an end frame, each followed by the
 * same pause. Setting end, by setEnd or an interrupt, skips every frame still to come.
 */
package com.welbera.itwinkle.wifi.util;

import android.graphics.Color;
import android.os.Handler;
import android.util.Log;

import com.welbera.itwinkle.wifi.bean.CustomPattern;
import com.welbera.itwinkle.wifi.cmds.CMDObject;
import com.welbera.itwinkle.wifi.cmds.ColorCommand;
import com.welbera.itwinkle.wifi.cmds.Command;
import com.welbera.itwinkle.wifi.fragments.MainCustomPattern;
import com.welbera.itwinkle.wifi.fragments.MainListPattern;
import com.welbera.itwinkle.wifi.service.WiFiService;

public class CustomPatternCMDThread extends Thread {

	private Handler handler;
	private boolean end = false;
	private WiFiService service;
	private CustomPattern pattern;
	private int num;
	private String password;
	/**
	 * The tracked instance; untrack clears it when its thread finishes, unless it has already been
	 * replaced.
	 */
	private static CustomPatternCMDThread customPatternCMDThread;
	private CustomPatternCMDThread(Handler handler, WiFiService service,
			CustomPattern pattern, String password, int num) {
		this.pattern = pattern;
		this.num = num;
		this.service = service;
		this.handler = handler;
		this.password = password;
	}
	
	public static synchronized CustomPatternCMDThread getInstance(Handler handler, WiFiService service,
			CustomPattern pattern, String password, int num, boolean isInterrupt) {
		if ( customPatternCMDThread == null ) {
			synchronized (CustomPatternCMDThread.class) {
				customPatternCMDThread = new CustomPatternCMDThread(handler, service, pattern, password, num);
			}
			
		} else if ( customPatternCMDThread.isAlive() && !customPatternCMDThread.isEnd() ) {
			if ( isInterrupt ) {
				// The old thread is interrupted while the class lock is held, so its untrack waits
				// until the new instance is stored and then leaves that instance in place.
				customPatternCMDThread.interrupt();				
				customPatternCMDThread = new CustomPatternCMDThread(handler, service, pattern, password, num);
			}
		}
		
		return customPatternCMDThread;
	}

	public boolean isEnd() {
		return end;
	}

	public void setEnd(boolean isEnd) {
		this.end = isEnd;
	}

	@Override
	public void run() {
		// A missing or empty model sends no frames and goes straight to notifying the handler.
		if (pattern == null || pattern.getModel() == null
				|| pattern.getModel().equals(""))
			this.end = true;
		else if (pattern.getModel()
				.equals(MainCustomPattern.CustomPatternModel.JUMPING.get())) {

			int count = pattern.getBufferCount();
			short[] start = { 0xEE, 0x00, (short) count, 0x00, 0x00 };
			// This local array shadows the end field, so within this branch the flag is always
			// written as this.end.
			short[] end = { 0xE0, (short) num, 0xE0, 0xE0, 0xE0 };
			short[] delay = { 0xE8, (short) pattern.getSpeed(), 0, 0, 0 };
			// The pause grows by 100 ms for each num above 10; e.g. num 15 gives 1000 + 5 * 100 =
			// 1500 ms between frames.
			int command_delay = 1000;
			if ( num > 10 ) {
				command_delay += (num - 10) * 100;
			}
			long sleepTime  = command_delay;

			if (!this.end) {
				ColorCommand command = new ColorCommand(Color.GREEN, false);
				String data = CMDObject.getCmd(command
						.getBuffer(Command.Type.LIGHT_NO_AUDIO), password);
				service.write(data);
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
					this.end = true;
					untrack();
				}
			}
			if (!this.end) {
				// The start frame goes out with one more than the buffer count; e.g. 5 buffers are
				// sent as 6.
				start[2] = (short) (count + 1);
				String data = CMDObject.getCmd(start, password);
				service.write(data);
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
					this.end = true;
					untrack();
				}
			}
			if (!this.end) {
				int size = pattern.size();
				for (int i = 0; i < size; i++) {
					if (this.end)
						break;
					short[] pat = pattern.getBuffer(i);
					// Entries whose first value is zero are not sent and cost no pause.
					if (pat[0] != 0) 
					{
						String data = CMDObject.getCmd(pat, password);
						service.write(data);
						Log.d("sys111", "sending pattern color = " + data);
						try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
							this.end = true;
							untrack();
						}
					}
					// The delay frame is sent once, right after the first entry, even if that
					// entry was skipped, but not once the thread is stopped.
					if (i == 0 && !this.end) {
						String data = CMDObject.getCmd(delay, password);
						service.write(data);
						try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
							this.end = true;
							untrack();
						}
					}
				}
			}
			if (!this.end) {
				String data = CMDObject.getCmd(end, password);
				service.write(data);
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
					this.end = true;
					untrack();
				}
			}
		}
		// The handler gets SEND_THREAD_END whenever the thread finishes, whatever the model, including
		// after an interrupt, so the sender's progress dialog always closes.
		if ( handler != null )
			handler.sendEmptyMessage(MainListPattern.SEND_THREAD_END);

		// Marks the run finished, so getInstance no longer counts this thread as running.
		this.end = true;
		untrack();
	}

	/**
	 * Stops tracking this thread, unless getInstance has already put another in its place.
	 */
	private void untrack() {
		// Uses the same class monitor as the static synchronized getInstance, so this check and
		// clear can't interleave with a replacement.
		synchronized (CustomPatternCMDThread.class) {
			if (customPatternCMDThread == this) {
				customPatternCMDThread = null;
			}
		}
	}

}
