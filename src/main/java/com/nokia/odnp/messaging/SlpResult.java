package com.nokia.odnp.messaging;

/**
 * A "result" entry of the SLP response: object id and content id.
 */
public class SlpResult {
    
    private String oid;
    private String contentId;
    
    public String getOid() {
        return oid;
    }
    
    public void setOid(String oid) {
        this.oid = oid;
    }
    
    public String getContentId() {
        return contentId;
    }
    
    /**
     * Receives the href value after the parser has removed its leading "cid:" prefix.
     */
    public void setContentId(String id) {
        this.contentId = id;
    }
}
