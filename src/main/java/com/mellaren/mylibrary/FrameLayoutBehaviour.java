/*
 * CoordinatorLayout behavior for a FrameLayout that tracks Snackbar layouts. It does not move the
 * child; it reports a vertical offset to an optional ProgressListener. The overrides delegate to
 * public methods that can also be called directly.
 */
package com.mellaren.mylibrary;

import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.FrameLayout;

public final class FrameLayoutBehaviour extends CoordinatorLayout.Behavior<FrameLayout> {

    private ProgressListener listener;

    public FrameLayoutBehaviour(final ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean layoutDependsOn(final CoordinatorLayout coordinatorLayout, final FrameLayout child, final View dependency) {
        return isSnackbarDependency(coordinatorLayout, child, dependency);
    }

    public boolean isSnackbarDependency(final CoordinatorLayout coordinatorLayout, final FrameLayout child, final View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(final CoordinatorLayout coordinatorLayout, final FrameLayout child, final View dependency) {
        return onSnackbarChanged(coordinatorLayout, child, dependency);
    }

    public boolean onSnackbarChanged(final CoordinatorLayout coordinatorLayout, final FrameLayout child, final View dependency) {
        if (dependency != null) {
            // Example: a 120px snackbar at translationY 120 gives 0, and fully shown at 0 gives
            // -120; a translation beyond the height is clamped to 0.
            final float pos = Math.min(0.0F, dependency.getTranslationY() - dependency.getHeight());
            if (listener != null) listener.onProgress(pos);
        }
        // Returning true tells CoordinatorLayout the child changed, even though only the listener
        // is notified.
        return true;
    }

    @Override
    public void onDependentViewRemoved(final CoordinatorLayout parent, final FrameLayout child, final View dependency) {
        onSnackbarRemoved(parent, child, dependency);
    }

    public void onSnackbarRemoved(final CoordinatorLayout parent, final FrameLayout child, final View dependency) {
        super.onDependentViewRemoved(parent, child, dependency);
        if (dependency != null) {
            // With a non-negative height this always reports 0, returning the tracked offset to
            // rest once the snackbar is gone.
            final float pos = Math.min(0, dependency.getHeight());
            if (listener != null) listener.onProgress(pos);
        }
    }
}
