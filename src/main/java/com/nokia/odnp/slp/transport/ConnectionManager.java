/*
 * Queues transfer callbacks and sends their items to the server in batches, one background
 * AsyncTask at a time. connect and network-state changes call startTask, which runs a SendTask
 * only when none is running and both a client and a connector are set. The task takes every
 * pending callback that accepts the refreshed network state and posts one multipart request: an
 * XML descriptor part, then one streamed part per callback. It then reads the reply and dispatches
 * it. When the task ends, onPostExecute clears sendTask and retryPending starts the next eligible
 * callback outside that batch, with pendingListeners and sendTask touched only under the manager's
 * lock.
 */
package com.nokia.odnp.slp.transport;

import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Process;

import com.nokia.odnp.config.OdnpClient;
import com.nokia.odnp.log.ProdLog;
import com.nokia.odnp.multipart.MultipartPart;
import com.nokia.odnp.service.location.LocationServiceComponents;
import com.nokia.odnp.transfer.NetworkFlags;
import com.nokia.odnp.util.ObjectHolder;
import com.nokia.odnp.xml.SlpException;
import com.nokia.odnp.messaging.SlpRequestBuilder;
import com.nokia.odnp.messaging.TransferItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;

public class ConnectionManager implements NetworkMonitor.MonitorListener, Transmitter {

    /**
     * Thrown by throwIfCancelled to unwind doInBackground after cancel(); the catch below reports
     * it as ServiceStopped rather than ConnectionError.
     */
    class TaskCancelledException extends RuntimeException {
        TaskCancelledException(String message) {
            super(message);
        }
    }

    /**
     * Runs one batch and returns the callbacks that were in it, or null if it ended before any
     * were collected. Only the listener given here receives the batch-wide statuses such as
     * WrongNetworkType, SendingCompleted and ConnectionError.
     */
    private class SendTask extends AsyncTask<Void, Void, Set> {
        final Callback listener;

        SendTask(Callback listener) {
            this.listener = listener;
        }

        private void notifyListener(Callback.Status status) {
            if (listener != null) {
                listener.onStatus(status);
            }
        }

        @Override
        protected void onPostExecute(Set keys) {
            super.onPostExecute(keys);
            // Runs on the main thread; clearing sendTask under the lock lets retryPending start
            // the next task. A cancelled AsyncTask gets onCancelled instead, so no retry follows a
            // shutdown.
            synchronized (ConnectionManager.this) {
                sendTask = null;
                retryPending(keys);
            }
        }

        @Override
        protected void onCancelled(Set keys) {
            super.onCancelled(keys);
        }

        @Override
        protected Set doInBackground(final Void... args) {
            Thread.currentThread().setName("AsyncTask:NPSGW");
            MultipartConnection conn = null;
            Set keys = null;
            long uploadedBytes = 0;
            long downloadedBytes = 0;
            try {
                uploadedBytes = TrafficStats.getUidTxBytes(Process.myUid());
                downloadedBytes = TrafficStats.getUidRxBytes(Process.myUid());
                try {
                    conn = new MultipartConnection(locationService, connectionStrategy);
                } catch (Exception e) {
                    ProdLog.con("Not available");
                    throw e;
                }
                try {
                    // The state is read again here, so a callback queued under one network type is
                    // left out if the device has switched before the task runs.
                    final int networkState = ConnectionManager.this.networkMonitor.refreshState();
                    final Map callbackMap = collectListeners(networkState);
                    if (callbackMap == null) {
                        notifyListener(Callback.Status.WrongNetworkType);
                        return null;
                    }
                    // listeners served by this attempt are not restarted when it ends
                    keys = new HashSet<Callback>(callbackMap.keySet());
                    StringBuilder sb = new StringBuilder("Using");
                    if (NetworkFlags.isWifi(networkState)) sb.append(" ").append("WiFi");
                    else if (NetworkFlags.isMobile(networkState)) {
                        sb.append(" ").append("Mobile");
                        if (NetworkFlags.isRoaming(networkState)) {
                            sb.append(" ").append("Roaming");
                        }
                    }
                    ProdLog.con(sb.toString());
                    try {
                        // The request is fully written and its stream closed by sendAll before
                        // receiveAll reads the response from the same connection.
                        sendAll(conn, callbackMap);
                        uploadedBytes = TrafficStats.getUidTxBytes(Process.myUid()) - uploadedBytes;
                        receiveAll(conn, callbackMap);
                        downloadedBytes = TrafficStats.getUidRxBytes(Process.myUid()) - downloadedBytes;
                        notifyListener(Callback.Status.SendingCompleted);
                    } catch (SocketTimeoutException e) {
                        ProdLog.con("Timeout");
                        throw e;
                    } catch (SSLHandshakeException e) {
                        ProdLog.con("Not authorized");
                        throw e;
                    }
                } finally {
                    conn.close();
                }
            } catch (TaskCancelledException e) {
                notifyListener(Callback.Status.ServiceStopped);
            } catch (Exception e) {
                notifyListener(Callback.Status.ConnectionError);
            }
            return keys;
        }

        /**
         * Cancellation is only seen at these checkpoints, after each send wait and after
         * receiving; between them the batch keeps running.
         */
        private void throwIfCancelled() {
            if (isCancelled()) {
                throw new TaskCancelledException("asynctask cancelled");
            }
        }

        private void sendAll(final MultipartConnection conn, final Map callbacks)
                throws SlpException, IOException, InterruptedException {
            MultipartConnection.PartWriter writer = conn.openWriter();
            try {
                // The descriptor part comes first under content id slpPart, which the request's
                // Content-Type names as the start part; building it also gives each item its oid.
                writer.writePart(buildMultipart(callbacks.values()));
                // next send the described multiparts
                for (final Object obj : callbacks.entrySet()) {
                    final Map.Entry entry = (Map.Entry) obj;
                    // Set on the sender thread once any body bytes are written; the wait below
                    // uses it to decide whether a slow sender is still awaited.
                    final ObjectHolder holder = new ObjectHolder(false);
                    RequestSender.TransferSession session = new RequestSender.TransferSession() {
                        @Override
                        protected void doStream(Transmitter.Sink sink) {
                            ((Callback) entry.getKey()).bindSink(sink);
                        }

                        @Override
                        protected void doSend() throws IOException {
                            final TransferItem item = (TransferItem) entry.getValue();
                            writer.writeRawPart(new MultipartPart(item.getHref(), null,
                                    item.getContentEncoding(), item.getContentType(), null));
                        }

                        @Override
                        protected void doWrite(byte[] b) throws IOException {
                            holder.setValue(true);
                            writer.writeBytes(b);
                        }

                        @Override
                        protected void doAbort() {
                            ((Callback) entry.getKey()).onStatus(Callback.Status.SendingError);
                        }
                    };
                    try {
                        final RequestSender sender = new RequestSender(session);
                        final Thread sendingThread = new Thread(sender);
                        sendingThread.start();
                        // Example: a callback that writes its first bytes after 500 ms is then
                        // joined without limit; one that has written nothing after 2000 ms is
                        // marked timed out and interrupted, so its sink writes fail with "session
                        // closed" and the sender aborts it with SendingError.
                        sendingThread.join(2000);
                        throwIfCancelled();
                        // a sender still running is awaited only if it has started writing data
                        if (sendingThread.isAlive()) {
                            if (((Boolean) holder.getValue())) {
                                sendingThread.join();
                                throwIfCancelled();
                            } else {
                                session.markTimedOut();
                                sendingThread.interrupt();
                            }
                        }
                    } finally {
                        // After markClosed, a sink still held by the callback rejects writes, so
                        // it cannot write into the next entry's part.
                        session.markClosed();
                    }
                }
            } finally {
                // The closing boundary is written and the stream closed even if an entry throws.
                writer.finish();
            }
        }

        private void receiveAll(final MultipartConnection conn, final Map callbacks)
                throws InterruptedException {
            // The receiver has its own thread but is joined without a timeout, so receiving blocks
            // this task until every callback is served or failed.
            final ResponseReceiver receiver = new ResponseReceiver(callbacks, conn);
            final Thread thread = new Thread(receiver);
            thread.start();
            thread.join();
            throwIfCancelled();
        }

        /**
         * Returns null rather than an empty map when no pending callback accepts the state;
         * doInBackground reports that as WrongNetworkType.
         */
        private Map collectListeners(final int networkState) {
            Map map = null;
            synchronized (ConnectionManager.this) {
                for (final Object obj : pendingListeners) {
                    final Callback callback = (Callback) obj;
                    if (callback.accepts(networkState, true)) {
                        if (map == null) {
                            map = new LinkedHashMap();
                        }
                        map.put(callback, callback.createDescriptor());
                    }
                }
            }
            return map;
        }

        private MultipartPart buildMultipart(final Collection descriptors)
                throws SlpException, IOException {
            final SlpRequestBuilder builder = new SlpRequestBuilder(client);
            // Oids start at 1 in map order: three descriptors get 1, 2 and 3, which
            // ResponseReceiver matches against each result's oid.
            int oid = 0;
            for (final Object obj : descriptors) {
                final TransferItem descriptor = (TransferItem) obj;
                descriptor.setOid(String.valueOf(++oid));
                builder.addItem(descriptor);
            }
            return new MultipartPart("slpPart", builder.buildXml());
        }
    }

    private final LocationServiceComponents locationService;
    private final NetworkMonitor networkMonitor;
    /**
     * Callbacks awaiting transfer, front first. Entries stay until removeCallback; a finished
     * batch does not remove them.
     */
    private final Deque pendingListeners;
    private volatile OdnpClient client;
    /**
     * Non-null only while a batch runs; cleared by onPostExecute or shutdown.
     */
    private volatile SendTask sendTask;
    private Connector connectionStrategy;

    public ConnectionManager(final LocationServiceComponents service) {
        locationService = service;
        networkMonitor = new NetworkMonitor(locationService, this);
        pendingListeners = new LinkedList();
    }

    public void setConnectionStrategy(final Connector connectionStrategy) {
        if (connectionStrategy == null) {
            throw new IllegalArgumentException("connectionStrategy is null");
        }
        this.connectionStrategy = connectionStrategy;
    }

    @Override
    public synchronized void connect(final Callback listener, final boolean immediate) {
        // A callback already queued keeps its place; an immediate call does not move it forward,
        // but still tries to start a task.
        if (!pendingListeners.contains(listener)) {
            if (immediate) {
                pendingListeners.addFirst(listener);
            } else {
                pendingListeners.addLast(listener);
            }
        }
        // Immediate callbacks start regardless of network state, others only if they accept the
        // current one. While a batch runs startTask does nothing, and the callback waits for
        // retryPending or onStateChanged.
        if (immediate || listener.accepts(networkMonitor.refreshState(), false)) {
            startTask(listener);
        }
    }

    @Override
    public synchronized void removeCallback(final Callback listener) {
        pendingListeners.remove(listener);
    }

    @Override
    public synchronized void onStateChanged(final int flags) {
        // Only the first accepting callback is passed to startTask; the task itself then gathers
        // every pending callback that accepts the state.
        if (sendTask == null) {
            for (final Object obj : pendingListeners) {
                if (((Callback) obj).accepts(flags, false)) {
                    startTask((Callback) obj);
                    break;
                }
            }
        }
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public synchronized void start() {
        networkMonitor.register();
    }

    @Override
    public synchronized void shutdown() {
        if (sendTask != null) {
            // A cancelled task never reaches onPostExecute, so sendTask is cleared here.
            sendTask.cancel(true);
            sendTask = null;
        }
        // Iterating a copy lets a callback call removeCallback from onStatus without changing the
        // list being walked.
        for (final Callback obj : new ArrayList<Callback>(pendingListeners)) {
            obj.onStatus(Callback.Status.ServiceStopped);
        }
        networkMonitor.unregister();
    }

    public void setClient(final OdnpClient client) {
        this.client = client;
    }

    @Override
    public int getNetworkState() {
        return networkMonitor.refreshState();
    }

    @Override
    public int getNetworkFlags() {
        return networkMonitor.currentFlags();
    }

    private synchronized void startTask(final Callback listener) {
        // Until setClient and setConnectionStrategy have both been called, connect queues
        // callbacks but starts nothing.
        if (sendTask == null && client != null && connectionStrategy != null) {
            sendTask = new SendTask(listener);
            sendTask.execute();
        }
    }

    /**
     * Example: pending [A, B, C] after a batch that sent {A, B} starts C if it accepts the state;
     * with null senders A is tried first. At most one task is started.
     */
    private void retryPending(final Set senders) {
        if (sendTask == null) {
            final int networkState = getNetworkState();
            for (final Object obj : pendingListeners) {
                if (senders != null && senders.contains(obj)) {
                    continue;
                }
                if (((Callback) obj).accepts(networkState, false)) {
                    startTask((Callback) obj);
                    break;
                }
            }
        }
    }

}
