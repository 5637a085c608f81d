package com.nokia.odnp.service;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
