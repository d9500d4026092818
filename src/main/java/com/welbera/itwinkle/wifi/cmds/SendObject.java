/*
 * Keeps one UDP socket, bound to BApplication.RECIEVE_POTR, for both sending command strings and
 * receiving replies. send builds a datagram to the given address on that same port. startWatch
 * runs a background loop that hands each received datagram to an IUDPReceive as a string. release
 * stops the loop, closes the socket and drops the singleton, so the next getInstance opens a new
 * socket.
 */
package com.welbera.itwinkle.wifi.cmds;

import com.welbera.itwinkle.wifi.app.BApplication;
import com.welbera.itwinkle.wifi.interfaces.IUDPReceive;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class SendObject {
	private InetAddress broadcastAddr;
	/**
	 * Received datagrams longer than this are cut to fit the buffer.
	 */
	private final int MAX_DATA_PACKET_LENGTH = 1024;
	private DatagramSocket udpSocket;
	private DatagramPacket sendPacket = null;
	private byte[] sendBuffer = null;
	private String cmd;
	private String ip;
	private DatagramPacket receivePacket;
	private byte[] receiveBuffer;
	/**
	 * Written by callers and read by the receive thread, so it is volatile to make a stop visible
	 * to the thread.
	 */
	private volatile boolean run = true;
	private IUDPReceive receive;

	private SendObject() {
		sendBuffer = new byte[MAX_DATA_PACKET_LENGTH];
		receiveBuffer = new byte[MAX_DATA_PACKET_LENGTH];
		receivePacket = new DatagramPacket(receiveBuffer,
				MAX_DATA_PACKET_LENGTH);
		try {
			// The socket is created unbound so that address reuse can be enabled before bind,
			// where it takes effect.
			udpSocket = new DatagramSocket(null);
			udpSocket.setReuseAddress(true);
			udpSocket.bind(new InetSocketAddress(BApplication.RECIEVE_POTR));
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}
	
	private static SendObject mObject;
	
	/**
	 * Synchronized so concurrent first calls create only one socket.
	 */
	public static synchronized SendObject getInstance(){
		if(mObject == null) {
			mObject = new SendObject();
		}
		return mObject;
	}
	
	/**
	 * A null address or command is ignored, and nothing is sent unless init produced a packet with
	 * an address.
	 */
	public void send(String ip, String cmd) {
		if (ip == null || cmd == null)
			return;
		init(ip, cmd);
		if (sendPacket != null && sendPacket.getAddress() != null)
			try {
				udpSocket.send(sendPacket);
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
	
	private void init(String ip, String cmd) {
		this.ip = ip;
		this.cmd = cmd;
		if (ip != null && !ip.equals("")) {
			try {
				// the address string carries a leading '/' as produced by InetAddress.toString()
				broadcastAddr = InetAddress.getByName(ip.substring(1));
				sendPacket = new DatagramPacket(sendBuffer,
						MAX_DATA_PACKET_LENGTH);
				// A fresh packet is built on each call, with the command bytes in the platform
				// default charset.
				byte[] dataBuffer = cmd.getBytes();
				sendPacket.setData(dataBuffer);
				sendPacket.setLength(dataBuffer.length);
				sendPacket.setPort(BApplication.RECIEVE_POTR);
				sendPacket.setAddress(broadcastAddr);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				// A failed lookup clears the packet, so send skips it.
				sendPacket = null;
			}	
		}
	}
	
	/**
	 * The listener is replaced on each call, but a single thread is created and started only while
	 * it is not alive.
	 */
	public void startWatch(IUDPReceive receive) {
		this.receive = receive;
		run = true;
		if(mReceiveThread == null) {
			mReceiveThread = new ReceiveThread();	
		}
		if(!mReceiveThread.isAlive()) {
			mReceiveThread.start();	
		}
	}
	
	/**
	 * Closing the socket wakes the blocked receive with an exception; the loop then sees the
	 * closed socket and exits.
	 */
	public void release() {
		run = false;
		if(udpSocket != null) {
			udpSocket.close();
			udpSocket = null;
		}
		mObject = null;
	}
	
	
	private ReceiveThread mReceiveThread;
	private class ReceiveThread extends Thread {
		@Override
		public void run() {
			// release() nulls the field, so the loop keeps its own reference to the socket.
			DatagramSocket socket = udpSocket;
			while(run && !socket.isClosed()) {
				try {
					// Blocks until a datagram arrives, reusing one packet, so getLength gives this
					// message's size.
					socket.receive(receivePacket);
					int len = receivePacket.getLength();
					String message = new String(receivePacket.getData(),0,len);
					if(receive != null) {
						receive.onReceive(message);
					}
				} catch (IOException e) {
					e.printStackTrace();
					// Errors skip the pause. After release, the isClosed check ends the loop.
					continue;
				}
				try {
					// Waits 100 ms between handled messages.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
