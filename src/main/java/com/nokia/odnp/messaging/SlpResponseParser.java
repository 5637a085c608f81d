/*
 * Reads an SLP response from a stream, checks its envelope, maps the status attribute to an
 * SlpStatus and collects one SlpResult per result element. parse must run before getResults,
 * because results is only created there, and each call replaces the previous list. Parsing is
 * strict: the root, the response element, each result and the closing tags must follow in exact
 * order, with at most one whitespace text event between them. Any deviation or missing required
 * attribute becomes an SlpParseException.
 */
package com.nokia.odnp.messaging;

import android.util.Xml;

import com.nokia.odnp.xml.SlpParseException;
import com.nokia.odnp.xml.XmlParserHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the SLP response and retrieves the SlpResults.
 */
public class SlpResponseParser {
        
    /**
     * Keys are lower-case status strings; parseStatus lowercases the attribute before lookup, so
     * matching ignores case. The map cannot be modified after static initialization.
     */
    private static final Map<String, SlpStatus> statusMap;
    
    static {
        HashMap<String, SlpStatus> map = new HashMap<String, SlpStatus>();
        map.put("ok", SlpStatus.Ok);
        map.put("client.invaliddata", SlpStatus.Client_InvalidData);
        map.put("client.notauthorized", SlpStatus.Client_NotAuthorized);
        map.put("client.protocolerror", SlpStatus.Client_ProtocolError);
        map.put("client.unspecified", SlpStatus.Client_Unspecified);
        map.put("client.versionnotsupported", SlpStatus.Client_VersionNotSupported);
        map.put("server.systemfailure", SlpStatus.Server_SystemFailure);
        map.put("server.resourceshortage", SlpStatus.Server_ResourceShortage);
        map.put("server.timeout", SlpStatus.Server_TimeOut);
        map.put("server.unspecified", SlpStatus.Server_Unspecified);
        
        statusMap = Collections.unmodifiableMap(map);
    }
    
    private List<SlpResult> results;
    
    public SlpStatus parse(InputStream inStream) throws SlpParseException, IOException {
        SlpStatus status = SlpStatus.Server_Unspecified;
        int eventType;
        // Created before parsing starts, so after a failure it holds whatever results were read
        // before the error.
        this.results = new LinkedList<SlpResult>();
        
        XmlPullParser parser = Xml.newPullParser();
        
        try {
            // Initialize parser
            parser.setInput(inStream, null);
            
            // Verify outer tag, and "SlpResponse" tag
            XmlParserHelper.expectStartTag(parser, "SimpleLocationProtocol");
            XmlParserHelper.advanceToStartTag(parser, "SlpResponse");
            status = parseStatus(XmlParserHelper.getRequiredAttribute(parser, null, "status"));
            
            // Parse each "result" element until </SlpResponse>
            eventType = parser.next();
            eventType = XmlParserHelper.skipWhitespace(parser, eventType);
            
            // Loops while the next non-whitespace event is a start tag; each such tag must be a
            // result element or parseResult throws, and the first other event ends the loop and
            // must be the SlpResponse end tag.
            while (eventType == XmlPullParser.START_TAG) {
                SlpResult result = parseResult(parser);
                if (result != null)
                    results.add(result);
                
                eventType = parser.next();
                eventType = XmlParserHelper.skipWhitespace(parser, eventType);
            }
            
            XmlParserHelper.requireEndTag(parser, "SlpResponse", eventType);
            
            // Verify closing tags
            XmlParserHelper.expectEndTagAndDocument(parser, "SimpleLocationProtocol");
        } catch (XmlPullParserException e) {
            // The helper raises missing attributes as XmlPullParserException without declaring it;
            // because catch matches the runtime type, those are wrapped here as well.
            throw new SlpParseException(e);
        }
        
        return status;
    }
    
    /**
     * Returns a new array in document order and requires a prior parse call.
     */
    public SlpResult[] getResults() {
        return this.results.toArray(new SlpResult[this.results.size()]);
    }
    
    /**
     * Locale.US keeps lowercasing independent of the device locale; "OK" becomes "ok" and maps to
     * Ok, while an unlisted value such as "server.busy" falls back to Server_Unspecified.
     */
    private SlpStatus parseStatus(String s) {
        SlpStatus status = SlpStatus.Server_Unspecified;
        
        String key = s.toLowerCase(Locale.US);
        if (statusMap.containsKey(key))
            status = statusMap.get(key);
        
        return status;
    }
    
    private SlpResult parseResult(XmlPullParser parser) throws IOException, XmlPullParserException {
        SlpResult result = new SlpResult();
     
        XmlParserHelper.requireEvent(parser, "result", XmlPullParser.START_TAG);
        result.setOid(XmlParserHelper.getRequiredAttribute(parser, null, "oid"));
        String href = XmlParserHelper.getRequiredAttribute(parser, null, "href");
        // Compares at most the first four characters, so a short value like "ci" fails the check
        // instead of raising an index error; "CID:abc" passes and yields content id "abc".
        if (!href.substring(0, Math.min(href.length(), "cid:".length())).equalsIgnoreCase("cid:")) {
            throw new XmlPullParserException("Expecting content-id attribute, but parsing failed");
        }
        result.setContentId(href.substring("cid:".length()));
        // The next event after the start tag, ignoring one whitespace text event, must be the
        // result end tag, so a result with child elements or non-whitespace text is rejected.
        XmlParserHelper.advanceToEndTag(parser, "result");
        
        return result;
    }
    
    /**
     * Values returned by parse; Server_Unspecified also covers unrecognized status strings.
     */
    public static enum SlpStatus {
        Ok,
        Client_InvalidData,
        Client_NotAuthorized,
        Client_ProtocolError,
        Client_Unspecified,
        Client_VersionNotSupported,
        Server_SystemFailure,
        Server_ResourceShortage,
        Server_TimeOut,
        Server_Unspecified
    }
}
