/*
 * Same Snackbar tracking as FrameLayoutBehaviour, for a LinearLayout child. CoordinatorLayout
 * calls layoutDependsOn to pick Snackbar layouts as dependencies. It then calls
 * onDependentViewChanged as they move and onDependentViewRemoved when they leave, and each of
 * these forwards to a public method. The child itself is never repositioned; the computed offset
 * goes to the ProgressListener, which may be null.
 */
package com.mellaren.mylibrary;

import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.LinearLayout;

public final class LinearLayoutBehaviour extends CoordinatorLayout.Behavior<LinearLayout> {

    private ProgressListener listener;

    public LinearLayoutBehaviour(final ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean layoutDependsOn(final CoordinatorLayout coordinatorLayout,
                     final LinearLayout child,
                     final View dependency) {
        return isSnackbarDependency(coordinatorLayout, child, dependency);
    }

    public boolean isSnackbarDependency(
            final CoordinatorLayout coordinatorLayout,
            final LinearLayout child,
            final View dependency) {
        // Only Snackbar layouts count as dependencies; other siblings never trigger the callbacks
        // below.
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(final CoordinatorLayout coordinatorLayout,
                     final LinearLayout child,
                     final View dependency) {
        return onSnackbarChanged(coordinatorLayout, child, dependency);
    }

    public boolean onSnackbarChanged(
            final CoordinatorLayout coordinatorLayout,
            final LinearLayout child,
            final View dependency) {
        if (dependency != null) {
            // The result is how far the snackbar currently sits above the bottom edge, as a value
            // of zero or below: translationY 40 with height 100 gives -60.
            final float pos = Math.min(0.0F,
                    dependency.getTranslationY() - dependency.getHeight());
            if (listener != null) listener.onProgress(pos);
        }
        // Always true, telling CoordinatorLayout the child changed.
        return true;
    }

    @Override
    public void onDependentViewRemoved(final CoordinatorLayout parent,
                  final LinearLayout child,
                  final View dependency) {
        onSnackbarRemoved(parent, child, dependency);
    }

    public void onSnackbarRemoved(final CoordinatorLayout parent,
                                  final LinearLayout child,
                                  final View dependency) {
        // Base handling runs first; afterwards the listener receives min(0, height), which is 0
        // for any non-negative height.
        super.onDependentViewRemoved(parent, child, dependency);
        if (dependency != null) {
            final float pos = Math.min(0, dependency.getHeight());
            if (listener != null) listener.onProgress(pos);
        }
    }
}
