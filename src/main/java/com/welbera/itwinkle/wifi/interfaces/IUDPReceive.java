/*
 * Receives each decoded UDP datagram as a string; UDPReciver calls it once per packet.
 */
package com.welbera.itwinkle.wifi.interfaces;

public interface IUDPReceive {
	
	void onReceive(String data);

}
