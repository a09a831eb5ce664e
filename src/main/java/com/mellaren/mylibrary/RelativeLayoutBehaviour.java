package com.mellaren.mylibrary;

import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Forwards Snackbar position changes for RelativeLayout children to a listener.
 */
public final class RelativeLayoutBehaviour extends CoordinatorLayout.b<RelativeLayout> {

    private ProgressListener listener;

    @Override
    public boolean a(final CoordinatorLayout coordinatorLayout, final RelativeLayout child, final View dependency) {
        return isSnackbarDependency(coordinatorLayout, child, dependency);
    }

    public boolean isSnackbarDependency(final CoordinatorLayout coordinatorLayout, final RelativeLayout child, final View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean b(final CoordinatorLayout coordinatorLayout, final RelativeLayout child, final View dependency) {
        return onSnackbarChanged(coordinatorLayout, child, dependency);
    }

    public boolean onSnackbarChanged(final CoordinatorLayout coordinatorLayout, final RelativeLayout child, final View dependency) {
        if (dependency != null) {
            // Offset of the Snackbar's top above its resting position, clamped so it never exceeds
            // 0.
            final float pos = Math.min(0.0F, dependency.getTranslationY() - dependency.getHeight());
            if (listener != null) listener.onProgress(pos);
        }
        // Always true, whether or not a listener received the value.
        return true;
    }

    @Override
    public void d(final CoordinatorLayout parent, final RelativeLayout child, final View dependency) {
        onSnackbarRemoved(parent, child, dependency);
    }

    public void onSnackbarRemoved(final CoordinatorLayout parent, final RelativeLayout child, final View dependency) {
        super.d(parent, child, dependency);
        if (dependency != null) {
            // Reports 0 on removal, since getHeight() is never negative.
            final float pos = Math.min(0, dependency.getHeight());
            if (listener != null) listener.onProgress(pos);
        }
    }
}
