/*
 * A session made of a listener, base params, and a priority queue of pending Request objects.
 * attach(listener, params) opens the session. startRequest then merges per-request params over a
 * copy of the base params, queues the request, and hands it to the gateway; prepare requests are
 * passed as immediate. send and detach find a request by its id token. close aborts and
 * unregisters every queued request and resets the session, so it can be attached again.
 */
package com.nokia.odnp.transfer;

import java.util.Comparator;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.Queue;

import com.nokia.odnp.transfer.NetworkFlags.NetworkUsage;
import com.nokia.odnp.transfer.RequestParams.ParamKey;

class SessionImpl implements Session {

	@SuppressWarnings("rawtypes")
	private final Comparator comparator = new Comparator() {
		@Override
		public int compare(Object lhs, Object rhs) {
			return compareRequests((Request) lhs, (Request) rhs);
		}

		public int compareRequests(Request lhs, Request rhs) {
			if (lhs.isAttach() && !rhs.isAttach()) {
				return 1;
			} else if (!lhs.isAttach() && rhs.isAttach()) {
				return -1;
			}
			return lhs.getId() > rhs.getId() ? -1 : lhs.getId() < rhs.getId() ? 1 : 0;
		}
	};

	@SuppressWarnings("rawtypes")
	private final Queue pending;
	private Listener listener;
	private final SessionFactory factory;
	private RequestParams params;

	@SuppressWarnings("rawtypes")
	protected SessionImpl(SessionFactory factory) {
		this.factory = factory;
		// 2 is only the initial capacity; the queue grows as needed.
		this.pending = new PriorityQueue(2, comparator);
	}

	@Override
	public int attach(Listener listener, RequestParams params) {
		int retVal = 0;
		// An open session, meaning one with a listener set, refuses a second attach with 2102.
		if (isOpen()) {
			retVal = 2102;
		} else if (listener == null || params == null || !params.isComplete()) {
			retVal = 2002;
		} else if (!isAllowed(params)) {
			retVal = 2103;
		} else {
			// The listener marks the session open; params become the base for every request.
			this.listener = listener;
			this.params = params;

		}
		return retVal;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void close() {
		// Each request gets its abort event and is then removed from the gateway; clear then
		// empties the queue.
		for (Request req : (Iterable<Request>) pending) {
			req.abort();
			factory.getGateway().removeCallback(req);
		}
		pending.clear();
		// Clearing the listener closes the session, so later startRequest calls return 2001.
		listener = null;
		params = null;
	}

	@Override
	public Outcome attach(RequestParams params) {
		return startRequest(params, true);
	}

	@Override
	public Outcome prepare(RequestParams params) {
		return startRequest(params, false);
	}

	@Override
	public int send(byte[] bytes, boolean last, long token) {
		Request req = peekRequest(token);
		// 2004 when the token matches no pending request, for example after detach.
		return (req != null) ? req.writeOut(bytes, last) : 2004;
	}

	@Override
	public void detach(long token) {
		Request req = takeRequest(token);
		if (req != null) {
			factory.getGateway().removeCallback(req);
			// The request leaves the queue and gateway before its finish event, so a later send
			// with this token gets 2004.
			req.finish();
		}
	}

	@Override
	public int networkStatus() {
		return factory.getNetworkState();
	}

	@SuppressWarnings("unchecked")
	private Outcome startRequest(RequestParams params, boolean shared) {
		if (!isOpen()) {
			return resultCode(2001);
		} else if (params != null && !params.isValidNetwork()) {
			return resultCode(2002);
		}

		// Working on a copy keeps the session's base params free of per-request overrides.
		RequestParams merged = this.params.copy().merge(params);
		Request request = shared ? Request.attach(this, listener, merged) : Request.prepare(this, listener, merged);

		pending.add(request);
		// !shared makes prepare requests immediate and attach requests queued normally.
		factory.getGateway().connect(request, !shared);
		return resultFor(request);
	}

	private Outcome resultFor(final Request request) {
		return new Outcome() {
			@Override
			public int code() {
				return 0;
			}

			@Override
			public long handle() {
				return request.getId();
			}
		};
	}

	private Outcome resultCode(final int code) {
		return new Outcome() {
			@Override
			public int code() {
				return code;
			}

			@Override
			public long handle() {
				// Handle 0 never matches a request, since ids start at 1.
				return 0;
			}
		};
	}

	private Request takeRequest(long token) {
		return findRequest(token, true);
	}

	private Request peekRequest(long token) {
		return findRequest(token, false);
	}

	@SuppressWarnings({ "rawtypes" })
	private Request findRequest(long token, boolean remove) {
		Request req = null;
		for (Iterator it = pending.iterator(); it.hasNext();) {
			Request entry = (Request) it.next();
			if (entry.getId() == token) {
				req = entry;
				if (remove) {
					it.remove();
				}
				break;
			}
		}
		return req;
	}

	private boolean isOpen() {
		return listener != null;
	}

	private boolean isAllowed(RequestParams params) {
		boolean flag = true;

		NetworkUsage usageId = NetworkFlags.usageOf(params.get(ParamKey.NwUsage));
		// A null usage skips the network check and allows the session.
		if (usageId != null) {
			int netFlags = factory.getNetworkFlags();
			switch (usageId) {
			// Any usage other than the two cases below is allowed; listing default first does not
			// change which case matches.
			default:
				break;
			case OnlyFree:
				flag = NetworkFlags.isWifi(netFlags);
				break;
			case FreeAndHomeNw:
				// FreeAndHomeNw passes on WiFi; otherwise it needs non-roaming mobile, so MOBILE |
				// ROAMING gives false.
				if (!NetworkFlags.isWifi(netFlags)) {
					flag &= NetworkFlags.isMobile(netFlags) && !NetworkFlags.isRoaming(netFlags);
				}
				break;
			}
		}
		return flag;
	}
}
