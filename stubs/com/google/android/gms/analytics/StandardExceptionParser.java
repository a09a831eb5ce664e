// Stand-in for Google Analytics v4's StandardExceptionParser (com.google.android.gms.analytics), which
// no registry serves. Describes an exception by its root cause's class and the first stack frame that
// lies in one of the given packages (else the top frame), plus the thread name.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;

public class StandardExceptionParser implements ExceptionParser {

    private final Collection<String> includedPackages = new ArrayList<String>();

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
        if (context != null) {
            includedPackages.add(context.getApplicationContext().getPackageName());
        }
        if (additionalPackages != null) {
            includedPackages.addAll(additionalPackages);
        }
    }

    @Override
    public String getDescription(String threadName, Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        StackTraceElement best = null;
        StackTraceElement[] elements = cause.getStackTrace();
        for (int i = 0; best == null && i < elements.length; i++) {
            for (String pkg : includedPackages) {
                if (elements[i].getClassName().startsWith(pkg)) {
                    best = elements[i];
                    break;
                }
            }
        }
        if (best == null && elements.length > 0) {
            best = elements[0];
        }
        StringBuilder description = new StringBuilder(cause.getClass().getSimpleName());
        if (best != null) {
            String className = best.getClassName();
            description.append(String.format(" (@%s:%s:%s)", className.substring(className.lastIndexOf('.') + 1),
                    best.getMethodName(), best.getLineNumber()));
        }
        if (threadName != null) {
            description.append(String.format(" {%s}", threadName));
        }
        return description.toString();
    }
}
