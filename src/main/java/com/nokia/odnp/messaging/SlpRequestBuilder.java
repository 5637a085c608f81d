/*
 * Collects transfer items and serializes them, along with the client id and a device description,
 * into an XML request document that is returned as a string. Items are added through addItem and
 * kept in insertion order. Each buildXml call writes every item added so far. Serializer argument
 * or state errors and a missing client id surface as SlpException, while write failures propagate
 * as IOException.
 */
package com.nokia.odnp.messaging;

import android.util.Xml;

import com.nokia.odnp.config.OdnpClient;
import com.nokia.odnp.messaging.TransferItem.TransferDirection;
import com.nokia.odnp.xml.SlpException;
import com.nokia.odnp.util.DeviceInfo;

import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * Transforms the SLP Request to XML format.
 */
public class SlpRequestBuilder {
    
    /**
     * Source of the swId attribute, read on every build rather than at construction.
     */
    private OdnpClient client;
    /**
     * Items in the order added; writeItems emits one element per entry in that order.
     */
    private List<TransferItem> items;
    
    public SlpRequestBuilder(OdnpClient client) {
        this.client = client;
        this.items = new LinkedList<TransferItem>();
    }
    
    public void addItem(TransferItem item) {
        this.items.add(item);
    }
    
    /**
     * Declares both prefixes before opening the root so the namespace bindings land on the root
     * element, writes the request element with its attributes and item children, then closes
     * elements in reverse order of opening before ending the document.
     */
    public String buildXml() throws SlpException, IOException {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", null);
            
            serializer.setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
            serializer.setPrefix(null, "http://schemas.vendor.example/slp/2.0");
            
            serializer.startTag("http://schemas.vendor.example/slp/2.0", "SimpleLocationProtocol");
            serializer.attribute("", "version", "2.0");
            {
                serializer.startTag(null, "SlpRequest");
                serializer.attribute(null, "type", "terminal");
                serializer.attribute(null, "platform", "android");
                serializer.attribute(null, "swId", getClientId());
                serializer.attribute(null, "fwId", DeviceInfo.describe());
                serializer.attribute(null, "swVersion", "7.0.1");
                {
                    writeItems(serializer);
                }
                serializer.endTag(null, "SlpRequest");
            }
            serializer.endTag("http://schemas.vendor.example/slp/2.0", "SimpleLocationProtocol");
            
            serializer.endDocument();
        } catch (IllegalArgumentException e) {
            throw new SlpException(e);
        } catch (IllegalStateException e) {
            throw new SlpException(e);
        }
        
        return writer.toString();
    }
    
    /**
     * A null id aborts the build with SlpException after the root has been started, and the partly
     * written writer is discarded because it is never returned.
     */
    private String getClientId() throws SlpException {
        final String id = client.getFullClientId();
        
        if (id == null)
            throw new SlpException("Invalid Client ID");
        
        return id;
    }
    
    private void writeItems(XmlSerializer serializer) throws IOException {
        for (TransferItem item : items) {
            final String tag = toTagName(item.getDirection());
            
            serializer.startTag(null, tag);
            {
                serializer.attribute(null, "type", item.getType());
                serializer.attribute(null, "version", item.getVersion());
                serializer.attribute(null, "oid", item.getOid());
                // The stored href carries no scheme, so "cid:" is prepended; for href "part1" the
                // attribute becomes "cid:part1", the same prefix the response parser expects and
                // strips from result hrefs.
                serializer.attribute(null, "href", "cid:" + item.getHref());
            }
            serializer.endTag(null, tag);
        }
    }
    
    /**
     * Maps Download to "download" and Upload to "upload", so the element name itself carries the
     * direction.
     */
    private String toTagName(TransferDirection direction) {
        switch (direction) {
        case Download:
            return "download";
        case Upload:
            return "upload";
        }
        
        assert(false);
        return null;
    }
}
