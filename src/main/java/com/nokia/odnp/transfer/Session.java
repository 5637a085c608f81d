/*
 * A transfer session: attach a listener with base params, then prepare or attach requests whose
 * Outcome handle is the token for send and detach.
 */
package com.nokia.odnp.transfer;

public interface Session {
	int attach(Listener listener, RequestParams context);

	Outcome prepare(RequestParams params);

	Outcome attach(RequestParams params);

	int send(byte[] bytes, boolean last, long token);

	void detach(long token);

	void close();

	int networkStatus();

	interface Listener {
		void onReadyToSend(long token);

		void onEvent(int code, long token);

		void onData(byte[] data, long token, int code);

	}

	interface Outcome {
		int code();

		long handle();
	}
}
