package org.velrenex.proxy;

import java.net.InetAddress;
import java.net.InetSocketAddress;

class ChannelSocketAddress extends InetSocketAddress {
	/**
	 * The value -1 means no channel was given, as with the three-argument constructor.
	 */
	int channel = -1;
	/**
	 * The mode stays 0 until setMode is called.
	 */
	int mode = 0;
	
	@Override
	public String toString() {
		// The channel is appended to the usual address text, so -1 shows up when no channel was
		// set.
		return ((super.toString())+" [channel: "+this.channel+"]");
	}
	
	public ChannelSocketAddress(ProxyServer proxyServer, InetAddress addr, int port) {
		super(addr, port);
	}
	public ChannelSocketAddress(ProxyServer proxyServer, InetAddress addr, int port, int ch) {
		super(addr, port);
		this.channel = ch;
	}
	public int getChannel() {
		return this.channel;
	}
	public int getMode() {
		return this.mode;
	}
	public void setMode(int mode) {
		this.mode = mode;
	}
}
