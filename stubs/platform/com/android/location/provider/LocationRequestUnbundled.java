/*
 * Stand-in for the platform's unbundled location provider library (com.android.location.provider):
 * one client's request; the service only counts them.
 */
package com.android.location.provider;

/**
 * Empty here, whereas the platform class carries the request's interval and other settings.
 */
public final class LocationRequestUnbundled {
}
