/*
 * Same Snackbar tracking as FrameLayoutBehaviour, for a RelativeLayout child. The
 * CoordinatorLayout overrides forward to public methods that compute an offset and pass it to the
 * optional ProgressListener instead of moving the child.
 */
package com.mellaren.mylibrary;

import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.RelativeLayout;

public final class RelativeLayoutBehaviour extends CoordinatorLayout.Behavior<RelativeLayout> {

    private ProgressListener listener;

    public RelativeLayoutBehaviour(final ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean layoutDependsOn(final CoordinatorLayout coordinatorLayout, final RelativeLayout child, final View dependency) {
        return isSnackbarDependency(coordinatorLayout, child, dependency);
    }

    public boolean isSnackbarDependency(final CoordinatorLayout coordinatorLayout, final RelativeLayout child, final View dependency) {
        // Only Snackbar layouts make this behavior react; other sibling views are ignored.
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(final CoordinatorLayout coordinatorLayout, final RelativeLayout child, final View dependency) {
        return onSnackbarChanged(coordinatorLayout, child, dependency);
    }

    public boolean onSnackbarChanged(final CoordinatorLayout coordinatorLayout, final RelativeLayout child, final View dependency) {
        if (dependency != null) {
            // Zero or below: translationY 0 with height 80 reports -80, and a snackbar still
            // translated past its height reports 0.
            final float pos = Math.min(0.0F, dependency.getTranslationY() - dependency.getHeight());
            if (listener != null) listener.onProgress(pos);
        }
        // Always true, so CoordinatorLayout treats the child as changed.
        return true;
    }

    @Override
    public void onDependentViewRemoved(final CoordinatorLayout parent, final RelativeLayout child, final View dependency) {
        onSnackbarRemoved(parent, child, dependency);
    }

    public void onSnackbarRemoved(final CoordinatorLayout parent, final RelativeLayout child, final View dependency) {
        super.onDependentViewRemoved(parent, child, dependency);
        if (dependency != null) {
            // Reports 0 for any non-negative height, letting the listener settle once the snackbar
            // is removed.
            final float pos = Math.min(0, dependency.getHeight());
            if (listener != null) listener.onProgress(pos);
        }
    }
}
