/*
 * A CoordinatorLayout behaviour that tracks Snackbar layouts and reports a vertical offset to a
 * ProgressListener instead of moving its child. The framework calls layoutDependsOn to pick the
 * dependency, onDependentViewChanged as the snackbar moves and onDependentViewRemoved when it
 * leaves. Each of these forwards to a public helper that casts the child to ConstraintLayout, so
 * attaching this behaviour to any other view type throws ClassCastException.
 */
package com.mellaren.wificls;

import android.support.constraint.ConstraintLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.mellaren.mylibrary.ProgressListener;

public final class ConstraintLayoutBehaviour extends CoordinatorLayout.Behavior {

    private final ProgressListener callback;

    public ConstraintLayoutBehaviour(ProgressListener callback) {
        this.callback = callback;
    }

    public boolean isSnackbarDependency(CoordinatorLayout parent, ConstraintLayout child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return isSnackbarDependency(parent, (ConstraintLayout) child, dependency);
    }

    public boolean updateTranslation(CoordinatorLayout parent, ConstraintLayout child, View dependency) {
        float translationY = 0;
        if (dependency != null) {
            // The offset is the snackbar's translation minus its height, capped at zero. For
            // example, a 120 px snackbar at rest (translation 0) gives -120, and one halfway slid
            // out (translation 60) gives -60.
            translationY = Math.min(0.0F, dependency.getTranslationY() - (float)dependency.getHeight());
            if(callback != null) callback.onProgress(translationY);
        }
        return true;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        return updateTranslation(parent, (ConstraintLayout) child, dependency);
    }

    public void resetTranslation(CoordinatorLayout parent, ConstraintLayout child, View dependency) {
        super.onDependentViewRemoved(parent, child, dependency);
        if (dependency != null) {
            // Math.min(0, height) is 0 for any non-negative height, so removal reports 0 to the
            // listener.
            int translationY = Math.min(0, dependency.getHeight());
            if(callback != null) callback.onProgress(translationY);
        }
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency) {
        resetTranslation(parent, (ConstraintLayout) child, dependency);
    }
}
