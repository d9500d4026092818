package com.welbera.itwinkle.wifi.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import light.LightStandIn;

/** SendObject against the light stand-in on a loopback address other than the app's own. */
public class SendObjectTest {

	private static final String LIGHT = "127.0.0.2";
	private LightStandIn light;

	@After
	public void tearDown() {
		// The sender comes from getInstance and is shared between tests, so it is released here;
		// stopping the light closes its socket so the port can be bound again.
		SendObject.getInstance().release();
		if (light != null) light.stop();
	}

	@Test
	public void sendsFramesAndPassesTheLightsReplyToTheWatcher() throws Exception {
		light = new LightStandIn(LIGHT);
		final BlockingQueue<String> replies = new LinkedBlockingQueue<String>();
		SendObject sender = SendObject.getInstance();
		sender.startWatch(replies::add);

		// The address is given as InetAddress.toString() writes it, with a leading '/'.
		sender.send("/" + LIGHT, CMDObject.getCmd(new short[] { 0x20, 0x2d, 0, 0, 0 }, "2015"));
		// The light handles datagrams on its own receive thread, so the test polls up to 50 × 100
		// ms for the first frame before reading the state.
		for (int i = 0; i < 50 && light.getFrames() < 1; i++) Thread.sleep(100);
		assertEquals(0x2d, light.getSpeed());

		sender.send("/" + LIGHT, CMDObject.getCmd(new short[] { 0x20, 9, 0, 0, 0 }, "9999"));
		String reply = replies.poll(5, TimeUnit.SECONDS);
		assertNotNull("no reply reached the watcher", reply);
		assertTrue(reply, reply.startsWith("Password"));
		// A refused frame is answered before its body is decoded, so the speed set by the first
		// frame, 0x2d, remains.
		assertEquals(0x2d, light.getSpeed());
	}
}
