/*
 * Collects request ids with their observed Wi-Fi access points and cells, and writes them out as
 * one XML positioning request. Callers add requests with addRequest and then call toXml. toXml
 * writes the SLP-POS root and the positioningRequest element, then one fp element per request in
 * the order the requests were added; each fp holds a wlan element per access point and an element
 * per accepted cell. The namespace, the version text and the accepted cell kinds come from
 * abstract methods. create returns the only built-in variant, version 3, which accepts
 * GeranCellIdentity and UtranCellIdentity cells only.
 */
package com.nokia.odnp.xml.positioning;

import android.util.Xml;

import com.nokia.odnp.util.CellIdentity;
import com.nokia.odnp.util.ComparableItem;
import com.nokia.odnp.util.GeranCellIdentity;
import com.nokia.odnp.util.LteCellIdentity;
import com.nokia.odnp.util.UtranCellIdentity;
import com.nokia.odnp.util.WifiAccessPoint;
import com.nokia.odnp.xml.SlpException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public abstract class PositioningRequestBuilder {

	/**
	 * Delegates to createVersion3, so callers of create get the version 3 format.
	 */
	public static PositioningRequestBuilder create() {
		return createVersion3();
	}
	
	public static PositioningRequestBuilder createVersion3() {
		// This anonymous subclass supplies the version 3 namespace, version text and cell filter.
		// An LteCellIdentity fails its isSupported check, so writeCell drops such cells.
		return new PositioningRequestBuilder() {
			
			@Override
			protected String getNamespace() {
				return "http://schemas.nokia.com/slp-pos/3.0";
			}

			@Override
			protected boolean isSupported(CellIdentity cellIdentity) {
				return (cellIdentity instanceof GeranCellIdentity) || (cellIdentity instanceof UtranCellIdentity);
			}

			@Override
			protected String getVersion() {
				return "3.0";
			}
		};
	}
	
	/**
	 * Keyed by the boxed request id. LinkedHashMap keeps the fp elements in the order requests
	 * were added. The caller's list itself is stored, so later changes to it show up in toXml
	 * output.
	 */
	protected Map requests = new LinkedHashMap();
	
	/**
	 * Because the constructor is private, only subclasses nested in this class, such as the one
	 * from createVersion3, can exist.
	 */
	private PositioningRequestBuilder() {
		// Hidden constructor
	}
	
	public void addRequest(long requestId, List observations) {
		// Zero and negative ids are rejected. A repeated id is refused rather than replacing the
		// earlier observations.
		if (requestId <= 0) {
			throw new IllegalArgumentException("Request ID needs to be a positive integer");
		}
		if (requests.containsKey(requestId)) {
			throw new IllegalArgumentException("Duplicate request ID in fingerprint adding");
		}
		requests.put(requestId, observations);
	}
	
	public String toXml() throws SlpException, IOException {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		
		try {
			serializer.setOutput(writer);
			// Prefixes are declared before the root start tag so the serializer can bind them on
			// SLP-POS. The value from getNamespace becomes the default namespace.
			serializer.startDocument("UTF-8", null);
			serializer.setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
			serializer.setPrefix(null, getNamespace());

			serializer.startTag(getNamespace(), "SLP-POS");
			serializer.attribute("", "version", getVersion());
			
			serializer.startTag(null, "positioningRequest");
			
			writeFingerprints(serializer);
			
			serializer.endTag(null, "positioningRequest");
			
			serializer.endTag(getNamespace(), "SLP-POS");
			serializer.endDocument();
			
			// toXml never clears requests, so each later call writes the same requests again, plus
			// any added in between.
			return writer.toString();
		} catch (IllegalArgumentException e) {
			throw new SlpException(e);
		} catch (IllegalStateException e) {
			throw new SlpException(e);
		}
	}

	private void writeFingerprints(XmlSerializer serializer) throws IOException {
		for (Iterator iter = requests.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry)iter.next();
			
			serializer.startTag(null, "fp");
			serializer.attribute(null, "rid", ((Long)entry.getKey()).toString());

			// Each observation must be a ComparableItem or the cast fails. Items that are neither
			// WifiAccessPoint nor CellIdentity are skipped, so an fp element can end up empty.
			List observations = (List)entry.getValue();
			for (Iterator iterator = observations.iterator(); iterator.hasNext();) {
				ComparableItem observation = (ComparableItem)iterator.next();
				
				if (observation instanceof WifiAccessPoint) {
					writeWlan(serializer, (WifiAccessPoint)observation);
				} else if (observation instanceof CellIdentity) {
					writeCell(serializer, (CellIdentity) observation);
				}
			}

			serializer.endTag(null, "fp");
		}
	}

	private void writeWlan(XmlSerializer serializer, WifiAccessPoint accessPoint) throws IOException {
		serializer.startTag(null, "wlan");
		serializer.attribute(null, "mac", accessPoint.getMacAddress());
		
		Integer powRx = accessPoint.getRssi();
		// powRx is written only when an RSSI is known; the mac attribute is always written.
		if (powRx != null) {
			serializer.attribute(null, "powRx", Integer.toString(powRx));
		}
				
		serializer.endTag(null, "wlan");
	}
	
	protected abstract String getNamespace();
	
	protected abstract boolean isSupported(CellIdentity cellIdentity);
		
	protected abstract String getVersion();

	private void writeCell(XmlSerializer serializer, CellIdentity cellIdentity) throws IOException {
		// Cells the variant does not accept are dropped without error and leave no element in the
		// output.
		if (!isSupported(cellIdentity)) {
			return;
		}
		
		if (cellIdentity instanceof GeranCellIdentity) {
			writeGeranCell(serializer, (GeranCellIdentity) cellIdentity);
		} else if (cellIdentity instanceof UtranCellIdentity) {
			writeUtraFddCell(serializer, (UtranCellIdentity) cellIdentity);
		} else if (cellIdentity instanceof LteCellIdentity) {
			writeEutraCell(serializer, (LteCellIdentity) cellIdentity);
		}			
	}
	
	private void writeGeranCell(XmlSerializer serializer, GeranCellIdentity cellIdentity) throws IOException {
		serializer.startTag(null, "geranCell");
		
		serializer.attribute(null, "mcc", String.valueOf(cellIdentity.getMcc()));
		serializer.attribute(null, "mnc", String.valueOf(cellIdentity.getMnc()));
		
		serializer.attribute(null, "lac", String.valueOf(cellIdentity.getLocationAreaCode()));
		serializer.attribute(null, "cid", String.valueOf(cellIdentity.getCid()));

		serializer.endTag(null, "geranCell");
	}
	
	private void writeUtraFddCell(XmlSerializer serializer, UtranCellIdentity cellIdentity) throws IOException {
		serializer.startTag(null, "utra-fddCell");
		
		serializer.attribute(null, "mcc", String.valueOf(cellIdentity.getMcc()));
		serializer.attribute(null, "mnc", String.valueOf(cellIdentity.getMnc()));
		
		// LAC could be null in UMTS
		if (cellIdentity.getLocationAreaCode() != null) {
			serializer.attribute(null, "lac", String.valueOf(cellIdentity.getLocationAreaCode()));
		}				
		// The cell id goes into uc-id here, whereas the geranCell and eutraCell elements use cid.
		serializer.attribute(null, "uc-id", String.valueOf(cellIdentity.getCid()));

		serializer.endTag(null, "utra-fddCell");		
	}
	
	private void writeEutraCell(XmlSerializer serializer, LteCellIdentity cellIdentity) throws IOException {
		serializer.startTag(null, "eutraCell");
		
		serializer.attribute(null, "mcc", String.valueOf(cellIdentity.getMcc()));
		serializer.attribute(null, "mnc", String.valueOf(cellIdentity.getMnc()));
		
		// TAC could be null in LTE
		if (cellIdentity.getTac() != null) {
			serializer.attribute(null, "tac", String.valueOf(cellIdentity.getTac()));
		}				
		serializer.attribute(null, "cid", String.valueOf(cellIdentity.getCid()));

		serializer.endTag(null, "eutraCell");		
	}

}
