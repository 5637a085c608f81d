/*
 * One queued transfer within a session, acting as the callback a Transmitter uses to drive it.
 * Each instance takes a process-wide increasing id, which callers use as their token, and a
 * network-usage policy read from its params. The transmitter asks accepts() whether a network
 * suits the request, passes in a Sink through bindSink(), pushes received bytes through deliver(),
 * and reports failures through onStatus(). Each of these becomes a numeric event or data call on
 * the session listener, and writeOut() is how the session pushes outgoing bytes into the bound
 * sink.
 */
package com.nokia.odnp.transfer;

import com.nokia.odnp.messaging.TransferItem;
import com.nokia.odnp.messaging.TransferItem.TransferDirection;
import com.nokia.odnp.transfer.NetworkFlags.NetworkUsage;
import com.nokia.odnp.transfer.RequestParams.ParamKey;
import com.nokia.odnp.slp.transport.Transmitter;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

class Request implements Transmitter.Callback {
	/**
	 * Shared by all sessions; incrementAndGet makes the first id 1, so an id of 0 never names a
	 * request.
	 */
	private static AtomicLong counter = new AtomicLong();
	private final long id;
	private final Session session;
	private final Session.Listener listener;
	private final RequestParams params;

	private final RequestType type;
	private final NetworkUsage usage;
	private Transmitter.Sink sink;

	static Request attach(Session session, Session.Listener listener, RequestParams params) {
		return new Request(session, listener, params, RequestType.Attach);
	}

	static Request prepare(Session session, Session.Listener listener, RequestParams params) {
		return new Request(session, listener, params, RequestType.Prepare);
	}

	private Request(Session session, Session.Listener listener, RequestParams params, RequestType type) {
		this.id = counter.incrementAndGet();
		this.session = session;
		this.listener = listener;
		this.params = params;

		if (this.params.has(ParamKey.NwUsage)) {
			// valueOf throws IllegalArgumentException if the stored name is not a NetworkUsage
			// constant.
			this.usage = NetworkUsage.valueOf(this.params.get(ParamKey.NwUsage));
		} else {
			this.usage = NetworkUsage.Default;
		}
		this.type = type;
	}

	long getId() {
		return this.id;
	}

	boolean isAttach() {
		return this.type == RequestType.Attach;
	}

	void abort() {
		listener.onEvent(2206, id);
	}

	void finish() {
		listener.onEvent(2207, id);
	}

	@Override
	public void onStatus(Status status) {
		// Maps each status to a listener code by id; SendingCompleted falls to default and reports
		// nothing.
		switch (status) {
		case WrongNetworkType:
			listener.onEvent(2204, id);
			break;
		case ReceivingError:
			listener.onEvent(2001, id);
			break;
		case SendingError:
		case ConnectionError:
			listener.onEvent(2206, id);
			break;
		case ServiceStopped:
			listener.onEvent(2005, id);
			break;
		default:
			break;
		}
	}

	@Override
	public void bindSink(Transmitter.Sink sink) {
		// Once a sink is bound the request can send, so the listener is told with this request's
		// id.
		this.sink = sink;
		listener.onReadyToSend(this.id);
	}

	@Override
	public boolean accepts(int network, boolean open) {
		boolean flag = false;
		if (!NetworkFlags.isUnavailable(network)) {
			boolean free = NetworkFlags.isWifi(network);
			if (free && NetworkFlags.isOpen(network)) {
				flag = true;
			} else if (!isAttach() || open) {
				switch (usage) {
				case Any:
				case Default:
					flag = true;
					break;
				case OnlyFree:
					flag = free;
					break;
				case FreeAndHomeNw:
					flag = (free || !NetworkFlags.isRoaming(network));
					break;
				default:
					break;
				}
			}
		}
		return flag;
	}

	int writeOut(byte[] data, boolean last) {
		int retval = 0;
		// 2001 when no sink is bound yet, or the sink was already released by a last write.
		if (sink == null) {
			retval = 2001;
		} else {
			try {
				// Null data with last set writes nothing but still releases the sink.
				if (data != null) {
					sink.write(data);
				}
			} catch (IOException e) {
				retval = 2208;
			} catch (Throwable e) {
				throw e;
			} finally {
				// The sink is dropped after the last chunk even when the write fails, so further
				// writes return 2001.
				if (last) {
					sink = null;
				}
			}
		}
		return retval;
	}

	@Override
	public void deliver(byte[] data, boolean last) {
		// last selects code 2303, otherwise 2301.
		listener.onData(data, id, last ? 2303 : 2301);
	}

	@Override
	public TransferItem createDescriptor() {
		return buildDescriptor();
	}

	private TransferItem buildDescriptor() {
		TransferItem item = new TransferItem();
		item.setContentType(this.params.get(ParamKey.ContentType));
		item.setContentEncoding(this.params.get(ParamKey.ContentEncoding));
		// href joins protocol type and id, e.g. type "ptype" and id 7 give "ptype_7".
		item.setHref(String.format(Locale.US, "%s_%d", this.params.get(ParamKey.ProtocolType), id));
		// valueOf throws if ElementType is missing or is not a TransferDirection name.
		item.setDirection(TransferDirection.valueOf(this.params.get(ParamKey.ElementType)));
		item.setType(this.params.get(ParamKey.ProtocolType));
		item.setVersion(this.params.get(ParamKey.ProtocolVersion));
		return item;
	}

	public enum RequestType {
		Attach, Prepare;
	}

}
