/*
 * Declares one enum constant, so values() returns a single-element array.
 */
package com.mellaren.wificls;

/** Keys of WifiApplication's trackers; the app uses one tracker. */
public enum TrackerType {
	APP_TRACKER
}
