package com.nokia.odnp.xml;

/**
 * Exception that may be thrown when building the XML-based SLP Request.
 */
public class SlpException extends Exception {
    
    public SlpException() {
        super();
    }
    
    public SlpException(String message) {
        super(message);
    }
    
    /**
     * Used to wrap serializer IllegalArgumentException and IllegalStateException during building.
     */
    public SlpException(Throwable e) {
        super(e);
    }
}
