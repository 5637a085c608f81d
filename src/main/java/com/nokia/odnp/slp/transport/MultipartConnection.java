/*
 * Carries one HTTP exchange as a multipart/related request and response. The constructor opens the
 * connection through the given Connector and sets a Content-Type carrying a newly generated
 * boundary. openWriter streams request parts; readResponse parses the reply's SLP XML start part
 * and hands each referenced attachment to a PartListener; close disconnects. ConnectionManager
 * finishes the writer before calling readResponse.
 */
package com.nokia.odnp.slp.transport;

import com.nokia.odnp.config.ConfigStore;
import com.nokia.odnp.multipart.MultipartParser;
import com.nokia.odnp.multipart.MultipartPart;
import com.nokia.odnp.multipart.MultipartUtils;
import com.nokia.odnp.service.location.LocationServiceComponents;
import com.nokia.odnp.util.FileTeeInputStream;
import com.nokia.odnp.util.FileTeeOutputStream;
import com.nokia.odnp.xml.SlpParseException;
import com.nokia.odnp.messaging.SlpResponseParser;
import com.nokia.odnp.messaging.SlpResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MultipartConnection {
    public interface PartListener {
        void onPart(String contentId, MultipartPart attachment);
    }
    public interface PartWriter {
        void writePart(MultipartPart part) throws IOException;
        void writeRawPart(MultipartPart part) throws IOException;
        void writeBytes(byte[] data) throws IOException;
        void finish() throws IOException;
    }

    /**
     * Used both in the Content-Type header and for every boundary the writer emits, so the two
     * always agree.
     */
    final byte[] boundary;
    private final LocationServiceComponents locationService;
    private Connector.Connection httpConnection;

    public MultipartConnection(final LocationServiceComponents service, final Connector connectionStrategy)
            throws IOException {
        if (connectionStrategy == null) {
            throw new IllegalArgumentException("connectionStrategy is null");
        }
        locationService = service;
        boundary = MultipartUtils.generateBoundary();
        // start names slpPart, the content id of the XML part ConnectionManager writes first.
        final String contentType =
                "Multipart/Related; boundary=\"" + new String(boundary) +
                "\"; type=text/xml; start=\"slpPart\"";
        httpConnection = connectionStrategy.open();
        httpConnection.addHeader("Content-Type", contentType);
    }

    public PartWriter openWriter() throws IOException {
        if (httpConnection == null) {
            throw new IOException("connection closed");
        }
        return new PartWriter() {
            // The output stream is opened as soon as the writer is created; with
            // DEBUG_DUMP_SLP_DATA set the request is also copied to slp-req.txt.
            private OutputStream out = ((Boolean) locationService.getConfig().getValue(
                    ConfigStore.ConfigKey.DEBUG_DUMP_SLP_DATA))
                    ? FileTeeOutputStream.openTee(httpConnection.openOutput(), "slp-req.txt")
                    : httpConnection.openOutput();
            @Override
            public void writePart(final MultipartPart part) throws IOException {
                if (out == null) {
                    throw new IOException("connection closed");
                }
                MultipartUtils.writeBoundary(out, boundary, false);
                part.writeTo(out);
            }
            // Writes the boundary and headers only; the caller follows with writeBytes for the
            // body before starting the next part.
            @Override
            public void writeRawPart(final MultipartPart part) throws IOException {
                if (out == null) {
                    throw new IOException("connection closed");
                }
                MultipartUtils.writeBoundary(out, boundary, false);
                part.writeHeaders(out);
            }
            @Override
            public void writeBytes(final byte[] data) throws IOException {
                if (out == null) {
                    throw new IOException("connection closed");
                }
                out.write(data);
            }
            // The final form of the boundary ends the multipart body; nulling out makes a second
            // finish a no-op and makes later writes throw.
            @Override
            public void finish() throws IOException {
                if (out != null) {
                    MultipartUtils.writeBoundary(out, boundary, true);
                    out.flush();
                    out.close();
                    out = null;
                }
            }
        };
    }

    public void readResponse(final PartListener receiver) throws SlpParseException, IOException {
        if (receiver == null) {
            throw new IllegalArgumentException("receiver is null");
        }
        final InputStream is;
        if ((Boolean) locationService.getConfig().getValue(ConfigStore.ConfigKey.DEBUG_DUMP_SLP_DATA)) {
            is = FileTeeInputStream.openTee(httpConnection.openInput(), "slp-resp.txt");
        } else {
            is = httpConnection.openInput();
        }
        try {
            final MultipartParser mp = MultipartParser.parse(httpConnection.getContentType(), is);
            final MultipartPart part = mp.getStartPart();
            final String startPartContent = part.getContent();
            final SlpResponseParser slpParser = new SlpResponseParser();
            // A non-Ok status fails the batch with IOException, while an Ok reply with no results
            // is reported as SlpParseException.
            if (slpParser.parse(new ByteArrayInputStream(startPartContent.getBytes())) ==
                    SlpResponseParser.SlpStatus.Ok) {
                SlpResult[] results = slpParser.getResults();
                if (results.length >= 1) {
                    // Each result's content id selects an attachment and the listener receives the
                    // result's oid, which ResponseReceiver matches to a request item; results
                    // whose part is absent are skipped.
                    for (final SlpResult result : results) {
                        MultipartPart attachment = mp.getPart(result.getContentId());
                        if (attachment != null) {
                            receiver.onPart(result.getOid(), attachment);
                        }
                    }
                } else {
                    throw new SlpParseException("SLP response not found");
                }
            } else {
                throw new IOException("SLP request failed");
            }
        } finally {
            // Closed even when parsing or a listener throws.
            is.close();
        }
    }

    /**
     * Nulling the field makes repeated calls harmless.
     */
    public void close() {
        if (httpConnection != null) {
            httpConnection.disconnect();
            httpConnection = null;
        }
    }
}
