/*
 * Parses an XML positioning reply into PositionResult objects and offers them keyed by request id.
 * parse checks the SLP-POS root and the positioningResponse element, then walks that element's
 * children in order. Each pos child becomes a result with a network-provider Location and a
 * position type, each err child becomes a result with an error code, and any other element aborts
 * the parse. Type and error text goes through fixed lowercase tables that have defaults for
 * unknown values. parse must run before getResultsById, which reads the list that parse fills.
 */
package com.nokia.odnp.xml.positioning;

import android.location.Location;
import android.location.LocationManager;
import android.util.Xml;

import com.nokia.odnp.xml.SlpParseException;
import com.nokia.odnp.xml.XmlParserHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PositionResponseParser {
	
	/**
	 * Both tables are built once, cannot be changed, and are keyed by lowercase text.
	 */
	private static final Map positionTypes = createPositionTypeMap();
	private static final Map errorCodes = createErrorCodeMap();

	/**
	 * Filled by parse in document order. It is null until parse first runs, and each parse call
	 * replaces it with a new list.
	 */
	private List results;
	
	public void parse(InputStream stream) throws SlpParseException, IOException {
		this.results = new LinkedList();
		
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(stream, null);

			XmlParserHelper.expectStartTag(parser, "SLP-POS");
			XmlParserHelper.advanceToStartTag(parser, "positioningResponse");

			// Moves past the positioningResponse start tag to its first child. An empty
			// positioningResponse reaches the loop on its own end tag, whose name matches neither
			// branch below, so it is rejected as unsupported.
			XmlParserHelper.skipWhitespace(parser, parser.next());

			int eventType;
			do {
				String elementName = parser.getName();

				PositionResult result;
				if (elementName.equalsIgnoreCase("pos")) {
					result = parsePosition(parser);
				} else if (elementName.equalsIgnoreCase("err")) {
					result = parseError(parser);
				} else {
					throw new XmlPullParserException("Unsupported element found");
				}

				if (result != null) {
					results.add(result);
				}
				
				// The event after each child decides whether the loop continues. Another start tag
				// means another child; anything else must be the positioningResponse end tag
				// checked below.
				eventType = XmlParserHelper.skipWhitespace(parser, parser.next());
			} while (eventType == XmlPullParser.START_TAG);

			XmlParserHelper.requireEndTag(parser, "positioningResponse", eventType);
			XmlParserHelper.expectEndTagAndDocument(parser, "SLP-POS");
		} catch (XmlPullParserException e) {
			throw new SlpParseException(e);
		}
	}
	
	public Map getResultsById() {
		// Entries keep document order. Results sharing a request id overwrite each other, so the
		// last one wins, and err results without a rid all land under a null key.
		Map result = new LinkedHashMap(results.size());
		for (Iterator iter = results.iterator(); iter.hasNext(); ) {
			PositionResult positionResult = (PositionResult)iter.next();
			
			result.put(positionResult.getRequestId(), positionResult);
		}
		return result;
	}
	
	private PositionResult parsePosition(XmlPullParser parser) throws IOException, XmlPullParserException {
		PositionResult result = new PositionResult();
		// Here rid goes through the required-attribute helper, whereas parseError treats rid as
		// optional.
		result.setRequestId(Long.valueOf(XmlParserHelper.getRequiredLongAttribute(parser, "", "rid")));

		XmlParserHelper.advanceToStartTag(parser, "cep68");
		
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(XmlParserHelper.getRequiredDoubleAttribute(parser, "", "lat"));
		location.setLongitude(XmlParserHelper.getRequiredDoubleAttribute(parser, "", "lon"));
		// radius becomes the Location accuracy, the value isReliable compares against its 20 km
		// limit for area-level types.
		location.setAccuracy(XmlParserHelper.getRequiredFloatAttribute(parser, "", "radius"));
		
		// alt is optional; when it is absent, no altitude is set on the Location.
		Double altitude = XmlParserHelper.getDoubleAttribute(parser, "", "alt");
		if (altitude != null) {
			location.setAltitude(altitude);
		}		

		String rawPositionType = XmlParserHelper.getRequiredAttribute(parser, "", "posType");
		result.setPositionType(toPositionType(rawPositionType));
		result.setLocation(location);
				
		// Both end tags are consumed so that the loop in parse resumes right after this pos
		// element.
		XmlParserHelper.advanceToEndTag(parser, "cep68");
		XmlParserHelper.advanceToEndTag(parser, "pos");
		return result;
	}
	
	private PositionResult.PositionType toPositionType(String raw) {
		// Unmatched text becomes PositionType.Unknown. Unknown is not in the reliable set, so such
		// a result never counts as reliable.
		PositionResult.PositionType type = (PositionResult.PositionType)positionTypes.get(raw.toLowerCase(Locale.US));
		return type != null ? type : PositionResult.PositionType.Unknown;
	}	
	
	private PositionResult parseError(XmlPullParser parser) throws IOException, XmlPullParserException {
		PositionResult result = new PositionResult();
		// rid is optional here; when it is missing, the result keeps a null request id.
		String rawRequestId = parser.getAttributeValue("", "rid");
		if (rawRequestId != null) {
			result.setRequestId(Long.parseLong(rawRequestId));
		}
		// Status text not in the table becomes Server_Unspecified. The result's location stays
		// null and its type stays Unknown.
		result.setErrorCode(toErrorCode(XmlParserHelper.getRequiredAttribute(parser, "", "status")));
		
		XmlParserHelper.advanceToEndTag(parser, "err");
		return result;
	}
		
	private PositionResult.ErrorCode toErrorCode(String raw) {
		PositionResult.ErrorCode code = (PositionResult.ErrorCode)errorCodes.get(raw.toLowerCase(Locale.US));
		return code != null ? code : PositionResult.ErrorCode.Server_Unspecified;
	}
	
	/**
	 * Keys must be lowercase because lookups lowercase the incoming text. Note that "wlan" maps to
	 * Wifi.
	 */
	private static Map createPositionTypeMap() {
		Map result = new HashMap();
		result.put("country", PositionResult.PositionType.Country);
		result.put("operator", PositionResult.PositionType.Operator);
		result.put("geranlocarea", PositionResult.PositionType.GeranLocArea);
		result.put("utra-fddlocarea", PositionResult.PositionType.UtraFddLocArea);
		result.put("utra-tddlocarea", PositionResult.PositionType.UtraTddLocArea);
		result.put("rnc", PositionResult.PositionType.Rnc);
		result.put("ip", PositionResult.PositionType.IP);
		result.put("geran", PositionResult.PositionType.Geran);
		result.put("geranecid", PositionResult.PositionType.GeranEcid);
		result.put("utra-fdd", PositionResult.PositionType.UtraFdd);
		result.put("utra-fddecid", PositionResult.PositionType.UtraFddEcid);
		result.put("utra-tdd", PositionResult.PositionType.UtraTdd);
		result.put("utra-tddecid", PositionResult.PositionType.UtraTddEcid);
		result.put("eutra", PositionResult.PositionType.Eutra);
		result.put("eutraecid", PositionResult.PositionType.EutraEcid);
		result.put("wlan", PositionResult.PositionType.Wifi);
		result.put("hybrid", PositionResult.PositionType.Hybrid);
		result.put("unknown", PositionResult.PositionType.Unknown);
		return Collections.unmodifiableMap(result);
	}
	
	private static Map createErrorCodeMap() {
		Map result = new HashMap();
		result.put("client.invaliddata", PositionResult.ErrorCode.Client_InvalidData);
		result.put("client.notauthorized", PositionResult.ErrorCode.Client_NotAuthorized);
		result.put("client.protocolerror", PositionResult.ErrorCode.Client_ProtocolError);
		result.put("client.unspecified", PositionResult.ErrorCode.Client_Unspecified);
		result.put("client.versionnotsupported", PositionResult.ErrorCode.Client_VersionNotSupported);
		
		result.put("server.positioningmethodnotsupported", PositionResult.ErrorCode.Server_PositioningMethodNotSupported);
		result.put("server.positionnotfound", PositionResult.ErrorCode.Server_PositionNotFound);
		result.put("server.resourceshortage", PositionResult.ErrorCode.Server_ResourceShortage);
		result.put("server.systemfailure", PositionResult.ErrorCode.Server_SystemFailure);
		result.put("server.timeout", PositionResult.ErrorCode.Server_TimeOut);
		result.put("server.unspecified", PositionResult.ErrorCode.Server_Unspecified);
		result.put("server.versionnotsupported", PositionResult.ErrorCode.Server_VersionNotSupported);
		return Collections.unmodifiableMap(result);
	}
	
}
