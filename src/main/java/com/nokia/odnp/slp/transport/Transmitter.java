package com.nokia.odnp.slp.transport;

import com.nokia.odnp.messaging.TransferItem;

import java.io.IOException;

public interface Transmitter {
	void start();

	void shutdown();

	void removeCallback(Callback callback);

	/**
	 * With immediate set, the transfer goes to the front of the queue and a send is tried at once.
	 */
	void connect(Callback callback, boolean immediate);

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

		void onStatus(Status status);

		TransferItem createDescriptor();

		public enum Status {
			SendingCompleted, ConnectionError, SendingError, ReceivingError, ServiceStopped, WrongNetworkType
		}
	}
}
