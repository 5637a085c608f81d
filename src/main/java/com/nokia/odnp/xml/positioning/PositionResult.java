/*
 * Holds one outcome of a positioning request: either a position with a type and a Location, or an
 * error code, plus the request id linking it to its request. New instances start with no error and
 * type Unknown, and the parser fills the fields through setters. isReliable combines the error
 * code, the type and the Location's accuracy to judge whether the position can be used.
 */
package com.nokia.odnp.xml.positioning;

import android.location.Location;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Result of a positioning request.
 * It will potentially contain a <code>Location</code>.
 */
public class PositionResult {

	public enum PositionType {
		Unknown,
		Country,
		Operator,
		GeranLocArea,
		UtraFddLocArea,
		UtraTddLocArea,
		Rnc,
		IP,
		Geran,
		GeranEcid,
		UtraFdd,
		UtraFddEcid,
		UtraTdd,
		UtraTddEcid,
		Eutra,
		EutraEcid,
		Wifi,
		Hybrid
	}

	public enum ErrorCode {
		None,
		Client_InvalidData,
		Client_NotAuthorized,
		Client_ProtocolError,
		Client_Unspecified,
		Client_VersionNotSupported,
		
		Server_PositioningMethodNotSupported,
		Server_PositionNotFound,
		Server_ResourceShortage,
		Server_SystemFailure,
		Server_TimeOut,
		Server_Unspecified,
		Server_VersionNotSupported
	}

	/**
	 * These are the only types isReliable accepts; every other type, including Unknown, is
	 * rejected.
	 */
	private static final Set reliableTypes = createReliableTypes();
	
	private PositionType positionType;
	private Location location;
	private ErrorCode errorCode;
	/**
	 * Null when an err reply carried no rid; toString prints "-" in that case.
	 */
	private Long requestId;
	private Integer signalStrength = -1;
	
	public PositionResult() {
		super();
		
		// With these defaults, a fresh result stays unreliable until a type from the reliable set
		// is assigned.
		setErrorCode(ErrorCode.None);
		setPositionType(PositionType.Unknown);
	}
	
	public void setErrorCode(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}
	public ErrorCode getErrorCode() {
		return errorCode;
	}
	public void setRequestId(Long requestId) {
		this.requestId = requestId;
	}
	public Long getRequestId() {
		return requestId;
	}
	public void setPositionType(PositionType positionType) {
		this.positionType = positionType;
	}

	public PositionType getPositionType() {
		return positionType;
	}
	public void setLocation(Location location) {
		this.location = location;
	}

	public Location getLocation() {
		return location;
	}
	
	public Integer getSignalStrength() {
		return signalStrength;
	}
	
	public boolean isReliable() {
		// Any error code, or a type outside the reliable set, rejects the result here, before the
		// Location is read.
		if (getErrorCode() != ErrorCode.None || !reliableTypes.contains(getPositionType())) {
			return false;
		}
		
		// Area-level results are only trusted up to 20 km accuracy
		if (getPositionType() == PositionType.GeranLocArea) {
			// Accuracy is in meters, so 15000 passes and 25000 fails. UtraFdd, Geran and Wifi pass
			// with any accuracy. These accuracy checks need a Location to have been set on the
			// result.
			return getLocation().getAccuracy() <= 20000;
		}
		if (getPositionType() == PositionType.Rnc) {
			return getLocation().getAccuracy() <= 20000;
		}
		
		return true;
	}
	
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SlpPosResult, ");
		builder.append("requestId: '");
		Long requestId = getRequestId();
		if (requestId != null) {
			builder.append(requestId);
		} else {
			builder.append("-");
		}
		builder.append("' ");
		builder.append("positionType: ");
		builder.append(getPositionType());
		builder.append(" ");
		builder.append("location: ");
		builder.append(getLocation());
		return builder.toString();
	}
	
	private static Set createReliableTypes() {
		Set result = new HashSet();
		result.add(PositionType.UtraFdd);
		result.add(PositionType.Rnc);
		result.add(PositionType.Geran);
		result.add(PositionType.GeranLocArea);
		result.add(PositionType.Wifi);
		return Collections.unmodifiableSet(result);
	}

}
