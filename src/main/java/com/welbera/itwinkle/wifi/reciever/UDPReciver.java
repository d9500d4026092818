/*
 * Listens on UDP port 1282 on its own thread and passes each datagram, decoded as a string, to an
 * IUDPReceive callback. The constructor binds the socket, start() begins the receive loop, and
 * stopToRecieve() called from another thread ends it by clearing the shared run flag and closing
 * the socket.
 */
package com.welbera.itwinkle.wifi.reciever;

import android.util.Log;

import com.welbera.itwinkle.wifi.interfaces.IUDPReceive;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class UDPReciver extends Thread {
	
	private DatagramSocket mSocket;
	private DatagramPacket mPacket;
	private byte[] mBuffer;
	
	private IUDPReceive mRecieve;
	
	/**
	 * Volatile because stopToRecieve writes it from the caller's thread while run() reads it on
	 * the receiving thread.
	 */
	private volatile boolean run = true;
	
	public UDPReciver(IUDPReceive recieve) throws SocketException {
		this.mRecieve = recieve;
		try {
			mSocket = new DatagramSocket(null);
			// Address reuse must be set before binding, which is why the socket is created unbound
			// with a null address.
			mSocket.setReuseAddress(true);
			mSocket.bind(new InetSocketAddress(1282));
			// Datagrams longer than 1024 bytes are cut to the buffer size.
			mBuffer = new byte[1024];
			mPacket = new DatagramPacket(mBuffer, mBuffer.length);
		} catch (SocketException e) {
			e.printStackTrace();
			Log.i("sys111", "error--->"+e.getMessage());
			// Rethrown so construction fails instead of returning a receiver whose socket is not
			// bound.
			throw e;
		}
		
	}
	
	/**
	 * Closing the socket ends a receive that is blocked waiting, so the loop exits at once.
	 */
	public void stopToRecieve(){
		this.run = false;
		DatagramSocket socket = mSocket;
		if (socket != null) socket.close();
	}
	
	@Override
	public void run() {
		super.run();
		while (run) {
			Log.i("sys111", "recieving...");
			Log.i("sys111", (mSocket==null)+"");
			try {
				mSocket.receive(mPacket);
			} catch (IOException e) {
				e.printStackTrace();
				// After stopToRecieve closes the socket, receive throws; continue rechecks run,
				// which is then false, so the loop ends.
				continue;
			}
			// Only the received length is decoded, with the platform default charset, and the
			// callback runs on this receiving thread, not the UI thread.
			String data = new String(mPacket.getData(), 0, mPacket.getLength());
			if (mRecieve != null)mRecieve.onReceive(data);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// The socket is closed here too, on the receiving thread, once the loop ends.
		if (mSocket != null) {
			mSocket.close();
			mSocket = null;
		}
	}

}
