/*
 * Reads an XML upload reply from a stream and turns its status attribute into an UploadStatus.
 * parse walks the document in a fixed order: the SLP-FP root, then the fingerprintResponse element
 * and its required status attribute, then that element's end, and finally the root's end and the
 * end of the document. The status text is matched case-insensitively against a fixed table. Any
 * XmlPullParserException raised along the way is rethrown as SlpParseException.
 */
package com.nokia.odnp.xml.fingerprint;

import android.util.Xml;

import com.nokia.odnp.xml.SlpParseException;
import com.nokia.odnp.xml.XmlParserHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FingerprintResponseParser {
	
	/**
	 * Maps lowercase status text to enum values. It is built once, when the class loads, and
	 * cannot be changed afterwards.
	 */
	private static final Map statusByName = createStatusMap();

	public enum UploadStatus {
		Client_InvalidData,
		Client_NotAuthorized,
		Client_ProtocolError,
		Client_Unspecified,
		Client_VersionNotSupported,
		Server_ResourceShortage,
		Server_SystemFailure,
		Server_TimeOut,
		Server_Unspecified,
		Server_UploadOk,
		Server_VersionNotSupported
	}

	/**
	 * Holds the last decoded status. Each parse call overwrites it and also returns it.
	 */
	private UploadStatus status;
	
	public UploadStatus parse(InputStream stream) throws SlpParseException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		
		try {
			parser.setInput(stream, null);
			XmlParserHelper.expectStartTag(parser, "SLP-FP");

			XmlParserHelper.advanceToStartTag(parser, "fingerprintResponse");
			String rawStatus = XmlParserHelper.getRequiredAttribute(parser, null, "status");
			
			// The status is decoded before the closing tags are checked. If a later check fails,
			// this field is already set, but the caller gets the exception instead of a return
			// value.
			status = parseStatus(rawStatus);

			XmlParserHelper.advanceToEndTag(parser, "fingerprintResponse");
			XmlParserHelper.expectEndTagAndDocument(parser, "SLP-FP");
		} catch (XmlPullParserException e) {
			throw new SlpParseException(e);
		}
		
		return status;
	}
	
	private UploadStatus parseStatus(String rawStatus) {
		// Lowercasing with Locale.US keeps keys stable on every device locale. For example,
		// "Server.UploadOK" becomes "server.uploadok" and maps to Server_UploadOk. Text missing
		// from the table falls back to Server_Unspecified instead of failing the parse.
		UploadStatus parsed = (UploadStatus)statusByName.get(rawStatus.toLowerCase(Locale.US));
		if (parsed == null) {
			parsed = UploadStatus.Server_Unspecified;
		}
		return parsed;
	}

	private static Map createStatusMap() {
		Map result = new HashMap();
		result.put("client.invaliddata", UploadStatus.Client_InvalidData);
		result.put("client.notauthorized", UploadStatus.Client_NotAuthorized);
		result.put("client.protocolerror", UploadStatus.Client_ProtocolError);
		result.put("client.unspecified", UploadStatus.Client_Unspecified);
		result.put("client.versionnotsupported", UploadStatus.Client_VersionNotSupported);
		
		result.put("server.resourceshortage", UploadStatus.Server_ResourceShortage);
		result.put("server.systemfailure", UploadStatus.Server_SystemFailure);
		result.put("server.timeout", UploadStatus.Server_TimeOut);
		result.put("server.unspecified", UploadStatus.Server_Unspecified);
		result.put("server.uploadok", UploadStatus.Server_UploadOk);
		result.put("server.versionnotsupported", UploadStatus.Server_VersionNotSupported);
		
		return Collections.unmodifiableMap(result);
	}
	
}
