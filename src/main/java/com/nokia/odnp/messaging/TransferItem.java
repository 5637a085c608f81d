/*
 * Mutable holder for one item to transfer; the request builder reads direction to pick the element
 * name and copies type, version, oid and href into that element's attributes.
 */
package com.nokia.odnp.messaging;

/**
 * A download or upload item written into the SLP request.
 */
public class TransferItem {
    
    /**
     * Download produces a download element and Upload an upload element in the request.
     */
    public static enum TransferDirection { Download, Upload };
    
    private TransferDirection direction;
    /**
     * Written verbatim as attributes by the request builder; nothing here validates them.
     */
    private String type;
    private String version;
    private String oid;
    /**
     * Stored without the "cid:" scheme, which the request builder prepends when writing.
     */
    private String href;
    /**
     * Content type and encoding are carried but not written into the request; only direction,
     * type, version, oid and href are.
     */
    private String contentType;
    private String contentEncoding;
    
    public TransferDirection getDirection() {
        return direction;
    }
    
    public void setDirection(TransferDirection direction) {
        this.direction = direction;
    }
    
    public String getType() {
        return type;
    }
    
    public void setType(String type) {
        this.type = type;
    }

    public String getContentType() {
        return contentType;
    }
    
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
    
    public String getContentEncoding() {
        return contentEncoding;
    }
    
    public void setContentEncoding(String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }
    
    public String getVersion() {
        return version;
    }
    
    public void setVersion(String version) {
        this.version = version;
    }
    
    public String getOid() {
        return oid;
    }
    
    public void setOid(String oid) {
        this.oid = oid;
    }
    
    public String getHref() {
        return href;
    }
    
    public void setHref(String href) {
        this.href = href;
    }
}
