/*
 * Uploads one part on its own thread through a TransferSession. It writes the part headers, hands
 * the callback a sink that forwards bytes into the session, then fails if the session was marked
 * timed out meanwhile. Any exception ends in abort, which closes the session and calls doAbort.
 */
package com.nokia.odnp.slp.transport;

import java.io.IOException;

public class RequestSender implements Runnable {

    private final TransferSession session;

    public RequestSender(final TransferSession session) {
        if (session == null) {
            throw new IllegalArgumentException("session is null");
        }
        this.session = session;
    }

    @Override
    public void run() {
        try {
            sendRequest();
        } catch (Exception e) {
            session.abort();
        }
    }

    private void sendRequest() throws IOException {
        session.openSession();
        session.sendStream(new Transmitter.Sink() {
            @Override
            public void write(final byte[] bytes) throws IOException {
                session.writeBytes(bytes);
            }
        });
        session.ensureNotTimedOut();
    }

    public abstract static class TransferSession {

        /**
         * Volatile because the task thread sets these flags while the sender thread and sink
         * writers read them.
         */
        private volatile boolean closed;
        private volatile boolean timedOut;

        protected abstract void doSend() throws IOException;

        protected abstract void doStream(Transmitter.Sink sink);

        protected abstract void doWrite(byte[] bytes) throws IOException;

        protected abstract void doAbort();

        protected void markClosed() {
            closed = true;
        }

        protected void markTimedOut() {
            // closed is set first, so writes are refused at once; after sendStream returns, the
            // timedOut flag makes sendRequest throw and abort.
            markClosed();
            timedOut = true;
        }

        private void sendStream(final Transmitter.Sink sink) throws IOException {
            ensureOpen();
            doStream(sink);
        }

        private void openSession() throws IOException {
            ensureOpen();
            doSend();
        }

        private void writeBytes(final byte[] bytes) throws IOException {
            ensureOpen();
            doWrite(bytes);
        }

        private void abort() {
            markClosed();
            doAbort();
        }

        private void ensureOpen() throws IOException {
            if (closed) {
                throw new IOException("session closed");
            }
        }

        private void ensureNotTimedOut() throws IOException {
            if (timedOut) {
                throw new IOException("session timeout");
            }
        }

    }

}
