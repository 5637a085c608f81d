/*
 * String parameters stored in an Android Bundle under the ParamKey names. Copying and merging let
 * a session's base params be layered with per-request overrides. isComplete and isValidNetwork are
 * the checks the session runs before using them.
 */
package com.nokia.odnp.transfer;

import android.os.Bundle;

import com.nokia.odnp.transfer.NetworkFlags.NetworkUsage;

public class RequestParams implements Cloneable {

	public enum ParamKey {
		ElementType, ProtocolType, ProtocolVersion, ContentEncoding, ContentType, NwUsage
	}

	private final Bundle bundle;

	@Override
	public Object clone() {
		return copy();
	}

	public RequestParams() {
		super();
		this.bundle = new Bundle();
	}

	private RequestParams(RequestParams other) {
		// Bundle.clone is shallow, which is enough here because put only stores String values.
		this.bundle = (Bundle) other.bundle.clone();
	}

	public RequestParams copy() {
		return new RequestParams(this);
	}

	protected RequestParams merge(RequestParams delta) {
		if (delta != null) {
			// Keys in delta overwrite the same keys here; this instance is changed and returned so
			// calls can chain.
			this.bundle.putAll(delta.bundle);
		}
		return this;
	}

	public boolean has(ParamKey id) {
		return this.bundle.containsKey(id.toString());
	}

	public void put(ParamKey id, String val) {
		// Rejecting null means any key stored through put has a non-null string.
		if (val == null) {
			throw new IllegalArgumentException("value is null");
		}
		this.bundle.putString(id.toString(), val);
	}

	public String get(ParamKey id) {
		return this.bundle.getString(id.toString());
	}

	/**
	 * NwUsage is not required for completeness.
	 */
	boolean isComplete() {
		return (has(ParamKey.ElementType) && has(ParamKey.ProtocolType) && has(ParamKey.ProtocolVersion)
				&& has(ParamKey.ContentEncoding) && has(ParamKey.ContentType));
	}

	/**
	 * A missing NwUsage counts as valid; only a present name that is not a NetworkUsage constant
	 * fails.
	 */
	boolean isValidNetwork() {
		boolean flag = true;
		if (has(ParamKey.NwUsage)) {
			try {
				NetworkUsage usage = NetworkUsage.valueOf(get(ParamKey.NwUsage));
			} catch (IllegalArgumentException ex) {
				flag = false;
			}
		}
		return flag;
	}

}
