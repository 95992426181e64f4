package org.velrenex.proxy;

import java.net.InetAddress;
import java.net.InetSocketAddress;

class ChannelAddress extends InetSocketAddress {
	/**
	 * The value -1 means no channel was given, as with the three-argument constructor.
	 */
	int channelId = -1;
	/**
	 * The state stays 0 until setState is called.
	 */
	int state = 0;
	
	@Override
	public String toString() {
		// The channel is appended to the usual address text, so -1 shows up when no channel was
		// set.
		return super.toString() + " [channel: " + this.channelId + "]";
	}
	
	public ChannelAddress(ProxyServer2 proxyServer, InetAddress addr, int port) {
		super(addr, port);
	}
	public ChannelAddress(ProxyServer2 proxyServer, InetAddress addr, int port, int channelId) {
		super(addr, port);
		this.channelId = channelId;
	}
	public int getChannelId() {
		return this.channelId;
	}
	public int getState() {
		return this.state;
	}
	public void setState(int state) {
		this.state = state;
	}
}
