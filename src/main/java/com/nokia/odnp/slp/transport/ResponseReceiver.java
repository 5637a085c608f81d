/*
 * Reads the batch response on its own thread and delivers each attachment to the callback whose
 * item oid matches. It works on the entry-set view of the caller's map, so served entries are
 * removed from that map. Whatever remains when reading ends, normally or by exception, gets
 * ReceivingError and the set is cleared.
 */
package com.nokia.odnp.slp.transport;

import com.nokia.odnp.multipart.MultipartPart;
import com.nokia.odnp.xml.SlpParseException;
import com.nokia.odnp.messaging.TransferItem;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ResponseReceiver implements Runnable {

    private final Set entries;
    private final MultipartConnection connection;

    public ResponseReceiver(final Map callbacks, final MultipartConnection connection) {
        if (callbacks == null) {
            throw new IllegalArgumentException("clients is null");
        }
        if (connection == null) {
            throw new IllegalArgumentException("connection is null");
        }
        entries = callbacks.entrySet();
        this.connection = connection;
    }

    @Override
    public void run() {
        try {
            receiveResponses();
        } catch (Exception e) {
            // listeners still waiting are failed below
        } finally {
            // Also runs after success: entries still here had no matching result, so each unserved
            // callback gets one ReceivingError.
            for (final Object obj : entries) {
                ((Transmitter.Callback) ((Map.Entry) obj).getKey())
                        .onStatus(Transmitter.Callback.Status.ReceivingError);
            }
            entries.clear();
        }
    }

    private void receiveResponses() throws SlpParseException, IOException {

        connection.readResponse(new MultipartConnection.PartListener() {
            @Override
            public void onPart(final String contentId, final MultipartPart attachment) {
                final Transmitter.Callback callback = findEntry(contentId);
                if (callback != null) {
                    try {
                        callback.deliver(attachment.getContent().getBytes(), true);
                    } catch (Exception sinkEx) {
                        // findEntry already removed this entry, so a failed delivery is reported
                        // here once and not again in finally.
                        callback.onStatus(Transmitter.Callback.Status.ReceivingError);
                    }
                }
            }
        });
    }

    private Transmitter.Callback findEntry(final String contentId) {
        Transmitter.Callback callback = null;
        // seek the item that matches
        Object obj;
        for (final Iterator iterator = entries.iterator();
                callback == null && iterator.hasNext();) {
            obj = iterator.next();
            final TransferItem item = (TransferItem) ((Map.Entry) obj).getValue();
            if (item.getOid().equals(contentId)) {
                // Removing the match means a duplicate oid in the results finds no entry the
                // second time and is ignored.
                iterator.remove();
                callback = (Transmitter.Callback) ((Map.Entry) obj).getKey();
            }
        }
        return callback;
    }

}
