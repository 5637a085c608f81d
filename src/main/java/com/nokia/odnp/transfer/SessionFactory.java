/*
 * Creates sessions that share one Transmitter, which is rejected if null, and gives those sessions
 * access to it and to its network state and flags.
 */
package com.nokia.odnp.transfer;

import com.nokia.odnp.slp.transport.Transmitter;

public final class SessionFactory {

	private final Transmitter gateway;

	public SessionFactory(Transmitter npsGateway) {
		if (npsGateway == null) {
			throw new IllegalArgumentException("npsGateway is null");
		}
		this.gateway = npsGateway;
	}

	public Session createSession() {
		return new SessionImpl(this);
	}

	protected Transmitter getGateway() {
		return gateway;
	}

	protected int getNetworkState() {
		return gateway.getNetworkState();
	}

	protected int getNetworkFlags() {
		return gateway.getNetworkFlags();
	}

}
