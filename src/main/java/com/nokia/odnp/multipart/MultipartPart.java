package com.nokia.odnp.multipart;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HeaderIterator;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.HeaderGroup;
import org.apache.http.util.EncodingUtils;

/**
 * Holds one multipart part as an ordered group of headers plus string content, filled either by
 * the parser from raw header lines or through the setters. writeTo serializes it as header lines,
 * a blank line, the content in UTF-8 and a trailing CRLF; it writes no boundary lines.
 */
public class MultipartPart {
    private static final byte CRLF_BYTES[];
    private static final byte HEADER_SEPARATOR[];
    private final HeaderGroup headers;
    private String content;

    static {
        CRLF_BYTES = EncodingUtils.getAsciiBytes("\r\n");
        HEADER_SEPARATOR = EncodingUtils.getAsciiBytes(": ");
    }

    public MultipartPart(String contentId, String content,
                         String contentTransferEncoding, String contentType, String charSet) {
        // Headers are added in the order Content-ID, Content-Transfer-Encoding, Content-Type,
        // which is the order writeHeaders emits them.
        this();
        setContentId(contentId);
        setContentTransferEncoding(contentTransferEncoding);
        setContentType(contentType, charSet);
        setContent(content);
    }

    public MultipartPart(String contentId, String content) {
        // Defaults to 8bit transfer encoding and text/xml with charset utf-8.
        this(contentId, content, "8bit", "text/xml", "utf-8");
    }

    public MultipartPart() {
        headers = new HeaderGroup();
    }

    public void addHeader(Header header) {
        headers.addHeader(header);
    }

    public void setContentId(String contentId) {
        // Adds rather than replaces, so a second call leaves two Content-ID headers and
        // getContentId keeps returning the first.
        BasicHeader header = new BasicHeader("Content-ID", contentId);
        headers.addHeader(header);
    }

    public String getContentId() {
        // Returns the first element name of the first Content-ID header, or null when there is no
        // such header or it has no elements.
        return getHeaderValue(headers.getFirstHeader("Content-ID"));
    }

    public void setContentTransferEncoding(String encoding) {
        BasicHeader header = new BasicHeader("Content-Transfer-Encoding", encoding);
        headers.addHeader(header);
    }

    public void setContentType(String contentType, String charSet) {
        if (contentType == null)
            throw new IllegalArgumentException("contentType is null");
        // A null charset writes the bare type; otherwise text/xml with utf-8 becomes text/xml;
        // charset=utf-8.
        if (charSet == null) {
            BasicHeader contentTypeHeader = new BasicHeader("Content-Type", contentType);
            headers.addHeader(contentTypeHeader);
        } else {
            BasicHeader contentTypeHeader = new BasicHeader("Content-Type", contentType + "; charset=" + charSet);
            headers.addHeader(contentTypeHeader);
        }
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void writeTo(OutputStream outputStream) {
        try {
            writeHeaders(outputStream);
            // The content is encoded as UTF-8 here whatever charset the Content-Type header names.
            outputStream.write(EncodingUtils.getBytes(content, "utf-8"));
            outputStream.write(CRLF_BYTES);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Keeps the element name only, so parameters after a semicolon are dropped: a value of <a>;
     * x=1 yields <a>.
     */
    private String getHeaderValue(Header header) {
        String value = null;
        if (header != null) {
            HeaderElement[] elements = header.getElements();
            if (elements.length > 0) {
                value = elements[0].getName();
            }
        }
        return value;
    }

    /**
     * Writes each header as name, colon and space, value and CRLF in insertion order, then one
     * more CRLF to end the header block. Names and values are encoded with String.getBytes, which
     * uses the platform default charset.
     */
    public void writeHeaders(OutputStream outputStream) {
        try {
            HeaderIterator headerIterator = headers.iterator();
            while (headerIterator.hasNext()) {
                Header h = headerIterator.nextHeader();
                String name = h.getName();
                String value = h.getValue();
                outputStream.write(name.getBytes());
                outputStream.write(HEADER_SEPARATOR);
                outputStream.write(value.getBytes());
                outputStream.write(CRLF_BYTES);
            }
            outputStream.write(CRLF_BYTES);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
