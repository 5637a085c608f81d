package com.nokia.odnp.slp.transport;

import com.nokia.odnp.messaging.TransferItem;

import java.io.IOException;

public interface Transmitter {
	void pause();

	void shutdown();

	void setCallback(Callback callback);

	/**
	 * With closeOnDisconnect set, the transfer is closed when the network disconnects.
	 */
	void connect(Callback callback, boolean closeOnDisconnect);

	int getNetworkState();

	int getNetworkFlags();

	public interface Sink {
		void write(byte[] data) throws IOException;
	}

	/**
	 * accepts() decides, from the network flags, whether this transfer may run now.
	 */
	public interface Callback {
		boolean accepts(int flags, boolean open);

		void bindSink(Sink sink);

		void deliver(byte[] data, boolean finished);

		void onStatus(Failure e);

		TransferItem createDescriptor();

		public enum Failure {
			SendingCompleted, ConnectionError, SendingError, ReceivingError, ServiceStopped, WrongNetworkType
		}
	}
}
