package com.nokia.odnp.xml;

/**
 * Exception that may be thrown when parsing the XML-based SLP Response.
 *
 */
public class SlpParseException extends Exception {

    public SlpParseException() {
    }

    public SlpParseException(String message) {
        super(message);
    }

    /**
     * The response parser wraps XmlPullParserException in this; IOException passes through
     * unwrapped.
     */
    public SlpParseException(Throwable e) {
        super(e);
    }
}
