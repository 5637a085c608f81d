/*
 * Parses a multipart/related or multipart/mixed body, read line by line, into a list of parts that
 * are later looked up by Content-ID. The Content-Type value is checked first and must carry both a
 * boundary and a start parameter. parseBody then skips lines up to the first exact boundary line.
 * It repeatedly reads a header block and then content up to the next boundary, stopping after a
 * boundary followed by two dashes. Malformed input or an early end of stream raises
 * ParseException, and I/O errors are rethrown unchecked.
 */
package com.nokia.odnp.multipart;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HeaderElement;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BufferedHeader;
import org.apache.http.util.CharArrayBuffer;

public class MultipartParser {
    private List parts;
    private String boundary;
    private String startId;

    private MultipartParser(String contentType) {
        parseContentType(contentType);
    }

    /**
     * This is the only way to get a parser; the returned object already has every part read, ready
     * for getPart and getStartPart.
     */
    public static MultipartParser parse(String contentType, InputStream inputStream) {
        return (new MultipartParser(contentType)).parseBody(inputStream);
    }

    private MultipartParser parseBody(InputStream inputStream) {
        // InputStreamReader without a charset decodes with the platform default charset.
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        parts = new LinkedList();
        skipPreamble(in);

        boolean finished;
        do {
            // Each part is added even when its content ends at the closing boundary, so a body
            // with one part yields a list of one.
            MultipartPart part = new MultipartPart();
            readHeaders(in, part);
            finished = readContent(in, part);
            parts.add(part);
        } while (!finished);

        return this;
    }

    public MultipartPart getStartPart() {
        return getPart(startId);
    }

    /**
     * Compares Content-IDs case-insensitively and returns the first match, or null when no part
     * matches.
     */
    public MultipartPart getPart(String contentId) {
        MultipartPart part;
        for (Iterator iterator = parts.iterator(); iterator.hasNext(); ) {
            part = (MultipartPart) iterator.next();
            if (part.getContentId().equalsIgnoreCase(contentId))
                return part;
        }

        return null;
    }

    private void parseContentType(String value) {
        if (value == null)
            throw new ParseException("contentTypeValue is null");

        // Parsing through BasicHeader splits the value into elements and parameters. For
        // multipart/related; boundary=abc; start=<p1>, the first element is named
        // multipart/related with boundary abc and start <p1>.
        BasicHeader contentTypeHeader = new BasicHeader("Content-Type", value);
        HeaderElement elements[] = contentTypeHeader.getElements();
        if (elements.length < 1)
            throw new ParseException("Failed to parse Content-Type header");

        String contentType = elements[0].getName();
        // The comparison ignores case, so Multipart/Related and multipart/related both pass; any
        // other type is rejected.
        if (!contentType.equalsIgnoreCase("Multipart/Related") && !contentType.equalsIgnoreCase("Multipart/Mixed"))
            throw new ParseException("Failed to detect multipart Content-Type");

        NameValuePair param = elements[0].getParameterByName("boundary");
        value = param != null ? param.getValue() : null;
        if (value == null || value.length() < 1)
            throw new ParseException("Multipart boundary not found");

        // Delimiter lines in the body begin with two dashes, so boundary abc is stored as --abc.
        boundary = "--" + value;
        param = elements[0].getParameterByName("start");
        startId = param != null ? param.getValue() : null;
        if (startId == null || startId.length() < 1)
            throw new ParseException("Starting multipart content-id not found");
    }

    /**
     * Reads header lines until a blank line and joins folded lines that start with a space or tab
     * onto the preceding header. A stream that ends first throws.
     */
    private void readHeaders(BufferedReader in, MultipartPart part) {
        try {
            String line = in.readLine();
            do {
                if (line == null)
                    throw new ParseException("Unexpected end of stream");
                if (line.length() == 0)
                    return;
                // The buffer starts at the first line's length and grows as continuation lines are
                // appended. They are appended with no separator, so their leading space or tab
                // stays in the value.
                CharArrayBuffer buf = new CharArrayBuffer(line.length());
                buf.append(line);

                // Folded continuation lines belong to the same header
                try {
                    do {
                        line = in.readLine();
                        if (line == null)
                            throw new ParseException("Unexpected end of stream");
                        if (line.startsWith(" ") || line.startsWith("\t"))
                            buf.append(line);
                        else
                            break;
                    } while (true);
                } finally {
                    // Inside finally, so the header built so far is added to the part even when
                    // the stream ends mid-header, before that exception propagates.
                    part.addHeader(new BufferedHeader(buf));
                }
                // The line that ended this header starts the next one or is the blank separator
            } while (true);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Collects lines up to the next boundary and ends each one with CRLF, so the stored content
     * always ends with a line break. Returns true when the boundary is the closing one: with
     * boundary --abc, the line --abc-- ends the body.
     */
    private boolean readContent(BufferedReader in, MultipartPart part) {
        try {
            boolean lastBoundary = false;
            StringBuilder builder = new StringBuilder();
            do {
                String line = in.readLine();
                if (line == null)
                    throw new ParseException("Unexpected end of stream");
                // A prefix match is enough, so any line that merely begins with the boundary text
                // also ends the part.
                if (line.startsWith(boundary)) {
                    lastBoundary = line.startsWith("--", boundary.length());
                    break;
                }
                builder.append(line);
                builder.append("\r\n");
            } while (true);
            part.setContent(builder.toString());
            return lastBoundary;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Discards every line before the first one exactly equal to the boundary. Unlike readContent,
     * this line may carry no trailing text.
     */
    private void skipPreamble(BufferedReader in) {
        try {
            do {
                String line = in.readLine();
                if (line == null)
                    throw new ParseException("Beginning multipart boundary not found");
                if (line.equals(boundary))
                    return;
            } while (true);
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
