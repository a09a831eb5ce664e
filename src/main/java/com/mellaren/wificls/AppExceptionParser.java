/*
 * Passes the context and the extra package names straight to StandardExceptionParser, which does
 * all the parsing; the subclass adds no behaviour of its own.
 */
package com.mellaren.wificls;

import android.content.Context;

import com.google.android.gms.analytics.StandardExceptionParser;

import java.util.Collection;

/** Describes uncaught exceptions for the tracker, naming the first stack frame in the app's packages.
 */
public class AppExceptionParser extends StandardExceptionParser {
	
	public AppExceptionParser(Context context, Collection<String> additionalPackages) {
		super(context, additionalPackages);
	}
}
