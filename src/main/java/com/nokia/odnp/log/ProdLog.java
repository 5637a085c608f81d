/*
 * Writes service, connection and position-resolving messages to the Android info log under one
 * fixed tag, each prefixed with its category.
 */
package com.nokia.odnp.log;

import android.util.Log;

public class ProdLog {

	public static void svc(String msg) {
		log("Service: " + msg);
	}

	public static void con(String msg) {
		log("Connection: " + msg);
	}

	public static void pos(String msg) {
		log("Position resolving: " + msg);
	}

	private static void log(String msg) {
		Log.i("odnp.log.ProdLog", msg);
	}

}
