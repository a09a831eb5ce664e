// Stand-in for Google Analytics v4's ExceptionParser (com.google.android.gms.analytics), which no
// registry serves.
package com.google.android.gms.analytics;

public interface ExceptionParser {
    String getDescription(String threadName, Throwable throwable);
}
